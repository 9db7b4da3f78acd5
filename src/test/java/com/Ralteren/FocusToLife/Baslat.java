/*
 * Starts the fake server, then builds and fully sets up one activity of this package, chosen by
 * simple class name. It runs in native graphics mode so that drawing produces real pixels. It
 * prints every visible text view depth-first, renders the window's root view into a bitmap and
 * saves it as a PNG.
 */
package com.Ralteren.FocusToLife;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import sunucu.SahteSunucu;

// Uygulamayı Robolectric'te bir telefondaki gibi başlatır: sahte sunucuyu açar, başlatıcı etkinlik
// IlkEkran'ı (-Dekran=GozTest ile Göz Testi'ni) kurar, ekrandaki yazıları basar, ekran görüntüsünü target/ altına kaydeder.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Baslat {
    @Test
    public void baslat() throws Exception {
        SahteSunucu.baslat();
        String ad = System.getProperty("ekran", "IlkEkran");
        // setup runs the activity through create, start, resume and becoming visible, so the root
        // view has a measured size for the bitmap. A name that is not an Activity subclass fails
        // at asSubclass.
        Activity ekran = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + ad).asSubclass(Activity.class)).setup().get();
        View kok = ekran.getWindow().getDecorView();
        yazilariBas(kok);
        // ARGB_8888 stores 4 bytes per pixel at the root view's laid-out size.
        Bitmap goruntu = Bitmap.createBitmap(kok.getWidth(), kok.getHeight(), Bitmap.Config.ARGB_8888);
        kok.draw(new Canvas(goruntu));
        // The path is relative to the working directory, and target/ must already exist;
        // try-with-resources closes the file even if compress fails.
        try (FileOutputStream dosya = new FileOutputStream("target/" + ad + ".png")) {
            goruntu.compress(Bitmap.CompressFormat.PNG, 100, dosya);
        }
        System.out.println("Ekran görüntüsü: target/" + ad + ".png");
    }

    private static void yazilariBas(View gorunum) {
        // isShown skips views hidden either themselves or through an ancestor. An empty field
        // prints its hint in brackets, for example an empty password box.
        if (gorunum instanceof TextView && gorunum.isShown()) {
            TextView yazi = (TextView) gorunum;
            System.out.println(yazi.getText().length() > 0 ? yazi.getText() : "[" + yazi.getHint() + "]");
        }
        // Children are visited in index order, so the printed lines follow the layout's order.
        if (gorunum instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) gorunum).getChildCount(); i++) {
                yazilariBas(((ViewGroup) gorunum).getChildAt(i));
            }
        }
    }
}

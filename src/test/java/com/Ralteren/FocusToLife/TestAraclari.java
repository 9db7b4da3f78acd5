package com.Ralteren.FocusToLife;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TestAraclari {
    private TestAraclari() {
    }

    // Robolectric'in Toast.makeText'i görünümsüz bir Toast verir; hedef SDK 28'de Android metni
    // transient_notification görünümüne koyar (AdresAl bu görünümü kullanır). Bu gölge ikisini de yapar.
    @Implements(Toast.class)
    public static class GorunumluToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context baglam, CharSequence metin, int sure) {
            Toast toast = new Toast(baglam);
            toast.setDuration(sure);
            View gorunum = LayoutInflater.from(baglam).inflate(
                    baglam.getResources().getIdentifier("transient_notification", "layout", "android"), null);
            ((TextView) gorunum.findViewById(android.R.id.message)).setText(metin);
            toast.setView(gorunum);
            toast.setText(metin);
            return toast;
        }
    }

    // Robolectric'in WebView'i postUrl'i işlemez; bu gölge adresi son yüklenen adres, gövdeyi de gönderilen veri olarak saklar.
    @Implements(WebView.class)
    public static class GonderenWebView extends ShadowWebView {
        byte[] gonderilenVeri;

        @Implementation
        protected void postUrl(String adres, byte[] veri) {
            loadUrl(adres);
            gonderilenVeri = veri;
        }
    }

    // Ana iş parçacığını işleterek koşul sağlanana dek (en çok 10 sn) bekler; arka plan işleri gerçek iş parçacığında sürer.
    static void bekle(BooleanSupplier kosul) throws InterruptedException {
        for (int i = 0; i < 500 && !kosul.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // WebView'in işini görür: son yüklenen adresi sahte sunucudan alır (gönderilen veri varsa POST ile), sayfa başlığını WebView'e verir
    // ve uygulamanın WebViewClient'ına sayfanın bittiğini bildirir.
    static String sayfayiYukle(WebView web) throws Exception {
        String adres = shadowOf(web).getLastLoadedUrl();
        URLConnection baglanti = new URL(adres).openConnection();
        byte[] veri = ((GonderenWebView) Shadow.extract(web)).gonderilenVeri;
        if (veri != null) {
            baglanti.setDoOutput(true);
            baglanti.getOutputStream().write(veri);
        }
        String sayfa;
        try (InputStream girdi = baglanti.getInputStream()) {
            sayfa = new String(girdi.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher baslik = Pattern.compile("<title>(.*)</title>").matcher(sayfa);
        String baslikMetni = baslik.find() ? baslik.group(1) : null;
        shadowOf(web).pushEntryToHistory(baslikMetni);
        shadowOf(web).getWebViewClient().onPageFinished(web, adres);
        shadowOf(Looper.getMainLooper()).idle();
        return baslikMetni;
    }

    // Nesnenin (ve üst sınıflarının) alanlarından istenen türdeki ilk değeri verir.
    @SuppressWarnings("unchecked")
    static <T> T alan(Object nesne, Class<T> tur) throws IllegalAccessException {
        for (Class<?> c = nesne.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                if (tur.isInstance(f.get(nesne))) {
                    return (T) f.get(nesne);
                }
            }
        }
        return null;
    }

    // Yüz algılayıcının yerine geçer: uygulamanın kameraya bağladığı algılayıcının işlemcisine,
    // verilen göz açıklık olasılıklarıyla bir yüz verir.
    static void yuzVer(CameraSource kameraKaynagi, float sol, float sag) throws IllegalAccessException {
        // Algılayıcıyı kameranın kare işleyicisi, CameraSource'un iç sınıfından bir nesne tutar.
        Detector<?> algilayici = null;
        for (Field f : CameraSource.class.getDeclaredFields()) {
            if (f.getType().getDeclaringClass() == CameraSource.class) {
                f.setAccessible(true);
                algilayici = alan(f.get(kameraKaynagi), Detector.class);
            }
        }
        @SuppressWarnings("unchecked")
        Detector.Processor<Face> islemci = alan(algilayici, Detector.Processor.class);
        Landmark[] gozler = {new Landmark(new PointF(100, 120), Landmark.LEFT_EYE), new Landmark(new PointF(60, 120), Landmark.RIGHT_EYE)};
        Face yuz = new Face(1, new PointF(30, 80), 120, 150, 0, 0, 0, gozler, new Contour[0], sol, sag, 0.5f, 1);
        SparseArray<Face> yuzler = new SparseArray<>();
        yuzler.put(1, yuz);
        islemci.receiveDetections(new Detector.Detections<>(yuzler, new Frame.Metadata(), true));
    }
}

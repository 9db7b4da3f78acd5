/*
 * Hosts one SurfaceView child and starts a CameraSource on its holder only when two conditions
 * hold: a start has been requested and the surface exists. Whichever of the two arrives second
 * triggers the start. start records the source and overlay and raises the request flag, and
 * surfaceCreated marks the surface ready; both then run the same pending check. A successful start
 * clears the flag, so a later surfaceCreated does not start the camera again. After starting, the
 * overlay receives the preview size and the camera facing, and onLayout stretches the child over
 * the whole view.
 */
package com.Ralteren.FocusToLife.FocusToLife.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

// Kamera kaynağını kendi yüzeyinde başlatan önizleme. Yüzey henüz hazır değilse başlatma,
// yüzey oluşunca yapılır; katmana önizleme boyutu ve kamera yönü bildirilir.
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView yuzey;
    /**
     * Raised only by start, after the source and overlay are assigned, and cleared once the camera
     * has started; it makes a later surfaceCreated a no-op.
     */
    private boolean baslatmaIstendi;
    private boolean yuzeyHazir;
    private CameraSource kameraKaynagi;
    private GraphicOverlay katman;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        yuzey = new SurfaceView(context);
        yuzey.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Must be set before the pending check, which requires both flags.
                yuzeyHazir = true;
                try {
                    baslatIstendiyse();
                } catch (IOException e) {
                    // A callback cannot throw the IOException out, so a failed start here is only
                    // logged and the request flag stays raised.
                    Log.e("Drive-Safety", "Kamera başlatılamadı.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int genislik, int yukseklik) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // After this, a new start request waits until the next surfaceCreated.
                yuzeyHazir = false;
            }
        });
        addView(yuzey);
    }

    // Çalışan bir kaynak varsa önce durdurulur; aynı kaynağın ikinci kez başlatılması zarar vermez.
    public void start(CameraSource kaynak, GraphicOverlay katman) throws IOException {
        stop();
        kameraKaynagi = kaynak;
        this.katman = katman;
        baslatmaIstendi = true;
        // If the surface is not ready yet, this does nothing and the request stays pending for
        // surfaceCreated.
        baslatIstendiyse();
    }

    public void stop() {
        if (kameraKaynagi != null) {
            kameraKaynagi.stop();
        }
    }

    private void baslatIstendiyse() throws IOException {
        if (baslatmaIstendi && yuzeyHazir) {
            // kameraKaynagi is non-null here because the request flag is only raised by start
            // after it assigns the source.
            kameraKaynagi.start(yuzey.getHolder());
            Size boyut = kameraKaynagi.getPreviewSize();
            // Telefon dik tutulduğunda kare de dik görünür.
            katman.setCameraInfo(Math.min(boyut.getWidth(), boyut.getHeight()),
                    Math.max(boyut.getWidth(), boyut.getHeight()), kameraKaynagi.getCameraFacing());
            baslatmaIstendi = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int sol, int ust, int sag, int alt) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each child fills the parent in its own coordinates; a parent laid out from left 10
            // to right 730 gives the child a width of 720.
            getChildAt(i).layout(0, 0, sag - sol, alt - ust);
        }
    }
}

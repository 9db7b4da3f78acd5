/*
 * Keeps a set of drawable items under one lock and draws all of them in onDraw. setCameraInfo
 * stores the preview size and the camera facing. Before drawing the items, onDraw recomputes the
 * scale factors as view size divided by preview size, so each item's coordinate helpers use the
 * current scale. add, remove and setCameraInfo each end with postInvalidate, which can be called
 * off the UI thread, to request a redraw.
 */
package com.Ralteren.FocusToLife.FocusToLife.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.HashSet;
import java.util.Set;

// Kamera önizlemesinin üstüne çizimleri koyan katman. Çizimler kamera karesindeki konumları
// bu katmanın konumlarına çevirmek için katmanın ölçeğini ve kamera yönünü kullanır.
public class GraphicOverlay extends View {
    private final Object kilit = new Object();
    /**
     * A HashSet gives no fixed drawing order, and adding the same item twice keeps a single copy.
     */
    private final Set<Cizim> cizimler = new HashSet<>();
    private int onizlemeGenisligi;
    private int onizlemeYuksekligi;
    /**
     * Both scales stay 1.0 until a nonzero preview size is known, so frame coordinates pass
     * through unchanged.
     */
    private float yatayOlcek = 1.0f;
    private float dikeyOlcek = 1.0f;
    private int kameraYonu = CameraSource.CAMERA_FACING_BACK;

    /**
     * Base for items drawn on the overlay; its helpers read the overlay's current scale and facing
     * to turn frame coordinates into view pixels.
     */
    public abstract static class Cizim {
        private final GraphicOverlay katman;

        public Cizim(GraphicOverlay katman) {
            this.katman = katman;
        }

        public abstract void draw(Canvas canvas);

        // Kare konumunu katmana çevirir; ön kamerada görüntü aynalanır.
        public float yatayKonum(float x) {
            // Example: view width 1080 and preview width 720 give a scale of 1.5, so x = 100 maps
            // to 150; with the front camera it becomes 1080 - 150 = 930.
            float konum = x * katman.yatayOlcek;
            return katman.kameraYonu == CameraSource.CAMERA_FACING_FRONT ? katman.getWidth() - konum : konum;
        }

        public float dikeyKonum(float y) {
            return y * katman.dikeyOlcek;
        }

        /**
         * Lengths use only the horizontal scale, so a circle stays round even when the two scales
         * differ.
         */
        public float olcekle(float uzunluk) {
            return uzunluk * katman.yatayOlcek;
        }

        public void postInvalidate() {
            katman.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(Cizim cizim) {
        synchronized (kilit) {
            cizimler.add(cizim);
        }
        // The redraw request is made after the lock is released.
        postInvalidate();
    }

    public void remove(Cizim cizim) {
        synchronized (kilit) {
            cizimler.remove(cizim);
        }
        postInvalidate();
    }

    public void setCameraInfo(int genislik, int yukseklik, int yon) {
        synchronized (kilit) {
            onizlemeGenisligi = genislik;
            onizlemeYuksekligi = yukseklik;
            kameraYonu = yon;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (kilit) {
            // The zero check avoids dividing by zero before setCameraInfo has run; in that case
            // the previous scales are kept.
            if (onizlemeGenisligi != 0 && onizlemeYuksekligi != 0) {
                yatayOlcek = getWidth() / (float) onizlemeGenisligi;
                dikeyOlcek = getHeight() / (float) onizlemeYuksekligi;
            }
            // Items draw while the lock is held, so an add or remove from another thread waits
            // until drawing has finished.
            for (Cizim cizim : cizimler) {
                cizim.draw(canvas);
            }
        }
    }
}

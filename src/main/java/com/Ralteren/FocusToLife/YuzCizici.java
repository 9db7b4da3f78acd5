/*
 * A drawable overlay item that keeps the latest face and the two eye points given to updateFace;
 * each update also requests a redraw. On draw, it circles each eye that has a position.
 */
package com.Ralteren.FocusToLife;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.Ralteren.FocusToLife.FocusToLife.camera.GraphicOverlay;
import com.google.android.gms.vision.face.Face;

// Algılanan yüzün gözlerini katmana çizer: açık göz yeşil, kapalı göz kırmızı.
public class YuzCizici extends GraphicOverlay.Cizim {
    /**
     * volatile so that draw sees the values updateFace wrote from another thread.
     */
    private volatile Face yuz;
    private volatile PointF sagGoz;
    private volatile PointF solGoz;
    private final Paint boya = new Paint(Paint.ANTI_ALIAS_FLAG);

    public YuzCizici(GraphicOverlay katman) {
        super(katman);
    }

    public void updateFace(Face yuz, PointF sagGoz, PointF solGoz) {
        this.yuz = yuz;
        this.sagGoz = sagGoz;
        this.solGoz = solGoz;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Copied to a local so the null check and both probability reads use one face, even if
        // updateFace replaces it meanwhile.
        Face yuz = this.yuz;
        if (yuz == null) {
            return;
        }
        gozCiz(canvas, sagGoz, yuz.getIsRightEyeOpenProbability());
        gozCiz(canvas, solGoz, yuz.getIsLeftEyeOpenProbability());
    }

    private void gozCiz(Canvas canvas, PointF goz, float acikOlmaOlasiligi) {
        if (goz == null) {
            return;
        }
        // A probability of exactly 0.5 counts as closed and is drawn red; 0.9 is drawn green and
        // 0.1 red.
        boya.setColor(acikOlmaOlasiligi > 0.5f ? Color.GREEN : Color.RED);
        // The radius of 20 frame units is scaled like x; with a scale of 1.5 it becomes 30 pixels.
        canvas.drawCircle(yatayKonum(goz.x), dikeyKonum(goz.y), olcekle(20), boya);
    }
}

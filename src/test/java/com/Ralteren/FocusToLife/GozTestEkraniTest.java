/*
 * Opens the eye-test screen with a front camera registered in Robolectric. It fires the surface
 * callbacks by hand, so CameraSourcePreview starts the camera, and then feeds face frames through
 * yuzVer. The checks: short blinks play no alarm, a longer closure plays the sound and vibrates,
 * and the overlay draws red circles mirrored for the front camera.
 */
package com.Ralteren.FocusToLife;

import static com.Ralteren.FocusToLife.TestAraclari.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.Ralteren.FocusToLife.FocusToLife.camera.CameraSourcePreview;
import com.Ralteren.FocusToLife.FocusToLife.camera.GraphicOverlay;
import com.google.android.gms.vision.CameraSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class GozTestEkraniTest {
    @Test
    public void kameraOnizlemesiGozleriCizerVeUyarir() throws Exception {
        Camera.CameraInfo onKamera = new Camera.CameraInfo();
        onKamera.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registering a front-facing camera at id 0 gives the CameraSource a camera to open.
        ShadowCamera.addCameraInfo(0, onKamera);
        GozTest ekran = Robolectric.buildActivity(GozTest.class).setup().get();
        CameraSourcePreview onizleme = ekran.findViewById(R.id.previeww);
        SurfaceView yuzey = (SurfaceView) onizleme.getChildAt(0);
        // Calling each registered callback's surfaceCreated marks the preview's surface ready and
        // runs the start the screen requested.
        for (SurfaceHolder.Callback geriCagri : shadowOf(yuzey).getFakeSurfaceHolder().getCallbacks()) {
            geriCagri.surfaceCreated(yuzey.getHolder());
        }
        // alan takes the screen's CameraSource, and from it the Camera it opened, so the test can
        // check that a preview is running.
        CameraSource kamera = alan(ekran, CameraSource.class);
        Camera acilan = alan(kamera, Camera.class);
        assertNotNull(acilan);
        assertTrue(shadowOf(acilan).isPreviewing());

        SoundPool ses = alan(ekran, SoundPool.class);
        // Of ten frames, i = 4 and i = 9 are open and the rest closed, so no closed run is longer
        // than four frames.
        for (int i = 0; i < 10; i++) {
            float acik = i % 5 == 4 ? 0.9f : 0.1f; // dörder karelik iki göz kırpma
            yuzVer(kamera, acik, acik);
        }
        assertFalse(shadowOf(ses).wasResourcePlayed(R.raw.gozkapali));
        // These seven closed frames follow an open one and are enough to play the sound.
        for (int i = 0; i < 7; i++) {
            yuzVer(kamera, 0.1f, 0.1f);
        }
        assertTrue(shadowOf(ses).wasResourcePlayed(R.raw.gozkapali));
        assertTrue(shadowOf((Vibrator) ekran.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        GraphicOverlay katman = ekran.findViewById(R.id.faceOverlayy);
        Canvas tuval = new Canvas();
        // Drawing onto a plain Robolectric canvas records the calls, which are read back through
        // the shadow.
        katman.draw(tuval);
        ShadowLegacyCanvas cizim = (ShadowLegacyCanvas) shadowOf(tuval);
        // Two circles, one per eye of the last face; the first is the right eye, red because its
        // probability was 0.1.
        assertEquals(2, cizim.getCirclePaintHistoryCount());
        assertEquals(Color.RED, cizim.getDrawnCircle(0).paint.getColor());
        // Ön kamera: karede solda duran sağ göz katmanda sağa aynalanır.
        assertTrue(cizim.getDrawnCircle(0).centerX > katman.getWidth() / 2f);
    }
}

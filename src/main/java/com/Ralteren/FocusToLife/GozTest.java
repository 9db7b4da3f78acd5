/*
 * Runs a drowsiness check with the front camera: a face detector feeds each tracked face into a
 * GozAlgila tracker, which turns the eye-open probabilities of each frame into a state code (1
 * open, 0 closed, -1 unreadable, -2 face lost). GozDurumunuGuncelle counts consecutive closed
 * readings and, once they reach 7, sesCalGoz plays the loaded alarm sound and vibrates. Any open,
 * unreadable or missing reading stops the sound. The camera source is built once in onCreate, its
 * preview is stopped in onPause and restarted in onResume, and both the camera and the SoundPool
 * are released in onDestroy.
 */
package com.Ralteren.FocusToLife;

import android.content.Context;
import android.graphics.PointF;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.Ralteren.FocusToLife.FocusToLife.camera.CameraSourcePreview;
import com.Ralteren.FocusToLife.FocusToLife.camera.GraphicOverlay;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class GozTest extends AppCompatActivity {

    private CameraSource mCameraSource = null;
    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;

    // Ses Durumu
    private SoundPool sesGoz;
    public boolean sesGozBittiMi;
    private int sesGozId;
    /**
     * Stream id returned by the last play call, kept so sesCalGoz can stop that same alarm; it is
     * 0 until the first alarm plays.
     */
    private int sesGozSira = 0;

    /**
     * Number of closed-eye readings since the last open reading; it drives when the alarm fires.
     */
    public int GozKapaliSayici = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goz_test);

        // API 21 and later use the builder with media usage attributes; older versions use the
        // legacy constructor. Both allow one stream at a time, so only one alarm plays at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            AudioAttributes audioAttrib = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            SoundPool.Builder builder= new SoundPool.Builder();
            builder.setAudioAttributes(audioAttrib).setMaxStreams(1);

            sesGoz = builder.build();
        }
        else
            sesGoz = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        // The listener sets sesGozBittiMi once the sample has finished loading asynchronously.
        sesGoz.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                sesGozBittiMi = true;
            }
        });
        sesGozId = sesGoz.load(this, R.raw.gozkapali, 1);

        mPreview = findViewById(R.id.previeww);
        mGraphicOverlay = findViewById(R.id.faceOverlayy);

        KameraOlustur();
        KameraBaslat();

    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCameraSource != null) {
            mCameraSource.release();
        }
        sesGoz.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPreview.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        KameraBaslat();
    }

    /**
     * Example: seven closed readings in a row take the counter from 1 to 7, which triggers the
     * alarm. The counter is then set to 1, not 0, so six more closed readings (2 through 7) fire
     * it again. An open reading resets it to 0.
     */
    public void GozDurumunuGuncelle(int Tur){
        // 1 Gözler Açık, 0 Gözler Kapalı, -1 Algılama Yok, -2 Yüz Bulunamadı
        switch(Tur){
            case 0: // Gözler Kapalı Olarak Algılandı
                GozKapaliSayici++;

                if(GozKapaliSayici >= 7){
                    // Gözler art arda kapalı algılandı. Sanırım kullanıcı uyudu!
                    sesCalGoz(true);

                    GozKapaliSayici = 1;
                }
                break;
            case 1: // Gözler Açık Olarak Algılandı
                sesCalGoz(false);

                GozKapaliSayici = 0;

                break;
            case -1: // Hatalı bir Algılama Oldu Algılamayı Güncelliyoruz
                sesCalGoz(false);

                // An unreadable reading that arrives when the counter is at 6, one step before the
                // alarm, drops it back to 1. Six more closed readings are then needed before the
                // alarm fires.
                if(GozKapaliSayici == 6){
                    GozKapaliSayici = 1;
                }
                break;
            case -2: // Tespit Edilemedi.
                sesCalGoz(false);
                break;
        }
    }

    /**
     * With true, plays the alarm once (volume 1 on both channels, no loop, normal rate) and
     * vibrates. With false, stops the stream id saved by the last play.
     */
    public void sesCalGoz(boolean CalinsinMi){

        if(CalinsinMi){
            Vibrator titret = ((Vibrator)getSystemService(VIBRATOR_SERVICE));

            sesGozSira = sesGoz.play(sesGozId, 1, 1, 1, 0, 1f);
            // Vibration pattern in milliseconds: wait 0, vibrate 150, pause 50, vibrate 200, pause
            // 50, vibrate 100. A repeat index of -1 plays it once.
            long[] desen = {0, 150, 50, 200, 50, 100}; // İlk değer bekleme 2.değer titreme, 3. bekleme, 4. titreme

            titret.vibrate(desen, -1); // titreme başlatılıyor
        }else{
            sesGoz.stop(sesGozSira);
        }
    }

    private void KameraOlustur() {
        try{
            Context context = getApplicationContext();

            // Classification is required for the eye-open probabilities, and landmarks supply the
            // eye positions. Prominent-face-only limits detection to the main face in the frame.
            FaceDetector detector = new FaceDetector.Builder(context)
                    .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                    .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                    .setMode(FaceDetector.ACCURATE_MODE)
                    .setProminentFaceOnly(true)
                    .build();

            detector.setProcessor(
                    new MultiProcessor.Builder<>(new GozAlgilayici())
                            .build());

            if (!detector.isOperational()) {
            }

            // Uses the front camera at a requested 640x480 and 15 fps, so tracker updates arrive
            // at most at about that frame rate.
            mCameraSource = new CameraSource.Builder(context, detector)
                    .setRequestedPreviewSize(640, 480)
                    .setFacing(CameraSource.CAMERA_FACING_FRONT)
                    .setRequestedFps(15.0f)
                    .setAutoFocusEnabled(true)
                    .build();
        }catch(Exception e){

        }
    }
    /**
     * If starting the preview fails with an IOException, the source is released and set to null,
     * so later calls from onResume skip the start.
     */
    private void KameraBaslat() {
        try{
            if (mCameraSource != null) {
                try {
                    mPreview.start(mCameraSource, mGraphicOverlay);
                } catch (IOException e) {
                    Log.e("Drive-Safety", "Unable to start camera source.", e);
                    mCameraSource.release();
                    mCameraSource = null;
                }
            }
        }catch(Exception e){

        }
    }

    private class GozAlgila extends Tracker<Face> {
        private GraphicOverlay mOverlay;
        private YuzCizici mFaceGraphic;

        /**
         * A reading counts as open only if both eyes are above 0.7, and as closed only if both are
         * below 0.3. Values in between, or one eye open and one closed, leave the counter
         * unchanged.
         */
        private final float AcikOlmaLimit = 0.7f;
        private final float KapaliOlmaLimit = 0.3f;

        GozAlgila(GraphicOverlay overlay) {
            mOverlay = overlay;
            mFaceGraphic = new YuzCizici(overlay);
        }

        // Tracker Gerekli Action Ayarları

        private Map<Integer, PointF> mPreviousProportions = new HashMap<>();

        @Override
        public void onNewItem(int faceId, Face item) {

        }

        @Override
        public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
            mOverlay.add(mFaceGraphic);
            updatePreviousProportions(face);

            PointF solGozKonum = konumAl(face, Landmark.LEFT_EYE);
            PointF sagGozKonum = konumAl(face, Landmark.RIGHT_EYE);

            mFaceGraphic.updateFace(face, sagGozKonum, solGozKonum);

            // İşlemler Burada Başlıyor.
            float solGoz = face.getIsLeftEyeOpenProbability();
            float sagGoz = face.getIsRightEyeOpenProbability();

            Log.d("Drive-Safety", "Sol= " + solGoz + "\nSag= " + sagGoz);

            // -1 is the value the face API returns when it could not compute a probability.
            if(solGoz != -1 && sagGoz != -1){ // Karmaşık Algılama Şartı Gelmediği Kadar Emin Oluyoruz.
                if(solGoz > AcikOlmaLimit && sagGoz > AcikOlmaLimit){ // Mutlaka Açık Olmak Zorunda
                    // Göz Açık Olarak Düşünülebilir
                    GozDurumunuGuncelle(1);
                }
                if(solGoz < KapaliOlmaLimit && sagGoz < KapaliOlmaLimit){ // Mutlaka Kapalı Olmak Zorunda
                    GozDurumunuGuncelle(0);
                }
            }else{
                GozDurumunuGuncelle(-1); // Algılama Sorunu
            }
        }

        /**
         * Stores each landmark's position as a fraction of the face box, keyed by landmark type.
         * Example: a face at x=100 with width 200 and an eye at x=160 gives 0.3.
         */
        private void updatePreviousProportions(Face face) {
            for (Landmark landmark : face.getLandmarks()) {
                PointF position = landmark.getPosition();
                float xProp = (position.x - face.getPosition().x) / face.getWidth();
                float yProp = (position.y - face.getPosition().y) / face.getHeight();
                mPreviousProportions.put(landmark.getType(), new PointF(xProp, yProp));
            }
        }

        /**
         * Returns the landmark seen in this frame if there is one. Otherwise it rebuilds the
         * position from the stored fraction: with the face now at x=120 and width 220, 0.3 gives
         * 120+0.3*220=186. It returns null if that landmark was never seen.
         */
        private PointF konumAl(Face face, int id) {
            for (Landmark landmark : face.getLandmarks()) {
                if (landmark.getType() == id) {
                    return landmark.getPosition();
                }
            }

            PointF prop = mPreviousProportions.get(id);
            if (prop == null) {
                return null;
            }

            float x = face.getPosition().x + (prop.x * face.getWidth());
            float y = face.getPosition().y + (prop.y * face.getHeight());
            return new PointF(x, y);
        }

        /**
         * Called when the face drops out of a frame; it hides the graphic and reports -2, which
         * stops any playing alarm.
         */
        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {
            mOverlay.remove(mFaceGraphic);
            GozDurumunuGuncelle(-2);
        }

        @Override
        public void onDone() {
            mOverlay.remove(mFaceGraphic);
        }
    }

    /**
     * The MultiProcessor calls this factory for each new face, giving each face its own GozAlgila
     * that draws on the shared overlay.
     */
    private class GozAlgilayici implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            return new GozAlgila(mGraphicOverlay);
        }
    }
}

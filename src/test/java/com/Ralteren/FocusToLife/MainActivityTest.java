/*
 * Drives MainActivity end to end in Robolectric against the fake server. It covers warnings and
 * dialog buttons for services that are off, connecting and disconnecting the headset, and headset
 * readings injected through the activity's private handler. It also covers attention sounds,
 * volume, arc colors, location reports and street queries loaded into WebViews, the eye-closure
 * alarm after the camera is rebuilt, and the options menu. Helpers set up the environment and
 * events: acikEkran turns on GPS, Wi-Fi and Bluetooth with one paired device, baslikMesaji posts a
 * reading and drains the main looper, konumVer delivers a GPS fix, and dugme presses a dialog
 * button. Timed behaviour is advanced with idleFor on the main looper.
 */
package com.Ralteren.FocusToLife;

import static com.Ralteren.FocusToLife.TestAraclari.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import sunucu.SahteSunucu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application uygulama;
    private ActivityController<MainActivity> denetleyici;

    @BeforeClass
    public static void sunucuyuBaslat() throws Exception {
        SahteSunucu.baslat();
    }

    @Before
    public void hazirla() {
        uygulama = RuntimeEnvironment.getApplication();
        // The static ID is set up front, since the reporting tests expect MainActivity to have
        // one.
        MainActivity.TCNO = "12345678901";
        // Registers each warning sound with ShadowMediaPlayer as 500 ms long with no preparation
        // delay, so playing them succeeds and completion can be reached by advancing the clock.
        for (int ses : new int[] {R.raw.sinyalyok, R.raw.dikkatyok, R.raw.kritikcadde}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + uygulama.getPackageName() + "/" + ses),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    // GPS, internet ve Bluetooth açık, eşleşmiş bir başlıkla ana ekran; göz algılama sorusu "Açma" ile kapatılır.
    private MainActivity acikEkran() {
        shadowOf((LocationManager) uygulama.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((ConnectivityManager) uygulama.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        BluetoothAdapter adaptor = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adaptor).setEnabled(true);
        // One paired device, so pressing the connect button finds a headset.
        shadowOf(adaptor).setBondedDevices(Collections.singleton(adaptor.getRemoteDevice("00:11:22:33:44:55")));
        denetleyici = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity ekran = denetleyici.get();
        // With every service on, the only dialog shown is the eye-detection question.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        return ekran;
    }

    // Başlığın okumaları, TGDevice'a verilen handler üzerinden
    private static void baslikMesaji(MainActivity ekran, int tur, int deger) throws ReflectiveOperationException {
        // Reflection is needed because the handler field is private; the message carries the type
        // as what and the value as arg1. These tests use type 2 for signal, 4 for attention and 20
        // for low power.
        Field handler = MainActivity.class.getDeclaredField("handler");
        handler.setAccessible(true);
        ((Handler) handler.get(ekran)).obtainMessage(tur, deger, 0).sendToTarget();
        // Draining the main looper runs the message before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dugme(int sira, int hangisi) {
        ((AlertDialog) ShadowDialog.getShownDialogs().get(sira)).getButton(hangisi).performClick();
        // Draining the looper lets the effects of the click take place before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void konumVer(double enlem, double boylam) {
        Location konum = new Location(LocationManager.GPS_PROVIDER);
        konum.setLatitude(enlem);
        konum.setLongitude(boylam);
        konum.setTime(System.currentTimeMillis());
        // Both timestamps are set to now, so the fix counts as current.
        konum.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(konum);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> toastlar() {
        // Reads each toast's message view, in the order the toasts were shown.
        return shadowOf(uygulama).getShownToasts().stream()
                .map(t -> ((TextView) t.getView().findViewById(android.R.id.message)).getText().toString()).toList();
    }

    @Test
    public void kapaliServislerIcinUyarilarVeDugmeler() {
        shadowOf((LocationManager) uygulama.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity ekran = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Kullanıma Hazır", ekran.durum.getText().toString());
        // Three toasts in this order, and four dialogs at indexes 0 to 3: location, internet,
        // Bluetooth and the eye question. The button presses below rely on that order.
        assertEquals(List.of("GPS'i Açınız", "İnterneti Açınız", "Bluetooth'u Açınız"), toastlar());
        assertEquals(4, ShadowDialog.getShownDialogs().size());
        dugme(0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(ekran).getNextStartedActivity().getAction());
        dugme(1, DialogInterface.BUTTON_POSITIVE);
        // The positive button on the internet dialog turns Wi-Fi on directly, while the neutral
        // one opens the settings screen.
        assertTrue(((android.net.wifi.WifiManager) uygulama.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        dugme(1, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(ekran).getNextStartedActivity().getAction());
        dugme(2, DialogInterface.BUTTON_POSITIVE);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(ekran).getNextStartedActivity().getAction());
        dugme(2, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(ekran).getNextStartedActivity().getAction());
        dugme(3, DialogInterface.BUTTON_NEUTRAL);
        // The neutral button on the fourth dialog only closes it.
        assertFalse(ShadowDialog.getShownDialogs().get(3).isShowing());
    }

    @Test
    public void bluetoothYoksaKapanir() {
        // Without Bluetooth support, the screen reports it and finishes.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity ekran = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Aygıtta Bluetooth Yok", ekran.durum.getText().toString());
        assertTrue(ekran.isFinishing());
    }

    @Test
    public void baslikBaglanirVeKapanir() {
        MainActivity ekran = acikEkran();
        ekran.baglanButon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bağlantı Başarılı", ekran.durum.getText().toString());
        assertEquals(2, ekran.tgDevice.getState());
        assertEquals(View.VISIBLE, ekran.yuzdelikDeger.getVisibility());
        assertEquals(View.VISIBLE, ekran.findViewById(R.id.veriLayout).getVisibility());
        ekran.baglanButon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bağlantı Yok", ekran.durum.getText().toString());
        // Kapatılınca 5 sn'lik konum zamanlayıcısı da durur.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        konumVer(39.9250, 32.8369);
        assertNull(shadowOf(ekran.site).getLastLoadedUrl());
    }

    @Test
    public void baglantiHatalari() {
        MainActivity ekran = acikEkran();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        ekran.baglanButon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Eşleştirme Yapılmadı", ekran.durum.getText().toString());
        ekran.baglanButon.performClick();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ekran.baglanButon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bluetooth Bağlantısında Hata", ekran.durum.getText().toString());
        assertFalse(ekran.baglanButon.isChecked());
    }

    @Test
    public void sinyalKalitesi() throws Exception {
        MainActivity ekran = acikEkran();
        // A value of 200 leaves the screen waiting for signal with the signal sound playing; a
        // value of 0 sets the signal flag and stops that sound.
        baslikMesaji(ekran, 2, 200);
        assertEquals("Sinyal Bekleniliyor", ekran.durum.getText().toString());
        MediaPlayer calan = ekran.sesSinyal;
        assertTrue(calan.isPlaying());
        assertFalse(ekran.sinyalVarMi);
        baslikMesaji(ekran, 2, 0);
        assertTrue(ekran.sinyalVarMi);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(calan).getState());
    }

    @Test
    public void dikkatUyarisiSesDuzeyiniGeriVerir() throws Exception {
        AudioManager ses = (AudioManager) uygulama.getSystemService(Context.AUDIO_SERVICE);
        ses.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MainActivity ekran = acikEkran();
        baslikMesaji(ekran, 2, 0);
        for (int dikkat : new int[] {10, 10, 10}) {
            baslikMesaji(ekran, 4, dikkat);
        }
        // Three low readings raise the music volume from 5 to 15 while the warning plays.
        assertEquals(15, ses.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Uyarı çalarken yeni okuma ve sinyal mesajı gelir (aynı oynatıcı çalar), uyarı biter, ikinci kez çalar ve biter.
        MediaPlayer calan = ekran.sesDikkat;
        // Another low reading and a signal message arrive while the warning plays, and the same
        // player is kept.
        baslikMesaji(ekran, 4, 10);
        baslikMesaji(ekran, 2, 0);
        assertSame(calan, ekran.sesDikkat);
        // Each one-second step outlasts the 500 ms length registered in hazirla, so each warning
        // completes; after the second completion the volume is back at 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        baslikMesaji(ekran, 4, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5, ses.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void dusukDikkatCaddeyiBildirir() throws Exception {
        MainActivity ekran = acikEkran();
        baslikMesaji(ekran, 2, 0);
        for (int dikkat : new int[] {40, 10, 15, 20}) {
            baslikMesaji(ekran, 4, dikkat);
        }
        ShadowLegacyCanvas tuval = cizim(ekran.yuzdelikDeger);
        // After readings 40, 10, 15 and 20, the gauge shows 15 percent, and its arc sweeps 54
        // degrees, which is 15% of 360.
        assertEquals("%15", tuval.getDrawnTextEvent(0).text);
        assertEquals(Color.parseColor("#800000"), tuval.getDrawnArc(0).paint.getColor());
        assertEquals(54f, tuval.getDrawnArc(0).sweepAngle, 0.01);
        assertTrue(ekran.sesDikkat.isPlaying());
        assertTrue(shadowOf((Vibrator) uygulama.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        konumVer(39.9208, 32.8541);
        String adres = "Kızılay Mahallesi/Atatürk Bulvarı/Çankaya/Ankara";
        assertEquals(adres, ShadowToast.getTextOfLatestToast());
        assertEquals(adres, ekran.sonVeriler.getText().toString());
        // sayfayiYukle loads the pending page, so the fake server receives the report containing
        // the address.
        sayfayiYukle(ekran.veriSitesi);
        assertTrue(SahteSunucu.raporlar.contains(adres));
        // TC No ve konum adreste değil, HTTPS üzerinden POST gövdesinde gider.
        assertEquals("https://app-server.example/veriGonder.php", shadowOf(ekran.veriSitesi).getLastLoadedUrl());

        // Eski düşük okuma sonraki konumlarda (isteğin bir saatlik aralığından sonra da) yeniden gönderilmez.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        konumVer(39.9250, 32.8369);
        assertEquals(adres, ekran.sonVeriler.getText().toString());

        // Yeni düşük okuma aynı caddede 1500 m içinde: gönderilmez, ortada bir uyarı gösterilir.
        baslikMesaji(ekran, 4, 5);
        konumVer(39.9250, 32.8541);
        Toast uyari = ShadowToast.getLatestToast();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Tekrardan Veri Gönderilmedi"));
        // The repeat warning is centred both horizontally and vertically.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, uyari.getGravity());
        assertEquals(adres, ekran.sonVeriler.getText().toString());
    }

    private static ShadowLegacyCanvas cizim(View gorunum) {
        android.graphics.Canvas tuval = new android.graphics.Canvas();
        gorunum.draw(tuval);
        return (ShadowLegacyCanvas) shadowOf(tuval);
    }

    @Test
    public void dikkatRenkleriVeBulunamayanKonum() throws Exception {
        MainActivity ekran = acikEkran();
        for (int dikkat : new int[] {50, 50, 50}) {
            baslikMesaji(ekran, 4, dikkat);
        }
        // Three readings of 50 give the light green arc, and three of 90 give the brighter green.
        assertEquals(Color.parseColor("#98FB98"), cizim(ekran.yuzdelikDeger).getDrawnArc(0).paint.getColor());
        for (int dikkat : new int[] {90, 90, 90}) {
            baslikMesaji(ekran, 4, dikkat);
        }
        assertEquals(Color.parseColor("#7CFC00"), cizim(ekran.yuzdelikDeger).getDrawnArc(0).paint.getColor());
        for (int dikkat : new int[] {10, 10, 10}) {
            baslikMesaji(ekran, 4, dikkat);
        }
        // After low readings, a fix outside the places the server knows gives a not-found toast.
        konumVer(38.0, 27.0);
        assertEquals("Konum Bulunamadı", ShadowToast.getTextOfLatestToast());
        // Nothing is reported, so the last-data text stays empty.
        assertEquals("", ekran.sonVeriler.getText().toString());
    }

    @Test
    public void dusukPil() throws Exception {
        MainActivity ekran = acikEkran();
        baslikMesaji(ekran, 20, 0);
        // A type 20 message produces the low-power toast.
        assertEquals("Yetersiz Güç", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tehlikeliCaddeUyarisi() throws Exception {
        MainActivity ekran = acikEkran();
        // Connecting starts the 5 s timer that sends the street query.
        ekran.baglanButon.performClick();
        for (int dikkat : new int[] {10, 10, 10}) {
            baslikMesaji(ekran, 4, dikkat);
        }
        konumVer(41.0340, 28.9780);
        // Gönderim sürerken 5 sn'lik cadde sorgusu başlar; gönderim kaybolmaz.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        konumVer(41.0340, 28.9780);
        sayfayiYukle(ekran.veriSitesi);
        // After the timer and the second fix, the street-query WebView has a query page, and its
        // "Tehlikeli" text plays the street sound and shows the warning toast.
        assertTrue(shadowOf(ekran.site).getLastLoadedUrl().contains("caddeSorgulama.php"));
        assertEquals("Tehlikeli", sayfayiYukle(ekran.site));
        assertTrue(ekran.sesCadde.isPlaying());
        assertEquals("Kritik Caddedesiniz", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tehlikeliCaddeOnUcuncudeTekrarlanirNormaldeSessiz() throws Exception {
        MainActivity ekran = acikEkran();
        ekran.baglanButon.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        konumVer(39.9250, 32.8369);
        assertEquals("Normal", sayfayiYukle(ekran.site));
        // For a "Normal" page, no street player is ever created.
        assertNull(ekran.sesCadde);
        shadowOf(ekran.site).pushEntryToHistory("Tehlikeli");
        // With the page text set to "Tehlikeli", thirteen finished-page callbacks produce exactly
        // two warning toasts.
        for (int i = 0; i < 13; i++) {
            shadowOf(ekran.site).getWebViewClient().onPageFinished(ekran.site, "");
        }
        assertEquals(2, toastlar().stream().filter("Kritik Caddedesiniz"::equals).count());
    }

    @Test
    public void gozlerKapaninca() throws Exception {
        MainActivity ekran = acikEkran();
        // The positive button on the eye question turns detection on and creates the camera
        // source.
        dugme(0, DialogInterface.BUTTON_POSITIVE);
        // Duraklatılıp sürdürülünce eski kamera kaynağı ve algılayıcısı bırakılır, yenisi kurulur.
        com.google.android.gms.vision.CameraSource eski = alan(ekran, com.google.android.gms.vision.CameraSource.class);
        denetleyici.pause().resume();
        // alan reaches the old source's Runnable field; its detector being null shows that the old
        // source was released.
        assertNull(alan(alan(eski, Runnable.class), com.google.android.gms.vision.Detector.class));
        com.google.android.gms.vision.CameraSource kamera = alan(ekran, com.google.android.gms.vision.CameraSource.class);
        SoundPool ses = alan(ekran, SoundPool.class);
        // Kapalı okumalar arasında açık göz sayacı sıfırlar: göz kırpmalar uyarı vermez.
        for (int i = 0; i < 10; i++) {
            float acik = i % 5 == 4 ? 0.9f : 0.1f; // dörder karelik iki göz kırpma
            yuzVer(kamera, acik, acik);
        }
        for (int i = 0; i < 6; i++) {
            yuzVer(kamera, 0.1f, 0.1f);
        }
        assertFalse(shadowOf(ses).wasResourcePlayed(R.raw.gozkapali));
        yuzVer(kamera, 0.1f, 0.1f);
        assertTrue(shadowOf(ses).wasResourcePlayed(R.raw.gozkapali));
        assertTrue(shadowOf((Vibrator) uygulama.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void menu() {
        MainActivity ekran = acikEkran();
        // RoboMenu lets the activity fill and handle its menu without a real window.
        RoboMenu menu = new RoboMenu(ekran);
        ekran.onCreateOptionsMenu(menu);
        ekran.onOptionsItemSelected(menu.findItem(R.id.yardim));
        assertEquals(Yardim.class.getName(), shadowOf(ekran).getNextStartedActivity().getComponent().getClassName());
        uygulama.getSharedPreferences("Ayarlar", 0).edit().putBoolean("beniHatirla", true).putString("TCNO", "12345678901").commit();
        ekran.onOptionsItemSelected(menu.findItem(R.id.cikisYap));
        // Logging out sets the remember flag to false, empties the stored ID and finishes the
        // screen.
        assertFalse(uygulama.getSharedPreferences("Ayarlar", 0).getBoolean("beniHatirla", true));
        assertEquals("", uygulama.getSharedPreferences("Ayarlar", 0).getString("TCNO", null));
        assertTrue(ekran.isFinishing());
    }
}

/*
 * Tests the login screen against the fake server. The cases are the form labels, manual login with
 * and without remember-me, a wrong password, automatic login from stored preferences, an
 * unreachable server in both modes, and a stored password that no longer matches. Login runs on an
 * AsyncTask, so the helpers wait with bekle until a visible outcome appears: a started activity, a
 * toast, or a changed stored password.
 */
package com.Ralteren.FocusToLife;

import static com.Ralteren.FocusToLife.TestAraclari.bekle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sunucu.SahteSunucu;

@RunWith(RobolectricTestRunner.class)
public class GirisTest {
    private SharedPreferences ayarlar;

    @BeforeClass
    public static void sunucuyuBaslat() throws Exception {
        // Started once for the whole class; every test talks to the same server.
        SahteSunucu.baslat();
    }

    @Before
    public void hazirla() {
        // The ID is static on MainActivity, so it is reset to keep one test's login from leaking
        // into the next.
        MainActivity.TCNO = null;
        ayarlar = RuntimeEnvironment.getApplication().getSharedPreferences("Ayarlar", Context.MODE_PRIVATE);
    }

    private IlkEkran elleGiris(String tc, String sifre, boolean hatirla) throws InterruptedException {
        IlkEkran ekran = Robolectric.buildActivity(IlkEkran.class).setup().get();
        ((EditText) ekran.findViewById(R.id.tcNo)).setText(tc);
        ((EditText) ekran.findViewById(R.id.sifre)).setText(sifre);
        ((CheckBox) ekran.findViewById(R.id.beniHatirla)).setChecked(hatirla);
        ekran.findViewById(R.id.girisYap).performClick();
        // Success shows up as the next activity and failure as a toast; either one ends the wait.
        bekle(() -> shadowOf(ekran).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return ekran;
    }

    private IlkEkran kendiligindenGiris(String kayitliSifre) throws InterruptedException {
        // Written before the activity is built because onCreate reads these values to decide on
        // automatic login.
        ayarlar.edit().putBoolean("beniHatirla", true).putString("TCNO", "12345678901").putString("sifre", kayitliSifre).commit();
        IlkEkran ekran = Robolectric.buildActivity(IlkEkran.class).setup().get();
        // The wait also ends when the stored password changes, which is how the password-update
        // path becomes visible.
        bekle(() -> shadowOf(ekran).peekNextStartedActivity() != null || !kayitliSifre.equals(ayarlar.getString("sifre", "")));
        return ekran;
    }

    @Test
    public void girisFormuGorunur() {
        IlkEkran ekran = Robolectric.buildActivity(IlkEkran.class).setup().get();
        assertEquals("TC Kimlik No", ((EditText) ekran.findViewById(R.id.tcNo)).getHint().toString());
        assertEquals("Şifre", ((EditText) ekran.findViewById(R.id.sifre)).getHint().toString());
        assertEquals("Beni Hatırla", ((CheckBox) ekran.findViewById(R.id.beniHatirla)).getText().toString());
        assertEquals("Giriş Yap", ((Button) ekran.findViewById(R.id.girisYap)).getText().toString());
        // Just opening the screen, with no stored remember flag, starts no other activity.
        assertNull(shadowOf(ekran).getNextStartedActivity());
    }

    @Test
    public void dogruGirisAnaEkraniAcarVeHatirlar() throws Exception {
        IlkEkran ekran = elleGiris("12345678901", "gizli123", true);
        assertEquals(MainActivity.class.getName(), shadowOf(ekran).getNextStartedActivity().getComponent().getClassName());
        // The static ID is filled from the successful login, and the stored ID equals the server's
        // reply.
        assertEquals("12345678901", MainActivity.TCNO);
        assertTrue(ayarlar.getBoolean("beniHatirla", false));
        assertEquals("12345678901", ayarlar.getString("TCNO", ""));
        assertEquals("gizli123", ayarlar.getString("sifre", ""));
    }

    @Test
    public void yanlisGirisUyarirVeHatirlamaz() throws Exception {
        IlkEkran ekran = elleGiris("12345678901", "yanlis", true);
        assertEquals("TC NO veya Şifre Yanlış!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ekran).getNextStartedActivity());
        // The wait ended on the error toast; a wrong password must not set the remember flag.
        assertFalse(ayarlar.getBoolean("beniHatirla", false));
    }

    @Test
    public void isaretsizGirisHatirlanmaz() throws Exception {
        IlkEkran ekran = elleGiris("10987654321", "sifre456", false);
        assertNotNull(shadowOf(ekran).getNextStartedActivity());
        // contains rather than getBoolean: with the box unchecked, not even a false value is
        // written.
        assertFalse(ayarlar.contains("beniHatirla"));
    }

    @Test
    public void kendiligindenGiris() throws Exception {
        IlkEkran ekran = kendiligindenGiris("gizli123");
        assertEquals(MainActivity.class.getName(), shadowOf(ekran).getNextStartedActivity().getComponent().getClassName());
        assertEquals("12345678901", MainActivity.TCNO);
    }

    @Test
    public void sunucuyaUlasilamazsaGirilmezVeSifreKorunur() throws Exception {
        ayarlar.edit().putString("sifre", "gizli123").commit();
        IlkEkran ekran = Robolectric.buildActivity(IlkEkran.class).setup().get();
        // Runs manual mode "0" and automatic mode "1" against a host that cannot be reached; the
        // field is changed before execute.
        for (String oto : new String[] {"0", "1"}) {
            GirisYap giris = new GirisYap(ekran);
            giris.sqlgirisserver = "https://bulunamayan.example/kullaniciGiris.php";
            giris.execute("12345678901", "gizli123", oto);
            // A failed request gives neither an activity nor a toast to wait for, so the wait is
            // on the task finishing.
            bekle(() -> giris.getStatus() == AsyncTask.Status.FINISHED);
        }
        assertNull(shadowOf(ekran).getNextStartedActivity());
        assertNull(MainActivity.TCNO);
        // The stored password stays unchanged when the server gives no reply.
        assertEquals("gizli123", ayarlar.getString("sifre", ""));
    }

    @Test
    public void sifreDegismisseGirmezVeGunceller() throws Exception {
        // The stored password differs from the server's, so no activity starts and the wait ends
        // when the stored password changes.
        IlkEkran ekran = kendiligindenGiris("eskiSifre");
        assertNull(shadowOf(ekran).getNextStartedActivity());
        // The stored value becomes the password the fake server holds for this ID.
        assertEquals("gizli123", ayarlar.getString("sifre", ""));
    }
}

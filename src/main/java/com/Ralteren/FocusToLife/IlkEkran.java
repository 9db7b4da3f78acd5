/*
 * Login screen. A tap on the button reads the ID, the password and the remember box, then runs
 * GirisYap with mode "0". If the preferences already have the remember flag set, onCreate
 * immediately runs GirisYap with the stored ID and password and mode "1". GirisYapildiMi stores
 * the credentials after a successful login that had remember-me checked, and SifreGuncelle
 * replaces only the stored password. Both callbacks reach the preferences through the static
 * application context.
 */
package com.Ralteren.FocusToLife;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class IlkEkran extends AppCompatActivity {
    // GirisYap bu metotları new IlkEkran() ile çağırır; bu yüzden gerekli bilgiler statik tutuluyor.
    private static Context context;
    /**
     * Captured at click time so that GirisYapildiMi stores the password that was actually typed.
     */
    private static String girilenSifre;
    private static boolean beniHatirlaSecili;

    EditText tcNo;
    EditText sifre;
    CheckBox beniHatirla;
    Button girisYap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ilk_ekran);
        // The application context is kept so the callbacks can still reach the preferences when
        // they run on an instance where onCreate never ran.
        context = getApplicationContext();
        tcNo = findViewById(R.id.tcNo);
        sifre = findViewById(R.id.sifre);
        beniHatirla = findViewById(R.id.beniHatirla);
        girisYap = findViewById(R.id.girisYap);

        girisYap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than in onCreate, so the latest field contents are
                // used.
                girilenSifre = sifre.getText().toString();
                beniHatirlaSecili = beniHatirla.isChecked();
                new GirisYap(IlkEkran.this).execute(tcNo.getText().toString(), girilenSifre, "0");
            }
        });

        // Same preferences file and keys that GirisYapildiMi and SifreGuncelle write.
        SharedPreferences ayarlar = getSharedPreferences("Ayarlar", Context.MODE_PRIVATE);
        if (ayarlar.getBoolean("beniHatirla", false)) {
            // Otomatik giriş: MainActivity gönderdiği her veride bu TC numarasını kullanır.
            MainActivity.TCNO = ayarlar.getString("TCNO", "");
            new GirisYap(this).execute(MainActivity.TCNO, ayarlar.getString("sifre", ""), "1");
        }
    }

    // Sunucudan gelen cevap TC numarasıysa ve "Beni Hatırla" seçiliyse bilgiler saklanır.
    public void GirisYapildiMi(String sonuc) {
        // Any reply other than "Yanlış" counts as success, and the reply itself is stored as the
        // ID. When the box was unchecked, nothing is written and earlier stored values stay as
        // they are.
        if (!sonuc.equals("Yanlış") && beniHatirlaSecili) {
            SharedPreferences.Editor duzenle = context.getSharedPreferences("Ayarlar", Context.MODE_PRIVATE).edit();
            duzenle.putBoolean("beniHatirla", true);
            duzenle.putString("TCNO", sonuc);
            duzenle.putString("sifre", girilenSifre);
            // commit writes synchronously, so the values are persisted when this method returns.
            duzenle.commit();
        }
    }

    // Otomatik girişte sunucudaki şifre saklanır.
    public void SifreGuncelle(String yeniSifre) {
        // Only the password key changes; the remember flag and the stored ID are kept.
        SharedPreferences.Editor duzenle = context.getSharedPreferences("Ayarlar", Context.MODE_PRIVATE).edit();
        duzenle.putString("sifre", yeniSifre);
        duzenle.commit();
    }
}

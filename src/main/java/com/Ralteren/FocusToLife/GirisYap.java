package com.Ralteren.FocusToLife;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class GirisYap extends AsyncTask<String,Void, String> {

    // Constructor Ayarları
    public GirisYap(Context c){
        context = c; // Telefonu kulanırken yükleniyor ekranını kapattıktan sonra MainActivity'e geçmemiz için gerekli context'i aldık.
        yukleniyor = new ProgressDialog(c); // Gobal tanımlanan değişkene eğer ekrana Toast vb. yüklenecekse kullanmak için yükleniyor ekranı için ayarlanıyacak olan Activity Bilgisini tekrardan atama için.
    }

    public String otoBaglanti; // Her iki olay sırasında birdbirlerine karışmaması açısından Bibliotekteki değer tekrardan kopyalandı.
    private ProgressDialog yukleniyor;
    private Context context;

    public String sqlgirisserver = "https://api.example/kullaniciGiris.php"; // Yüklenecek olan sunucu yolunu belirtir.

    @Override
	protected void onPreExecute() {
        // Veriyi göndermeden önceki ayarlamaları ve yüklenme ekranını göstereceğimiz yeri belirttiğimiz metot
        // Veriyi göndericeğiniz Sunucunuzdan cevap gelene kadar cihazı kullanmama istiyorsanız lütfen setCancelable false yapınız.
        yukleniyor.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        yukleniyor.setCancelable(false);
        yukleniyor.setMessage("Giriş Yapılıyor");
        yukleniyor.setTitle("Bekleyiniz");
        yukleniyor.show();
	}

	@Override
	protected String doInBackground(String... params) {
        // Bu Bölümde olması gereken işlemler yapılıyor
        String sonuc = "";
        try {
            String tckimlikno = params[0];
            String sifre = params[1];
            String oto = params[2];
            otoBaglanti = oto; // Bibliotekteki değer devralıyoruz ki liseners üzerinde karışıklık olmasın :) Bu sayede aynı dosyadan 2 farklı kere kod çağrılsa bile bir birlerine karışmaz.
            String data = URLEncoder.encode("tckimlikno", "UTF-8") + "=" + URLEncoder.encode(tckimlikno, "UTF-8");
            data += "&" + URLEncoder.encode("sifre", "UTF-8") + "=" + URLEncoder.encode(sifre, "UTF-8");
            data += "&" + URLEncoder.encode("oto", "UTF-8") + "=" + URLEncoder.encode(oto, "UTF-8");

            URL url = new URL(sqlgirisserver); // veri hangi linkten gönderilecek
            Log.d("Drive-Safety", "Gönderilen TCNO=" + tckimlikno + "\n Otomatik Giriş?= " + oto);

            URLConnection conn = url.openConnection(); //Urlmizi baglantiyi aciyoruz.
            conn.setDoOutput(true);// POST ile veri gönderebilmek için

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream()); //Bir data göndericeksek bunu kullanmaliyiz. bunun disinda get ile sadece sorgulama yapabiliriz Url üzerine ekleme yapmamaliyiz
            wr.write(data);// Burada datamizi bağlantıya yazdiriyoruz.
            wr.flush(); // gönderme işlemi burada gerçekleşiyor
            wr.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream())); // sunucudan gelen yanıtın ilk satırını okuyoruz
            StringBuilder sb = new StringBuilder();
            String line = reader.readLine();
            if (line != null){
                sb.append(line);
            }
            reader.close();

            sonuc = sb.toString();
        }catch(Exception e){
            Log.d("Drive-Safety", "Hata: " + e.getMessage());
            sonuc = ""; // Hata metni TC No veya şifre sanılmasın diye boş cevap döner
        }
        return sonuc; //string type olarak kullandigimiz için onPostExecute kisminda result dan yakalayabilecegiz
    }

    @Override
    protected void onPostExecute(String result){
        // Üstteki Kısım Bittikten Sonra Yapılacak İşlemler İçin Kullanıyoruz
        // Lütfen Sunucudan Gelen Cevaba Göre Kontrol Yapınız. İşlemlerinizi Burada Gerçekleştiriniz
        yukleniyor.hide();
        if("0".equals(otoBaglanti) && !result.isEmpty()) {
            // BU BÖLÜM KULLANICININ MANUEL OLARAK GİRİŞ YAPARKEN BURASI AKTİF OLUCAK
            Log.d("Drive-Safety", "Sistemden Gelen TC NO= " + result);
            IlkEkran ilkekran = new IlkEkran();
            ilkekran.GirisYapildiMi(result);
            if(!result.equals("Yanlış")){
                // SistemTCNOyuAlmaktadır. Eğer Yanlış Değilse Kod İşletileyecek
                MainActivity.TCNO = result; // BU DEĞER ÇOK ÖNEMLI.

                // BURADA MAİN ACTİVİTİ Yİ ARAYÜZE BAĞLICAYIZ
                Intent i = new Intent(context, MainActivity.class);
                context.startActivity(i);
            }else{
                // Şifre Yanlış.
                Log.d("Drive-Safety", "TC No veya Şifre Yanlış!");
                Toast.makeText(context.getApplicationContext(), "TC NO veya Şifre Yanlış!", Toast.LENGTH_SHORT).show();
            }

        }

        if("1".equals(otoBaglanti) && !result.isEmpty()){
            // BU BÖLÜMDE OTOMATİK GİRİŞ AKTİF
            SharedPreferences Sifreyial = context.getSharedPreferences("Ayarlar", Context.MODE_PRIVATE); // Actividede tekrar yükleyip kullanmamız gerektiği için
            String tcnoLog = Sifreyial.getString("TCNO","");
            String sifreLog = Sifreyial.getString("sifre","");

            Log.d("Drive-Safety", "Daha Önce Girilen TC No= " + tcnoLog);

            if(sifreLog.equals(result)){
                // Giriş Yapılacak...
                Intent i = new Intent(context, MainActivity.class);
                context.startActivity(i); // bağlantını yapıyoruz ve kontrolü activiteye devretmiş oluyoruz.
            }

            // Eğer Şirfelerde Değişiklik Varsa Burada Güncelliyoruz.
            IlkEkran ilkekran = new IlkEkran();
            ilkekran.SifreGuncelle(result);
        }
    }
}

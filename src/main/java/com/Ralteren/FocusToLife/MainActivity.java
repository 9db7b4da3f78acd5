/*
 * Runs a driving-attention monitor. A Bluetooth EEG headset sends attention values through
 * handler, and SinyalGeldi averages the last three of them. When that average drops below 20, it
 * plays an alert, takes one location fix, reverse-geocodes it and posts the average, coordinates
 * and address to a server. While the connect toggle is on, KonumAl polls every 5 s, geocodes the
 * position and asks a server page whether the street is dangerous. An optional front-camera
 * tracker, GozAlgilayici, counts closed-eye frames and raises an alarm. Shared fields tie this
 * together: sinyalVarMi gates which alerts may play, defaultSesDuzeyi holds the volume that
 * sesDuzeyiDuzeltici restores, and onCreate must run first to build everything the callbacks use.
 */
package com.Ralteren.FocusToLife;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import az.plainpie.PieView;

import com.Ralteren.FocusToLife.FocusToLife.camera.CameraSourcePreview;
import com.Ralteren.FocusToLife.FocusToLife.camera.GraphicOverlay;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.LargestFaceFocusingProcessor;
import com.neurosky.thinkgear.TGDevice;
import com.neurosky.thinkgear.TGEegPower;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.functions.Action1;

public final class MainActivity extends AppCompatActivity {
    /**
     * Every nonzero attention value received, in arrival order; SinyalGeldi averages its newest
     * three entries.
     */
    List<Integer> gelenSinyaller = new ArrayList<>();
    /**
     * Endpoint that veriGonder posts each form-encoded report to.
     */
    public String sqlserver="https://app-server.example/veriGonder.php";
    /**
     * Prefix of the Google reverse-geocoding request; KonumSapta appends latitude,longitude and
     * XmlOku parses the XML reply.
     */
    public String googleMaps="https://maps.google.com/maps/api/geocode/xml?key=YOUR_API_KEY&latlng=";
    /**
     * Set once, by the first nonzero attention message; paired with its Dogrulama twin so the flag
     * is only ever set a single time.
     */
    public boolean AttentionBasladi=false;
    private boolean bluetoothAcikMi=false;
    /**
     * Consecutive closed-eye updates counted by GozDurumunuGuncelle; reaching 7 fires the eye
     * alarm.
     */
    public int GozKapaliSayici=0;
    public double Enlem;
    /**
     * Coordinates of the last reported point, which AdresAl uses to measure how far the driver has
     * moved since; both start at 0.
     */
    public double OncekiEnlem;
    public double OncekiBoylam;
    public double Boylam;
    /**
     * True while the headset reports usable signal quality; attention alerts play only when it is
     * true, eye and street alerts only when it is false.
     */
    public boolean sinyalVarMi=false;
    public boolean SistemBasladi;
    public boolean AttentionBasladiDogrulama;
    public boolean SistemBasladiDogrulama;
    /**
     * Music-stream volume saved before an alert; it is shared by all players, so the value
     * restored is whichever was saved last.
     */
    public int defaultSesDuzeyi;
    public TextView durum;
    public String IlAdi;
    public String IlceAdi;
    public String MahalleAdi;
    public String CaddeAdi;
    public String duzenlenmisAdres;
    public MediaPlayer sesSinyal,sesDikkat,sesCadde;
    public boolean sesGozBittiMi;
    ToggleButton baglanButon;
    PieView yuzdelikDeger;
    private GraphicOverlay mGraphicOverlay;
    private  CameraSourcePreview mPreview;
    public ScrollView scroll;
    public TextView sonVeriler;
    public TextView sonCaddeler;
    public WebView site;
    public WebView veriSitesi;
    private CameraSource mCameraSource = null;
    public Handler OtoKonumAlici;
    private boolean gozAlgilamaAcikMi=false;
    ProgressDialog yukleniyor;
    /**
     * Counts dangerous-street poll results; 0 means no warning has been given yet, and afterwards
     * a warning repeats each time it reaches 13.
     */
    public int TehlikeliCaddeSayici;
    private SoundPool sesGoz;
    private int sesGozId;
    /**
     * Stream id of the last eye-alarm playback; SoundPool stops by stream id, not by sound id, so
     * it must be kept for sesCalGoz to stop it.
     */
    private int sesGozSira=0;
    /**
     * Static, and read as MainActivity.TCNO when AdresAl builds a report.
     */
    public static String TCNO;
    /**
     * Street of the last report; it starts as a fixed string, so the first lookup normally counts
     * as a street change.
     */
    public String EskiCaddeAdi="Boş";
    BluetoothAdapter bluetoothAdapter;
    TGDevice tgDevice;
    /**
     * Application context handed out by getAppContext; null until onCreate has run.
     */
    private static Context context;

    /**
     * Receives every message from tgDevice: msg.what selects the kind of message and arg1 or obj
     * carries its value. It is created on the main thread, so it can update views directly.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1: // Durum değişimi
                    // arg1 is the device connection state. Most branches only change the status
                    // text, but the connected state starts the device and the failure states can
                    // uncheck the toggle.
                    switch (msg.arg1)
                    {
                        case 0:
                            durum.setText("Durum Stabil");
                            break;
                        case 1:
                            if(bluetoothAdapter.isEnabled()) {
                                durum.setText("Bağlanılıyor");
                            }
                            else{durum.setText( "Bağlanılamıyor, Bluetooth'u Açın");}
                            break;
                        case 2:
                            durum.setText("Bağlantı Başarılı");
                            // start is issued only here, once the connected state arrives, not in
                            // the toggle listener that calls connect.
                            tgDevice.start();
                            break;
                        case 3:
                            if (bluetoothAdapter.isEnabled()) {
                            durum.setText("Bağlantı Yok");
                            // Unchecking the toggle runs its listener's off branch, which closes
                            // the device and cancels the KonumAl poll.
                            baglanButon.setChecked(false);}
                            else if(baglanButon.isChecked()) {
                                durum.setText("Bluetooth'a Bağlanılamıyor");
                            }
                            break;
                        case 5:
                            durum.setText("Eşleştirme Yapılmadı");
                            break;
                        case 4:
                            if(bluetoothAdapter.isEnabled()) {
                            durum.setText("Aygıt Bulunamadı");}
                            else
                            {
                                durum.setText("Bluetooth Bağlantısında Hata");
                            }
                            baglanButon.setChecked(false);//Ekranı düzeltme
                            break;
                        default:
                            break;
                    }
                    break;
                case 2: // Sinyal kalitesi, 200 sinyal olmadığını gösterir
                    // On a no-signal reading the reminder sound plays and sinyalVarMi is cleared,
                    // which lets eye and street alerts through and holds back attention alerts.
                    if(msg.arg1==200){
                    durum.setText("Sinyal Bekleniliyor");
                    sesCalSinyal(true);
                    sinyalVarMi=false;} else {
                        // SistemBasladi is set at most once: on the first good-signal message that
                        // follows the first nonzero attention value.
                        if(SistemBasladiDogrulama!=true&&AttentionBasladi==true)
                        {
                            SistemBasladi=true;
                            SistemBasladiDogrulama=true;
                        }
                        sesCalSinyal(false);
                        sinyalVarMi=true;
                    }
                    break;
                case 4: // Dikkat değeri
                    Log.d("Drive-Safety","Attention Geldi= "+msg.arg1);
                    // Zero attention values are never passed to SinyalGeldi, so they never enter
                    // the average.
                    if(msg.arg1!=0){
                        if(AttentionBasladiDogrulama!=true)
                        {
                            AttentionBasladiDogrulama=true;
                            AttentionBasladi=true;
                        }
                        durum.setText("Sinyal Alınıyor");
                        SinyalGeldi(msg.arg1);}
                        else {
                        if(sinyalVarMi&&SistemBasladi)
                        {

                        }
                    }
                    break;
                case 131: // Algılanan dalga yoğunluğu
                    TGEegPower eegPower=(TGEegPower) msg.obj;
                    break;
                case 20: // Düşük pil
                    Toast.makeText(getApplicationContext(), "Yetersiz Güç", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // All thread-policy checks are lifted, so blocking network reads on this thread, such as
        // the XPath fetch of the geocode URL in XmlOku, are not reported by StrictMode.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        context = getApplicationContext();
        mPreview = findViewById(R.id.preview);
        mGraphicOverlay = findViewById(R.id.faceOverlay);
        // SoundPool.Builder exists from Lollipop on, and older versions use the constructor
        // instead; either way at most one eye-alarm stream plays at a time.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        {
            AudioAttributes audioAttrib = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setAudioAttributes(audioAttrib).setMaxStreams(1);
            sesGoz = builder.build();
        }
        else
        {
            sesGoz = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        // Loading is asynchronous; sesGozBittiMi turns true once the sample has finished loading.
        sesGoz.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                sesGozBittiMi = true;
            }
        });
        // The returned sound id is the one sesCalGoz plays.
        sesGozId=sesGoz.load(this,R.raw.gozkapali,1);
        site = findViewById(R.id.webView);
        site.getSettings().setJavaScriptEnabled(true);
        veriSitesi = new WebView(this); // Veri gönderimi, cadde sorgulamasıyla aynı sayfayı paylaşmasın diye ayrı yüklenir
        yuzdelikDeger=findViewById(R.id.yuzdelikDeger);
        durum=findViewById(R.id.durum);
        sonVeriler=findViewById(R.id.sonVeriler);
        sonCaddeler=findViewById(R.id.sonCaddeler);
        yukleniyor=new ProgressDialog(this);
        yukleniyor.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        yukleniyor.setCancelable(true);
        scroll = findViewById(R.id.scrollView);
        scroll.setSmoothScrollingEnabled(true);
        // Main-thread handler that schedules and cancels the KonumAl poll.
        OtoKonumAlici = new Handler();
        // Each check shows its own non-cancelable dialog when its service is off, and
        // gozAlgilamaEkrani always adds one more, so several dialogs can stack up at start.
        KonumServisleriKontrolEt();
        InternetiKontrolEt();
        BluetoothuKontrolEt();
        gozAlgilamaEkrani();
        durum.setText("Kullanıma Hazır");
        // The handler reads bluetoothAdapter and tgDevice, so device messages are only handled
        // correctly after this point.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null)
        {
            durum.setText( "Aygıtta Bluetooth Yok");
            Toast.makeText(this, "Aygıtta Bluetooth Yok", Toast.LENGTH_LONG).show();
            // Without an adapter the activity closes, and tgDevice and baglanButon are never set.
            finish();
        }
        else
        {
            // TGDevice, mesajlarını bu handler üzerinden iletir.
            tgDevice = new TGDevice(bluetoothAdapter, handler);
            baglanButon=findViewById(R.id.toggleButton);
            // Turning the toggle on connects unless a connection is already in progress or made,
            // shows the data views and starts the location poll after 5 s. Turning it off closes
            // the device and cancels the poll.
            baglanButon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        // 1: bağlanıyor, 2: bağlı
                        if(tgDevice.getState()!=1&&tgDevice.getState()!=2)
                            tgDevice.connect(false);
                        yuzdelikDeger.setVisibility(View.VISIBLE);
                        sonCaddeler.setVisibility(View.VISIBLE);
                        TextView ortDikkat =findViewById(R.id.ortdikkattext);
                        ortDikkat.setVisibility(View.VISIBLE);
                        RelativeLayout verilayout=findViewById(R.id.veriLayout);
                        verilayout.setVisibility(View.VISIBLE);
                        OtoKonumAlici.postDelayed(KonumAl, 5000);
                    } else {
                        tgDevice.close();
                        OtoKonumAlici.removeCallbacks(KonumAl);
                    }
                }
            });

            Log.d("Drive-Safety","GPS= "+konumServisleriAcikMi + "\nBluetooth= "+ bluetoothAcikMi + "\nWifi= " + internetAcikMi);
        }
    }


    @Override
    public void onDestroy() {
        if (tgDevice != null) {tgDevice.close(); }
        // Pending KonumAl runs are removed so the poll does not keep rescheduling itself after the
        // activity is destroyed.
        OtoKonumAlici.removeCallbacks(KonumAl);
        super.onDestroy();
        if (mCameraSource != null) {
            mCameraSource.release();
        }
        sesGoz.release();
    }
    private boolean konumServisleriAcikMi;
    private boolean internetAcikMi;
    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released while the activity is paused; onResume rebuilds it through
        // KameraBaslat, which makes a fresh detector and source each time.
        if(gozAlgilamaAcikMi)
        {
           KameraKapat();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(gozAlgilamaAcikMi){KameraBaslat();}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.yardim) {
            Intent ac=new Intent(this,Yardim.class);
            ac.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // The task is moved to the back before Yardim starts, with a flag asking that the help
            // screen be brought forward.
            moveTaskToBack(true);
            startActivity(ac);
        }
        if(id==R.id.cikisYap)
        {
            Log.d("Drive-Safety", "Çıkış Yapıldı");
            // Logging out clears the stored remember flag and TCNO in the Ayarlar preferences;
            // commit writes synchronously, before finish closes the activity.
            SharedPreferences log = getApplicationContext().getSharedPreferences("Ayarlar", Context.MODE_PRIVATE);
            SharedPreferences.Editor logDuzenleme = log.edit();
            logDuzenleme.putBoolean("beniHatirla", false);
            logDuzenleme.putString("TCNO", "");
            logDuzenleme.commit();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Sets bluetoothAcikMi from the default adapter, treating a missing adapter as off. When it is
     * off, a toast and the enable dialog appear.
     */
    public void BluetoothuKontrolEt()
    {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt != null && bt.isEnabled())
        {
            bluetoothAcikMi= true;
        }
        else
        {

            bluetoothAcikMi=false;
        }
        if(!bluetoothAcikMi)
        {
            Toast.makeText(getApplicationContext(), "Bluetooth'u Açınız", Toast.LENGTH_LONG).show();
            bluetoothuAcmaEkrani();
        }
     }
    /**
     * Counts the device as online when Wi-Fi is connected or the mobile data state is connected;
     * otherwise it prompts with internetiAcmaEkrani.
     */
    public void InternetiKontrolEt()
    {
        ConnectivityManager net = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo info = net.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (info.isConnected()||tm.getDataState ()==TelephonyManager.DATA_CONNECTED)
        {
          internetAcikMi=true;
        }
        else
        {
           internetAcikMi=false;
        }
        if (!internetAcikMi)
        {
            Toast.makeText(getApplicationContext(), "İnterneti Açınız", Toast.LENGTH_LONG).show();
            internetiAcmaEkrani();
        }
    }
    /**
     * Only the GPS provider is checked; other location providers being on does not count.
     */
    public void KonumServisleriKontrolEt()
    {
        LocationManager gps_servisi=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
        konumServisleriAcikMi = gps_servisi.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!konumServisleriAcikMi){ Toast.makeText(getApplicationContext(), "GPS'i Açınız", Toast.LENGTH_LONG).show();
            gpsiAcmaEkrani();
        }
    }

    /**
     * Tur codes are 1 for eyes open, 0 for both closed, -1 for an unknown probability and -2 for a
     * lost face. From 0, seven closed updates in a row reach 7 and sound the alarm, then the
     * counter drops to 1, so the alarm repeats every six further closed updates. A single open
     * update resets the count to 0 and stops the sound.
     */
    public void GozDurumunuGuncelle(int Tur)
    {
        switch (Tur)
        {
            // Losing the face stops the alarm but keeps the count.
            case -2:
                sesCalGoz(false);
                break;
            case -1:
                // An unknown reading at exactly 6 pushes the count back to 1, so the next closed
                // update does not fire the alarm.
                if(GozKapaliSayici==6)
                {
                    GozKapaliSayici=1;
                }
                break;
            case 0:
                GozKapaliSayici++;
                if(GozKapaliSayici>=7)
                {
                    sesCalGoz(true);
                    GozKapaliSayici=1;
                }
                break;
             case 1:
                 sesCalGoz(false);
                 GozKapaliSayici=0;
        }
    }
    /**
     * Haversine great-circle distance, returned in meters. Example: points 0.01° of latitude apart
     * give dLat ≈ 0.0001745 rad and c ≈ 0.0001745, so d ≈ 1.113 km, returned as about 1113 m.
     */
    public double hesapla(double lat1, double lon1, double lat2, double lon2) { // generally used geo measurement function
        double R = 6378.137; // Radius of earth in KM
        double dLat = lat2 * Math.PI / 180 - lat1 * Math.PI / 180;
        double dLon = lon2 * Math.PI / 180 - lon1 * Math.PI / 180;
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) *
                        Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = R * c;
        return d*1000; // meters
    }
    /**
     * Fetches and parses the geocode XML at url, stores the long names of address components 4, 3,
     * 2 and 1 of the first result into IlAdi, IlceAdi, MahalleAdi and CaddeAdi, then hands the
     * same ortalama on to AdresAl.
     */
    public void XmlOku(String url,String ortalama)
    {
        try
        {
            XPath xpathYol= XPathFactory.newInstance().newXPath(); //veriyi okuma yolu
            InputSource inputSource=new InputSource(url);
            // Component positions are fixed, so the mapping holds only when the reply lists
            // components in that order. A reply with fewer matches gives a null item(0), whose
            // getTextContent throws into the catch below.
            String xpathIlYol="/GeocodeResponse/result[1]/address_component[4]/long_name";
            String xpathIlceYol="/GeocodeResponse/result[1]/address_component[3]/long_name";
            String xpathMhYol="//GeocodeResponse/result[1]/address_component[2]/long_name";
            String xpathCaddeYol="/GeocodeResponse/result[1]/address_component[1]/long_name";
            NodeList nodelarIl=(NodeList)xpathYol.evaluate(xpathIlYol,inputSource,XPathConstants.NODESET);//Verileri almak istediğimiz yolu belirliyoruz
            NodeList nodelarCd=(NodeList)xpathYol.evaluate(xpathCaddeYol,inputSource,XPathConstants.NODESET);
            NodeList nodelarMh=(NodeList)xpathYol.evaluate(xpathMhYol,inputSource,XPathConstants.NODESET);
            NodeList nodelarIlce=(NodeList)xpathYol.evaluate(xpathIlceYol,inputSource,XPathConstants.NODESET);
            IlAdi=nodelarIl.item(0).getTextContent(); IlceAdi=nodelarIlce.item(0).getTextContent();
            MahalleAdi=nodelarMh.item(0).getTextContent(); CaddeAdi=nodelarCd.item(0).getTextContent();
            AdresAl(ortalama);}
        catch (Exception e)
        {
            Log.d("Drive-Safety","XML Okuma Hatası = "+e);
            // Only the attention-report path from SinyalGeldi shows the failure toast and hides
            // the progress dialog it opened; for the KonumAl poll the failure is only logged.
            if(ortalama!="") {
                Toast.makeText(getApplicationContext(), "Konum Bulunamadı", Toast.LENGTH_SHORT).show();
                yukleniyor.hide();
            }
        }
    }
    /**
     * Requests high-accuracy updates with a 1 m minimum displacement, and take(1) keeps only the
     * first fix, so each call leads to at most one lookup. The fix is stored in Enlem and Boylam
     * and passed to XmlOku as lat,lng; the progress dialog is shown only on the report path.
     */
    public void KonumSapta(String ortalama)
    {

        if(ortalama!=""){yukleniyor.setMessage("Konum Alınıyor");yukleniyor.setTitle("Bekleyiniz");yukleniyor.show();}
            LocationRequest istek = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setSmallestDisplacement(1);
        ReactiveLocationProvider konumSaglayici = new ReactiveLocationProvider(getApplicationContext());
            konumSaglayici.getUpdatedLocation(istek).take(1).subscribe(new Action1<Location>() {
                @Override
                public void call(Location location) {
                    Enlem = location.getLatitude();
                    Boylam = location.getLongitude();
                    XmlOku(googleMaps+Enlem+","+Boylam,ortalama);
                }
            });
    }
    /**
     * Has two paths chosen by the caller. A call carrying an attention average from SinyalGeldi
     * may send a report, while a call from the KonumAl poll asks the street-check page about the
     * current address.
     */
    public void AdresAl(String ortalama)
    {
        if(ortalama!="") {
            yukleniyor.hide();
            Log.d("Drive-Safety", CaddeAdi + "/" + MahalleAdi + "/" + IlceAdi + "/" + IlAdi);
            Log.d("Drive-Safety","Son Cadde İle Arasındaki Uzaklık= "+hesapla(OncekiEnlem,OncekiBoylam,Enlem,Boylam));
            Log.d("Drive-Safety","Eşit Değilse; Önceki Cadde = "+EskiCaddeAdi+"\nŞimdiki Cadde= "+CaddeAdi);
            // A report is sent when the street differs from the last reported one, or, on the same
            // street, when the driver is over 1500 m from the last reported point; otherwise only
            // a notice is shown.
            if(!EskiCaddeAdi.equals(CaddeAdi))
            {
                // The reported point and street are saved here, so the next comparison measures
                // from this report.
                OncekiBoylam=Boylam;
                OncekiEnlem=Enlem;
                duzenlenmisAdres = MahalleAdi + "/" + CaddeAdi + "/" + IlceAdi + "/" +IlAdi;
                Log.d("Drive-Safety", "Adres=" + duzenlenmisAdres);
                Toast.makeText(this, duzenlenmisAdres, Toast.LENGTH_LONG).show();
                veriGonder(ortalama,Enlem+","+Boylam,MainActivity.TCNO,duzenlenmisAdres);
                EskiCaddeAdi=CaddeAdi;
                if(sonVeriler.getText().toString()=="")
                {
                    sonVeriler.append(duzenlenmisAdres);
                }
                else
                {
                    sonVeriler.append("\n"+duzenlenmisAdres);
                }
                scroll.fullScroll(View.FOCUS_DOWN);
            }
            else{


                // Example: 0.01° of latitude from the last point is about 1113 m, so nothing is
                // resent; 0.015° is about 1670 m, so the report goes out again.
                if(hesapla(OncekiEnlem,OncekiBoylam,Enlem,Boylam)>1500)
                {
                    OncekiBoylam=Boylam;
                    OncekiEnlem=Enlem;
                    duzenlenmisAdres = MahalleAdi + "/" + CaddeAdi + "/" + IlceAdi + "/" +IlAdi;
                    Toast.makeText(this, duzenlenmisAdres, Toast.LENGTH_LONG).show();
                    veriGonder(ortalama,Enlem+","+Boylam,MainActivity.TCNO,duzenlenmisAdres);
                    EskiCaddeAdi=CaddeAdi;
                    if(sonVeriler.getText().toString()=="")
                    {
                        sonVeriler.append(duzenlenmisAdres);
                    }
                    else
                    {
                        sonVeriler.append("\n"+duzenlenmisAdres);
                    }
                    scroll.fullScroll(View.FOCUS_DOWN);
                }
                else
                {

                    // Custom notice, centred, with the toast drawable as background and white 20
                    // sp text.
                    Toast gecici=Toast.makeText(getApplicationContext(),"\n      Sizden Alınan En Son Verideki  \nCaddeden Fazla Uzaklaşmadığınız İçin \nTekrardan Veri Gönderilmedi.",Toast.LENGTH_LONG);
                    gecici.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 15);
                    gecici.getView().setBackgroundResource(R.drawable.toast);
                    TextView mesajYazisi=gecici.getView().findViewById( android.R.id.message);
                    mesajYazisi.setTextSize(20);
                    mesajYazisi.setGravity(Gravity.CENTER);
                    mesajYazisi.setTextColor(Color.WHITE);
                    gecici.show();
                }
            }
        }
        else
        {
            // The same address string is built here and URL-encoded into the query of the
            // street-check page.
            duzenlenmisAdres = MahalleAdi + "/" + CaddeAdi + "/" + IlceAdi + "/" +IlAdi;
            String url="http://www.app-server.example/caddeSorgulama.php?sorgulatilacakadres="+Uri.encode(duzenlenmisAdres);
            site.getSettings().setDefaultTextEncodingName("utf-8");
            site.loadUrl(url);
            // A client is set on every poll and reads the page title when loading ends; only the
            // titles Tehlikeli and Normal are handled, and Normal leaves the counter unchanged.
            site.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    String durum= site.getTitle();

                    switch (durum)
                    {
                        case "Tehlikeli":
                            // The warning plays only while sinyalVarMi is false. The first
                            // dangerous result (counter 0) warns at once; the counter then rises
                            // by one per dangerous result and warns again on reaching 13,
                            // resetting to 1, so warnings repeat every twelve dangerous results.
                            if(!sinyalVarMi) {
                                if(TehlikeliCaddeSayici==0) {
                                    sesCalCadde(true);
                                    Log.d("Drive-Safety", "Kritik Caddedesiniz");
                                    Toast.makeText(getApplicationContext(), "Kritik Caddedesiniz", Toast.LENGTH_SHORT).show();
                                }
                                TehlikeliCaddeSayici++;
                                if (TehlikeliCaddeSayici >= 13) {
                                    sesCalCadde(true);
                                    TehlikeliCaddeSayici = 1;
                                Log.d("Drive-Safety", "Kritik Caddedesiniz");
                                Toast.makeText(getApplicationContext(), "Kritik Caddedesiniz", Toast.LENGTH_SHORT).show();
                            }
                            }
                            break;
                        case "Normal":
                            break;
                    }
                }
            });


    }
    }
    /**
     * Posts one report through the off-screen veriSitesi as a form body with the fields sinyal,
     * tckimlikno, koordinat, tarih and cadde. The progress dialog stays up until the page finishes
     * or a load error arrives.
     */
    public void veriGonder(String gonderilecekSinyal,String gonderilecekKoordinat,String gonderilecekTCNo,String gonderilecekAdres)
    {
        yukleniyor.setMessage("Sisteme Adres Bilgileriniz Gönderiliyor");
        yukleniyor.setTitle("Bekleyiniz");
        yukleniyor.show();
        // Formatted as day.month.year; it is the only field not passed through Uri.encode, since
        // digits and dots need no escaping.
        SimpleDateFormat tarihiAl=new SimpleDateFormat("dd.MM.yyyy");
        String tarih=tarihiAl.format(new Date());
        // Uri.encode percent-encodes the values, with non-ASCII characters as UTF-8 escapes, so
        // the body bytes are ASCII whatever default charset getBytes uses.
        String veri="sinyal="+Uri.encode(gonderilecekSinyal)+"&tckimlikno="+Uri.encode(gonderilecekTCNo)+"&koordinat="+Uri.encode(gonderilecekKoordinat)+"&tarih="+ tarih+"&cadde="+Uri.encode(gonderilecekAdres);
        veriSitesi.postUrl(sqlserver, veri.getBytes());
        Log.d("Drive-Safety","Veri Gönderiliyor= "+veri);
        veriSitesi.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                yukleniyor.hide();
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                yukleniyor.hide();
                Toast.makeText(getApplicationContext(),"Sistemde veya bağlantınızda hata var.",Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Keeps every value and, from the third value on, averages the newest three with integer
     * division; for example 10, 20 and 25 give 55 / 3 = 18.
     */
    public void SinyalGeldi(Integer gelenSinyal)
    {
        gelenSinyaller.add(gelenSinyal);
        if(gelenSinyaller.size()>=3)
        {
          // Son üç sinyalin ortalaması
          Integer ortalama=(gelenSinyaller.get(gelenSinyaller.size() - 1)+gelenSinyaller.get(gelenSinyaller.size() - 2)+gelenSinyaller.get(gelenSinyaller.size() - 3))/3;
            Log.d("Drive-Safety","Ortalama= "+ortalama);
            yuzdelikDeger.setmPercentage(ortalama);
            yuzdelikDeger.setInnerText("%"+ortalama);
            // Below 20 and above 0, the attention alert plays if signal is present, a location
            // report is started with the average, and the gauge turns dark red. Each such message
            // starts a new fix, and AdresAl's street and distance checks decide whether anything
            // is actually sent.
            if(ortalama>0&&ortalama<20)
            {
                if(sinyalVarMi)sesCalDikkat(true);
                KonumSapta(String.valueOf(ortalama));
                yuzdelikDeger.setPercentageBackgroundColor(Color.parseColor("#800000"));
            }
            // From 20 up the alert is stopped and the gauge turns green, a brighter green above
            // 60.
            if(ortalama>=20&&ortalama<=60)
            {
                if(sinyalVarMi)sesCalDikkat(false);
            yuzdelikDeger.setPercentageBackgroundColor(Color.parseColor("#98FB98"));}
            if(ortalama>60)
            {
                if(sinyalVarMi)sesCalDikkat(false);
                yuzdelikDeger.setPercentageBackgroundColor(Color.parseColor("#7CFC00"));
            }
        }
    }

    /**
     * Builds a face detector with classification on, which supplies the eye-open probabilities
     * read by GozAlgilayici, and a 640x480, 15 fps front-camera source around it. Any exception
     * sets the flag back to false.
     */
    private void KameraOlustur()
    {
        try {
            gozAlgilamaAcikMi = true;
            Context context = getApplicationContext();
            // A face detector is created to detect faces.  A processor is then attached
            // to receive any updates to the detected faces.
            FaceDetector detector = new FaceDetector.Builder(context)
                    .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                    .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                    .setMode(FaceDetector.ACCURATE_MODE)
                    .build();
            detector.setProcessor(
                    new LargestFaceFocusingProcessor(detector, new GozAlgilayici()));
            // A detector that is not yet operational is only logged; the camera source is still
            // built.
            if (!detector.isOperational()) {
                Log.w("Drive-Safety", "Face detector dependencies are not yet available.");
            }
            // A focusing processor is used, so only the largest face is tracked.
            mCameraSource = new CameraSource.Builder(context, detector)
                    .setRequestedPreviewSize(640, 480)
                    .setFacing(CameraSource.CAMERA_FACING_FRONT)
                    .setRequestedFps(15.0f)
                    .setAutoFocusEnabled(true)
                    .build();
        } catch (Exception E) {
            gozAlgilamaAcikMi = false;
        }
    }
    /**
     * Rebuilds the source each time and starts the preview with the overlay. On IOException the
     * new source is released and nulled, and eye detection is marked off.
     */
    private void KameraBaslat()
    {
        KameraOlustur();
        try {
            if (mCameraSource != null) {
                try {
                    mPreview.start(mCameraSource, mGraphicOverlay);
                    gozAlgilamaAcikMi=true;
                } catch (IOException e) {
                    Log.e("Drive-Safety", "Unable to start camera source.", e);
                    mCameraSource.release();
                    mCameraSource = null;
                    gozAlgilamaAcikMi=false;
                }
            }
        } catch(Exception E) {gozAlgilamaAcikMi=false;}
    }

    /**
     * Stops the preview and releases the source; the flag is left as it is, so onResume starts the
     * camera again.
     */
    private void KameraKapat()
    {
        if (gozAlgilamaAcikMi)
        {
            mPreview.stop();
            mCameraSource.release();
            mCameraSource = null;
        }
    }
    /**
     * Static access to the application context saved in onCreate; it returns null before that.
     */
    public static Context getAppContext() {
        return MainActivity.context;
    }

    /**
     * Runs the poll path of KonumSapta, then reschedules itself 5000 ms later, so it keeps running
     * until removeCallbacks in the toggle's off branch or in onDestroy.
     */
    private Runnable KonumAl = new Runnable() {
        @Override
        public void run() {
            KonumSapta("");
            OtoKonumAlici.postDelayed(this, 5000);
        }
    };

    /**
     * Shows a non-cancelable dialog whose positive button asks the system to enable Bluetooth and
     * whose neutral button opens Bluetooth settings; the state is not checked again afterwards.
     */
    public void bluetoothuAcmaEkrani()
    {
        if (!bluetoothAcikMi)
        {
            AlertDialog.Builder uyari = new AlertDialog.Builder(this);
            uyari.setTitle("Bluetooth'u Açmanız Gerekmektedir");
            uyari.setCancelable(false);
            uyari.setMessage("Uygulamayı Kullanmak İçin Bluetooth'u Açınız");
            uyari.setPositiveButton("Aç", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent bluetoothAc = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(bluetoothAc);
                    dialog.cancel();
                }
            });
            uyari.setNeutralButton("Bluetooth Ayarlarına Git", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    dialog.cancel();
                }
            });
            uyari.show();
        }
    }
    /**
     * Offers three ways out: switch Wi-Fi on directly through WifiManager, open Wi-Fi settings, or
     * try MobilVeriyiAc(true).
     */
    public void internetiAcmaEkrani()
    {
        if (!internetAcikMi)
        {
            AlertDialog.Builder uyari = new AlertDialog.Builder(this);
            uyari.setTitle("İnterneti Bağlı Olmanız Gerekmektedir");
            uyari.setCancelable(false);
            uyari.setMessage("Uygulamayı Kullanmak İçin İnternet Gerekmektedir");
            uyari.setPositiveButton("Wifi'yi Aç", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WifiManager wifiAc = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                    wifiAc.setWifiEnabled(true);
                    dialog.cancel();
                }
            });
            uyari.setNeutralButton("Wifi Ayarlarına Git", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    dialog.cancel();
                }
            });
            uyari.setNegativeButton("Mobil Veriyi Aç", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MobilVeriyiAc(true);
                    dialog.cancel();

                }
            });
            uyari.show();
        }
    }

    public void MobilVeriyiAc(boolean acildiMi)
    {
        // Gizli setMobileDataEnabled metoduna yansıma ile erişilir
        try
        {
            // Reads the manager's private mService field, finds setMobileDataEnabled(boolean) on
            // that object's class and invokes it. Any failure along the way, such as a missing
            // field or method or a refused call, is caught and reported with a toast.
            ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Class<?> conmanClass = Class.forName(conman.getClass().getName());
            Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            Object iConnectivityManager = iConnectivityManagerField.get(conman);
            Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
            Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(iConnectivityManager, acildiMi);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),"Mobil Veri Hizmetine Ulaşılamıyor",Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
    /**
     * Only opens the location settings screen; the code itself does not change the GPS state.
     */
    public void gpsiAcmaEkrani()
    {
        if (!konumServisleriAcikMi)
        {
            AlertDialog.Builder uyari = new AlertDialog.Builder(this);
            uyari.setTitle("GPS'i Açmanız Gerekmektedir");
            uyari.setCancelable(false);
            uyari.setMessage("Uygulamayı Kullanmak İçin GPS Gerekmektedir");
            uyari.setPositiveButton("Aç", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialog.cancel();
                }
            });
            uyari.show();
        }
    }
    /**
     * Asked on every onCreate: Aç sets the flag and starts the camera, the other button leaves
     * detection off, and onPause and onResume follow that flag afterwards.
     */
    public void gozAlgilamaEkrani()
    {
        AlertDialog.Builder uyari = new AlertDialog.Builder(this);
        uyari.setTitle("Göz Kapanma Algılama Açılsın Mı?");
        uyari.setCancelable(false);
        uyari.setMessage("Göz kapandığında sesli bildirim veren sistemin arkaplanda çalışmasını istiyor musunuz? \nBilmenizde fayda var, bu sistem kamerayı kullanır ve şarjınızın daha çabuk bitmesini sağlar.");
        uyari.setPositiveButton("Aç", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gozAlgilamaAcikMi=true;
                KameraBaslat();
            }
        });
        uyari.setNeutralButton("Açma", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gozAlgilamaAcikMi=false;
                dialog.cancel();
            }
        });
        uyari.show();
    }

    /**
     * Tracker fed by the largest-face processor; each update maps the two eye-open probabilities
     * to a GozDurumunuGuncelle code.
     */
    public class GozAlgilayici extends Tracker<Face> {
        /**
         * Both eyes must be above 0.85 to count as open and below 0.15 to count as closed; mixed
         * or middling values, such as 0.9 and 0.5, produce no update.
         */
        private final float AcikOlmaLimit=0.85f;
        private final float KapaliOlmaLimit = .15f;

        public GozAlgilayici() {}

        @Override
        public void onUpdate(Detector.Detections<Face> detections, Face face)
        {
            float solGoz=face.getIsLeftEyeOpenProbability();
            float sagGoz=face.getIsRightEyeOpenProbability();
            // The checks are not exclusive: -1 is also below the closed limit, so when both
            // probabilities are -1 the -1 update is followed by a closed update.
            if((solGoz == -1)||(sagGoz == -1))
            { // -1: göz olasılığı hesaplanamadı
                GozDurumunuGuncelle(-1);
            }
            if((solGoz > AcikOlmaLimit)&&(sagGoz >AcikOlmaLimit)){GozDurumunuGuncelle(1);}
            // İki göz de kapalıysa
            if((solGoz < KapaliOlmaLimit)&&(sagGoz < KapaliOlmaLimit)){GozDurumunuGuncelle(0);}

        }
        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {GozDurumunuGuncelle(-2);}
    }



    /**
     * Plays the no-signal sound once, without looping, using a player created on first use, and
     * saves the current music volume first. A stop restores that volume after 1 s.
     */
    public  void sesCalSinyal(boolean CalinsinMi)
    {
        if(sesSinyal==null) sesSinyal = MediaPlayer.create(getApplicationContext(), R.raw.sinyalyok);
        AudioManager sesmn = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        sesSinyal.setLooping(false);
        if (CalinsinMi && !sesSinyal.isPlaying()) {
            defaultSesDuzeyi=sesmn.getStreamVolume(AudioManager.STREAM_MUSIC);
            sesSinyal.start();
        }
        if(!CalinsinMi&&sesSinyal.isPlaying()) {
            sesSinyal.stop();
            sesSinyal.release(); sesSinyal = null; // durdurulan oynatıcı yeniden başlatılamaz, bir sonrakinde yenisi kurulur
            Handler beklet = new Handler();
            beklet.postDelayed(sesDuzeyiDuzeltici, 1000);
        }
    }
    /**
     * Runs only while sinyalVarMi is true. Starting saves the volume, sets the music stream to
     * index 15 and plays the sound. It also vibrates with a pattern of alternating off and on
     * times in ms, starting at once, 1850 ms on in all, with no repeat (-1).
     */
    public void sesCalDikkat(boolean CalinsinMi)
    {
        if(sinyalVarMi==true) {
            if(sesDikkat==null) sesDikkat = MediaPlayer.create(getApplicationContext(), R.raw.dikkatyok);
            AudioManager sesmn = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            sesDikkat.setLooping(false);
            sesDikkat.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    sesDuzeyiDuzeltici.run(); // Uyarı bitince ses düzeyi eski haline döner
                }
            });
            Vibrator titret = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (CalinsinMi && !sesDikkat.isPlaying()) {
                defaultSesDuzeyi = sesmn.getStreamVolume(AudioManager.STREAM_MUSIC);
                sesmn.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
                sesDikkat.start();
                long[] desen = {0, 150, 50, 200, 50, 500, 50, 1000};
                titret.vibrate(desen, -1);
            }
            if (!CalinsinMi && sesDikkat.isPlaying()) {
                sesDikkat.stop();
                // Released and nulled like sesSinyal, so the next start creates a new player.
                sesDikkat.release(); sesDikkat = null;
                Handler beklet = new Handler();
                beklet.postDelayed(sesDuzeyiDuzeltici, 1000);
            }
        }
    }
    /**
     * Plays the loaded eye-alarm sample at full volume, priority 1, no loop and normal rate, only
     * while sinyalVarMi is false, with a short vibration of 450 ms on in total. Stopping uses the
     * stream id saved from the last play.
     */
    public void sesCalGoz(boolean CalinsinMi)
    {
        if(CalinsinMi) {
            if(!sinyalVarMi) {
                Vibrator titret = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                sesGozSira = sesGoz.play(sesGozId, 1.0f, 1.0f, 1, 0, 1.0f);
                long[] desen = {0, 150, 50, 200, 50, 100};
                titret.vibrate(desen, -1);
            }
        }
        else
        {
            sesGoz.stop(sesGozSira);
        }
    }
    /**
     * Runs only while sinyalVarMi is false and saves the current volume on every call. This player
     * is not released on stop, and the volume is restored 4 s after a stop.
     */
    public void sesCalCadde(boolean CalinsinMi)
    {
        if(!sinyalVarMi) {
            if(sesCadde==null) sesCadde = MediaPlayer.create(getApplicationContext(), R.raw.kritikcadde);
            AudioManager sesmn = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            defaultSesDuzeyi = sesmn.getStreamVolume(AudioManager.STREAM_MUSIC);
            sesCadde.setLooping(false);
            if (CalinsinMi && !sesCadde.isPlaying()) {
                sesCadde.start();
            }
            if (!CalinsinMi && sesCadde.isPlaying()) {
                sesCadde.stop();
                Handler beklet = new Handler();
                beklet.postDelayed(sesDuzeyiDuzeltici, 4000);
            }
        }
    }
    /**
     * Sets the music stream back to defaultSesDuzeyi; it is posted after stops and also run when
     * the attention sound completes.
     */
    private Runnable sesDuzeyiDuzeltici=new Runnable() {
        @Override
        public void run() {
            AudioManager sesmn = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            sesmn.setStreamVolume(AudioManager.STREAM_MUSIC, defaultSesDuzeyi, 0);
        }
    };
}

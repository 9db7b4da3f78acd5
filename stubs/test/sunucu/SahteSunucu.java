// Yer tutucu (stubs/): uygulamanın sunucuları (kullaniciGiris.php, veriGonder.php, caddeSorgulama.php)
// ve ters coğrafi kodlama XML servisi, bu makinede tek küçük sunucu olarak. 80 (http) ve 443 (https)
// kapılarında dinler; stubs/hosts kodun sunucu adlarını 127.0.0.1'e yönlendirir.
// Kullanıcılar ve caddeler stubs/veri/ altındaki dosyalardan okunur.
package sunucu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class SahteSunucu {
    // veriGonder.php ile gelen raporların adresleri (cadde parametresi)
    public static final List<String> raporlar = new CopyOnWriteArrayList<>();
    private static boolean calisiyor;

    public static synchronized void baslat() throws Exception {
        if (calisiyor) {
            return;
        }
        KeyStore anahtarlar = KeyStore.getInstance("PKCS12");
        try (InputStream girdi = new FileInputStream("target/test.p12")) {
            anahtarlar.load(girdi, "changeit".toCharArray());
        }
        KeyManagerFactory anahtarYoneticisi = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        anahtarYoneticisi.init(anahtarlar, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(anahtarYoneticisi.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer sunucu : new HttpServer[] {HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https}) {
            sunucu.createContext("/", SahteSunucu::cevapla);
            sunucu.start();
        }
        calisiyor = true;
    }

    private static void cevapla(HttpExchange istek) throws IOException {
        // Parametreler adresten (GET) ya da form gövdesinden (POST) gelir.
        Map<String, String> p = parametreler(istek.getRequestURI().getRawQuery());
        p.putAll(parametreler(new String(istek.getRequestBody().readAllBytes(), UTF_8)));
        String cevap;
        switch (istek.getRequestURI().getPath()) {
            case "/kullaniciGiris.php":
                String kayitliSifre = satirlar("kullanicilar.txt").stream().filter(s -> s[0].equals(p.get("tckimlikno")))
                        .map(s -> s[1]).findFirst().orElse(null);
                if ("1".equals(p.get("oto"))) {
                    cevap = kayitliSifre != null ? kayitliSifre : "Yanlış";
                } else {
                    cevap = kayitliSifre != null && kayitliSifre.equals(p.get("sifre")) ? p.get("tckimlikno") : "Yanlış";
                }
                break;
            case "/veriGonder.php":
                raporlar.add(p.get("cadde"));
                cevap = sayfa("Kaydedildi");
                break;
            case "/caddeSorgulama.php":
                cevap = sayfa(raporlar.contains(p.get("sorgulatilacakadres")) ? "Tehlikeli" : "Normal");
                break;
            case "/maps/api/geocode/xml":
                // Only latlng is read here, so any key, language or result_type parameter that
                // Google's reverse geocoding would honour has no effect on this answer.
                cevap = adresBul(p.get("latlng").split(","));
                break;
            default:
                istek.sendResponseHeaders(404, -1);
                istek.close();
                return;
        }
        byte[] govde = cevap.getBytes(UTF_8);
        istek.sendResponseHeaders(200, govde.length);
        try (OutputStream cikti = istek.getResponseBody()) {
            cikti.write(govde);
        }
    }

    // En yakın cadde, 2 km içindeyse; adres parçaları MainActivity.XmlOku'nun okuduğu sırada.
    private static String adresBul(String[] konum) throws IOException {
        double enlem = Double.parseDouble(konum[0]), boylam = Double.parseDouble(konum[1]);
        String[] enYakin = null;
        double enKisa = 2000;
        for (String[] cadde : satirlar("caddeler.txt")) {
            double uzaklik = uzaklik(enlem, boylam, Double.parseDouble(cadde[0]), Double.parseDouble(cadde[1]));
            if (uzaklik <= enKisa) {
                enKisa = uzaklik;
                enYakin = cadde;
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><GeocodeResponse>");
        if (enYakin == null) {
            return xml.append("<status>ZERO_RESULTS</status></GeocodeResponse>").toString();
        }
        xml.append("<status>OK</status><result>");
        // Each answer holds one result with exactly four address components from columns 2 to 5,
        // each with only long_name, whereas Google's XML also carries short_name, type tags,
        // formatted_address and geometry, and can list several results.
        for (int i = 2; i < 6; i++) {
            xml.append("<address_component><long_name>").append(enYakin[i]).append("</long_name></address_component>");
        }
        return xml.append("</result></GeocodeResponse>").toString();
    }

    // Metre cinsinden büyük çember uzaklığı
    private static double uzaklik(double enlem1, double boylam1, double enlem2, double boylam2) {
        double a = Math.pow(Math.sin(Math.toRadians(enlem2 - enlem1) / 2), 2) + Math.cos(Math.toRadians(enlem1))
                * Math.cos(Math.toRadians(enlem2)) * Math.pow(Math.sin(Math.toRadians(boylam2 - boylam1) / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    private static String sayfa(String baslik) {
        return "<html><head><title>" + baslik + "</title></head><body>" + baslik + "</body></html>";
    }

    private static List<String[]> satirlar(String dosya) throws IOException {
        return Files.readAllLines(Paths.get("stubs/veri", dosya), UTF_8).stream().filter(s -> !s.startsWith("#"))
                .map(s -> s.split(";")).collect(Collectors.toList());
    }

    private static Map<String, String> parametreler(String sorgu) {
        Map<String, String> p = new HashMap<>();
        if (sorgu != null) {
            for (String parca : sorgu.split("&")) {
                String[] ad = parca.split("=", 2);
                p.put(URLDecoder.decode(ad[0], UTF_8), ad.length > 1 ? URLDecoder.decode(ad[1], UTF_8) : "");
            }
        }
        return p;
    }
}

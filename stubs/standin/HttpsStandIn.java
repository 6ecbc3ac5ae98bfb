package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the company server (app.company.example and api.example, POST /api.php) and the
 * time service (yandex.com, GET /time/sync.json): one HTTPS server on 127.0.0.1:443. The JVM option
 * -Djdk.net.hosts.file=stubs/hosts sends those names here, and start() trusts its certificate
 * through javax.net.ssl.trustStore, so the app's URLs stay as they are.
 * version13 answers {"version": v}, IsThisKeyCodeValid answers ИСТИНА when KeyUser is one of the
 * codes, else ЛОЖЬ; the time service answers {"time": now in ms} from this machine's clock.
 */
public class HttpsStandIn extends Dispatcher {

    private final String version;
    private final List<String> codes;
    private final MockWebServer server = new MockWebServer();

    public HttpsStandIn(String version, String... codes) {
        this.version = version;
        this.codes = Arrays.asList(codes);
    }

    public HttpsStandIn start() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("app.company.example")
                .addSubjectAlternativeName("api.example")
                .addSubjectAlternativeName("yandex.com")
                .build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("stand-in", certificate.certificate());
        File file = File.createTempFile("stand-in", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, "stand-in".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return this;
    }

    public void stop() throws Exception {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (request.getPath().startsWith("/time/sync.json"))
            return new MockResponse().setBody("{\"time\": " + System.currentTimeMillis() + "}");
        Map<String, String> form = new HashMap<>();
        try {
            for (String field : request.getBody().readUtf8().split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400);
        }
        if (form.containsKey("version13"))
            return new MockResponse().setBody("{\"version\": \"" + version + "\"}");
        if (form.containsKey("IsThisKeyCodeValid"))
            return new MockResponse().setBody(codes.contains(form.get("KeyUser")) ? "ИСТИНА" : "ЛОЖЬ");
        return new MockResponse().setResponseCode(404);
    }
}

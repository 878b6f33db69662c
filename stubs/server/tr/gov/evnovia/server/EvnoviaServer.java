/* Stand-in for the app's backend web service (the API that ApiClient calls), which can't be had here.
 * A MockWebServer on 127.0.0.1 whose Dispatcher does the work on the in-memory model of Office, seeded from
 * stubs/server/seed.json: the X25519 key exchange (curve25519-java, as the app), the app's payload cipher
 * (PBKDF2WithHmacSHA256 + AES/CBC/PKCS5Padding, as util/AESEncyption), the x-api-key check and the
 * BaseRequest/BaseResponse envelopes. Settings: EVNOVIA_API_KEY, EVNOVIA_API_KEY_TEST, EVNOVIA_AES_SALT,
 * EVNOVIA_AES_IV, EVNOVIA_AES_ITERATIONS, EVNOVIA_AES_KEY_LENGTH, EVNOVIA_PORT (main only), and the system
 * property evnovia.seed for another data file. Paths under outside/ go to Outside, the stand-in of an outside signing system. */
package tr.gov.evnovia.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.whispersystems.curve25519.Curve25519;
import org.whispersystems.curve25519.Curve25519KeyPair;

public final class EvnoviaServer {

    /** One path: returns the payload to encrypt into ResultObjectEnc, or a MockResponse for the file paths. */
    interface Handler { Object handle(Call c) throws Exception; }

    /** A business error: ResultCode and ResultDescription (an HTTP status on the file paths). */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String description) { super(description); this.code = code; }
    }

    /** The key agreed with one ClientId, and the user signed in on it. */
    static final class Session {
        final SecretKeySpec key;
        final boolean test;
        JsonObject user;

        Session(String secret, boolean test) throws Exception {
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), env("EVNOVIA_AES_SALT", "local-salt").getBytes(StandardCharsets.UTF_8),
                    Integer.parseInt(env("EVNOVIA_AES_ITERATIONS", "1000")), Integer.parseInt(env("EVNOVIA_AES_KEY_LENGTH", "256")));
            key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
            this.test = test;
        }

        private Cipher cipher(int mode) throws Exception {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, key, new IvParameterSpec(env("EVNOVIA_AES_IV", "0123456789abcdef").getBytes(StandardCharsets.UTF_8)));
            return c;
        }

        String encrypt(String text) throws Exception {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }

        String decrypt(String text) throws Exception {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        }
    }

    /** One request: its envelope, decrypted parameters, session, and what the handler adds to the reply. */
    static final class Call {
        final String path, clientId;
        final boolean testKey;
        final Session session;
        final JsonObject param;
        byte[] file;
        String fileName, fileType;
        JsonElement plain;
        String description = "İşlem başarılı.";

        Call(EvnoviaServer server, RecordedRequest r, String path) throws Exception {
            this.path = path;
            testKey = server.apiKeyTest.equals(r.getHeader("x-api-key"));
            JsonObject body = new JsonObject();
            String type = r.getHeader("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                MultipartReader reader = new MultipartReader(r.getBody(), type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
                for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                    String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                    if (disposition.contains("name=\"paramjson\"")) body = JsonParser.parseString(part.body().readUtf8()).getAsJsonObject();
                    else if (disposition.contains("filename=")) {
                        fileName = disposition.replaceAll(".*filename=\"?([^\";]*)\"?.*", "$1");
                        fileType = part.headers().get("Content-Type");
                        file = part.body().readByteArray();
                    }
                }
            } else if (r.getBodySize() > 0) body = JsonParser.parseString(r.getBody().readUtf8()).getAsJsonObject();
            clientId = body.has("ClientId") ? body.get("ClientId").getAsString() : "";
            session = server.sessions.get(clientId);
            if (body.has("ParamObjectEnc") && !body.get("ParamObjectEnc").isJsonNull()) {
                if (session == null) throw new Fail(401, "Oturumunuz bulunamadı, lütfen tekrar giriş yapınız.");
                String text;
                try {
                    text = session.decrypt(body.get("ParamObjectEnc").getAsString());
                } catch (Exception e) {
                    throw new Fail(400, "İstek çözülemedi, lütfen tekrar giriş yapınız.");
                }
                JsonElement p = JsonParser.parseString(text);
                param = p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
            } else {
                JsonElement p = body.get("ParamObject");
                param = p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
            }
        }

        /** The signed-in user of this session; the request's Token must be that user's KullaniciKey. */
        JsonObject user() {
            JsonObject u = session == null ? null : session.user;
            if (u == null) throw new Fail(401, "Oturumunuz sona ermiştir, lütfen tekrar giriş yapınız.");
            if (param.has("Token") && !param.get("Token").getAsString().equals(u.get("KullaniciKey").getAsString()))
                throw new Fail(401, "Oturum bilgileriniz doğrulanamadı, lütfen tekrar giriş yapınız.");
            return u;
        }
    }

    private static final Set<String> FILE_PATHS = Set.of("ViewContent", "ViewReportContent");

    final Map<String, Handler> routes = new HashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Office office;
    final Outside outside = new Outside();
    private final MockWebServer web = new MockWebServer();
    private final int port;
    private final String apiKey = env("EVNOVIA_API_KEY", "local-api-key"), apiKeyTest = env("EVNOVIA_API_KEY_TEST", "local-api-key-test");
    private final Curve25519 curve = Curve25519.getInstance(Curve25519.JAVA);

    /** A server on 127.0.0.1:port over the data file given by the system property evnovia.seed, else stubs/server/seed.json. */
    public EvnoviaServer(int port) throws Exception {
        this(port, Path.of(System.getProperty("evnovia.seed", "stubs/server/seed.json")));
    }

    public EvnoviaServer(int port, Path seed) throws Exception {
        this.port = port;
        office = new Office(JsonParser.parseString(Files.readString(seed)).getAsJsonObject());
        routes.put("GetMobileAppVersionInfo", c -> { c.plain = office.seed.get("version"); return null; });
        routes.put("KeyExchangeForEvnoViaMobile", this::keyExchange);
        routes.put("LoginForDocumentAuthority", this::login);
        routes.put("SignoutMobileEvnoVia", c -> { c.user(); sessions.remove(c.clientId); return null; });
        office.register(routes);
    }

    public void start() throws Exception {
        web.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) { return EvnoviaServer.this.dispatch(r); }
        });
        web.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public int getPort() { return web.getPort(); }

    /** The base address the app's EVNOVIA_API_URL setting points at, ending in '/'. */
    public String url() { return web.url("/").toString(); }

    public void shutdown() throws Exception { web.shutdown(); }

    /** Runs the server on EVNOVIA_PORT (default 18089) until the process ends. */
    public static void main(String[] args) throws Exception {
        EvnoviaServer server = new EvnoviaServer(Integer.parseInt(env("EVNOVIA_PORT", "18089")));
        server.start();
        System.out.println("EvnoVia server stand-in on " + server.url());
        Thread.currentThread().join();
    }

    static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    private MockResponse dispatch(RecordedRequest r) {
        String path = r.getRequestUrl().encodedPath().substring(1);
        if (path.startsWith("gateway/")) return MobileGateway.answer(office, r);
        if (path.startsWith("outside/")) synchronized (office) { return outside.dispatch(r, path.substring(8)); }
        Handler handler = routes.get(path);
        if (handler == null) return new MockResponse().setResponseCode(404);
        String key = r.getHeader("x-api-key");
        if (r.getHeaders().values("x-api-key").size() != 1 || !(apiKey.equals(key) || apiKeyTest.equals(key)))
            return new MockResponse().setStatus("HTTP/1.1 403 Forbidden");
        try {
            Call c = new Call(this, r, path);
            Object out;
            synchronized (office) {
                out = handler.handle(c);
            }
            if (out instanceof MockResponse) return (MockResponse) out;
            String enc = c.session == null || (out == null && c.plain != null) ? "" : c.session.encrypt(office.gson.toJson(out));
            return envelope(200, c.description, enc, c.plain);
        } catch (Fail f) {
            if (FILE_PATHS.contains(path)) return new MockResponse().setStatus("HTTP/1.1 " + f.code + " " + f.getMessage());
            return envelope(f.code, f.getMessage(), "", null);
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500);
        }
    }

    private MockResponse envelope(int code, String description, String enc, JsonElement plain) {
        JsonObject o = new JsonObject();
        o.addProperty("ResultObjectEnc", enc);
        o.addProperty("ResultObjectTypeName", plain == null ? "" : "ResultObject");
        o.addProperty("ExceptionId", 0);
        o.addProperty("ResultCode", code);
        o.addProperty("ResultDate", LocalDateTime.now().toString());
        o.addProperty("ResultDescription", description);
        o.addProperty("ResultMessage", description);
        o.add("ResultObject", plain == null ? JsonNull.INSTANCE : plain);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(office.gson.toJson(o));
    }

    /** Agrees a new session key with the app's X25519 public key; a later exchange replaces the ClientId's session. */
    private Object keyExchange(Call c) throws Exception {
        byte[] client;
        try {
            client = Base64.getDecoder().decode(c.param.get("PublicKey").getAsString());
        } catch (RuntimeException e) {
            throw new Fail(400, "Açık anahtar okunamadı.");
        }
        if (client.length != 32 || c.clientId.isEmpty()) throw new Fail(400, "Anahtar değişimi için geçerli bir açık anahtar ve istemci kimliği gerekir.");
        Curve25519KeyPair pair = curve.generateKeyPair();
        byte[] shared = curve.calculateAgreement(client, pair.getPrivateKey());
        sessions.put(c.clientId, new Session(Base64.getEncoder().encodeToString(shared), c.testKey));
        JsonObject o = new JsonObject();
        o.addProperty("ServerPublicKey", Base64.getEncoder().encodeToString(pair.getPublicKey()));
        c.plain = o;
        return null;
    }

    /** Checks the credentials; a test user signing in with the production key is sent to the test service first. Both services flag a test user as one. */
    private Object login(Call c) {
        if (c.session == null) throw new Fail(401, "Anahtar değişimi yapılmadan giriş yapılamaz.");
        JsonObject u = office.userByLogin(Office.s(c.param, "Username"), Office.s(c.param, "Password"));
        if (u == null) throw new Fail(401, "Kullanıcı adı veya şifre hatalı.");
        boolean toTest = Office.b(u, "Test") && !c.session.test;
        c.session.user = toTest ? null : u;
        return Office.o("DogrulamaBasariliMi", true, "SonucAciklama", toTest ? "Test ortamına yönlendiriliyorsunuz." : "Giriş başarılı.",
                "TestServerBaseUrl", toTest ? url() : "", "IsTestUser", Office.b(u, "Test"),
                "MaxListSizeOfDocumentsThatCanBeSigned", office.seed.get("maxSignList").getAsInt(),
                "UserCredential", toTest ? null : office.credential(u));
    }
}

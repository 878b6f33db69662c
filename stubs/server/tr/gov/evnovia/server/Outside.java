/* Stand-in for the outside web system that has documents signed through the app's link (icislerieimza://),
 * which can't be had here. Its own paths on the server stand-in, no API key:
 *   GET  outside/            opens a transaction over the documents it holds; a page with the link to the app
 *   POST outside/initialize  transactionUUID, certificateHex: the SHA-256 digest of each document
 *   POST outside/finalize    transactionUUID, UUID, signatureHex: checks the PKCS#1 signature against that certificate;
 *                            transactionUUID, cancel=true: records the cancel
 *   GET  outside/done        the callback page: what the transaction came to
 * Replies are the JSON the app reads: responseCode (0 = done), responseMessage, data. */
package tr.gov.evnovia.server;

import com.google.gson.JsonArray;
import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class Outside {

    /** The documents this system holds: title and text. */
    private static final String[][] DOCUMENTS = {
            {"Araç Tahsis Talebi", "Birimimizin 12-14 Mayıs tarihlerindeki saha çalışması için bir hizmet aracı tahsisi talep olunur."},
            {"Toplantı Tutanağı", "Bilgi güvenliği toplantısında alınan kararlar ekte sunulmuştur."}};
    /** The certificate extension of a qualified certificate (qcStatements). */
    private static final String QC_STATEMENTS = "1.3.6.1.5.5.7.1.3";

    static final class Doc {
        final String title;
        final byte[] content;
        boolean signed;

        Doc(String title, byte[] content) { this.title = title; this.content = content; }
    }

    static final class Tx {
        final Map<String, Doc> docs = new LinkedHashMap<>();
        PublicKey key;
        boolean cancelled;
    }

    private final Map<String, Tx> txs = new HashMap<>();

    MockResponse dispatch(RecordedRequest r, String path) {
        Map<String, String> form = form(r.getBody().readUtf8());
        HttpUrl url = r.getRequestUrl();
        try {
            switch (r.getMethod() + " " + path) {
                case "GET ": return page(begin(url));
                case "POST initialize": return json(initialize(form));
                case "POST finalize": return json("true".equals(form.get("cancel")) ? cancel(form) : finalize(form));
                case "GET done": return page(done(txs.get(url.queryParameter("transactionUUID"))));
                default: return new MockResponse().setResponseCode(404);
            }
        } catch (Reply e) {
            return json(e.message.isEmpty() ? Office.o("responseCode", e.code) : Office.o("responseCode", e.code, "responseMessage", e.message));
        }
    }

    /** A new transaction over every document held, and the link that hands it to the app. */
    private String begin(HttpUrl url) {
        String id = UUID.randomUUID().toString();
        Tx tx = new Tx();
        for (String[] d : DOCUMENTS) tx.docs.put(UUID.randomUUID().toString(), new Doc(d[0], Office.pdf(d[0], d[1])));
        txs.put(id, tx);
        String link = "icislerieimza://sign?transactionUUID=" + id + "&initializeUrl=" + b64(url.resolve("initialize"))
                + "&finalizeUrl=" + b64(url.resolve("finalize")) + "&callbackUrl=" + b64(url.resolve("done?transactionUUID=" + id));
        return tx.docs.size() + " belge imzanızı bekliyor. <a href=\"" + link + "\">e-İmza ile imzala</a>";
    }

    private Object initialize(Map<String, String> form) {
        Tx tx = pending(form);
        String hex = form.getOrDefault("certificateHex", "");
        if (hex.isEmpty()) throw new Reply(1002, "");
        X509Certificate x;
        try {
            x = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(HexFormat.of().parseHex(hex)));
            x.checkValidity();
        } catch (CertificateExpiredException e) {
            throw new Reply(2088, "");
        } catch (Exception e) {
            throw new Reply(1000, "");
        }
        if (x.getExtensionValue(QC_STATEMENTS) == null) throw new Reply(1003, "");
        tx.key = x.getPublicKey();
        JsonArray data = new JsonArray();
        Base64.Encoder b64 = Base64.getEncoder();
        try {
            for (Map.Entry<String, Doc> e : tx.docs.entrySet())
                data.add(Office.o("UUID", e.getKey(), "title", e.getValue().title, "dataBase64", b64.encodeToString(e.getValue().content),
                        "digestBase64", b64.encodeToString(Office.sha256(e.getValue().content))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return Office.o("responseCode", 0, "data", data);
    }

    private Object finalize(Map<String, String> form) {
        Tx tx = pending(form);
        Doc doc = tx.docs.get(form.get("UUID"));
        if (tx.key == null || doc == null) throw new Reply(1004, "");
        boolean verified;
        try {
            verified = Office.verify(tx.key, Office.sha256(doc.content),
                    Base64.getEncoder().encodeToString(HexFormat.of().parseHex(form.getOrDefault("signatureHex", ""))));
        } catch (Exception e) {
            verified = false;
        }
        if (!verified) throw new Reply(2000, doc.title + ": imza doğrulanamadı.");
        doc.signed = true;
        return Office.o("responseCode", 0);
    }

    private Object cancel(Map<String, String> form) {
        pending(form).cancelled = true;
        return Office.o("responseCode", 0);
    }

    /** The open transaction the form names; a missing, unknown, cancelled or wholly signed one fails. */
    private Tx pending(Map<String, String> form) {
        String id = form.getOrDefault("transactionUUID", "");
        if (id.isEmpty()) throw new Reply(1001, "");
        Tx tx = txs.get(id);
        if (tx == null || tx.cancelled || tx.docs.values().stream().allMatch(d -> d.signed)) throw new Reply(1004, "");
        return tx;
    }

    private static String done(Tx tx) {
        if (tx == null) return "İşlem bulunamadı.";
        if (tx.cancelled) return "İmzalama işlemi iptal edildi.";
        long n = tx.docs.values().stream().filter(d -> d.signed).count();
        return n + "/" + tx.docs.size() + " belge imzalandı.";
    }

    /** A failed call: its responseCode, and a responseMessage for the codes the app has no text of its own for. */
    private static final class Reply extends RuntimeException {
        final int code;
        final String message;

        Reply(int code, String message) { this.code = code; this.message = message; }
    }

    private static MockResponse json(Object reply) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(reply.toString());
    }

    private static MockResponse page(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><body>" + body + "</body></html>");
    }

    private static String b64(HttpUrl url) {
        return URLEncoder.encode(Base64.getEncoder().encodeToString(url.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}

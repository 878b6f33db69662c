/* Stand-in for a mobile-signature gateway (the operators' signing service, which can't be had here): the paths under /gateway/
 * on the loopback server, for the form posts (application/x-www-form-urlencoded) of the SDK's MobileOperator.postRequest.
 *   gateway/certificate  phone                 -> data {certificate}
 *   gateway/sign         phone, message, data  -> data {signature, certificate}
 * data is the Base64 of a SHA-256 digest; the signature is RSA PKCS#1 v1.5 over its DigestInfo, made with the key of the line's
 * SIM; certificate is the Base64 DER of the SIM's certificate. Replies are {"success": true, "data": {...}}, or
 * {"success": false, "data": {"errorCode", "errorText"}} for a line that is no GSM number of a user in the seed or is among the user's
 * MobilImzasiz lines (2126), an empty message (2129) or data that is no SHA-256 digest (2130). Each line's key and self-signed
 * certificate are made on its first use. The backend's MobileSign (Office) signs through the same SIMs. */
package tr.gov.evnovia.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

final class MobileGateway {
    private static final byte[] SHA256_INFO = HexFormat.of().parseHex("3031300d060960864801650304020105000420");
    /** The SIM of each line: its key and certificate. */
    private static final Map<String, Object[]> SIMS = new ConcurrentHashMap<>();

    static MockResponse answer(Office office, RecordedRequest r) {
        Map<String, String> form = new HashMap<>();
        for (String pair : r.getBody().readUtf8().split("&"))
            if (pair.contains("=")) form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        String phone = form.getOrDefault("phone", "").replaceAll("\\D", "");
        try {
            Object[] sim = sim(office, phone);
            if (sim == null) return reply(false, Office.o("errorCode", 2126, "errorText", "Bu numara mobil imza hizmetine kayıtlı değil."));
            String certificate = Base64.getEncoder().encodeToString((byte[]) sim[1]);
            if (r.getPath().endsWith("/certificate")) return reply(true, Office.o("certificate", certificate));
            byte[] digest = Base64.getDecoder().decode(form.getOrDefault("data", ""));
            if (form.getOrDefault("message", "").isBlank())
                return reply(false, Office.o("errorCode", 2129, "errorText", "Telefonda gösterilecek metin boş olamaz."));
            if (digest.length != 32) return reply(false, Office.o("errorCode", 2130, "errorText", "İmzalanacak özet SHA-256 özeti değil."));
            return reply(true, Office.o("signature", Base64.getEncoder().encodeToString(sign(sim, digest)), "certificate", certificate));
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500);
        }
    }

    /** The SIM of the seed's GSM number that ends phone, unless that line is among its user's MobilImzasiz lines; else null. */
    static Object[] sim(Office office, String phone) {
        for (JsonObject u : office.persons.values())
            for (JsonElement g : Office.a(u, "Gsm")) {
                JsonElement number = g.getAsJsonArray().get(0);
                if (!phone.isEmpty() && phone.endsWith(number.getAsString()) && !Office.a(u, "MobilImzasiz").contains(number))
                    return SIMS.computeIfAbsent(number.getAsString(), p -> sim(u));
            }
        return null;
    }

    /** RSA PKCS#1 v1.5 over the SHA-256 DigestInfo of digest, with the SIM's key. */
    static byte[] sign(Object[] sim, byte[] digest) throws Exception {
        Signature rsa = Signature.getInstance("NONEwithRSA");
        rsa.initSign(((KeyPair) sim[0]).getPrivate());
        rsa.update(SHA256_INFO);
        rsa.update(digest);
        return rsa.sign();
    }

    private static Object[] sim(JsonObject user) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            X500Name name = new X500Name("CN=" + Office.s(user, "Adi") + " " + Office.s(user, "Soyadi") + ",SERIALNUMBER=" + Office.s(user, "TcKimlikNo") + ",C=TR");
            long now = System.currentTimeMillis();
            byte[] certificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                    new Date(now + 365 * 86400000L), name, keys.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
            return new Object[] {keys, certificate};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse reply(boolean success, JsonElement data) {
        JsonObject o = Office.o("success", success, "data", data);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString());
    }
}

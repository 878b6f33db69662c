/* Stand-in for the backend's records and business rules (part of the server stand-in, see EvnoviaServer):
 * persons and their units and roles, documents moving along sign routes and transfers, alerts, notices,
 * leave requests with their approver chains, and mobile and card signing sessions. Seeded from seed.json;
 * every answer is computed from the request and this state. One handler a path, registered in register(). */
package tr.gov.evnovia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import tr.gov.evnovia.server.EvnoviaServer.Call;
import tr.gov.evnovia.server.EvnoviaServer.Fail;
import tr.gov.evnovia.server.EvnoviaServer.Handler;

final class Office {
    static final DateTimeFormatter D = DateTimeFormatter.ofPattern("dd.MM.yyyy"), DT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    static final Locale TR = Locale.forLanguageTag("tr");
    static final String[] ROUTE = {"ParafBekleyen", "ImzaBekleyen", "EImzaBekleyen", "Kapatma"};
    static final String[] COUNTS = {"EImzaBekleyenIB", "GelenIslemiSurenIB", "HavaleOnayiBekleyenIB", "HavaleOnayiBekleyenOIB",
            "ImzaBekleyenIB", "ImzaBekleyenOIB", "ParafBekleyenIB", "ParafBekleyenOIB"};
    static final List<String> APPROVAL = List.of("", "Talep", "Onay Sürecinde", "Onaylandı", "Reddedildi", "Geri Gönderildi");
    static final Map<String, String> TYPES = Map.of("pdf", "application/pdf", "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
            "gif", "image/gif", "txt", "text/plain", "doc", "application/msword");

    /** A mobile (cert == null) or card signing session: the keys it covers by data id, their digests, packages signed;
     *  for a mobile one also the GSM line and the operator's signatures so far. */
    static final class Tx {
        final int kisi;
        final boolean pys;
        final PublicKey cert;
        final Map<String, Integer> keys = new LinkedHashMap<>();
        final Map<String, byte[]> digests = new HashMap<>();
        final List<String> signs = new ArrayList<>();
        int packages, signed;
        String mobile;

        Tx(int kisi, boolean pys, PublicKey cert) { this.kisi = kisi; this.pys = pys; this.cert = cert; }
    }

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final JsonObject seed;
    final Map<Integer, JsonObject> persons = new LinkedHashMap<>(), units = new LinkedHashMap<>(), docs = new LinkedHashMap<>(), leaves = new LinkedHashMap<>();
    final List<JsonObject> alerts = new ArrayList<>(), notices = new ArrayList<>();
    final Map<Integer, byte[]> reports = new HashMap<>();
    final Map<Integer, String> reportTypes = new HashMap<>();
    final Map<String, Tx> txs = new HashMap<>();
    final Set<String> lists;
    private int lastKey = 9000;

    Office(JsonObject seed) {
        this.seed = seed;
        for (JsonObject u : objs(seed.getAsJsonArray("users"))) {
            persons.put(i(u, "KisiKey"), u);
            for (JsonObject row : objs(a(u, "Units"))) if (b(row, "Varsayilan")) u.addProperty("Aktif", i(row, "KullaniciBirimKey"));
        }
        for (JsonObject x : objs(seed.getAsJsonArray("units"))) units.put(i(x, "BirimKey"), x);
        for (JsonObject d : objs(seed.getAsJsonArray("documents"))) {
            docs.put(i(d, "EvrakKey"), d);
            d.addProperty("EvrakTar", day(i(d, "Gun")));
            d.addProperty("HavaleKey", i(d, "EvrakKey") * 10);
            JsonObject done = new JsonObject();
            if (d.has("Islem")) d.getAsJsonObject("Islem").entrySet().forEach(e -> done.addProperty(e.getKey(), LocalDate.now().minusDays(e.getValue().getAsInt()).atTime(9, 30).format(DT)));
            d.add("Islem", done);
        }
        for (JsonObject x : objs(seed.getAsJsonArray("alerts"))) {
            alerts.add(o("EvrakUyariKey", i(x, "EvrakUyariKey"), "EvrakKey", i(x, "EvrakKey"), "KisiKey", i(x, "KisiKey"),
                    "UyariTarihi", day(i(x, "Bas")) + " 00:00:00", "SonUyariTarihi", day(i(x, "Son")) + " 23:59:00"));
        }
        for (JsonObject x : objs(seed.getAsJsonArray("notifications"))) {
            x.addProperty("BildirimTarihi", day(i(x, "Gun")) + " 10:00:00");
            notices.add(x);
        }
        for (JsonObject l : objs(seed.getAsJsonArray("leaves"))) {
            leaves.put(i(l, "IzinKey"), l);
            l.addProperty("BaslamaTarihi", day(i(l, "Baslama")));
            for (JsonObject x : objs(a(l, "Onaylar"))) x.addProperty("Tarih", day(i(x, "Gun")) + " 11:00:00");
            int n = a(l, "Onaylar").size();
            l.addProperty("Durum", n == 0 ? "Talep" : n < chain(l).size() ? "Onay Sürecinde" : "Onaylandı");
            if (l.has("Rapor")) {
                reports.put(i(l, "IzinKey"), pdf("Rapor", s(l, "Rapor"), name(persons.get(i(l, "KisiKey")))));
                reportTypes.put(i(l, "IzinKey"), "application/pdf");
            }
        }
        lists = new HashSet<>();
        objs(seed.getAsJsonArray("menu")).forEach(g -> a(g, "SubRoles").forEach(x -> lists.add(x.getAsString())));
        lists.remove("EvrakAramaOIY");
    }

    void register(Map<String, Handler> r) {
        r.put("RefreshUserAndMenuList", c -> o("ResultMessage", "", "UserCredential", credential(c.user())));
        r.put("PushNotificationTokenRegister", this::pushToken);
        r.put("GetUserAuthorizedUnitList", this::unitList);
        r.put("UserActiveUnitChange", this::unitChange);
        r.put("UpdatePersonalPushNotificationTypes", this::pushTypesUpdate);
        r.put("DashboardSearch", this::dashboard);
        r.put("PreviewDocumentCounts", c -> { c.plain = counts(k(c.user())); return null; });
        r.put("GetAlertDetail", c -> alertDetail(c, false));
        r.put("CloseFollowAlert", c -> alertDetail(c, true));
        r.put("InsertAlert", this::insertAlert);
        r.put("GetDocumentList", this::documentList);
        r.put("DetailedDocumentSearch", this::search);
        r.put("GetExternalUnitListForAutobahn", c -> { c.user(); return seed.get("externalUnits"); });
        r.put("GetDocumentGenericInfo", this::detail);
        r.put("ViewContent", this::viewContent);
        r.put("ViewHtmlContent", c -> s(visible(c.user(), i(c.param, "CurrentEvrakKey")), "Metin"));
        r.put("BatchParaph", c -> each(c, ints(a(c.param, "EvrakKeyList")), this::advance, "ParafBekleyen"));
        r.put("BatchDocumentSign", this::batchSign);
        r.put("TransfersApproval", c -> each(c, keys(c), (d, k) -> d.getAsJsonObject("At").addProperty("" + k, "GelenIslemiSurenIB"), "HavaleOnayiBekleyen"));
        r.put("DeleteFollowingsForPerson", this::unfollow);
        r.put("BatchClosingApprovalParaph", c -> each(c, keys(c), this::advance, "KapatmaParafBekleyen"));
        r.put("BatchClosingApprovalSign", c -> each(c, keys(c), this::sign, "KapatmaImzaBekleyen"));
        r.put("BatchClosingApprovalSendBack", c -> each(c, keys(c), (d, k) -> sendBack(d, k, first(d, k), ""), "Kapatma"));
        r.put("GetPersonListAtSignRoute", this::routePersons);
        r.put("SendDocumentsBack", c -> sendBack(c, false));
        r.put("AutobahnSendDocumentsBack", c -> sendBack(c, true));
        r.put("SendDocumentBackToFirstSigner", c -> {
            int key = i(c.param, "EvrakKey");
            each(c, List.of(key), (d, k) -> sendBack(d, k, first(d, k), ""), ROUTE);
            return o("EvrakKey", key, "PersonelKisiKey", a(docs.get(key), "Rota").get(0).getAsInt());
        });
        r.put("GetFavoritesUnitListForTransfer", this::favorites);
        r.put("BatchDoTransfer", this::transfer);
        r.put("GetGsmInfos", this::gsmInfos);
        r.put("PrepareMobileSign", c -> prepareMobile(c, false));
        r.put("PrepareMobileSignPys", c -> prepareMobile(c, true));
        r.put("MobileSign", c -> mobileSign(c, false));
        r.put("MobileSignPys", c -> mobileSign(c, true));
        r.put("InitializeForElectronicSign", c -> initSign(c, false));
        r.put("InitializeForElectronicSignPys", c -> initSign(c, true));
        r.put("FinalizeElectronicSign", c -> finishSign(c, false));
        r.put("FinalizeElectronicSignPys", c -> finishSign(c, true));
        r.put("GetApprovableEmployeePermissionListByKisiKey", this::approvableLeaves);
        r.put("GetEmployeePermissionProcessInfo", this::leaveProcess);
        r.put("EmployeesPermissionOperations", this::leaveOperations);
        r.put("GetRemainingPermissionInfo", this::remainingLeave);
        r.put("GetEmployeePermissionListByKisiKey", this::ownLeaves);
        r.put("SavePermissionDemandWithReportFile", this::saveLeave);
        r.put("SavePermissionDemand", this::saveLeave);
        r.put("SearchSubstituteEmployeeByName", this::substitutes);
        r.put("SearchProvinceOrDistrictByName", c -> find(c, "locations", "LocationName"));
        r.put("SearchByCountryName", c -> find(c, "countries", "CountryName"));
        r.put("SearchEmployeeToReportByName", this::employees);
        r.put("ViewReportContent", this::report);
    }

    // ---- JSON and dates ----

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int n = 0; n < kv.length; n += 2) o.add((String) kv[n], el(kv[n + 1]));
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            ((Collection<?>) v).forEach(x -> a.add(el(x)));
            return a;
        }
        return new JsonPrimitive(v.toString());
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int i(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static boolean b(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** The array under k, made empty when absent. */
    static JsonArray a(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) o.add(k, e = new JsonArray());
        return e.getAsJsonArray();
    }

    static List<JsonObject> objs(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        a.forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    static List<Integer> ints(JsonArray a) {
        List<Integer> out = new ArrayList<>();
        a.forEach(e -> out.add(e.getAsInt()));
        return out;
    }

    static String day(int offset) { return LocalDate.now().plusDays(offset).format(D); }

    static String now() { return LocalDateTime.now().withNano(0).format(DT); }

    /** "dd.MM.yyyy" or "dd.MM.yyyy HH:mm[:ss]"; null for an empty text. */
    static LocalDateTime time(String text) {
        if (text.isBlank()) return null;
        try {
            String t = text.trim();
            return t.length() <= 10 ? LocalDate.parse(t, D).atStartOfDay() : LocalDateTime.parse(t.length() == 16 ? t + ":00" : t, DT);
        } catch (RuntimeException e) {
            throw new Fail(400, "Tarih biçimi hatalı: " + text);
        }
    }

    static boolean has(String text, String query) { return text.toLowerCase(TR).contains(query.toLowerCase(TR).trim()); }

    static byte[] sha256(byte[] data) throws Exception { return MessageDigest.getInstance("SHA-256").digest(data); }

    static MockResponse file(byte[] data, String type) { return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(data)); }

    /** A one-page PDF with a title and lines of text (Helvetica, WinAnsi: Turkish letters outside Latin-1 are folded). */
    static byte[] pdf(String title, String... lines) {
        StringBuilder t = new StringBuilder("BT /F1 16 Tf 50 790 Td (" + pdfText(title) + ") Tj /F1 11 Tf");
        for (String line : lines) t.append(" 0 -22 Td (").append(pdfText(line)).append(") Tj");
        t.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + t.length() + " >>\nstream\n" + t + "\nendstream"};
        StringBuilder p = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int n = 0; n < objects.length; n++) {
            offsets.add(p.length());
            p.append(n + 1).append(" 0 obj\n").append(objects[n]).append("\nendobj\n");
        }
        int xref = p.length();
        p.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) p.append(String.format("%010d 00000 n \n", off));
        p.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return p.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        return s.replaceAll("<[^>]*>", "").replace("ş", "s").replace("Ş", "S").replace("ğ", "g").replace("Ğ", "G").replace("ı", "i").replace("İ", "I")
                .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    // ---- persons, units, roles ----

    static int k(JsonObject u) { return i(u, "KisiKey"); }

    static String name(JsonObject p) { return s(p, "Adi") + " " + s(p, "Soyadi"); }

    JsonObject person(int key) {
        JsonObject p = persons.get(key);
        if (p == null) throw new Fail(404, "Kişi bulunamadı.");
        return p;
    }

    JsonObject userByLogin(String email, String password) {
        return persons.values().stream().filter(u -> u.has("Email") && s(u, "Email").equalsIgnoreCase(email.trim()) && s(u, "Password").equals(password))
                .findFirst().orElse(null);
    }

    static JsonObject activeUnit(JsonObject u) {
        return objs(a(u, "Units")).stream().filter(x -> i(x, "KullaniciBirimKey") == i(u, "Aktif")).findFirst().orElseThrow();
    }

    String unitName(int key) { return units.containsKey(key) ? s(units.get(key), "BirimAdi") : ""; }

    static boolean hasRole(JsonObject u, String role) { return a(activeUnit(u), "Roles").contains(new JsonPrimitive(role)); }

    static JsonObject role(String name, JsonArray subs) {
        return o("ResourceName", name, "ResourceType", subs.size() > 0 ? "Menu" : "Page", "RoleCode", name, "RoleDescription", name, "SubRoles", subs);
    }

    JsonObject credential(JsonObject u) {
        JsonArray roles = new JsonArray();
        for (JsonElement r : a(activeUnit(u), "Roles")) {
            JsonArray subs = new JsonArray();
            if (r.getAsString().equals("EvrakAnaSayfa"))
                for (JsonObject g : objs(seed.getAsJsonArray("menu"))) {
                    JsonArray items = new JsonArray();
                    a(g, "SubRoles").forEach(x -> items.add(role(x.getAsString(), new JsonArray())));
                    subs.add(role(s(g, "ResourceName"), items));
                }
            roles.add(role(r.getAsString(), subs));
        }
        JsonArray gsm = a(u, "Gsm");
        String user = s(u, "Email").replaceAll("@.*", "");
        return o("AdiSoyadi", name(u), "AktifKullaniciBirim", o("BirimAdi", unitName(i(activeUnit(u), "BirimKey"))), "KisiKey", k(u),
                "KullaniciAd", user, "GsmNo", gsm.size() > 0 ? gsm.get(0).getAsJsonArray().get(0).getAsString() : null, "KullaniciAdi", user,
                "KullaniciKey", i(u, "KullaniciKey"), "Roles", roles, "TcKimlikNo", s(u, "TcKimlikNo"), "UnvanAdi", s(u, "UnvanAdi"),
                "PersonalPushNotificationTypes", pushTypes(u));
    }

    JsonObject pushTypes(JsonObject u) {
        JsonObject t = seed.getAsJsonObject("notificationTypes"), out = new JsonObject();
        for (String module : List.of("Document", "Employee")) {
            JsonArray rows = new JsonArray();
            for (JsonObject x : objs(t.getAsJsonArray(module)))
                rows.add(o("Id", i(x, "Id"), "IsActive", a(u, "Push").contains(x.get("Id")), "PushNotificationTypeName", s(x, "PushNotificationTypeName")));
            if (rows.size() > 0) out.add(module + "ModuleNotificationTypes", rows); // a module without types sends no list (null)
        }
        return out;
    }

    private Object pushToken(Call c) {
        JsonObject u = c.user();
        c.param.entrySet().stream().filter(e -> !e.getKey().equals("Token") && !e.getKey().equals("UserId") && e.getValue().isJsonPrimitive())
                .findFirst().ifPresent(e -> u.addProperty("PushToken", e.getValue().getAsString()));
        if (!u.has("PushToken")) throw new Fail(400, "Bildirim anahtarı bulunamadı.");
        return null;
    }

    private Object unitList(Call c) {
        JsonObject u = c.user();
        JsonArray out = new JsonArray();
        for (JsonObject x : objs(a(u, "Units"))) {
            JsonObject unit = units.get(i(x, "BirimKey"));
            boolean main = b(x, "Varsayilan");
            out.add(o("AktifMi", true, "BaslamaTarihi", s(u, "Giris"), "BirimAdi", s(unit, "BirimAdi"), "BirimAdiArama", s(unit, "BirimAdi").toLowerCase(TR),
                    "BirimAdiAramaKisa", s(unit, "BirimAdi").toLowerCase(TR).replaceAll("\\s+", ""), "BirimKey", i(unit, "BirimKey"), "BitisTarihi", "",
                    "EklemeTarihi", s(u, "Giris"), "EkleyenKullaniciKey", 0, "GuncellemeTarihi", "", "GuncelleyenKullaniciKey", 0,
                    "KullaniciBirimDurumTipNo", 1, "KullaniciBirimKey", i(x, "KullaniciBirimKey"), "KullaniciBirimYetkiTipAdi", main ? "Asıl" : "Vekil",
                    "KullaniciBirimYetkiTipNo", main ? 1 : 2, "KullaniciKey", i(u, "KullaniciKey"), "UstBirimKey", i(unit, "UstBirimKey"),
                    "VarsayilanMi", i(x, "KullaniciBirimKey") == i(u, "Aktif"), "YetkiBirimGrupTipNo", 1, "YetkiVermeHakkiTipAdi", "Yok", "YetkiVermeHakkiTipNo", 0));
        }
        return out;
    }

    private Object unitChange(Call c) {
        JsonObject u = c.user();
        int key = i(c.param, "KullaniciBirimKey");
        if (objs(a(u, "Units")).stream().noneMatch(x -> i(x, "KullaniciBirimKey") == key)) throw new Fail(404, "Bu birimde yetkiniz bulunmamaktadır.");
        u.addProperty("Aktif", key);
        return o("ResultMessage", "Aktif biriminiz " + unitName(i(activeUnit(u), "BirimKey")) + " olarak değiştirildi.", "UserCredential", credential(u));
    }

    private Object pushTypesUpdate(Call c) {
        JsonObject u = c.user();
        JsonObject t = seed.getAsJsonObject("notificationTypes");
        for (JsonObject x : objs(a(c.param, "PersonalPushNotificationTypes"))) {
            JsonElement id = new JsonPrimitive(i(x, "Id"));
            if (objs(t.getAsJsonArray("Document")).stream().noneMatch(n -> n.get("Id").equals(id))
                    && objs(t.getAsJsonArray("Employee")).stream().noneMatch(n -> n.get("Id").equals(id)))
                throw new Fail(400, "Tanımsız bildirim türü: " + i(x, "Id"));
            a(u, "Push").remove(id);
            if (b(x, "IsActive")) a(u, "Push").add(id);
        }
        return pushTypes(u);
    }

    // ---- documents ----

    static String at(JsonObject d, int k) {
        JsonElement e = d.getAsJsonObject("At").get("" + k);
        return e == null ? null : e.getAsString();
    }

    static String no(JsonObject d) { return i(d, "EvrakNo") + " sayılı evrak"; }

    static String sfx(JsonObject d) { return b(d, "Otoban") ? "OIB" : "IB"; }

    static String signList(JsonObject d) { return b(d, "Otoban") ? "ImzaBekleyenOIB" : i(d, "EImza") == 1 ? "EImzaBekleyenIB" : "ImzaBekleyenIB"; }

    static String label(String t) {
        return t.contains("Havale") ? "Havale onayı bekliyor" : t.startsWith("Gelen") ? "İşlem bekliyor" : t.startsWith("Kapatma") ? "Kapatma onayı bekliyor"
                : t.contains("Paraf") ? "Paraf bekliyor" : t.startsWith("E") ? "E-imza bekliyor" : "İmza bekliyor";
    }

    JsonObject visible(JsonObject u, int key) {
        JsonObject d = docs.get(key);
        if (d == null) throw new Fail(404, "Evrak bulunamadı.");
        int k = k(u);
        boolean related = at(d, k) != null || d.getAsJsonObject("Islem").has("" + k) || ints(a(d, "Takip")).contains(k) || ints(a(d, "Rota")).contains(k)
                || objs(a(u, "Units")).stream().anyMatch(x -> i(x, "BirimKey") == i(d, "BirimKey"));
        if (!related) throw new Fail(403, no(d) + " için yetkiniz bulunmamaktadır.");
        return d;
    }

    /** The document the user holds in a list whose name starts with one of kinds. */
    JsonObject held(JsonObject u, int key, String... kinds) {
        JsonObject d = docs.get(key);
        if (d == null) throw new Fail(404, "Evrak bulunamadı.");
        String t = at(d, k(u));
        for (String kind : kinds) if (t != null && t.startsWith(kind)) return d;
        throw new Fail(409, no(d) + " üzerinde bu işlemi yapamazsınız.");
    }

    interface Step { void run(JsonObject d, int k); }

    /** Checks every document first, then runs the step on each. */
    private Object each(Call c, List<Integer> keys, Step step, String... kinds) {
        JsonObject u = c.user();
        if (keys.isEmpty()) throw new Fail(400, "Evrak seçiniz.");
        List<JsonObject> ds = new ArrayList<>();
        for (int key : keys) ds.add(held(u, key, kinds));
        ds.forEach(d -> step.run(d, k(u)));
        return o("EvrakKeyList", keys);
    }

    static List<Integer> keys(Call c) { return objs(a(c.param, "ParamArray")).stream().map(x -> i(x, "EvrakKey")).collect(Collectors.toList()); }

    void done(JsonObject d, int k) {
        d.getAsJsonObject("At").remove("" + k);
        d.getAsJsonObject("Islem").addProperty("" + k, now());
    }

    void give(JsonObject d, int to, String list, String text) {
        d.getAsJsonObject("At").addProperty("" + to, list);
        notify(to, d, text);
    }

    void notify(int to, JsonObject d, String text) {
        notices.add(0, o("KisiKey", to, "BildirimMetni", "<b>" + i(d, "EvrakNo") + "</b> sayılı " + text, "BildirimTarihi", now(),
                "EvrakKey", i(d, "EvrakKey"), "OtobanMi", b(d, "Otoban") ? 1 : 0));
    }

    /** Paraph: the document goes to the next person on its route, as a signature if that one is the last. */
    void advance(JsonObject d, int k) {
        JsonArray r = a(d, "Rota");
        int n = ints(r).indexOf(k);
        if (n < 0 || n + 1 >= r.size()) throw new Fail(409, no(d) + " rotasında sonraki kişi bulunamadı.");
        boolean closing = at(d, k).startsWith("Kapatma"), last = n + 2 == r.size();
        done(d, k);
        give(d, r.get(n + 1).getAsInt(), closing ? (last ? "KapatmaImzaBekleyen" : "KapatmaParafBekleyen") : last ? signList(d) : "ParafBekleyen" + sfx(d),
                closing ? "evrak kapatma onayınıza sunuldu." : "evrak onayınıza sunuldu.");
    }

    /** Signature: a closing approval closes the file; a document goes to the heads of its internal distribution units. */
    void sign(JsonObject d, int k) {
        boolean closing = at(d, k).startsWith("Kapatma");
        done(d, k);
        if (closing) {
            d.addProperty("Kapandi", true);
            ints(a(d, "Rota")).stream().filter(p -> p != k).forEach(p -> notify(p, d, "evrakın dosyası kapatıldı."));
            return;
        }
        d.addProperty("Imzali", 1);
        for (JsonObject t : objs(a(d, "Dagitim")))
            if (units.containsKey(i(t, "BirimKey"))) give(d, i(units.get(i(t, "BirimKey")), "Amir"), "HavaleOnayiBekleyen" + sfx(d), "evrak biriminize gönderildi.");
    }

    /** Sends the document back to an earlier person on its route: the one given, else the previous one. */
    void sendBack(JsonObject d, int k, int to, String why) {
        List<Integer> r = ints(a(d, "Rota"));
        int n = r.indexOf(k);
        if (n <= 0) throw new Fail(409, no(d) + " rotasında geri gönderilebilecek kişi bulunmamaktadır.");
        if (to != 0 && (r.indexOf(to) < 0 || r.indexOf(to) >= n)) throw new Fail(400, "Seçilen kişi evrakın rotasında sizden önce yer almıyor.");
        boolean closing = at(d, k).startsWith("Kapatma");
        done(d, k);
        give(d, to != 0 ? to : r.get(n - 1), closing ? "KapatmaParafBekleyen" : "ParafBekleyen" + sfx(d),
                "evrak size geri gönderildi" + (why.isBlank() ? "." : ": " + why));
    }

    static int first(JsonObject d, int k) {
        List<Integer> r = ints(a(d, "Rota"));
        return r.isEmpty() || r.get(0) == k ? 0 : r.get(0);
    }

    /** Paraph or signature, whichever the user's list asks for. */
    void act(JsonObject d, int k) {
        String t = at(d, k);
        if (t.startsWith("ParafBekleyen") || t.equals("KapatmaParafBekleyen")) advance(d, k);
        else sign(d, k);
    }

    JsonObject counts(int k) {
        JsonObject c = new JsonObject();
        for (String n : COUNTS) c.addProperty(n, 0);
        int total = 0;
        for (JsonObject d : docs.values()) {
            String t = at(d, k);
            if (t == null) continue;
            total++;
            if (c.has(t)) c.addProperty(t, c.get(t).getAsInt() + 1);
        }
        c.addProperty("CountOfDocumentsToBeProcessed", total);
        return c;
    }

    static List<JsonObject> newest(Collection<JsonObject> ds) {
        List<JsonObject> out = new ArrayList<>(ds);
        out.sort(Comparator.comparing((JsonObject d) -> LocalDate.parse(s(d, "EvrakTar"), D)).thenComparing(d -> i(d, "EvrakKey")).reversed());
        return out;
    }

    JsonObject row(JsonObject d, int k) {
        String t = at(d, k);
        boolean route = t != null && List.of(ROUTE).stream().anyMatch(t::startsWith);
        int key = i(d, "EvrakKey"), havale = i(d, "HavaleKey");
        return o("EvrakKey", key, "Konu", s(d, "Konu"), "EvrakTar", s(d, "EvrakTar"), "GeldigiGittigiYer", s(d, "Yer"), "GonderilecekBirim", s(d, "Yer"),
                "Imzalimi", i(d, "Imzali"), "EvrakNo", i(d, "EvrakNo"), "ButtonGeriVisible", route && !b(d, "Otoban") && ints(a(d, "Rota")).indexOf(k) > 0,
                "ButtonMobilImzalaVisible", route, "OtobanMi", b(d, "Otoban"), "OtobanEvrakKey", 0, "EvrakHavaleKey", havale,
                "GonderenTeskilatKey", i(d, "BirimKey"), "GelenGidenTipNo", b(d, "Gelen") ? "1" : "2", "GizlilikTipNo", Math.max(1, i(d, "Gizlilik")),
                "EImzaZorunluMu", i(d, "EImza"), "EntegreMi", i(d, "Entegre"), "EvrakHavalePersonelKey", havale * 100 + k,
                "HavaleDurumTipNo", t == null ? 2 : 1, "GelenEvrakKey", "" + (b(d, "Gelen") ? key : 0));
    }

    JsonObject listResponse(List<JsonObject> ds, int k, String t) {
        boolean paraf = t.startsWith("ParafBekleyen") || t.equals("KapatmaParafBekleyen"), imza = t.startsWith("ImzaBekleyen") || t.equals("KapatmaImzaBekleyen"),
                eImza = t.equals("EImzaBekleyenIB"), closing = t.startsWith("Kapatma");
        JsonArray rows = new JsonArray();
        ds.forEach(d -> rows.add(row(d, k)));
        return o("ButtonElektronikImzalaCokluVisible", (imza && !closing) || eImza, "ButtonGeriCokluVisible", paraf || imza || eImza,
                "ButtonHavaleEtCokluVisible", t.equals("GelenIslemiSurenIB"), "ButtonHavaleOnaylaCokluVisible", t.startsWith("HavaleOnayiBekleyen"),
                "ButtonImzalaCokluVisible", imza, "ButtonParaflaCokluVisible", paraf, "ButtonCikartCokluVisible", t.equals("TakipEttiklerimIY"),
                "ButtonElektronikParaflaCokluVisible", paraf && !closing, "DocumentList", rows, "DocumentListCount", rows.size(),
                "OtobandaMobilImzaAktifMi", t.endsWith("OIB") && (paraf || imza));
    }

    private Object documentList(Call c) {
        JsonObject u = c.user(), p = c.param;
        int k = k(u);
        String t = s(p, "DocumentListType");
        if (!lists.contains(t)) throw new Fail(400, "Tanımsız evrak listesi: " + t);
        LocalDateTime from = time(s(p, "StartDate")), to = time(s(p, "EndDate"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : docs.values()) {
            if (b(d, "Silindi") && !b(p, "IsDeletedVisible")) continue;
            String when = s(d.getAsJsonObject("Islem"), "" + k);
            if (t.startsWith("IslemYaptiklarim") ? !when.isEmpty() && b(d, "Otoban") == t.endsWith("OIY") && (from == null || !time(when).isBefore(from))
                    && (to == null || !time(when).isAfter(to))
                    : t.equals("TakipEttiklerimIY") ? ints(a(d, "Takip")).contains(k) : t.equals(at(d, k))) out.add(d);
        }
        return listResponse(newest(out), k, t);
    }

    private Object search(Call c) {
        JsonObject u = c.user(), p = c.param;
        LocalDateTime from = time(s(p, "StartDate")), to = time(s(p, "EndDate"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : docs.values()) {
            if (!b(d, "Otoban")) continue;
            try {
                visible(u, i(d, "EvrakKey"));
            } catch (Fail f) {
                continue;
            }
            LocalDateTime date = time(s(d, "EvrakTar"));
            if ((i(p, "BirimKey") == 0 || i(d, "DisBirim") == i(p, "BirimKey")) && (from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to))
                    && (!p.has("IsOutgoingDocument") || b(p, "IsOutgoingDocument") != b(d, "Gelen")) && (!b(p, "IsApprovalDocument") || at(d, k(u)) != null)
                    && (!b(d, "Silindi") || b(p, "IsDeletedVisible")) && has("" + i(d, "EvrakNo"), s(p, "EvrakNo"))
                    && has("E-" + i(d, "BirimKey") + "-" + i(d, "EvrakNo"), s(p, "EvrakSayi")) && has(s(d, "Konu"), s(p, "Konu"))) out.add(d);
        }
        return listResponse(newest(out), k(u), "");
    }

    private Object detail(Call c) {
        JsonObject u = c.user();
        JsonObject d = visible(u, i(c.param, "EvrakKey"));
        int k = k(u), key = i(d, "EvrakKey");
        String t = at(d, k) == null ? "" : at(d, k);
        boolean paraf = t.startsWith("ParafBekleyen"), imza = t.startsWith("ImzaBekleyen"), eImza = t.startsWith("EImza"), gelen = b(d, "Gelen");
        JsonArray ekler = new JsonArray(), ilgi = new JsonArray(), dagitim = new JsonArray();
        for (JsonObject x : objs(a(d, "Ekler")))
            ekler.add(o("ContentLinkType", s(x, "ContentLinkType"), "DocumentListType", t, "EvrakKey", i(x, "EvrakKey"), "Title", s(x, "Title"), "URL", s(x, "URL")));
        for (int rel : ints(a(d, "Ilgi")))
            ilgi.add(o("ContentLinkType", "Detail", "DocumentListType", "", "EvrakKey", rel, "Title", docs.containsKey(rel) ? no(docs.get(rel)) + ": " + s(docs.get(rel), "Konu") : "", "URL", ""));
        for (JsonObject x : objs(a(d, "Dagitim"))) dagitim.add(o("GeregiBilgiTipNoUzunAd", s(x, "Tur"), "GonderilenYerUzunAd", s(x, "Ad")));
        List<Integer> r = ints(a(d, "Rota"));
        String sender = gelen ? s(d, "Yer") : unitName(i(d, "BirimKey"));
        return o("AttachmentCount", ekler.size(), "AttachmentList", ekler, "DocumentInterestList", ilgi,
                "ButtonEImzaBekleyendenMobilImzalaVisible", eImza, "ButtonHavaleOnayiOnaylaVisible", t.startsWith("HavaleOnayi"),
                "ButtonElektronikImzalaVisible", imza || eImza, "ButtonImzalaGonderVisible", imza, "ButtonMobilImzalaGonderVisible", imza,
                "ButtonMobilParaflaGonderVisible", paraf, "ButtonParaflaGonderVisible", paraf, "ButtonHavaleEtVisible", t.equals("GelenIslemiSurenIB"),
                "ButtonGeriVisible", (paraf || imza || eImza) && !b(d, "Otoban") && r.indexOf(k) > 0, "DocumentDistributionList", dagitim,
                "DocumentRelationCount", ilgi.size(), "DocumentSubject", no(d) + ": " + s(d, "Konu"), "ContentType", "application/pdf",
                "DocumentText", s(d, "Metin"), "EvrakKey", key, "EvrakNo", "" + i(d, "EvrakNo"), "EvrakTar", s(d, "EvrakTar"), "CurrentEvrakKey", key,
                "GelenEvrakKey", gelen ? key : 0, "GelenEvrakMi", gelen, "EntegreMi", i(d, "Entegre") == 1, "GonderenBirimAdi", sender,
                "KayitTar", s(d, "EvrakTar"), "Konu", s(d, "Konu"), "Miat", LocalDate.parse(s(d, "EvrakTar"), D).plusDays(15).format(D),
                "NumberOfDocument", "E-" + i(d, "BirimKey") + "-" + i(d, "EvrakNo"), "OriginOfIncoming", sender,
                "PersonOfDocumentPreparing", r.isEmpty() ? "" : name(persons.get(r.get(0))), "TakipNo", ints(a(d, "Takip")).contains(k) ? key : 0);
    }

    byte[] docPdf(JsonObject d) {
        return pdf(no(d), "Konu: " + s(d, "Konu"), "Tarih: " + s(d, "EvrakTar"), "Birim: " + unitName(i(d, "BirimKey")), "Ilgili yer: " + s(d, "Yer"), s(d, "Metin"));
    }

    private Object viewContent(Call c) {
        JsonObject u = c.user();
        int key = i(c.param, "CurrentEvrakKey");
        if ("ATTACHMENT".equals(s(c.param, "ViewContentType"))) {
            for (JsonObject d : docs.values())
                for (JsonObject x : objs(a(d, "Ekler")))
                    if (i(x, "EvrakKey") == key) return file(pdf(s(x, "Title"), "Ek: " + no(visible(u, i(d, "EvrakKey"))), "Konu: " + s(d, "Konu")), "application/pdf");
            throw new Fail(404, "Ek bulunamadı.");
        }
        return file(docPdf(visible(u, key)), "application/pdf");
    }

    private Object batchSign(Call c) {
        List<JsonObject> items = objs(a(c.param, "ParamArray"));
        for (JsonObject x : items)
            if (docs.containsKey(i(x, "EvrakKey")) && i(docs.get(i(x, "EvrakKey")), "EImza") == 1)
                throw new Fail(409, no(docs.get(i(x, "EvrakKey"))) + " elektronik imza ile imzalanmalıdır.");
        return each(c, keys(c), this::sign, "ImzaBekleyen");
    }

    private Object unfollow(Call c) {
        int k = k(c.user());
        List<Integer> keys = ints(a(c.param, "EvrakKeyList"));
        for (int key : keys)
            if (!docs.containsKey(key) || !ints(a(docs.get(key), "Takip")).contains(k)) throw new Fail(404, key + " anahtarlı evrakı takip etmiyorsunuz.");
        keys.forEach(key -> a(docs.get(key), "Takip").remove(new JsonPrimitive(k)));
        return o("EvrakKeyList", keys);
    }

    private Object routePersons(Call c) {
        JsonObject u = c.user();
        JsonObject d = held(u, i(c.param, "EvrakKey"), ROUTE);
        List<Integer> r = ints(a(d, "Rota"));
        int n = r.indexOf(k(u));
        if (n <= 0) throw new Fail(409, no(d) + " rotasında geri gönderilebilecek kişi bulunmamaktadır.");
        JsonArray people = new JsonArray();
        r.subList(0, n).forEach(p -> people.add(o("PersonelAdSoyad", name(persons.get(p)), "PersonelKisiKey", p)));
        String t = at(d, k(u));
        boolean toFirst = b(c.param, "FirstSignerValidation") && (t.startsWith("ImzaBekleyen") || t.startsWith("EImza"));
        return o("Description", toFirst ? "İmza aşamasındaki evrak ilk paraflayana geri gönderilir." : "", "DocumentPersonList", people,
                "IsDocumentToFirstSignerSending", toFirst);
    }

    private Object sendBack(Call c, boolean otoban) {
        String why = s(c.param, "Description").trim();
        if (why.isEmpty()) throw new Fail(400, "Geri gönderme açıklaması giriniz.");
        for (int key : ints(a(c.param, "EvrakKeyList")))
            if (docs.containsKey(key) && b(docs.get(key), "Otoban") != otoban)
                throw new Fail(400, no(docs.get(key)) + (otoban ? " otoban evrakı değildir." : " otoban evrakıdır."));
        int to = i(c.param, "PersonelKisiKey");
        return each(c, ints(a(c.param, "EvrakKeyList")), (d, k) -> sendBack(d, k, to, why), ROUTE);
    }

    private Object favorites(Call c) {
        JsonObject u = c.user();
        List<Integer> keys = keys(c);
        if (keys.isEmpty()) throw new Fail(400, "Evrak seçiniz.");
        keys.forEach(key -> held(u, key, "GelenIslemiSuren"));
        boolean secret = objs(a(c.param, "ParamArray")).stream().anyMatch(x -> i(x, "GizlilikTipNo") > 1);
        JsonObject fav = u.getAsJsonObject("Favori");
        JsonArray birim = new JsonArray(), personel = new JsonArray(), dis = new JsonArray();
        for (int key : ints(a(fav, "Birim"))) birim.add(place(1, key, s(units.get(key), "BirimAdi"), true));
        for (int key : ints(a(fav, "Personel")))
            if (!secret || b(persons.get(key), "GizliOkur")) personel.add(place(2, key, name(persons.get(key)) + " - " + s(persons.get(key), "UnvanAdi"), b(persons.get(key), "GizliOkur")));
        for (JsonObject x : objs(seed.getAsJsonArray("externalUnits")))
            if (ints(a(fav, "Dis")).contains(i(x, "BirimKey"))) dis.add(place(3, i(x, "BirimKey"), s(x, "BirimAdi"), true));
        return o("Birimler", birim, "DisBirimler", dis, "Personeller", personel, "EvrakKeyList", keys,
                "GeregiBilgiTurList", List.of(o("Adi", "Gereği", "GeregiBilgiTurNo", 1), o("Adi", "Bilgi", "GeregiBilgiTurNo", 2)), "ResultMessage", "");
    }

    static JsonObject place(int type, int key, String name, boolean secret) {
        return o("Aciklama", "", "BirimAdiArama", name.toLowerCase(TR), "FavoriTipNo", type, "GeregiBilgiTipNo", 1, "GizliEvrakOkuyabilirMi", secret,
                "HavaleTabloTuru", type, "OnayaGonderilenPersonelKey", 0, "Secili", false, "TabloKey", key, "UzunAd", name, "HavaleNotu", "",
                "HaveleTuru", type == 1 ? "Birim" : type == 2 ? "Personel" : "Dış Birim");
    }

    /** Transfer: units get it for transfer approval, persons to process, external units on the distribution list. */
    private Object transfer(Call c) {
        JsonObject info = c.param.getAsJsonObject("HavaleBilgisi");
        List<JsonObject> places = objs(a(info, "HavaleYerleri"));
        if (places.isEmpty()) throw new Fail(400, "Havale yeri seçiniz.");
        for (JsonObject x : places) {
            int type = i(x, "HavaleTabloTuru"), key = i(x, "TabloKey");
            if (type == 1 ? !units.containsKey(key) : type == 2 ? !persons.containsKey(key)
                    : objs(seed.getAsJsonArray("externalUnits")).stream().noneMatch(e -> i(e, "BirimKey") == key))
                throw new Fail(400, "Havale yeri bulunamadı: " + s(x, "Ad"));
        }
        return each(c, ints(a(info, "EvrakKeyList")), (d, k) -> {
            done(d, k);
            d.addProperty("HavaleKey", i(d, "HavaleKey") + 1);
            for (JsonObject x : places) {
                int type = i(x, "HavaleTabloTuru"), key = i(x, "TabloKey");
                if (type == 1) give(d, i(units.get(key), "Amir"), "HavaleOnayiBekleyen" + sfx(d), "evrak biriminize havale edildi.");
                if (type == 2) give(d, key, "GelenIslemiSurenIB", "evrak size havale edildi.");
                a(d, "Dagitim").add(o("Ad", s(x, "Ad"), "Tur", i(x, "GeregiBilgiTipNo") == 1 ? "Gereği" : "Bilgi", "BirimKey", type == 1 ? key : 0));
            }
        }, "GelenIslemiSuren");
    }

    // ---- dashboard and alerts ----

    private Object dashboard(Call c) {
        int k = k(c.user()), n = i(c.param, "RecordCount") > 0 ? i(c.param, "RecordCount") : 5;
        JsonArray al = new JsonArray(), no = new JsonArray(), tasks = new JsonArray();
        alerts.stream().filter(x -> i(x, "KisiKey") == k && !b(x, "Kapali")).sorted(Comparator.comparing(x -> time(s(x, "SonUyariTarihi"))))
                .limit(n).forEach(x -> al.add(alert(x, i(x, "EvrakKey"))));
        notices.stream().filter(x -> i(x, "KisiKey") == k).limit(n).forEach(no::add);
        newest(docs.values()).stream().filter(d -> at(d, k) != null).limit(n).forEach(d -> tasks.add(o("BildirimMetni", "<b>" + label(at(d, k)) + "</b> " + s(d, "Konu"),
                "BildirimTarihi", s(d, "EvrakTar"), "EvrakKey", i(d, "EvrakKey"), "OtobanMi", b(d, "Otoban") ? 1 : 0)));
        return o("AlertList", al, "NotificationList", no, "TaskList", tasks, "PreviewDocumentCounts", counts(k));
    }

    JsonObject alert(JsonObject x, int evrakKey) {
        JsonObject d = docs.get(i(x, "EvrakKey"));
        return o("EvrakKey", evrakKey, "EvrakNo", i(d, "EvrakNo"), "EvrakUyariKey", i(x, "EvrakUyariKey"), "Konu", "<b>" + no(d) + "</b> " + s(d, "Konu"),
                "SonUyariTarihi", s(x, "SonUyariTarihi"), "UyariTarihi", s(x, "UyariTarihi"));
    }

    /** Detail, or close: a closed alert, or one whose document is gone, answers EvrakKey 0 so the app drops it. */
    private Object alertDetail(Call c, boolean close) {
        int k = k(c.user()), key = i(c.param, "EvrakUyariKey");
        JsonObject x = alerts.stream().filter(a -> i(a, "EvrakUyariKey") == key && i(a, "KisiKey") == k && !b(a, "Kapali")).findFirst()
                .orElseThrow(() -> new Fail(404, "Uyarı bulunamadı."));
        boolean gone = b(docs.get(i(x, "EvrakKey")), "Silindi");
        if (close || gone) x.addProperty("Kapali", true);
        return alert(x, close || gone ? 0 : i(x, "EvrakKey"));
    }

    private Object insertAlert(Call c) {
        JsonObject u = c.user(), p = c.param;
        JsonObject d = visible(u, i(p, "EvrakKey"));
        LocalDateTime from = time(s(p, "AlertStartDate")), to = time(s(p, "AlertEndDate"));
        if (from == null || to == null || to.isBefore(from)) throw new Fail(400, "Uyarı tarihlerini kontrol ediniz.");
        JsonObject x = alerts.stream().filter(a -> i(a, "EvrakKey") == i(d, "EvrakKey") && i(a, "KisiKey") == k(u) && !b(a, "Kapali")).findFirst().orElse(null);
        if (x == null) alerts.add(x = o("EvrakUyariKey", ++lastKey, "EvrakKey", i(d, "EvrakKey"), "KisiKey", k(u)));
        x.addProperty("UyariTarihi", from.format(DT));
        x.addProperty("SonUyariTarihi", to.format(DT));
        return alert(x, i(d, "EvrakKey"));
    }

    // ---- mobile and card signatures ----

    private Object gsmInfos(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement e : a(c.user(), "Gsm")) list.add(gsm(e.getAsJsonArray()));
        if (list.size() == 0) throw new Fail(404, "Kayıtlı GSM numaranız bulunmamaktadır.");
        return o("GsmList", list, "OperatorList", seed.get("operators"), "ResultMessage", "");
    }

    JsonObject gsm(JsonArray g) {
        int code = g.get(1).getAsInt();
        return o("Mobile", g.get(0).getAsString(), "OperatorCode", code, "OperatorName",
                objs(seed.getAsJsonArray("operators")).stream().filter(x -> i(x, "OperatorCode") == code).map(x -> s(x, "OperatorName")).findFirst().orElse(""));
    }

    /** The pieces a mobile signature covers: the leave form, or the document with its downloadable attachments. */
    List<byte[]> pieces(JsonObject u, int key, boolean pys) {
        if (pys) return List.of(leaveData(approvable(u, key)));
        JsonObject d = held(u, key, ROUTE);
        List<byte[]> out = new ArrayList<>(List.of(docPdf(d)));
        objs(a(d, "Ekler")).stream().filter(x -> s(x, "ContentLinkType").equals("Download")).forEach(x -> out.add(pdf(s(x, "Title"), "Ek: " + no(d))));
        return out;
    }

    private Object prepareMobile(Call c, boolean pys) throws Exception {
        JsonObject u = c.user(), p = c.param;
        String mobile = s(p, "Mobile").replaceAll("\\D", "");
        String line = null;
        for (JsonElement g : a(u, "Gsm"))
            if (mobile.endsWith(g.getAsJsonArray().get(0).getAsString()) && g.getAsJsonArray().get(1).getAsInt() == i(p, "OperatorCode"))
                line = g.getAsJsonArray().get(0).getAsString();
        if (line == null)
            throw new Fail(400, "GSM numarası ve operatör bilgisi kayıtlarınızla uyuşmuyor.");
        int key = i(p, pys ? "IzinKey" : "EvrakKey");
        List<byte[]> pieces = pieces(u, key, pys);
        Tx tx = new Tx(k(u), pys, null);
        tx.keys.put("", key);
        tx.packages = pieces.size();
        tx.mobile = line;
        String id = UUID.randomUUID().toString();
        txs.put(id, tx);
        JsonArray items = new JsonArray();
        for (int n = 0; n < pieces.size(); n++) {
            tx.digests.put("" + (n + 1), sha256(pieces.get(n)));
            items.add(o("FingerPrintMofN", (n + 1) + "/" + pieces.size(), "ParmakIzi", HexFormat.of().withUpperCase().formatHex(tx.digests.get("" + (n + 1)), 0, 4)));
        }
        return o("ImzalanacakVeriList", items, "ResultMessage", pieces.size() + " adet veri imzalanacak.", "TransactionUID", id);
    }

    /** One package of a mobile signature, signed by the line's SIM at the operator's gateway unless the line has no mobile signature;
     *  the last one carries out the paraph, signature or leave approval and keeps the signatures on the record. */
    private Object mobileSign(Call c, boolean pys) throws Exception {
        JsonObject u = c.user();
        String id = s(c.param, "TransactionUID");
        Tx tx = txs.get(id);
        int order = i(c.param, "PackageOrder");
        boolean ok = false;
        String msg;
        if (tx == null || tx.kisi != k(u) || tx.pys != pys || tx.cert != null) msg = "Mobil imza işlemi bulunamadı.";
        else if (order != tx.signed + 1) msg = "Beklenen veri sırası " + (tx.signed + 1) + "/" + tx.packages + ".";
        else if (MobileGateway.sim(this, tx.mobile) == null) {
            txs.remove(id);
            msg = "Operatör isteği reddetti: " + tx.mobile + " numaralı hat mobil imza hizmetine kayıtlı değil.";
        } else {
            ok = true;
            tx.signs.add(Base64.getEncoder().encodeToString(MobileGateway.sign(MobileGateway.sim(this, tx.mobile), tx.digests.get("" + order))));
            if (++tx.signed < tx.packages) msg = order + "/" + tx.packages + " numaralı veri imzalandı.";
            else {
                txs.remove(id);
                apply(u, tx.keys.get(""), pys);
                (pys ? leaves : docs).get(tx.keys.get("")).add("MobilImza", o("Mobile", tx.mobile, "Imzalar", tx.signs));
                msg = pys ? "İzin mobil imza ile onaylandı." : "Evrak mobil imza ile imzalandı.";
            }
        }
        return o("MobileSignSuccessed", ok, "ResultMessage", msg, "ResultDescription", msg);
    }

    void apply(JsonObject u, int key, boolean pys) {
        if (pys) decide(approvable(u, key), k(u), "Onayladı", "");
        else act(held(u, key, ROUTE), k(u));
    }

    private Object initSign(Call c, boolean pys) {
        JsonObject u = c.user();
        PublicKey cert;
        try {
            X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(HexFormat.of().parseHex(s(c.param, "CertificateHex"))));
            x.checkValidity();
            cert = x.getPublicKey();
        } catch (Exception e) {
            throw new Fail(400, "Sertifika okunamadı veya geçerlilik süresi dışında.");
        }
        Tx tx = new Tx(k(u), pys, cert);
        String id = UUID.randomUUID().toString();
        JsonArray list = new JsonArray();
        for (int key : ints(a(c.param, pys ? "IzinKeyList" : "EvrakKeyList"))) {
            try {
                byte[] digest = sha256(pys ? leaveData(approvable(u, key)) : docPdf(held(u, key, ROUTE)));
                String uid = UUID.randomUUID().toString();
                tx.keys.put(uid, key);
                tx.digests.put(uid, digest);
                list.add(o("CustomField", pys ? "permission" : at(docs.get(key), k(u)), "DigestToBeSigned", Base64.getEncoder().encodeToString(digest),
                        "DocumentUId", uid, "EvrakKey", key, "InitializationMessage", "İmzaya hazır.", "IsInitialized", true));
            } catch (Fail f) {
                list.add(o("EvrakKey", key, "InitializationMessage", f.getMessage(), "IsInitialized", false));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (!tx.keys.isEmpty()) txs.put(id, tx);
        return o("InitializedObjectList", list, "ResultMessage", tx.keys.size() + " adet veri imzaya hazırlandı.", "TransactionUId", id);
    }

    /** Checks each PKCS#1 signature over the SHA-256 DigestInfo of the issued digest, then carries the action out. */
    private Object finishSign(Call c, boolean pys) {
        JsonObject u = c.user();
        String id = s(c.param, "TransactionUId");
        Tx tx = txs.get(id);
        if (tx == null || tx.kisi != k(u) || tx.pys != pys || tx.cert == null) throw new Fail(404, "İmza işlemi bulunamadı.");
        txs.remove(id);
        JsonArray out = new JsonArray();
        int n = 0;
        for (JsonObject f : objs(a(c.param, "FinalizeObjectList"))) {
            Integer key = tx.keys.get(s(f, "DocumentUId"));
            String msg;
            boolean ok = false;
            if (key == null || key != i(f, "EvrakKey")) msg = "İmza verisi bu işleme ait değil.";
            else if (!b(f, "IsSigned") || !verify(tx.cert, tx.digests.get(s(f, "DocumentUId")), s(f, "Sign"))) msg = "İmza doğrulanamadı.";
            else try {
                apply(u, key, pys);
                ok = true;
                n++;
                msg = pys ? "İzin onaylandı." : "Evrak imzalandı.";
            } catch (Fail e) {
                msg = e.getMessage();
            }
            out.add(o("EvrakKey", i(f, "EvrakKey"), "FinalizationMessage", msg, "IsFinalized", ok));
        }
        return o("FinalizedObjectList", out, "ResultMessage", n + " adet imza tamamlandı.", "TransactionUId", id);
    }

    static boolean verify(PublicKey key, byte[] digest, String sign) {
        try {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initVerify(key);
            s.update(HexFormat.of().parseHex("3031300d060960864801650304020105000420"));
            s.update(digest);
            return s.verify(Base64.getDecoder().decode(sign));
        } catch (Exception e) {
            return false;
        }
    }

    // ---- leave ----

    JsonObject leave(int key) {
        JsonObject l = leaves.get(key);
        if (l == null) throw new Fail(404, "İzin kaydı bulunamadı.");
        return l;
    }

    List<Integer> chain(JsonObject l) { return ints(a(persons.get(i(l, "KisiKey")), "Amirler")); }

    int nextApprover(JsonObject l) {
        int n = a(l, "Onaylar").size();
        List<Integer> chain = chain(l);
        return s(l, "Durum").equals("Talep") || s(l, "Durum").equals("Onay Sürecinde") ? (n < chain.size() ? chain.get(n) : 0) : 0;
    }

    JsonObject approvable(JsonObject u, int key) {
        JsonObject l = leave(key);
        if (nextApprover(l) != k(u)) throw new Fail(409, key + " numaralı izin talebi onayınızda değil.");
        return l;
    }

    /** The person's own leave, or one of a person whose approver chain holds the user. */
    JsonObject leaveOwner(JsonObject u, int kisi) {
        JsonObject p = person(kisi == 0 ? k(u) : kisi);
        if (k(p) != k(u) && !ints(a(p, "Amirler")).contains(k(u))) throw new Fail(403, "Bu kişinin izin bilgilerine erişim yetkiniz bulunmamaktadır.");
        return p;
    }

    static LocalDate start(JsonObject l) { return LocalDate.parse(s(l, "BaslamaTarihi"), D); }

    static LocalDate end(JsonObject l) { return start(l).plusDays(i(l, "IzinSure") + i(l, "YolIzni") - 1); }

    static boolean cancelled(JsonObject l) { return APPROVAL.indexOf(s(l, "Durum")) >= 4; }

    void decide(JsonObject l, int k, String what, String why) {
        a(l, "Onaylar").add(o("KisiKey", k, "Durum", what, "Tarih", now(), "Aciklama", why));
        if (!what.equals("Onayladı")) l.addProperty("Durum", what.equals("Reddetti") ? "Reddedildi" : "Geri Gönderildi");
        else if (a(l, "Onaylar").size() < chain(l).size()) l.addProperty("Durum", "Onay Sürecinde");
        else approved(l);
    }

    /** Approved: annual leave comes off the carried-over days first, then this year's. */
    void approved(JsonObject l) {
        l.addProperty("Durum", "Onaylandı");
        if (i(l, "IzinTipNo") != 1) return;
        JsonObject p = persons.get(i(l, "KisiKey"));
        int carried = Math.min(i(l, "IzinSure"), i(p, "DevredenYillikIzin"));
        p.addProperty("DevredenYillikIzin", i(p, "DevredenYillikIzin") - carried);
        p.addProperty("YillikIzin", i(p, "YillikIzin") - (i(l, "IzinSure") - carried));
    }

    JsonObject ptype(int code) {
        return objs(seed.getAsJsonArray("permissionTypes")).stream().filter(x -> i(x, "Code") == code).findFirst().orElse(null);
    }

    String subName(JsonObject l) {
        JsonObject t = ptype(i(l, "IzinTipNo"));
        return objs(a(t, "SubPermissionTypes")).stream().filter(x -> i(x, "AltIzinTuruKey") == i(l, "AltIzinTuru")).map(x -> s(x, "AltIzinTuruAdi")).findFirst().orElse(null);
    }

    byte[] leaveData(JsonObject l) { return gson.toJson(l).getBytes(StandardCharsets.UTF_8); }

    private Object approvableLeaves(Call c) {
        JsonObject u = c.user();
        if (!hasRole(u, "IzinOnayAnaSayfa")) throw new Fail(401, "İzin onay yetkiniz bulunmamaktadır.");
        JsonArray rows = new JsonArray();
        for (JsonObject l : leaves.values()) {
            if (nextApprover(l) != k(u)) continue;
            JsonObject p = persons.get(i(l, "KisiKey"));
            int step = a(l, "Onaylar").size() + 1;
            rows.add(o("Aciklama", s(l, "Aciklama"), "AdiSoyadi", name(p), "AmirKisiKey", k(u), "AmirTipNo", step, "BaslamaTarihi", s(l, "BaslamaTarihi"),
                    "BirimAdi", unitName(i(activeUnit(p), "BirimKey")), "BitisTarihi", end(l).format(D), "IzinAmirOnayListesiKey", i(l, "IzinKey") + "-" + step,
                    "IzinKey", i(l, "IzinKey"), "IzinSure", i(l, "IzinSure") + " gün", "IzinTipNo", i(l, "IzinTipNo"),
                    "IzinTur", s(ptype(i(l, "IzinTipNo")), "Description"), "KisiKey", k(p), "PersonelTipi", "Memur", "PersonelTipiNo", 1,
                    "IsReportFileExist", reports.containsKey(i(l, "IzinKey")), "UnvanAdi", s(p, "UnvanAdi")));
        }
        JsonArray types = new JsonArray();
        objs(seed.getAsJsonArray("permissionTypes")).forEach(x -> types.add(o("Code", i(x, "Code"), "Description", s(x, "Description"), "Name", s(x, "Name"))));
        return o("ApprovableEmployeePermissionList", rows, "PermissionTypes", types);
    }

    private Object leaveProcess(Call c) {
        JsonObject u = c.user(), l = leave(i(c.param, "IzinKey"));
        leaveOwner(u, i(l, "KisiKey"));
        List<JsonObject> done = objs(a(l, "Onaylar"));
        List<Integer> chain = chain(l);
        JsonArray rows = new JsonArray();
        for (int n = 0; n < chain.size(); n++) {
            JsonObject amir = persons.get(chain.get(n)), x = n < done.size() ? done.get(n) : null;
            rows.add(o("AdiSoyadi", name(amir), "AmirIslemTarihi", x == null ? "" : s(x, "Tarih"),
                    "AmirOnayDurumu", x != null ? s(x, "Durum") : cancelled(l) ? "İşlem yapılmadı" : "Onay bekliyor", "AmirTipNo", n + 1, "AmirUnvan", s(amir, "UnvanAdi")));
        }
        return rows;
    }

    private Object leaveOperations(Call c) {
        JsonObject u = c.user();
        String op = s(c.param, "PermissionOperationType"), why = s(c.param, "DetailsOfTheReason");
        List<Integer> keys = ints(a(c.param, "IzinKeyList"));
        if (keys.isEmpty()) throw new Fail(400, "İzin seçiniz.");
        if (op.equals("Delete")) {
            for (int key : keys)
                if (i(leave(key), "KisiKey") != k(u) || !s(leave(key), "Durum").equals("Talep"))
                    throw new Fail(409, "Yalnızca onay süreci başlamamış kendi izin talepleriniz silinebilir.");
            keys.forEach(leaves::remove);
        } else if (op.equals("Rejection") || op.equals("SendBack")) {
            keys.forEach(key -> approvable(u, key));
            keys.forEach(key -> decide(leave(key), k(u), op.equals("Rejection") ? "Reddetti" : "Geri Gönderdi", why));
        } else throw new Fail(400, "Tanımsız işlem türü: " + op);
        return o("IzinKeyList", keys);
    }

    /** Annual and carried-over days left once the annual requests still awaiting approval are set aside, carried-over first. */
    int[] balance(JsonObject p) {
        int pending = leaves.values().stream().filter(x -> i(x, "KisiKey") == k(p) && i(x, "IzinTipNo") == 1 && nextApprover(x) != 0)
                .mapToInt(x -> i(x, "IzinSure")).sum(), carried = Math.min(pending, i(p, "DevredenYillikIzin"));
        return new int[]{i(p, "YillikIzin") - (pending - carried), i(p, "DevredenYillikIzin") - carried};
    }

    private Object remainingLeave(Call c) {
        JsonObject p = leaveOwner(c.user(), i(c.param, "KisiKey"));
        int[] left = balance(p);
        return o("PermissionTypes", seed.get("permissionTypes"), "RemainingPermissionInfo",
                o("AnnualPermission", o("YillikIzin", left[0], "DevredenYillikIzin", left[1])));
    }

    private Object ownLeaves(Call c) {
        JsonObject p = leaveOwner(c.user(), i(c.param, "KisiKey"));
        JsonArray rows = new JsonArray();
        leaves.values().stream().filter(l -> i(l, "KisiKey") == k(p) && start(l).getYear() == i(c.param, "Year"))
                .sorted(Comparator.comparing(Office::start).reversed()).forEach(l -> {
                    LocalDate today = LocalDate.now();
                    int use = cancelled(l) ? 4 : today.isBefore(start(l)) ? 1 : today.isAfter(end(l)) ? 3 : 2;
                    rows.add(o("AltIzinTuruAdi", subName(l), "BaslamaTarihi", s(l, "BaslamaTarihi"), "BitisTarihi", end(l).format(D),
                            "IzinDurumTipAdi", List.of("", "Kullanılacak", "Kullanımda", "Kullanıldı", "İptal").get(use), "IzinDurumTipNo", use,
                            "IzinKey", i(l, "IzinKey"), "IzinOnayDurumTipAdi", s(l, "Durum"), "IzinOnayDurumTipNo", APPROVAL.indexOf(s(l, "Durum")),
                            "IzinTipAdi", s(ptype(i(l, "IzinTipNo")), "Description"), "KisiKey", k(p)));
                });
        return rows;
    }

    private Object saveLeave(Call c) {
        JsonObject u = c.user(), p = c.param;
        JsonObject type = ptype(i(p, "IzinTipNo"));
        if (type == null) throw new Fail(400, "İzin türü seçiniz.");
        JsonObject sub = objs(a(type, "SubPermissionTypes")).stream().filter(x -> i(x, "AltIzinTuruKey") == i(p, "AltIzinTuru")).findFirst().orElse(null);
        if (sub == null && a(type, "SubPermissionTypes").size() > 0) throw new Fail(400, "Alt izin türü seçiniz.");
        LocalDateTime from = time(s(p, "BaslamaTarih"));
        if (from == null) throw new Fail(400, "Başlama tarihi giriniz.");
        if (i(p, "IzinSure") <= 0) throw new Fail(400, "İzin süresini giriniz.");
        if (s(p, "TelefonNo").isBlank()) throw new Fail(400, "Telefon numarası giriniz.");
        if (sub != null && b(sub, "ReportFileLoadRequired") && c.file == null) throw new Fail(400, "Bu izin türü için rapor dosyası yüklenmelidir.");
        int substitute = i(p, "YerineBakacakKisiKey");
        if (substitute != 0 && (substitute == k(u) || !persons.containsKey(substitute))) throw new Fail(400, "Yerine bakacak kişi geçersiz.");
        JsonObject l = o("IzinKey", ++lastKey, "KisiKey", k(u), "IzinTipNo", i(p, "IzinTipNo"), "AltIzinTuru", i(p, "AltIzinTuru"),
                "BaslamaTarihi", from.toLocalDate().format(D), "IzinSure", i(p, "IzinSure"), "YolIzni", i(p, "YolIzni"), "TelefonNo", s(p, "TelefonNo"),
                "Aciklama", s(p, "Aciklama"), "Adres", s(p, "Adres"), "UlkeKey", i(p, "UlkeKey"), "CografiKey", i(p, "CografiKey"),
                "YerineBakacakKisiKey", substitute, "Onaylar", new JsonArray(), "Durum", "Talep");
        for (JsonObject x : leaves.values())
            if (i(x, "KisiKey") == k(u) && !cancelled(x) && !start(x).isAfter(end(l)) && !end(x).isBefore(start(l)))
                throw new Fail(409, "Bu tarihlerde " + s(x, "BaslamaTarihi") + " başlangıçlı başka bir izniniz bulunmaktadır.");
        if (i(l, "IzinTipNo") == 1) {
            int[] b = balance(u);
            int left = b[0] + b[1];
            if (i(l, "IzinSure") > left) throw new Fail(409, "Yıllık izin bakiyeniz yetersiz (kullanılabilir: " + left + " gün).");
        }
        if (c.file != null) {
            String ext = String.valueOf(c.fileName).replaceAll(".*\\.", "").toLowerCase(Locale.ROOT);
            reportTypes.put(i(l, "IzinKey"), c.fileType != null && TYPES.containsValue(c.fileType) ? c.fileType : TYPES.getOrDefault(ext, "application/pdf"));
            reports.put(i(l, "IzinKey"), c.file);
        }
        leaves.put(i(l, "IzinKey"), l);
        if (chain(l).isEmpty()) approved(l);
        c.description = "İzin talebiniz alınmıştır. Talep numarası: " + i(l, "IzinKey");
        return o("IzinKey", i(l, "IzinKey"));
    }

    static String query(Call c) {
        String q = s(c.param, "Name").trim();
        if (q.isEmpty()) throw new Fail(400, "Aranacak adı giriniz.");
        return q;
    }

    private Object substitutes(Call c) {
        JsonObject u = c.user();
        String q = query(c);
        JsonArray rows = new JsonArray();
        persons.values().stream().filter(p -> k(p) != k(u) && has(name(p), q)).forEach(p -> rows.add(o("Adi", s(p, "Adi"), "AdiSoyadi", name(p),
                "KisiKey", k(p), "KullaniciAd", s(p, "Email").replaceAll("@.*", ""), "KullaniciAktifmi", p.has("Email"), "PersonelTipNo", 1,
                "Soyadi", s(p, "Soyadi"), "TcKimlikNo", s(p, "TcKimlikNo"), "UnvanAdi", s(p, "UnvanAdi"))));
        return rows;
    }

    private Object find(Call c, String table, String field) {
        c.user();
        String q = query(c);
        JsonArray rows = new JsonArray();
        objs(seed.getAsJsonArray(table)).stream().filter(x -> has(s(x, field), q)).forEach(rows::add);
        return rows;
    }

    private Object employees(Call c) {
        JsonObject u = c.user();
        if (!hasRole(u, "PersonelRaporAnaSayfa")) throw new Fail(401, "Personel rapor yetkiniz bulunmamaktadır.");
        String q = query(c);
        JsonArray rows = new JsonArray();
        persons.values().stream().filter(p -> has(name(p), q)).forEach(p -> rows.add(o("Aciklama", s(p, "UnvanAdi") + " - " + unitName(i(activeUnit(p), "BirimKey")),
                "AdiSoyadi", name(p), "AktifMi", true, "KisiKey", k(p), "UnvanKoduNo", i(p, "UnvanKoduNo"), "TelefonNo", s(p, "Telefon"))));
        return rows;
    }

    private Object report(Call c) {
        JsonObject u = c.user(), p = c.param;
        String type = s(p, "ContentReportType");
        if (type.equals("PermissionReport")) {
            JsonObject l = leave(i(p, "IzinKey"));
            leaveOwner(u, i(l, "KisiKey"));
            if (!reports.containsKey(i(l, "IzinKey"))) throw new Fail(404, "Rapor dosyası bulunamadı.");
            return file(reports.get(i(l, "IzinKey")), reportTypes.get(i(l, "IzinKey")));
        }
        if (!hasRole(u, "PersonelRaporAnaSayfa")) throw new Fail(403, "Personel rapor yetkiniz bulunmamaktadır.");
        JsonObject e = person(i(p, "KisiKey"));
        LocalDate since = LocalDate.parse(s(e, "Giris"), D);
        Period worked = Period.between(since, LocalDate.now());
        String unit = unitName(i(activeUnit(e), "BirimKey")), years = worked.getYears() + " yil " + worked.getMonths() + " ay " + worked.getDays() + " gun";
        switch (type) {
            case "SeniorityReport":
                return file(pdf("Kidem Raporu", name(e), s(e, "UnvanAdi"), "Goreve baslama: " + s(e, "Giris"), "Kidem: " + years), "application/pdf");
            case "BiographyReport":
                return file(pdf("Ozgecmis", name(e), "Unvan: " + s(e, "UnvanAdi"), "Birim: " + unit, "Goreve baslama: " + s(e, "Giris"), "Telefon: " + s(e, "Telefon")), "application/pdf");
            case "PlainBiographyReport":
                return file(pdf("Ozgecmis", name(e), s(e, "UnvanAdi"), unit), "application/pdf");
            case "KaymakamAdayiTanitimKartiReport":
                if (i(e, "UnvanKoduNo") != 422500) throw new Fail(404, "Kisi kaymakam adayi degildir.");
                return file(pdf("Kaymakam Adayi Tanitim Karti", name(e), unit, "Hizmet suresi: " + years), "application/pdf");
            default:
                throw new Fail(400, "Tanimsiz rapor turu: " + type);
        }
    }
}

/*
 * Stand-in for the taxi app's server and for the outside map/directions services it calls.
 * Not the real thing: it runs on this machine only, for trying the app and for its tests.
 *
 *   HTTP  :80  /mc/<page>.php, /mc/cu/<page>.php  the app server (DataService.post), form-encoded POST
 *              /mc/pi/<code>.<ext>, /mc/pi/profile.png  driver pictures (plain coloured squares)
 *              /mc/pay/start.php                 the billing page: always ends unpaid at endpayment
 *              /mc/rules.html                    the rules page that About's link opens
 *              /maps/api/directions/json         Google directions stand-in
 *              /stub/state                       what the stand-in has stored, as JSON (for tests)
 *              /stub/reset                       forgets it all and reads the data files again (for tests)
 *   HTTPS :443 /reverse, /search/v2/autocomplete, /routes/route/v1/driving/...  map.ir stand-in
 *              /<z>/<x>/<y>.png                  map tiles (tile.openstreetmap.org stand-in)
 *
 * JDK 17 only, no build: java stubs/Server.java [stubs dir]   (stubs/start.sh does this)
 * Reads server-data.txt and gazetteer.tsv beside it; keeps its state in memory; the SMS it would
 * send go to run/outbox.txt as "<mobile>\tcode\t<code>" or "<mobile>\tpassword\t<password>".
 */
import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

/**
 * Serves the taxi app's server pages, driver pictures, a billing page, and map, directions and
 * tile answers, all from one handler. Its state lives in memory and is loaded from server-data.txt
 * and gazetteer.tsv. Each request's query string and form body are merged into one map and routed
 * while holding a lock on the class, so the static maps and id counters change one request at a
 * time. A service moves forward only when the app polls: svr3check assigns the nearest free driver
 * of the asked car type, and each pos call moves that driver along a straight line. /stub/reset
 * clears everything, reloads the data files and restarts the ids at 1001 and 5001.
 */
public class Server {
    static Path dir, run;
    static final Map<String, String> set = new LinkedHashMap<>();
    static final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    static final List<Map<String, String>> places = new ArrayList<>();
    static final Random rnd = new SecureRandom();

    // ---- state ----
    static class Account {
        int id; String mobile, pass, name, code = "", token = "", forgotDay = "";
        boolean verified; int fails, forgotCount; long lastFail; double balance;
        final List<Map<String, Object>> pays = new ArrayList<>();
    }
    static class Svc {
        int id, user, status, polls; boolean reserve; Map<String, String> q, driver;
        double startLat, startLng, paid; String date, time, star, starDes;
    }
    static final Map<String, Account> byMobile = new HashMap<>();
    static final Map<Integer, Account> byId = new HashMap<>();
    static final Map<Integer, Svc> svcs = new LinkedHashMap<>();
    static final List<Map<String, Object>> supports = new ArrayList<>();
    static int nextAccount = 1001, nextSvc = 5001;

    record Reply(int code, String type, byte[] body, String location) {}
    record Raw(String s) {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        dir = Paths.get(args.length > 0 ? args[0] : "stubs").toAbsolutePath();
        run = dir.resolve("run");
        Files.createDirectories(run);
        Files.deleteIfExists(run.resolve("outbox.txt")); // codes of an earlier run are void here
        load();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        http.createContext("/", Server::handle);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl(run.resolve("keystore.jks"))));
        https.createContext("/", Server::handle);
        https.start();
        System.out.println("stand-in listening on :80 and :443, data from " + dir);
    }

    static SSLContext ssl(Path keystore) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    // ---- data files ----
    static void load() throws IOException {
        String section = "";
        List<String> cols = null;
        for (String line : Files.readAllLines(dir.resolve("server-data.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("[")) { section = line.substring(1, line.indexOf(']')); cols = null; continue; }
            if (section.equals("settings")) {
                int eq = line.indexOf('=');
                set.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            } else if (cols == null) {
                cols = List.of(line.split("\t"));
                tables.put(section, new ArrayList<>());
            } else {
                String[] v = line.split("\t", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < cols.size(); i++) row.put(cols.get(i), i < v.length ? v[i].trim() : "");
                tables.get(section).add(row);
            }
        }
        for (Map<String, String> r : table("accounts")) {
            Account a = newAccount(r.get("mobile"));
            a.pass = r.get("password"); a.name = r.get("name"); a.verified = true;
            a.balance = num(r.get("balance"), 0);
        }
        for (String line : Files.readAllLines(dir.resolve("gazetteer.tsv"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] v = line.split("\t");
            places.add(Map.of("name", v[0].trim(), "lat", v[1].trim(), "lng", v[2].trim()));
        }
    }

    static List<Map<String, String>> table(String name) { return tables.getOrDefault(name, List.of()); }
    static String s(String key) { return set.getOrDefault(key, ""); }

    // ---- HTTP plumbing ----
    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new LinkedHashMap<>();
        try {
            form(ex.getRequestURI().getRawQuery(), q);
            form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
            synchronized (Server.class) { r = route(path, q); }
        } catch (Exception e) {
            e.printStackTrace();
            r = text(500, "");
        }
        String shown = r.type.startsWith("image") ? r.body.length + " bytes" : new String(r.body, StandardCharsets.UTF_8);
        System.out.println(LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + ex.getRequestMethod()
                + " " + path + " " + q + " -> " + r.code + " " + (shown.length() > 300 ? shown.substring(0, 300) + "..." : shown));
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
    }

    static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(dec(k), dec(v));
        }
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (Exception e) { return s; }
    }

    static Reply text(int code, String body) { return new Reply(code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), null); }
    static Reply text(String body) { return text(200, body); }
    static Reply json(Object o) { return new Reply(200, "application/json; charset=utf-8", json(o, new StringBuilder()).toString().getBytes(StandardCharsets.UTF_8), null); }
    static Reply html(String body) { return new Reply(200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), null); }

    static Reply route(String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/mc/pi/")) return picture(path.substring(7));
        if (path.equals("/mc/pay/start.php")) return payStart(q);
        if (path.equals("/mc/pay/endpayment.php"))
            return html("<html><head><title>endpayment</title></head><body><h3>endpayment</h3>"
                    + "<p>The payment was not made: nothing was charged. Reference " + q.getOrDefault("ref", "-") + ".</p></body></html>");
        if (path.equals("/mc/rules.html"))
            return html("<html><head><title>Rules</title></head><body><h3>Rules</h3><ul>"
                    + "<li>A new password is sent by SMS at most " + s("forgotPerDay") + " times a day.</li>"
                    + "<li>After " + s("loginFailLimit") + " wrong passwords, logging in waits two hours.</li></ul></body></html>");
        if (path.matches("/mc/(cu/)?[a-z_0-9]+\\.php")) return page(path.replaceAll("^/mc/(cu/)?|\\.php$", ""), q);
        if (path.equals("/maps/api/directions/json")) return directions(q);
        if (path.equals("/reverse")) return reverse(q);
        if (path.equals("/search/v2/autocomplete")) return autocomplete(q);
        if (path.startsWith("/routes/route/v1/driving/")) return mapRoute(path.substring(25));
        if (path.matches("/[0-9]+/[0-9]+/[0-9]+\\.png")) return tile();
        if (path.equals("/stub/state")) return state();
        if (path.equals("/stub/reset")) { reset(); return text("true"); }
        return text(404, "");
    }

    /** Back to the data files alone: each test starts on the same server. */
    static void reset() throws IOException {
        byMobile.clear(); byId.clear(); svcs.clear(); supports.clear();
        set.clear(); tables.clear(); places.clear();
        nextAccount = 1001; nextSvc = 5001;
        load();
    }

    // ---- the app server's pages ----
    static Reply page(String page, Map<String, String> q) {
        String m = mobile(q.getOrDefault("m", ""));
        Account a = page.matches("reg|verify|sendverify|login|forgot") ? byMobile.get(m) : byId.get((int) num(q.get("id"), -1));
        Svc sv = svcs.get((int) num(q.getOrDefault("svr", q.get("svrid")), -1));
        if (sv != null && a != null && sv.user != a.id) sv = null;
        switch (page) {
            case "reg":
                if (a != null && a.verified) return json(obj("res", -1));
                if (a == null) a = newAccount(m);
                a.pass = q.getOrDefault("p", ""); a.name = q.getOrDefault("name", "");
                newCode(a);
                return json(obj("res", 1, "reged", false));
            case "verify":
                if (a == null) return json(obj("res", -1));
                if (a.code.isEmpty() || !a.code.equals(q.getOrDefault("name", "").trim())) return json(obj("res", -3));
                a.verified = true; a.code = "";
                return json(loginReply(a));
            case "sendverify":
                if (a == null) return text("nothing");
                newCode(a);
                return text("true");
            case "login": {
                if (a == null) return json(obj("res", -1));
                long now = System.currentTimeMillis();
                if (a.fails >= num(s("loginFailLimit"), 5) && now - a.lastFail < 2 * 3600_000L) return json(obj("res", -3));
                if (!a.pass.equals(q.getOrDefault("p", ""))) { a.fails++; a.lastFail = now; return json(obj("res", -1)); }
                a.fails = 0;
                if (!a.verified) return json(obj("res", -2));
                return json(loginReply(a));
            }
            case "forgot": {
                if (a == null) return text("nothing");
                String today = LocalDate.now().toString();
                if (!today.equals(a.forgotDay)) { a.forgotDay = today; a.forgotCount = 0; }
                if (a.forgotCount >= num(s("forgotPerDay"), 3)) return text("more");
                a.forgotCount++; a.fails = 0;
                a.pass = digits(6);
                sms(a.mobile, "password", a.pass);
                return json(obj("res", 1));
            }
        }
        if (a == null) return page.matches("near|svr2|svr3|svr3check|pos|mudebt|payreport|report|report_msg") ? json(obj("res", 0)) : text("false");
        switch (page) {
            case "near": {
                List<Object> list = new ArrayList<>();
                for (Map<String, String> d : freeDrivers(q.get("t"), num(q.get("x"), 0), num(q.get("y"), 0)))
                    list.add(obj("lat", num(d.get("lat"), 0), "lng", num(d.get("lng"), 0)));
                return json(obj("res", 1, "drivers", list));
            }
            case "token":
                a.token = q.getOrDefault("t", "");
                return text("true");
            case "svr2": {
                Svc n = newSvc(a, q, true);
                return json(obj("res", 1, "id", n.id));
            }
            case "svr3": {
                if (Arrays.asList(s("blocked").split(",")).contains(a.mobile)) return json(obj("res", -3));
                for (Svc o : svcs.values())
                    if (o.user == a.id && !o.reserve && o.status < 3) {
                        if (o.driver != null) return json(obj("res", -4, "id", o.id, "driver", driverJson(o.driver)));
                        o.status = 6; // an earlier request still waiting: the new one replaces it
                    }
                return json(obj("res", 1, "id", newSvc(a, q, false).id));
            }
            case "svr3check":
                if (sv == null || sv.reserve) return json(obj("res", 0));
                if (sv.status == 0) {
                    List<Map<String, String>> free = freeDrivers(sv.q.get("t"), num(sv.q.get("fromlat"), 0), num(sv.q.get("fromlng"), 0));
                    if (!free.isEmpty()) {
                        sv.driver = free.get(0); sv.status = 1;
                        sv.startLat = num(sv.driver.get("lat"), 0); sv.startLng = num(sv.driver.get("lng"), 0);
                    }
                }
                if (sv.driver != null && sv.status < 3) return json(obj("res", 1, "id", sv.id, "driver", driverJson(sv.driver)));
                return json(obj("res", 0));
            case "cancel":
                if (sv == null || sv.status >= 3) return text("nosvr");
                sv.status = 4;
                return text("true");
            case "pos":
                return json(pos(sv));
            case "mudebt": {
                Map<String, Object> r = obj("res", 1, "b", a.balance, "pay", sv != null && sv.paid > 0 ? sv.paid : null);
                if (sv != null && !s("offcode").isEmpty() && s("offcode").equals(sv.q.get("offcode"))) {
                    r.put("offvalue", lit(s("offvalue")));
                    r.put("offisstatic", lit(s("offisstatic")));
                }
                return json(r);
            }
            case "setpay": {
                double v = num(q.get("v"), 0);
                if (sv == null || v <= 0) return text("false");
                if (v > a.balance) return text("nocreadit");
                a.balance -= v; sv.paid += v;
                a.pays.add(0, payment(-v, 1, "svr " + sv.id));
                return text("true");
            }
            case "star":
                if (sv == null) return text("false");
                sv.star = q.getOrDefault("star", ""); sv.starDes = q.getOrDefault("des", "");
                return text("true");
            case "support":
                supports.add(obj("user", a.id, "item", q.getOrDefault("item", ""), "svr", q.getOrDefault("svr", ""), "des", q.getOrDefault("des", ""), "date", now("yyyy/MM/dd HH:mm")));
                return text("true");
            case "payreport": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> p : a.pays)
                    if (!"1".equals(q.get("s")) || Integer.valueOf(1).equals(p.get("Status"))) list.add(p);
                return json(list.isEmpty() ? obj("res", -1, "b", a.balance) : obj("res", 1, "b", a.balance, "r", list));
            }
            case "report": {
                List<Object> list = new ArrayList<>();
                for (Svc o : svcs.values()) if (o.user == a.id) list.add(0, reportRow(o));
                return json(list.isEmpty() ? obj("res", -1) : obj("res", 1, "r", list));
            }
            case "report_msg": {
                List<Object> list = new ArrayList<>();
                for (Map<String, String> r : table("messages")) list.add(row(r));
                return json(obj("res", 1, "r", list));
            }
        }
        return text(404, "");
    }

    static Map<String, Object> loginReply(Account a) {
        Map<String, Object> r = obj("res", 1, "id", a.id, "Mobile", a.mobile, "Name", a.name);
        for (String k : List.of("payurl", "payDef", "isrial", "curency", "payinternal", "support", "directcalc", "directpay",
                "roundto500", "hurryInc", "dest2IsNew", "roundcnt", "showroute", "lyoff", "points", "pointprices", "version"))
            if (!s(k).isEmpty()) r.put(k, lit(s(k)));
        if (!s("ip1").isEmpty()) { r.put("ip1", s("ip1")); r.put("ip2", s("ip2")); }
        for (Svc o : svcs.values())
            if (o.user == a.id && !o.reserve && o.driver != null && o.status < 3) r.put("svr", openSvr(o));
        List<Object> min = new ArrayList<>(), types = new ArrayList<>();
        for (Map<String, String> row : table("stops")) min.add(row(row));
        for (Map<String, String> row : table("cartypes")) types.add(row(row));
        r.put("min", min);
        r.put("carTyp", types);
        r.put("zone", obj("lat1", lit(s("zone.lat1")), "lat2", lit(s("zone.lat2")), "lng1", lit(s("zone.lng1")), "lng2", lit(s("zone.lng2"))));
        for (String k : List.of("msgstart", "msgfrombase")) if (!s(k).isEmpty()) r.put(k, s(k));
        return r;
    }

    static Map<String, Object> openSvr(Svc o) {
        Map<String, String> d = o.driver;
        Map<String, Object> r = obj("ID", o.id, "Fromlat", num(o.q.get("fromlat"), 0), "Fromlng", num(o.q.get("fromlng"), 0),
                "FromAddress", o.q.getOrDefault("fromAddress", ""), "Tolat", num(o.q.get("tolat"), 0), "Tolng", num(o.q.get("tolng"), 0),
                "ToAddress", o.q.getOrDefault("toAddress", ""), "To2lat", num(o.q.get("to2lat"), 0), "To2lng", num(o.q.get("to2lng"), 0),
                "To2Address", o.q.getOrDefault("to2Address", ""), "BPrice", num(o.q.get("price"), 0), "SPrice", 0,
                "DriverID", lit(d.get("id")), "Willback", (int) num(o.q.get("willback"), 0));
        r.putAll(obj("drivername", d.get("name"), "drivercode", lit(d.get("code")), "driverajancid", lit(d.get("agencyid")),
                "driverajancip", d.get("agencyip"), "AjancName", d.get("agency"), "Phone", d.get("agencyphone"),
                "drivermobile", d.get("mobile"), "Pic", d.get("pic"), "drivercar", d.get("car"), "drivercolor", d.get("color"),
                "driverpelak", d.get("plate")));
        return r;
    }

    static Map<String, Object> driverJson(Map<String, String> d) {
        return obj("ID", lit(d.get("id")), "AjancID", lit(d.get("agencyid")), "Code", lit(d.get("code")), "CarTyp", d.get("car"),
                "CarColor", d.get("color"), "Pelak", d.get("plate"), "Name", d.get("name"), "Pic", d.get("pic"),
                "AjancName", d.get("agency"), "Phone", d.get("agencyphone"), "Mobile", d.get("mobile"), "IP", d.get("agencyip"));
    }

    /** Each poll moves the driver posSteps steps to the pickup (status 2 there), posSteps more to the end (status 5). */
    static Map<String, Object> pos(Svc sv) {
        if (sv == null) return obj("res", 10);
        if (sv.status >= 3) return obj("res", 1, "status", sv.status, "price", sv.status == 5 ? num(sv.q.get("price"), 0) : 0);
        if (sv.driver == null) return obj("res", 0);
        int n = (int) Math.max(1, num(s("posSteps"), 2));
        double fLat = num(sv.q.get("fromlat"), 0), fLng = num(sv.q.get("fromlng"), 0);
        double[] to = dest(sv);
        int k = ++sv.polls;
        double lat, lng;
        if (k <= n) {
            lat = sv.startLat + (fLat - sv.startLat) * k / n; lng = sv.startLng + (fLng - sv.startLng) * k / n;
            sv.status = k == n ? 2 : 1;
        } else if (k < 2 * n) {
            lat = fLat + (to[0] - fLat) * (k - n) / n; lng = fLng + (to[1] - fLng) * (k - n) / n;
        } else {
            sv.status = 5;
            sv.driver.put("lat", String.valueOf(to[0])); sv.driver.put("lng", String.valueOf(to[1]));
            return obj("res", 1, "status", 5, "price", num(sv.q.get("price"), 0), "lat", to[0], "lng", to[1]);
        }
        return obj("res", 1, "status", sv.status, "lat", lat, "lng", lng);
    }

    /** Where the trip ends: the second destination, else the destination, else (no destination) the pickup. */
    static double[] dest(Svc sv) {
        for (String p : List.of("to2", "to"))
            if (num(sv.q.get(p + "lat"), 0) != 0) return new double[]{num(sv.q.get(p + "lat"), 0), num(sv.q.get(p + "lng"), 0)};
        return new double[]{num(sv.q.get("fromlat"), 0), num(sv.q.get("fromlng"), 0)};
    }

    static Map<String, Object> reportRow(Svc o) {
        Map<String, String> d = o.driver;
        double km = 0;
        double[] to = dest(o);
        double fLat = num(o.q.get("fromlat"), 0), fLng = num(o.q.get("fromlng"), 0);
        if (num(o.q.get("to2lat"), 0) != 0)
            km = road(fLat, fLng, num(o.q.get("tolat"), 0), num(o.q.get("tolng"), 0)) + road(num(o.q.get("tolat"), 0), num(o.q.get("tolng"), 0), to[0], to[1]);
        else km = road(fLat, fLng, to[0], to[1]);
        String des = o.q.getOrDefault("value", "");
        if (o.reserve) des = (o.q.getOrDefault("dt", "") + " " + o.q.getOrDefault("time", "") + " " + des).trim();
        String toAddress = o.q.getOrDefault("toAddress", "");
        return obj("ID", o.id, "dname", d == null ? "-" : d.get("name"), "Name", d == null ? null : d.get("name"),
                "Code", d == null ? null : lit(d.get("code")), "DriverCode", d == null ? null : lit(d.get("code")),
                "FromAddress", o.q.getOrDefault("fromAddress", ""), "ToAddress", toAddress.isEmpty() ? null : toAddress,
                "Fromlat", fLat, "Fromlng", fLng, "Tolat", num(o.q.get("tolat"), 0), "Tolng", num(o.q.get("tolng"), 0),
                "To2lat", num(o.q.get("to2lat"), 0), "To2lng", num(o.q.get("to2lng"), 0), "Status", o.status,
                "KM", o.status == 5 ? Math.round(km / 100) / 10.0 : null,
                "MinReal", o.status == 5 ? Math.round(km / 1000 / 30 * 60) : null,
                "FinalPrice", num(o.q.get("price"), 0), "Date", o.date, "Time", o.time, "Des", des);
    }

    static List<Map<String, String>> freeDrivers(String type, double lat, double lng) {
        List<Map<String, String>> r = new ArrayList<>();
        for (Map<String, String> d : table("drivers")) {
            boolean busy = false;
            for (Svc o : svcs.values()) busy |= o.driver == d && o.status < 3;
            if (!busy && d.get("cartype").equals(type)
                    && dist(lat, lng, num(d.get("lat"), 0), num(d.get("lng"), 0)) <= num(s("reachMeters"), 5000)) r.add(d);
        }
        r.sort(Comparator.comparingDouble(d -> dist(lat, lng, num(d.get("lat"), 0), num(d.get("lng"), 0))));
        return r;
    }

    static Account newAccount(String m) {
        Account a = new Account();
        a.id = nextAccount++; a.mobile = m; a.balance = num(s("startBalance"), 0);
        byMobile.put(m, a); byId.put(a.id, a);
        return a;
    }

    static Svc newSvc(Account a, Map<String, String> q, boolean reserve) {
        Svc n = new Svc();
        n.id = nextSvc++; n.user = a.id; n.reserve = reserve; n.q = new LinkedHashMap<>(q);
        n.q.remove("pp");
        n.date = now("yyyy/MM/dd"); n.time = now("HH:mm");
        svcs.put(n.id, n);
        return n;
    }

    static Map<String, Object> payment(double value, int status, String ref) {
        return obj("Value", value, "Status", status, "Date", now("yyyy/MM/dd"), "Time", now("HH:mm"), "ref", ref);
    }

    static void newCode(Account a) { a.code = digits(6); sms(a.mobile, "code", a.code); }

    static void sms(String mobile, String kind, String value) {
        try {
            Files.writeString(run.resolve("outbox.txt"), mobile + "\t" + kind + "\t" + value + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    static String digits(int n) {
        StringBuilder b = new StringBuilder().append(1 + rnd.nextInt(9));
        while (b.length() < n) b.append(rnd.nextInt(10));
        return b.toString();
    }

    static String mobile(String m) {
        m = m.replaceAll("[^0-9]", "");
        if (m.startsWith("98") && m.length() == 12) m = m.substring(2);
        return m.startsWith("0") ? m.substring(1) : m;
    }

    // ---- pictures and the pay page ----
    static final Map<String, byte[]> pngs = new HashMap<>();

    static Reply picture(String name) throws IOException {
        String code = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        Color c = null;
        if (name.equals("profile.png")) c = Color.GRAY;
        else for (Map<String, String> d : table("drivers"))
            if (d.get("code").equals(code)) c = Color.getHSBColor((Math.abs(code.hashCode()) % 12) / 12f, 0.6f, 0.85f);
        if (c == null) return text(404, "");
        byte[] png = pngs.get(name.equals("profile.png") ? name : code);
        if (png == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
            pngs.put(name.equals("profile.png") ? name : code, png);
        }
        return new Reply(200, "image/png", png, null);
    }

    /** The billing service stand-in: records the tried payment as failed and ends at endpayment, unpaid. */
    static Reply payStart(Map<String, String> q) {
        Account a = byId.get((int) num(q.get("id"), -1));
        int ref = 700000 + rnd.nextInt(100000);
        if (a != null) a.pays.add(0, payment(num(q.get("p"), 0), 0, null));
        return new Reply(302, "text/html; charset=utf-8", new byte[0], "/mc/pay/endpayment.php?res=0&ref=" + ref);
    }

    // ---- map and directions stand-ins ----
    /** The map tile server stand-in (tile.openstreetmap.org): every tile a plain light square. */
    static Reply tile() throws IOException {
        if (!pngs.containsKey("tile")) {
            BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 256; x++) for (int y = 0; y < 256; y++) img.setRGB(x, y, 0xEEEEE4);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            pngs.put("tile", out.toByteArray());
        }
        return new Reply(200, "image/png", pngs.get("tile"), null);
    }

    /**
     * Unlike the Google Directions service, origin and destination must each be a "lat,lng" pair
     * here. Address or place text gives INVALID_REQUEST, any key argument is ignored, and the
     * distance is the straight line times 1.3 rather than a route over real roads.
     */
    static Reply directions(Map<String, String> q) {
        String[] o = q.getOrDefault("origin", "").split(","), d = q.getOrDefault("destination", "").split(",");
        if (o.length != 2 || d.length != 2) return json(obj("routes", List.of(), "status", "INVALID_REQUEST"));
        double m = road(num(o[0], 0), num(o[1], 0), num(d[0], 0), num(d[1], 0));
        // Each leg carries only distance.value in metres and duration.value in seconds. The real
        // Directions response also gives text forms of both, plus steps, polylines and addresses;
        // none of these are sent here.
        Map<String, Object> leg = obj("distance", obj("value", Math.round(m)), "duration", obj("value", Math.round(seconds(m))));
        return json(obj("routes", List.of(obj("legs", List.of(leg))), "status", "OK"));
    }

    /**
     * Unlike a real routing service, which follows the road network, this draws six maneuver
     * points evenly spaced on the straight line between the two points. Distance and duration come
     * from road() and seconds(), so points 1000 m apart give 1300 m and 156 s. Anything other than
     * exactly two lng,lat pairs gives 400.
     */
    static Reply mapRoute(String coords) {
        String[] p = coords.split("[;,]");
        if (p.length != 4) return text(400, "");
        double lng1 = num(p[0], 0), lat1 = num(p[1], 0), lng2 = num(p[2], 0), lat2 = num(p[3], 0);
        List<Object> steps = new ArrayList<>();
        for (int i = 0; i <= 5; i++)
            steps.add(obj("maneuver", obj("location", List.of(lng1 + (lng2 - lng1) * i / 5, lat1 + (lat2 - lat1) * i / 5))));
        double m = road(lat1, lng1, lat2, lng2);
        return json(obj("code", "Ok", "routes", List.of(obj("distance", Math.round(m), "duration", Math.round(seconds(m)), "legs", List.of(obj("steps", steps))))));
    }

    /**
     * A real reverse geocoder looks up the address at the given point. Here postal_address is only
     * the name of the nearest gazetteer place, however far away it is, and is "" when the
     * gazetteer is empty.
     */
    static Reply reverse(Map<String, String> q) {
        double lat = num(q.get("lat"), 0), lng = num(q.get("lon"), 0);
        Map<String, String> best = null;
        for (Map<String, String> p : places)
            if (best == null || dist(lat, lng, num(p.get("lat"), 0), num(p.get("lng"), 0)) < dist(lat, lng, num(best.get("lat"), 0), num(best.get("lng"), 0)))
                best = p;
        return json(obj("postal_address", best == null ? "" : best.get("name")));
    }

    static Reply autocomplete(Map<String, String> q) {
        String text = q.getOrDefault("text", "").trim().toLowerCase();
        List<Object> list = new ArrayList<>();
        for (Map<String, String> p : places)
            if (!text.isEmpty() && p.get("name").toLowerCase().contains(text))
                list.add(obj("address", p.get("name"), "geom", obj("type", "Point", "coordinates", List.of(num(p.get("lng"), 0), num(p.get("lat"), 0)))));
        return json(obj("value", list));
    }

    static double dist(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Road distance in metres: the straight line times 1.3. */
    static double road(double lat1, double lng1, double lat2, double lng2) { return dist(lat1, lng1, lat2, lng2) * 1.3; }

    /** Driving time at 30 km/h. */
    static double seconds(double metres) { return metres / (30 / 3.6); }

    // ---- what the stand-in holds, for tests ----
    static Reply state() {
        List<Object> accounts = new ArrayList<>(), services = new ArrayList<>();
        for (Account a : byId.values())
            accounts.add(obj("id", a.id, "mobile", a.mobile, "name", a.name, "verified", a.verified, "fails", a.fails,
                    "balance", a.balance, "token", a.token, "payments", a.pays));
        for (Svc o : svcs.values())
            services.add(obj("id", o.id, "user", o.user, "reserve", o.reserve, "status", o.status, "polls", o.polls,
                    "driver", o.driver == null ? null : lit(o.driver.get("id")), "paid", o.paid, "star", o.star, "starDes", o.starDes, "sent", o.q));
        return json(obj("accounts", accounts, "services", services, "support", supports));
    }

    // ---- tiny JSON writer ----
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A data-file row as a JSON object: empty cells left out, numbers and booleans unquoted. */
    static Map<String, Object> row(Map<String, String> r) {
        Map<String, Object> m = new LinkedHashMap<>();
        r.forEach((k, v) -> { if (!v.isEmpty()) m.put(k, lit(v)); });
        return m;
    }

    static Object lit(String v) {
        return v != null && v.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?|true|false") ? new Raw(v) : v;
    }

    static double num(String v, double def) {
        try { return Double.parseDouble(v.trim()); } catch (Exception e) { return def; }
    }

    static String now(String pattern) { return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern)); }

    static StringBuilder json(Object o, StringBuilder b) {
        if (o == null) b.append("null");
        else if (o instanceof Raw r) b.append(r.s);
        else if (o instanceof Double d) b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf(d.longValue()) : d.toString());
        else if (o instanceof Number || o instanceof Boolean) b.append(o);
        else if (o instanceof Map<?, ?> m) {
            String sep = "{";
            for (Map.Entry<?, ?> e : m.entrySet()) { b.append(sep); json(e.getKey(), b).append(':'); json(e.getValue(), b); sep = ","; }
            b.append(m.isEmpty() ? "{}" : "}");
        } else if (o instanceof Collection<?> c) {
            String sep = "[";
            for (Object v : c) { b.append(sep); json(v, b); sep = ","; }
            b.append(c.isEmpty() ? "[]" : "]");
        } else {
            b.append('"');
            for (char ch : o.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') b.append('\\').append(ch);
                else if (ch < 0x20 || ch > 0x7e) b.append(String.format("\\u%04x", (int) ch));
                else b.append(ch);
            }
            b.append('"');
        }
        return b;
    }
}

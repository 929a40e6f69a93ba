/*
 * Host side, not the app: a small replacement of the maker's cloud server (which can't be had). One program on
 * loopback, HTTP and HTTPS (a self-signed certificate made by the JDK's keytool at start, trusted by this JVM),
 * serving only the endpoints that the app's code calls, storing what it is sent and answering from what it stores.
 */
package com.melridor.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class CloudServer {

    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String PASSWORD = "changeit";

    private final File dir;
    private HttpServer http;
    private HttpsServer https;

    // Storage (guarded by this).
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<Integer, Account> accounts = new HashMap<>();
    private final Map<String, Integer> socialLinks = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<Integer, Activity> activities = new LinkedHashMap<>();
    private final Map<String, JsonObject> firmware = new HashMap<>();
    private final Map<String, JsonObject> appReleases = new HashMap<>();
    private final Map<String, List<String>> qqSteps = new HashMap<>();
    private final List<JsonElement> anonymousTraceLogs = new ArrayList<>();
    private int nextGid = 100001;
    private int nextActivityId = 1;
    private int nextCommentId = 1;

    static final class Account {
        int gid;
        String email;
        String password;
        boolean validated;
        JsonObject profile;                       // the last profile PUT
        final Map<String, JsonObject> devices = new LinkedHashMap<>();   // by MAC address
        final Map<String, Map<String, JsonObject>> series = new HashMap<>();
        final List<JsonObject> socialNetworks = new ArrayList<>();
        final List<JsonElement> traceLogs = new ArrayList<>();
        final List<Integer> deletedActivities = new ArrayList<>();
    }

    static final class Activity {
        int id;
        int owner;
        String hash;                              // of an imported file
        JsonObject data;
        final List<JsonObject> comments = new ArrayList<>();
        JsonArray broadcast = new JsonArray();
    }

    private CloudServer(File dir) {
        this.dir = dir;
    }

    /** Starts on free loopback ports, with its files in a new temporary folder. */
    public static CloudServer start() throws Exception {
        return start(0, 0, Files.createTempDirectory("cloud-server").toFile());
    }

    public static CloudServer start(int httpPort, int httpsPort, File dir) throws Exception {
        CloudServer server = new CloudServer(dir);
        dir.mkdirs();
        SSLContext ssl = server.makeSslContext();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        server.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        server.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] {server.http, server.https}) {
            s.createContext("/", server::exchange);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        // The runs trust this server's certificate.
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return server;
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String httpsUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** Ends every login session, as the server does when they time out; the next request gets a 401. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** Makes an account that has confirmed its e-mail (what the start and tests sign in with). */
    public synchronized int addAccount(String email, String password) {
        Account a = newAccount(email, password);
        a.validated = true;
        return a.gid;
    }

    /** Publishes a firmware release; key is the path the app asks under: "gw/002", "spovanPilot", "goWatch790". */
    public synchronized void publishFirmware(String key, String number, String url, String changeLog) {
        JsonObject o = new JsonObject();
        o.addProperty("number", number);
        o.addProperty("url", url);
        o.addProperty("changeLog", changeLog);
        firmware.put(key, o);
    }

    /** Publishes a build of an app (what the watch app's update check asks for under apps/latest/<package>). */
    public synchronized void publishApp(String packageName, int version, String installUrl) {
        JsonObject o = new JsonObject();
        o.addProperty("version", version);
        o.addProperty("install_url", installUrl);
        appReleases.put(packageName, o);
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        CloudServer server = start(httpPort, httpsPort, Files.createTempDirectory("cloud-server").toFile());
        for (int i = 2; i < args.length; i++) {
            String[] user = args[i].split(":", 2);
            if (user.length == 2) server.addAccount(user[0], user[1]);
        }
        System.out.println("Cloud server: " + server.httpUrl() + " and " + server.httpsUrl() + " (Ctrl-C ends it)");
    }

    // ---- certificate ----

    private SSLContext makeSslContext() throws Exception {
        File store = new File(dir, "server.p12");
        if (!store.exists()) {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "365",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
        return ctx;
    }

    // ---- HTTP plumbing ----

    static final class Request {
        String method;
        String[] path;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        String contentType;
        Account account;                          // from the session cookie, or null
    }

    static final class Reply {
        int status;
        byte[] body;
        String contentType = "application/json; charset=utf-8";
        String cookie;

        Reply(int status, String body) {
            this.status = status;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body.toString());
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return new Reply(status, o.toString());
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod();
            String raw = ex.getRequestURI().getRawPath().replaceFirst("^/", "");
            r.path = raw.split("/", -1);
            for (int i = 0; i < r.path.length; i++) r.path[i] = URLDecoder.decode(r.path[i], "UTF-8");
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) parseForm(q, r.query);
            r.body = ex.getRequestBody().readAllBytes();
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            Matcher m = Pattern.compile("sid=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
            synchronized (this) {
                if (m.find() && sessions.containsKey(m.group(1))) r.account = accounts.get(sessions.get(m.group(1)));
                reply = route(r);
            }
        } catch (Exception e) {
            reply = error(500, e.toString());
        }
        if (reply.cookie != null) ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Path matching: "*" matches one segment. */
    private static boolean is(Request r, String method, String pattern) {
        String[] p = pattern.split("/", -1);
        if (!r.method.equals(method) || p.length != r.path.length) return false;
        for (int i = 0; i < p.length; i++) {
            if (!p[i].equals("*") && !p[i].equals(r.path[i])) return false;
        }
        return true;
    }

    private static JsonObject json(Request r) {
        return JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ---- routes ----

    private Reply route(Request r) throws Exception {
        if (is(r, "POST", "v20160311/aaa/register")) return register(json(r));
        if (is(r, "POST", "v20160311/aaa/login")) return login(json(r));
        if (is(r, "POST", "v20151123/aaa/loginViaSocialNetwork")) return socialLogin(r, json(r));
        if (is(r, "GET", "sns/oauth2/access_token")) return wechatToken(r);
        if (is(r, "GET", "app/get/res/*")) return resource(r.path[3]);
        if (is(r, "POST", "v3/health/report_steps")) return qqReportSteps(r);
        if (is(r, "GET", "apps/latest/*")) {
            JsonObject release = appReleases.get(r.path[2]);
            return release == null ? error(404, "No release of " + r.path[2]) : ok(release.deepCopy());
        }
        if (r.path.length > 0 && r.path[0].equals("gw") || is(r, "GET", "spovanPilot/version") || is(r, "GET", "goWatch790/version")) {
            return firmware(r);
        }
        if (r.account == null) return error(401, "Please log in");
        Account a = r.account;
        if (is(r, "GET", "v20141216/runApp/profile/*")) return own(r, 3) ? profile(a) : forbidden();
        if (is(r, "PUT", "v20141216/runApp/profile/*")) return own(r, 3) ? saveProfile(a, json(r)) : forbidden();
        if (is(r, "POST", "v20141216/profile/uploadAvatar")) return uploadAvatar(r);
        if (r.path.length > 3 && r.path[1].equals("fit")) return own(r, 2) ? fit(r, a) : forbidden();
        if (is(r, "POST", "v20161123/runApp/activity")) return createActivity(a, json(r), null);
        if (is(r, "POST", "v20150615/runApp/activity/import/track")) return importTrack(a, r, true);
        if (is(r, "POST", "v20160825/runApp/activity/import/track/GoWatch790")) return importTrack(a, r, false);
        if (is(r, "POST", "v20141216/runApp/activity/*/broadcast")) return broadcast(r);
        if (is(r, "POST", "v20141216/runApp/activity/*/comment")) return comment(a, r);
        if (is(r, "GET", "v20141216/runApp/activity/*/comments")) return comments(r);
        if (is(r, "GET", "v20161123/runApp/profile/*/activity/summary/lastUpdateTime/*")) return summaries(r, 0, Integer.MAX_VALUE, r.path[7]);
        if (is(r, "GET", "v20161123/runApp/profile/*/activity/summary/*/*")) {
            return summaries(r, Integer.parseInt(r.path[6]), Integer.parseInt(r.path[7]), null);
        }
        if (is(r, "GET", "v20141216/runApp/activity/deletedList/*")) return deletedList(r.path[4]);
        if (is(r, "GET", "v20150615/runApp/profile/*/activity/report/*/*/*")) return report(r);
        if (is(r, "GET", "v20161123/runApp/activity/*/summary")) return activityDetail(r);
        if (is(r, "GET", "v20160825/runApp/activity/*/gpsDataSample")) return gpsSample(r);
        if (is(r, "GET", "activity/view/map/*")) return routePage(r);
        if (is(r, "GET", "activity/view/analytics/*")) return analyticsPage(r);
        if (is(r, "POST", "v20170612/traceLogs/")) return traceLogs(a, json(r));
        if (is(r, "GET", "v20151123/socialnetwork/")) return socialNetworks(a);
        if (is(r, "GET", "v20160906/socialnetwork/weixin/*/*/*/*")) return weixinTicket(r, a);
        return error(404, "No such endpoint: " + r.method + " " + String.join("/", r.path));
    }

    private static boolean own(Request r, int gidIndex) {
        return String.valueOf(r.account.gid).equals(r.path[gidIndex]);
    }

    private static Reply forbidden() {
        return error(403, "Not your account");
    }

    private static String now() {
        return format(new Date());
    }

    private static String format(Date d) {
        SimpleDateFormat f = new SimpleDateFormat(TIME, Locale.US);
        return f.format(d);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    // ---- accounts ----

    private Account newAccount(String email, String password) {
        Account a = new Account();
        a.gid = nextGid++;
        a.email = email;
        a.password = password;
        accounts.put(a.gid, a);
        if (email != null) accountsByEmail.put(email.toLowerCase(Locale.ROOT), a);
        return a;
    }

    private Reply register(JsonObject body) {
        String email = str(body, "username");
        String password = str(body, "password");
        if (email.isEmpty() || password.isEmpty()) return error(403, "E-mail and password are required");
        if (accountsByEmail.containsKey(email.toLowerCase(Locale.ROOT))) return error(403, "This e-mail is already registered");
        Account a = newAccount(email, password);
        JsonObject o = new JsonObject();
        o.addProperty("gid", String.valueOf(a.gid));
        return ok(o);
    }

    private Reply login(JsonObject body) {
        Account a = accountsByEmail.get(str(body, "username").toLowerCase(Locale.ROOT));
        if (a == null || !a.password.equals(str(body, "password"))) return error(403, "Wrong e-mail or password");
        JsonObject o = new JsonObject();
        o.addProperty("gid", String.valueOf(a.gid));
        o.addProperty("validated", a.validated ? 1 : 0);
        return session(a, o);
    }

    private Reply session(Account a, JsonObject body) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, a.gid);
        Reply reply = ok(body);
        reply.cookie = "sid=" + sid + "; Path=/; HttpOnly";
        return reply;
    }

    /** Signs in by a platform's account; gid "-1" makes or finds the account, another gid links the platform to that account. */
    private Reply socialLogin(Request r, JsonObject body) {
        String provider = str(body, "serviceProviderID");
        String uid = str(body, "serviceUID");
        if (provider.isEmpty() || uid.isEmpty() || str(body, "serviceAccessToken").isEmpty()) {
            return error(403, "Missing platform account");
        }
        String key = provider + ":" + uid;
        String gid = str(body, "gid");
        Account a;
        if (gid.equals("-1") || gid.isEmpty()) {
            Integer linked = socialLinks.get(key);
            a = linked != null ? accounts.get(linked) : newAccount(null, null);
        } else {
            // The app names the account by the body's gid and sends no session with this request.
            a = r.account != null ? r.account : accounts.get(Integer.valueOf(gid));
            if (a == null || !gid.equals(String.valueOf(a.gid))) return error(403, "Not your account");
            if (socialLinks.containsKey(key) && socialLinks.get(key) != a.gid) {
                return error(409, "This platform account is linked to another account");
            }
        }
        if (!socialLinks.containsKey(key)) {
            socialLinks.put(key, a.gid);
            JsonObject link = new JsonObject();
            link.addProperty("serviceProviderID", provider);
            link.addProperty("serviceUID", uid);
            a.socialNetworks.add(link);
        }
        JsonObject o = new JsonObject();
        o.addProperty("gid", String.valueOf(a.gid));
        return session(a, o);
    }

    private Reply socialNetworks(Account a) {
        JsonArray list = new JsonArray();
        for (JsonObject link : a.socialNetworks) list.add(link.deepCopy());
        return ok(list);
    }

    /** WeChat's code-for-token exchange: the WeChat stand-in's code is "user:nonce", for the user that signed in. */
    private Reply wechatToken(Request r) {
        String code = r.query.getOrDefault("code", "");
        // Any nonempty code with any nonempty appid passes here, the secret and grant_type
        // parameters are never checked, and a failure comes back as status 400 with a message
        // field. WeChat's service instead rejects a code that is unknown, expired, already used or
        // issued to another app, and it reports errors with status 200 and errcode and errmsg
        // fields.
        if (code.isEmpty() || r.query.getOrDefault("appid", "").isEmpty()) return error(400, "invalid code");
        JsonObject o = new JsonObject();
        // The openid here is simply the code's text before its first colon, and the reply carries
        // only openid and a fresh random access_token. WeChat's reply also includes expires_in,
        // refresh_token and scope, and its openid is fixed per user and app rather than taken from
        // the code.
        o.addProperty("openid", code.split(":", 2)[0]);
        o.addProperty("access_token", UUID.randomUUID().toString());
        return ok(o);
    }

    private Reply weixinTicket(Request r, Account a) {
        if (!String.valueOf(a.gid).equals(r.path[3])) return forbidden();
        JsonObject o = new JsonObject();
        o.addProperty("qrticket", "ticket-" + a.gid + "-" + r.path[5] + "-" + UUID.randomUUID());
        return ok(o);
    }

    /** QQ Health's step report: one day per request, kept per QQ openid. */
    private Reply qqReportSteps(Request r) throws IOException {
        Map<String, String> form = new HashMap<>(r.query);
        parseForm(new String(r.body, StandardCharsets.UTF_8), form);
        String openid = form.getOrDefault("openid", "");
        if (openid.isEmpty() || form.getOrDefault("access_token", "").isEmpty()) return error(400, "missing openid or access_token");
        qqSteps.computeIfAbsent(openid, k -> new ArrayList<>()).add(form.get("time") + " " + form.get("steps"));
        JsonObject o = new JsonObject();
        o.addProperty("ret", 0);
        return ok(o);
    }

    // ---- profile and avatar ----

    private Reply profile(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("gid", a.gid);
        JsonObject put = a.profile == null ? new JsonObject() : a.profile;
        o.addProperty("gender", str(put, "gender"));
        JsonObject goose = new JsonObject();
        goose.addProperty("fullname", str(put.getAsJsonObject("goose"), "fullname"));
        goose.addProperty("username", a.email == null ? "" : a.email);
        o.add("goose", goose);
        JsonObject owner = new JsonObject();
        String unit = str(put.getAsJsonObject("runProfileSettings"), "unit");
        owner.addProperty("unit", unit.isEmpty() ? "metric" : unit);
        JsonObject settings = new JsonObject();
        settings.add("ownerProfileSettings", owner);
        o.add("runProfileSettings", settings);
        JsonObject member = put.getAsJsonObject("runMemberProfile");
        if (member != null) {
            JsonObject m = new JsonObject();
            String birthday = str(member, "birthday");
            m.addProperty("birthday", birthday.length() == 10 ? birthday + " 00:00:00" : birthday);
            m.addProperty("isPregnant", str(member, "isPregnant").isEmpty() ? "0" : str(member, "isPregnant"));
            m.addProperty("height", str(member, "height"));
            m.addProperty("weight", str(member, "weight"));
            m.addProperty("name", str(member, "name"));
            o.add("runMemberProfile", m);
        }
        return ok(o);
    }

    private Reply saveProfile(Account a, JsonObject body) {
        if (a.profile == null) a.profile = new JsonObject();
        for (Map.Entry<String, JsonElement> e : body.entrySet()) a.profile.add(e.getKey(), e.getValue());
        return ok(new JsonObject());
    }

    private Reply uploadAvatar(Request r) throws IOException {
        byte[] file = multipartFile(r);
        if (file == null) return error(400, "No file");
        File avatar = new File(dir, "profiles/" + r.account.gid + "/photo.thumb.jpg");
        avatar.getParentFile().mkdirs();
        Files.write(avatar.toPath(), file);
        return ok(new JsonObject());
    }

    /** Stored files (avatars) under the resource path, e.g. "profiles/{gid}/photo.thumb.jpg" (the app encodes it twice). */
    private Reply resource(String path) throws IOException {
        String name = URLDecoder.decode(path, "UTF-8");
        File f = new File(dir, name).getCanonicalFile();
        if (!f.getPath().startsWith(dir.getCanonicalPath() + File.separator) || !f.isFile()) return error(404, "No such file");
        Reply reply = new Reply(200, "");
        reply.body = Files.readAllBytes(f.toPath());
        reply.contentType = "image/jpeg";
        return reply;
    }

    /** The one file of a multipart/form-data body, or null. */
    private static byte[] multipartFile(Request r) {
        Matcher m = Pattern.compile("boundary=([^;]+)").matcher(r.contentType == null ? "" : r.contentType);
        if (!m.find()) return null;
        byte[] start = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] end = ("\r\n--" + m.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int from = indexOf(r.body, start, 0);
        if (from < 0) return null;
        from += start.length;
        int to = indexOf(r.body, end, from);
        return to < 0 ? null : Arrays.copyOfRange(r.body, from, to);
    }

    private static String multipartFileName(Request r) {
        Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(r.body, 0, Math.min(r.body.length, 1024), StandardCharsets.ISO_8859_1));
        return m.find() ? m.group(1) : "";
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- devices and health records: v.../fit/{gid}/... ----

    private Reply fit(Request r, Account a) {
        String what = String.join("/", Arrays.copyOfRange(r.path, 3, r.path.length));
        String version = r.path[0];
        if (version.equals("v20140704") && what.equals("members/devices")) {
            if (r.method.equals("GET")) return devices(a);
            if (r.method.equals("POST")) return saveDevices(a, json(r), false);
        }
        if (version.equals("v20140704") && what.equals("members/deleteDevices") && r.method.equals("POST")) {
            return saveDevices(a, json(r), true);
        }
        // Uploads: path -> series.
        String[][] uploads = {
                {"POST", "v20160311", "weightData", "weight"},
                {"POST", "v20160311", "moodData", "mood"},
                {"POST", "v20150615", "bpData", "bp"},
                {"POST", "v20160816", "pulseData", "pulse"},
                {"POST", "v20160816", "spo2Data", "spo2"},
                {"POST", "v20150615", "care/activity", "steps"},
                {"POST", "v20150615", "care/sleep", "sleep"},
                {"PUT", "v20140704", "care/activity/stepGoals", "stepGoals"}};
        for (String[] u : uploads) {
            if (r.method.equals(u[0]) && version.equals(u[1]) && what.equals(u[2])) return store(a, u[3], json(r));
        }
        // Reads: path/{from}/{to} -> series.
        String[][] reads = {
                {"v20160311", "weightData", "weight"}, {"v20160311", "stepsData", "steps"},
                {"v20160311", "sleepData", "sleep"}, {"v20160311", "moodData", "mood"},
                {"v20150615", "bpData", "bp"}, {"v20160816", "pulseData", "pulse"},
                {"v20160816", "spo2Data", "spo2"}, {"v20140704", "care/activity/stepGoals", "stepGoals"}};
        for (String[] g : reads) {
            int n = r.path.length;
            String head = n > 5 ? String.join("/", Arrays.copyOfRange(r.path, 3, n - 2)) : "";
            if (r.method.equals("GET") && version.equals(g[0]) && head.equals(g[1])) return read(a, g[2], r.path[n - 2], r.path[n - 1]);
        }
        return error(404, "No such endpoint: " + r.method + " " + String.join("/", r.path));
    }

    private Reply devices(Account a) {
        JsonArray list = new JsonArray();
        for (JsonObject d : a.devices.values()) list.add(d.deepCopy());
        JsonObject o = new JsonObject();
        o.add("returnData", list);
        return ok(o);
    }

    private Reply saveDevices(Account a, JsonObject body, boolean delete) {
        JsonArray input = body.getAsJsonArray("inputdata");
        if (input == null) return error(400, "No inputdata");
        for (JsonElement e : input) {
            JsonObject d = e.getAsJsonObject();
            String mac = str(d, "macAddress");
            if (delete) {
                a.devices.remove(mac);
                continue;
            }
            JsonObject kept = d.deepCopy();
            kept.addProperty("gid", String.valueOf(a.gid));
            if (kept.get("details") != null && kept.get("details").isJsonPrimitive()) {
                kept.add("details", JsonParser.parseString(kept.get("details").getAsString()));
            }
            a.devices.put(mac, kept);
        }
        return ok(new JsonObject());
    }

    /** Keeps each record of an upload ("inputdata" list, or "inputData" members with "data" lists), one per source and time. */
    private Reply store(Account a, String series, JsonObject body) {
        Map<String, JsonObject> kept = a.series.computeIfAbsent(series, k -> new HashMap<>());
        List<JsonObject> records = new ArrayList<>();
        for (String key : new String[] {"inputdata", "inputData"}) {
            JsonArray input = body.getAsJsonArray(key);
            if (input == null) continue;
            for (JsonElement e : input) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("data") && o.get("data").isJsonArray()) {
                    for (JsonElement d : o.getAsJsonArray("data")) {
                        JsonObject rec = d.getAsJsonObject().deepCopy();
                        if (o.has("sourceName")) rec.addProperty("inputSource", str(o, "sourceName"));
                        records.add(rec);
                    }
                } else {
                    records.add(o.deepCopy());
                }
            }
        }
        if (records.isEmpty()) return error(400, "No records");
        long received = System.currentTimeMillis() / 1000L;
        for (JsonObject rec : records) {
            rec.addProperty("lastUpdateTime", received);
            kept.put(str(rec, "inputSource") + "|" + time(rec), rec);
        }
        return ok(new JsonObject());
    }

    private static String time(JsonObject rec) {
        return rec.has("timestamp") ? str(rec, "timestamp") : str(rec, "date");
    }

    private Reply read(Account a, String series, String from, String to) {
        List<JsonObject> found = new ArrayList<>();
        boolean day = series.equals("stepGoals");
        String lo = day ? from.substring(0, Math.min(10, from.length())) : from;
        String hi = day ? to.substring(0, Math.min(10, to.length())) : to;
        for (JsonObject rec : a.series.getOrDefault(series, new HashMap<>()).values()) {
            String t = time(rec);
            if (t.compareTo(lo) >= 0 && t.compareTo(hi) <= 0) found.add(rec);
        }
        found.sort((x, y) -> time(x).compareTo(time(y)));
        JsonObject o = new JsonObject();
        JsonArray list = new JsonArray();
        switch (series) {
            case "bp":
                for (JsonObject rec : found) {
                    JsonObject e = pick(rec, "timestamp", "diastolic", "systolic", "pulse", "ihb");
                    e.addProperty("bpLevel", bpLevel(str(rec, "bpLevel")));
                    list.add(e);
                }
                o.add("returnData", list);
                return ok(o);
            case "pulse":
            case "spo2":
                for (JsonObject rec : found) list.add(pick(rec, "timestamp", series));
                o.add("returnData", list);
                return ok(o);
            case "stepGoals":
                for (JsonObject rec : found) list.add(pick(rec, "date", "steps"));
                o.add("returnData", list);
                return ok(o);
            default:
                return ok(envelope(series, found));
        }
    }

    private static JsonObject pick(JsonObject rec, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (rec.has(k)) o.add(k, rec.get(k));
        return o;
    }

    private static int bpLevel(String level) {
        List<String> names = Arrays.asList("green", "yellow", "orange", "red");
        int i = names.indexOf(level);
        if (i >= 0) return i + 1;
        try {
            return Integer.parseInt(level);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** {"returndata":[{"deviceData":[{"deviceType", "intervalData":[...]}]}]}, one device entry per source. */
    private static JsonObject envelope(String series, List<JsonObject> found) {
        Map<String, JsonArray> bySource = new LinkedHashMap<>();
        for (int i = 0; i < found.size(); i++) {
            JsonObject rec = found.get(i);
            String source = str(rec, "inputSource");
            JsonObject item = new JsonObject();
            item.addProperty("startTime", time(rec));
            switch (series) {
                case "weight":
                    item.addProperty("lastUpdateTime", rec.get("lastUpdateTime").getAsLong());
                    item.add("data", rec.get("weight"));
                    break;
                case "steps":
                    item.add("data", pick(rec, "steps", "calories", "distance"));
                    break;
                case "sleep":
                    // A segment lasts until the next segment of its source starts.
                    String end = time(rec);
                    for (int j = i + 1; j < found.size(); j++) {
                        if (str(found.get(j), "inputSource").equals(source)) {
                            end = time(found.get(j));
                            break;
                        }
                    }
                    item.addProperty("endTime", rec.has("endTime") ? str(rec, "endTime") : end);
                    item.addProperty("data", str(rec, "score"));
                    break;
                default:
                    item.add("data", pick(rec, "mood", "comment"));
                    break;
            }
            bySource.computeIfAbsent(source, k -> new JsonArray()).add(item);
        }
        JsonArray deviceData = new JsonArray();
        for (Map.Entry<String, JsonArray> e : bySource.entrySet()) {
            JsonObject device = new JsonObject();
            device.addProperty("deviceType", e.getKey());
            device.add("intervalData", e.getValue());
            deviceData.add(device);
        }
        JsonObject source0 = new JsonObject();
        source0.add("deviceData", deviceData);
        JsonArray returndata = new JsonArray();
        returndata.add(source0);
        JsonObject o = new JsonObject();
        o.add("returndata", returndata);
        return o;
    }

    // ---- activities ----

    private Reply createActivity(Account a, JsonObject upload, String hash) {
        long start = upload.has("sourceID") ? upload.get("sourceID").getAsLong() : System.currentTimeMillis() / 1000L;
        for (Activity old : activities.values()) {
            boolean sameTrack = hash != null ? hash.equals(old.hash)
                    : old.hash == null && str(old.data, "sourceID").equals(String.valueOf(start))
                    && str(old.data, "sourceName").equals(str(upload, "sourceName"));
            if (old.owner == a.gid && sameTrack) return error(409, "This activity is already uploaded");
        }
        Activity act = new Activity();
        act.id = nextActivityId++;
        act.owner = a.gid;
        act.hash = hash;
        act.data = upload.deepCopy();
        SimpleDateFormat gmt = new SimpleDateFormat(TIME, Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        act.data.addProperty("sourceID", start);
        act.data.addProperty("startTime", gmt.format(new Date(start * 1000L)));
        act.data.addProperty("ownerGID", a.gid);
        act.data.addProperty("postTime", now());
        act.data.addProperty("updateTime", now());
        activities.put(act.id, act);
        JsonObject o = new JsonObject();
        o.addProperty("id", act.id);
        return ok(o);
    }

    /** A GPX track (its name, typeID and points; its distance, moving time and paces from the points) or a GoWatch file (kept as it is) becomes an activity. */
    private Reply importTrack(Account a, Request r, boolean gpx) throws Exception {
        byte[] file = multipartFile(r);
        if (file == null || file.length == 0) return error(400, "No file");
        String hash = hex(MessageDigest.getInstance("SHA-256").digest(file));
        File saved = new File(dir, "tracks/" + hash);
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), file);
        JsonObject upload = new JsonObject();
        upload.addProperty("title", multipartFileName(r));
        upload.addProperty("sourceName", gpx ? "GPX" : "GoWatch790");
        JsonObject stats = new JsonObject();
        JsonArray gpsData = new JsonArray();
        if (gpx) {
            String text = new String(file, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("<name>([^<]*)</name>").matcher(text);
            if (name.find()) upload.addProperty("title", name.group(1).trim());
            Matcher type = Pattern.compile("<typeID>\\s*(\\d+)\\s*</typeID>").matcher(text);
            if (type.find()) upload.addProperty("typeID", Integer.parseInt(type.group(1)));
            // The point's lat and lon attributes come in either order.
            Matcher pt = Pattern.compile("<trkpt\\s+([^>]*)>(.*?)</trkpt>", Pattern.DOTALL).matcher(text);
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("GMT"));
            long first = -1, last = 0, moving = 0;
            double distance = 0;
            double lastLat = 0, lastLon = 0;
            while (pt.find()) {
                double lat = attribute(pt.group(1), "lat");
                double lon = attribute(pt.group(1), "lon");
                Matcher t = Pattern.compile("<time>([^<.Z]*)").matcher(pt.group(2));
                long when = t.find() ? iso.parse(t.group(1)).getTime() / 1000L : 0;
                // A point with status "resume" starts a new leg: the way and time across the pause don't count.
                if (first < 0) first = when;
                else if (!Pattern.compile("status>\\s*resume\\s*<").matcher(pt.group(2)).find()) {
                    distance += metres(lastLat, lastLon, lat, lon);
                    moving += when - last;
                }
                last = when;
                lastLat = lat;
                lastLon = lon;
                JsonObject s = new JsonObject();
                s.addProperty("timestamp", when - first);
                s.addProperty("accumulatedDuration", moving);
                s.addProperty("accumulatedDistance", distance);
                s.addProperty("x", lon);
                s.addProperty("y", lat);
                Matcher ele = Pattern.compile("<ele>([-\\d.]+)</ele>").matcher(pt.group(2));
                if (ele.find()) s.addProperty("elevation", Double.parseDouble(ele.group(1)));
                gpsData.add(s);
            }
            if (first >= 0) upload.addProperty("sourceID", first);
            stats.addProperty("distance", distance);
            stats.addProperty("duration", moving);
            JsonObject paces = new JsonObject();
            paces.add("metric", paces(gpsData, 1000));
            paces.add("imperial", paces(gpsData, 1609.344));
            upload.add("paceStatsData", paces);
        }
        upload.add("stats", stats);
        upload.add("gpsData", gpsData);
        upload.add("lapStatsData", new JsonArray());
        return createActivity(a, upload, hash);
    }

    /** Rows [n, m'ss"]: the time of each whole unit (km or mile) along the points' accumulated distance and time. */
    private static JsonArray paces(JsonArray points, double unit) {
        JsonArray rows = new JsonArray();
        double done = 0;
        int n = 1;
        for (int i = 1; i < points.size(); i++) {
            double d0 = num(points.get(i - 1).getAsJsonObject(), "accumulatedDistance"), t0 = num(points.get(i - 1).getAsJsonObject(), "accumulatedDuration");
            double d1 = num(points.get(i).getAsJsonObject(), "accumulatedDistance"), t1 = num(points.get(i).getAsJsonObject(), "accumulatedDuration");
            for (; d1 > d0 && d1 >= n * unit; n++) {
                double at = t0 + (t1 - t0) * (n * unit - d0) / (d1 - d0);
                long seconds = Math.round(at - done);
                JsonArray row = new JsonArray();
                row.add(String.valueOf(n));
                row.add(String.format(Locale.US, "%d'%02d\"", seconds / 60, seconds % 60));
                rows.add(row);
                done = at;
            }
        }
        return rows;
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? 0 : e.getAsDouble();
    }

    /** Adds 0 for each key the object lacks (the app reads a missing number as NaN). */
    private static void zero(JsonObject o, String... keys) {
        for (String k : keys) if (!o.has(k)) o.addProperty(k, 0);
    }

    private static double attribute(String attributes, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([-\\d.]+)\"").matcher(attributes);
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private Activity activity(Request r, int index) {
        try {
            return activities.get(Integer.parseInt(r.path[index]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Reply broadcast(Request r) {
        Activity act = activity(r, 3);
        if (act == null) return error(404, "No such activity");
        act.broadcast = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonArray();
        return ok(new JsonObject());
    }

    private Reply comment(Account a, Request r) {
        Activity act = activity(r, 3);
        if (act == null) return error(404, "No such activity");
        JsonObject body = json(r);
        JsonObject c = new JsonObject();
        c.addProperty("id", nextCommentId++);
        c.addProperty("refID", act.id);
        JsonObject poster = new JsonObject();
        poster.addProperty("gid", a.gid);
        poster.add("goose", goose(a));
        c.add("posterProfile", poster);
        c.addProperty("content", str(body, "content"));
        c.addProperty("postTime", now());
        act.comments.add(c);
        return ok(new JsonObject());
    }

    private Reply comments(Request r) {
        Activity act = activity(r, 3);
        if (act == null) return error(404, "No such activity");
        JsonArray list = new JsonArray();
        for (JsonObject c : act.comments) list.add(c.deepCopy());
        return ok(list);
    }

    private JsonObject goose(Account a) {
        JsonObject goose = new JsonObject();
        goose.addProperty("username", a.email == null ? "" : a.email);
        goose.addProperty("fullname", a.profile == null ? "" : str(a.profile.getAsJsonObject("goose"), "fullname"));
        return goose;
    }

    private Reply summaries(Request r, int offset, int rows, String since) {
        Integer gid = Integer.valueOf(r.path[3]);
        List<Activity> mine = new ArrayList<>();
        String last = "";
        for (Activity act : activities.values()) {
            if (act.owner != gid) continue;
            String updated = str(act.data, "updateTime");
            if (updated.compareTo(last) > 0) last = updated;
            if (since == null || updated.compareTo(since) > 0) mine.add(act);
        }
        mine.sort((x, y) -> str(y.data, "startTime").compareTo(str(x.data, "startTime")));
        JsonArray list = new JsonArray();
        for (int i = offset; i < mine.size() && i < (long) offset + rows; i++) {
            Activity act = mine.get(i);
            JsonObject e = pick(act.data, "title", "timezone", "startTime", "stats", "visibility", "typeID", "sourceName", "updateTime");
            e.addProperty("id", act.id);
            JsonObject owner = new JsonObject();
            owner.addProperty("gid", act.owner);
            owner.add("goose", goose(accounts.get(act.owner)));
            e.add("ownerProfile", owner);
            if (!e.has("stats")) e.add("stats", new JsonObject());
            list.add(e);
        }
        JsonObject o = new JsonObject();
        o.addProperty("lastUpdateTime", last.isEmpty() && since != null ? since : last);
        o.add("list", list);
        return ok(o);
    }

    private Reply deletedList(String gid) {
        Account a = accounts.get(Integer.valueOf(gid));
        JsonArray ids = new JsonArray();
        if (a != null) for (int id : a.deletedActivities) ids.add(id);
        return ok(ids);
    }

    /** The activities of a period, counted and summed per kind (from typeID). */
    private Reply report(Request r) {
        Integer gid = Integer.valueOf(r.path[3]);
        String from = r.path[6], to = r.path[7] + "~";
        String[] kinds = {"climbing", "others", "running", "hiking", "swimming", "cycling", "triathlon", "traffic"};
        Map<String, double[]> sums = new LinkedHashMap<>();
        for (String k : kinds) sums.put(k, new double[2]);
        for (Activity act : activities.values()) {
            String start = str(act.data, "startTime");
            if (act.owner != gid || start.compareTo(from) < 0 || start.compareTo(to) > 0) continue;
            double[] sum = sums.get(kind(act.data.has("typeID") ? act.data.get("typeID").getAsInt() : 0));
            sum[0]++;
            JsonObject stats = act.data.getAsJsonObject("stats");
            if (stats != null && stats.has("distance")) sum[1] += stats.get("distance").getAsDouble();
        }
        JsonObject report = new JsonObject();
        for (Map.Entry<String, double[]> e : sums.entrySet()) {
            JsonObject k = new JsonObject();
            k.addProperty("totalActivities", (int) e.getValue()[0]);
            k.addProperty("totalDistance", (int) e.getValue()[1]);
            report.add(e.getKey(), k);
        }
        JsonObject total = new JsonObject();
        total.addProperty("item", "total");
        total.add("report", report);
        JsonArray o = new JsonArray();
        o.add(total);
        return ok(o);
    }

    /** Activity types as the app names them (running 1, 5, 6, 9; cycling 2, 11; swimming 3; triathlon 4; hiking 7; driving 32). */
    private static String kind(int typeId) {
        switch (typeId) {
            case 1: case 5: case 6: case 9: return "running";
            case 2: case 11: return "cycling";
            case 3: return "swimming";
            case 4: return "triathlon";
            case 7: return "hiking";
            case 32: return "traffic";
            default: return "others";
        }
    }

    private Reply activityDetail(Request r) {
        Activity act = activity(r, 3);
        if (act == null) return error(404, "No such activity");
        return ok(detail(act));
    }

    private static JsonArray gpsData(Activity act) {
        return act.data.has("gpsData") && act.data.get("gpsData").isJsonArray() ? act.data.getAsJsonArray("gpsData") : new JsonArray();
    }

    /** The activity's summary with every figure the app reads: stored, else computed from its track, else 0. */
    private JsonObject detail(Activity act) {
        JsonObject o = pick(act.data.deepCopy(), "typeID", "description", "nmeaVer", "ownerGID", "postTime", "weather", "temperature",
                "humidity", "isRace", "isIndoor", "stats", "lapStatsData", "paceStatsData", "analytics", "title", "startTime");
        o.addProperty("id", act.id);
        if (!o.has("stats")) o.add("stats", new JsonObject());
        if (!o.has("lapStatsData")) o.add("lapStatsData", new JsonArray());
        o.add("images", act.data.has("images") ? act.data.get("images").deepCopy() : new JsonArray());
        zero(o, "typeID", "nmeaVer", "ownerGID", "temperature", "humidity");
        JsonArray points = gpsData(act);
        if (points.size() > 0) o.addProperty("mapViewUrl", httpUrl() + "/activity/view/map/" + act.id);
        JsonObject stats = o.getAsJsonObject("stats");
        // Averages, highs and the climb of the track points' figures.
        String[][] fromPoints = {{"elevation", "avgElevation", "maxElevation", "totalClimb"}, {"heartRate", "avgHeartbeats", null, null},
                {"stepCadence", "avgStepCadence", "highStepCadence", null}, {"bikeCadence", "avgBikeCadence", null, null}};
        for (String[] f : fromPoints) {
            double sum = 0, max = 0, climb = 0, last = 0;
            int n = 0;
            for (JsonElement e : points) {
                if (!e.getAsJsonObject().has(f[0])) continue;
                double v = num(e.getAsJsonObject(), f[0]);
                if (n > 0) climb += Math.max(0, v - last);
                max = n == 0 ? v : Math.max(max, v);
                last = v;
                sum += v;
                n++;
            }
            if (n == 0) continue;
            if (!stats.has(f[1])) stats.addProperty(f[1], sum / n);
            if (f[2] != null && !stats.has(f[2])) stats.addProperty(f[2], max);
            if (f[3] != null && !stats.has(f[3])) stats.addProperty(f[3], Math.round(climb));
        }
        double distance = num(stats, "distance"), duration = num(stats, "duration");
        if (!stats.has("avgSpeed") && duration > 0) stats.addProperty("avgSpeed", distance / duration * 3.6);
        if (!stats.has("avgPace") && distance > 0) stats.addProperty("avgPace", duration / distance * 1000);
        zero(stats, "id", "duration", "distance", "avgHeartbeats", "avgPressure", "avgTemperature", "calories", "steps", "totalClimb",
                "maxElevation", "avgSpeed", "highStepCadence", "avgStepCadence", "avgPace", "avgElevation", "avgBikeCadence", "avgBikeSpeed");
        JsonObject analytics = o.getAsJsonObject("analytics");
        if (analytics != null) {
            zero(analytics, "slopeWork");
            JsonObject stability = analytics.getAsJsonObject("stability");
            for (String unit : new String[] {"METRIC", "IMPERIAL"}) {
                if (stability != null && stability.getAsJsonObject(unit) != null) zero(stability.getAsJsonObject(unit), "stabilityScore");
            }
        }
        return o;
    }

    private Reply gpsSample(Request r) {
        Activity act = activity(r, 3);
        if (act == null) return error(404, "No such activity");
        JsonArray samples = gpsData(act).deepCopy();
        // Each point's speed (km/h) and heading come from the way since the point before; what can't be known is 0.
        JsonObject before = null;
        for (JsonElement e : samples) {
            JsonObject s = e.getAsJsonObject();
            double dt = before == null ? 0 : num(s, "accumulatedDuration") - num(before, "accumulatedDuration");
            if (!s.has("speed")) s.addProperty("speed", dt > 0 ? (num(s, "accumulatedDistance") - num(before, "accumulatedDistance")) / dt * 3.6 : 0);
            if (!s.has("heading") && before != null && dt > 0) {
                double lat1 = Math.toRadians(num(before, "y")), lat2 = Math.toRadians(num(s, "y")), dLon = Math.toRadians(num(s, "x") - num(before, "x"));
                double bearing = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
                        Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
                s.addProperty("heading", (bearing + 360) % 360);
            }
            zero(s, "timestamp", "accumulatedDistance", "speed", "heartRate", "elevation", "accumulatedDuration", "heading", "ecomposs",
                    "stepCadence", "x", "y", "flag", "bikeCadence");
            before = s;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", act.id);
        o.addProperty("elevationCompleted", 1);
        o.add("sample", samples);
        double x = 0, y = 0;
        int n = 0;
        for (JsonElement e : samples) {
            JsonObject s = e.getAsJsonObject();
            if (s.has("x") && s.has("y")) {
                x += s.get("x").getAsDouble();
                y += s.get("y").getAsDouble();
                n++;
            }
        }
        if (n > 0) {
            JsonObject center = new JsonObject();
            center.addProperty("x", x / n);
            center.addProperty("y", y / n);
            JsonObject bounding = new JsonObject();
            bounding.add("center", center);
            o.add("boundingInfo", bounding);
        }
        return ok(o);
    }

    /** The full map's page: the activity's route, its track points in order. */
    private Reply routePage(Request r) {
        Activity act = activity(r, 3);
        if (act == null) return error(404, "No such activity");
        List<String> lines = new ArrayList<>();
        for (JsonElement e : gpsData(act)) {
            JsonObject p = e.getAsJsonObject();
            lines.add(str(p, "y") + ", " + str(p, "x"));
        }
        return page(str(act.data, "title"), lines);
    }

    /** The analysis page: the activity's figures as its summary gives them. */
    private Reply analyticsPage(Request r) {
        Activity act = activity(r, 3);
        if (act == null) return error(404, "No such activity");
        JsonObject detail = detail(act);
        List<String> lines = new ArrayList<>();
        for (String part : new String[] {"stats", "analytics"}) {
            if (!detail.has(part)) continue;
            for (Map.Entry<String, JsonElement> e : detail.getAsJsonObject(part).entrySet()) lines.add(e.getKey() + ": " + str(detail.getAsJsonObject(part), e.getKey()));
        }
        return page(str(act.data, "title"), lines);
    }

    private static Reply page(String title, List<String> lines) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1><ul>");
        for (String line : lines) html.append("<li>").append(escape(line)).append("</li>");
        Reply reply = new Reply(200, html.append("</ul></body></html>").toString());
        reply.contentType = "text/html; charset=utf-8";
        return reply;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- logs and firmware ----

    private Reply traceLogs(Account a, JsonObject body) {
        (a != null ? a.traceLogs : anonymousTraceLogs).add(body);
        return ok(new JsonObject());
    }

    private Reply firmware(Request r) {
        String key = String.join("/", Arrays.copyOfRange(r.path, 0, r.path.length - 1));
        JsonObject release = firmware.get(key);
        if (release == null) return error(404, "No firmware for " + key);
        return ok(release.deepCopy());
    }
}

/*
 * Stand-in for the PBX: the office telephone system the app talks to is a device on the LAN that
 * can't be had here, so this separate process plays its part for tests and by-hand runs. It does
 * real work from a JSON data file (format: README.md beside this file):
 *  - UDP discovery on 12185, as one device does: answers the request 00 0A 6F E0 00 01 with the
 *    framed, byte-substituted text that EsDiscovery decodes (HWID, DNSS_HOST_NAME, LAN_IP_ADDRESS);
 *  - HTTPS on 8443 and 443 with every endpoint the app calls: the two logins (session cookie), the
 *    lists, the actions (they change the in-memory state that later lists show), the file
 *    downloads, and the remote access login (POST / with Host <productId>.remote2.telephony.example).
 * The data file is re-read whenever its modification time or size changes; a reload resets all
 * action state (sessions stay valid while their user exists, until the file's sessionGeneration
 * changes).
 * It runs as its own process: a JDK HttpsServer inside the Robolectric JVM fails its handshakes
 * once Conscrypt is installed.
 *
 * Run: java -cp gson-2.8.5.jar PbxStandIn.java [--address IP] [--files DIR] [--keystore FILE]
 *           [--https-ports 8443,443] [--udp-ports 12185] data.json
 * Defaults: files/ and pbx.p12 in the data file's folder; the address from the data file.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class PbxStandIn {
    static final String RELAY_DOMAIN = ".remote2.telephony.example";
    static final String PBX_COOKIE = "PBXSESSION";
    static final String RELAY_COOKIE = "RELAYSESSION";
    /** Test key only: the keystore pbx.p12 beside this file. */
    static final char[] KEYSTORE_PASSWORD = "pbx-test-key".toCharArray();
    static final byte[] DISCOVERY_REQUEST = {0x00, 0x0A, 0x6F, (byte) 0xE0, 0x00, 0x01};
    /** The protocol's byte substitution, EsDiscovery.decodeTable: plain byte x is sent as ENCODE[x]. */
    static final int[] ENCODE = {
            0xF7, 0x84, 0xDF, 0xF3, 0xC4, 0xB0, 0xE1, 0x9F, 0xD3, 0xAB, 0xF6, 0xF5, 0x8D, 0xF8, 0xFE, 0xAF,
            0xAA, 0xD0, 0xCD, 0x91, 0xF2, 0xA2, 0xE6, 0xC9, 0xFA, 0xE5, 0x87, 0xD5, 0xDB, 0xE8, 0xBB, 0xC0,
            0xCF, 0x81, 0xCC, 0x8E, 0xAE, 0x97, 0xBF, 0xC7, 0xA7, 0xB6, 0xB3, 0xC8, 0xFC, 0xA5, 0xDD, 0xD2,
            0xED, 0xB7, 0xE2, 0xF9, 0x9E, 0xA9, 0xCA, 0x8A, 0xB1, 0x8F, 0x93, 0xDA, 0x83, 0x9A, 0x88, 0xB9,
            0xBE, 0xFB, 0xE7, 0xF0, 0xDC, 0x99, 0x9B, 0x98, 0xC1, 0xAD, 0xD7, 0x95, 0xFD, 0xCE, 0xE4, 0xA3,
            0xB5, 0x8C, 0xD1, 0xD6, 0xEC, 0xE3, 0xBD, 0xA8, 0xF4, 0xA6, 0xCB, 0xD8, 0xD9, 0x82, 0xC5, 0xA0,
            0x89, 0x8B, 0x90, 0xE0, 0xC2, 0xB4, 0xA4, 0xFF, 0xBA, 0xEA, 0x86, 0xBC, 0xEE, 0xD4, 0x80, 0xA1,
            0x96, 0x9C, 0xF1, 0xB2, 0xB8, 0xEF, 0xC3, 0xEB, 0x9D, 0xDE, 0x92, 0xE9, 0x85, 0xAC, 0xC6, 0x94,
            0x6E, 0x21, 0x5D, 0x3C, 0x01, 0x7C, 0x6A, 0x1A, 0x3E, 0x60, 0x37, 0x61, 0x51, 0x0C, 0x23, 0x39,
            0x62, 0x13, 0x7A, 0x3A, 0x7F, 0x4B, 0x70, 0x25, 0x47, 0x45, 0x3D, 0x46, 0x71, 0x78, 0x34, 0x07,
            0x5F, 0x6F, 0x15, 0x4F, 0x66, 0x2D, 0x59, 0x28, 0x57, 0x35, 0x10, 0x09, 0x7D, 0x49, 0x24, 0x0F,
            0x05, 0x38, 0x73, 0x2A, 0x65, 0x50, 0x29, 0x31, 0x74, 0x3F, 0x68, 0x1E, 0x6B, 0x56, 0x40, 0x26,
            0x1F, 0x48, 0x64, 0x76, 0x04, 0x5E, 0x7E, 0x27, 0x2B, 0x17, 0x36, 0x5A, 0x22, 0x12, 0x4D, 0x20,
            0x11, 0x52, 0x2F, 0x08, 0x6D, 0x1B, 0x53, 0x4A, 0x5B, 0x5C, 0x3B, 0x1C, 0x44, 0x2E, 0x79, 0x02,
            0x63, 0x06, 0x32, 0x55, 0x4E, 0x19, 0x16, 0x42, 0x1D, 0x7B, 0x69, 0x77, 0x54, 0x30, 0x6C, 0x75,
            0x43, 0x72, 0x14, 0x03, 0x58, 0x0B, 0x0A, 0x00, 0x0D, 0x33, 0x18, 0x41, 0x2C, 0x4C, 0x0E, 0x67
    };
    /** String fields of a contact the app reads without a null check. */
    static final String[] CONTACT_TEXT_FIELDS = {"uid", "firstname", "lastname", "birthday", "company",
            "department", "nickname", "note", "photo", "position", "title"};

    private final Path dataFile;
    private final Path filesDir;
    private final String address;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> pbxSessions = new HashMap<>(); // cookie value -> user login
    private final Set<String> relaySessions = new HashSet<>();
    private JsonObject data;
    private String dataStamp;
    // action state beyond the data file's lists; reset on reload
    private int credentialsCalls;
    private int remoteRequests;
    private final Map<String, String> pushTopics = new HashMap<>(); // topic -> user uuid

    PbxStandIn(Path dataFile, Path filesDir, String address) {
        this.dataFile = dataFile;
        this.filesDir = filesDir.toAbsolutePath().normalize();
        this.address = address;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        String file = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--") && i + 1 < args.length) options.put(args[i].substring(2), args[++i]);
            else file = args[i];
        }
        if (file == null) {
            System.err.println("usage: PbxStandIn [--address IP] [--files DIR] [--keystore FILE] "
                    + "[--https-ports 8443,443] [--udp-ports 12185] data.json");
            System.exit(2);
        }
        Path dataFile = Paths.get(file).toAbsolutePath();
        Path dir = dataFile.getParent();
        PbxStandIn pbx = new PbxStandIn(dataFile,
                Paths.get(options.getOrDefault("files", dir.resolve("files").toString())), options.get("address"));
        pbx.reloadIfChanged();
        if (pbx.data == null) System.exit(1);
        for (int port : ports(options.getOrDefault("udp-ports", "12185"))) pbx.startDiscovery(port);
        SSLContext ssl = sslContext(Paths.get(options.getOrDefault("keystore", dir.resolve("pbx.p12").toString())));
        for (int port : ports(options.getOrDefault("https-ports", "8443,443"))) pbx.startHttps(port, ssl);
        log("PBX stand-in ready: data " + dataFile + ", files " + pbx.filesDir);
    }

    static int[] ports(String list) {
        return Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
    }

    static void log(String line) {
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + " " + line);
    }

    /** Loads the data file when it is new or changed; a file that doesn't parse keeps the old data. */
    synchronized void reloadIfChanged() {
        try {
            String stamp = Files.getLastModifiedTime(dataFile) + "/" + Files.size(dataFile);
            if (stamp.equals(dataStamp)) return;
            JsonObject loaded = new JsonParser().parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
            log((data == null ? "loaded " : "reloaded ") + dataFile + (data == null ? "" : " (action state reset)"));
            // a changed sessionGeneration ends every session, as when the PBX drops them
            if (data != null && !Objects.equals(data.get("sessionGeneration"), loaded.get("sessionGeneration"))) {
                pbxSessions.clear();
                relaySessions.clear();
                log("sessionGeneration changed: all sessions ended");
            }
            data = loaded;
            dataStamp = stamp;
            credentialsCalls = 0;
            remoteRequests = 0;
            pushTopics.clear();
        } catch (Exception e) {
            log("data file " + dataFile + " not read: " + e);
        }
    }

    // ---- UDP discovery ----

    void startDiscovery(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(port);
        socket.setBroadcast(true);
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (true) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    if (!Arrays.equals(Arrays.copyOfRange(buffer, 0, packet.getLength()), DISCOVERY_REQUEST)) continue;
                    byte[] reply = discoveryReply();
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    log("UDP " + port + " discovery request from " + packet.getSocketAddress() + " -> reply " + reply.length + " bytes");
                } catch (IOException e) {
                    log("UDP " + port + " error: " + e);
                }
            }
        }, "discovery-" + port);
        thread.start();
    }

    /** 18-byte header (00 0A 6F E0, 00 81 = 0x8100 read low byte first, payload length big-endian, 10 free bytes), then the payload. */
    synchronized byte[] discoveryReply() {
        reloadIfChanged();
        JsonObject discovery = object(data, "discovery");
        String lanIp = address != null ? address : text(discovery, "lanIpAddress");
        byte[] plain = ("HWID=" + text(discovery, "hwid") + "\nDNSS_HOST_NAME=" + text(discovery, "hostName")
                + "\nLAN_IP_ADDRESS=" + lanIp + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] reply = new byte[18 + plain.length];
        System.arraycopy(new byte[]{0x00, 0x0A, 0x6F, (byte) 0xE0, 0x00, (byte) 0x81}, 0, reply, 0, 6);
        reply[6] = (byte) (plain.length >> 8);
        reply[7] = (byte) plain.length;
        for (int i = 0; i < plain.length; i++) reply[18 + i] = (byte) ENCODE[plain[i] & 0xFF];
        return reply;
    }

    // ---- HTTPS ----

    static SSLContext sslContext(Path keystore) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    void startHttps(int port, SSLContext ssl) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** One answer: status code, body, content type, cookies to set, and a note for the log line. */
    static final class Reply {
        final int code;
        final byte[] body;
        final String type;
        final List<String> cookies = new ArrayList<>();
        String note = "";

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }

        Reply note(String note) {
            this.note = " " + note;
            return this;
        }
    }

    Reply json(int code, JsonElement body) {
        return new Reply(code, gson.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static Reply plainText(int code, String body) {
        return new Reply(code, body.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    static JsonObject status(String status) {
        JsonObject object = new JsonObject();
        object.addProperty("status", status);
        return object;
    }

    /** {"status":"ok","data":data} */
    Reply ok(JsonElement data) {
        JsonObject object = status("ok");
        object.add("data", data);
        return json(200, object);
    }

    Reply notOkay(String why) {
        return json(200, status("error")).note(why);
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String hostName = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reply reply;
        try {
            synchronized (this) {
                reloadIfChanged();
                reply = route(method, hostName, path, body, cookies(exchange));
            }
        } catch (Exception e) {
            reply = json(500, status("error")).note(e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (String cookie : reply.cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
        log(method + " " + host + " " + path + " -> " + reply.code + reply.note);
    }

    static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split("[;,]")) {
                int eq = part.indexOf('=');
                if (eq > 0) cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
            }
        }
        return cookies;
    }

    String newSession(Reply reply, String cookieName) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        reply.cookies.add(cookieName + "=" + token + "; Path=/");
        return token.toString();
    }

    Reply route(String method, String host, String path, String body, Map<String, String> cookies) {
        boolean viaRelay = host.endsWith(RELAY_DOMAIN);
        if (viaRelay && !host.equals((text(data, "productId") + RELAY_DOMAIN).toLowerCase(Locale.ROOT)))
            return plainText(404, "unknown remote access host").note("(unknown product)");
        if (path.equals("/"))
            return viaRelay && method.equals("POST") ? remoteLogin(body) : plainText(404, "not found");
        if (viaRelay && !relaySessions.contains(cookies.get(RELAY_COOKIE)))
            return json(401, status("error")).note("(no remote access session)");
        if (method.equals("POST") && path.equals("/tksuite/api/login")) return login(body, false);
        if (method.equals("POST") && path.equals("/tkset/api/login")) return login(body, true);
        String login = pbxSessions.get(cookies.get(PBX_COOKIE));
        JsonObject user = login == null ? null : find(list("users"), u -> login.equals(text(u, "login")));
        if (user == null) return json(401, status("error")).note("(no session)");
        if (method.equals("GET")) return download(path);
        if (!method.equals("POST")) return plainText(405, "method not allowed");
        JsonObject request;
        try {
            request = new JsonParser().parse(body).getAsJsonObject();
        } catch (Exception e) {
            return plainText(400, "body is not a JSON object");
        }
        String userObjectId = text(user, "objectId");
        switch (path) {
            case "/tksuite/api/connections": return connections(request);
            case "/tksuite/api/contacts": return contacts(request);
            case "/tksuite/api/users": return ok(copies(list("users"), u -> true, "login", "password"));
            case "/tksuite/api/numberbundles": return ok(copies(list("numberbundles"), e -> true));
            case "/tksuite/api/faxes": return ok(copies(list("faxes"), e -> true));
            case "/tksuite/api/user/action": return userAction(request, user);
            case "/tkset/api/profiles": return ok(copies(list("profiles"), under("objectId", prefix(request, userObjectId))));
            case "/tkset/api/profile/action": return activateProfile(request);
            case "/tkset/api/diversions": return ok(copies(list("diversions"), under("objectId", prefix(request, userObjectId))));
            case "/tkset/api/diversion/action": return toggleDiversion(request);
            case "/tkset/api/multifunctions": return ok(copies(list("multifunctions"), e -> true));
            case "/tkset/api/multifunction/action": return setMultifunction(request);
            case "/tkset/api/voiceboxglobal": return ok(copies(list("voiceboxglobal"), e -> true));
            case "/tkset/api/voiceboxlist": return ok(copies(list("voiceboxlist"), under("id", text(request, "modelPrefix"))));
            case "/tkset/api/voiceboxmessages": return ok(copies(list("voiceboxmessages"), under("id", text(request, "modelPrefix"))));
            default: return plainText(404, "not found");
        }
    }

    // ---- logins ----

    /** Remote access login: form body action=login&username=..&password=.. against the file's "remote". */
    Reply remoteLogin(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        JsonObject remote = object(data, "remote");
        if (!"login".equals(form.get("action")) || !Objects.equals(form.get("username"), text(remote, "login"))
                || !Objects.equals(form.get("password"), text(remote, "password")))
            return plainText(401, "remote access login failed").note("remote login " + form.get("username") + " refused");
        Reply reply = plainText(200, "remote access login ok");
        relaySessions.add(newSession(reply, RELAY_COOKIE));
        return reply.note("remote login " + form.get("username"));
    }

    Reply login(String body, boolean tkset) {
        JsonObject credentials;
        try {
            credentials = object(new JsonParser().parse(body).getAsJsonObject(), "data");
        } catch (Exception e) {
            return plainText(400, "body is not a JSON object");
        }
        String login = text(credentials, "login");
        JsonObject user = find(list("users"), u -> Objects.equals(login, text(u, "login")));
        if (user == null || !Objects.equals(text(user, "password"), text(credentials, "password"))) {
            JsonObject failed = status("error");
            failed.add("data", status("Login failed"));
            return json(200, failed).note("login " + login + " refused");
        }
        JsonObject answer = status("Login Ok");
        if (!tkset) {
            answer.addProperty("userUUID", text(user, "uuid"));
            JsonObject info = new JsonObject();
            info.addProperty("productId", text(data, "productId"));
            info.addProperty("userObjectId", text(user, "objectId"));
            info.add("versionInfo", object(data, "versionInfo"));
            if (data.has("dataprotecton")) info.add("dataprotecton", data.get("dataprotecton"));
            JsonArray licenses = new JsonArray();
            for (JsonElement name : list("licenses")) {
                JsonObject license = new JsonObject();
                license.add("license", new JsonObject());
                license.getAsJsonObject("license").add("name", name);
                licenses.add(license);
            }
            info.add("licenses", licenses);
            answer.add("loginInfo", info);
        }
        Reply reply = ok(answer);
        pbxSessions.put(newSession(reply, PBX_COOKIE), login);
        return reply.note("login " + login + (tkset ? " (tkset)" : " (tksuite)"));
    }

    // ---- lists ----

    /** listByTimestamp: connections that started after data.timestamp, newest first. */
    Reply connections(JsonObject request) {
        if (!"listByTimestamp".equals(text(request, "action"))) return notOkay("unknown action " + text(request, "action"));
        long since = number(object(request, "data"), "timestamp", 0);
        JsonArray list = copies(list("connections"), c -> number(c, "start", 0) > since);
        List<JsonElement> sorted = new ArrayList<>();
        list.forEach(sorted::add);
        sorted.sort(Comparator.comparingLong((JsonElement c) -> number(c.getAsJsonObject(), "start", 0)).reversed());
        JsonArray answer = new JsonArray();
        sorted.forEach(answer::add);
        return ok(answer).note(answer.size() + " since " + since);
    }

    /**
     * Contacts changed after the client's syncTs (request "data"; 0 = all), paged by offset and size.
     * A contact's "modified" (server-only) defaults to the file's contactsSyncTs.
     */
    Reply contacts(JsonObject request) {
        long since = number(request, "data", 0);
        int offset = (int) number(request, "offset", 0);
        int size = (int) number(request, "size", 50);
        long syncTs = number(data, "contactsSyncTs", 0);
        JsonArray all = list("contacts");
        JsonArray changed = copies(all, c -> since == 0 || number(c, "modified", syncTs) > since, "modified");
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(changed.size(), offset + size); i++) {
            JsonObject contact = changed.get(i).getAsJsonObject();
            for (String field : CONTACT_TEXT_FIELDS) if (!contact.has(field)) contact.addProperty(field, "");
            for (String field : new String[]{"addresses", "numbers"}) if (!contact.has(field)) contact.add(field, new JsonArray());
            page.add(contact);
        }
        JsonObject answer = status("ok");
        answer.addProperty("syncTs", syncTs);
        answer.addProperty("size", page.size());
        answer.addProperty("gbCtSize", all.size());
        answer.add("contacts", page);
        return json(200, answer).note(page.size() + " of " + changed.size() + " changed since " + since + " at offset " + offset);
    }

    /** The prefix a per-user list is filtered by: the request's prefixObjectId, else the user's objectId. */
    static String prefix(JsonObject request, String userObjectId) {
        String prefix = text(request, "prefixObjectId");
        return prefix != null ? prefix : userObjectId;
    }

    /** Entries whose key starts with prefix + "/" (all entries when prefix is null). */
    static Predicate<JsonObject> under(String key, String prefix) {
        return e -> prefix == null || (text(e, key) != null && text(e, key).startsWith(prefix + "/"));
    }

    // ---- actions ----

    Reply userAction(JsonObject request, JsonObject user) {
        String action = text(request, "action");
        JsonObject body = object(request, "data");
        switch (action == null ? "" : action) {
            case "remoteRequestStart":
                remoteRequests++;
                return json(200, status("ok")).note("remoteRequestStart #" + remoteRequests + " by " + text(user, "login"));
            case "remoteAppAccessCredentials": {
                JsonObject remote = object(data, "remote");
                int call = credentialsCalls++;
                JsonObject answer = new JsonObject();
                answer.addProperty("appAccessState", step(remote.get("appAccessState"), call));
                answer.addProperty("currentRemoteState", step(remote.get("currentRemoteState"), call));
                answer.addProperty("login", text(remote, "login"));
                answer.addProperty("password", text(remote, "password"));
                return ok(answer).note("remoteAppAccessCredentials #" + (call + 1) + " state "
                        + answer.get("appAccessState") + "/" + answer.get("currentRemoteState"));
            }
            case "activatePushRequest":
                pushTopics.put(text(body, "toTopicsUser"), text(body, "userUuid"));
                return json(200, status("ok")).note("activatePushRequest topic " + text(body, "toTopicsUser") + " user " + text(body, "userUuid"));
            default:
                return notOkay("unknown action " + action);
        }
    }

    /** A number, or the call-th entry of an array of numbers (the last one repeats); missing = 0. */
    static int step(JsonElement value, int call) {
        if (value == null || value.isJsonNull()) return 0;
        if (!value.isJsonArray()) return value.getAsInt();
        JsonArray steps = value.getAsJsonArray();
        return steps.size() == 0 ? 0 : steps.get(Math.min(call, steps.size() - 1)).getAsInt();
    }

    /** activate: the profile becomes active, every other profile of the same user inactive. */
    Reply activateProfile(JsonObject request) {
        String id = text(object(request, "data"), "objectId");
        JsonObject profile = find(list("profiles"), p -> Objects.equals(id, text(p, "objectId")));
        if (!"activate".equals(text(request, "action")) || profile == null || !id.contains("/3:"))
            return notOkay("activate " + id + ": no such profile");
        String owner = id.substring(0, id.indexOf("/3:"));
        for (JsonElement p : list("profiles")) {
            String other = text(p.getAsJsonObject(), "objectId");
            if (other != null && other.startsWith(owner + "/3:")) p.getAsJsonObject().addProperty("active", other.equals(id));
        }
        return json(200, status("ok")).note("activate profile " + id);
    }

    /** toggle: sets the diversion's active to data.active (1/0). */
    Reply toggleDiversion(JsonObject request) {
        JsonObject body = object(request, "data");
        String id = text(body, "objectId");
        JsonObject diversion = find(list("diversions"), d -> Objects.equals(id, text(d, "objectId")));
        if (!"toggle".equals(text(request, "action")) || diversion == null || !body.has("active"))
            return notOkay("toggle " + id + ": no such diversion");
        boolean active = body.get("active").getAsBoolean();
        diversion.addProperty("active", active ? 1 : 0);
        return json(200, status("ok")).note("diversion " + id + " active " + active);
    }

    /** MultifuncSetIntValue: element.state becomes "1" or "0" from data.setValue. */
    Reply setMultifunction(JsonObject request) {
        JsonObject body = object(request, "data");
        String id = text(body, "multifuncObjId");
        JsonObject multifunction = find(list("multifunctions"), m -> Objects.equals(id, text(m, "id")));
        if (!"MultifuncSetIntValue".equals(text(request, "action")) || multifunction == null)
            return notOkay("MultifuncSetIntValue " + id + ": no such multifunction");
        String state = number(body, "setValue", 0) != 0 ? "1" : "0";
        if (!multifunction.has("element")) multifunction.add("element", new JsonObject());
        multifunction.getAsJsonObject("element").addProperty("state", state);
        return json(200, status("ok")).note("multifunction " + id + " " + text(body, "variableKey") + " = " + state);
    }

    // ---- downloads ----

    /** A name is served only when the lists name it; the bytes come from files/ (or the "files" alias map). */
    Reply download(String path) {
        String[] part = path.split("/");
        String name = null;
        if (path.startsWith("/tksuite/api/file/") && part.length == 6) {
            String id = part[5];
            switch (part[4]) {
                case "contact":
                    if (find(list("contacts"), c -> id.equals(text(c, "photo"))) != null) name = id;
                    break;
                case "entry": {
                    JsonObject c = find(list("connections"), e -> id.equals(text(e, "uuid")) && !isEmpty(text(e, "filename")));
                    if (c != null) name = text(c, "filename");
                    break;
                }
                case "image": {
                    JsonObject c = find(list("connections"), e -> !isEmpty(text(e, "imageRef")) && id.equals("orig_" + text(e, "imageRef")));
                    if (c != null) name = text(c, "imageRef");
                    break;
                }
                case "fax":
                    if (find(list("connections"), e -> id.equals(text(e, "faxFilename")) || id.equals(text(e, "file"))) != null
                            || find(list("faxes"), f -> id.equals(text(f, "file"))) != null) name = id;
                    break;
                default:
            }
        } else if (path.startsWith("/tkset/api/file/voicebox/") && part.length == 8) {
            JsonObject m = find(list("voiceboxmessages"), e -> {
                JsonObject element = object(e, "element");
                return part[5].equals(text(element, "mailbox")) && part[6].equals(text(element, "state")) && part[7].equals(text(element, "filename"));
            });
            if (m != null) name = part[7];
        }
        if (name == null) return plainText(404, "not found").note("(not in the lists)");
        JsonObject aliases = object(data, "files");
        String stored = text(aliases, name) != null ? text(aliases, name) : name;
        Path file = filesDir.resolve(stored).normalize();
        if (!file.startsWith(filesDir) || !Files.isRegularFile(file)) return plainText(404, "not found").note("(no file " + stored + ")");
        try {
            return new Reply(200, Files.readAllBytes(file), contentType(stored)).note(file.getFileName().toString());
        } catch (IOException e) {
            return plainText(500, "file not readable").note(e.toString());
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    // ---- JSON helpers ----

    /** The live array (actions change it in place); empty when missing. */
    JsonArray list(String key) {
        if (data.has(key) && data.get(key).isJsonArray()) return data.getAsJsonArray(key);
        return new JsonArray();
    }

    /** Deep copies of the entries that match, without the server-only keys. */
    static JsonArray copies(JsonArray list, Predicate<JsonObject> filter, String... serverOnly) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            if (!e.isJsonObject() || !filter.test(e.getAsJsonObject())) continue;
            JsonObject copy = e.getAsJsonObject().deepCopy();
            for (String key : serverOnly) copy.remove(key);
            out.add(copy);
        }
        return out;
    }

    static JsonObject find(JsonArray list, Predicate<JsonObject> filter) {
        for (JsonElement e : list) if (e.isJsonObject() && filter.test(e.getAsJsonObject())) return e.getAsJsonObject();
        return null;
    }

    static JsonObject object(JsonObject parent, String key) {
        return parent != null && parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : new JsonObject();
    }

    static String text(JsonObject parent, String key) {
        return parent != null && parent.has(key) && parent.get(key).isJsonPrimitive() ? parent.get(key).getAsString() : null;
    }

    static long number(JsonObject parent, String key, long fallback) {
        try {
            return parent != null && parent.has(key) && parent.get(key).isJsonPrimitive() ? parent.get(key).getAsLong() : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

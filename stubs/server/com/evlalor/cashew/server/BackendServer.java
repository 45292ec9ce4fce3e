/*
 * Stand-in for the app's backend (the service at the resource `host`), which can't be reached here:
 * a plain HTTP server on loopback that answers every call api.DataManager makes, from its own state
 * (users, sessions, apps and their members, devices, push tokens, notification states, uploads,
 * sent mails) and from a data folder the tester writes (users.json, demo_apps.json,
 * apps/<id>/{app.json, conf.json, items/<type>/<id>.json|html}, images/, files/). "${base}" in a
 * data file is replaced by this server's base URL. Replies are JSON objects; every error is
 * {"resultSet":{"error":{"code":N,"message":"..."}}}, sent with status 200 so that the app reads
 * its code. Cached calls get Last-Modified (the newest mtime of the files behind the answer, or of
 * the last change to shares) and 304 when If-Modified-Since is not older.
 */
package com.evlalor.cashew.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Loopback HTTP stand-in for the app's backend; see the head comment. */
public final class BackendServer {
    /** Shortest password createUser and changeUserPassword accept. */
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s<>,]+@[^@\\s<>,]+\\.[^@\\s<>,]+");
    private static final Pattern NAMED_EMAIL = Pattern.compile("(.*)<([^<>]*)>\\s*");
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private final File dataDir;
    private final File uploadDir;
    private HttpServer server;
    private ExecutorService executor;

    private final Map<Integer, User> users = new TreeMap<Integer, User>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Integer> activationCodes = new HashMap<String, Integer>();
    private final Map<String, App> apps = new HashMap<String, App>();
    private final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
    private final Map<String, String> pushTokens = new HashMap<String, String>();
    private final Map<String, Boolean> notificationStates = new HashMap<String, Boolean>();
    private final List<JSONObject> mails = new ArrayList<JSONObject>();
    private final List<Upload> uploads = new ArrayList<Upload>();
    private final List<String> requestLog = new ArrayList<String>();
    private final Random random = new Random();
    private int nextUserId = 1;
    /** Time of the last change to users or shares, for the Last-Modified of the app lists. */
    private long stateTime = System.currentTimeMillis();
    private String minimumVersion = null;
    private boolean activationRequired = false;
    private String basicAuth = null;
    /** Evernote's service stand-in, run under /evernote (its host in a conf.json: "${base}evernote"). */
    public final EvernoteServer evernote;

    /** A server answering from the given data folder; uploads go to a new temporary folder. */
    public BackendServer(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        this.uploadDir = Files.createTempDirectory("cashew-uploads").toFile();
        this.evernote = new EvernoteServer(dataDir);
        File usersFile = new File(dataDir, "users.json");
        if (usersFile.isFile()) {
            JSONArray list = new JSONArray(readText(usersFile));
            for (int i = 0; i < list.length(); i++) {
                JSONObject u = list.getJSONObject(i);
                User user = newUser(u.optInt("user_id", nextUserId), u.getString("email"), u.optString("fullname", null));
                user.password = u.optString("password", null);
                user.active = u.optBoolean("active", true);
            }
        }
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free port. */
    public BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.createContext("/evernote", evernote::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to put in AppConfig.settings.serviceUrl, e.g. http://127.0.0.1:8765/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs the server on 8765 (or args[0]) with stubs/server/data (or args[1]) until killed. */
    public static void main(String[] args) throws IOException, JSONException {
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        BackendServer backend = new BackendServer(data).start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Backend stand-in at " + backend.baseUrl() + " with data " + data.getAbsolutePath());
    }

    //--- Helpers for tests ---------------------------------------------------------------------------------------

    /** Adds an active user and returns its id. */
    public synchronized int addUser(String email, String password, String fullname) {
        User user = newUser(nextUserId, email, fullname);
        user.password = password;
        user.active = true;
        return user.id;
    }

    /** Activates the account, as the link of the activation mail does. */
    public synchronized void activateUser(String email) {
        knownUser(email).active = true;
    }

    /** When set, createUser answers "required" and the account can't log in until activated. */
    public synchronized void setActivationRequired(boolean required) {
        activationRequired = required;
    }

    /** checkKawetVersion answers error 2 below this version; null accepts every version. */
    public synchronized void setMinimumVersion(String version) {
        minimumVersion = version;
    }

    /** Refuses the app with code 51 or 52 to everyone; 0 lifts it. */
    public synchronized void setAccessDenied(String appId, int code) {
        try {
            app(appId).deniedCode = code;
        } catch (JSONException | IOException | NullPointerException e) {
            throw new IllegalArgumentException("No app " + appId, e);
        }
    }

    /** Makes the user's tokens answer 42006. */
    public synchronized void expireSessions(String email) {
        int id = knownUser(email).id;
        for (Session session : sessions.values()) {
            if (session.userId == id) {
                session.expired = true;
            }
        }
    }

    /** Requires HTTP basic auth on every call (null: none); the app sends the service URL's user info. */
    public synchronized void setBasicAuth(String user, String password) {
        basicAuth = user == null ? null : user + ":" + password;
    }

    /** The infos registerDevice got for this device id (plus its "apps"), or null. */
    public synchronized JSONObject getDevice(String deviceId) {
        return devices.get(deviceId);
    }

    /** The push token the device registered for the app (null appId: the launcher), or null. */
    public synchronized String getPushToken(String deviceId, String appId) {
        return pushTokens.get(deviceId + "|" + (appId == null ? "" : appId));
    }

    /** The notification state set from the device by the user (null: anonymous) for the app (null: launcher). */
    public synchronized Boolean getNotificationState(String deviceId, String email, String appId) {
        String userId = email == null ? "" : String.valueOf(knownUser(email).id);
        return notificationStates.get(deviceId + "|" + userId + "|" + (appId == null ? "" : appId));
    }

    /** Mails sent so far: {to, subject, body}. */
    public synchronized List<JSONObject> getMails() {
        return new ArrayList<JSONObject>(mails);
    }

    /** Files received by uploadFile, oldest first. */
    public synchronized List<File> getUploads() {
        List<File> files = new ArrayList<File>();
        for (Upload upload : uploads) {
            files.add(upload.file);
        }
        return files;
    }

    /** "METHOD /path status" of every request so far. */
    public synchronized List<String> getRequestLog() {
        return new ArrayList<String>(requestLog);
    }

    //--- Model -----------------------------------------------------------------------------------------------------

    private static final class User {
        int id;
        String email;
        String fullname;
        /** Null for an address an app was shared with that has no account yet. */
        String password;
        boolean active;
    }

    private static final class Session {
        int userId;
        boolean expired;
    }

    private static final class Member {
        boolean admin;
        boolean owner;

        /** An owner manages the app as its administrators do. */
        boolean manages() {
            return admin || owner;
        }
    }

    private static final class App {
        String id;
        File dir;
        int deniedCode;
        final Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
    }

    private static final class Upload {
        String appId;
        String parentId;
        File file;
    }

    /** An answer in the error shape. */
    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;

        ApiError(int code, String message) {
            this(200, code, message);
        }

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Reply {
        int status = 200;
        byte[] body;
        String contentType;
        /** Last-Modified in ms, 0 for none. */
        long lastModified;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(byte[] body, String contentType, long lastModified) {
            this.body = body;
            this.contentType = contentType;
            this.lastModified = lastModified;
        }
    }

    private static final class Part {
        String filename;
        String contentType;
        byte[] content;
    }

    private User newUser(int id, String email, String fullname) {
        User user = new User();
        user.id = id;
        user.email = email;
        user.fullname = fullname != null ? fullname : email.substring(0, Math.max(0, email.indexOf('@')));
        users.put(id, user);
        nextUserId = Math.max(nextUserId, id + 1);
        return user;
    }

    private User findUser(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private User knownUser(String email) {
        User user = findUser(email);
        if (user == null) {
            throw new IllegalArgumentException("No user " + email);
        }
        return user;
    }

    /** The app of data/apps/<id> (it exists when it has a conf.json), its members read once from app.json. */
    private App app(String id) throws JSONException, IOException {
        App app = apps.get(id);
        if (app == null) {
            File dir = new File(dataDir, "apps/" + id);
            if (id.isEmpty() || id.contains("/") || id.contains("..") || !new File(dir, "conf.json").isFile()) {
                return null;
            }
            app = new App();
            app.id = id;
            app.dir = dir;
            JSONObject meta = meta(app);
            String owner = meta.optString("owner", "");
            if (!owner.isEmpty()) {
                member(app, owner, null).owner = true;
            }
            JSONArray list = meta.optJSONArray("users");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject u = list.getJSONObject(i);
                member(app, u.getString("email"), u.optString("fullname", null)).admin = u.optInt("is_admin") == 1;
            }
            apps.put(id, app);
        }
        return app;
    }

    /** The member entry of the address, adding the user (without account if unknown) and the membership. */
    private Member member(App app, String email, String fullname) {
        User user = findUser(email);
        if (user == null) {
            user = newUser(nextUserId, email, fullname);
        }
        Member member = app.members.get(user.id);
        if (member == null) {
            member = new Member();
            app.members.put(user.id, member);
        }
        return member;
    }

    private JSONObject meta(App app) throws JSONException, IOException {
        File file = new File(app.dir, "app.json");
        return file.isFile() ? new JSONObject(readText(file)) : new JSONObject();
    }

    //--- HTTP ------------------------------------------------------------------------------------------------------

    /** One request: path segments (decoded), headers and the parsed body. */
    private final class Request {
        final HttpExchange exchange;
        final String method;
        final List<String> segments = new ArrayList<String>();
        /** resultSet of the "data" field of a POST, null if absent or unreadable. */
        JSONObject data;
        final Map<String, Part> parts = new HashMap<String, Part>();

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            for (String s : exchange.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    segments.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
                }
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = header("Content-Type");
            String dataText = null;
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                parseMultipart(body, headerParam(type, "boundary"), parts);
                Part part = parts.get("data");
                if (part != null) {
                    dataText = new String(part.content, charset(part.contentType, StandardCharsets.ISO_8859_1));
                }
            } else if (body.length > 0) {
                Charset cs = charset(type, StandardCharsets.ISO_8859_1);
                for (String pair : new String(body, cs).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), cs.name()).equals("data")) {
                        dataText = URLDecoder.decode(pair.substring(eq + 1), cs.name());
                    }
                }
            }
            if (dataText != null) {
                try {
                    data = new JSONObject(dataText).optJSONObject("resultSet");
                } catch (JSONException e) {
                    data = null;
                }
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String segment(int i) {
            return i < segments.size() ? segments.get(i) : "";
        }

        JSONObject data() throws ApiError {
            if (data == null) {
                throw new ApiError(1, "Missing form field data={\"resultSet\":{...}}");
            }
            return data;
        }

        void require(String expected) throws ApiError {
            if (!method.equals(expected)) {
                throw new ApiError(405, 1, segment(0) + " takes " + expected);
            }
        }

        /** If-Modified-Since in ms, or -1. */
        long ifModifiedSince() {
            String value = header("If-Modified-Since");
            if (value != null) {
                try {
                    return httpDateFormat().parse(value).getTime();
                } catch (ParseException e) {
                    return -1;
                }
            }
            return -1;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request req = new Request(exchange);
            Reply reply;
            try {
                if (!authorized(req)) {
                    reply = errorReply(401, 1, "Authentication required");
                    reply.headers.put("WWW-Authenticate", "Basic realm=\"Cashew\"");
                } else if (req.segment(0).equals("images") || req.segment(0).equals("files")
                        || req.segment(0).equals("uploads")) {
                    reply = file(req);
                } else {
                    synchronized (this) {
                        reply = call(req);
                    }
                }
            } catch (ApiError e) {
                reply = errorReply(e.status, e.code, e.getMessage());
            }
            int status = send(req, reply);
            synchronized (this) {
                requestLog.add(req.method + " " + exchange.getRequestURI().getRawPath() + " " + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private synchronized boolean authorized(Request req) {
        if (basicAuth == null) {
            return true;
        }
        String expected = "Basic " + Base64.getEncoder().encodeToString(basicAuth.getBytes(StandardCharsets.UTF_8));
        return expected.equals(req.header("Authorization"));
    }

    /** Sends the reply, or 304 when it has a Last-Modified not newer than If-Modified-Since; returns the status. */
    private int send(Request req, Reply reply) throws IOException {
        int status = reply.status;
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            req.exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (reply.lastModified > 0) {
            long since = req.ifModifiedSince();
            if (status == 200 && since >= 0 && reply.lastModified / 1000 <= since / 1000) {
                status = 304;
            }
            req.exchange.getResponseHeaders().set("Last-Modified", httpDateFormat().format(new Date(reply.lastModified)));
        }
        if (status != 304 && reply.contentType != null) {
            req.exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (status == 304 || req.method.equals("HEAD") || reply.body.length == 0) {
            req.exchange.sendResponseHeaders(status, -1);
        } else {
            req.exchange.sendResponseHeaders(status, reply.body.length);
            req.exchange.getResponseBody().write(reply.body);
        }
        return status;
    }

    private static Reply jsonReply(JSONObject json, long lastModified) {
        return new Reply(json.toString().getBytes(StandardCharsets.UTF_8), JSON_TYPE, lastModified);
    }

    private static Reply errorReply(int status, int code, String message) {
        try {
            JSONObject error = new JSONObject().put("code", code).put("message", message);
            Reply reply = jsonReply(new JSONObject().put("resultSet", new JSONObject().put("error", error)), 0);
            reply.status = status;
            return reply;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply resultSet(String key, Object value) throws JSONException {
        return jsonReply(new JSONObject().put("resultSet", new JSONObject().put(key, value)), 0);
    }

    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    //--- Calls -----------------------------------------------------------------------------------------------------

    private Reply call(Request req) throws ApiError, JSONException, IOException {
        String name = req.segment(0);
        switch (name) {
            case "checkKawetVersion":
                req.require("GET");
                if (minimumVersion != null && compareVersions(req.segment(1), minimumVersion) < 0) {
                    throw new ApiError(2, "Version " + minimumVersion + " or later is required");
                }
                return resultSet("success", "YES");
            case "registerDevice":
                return registerDevice(req);
            case "getAppConf":
                return getAppConf(req);
            case "getFullApp":
                return getFullApp(req);
            case "getItemContent":
                return getItemContent(req);
            case "createUser":
                return createUser(req);
            case "activateUser":
                req.require("GET");
                Integer userId = activationCodes.remove(req.segment(1));
                if (userId == null) {
                    throw new ApiError(1, "Unknown activation code");
                }
                users.get(userId).active = true;
                return resultSet("success", "YES");
            case "loginUser":
                return loginUser(req);
            case "logoutUser":
                req.require("GET");
                requireUser(req);
                sessions.remove(req.header("KawetOAuth"));
                return resultSet("success", "YES");
            case "forgotPassword":
                return forgotPassword(req);
            case "changeUserPassword":
                return changeUserPassword(req);
            case "changeUserEmail":
                return changeUserEmail(req);
            case "getUserApps":
                return getUserApps(req);
            case "getDemoApps":
                return getDemoApps(req);
            case "shareApp":
                return shareApp(req);
            case "unshareApp":
                return unshareApp(req);
            case "registerDeviceNotificationToken":
            case "unregisterDeviceNotificationToken":
                return deviceNotificationToken(req, name.startsWith("register"));
            case "setUserNotificationState":
                return setUserNotificationState(req);
            case "uploadFile":
                return uploadFile(req);
            default:
                throw new ApiError(404, 1, "Unknown call " + name);
        }
    }

    private Reply registerDevice(Request req) throws ApiError, JSONException {
        req.require("POST");
        JSONObject infos = req.data().optJSONObject("infos");
        String model = infos != null ? infos.optString("model", "") : "";
        if (model.isEmpty()) {
            throw new ApiError(1, "Missing infos.model");
        }
        JSONObject device = new JSONObject(infos.toString());
        device.put("apps", req.data.optJSONArray("apps"));
        device.put("launcherId", req.header("KawetLauncherId"));
        devices.put(model, device);
        return resultSet("success", "YES");
    }

    private Reply getAppConf(Request req) throws ApiError, JSONException, IOException {
        req.require("GET");
        App app = accessibleApp(req.segment(1), req);
        File conf = new File(app.dir, "conf.json");
        JSONObject json = new JSONObject().put("resultSet", new JSONObject().put(app.id, readJson(conf)));
        return jsonReply(json, Math.max(conf.lastModified(), new File(app.dir, "app.json").lastModified()));
    }

    /** Every tt://details list of the app, as DumpAsyncTask caches them. */
    private Reply getFullApp(Request req) throws ApiError, JSONException, IOException {
        if (!req.method.equals("HEAD")) {
            req.require("GET");
        }
        App app = accessibleApp(req.segment(1), req);
        long lastModified = new File(app.dir, "conf.json").lastModified();
        JSONObject results = new JSONObject();
        File[] lists = new File(app.dir, "items/details").listFiles((dir, n) -> n.endsWith(".json"));
        if (lists != null) {
            Arrays.sort(lists);
            for (File list : lists) {
                String id = URLDecoder.decode(list.getName().substring(0, list.getName().length() - 5), "UTF-8");
                results.put("tt://details/" + id, readJson(list));
                lastModified = Math.max(lastModified, list.lastModified());
            }
        }
        JSONObject resultSet = new JSONObject().put("total", results.length()).put("results", results);
        return jsonReply(new JSONObject().put("resultSet", resultSet), lastModified);
    }

    /** getItemContent/<app>/<type>/<id>[/0/0/]: items/<type>/<id>.json or .html; photos add the uploads. */
    private Reply getItemContent(Request req) throws ApiError, JSONException, IOException {
        req.require("GET");
        App app = accessibleApp(req.segment(1), req);
        String type = req.segment(2);
        String id = req.segment(3);
        File dir = new File(app.dir, "items/" + type);
        String fileName = URLEncoder.encode(id, "UTF-8");
        if (type.isEmpty() || type.contains("..") || type.contains("/") || id.isEmpty() || fileName.equals("..")) {
            throw new ApiError(404, 1, "No item " + type + "/" + id);
        }
        File json = new File(dir, fileName + ".json");
        File html = new File(dir, fileName + ".html");
        List<Upload> added = new ArrayList<Upload>();
        for (Upload upload : uploads) {
            if (type.equals("photos") && upload.appId.equals(app.id) && upload.parentId.equals(id)) {
                added.add(upload);
            }
        }
        if (json.isFile() || !added.isEmpty()) {
            JSONObject content = json.isFile() ? readJson(json) : new JSONObject();
            long lastModified = json.lastModified();
            if (!added.isEmpty()) {
                JSONObject resultSet = content.optJSONObject("resultSet");
                if (resultSet == null) {
                    content.put("resultSet", resultSet = new JSONObject());
                }
                JSONArray results = resultSet.optJSONArray("results");
                if (results == null) {
                    resultSet.put("results", results = new JSONArray());
                }
                for (Upload upload : added) {
                    String url = baseUrl() + "uploads/" + app.id + "/" + upload.file.getName();
                    results.put(new JSONObject().put("image", url).put("smallImage", url).put("title", ""));
                    lastModified = Math.max(lastModified, upload.file.lastModified());
                }
            }
            return jsonReply(content, lastModified);
        }
        if (html.isFile()) {
            byte[] page = readText(html).replace("${base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
            return new Reply(page, "text/html; charset=utf-8", html.lastModified());
        }
        throw new ApiError(404, 1, "No item " + type + "/" + id);
    }

    private Reply createUser(Request req) throws ApiError, JSONException {
        req.require("POST");
        String email = req.data().optString("email", "").trim();
        String password = req.data.optString("password", "");
        checkEmail(email, null);
        if (password.length() < MIN_PASSWORD_LENGTH) {
            throw new ApiError(14, "The password needs " + MIN_PASSWORD_LENGTH + " characters or more");
        }
        // An address an app was shared with becomes an account here
        User user = findUser(email);
        if (user == null) {
            user = newUser(nextUserId, email, null);
        }
        user.password = password;
        user.active = !activationRequired;
        stateTime = Math.max(System.currentTimeMillis(), stateTime + 1000);
        if (!activationRequired) {
            return resultSet("success", "YES");
        }
        String code = UUID.randomUUID().toString();
        activationCodes.put(code, user.id);
        mail(email, "Activate your account", "Open " + baseUrl() + "activateUser/" + code + " to activate your account.");
        return resultSet("success", "required");
    }

    private Reply loginUser(Request req) throws ApiError, JSONException {
        req.require("POST");
        User user = findUser(req.data().optString("username", "").trim());
        if (user == null || user.password == null || !user.password.equals(req.data.optString("password"))) {
            throw new ApiError(42004, "Wrong e-mail or password");
        }
        if (!user.active) {
            throw new ApiError(22, "The account is not activated yet");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        Session session = new Session();
        session.userId = user.id;
        sessions.put(token, session);
        JSONObject resultSet = new JSONObject().put("access_token", token).put("token_type", "bearer")
                .put("user_id", user.id).put("fullname", user.fullname);
        return jsonReply(new JSONObject().put("resultSet", resultSet), 0);
    }

    /** Mails the account a new password. */
    private Reply forgotPassword(Request req) throws ApiError, JSONException {
        req.require("POST");
        User user = findUser(req.data().optString("email", "").trim());
        if (user == null || user.password == null) {
            throw new ApiError(41, "No account has this e-mail");
        }
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append((char) ('a' + random.nextInt(26)));
        }
        user.password = password.toString();
        mail(user.email, "Your new password", "Your new password is " + user.password);
        return resultSet("success", "YES");
    }

    private Reply changeUserPassword(Request req) throws ApiError, JSONException {
        req.require("POST");
        User user = requireUser(req);
        if (!user.password.equals(req.data().optString("password"))) {
            throw new ApiError(15, "Wrong password");
        }
        String newPassword = req.data.optString("new_password", "");
        if (newPassword.length() < MIN_PASSWORD_LENGTH) {
            throw new ApiError(14, "The new password needs " + MIN_PASSWORD_LENGTH + " characters or more");
        }
        user.password = newPassword;
        return resultSet("success", "YES");
    }

    private Reply changeUserEmail(Request req) throws ApiError, JSONException {
        req.require("POST");
        User user = requireUser(req);
        if (!user.password.equals(req.data().optString("password"))) {
            throw new ApiError(15, "Wrong password");
        }
        String email = req.data.optString("email", "").trim();
        checkEmail(email, user);
        user.email = email;
        stateTime = Math.max(System.currentTimeMillis(), stateTime + 1000);
        return resultSet("success", "YES");
    }

    /** Errors 11 (missing), 12 (malformed), 13 (another account has it). */
    private void checkEmail(String email, User self) throws ApiError {
        if (email.isEmpty()) {
            throw new ApiError(11, "The e-mail is missing");
        }
        if (!EMAIL.matcher(email).matches()) {
            throw new ApiError(12, "Not an e-mail: " + email);
        }
        User other = findUser(email);
        if (other != null && other != self && (self != null || other.password != null)) {
            throw new ApiError(13, "The e-mail is already used");
        }
    }

    private Reply getUserApps(Request req) throws ApiError, JSONException, IOException {
        req.require("GET");
        User user = requireUser(req);
        if (!req.segment(1).equals(String.valueOf(user.id))) {
            throw new ApiError(42005, "The token is not user " + req.segment(1) + "'s");
        }
        File[] dirs = new File(dataDir, "apps").listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
        }
        List<String> ids = new ArrayList<String>();
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            App app = app(dirs[i].getName());
            if (app != null && app.members.containsKey(user.id)) {
                ids.add(app.id);
            }
        }
        return appList(ids, user, stateTime);
    }

    /** demo_apps.json: {"<android package>": [app ids], "*": [app ids for other packages]} */
    private Reply getDemoApps(Request req) throws ApiError, JSONException, IOException {
        req.require("GET");
        User user = user(req);
        File file = new File(dataDir, "demo_apps.json");
        JSONObject demo = file.isFile() ? readJson(file) : new JSONObject();
        JSONArray list = demo.has(req.segment(1)) ? demo.getJSONArray(req.segment(1)) : demo.optJSONArray("*");
        List<String> ids = new ArrayList<String>();
        for (int i = 0; list != null && i < list.length(); i++) {
            if (app(list.getString(i)) != null) {
                ids.add(list.getString(i));
            }
        }
        return appList(ids, user, Math.max(stateTime, file.lastModified()));
    }

    /** {"resultSet":{"apps":[...]}}; the members are listed to members only. */
    private Reply appList(List<String> ids, User viewer, long lastModified) throws JSONException, IOException {
        JSONArray list = new JSONArray();
        for (String id : ids) {
            App app = app(id);
            JSONObject meta = meta(app);
            lastModified = Math.max(lastModified, new File(app.dir, "app.json").lastModified());
            JSONObject entry = new JSONObject();
            entry.put("app_id", id.matches("\\d{1,9}") ? (Object) Integer.valueOf(id) : id);
            for (String key : new String[] {"title", "tagline", "description", "icon", "icon_big"}) {
                entry.put(key, meta.optString(key, ""));
            }
            JSONArray members = new JSONArray();
            for (Map.Entry<Integer, Member> m : app.members.entrySet()) {
                User user = users.get(m.getKey());
                if (m.getValue().owner) {
                    entry.put("owner_fullname", user.fullname).put("owner_email", user.email);
                }
                members.put(new JSONObject().put("user_id", user.id).put("fullname", user.fullname)
                        .put("email", user.email).put("is_admin", m.getValue().manages() ? 1 : 0)
                        .put("is_owner", m.getValue().owner ? 1 : 0));
            }
            Member self = viewer != null ? app.members.get(viewer.id) : null;
            entry.put("is_admin", self != null && self.manages() ? 1 : 0);
            entry.put("is_owner", self != null && self.owner ? 1 : 0);
            if (self != null) {
                entry.put("users", members);
            }
            list.put(entry);
        }
        String text = new JSONObject().put("resultSet", new JSONObject().put("apps", list)).toString();
        return jsonReply(new JSONObject(text.replace("${base}", baseUrl())), lastModified);
    }

    /** Owners and admins share with "Name <address>" or "address"; unknown addresses get a membership waiting for signup. */
    private Reply shareApp(Request req) throws ApiError, JSONException, IOException {
        req.require("POST");
        User user = requireUser(req);
        App app = managedApp(req.data().optString("app_id"), user);
        JSONArray emails = req.data.optJSONArray("emails");
        if (emails == null || emails.length() == 0) {
            throw new ApiError(11, "No e-mail given");
        }
        List<String[]> recipients = new ArrayList<String[]>();
        for (int i = 0; i < emails.length(); i++) {
            String text = emails.getString(i).trim();
            Matcher named = NAMED_EMAIL.matcher(text);
            String name = named.matches() ? named.group(1).trim() : "";
            String email = named.matches() ? named.group(2).trim() : text;
            if (!EMAIL.matcher(email).matches()) {
                throw new ApiError(12, "Not an e-mail: " + text);
            }
            recipients.add(new String[] {email, name.isEmpty() ? null : name});
        }
        String title = meta(app).optString("title", app.id);
        for (String[] recipient : recipients) {
            member(app, recipient[0], recipient[1]);
            mail(recipient[0], user.fullname + " shared " + title + " with you", req.data.optString("message", ""));
        }
        stateTime = Math.max(System.currentTimeMillis(), stateTime + 1000);
        return resultSet("success", "YES");
    }

    /** With user_id an owner or admin removes that member; without, the caller leaves the app. The owner stays. */
    private Reply unshareApp(Request req) throws ApiError, JSONException, IOException {
        req.require("POST");
        User user = requireUser(req);
        App app;
        int target;
        if (req.data().has("user_id")) {
            app = managedApp(req.data.optString("app_id"), user);
            target = req.data.optInt("user_id", -1);
        } else {
            app = knownApp(req.data.optString("app_id"));
            target = user.id;
        }
        Member member = app.members.get(target);
        if (member == null) {
            throw new ApiError(1, "User " + target + " is not a user of app " + app.id);
        }
        if (member.owner) {
            throw new ApiError(1, "The owner can't be removed from the app");
        }
        app.members.remove(target);
        stateTime = Math.max(System.currentTimeMillis(), stateTime + 1000);
        return resultSet("success", "YES");
    }

    private Reply deviceNotificationToken(Request req, boolean register) throws ApiError, JSONException {
        req.require("POST");
        String key = requireDevice(req) + "|" + req.data().optString("app_id", "");
        String token = req.data.optString("deviceToken", "");
        if (token.isEmpty()) {
            throw new ApiError(1, "Missing deviceToken");
        }
        if (register) {
            pushTokens.put(key, token);
        } else if (token.equals(pushTokens.get(key))) {
            pushTokens.remove(key);
        }
        return resultSet("return", "OK");
    }

    private Reply setUserNotificationState(Request req) throws ApiError, JSONException {
        req.require("POST");
        String device = requireDevice(req);
        User user = user(req);
        if (!req.data().has("enabled")) {
            throw new ApiError(1, "Missing enabled");
        }
        String key = device + "|" + (user == null ? "" : user.id) + "|" + req.data.optString("app_id", "");
        notificationStates.put(key, req.data.optInt("enabled") == 1);
        return resultSet("success", "YES");
    }

    /** Multipart: Filedata and data={"resultSet":{app_id, parent_id}}; the file joins the photos list tt://photos/<parent_id>. */
    private Reply uploadFile(Request req) throws ApiError, JSONException, IOException {
        req.require("POST");
        Part part = req.parts.get("Filedata");
        if (part == null || part.content.length == 0) {
            throw new ApiError(1, "Missing part Filedata");
        }
        App app = accessibleApp(req.data().optString("app_id"), req);
        String parentId = req.data.optString("parent_id", "");
        if (parentId.isEmpty()) {
            throw new ApiError(1, "Missing parent_id");
        }
        String name = part.filename == null ? "file" : new File(part.filename).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        File dir = new File(uploadDir, app.id);
        dir.mkdirs();
        Upload upload = new Upload();
        upload.appId = app.id;
        upload.parentId = parentId;
        upload.file = new File(dir, (uploads.size() + 1) + "_" + name);
        Files.write(upload.file.toPath(), part.content);
        uploads.add(upload);
        return resultSet("url", "tt://photos/" + parentId);
    }

    //--- Access ----------------------------------------------------------------------------------------------------

    /** The user of the KawetOAuth token, null without one; 42005 unknown token, 42006 expired. */
    private User user(Request req) throws ApiError {
        String token = req.header("KawetOAuth");
        if (token == null || token.isEmpty()) {
            return null;
        }
        Session session = sessions.get(token);
        if (session == null) {
            throw new ApiError(42005, "Unknown token");
        }
        if (session.expired) {
            throw new ApiError(42006, "Expired token");
        }
        return users.get(session.userId);
    }

    private User requireUser(Request req) throws ApiError {
        User user = user(req);
        if (user == null) {
            throw new ApiError(42005, "Log in first");
        }
        return user;
    }

    private String requireDevice(Request req) throws ApiError {
        String device = req.header("KawetDeviceId");
        if (device == null || device.isEmpty()) {
            throw new ApiError(1, "Missing KawetDeviceId");
        }
        return device;
    }

    private App knownApp(String id) throws ApiError, JSONException, IOException {
        App app = app(id);
        if (app == null) {
            throw new ApiError(51, "No app " + id);
        }
        return app;
    }

    /** 51 unknown app, the code set by setAccessDenied, 52 a private app the caller is not a member of. */
    private App accessibleApp(String id, Request req) throws ApiError, JSONException, IOException {
        App app = knownApp(id);
        if (app.deniedCode != 0) {
            throw new ApiError(app.deniedCode, "Access to app " + id + " is denied");
        }
        User user = user(req);
        if (!meta(app).optBoolean("public", true) && (user == null || !app.members.containsKey(user.id))) {
            throw new ApiError(52, "App " + id + " is not shared with you");
        }
        return app;
    }

    /** An app the user owns or administers, else 52. */
    private App managedApp(String id, User user) throws ApiError, JSONException, IOException {
        App app = knownApp(id);
        Member member = app.members.get(user.id);
        if (member == null || !member.manages()) {
            throw new ApiError(52, "Only the app's owner and administrators manage its users");
        }
        return app;
    }

    //--- Files -----------------------------------------------------------------------------------------------------

    /** images/, files/ (data folder) and uploads/; Last-Modified, 304 and one byte range. */
    private Reply file(Request req) throws ApiError, IOException {
        if (!req.method.equals("HEAD")) {
            req.require("GET");
        }
        File file = req.segment(0).equals("uploads") ? uploadDir : new File(dataDir, req.segment(0));
        for (String s : req.segments.subList(1, req.segments.size())) {
            if (s.equals("..") || s.contains("/")) {
                throw new ApiError(404, 1, "Bad path");
            }
            file = new File(file, s);
        }
        if (!file.isFile()) {
            throw new ApiError(404, 1, "No file " + req.exchange.getRequestURI().getRawPath());
        }
        String type = Files.probeContentType(file.toPath());
        type = type != null ? type : URLConnection.guessContentTypeFromName(file.getName());
        byte[] bytes = Files.readAllBytes(file.toPath());
        Reply reply = new Reply(bytes, type != null ? type : "application/octet-stream", file.lastModified());
        reply.headers.put("Accept-Ranges", "bytes");
        Matcher range = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(req.header("Range")));
        if (range.matches() && !(range.group(1) + range.group(2)).isEmpty() && bytes.length > 0) {
            int last = bytes.length - 1;
            int from = range.group(1).isEmpty() ? Math.max(0, bytes.length - Integer.parseInt(range.group(2)))
                    : Integer.parseInt(range.group(1));
            int to = range.group(1).isEmpty() || range.group(2).isEmpty() ? last
                    : Math.min(last, Integer.parseInt(range.group(2)));
            if (from > to) {
                Reply refused = new Reply(new byte[0], null, 0);
                refused.status = 416;
                refused.headers.put("Content-Range", "bytes */" + bytes.length);
                return refused;
            }
            reply.body = Arrays.copyOfRange(bytes, from, to + 1);
            reply.status = 206;
            reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        return reply;
    }

    private String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A data file as JSON, "${base}" replaced by the base URL. */
    private JSONObject readJson(File file) throws IOException, JSONException {
        return new JSONObject(readText(file).replace("${base}", baseUrl()));
    }

    private void mail(String to, String subject, String body) {
        try {
            mails.add(new JSONObject().put("to", to).put("subject", subject).put("body", body));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    //--- Parsing ---------------------------------------------------------------------------------------------------

    /** Compares dotted versions number by number ("1.10" > "1.9"); missing numbers count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("^\\D+", "").split("\\D+");
        String[] y = b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(x, i), number(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        if (i >= parts.length || parts[i].isEmpty()) {
            return 0;
        }
        return parts[i].length() > 18 ? Long.MAX_VALUE : Long.parseLong(parts[i]);
    }

    /** A parameter of a header value, e.g. boundary of Content-Type; quotes removed. */
    private static String headerParam(String value, String name) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(value);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static Charset charset(String contentType, Charset fallback) {
        String name = contentType != null ? headerParam(contentType, "charset") : null;
        try {
            return name != null ? Charset.forName(name) : fallback;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** multipart/form-data parts by name. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, Part> parts)
            throws UnsupportedEncodingException {
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            Part part = new Part();
            part.content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            String name = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    part.filename = headerParam(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            if (name != null) {
                parts.put(name, part);
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

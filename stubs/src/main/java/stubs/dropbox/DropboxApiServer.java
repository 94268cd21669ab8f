/*
 * Stand-in for Dropbox's API servers (api.dropboxapi.com and content.dropboxapi.com, API v2), for runs
 * and tests where Dropbox can't be reached. It serves, over one local folder, the routes that
 * dropbox-core-sdk 3.0.11 calls for the app: users/get_current_account, files/get_metadata,
 * files/list_folder, files/download, files/upload, files/delete, files/move and files/create_folder.
 * Requests are read as the SDK sends them (JSON body, or the Dropbox-API-Arg header for the content
 * routes), answers are in Dropbox's JSON shapes, route errors are HTTP 409 with Dropbox's error JSON,
 * and a wrong bearer token is HTTP 401. All routes are served on one port, over plain http.
 */
package stubs.dropbox;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropboxApiServer {

    private final String accessToken;
    private final String givenName;
    private final String surname;
    private final String email;

    private File root;
    private HttpServer server;
    private ExecutorService executor;

    /** The account the token belongs to: its names and e-mail are what get_current_account answers. */
    public DropboxApiServer(String accessToken, String givenName, String surname, String email) {
        this.accessToken = accessToken;
        this.givenName = givenName;
        this.surname = surname;
        this.email = email;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** Serves rootDir as the account's Dropbox on 127.0.0.1; port 0 takes a free port. Returns the bound port. */
    public synchronized int start(File rootDir, int port) throws IOException {
        root = rootDir.getCanonicalFile();
        root.mkdirs();
        // The servers are bound to the loopback address and speak plain http, while the real
        // Dropbox API servers accept only https and are reached over the network.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    // ---- requests

    /** A route error: sent as HTTP 409 with {"error_summary", "error"}. */
    private static class ApiError extends Exception {
        final Object error;
        final String summary;

        ApiError(Object error, String summary) {
            super(summary);
            this.error = error;
            this.summary = summary;
        }
    }

    /** A request the real servers refuse as malformed: HTTP 400 with a plain text body. */
    private static class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestURI().getPath().replaceFirst("^/2/", "");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            byte[] body = readAll(ex.getRequestBody());
            if (auth == null) {
                sendText(ex, 400, "Error in call to API function \"" + route
                        + "\": Must provide HTTP header \"Authorization\" or URL parameter \"authorization\".");
            } else if (!auth.equals("Bearer " + accessToken)) {
                sendJson(ex, 401, obj("error_summary", "invalid_access_token/..",
                        "error", tag("invalid_access_token")));
            } else if (!"POST".equals(ex.getRequestMethod())) {
                sendText(ex, 400, "Error in call to API function \"" + route + "\": expected POST");
            } else {
                try {
                    synchronized (this) {
                        route(ex, route, body);
                    }
                } catch (ApiError e) {
                    sendJson(ex, 409, obj("error_summary", e.summary, "error", e.error));
                } catch (BadRequest e) {
                    sendText(ex, 400, "Error in call to API function \"" + route + "\": " + e.getMessage());
                }
            }
        } catch (RuntimeException | IOException e) {
            sendText(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String route, byte[] body) throws IOException, ApiError, BadRequest {
        switch (route) {
            case "users/get_current_account":
                sendJson(ex, 200, account());
                return;
            case "files/get_metadata": {
                Map<String, Object> arg = jsonArg(body);
                File f = lookup(path(arg, "path", false), "path");
                sendJson(ex, 200, metadata(f));
                return;
            }
            case "files/list_folder": {
                Map<String, Object> arg = jsonArg(body);
                File dir = lookup(path(arg, "path", true), "path");
                if (!dir.isDirectory()) throw lookupError("path", "not_folder");
                List<Object> entries = new ArrayList<>();
                listInto(dir, Boolean.TRUE.equals(arg.get("recursive")), entries);
                // Every entry goes into one answer and has_more is always false, whereas Dropbox
                // splits large folders into pages. The cursor is a fresh hash that no route here
                // accepts, since this stub serves no list_folder/continue.
                sendJson(ex, 200, obj("entries", entries, "cursor", cursor(dir), "has_more", false));
                return;
            }
            case "files/download": {
                Map<String, Object> arg = headerArg(ex);
                File f = lookup(path(arg, "path", false), "path");
                if (f.isDirectory()) throw lookupError("path", "not_file");
                ex.getResponseHeaders().set("Dropbox-API-Result", json(metadata(f)));
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(f.toPath(), out);
                }
                return;
            }
            case "files/upload":
                sendJson(ex, 200, metadata(upload(headerArg(ex), body)));
                return;
            case "files/delete": {
                String path = path(jsonArg(body), "path", false);
                File f = lookup(path, "path_lookup");
                Map<String, Object> meta = metadata(f);
                deleteTree(f);
                sendJson(ex, 200, meta);
                return;
            }
            case "files/move":
                sendJson(ex, 200, metadata(move(jsonArg(body))));
                return;
            case "files/create_folder": {
                Map<String, Object> arg = jsonArg(body);
                File dir = target(path(arg, "path", false), "path");
                if (dir.exists()) {
                    if (!Boolean.TRUE.equals(arg.get("autorename"))) throw conflict("path", dir);
                    dir = renamed(dir);
                }
                if (!dir.mkdirs()) throw new IOException("can't create " + dir);
                sendJson(ex, 200, metadata(dir));
                return;
            }
            default:
                sendText(ex, 404, "Unknown API function: \"" + route + "\"");
        }
    }

    /**
     * No size limit is checked on the body, unlike Dropbox, which refuses a single files/upload
     * request over 150 MB.
     */
    private File upload(Map<String, Object> arg, byte[] content) throws IOException, ApiError, BadRequest {
        File f = target(path(arg, "path", false), "upload");
        Object mode = arg.get("mode");
        String modeTag = mode instanceof Map ? (String) ((Map<?, ?>) mode).get(".tag") : (String) mode;
        if (f.isDirectory()) throw conflict("upload", f);
        if (f.exists() && !"overwrite".equals(modeTag)) {
            boolean same = Arrays.equals(Files.readAllBytes(f.toPath()), content);
            boolean revMatches = "update".equals(modeTag) && rev(f).equals(((Map<?, ?>) mode).get("update"));
            if (same) return f;
            if (!revMatches) {
                if (!Boolean.TRUE.equals(arg.get("autorename"))) throw conflict("upload", f);
                f = renamed(f);
            }
        }
        f.getParentFile().mkdirs();
        File tmp = new File(f.getParentFile(), "." + f.getName() + ".upload");
        Files.write(tmp.toPath(), content);
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A client_modified that does not parse in the fixed "yyyy-MM-ddTHH:mm:ssZ" form falls
        // back to the current time in parseTime. Dropbox instead rejects a malformed timestamp as
        // a bad request.
        if (arg.get("client_modified") instanceof String)
            f.setLastModified(parseTime((String) arg.get("client_modified")));
        return f;
    }

    private File move(Map<String, Object> arg) throws IOException, ApiError, BadRequest {
        File from = lookup(path(arg, "from_path", false), "from_lookup");
        String toPath = path(arg, "to_path", false);
        File to = target(toPath, "to");
        if (to.exists() && !Files.isSameFile(to.toPath(), from.toPath())) {
            if (!Boolean.TRUE.equals(arg.get("autorename"))) throw conflict("to", to);
            to = renamed(to);
        } else if (to.exists()) {
            // the same item under other letter case: it takes the new case
            to = new File(to.getParentFile(), toPath.substring(toPath.lastIndexOf('/') + 1));
        }
        if (from.isDirectory() && to.getAbsolutePath().startsWith(from.getAbsolutePath() + File.separator))
            throw new ApiError(tag("cant_move_folder_into_itself"), "cant_move_folder_into_itself/..");
        to.getParentFile().mkdirs();
        Files.move(from.toPath(), to.toPath());
        return to;
    }

    // ---- paths

    /** The path argument: "/a/b" (a trailing "/" is dropped), or "" for the root where allowed. */
    private static String path(Map<String, Object> arg, String name, boolean rootAllowed) throws BadRequest {
        Object value = arg.get(name);
        if (!(value instanceof String)) throw new BadRequest("request body: " + name + ": missing");
        String path = (String) value;
        if (path.equals("/"))
            throw new BadRequest("request body: " + name + ": " + (rootAllowed
                    ? "Specify the root folder as an empty string rather than as \"/\"."
                    : "The root folder is unsupported."));
        if (path.isEmpty() && !rootAllowed) throw new BadRequest("request body: " + name + ": The root folder is unsupported.");
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    /** The existing file or folder at path, names matched without case as on Dropbox. */
    private File lookup(String path, String errorTag) throws ApiError {
        if (!path.isEmpty() && !path.startsWith("/")) throw lookupError(errorTag, "malformed_path");
        File f = root;
        for (String name : names(path)) {
            if (name.isEmpty()) throw lookupError(errorTag, "malformed_path");
            File child = child(f, name);
            if (child == null) throw lookupError(errorTag, "not_found");
            f = child;
        }
        return f;
    }

    /**
     * The file a write at path makes: existing folders on the way are matched without case, the rest
     * keeps the given names. A file on the way is a file_ancestor conflict.
     */
    private File target(String path, String errorTag) throws ApiError {
        if (!path.startsWith("/")) throw writeError(errorTag, tag("malformed_path"), "malformed_path");
        File f = root;
        for (String name : names(path)) {
            if (name.isEmpty()) throw writeError(errorTag, tag("malformed_path"), "malformed_path");
            if (f.isFile()) throw writeError(errorTag, obj(".tag", "conflict", "conflict", tag("file_ancestor")), "conflict/file_ancestor");
            File child = f.isDirectory() ? child(f, name) : null;
            f = child != null ? child : new File(f, name);
        }
        return f;
    }

    private static String[] names(String path) {
        return path.isEmpty() ? new String[0] : path.substring(1).split("/", -1);
    }

    private static File child(File dir, String name) {
        File exact = new File(dir, name);
        if (exact.exists()) return exact;
        String[] names = dir.list();
        if (names == null) return null;
        for (String n : names)
            if (n.toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) return new File(dir, n);
        return null;
    }

    /** Dropbox's autorename: "name (1).ext", "name (2).ext", ... */
    private static File renamed(File f) {
        String name = f.getName();
        int dot = f.isDirectory() ? -1 : name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            File candidate = new File(f.getParentFile(), base + " (" + i + ")" + ext);
            if (child(f.getParentFile(), candidate.getName()) == null) return candidate;
        }
    }

    private static void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        Files.delete(f.toPath());
    }

    private void listInto(File dir, boolean recursive, List<Object> entries) throws IOException {
        String[] names = dir.list();
        if (names == null) return;
        Arrays.sort(names);
        for (String n : names) {
            File f = new File(dir, n);
            entries.add(metadata(f));
            if (recursive && f.isDirectory()) listInto(f, true, entries);
        }
    }

    // ---- answers

    private Map<String, Object> metadata(File f) throws IOException {
        String display = "/" + root.toPath().relativize(f.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');
        // File entries carry no content_hash and no is_downloadable field, both of which Dropbox
        // includes in file metadata.
        Map<String, Object> m = obj(".tag", f.isDirectory() ? "folder" : "file",
                "name", f.getName(),
                "path_lower", display.toLowerCase(Locale.ROOT),
                "path_display", display,
                "id", "id:" + hash(String.valueOf(fileKey(f)), 22));
        if (!f.isDirectory()) {
            String time = formatTime(f.lastModified());
            m.put("client_modified", time);
            // server_modified is always the same as client_modified, taken from the local file's
            // modification time. On Dropbox, server_modified is when the server stored the
            // revision, so the two usually differ.
            m.put("server_modified", time);
            m.put("rev", rev(f));
            m.put("size", f.length());
        }
        return m;
    }

    /**
     * When the file system gives no file key, the id falls back to the lower-cased absolute path,
     * so a move changes the id. A Dropbox id stays with the item across moves.
     */
    private static Object fileKey(File f) throws IOException {
        Object key = Files.readAttributes(f.toPath(), BasicFileAttributes.class).fileKey();
        return key != null ? key : f.getAbsolutePath().toLowerCase(Locale.ROOT);
    }

    /**
     * The rev is built only from the modification time and the low 20 bits of the size. Two
     * different contents with equal time and size therefore get the same rev, whereas Dropbox
     * gives every revision its own.
     */
    private static String rev(File f) {
        return String.format("%011x%05x", f.lastModified(), f.length() & 0xfffff);
    }

    private String cursor(File dir) throws IOException {
        return "AAAA" + hash(String.valueOf(fileKey(dir)) + System.nanoTime(), 40);
    }

    private Map<String, Object> account() {
        String displayName = (givenName + " " + surname).trim();
        String abbreviated = (initial(givenName) + initial(surname));
        String namespace = String.valueOf(Math.abs((long) email.hashCode()) % 9000000000L + 1000000000L);
        // The country "US", locale "en", verified e-mail, "basic" account type and unpaired state
        // are fixed values here. Dropbox reports each of them from the actual account.
        return obj("account_id", "dbid:" + hash("account:" + email, 35),
                "name", obj("given_name", givenName, "surname", surname, "familiar_name", givenName,
                        "display_name", displayName, "abbreviated_name", abbreviated),
                "email", email,
                "email_verified", true,
                "disabled", false,
                "country", "US",
                "locale", "en",
                "referral_link", "https://db.tt/" + hash("referral:" + email, 10),
                "is_paired", false,
                "account_type", tag("basic"),
                "root_info", obj(".tag", "user", "root_namespace_id", namespace, "home_namespace_id", namespace));
    }

    private static String initial(String s) {
        return s == null || s.isEmpty() ? "" : s.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    private static ApiError lookupError(String tag, String reason) {
        return new ApiError(obj(".tag", tag, tag, tag(reason)), tag + "/" + reason + "/..");
    }

    /** A WriteError under tag; upload's path error is an UploadWriteFailed, whose "reason" is the WriteError. */
    private static ApiError writeError(String tag, Map<String, Object> reason, String summary) {
        if (tag.equals("upload"))
            return new ApiError(obj(".tag", "path", "reason", reason, "upload_session_id", ""), "path/" + summary + "/..");
        return new ApiError(obj(".tag", tag, tag, reason), tag + "/" + summary + "/..");
    }

    private static ApiError conflict(String tag, File existing) {
        String kind = existing.isDirectory() ? "folder" : "file";
        return writeError(tag, obj(".tag", "conflict", "conflict", tag(kind)), "conflict/" + kind);
    }

    // ---- JSON

    private static Map<String, Object> tag(String tag) {
        return obj(".tag", tag);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** JSON with every non-ASCII character escaped, so it can also go in a header. */
    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(value, sb);
        return sb.toString();
    }

    private static void writeJson(Object value, StringBuilder sb) {
        if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeJson(e.getKey(), sb);
                sb.append(':');
                writeJson(e.getValue(), sb);
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) value).size(); i++) {
                if (i > 0) sb.append(',');
                writeJson(((List<?>) value).get(i), sb);
            }
            sb.append(']');
        } else if (value instanceof String) {
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else {
            sb.append(value);
        }
    }

    private static Map<String, Object> jsonArg(byte[] body) throws BadRequest {
        Object value = parse(body);
        if (!(value instanceof Map)) throw new BadRequest("request body: expected a JSON object");
        @SuppressWarnings("unchecked") Map<String, Object> arg = (Map<String, Object>) value;
        return arg;
    }

    private static Map<String, Object> headerArg(HttpExchange ex) throws BadRequest {
        String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        if (arg == null) throw new BadRequest("Must provide HTTP header \"Dropbox-API-Arg\" or URL parameter \"arg\".");
        return jsonArg(arg.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static Object parse(byte[] json) throws BadRequest {
        try (JsonParser p = new JsonFactory().createParser(json)) {
            p.nextToken();
            return read(p);
        } catch (IOException e) {
            throw new BadRequest("could not decode input as JSON");
        }
    }

    private static Object read(JsonParser p) throws IOException {
        JsonToken t = p.getCurrentToken();
        if (t == JsonToken.START_OBJECT) {
            Map<String, Object> m = new LinkedHashMap<>();
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String name = p.getCurrentName();
                p.nextToken();
                m.put(name, read(p));
            }
            return m;
        } else if (t == JsonToken.START_ARRAY) {
            List<Object> l = new ArrayList<>();
            while (p.nextToken() != JsonToken.END_ARRAY) l.add(read(p));
            return l;
        } else if (t == JsonToken.VALUE_STRING) {
            return p.getText();
        } else if (t == JsonToken.VALUE_TRUE || t == JsonToken.VALUE_FALSE) {
            return p.getBooleanValue();
        } else if (t == JsonToken.VALUE_NUMBER_INT || t == JsonToken.VALUE_NUMBER_FLOAT) {
            return p.getNumberValue();
        }
        return null;
    }

    // ---- helpers

    private static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json", json(value));
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text);
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String hash(String s, int length) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            while (sb.length() < length) sb.append(sb);
            return sb.substring(0, length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String formatTime(long millis) {
        return timeFormat().format(new Date(millis));
    }

    private static long parseTime(String time) {
        try {
            return timeFormat().parse(time).getTime();
        } catch (java.text.ParseException e) {
            return System.currentTimeMillis();
        }
    }
}

/*
 * Stand-in for Google's Drive servers (the Drive v3 REST API at https://www.googleapis.com/), which
 * cannot be reached from here. It answers, over a local folder and in Drive's JSON shapes, the calls
 * that me.calbevel.googledrive.DriveHelper and the add-repository probe send through the real Drive
 * client (google-api-services-drive v3, google-api-client 1.25). The app reaches it through the
 * setting drive_root_url (Drive.Builder.setRootUrl; a default-SharedPreferences string of that key,
 * else the string resource, Google's): point it at getRootUrl().
 *
 * Served:
 *   GET    /drive/v3/files            files.list (q, see DriveQuery; fields; pageSize; pageToken)
 *   POST   /drive/v3/files            files.create without content (a folder or an empty file)
 *   GET    /drive/v3/files/ID         files.get: metadata, or the content with alt=media
 *   GET    /download/drive/v3/files/ID?alt=media   files.get content, where the client sends it
 *   PATCH  /drive/v3/files/ID         files.update: name, trashed, modifiedTime
 *   DELETE /drive/v3/files/ID         files.delete
 *   POST   /upload/drive/v3/files     files.create with content, uploadType media, multipart or resumable
 *   PATCH  /upload/drive/v3/files/ID  files.update with content, the same upload types
 *   PUT    <the session URL a resumable upload is given>
 * PATCH also arrives as POST with X-HTTP-Method-Override (the client's java.net transport has no
 * PATCH). Request bodies may be gzip-encoded. Every request must carry "Authorization: Bearer <token>"
 * (any token is taken); errors come as Drive's JSON error, e.g. 404 notFound for an unknown id.
 *
 * The folder is the drive: a file or folder on disk is a Drive file of the same name, its size and
 * modification time are the disk's. Drive allows several files with one name in a folder and a disk
 * does not, so such a file is kept on disk as NAME~~N (N = 2, 3, ...) and shown as NAME; a file placed
 * there by hand under that form is a duplicate too. Names holding '/' are refused. Ids are handed out
 * per path and kept for the server's lifetime, following renames. A trashed item moves to a private
 * trash folder outside the root until it is restored or deleted; stop() removes the trash.
 */
package stubs.drive;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class DriveStubServer {

    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    private static final Pattern DUPLICATE = Pattern.compile("(.+)~~\\d+");
    private static final DateTimeFormatter RFC3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final Map<String, Object> DEFAULT_FILE_FIELDS =
            DriveQuery.parseFields("kind, id, name, mimeType");
    private static final Map<String, Object> DEFAULT_LIST_FIELDS =
            DriveQuery.parseFields("kind, incompleteSearch, nextPageToken, files(kind, id, name, mimeType)");

    private final Object lock = new Object();
    private final Map<String, Path> pathById = new HashMap<>();
    private final Map<Path, String> idByPath = new HashMap<>();
    /** Id of each item trashed by itself -> the folder it was in. */
    private final Map<String, Path> trashOrigin = new HashMap<>();
    /**
     * A session stays here until its last piece arrives or stop() runs, while Drive lets an
     * unfinished resumable session expire after a week.
     */
    private final Map<String, Upload> uploads = new HashMap<>();

    private Path root;
    private Path trash;
    private String rootId;
    private HttpServer server;
    private ExecutorService executor;

    /** A resumable upload between its start and its last piece. */
    private static final class Upload {
        final String fileId;                  // null: a new file
        final Map<String, Object> metadata;
        final Map<String, String> query;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(String fileId, Map<String, Object> metadata, Map<String, String> query) {
            this.fileId = fileId;
            this.metadata = metadata;
            this.query = query;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final class DriveError extends Exception {
        final int status;
        final String reason;
        final String locationType;
        final String location;

        DriveError(int status, String reason, String message, String locationType, String location) {
            super(message);
            this.status = status;
            this.reason = reason;
            this.locationType = locationType;
            this.location = location;
        }
    }

    /** Serves rootDir on 127.0.0.1:port (0 picks a free port) and returns the port. */
    public int start(File rootDir, int port) throws IOException {
        synchronized (lock) {
            if (server != null) {
                throw new IllegalStateException("already started");
            }
            root = rootDir.toPath().toAbsolutePath().normalize();
            Files.createDirectories(root);
            trash = Files.createTempDirectory("drive-stub-trash").toAbsolutePath().normalize();
            rootId = idOf(root);
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "drive-stub");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.createContext("/", this::handle);
            server.start();
            return server.getAddress().getPort();
        }
    }

    /** The root URL to give Drive.Builder.setRootUrl (the drive_root_url setting). */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        HttpServer s;
        synchronized (lock) {
            s = server;
            server = null;
        }
        if (s == null) {
            return;
        }
        s.stop(0);
        executor.shutdownNow();
        synchronized (lock) {
            try {
                deleteTree(trash);
            } catch (IOException ignored) {
                // a leftover temp folder does no harm
            }
            pathById.clear();
            idByPath.clear();
            trashOrigin.clear();
            uploads.clear();
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            try {
                reply = route(exchange);
            } catch (DriveError e) {
                reply = error(e);
            } catch (RuntimeException | IOException e) {
                reply = error(new DriveError(500, "backendError", String.valueOf(e), null, null));
            }
            Headers out = exchange.getResponseHeaders();
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                out.set(h.getKey(), h.getValue());
            }
            if (reply.contentType != null) {
                out.set("Content-Type", reply.contentType);
            }
            if (reply.body == null || reply.body.length == 0) {
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                exchange.sendResponseHeaders(reply.status, reply.body.length);
                exchange.getResponseBody().write(reply.body);
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange) throws IOException, DriveError {
        Headers headers = exchange.getRequestHeaders();
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String override = headers.getFirst("X-HTTP-Method-Override");
        if (method.equals("POST") && override != null) {
            method = override.toUpperCase(Locale.ROOT);
        }
        String auth = headers.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            throw new DriveError(401, "required", "Login Required", "header", "Authorization");
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readBody(exchange);
        String path = exchange.getRequestURI().getPath();

        synchronized (lock) {
            if (path.equals("/upload/drive/v3/files") || path.startsWith("/upload/drive/v3/files/")) {
                String fileId = path.length() > 22 ? path.substring(23) : null;
                return upload(exchange, method, fileId, query, body);
            }
            if (path.startsWith("/download/drive/v3/files/") && path.indexOf('/', 25) < 0
                    && method.equals("GET") && "media".equals(query.get("alt"))) {
                return get(path.substring(25), query);
            }
            if (path.equals("/drive/v3/files")) {
                if (method.equals("GET")) {
                    return list(query);
                }
                if (method.equals("POST")) {
                    return create(parseJson(body), null, query);
                }
            } else if (path.startsWith("/drive/v3/files/") && path.indexOf('/', 16) < 0) {
                String fileId = path.substring(16);
                switch (method) {
                    case "GET":
                        return get(fileId, query);
                    case "PATCH":
                        return update(fileId, parseJson(body), null, query);
                    case "DELETE":
                        return delete(fileId);
                    default:
                        break;
                }
            }
        }
        // Any other call ends here as 404 notFound, which Drive would serve: files.copy or
        // files.export at /drive/v3/files/ID/copy or /export, and other resources such as
        // permissions or changes.
        throw new DriveError(404, "notFound", "Not Found", null, null);
    }

    // ---- files.* ----

    private Reply list(Map<String, String> query) throws IOException, DriveError {
        DriveQuery q;
        try {
            q = DriveQuery.parse(query.get("q"));
        } catch (IllegalArgumentException e) {
            throw new DriveError(400, "invalid", "Invalid Value", "parameter", "q");
        }
        q.resolveRoot(rootId);
        List<Path> candidates = new ArrayList<>();
        if (q.parent() != null) {
            Path folder = pathById.get(q.parent());
            if (folder != null && Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) {
                try (Stream<Path> children = Files.list(folder)) {
                    children.forEach(candidates::add);
                }
                for (Map.Entry<String, Path> e : trashOrigin.entrySet()) {
                    if (e.getValue().equals(folder) && exists(pathById.get(e.getKey()))) {
                        candidates.add(pathById.get(e.getKey()));
                    }
                }
            }
        } else {
            try (Stream<Path> all = Files.walk(root)) {
                all.filter(p -> !p.equals(root)).forEach(candidates::add);
            }
            try (Stream<Path> all = Files.walk(trash)) {
                // trash/<id>/<item>...: the <id> holders are not items
                all.filter(p -> p.getNameCount() > trash.getNameCount() + 1).forEach(candidates::add);
            }
        }
        List<Path> hits = new ArrayList<>();
        for (Path p : candidates) {
            if (q.matches(parentId(p), displayName(p), mimeType(p), isTrashed(p))) {
                hits.add(p);
            }
        }
        // Hits are always sorted by display name, then by path on disk; Drive's orderBy parameter
        // is not read, and neither are spaces, corpora or the shared-drive flags, so every listing
        // covers this one folder tree.
        hits.sort(Comparator.comparing((Path p) -> displayName(p)).thenComparing(Path::toString));

        int pageSize = 100;
        int offset = 0;
        try {
            if (query.get("pageSize") != null) {
                pageSize = Integer.parseInt(query.get("pageSize"));
            }
        } catch (NumberFormatException e) {
            throw new DriveError(400, "invalid", "Invalid Value", "parameter", "pageSize");
        }
        if (pageSize < 1 || pageSize > 1000) {
            throw new DriveError(400, "invalid", "Invalid Value", "parameter", "pageSize");
        }
        try {
            if (query.get("pageToken") != null) {
                offset = Integer.parseInt(query.get("pageToken"));
            }
        } catch (NumberFormatException e) {
            throw new DriveError(400, "invalid", "Invalid Value", "parameter", "pageToken");
        }
        List<Object> files = new ArrayList<>();
        for (int i = offset; i < hits.size() && i < offset + pageSize; i++) {
            files.add(resource(hits.get(i)));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("kind", "drive#fileList");
        // The page token is just the decimal offset of the next hit, not an opaque token as Drive
        // gives, so entries shift if the folder changes between pages: with 250 hits and pageSize
        // 100 the tokens are "100" and "200", and the page at offset 200 gets 50 hits and no
        // token, since 300 is not below 250.
        if (offset + pageSize < hits.size()) {
            answer.put("nextPageToken", String.valueOf(offset + pageSize));
        }
        answer.put("incompleteSearch", false);
        answer.put("files", files);
        return json(answer, query, DEFAULT_LIST_FIELDS);
    }

    private Reply get(String fileId, Map<String, String> query) throws IOException, DriveError {
        Path p = existing(fileId);
        if ("media".equals(query.get("alt"))) {
            if (Files.isDirectory(p)) {
                throw new DriveError(403, "fileNotDownloadable",
                        "Only files with binary content can be downloaded.", "parameter", "alt");
            }
            // The whole file always comes back with 200; a Range header, which Drive honours with
            // a partial 206 answer, is ignored.
            return new Reply(200, mimeType(p), Files.readAllBytes(p));
        }
        return json(resource(p), query, DEFAULT_FILE_FIELDS);
    }

    private Reply create(Map<String, Object> metadata, byte[] content, Map<String, String> query)
            throws IOException, DriveError {
        String name = metadata.get("name") != null ? metadata.get("name").toString() : "Untitled";
        checkName(name);
        String parentId = "root";
        Object parents = metadata.get("parents");
        if (parents instanceof List && !((List<?>) parents).isEmpty()) {
            parentId = String.valueOf(((List<?>) parents).get(0));
        }
        Path parent = existing(parentId);
        if (!Files.isDirectory(parent)) {
            throw new DriveError(400, "invalid", "The parent is not a folder: " + parentId + ".",
                    "other", "parents");
        }
        Path target = freePath(parent, name);
        forget(target);
        // Only a folder mimeType is looked at: for a file the type sent is not kept, and the type
        // reported later is always worked out from the name, where Drive stores the type given or
        // detects one from the content. Other metadata, such as description or appProperties, is
        // dropped as well.
        if (FOLDER_MIME.equals(metadata.get("mimeType"))) {
            Files.createDirectory(target);
        } else {
            Files.write(target, content != null ? content : new byte[0]);
        }
        setModifiedTime(target, metadata);
        return json(resource(target), query, DEFAULT_FILE_FIELDS);
    }

    private Reply update(String fileId, Map<String, Object> metadata, byte[] content, Map<String, String> query)
            throws IOException, DriveError {
        Path p = existing(fileId);
        String id = idOf(p);
        if (content != null) {
            if (Files.isDirectory(p)) {
                throw new DriveError(400, "invalid", "A folder has no content.", null, null);
            }
            Files.write(p, content);
        }
        // Only content, name, trashed and modifiedTime are applied; the addParents and
        // removeParents parameters Drive uses to move an item to another folder are not read, so
        // the item keeps its folder.
        Object name = metadata.get("name");
        if (name != null && !name.toString().equals(displayName(p)) && !p.equals(root)) {
            checkName(name.toString());
            p = move(p, freePath(p.getParent(), name.toString()));
        }
        Object trashed = metadata.get("trashed");
        if (Boolean.TRUE.equals(trashed) && !isTrashed(p) && !p.equals(root)) {
            Path holder = trash.resolve(id);
            Files.createDirectories(holder);
            trashOrigin.put(id, p.getParent());
            p = move(p, holder.resolve(p.getFileName()));
        } else if (Boolean.FALSE.equals(trashed) && trashOrigin.containsKey(id)) {
            Path origin = trashOrigin.remove(id);
            Files.createDirectories(origin);
            Path holder = p.getParent();
            p = move(p, freePath(origin, displayName(p)));
            Files.deleteIfExists(holder);
        }
        setModifiedTime(p, metadata);
        return json(resource(p), query, DEFAULT_FILE_FIELDS);
    }

    private Reply delete(String fileId) throws IOException, DriveError {
        Path p = existing(fileId);
        if (p.equals(root)) {
            throw new DriveError(403, "insufficientFilePermissions",
                    "The user does not have sufficient permissions for this file.", null, null);
        }
        String id = idOf(p);
        deleteTree(p);
        forget(p);
        if (trashOrigin.remove(id) != null) {
            Files.deleteIfExists(trash.resolve(id));
        }
        return new Reply(204, null, null);
    }

    // ---- uploads ----

    private Reply upload(HttpExchange exchange, String method, String fileId, Map<String, String> query,
                         byte[] body) throws IOException, DriveError {
        String sessionId = query.get("upload_id");
        if (sessionId != null) {
            Upload upload = uploads.get(sessionId);
            if (upload == null || !method.equals("PUT")) {
                throw new DriveError(404, "notFound", "Upload session not found: " + sessionId + ".",
                        "parameter", "upload_id");
            }
            return uploadPiece(sessionId, upload, exchange.getRequestHeaders().getFirst("Content-Range"), body);
        }
        if (fileId == null ? !method.equals("POST") : !method.equals("PATCH")) {
            throw new DriveError(404, "notFound", "Not Found", null, null);
        }
        if (fileId != null) {
            existing(fileId);
        }
        String type = query.getOrDefault("uploadType", "");
        switch (type) {
            case "media":
                return store(fileId, new LinkedHashMap<>(), body, query);
            case "multipart": {
                List<byte[]> parts = multipartBodies(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                if (parts.size() != 2) {
                    throw new DriveError(400, "badContent", "A multipart upload needs metadata and content.",
                            null, null);
                }
                return store(fileId, parseJson(parts.get(0)), parts.get(1), query);
            }
            case "resumable": {
                String id = newId();
                uploads.put(id, new Upload(fileId, parseJson(body), query));
                String host = exchange.getRequestHeaders().getFirst("Host");
                if (host == null) {
                    host = "127.0.0.1:" + server.getAddress().getPort();
                }
                String raw = exchange.getRequestURI().getRawQuery();
                Reply reply = new Reply(200, null, null);
                reply.headers.put("Location", "http://" + host + exchange.getRequestURI().getRawPath() + "?"
                        + (raw == null ? "" : raw + "&") + "upload_id=" + id);
                return reply;
            }
            default:
                throw new DriveError(400, "invalid", "Invalid Value", "parameter", "uploadType");
        }
    }

    // One PUT of a resumable upload. Content-Range is "bytes A-B/TOTAL", or "bytes A-B/*" while the
    // total is unknown, or "bytes *" + "/TOTAL" for a last piece with no bytes.
    private Reply uploadPiece(String sessionId, Upload upload, String contentRange, byte[] body)
            throws IOException, DriveError {
        long total;
        if (contentRange == null) {
            upload.data.reset();
            upload.data.write(body);
            total = body.length;
        } else {
            Matcher m = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)").matcher(contentRange.trim());
            if (!m.matches()) {
                throw new DriveError(400, "invalid", "Invalid Content-Range: " + contentRange, "header",
                        "Content-Range");
            }
            if (m.group(1) != null) {
                int start = Integer.parseInt(m.group(1));
                if (start > upload.data.size()) {
                    throw new DriveError(400, "invalid", "Content-Range starts after the bytes received.",
                            "header", "Content-Range");
                }
                byte[] kept = Arrays.copyOf(upload.data.toByteArray(), start);
                upload.data.reset();
                upload.data.write(kept);
                upload.data.write(body);
            }
            total = m.group(3).equals("*") ? -1 : Long.parseLong(m.group(3));
        }
        if (total >= 0 && upload.data.size() >= total) {
            uploads.remove(sessionId);
            return store(upload.fileId, upload.metadata, upload.data.toByteArray(), upload.query);
        }
        Reply reply = new Reply(308, null, null);
        if (upload.data.size() > 0) {
            reply.headers.put("Range", "bytes=0-" + (upload.data.size() - 1));
        }
        return reply;
    }

    private Reply store(String fileId, Map<String, Object> metadata, byte[] content, Map<String, String> query)
            throws IOException, DriveError {
        return fileId == null ? create(metadata, content, query) : update(fileId, metadata, content, query);
    }

    /** The bodies of the parts of a multipart/related request. */
    private static List<byte[]> multipartBodies(String contentType, byte[] body) throws DriveError {
        Matcher m = contentType == null ? null
                : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (m == null || !m.find()) {
            throw new DriveError(400, "badContent", "Missing multipart boundary.", null, null);
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int after = at + delimiter.length;
            if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, blank, after);
            int next = indexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1))
                    .getBytes(StandardCharsets.ISO_8859_1), after);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                throw new DriveError(400, "badContent", "Malformed multipart body.", null, null);
            }
            parts.add(Arrays.copyOfRange(body, headersEnd + blank.length, next));
            at = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- the folder as a drive ----

    private Map<String, Object> resource(Path p) throws IOException {
        // Only these fields exist here; others Drive reports, such as createdTime, md5Checksum or
        // owners, are never present, so naming them in fields yields nothing rather than a value.
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("kind", "drive#file");
        file.put("id", idOf(p));
        file.put("name", p.equals(root) ? "My Drive" : displayName(p));
        file.put("mimeType", mimeType(p));
        if (!p.equals(root)) {
            file.put("parents", Collections.singletonList(parentId(p)));
        }
        file.put("trashed", isTrashed(p));
        file.put("modifiedTime", RFC3339.format(Files.getLastModifiedTime(p).toInstant()));
        if (!Files.isDirectory(p)) {
            file.put("size", String.valueOf(Files.size(p)));
        }
        return file;
    }

    /** The path of an id ("root" is the root folder's alias), or 404 as Drive answers. */
    private Path existing(String fileId) throws DriveError {
        Path p = pathById.get("root".equals(fileId) ? rootId : fileId);
        if (!exists(p)) {
            throw new DriveError(404, "notFound", "File not found: " + fileId + ".", "parameter", "fileId");
        }
        return p;
    }

    private static boolean exists(Path p) {
        return p != null && Files.exists(p, LinkOption.NOFOLLOW_LINKS);
    }

    private String idOf(Path p) {
        String id = idByPath.get(p);
        if (id == null) {
            id = newId();
            idByPath.put(p, id);
            pathById.put(id, p);
        }
        return id;
    }

    private String newId() {
        while (true) {
            StringBuilder id = new StringBuilder("1");
            for (int i = 0; i < 32; i++) {
                id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
            }
            String s = id.toString();
            if (!pathById.containsKey(s) && !uploads.containsKey(s)) {
                return s;
            }
        }
    }

    private boolean isTrashed(Path p) {
        return p.startsWith(trash);
    }

    private String parentId(Path p) {
        Path parent = p.getParent();
        if (trash.equals(parent.getParent())) {
            Path origin = trashOrigin.get(idOf(p));
            return origin != null ? idOf(origin) : rootId;
        }
        return idOf(parent);
    }

    private static String displayName(Path p) {
        String name = p.getFileName().toString();
        Matcher m = DUPLICATE.matcher(name);
        return m.matches() ? m.group(1) : name;
    }

    private static String mimeType(Path p) {
        if (Files.isDirectory(p)) {
            return FOLDER_MIME;
        }
        String name = displayName(p).toLowerCase(Locale.ROOT);
        if (name.endsWith(".md") || name.endsWith(".markdown")) {
            return "text/markdown";
        }
        String guess = URLConnection.guessContentTypeFromName(name);
        return guess != null ? guess : "application/octet-stream";
    }

    private static void checkName(String name) throws DriveError {
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
                || name.indexOf('\0') >= 0) {
            throw new DriveError(400, "invalid", "This stand-in cannot store the name '" + name + "'.",
                    "other", "name");
        }
    }

    /** parent/name, or parent/name~~N for the first N that is free (Drive allows one name twice). */
    private static Path freePath(Path parent, String name) {
        Path target = parent.resolve(name);
        for (int n = 2; Files.exists(target, LinkOption.NOFOLLOW_LINKS); n++) {
            target = parent.resolve(name + "~~" + n);
        }
        return target;
    }

    private Path move(Path from, Path to) throws IOException {
        Files.move(from, to);
        forget(to);
        Map<String, Path> moved = new HashMap<>();
        for (Map.Entry<String, Path> e : pathById.entrySet()) {
            if (e.getValue().startsWith(from)) {
                moved.put(e.getKey(), to.resolve(from.relativize(e.getValue())));
            }
        }
        for (String id : moved.keySet()) {
            idByPath.remove(pathById.get(id));
        }
        for (Map.Entry<String, Path> e : moved.entrySet()) {
            pathById.put(e.getKey(), e.getValue());
            idByPath.put(e.getValue(), e.getKey());
        }
        for (Map.Entry<String, Path> e : trashOrigin.entrySet()) {
            if (e.getValue().startsWith(from)) {
                e.setValue(to.resolve(from.relativize(e.getValue())));
            }
        }
        return to;
    }

    /** Drops the ids of a path and everything under it (the path is new or gone). */
    private void forget(Path p) {
        for (Path known : new ArrayList<>(idByPath.keySet())) {
            if (known.startsWith(p)) {
                pathById.remove(idByPath.remove(known));
            }
        }
    }

    private static void setModifiedTime(Path p, Map<String, Object> metadata) throws IOException, DriveError {
        Object time = metadata.get("modifiedTime");
        if (time != null) {
            try {
                Files.setLastModifiedTime(p, FileTime.fromMillis(DateTime.parseRfc3339(time.toString()).getValue()));
            } catch (NumberFormatException e) {
                throw new DriveError(400, "invalid", "Invalid Value", "other", "modifiedTime");
            }
        }
    }

    private static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // ---- JSON and requests ----

    private static Reply json(Object answer, Map<String, String> query, Map<String, Object> defaults)
            throws DriveError {
        Map<String, Object> selector = defaults;
        if (query.get("fields") != null) {
            try {
                selector = DriveQuery.parseFields(query.get("fields"));
            } catch (IllegalArgumentException e) {
                throw new DriveError(400, "invalidParameter", "Invalid field selection " + query.get("fields"),
                        "parameter", "fields");
            }
        }
        return jsonReply(200, DriveQuery.select(answer, selector));
    }

    /**
     * Always pretty-printed: the prettyPrint parameter that Google's APIs take to turn this off is
     * not read.
     */
    private static Reply jsonReply(int status, Object answer) {
        try {
            return new Reply(status, "application/json; charset=UTF-8",
                    JSON.toPrettyString(answer).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply error(DriveError e) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("domain", "global");
        item.put("reason", e.reason);
        item.put("message", e.getMessage());
        if (e.location != null) {
            item.put("locationType", e.locationType);
            item.put("location", e.location);
        }
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("errors", Collections.singletonList(item));
        error.put("code", e.status);
        error.put("message", e.getMessage());
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", error);
        return jsonReply(e.status, answer);
    }

    private static Map<String, Object> parseJson(byte[] body) throws DriveError {
        if (body.length == 0) {
            return new LinkedHashMap<>();
        }
        try {
            return JSON.fromInputStream(new ByteArrayInputStream(body), StandardCharsets.UTF_8, GenericJson.class);
        } catch (IOException | IllegalArgumentException e) {
            throw new DriveError(400, "parseError", "Parse Error", null, null);
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        if (raw.length > 0 && "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                return in.readAllBytes();
            }
        }
        return raw;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.put(key, value);
        }
        return query;
    }
}

// Stand-in for Google Drive's server: a small Drive v3 REST server on 127.0.0.1 answering the
// calls the Drive client sends for the app's DriveHelper (files.create of folders, multipart
// upload, files.list with a q of name/mimeType/parents/trashed clauses joined by "and", files.get
// with alt=media, files.delete, about.get). File contents are stored in a folder, metadata is kept
// in memory. Requests without "Authorization: Bearer ..." get 401.
package localdrive;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LocalDriveServer {
    private static final Pattern CLAUSE = Pattern.compile("\\G\\s*(?:(name|mimeType)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'"
            + "|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|trashed\\s*=\\s*(true|false))\\s*(?:and\\s+|$)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File storageDir;
    private final long storageLimit;
    private final long maxUploadSize;
    private final Map<String, Meta> files = new LinkedHashMap<>();
    private final Gson gson = new Gson();
    private HttpServer server;
    private volatile boolean aboutFails;

    private static class Meta {
        final String kind = "drive#file";
        String id;
        String name;
        String mimeType;
        List<String> parents;
        transient long size;
    }

    /** A negative storageLimitBytes stands for an unlimited account (no storageQuota.limit). */
    public LocalDriveServer(File storageDir, long storageLimitBytes, long maxUploadSize) {
        this.storageDir = storageDir;
        this.storageLimit = storageLimitBytes;
        this.maxUploadSize = maxUploadSize;
    }

    public int start() throws IOException {
        storageDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException | IOException e) {
                error(exchange, 500, e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** From now on about.get answers 500, as when Drive can't report the account's storage. */
    public void failAbout() {
        aboutFails = true;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token is accepted, whereas Drive checks the token and answers 401
        // for an invalid or expired one.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            error(ex, 401, "Request is missing required authentication credential.");
        } else if (path.equals("/drive/v3/about") && aboutFails) {
            error(ex, 500, "Backend Error");
        } else if (path.equals("/drive/v3/about") && method.equals("GET")) {
            Map<String, String> quota = new HashMap<>(); // int64 values are strings in Drive's JSON
            if (storageLimit >= 0) {
                quota.put("limit", Long.toString(storageLimit));
            }
            quota.put("usage", Long.toString(used()));
            quota.put("usageInDrive", Long.toString(used()));
            json(ex, 200, gson.toJson(Map.of("kind", "drive#about", "storageQuota", quota,
                    "maxUploadSize", Long.toString(maxUploadSize))));
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            create(ex, new String(body(ex), StandardCharsets.UTF_8), null);
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            list(ex, query.getOrDefault("q", ""));
        } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
            // Only multipart is served; Drive also accepts uploadType=media and resumable, which
            // get 400 here.
            if (!"multipart".equals(query.get("uploadType"))) {
                error(ex, 400, "Unsupported uploadType " + query.get("uploadType"));
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            List<byte[]> parts = b < 0 ? new ArrayList<>() : parts(body(ex), type.substring(b + 9).replace("\"", ""));
            if (parts.size() != 2) {
                error(ex, 400, "Expected a metadata part and a media part");
            } else {
                create(ex, new String(parts.get(0), StandardCharsets.UTF_8), parts.get(1));
            }
        } else if (path.startsWith("/drive/v3/files/") && files.containsKey(path.substring(16))) {
            Meta meta = files.get(path.substring(16));
            if (method.equals("DELETE")) {
                delete(meta.id);
                ex.sendResponseHeaders(204, -1);
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                download(ex, meta);
            } else {
                // A files.get without alt=media, or a files.update, answers 400 here; Drive serves
                // both, returning or changing the file's metadata.
                error(ex, 400, "Unsupported: " + method + " " + path);
            }
        } else {
            error(ex, 404, "Not found: " + method + " " + path);
        }
    }

    private void create(HttpExchange ex, String metadata, byte[] content) throws IOException {
        Meta meta = gson.fromJson(metadata.isEmpty() ? "{}" : metadata, Meta.class);
        meta.id = UUID.randomUUID().toString().replace("-", "");
        if (meta.name == null) {
            meta.name = "Untitled";
        }
        if (meta.mimeType == null) {
            meta.mimeType = "application/octet-stream";
        }
        if (meta.parents == null) {
            // The literal alias root is stored here, whereas Drive stores the My Drive folder's
            // own id, though 'root' in parents still matches there.
            meta.parents = new ArrayList<>(Arrays.asList("root"));
        }
        if (content != null) {
            if (content.length > maxUploadSize) {
                error(ex, 413, "The file exceeds the maximum upload size");
                return;
            }
            if (storageLimit >= 0 && used() + content.length > storageLimit) {
                error(ex, 403, "The user's Drive storage quota has been exceeded.");
                return;
            }
            Files.write(new File(storageDir, meta.id).toPath(), content);
            meta.size = content.length;
        }
        files.put(meta.id, meta);
        // The fields parameter is ignored here, so the reply always has kind, id, name, mimeType
        // and parents, whatever was asked for.
        json(ex, 200, gson.toJson(meta));
    }

    private void list(HttpExchange ex, String q) throws IOException {
        List<Predicate<Meta>> tests = new ArrayList<>();
        Matcher m = CLAUSE.matcher(q);
        int end = 0;
        while (end < q.length() && m.find() && m.start() == end && m.end() > end) {
            end = m.end();
            String field = m.group(1);
            String value = m.group(4) != null ? null : unescape(m.group(field != null ? 2 : 3));
            boolean trashed = Boolean.parseBoolean(m.group(4));
            if ("name".equals(field)) {
                tests.add(f -> f.name.equals(value));
            } else if ("mimeType".equals(field)) {
                tests.add(f -> f.mimeType.equals(value));
            } else if (value != null) {
                tests.add(f -> f.parents.contains(value));
            } else {
                tests.add(f -> !trashed); // nothing is ever trashed here
            }
        }
        if (end < q.trim().length()) {
            error(ex, 400, "Invalid Value: unsupported query " + q);
            return;
        }
        List<Meta> found = new ArrayList<>();
        for (Meta f : files.values()) {
            if (tests.stream().allMatch(t -> t.test(f))) {
                found.add(f);
            }
        }
        // Every match comes back in one page with no nextPageToken, whereas Drive returns at most
        // pageSize files per page (default 100).
        json(ex, 200, gson.toJson(Map.of("kind", "drive#fileList", "incompleteSearch", false, "files", found)));
    }

    private void download(HttpExchange ex, Meta meta) throws IOException {
        byte[] data = Files.readAllBytes(new File(storageDir, meta.id).toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        ex.getResponseHeaders().set("Content-Type", meta.mimeType);
        // A start at or past the end, such as bytes=10- on a 10-byte file, gets the whole file
        // with 200 here, where Drive answers 416.
        if (m != null && m.matches() && Long.parseLong(m.group(1)) < data.length) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? data.length - 1 : (int) Math.min(data.length - 1, Long.parseLong(m.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(ex, 206, Arrays.copyOfRange(data, from, to + 1));
        } else {
            send(ex, 200, data);
        }
    }

    private void delete(String id) {
        files.remove(id);
        new File(storageDir, id).delete();
        for (Meta child : new ArrayList<>(files.values())) {
            if (child.parents.contains(id) && files.containsKey(child.id)) {
                delete(child.id);
            }
        }
    }

    private long used() {
        return files.values().stream().mapToLong(f -> f.size).sum();
    }

    /** The parts of a multipart body: the bytes after each part's blank line, up to the next delimiter. */
    private static List<byte[]> parts(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        List<byte[]> parts = new ArrayList<>();
        int start = text.indexOf(delimiter);
        while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
            int content = text.indexOf("\r\n\r\n", start) + 4;
            int next = text.indexOf("\r\n" + delimiter, content);
            if (content < 4 || next < 0) {
                break;
            }
            parts.add(Arrays.copyOfRange(body, content, next));
            start = next + 2;
        }
        return parts;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private void error(HttpExchange ex, int code, String message) throws IOException {
        json(ex, code, gson.toJson(Map.of("error", Map.of("code", code, "message", message))));
    }

    private static void json(HttpExchange ex, int code, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

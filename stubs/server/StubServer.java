/*
 * Stand-in server, for development and tests only. It answers in place of the servers the app
 * talks to and these machines can't reach: Firestore's REST API, Firebase's anonymous sign-up
 * (identitytoolkit) and the content feeds on .example hosts. The app reaches it through
 * HttpUtil.url when the Java system property wellevex.server names it: https://HOST/PATH then
 * arrives here as /HOST/PATH.
 *
 *   java stubs/server/StubServer.java PORT DATA_DIR      (port 0 = a free port)
 *
 * - firestore.googleapis.com/v1/projects/{any}/databases/(default)/documents/...: documents kept
 *   in memory (one store for any project id) with their typed values as sent, seeded from
 *   DATA_DIR/firestore.json ({"collection/docId": {fields}}). GET a document or a collection
 *   (pageSize, orderBy), POST to a collection (documentId= or a generated id), PATCH or POST
 *   with X-HTTP-Method-Override: PATCH as upsert (updateMask.fieldPaths), POST documents:commit
 *   (update, delete, transform with increment and appendMissingElements). The per-user
 *   collections in PRIVATE need a signed-in user, as under the project's rules: any bearer token
 *   will do; the rest is open.
 * - identitytoolkit.googleapis.com/v1/accounts:signUp: a fresh idToken and localId each call.
 * - any other host: the file DATA_DIR/HOST/PATH for GET and HEAD, 404 when absent.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    static final Set<String> PRIVATE = Set.of("referrals", "referral_codes", "scores");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File dataDir;
    /** "collection/docId" (or deeper) → {fields, createTime, updateTime}; the name is added on the way out. */
    private final Map<String, Map<String, Object>> docs = new TreeMap<>();
    private final Random random = new Random();

    public static void main(String[] args) throws IOException {
        StubServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("StubServer on http://127.0.0.1:" + s.port() + " serving " + args[1]);
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    @SuppressWarnings("unchecked")
    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        File seed = new File(dataDir, "firestore.json");
        if (seed.isFile()) {
            String now = Instant.now().toString();
            Map<String, Object> m = (Map<String, Object>) Json.parse(Files.readString(seed.toPath()));
            for (Map.Entry<String, Object> e : m.entrySet()) {
                docs.put(e.getKey(), doc((Map<String, Object>) e.getValue(), now));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = path.split("/", 3)[1];
            String rest = path.substring(host.length() + 1);
            if (host.equals("firestore.googleapis.com")) firestore(ex, rest);
            else if (host.equals("identitytoolkit.googleapis.com") && rest.equals("/v1/accounts:signUp")) {
                String uid = UUID.randomUUID().toString().replace("-", "");
                send(ex, 200, Map.of("idToken", "stub-token-" + uid, "refreshToken", "stub-refresh-" + uid,
                        "expiresIn", "3600", "localId", uid));
            } else file(ex, host + rest);
        } catch (Exception e) {
            send(ex, 400, error(400, String.valueOf(e), "INVALID_ARGUMENT"));
        } finally {
            ex.close();
        }
    }

    private void file(HttpExchange ex, String rel) throws IOException {
        File f = new File(dataDir, rel).getCanonicalFile();
        if (!f.isFile() || !f.getPath().startsWith(dataDir.getPath() + File.separator)) {
            send(ex, 404, error(404, "not found", "NOT_FOUND"));
            return;
        }
        byte[] b = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", rel.endsWith(".json") ? "application/json; charset=UTF-8"
                : rel.endsWith(".pdf") ? "application/pdf" : "application/octet-stream");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }

    // ── Firestore ──────────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private synchronized void firestore(HttpExchange ex, String rest) throws IOException {
        int at = rest.indexOf("/databases/(default)/documents");
        if (!rest.startsWith("/v1/projects/") || at < 0) { send(ex, 404, error(404, "not found", "NOT_FOUND")); return; }
        String project = rest.substring("/v1/projects/".length(), at);
        String docPath = rest.substring(at + "/databases/(default)/documents".length()).replaceFirst("^/", "");
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method.equals("POST") && override != null) method = override.toUpperCase(Locale.ROOT);
        Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> in = body.isBlank() ? new HashMap<>() : (Map<String, Object>) Json.parse(body);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        boolean signedIn = auth != null && auth.startsWith("Bearer ") && auth.length() > 7;
        String now = Instant.now().toString();

        // Write preconditions (currentDocument) are not read, here or in PATCH, so a write that
        // Firestore would refuse because the document is missing or already exists is applied in
        // this stub.
        if (docPath.equals(":commit") && method.equals("POST")) {
            List<Object> results = new ArrayList<>();
            List<Map<String, Object>> writes = (List<Map<String, Object>>) (List<?>) in.getOrDefault("writes", List.of());
            for (Map<String, Object> w : writes) {
                if (!signedIn && PRIVATE.contains(target(w).split("/")[0])) {
                    send(ex, 403, error(403, "Missing or insufficient permissions.", "PERMISSION_DENIED"));
                    return;
                }
            }
            for (Map<String, Object> w : writes) {
                String key = target(w);
                if (w.containsKey("delete")) { docs.remove(key); results.add(Map.of()); continue; }
                Map<String, Object> u = (Map<String, Object>) w.get("update");
                Map<String, Object> t = (Map<String, Object>) w.get("transform");
                Map<String, Object> fields = docFields(key, now);
                if (u != null) {
                    Map<String, Object> mask = (Map<String, Object>) w.get("updateMask");
                    update(fields, (Map<String, Object>) u.getOrDefault("fields", Map.of()),
                            mask == null ? null : (List<Object>) mask.get("fieldPaths"));
                }
                List<Object> fts = t != null ? (List<Object>) t.get("fieldTransforms") : (List<Object>) w.get("updateTransforms");
                for (Object o : fts == null ? List.of() : fts) transform(fields, (Map<String, Object>) o);
                docs.get(key).put("updateTime", now);
                // Each result holds only updateTime; Firestore also returns transformResults for
                // writes that carry transforms.
                results.add(Map.of("updateTime", now));
            }
            send(ex, 200, Map.of("writeResults", results, "commitTime", now));
            return;
        }
        String[] seg = docPath.split("/");
        if (docPath.isEmpty() || (!signedIn && PRIVATE.contains(seg[0]))) {
            send(ex, docPath.isEmpty() ? 404 : 403, docPath.isEmpty() ? error(404, "not found", "NOT_FOUND")
                    : error(403, "Missing or insufficient permissions.", "PERMISSION_DENIED"));
            return;
        }
        boolean collection = seg.length % 2 == 1;
        if (collection && method.equals("GET")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
                String k = e.getKey();
                if (k.startsWith(docPath + "/") && k.indexOf('/', docPath.length() + 1) < 0) list.add(out(project, k));
            }
            String orderBy = first(q, "orderBy");
            if (orderBy != null) {
                String[] ob = orderBy.trim().split("\\s+");
                list.removeIf(d -> !((Map<String, Object>) d.get("fields")).containsKey(ob[0]));
                Comparator<Map<String, Object>> c = (a, b) -> compare(
                        ((Map<String, Object>) a.get("fields")).get(ob[0]), ((Map<String, Object>) b.get("fields")).get(ob[0]));
                list.sort(ob.length > 1 && ob[1].equalsIgnoreCase("desc") ? c.reversed() : c);
            }
            String size = first(q, "pageSize");
            // The list is cut to pageSize with no nextPageToken, and pageToken is ignored.
            // Firestore instead returns a token for reading the rest.
            if (size != null && Integer.parseInt(size) < list.size()) list = list.subList(0, Integer.parseInt(size));
            send(ex, 200, list.isEmpty() ? Map.of() : Map.of("documents", list));
        } else if (collection && method.equals("POST")) {
            String id = first(q, "documentId");
            if (id == null) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 20; i++) b.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(62)));
                id = b.toString();
            }
            String key = docPath + "/" + id;
            if (docs.containsKey(key)) { send(ex, 409, error(409, "Document already exists: " + key, "ALREADY_EXISTS")); return; }
            docs.put(key, doc((Map<String, Object>) in.getOrDefault("fields", Map.of()), now));
            send(ex, 200, out(project, key));
        } else if (!collection && method.equals("GET")) {
            if (!docs.containsKey(docPath)) send(ex, 404, error(404, "No document to get: " + docPath, "NOT_FOUND"));
            else send(ex, 200, out(project, docPath));
        } else if (!collection && method.equals("PATCH")) {
            update(docFields(docPath, now), (Map<String, Object>) in.getOrDefault("fields", Map.of()),
                    q.containsKey("updateMask.fieldPaths") ? new ArrayList<>(q.get("updateMask.fieldPaths")) : null);
            docs.get(docPath).put("updateTime", now);
            send(ex, 200, out(project, docPath));
        } else if (!collection && method.equals("DELETE")) {
            docs.remove(docPath);
            send(ex, 200, Map.of());
        } else {
            send(ex, 400, error(400, method + " not supported here", "INVALID_ARGUMENT"));
        }
    }

    /** The document a commit write names, as "collection/docId". */
    @SuppressWarnings("unchecked")
    private static String target(Map<String, Object> w) {
        Object name = w.containsKey("update") ? ((Map<String, Object>) w.get("update")).get("name")
                : w.containsKey("transform") ? ((Map<String, Object>) w.get("transform")).get("document") : w.get("delete");
        return String.valueOf(name).replaceFirst(".*/documents/", "");
    }

    /** The fields of the document at key, created empty when absent. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> docFields(String key, String now) {
        return (Map<String, Object>) docs.computeIfAbsent(key, k -> doc(new LinkedHashMap<>(), now)).get("fields");
    }

    private static Map<String, Object> doc(Map<String, Object> fields, String now) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("fields", new LinkedHashMap<>(fields));
        d.put("createTime", now);
        d.put("updateTime", now);
        return d;
    }

    /** The stored document as Firestore answers it, named under the project asked for. */
    private Map<String, Object> out(String project, String key) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("name", "projects/" + project + "/databases/(default)/documents/" + key);
        d.putAll(docs.get(key));
        return d;
    }

    /** With a mask only the masked fields change (a masked field absent from sent is removed); without one all are replaced. */
    private static void update(Map<String, Object> fields, Map<String, Object> sent, List<Object> mask) {
        if (mask == null) { fields.clear(); fields.putAll(sent); return; }
        // Mask paths are used as literal top-level keys, so "a.b" creates a field named a.b.
        // Firestore reads the dot as a path into the map field a.
        for (Object p : mask) {
            if (sent.containsKey(p)) fields.put((String) p, sent.get(p));
            else fields.remove(p);
        }
    }

    @SuppressWarnings("unchecked")
    private static void transform(Map<String, Object> fields, Map<String, Object> ft) {
        String f = (String) ft.get("fieldPath");
        Map<String, Object> old = (Map<String, Object>) fields.get(f);
        if (ft.containsKey("increment")) {
            Map<String, Object> inc = (Map<String, Object>) ft.get("increment");
            // If the old value exists but is not a number, this stub stores a doubleValue even for
            // an integer increment. Firestore stores the increment value with its own type.
            boolean ints = inc.containsKey("integerValue") && (old == null || old.containsKey("integerValue"));
            if (ints) fields.put(f, Map.of("integerValue", String.valueOf(
                    (old == null ? 0 : Long.parseLong(old.get("integerValue").toString())) + Long.parseLong(inc.get("integerValue").toString()))));
            else fields.put(f, Map.of("doubleValue", (old == null || number(old) == null ? 0 : number(old)) + number(inc)));
        } else if (ft.containsKey("appendMissingElements")) {
            List<Object> values = new ArrayList<>();
            if (old != null && old.get("arrayValue") instanceof Map) {
                values.addAll((List<Object>) ((Map<String, Object>) old.get("arrayValue")).getOrDefault("values", List.of()));
            }
            for (Object v : (List<Object>) ((Map<String, Object>) ft.get("appendMissingElements")).getOrDefault("values", List.of())) {
                if (!values.contains(v)) values.add(v);
            }
            fields.put(f, Map.of("arrayValue", Map.of("values", values)));
        }
    }

    /** Typed values: integerValue/doubleValue by number, anything else by its text. */
    private static int compare(Object a, Object b) {
        Double x = number(a), y = number(b);
        if (x != null && y != null) return x.compareTo(y);
        // Mixed or non-numeric types are compared by their text here. Firestore orders values of
        // different types by type first: null, booleans, numbers, timestamps, strings and so on.
        return text(a).compareTo(text(b));
    }

    @SuppressWarnings("unchecked")
    private static Double number(Object v) {
        Map<String, Object> m = (Map<String, Object>) v;
        Object n = m.containsKey("integerValue") ? m.get("integerValue") : m.get("doubleValue");
        return n == null ? null : Double.valueOf(n.toString());
    }

    private static String text(Object v) {
        Collection<?> c = ((Map<?, ?>) v).values();
        return c.isEmpty() ? "" : String.valueOf(c.iterator().next());
    }

    private static Map<String, Object> error(int code, String message, String status) {
        return Map.of("error", Map.of("code", code, "message", message, "status", status));
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            String[] kv = p.split("=", 2);
            q.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static String first(Map<String, List<String>> q, String k) {
        return q.containsKey(k) ? q.get(k).get(0) : null;
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] b = Json.write(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    /** A small JSON reader and writer: objects are LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw new IllegalArgumentException("trailing text at " + j.i);
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean obj = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == (obj ? '}' : ']')) { i++; return obj ? m : l; }
                do {
                    if (obj) {
                        ws();
                        String k = string();
                        ws();
                        if (s.charAt(i++) != ':') throw new IllegalArgumentException("':' expected at " + (i - 1));
                        m.put(k, value());
                    } else l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != (obj ? '}' : ']')) throw new IllegalArgumentException("bad JSON at " + (i - 1));
                return obj ? m : l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"}) {
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            }
            int st = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + st);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            if (s.charAt(i++) != '"') throw new IllegalArgumentException("string expected at " + (i - 1));
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            }
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                b.append('{');
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (b.charAt(b.length() - 1) != '{') b.append(',');
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                for (Object o : (List<?>) v) {
                    if (b.charAt(b.length() - 1) != '[') b.append(',');
                    write(o, b);
                }
                b.append(']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else b.append(v);
        }
    }
}

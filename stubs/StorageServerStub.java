// A stand-in for the object-storage server that the program talks to, for local runs and tests.
// It answers the data/metadata gateway (/fcfs_data, /fcfs_metadata) and the namespace REST interface
// (/rest, /proc) as the program's storage adapters call them, and keeps everything it is sent under a local directory.
//
// Run with a plain JDK 17, no build:
//   java stubs/StorageServerStub.java <port> <storage-dir> [--https <keystore.p12> <storepass>]
//        [--versioning <tenant>/<namespace>,...]
// It listens on 127.0.0.1 only. Authentication headers are read (the user becomes the owner of what it
// stores) but never enforced. HTTP/1.1 is served over plain sockets, so that header names keep their case
// (the client matches X-HCP-SymlinkTarget case-sensitively); keep-alive, chunked request bodies,
// Expect: 100-continue and any method name (MKDIR) are handled; every answer has Content-Length.
//
// Layout under <storage-dir>: fcfs/ is the one store of /fcfs_data + /fcfs_metadata (the Host header is
// ignored there); rest/<tenant>/<namespace>/ is a namespace of /rest, taken from the Host header
// "<namespace>.<tenant>.<domain>" (fewer labels or an IP address: tenant "default", namespace "default");
// tmp/ holds request bodies while they arrive. Every entry (directory, object, symlink) is a disk directory
// named by the URL-encoded name; inside it, names starting with '@' are the stand-in's own files:
// @meta.properties (type, current version, deleted flag), @d.properties (metadata of a directory or
// symlink), and for each object version N: @vN.properties, @vN.data, @vN.cm.<annotation>, @vN.acl
// (a directory has @d.cm.<annotation> and @d.acl).

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each accepted connection runs serve on a pooled thread, which loops over exchange for each
 * request. A request's headers are read, its body is spooled to a temp file under tmp while its
 * SHA-256 is computed, and path and query are decoded into a Req. route then hands the Req to the
 * fcfs, REST or /proc handler, and the handler's Resp or Err is written back with Content-Length.
 * The fcfs and REST handlers hold the one LOCK while they read or change the tree, and they reach
 * entries through node and Node, which load the per-entry properties files and pick an object's
 * current or asked-for version from its meta file. Handlers that keep a body move the spooled file
 * into place and null r.body, so the finally in exchange deletes only bodies that were not used.
 */
public class StorageServerStub {

    static final String META = "@meta.properties";
    static final String DIR = "directory", OBJ = "object", LINK = "symlink";
    static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    static final Pattern OFFSET = Pattern.compile("\\+(\\d+)([yMwdhms])");
    static final Map<Integer, String> REASONS = Map.of(200, "OK", 201, "Created", 400, "Bad Request",
            403, "Forbidden", 404, "Not Found", 405, "Method Not Allowed", 409, "Conflict", 500, "Internal Server Error");
    /** One lock for every change or read of the stored tree; bodies are received and sent outside it. */
    static final Object LOCK = new Object();
    static final Set<String> versioned = new HashSet<>();
    static File store, tmp;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            usage();
        }
        int port = Integer.parseInt(args[0]);
        store = new File(args[1]).getAbsoluteFile();
        tmp = new File(store, "tmp");
        String keystore = null, storepass = null;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--https") && i + 2 < args.length) {
                keystore = args[++i];
                storepass = args[++i];
            } else if (args[i].equals("--versioning") && i + 1 < args.length) {
                for (String s : args[++i].split(",")) {
                    if (!s.isBlank()) {
                        versioned.add(s.trim().toLowerCase());
                    }
                }
            } else {
                usage();
            }
        }
        deleteTree(tmp);
        tmp.mkdirs();
        InetAddress addr = InetAddress.getByName("127.0.0.1");
        ServerSocket server;
        if (keystore != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, storepass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storepass.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            server = ctx.getServerSocketFactory().createServerSocket(port, 100, addr);
        } else {
            server = new ServerSocket(port, 100, addr);
        }
        System.out.println("StorageServerStub listening on " + (keystore != null ? "https" : "http") + "://127.0.0.1:"
                + port + "/, storage " + store + ", versioning " + versioned);
        ExecutorService pool = Executors.newCachedThreadPool();
        while (true) {
            Socket s = server.accept();
            pool.execute(() -> serve(s));
        }
    }

    static void usage() {
        System.err.println("usage: java stubs/StorageServerStub.java <port> <storage-dir>"
                + " [--https <keystore.p12> <storepass>] [--versioning <tenant>/<namespace>,...]");
        System.exit(2);
    }

    // ---------------------------------------------------------------- HTTP/1.1

    /** An error answer: status plus the text of the family's error header. */
    static final class Err extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Err(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static final class Resp {
        final int code;
        final Map<String, String> headers = new LinkedHashMap<>();
        InputStream in;
        long len;

        Resp(int code) {
            this.code = code;
        }

        Resp h(String name, Object value) {
            headers.put(name, String.valueOf(value));
            return this;
        }

        static Resp xml(String body) {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            Resp r = new Resp(200).h("Content-Type", "application/xml");
            r.in = new ByteArrayInputStream(b);
            r.len = b.length;
            return r;
        }

        static Resp file(File f, String type) throws IOException {
            Resp r = new Resp(200).h("Content-Type", type);
            r.in = new FileInputStream(f);
            r.len = f.length();
            return r;
        }
    }

    static final class Req {
        String method, user, sha;
        final Map<String, String> headers = new HashMap<>();
        final List<String> path = new ArrayList<>();
        final Map<String, String> q = new HashMap<>();
        File body;

        String param(String name, String dflt) {
            return q.getOrDefault(name, dflt);
        }

        String bodyText() throws IOException {
            return body == null ? "" : new String(Files.readAllBytes(body.toPath()), StandardCharsets.UTF_8).trim();
        }
    }

    /** One connection: requests one after another until the client closes, asks to close, or idles 2 minutes. */
    static void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(120_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            for (String line; (line = readLine(in)) != null; ) {
                if (!line.isEmpty() && exchange(line, in, out)) {
                    return;
                }
            }
        } catch (Exception e) {
            // the connection is gone or broken; nothing more can be answered on it
        }
    }

    /** Reads one request, answers it; returns true when the connection is to be closed. */
    static boolean exchange(String requestLine, InputStream in, OutputStream out) throws IOException {
        Req r = new Req();
        for (String l; !(l = line(in)).isEmpty(); ) {
            int c = l.indexOf(':');
            if (c > 0) {
                r.headers.merge(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim(), (a, b) -> a + ", " + b);
            }
        }
        String[] parts = requestLine.split(" ");
        r.method = parts[0].toUpperCase();
        boolean close = parts.length != 3 || (parts[2].equals("HTTP/1.0")
                ? !"keep-alive".equalsIgnoreCase(r.headers.get("connection")) : "close".equalsIgnoreCase(r.headers.get("connection")));
        boolean fcfs = parts.length > 1 && parts[1].startsWith("/fcfs_");
        if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        readBody(r, in);
        Resp resp;
        try {
            if (parts.length != 3) {
                throw new Err(400, "Bad request line");
            }
            URI uri = new URI(parts[1]);
            r.user = user(r.headers);
            parse(r, uri.getRawPath() == null ? "/" : uri.getRawPath(), uri.getRawQuery());
            resp = route(r);
        } catch (Err e) {
            resp = new Resp(e.code).h(fcfs ? "X-ArcErrorMessage" : "X-HCP-ErrorMessage", e.getMessage());
        } catch (URISyntaxException e) {
            resp = new Resp(400).h(fcfs ? "X-ArcErrorMessage" : "X-HCP-ErrorMessage", "Bad request URI");
        } catch (Exception e) {
            e.printStackTrace();
            resp = new Resp(500).h(fcfs ? "X-ArcErrorMessage" : "X-HCP-ErrorMessage", String.valueOf(e));
        } finally {
            if (r.body != null) {
                r.body.delete();
            }
        }
        System.out.println(requestLine + " -> " + resp.code);
        StringBuilder b = new StringBuilder("HTTP/1.1 ").append(resp.code).append(' ')
                .append(REASONS.getOrDefault(resp.code, "Status")).append("\r\n");
        b.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))).append("\r\n");
        resp.headers.forEach((k, v) -> b.append(k).append(": ").append(v.replaceAll("[\r\n]", " ")).append("\r\n"));
        b.append("Content-Length: ").append(resp.len).append("\r\n").append(close ? "Connection: close\r\n" : "").append("\r\n");
        try (InputStream body = resp.in) {
            out.write(b.toString().getBytes(StandardCharsets.UTF_8));
            if (body != null && !r.method.equals("HEAD")) {
                body.transferTo(out);
            }
        }
        out.flush();
        return close;
    }

    /** A PUT/POST body (Content-Length or chunked) goes to a temp file, hashed on the way; others are dropped. */
    static void readBody(Req r, InputStream in) throws IOException {
        boolean keep = r.method.equals("PUT") || r.method.equals("POST");
        File f = keep ? File.createTempFile("body", ".tmp", tmp) : null;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (OutputStream out = new DigestOutputStream(keep ? new FileOutputStream(f) : OutputStream.nullOutputStream(), md)) {
            if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
                for (long n; (n = Long.parseLong(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
                    copy(in, out, n);
                }
                while (!line(in).isEmpty()) {
                    // trailer fields are not used
                }
            } else {
                copy(in, out, Long.parseLong(r.headers.getOrDefault("content-length", "0")));
            }
        } catch (IOException | RuntimeException e) {
            if (f != null) {
                f.delete();
            }
            throw new IOException("bad request body", e);
        }
        r.body = f;
        StringBuilder b = new StringBuilder();
        for (byte x : md.digest()) {
            b.append(String.format("%02X", x));
        }
        r.sha = b.toString();
    }

    static void copy(InputStream in, OutputStream out, long n) throws IOException {
        byte[] buf = new byte[65536];
        while (n > 0) {
            int k = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (k < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, k);
            n -= k;
        }
    }

    /** A CRLF- (or LF-) terminated line, or null at the end of the stream before any byte. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
            }
            b.write(c);
        }
        String s = b.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static String line(InputStream in) throws IOException {
        String s = readLine(in);
        if (s == null) {
            throw new EOFException();
        }
        return s;
    }

    static void parse(Req r, String rawPath, String rawQuery) throws Err {
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                String seg = pctDecode(s);
                if (seg.equals(".") || seg.equals("..") || seg.indexOf('/') >= 0 || seg.indexOf('\0') >= 0) {
                    throw new Err(400, "Invalid path segment: " + seg);
                }
                r.path.add(seg);
            }
        }
        if (rawQuery == null) {
            return;
        }
        try {
            for (String pair : rawQuery.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    r.q.put(k, v);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new Err(400, "Invalid query string");
        }
    }

    /** Percent-decoding of a path segment; '+' stays '+'. */
    static String pctDecode(String s) throws Err {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Err(400, "Invalid percent-encoding: " + s);
        }
    }

    /**
     * The user named by "Authorization: HCP <base64 user>:<md5 password>" or "Cookie: hcp-ns-auth=<base64 user>:<md5 password>"
     * (never checked), or null for none or the anonymous "all_users".
     */
    static String user(Map<String, String> h) {
        String auth = h.get("authorization"), cookie = h.get("cookie"), token = null;
        if (auth != null && auth.startsWith("HCP ")) {
            token = auth.substring(4);
        } else if (cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("hcp-ns-auth=")) {
                    token = part.trim().substring("hcp-ns-auth=".length());
                }
            }
        }
        if (token == null) {
            return null;
        }
        String u = token.contains(":") ? token.substring(0, token.indexOf(':')) : token;
        try {
            return u.isEmpty() || u.equals("all_users") ? null : new String(Base64.getDecoder().decode(u), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static Resp route(Req r) throws Exception {
        String top = r.path.isEmpty() ? "" : r.path.get(0);
        List<String> p = r.path.isEmpty() ? r.path : r.path.subList(1, r.path.size());
        switch (top) {
            case "fcfs_data":
                return fcfsData(r, new Ns(new File(store, "fcfs"), false), p);
            case "fcfs_metadata":
                return fcfsMetadata(r, new Ns(new File(store, "fcfs"), false), p);
            case "rest":
                return rest(r, restNs(r), p);
            case "proc":
                return proc(r);
            default:
                throw new Err(404, "No such resource");
        }
    }

    // ---------------------------------------------------------------- the stored tree

    /** A store: the root entry of a namespace (or of the fcfs tree) and its versioning flag. */
    static final class Ns {
        final File root;
        final boolean versioned;

        Ns(File root, boolean versioned) throws IOException {
            this.root = root;
            this.versioned = versioned;
            synchronized (LOCK) {
                if (!new File(root, META).isFile()) {
                    createEntry(root, DIR, freshProps(true, null));
                }
            }
        }
    }

    /** One entry as found on disk; for an object, one version of it. */
    static final class Node {
        final File dir;
        final Properties meta, p;
        final String type;
        final long ver;

        Node(File dir, Properties meta, long ver) throws IOException {
            this.dir = dir;
            this.meta = meta;
            this.type = meta.getProperty("type");
            this.ver = ver;
            Properties props = load(file(".properties"));
            this.p = props != null ? props : new Properties();
        }

        boolean isObj() {
            return OBJ.equals(type);
        }

        boolean isDir() {
            return DIR.equals(type);
        }

        boolean deleted() {
            return "true".equals(meta.getProperty("deleted"));
        }

        File file(String suffix) {
            return new File(dir, (isObj() ? "@v" + ver : "@d") + suffix);
        }

        void save() throws IOException {
            StorageServerStub.save(p, file(".properties"));
        }
    }

    static File entry(Ns ns, List<String> path) {
        File f = ns.root;
        for (String s : path) {
            f = new File(f, URLEncoder.encode(s, StandardCharsets.UTF_8));
        }
        return f;
    }

    /** The entry at e, or null; an object in the given (else current) version; deleted objects only if asked. */
    static Node node(File e, Long ver, boolean withDeleted) throws IOException {
        Properties m = load(new File(e, META));
        if (m == null) {
            return null;
        }
        long v = 0;
        if (OBJ.equals(m.getProperty("type"))) {
            v = ver != null ? ver : Long.parseLong(m.getProperty("cur"));
            if (!new File(e, "@v" + v + ".properties").isFile()
                    || (ver == null && !withDeleted && "true".equals(m.getProperty("deleted")))) {
                return null;
            }
        }
        return new Node(e, m, v);
    }

    static Node need(Ns ns, List<String> path, Long ver, boolean withDeleted) throws Exception {
        Node n = node(entry(ns, path), ver, withDeleted);
        if (n == null) {
            throw new Err(404, "Not found: /" + String.join("/", path) + (ver != null ? " version " + ver : ""));
        }
        return n;
    }

    static void createEntry(File e, String type, Properties props) throws IOException {
        e.mkdirs();
        Properties m = new Properties();
        m.setProperty("type", type);
        save(m, new File(e, META));
        save(props, new File(e, "@d.properties"));
    }

    static Properties freshProps(boolean dir, String owner) {
        Properties p = new Properties();
        String now = Long.toString(now());
        for (String k : new String[] {"ctime", "chtime", "atime", "mtime"}) {
            p.setProperty(k, now);
        }
        p.setProperty("mode", dir ? "493" : "420");
        p.setProperty("uid", "0");
        p.setProperty("gid", "0");
        p.setProperty("dpl", "1");
        p.setProperty("size", "0");
        p.setProperty("retval", "0");
        for (String k : new String[] {"shred", "index", "hold"}) {
            p.setProperty(k, "false");
        }
        if (owner != null) {
            p.setProperty("owner", owner);
        }
        if (!dir) {
            p.setProperty("retention", "0");
        }
        return p;
    }

    /** Creates the missing directories along path (they get only the POSIX settings of the request). */
    static File mkParents(Req r, Ns ns, List<String> path) throws Exception {
        File e = ns.root;
        for (String s : path) {
            e = new File(e, URLEncoder.encode(s, StandardCharsets.UTF_8));
            Properties m = load(new File(e, META));
            if (m == null) {
                Properties props = freshProps(true, r.user);
                Map<String, String> posix = new HashMap<>(r.q);
                posix.keySet().retainAll(List.of("directory_permissions", "uid", "gid"));
                applyMeta(props, posix, true);
                createEntry(e, DIR, props);
            } else if (!DIR.equals(m.getProperty("type"))) {
                throw new Err(409, "Not a directory: " + s);
            }
        }
        return e;
    }

    /** Query settings that are stored as metadata; both the fcfs and the REST spellings are read. */
    static void applyMeta(Properties p, Map<String, String> q, boolean dir) throws Err {
        for (Map.Entry<String, String> kv : q.entrySet()) {
            String k = kv.getKey(), v = kv.getValue();
            switch (k) {
                // Any retention value is taken here, including one that ends earlier than the
                // stored one, and a hold can be set or lifted freely. The real server refuses to
                // shorten an object's retention.
                case "retention":
                    p.setProperty("retval", Long.toString(retentionValue(v, Long.parseLong(p.getProperty("ctime")))));
                    p.setProperty("retention", v);
                    break;
                case "shred":
                case "index":
                case "hold":
                    p.setProperty(k, Boolean.toString(bool(k, v)));
                    break;
                case "owner":
                case "domain":
                    p.setProperty(k, v);
                    break;
                case "uid":
                case "gid":
                    p.setProperty(k, Long.toString(number(k, v)));
                    break;
                case "file_permissions":
                case "directory_permissions":
                    if (dir == k.startsWith("directory")) {
                        p.setProperty("mode", Long.toString(number(k, v)));
                    }
                    break;
                default:
                    break;
            }
        }
        p.setProperty("chtime", Long.toString(now()));
    }

    static boolean bool(String name, String v) throws Err {
        if (v.equals("1") || v.equalsIgnoreCase("true")) {
            return true;
        }
        if (v.equals("0") || v.equalsIgnoreCase("false")) {
            return false;
        }
        throw new Err(400, "Invalid value for " + name + ": " + v);
    }

    static long number(String name, String v) throws Err {
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new Err(400, "Invalid value for " + name + ": " + v);
        }
    }

    /**
     * The retention long for a retention setting: "0", "-1", "-2", epoch seconds, "A+1y+2M+3d" (from ingest)
     * or "N+..." (from now), an ISO date-time; a class "C+name" gives -1 (the class name is sent beside it).
     */
    static long retentionValue(String r, long ingest) throws Err {
        if (r.isEmpty()) {
            return 0;
        }
        if (r.matches("-?\\d+")) {
            return Long.parseLong(r);
        }
        if (r.startsWith("C+") && r.length() > 2) {
            return -1;
        }
        if (r.matches("[AN]?(\\+\\d+[yMwdhms])+")) {
            ZonedDateTime t = Instant.ofEpochSecond(r.startsWith("A") ? ingest : now()).atZone(ZoneOffset.UTC);
            Matcher m = OFFSET.matcher(r);
            while (m.find()) {
                long n = Long.parseLong(m.group(1));
                switch (m.group(2)) {
                    case "y": t = t.plusYears(n); break;
                    case "M": t = t.plusMonths(n); break;
                    case "w": t = t.plusWeeks(n); break;
                    case "d": t = t.plusDays(n); break;
                    case "h": t = t.plusHours(n); break;
                    case "m": t = t.plusMinutes(n); break;
                    default: t = t.plusSeconds(n); break;
                }
            }
            return t.toEpochSecond();
        }
        for (String f : new String[] {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            try {
                return OffsetDateTime.parse(r, DateTimeFormatter.ofPattern(f)).toEpochSecond();
            } catch (RuntimeException e) {
                // try the next form
            }
        }
        throw new Err(400, "Invalid retention value: " + r);
    }

    static String retentionString(Properties p) {
        switch (p.getProperty("retention", "0")) {
            case "0": return "Deletion Allowed";
            case "-1": return "Deletion Prohibited";
            case "-2": return "Initial Unspecified";
            default: return p.getProperty("retention");
        }
    }

    static String retentionClass(Properties p) {
        String r = p.getProperty("retention", "");
        return r.startsWith("C+") ? r.substring(2) : null;
    }

    /** The annotations of a node, name → size, "default" first. */
    static Map<String, Long> annotations(Node n) {
        String prefix = n.file(".cm.").getName();
        Map<String, Long> result = new TreeMap<>(Comparator.comparing((String a) -> !a.equals("default")).thenComparing(a -> a));
        File[] files = n.dir.listFiles((d, name) -> name.startsWith(prefix));
        for (File f : files == null ? new File[0] : files) {
            result.put(diskName(f.getName().substring(prefix.length())), f.length());
        }
        return result;
    }

    static File cmFile(Node n, String annotation) {
        return n.file(".cm." + URLEncoder.encode(annotation, StandardCharsets.UTF_8));
    }

    static String annotationList(Map<String, Long> cm) {
        StringBuilder b = new StringBuilder();
        cm.forEach((a, size) -> b.append(b.length() > 0 ? ", " : "").append(a).append(';').append(size));
        return b.toString();
    }

    /** Child entries of a directory entry, sorted by name; deleted objects only if asked. */
    static List<Node> children(Node dir, boolean withDeleted) throws IOException {
        List<Node> result = new ArrayList<>();
        String[] names = dir.dir.list((d, name) -> !name.startsWith("@"));
        if (names != null) {
            Arrays.sort(names, Comparator.comparing(StorageServerStub::diskName));
            for (String name : names) {
                Node c = node(new File(dir.dir, name), null, withDeleted);
                if (c != null) {
                    result.add(c);
                }
            }
        }
        return result;
    }

    static String diskName(String name) {
        return URLDecoder.decode(name, StandardCharsets.UTF_8);
    }

    static String leaf(Node n) {
        return diskName(n.dir.getName());
    }

    // ---------------------------------------------------------------- operations both families share

    static Resp putObject(Req r, Ns ns, List<String> path) throws Exception {
        if (path.isEmpty()) {
            throw new Err(409, "The root is a directory");
        }
        File parent = mkParents(r, ns, path.subList(0, path.size() - 1));
        File e = entry(ns, path);
        Properties m = load(new File(e, META));
        long version = 1;
        if (m != null) {
            if (!OBJ.equals(m.getProperty("type"))) {
                throw new Err(409, "A " + m.getProperty("type") + " of that name exists");
            }
            if (!ns.versioned && !"true".equals(m.getProperty("deleted"))) {
                throw new Err(409, "Object already exists");
            }
            version = Long.parseLong(m.getProperty("cur")) + 1;
        } else {
            m = new Properties();
            m.setProperty("type", OBJ);
            e.mkdirs();
        }
        Properties p = freshProps(false, r.user);
        Map<String, String> inherited = new HashMap<>();
        for (String k : new String[] {"shred", "index", "retention"}) {
            String v = node(parent, null, false).p.getProperty(k);
            if (v != null) {
                inherited.put(k, v);
            }
        }
        applyMeta(p, inherited, false);
        applyMeta(p, r.q, false);
        p.setProperty("size", Long.toString(r.body.length()));
        p.setProperty("hash", r.sha);
        p.setProperty("version", Long.toString(version));
        Files.move(r.body.toPath(), new File(e, "@v" + version + ".data").toPath(), StandardCopyOption.REPLACE_EXISTING);
        r.body = null;
        save(p, new File(e, "@v" + version + ".properties"));
        m.setProperty("cur", Long.toString(version));
        m.setProperty("deleted", "false");
        save(m, new File(e, META));
        return new Resp(201).h("X-HCP-VersionId", version).h("X-HCP-Hash", "SHA-256 " + p.getProperty("hash"));
    }

    /** MKDIR (fcfs) and PUT ?type=directory (REST): 201 when made, 200 when the directory was there. */
    static Resp mkdir(Req r, Ns ns, List<String> path) throws Exception {
        if (path.isEmpty()) {
            return new Resp(200);
        }
        mkParents(r, ns, path.subList(0, path.size() - 1));
        File e = entry(ns, path);
        Properties m = load(new File(e, META));
        if (m != null) {
            if (DIR.equals(m.getProperty("type"))) {
                return new Resp(200);
            }
            throw new Err(409, "A " + m.getProperty("type") + " of that name exists");
        }
        Properties p = freshProps(true, r.user);
        applyMeta(p, r.q, true);
        createEntry(e, DIR, p);
        return new Resp(201);
    }

    /**
     * Neither retention nor hold is checked, so an object whose retention forbids deletion, or
     * that is on hold, is deleted all the same. The real server refuses such a delete.
     */
    static Resp delete(Req r, Ns ns, List<String> path) throws Exception {
        if (path.isEmpty()) {
            throw new Err(403, "The root directory cannot be deleted");
        }
        Node n = need(ns, path, null, true);
        if (n.isDir()) {
            for (Node c : children(n, true)) {
                if (!c.isObj() || !c.deleted()) {
                    throw new Err(409, "Directory is not empty");
                }
            }
        } else if (n.isObj() && ns.versioned && !bool("purge", r.param("purge", "false"))) {
            if (n.deleted()) {
                throw new Err(404, "Object is already deleted");
            }
            n.meta.setProperty("deleted", "true");
            save(n.meta, new File(n.dir, META));
            return new Resp(200);
        }
        deleteTree(n.dir);
        return new Resp(200);
    }

    static Resp objectData(Node n) throws IOException {
        return Resp.file(n.file(".data"), "application/octet-stream");
    }

    static Resp getCustomMetadata(Node n, String annotation) throws Exception {
        File f = cmFile(n, annotation);
        if (!f.isFile()) {
            throw new Err(404, "No custom metadata" + (annotation.equals("default") ? "" : " for annotation " + annotation));
        }
        return Resp.file(f, "application/xml");
    }

    static Resp putCustomMetadata(Req r, Node n, String annotation) throws Exception {
        Files.move(r.body.toPath(), cmFile(n, annotation).toPath(), StandardCopyOption.REPLACE_EXISTING);
        r.body = null;
        n.p.setProperty("chtime", Long.toString(now()));
        n.save();
        return new Resp(201);
    }

    // ---------------------------------------------------------------- /fcfs_data and /fcfs_metadata

    static Resp fcfsData(Req r, Ns ns, List<String> path) throws Exception {
        synchronized (LOCK) {
            switch (r.method) {
                case "GET":
                case "HEAD":
                    Node n = need(ns, path, null, false);
                    return n.isDir() ? Resp.xml(fcfsListing(n, path)) : n.isObj() ? objectData(n) : new Resp(200);
                case "PUT":
                    return putObject(r, ns, path);
                case "MKDIR":
                    return mkdir(r, ns, path);
                case "DELETE":
                    return delete(r, ns, path);
                default:
                    throw new Err(405, "Method not supported: " + r.method);
            }
        }
    }

    static String fcfsListing(Node dir, List<String> path) throws IOException {
        StringBuilder b = new StringBuilder(XML_HEAD).append("<directory-listing path=\"")
                .append(esc("/" + String.join("/", path))).append("\">\n");
        for (Node c : children(dir, false)) {
            b.append("<entry");
            attr(b, "name", urlEncode(leaf(c)));
            attr(b, "fileType", c.isDir() ? "directory" : c.isObj() ? "file" : "symlink");
            attrs(b, c.p, c.isObj() ? "size=size" : "", "mode=mode", "uid=uid", "gid=gid", "modTime=mtime", "accessTime=atime");
            b.append("/>\n");
        }
        return b.append("</directory-listing>\n").toString();
    }

    /**
     * Metadata paths: <p>/core-metadata.xml, <p>/custom-metadata.xml, <p>/retention.txt, and for directories
     * <p>/.directory-metadata/info[/core-metadata.xml|/custom-metadata.xml] and
     * <p>/.directory-metadata/settings/{shred,retention,index}.txt.
     */
    static Resp fcfsMetadata(Req r, Ns ns, List<String> m) throws Exception {
        int k = m.lastIndexOf(".directory-metadata");
        List<String> tail = k < 0 ? List.of() : m.subList(k + 1, m.size());
        List<String> path;
        String what;
        boolean dirOnly = k >= 0 && (tail.equals(List.of("info")) || tail.size() == 2
                && (tail.get(0).equals("info") || tail.get(0).equals("settings")));
        if (dirOnly) {
            path = m.subList(0, k);
            what = tail.size() == 1 ? "probe" : tail.get(0).equals("settings") ? "settings/" + tail.get(1) : tail.get(1);
        } else if (!m.isEmpty()) {
            path = m.subList(0, m.size() - 1);
            what = m.get(m.size() - 1);
        } else {
            throw new Err(404, "No such metadata");
        }
        synchronized (LOCK) {
            Node n = need(ns, path, null, false);
            if (dirOnly && !n.isDir()) {
                throw new Err(404, "Not a directory");
            }
            boolean read = r.method.equals("GET") || r.method.equals("HEAD");
            switch (what + " " + (read ? "GET" : r.method)) {
                case "probe GET":
                    return new Resp(200);
                case "core-metadata.xml GET":
                    return Resp.xml(coreMetadata(n));
                case "custom-metadata.xml GET":
                    return getCustomMetadata(n, "default");
                case "custom-metadata.xml PUT":
                    return putCustomMetadata(r, n, "default");
                case "custom-metadata.xml DELETE":
                    cmFile(n, "default").delete();
                    return new Resp(200);
                case "retention.txt PUT":
                case "settings/retention.txt PUT": {
                    String v = r.bodyText();
                    applyMeta(n.p, v.equalsIgnoreCase("Hold") ? Map.of("hold", "true") : Map.of("retention", v), n.isDir());
                    n.save();
                    return new Resp(200);
                }
                case "settings/shred.txt PUT":
                case "settings/index.txt PUT":
                    applyMeta(n.p, Map.of(what.substring(9, what.length() - 4), r.bodyText()), true);
                    n.save();
                    return new Resp(200);
                default:
                    throw new Err(what.contains(".") ? 405 : 404, "Not supported: " + r.method + " " + what);
            }
        }
    }

    static String coreMetadata(Node n) {
        Properties p = n.p;
        StringBuilder b = new StringBuilder(XML_HEAD).append("<core-metadata>\n");
        element(b, "object-type", n.isObj() ? "file" : n.type);
        for (String kv : new String[] {"creation-time=ctime", "change-time=chtime", "access-time=atime", "update-time=mtime",
                "uid=uid", "gid=gid", "shred=shred", "index=index", "retention-value=retval", "retention-hold=hold", "size=size",
                "hash-value=hash", "dpl=dpl"}) {
            element(b, kv.substring(0, kv.indexOf('=')), p.getProperty(kv.substring(kv.indexOf('=') + 1), ""));
        }
        element(b, "mode", Long.toOctalString(Long.parseLong(p.getProperty("mode"))));
        if (n.isDir()) {
            element(b, "retention", p.getProperty("retention", "0"));
        }
        element(b, "retention-string", retentionString(p));
        element(b, "retention-class", retentionClass(p) == null ? "" : retentionClass(p));
        element(b, "hash-scheme", n.isObj() ? "SHA-256" : "");
        // Always false in this stub, where the real server reports whether the object has been
        // replicated.
        element(b, "replicated", "false");
        if (LINK.equals(n.type)) {
            element(b, "symlink-target", p.getProperty("target"));
        }
        File cm = cmFile(n, "default");
        if (cm.isFile()) {
            element(b, "custom-metadata-size", Long.toString(cm.length()));
        }
        return b.append("</core-metadata>\n").toString();
    }

    // ---------------------------------------------------------------- /rest and /proc

    /** Tenant and namespace from Host "<namespace>.<tenant>.<domain>[:port]"; otherwise default/default. */
    static String[] tenantAndNamespace(Req r) {
        String host = r.headers.get("host");
        if (host == null || host.startsWith("[")) {
            return new String[] {"default", "default"};
        }
        host = host.replaceFirst(":\\d*$", "").toLowerCase();
        String[] labels = host.split("\\.");
        if (labels.length < 3 || host.matches("[0-9.]+")) {
            return new String[] {"default", "default"};
        }
        return new String[] {labels[1], labels[0]};
    }

    static File tenantDir(String tenant) {
        return new File(new File(store, "rest"), URLEncoder.encode(tenant, StandardCharsets.UTF_8));
    }

    /**
     * Any tenant and namespace named in Host are created on first use, because the Ns constructor
     * makes the root entry. The real server answers only for namespaces that have been set up on
     * it.
     */
    static Ns restNs(Req r) throws IOException {
        String[] tn = tenantAndNamespace(r);
        return new Ns(new File(tenantDir(tn[0]), URLEncoder.encode(tn[1], StandardCharsets.UTF_8)),
                versioned.contains(tn[0] + "/" + tn[1]));
    }

    static Resp rest(Req r, Ns ns, List<String> path) throws Exception {
        String type = r.param("type", ""), annotation = r.param("annotation", "default");
        String vq = r.param("version", null);
        boolean list = "list".equalsIgnoreCase(vq);
        Long version = vq == null || list ? null : number("version", vq);
        synchronized (LOCK) {
            switch (r.method) {
                case "GET":
                case "HEAD": {
                    if (list) {
                        return Resp.xml(versionList(need(ns, path, null, true), path));
                    }
                    Node n = need(ns, path, version, version != null);
                    if (type.equals("custom-metadata")) {
                        return getCustomMetadata(n, annotation);
                    }
                    if (type.equals("acl")) {
                        // No ACL: 200 with an empty list (the client asks only when X-HCP-ACL is true).
                        return n.file(".acl").isFile() ? Resp.file(n.file(".acl"), "application/xml")
                                : Resp.xml(XML_HEAD + "<accessControlList/>\n");
                    }
                    Resp resp = n.isDir() ? Resp.xml(restListing(n, path, bool("deleted", r.param("deleted", "false"))))
                            : n.isObj() ? objectData(n) : new Resp(200);
                    return restHeaders(resp, n);
                }
                case "PUT":
                    switch (type) {
                        case "directory":
                            return mkdir(r, ns, path);
                        case "symlink":
                            return symlink(r, ns, path);
                        case "custom-metadata":
                            return putCustomMetadata(r, need(ns, path, null, false), annotation);
                        case "acl": {
                            Node n = need(ns, path, null, false);
                            // The ACL body is stored as sent, without parsing, so malformed ACL
                            // XML is accepted here. The real server validates the ACL and rejects
                            // a bad one.
                            Files.move(r.body.toPath(), n.file(".acl").toPath(), StandardCopyOption.REPLACE_EXISTING);
                            r.body = null;
                            return new Resp(200);
                        }
                        default:
                            return putObject(r, ns, path);
                    }
                case "POST": {
                    Node n = need(ns, path, null, false);
                    applyMeta(n.p, r.q, n.isDir());
                    n.save();
                    return new Resp(200);
                }
                case "DELETE": {
                    if (type.equals("custom-metadata") || type.equals("acl")) {
                        Node n = need(ns, path, null, false);
                        if (type.equals("acl")) {
                            n.file(".acl").delete();
                        } else if (r.q.containsKey("annotation")) {
                            cmFile(n, annotation).delete();
                        } else {
                            annotations(n).keySet().forEach(a -> cmFile(n, a).delete());
                        }
                        return new Resp(200);
                    }
                    return delete(r, ns, path);
                }
                default:
                    throw new Err(405, "Method not supported: " + r.method);
            }
        }
    }

    static Resp symlink(Req r, Ns ns, List<String> path) throws Exception {
        String target = r.q.get("symlink-target");
        if (path.isEmpty() || target == null || target.isEmpty()) {
            throw new Err(400, "A symlink needs a name and a symlink-target");
        }
        mkParents(r, ns, path.subList(0, path.size() - 1));
        File e = entry(ns, path);
        if (new File(e, META).isFile()) {
            throw new Err(409, "Already exists");
        }
        Properties p = freshProps(true, r.user);
        p.setProperty("mode", "511");
        p.setProperty("target", target);
        createEntry(e, LINK, p);
        return new Resp(201);
    }

    static Resp restHeaders(Resp resp, Node n) {
        Properties p = n.p;
        resp.h("X-HCP-Type", n.type);
        if (n.isObj()) {
            Map<String, Long> cm = annotations(n);
            // X-HCP-DPL comes from the stored dpl, which freshProps sets to 1 and nothing changes,
            // and X-HCP-Replicated and the SHA-256 hash scheme are fixed. The real server reports
            // the namespace's data protection level and hash algorithm and the object's actual
            // replication state.
            resp.h("X-HCP-Size", p.getProperty("size")).h("X-HCP-VersionId", n.ver)
                    .h("X-HCP-IngestTime", p.getProperty("ctime")).h("X-HCP-RetentionHold", p.getProperty("hold"))
                    .h("X-HCP-Shred", p.getProperty("shred")).h("X-HCP-Index", p.getProperty("index"))
                    .h("X-HCP-Custom-Metadata", !cm.isEmpty()).h("X-HCP-DPL", p.getProperty("dpl"))
                    .h("X-HCP-Retention", p.getProperty("retval")).h("X-HCP-RetentionString", retentionString(p))
                    .h("X-HCP-Hash", "SHA-256 " + p.getProperty("hash")).h("X-HCP-Replicated", "false");
            if (retentionClass(p) != null) {
                resp.h("X-HCP-RetentionClass", retentionClass(p));
            }
            if (!cm.isEmpty()) {
                resp.h("X-HCP-CustomMetadataAnnotations", annotationList(cm));
            }
        }
        if (LINK.equals(n.type)) {
            resp.h("X-HCP-SymlinkTarget", p.getProperty("target"));
        }
        if (!p.getProperty("owner", "").isEmpty()) {
            resp.h("X-HCP-Owner", p.getProperty("owner"));
        }
        if (!p.getProperty("domain", "").isEmpty()) {
            resp.h("X-HCP-Domain", p.getProperty("domain"));
        }
        return resp.h("X-HCP-ACL", n.file(".acl").isFile()).h("X-HCP-UID", p.getProperty("uid"))
                .h("X-HCP-GID", p.getProperty("gid"));
    }

    static String restListing(Node dir, List<String> path, boolean withDeleted) throws IOException {
        StringBuilder b = new StringBuilder(XML_HEAD).append("<directory");
        attr(b, "path", "/" + String.join("/", path));
        attr(b, "showDeleted", Boolean.toString(withDeleted));
        b.append(">\n");
        for (Node c : children(dir, withDeleted)) {
            restEntry(b, c, c.deleted() ? "deleted" : "created");
        }
        return b.append("</directory>\n").toString();
    }

    static String versionList(Node obj, List<String> path) throws Exception {
        if (!obj.isObj()) {
            throw new Err(400, "Versions exist only for objects");
        }
        StringBuilder b = new StringBuilder(XML_HEAD).append("<versions");
        attr(b, "path", "/" + String.join("/", path));
        b.append(">\n");
        for (long v = 1; v <= Long.parseLong(obj.meta.getProperty("cur")); v++) {
            Node n = node(obj.dir, v, true);
            if (n != null) {
                restEntry(b, n, "created");
            }
        }
        return b.append("</versions>\n").toString();
    }

    static void restEntry(StringBuilder b, Node c, String state) {
        Properties p = c.p;
        b.append("<entry");
        attr(b, "urlName", urlEncode(leaf(c)));
        attr(b, "utf8Name", leaf(c));
        attr(b, "type", c.type);
        attr(b, "state", state);
        if (LINK.equals(c.type)) {
            attr(b, "symlinkTarget", p.getProperty("target"));
        }
        if (c.isObj()) {
            Map<String, Long> cm = annotations(c);
            attrs(b, p, "size=size", "version=version", "ingestTime=ctime", "retention=retval", "dpl=dpl", "shred=shred",
                    "hold=hold", "index=index");
            attr(b, "retentionString", retentionString(p));
            if (retentionClass(p) != null) {
                attr(b, "retentionClass", retentionClass(p));
            }
            attr(b, "replicated", "false");
            attr(b, "customMetadata", Boolean.toString(!cm.isEmpty()));
            if (!cm.isEmpty()) {
                attr(b, "customMetadataAnnotations", annotationList(cm));
            }
            attr(b, "hashScheme", "SHA-256");
            attr(b, "hash", p.getProperty("hash"));
        }
        if (!p.getProperty("owner", "").isEmpty()) {
            attr(b, "owner", p.getProperty("owner"));
        }
        if (!p.getProperty("domain", "").isEmpty()) {
            attr(b, "domain", p.getProperty("domain"));
        }
        attr(b, "hasAcl", Boolean.toString(c.file(".acl").isFile()));
        b.append("/>\n");
    }

    /** /proc: the namespaces of the tenant named in Host (?single=true: only the one named in Host). */
    static Resp proc(Req r) throws Exception {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) {
            throw new Err(405, "Method not supported: " + r.method);
        }
        String[] tn = tenantAndNamespace(r);
        Set<String> names = new TreeSet<>();
        names.add(tn[1]);
        if (!"true".equalsIgnoreCase(r.param("single", "false"))) {
            String[] dirs = tenantDir(tn[0]).list();
            if (dirs != null) {
                for (String d : dirs) {
                    names.add(diskName(d));
                }
            }
            for (String v : versioned) {
                if (v.startsWith(tn[0] + "/")) {
                    names.add(v.substring(tn[0].length() + 1));
                }
            }
        }
        StringBuilder b = new StringBuilder(XML_HEAD).append("<proc");
        attr(b, "tenant", tn[0]);
        b.append(">\n");
        for (String ns : names) {
            b.append("<namespace");
            attr(b, "name", ns);
            attr(b, "nameIDNA", ns);
            attr(b, "versioningEnabled", Boolean.toString(versioned.contains(tn[0] + "/" + ns)));
            // hashScheme and dpl are the same fixed values for every namespace, whereas the real
            // server reports each namespace's own settings.
            attr(b, "hashScheme", "SHA-256");
            attr(b, "dpl", "1");
            b.append("/>\n");
        }
        return Resp.xml(b.append("</proc>\n").toString());
    }

    // ---------------------------------------------------------------- small helpers

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static Properties load(File f) throws IOException {
        if (!f.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    static void save(Properties p, File f) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
    }

    static void deleteTree(File f) throws IOException {
        if (f.exists()) {
            try (Stream<Path> walk = Files.walk(f.toPath())) {
                walk.sorted(Comparator.reverseOrder()).forEach(q -> q.toFile().delete());
            }
        }
    }

    /** Percent-encoding of a name (UTF-8; all but A-Z a-z 0-9 - . _ ~), as listings carry it. */
    static String urlEncode(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            int c = x & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
                b.append((char) c);
            } else {
                b.append(String.format("%%%02X", c));
            }
        }
        return b.toString();
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c < 0x20 && c != '\t' ? ' ' : c); break;
            }
        }
        return b.toString();
    }

    static void attr(StringBuilder b, String name, String value) {
        b.append(' ').append(name).append("=\"").append(esc(value == null ? "" : value)).append('"');
    }

    /** Attributes given as "name=property key". */
    static void attrs(StringBuilder b, Properties p, String... pairs) {
        for (String kv : pairs) {
            if (!kv.isEmpty()) {
                attr(b, kv.substring(0, kv.indexOf('=')), p.getProperty(kv.substring(kv.indexOf('=') + 1)));
            }
        }
    }

    static void element(StringBuilder b, String name, String value) {
        b.append("  <").append(name).append('>').append(esc(value == null ? "" : value)).append("</").append(name).append(">\n");
    }
}

// Stand-in for the app's HTTP server, its WeChat API and its Qiniu upload host: one in-memory server on 127.0.0.1.
package stubserver;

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
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static HttpServer server;
    private static Engine engine;
    private static String base;
    private static final Map<String, byte[]> FILES = new HashMap<>();
    private static int fileSeq;

    /** Runs with the seed file stubs/stubserver/seed.json (or the seed.json next to this class on the class path). */
    public static void start(int port) {
        start(port, null);
    }

    public static synchronized void start(int port, String seedFile) {
        stop();
        try {
            base = "http://127.0.0.1:" + port + "/";
            engine = new Engine(readSeed(seedFile), base);
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", ApiServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException("stub server cannot start on port " + port, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        synchronized (FILES) {
            FILES.clear();
        }
    }

    /** The last verification code sent to the phone and not used yet, or null: what the phone's SMS inbox shows. */
    public static String lastCode(String phone) {
        synchronized (engine) {
            return engine.smsCodes.get(phone);
        }
    }

    /** The name and photo of a chat user: an account's, or the recruiter's named on a job; null when unknown. */
    public static String[] imUser(String id) {
        synchronized (engine) {
            Map<String, Object> acc = engine.find("accounts", "qcloud_identifier", id);
            if (acc != null) {
                return new String[]{String.valueOf(acc.get("user_name")), String.valueOf(acc.get("photo"))};
            }
            Map<String, Object> job = engine.find("jobs", "job_qcloud_identifier", id);
            return job == null ? null : new String[]{String.valueOf(job.get("rong_user_name")), String.valueOf(job.getOrDefault("rong_photo", ""))};
        }
    }

    /** The login tokens given out, "token account-id" a line, to be restored after a restart. */
    public static List<String> tokens() {
        List<String> lines = new ArrayList<>();
        synchronized (engine) {
            for (Map<String, Object> acc : engine.table("accounts")) {
                if (acc.get("token") != null && !"".equals(acc.get("token"))) {
                    lines.add(acc.get("token") + " " + acc.get("person_id"));
                }
            }
        }
        return lines;
    }

    /** Gives the seeded accounts their tokens of an earlier run, so that a login still holds. */
    public static void restoreTokens(List<String> lines) {
        synchronized (engine) {
            for (String line : lines) {
                String[] parts = line.split(" ");
                Map<String, Object> acc = parts.length == 2 ? engine.find("accounts", "person_id", parts[1]) : null;
                if (acc != null) {
                    acc.put("token", parts[0]);
                }
            }
        }
    }

    /** Usage: ApiServer [port] [seed file: tables in place of seed.json's] */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
        start(port, args.length > 1 ? args[1] : null);
        System.out.println("stub server listening on " + base);
    }

    /** seed.json, with the tables that seedFile holds (if given) in place of its own. */
    @SuppressWarnings("unchecked")
    private static String readSeed(String seedFile) throws IOException {
        String seed;
        File file = new File("stubs/stubserver/seed.json");
        if (file.isFile()) {
            seed = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } else {
            InputStream in = ApiServer.class.getResourceAsStream("seed.json");
            if (in == null) {
                throw new IOException("seed file not found: " + file.getAbsolutePath());
            }
            seed = new String(readAll(in), StandardCharsets.UTF_8);
        }
        if (seedFile == null) {
            return seed;
        }
        Map<String, Object> tables = (Map<String, Object>) Json.parse(seed);
        tables.putAll((Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(seedFile).toPath()), StandardCharsets.UTF_8)));
        return Json.write(tables);
    }

    private static void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            // Raw (unencoded) UTF-8 bytes in the request line arrive as ISO-8859-1 characters.
            parseForm(query == null ? null : new String(query.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            List<String> uploads = new ArrayList<>();
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), params, uploads);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            if (path.equals("/api") && !"forgetpassword".equals(params.get("action"))) {
                String action = params.get("action") == null ? "" : params.get("action");
                send(ex, 200, "application/json; charset=utf-8", engine.handle(action, params, params.get("token"), uploads));
            } else if (path.equals("/m") || path.equals("/api")) {
                String page = path.equals("/m") ? params.get("page") : params.get("action");
                send(ex, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>" + page + "</title></head>"
                        + "<body><h1>" + page + "</h1><p>移动页面 " + page + "</p></body></html>");
            } else if (path.startsWith("/files/")) {
                byte[] data;
                synchronized (FILES) {
                    data = FILES.get(path.substring(7));
                }
                // Seeded pictures lie in the files folder beside the seed file.
                File seeded = new File("stubs/stubserver/files", path.substring(7));
                if (data == null && seeded.isFile()) {
                    data = java.nio.file.Files.readAllBytes(seeded.toPath());
                }
                if (data == null) {
                    send(ex, 404, "text/plain", "no such file");
                } else {
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, data.length);
                    ex.getResponseBody().write(data);
                }
            } else if (path.startsWith("/wx/")) {
                send(ex, 200, "application/json; charset=utf-8", engine.wx(path, params));
            } else if (path.equals("/") && "POST".equals(ex.getRequestMethod())) {
                // Qiniu's form upload needs a valid upload token and answers 401 without one; this
                // host never reads the token, and without a key it names the file q plus a
                // nanosecond clock rather than using the file's hash as Qiniu does.
                String key = params.get("key") == null || params.get("key").isEmpty() ? "q" + System.nanoTime() : params.get("key");
                if (uploads.isEmpty()) {
                    qiniuReply(ex, 400, "{\"error\":\"file is empty\"}");
                } else {
                    byte[] data;
                    synchronized (FILES) {
                        // A key already stored is overwritten here, where Qiniu refuses an
                        // existing key with error 614 unless the upload policy allows overwriting.
                        data = FILES.remove(uploads.get(0).substring(base.length() + 6));
                        FILES.put(key, data);
                    }
                    qiniuReply(ex, 200, "{\"key\":\"" + key + "\",\"hash\":\"" + Engine.md5(new String(data, StandardCharsets.ISO_8859_1)) + "\"}");
                }
            } else {
                send(ex, 404, "text/plain", "not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", e.toString());
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private static void qiniuReply(HttpExchange ex, int status, String json) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", "stub" + System.nanoTime());
        send(ex, status, "application/json", json);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
    }

    /** Values that are not valid percent-encoding (the app appends some raw) are kept as they came. */
    private static void parseForm(String text, Map<String, String> params) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Text parts become parameters; file parts are stored and their URLs listed in uploads. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, List<String> uploads) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            int headerEnd = indexOf(body, blank, pos);
            int next = headerEnd < 0 ? -1 : indexOf(body, delim, headerEnd + 4);
            if (next < 0) {
                return;
            }
            String headers = new String(body, pos + delim.length, headerEnd - pos - delim.length, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            if (filename != null) {
                String ext = filename.lastIndexOf('.') > filename.lastIndexOf('/') ? filename.substring(filename.lastIndexOf('.')) : "";
                String key;
                synchronized (FILES) {
                    key = "f" + (++fileSeq) + ext;
                    FILES.put(key, content);
                }
                uploads.add(base + "files/" + key);
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

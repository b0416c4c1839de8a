/*
 * Stands in for the radar web server that HttpUtils posts to: a small HTTP server on 127.0.0.1
 * answering the app's form posts (application/x-www-form-urlencoded) under <base>/Radar, by their
 * parameters:
 *   apiKey                  MD5 (lower-case hex) of the shared key, else 403
 *   getAccounts             JSON object of account names to passwords
 *   putLogs                 the uploaded logs are kept; answers "logUploadSuccess"
 *   account, password       "loginSuccess" or "loginFaile"
 *   get=all, userID, MacAddr JSON array of the kept records of that user or device ("[]" if none)
 *   logType, userID, MacAddr a record is kept
 * Start: java standin.WebServer <port> [name=password ...]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebServer {
    /** the key HttpUtils hashes into apiKey */
    public static final String API_KEY = "API_KEY_PLACEHOLDER";

    /** one kept record, with LogModel's field names */
    public static class Record {
        public int id;
        public String username;
        public String time;
        public String operation;
        public String devicename;
        public String detial;
    }

    private final int port;
    private HttpServer server;
    private final Map<String, String> accounts = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<Record> records = new ArrayList<>();

    public WebServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Radar", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/Radar";
    }

    public synchronized void addAccount(String name, String pwd) {
        accounts.put(name, pwd);
    }

    /** the putLogs texts received, oldest first */
    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    /** the records kept from logType posts, oldest first */
    public synchronized List<Record> getRecords() {
        return new ArrayList<>(records);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String reply;
        if (!"POST".equals(ex.getRequestMethod())) {
            code = 405;
            reply = "POST only";
        } else {
            Map<String, String> p = parseForm(readAll(ex.getRequestBody()));
            if (!md5(API_KEY).equals(p.get("apiKey"))) {
                code = 403;
                reply = "apiKey refused";
            } else {
                reply = answer(p);
                if (reply == null) {
                    code = 400;
                    reply = "unknown request";
                }
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized String answer(Map<String, String> p) {
        if (p.containsKey("getAccounts")) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, String> a : accounts.entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(quote(a.getKey())).append(':').append(quote(a.getValue()));
            }
            return sb.append('}').toString();
        }
        if (p.containsKey("putLogs")) {
            logs.add(p.get("putLogs"));
            return "logUploadSuccess";
        }
        if (p.containsKey("account")) {
            String pwd = accounts.get(p.get("account"));
            return pwd != null && pwd.equals(p.get("password")) ? "loginSuccess" : "loginFaile";
        }
        if ("all".equals(p.get("get"))) {
            StringBuilder sb = new StringBuilder("[");
            for (Record r : records) {
                if (!r.username.equals(p.get("userID")) && !r.devicename.equals(p.get("MacAddr"))) continue;
                if (sb.length() > 1) sb.append(',');
                sb.append("{\"id\":").append(r.id)
                        .append(",\"username\":").append(quote(r.username))
                        .append(",\"time\":").append(quote(r.time))
                        .append(",\"operation\":").append(quote(r.operation))
                        .append(",\"devicename\":").append(quote(r.devicename))
                        .append(",\"detial\":").append(quote(r.detial)).append('}');
            }
            return sb.append(']').toString();
        }
        if (p.containsKey("logType")) {
            Record r = new Record();
            r.id = records.size() + 1;
            r.username = String.valueOf(p.get("userID"));
            r.time = new SimpleDateFormat("yyyy-MM-dd-HH:mm-ss:SSS").format(new Date());
            r.operation = p.get("logType");
            r.devicename = String.valueOf(p.get("MacAddr"));
            r.detial = "";
            records.add(r);
            return "recordSuccess";
        }
        return null;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return p;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        WebServer ws = new WebServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) {
            String[] a = args[i].split("=", 2);
            ws.addAccount(a[0], a.length > 1 ? a[1] : "");
        }
        ws.start();
        System.out.println("web server stand-in at " + ws.baseUrl());
    }
}

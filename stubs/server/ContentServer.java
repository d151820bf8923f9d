/*
 * Serves a data folder over HTTP on the loopback address through one handler for every path; start
 * must run before stop. A request is refused with 400 if its path holds "..", answered with the
 * code in a matching .status file, routed to the account endpoints under "account/" or to the
 * article search at "search", or else served as a file, trying the suffixes .json, .html and .png
 * in turn. JSON files get {{today}} and {{host}} filled in and a head checksum, which is the SHA-1
 * hex of the text with only the date filled. Sessions and pending registrations live in memory,
 * and users.json is reread on each lookup.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's content server, which cannot be had: a small HTTP server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1, serving the files of a data folder (stubs/server/data)
 * and doing the account work (log in, permissions, log out, magic link, register, resend).
 * See stubs/server/README.md for the paths and the answer shapes.
 */
public class ContentServer {

    public static final int DEFAULT_PORT = 8089;
    /** Key of the head object in every JSON answer (read by JSONParser). */
    static final String HEAD = "head";

    private File dataDir;
    private HttpServer server;
    private ExecutorService executor;
    /** session id -> username; filled by log in, and from the users file's "sessions" */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** registered (not yet verified) users: verification token -> user object */
    private final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();

    /** Serves dataDir on 127.0.0.1:port (0 = any free port); returns the bound port. */
    public int start(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        int bound = new ContentServer().start(data, port);
        System.out.println("content server on http://127.0.0.1:" + bound + "/ serving " + data.getAbsolutePath());
    }

    // MARK: request handling
    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = parse(body);
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");

            File status = new File(dataDir, path + ".status");
            if (path.contains("..")) {
                send(exchange, 400, "application/json", message(false, "Ungültiger Pfad").toString().getBytes(StandardCharsets.UTF_8));
            } else if (status.isFile()) {
                int code = Integer.parseInt(read(status).trim());
                send(exchange, code, "application/json", message(false, "Serverfehler " + code).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("account/")) {
                account(exchange, path.substring("account/".length()), request);
            } else if (path.equals("search")) {
                search(exchange, exchange.getRequestURI().getRawQuery(), host);
            } else {
                file(exchange, path, host);
            }
        } catch (Exception e) {
            send(exchange, 500, "application/json", message(false, String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** A data file by path: the file itself, else path + .json, .html or .png. */
    private void file(HttpExchange exchange, String path, String host) throws IOException, JSONException {
        File file = new File(dataDir, path);
        for (String suffix : new String[]{".json", ".html", ".png"}) {
            if (!file.isFile()) file = new File(dataDir, path + suffix);
        }
        if (!file.isFile()) {
            send(exchange, 404, "application/json", message(false, "Nicht gefunden: " + path).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (name.endsWith(".json")) {
            String dated = fill(new String(bytes, StandardCharsets.UTF_8), null);
            String text = fill(dated, host);
            JSONObject json = parse(text);
            if (json != null) {
                JSONObject head = json.optJSONObject(HEAD) != null ? json.optJSONObject(HEAD) : new JSONObject();
                head.put("checksum", checksum(dated.getBytes(StandardCharsets.UTF_8)));
                json.put(HEAD, head);
                // a checksum request ("response_type": "checksum") is answered in full as well: the
                // auto-download asks so for the kiosk and page lists and reads their data
                text = json.toString();
            }
            send(exchange, 200, "application/json", text.getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".html")) {
            send(exchange, 200, "text/html; charset=utf-8", fill(new String(bytes, StandardCharsets.UTF_8), host).getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".png")) {
            send(exchange, 200, "image/png", bytes);
        } else if (name.endsWith(".pdf")) {
            send(exchange, 200, "application/pdf", bytes);
        } else {
            send(exchange, 200, "application/octet-stream", bytes);
        }
    }

    /** The article pages (data/articles/*.html) whose text holds the query, as a page of links. */
    private void search(HttpExchange exchange, String query, String host) throws IOException {
        String term = "";
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("q=")) term = java.net.URLDecoder.decode(part.substring(2), "UTF-8");
            }
        }
        StringBuilder page = new StringBuilder("<html><head><title>Suche</title></head><body><h1>Suche: ")
                .append(escape(term)).append("</h1><ul>");
        File[] articles = new File(dataDir, "articles").listFiles();
        int hits = 0;
        if (articles != null && !term.isEmpty()) {
            java.util.Arrays.sort(articles);
            for (File article : articles) {
                String text = read(article);
                if (text.replaceAll("<[^>]*>", " ").toLowerCase(Locale.GERMAN).contains(term.toLowerCase(Locale.GERMAN))) {
                    Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(text);
                    page.append("<li><a href=\"").append(host).append("/articles/").append(article.getName()).append("\">")
                            .append(title.find() ? title.group(1) : article.getName()).append("</a></li>");
                    hits++;
                }
            }
        }
        page.append("</ul><p>").append(hits).append(" Treffer</p></body></html>");
        send(exchange, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    // MARK: account endpoints
    // ---------------------------------------------------------------------------------------------

    private void account(HttpExchange exchange, String endpoint, JSONObject request) throws IOException, JSONException {
        if (request == null) request = new JSONObject();
        JSONObject answer;
        int code = 200;
        switch (endpoint) {
            case "login": {
                JSONObject user = findUser(request.optString("username", request.optString("email")));
                if (user != null && user.optString("password").equals(request.optString("password"))) {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, user.optString("username"));
                    answer = personalData(user).put("sessionid", session);
                } else {
                    answer = message(false, "Benutzername oder Passwort ist falsch.");
                }
                break;
            }
            case "permissions": {
                JSONObject user = findUser(request.optString("username"));
                if (user != null && user.optString("hash_id").equals(request.optString("plenigoid"))) {
                    answer = message(true, "").put("permissions", user.optJSONArray("permissions"));
                } else if (request.optString("username").isEmpty() && request.optString("plenigoid").isEmpty()) {
                    // an anonymous user (a region chosen without a login) has no permissions
                    answer = message(true, "").put("permissions", new JSONArray());
                } else {
                    code = 400;
                    answer = message(false, "Unbekannter Benutzer.");
                }
                break;
            }
            case "logout": {
                boolean known = sessions.remove(request.optString("sessionid")) != null;
                answer = message(known, known ? "" : "Unbekannte Sitzung.");
                break;
            }
            case "session": {
                String username = sessionUser(request.optString("sessionid"));
                JSONObject user = username != null ? findUser(username) : null;
                answer = user != null ? personalData(user) : message(false, "Der Anmeldelink ist ungültig oder abgelaufen.");
                break;
            }
            case "register": {
                String username = request.optString("username", request.optString("email"));
                if (username.isEmpty()) {
                    answer = message(false, "Bitte geben Sie eine E-Mail-Adresse an.");
                } else if (findUser(username) != null) {
                    answer = message(false, "Diese E-Mail-Adresse ist bereits registriert.");
                } else {
                    String token = UUID.randomUUID().toString();
                    registrations.put(token, new JSONObject()
                            .put("username", username)
                            .put("firstname", request.optString("firstname"))
                            .put("lastname", request.optString("lastname"))
                            .put("productshortcut", request.optString("productshortcut")));
                    answer = message(true, "Bitte bestätigen Sie Ihre E-Mail-Adresse.").put("token", token);
                }
                break;
            }
            case "resend": {
                boolean known = registrations.containsKey(request.optString("token"));
                if (!known) code = 404;
                answer = message(known, known ? "Die Bestätigungs-E-Mail wurde erneut gesendet." : "Unbekannte Registrierung.");
                break;
            }
            default:
                code = 404;
                answer = message(false, "Nicht gefunden: account/" + endpoint);
        }
        send(exchange, code, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The user's fields as login and the magic link answer them. */
    private JSONObject personalData(JSONObject user) throws JSONException {
        return message(true, "")
                .put("username", user.optString("username"))
                .put("plenigoid", user.optString("hash_id"))
                .put("firstname", user.optString("firstname"))
                .put("lastname", user.optString("lastname"))
                .put("permissions", user.optJSONArray("permissions") != null ? user.optJSONArray("permissions") : new JSONArray());
    }

    /** The users file (data/users.json): {"users":[{username, password, firstname, lastname, hash_id, permissions}], "sessions":{id: username}} */
    private JSONObject users() throws IOException {
        JSONObject users = parse(read(new File(dataDir, "users.json")));
        return users != null ? users : new JSONObject();
    }

    private JSONObject findUser(String username) throws IOException {
        JSONArray list = users().optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject user = list.optJSONObject(i);
            if (user != null && user.optString("username").equalsIgnoreCase(username)) return user;
        }
        return null;
    }

    private String sessionUser(String session) throws IOException {
        String username = sessions.get(session);
        JSONObject fileSessions = users().optJSONObject("sessions");
        if (username == null && fileSessions != null && !session.isEmpty()) username = fileSessions.optString(session, null);
        return username;
    }

    // MARK: helpers
    // ---------------------------------------------------------------------------------------------

    private static JSONObject message(boolean success, String message) {
        try {
            return new JSONObject().put("success", success).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** {{today}} becomes today's date and, with a host, {{host}} this server's scheme and host as the client called it. */
    private static String fill(String text, String host) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN).format(new Date());
        text = text.replace("{{today}}", today);
        return host != null ? text.replace("{{host}}", host) : text;
    }

    private static String checksum(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String read(File file) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

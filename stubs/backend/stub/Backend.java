/*
 * Stand-in for the app's backend, which cannot be had here: a small HTTP server (the JDK's
 * com.sun.net.httpserver) serving every route of API under API.URL with JSON replies. Users and
 * payment packages come from stubs/backend/data.json; messages, photos, payment confirmations
 * and activations live in memory and change as the app calls it. No route makes a user active:
 * only a test's own call to activate() does.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend {
    static final String DATA = "stubs/backend/data.json";
    static final String[] HEADER = {"name", "number", "text"};

    static final String FAILED = "{\"msg\":\"failed\"}";

    private final HttpServer server;
    private final String base;
    private Map<String, JSONObject> users;
    private JSONArray paket;
    private final Map<String, JSONObject> rows = new LinkedHashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, JSONObject> activePaket = new HashMap<>();
    public final List<JSONObject> confirmations = new ArrayList<>();
    private int nextId;

    private Backend(String url) throws IOException, JSONException {
        URI uri = URI.create(url);
        base = uri.getPath().isEmpty() ? "/" : uri.getPath();
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(base, this::handle);
        // each exchange on its own thread: a client that stalls holds up no other
        server.setExecutor(Executors.newCachedThreadPool());
        reset();
    }

    /** Serves at url (API.URL), in a thread of its own. */
    public static Backend start(String url) throws IOException, JSONException {
        Backend backend = new Backend(url);
        backend.server.start();
        return backend;
    }

    /** Back to the data file: no messages, photos, confirmations or activations. */
    public synchronized void reset() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        users = new LinkedHashMap<>();
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            users.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        paket = data.getJSONArray("paket");
        rows.clear();
        photos.clear();
        activePaket.clear();
        confirmations.clear();
        nextId = 1;
    }

    /** For tests only: the user gets the package, as an admin's verification would give it. */
    public synchronized void activate(String userId, String paketId) throws JSONException {
        activePaket.put(userId, find(paketId));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(base.length());
        boolean post = exchange.getRequestMethod().equals("POST");
        Map<String, String> form = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        Object reply;
        try {
            read(exchange, form, files);
            synchronized (this) {
                reply = route(path, post, form, files);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = FAILED;
        }
        if (reply == null) {
            send(exchange, 404, "application/json", FAILED.getBytes(StandardCharsets.UTF_8));
        } else if (reply instanceof byte[]) {
            send(exchange, 200, path.startsWith("foto/") ? URLConnection.guessContentTypeFromName(path)
                    : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", (byte[]) reply);
        } else {
            send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply (JSON, or a file's bytes), or null for an unknown route. */
    private Object route(String path, boolean post, Map<String, String> form, Map<String, byte[]> files)
            throws Exception {
        if (!post) {
            if (path.startsWith("profile/")) {
                JSONObject user = users.get(path.substring("profile/".length()));
                return user == null ? FAILED : users(user);
            }
            if (path.startsWith("foto/")) {
                return photos.get(path.substring("foto/".length()));
            }
            switch (path) {
                case "pembayaran": return success().put("data", paket);
                case "wa": return waRows(null);
                case "wa/format": return format();
                default: return null;
            }
        }
        JSONObject user = users.get(form.get("id"));
        switch (path) {
            case "login":
                for (JSONObject candidate : users.values()) {
                    if (candidate.getString("email").equals(form.get("email"))
                            && candidate.getString("password").equals(form.get("password"))) {
                        return users(candidate);
                    }
                }
                return FAILED;
            case "profile/update":
                if (user == null) return FAILED;
                for (String key : new String[]{"name", "email", "notelp", "bio"}) {
                    user.put(key, form.get(key));
                }
                return success();
            case "profile/foto":
                if (user == null || !files.containsKey("image")) return FAILED;
                String name = "foto_" + user.getString("id") + "_" + nextId++ + extension(form.get("image.filename"));
                photos.put(name, files.get("image"));
                user.put("image", name);
                return success();
            case "status":
                if (user == null) return FAILED;
                JSONObject active = activePaket.get(user.getString("id"));
                if (active == null) return success().put("masa_pemakaian", "tidak_aktif");
                return success()
                        .put("masa_pemakaian", LocalDate.now().plusMonths(active.getInt("bulan"))
                                .plusDays(active.getInt("hari")).toString())
                        .put("downloadable_content", new JSONObject()
                                .put("jumlah_nomor", active.get("jumlah_nomor"))
                                .put("database_nomor", active.get("database_nomor")));
            case "pembayaran/konfirmasi":
                if (user == null || find(form.get("id_paket")) == null) return FAILED;
                confirmations.add(new JSONObject().put("id", form.get("id"))
                        .put("id_paket", form.get("id_paket")).put("status", "menunggu verifikasi"));
                return success();
            case "wa":
                return waRows(form.get("role"));
            case "wa/add":
                addRow(form.get("role"), form.get("name"), form.get("number"), form.get("text"));
                return success();
            case "wa/import":
                return files.containsKey("file") && importRows(files.get("file"), form.get("role")) ? success() : FAILED;
            case "wa/delete":
                return rows.remove(form.get("id")) == null ? FAILED : success();
            case "wa/delete-all":
                rows.values().removeIf(row -> row.optString("role").equals(form.get("role")));
                return success();
            case "wa/kirim":
                JSONObject row = rows.get(form.get("id"));
                if (row == null) return FAILED;
                row.put("sent", true);
                return success();
            default:
                return null;
        }
    }

    private JSONObject find(String paketId) throws JSONException {
        for (int i = 0; i < paket.length(); i++) {
            if (paket.getJSONObject(i).getString("id").equals(paketId)) return paket.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject users(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return success().put("users", new JSONArray().put(copy));
    }

    /** role null: every row; else that role's rows not sent yet. */
    private JSONObject waRows(String role) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject row : rows.values()) {
            if (role == null || (row.getString("role").equals(role) && !row.optBoolean("sent"))) {
                list.put(new JSONObject().put("id", row.get("id")).put("name", row.get("name"))
                        .put("number", row.get("number")).put("text", row.get("text")));
            }
        }
        return success().put("Wa Blast Data", list);
    }

    private void addRow(String role, String name, String number, String text) throws JSONException {
        String id = String.valueOf(nextId++);
        rows.put(id, new JSONObject().put("id", id).put("role", role == null ? "" : role)
                .put("name", name).put("number", number).put("text", text));
    }

    /** One row a sheet row under the header name, number, text; false when the header differs. */
    private boolean importRows(byte[] file, String role) throws IOException, JSONException {
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(file))) {
            Sheet sheet = workbook.getSheetAt(0);
            Row header = sheet.getRow(0);
            for (int i = 0; i < HEADER.length; i++) {
                if (header == null || !formatter.formatCellValue(header.getCell(i)).trim().equalsIgnoreCase(HEADER[i])) {
                    return false;
                }
            }
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row != null && !formatter.formatCellValue(row.getCell(0)).isEmpty()) {
                    addRow(role, formatter.formatCellValue(row.getCell(0)), formatter.formatCellValue(row.getCell(1)),
                            formatter.formatCellValue(row.getCell(2)));
                }
            }
            return true;
        } catch (org.apache.poi.UnsupportedFileFormatException | org.apache.poi.EmptyFileException e) {
            return false;
        }
    }

    private static byte[] format() throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Row header = workbook.createSheet("format").createRow(0);
            for (int i = 0; i < HEADER.length; i++) {
                header.createCell(i).setCellValue(HEADER[i]);
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    private static String extension(String filename) {
        return filename != null && filename.contains(".") ? filename.substring(filename.lastIndexOf('.')) : ".jpg";
    }

    /** Fills form with the url-encoded or multipart fields and files with the multipart files. */
    private static void read(HttpExchange exchange, Map<String, String> form, Map<String, byte[]> files)
            throws IOException, jakarta.mail.MessagingException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body, type));
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart part = multipart.getBodyPart(i);
                String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
                byte[] content = part.getInputStream().readAllBytes();
                if (part.getFileName() == null) {
                    form.put(name, new String(content, StandardCharsets.UTF_8));
                } else {
                    files.put(name, content);
                    form.put(name + ".filename", part.getFileName());
                }
            }
            return;
        }
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("msg", "success");
    }
}

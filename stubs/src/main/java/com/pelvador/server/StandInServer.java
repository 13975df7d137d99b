// Stand-in for the platform's API, message and file server, which is not published: a small
// working replacement on the JDK's HTTP server. State is kept in memory and every answer is
// computed from what was sent. Start: java ... com.pelvador.server.StandInServer [port]
package com.pelvador.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * Answers HTTP calls on a loopback port: handle routes every path, and all state is kept in memory
 * under the server's own lock. Each channel holds its subscribers' queues, the document last
 * shown, the containers built from document messages, and its cue list. documentMessage feeds both
 * the watch answers and the cue file, then publishes the message. subscribe streams published
 * messages one per line until stop puts STOP on its queue. JSON answers always go out as HTTP 200
 * with the status in the body's code field, and JSON or runtime errors become code 400.
 */
public class StandInServer {
    private static final String STOP = "";
    private static final Pattern PAGE = Pattern.compile("^/([^/]+)/(\\d+)\\.jpg$");
    private static final Pattern CUE = Pattern.compile("^/cue/([^/]+)\\.(json|zip)$");

    /**
     * What the server knows of one channel.
     */
    private static class Channel {
        final String sessionId = UUID.randomUUID().toString();
        JSONObject document;
        int switchStatus = 1;
        String activeCid = "";
        final LinkedHashMap<String, JSONObject> containers = new LinkedHashMap<>();
        final List<JSONObject> cues = new ArrayList<>();
        long firstCue = -1;
        final List<BlockingQueue<String>> subscribers = new ArrayList<>();
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final Map<String, Channel> mChannels = new HashMap<>();
    private final Map<String, JSONObject> mDocuments = new HashMap<>();
    private final List<JSONObject> mReports = new ArrayList<>();
    private final List<JSONObject> mSpecials = new ArrayList<>();

    public StandInServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StandInServer");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server on http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getHost() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        synchronized (this) {
            for (Channel channel : mChannels.values()) {
                for (BlockingQueue<String> queue : channel.subscribers) {
                    queue.add(STOP);
                }
            }
        }
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            Map<String, String> params = params(exchange);
            Matcher page = PAGE.matcher(path);
            Matcher cue = CUE.matcher(path);
            if (path.equals("/msg/subscribe")) {
                subscribe(exchange, params.get("channel"));
            } else if (path.equals("/msg/publish")) {
                publish(params.get("channel"), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer(exchange, 200, null, "ok");
            } else if (path.equals("/api/v1/watch")) {
                watchV1(exchange, params);
            } else if (path.equals("/api/v2/watch")) {
                watchV2(exchange, params.get("channel_id"));
            } else if (path.equals("/api/v2/watch/reset")) {
                synchronized (this) {
                    for (JSONObject container : channel(params.get("channel_id")).containers.values()) {
                        container.put("pageData", new JSONArray());
                    }
                }
                answer(exchange, 200, null, "reset");
            } else if (path.equals("/api/v2/document/message")) {
                documentMessage(params);
                answer(exchange, 200, null, "sent");
            } else if (path.equals("/api/v2/document/info")) {
                JSONObject document;
                synchronized (this) {
                    document = mDocuments.get(params.get("document_id"));
                }
                if (document == null) {
                    answer(exchange, 404, null, "document not found");
                } else {
                    answer(exchange, 200, document, "success");
                }
            } else if (path.equals("/api/v2/document/upload")) {
                upload(exchange, params);
            } else if (path.equals("/api/v2/special")) {
                synchronized (this) {
                    if (exchange.getRequestMethod().equals("POST")) {
                        mSpecials.add(new JSONObject(params));
                    }
                    answer(exchange, 200, new JSONArray(mSpecials), "success");
                }
            } else if (path.equals("/api/log")) {
                synchronized (this) {
                    if (exchange.getRequestMethod().equals("POST")) {
                        mReports.add(new JSONObject(params));
                        System.out.println("report: " + new JSONObject(params));
                    }
                    answer(exchange, 200, new JSONArray(mReports), "success");
                }
            } else if (cue.matches()) {
                cueFile(exchange, cue.group(1), cue.group(2).equals("zip"));
            } else if (page.matches()) {
                pageImage(exchange, Integer.parseInt(page.group(2)));
            } else {
                answer(exchange, 404, null, "no such path");
            }
        } catch (JSONException | RuntimeException e) {
            answer(exchange, 400, null, "bad request: " + e.getMessage());
        }
    }

    private synchronized Channel channel(String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("no channel");
        }
        Channel channel = mChannels.get(id);
        if (channel == null) {
            channel = new Channel();
            mChannels.put(id, channel);
        }
        return channel;
    }

    /**
     * Sends one message to the channel's subscribers; a "Document" event also sets the channel's
     * current page, and one without data clears it.
     */
    public void publish(String channelId, String message) {
        Channel channel = channel(channelId);
        synchronized (this) {
            JSONObject event = json(message);
            if ("Document".equals(event.optString("event"))) {
                Object data = event.opt("data");
                channel.document = data instanceof String ? json((String) data) : (JSONObject) data;
            }
            for (BlockingQueue<String> queue : channel.subscribers) {
                queue.add(event.toString());
            }
        }
    }

    private void subscribe(HttpExchange exchange, String channelId) throws IOException {
        Channel channel = channel(channelId);
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        synchronized (this) {
            channel.subscribers.add(queue);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            out.flush();
            for (String message = queue.take(); !message.equals(STOP); message = queue.take()) {
                out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("subscriber of " + channelId + " gone");
        } finally {
            synchronized (this) {
                channel.subscribers.remove(queue);
            }
            exchange.close();
        }
    }

    private void watchV1(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        Channel channel = channel(params.get("channel_id"));
        JSONObject document;
        synchronized (this) {
            document = channel.document;
        }
        if (document == null) {
            answer(exchange, 404, null, "nothing shown on this channel");
            return;
        }
        String userId = params.getOrDefault("user_id", "");
        JSONObject log = new JSONObject()
                .put("session_id", channel.sessionId)
                .put("uid", userId)
                .put("ip", exchange.getRemoteAddress().getAddress().getHostAddress())
                .put("third_party_user_id", userId)
                .put("account_id", userId);
        JSONObject data = new JSONObject()
                .put("hash", document.optString("hash"))
                .put("docId", document.optString("docId"))
                .put("show_page", document.optInt("currentPage"))
                .put("log_info", log);
        answer(exchange, 200, data, "success");
    }

    private synchronized void watchV2(HttpExchange exchange, String channelId) throws IOException, JSONException {
        Channel channel = channel(channelId);
        for (Map.Entry<String, JSONObject> entry : channel.containers.entrySet()) {
            entry.getValue().put("active", entry.getKey().equals(channel.activeCid) ? 1 : 0);
        }
        JSONObject data = new JSONObject()
                .put("switch_status", channel.switchStatus)
                .put("list", new JSONArray(channel.containers.values()));
        answer(exchange, 200, data, "success");
    }

    /**
     * Publishes a document message, records it for the cue file and updates the watch state.
     */
    private void documentMessage(Map<String, String> params) throws JSONException {
        String text = params.get("data");
        JSONObject data = new JSONObject(text);
        Channel channel = channel(params.get("channel_id"));
        String cid = data.optString("cid");
        JSONArray commands = data.optJSONArray("command");
        JSONObject command = commands == null ? null : commands.optJSONObject(0);
        String type = command == null ? "" : command.optString("type");
        synchronized (this) {
            if (type.equals("create")) {
                JSONObject container = new JSONObject(text)
                        .put("is_board", command.optInt("is_board"))
                        .put("pageData", new JSONArray());
                if (command.optInt("is_board") != 2) {
                    JSONObject document = mDocuments.get(data.optString("docId"));
                    container.put("hash", document == null ? "" : document.getString("hash"))
                            .put("doc_type", 0)
                            .put("status", 0)
                            .put("status_jpeg", document == null ? 0 : document.getInt("status_jpeg"));
                }
                channel.containers.put(cid, container);
            } else if (type.equals("destroy")) {
                channel.containers.remove(cid);
            } else if (type.equals("active")) {
                // kept apart from the containers: an active message may overtake its create
                channel.activeCid = cid;
            } else if (type.equals("switchon") || type.equals("switchoff")) {
                channel.switchStatus = type.equals("switchon") ? 1 : 0;
            } else if (channel.containers.containsKey(cid)) {
                channel.containers.get(cid).getJSONArray("pageData").put(data);
            }
            long now = System.currentTimeMillis();
            if (channel.firstCue < 0) {
                channel.firstCue = now;
            }
            channel.cues.add(new JSONObject()
                    .put("created_at", (now - channel.firstCue) / 1000.0)
                    .put("content2", text));
        }
        publish(params.get("channel_id"), new JSONObject()
                .put("service_type", "service_document")
                .put("sender_id", params.getOrDefault("user_id", ""))
                .put("data", text).toString());
    }

    private void upload(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        String file = params.get("file");
        if (file == null) {
            answer(exchange, 400, null, "no file");
            return;
        }
        String id;
        synchronized (this) {
            id = "doc" + (mDocuments.size() + 1);
            JSONObject document = new JSONObject()
                    .put("document_id", id)
                    .put("hash", digest(file.getBytes(StandardCharsets.ISO_8859_1)) + id)
                    .put("file_name", params.getOrDefault("name", ""))
                    .put("size", file.length())
                    .put("doc_type", 0)
                    .put("status", 0)
                    .put("status_jpeg", 200);
            mDocuments.put(id, document);
        }
        answer(exchange, 200, new JSONObject().put("document_id", id), "success");
    }

    private void cueFile(HttpExchange exchange, String channelId, boolean gzip) throws IOException, JSONException {
        byte[] body;
        synchronized (this) {
            body = new JSONObject().put("cuepoint", new JSONArray(channel(channelId).cues)).toString()
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (gzip) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
                zip.write(body);
            }
            body = out.toByteArray();
        }
        send(exchange, 200, body, gzip ? "application/gzip" : "application/json");
    }

    /**
     * A plain placeholder page: one solid colour per page number.
     */
    private void pageImage(HttpExchange exchange, int page) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB((page * 0.37f) % 1f, 0.5f, 0.95f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        send(exchange, 200, out.toByteArray(), "image/jpeg");
    }

    private static String digest(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Query and form fields; a multipart part is kept as its bytes, one char per byte.
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || exchange.getRequestURI().getPath().equals("/msg/publish")) {
            return params;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decode(body, params);
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : body.split(Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (end < 0 || !name.find() || name.start() > end) {
                    continue;
                }
                String value = part.substring(end + 4, part.length() - 2);
                params.put(name.group(1), name.group(1).equals("file")
                        ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void decode(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int code, Object data, String msg) throws IOException {
        JSONObject body = json("{}");
        try {
            body.put("code", code).put("msg", msg).putOpt("data", data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not JSON: " + e.getMessage(), e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

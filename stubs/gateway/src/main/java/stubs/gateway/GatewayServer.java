/*
 * Stand-in for the gateway server that the app's network jobs talk to: HTTP and Socket.IO on one
 * 127.0.0.1 port. It keeps what devices upload and the tasks they submit, and answers from that.
 * Training, background removal and the models are done plainly: a task steps its progress to 100
 * in a few seconds and its recognition features are the labels' mean colour histograms (the NPU
 * image-model stand-in's histogram), background removal clears the corners' colour, and the model
 * files are placeholders. Its licence endpoints always refuse.
 * Start alone: GatewayServer <port> <dataDir>.
 */
package stubs.gateway;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GatewayServer {

    private static final int STEPS = 5;
    private static final long STEP_MS = 200;
    private static final Gson GSON = new Gson();

    private final int port;
    private final File dataDir;
    private final SocketIOServer io;
    private final ExecutorService trainer = Executors.newSingleThreadExecutor();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private int lastUpload;
    private int lastTask;

    private static class Upload {
        String device, label, key, imageType;
        boolean negative;
        File file;
    }

    private static class Task {
        String id, device, name, type, created, completed = "", status = "queued", log = "";
        int progress, current;
        List<Upload> images = new ArrayList<>();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static GatewayServer start(int port, File dataDir) throws IOException {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = s.getLocalPort();
            }
        }
        GatewayServer server = new GatewayServer(port, dataDir);
        server.io.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        GatewayServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Gateway stand-in at " + server.baseUrl() + ", files in " + args[1]);
        Thread.currentThread().join();
    }

    private GatewayServer(int port, File dataDir) {
        this.port = port;
        this.dataDir = dataDir;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setMaxHttpContentLength(256 * 1024 * 1024);
        config.setHttpCompression(false);
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        // HTTP shares the Socket.IO port: requests outside the Socket.IO path are answered here.
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(AUTHORIZE_HANDLER, "gatewayHttp", new HttpHandler());
            }
        });
        io.addEventListener("device_ws_auth", Map.class, (client, data, ack) -> {
            Object device = data == null ? null : data.get("device_id");
            if (device == null || device.toString().isEmpty()) {
                client.sendEvent("ws_auth_failed", map("msg", "device_id missing"));
                return;
            }
            client.joinRoom(device.toString());
            client.sendEvent("ws_auth_success", map("device_id", device));
        });
        io.addEventListener("ping_check", Map.class,
                (client, data, ack) -> client.sendEvent("ws_heartbeat_ack", map("time", System.currentTimeMillis())));
    }

    public int port() {
        return port;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        trainer.shutdownNow();
        io.stop();
    }

    private class HttpHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest)) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest req = (FullHttpRequest) msg;
            QueryStringDecoder uri = new QueryStringDecoder(req.uri());
            if (uri.path().startsWith(io.getConfiguration().getContext())) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpResponse res;
            try {
                Object out = route(uri.path(), uri.parameters(), req.content().toString(StandardCharsets.UTF_8));
                if (out == null) {
                    res = response(HttpResponseStatus.NOT_FOUND, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else if (out instanceof File) {
                    res = response(HttpResponseStatus.OK, "application/octet-stream", Files.readAllBytes(((File) out).toPath()));
                } else {
                    res = response(HttpResponseStatus.OK, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                res = response(HttpResponseStatus.INTERNAL_SERVER_ERROR, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                req.release();
            }
            ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
        }
    }

    private static FullHttpResponse response(HttpResponseStatus status, String type, byte[] body) {
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, type)
                .setInt(HttpHeaderNames.CONTENT_LENGTH, body.length)
                .set(HttpHeaderNames.CONNECTION, "close");
        return res;
    }

    /** Answers one request: a JSON value, a File to send, or null for 404. */
    private synchronized Object route(String path, Map<String, List<String>> query, String body) throws IOException {
        JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String device = query.containsKey("device_id") ? query.get("device_id").get(0) : str(in, "device_id");
        switch (path) {
            case "/api/device_verify_code":
                return map("code", 1, "msg", "activation refused: no licence server here (gateway stand-in)");
            case "/device_heart":
                return map("code", 0, "locked", 0, "activated", 0, "tip", "not activated: no licence server here (gateway stand-in)");
            case "/api/server_status":
                return map("code", 0);
            case "/upload_crops":
                return uploadCrops(device, in);
            case "/submit_train_task":
                return submit(device, in);
            case "/api/queue_status":
                return queueStatus(device);
            case "/api/recent_tasks":
                return recentTasks(device, query.containsKey("limit") ? Integer.parseInt(query.get("limit").get(0)) : 5);
            case "/api/set_restore_point": {
                Task t = task(str(in, "restore_task_id"));
                return t == null ? map("code", 1, "msg", "unknown task") : map("code", 0, "restore_task_id", t.id, "msg", "ok");
            }
            case "/api/sync_restore_pt":
                return map("code", task(str(in, "task_id")) == null ? 1 : 0);
            case "/api/test_version/categories_with_images": {
                Map<String, List<Object>> data = new LinkedHashMap<>();
                Task t = newestDone();
                if (t != null) {
                    for (Upload u : t.images) {
                        data.computeIfAbsent(u.label, k -> new ArrayList<>()).add(map("url", url(u.key), "name", u.file.getName()));
                    }
                }
                return map("code", 0, "data", data);
            }
            case "/modellist":
            case "/qn_cloud_list": {
                List<Object> names = new ArrayList<>();
                for (Task t : doneTasks(device)) names.add(path.equals("/modellist") ? modelName(t) : map("name", modelName(t)));
                return names;
            }
            case "/qn_download":
                for (Task t : doneTasks(device)) {
                    if (modelName(t).equals(str(in, "name"))) return file(rel(t, "bestv5n.rknn"));
                }
                return null;
            case "/api/cloud_clip_files": {
                List<Object> files = new ArrayList<>();
                for (Task t : doneTasks(device)) {
                    files.add(map("device_id", t.device, "put_time", t.completed,
                            "bin_url", url(rel(t, clipName(t) + ".bin")), "json_url", url(rel(t, clipName(t) + ".json"))));
                }
                return map("code", 0, "msg", "ok", "files", files);
            }
            case "/api/rembg_crop": {
                byte[] png = Pictures.removeBackground(Base64.getMimeDecoder().decode(str(in, "image_b64")));
                return png == null ? map("code", 1, "msg", "not an image")
                        : map("code", 0, "png_b64", Base64.getEncoder().encodeToString(png));
            }
        }
        if (path.startsWith("/api/train_task/")) {
            Task t = task(path.substring("/api/train_task/".length()));
            return t == null ? map("code", 1, "msg", "unknown task") : map("code", 0, "msg", "ok", "data", urls(t));
        }
        if (path.startsWith("/api/test_version/download/")) {
            Task t = newestDone();
            if (t == null) return null;
            switch (path.substring("/api/test_version/download/".length())) {
                case "bestv5n.rknn": return file(rel(t, "bestv5n.rknn"));
                case "clip_images_cn.rknn": return file(rel(t, clipName(t) + ".rknn"));
                case "text_features.bin": return file(rel(t, clipName(t) + ".bin"));
                case "categories.json": return file(rel(t, clipName(t) + ".json"));
                default: return null;
            }
        }
        if (path.startsWith("/files/")) {
            File f = file(path.substring("/files/".length()));
            return f != null && f.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator) ? f : null;
        }
        return null;
    }

    private Object uploadCrops(String device, JsonObject in) throws IOException {
        List<Object> files = new ArrayList<>();
        for (JsonElement e : in.getAsJsonArray("images")) {
            JsonObject img = e.getAsJsonObject();
            byte[] bytes = Base64.getMimeDecoder().decode(str(img, "base64"));
            Upload u = new Upload();
            u.device = device;
            u.label = str(img, "label");
            u.imageType = str(img, "image_type");
            u.negative = img.has("is_negative") && img.get("is_negative").getAsBoolean();
            String name = ++lastUpload + (bytes.length > 0 && bytes[0] == (byte) 0x89 ? ".png" : ".jpg");
            u.key = "uploads/" + name;
            u.file = write(u.key, bytes);
            uploads.put(u.key, u);
            files.add(map("label", u.label, "key", u.key, "url", url(u.key), "filename", name,
                    "image_type", u.imageType, "is_negative", u.negative));
        }
        String list = "uploads/batch_" + lastUpload + ".json";
        write(list, GSON.toJson(files).getBytes(StandardCharsets.UTF_8));
        return map("code", 0, "msg", "ok", "file_url", url(list), "uploaded_files", files);
    }

    private Object submit(String device, JsonObject in) {
        Task t = new Task();
        if (in.has("uploaded_images")) {
            for (JsonElement e : in.getAsJsonArray("uploaded_images")) {
                Upload u = uploads.get(str(e.getAsJsonObject(), "key"));
                if (u != null) t.images.add(u);
            }
        }
        if (t.images.isEmpty()) return map("code", 1, "msg", "no uploaded images in the task");
        t.id = String.valueOf(++lastTask);
        t.device = device;
        t.name = str(in, "task_name");
        t.type = str(in, "task_type");
        t.created = now();
        tasks.add(t);
        emit(t.device, "task_update", map("task_id", t.id, "status", t.status));
        trainer.submit(() -> train(t));
        return map("code", 0, "task_id", t.id, "msg", "queued");
    }

    /** The plain "training": steps to 100, writing the result files before the last step. */
    private void train(Task t) {
        try {
            update(t, "training", 0, "training started");
            for (int step = 1; step <= STEPS; step++) {
                Thread.sleep(STEP_MS);
                if (step == STEPS) writeResults(t);
                update(t, step == STEPS ? "done" : "training", step, "step " + step + "/" + STEPS);
            }
        } catch (Exception e) {
            update(t, "failed", -1, String.valueOf(e));
        }
    }

    private synchronized void update(Task t, String status, int step, String log) {
        boolean changed = !status.equals(t.status);
        t.status = status;
        t.log = log;
        t.current = Math.max(step, 0);
        t.progress = step < 0 ? -1 : step * 100 / STEPS;
        if (status.equals("done")) t.completed = now();
        emit(t.device, "train_real_progress", map("device_id", t.device, "task_id", t.id,
                "progress_num", t.progress, "progress_str", t.progress + "%", "log", log));
        if (changed) emit(t.device, "task_update", map("task_id", t.id, "status", status));
    }

    /**
     * text_features.bin and categories.json in ClipHelper's layout: per label (sorted, as
     * ClipHelper saves them) 512 little-endian floats, the normalised mean of the histograms of
     * the label's images; plus placeholder model files.
     */
    private void writeResults(Task t) throws IOException {
        Map<String, float[]> sums = new TreeMap<>();
        Map<String, Boolean> negative = new HashMap<>();
        for (Upload u : t.images) {
            float[] h = Pictures.histogram(u.file);
            if (h == null) continue;
            float[] sum = sums.computeIfAbsent(u.label, k -> new float[512]);
            for (int i = 0; i < 512; i++) sum[i] += h[i];
            negative.merge(u.label, u.negative, Boolean::logicalOr);
        }
        ByteBuffer bin = ByteBuffer.allocate(sums.size() * 512 * 4).order(ByteOrder.LITTLE_ENDIAN);
        JsonObject json = new JsonObject();
        for (Map.Entry<String, float[]> e : sums.entrySet()) {
            double norm = 0;
            for (float v : e.getValue()) norm += v * v;
            for (float v : e.getValue()) bin.putFloat((float) (v / Math.sqrt(norm)));
            JsonObject cat = new JsonObject();
            cat.addProperty("is_negative", negative.get(e.getKey()));
            json.add(e.getKey(), cat);
        }
        write(rel(t, clipName(t) + ".bin"), bin.array());
        write(rel(t, clipName(t) + ".json"), json.toString().getBytes(StandardCharsets.UTF_8));
        write(rel(t, clipName(t) + ".rknn"), "placeholder vision model (gateway stand-in)\n".getBytes(StandardCharsets.UTF_8));
        write(rel(t, "bestv5n.rknn"), "placeholder detection model (gateway stand-in)\n".getBytes(StandardCharsets.UTF_8));
        write(rel(t, "best.pt"), "placeholder detection model (gateway stand-in)\n".getBytes(StandardCharsets.UTF_8));
    }

    private Object queueStatus(String device) {
        Task cur = null;
        List<Object> queue = new ArrayList<>();
        for (Task t : tasks) {
            if (t.device.equals(device) && (cur == null || !cur.status.equals("training"))) cur = t;
            if (t.status.equals("queued")) {
                queue.add(map("task_id", t.id, "device_id", t.device, "status", t.status, "progress", t.progress, "task_type", t.type));
            }
        }
        Object current = cur == null ? map() : map("task_id", cur.id, "progress", cur.progress, "status", cur.status,
                "log", cur.log, "device_id", cur.device, "current", cur.current, "epochs", STEPS,
                "task_type", cur.type, "task_name", cur.name);
        return map("current_training", current, "queue", queue, "queue_length", queue.size());
    }

    private Object recentTasks(String device, int limit) {
        List<Object> data = new ArrayList<>();
        List<Task> done = doneTasks(device);
        for (int i = done.size() - 1; i >= 0 && data.size() < limit; i--) {
            Task t = done.get(i);
            List<Object> images = new ArrayList<>();
            for (Upload u : t.images) images.add(map("url", url(u.key), "key", u.key, "label", u.label));
            Map<String, Object> m = map("task_id", t.id, "task_name", t.name, "task_type", t.type,
                    "create_time", t.created, "complete_time", t.completed, "image_count", t.images.size(),
                    "has_model", true, "has_clip", true, "has_images", !t.images.isEmpty());
            m.putAll(urls(t));
            m.put("all_images_json", GSON.toJson(images));
            data.add(m);
        }
        return map("code", 0, "data", data);
    }

    private Map<String, Object> urls(Task t) {
        return map("clip_bin_url", url(rel(t, clipName(t) + ".bin")), "clip_json_url", url(rel(t, clipName(t) + ".json")),
                "clip_rknn_url", url(rel(t, clipName(t) + ".rknn")), "model_pt_url", url(rel(t, "best.pt")),
                "model_rknn_url", url(rel(t, "bestv5n.rknn")), "task_type", t.type);
    }

    private Task task(String id) {
        for (Task t : tasks) {
            if (t.id.equals(id)) return t;
        }
        return null;
    }

    private List<Task> doneTasks(String device) {
        List<Task> done = new ArrayList<>();
        for (Task t : tasks) {
            if (t.device.equals(device) && t.status.equals("done")) done.add(t);
        }
        return done;
    }

    private Task newestDone() {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (tasks.get(i).status.equals("done")) return tasks.get(i);
        }
        return null;
    }

    private static String clipName(Task t) {
        return "clip_task_" + t.id;
    }

    private static String modelName(Task t) {
        return "bestv5n_" + t.device + "_" + t.id + ".rknn";
    }

    private static String rel(Task t, String name) {
        return "tasks/" + t.id + "/" + name;
    }

    private String url(String rel) {
        return baseUrl() + "/files/" + rel;
    }

    private File file(String rel) {
        File f = new File(dataDir, rel);
        return f.isFile() ? f : null;
    }

    private File write(String rel, byte[] bytes) throws IOException {
        File f = new File(dataDir, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    private void emit(String device, String event, Object data) {
        io.getRoomOperations(device).sendEvent(event, data);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}

/*
 * Robolectric tests of training from the product screen. Photos are saved and categories made in
 * ClipHelper, then the screen opens and the train button's parameter dialog starts a task. The
 * task is followed either by Socket.IO progress pushes or by HTTP polling of queue_status, and the
 * result is downloaded and swapped in. Tests use the shared GatewayServer, their own server (own)
 * to take the socket down and bring it back, or FakeGateway, whose queue status the test sets by
 * hand. The looper's clock moves only on idleFor or runUntil, so delayed polls and monitor checks
 * run only then.
 */
package com.dortenia.gpadc.demo;

import static com.dortenia.gpadc.demo.ProductManageActivityTest.photo;
import static com.dortenia.gpadc.demo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.displaydemo.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import stubs.gateway.GatewayServer;

/** Training from the product screen through TrainManager and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrainingTest {

    /**
     * Set by start() and read by every helper that looks at the screen; tearDown destroys the
     * activity through this controller.
     */
    private ActivityController<ProductManageActivity> controller;
    private ProductManageActivity a;
    private FakeGateway fake;
    private GatewayServer own;

    @Before
    public void setUp() {
        ClipHelper.resetInstance();
        // The licence flag is preset for every test.
        TestSupport.setLicenceFlag();
    }

    @After
    public void tearDown() {
        // The activity is taken through pause, stop and destroy before the servers stop, and
        // ClipHelper is reset, so the next test starts fresh.
        if (controller != null) controller.pause().stop().destroy();
        ClipHelper.resetInstance();
        if (fake != null) fake.server.stop(0);
        if (own != null) own.stop();
    }

    @Test
    public void trainedCategoriesAreRecognisedAfterDownloadAndReplace() throws Exception {
        TestSupport.useGateway();
        photo("红", Color.RED);
        photo("绿", Color.GREEN);
        start("红", "绿");
        ClipHelper clip = ClipHelper.getInstance(a);
        // Before training, the red image is classified as "忽略" even though 红 exists as a category.
        assertEquals("忽略", clip.clipClassify(TestSupport.solid(Color.RED)).clsName);

        trainOverSocket();
        // rowOf(0) is the first category after the list's leading item; after the socket-driven
        // training it reports 红 as trained.
        assertEquals("✅ 红 (1张 | ✅ 已训练)", rowOf(0));
        click(R.id.btn_train_status);
        assertTrue(waitFor(() -> "✅ 训练完成".equals(text(R.id.tv_train_status)), 5000));
        downloadAndReplace();

        // The replacement writes clip_images_cn.rknn into the cache directory, and afterwards
        // ClipHelper tells red from green.
        assertTrue(new File(a.getCacheDir(), "clip_images_cn.rknn").exists());
        assertTrue(clip.isReady());
        assertEquals("红", clip.clipClassify(TestSupport.solid(Color.RED)).clsName);
        assertEquals("绿", clip.clipClassify(TestSupport.solid(Color.GREEN)).clsName);
    }

    @Test
    public void nextResultCanBeDownloadedAfterAReplaceAndOldModelIsOffered() throws Exception {
        TestSupport.useGateway();
        photo("红", Color.RED);
        start("红");
        trainOverSocket();
        click(R.id.btn_train_status);
        assertTrue(waitFor(() -> "✅ 训练完成".equals(text(R.id.tv_train_status)), 5000));
        downloadAndReplace();

        // Back from capturing one more photo: the replaced result is not offered again.
        photo("红", Color.RED);
        // One more red photo, then a pause and resume so the screen reloads its state.
        controller.pause().resume();
        // After the resume, the replaced result is shown as replaced and the train button offers
        // training again.
        assertTrue(waitFor(() -> "✅ 已替换".equals(text(R.id.btn_download_and_replace)), 5000));
        assertEquals("🚀 训练模型", text(R.id.btn_train_model));

        AlertDialog params = openParams();
        Spinner oldModel = params.findViewById(R.id.sp_old_model);
        String deviceId = a.getSharedPreferences("device_config", Context.MODE_PRIVATE).getString("device_id", null);
        // The old-model spinner preselects an entry named "bestv5n_" + device id + "_".
        assertTrue(String.valueOf(oldModel.getSelectedItem()).startsWith("bestv5n_" + deviceId + "_"));
        start(params);
        // The second task completes and the download button is offered again, so a new result can
        // be downloaded after a replace.
        assertTrue(waitFor(() -> "✅ 无新增图片".equals(text(R.id.btn_train_model)), 10000));
        assertTrue(waitFor(() -> "📥 下载模型".equals(text(R.id.btn_download_and_replace)), 5000));
        downloadAndReplace();
    }

    @Test
    public void withoutTheSocketTheTaskIsFollowedByPolling() throws Exception {
        TestSupport.setGatewayUrl(closedPort()); // Socket.IO is created at start and never connects
        photo("红", Color.RED);
        start("红");
        // The screen opened on a closed port, so its socket stays down; from here HTTP calls go to
        // the shared server, and the task is followed only by polling.
        TestSupport.useGateway();

        start(openParams());
        // runUntil moves the clock forward, so the delayed polls run and finish the task.
        assertTrue(runUntil(() -> "✅ 无新增图片".equals(text(R.id.btn_train_model))));
        click(R.id.btn_train_status);
        assertTrue(waitFor(() -> "✅ 训练完成".equals(text(R.id.tv_train_status)), 5000));
        // Completion found by polling also enables the download.
        assertTrue(findButton(R.id.btn_download_and_replace).isEnabled());
    }

    @Test
    public void gatewayDownLeavesPhotosUntrained() throws Exception {
        // Nothing listens on the closed port, so /modellist and the upload both fail.
        TestSupport.setGatewayUrl(closedPort());
        photo("红", Color.RED);
        start("红");

        AlertDialog params = openParams();
        // The dialog lists 红, and because /modellist gave no models, the spinner holds only
        // "不使用旧模型".
        assertEquals("📁 涉及类别: 红", ((TextView) params.findViewById(R.id.tv_categories)).getText().toString());
        Spinner oldModel = params.findViewById(R.id.sp_old_model);
        assertEquals(1, oldModel.getAdapter().getCount());
        assertEquals("不使用旧模型", oldModel.getSelectedItem());

        params.findViewById(R.id.btn_start_train).performClick();
        // After the upload fails, the train button reverts and the row still counts the photo as
        // one new photo.
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("❌ 上传失败: "), 15000));
        assertEquals("🚀 训练模型", text(R.id.btn_train_model));
        assertEquals("✅ 红 (1张 | 🆕1张新增)", rowOf(0));
    }

    @Test
    public void statusPanelRefreshesShowsTheQueueAndCloses() throws Exception {
        TestSupport.useGateway();
        // start() with no categories opens the screen on the shared gateway.
        start();
        click(R.id.btn_train_status);
        assertTrue(waitFor(() -> "⏸️ 无训练任务".equals(text(R.id.tv_train_status)), 5000));
        assertEquals("✅ 队列空闲", text(R.id.tv_queue_position));
        assertFalse(findButton(R.id.btn_download_and_replace).isEnabled());

        // other_scale submits three tasks to the shared server, and a refresh must then list them,
        // showing the first as queued at 0%.
        otherScaleQueuesTasks(3);
        click(R.id.btn_refresh_status);
        ListView queue = a.findViewById(R.id.lv_queue_list);
        assertTrue(waitFor(() -> queue.getAdapter() != null && queue.getAdapter().getCount() > 0, 5000));
        assertEquals("📱 other_scale - queued (0%) [clip_only]", queue.getAdapter().getItem(0));

        click(R.id.btn_close_train_status);
        assertFalse(a.findViewById(R.id.tv_train_status).isShown());
    }

    @Test
    public void excludedPhotosAreUploadedOnce() throws Exception {
        // FakeGateway keeps the last /upload_crops body, so the test can count the images sent.
        fake = new FakeGateway();
        TestSupport.setGatewayUrl(fake.url());
        photo("红", Color.RED);
        photo("杂物", Color.BLUE);
        // 杂物 is added with the flag set to true, where start() passes false; the upload must still
        // hold exactly two images, one per photo.
        ClipHelper.getInstance(RuntimeEnvironment.getApplication()).addTextCategory("杂物", true, null);
        start("红");
        start(openParams());
        JsonArray images = JsonParser.parseString(fake.upload).getAsJsonObject().getAsJsonArray("images");
        assertEquals(2, images.size());
    }

    @Test
    public void pollingGoesOnWhenTheStatusPanelOpensAndCloses() throws Exception {
        fake = new FakeGateway(); // no socket: the task is followed by HTTP polling
        TestSupport.setGatewayUrl(fake.url());
        photo("红", Color.RED);
        start("红");
        // Set before the task starts, so the first queue_status poll already reports "training".
        fake.status = "training";
        start(openParams());
        click(R.id.btn_train_status);
        assertTrue(waitFor(() -> "🔄 training".equals(text(R.id.tv_train_status)), 5000));
        click(R.id.btn_close_train_status);
        fake.status = null; // the task has left the gateway's queue: only the polling reads that as done
        // Moving the clock 5 s lets the delayed polls run after the panel has closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(waitFor(() -> "✅ 无新增图片".equals(text(R.id.btn_train_model)), 5000));
    }

    @Test
    public void aTrainingThatKeepsProgressingOutlivesTheHalfHourTimeout() throws Exception {
        // The socket is on the shared server and the task is on FakeGateway, which never pushes.
        // Forty looper minutes pass, with one progress push at minute 20.
        TrainManager trainManager = submitToFake(TestSupport.useGateway().baseUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        trainManager.onTrainProgress(new JSONObject().put("device_id", deviceId()).put("task_id", "t1").put("progress_num", 50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        // waitFor returning false means isTrainingFailed never became true within 3 s.
        assertFalse(waitFor(trainManager::isTrainingFailed, 3000));
        assertEquals("⏳ 训练中...", text(R.id.btn_train_model));
    }

    @Test
    public void theMonitorEndsATrainingWhoseLastPushWasMissed() throws Exception {
        submitToFake(TestSupport.useGateway().baseUrl());
        // "done" is set without a push, so only the monitor's poll, run by the 30 s idle, can end
        // the training.
        fake.status = "done";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(waitFor(() -> "✅ 无新增图片".equals(text(R.id.btn_train_model)), 5000));
    }

    @Test
    public void theMonitorGoesOnAfterTheSocketReconnects() throws Exception {
        // Own server on its own directory, so it can be restarted on the same port with the same
        // files.
        File dir = Files.createTempDirectory("gateway").toFile();
        own = GatewayServer.start(0, dir);
        TrainManager trainManager = submitToFake(own.baseUrl());
        own.stop();
        // Stopping the server drops the socket connection.
        assertTrue(waitFor(() -> !trainManager.isWebSocketReady(), 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the monitor finds the socket down
        // Restarting on own.port() lets the socket reconnect to the same address.
        own = GatewayServer.start(own.port(), dir);
        assertTrue(waitFor(trainManager::isWebSocketReady, 15000));
        waitFor(() -> false, 1000); // the reconnect's own status check is answered
        fake.status = "done";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(waitFor(() -> "✅ 无新增图片".equals(text(R.id.btn_train_model)), 5000));
    }

    @Test
    public void aTrainingThatEndsWhileTheSocketIsDownIsCompleted() throws Exception {
        own = GatewayServer.start(0, Files.createTempDirectory("gateway").toFile());
        TrainManager trainManager = submitToFake(own.baseUrl());
        // The socket goes down and stays down while the task finishes on FakeGateway; the 30 s
        // idle lets the monitor find "done".
        own.stop();
        assertTrue(waitFor(() -> !trainManager.isWebSocketReady(), 5000));
        fake.status = "done";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(waitFor(() -> "✅ 无新增图片".equals(text(R.id.btn_train_model)), 5000));
    }

    @Test
    public void aBrokenDownloadKeepsTheModelInUse() throws Exception {
        fake = new FakeGateway();
        TestSupport.setGatewayUrl(fake.url());
        // A finished task is preset in "train_cache" with the model URL on /new, which FakeGateway
        // serves whole, and the feature URL on /cut, which it cuts short.
        RuntimeEnvironment.getApplication().getSharedPreferences("train_cache", Context.MODE_PRIVATE).edit()
                .putBoolean("has_cached_task", true).putString("cached_task_id", "t1")
                .putString("cached_clip_rknn_url", fake.url() + "/new").putString("cached_clip_bin_url", fake.url() + "/cut").commit();
        start();
        File rknn = new File(a.getCacheDir(), "clip_images_cn.rknn");
        File bin = new File(a.getFilesDir(), "text_features.bin");
        // Both files are first given "old" contents, so the test can check that they survive the
        // broken download.
        Files.write(rknn.toPath(), "old".getBytes());
        Files.write(bin.toPath(), "old".getBytes());

        click(R.id.btn_train_status);
        assertTrue(waitFor(() -> findButton(R.id.btn_download_and_replace).isEnabled(), 5000));
        click(R.id.btn_download_and_replace);
        // The feature download fails, and both files keep "old": the model fetched from /new is
        // not put in place either.
        assertTrue(waitFor(() -> text(R.id.tv_download_status).startsWith("❌ 下载 特征 失败"), 10000));
        assertEquals("old", new String(Files.readAllBytes(rknn.toPath())));
        assertEquals("old", new String(Files.readAllBytes(bin.toPath())));
    }

    // ---- driving the screen ----

    /** Opens the screen with these categories already made (the photos are saved before). */
    private void start(String... categories) {
        // Each name becomes a category with the flag false before the screen is built, so the
        // screen lists it on setup.
        for (String name : categories) ClipHelper.getInstance(RuntimeEnvironment.getApplication()).addTextCategory(name, false, null);
        controller = Robolectric.buildActivity(ProductManageActivity.class).setup();
        a = controller.get();
    }

    private String rowOf(int index) {
        ListView list = a.findViewById(R.id.lvCategories);
        // index + 1 skips the list's first item.
        return (String) list.getAdapter().getItem(index + 1);
    }

    private AlertDialog openParams() {
        click(R.id.btn_train_model);
        AlertDialog params = ShadowAlertDialog.getLatestAlertDialog();
        Spinner oldModel = params.findViewById(R.id.sp_old_model);
        assertTrue(waitFor(() -> oldModel.getAdapter() != null, 5000)); // /modellist answered
        return params;
    }

    private void start(AlertDialog params) {
        params.findViewById(R.id.btn_start_train).performClick();
        // Waits for the train button to show training, which confirms the task was submitted.
        assertTrue(waitFor(() -> "⏳ 训练中...".equals(text(R.id.btn_train_model)), 10000));
    }

    private TrainManager trainManager() throws Exception {
        // The screen's TrainManager is read by reflection, so tests can check its socket and
        // failure state and push progress into it.
        Field field = ProductManageActivity.class.getDeclaredField("mTrainManager");
        field.setAccessible(true);
        return (TrainManager) field.get(a);
    }

    private String deviceId() {
        return a.getSharedPreferences("device_config", Context.MODE_PRIVATE).getString("device_id", null);
    }

    /** Opens the screen with its socket on socketUrl, then trains 红 on a fake gateway that never pushes. */
    private TrainManager submitToFake(String socketUrl) throws Exception {
        // The Socket.IO client takes its URL when the screen starts. Changing gateway_url to
        // FakeGateway afterwards moves only the HTTP calls, while the socket stays on socketUrl.
        TestSupport.setGatewayUrl(socketUrl);
        photo("红", Color.RED);
        start("红");
        TrainManager trainManager = trainManager();
        assertTrue(waitFor(trainManager::isWebSocketReady, 10000));
        fake = new FakeGateway();
        // "training" makes every poll report an unfinished task until a test changes it.
        fake.status = "training";
        TestSupport.setGatewayUrl(fake.url());
        start(openParams());
        return trainManager;
    }

    private void trainOverSocket() throws Exception {
        TrainManager trainManager = trainManager();
        assertTrue(waitFor(trainManager::isWebSocketReady, 10000));
        start(openParams());
        // Only the Socket.IO progress can end it: the looper's clock stands still, so no poll runs.
        assertTrue(waitFor(() -> "✅ 无新增图片".equals(text(R.id.btn_train_model)), 10000));
    }

    private void downloadAndReplace() {
        // The download button must already be enabled; the helper waits up to 10 s for the final
        // status.
        Button download = findButton(R.id.btn_download_and_replace);
        assertTrue(download.isEnabled());
        download.performClick();
        assertTrue(waitFor(() -> "✅ 所有文件下载并替换完成！".equals(text(R.id.tv_download_status)), 10000));
        assertEquals("✅ 已替换完成", download.getText().toString());
    }

    private void click(int id) {
        Button button = findButton(id);
        assertTrue(button.isEnabled());
        button.performClick();
    }

    private Button findButton(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Like waitFor, but moves the looper's clock on, so delayed polls run. */
    private static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 15 s of wall time, and each round moves the looper clock by 1 s, so
        // polls delayed by seconds run within a few rounds.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        return true;
    }

    private static String closedPort() throws Exception {
        // The port is freed when the socket closes, so the returned URL points at a port where
        // connections are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    /**
     * A gateway whose task the test steers: queue_status reports {@code status} (null: no current
     * task; "training": a progress that moves on each call), /new and /cut serve a model file whole
     * and cut short.
     */
    private static class FakeGateway {
        /**
         * Port 0 lets the system choose a free port, which url() reads back.
         */
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        /**
         * Volatile because the test thread writes it and the server thread reads it.
         */
        volatile String status;
        volatile String upload;
        /**
         * Counts queue_status calls and is touched only on the server thread.
         */
        int calls;

        FakeGateway() throws Exception {
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Paths not matched below get {"code":1}.
                String out = "{\"code\":1}";
                if (path.equals("/modellist")) out = "[]";
                if (path.equals("/new")) out = "new model";
                if (path.equals("/submit_train_task")) out = "{\"code\":0,\"task_id\":\"t1\"}";
                if (path.equals("/upload_crops")) {
                    upload = body;
                    out = "{\"code\":0,\"file_url\":\"\",\"uploaded_files\":[]}";
                }
                if (path.equals("/api/queue_status")) {
                    // "done" always reports 100; any other status reports 10 + calls % 80, which
                    // moves on each call: call 0 gives 10, call 1 gives 11, and call 80 gives 10
                    // again.
                    int progress = "done".equals(status) ? 100 : 10 + calls++ % 80;
                    // A null status gives an empty current_training object, meaning no current
                    // task.
                    out = "{\"queue\":[],\"current_training\":" + (status == null ? "{}"
                            : "{\"task_id\":\"t1\",\"status\":\"" + status + "\",\"progress\":" + progress + "}") + "}";
                }
                byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
                // /cut declares a length of 100 but sends the 10-byte default reply, so the client
                // reads a body that ends early.
                ex.sendResponseHeaders(200, path.equals("/cut") ? 100 : bytes.length);
                ex.getResponseBody().write(bytes);
                ex.close();
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }
    }

    /** Another scale on the same gateway uploads a photo and submits tasks, which queue up. */
    private static void otherScaleQueuesTasks(int count) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        TestSupport.solid(Color.GRAY).compress(Bitmap.CompressFormat.PNG, 100, png);
        JsonObject image = new JsonObject();
        image.addProperty("base64", Base64.getEncoder().encodeToString(png.toByteArray()));
        image.addProperty("label", "灰");
        JsonArray images = new JsonArray();
        images.add(image);
        JsonObject upload = new JsonObject();
        upload.addProperty("device_id", "other_scale");
        upload.add("images", images);
        // One upload from other_scale, then the same task submitted count times, each joining the
        // queue.
        JsonArray uploaded = TestSupport.http("/upload_crops", upload).getAsJsonArray("uploaded_files");
        JsonObject task = new JsonObject();
        task.addProperty("device_id", "other_scale");
        task.addProperty("task_type", "clip_only");
        task.add("uploaded_images", uploaded);
        for (int i = 0; i < count; i++) TestSupport.http("/submit_train_task", task);
    }
}

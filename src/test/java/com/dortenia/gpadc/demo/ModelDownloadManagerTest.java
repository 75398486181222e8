/*
 * Drives ModelDownloadManager against the test gateway from an activity with the licence flag set,
 * and records the four listener callbacks as strings in events. Tests wait up to 5000 ms for the
 * asynchronous results. They check three kinds of download: detection models chosen from the cloud
 * list dialog or by name, the latest recognition features with their vision model loaded into
 * ClipHelper, and features from a given URL. They also cover failures: empty lists, unknown names,
 * names that climb out of the model folder, an unreachable gateway, and a local server that
 * truncates or refuses files, which must leave existing files untouched. Model files created here
 * are deleted after each test.
 */
package com.dortenia.gpadc.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelDownloadManagerTest {

    /**
     * Downloaded detection models land here, outside the app's own folders, so every file a test
     * may create is added to made and deleted in tearDown.
     */
    private static final File MODEL_DIR = new File("/storage/emulated/0/rknn_model/yolo");

    private Activity activity;
    private String gateway;
    private String device;
    private ModelDownloadManager manager;
    /**
     * Each callback becomes one string, so a whole run can be compared with a single list
     * equality.
     */
    private final List<String> events = new ArrayList<>();
    private final List<File> made = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // ClipHelper keeps a single shared instance, so categories loaded by one test would
        // otherwise still be there in the next.
        ClipHelper.resetInstance();
        gateway = TestSupport.useGateway().baseUrl();
        TestSupport.setLicenceFlag();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        device = TestSupport.newAndroidDevice("models");
        manager = new ModelDownloadManager(activity);
        manager.setListener(new ModelDownloadManager.OnDownloadListener() {
            @Override
            public void onModelDownloadSuccess(String modelName, String modelPath) {
                events.add("model " + modelName + " " + modelPath);
            }

            @Override
            public void onClipDownloadSuccess(int categoryCount) {
                events.add("clip " + categoryCount);
            }

            @Override
            public void onDownloadFailed(String error) {
                events.add("failed " + error);
            }

            @Override
            public void onProgressUpdate(int progress, String message) {
                // Intermediate progress is dropped and only the 100 % message is kept, so the
                // number of events does not depend on how the download is chunked.
                if (progress == 100) events.add("progress 100 " + message);
            }
        });
    }

    @After
    public void tearDown() {
        ClipHelper.resetInstance();
        for (File f : made) f.delete();
    }

    @Test
    public void chosenCloudModelIsDownloadedThroughTheGateway() throws Exception {
        // The model name is built from the device id and the id the training call returns, and the
        // cloud list's first entry must be exactly that name.
        String id = TestSupport.trainTask(device, "红", Color.RED);
        String name = "bestv5n_" + device + "_" + id + ".rknn";
        File target = new File(MODEL_DIR, name);
        made.add(target);

        manager.showModelDownloadDialog();
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(name, shadowOf(dialog).getItems()[0].toString());
        // Picking the entry starts the download. It yields two events: the final progress, then
        // success with the absolute path under the model folder.
        shadowOf(dialog).clickOnItem(0);
        assertTrue(TestSupport.waitFor(() -> events.size() == 2, 5000));

        assertEquals(List.of("progress 100 下载 " + name, "model " + name + " " + target.getAbsolutePath()), events);
        // The content is the gateway's placeholder model, which shows the bytes were really
        // written to the target path.
        assertTrue(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8).startsWith("placeholder detection"));
        assertEquals("✅ 模型下载完成: " + name, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modelDownloadsReportEmptyListUnknownOrEscapingNamesAndGatewayDown() {
        manager.showModelDownloadDialog();
        // With nothing trained yet for this device, the list dialog is replaced by an empty-list
        // toast.
        assertTrue(TestSupport.waitFor(() -> "📭 云端没有可用模型".equals(ShadowToast.getTextOfLatestToast()), 5000));

        manager.downloadModel("missing.rknn");
        assertTrue(TestSupport.waitFor(() -> events.size() == 1, 5000));
        // An unknown name fails with the gateway's HTTP 404 inside the failure message, and no
        // file is left behind.
        assertEquals("failed ❌ 下载失败: 下载失败: HTTP 404", events.get(0));
        assertFalse(new File(MODEL_DIR, "missing.rknn").exists());

        manager.downloadModel("../escape.rknn");
        assertTrue(TestSupport.waitFor(() -> events.size() == 2, 5000));
        // A name with a path step is refused before anything is written, and no file appears in
        // the folder above.
        assertEquals("failed ❌ 下载失败: 模型名称无效: ../escape.rknn", events.get(1));
        assertFalse(new File(MODEL_DIR.getParentFile(), "escape.rknn").exists());

        TestSupport.setGatewayUrl("http://127.0.0.1:1");
        manager.showModelDownloadDialog();
        // The list request itself fails, and its error is shown after the prefix.
        assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("获取模型列表失败: "), 5000));
    }

    @Test
    public void latestClipAssetsComeFromTheHighestTaskAndLoadItsVisionModel() throws Exception {
        // Two trainings for the same device; the second, blue, is the later task.
        TestSupport.trainTask(device, "红", Color.RED);
        TestSupport.trainTask(device, "蓝", Color.BLUE);

        manager.downloadLatestClipAssets();
        assertTrue(TestSupport.waitFor(() -> !events.isEmpty(), 5000));

        // Only the later task's assets are loaded: one category, "蓝", and a solid blue image is
        // classified as it.
        assertEquals(List.of("clip 1"), events);
        assertEquals("模型更新完成，已加载 1 个类别", ShadowToast.getTextOfLatestToast());
        ClipHelper clip = ClipHelper.getInstance(activity);
        assertEquals(Collections.singleton("蓝"), clip.getAllCategories().keySet());
        assertEquals("蓝", clip.clipClassify(TestSupport.solid(Color.BLUE)).clsName);
        // The vision model goes to the cache directory, and its content is the gateway's
        // placeholder.
        assertTrue(new String(Files.readAllBytes(new File(activity.getCacheDir(), "clip_images_cn.rknn").toPath()),
                StandardCharsets.UTF_8).startsWith("placeholder vision"));
    }

    @Test
    public void clipListsReportNoFilesAndGatewayDown() {
        manager.showClipDownloadDialog();
        assertTrue(TestSupport.waitFor(() -> "📭 云端没有可用的识别文件".equals(ShadowToast.getTextOfLatestToast()), 5000));
        manager.downloadLatestClipAssets();
        // The latest-assets path reports an empty list with its own toast text, without the emoji
        // the dialog path uses.
        assertTrue(TestSupport.waitFor(() -> "云端没有可用的识别文件".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // An item with only a .bin URL that does not exist: the .bin is fetched first, and its 404
        // is reported.
        ModelDownloadManager.ClipFileItem item = new ModelDownloadManager.ClipFileItem();
        item.binUrl = gateway + "/files/none.bin";
        manager.downloadClip(item);
        assertTrue(TestSupport.waitFor(() -> !events.isEmpty(), 5000));
        assertEquals(List.of("failed ❌ 下载失败: 下载 .bin 失败: 404"), events);

        TestSupport.setGatewayUrl("http://127.0.0.1:1");
        manager.showClipDownloadDialog();
        assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("获取列表失败: "), 5000));
    }

    @Test
    public void failedDownloadsLeaveTheFilesInUseWhole() throws Exception {
        // A local server cuts the model off midway, sends the features and refuses the categories.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /c.json gets a 404 with no body. /qn_download announces 1000 bytes but sends only 3
        // before the exchange closes, so that body ends early. Every other path gets the 3 bytes
        // "new" in full.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/c.json")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, path.equals("/qn_download") ? 1000 : 3);
                exchange.getResponseBody().write("new".getBytes(StandardCharsets.UTF_8));
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            TestSupport.setGatewayUrl(base);
            File model = new File(MODEL_DIR, "live_" + device + ".rknn");
            made.add(model);
            MODEL_DIR.mkdirs();
            // A good existing model under the same name must survive the failed download
            // unchanged.
            Files.write(model.toPath(), "good model".getBytes(StandardCharsets.UTF_8));
            manager.downloadModel(model.getName());
            assertTrue(TestSupport.waitFor(() -> events.size() == 1, 5000));
            assertTrue(events.get(0).startsWith("failed "));
            assertEquals("good model", new String(Files.readAllBytes(model.toPath()), StandardCharsets.UTF_8));

            // The .bin download succeeds with "new", but the .json fails. The existing features
            // file must still read "old", so a half-finished pair never replaces the files in use.
            File bin = new File(activity.getFilesDir(), "text_features.bin");
            Files.write(bin.toPath(), "old".getBytes(StandardCharsets.UTF_8));
            ModelDownloadManager.ClipFileItem item = new ModelDownloadManager.ClipFileItem();
            item.binUrl = base + "/c.bin";
            item.jsonUrl = base + "/c.json";
            manager.downloadClip(item);
            assertTrue(TestSupport.waitFor(() -> events.size() == 2, 5000));
            assertEquals("failed ❌ 下载失败: 下载 .json 失败: 404", events.get(1));
            assertEquals("old", new String(Files.readAllBytes(bin.toPath()), StandardCharsets.UTF_8));
        } finally {
            // Stopping in finally frees the server's port even when an assert fails.
            server.stop(0);
        }
    }
}

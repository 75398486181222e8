/*
 * Robolectric tests for RestoreManager. Its dialog lists the gateway's completed tasks, tapping a
 * task downloads that task's model, CLIP features and images, and the test-version button fetches
 * four files and loads them. setUp resets ClipHelper, points at the test gateway, makes a bare
 * Activity as host and registers a local receiver that records each CLIP_FEATURES_UPDATED task
 * name. listener() turns start, complete and failed callbacks into strings, so tests compare whole
 * event lists. Two tests answer from their own HttpServer on a free loopback port, and tearDown
 * deletes the detection model and the test_version folder.
 */
package com.dortenia.gpadc.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.displaydemo.R;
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
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RestoreManagerTest {

    /**
     * The detection model path that restores write; tearDown deletes it, and one test seeds it to
     * check it survives a broken download.
     */
    private static final File MODEL = new File("/storage/emulated/0/rknn_model/yolo/bestv5n.rknn");
    private static final File TEST_VERSION = new File("/storage/emulated/0/test_version");

    private Activity activity;
    private String gateway;
    private String device;
    private final List<String> broadcastNames = new ArrayList<>();
    /**
     * Listener callbacks in arrival order, as "start …", "complete name model clip image" or
     * "failed …".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ClipHelper.resetInstance();
        gateway = TestSupport.useGateway().baseUrl();
        TestSupport.setLicenceFlag();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        device = TestSupport.newAndroidDevice("restore");
        // Restores announce loaded features through this local broadcast; its task_name is what
        // the tests check.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastNames.add(intent.getStringExtra("task_name"));
            }
        }, new IntentFilter("CLIP_FEATURES_UPDATED"));
    }

    @After
    public void tearDown() {
        ClipHelper.resetInstance();
        MODEL.delete();
        // listFiles gives null when the folder does not exist, so the loop is skipped.
        File[] files = TEST_VERSION.listFiles();
        if (files != null) for (File f : files) f.delete();
        TEST_VERSION.delete();
    }

    @Test
    public void tappingTaskRestoresItsModelFeaturesAndImages() throws Exception {
        // The gateway then lists one completed task, shown as "苹果任务", with one red image.
        TestSupport.trainTask(device, "苹果", Color.RED);
        LocalImageManager images = new LocalImageManager(activity);
        // An image saved before the restore; restoring replaces the local images, so this file
        // must be gone afterwards.
        String old = images.saveImage(TestSupport.solid(Color.BLUE), "旧图");
        RestoreManager manager = new RestoreManager(activity);
        manager.setListener(listener());

        manager.showRestoreVersionDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The loading text shows while the task list is fetched off the main thread.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_restore_loading).getVisibility());
        ListView list = dialog.findViewById(R.id.lv_restore_tasks);
        assertTrue(TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE, 5000));
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1.  苹果任务", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().startsWith("分类模型 | 1张图片 | "));

        // Tapping a task closes the dialog and starts the restore in the background.
        list.performItemClick(row, 0, 0);
        assertFalse(dialog.isShowing());
        assertTrue(TestSupport.waitFor(() -> events.size() == 2, 10000));

        // The complete event carries the model, CLIP and image counts in that order.
        assertEquals(List.of("start 苹果任务", "complete 苹果任务 1 2 1"), events);
        assertEquals(List.of("苹果任务"), broadcastNames);
        assertTrue(new String(Files.readAllBytes(MODEL.toPath()), StandardCharsets.UTF_8).startsWith("placeholder detection"));
        assertFalse(new File(old).exists());
        assertEquals(Map.of("苹果", 1), images.getLabelCounts());
        String restored = images.getImagesByLabel("苹果").get(0).filePath;
        // Restored images are marked as trained in "trained_images", keyed by file path.
        assertTrue(activity.getSharedPreferences("trained_images", Context.MODE_PRIVATE).getBoolean(restored, false));
        assertEquals(120, images.getThumbnail(restored).getWidth());
        assertEquals(Color.RED, images.getImage(restored).getPixel(5, 5));
        ClipHelper clip = ClipHelper.getInstance(activity);
        assertEquals(Collections.singleton("苹果"), clip.getAllCategories().keySet());
        // The restored features classify a red picture as the restored label.
        assertEquals("苹果", clip.clipClassify(TestSupport.solid(Color.RED)).clsName);
    }

    @Test
    public void taskListShowsEmptyAndUnreachableStatesAndCloses() {
        // No task has been trained here, so the gateway lists none and the empty message shows.
        new RestoreManager(activity).showRestoreVersionDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView empty = dialog.findViewById(R.id.tv_restore_empty);
        assertTrue(TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE, 5000));
        assertEquals("📭 暂无已完成的任务", empty.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_restore_loading).getVisibility());
        dialog.findViewById(R.id.btn_close_restore).performClick();
        assertFalse(dialog.isShowing());

        // Nothing listens on loopback port 1, so the request fails and its error is shown.
        TestSupport.setGatewayUrl("http://127.0.0.1:1");
        new RestoreManager(activity).showRestoreVersionDialog();
        TextView error = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_restore_empty);
        assertTrue(TestSupport.waitFor(() -> error.getVisibility() == View.VISIBLE, 5000));
        assertTrue(error.getText().toString().startsWith("❌ 网络请求失败: "));
    }

    @Test
    public void refusedRestorePointIsShownAndStops() throws Exception {
        // The gateway stand-in accepts every task it lists, so this answer comes from a local server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /api/recent_tasks lists one task; every other path answers code 1 with a message, which
        // the manager reports as the failure.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/api/recent_tasks")
                    ? "{\"code\":0,\"data\":[{\"task_id\":\"9\",\"task_name\":\"旧任务\"}]}"
                    : "{\"code\":1,\"msg\":\"还原点无效\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            TestSupport.setGatewayUrl("http://127.0.0.1:" + server.getAddress().getPort());
            restoreFirstTask();
            // The failure message reaches both the listener and a toast, prefixed with "❌".
            assertTrue(TestSupport.waitFor(() -> !events.isEmpty(), 5000));
            assertEquals(List.of("failed 还原点无效"), events);
            assertEquals("❌ 还原点无效", ShadowToast.getTextOfLatestToast());
            // Nothing was loaded, so no features broadcast is sent.
            assertTrue(broadcastNames.isEmpty());
        } finally {
            server.stop(0);
        }
    }

    /** Opens the restore dialog and picks the first task that the gateway lists. */
    private void restoreFirstTask() {
        RestoreManager manager = new RestoreManager(activity);
        manager.setListener(listener());
        manager.showRestoreVersionDialog();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_restore_tasks);
        assertTrue(TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE, 5000));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    @Test
    public void modelCutOffMidwayLeavesTheLiveModelWhole() throws Exception {
        // Port 0 takes a free port; the server is already bound, so base can be built before
        // start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/api/recent_tasks")
                    ? "{\"code\":0,\"data\":[{\"task_id\":\"8\",\"task_name\":\"模型任务\",\"has_model\":true,"
                    + "\"model_rknn_url\":\"" + base + "/m.rknn\"}]}"
                    : "{\"code\":0}").getBytes(StandardCharsets.UTF_8);
            // The model is cut off after a few of its 100000 bytes.
            exchange.sendResponseHeaders(200, path.equals("/m.rknn") ? 100000 : body.length);
            // For /m.rknn only the short JSON body is written against a declared 100000 bytes, so
            // closing the exchange cuts the model download short.
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            TestSupport.setGatewayUrl(base);
            MODEL.getParentFile().mkdirs();
            // A model already in place, which the broken download must leave untouched.
            Files.write(MODEL.toPath(), "good model".getBytes(StandardCharsets.UTF_8));
            restoreFirstTask();
            assertTrue(TestSupport.waitFor(() -> events.size() == 2, 20000));
            // All counts are zero: the cut-off model is not installed.
            assertEquals(List.of("start 模型任务", "complete 模型任务 0 0 0"), events);
            assertEquals("good model", new String(Files.readAllBytes(MODEL.toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void testVersionDownloadsItsFourFilesAndLoadsThem() throws Exception {
        TestSupport.trainTask(device, "测试红", Color.RED);
        new RestoreManager(activity).showRestoreVersionDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView status = dialog.findViewById(R.id.tv_test_version_status);
        Button download = dialog.findViewById(R.id.btn_download_test_version);
        assertEquals("📥 未下载", status.getText().toString());

        // Holding ClipHelper's lock stalls the load at its CLIP reload; the main thread must not be the one loading.
        synchronized (ClipHelper.class) {
            // Inside the lock, so the load that follows the download blocks before ClipHelper
            // reloads.
            download.performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("📦 下载测试版", shadowOf(confirm).getTitle().toString());
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs UI updates posted to the main looper so the button and status show the running
            // download.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(download.isEnabled());
            assertTrue(status.getText().toString().startsWith("⏳ 下载中"));
            // The status reaches "✅ 已下载" while the lock is still held, which shows the download
            // and load run off the main thread.
            assertTrue(TestSupport.waitFor(() -> status.getText().toString().equals("✅ 已下载"), 10000));
            assertEquals("✅ 已获取", download.getText().toString());
            shadowOf(Looper.getMainLooper()).idle();
            // No broadcast yet: the CLIP reload is still waiting for the lock.
            assertTrue(broadcastNames.isEmpty());
        }
        // Releasing the lock lets the reload finish and send its broadcast.
        assertTrue(TestSupport.waitFor(() -> !broadcastNames.isEmpty(), 10000));

        // The folder holds exactly the four downloaded files.
        assertEquals(4, TEST_VERSION.list().length);
        assertTrue(MODEL.exists());
        assertTrue(new File(activity.getCacheDir(), "clip_images_cn.rknn").exists());
        assertTrue(new File(activity.getFilesDir(), "text_features.bin").exists());
        // The broadcast names the test version instead of a task.
        assertEquals(List.of("测试版"), broadcastNames);
        ClipHelper clip = ClipHelper.getInstance(activity);
        assertTrue(clip.isReady());
        assertEquals(Collections.singleton("测试红"), clip.getAllCategories().keySet());

        new RestoreManager(activity).showRestoreVersionDialog();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("✅ 已下载", ((TextView) again.findViewById(R.id.tv_test_version_status)).getText().toString());
        // Once downloaded, the button opens an "already downloaded" dialog instead of the download
        // confirmation.
        again.findViewById(R.id.btn_download_test_version).performClick();
        assertEquals("📦 测试版已下载", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private RestoreManager.OnRestoreListener listener() {
        return new RestoreManager.OnRestoreListener() {
            @Override
            public void onRestoreStart(String taskName, String taskId) {
                events.add("start " + taskName);
            }

            // Progress is not recorded, so events hold only start, completion and failure.
            @Override
            public void onRestoreProgress(int progress, String message) {
            }

            @Override
            public void onRestoreComplete(String taskName, int modelCount, int clipCount, int imageCount) {
                events.add("complete " + taskName + " " + modelCount + " " + clipCount + " " + imageCount);
            }

            @Override
            public void onRestoreFailed(String error) {
                events.add("failed " + error);
            }
        };
    }
}

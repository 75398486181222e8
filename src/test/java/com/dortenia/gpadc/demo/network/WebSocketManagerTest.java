package com.dortenia.gpadc.demo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortenia.gpadc.demo.TestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSocketManagerTest {

    /**
     * Counts onConnect and onAuthSuccess calls, so the reconnect step can wait for the second of
     * each.
     */
    private final AtomicInteger connects = new AtomicInteger();
    private final AtomicInteger auths = new AtomicInteger();
    /**
     * A thread-safe list, so the test thread can read it while the listener appends progress
     * objects.
     */
    private final List<JSONObject> progress = new CopyOnWriteArrayList<>();

    private final WebSocketManager.WsEventListener listener = new WebSocketManager.WsEventListener() {
        @Override public void onTaskUpdate(JSONObject task) {}
        @Override public void onTrainProgress(JSONObject p) { progress.add(p); }
        @Override public void onConnect() { connects.incrementAndGet(); }
        @Override public void onDisconnect() {}
        @Override public void onAuthSuccess() { auths.incrementAndGet(); }
        @Override public void onAuthFailed(String msg) {}
        @Override public void onError(String error) {}
    };

    /** Posts through the app's ApiClient and returns the answer. */
    private static JsonObject post(String path, JsonObject body) {
        // Either callback fills the reference; the test waits until one has, then parses the text
        // as a JSON object.
        AtomicReference<String> answer = new AtomicReference<>();
        ApiClient.postJson(path, body, new ApiClient.ApiCallback() {
            @Override public void onSuccess(String responseBody) { answer.set(responseBody); }
            @Override public void onFailure(String error) { answer.set(error); }
        });
        assertTrue(TestSupport.waitFor(() -> answer.get() != null, 10_000));
        return JsonParser.parseString(answer.get()).getAsJsonObject();
    }

    /** Submits a training task for the device; the gateway reports its progress over Socket.IO. */
    private static void train(String device) {
        JsonObject image = new JsonObject();
        image.addProperty("label", "苹果");
        image.addProperty("base64", "AAAA");
        JsonObject upload = new JsonObject();
        upload.addProperty("device_id", device);
        upload.add("images", new JsonArray());
        upload.getAsJsonArray("images").add(image);
        // The file list returned by the upload becomes the uploaded_images of the task, so the
        // upload has to come first.
        JsonArray files = post("/upload_crops", upload).getAsJsonArray("uploaded_files");
        JsonObject task = new JsonObject();
        task.addProperty("device_id", device);
        task.add("uploaded_images", files);
        // A code of 0 is expected, meaning the gateway accepted the task.
        assertEquals(0, post("/submit_train_task", task).get("code").getAsInt());
    }

    @Test
    public void bindsReceivesProgressAndReconnectsAfterDisconnect() throws Exception {
        String url = TestSupport.useGateway().baseUrl();
        WebSocketManager ws = new WebSocketManager(listener, url);
        assertTrue(TestSupport.waitFor(ws::isConnected, 10_000));
        ws.bindDevice("ws-device");
        // bindDevice leads to onAuthSuccess; the count reaching 1 shows the bind was acknowledged.
        assertTrue(TestSupport.waitFor(() -> auths.get() == 1, 5_000));
        train("ws-device");
        // Waits until the latest progress event reports progress_num 100.
        assertTrue(TestSupport.waitFor(() -> !progress.isEmpty()
                && progress.get(progress.size() - 1).optInt("progress_num") == 100, 10_000));

        ws.disconnect();
        assertFalse(ws.isConnected());
        ws.connect();
        // Waiting for the second onConnect ensures the new connection really opened, not just that
        // the earlier flag is still set.
        assertTrue(TestSupport.waitFor(() -> ws.isConnected() && connects.get() == 2, 10_000));
        // Binding again after the reconnect is what produces the second auth success; without it,
        // progress for the device is not expected to arrive.
        ws.bindDevice("ws-device");
        assertTrue(TestSupport.waitFor(() -> auths.get() == 2, 5_000));
        // Cleared so that only events from the second training run can satisfy the wait below.
        progress.clear();
        train("ws-device");
        assertTrue(TestSupport.waitFor(() -> progress.size() > 0, 10_000));
        ws.disconnect();
    }
}

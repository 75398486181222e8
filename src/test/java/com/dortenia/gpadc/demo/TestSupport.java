/*
 * Static helpers shared by the Robolectric tests. They keep one GatewayServer for the whole JVM
 * and point the app's gateway_url preference at it. They preset preferences and the ANDROID_ID,
 * and they wait by running the main looper. trainTask and http talk to that server directly over
 * HTTP, so useGateway must have been called first or sGateway is still null. The preference
 * writers use commit, so the values are stored before the screen under test reads them.
 */
package com.dortenia.gpadc.demo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import android.graphics.Bitmap;

import com.example.displaydemo.InitApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import stubs.gateway.GatewayServer;

/** What the tests share: the gateway stand-in, the licence flag as a starting state, waiting. */
public final class TestSupport {

    /**
     * Set on the first useGateway call and reused for the rest of the run; http and trainTask read
     * it without a null check.
     */
    private static GatewayServer sGateway;

    private TestSupport() {}

    /** Starts the gateway stand-in once per run and points the app's gateway setting at it. */
    public static GatewayServer useGateway() throws IOException {
        if (sGateway == null) {
            // Port 0 lets the server pick a free port; a new temporary directory holds the
            // server's files.
            sGateway = GatewayServer.start(0, Files.createTempDirectory("gateway").toFile());
        }
        // The URL is written on every call, because tests change gateway_url with setGatewayUrl
        // and later calls must point it back.
        setGatewayUrl(sGateway.baseUrl());
        return sGateway;
    }

    public static void setGatewayUrl(String url) {
        InitApplication.context.getSharedPreferences("device_config", Context.MODE_PRIVATE)
                .edit().putString("gateway_url", url).commit();
    }

    /** The SDK's licence flag as the test's starting state: no activation code is made. */
    public static void setLicenceFlag() {
        InitApplication.context.getSharedPreferences("sdk_license", Context.MODE_PRIVATE)
                .edit().putBoolean("activated", true).commit();
    }

    /**
     * Sets a new ANDROID_ID and returns the device id that ModelDownloadManager and RestoreManager
     * derive from it, "android_" + ANDROID_ID.
     */
    public static String newAndroidDevice(String prefix) {
        // The nanoTime suffix gives a new id on each call, so the derived device ids differ
        // between tests.
        String androidId = prefix + System.nanoTime();
        Settings.Secure.putString(InitApplication.context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return "android_" + androidId;
    }

    /** Runs the main looper until the condition holds; false when the time runs out first. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline uses the wall clock, and idle runs only the looper tasks that are due now.
        // Background threads, such as HTTP calls, progress during the 20 ms sleeps.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is tested after each idle and before the deadline check, so a
            // condition that turns true in the last round still counts.
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports false, as for a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static Bitmap solid(int color) {
        // A 64×64 ARGB bitmap filled with one colour, used both as a photo and as a classification
        // input.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A finished task on the gateway stand-in for the device, made as TrainManager makes one: upload, submit, wait. */
    public static String trainTask(String device, String label, int color) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        solid(color).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Builds the /upload_crops body: one base64 PNG with its label and the type "clip_only",
        // sent for the given device.
        JsonObject image = new JsonObject();
        image.addProperty("base64", Base64.getEncoder().encodeToString(png.toByteArray()));
        image.addProperty("label", label);
        image.addProperty("image_type", "clip_only");
        JsonArray images = new JsonArray();
        images.add(image);
        JsonObject upload = new JsonObject();
        upload.addProperty("device_id", device);
        upload.add("images", images);
        JsonObject task = new JsonObject();
        task.addProperty("device_id", device);
        task.addProperty("task_type", "clip_only");
        task.addProperty("task_name", label + "任务");
        // The "uploaded_files" array from the upload reply becomes the task's uploaded_images.
        task.add("uploaded_images", http("/upload_crops", upload).get("uploaded_files"));
        String id = http("/submit_train_task", task).get("task_id").getAsString();
        // Polls queue_status every 50 ms for up to 10 s, until the current training is this task
        // with status "done"; on timeout it throws an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        JsonObject current;
        do {
            if (System.currentTimeMillis() > end) throw new AssertionError("training timed out");
            Thread.sleep(50);
            current = http("/api/queue_status?device_id=" + device, null).getAsJsonObject("current_training");
        } while (!(id.equals(current.get("task_id").getAsString()) && "done".equals(current.get("status").getAsString())));
        return id;
    }

    public static JsonObject http(String path, JsonObject body) throws Exception {
        // With a body, setDoOutput makes the request a POST carrying UTF-8 JSON; with null it
        // stays a GET.
        HttpURLConnection connection = (HttpURLConnection) new URL(sGateway.baseUrl() + path).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for error statuses, so only successful replies are parsed, and the
        // reply must be a JSON object.
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}

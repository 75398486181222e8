package com.dortenia.gpadc.demo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.example.displaydemo.InitApplication;

import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.gateway.GatewayServer;

/** What the tests share: the gateway stand-in, the licence flag as a starting state, waiting. */
public final class TestSupport {

    private static GatewayServer sGateway;

    private TestSupport() {}

    /** Starts the gateway stand-in once per run and points the app's gateway setting at it. */
    public static GatewayServer useGateway() throws IOException {
        if (sGateway == null) {
            sGateway = GatewayServer.start(0, Files.createTempDirectory("gateway").toFile());
        }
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

    /** Runs the main looper until the condition holds; false when the time runs out first. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}

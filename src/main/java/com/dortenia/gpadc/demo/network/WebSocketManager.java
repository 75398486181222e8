/*
 * Keeps one Socket.IO connection to the backend for a device. The constructor connects at once,
 * incoming events become calls on a WsEventListener, and a few emit methods send device
 * authentication, task progress and pings. While connected, a Runnable on a main-looper Handler
 * emits a ping every 15 seconds. The Runnable is started on each connect event and removed on
 * disconnect. The isConnected and mIsAuthenticated flags are set by the socket's event handlers
 * and cleared by disconnect(). After disconnect() the socket is dropped, so the next connect()
 * builds a new one from the current server URL.
 */
package com.dortenia.gpadc.demo.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * WebSocket 连接管理
 * Socket.IO 客户端，默认连 http://192.168.0.91:5006
 * 实现任务推送 / 训练进度实时回传
 */
public class WebSocketManager {
    private static final String TAG = "WebSocketManager";

    // 默认后端地址；可被 setServerUrl() 覆盖
    private static final String DEFAULT_SERVER_URL = "http://192.168.0.91:5006";
    /**
     * Interval between heartbeat pings in milliseconds: 15 * 1000 = 15000.
     */
    private static final long HEARTBEAT_INTERVAL = 15 * 1000; // 15秒心跳
    /**
     * URL read each time connectSocket() builds a socket; an existing socket keeps the URL it was
     * built with.
     */
    private String mServerUrl;

    private Socket socket;
    private WsEventListener listener;
    private Handler heartbeatHandler;
    /**
     * Set by the connect event, but isConnected() also checks the live socket before reporting
     * true.
     */
    private boolean isConnected = false;

    // 不带地址参数的构造，使用默认地址
    public WebSocketManager(WsEventListener listener) {
        this(listener, DEFAULT_SERVER_URL);
    }

    /**
     * 指定后端地址连接
     * @param listener       事件回调
     * @param userServerUrl  后端地址（如 http://192.168.0.59:5006），为空则用默认地址
     */
    public WebSocketManager(WsEventListener listener, String userServerUrl) {
        this.heartbeatHandler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        // A null or empty URL falls back to the default. Any other string is used as given and is
        // only checked by IO.socket.
        this.mServerUrl = (userServerUrl != null && !userServerUrl.isEmpty()) ? userServerUrl : DEFAULT_SERVER_URL;
        // An invalid URL reaches listener.onError synchronously, before this constructor returns.
        connectSocket();
    }

    /**
     * 覆盖连接地址（仅在之后新建 socket 时生效）
     * @param serverUrl 后端地址，如 "http://192.168.0.99:5006"
     */
    public WebSocketManager setServerUrl(String serverUrl) {
        // Null or empty leaves the current URL unchanged; the method returns this so calls can be
        // chained.
        if (serverUrl != null && !serverUrl.isEmpty()) {
            this.mServerUrl = serverUrl;
        }
        return this;
    }

    private void connectSocket() {
        try {
            IO.Options opts = new IO.Options();
            // Reconnects automatically up to 10 times, waiting 1 s and growing to at most 5 s
            // between tries. Each attempt times out after 10 s, and the WebSocket transport is
            // tried before HTTP long-polling.
            opts.reconnection = true;
            opts.reconnectionAttempts = 10;
            opts.reconnectionDelay = 1000;
            opts.reconnectionDelayMax = 5000;
            opts.timeout = 10000;
            opts.transports = new String[] { "websocket", "polling" };

            // 使用可配置的 mServerUrl
            Log.d(TAG, "Connecting to: " + mServerUrl);
            // IO.socket only builds the client and nothing is sent until socket.connect(), so the
            // listeners are attached first and no early event is missed.
            this.socket = IO.socket(mServerUrl, opts);
            setupListeners();
            socket.connect();
        } catch (URISyntaxException e) {
            // On a malformed URL the socket field stays unassigned, so a later connect() calls
            // connectSocket() again.
            Log.e(TAG, "Socket init error: " + e.getMessage());
            if (listener != null) {
                listener.onError("无效的服务器地址");
            }
        }
    }

    private void setupListeners() {
        // Handlers run on the socket's callbacks and call the listener directly; nothing here is
        // posted to the main looper.
        socket.on(Socket.EVENT_CONNECT, args -> {
            isConnected = true;
            Log.d(TAG, "✅ Socket connected");

            // 启动心跳
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
            // Removing first keeps a single heartbeat chain when the connect event fires again
            // after an automatic reconnect. The first ping goes out 15 s after connecting.
            heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL);

            if (listener != null) {
                listener.onConnect();
            }
        });

        socket.on(Socket.EVENT_DISCONNECT, args -> {
            // A dropped connection clears authentication, so bindDevice sends device_ws_auth again
            // after reconnecting.
            mIsAuthenticated = false;
            isConnected = false;
            Log.d(TAG, "❌ Socket disconnected");

            // The heartbeat Runnable reschedules itself unconditionally, so it must be removed
            // here to stop it.
            heartbeatHandler.removeCallbacks(heartbeatRunnable);

            if (listener != null) {
                listener.onDisconnect();
            }
        });

        socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
            // The first argument, when present, carries the cause; it is only logged, and the
            // listener gets a fixed text.
            Log.e(TAG, "Socket error: " + (args.length > 0 ? args[0] : "unknown"));
            if (listener != null) {
                listener.onError("连接错误");
            }
        });

        // 心跳响应
        socket.on("ws_heartbeat_ack", args -> {
            Log.d(TAG, "💓 Heartbeat ACK received");
        });

        // 认证成功
        socket.on("ws_auth_success", args -> {
            mIsAuthenticated = true;
            Log.d(TAG, "✅ Auth success");
            if (listener != null) {
                listener.onAuthSuccess();
            }
        });

        socket.on("ws_auth_failed", args -> {
            // A payload that is not a JSONObject produces no callback at all. A missing msg field
            // gives the default text.
            if (args.length > 0 && args[0] instanceof JSONObject) {
                JSONObject data = (JSONObject) args[0];
                String msg = data.optString("msg", "认证失败");
                Log.e(TAG, "❌ Auth failed: " + msg);
                if (listener != null) {
                    listener.onAuthFailed(msg);
                }
            }
        });

        // 接收任务下发
        socket.on("task_update", args -> {
            if (args.length > 0 && args[0] instanceof JSONObject) {
                JSONObject data = (JSONObject) args[0];
                Log.d(TAG, "📋 task_update: " + data);
                if (listener != null) listener.onTaskUpdate(data);
            }
        });

        // 接收训练进度（事件名为 train_real_progress / train_progress_update）
        socket.on("train_real_progress", args -> {
            if (args.length > 0 && args[0] instanceof JSONObject) {
                JSONObject data = (JSONObject) args[0];
                Log.d(TAG, "📊 train_real_progress: " + data);
                if (listener != null) listener.onTrainProgress(data);
            }
        });
        // Both progress event names feed the same onTrainProgress callback with the raw payload.
        socket.on("train_progress_update", args -> {
            if (args.length > 0 && args[0] instanceof JSONObject) {
                JSONObject data = (JSONObject) args[0];
                Log.d(TAG, "📊 train_progress_update: " + data);
                if (listener != null) listener.onTrainProgress(data);
            }
        });

        // 接收设备锁定
        socket.on("device_locked", args -> {
            if (args.length > 0 && args[0] instanceof JSONObject) {
                JSONObject data = (JSONObject) args[0];
                String reason = data.optString("reason", "");
                Log.w(TAG, "🔒 Device locked: " + reason);
                // A lock is reported through onAuthFailed with the reason appended, or with
                // nothing appended when the payload has no reason. An unlock only logs.
                if (listener != null) listener.onAuthFailed("设备已锁定: " + reason);
            }
        });

        // 接收设备解锁
        socket.on("device_unlocked", args -> {
            Log.d(TAG, "🔓 Device unlocked");
        });

        // 强制下线
        socket.on("ws_kicked", args -> {
            // Being kicked only notifies onError; the socket itself stays as it is.
            Log.w(TAG, "👢 Device kicked");
            if (listener != null) {
                listener.onError("设备在其他地方登录");
            }
        });
    }

    public void connect() {
        // The socket is null only after a failed build or after disconnect(). In that case a new
        // socket is built with the current mServerUrl; otherwise an idle socket reconnects with
        // its original URL and listeners.
        if (socket == null) {
            connectSocket();
        } else if (!socket.connected()) {
            socket.connect();
        }
    }

    public void disconnect() {
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
        if (socket != null) {
            if (socket.connected()) {
                socket.disconnect();
            }
            // off() removes every handler before the reference is dropped, so a late event from
            // the old socket cannot call the listener or restart the heartbeat.
            socket.off();
            socket = null;
        }
        isConnected = false;
        mIsAuthenticated = false;
    }

    /**
     * Set by ws_auth_success. Cleared both by the disconnect event and by disconnect().
     */
    private boolean mIsAuthenticated = false;

    /**
     * 绑定设备
     */
    public void bindDevice(String deviceId) {
        // Once the server has accepted, further calls send nothing until the flag is cleared.
        // Before acceptance, each call sends device_ws_auth again.
        if (mIsAuthenticated) {
            Log.d(TAG, "✅ 已认证，跳过");
            return;
        }
        // When not connected the call does nothing and nothing is queued, so it has to be repeated
        // after onConnect.
        if (socket != null && socket.connected()) {
            JSONObject data = new JSONObject();
            try {
                data.put("device_id", deviceId);
                socket.emit("device_ws_auth", data);
                Log.d(TAG, "📤 bindDevice sent: " + deviceId);
            } catch (Exception e) {
                Log.e(TAG, "bindDevice error: " + e.getMessage());
            }
        }
    }

    /**
     * 上报任务进度
     */
    public void reportProgress(String deviceId, String taskId, int progress, String log) {
        if (socket != null && socket.connected()) {
            JSONObject data = new JSONObject();
            try {
                data.put("device_id", deviceId);
                data.put("task_id", taskId);
                // Progress goes out as text with a percent sign, e.g. 42 becomes "42%".
                data.put("progress", progress + "%");
                data.put("log", log);
                socket.emit("ws_report_progress", data);
                Log.d(TAG, "📤 Progress reported: " + progress + "%");
            } catch (Exception e) {
                Log.e(TAG, "reportProgress error: " + e.getMessage());
            }
        }
    }

    public boolean isConnected() {
        // Both the connect-event flag and the socket's own state must agree. After disconnect()
        // the socket is null, so this returns false.
        return isConnected && socket != null && socket.connected();
    }

    /**
     * Sends the same ping_check payload as the heartbeat, on demand, and does nothing when not
     * connected.
     */
    public void sendPing() {
        if (socket != null && socket.connected()) {
            try {
                JSONObject data = new JSONObject();
                data.put("time", System.currentTimeMillis());
                socket.emit("ping_check", data);
                Log.d(TAG, "💓 Ping sent");
            } catch (Exception e) {
                Log.e(TAG, "Ping error: " + e.getMessage());
            }
        }
    }

    // 心跳 Runnable
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (socket != null && socket.connected()) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("time", System.currentTimeMillis());
                    socket.emit("ping_check", data);
                    Log.d(TAG, "💓 Heartbeat sent");
                } catch (Exception e) {
                    Log.e(TAG, "Heartbeat send error: " + e.getMessage());
                }
            }
            // Reschedules whether or not the emit happened, so the chain ends only through
            // removeCallbacks.
            heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL);
        }
    };

    // 事件监听接口
    public interface WsEventListener {
        // 任务更新
        void onTaskUpdate(JSONObject task);

        // 训练进度回传
        void onTrainProgress(JSONObject progress);

        void onConnect();
        void onDisconnect();

        /** 设备认证成功 */
        void onAuthSuccess();

        /** 设备认证失败 */
        void onAuthFailed(String msg);

        /**
         * Gets fixed texts for an invalid URL, a connection error and a kick from another login.
         */
        void onError(String error);
    }
}

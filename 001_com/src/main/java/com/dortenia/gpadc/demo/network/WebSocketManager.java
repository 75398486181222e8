/*
 * Keeps one Socket.IO client connection to a fixed server and turns its incoming events into calls
 * on a single WsEventListener. The constructor builds the socket and starts connecting at once.
 * The connect handler starts a heartbeat that reschedules itself on the main looper, and both the
 * disconnect handler and disconnect() stop it. An authentication flag is set by the server's
 * success event and cleared on every disconnect, so bindDevice sends its request once per
 * connection. Outgoing calls (bindDevice, reportProgress, sendPing) are dropped without retry
 * while the socket is not connected.
 */
package com.dortenia.gpadc.demo.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class WebSocketManager {
    private static final String TAG = "WebSocketManager";
    
    private static final String SERVER_URL = "http://192.168.0.91:5006";
    /**
     * In milliseconds; used both as the delay after connecting and as the repeat period, so the
     * first ping goes out 15 s after connect, not immediately.
     */
    private static final long HEARTBEAT_INTERVAL = 15000; // 15秒
    
    private Socket socket;
    /**
     * Mirrors the connect and disconnect events only; isConnected() also checks the live socket
     * state before reporting true.
     */
    private boolean isConnected = false;
    private WsEventListener listener;
    /**
     * Bound to the main looper, so heartbeat ticks always run on the main thread.
     */
    private Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    
    // 心跳任务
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
            // Reposted outside the connected check, so a skipped tick does not end the loop; only
            // removeCallbacks in the disconnect handler or in disconnect() stops it.
            heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL);
        }
    };
    
    /**
     * Several server events share callbacks: both progress events go to onTrainProgress,
     * device_locked arrives as onAuthFailed and ws_kicked arrives as onError.
     */
    public interface WsEventListener {
        void onConnect();
        void onDisconnect();
        void onError(String error);
        void onAuthSuccess();
        void onAuthFailed(String msg);
        void onTaskUpdate(JSONObject task);
        void onTrainProgress(JSONObject progress);
    }
    
    public WebSocketManager(WsEventListener listener) {
        this.listener = listener;
        // The listener is assigned before connecting, so events from this first connection can
        // already reach it.
        connectSocket();
    }
    
    private void connectSocket() {
        try {
            IO.Options opts = new IO.Options();
            opts.reconnection = true;
            // Reconnection is tried up to 10 times with delays between 1000 and 5000 ms; each
            // connection attempt times out after 10000 ms.
            opts.reconnectionAttempts = 10;  // ✅ 重连10次
            opts.reconnectionDelay = 1000;
            opts.reconnectionDelayMax = 5000;
            opts.timeout = 10000;
            // WebSocket is tried first, with HTTP long-polling as the fallback transport.
            opts.transports = new String[]{"websocket", "polling"}; // 优先WebSocket
            
            Log.d(TAG, "Connecting to: " + SERVER_URL);
            socket = IO.socket(SERVER_URL, opts);
            
            // Handlers are registered before connect() so the first connect event cannot be
            // missed.
            setupListeners();
            socket.connect();
        } catch (URISyntaxException e) {
            Log.e(TAG, "Socket init error: " + e.getMessage());
            if (listener != null) listener.onError("无效的服务器地址");
        }
    }
    
    private void setupListeners() {
        socket.on(Socket.EVENT_CONNECT, args -> {
            isConnected = true;
            Log.d(TAG, "✅ Socket connected");
            // 连接成功，启动心跳
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
            heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL);
            if (listener != null) listener.onConnect();
        });
        
        socket.on(Socket.EVENT_DISCONNECT, args -> {
            // 断开时重置认证标志
            mIsAuthenticated = false;
            isConnected = false;
            Log.d(TAG, "❌ Socket disconnected");
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
            if (listener != null) listener.onDisconnect();
        });
        
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
            // Logs the first event argument if one exists, otherwise "unknown".
            Log.e(TAG, "Socket error: " + (args.length > 0 ? args[0] : "unknown"));
            if (listener != null) listener.onError("连接错误");
        });
        
        // ✅ 心跳ACK
        socket.on("ws_heartbeat_ack", args -> {
            Log.d(TAG, "💓 Heartbeat ACK received");
        });
        
        // ✅ 认证成功
        socket.on("ws_auth_success", args -> {
            mIsAuthenticated = true;
            Log.d(TAG, "✅ Auth success");
            if (listener != null) listener.onAuthSuccess();
        });
        
        // ✅ 认证失败
        socket.on("ws_auth_failed", args -> {
            // A missing or non-JSONObject payload is ignored completely; the listener is not
            // called.
            if (args.length > 0 && args[0] instanceof JSONObject) {
                JSONObject data = (JSONObject) args[0];
                String msg = data.optString("msg", "认证失败");
                Log.e(TAG, "❌ Auth failed: " + msg);
                if (listener != null) listener.onAuthFailed(msg);
            }
        });
        
        // ✅ 任务更新
        socket.on("task_update", args -> {
            if (args.length > 0 && args[0] instanceof JSONObject) {
                JSONObject data = (JSONObject) args[0];
                Log.d(TAG, "📋 task_update: " + data);
                if (listener != null) listener.onTaskUpdate(data);
            }
        });
        
        // ✅ 训练进度（实时）
        socket.on("train_real_progress", args -> {
            if (args.length > 0 && args[0] instanceof JSONObject) {
                JSONObject data = (JSONObject) args[0];
                Log.d(TAG, "📊 train_real_progress: " + data);
                if (listener != null) listener.onTrainProgress(data);
            }
        });
        
        // ✅ 训练进度更新（备用）
        socket.on("train_progress_update", args -> {
            // Same handling as train_real_progress; either event name reaches onTrainProgress.
            if (args.length > 0 && args[0] instanceof JSONObject) {
                JSONObject data = (JSONObject) args[0];
                Log.d(TAG, "📊 train_progress_update: " + data);
                if (listener != null) listener.onTrainProgress(data);
            }
        });
        
        // ✅ 设备锁定
        socket.on("device_locked", args -> {
            if (args.length > 0 && args[0] instanceof JSONObject) {
                JSONObject data = (JSONObject) args[0];
                // A missing reason yields an empty string, so the listener gets the prefix message
                // alone.
                String reason = data.optString("reason", "");
                Log.w(TAG, "🔒 Device locked: " + reason);
                if (listener != null) listener.onAuthFailed("设备已锁定: " + reason);
            }
        });
        
        // ✅ 设备解锁
        socket.on("device_unlocked", args -> {
            // Only logs; no callback fires and the auth flag is unchanged.
            Log.d(TAG, "🔓 Device unlocked");
        });
        
        // ✅ 踢出
        socket.on("ws_kicked", args -> {
            Log.w(TAG, "👢 Device kicked");
            // Only reports an error; the socket is not closed here and the auth flag is left as it
            // is.
            if (listener != null) listener.onError("设备在其他地方登录");
        });
    }
    
    public void connect() {
        // Does nothing if socket creation failed or the socket is already connected.
        if (socket != null && !socket.connected()) {
            socket.connect();
        }
    }
    
    public void disconnect() {
        // The heartbeat is stopped before disconnecting, and the local flag is cleared even if the
        // socket was never connected.
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
        if (socket != null && socket.connected()) {
            socket.disconnect();
        }
        isConnected = false;
    }
    
    /**
     * Set by ws_auth_success and cleared by the disconnect handler; the lambdas above can use it
     * even though it is declared here.
     */
    private boolean mIsAuthenticated = false;

    public void bindDevice(String deviceId) {
        // Once authenticated, later calls return early even when they pass a different deviceId.
        if (mIsAuthenticated) {
            Log.d(TAG, "✅ 已认证，跳过");
            return;
        }
        // While disconnected, the request is dropped, so the caller must call again after
        // onConnect.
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

    
    public void reportProgress(String deviceId, String taskId, int progress, String log) {
        if (socket != null && socket.connected()) {
            JSONObject data = new JSONObject();
            try {
                data.put("device_id", deviceId);
                data.put("task_id", taskId);
                // Sent as a string with a percent sign, e.g. 42 becomes "42%".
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
        // True only when the event-tracked flag and the live socket state agree.
        return isConnected && socket != null && socket.connected();
    }
    
    // 手动发送心跳（可选）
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
}

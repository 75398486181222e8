/*
 * Runs one device's server-side training task from upload to model replacement: it uploads cropped
 * photos, creates a task, follows its progress, and downloads and installs the resulting model
 * files. Progress comes from WebSocket pushes in onTrainProgress and, as backups, from HTTP
 * queries of the queue status endpoint. Those queries are driven by a 30-minute timeout, a
 * 30-second progress monitor and a 5-second poller, all posted on main-looper handlers. Completion
 * paths request the finished task's details and cache its file URLs in SharedPreferences when a
 * clip_bin_url is present, and failure paths go through handleTrainingFailed, which clears that
 * cache. The cached clip_bin_url is therefore the marker the status overlay and download button
 * read to offer a download, and release() must be called when the owner goes away so timers stop
 * and callbacks that check mActivity return early.
 */
package com.dortenia.gpadc.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.displaydemo.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dortenia.gpadc.demo.network.ApiClient;
import com.dortenia.gpadc.demo.network.WebSocketManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The WebSocketManager created in initWebSocket gets this object as its listener, so the socket's
 * connect, error, auth and push events arrive in the on* methods further down and feed the same
 * state fields the HTTP paths use.
 */
public class TrainManager implements WebSocketManager.WsEventListener {

    private static final String TAG = "TrainManager";

    /**
     * Values for PhotoItem.status. A new item starts at STATUS_NEW, and once the server returns a
     * task id, createTrainTask moves every item it was given straight to STATUS_TRAINING_DONE.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_TRAINING_SUBMITTED = 1;
    public static final int STATUS_TRAINING_DONE = 2;

    // ==================== 回调接口 ====================
    public interface TrainCallback {
        /**
         * Hooks the host implements. The call sites in this class run them from runOnUiThread
         * blocks, so implementations may touch views; every call to onUpdateTrainButtonState here
         * passes false for isDownloading.
         */
        void onTrainingSubmitted(String taskId);
        void onTrainingComplete(String taskId);
        void onTrainingFailed(String reason);
        void onRefreshUI();
        void onProgressUpdate(int progress, String log);
        void onUpdateTrainButtonState(boolean isTraining, boolean isDownloading);
        void onRefreshList();
        void onRefreshPhotoPreview();
    }

    // ==================== 成员变量 ====================
    private AppCompatActivity mActivity;
    /**
     * Optional helper consulted for exclude labels and the full category list, and reloaded after
     * a download. When it is null, no photo is classed as an exclusion by its label, and
     * submitTrainTask stops after the upload succeeds instead of creating a task.
     */
    private ClipHelper mClipHelper;
    private String mDeviceId;
    private TrainCallback mCallback;

    // ==================== 训练状态 ====================
    private boolean mIsTrainingInProgress = false;
    /**
     * Set together with mIsTrainingInProgress when a task is created or found on the server, and
     * cleared with it on completion or failure. mIsTrainingFailed stays set after a failure until
     * a submission or a status check resets it, so a reopened overlay can still show
     * mTrainingFailReason.
     */
    private String mCurrentTrainingTaskId = null;
    private boolean mIsTrainingFailed = false;
    private String mTrainingFailReason = null;

    // ==================== 超时检测 ====================
    private Handler mTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * The one timeout callback built by startTrainTimeout. It is kept in a field so
     * onTrainProgress can remove and re-post the same instance, restarting the full wait on each
     * push.
     */
    private Runnable mTimeoutRunnable;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, so the timeout check runs after 30 minutes without a
     * re-arming progress push.
     */
    private static final long TRAIN_TIMEOUT = 30 * 60 * 1000;
    private long mTrainStartTime = 0;
    private boolean mIsWaitingForFirstProgress = false;

    // ==================== 训练进度监控 ====================
    private int mLastProgress = -1;
    /**
     * Number of consecutive 30-second monitor checks that returned the same progress.
     * mLastProgress starts at -1, so the first reading can never match and count as stuck.
     */
    private int mStuckCount = 0;
    /**
     * Six unchanged readings at 30-second spacing means 180 seconds without movement before the
     * monitor fails the task.
     */
    private static final int MAX_STUCK_COUNT = 6;
    private Runnable mProgressCheckRunnable;
    /**
     * HTTP poller used when the WebSocket was not ready at submission. It shares
     * mStatusRefreshHandler with the monitor and the overlay refresh, so each loop is removed
     * through its own Runnable instead of by clearing the handler.
     */
    private Runnable mPollingRunnable;
    /**
     * Guards startProgressMonitor so a second call cannot start a parallel chain. It is cleared
     * when the chain sees training has ended or when stopProgressMonitor runs.
     */
    private boolean mIsProgressMonitorRunning = false;

    // ==================== 训练状态 UI ====================
    private View mTrainStatusView;
    /**
     * True only while the overlay is visible. The UI update methods check it before touching the
     * view, and the auto-refresh loop stops rescheduling once it is false.
     */
    private boolean mIsTrainStatusOpen = false;
    /**
     * Main-looper handler that hosts the overlay auto-refresh, the progress monitor, the HTTP
     * poller and the delayed post-disconnect check. release() clears all of them at once with
     * removeCallbacksAndMessages(null).
     */
    private Handler mStatusRefreshHandler = new Handler(Looper.getMainLooper());
    private Runnable mStatusRefreshRunnable;
    private String mCurrentDisplayTaskId = null;
    private String mCurrentDisplayTaskType = null;
    /**
     * mIsReplaced marks that files for mReplacedTaskId have been installed. saveCachedTask keeps
     * the flag only when that same task id is cached again, so a result that is already applied is
     * not offered for download a second time.
     */
    private boolean mIsReplaced = false;
    private String mReplacedTaskId = null;
    /**
     * Set from the start of a download until it completes, fails or finds no files. The start
     * methods and the button click handlers refuse a second download while it is true.
     */
    private boolean mIsDownloading = false;

    // ==================== 缓存相关 ====================
    private SharedPreferences mPrefs;
    /**
     * Preference file and keys for the last finished task. KEY_HAS_CACHED is the flag
     * loadCachedTask reads first, and the URL keys are always written or removed as one group.
     */
    private static final String PREF_NAME = "train_cache";
    private static final String KEY_TASK_ID = "cached_task_id";
    private static final String KEY_CLIP_BIN_URL = "cached_clip_bin_url";
    private static final String KEY_CLIP_JSON_URL = "cached_clip_json_url";
    private static final String KEY_CLIP_RKNN_URL = "cached_clip_rknn_url";
    private static final String KEY_MODEL_PT_URL = "cached_model_pt_url";
    private static final String KEY_MODEL_RKNN_URL = "cached_model_rknn_url";
    private static final String KEY_HAS_CACHED = "has_cached_task";

    /**
     * In-memory copy of those preferences. Throughout the class, mHasCachedTask together with a
     * non-empty mCachedClipBinUrl is the test for "a finished result is waiting to be downloaded".
     */
    private String mCachedTaskId = null;
    private String mCachedClipBinUrl = null;
    private String mCachedClipJsonUrl = null;
    private String mCachedClipRknnUrl = null;
    private String mCachedModelPtUrl = null;
    private String mCachedModelRknnUrl = null;
    private boolean mHasCachedTask = false;

    // ==================== WebSocket 相关 ====================
    private WebSocketManager mWebSocketManager;
    /**
     * mWebSocketReady is set by onConnect and onAuthSuccess and cleared by disconnect, error or
     * auth failure. While it is false, the HTTP poller and the overlay auto-refresh stand in for
     * pushes.
     */
    private boolean mWebSocketReady = false;
    private boolean mWebSocketConnecting = false;
    private String mCurrentCategory;

    // ============================================================
    // 照片项类
    // ============================================================
    public static class PhotoItem {
        /**
         * One photo offered for training. submitTrainTask encodes croppedBitmap, not bitmap, and
         * uses label with imageType to decide whether the photo is sent as an exclusion.
         */
        public Bitmap bitmap;
        public String label;
        public Bitmap croppedBitmap;
        public boolean isSelected;
        public String uniqueId;
        public String savedPath;
        public String imageType;

        /**
         * These are filled in after submission. createTrainTask sets status and taskId, and it
         * uses fileUrl as the image key only when the upload response lists no files.
         */
        public int status;
        public String taskId;
        public String fileUrl;

        /**
         * The two-argument form falls back to imageType "clip_only", which the main constructor
         * also uses when given null.
         */
        public PhotoItem(Bitmap bitmap, String label) {
            this(bitmap, label, "clip_only");
        }

        public PhotoItem(Bitmap bitmap, String label, String imageType) {
            this.bitmap = bitmap;
            this.label = label;
            this.imageType = imageType != null ? imageType : "clip_only";
            this.isSelected = false;
            if (bitmap != null) {
                // The crop starts as a copy made from the full bitmap. With a null bitmap both
                // fields stay null, and submitTrainTask skips the item.
                this.croppedBitmap = Bitmap.createBitmap(bitmap);
            }
            // Produces ids such as "<millis>_4821". The random 0–9999 suffix separates items
            // created within the same millisecond in most cases.
            this.uniqueId = System.currentTimeMillis() + "_" + (int)(Math.random() * 10000);
            this.status = STATUS_NEW;
            this.taskId = null;
            this.fileUrl = null;
        }

        public boolean shouldShowNewIcon() {
            return status == STATUS_NEW;
        }

        /**
         * Frees both bitmaps. The isRecycled checks make a second call do nothing, and nulling the
         * fields means later null checks, such as the skip in submitTrainTask, see the item as
         * having no image.
         */
        public void recycle() {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                croppedBitmap.recycle();
                croppedBitmap = null;
            }
        }
    }

    // ==================== 构造函数 ====================
    public TrainManager(AppCompatActivity activity, ClipHelper clipHelper, String deviceId, TrainCallback callback) {
        // The activity must be live here because getSharedPreferences is called on it. The order
        // matters: loadCachedTask runs before checkTrainingStatus, because that check returns
        // early on a cached finished result, and the socket is opened last.
        this.mActivity = activity;
        this.mClipHelper = clipHelper;
        this.mDeviceId = deviceId;
        this.mCallback = callback;
        this.mPrefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        loadCachedTask();
        checkTrainingStatus();
        initWebSocket();
    }

    // ==================== 缓存管理 ====================
    private void loadCachedTask() {
        // The URLs are read only when the flag is true. Otherwise the cached fields keep their
        // null defaults, and the class starts with no downloadable result.
        mHasCachedTask = mPrefs.getBoolean(KEY_HAS_CACHED, false);
        if (mHasCachedTask) {
            mCachedTaskId = mPrefs.getString(KEY_TASK_ID, null);
            mCachedClipBinUrl = mPrefs.getString(KEY_CLIP_BIN_URL, null);
            mCachedClipJsonUrl = mPrefs.getString(KEY_CLIP_JSON_URL, null);
            mCachedClipRknnUrl = mPrefs.getString(KEY_CLIP_RKNN_URL, null);
            mCachedModelPtUrl = mPrefs.getString(KEY_MODEL_PT_URL, null);
            mCachedModelRknnUrl = mPrefs.getString(KEY_MODEL_RKNN_URL, null);
            Log.d(TAG, "\ud83d\udce6 \u6062\u590d\u7f13\u5b58\u4efb\u52a1: " + mCachedTaskId);
        }
    }

    /**
     * Replaces all six cached values at once; callers pass "" for URLs the server did not return.
     * taskId must not be null because of the equals call. The in-memory fields change immediately,
     * while apply() writes the preferences in the background.
     */
    private void saveCachedTask(String taskId, String clipBinUrl, String clipJsonUrl,
                                String clipRknnUrl, String modelPtUrl, String modelRknnUrl) {
        if (!taskId.equals(mReplacedTaskId)) mIsReplaced = false; // a new result can be downloaded
        mCachedTaskId = taskId;
        mCachedClipBinUrl = clipBinUrl;
        mCachedClipJsonUrl = clipJsonUrl;
        mCachedClipRknnUrl = clipRknnUrl;
        mCachedModelPtUrl = modelPtUrl;
        mCachedModelRknnUrl = modelRknnUrl;
        mHasCachedTask = true;

        mPrefs.edit()
                .putBoolean(KEY_HAS_CACHED, true)
                .putString(KEY_TASK_ID, taskId)
                .putString(KEY_CLIP_BIN_URL, clipBinUrl)
                .putString(KEY_CLIP_JSON_URL, clipJsonUrl)
                .putString(KEY_CLIP_RKNN_URL, clipRknnUrl)
                .putString(KEY_MODEL_PT_URL, modelPtUrl)
                .putString(KEY_MODEL_RKNN_URL, modelRknnUrl)
                .apply();
        Log.d(TAG, "\ud83d\udcbe \u7f13\u5b58\u8bad\u7ec3\u4efb\u52a1: " + taskId);
    }

    /**
     * Called when a new upload starts, when training fails, and after files are installed. Setting
     * the flag false and removing the keys means loadCachedTask finds nothing on the next launch.
     */
    private void clearCachedTask() {
        mCachedTaskId = null;
        mCachedClipBinUrl = null;
        mCachedClipJsonUrl = null;
        mCachedClipRknnUrl = null;
        mCachedModelPtUrl = null;
        mCachedModelRknnUrl = null;
        mHasCachedTask = false;

        mPrefs.edit()
                .putBoolean(KEY_HAS_CACHED, false)
                .remove(KEY_TASK_ID)
                .remove(KEY_CLIP_BIN_URL)
                .remove(KEY_CLIP_JSON_URL)
                .remove(KEY_CLIP_RKNN_URL)
                .remove(KEY_MODEL_PT_URL)
                .remove(KEY_MODEL_RKNN_URL)
                .apply();
        Log.d(TAG, "\ud83d\uddd1\ufe0f \u6e05\u9664\u7f13\u5b58\u4efb\u52a1");
    }

    /**
     * Asks the server for a task's details and caches its result URLs. The response is handled on
     * the UI thread, and missing URL fields become "". Null or empty ids return at once, and
     * network failures are only logged, so nothing changes.
     */
    private void fetchAndCacheTaskDetails(String taskId) {
        if (taskId == null || taskId.isEmpty()) return;
        Log.d(TAG, "\ud83d\udce1 \u83b7\u53d6\u4efb\u52a1\u8be6\u60c5\u5e76\u7f13\u5b58: " + taskId);

        ApiClient.get("/api/train_task/" + taskId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if (mActivity == null) return;
                mActivity.runOnUiThread(() -> {
                    try {
                        JsonObject resp = new Gson().fromJson(response, JsonObject.class);
                        // A response without "code" or "data", or with a JSON null in a URL field,
                        // throws. The catch below logs it, and nothing is cached.
                        if (resp.get("code").getAsInt() == 0) {
                            JsonObject data = resp.getAsJsonObject("data");
                            String clipBinUrl = data.has("clip_bin_url") ? data.get("clip_bin_url").getAsString() : "";
                            String clipJsonUrl = data.has("clip_json_url") ? data.get("clip_json_url").getAsString() : "";
                            String clipRknnUrl = data.has("clip_rknn_url") ? data.get("clip_rknn_url").getAsString() : "";
                            String modelPtUrl = data.has("model_pt_url") ? data.get("model_pt_url").getAsString() : "";
                            String modelRknnUrl = data.has("model_rknn_url") ? data.get("model_rknn_url").getAsString() : "";

                            // Only a non-empty clip_bin_url makes the task count as downloadable.
                            // For example, a task that returns only model_rknn_url is not cached,
                            // and the overlay keeps its previous state.
                            if (clipBinUrl != null && !clipBinUrl.isEmpty()) {
                                saveCachedTask(taskId, clipBinUrl, clipJsonUrl, clipRknnUrl, modelPtUrl, modelRknnUrl);
                                // The completion UI may already have been drawn before this
                                // response arrived, when nothing was cached yet, so the open
                                // overlay is redrawn now that the URLs exist.
                                if (mIsTrainStatusOpen) {
                                    showCachedTaskCompleteUI();
                                }
                                Log.d(TAG, "\u2705 \u7f13\u5b58\u4efb\u52a1\u8be6\u60c5\u6210\u529f");
                            }
                        } else {
                            Log.e(TAG, "\u83b7\u53d6\u4efb\u52a1\u8be6\u60c5\u5931\u8d25: " + resp.get("msg"));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "\u89e3\u6790\u4efb\u52a1\u8be6\u60c5\u5931\u8d25", e);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "\u83b7\u53d6\u4efb\u52a1\u8be6\u60c5\u7f51\u7edc\u5931\u8d25: " + error);
            }
        });
    }

    // ==================== 超时控制 ====================
    private void startTrainTimeout() {
        // Stops any earlier timeout first, so only one is ever pending. mIsWaitingForFirstProgress
        // lets the timeout still fire for a task that never reported any progress.
        stopTrainTimeout();
        mTrainStartTime = System.currentTimeMillis();
        mIsWaitingForFirstProgress = true;

        mTimeoutRunnable = () -> {
            // When training has already completed or failed, both flags are false and the callback
            // does nothing.
            if (mIsTrainingInProgress || mIsWaitingForFirstProgress) {
                long elapsed = System.currentTimeMillis() - mTrainStartTime;
                Log.e(TAG, "\u23f0 \u8bad\u7ec3\u8d85\u65f6\uff01\u5df2\u7b49\u5f85 " + (elapsed / 1000) + " \u79d2");
                // If the socket is disconnected when time runs out, the task fails without asking
                // the server. If no manager exists, the code falls through to the server check.
                if (mWebSocketManager != null && !mWebSocketManager.isConnected()) {
                    Log.e(TAG, "\u274c \u5df2\u65ad\u5f00\uff0c\u8bad\u7ec3\u5931\u8d25");
                    handleTrainingFailed("\u8bad\u7ec3\u8d85\u65f6:  \u8fde\u63a5\u65ad\u5f00");
                    return;
                }
                checkTrainingStatusAfterTimeout();
            }
        };
        mTimeoutHandler.postDelayed(mTimeoutRunnable, TRAIN_TIMEOUT);
    }

    /**
     * Removes the pending timeout and clears the first-progress flag together. Completion and
     * failure paths call this so the timeout cannot fire afterwards.
     */
    private void stopTrainTimeout() {
        if (mTimeoutHandler != null && mTimeoutRunnable != null) {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        }
        mIsWaitingForFirstProgress = false;
    }

    /**
     * Asks the server for the queue state after the timeout. It fails the task when the current
     * training is missing, not finished, unparsable or the request fails.
     */
    private void checkTrainingStatusAfterTimeout() {
        ApiClient.get("/api/queue_status?device_id=" + mDeviceId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    JSONObject training = resp.optJSONObject("current_training");
                    if (training != null && training.length() != 0) {
                        int progress = training.optInt("progress", 0);
                        String status = training.optString("status", "");
                        // The server reports the task finished, either at progress 100 or above or
                        // with the escaped status literal or "done". Nothing is done here;
                        // completion is left to the push, monitor or poller paths.
                        if (progress >= 100 || "\u5df2\u5b8c\u6210".equals(status) || "done".equals(status)) {
                            return;
                        }
                        Log.e(TAG, "\u274c \u8d85\u65f6\u68c0\u67e5: \u8bad\u7ec3\u5361\u5728 " + progress + "%");
                        handleTrainingFailed("\u8bad\u7ec3\u8d85\u65f6: \u8fdb\u5ea6\u5361\u4f4f (" + progress + "%)");
                    } else {
                        Log.e(TAG, "\u274c \u8d85\u65f6\u68c0\u67e5: \u65e0\u8bad\u7ec3\u4efb\u52a1\uff0c\u5224\u5b9a\u4e3a\u5931\u8d25");
                        handleTrainingFailed("\u8bad\u7ec3\u8d85\u65f6: \u670d\u52a1\u5668\u65e0\u54cd\u5e94");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "\u8d85\u65f6\u68c0\u67e5\u5931\u8d25", e);
                    handleTrainingFailed("\u8bad\u7ec3\u8d85\u65f6: \u68c0\u67e5\u72b6\u6001\u5f02\u5e38");
                }
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "\u8d85\u65f6\u68c0\u67e5\u8bf7\u6c42\u5931\u8d25: " + error);
                handleTrainingFailed("\u8bad\u7ec3\u8d85\u65f6: " + error);
            }
        });
    }

    // ==================== 训练进度监控 ====================
    private void startProgressMonitor() {
        // Starts a 30-second check loop on mStatusRefreshHandler that detects server-side failure,
        // completion or stalled progress while a task runs. It returns at once if a loop is
        // already active.
        if (mIsProgressMonitorRunning) return;
        mIsProgressMonitorRunning = true;
        mLastProgress = -1;
        mStuckCount = 0;

        mProgressCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // Training has ended by another path, so the chain stops without rescheduling.
                if (!mIsTrainingInProgress) {
                    mIsProgressMonitorRunning = false;
                    return;
                }

                // While the socket is down, this tick asks the server through the disconnect check
                // instead of the regular probe, then keeps the 30-second cadence.
                if (mWebSocketManager != null && !mWebSocketManager.isConnected()) {
                    Log.w(TAG, "\u26a0\ufe0f WebSocket \u5df2\u65ad\u5f00\uff0c\u68c0\u67e5\u8bad\u7ec3\u72b6\u6001");
                    checkTrainingStatusAfterDisconnect();
                    mStatusRefreshHandler.postDelayed(mProgressCheckRunnable, 30000);
                    return;
                }

                ApiClient.get("/api/queue_status?device_id=" + mDeviceId, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject resp = new JSONObject(response);
                            JSONObject training = resp.optJSONObject("current_training");
                            // With no current training on the server, the task details are
                            // requested. A finished task then gets its result cached, but the
                            // training flags are not changed on this branch.
                            if (training == null || training.length() <= 0) {
                                if (mIsTrainingInProgress && mCurrentTrainingTaskId != null) {
                                    Log.w(TAG, "\u26a0\ufe0f \u670d\u52a1\u5668\u65e0\u8bad\u7ec3\u4efb\u52a1\uff0c\u68c0\u67e5\u4efb\u52a1\u8be6\u60c5");
                                    fetchAndCacheTaskDetails(mCurrentTrainingTaskId);
                                }
                                return;
                            }

                            int progress = training.optInt("progress", 0);
                            String status = training.optString("status", "");

                            // A status containing "fail" or the escaped substring, or any negative
                            // progress, counts as failure.
                            if (status.contains("fail") || status.contains("\u4e2d\u65ad") || progress < 0) {
                                Log.e(TAG, "\u274c \u68c0\u6d4b\u5230\u8bad\u7ec3\u5931\u8d25: " + status);
                                handleTrainingFailed("\u8bad\u7ec3\u5931\u8d25: " + status);
                                return;
                            }

                            // On completion the details are fetched and onTrainingComplete runs.
                            // That calls stopProgressMonitor, which removes the tick already
                            // scheduled below.
                            if (progress >= 100 || "\u5df2\u5b8c\u6210".equals(status) || "done".equals(status)) {
                                Log.d(TAG, "\u2705 \u8bad\u7ec3\u5df2\u5b8c\u6210");
                                if (mIsTrainingInProgress && mCurrentTrainingTaskId != null) {
                                    fetchAndCacheTaskDetails(mCurrentTrainingTaskId);
                                    onTrainingComplete(mCurrentTrainingTaskId);
                                }
                                return;
                            }

                            // Only readings strictly between 0 and 100 can stall, so a queued task
                            // sitting at 0 never trips this. For example, readings 40, 40, 40, 40,
                            // 40, 40, 40 set mLastProgress on the first and raise the count to 6
                            // on the seventh, 180 s later, which fails the task.
                            if (mLastProgress == progress && progress > 0 && progress < 100) {
                                mStuckCount++;
                                Log.w(TAG, "\u23f3 \u8fdb\u5ea6\u5361\u4f4f " + mStuckCount + "/" + MAX_STUCK_COUNT);
                                if (mStuckCount >= MAX_STUCK_COUNT) {
                                    Log.e(TAG, "\u274c \u8fdb\u5ea6\u5361\u4f4f\u8d85\u8fc7 180 \u79d2");
                                    handleTrainingFailed("\u8bad\u7ec3\u5361\u4f4f: \u8fdb\u5ea6\u505c\u6ede\u5728 " + progress + "%");
                                }
                            } else {
                                mLastProgress = progress;
                                mStuckCount = 0;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "\u8fdb\u5ea6\u68c0\u67e5\u5f02\u5e38", e);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        Log.e(TAG, "\u8fdb\u5ea6\u68c0\u67e5\u8bf7\u6c42\u5931\u8d25: " + error);
                    }
                });

                // The next tick is scheduled as soon as the request is sent, not when its response
                // arrives. This check therefore sees the state from before this tick's response; a
                // failure or completion found in the response removes that pending tick via
                // stopProgressMonitor.
                if (mIsTrainingInProgress) {
                    mStatusRefreshHandler.postDelayed(mProgressCheckRunnable, 30000);
                } else {
                    mIsProgressMonitorRunning = false;
                }
            }
        };
        // The first check happens 30 s after the loop starts, not immediately.
        mStatusRefreshHandler.postDelayed(mProgressCheckRunnable, 30000);
    }

    /**
     * Removes both the monitor tick and the HTTP poller, and resets the stall counters so the next
     * start begins with a fresh baseline.
     */
    private void stopProgressMonitor() {
        mIsProgressMonitorRunning = false;
        if (mStatusRefreshHandler != null && mProgressCheckRunnable != null) {
            mStatusRefreshHandler.removeCallbacks(mProgressCheckRunnable);
        }
        if (mStatusRefreshHandler != null && mPollingRunnable != null) {
            mStatusRefreshHandler.removeCallbacks(mPollingRunnable);
        }
        mLastProgress = -1;
        mStuckCount = 0;
    }

    /**
     * Checks the server after the socket drops or errors. It fails the task on a reported failure
     * or a network error, and completes it when the server reports it finished.
     */
    private void checkTrainingStatusAfterDisconnect() {
        ApiClient.get("/api/queue_status?device_id=" + mDeviceId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    JSONObject training = resp.optJSONObject("current_training");
                    if (training == null || training.length() == 0) {
                        Log.e(TAG, "\u274c \u65ad\u5f00\u540e\u68c0\u6d4b: \u65e0\u8bad\u7ec3\u4efb\u52a1");
                        // 没有训练任务时，按当前 taskId 查询任务详情
                        if (mCurrentTrainingTaskId != null) {
                            fetchAndCacheTaskDetails(mCurrentTrainingTaskId);
                        } else {
                            handleTrainingFailed("\u8bad\u7ec3\u4e2d\u65ad: \u670d\u52a1\u5668\u65e0\u4efb\u52a1");
                        }
                        return;
                    }
                    int progress = training.optInt("progress", 0);
                    String status = training.optString("status", "");
                    if (progress < 0 || status.contains("fail") || status.contains("\u4e2d\u65ad")) {
                        Log.e(TAG, "\u274c \u8bad\u7ec3\u5df2\u5931\u8d25: " + status);
                        handleTrainingFailed("\u8bad\u7ec3\u5931\u8d25: " + status);
                    } else if ((progress >= 100 || "\u5df2\u5b8c\u6210".equals(status) || "done".equals(status))
                            && mIsTrainingInProgress && mCurrentTrainingTaskId != null) {
                        fetchAndCacheTaskDetails(mCurrentTrainingTaskId);
                        onTrainingComplete(mCurrentTrainingTaskId);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "\u68c0\u67e5\u72b6\u6001\u5931\u8d25", e);
                }
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "\u670d\u52a1\u5668\u65e0\u54cd\u5e94: " + error);
                // An unreachable server counts as a failed task here, unlike the monitor's own
                // request failure, which only logs.
                handleTrainingFailed("\u670d\u52a1\u5668\u65e0\u54cd\u5e94\uff0c\u8bad\u7ec3\u53ef\u80fd\u5df2\u4e2d\u65ad");
            }
        });
    }



    /**
     * The single failure path, run on the UI thread. It clears the running state, stops the
     * timeout, monitor and overlay refresh, and clears the cache, so an earlier finished result is
     * no longer offered. It then records the reason and notifies the host.
     */
    private void handleTrainingFailed(String reason) {
        if (mActivity == null) return;
        mActivity.runOnUiThread(() -> {
            Log.e(TAG, "\u274c \u8bad\u7ec3\u5931\u8d25: " + reason);
            mIsTrainingInProgress = false;
            mCurrentTrainingTaskId = null;
            mIsTrainingFailed = true;
            mTrainingFailReason = reason;
            stopTrainTimeout();
            stopProgressMonitor();
            stopStatusAutoRefresh();
            clearCachedTask();
            // The overlay is updated only if it is open. When it is closed, openTrainStatusDialog
            // later shows the stored reason because mIsTrainingFailed stays set.
            if (mTrainStatusView != null && mIsTrainStatusOpen) {
                updateTrainStatusUIForFailed(reason);
            }
            if (mCallback != null) {
                mCallback.onUpdateTrainButtonState(false, false);
                mCallback.onTrainingFailed(reason);
            }
            Toast.makeText(mActivity, "\u274c \u8bad\u7ec3\u5931\u8d25: " + reason, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Shows the failed state in the overlay and disables the download button. It requires
     * mTrainStatusView to be inflated and assumes every looked-up id exists in that layout, since
     * the results are used without null checks.
     */
    private void updateTrainStatusUIForFailed(String reason) {
        if (mTrainStatusView == null) return;
        TextView tvStatus = mTrainStatusView.findViewById(R.id.tv_train_status);
        TextView tvLog = mTrainStatusView.findViewById(R.id.tv_train_log);
        Button btnDownload = mTrainStatusView.findViewById(R.id.btn_download_and_replace);
        TextView tvDownloadStatus = mTrainStatusView.findViewById(R.id.tv_download_status);
        ProgressBar pbProgress = mTrainStatusView.findViewById(R.id.pb_train_progress);
        TextView tvPercent = mTrainStatusView.findViewById(R.id.tv_progress_percent);
        tvStatus.setText("\u274c \u8bad\u7ec3\u5931\u8d25");
        tvStatus.setTextColor(Color.parseColor("#FF5722"));
        pbProgress.setProgress(0);
        tvPercent.setText("0%");
        tvLog.setText("\u5931\u8d25\u539f\u56e0: " + reason);
        btnDownload.setEnabled(false);
        btnDownload.setText("\u274c \u8bad\u7ec3\u5931\u8d25");
        btnDownload.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#666666")));
        tvDownloadStatus.setText("\u26a0\ufe0f \u8bad\u7ec3\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u63d0\u4ea4");
        tvDownloadStatus.setTextColor(Color.parseColor("#FF5722"));
    }

    // ==================== WebSocket 管理 ====================
    private void initWebSocket() {
        // Does nothing when a manager already exists. If the constructor throws, all three socket
        // fields are reset, so the HTTP polling and refresh paths treat the socket as unavailable.
        if (mWebSocketManager != null) return;
        try {
            mWebSocketManager = new WebSocketManager(this, ApiClient.getBaseUrl());
            mWebSocketConnecting = true;
            Log.d(TAG, "\ud83d\udd0c WebSocket \u521d\u59cb\u5316\u5b8c\u6210\uff0c\u6b63\u5728\u8fde\u63a5...");
        } catch (Exception e) {
            Log.e(TAG, "\u274c  \u521d\u59cb\u5316\u5931\u8d25: " + e.getMessage());
            mWebSocketManager = null;
            mWebSocketReady = false;
            mWebSocketConnecting = false;
        }
    }

    /**
     * The old manager is disconnected and nulled first, because initWebSocket returns early while
     * a manager exists.
     */
    public void reconnectWebSocket() {
        if (mWebSocketManager != null) {
            mWebSocketManager.disconnect();
            mWebSocketManager = null;
        }
        mWebSocketReady = false;
        mWebSocketConnecting = false;
        initWebSocket();
    }

    /**
     * Binding needs a connected manager and a device id. It is attempted both on connect and after
     * auth success, and a call in any other state is skipped silently.
     */
    private void bindDeviceToWebSocket() {
        if (mWebSocketManager != null && mWebSocketManager.isConnected() && mDeviceId != null) {
            mWebSocketManager.bindDevice(mDeviceId);
            Log.d(TAG, "\ud83d\udce4 \u7ed1\u5b9a\u8bbe\u5907\u5230 WebSocket: " + mDeviceId);
        }
    }

    /**
     * After a reconnect during training, the server is queried again, since pushes may have been
     * missed while the socket was down.
     */
    @Override
    public void onConnect() {
        mWebSocketReady = true;
        mWebSocketConnecting = false;
        Log.d(TAG, "\u2705  \u5df2\u8fde\u63a5");
        bindDeviceToWebSocket();
        if (mIsTrainingInProgress) checkTrainingStatus();
    }

    /**
     * The check is posted through the UI thread with a 2 s delay, and the in-progress flag is
     * tested again when it fires. A completion or failure in that window therefore suppresses the
     * check.
     */
    @Override
    public void onDisconnect() {
        mWebSocketReady = false;
        Log.w(TAG, "\u26a0\ufe0f  \u5df2\u65ad\u5f00");
        if (mIsTrainingInProgress && mActivity != null) {
            mActivity.runOnUiThread(() -> {
                mStatusRefreshHandler.postDelayed(() -> {
                    if (mIsTrainingInProgress) checkTrainingStatusAfterDisconnect();
                }, 2000);
            });
        }
    }

    /**
     * Unlike onDisconnect, an error triggers the server check immediately.
     */
    @Override
    public void onError(String error) {
        mWebSocketReady = false;
        mWebSocketConnecting = false;
        Log.e(TAG, "\u274c  \u9519\u8bef: " + error);
        if (mIsTrainingInProgress && mActivity != null) {
            mActivity.runOnUiThread(() -> checkTrainingStatusAfterDisconnect());
        }
    }

    @Override
    public void onAuthSuccess() {
        mWebSocketReady = true;
        Log.d(TAG, "\u2705  \u8ba4\u8bc1\u6210\u529f");
        bindDeviceToWebSocket();
    }

    /**
     * Only the ready flag changes. The HTTP fallbacks then treat the socket as unavailable.
     */
    @Override
    public void onAuthFailed(String msg) {
        mWebSocketReady = false;
        Log.e(TAG, "\u274c  \u8ba4\u8bc1\u5931\u8d25: " + msg);
    }

    /**
     * Task update pushes are parsed and logged only. Progress and completion are driven by
     * onTrainProgress.
     */
    @Override
    public void onTaskUpdate(JSONObject data) {
        try {
            String taskId = data.optString("task_id", "");
            String status = data.optString("status", "");
            Log.d(TAG, "\ud83d\udccb \u4efb\u52a1\u66f4\u65b0: taskId=" + taskId + ", status=" + status);
        } catch (Exception e) {
            Log.e(TAG, "\u89e3\u6790\u4efb\u52a1\u66f4\u65b0\u5931\u8d25", e);
        }
    }

    /**
     * Handles a progress push. It re-arms the timeout, updates the overlay and host, and finishes
     * the task on progress 100 or above or fails it on a negative value. Missing fields default to
     * 0, "0%" and "".
     */
    @Override
    public void onTrainProgress(JSONObject data) {
        try {
            String deviceId = data.optString("device_id", "");
            String taskId = data.optString("task_id", "");
            int progress = data.optInt("progress_num", 0);
            String progressStr = data.optString("progress_str", "0%");
            String log = data.optString("log", "");

            Log.d(TAG, "\ud83d\udcca \u8fdb\u5ea6\u63a8\u9001: device=" + deviceId + ", task=" + taskId + ", progress=" + progress + "%");

            // Pushes for other devices are dropped after logging. The task id is not compared, so
            // any push for this device counts.
            if (!deviceId.equals(mDeviceId)) return;

            if (mIsWaitingForFirstProgress) {
                mIsWaitingForFirstProgress = false;
            }
            if (mIsTrainingInProgress && mTimeoutRunnable != null) { // progress re-arms the timeout
                mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
                mTimeoutHandler.postDelayed(mTimeoutRunnable, TRAIN_TIMEOUT);
            }

            // The display is updated before the outcome checks below, so the final pushed value
            // such as 100% appears before the completion UI replaces it.
            if (mActivity != null) {
                mActivity.runOnUiThread(() -> {
                    if (mTrainStatusView != null && mIsTrainStatusOpen) {
                        updateProgressUI(progress, progressStr, log);
                    }
                    if (mCallback != null) {
                        mCallback.onProgressUpdate(progress, log);
                    }
                });
            }

            // A negative progress_num is the server's failure signal on this channel.
            if (progress < 0) {
                handleTrainingFailed("\u8bad\u7ec3\u5931\u8d25: \u8fdb\u5ea6\u4e3a\u8d1f\u6570");
                return;
            }

            // Completion is handled inline here instead of through onTrainingComplete: the flags
            // are cleared directly rather than in a posted block, and only the callbacks are
            // posted. If nothing is cached yet, showCachedTaskCompleteUI draws the empty panel
            // until fetchAndCacheTaskDetails returns and redraws it.
            if (progress >= 100) {
                mIsTrainingInProgress = false;
                mCurrentTrainingTaskId = null;
                mIsTrainingFailed = false;
                stopStatusAutoRefresh();
                stopTrainTimeout();
                stopProgressMonitor();
                fetchAndCacheTaskDetails(taskId);
                if (mCallback != null) {
                    mActivity.runOnUiThread(() -> {
                        mCallback.onTrainingComplete(taskId);
                        mCallback.onUpdateTrainButtonState(false, false);
                        if (mIsTrainStatusOpen) showCachedTaskCompleteUI();
                    });
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "\u89e3\u6790\u8bad\u7ec3\u8fdb\u5ea6\u5931\u8d25", e);
        }
    }

    // ==================== Getter 方法 ====================
    public boolean isTrainingInProgress() { return mIsTrainingInProgress; }
    public boolean isTrainingFailed() { return mIsTrainingFailed; }
    public String getTrainingFailReason() { return mTrainingFailReason; }
    public String getCurrentTrainingTaskId() { return mCurrentTrainingTaskId; }
    public void setCurrentCategory(String category) { this.mCurrentCategory = category; }
    public boolean isWebSocketReady() { return mWebSocketReady; }

    // ============================================================
    // 检查是否有 YOLO 照片
    // ============================================================
    private boolean hasYoloPhotos(List<PhotoItem> photos) {
        // Returns true at the first item whose imageType is exactly "yolo_new"; an empty list
        // gives false.
        for (PhotoItem photo : photos) {
            if ("yolo_new".equals(photo.imageType)) {
                return true;
            }
        }
        return false;
    }

    // ============================================================
    // 提交训练任务（支持排除项）
    // ============================================================
    public void submitTrainTask(List<PhotoItem> photos, String taskName, String taskType,
                                String oldModel, boolean reuseOldDataset,
                                String epochs, String lr, String augNum, String augMaxObj) {
        // First half of submission: it splits the photos into positives and exclusions, encodes
        // them as base64, adds the category whitelist and posts to /upload_crops. createTrainTask
        // runs only after the server answers code 0. Returns early on a detached manager, an empty
        // list, or when no item has a usable crop.
        if (mActivity == null) return;

        try {
            if (photos == null || photos.isEmpty()) {
                Toast.makeText(mActivity, "\u274c \u6ca1\u6709\u56fe\u7247\u53ef\u4e0a\u4f20", Toast.LENGTH_SHORT).show();
                return;
            }

            // The failure state is reset before anything is sent, so an earlier failure stops
            // showing once a new attempt starts.
            mIsTrainingFailed = false;
            mTrainingFailReason = null;

            // 分离正样本和排除项
            List<PhotoItem> positivePhotos = new ArrayList<>();
            List<PhotoItem> excludePhotos = new ArrayList<>();

            // An item is an exclusion when the helper classes its label that way or its imageType
            // is "exclude". Both tests sit inside the helper null check, so without a helper every
            // item goes to the positive list.
            for (PhotoItem photo : photos) {
                boolean isExclude = false;
                if (mClipHelper != null) {
                    isExclude = mClipHelper.isExclude(photo.label);
                    if (!isExclude && "exclude".equals(photo.imageType)) {
                        isExclude = true;
                    }
                }

                if (isExclude) {
                    excludePhotos.add(photo);
                    Log.d(TAG, "\ud83d\udccc \u6392\u9664\u9879\u56fe\u7247: " + photo.label);
                } else {
                    positivePhotos.add(photo);
                    Log.d(TAG, "\u2705 \u6b63\u6837\u672c\u56fe\u7247: " + photo.label);
                }
            }

            // 检查是否有 YOLO 照片
            hasYoloPhotos(positivePhotos);

            // 任务类型固定为 CLIP_ONLY
            String finalTaskType = "clip_only";
            Log.d(TAG, "\ud83d\udccb \u4f7f\u7528 " + finalTaskType + " \u6a21\u5f0f (\u6b63\u6837\u672c: " + positivePhotos.size() + ", \u6392\u9664\u9879: " + excludePhotos.size() + ")");

            // The previous cached result is dropped as soon as a new upload starts, so the overlay
            // stops offering it.
            clearCachedTask();
            Toast.makeText(mActivity, "\u23f3 \u4e0a\u4f20\u56fe\u7247\u5230\u4e91\u7aef...", Toast.LENGTH_SHORT).show();

            JsonObject uploadJson = new JsonObject();
            uploadJson.addProperty("device_id", mDeviceId);

            JsonArray imagesArray = new JsonArray();

            // 添加正样本图片
            for (PhotoItem photo : positivePhotos) {
                // Items with no crop or a recycled crop are skipped silently. They still count in
                // the logged sizes and are still marked trained later.
                if (photo.croppedBitmap == null || photo.croppedBitmap.isRecycled()) continue;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Positives are sent as PNG. PNG is lossless, so the quality value of 100 has no
                // effect.
                photo.croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] imageBytes = baos.toByteArray();
                String base64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
                JsonObject imgObj = new JsonObject();
                imgObj.addProperty("base64", base64);
                imgObj.addProperty("label", photo.label != null ? photo.label : "food");
                imgObj.addProperty("image_type", photo.imageType != null ? photo.imageType : "clip_only");
                // is_negative is worked out again here. This matters when the helper is null:
                // items with imageType "exclude" then arrive through this loop but are still
                // flagged negative.
                boolean isExclude = "exclude".equals(photo.imageType) || (mClipHelper != null && mClipHelper.isExclude(photo.label));
                imgObj.addProperty("is_negative", isExclude);
                imagesArray.add(imgObj);
            }

            // 添加排除项图片
            for (PhotoItem photo : excludePhotos) {
                if (photo.croppedBitmap == null || photo.croppedBitmap.isRecycled()) continue;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Exclusions are sent as JPEG at quality 85 and are always typed "clip_only" and
                // negative, whatever their own imageType.
                photo.croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                byte[] imageBytes = baos.toByteArray();
                String base64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
                JsonObject imgObj = new JsonObject();
                imgObj.addProperty("base64", base64);
                imgObj.addProperty("label", photo.label != null ? photo.label : "food");
                imgObj.addProperty("image_type", "clip_only");
                imgObj.addProperty("is_negative", true);
                imagesArray.add(imgObj);
            }

            // Every item was skipped for a missing or recycled crop, so nothing is uploaded.
            if (imagesArray.size() == 0) {
                Toast.makeText(mActivity, "\u274c \u6ca1\u6709\u6709\u6548\u56fe\u7247\u53ef\u4e0a\u4f20", Toast.LENGTH_SHORT).show();
                return;
            }

            uploadJson.add("images", imagesArray);
            Log.d(TAG, "\ud83d\udce4 \u4e0a\u4f20 " + imagesArray.size() + " \u5f20\u56fe\u7247 (\u6b63\u6837\u672c: " + positivePhotos.size() + ", \u6392\u9664\u9879: " + excludePhotos.size() + ")");

            // 构造全量类别白名单
            try {
                // Adds every known label with its negative flag, plus the label list. Empty labels
                // are left out, and any exception here is only logged, so the upload proceeds
                // without these two fields.
                if (mClipHelper != null) {
                    Map<String, Boolean> allCats = mClipHelper.getAllCategories();
                    if (allCats != null && !allCats.isEmpty()) {
                        JsonObject categoriesJson = new JsonObject();
                        JsonArray validCats = new JsonArray();
                        for (Map.Entry<String, Boolean> e : allCats.entrySet()) {
                            String label = e.getKey();
                            if (label != null && !label.isEmpty()) {
                                JsonObject catObj = new JsonObject();
                                catObj.addProperty("is_negative", mClipHelper.isExclude(label));
                                categoriesJson.add(label, catObj);
                                validCats.add(label);
                            }
                        }
                        uploadJson.add("categories", categoriesJson);
                        uploadJson.add("valid_categories", validCats);
                        Log.d(TAG, "\ud83d\udccb \u5168\u91cf\u7c7b\u522b\u767d\u540d\u5355: " + categoriesJson.toString());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "\u6784\u9020\u7c7b\u522b\u767d\u540d\u5355\u5931\u8d25", e);
            }

            // The original photos list, not the filtered lists, is passed on to createTrainTask.
            // This affects the local fallback there and which items are marked as trained.
            ApiClient.postJson("/upload_crops", uploadJson, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "\ud83d\udce5 \u6536\u5230 /upload_crops \u6210\u529f\u54cd\u5e94");

                    if (mActivity == null) {
                        Log.e(TAG, "\u274c \u4e2d\u65ad\uff1amActivity \u4e3a null (\u9875\u9762\u53ef\u80fd\u5df2\u9500\u6bc1)");
                        return;
                    }
                    mActivity.runOnUiThread(() -> {
                        try {
                            Log.d(TAG, "\ud83d\udd04 \u5f00\u59cb\u89e3\u6790\u4e0a\u4f20\u54cd\u5e94 JSON...");
                            JsonObject resp = new Gson().fromJson(response, JsonObject.class);

                            // 响应必须包含 code 字段
                            if (!resp.has("code")) {
                                throw new Exception("\u54cd\u5e94\u4e2d\u7f3a\u5c11 'code' \u5b57\u6bb5");
                            }

                            int code = resp.get("code").getAsInt();
                            Log.d(TAG, "\ud83d\udcca \u89e3\u6790\u5230\u7684 code: " + code);

                            if (code == 0) {
                                // Both fields default when absent. An empty uploaded_files makes
                                // createTrainTask build its image entries from the local items
                                // instead.
                                String fileUrl = resp.has("file_url") ? resp.get("file_url").getAsString() : "";
                                JsonArray uploadedFiles = resp.has("uploaded_files") ? resp.getAsJsonArray("uploaded_files") : new JsonArray();

                                Log.d(TAG, "\u2705 \u56fe\u7247\u4e0a\u4f20\u6210\u529f\uff0cfile_url: " + fileUrl);
                                Log.d(TAG, "\u2705 \u4e0a\u4f20\u6587\u4ef6\u6570: " + uploadedFiles.size());

                                Log.d(TAG, "\ud83d\ude80 \u51c6\u5907\u8c03\u7528 createTrainTask...");

                                // 调用前检查 mClipHelper 是否可用
                                if (mClipHelper == null) {
                                    Log.e(TAG, "\u274c \u81f4\u547d\u9519\u8bef\uff1amClipHelper \u4e3a null\uff0c\u65e0\u6cd5\u83b7\u53d6\u7c7b\u522b\u767d\u540d\u5355\uff01");
                                    Toast.makeText(mActivity, "\u274c \u5185\u90e8\u9519\u8bef\uff1a\u89c6\u89c9\u6a21\u578b\u672a\u521d\u59cb\u5316", Toast.LENGTH_LONG).show();
                                    return;
                                }

                                createTrainTask(photos, taskName, finalTaskType, oldModel, reuseOldDataset,
                                        epochs, lr, augNum, augMaxObj, uploadedFiles, fileUrl);
                            } else {
                                String msg = resp.has("msg") ? resp.get("msg").getAsString() : "\u4e0a\u4f20\u5931\u8d25";
                                Log.e(TAG, "\u274c \u4e0a\u4f20\u4e1a\u52a1\u5931\u8d25: " + msg);
                                Toast.makeText(mActivity, "\u274c " + msg, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // 打印完整堆栈
                            Log.e(TAG, "\u274c \u89e3\u6790\u4e0a\u4f20\u54cd\u5e94\u5931\u8d25\uff0c\u5f02\u5e38\u8be6\u60c5: ", e);
                            Toast.makeText(mActivity, "\u89e3\u6790\u4e0a\u4f20\u54cd\u5e94\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onFailure(String error) {
                    Log.e(TAG, "\u274c /upload_crops \u7f51\u7edc\u8bf7\u6c42\u5931\u8d25: " + error);
                    if (mActivity == null) return;
                    mActivity.runOnUiThread(() -> Toast.makeText(mActivity, "\u274c \u4e0a\u4f20\u5931\u8d25: " + error, Toast.LENGTH_LONG).show());
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "\u63d0\u4ea4\u8bad\u7ec3\u4efb\u52a1\u5931\u8d25", e);
            if (mActivity != null) {
                Toast.makeText(mActivity, "\u63d0\u4ea4\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Counts items whose imageType is exactly "yolo_new"; an empty list gives 0.
     */
    private int countYoloPhotos(List<PhotoItem> photos) {
        int count = 0;
        for (PhotoItem photo : photos) {
            if ("yolo_new".equals(photo.imageType)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Records the path as trained in a separate "trained_images" preference file, keyed by path.
     * Repeating a path just overwrites true, and any exception is only logged.
     */
    private void markImageAsTrained(String imagePath) {
        if (imagePath == null) return;
        if (mActivity != null) {
            try {
                SharedPreferences prefs = mActivity.getSharedPreferences("trained_images", Context.MODE_PRIVATE);
                prefs.edit().putBoolean(imagePath, true).apply();
                Log.d(TAG, "\ud83d\udccc \u6807\u8bb0\u5df2\u8bad\u7ec3: " + imagePath);
            } catch (Exception e) {
                Log.e(TAG, "\u6807\u8bb0\u5df2\u8bad\u7ec3\u5931\u8d25", e);
            }
        }
    }

    // ============================================================
    // 创建训练任务（CLIP模式发送一个请求，包含所有图片和子类别）
    // ============================================================
    private void createTrainTask(List<PhotoItem> photos, String taskName, String taskType,
                                 String oldModel, boolean reuseOldDataset,
                                 String epochs, String lr, String augNum, String augMaxObj,
                                 JsonArray uploadedFiles, String fileUrl) {
        // Second half of submission: it builds the task JSON from the upload result and posts it
        // to /submit_train_task. On code 0 it marks the photos, sets the running state and starts
        // the timeout, the monitor and, when the socket is not ready, the poller.
        if (mActivity == null) return;

        try {
            JsonObject taskJson = new JsonObject();
            taskJson.addProperty("device_id", mDeviceId);
            taskJson.addProperty("task_type", taskType);
            taskJson.addProperty("task_name", taskName);
            taskJson.addProperty("bg_name", mDeviceId);
            taskJson.addProperty("old_model", oldModel);
            taskJson.addProperty("local_zip", "");
            taskJson.addProperty("reuse_old_dataset", reuseOldDataset);
            taskJson.addProperty("image_zip_url", fileUrl);

            JsonArray uploadedImages = new JsonArray();
            Set<String> currentLabels = new HashSet<>();

            // The server's uploaded_files list is preferred. Missing fields take defaults: label
            // "food", empty key, url and filename, type "clip_only", and not negative.
            if (uploadedFiles != null && uploadedFiles.size() > 0) {
                for (int i = 0; i < uploadedFiles.size(); i++) {
                    JsonObject imgObj = uploadedFiles.get(i).getAsJsonObject();
                    JsonObject newImg = new JsonObject();
                    String label = imgObj.has("label") ? imgObj.get("label").getAsString() : "food";
                    currentLabels.add(label);
                    newImg.addProperty("label", label);
                    newImg.addProperty("key", imgObj.has("key") ? imgObj.get("key").getAsString() : "");
                    newImg.addProperty("url", imgObj.has("url") ? imgObj.get("url").getAsString() : "");
                    newImg.addProperty("filename", imgObj.has("filename") ? imgObj.get("filename").getAsString() : "");
                    newImg.addProperty("image_type", imgObj.has("image_type") ? imgObj.get("image_type").getAsString() : "clip_only");
                    newImg.addProperty("is_negative", imgObj.has("is_negative") && imgObj.get("is_negative").getAsBoolean());
                    uploadedImages.add(newImg);
                }
            } else {
                // Local fallback: each item's fileUrl becomes its key. Here only the helper
                // decides is_negative; the imageType "exclude" test used during upload is not
                // applied.
                for (PhotoItem photo : photos) {
                    JsonObject imgObj = new JsonObject();
                    String label = photo.label != null ? photo.label : "food";
                    currentLabels.add(label);
                    imgObj.addProperty("label", label);
                    imgObj.addProperty("key", photo.fileUrl != null ? photo.fileUrl : "");
                    imgObj.addProperty("image_type", photo.imageType != null ? photo.imageType : "clip_only");
                    boolean isExclude = mClipHelper != null && mClipHelper.isExclude(photo.label);
                    imgObj.addProperty("is_negative", isExclude);
                    uploadedImages.add(imgObj);
                }
            }

            taskJson.add("uploaded_images", uploadedImages);
            taskJson.addProperty("image_count", uploadedImages.size());

            // categories holds only the labels in this submission, while valid_categories below
            // lists every label the helper knows. For example, photos labelled "a" and "b" with
            // five known labels give two category entries and five valid labels.
            JsonObject categoriesJson = new JsonObject();
            for (String label : currentLabels) {
                if (label == null || label.isEmpty()) continue;
                boolean isExclude = false;
                if (mClipHelper != null) {
                    isExclude = mClipHelper.isExclude(label);
                }
                JsonObject catObj = new JsonObject();
                catObj.addProperty("is_negative", isExclude);
                categoriesJson.add(label, catObj);
            }
            Log.d(TAG, "\ud83d\udccb \u63d0\u4ea4\u7c7b\u522b (\u4ec5\u672c\u6b21): " + categoriesJson.toString());
            taskJson.add("categories", categoriesJson);

            // Requires a non-null helper, which submitTrainTask checks before calling. A null map
            // throws into the outer catch, which shows a toast, so no task is created.
            Map<String, Boolean> allCurrentCategories = mClipHelper.getAllCategories();
            JsonArray validCategoriesArray = new JsonArray();
            for (String label : allCurrentCategories.keySet()) {
                validCategoriesArray.add(label);
            }
            taskJson.add("valid_categories", validCategoriesArray);
            Log.d(TAG, "\ud83d\udccb \u63d0\u4ea4\u5f53\u524d\u6709\u6548\u7c7b\u522b\u767d\u540d\u5355: " + validCategoriesArray.toString());


            // If any one of the four values fails to parse, all four are reset to 50, 0.001, 50
            // and 5. For example, epochs "80" with lr "abc" first writes 80, then the catch
            // overwrites it with 50.
            if ("yolo_clip".equals(taskType)) {
                try {
                    taskJson.addProperty("epochs", Integer.parseInt(epochs));
                    taskJson.addProperty("lr", Float.parseFloat(lr));
                    taskJson.addProperty("aug_num", Integer.parseInt(augNum));
                    taskJson.addProperty("aug_max_obj", Integer.parseInt(augMaxObj));
                } catch (NumberFormatException e) {
                    taskJson.addProperty("epochs", 50);
                    taskJson.addProperty("lr", 0.001f);
                    taskJson.addProperty("aug_num", 50);
                    taskJson.addProperty("aug_max_obj", 5);
                }
            }

            // clip_params holds the same categories object that was added above, so both places
            // serialize identical content.
            JsonObject clipParams = new JsonObject();
            clipParams.add("categories", categoriesJson);
            taskJson.add("clip_params", clipParams);

            Log.d(TAG, "\ud83d\udce4 \u63d0\u4ea4\u4efb\u52a1 JSON: " + taskJson.toString());
            Toast.makeText(mActivity, "\u23f3 \u521b\u5efa\u8bad\u7ec3\u4efb\u52a1...", Toast.LENGTH_SHORT).show();

            ApiClient.postJson("/submit_train_task", taskJson, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    if (mActivity == null) return;
                    mActivity.runOnUiThread(() -> {
                        try {
                            JsonObject resp = new Gson().fromJson(response, JsonObject.class);
                            if (resp.get("code").getAsInt() == 0) {
                                String taskId = resp.get("task_id").getAsString();
                                Log.d(TAG, "\u2705 \u8bad\u7ec3\u4efb\u52a1\u521b\u5efa\u6210\u529f: " + taskId);

                                // Every item passed in is marked trained with the new id,
                                // including exclusions and items skipped for a missing crop. Only
                                // items with a savedPath are also recorded in preferences.
                                for (PhotoItem photo : photos) {
                                    photo.status = STATUS_TRAINING_DONE;
                                    photo.taskId = taskId;
                                    if (photo.savedPath != null) {
                                        markImageAsTrained(photo.savedPath);
                                    }
                                }

                                // The running state must be set before startTrainTimeout and
                                // startProgressMonitor, because both loops check
                                // mIsTrainingInProgress when they fire.
                                mIsTrainingInProgress = true;
                                mIsTrainingFailed = false;
                                mCurrentTrainingTaskId = taskId;

                                if (mCallback != null) {
                                    mCallback.onRefreshPhotoPreview();
                                    mCallback.onRefreshList();
                                    mCallback.onUpdateTrainButtonState(true, false);
                                }
                                startTrainTimeout();
                                startProgressMonitor();

                                Toast.makeText(mActivity, "\u2705 \u8bad\u7ec3\u4efb\u52a1\u5df2\u63d0\u4ea4: " + taskName + "\n\u56fe\u7247\u5df2\u4e0a\u4f20 " + photos.size() + " \u5f20", Toast.LENGTH_LONG).show();
                                if (mCallback != null) {
                                    mCallback.onTrainingSubmitted(taskId);
                                }

                                // The choice between push and poll is made once, here. Later
                                // socket drops are covered by the monitor's disconnect branch
                                // rather than by starting the poller.
                                if (mWebSocketReady) {
                                    Log.d(TAG, "\ud83d\udce1 \u4f7f\u7528 WebSocket \u63a5\u6536\u8bad\u7ec3\u8fdb\u5ea6");
                                } else {
                                    Log.d(TAG, "\ud83d\udce1 WebSocket \u672a\u5c31\u7eea\uff0c\u4f7f\u7528 HTTP \u8f6e\u8be2");
                                    startPollingTrainingStatus(taskId);
                                }
                            } else {
                                String msg = resp.has("msg") ? resp.get("msg").getAsString() : "\u521b\u5efa\u5931\u8d25";
                                Toast.makeText(mActivity, "\u274c " + msg, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "\u89e3\u6790\u54cd\u5e94\u5931\u8d25", e);
                            Toast.makeText(mActivity, "\u89e3\u6790\u54cd\u5e94\u5931\u8d25", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                @Override
                public void onFailure(String error) {
                    if (mActivity == null) return;
                    mActivity.runOnUiThread(() -> Toast.makeText(mActivity, "\u274c \u521b\u5efa\u8bad\u7ec3\u4efb\u52a1\u5931\u8d25: " + error, Toast.LENGTH_LONG).show());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "\u521b\u5efa\u8bad\u7ec3\u4efb\u52a1\u5931\u8d25", e);
            if (mActivity != null) {
                Toast.makeText(mActivity, "\u521b\u5efa\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Polls the queue status for taskId every 5 s after a first 3 s delay, until the task is found
     * failed or done. Any earlier poller is removed first, so only one chain is active.
     */
    private void startPollingTrainingStatus(String taskId) {
        mStatusRefreshHandler.removeCallbacks(mPollingRunnable);
        mPollingRunnable = new Runnable() {
            // The counter lives in this Runnable instance, so each call to
            // startPollingTrainingStatus starts again from 0.
            int pollCount = 0;
            @Override
            public void run() {
                pollCount++;
                ApiClient.get("/api/queue_status?device_id=" + mDeviceId, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject resp = new JSONObject(response);
                            JSONObject training = resp.optJSONObject("current_training");
                            JSONArray queue = resp.optJSONArray("queue");
                            boolean isDone = false;
                            boolean isFailed = false;

                            if (training != null && training.length() > 0) {
                                String currentTaskId = training.optString("task_id", "");
                                int progress = training.optInt("progress", 0);
                                String status = training.optString("status", "");
                                Log.d(TAG, "\ud83d\udcca \u8bad\u7ec3\u72b6\u6001: taskId=" + currentTaskId + ", progress=" + progress + ", status=" + status);
                                // This poller treats status "failed", the escaped literal, or
                                // negative progress as failure. It is narrower than the monitor's
                                // "contains fail" test.
                                if ("failed".equals(status) || "\u5df2\u4e2d\u65ad".equals(status) || progress < 0) {
                                    isFailed = true;
                                    Log.w(TAG, "\u274c \u8bad\u7ec3\u5931\u8d25: " + status);
                                }
                                if (progress >= 100 || "\u5df2\u5b8c\u6210".equals(status) || "done".equals(status)) {
                                    isDone = true;
                                }
                            } else {
                                // With no current training, the task counts as done if taskId is
                                // not in the queue. Done leads to fetching its details and
                                // completing, even if the server dropped the task without
                                // finishing it.
                                boolean inQueue = false;
                                if (queue != null) {
                                    for (int i = 0; i < queue.length(); i++) {
                                        JSONObject item = queue.getJSONObject(i);
                                        String qTaskId = item.optString("task_id", "");
                                        if (taskId.equals(qTaskId)) {
                                            inQueue = true;
                                            break;
                                        }
                                    }
                                }
                                if (!inQueue) {
                                    isDone = true;
                                    Log.d(TAG, "\u2705 \u4efb\u52a1\u4e0d\u5728\u961f\u5217\u4e2d\uff0c\u89c6\u4e3a\u5b8c\u6210");
                                }
                            }

                            if (isFailed) {
                                Log.e(TAG, "\u274c \u8bad\u7ec3\u5931\u8d25\uff0c\u4efb\u52a1ID: " + taskId);
                                handleTrainingFailed("\u8bad\u7ec3\u5931\u8d25: \u670d\u52a1\u5668\u8fd4\u56de\u5931\u8d25\u72b6\u6001");
                            } else if (isDone) {
                                Log.d(TAG, "\u2705 \u8bad\u7ec3\u5df2\u5b8c\u6210: " + taskId);
                                fetchAndCacheTaskDetails(taskId);
                                onTrainingComplete(taskId);
                            } else {
                                if (pollCount < 120) {
                                    mStatusRefreshHandler.postDelayed(mPollingRunnable, 5000);
                                } else {
                                    Log.w(TAG, "\u23f0 \u8f6e\u8be2\u6b21\u6570\u8fc7\u591a\uff0c\u7ee7\u7eed\u8f6e\u8be2...");
                                    mStatusRefreshHandler.postDelayed(mPollingRunnable, 5000);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "\u89e3\u6790\u72b6\u6001\u5931\u8d25", e);
                            // pollCount is raised once per run and again on each error, so it
                            // counts runs plus errors. With errors only, run k leaves it at 2k, so
                            // the 11th consecutive error (22 > 20) fails the task.
                            pollCount++;
                            if (pollCount > 20) {
                                handleTrainingFailed("\u8bad\u7ec3\u72b6\u6001\u89e3\u6790\u5f02\u5e38: " + e.getMessage());
                            } else {
                                mStatusRefreshHandler.postDelayed(mPollingRunnable, 5000);
                            }
                        }
                    }
                    @Override
                    public void onFailure(String error) {
                        Log.e(TAG, "\u83b7\u53d6\u8bad\u7ec3\u72b6\u6001\u5931\u8d25: " + error);
                        pollCount++;
                        if (pollCount > 20) {
                            handleTrainingFailed("\u83b7\u53d6\u8bad\u7ec3\u72b6\u6001\u5931\u8d25: " + error);
                        } else {
                            mStatusRefreshHandler.postDelayed(mPollingRunnable, 5000);
                        }
                    }
                });
            }
        };
        // The first poll runs 3 s after it is scheduled; later polls are spaced 5 s apart.
        mStatusRefreshHandler.postDelayed(mPollingRunnable, 3000);
    }

    /**
     * Completion path for the monitor, poller and status checks. On the UI thread it clears the
     * running state, stops all three loops and notifies the host. The completion panel is redrawn
     * only if the overlay is open, and it shows a download only once fetchAndCacheTaskDetails has
     * cached URLs.
     */
    private void onTrainingComplete(String taskId) {
        if (mActivity == null) return;
        mActivity.runOnUiThread(() -> {
            Log.d(TAG, "\u2705 \u8bad\u7ec3\u5b8c\u6210: " + taskId);
            mIsTrainingInProgress = false;
            mCurrentTrainingTaskId = null;
            mIsTrainingFailed = false;
            stopStatusAutoRefresh();
            stopTrainTimeout();
            stopProgressMonitor();
            if (mCallback != null) {
                mCallback.onTrainingComplete(taskId);
                mCallback.onUpdateTrainButtonState(false, false);
            }
            Toast.makeText(mActivity, "\u2705 \u8bad\u7ec3\u5df2\u5b8c\u6210\uff01", Toast.LENGTH_LONG).show();
            // 仅在对话框已打开时更新 UI
            if (mIsTrainStatusOpen) {
                showCachedTaskCompleteUI();
            }
        });
    }

    // ============================================================
    // 检查训练状态
    // ============================================================
    public void checkTrainingStatus() {
        // Brings local state in line with the server. A cached finished result wins with no
        // request at all; otherwise the queue status decides between failed, finished, running,
        // queued or idle.
        Log.d(TAG, "\ud83d\udd0d \u68c0\u67e5\u8bad\u7ec3\u72b6\u6001...");

        // 1. 优先检查本地缓存
        if (mHasCachedTask && mCachedClipBinUrl != null && !mCachedClipBinUrl.isEmpty()) {
            Log.d(TAG, "\ud83d\udce6 \u53d1\u73b0\u7f13\u5b58\u7684\u5df2\u5b8c\u6210\u4efb\u52a1: " + mCachedTaskId);
            if (mCallback != null) {
                mActivity.runOnUiThread(() -> {
                    mCallback.onUpdateTrainButtonState(false, false);
                    // 如果对话框已打开，更新 UI；否则不打开
                    if (mIsTrainStatusOpen) {
                        showCachedTaskCompleteUI();
                    }
                });
            }
            return;
        }

        // 2. 无缓存时，检查服务器状态
        ApiClient.get("/api/queue_status?device_id=" + mDeviceId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    JSONObject training = resp.optJSONObject("current_training");
                    JSONArray queue = resp.optJSONArray("queue");
                    boolean hasTraining = false;
                    boolean hasFailed = false;

                    if (training != null && training.length() > 0) {
                        int progress = training.optInt("progress", 0);
                        String status = training.optString("status", "");

                        Log.d(TAG, "\ud83d\udcca \u670d\u52a1\u5668\u8bad\u7ec3\u72b6\u6001: progress=" + progress + ", status=" + status);

                        // The failure goes through handleTrainingFailed, which also updates the
                        // button, so the code returns before the shared UI step below.
                        if (status.contains("fail") || status.contains("\u4e2d\u65ad") || progress < 0) {
                            hasFailed = true;
                            handleTrainingFailed("\u8bad\u7ec3\u5931\u8d25: " + status);
                            return;
                        }
                        if (progress >= 100 || "\u5df2\u5b8c\u6210".equals(status) || "done".equals(status)) {
                            String taskId = training.optString("task_id", "");
                            // A finished report without a task id is ignored; the method still
                            // returns without touching state or the button.
                            if (!taskId.isEmpty()) {
                                fetchAndCacheTaskDetails(taskId);
                                onTrainingComplete(taskId);
                            }
                            return;
                        }
                        // A task found running here gets the poller when the socket is not ready.
                        // The timeout and progress monitor are not started on this path.
                        if (progress >= 0 && progress < 100) {
                            hasTraining = true;
                            mIsTrainingInProgress = true;
                            mIsTrainingFailed = false;
                            mCurrentTrainingTaskId = training.optString("task_id", "");
                            if (!mWebSocketReady) {
                                startPollingTrainingStatus(mCurrentTrainingTaskId);
                            }
                        }
                    }

                    // Queued tasks are matched by device_id, whereas the poller matches by
                    // task_id. The first matching entry supplies mCurrentTrainingTaskId.
                    if (!hasTraining && queue != null) {
                        for (int i = 0; i < queue.length(); i++) {
                            JSONObject item = queue.getJSONObject(i);
                            String devId = item.optString("device_id", "");
                            if (mDeviceId.equals(devId)) {
                                hasTraining = true;
                                mIsTrainingInProgress = true;
                                mIsTrainingFailed = false;
                                mCurrentTrainingTaskId = item.optString("task_id", "");
                                Log.d(TAG, "\u23f3 \u4efb\u52a1\u5728\u961f\u5217\u4e2d\u7b49\u5f85: " + mCurrentTrainingTaskId);
                                break;
                            }
                        }
                    }

                    // Neither running nor queued means idle, so the running and failed state is
                    // cleared.
                    if (!hasTraining && !hasFailed) {
                        mIsTrainingInProgress = false;
                        mIsTrainingFailed = false;
                        mCurrentTrainingTaskId = null;
                        Log.d(TAG, "\u2705 \u65e0\u8bad\u7ec3\u4efb\u52a1");
                    }

                    // An open overlay is refreshed only when nothing is running; while a task
                    // runs, pushes or the auto-refresh keep it current.
                    if (mActivity != null && mCallback != null) {
                        mActivity.runOnUiThread(() -> {
                            mCallback.onUpdateTrainButtonState(mIsTrainingInProgress, false);
                            if (mIsTrainStatusOpen && !mIsTrainingInProgress) {
                                refreshTrainStatus();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "\u68c0\u67e5\u8bad\u7ec3\u72b6\u6001\u5931\u8d25", e);
                }
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "\u68c0\u67e5\u8bad\u7ec3\u72b6\u6001\u8bf7\u6c42\u5931\u8d25: " + error);
            }
        });
    }

    // ==================== 完成状态 UI（根据按钮状态动态更新）====================
    private void showCachedTaskCompleteUI() {
        // Draws the finished-result panel with a download button whose state follows mIsReplaced
        // and mIsDownloading. It returns when the view does not exist or the overlay is closed,
        // and it shows the empty panel when nothing is cached.
        if (mActivity == null || mTrainStatusView == null) return;
        if (!mIsTrainStatusOpen) return;

        mActivity.runOnUiThread(() -> {
            try {
                TextView tvStatus = mTrainStatusView.findViewById(R.id.tv_train_status);
                ProgressBar pbProgress = mTrainStatusView.findViewById(R.id.pb_train_progress);
                TextView tvPercent = mTrainStatusView.findViewById(R.id.tv_progress_percent);
                TextView tvLog = mTrainStatusView.findViewById(R.id.tv_train_log);
                TextView tvQueuePos = mTrainStatusView.findViewById(R.id.tv_queue_position);
                TextView tvQueueTotal = mTrainStatusView.findViewById(R.id.tv_queue_total);
                TextView tvTaskId = mTrainStatusView.findViewById(R.id.tv_task_id);
                TextView tvTaskName = mTrainStatusView.findViewById(R.id.tv_task_name);
                TextView tvDeviceId = mTrainStatusView.findViewById(R.id.tv_device_id);
                TextView tvEpochs = mTrainStatusView.findViewById(R.id.tv_epochs);
                TextView tvTaskType = mTrainStatusView.findViewById(R.id.tv_task_type);
                Button btnDownload = mTrainStatusView.findViewById(R.id.btn_download_and_replace);
                TextView tvDownloadStatus = mTrainStatusView.findViewById(R.id.tv_download_status);

                // Button priority is replaced, then downloading, then ready. The click listener is
                // attached only in the ready branch, so the other two leave the button disabled.
                if (mHasCachedTask && mCachedClipBinUrl != null && !mCachedClipBinUrl.isEmpty()) {
                    tvStatus.setText("\u2705 \u8bad\u7ec3\u5b8c\u6210");
                    pbProgress.setProgress(100);
                    tvPercent.setText("100%");
                    tvLog.setText("\u8bad\u7ec3\u5df2\u5b8c\u6210\uff0c\u70b9\u51fb\u4e0b\u8f7d\u6a21\u578b");
                    tvTaskId.setText("\u4efb\u52a1ID: " + mCachedTaskId);
                    tvTaskName.setText("\u4efb\u52a1\u540d\u79f0: -");
                    tvDeviceId.setText("\u8bbe\u5907ID: " + mDeviceId);
                    tvEpochs.setText("\u8bad\u7ec3\u8f6e\u6570: -");
                    tvTaskType.setText("\u4efb\u52a1\u7c7b\u578b: -");
                    tvQueuePos.setText("\u2705 \u8bad\u7ec3\u5df2\u5b8c\u6210");
                    tvQueueTotal.setText("\u53ef\u70b9\u51fb\u4e0b\u8f7d\u83b7\u53d6\u6a21\u578b");

                    // 根据 mIsReplaced 和 mIsDownloading 更新按钮状态
                    if (mIsReplaced) {
                        btnDownload.setEnabled(false);
                        btnDownload.setText("\u2705 \u5df2\u66ff\u6362");
                        btnDownload.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#666666")));
                        tvDownloadStatus.setText("\u2705 \u6240\u6709\u6a21\u578b\u548c\u7279\u5f81\u5df2\u66ff\u6362\u5b8c\u6210");
                        tvDownloadStatus.setTextColor(Color.parseColor("#4CAF50"));
                    } else if (mIsDownloading) {
                        btnDownload.setEnabled(false);
                        btnDownload.setText("\u23f3 \u4e0b\u8f7d\u4e2d...");
                        btnDownload.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF9800")));
                        tvDownloadStatus.setText("\u6b63\u5728\u4e0b\u8f7d\uff0c\u8bf7\u7a0d\u5019...");
                        tvDownloadStatus.setTextColor(Color.parseColor("#FFC107"));
                    } else {
                        btnDownload.setEnabled(true);
                        btnDownload.setText("\ud83d\udce5 \u4e0b\u8f7d\u6a21\u578b");
                        btnDownload.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#4CAF50")));
                        tvDownloadStatus.setText("\u2705 \u8bad\u7ec3\u5b8c\u6210\uff0c\u70b9\u51fb\u4e0b\u8f7d\u6a21\u578b");
                        tvDownloadStatus.setTextColor(Color.parseColor("#4CAF50"));
                        // The listener checks both flags again at click time, because state can
                        // change between drawing and clicking.
                        btnDownload.setOnClickListener(v -> {
                            if (!mIsDownloading && !mIsReplaced) startDownloadFromCache();
                        });
                    }
                } else {
                    showEmptyTrainStatusUI();
                }
            } catch (Exception e) {
                Log.e(TAG, "\u663e\u793a\u5b8c\u6210UI\u5931\u8d25", e);
            }
        });
    }

    /**
     * Resets every field of the overlay to the idle state and disables the download button.
     * Callers run it on the UI thread with the view inflated.
     */
    private void showEmptyTrainStatusUI() {
        if (mTrainStatusView == null) return;
        TextView tvStatus = mTrainStatusView.findViewById(R.id.tv_train_status);
        ProgressBar pbProgress = mTrainStatusView.findViewById(R.id.pb_train_progress);
        TextView tvPercent = mTrainStatusView.findViewById(R.id.tv_progress_percent);
        TextView tvLog = mTrainStatusView.findViewById(R.id.tv_train_log);
        TextView tvTaskId = mTrainStatusView.findViewById(R.id.tv_task_id);
        TextView tvTaskName = mTrainStatusView.findViewById(R.id.tv_task_name);
        TextView tvDeviceId = mTrainStatusView.findViewById(R.id.tv_device_id);
        TextView tvEpochs = mTrainStatusView.findViewById(R.id.tv_epochs);
        TextView tvTaskType = mTrainStatusView.findViewById(R.id.tv_task_type);
        TextView tvQueuePos = mTrainStatusView.findViewById(R.id.tv_queue_position);
        TextView tvQueueTotal = mTrainStatusView.findViewById(R.id.tv_queue_total);
        Button btnDownload = mTrainStatusView.findViewById(R.id.btn_download_and_replace);
        TextView tvDownloadStatus = mTrainStatusView.findViewById(R.id.tv_download_status);

        tvStatus.setText("\u23f8\ufe0f \u65e0\u8bad\u7ec3\u4efb\u52a1");
        pbProgress.setProgress(0);
        tvPercent.setText("0%");
        tvLog.setText("\u6682\u65e0\u8bad\u7ec3\u4efb\u52a1");
        tvTaskId.setText("\u4efb\u52a1ID: -");
        tvTaskName.setText("\u4efb\u52a1\u540d\u79f0: -");
        tvDeviceId.setText("\u8bbe\u5907ID: -");
        tvEpochs.setText("\u8bad\u7ec3\u8f6e\u6570: -");
        tvTaskType.setText("\u4efb\u52a1\u7c7b\u578b: -");
        tvQueuePos.setText("\u2705 \u961f\u5217\u7a7a\u95f2");
        tvQueueTotal.setText("\u961f\u5217\u603b\u6570: 0 \u4e2a\u4efb\u52a1");

        btnDownload.setEnabled(false);
        btnDownload.setText("\ud83d\udce5 \u4e0b\u8f7d\u6a21\u578b");
        btnDownload.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#666666")));
        tvDownloadStatus.setText("\u6682\u65e0\u5df2\u5b8c\u6210\u7684\u4efb\u52a1");
        tvDownloadStatus.setTextColor(Color.parseColor("#88ffffff"));
    }

    // ============================================================
    // 打开训练状态面板
    // ============================================================
    public void openTrainStatusDialog() {
        // Shows the status overlay. It is inflated once and kept, added over the activity's
        // content area, filled from the current state, and then the auto-refresh loop is started.
        // A second call while open only brings it to the front.
        if (mActivity == null) return;

        // 1. 已打开时只置顶
        if (mIsTrainStatusOpen) {
            if (mTrainStatusView != null) mTrainStatusView.bringToFront();
            return;
        }

        // 2. 创建并添加 View
        mIsTrainStatusOpen = true;
        // The overlay is a full-size child of the content FrameLayout, not a Dialog. Later opens
        // reuse the same view and only change its visibility.
        if (mTrainStatusView == null) {
            mTrainStatusView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_train_status, null);
            FrameLayout root = mActivity.findViewById(android.R.id.content);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            root.addView(mTrainStatusView, params);
        }
        mTrainStatusView.setVisibility(View.VISIBLE);
        mTrainStatusView.bringToFront();

        // 3. 绑定事件
        Button btnClose = mTrainStatusView.findViewById(R.id.btn_close_train_status);
        // The listeners are bound again on every open. setOnClickListener replaces the previous
        // listener, so they do not pile up.
        if (btnClose != null) btnClose.setOnClickListener(v -> closeTrainStatusDialog());

        Button btnRefresh = mTrainStatusView.findViewById(R.id.btn_refresh_status);
        if (btnRefresh != null) btnRefresh.setOnClickListener(v -> refreshTrainStatus());

        // 4. 根据当前状态显示对应 UI
        if (mHasCachedTask && mCachedClipBinUrl != null && !mCachedClipBinUrl.isEmpty()) {
            showCachedTaskCompleteUI(); // 显示已完成状态
        } else if (mIsTrainingFailed) {
            updateTrainStatusUIForFailed(mTrainingFailReason); // 显示失败状态
        } else {
            refreshTrainStatus(); // 获取最新实时状态
        }

        // 5. 开启自动刷新
        startStatusAutoRefresh();
    }

    /**
     * Hides the overlay but leaves it attached, and stops only the overlay refresh. The progress
     * monitor and poller keep running.
     */
    public void closeTrainStatusDialog() {
        mIsTrainStatusOpen = false;
        stopStatusAutoRefresh();
        if (mTrainStatusView != null) {
            mTrainStatusView.setVisibility(View.GONE);
        }
    }

    /**
     * The first tick runs after 2 s, then every 5 s while the overlay is open. A tick that skips
     * the request still reschedules itself, and the loop ends when a tick finds the overlay
     * closed.
     */
    private void startStatusAutoRefresh() {
        stopStatusAutoRefresh();
        mStatusRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (mIsTrainStatusOpen) {
                    // A request is made only when no result is waiting (nothing cached, or already
                    // replaced), the socket is not delivering pushes, and no failure is being
                    // shown. For example, a cached, unreplaced result stops all requests, so the
                    // panel stays still.
                    if ((!mHasCachedTask || mIsReplaced) && !mWebSocketReady && !mIsTrainingFailed) {
                        refreshTrainStatus();
                    }
                    mStatusRefreshHandler.postDelayed(this, 5000);
                }
            }
        };
        mStatusRefreshHandler.postDelayed(mStatusRefreshRunnable, 2000);
    }

    /**
     * Removes only this loop's Runnable, because the handler also carries the monitor and poller.
     */
    private void stopStatusAutoRefresh() {
        if (mStatusRefreshHandler != null) {
            mStatusRefreshHandler.removeCallbacks(mStatusRefreshRunnable);
        }
    }

    /**
     * Fetches the queue status and picks a panel. Progress 0–99 shows live data and negative
     * progress fails the task. For 100 or above, or no current training, it shows the cached
     * result if there is one, otherwise updateTrainStatusUI, which fetches details for a finished
     * task. A network failure only shows a toast.
     */
    private void refreshTrainStatus() {
        ApiClient.get("/api/queue_status?device_id=" + mDeviceId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if (mActivity == null) return;
                mActivity.runOnUiThread(() -> {
                    try {
                        JSONObject resp = new JSONObject(response);
                        JSONObject training = resp.optJSONObject("current_training");
                        if (training != null && training.length() > 0) {
                            int progress = training.optInt("progress", 0);
                            if (progress < 100 && progress >= 0) {
                                updateTrainStatusUI(resp);
                                return;
                            } else if (progress < 0) {
                                handleTrainingFailed("\u8bad\u7ec3\u5931\u8d25: \u8fdb\u5ea6\u4e3a\u8d1f\u6570");
                                return;
                            }
                        }
                        if (mHasCachedTask && mCachedClipBinUrl != null && !mCachedClipBinUrl.isEmpty()) {
                            showCachedTaskCompleteUI();
                        } else {
                            updateTrainStatusUI(resp);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "\u89e3\u6790\u8fdb\u5ea6\u5931\u8d25", e);
                    }
                });
            }
            @Override
            public void onFailure(String error) {
                if (mActivity == null) return;
                mActivity.runOnUiThread(() -> Toast.makeText(mActivity, "\u83b7\u53d6\u8fdb\u5ea6\u5931\u8d25: " + error, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Clamps the bar to 0–100 but shows the raw value in the label, except that negatives show as
     * 0. For example, 130 gives a full bar labelled "130%". The status text changes only above 0.
     */
    private void updateProgressUI(int progress, String progressStr, String log) {
        if (mTrainStatusView == null || !mIsTrainStatusOpen) return;
        ProgressBar pbProgress = mTrainStatusView.findViewById(R.id.pb_train_progress);
        TextView tvPercent = mTrainStatusView.findViewById(R.id.tv_progress_percent);
        TextView tvLog = mTrainStatusView.findViewById(R.id.tv_train_log);
        TextView tvStatus = mTrainStatusView.findViewById(R.id.tv_train_status);
        if (pbProgress != null) pbProgress.setProgress(Math.max(0, Math.min(100, progress)));
        if (tvPercent != null) tvPercent.setText(Math.max(0, progress) + "%");
        if (tvLog != null && log != null && !log.isEmpty()) tvLog.setText(log);
        if (tvStatus != null) {
            if (progress >= 100) tvStatus.setText("\u2705 \u8bad\u7ec3\u5b8c\u6210");
            else if (progress > 0) tvStatus.setText("\ud83d\udd04 \u8bad\u7ec3\u4e2d... " + progress + "%");
        }
    }

    /**
     * Fills the overlay from a queue status response. It sets the button from the download flags
     * first, then either shows the running task (failing or finishing it as the status says) or
     * falls back to the cached or empty panel, then lists the queue. Any exception is logged and
     * the panel is left partly updated.
     */
    private void updateTrainStatusUI(JSONObject resp) {
        if (mActivity == null || mTrainStatusView == null) return;
        try {
            JSONObject training = resp.optJSONObject("current_training");
            TextView tvStatus = mTrainStatusView.findViewById(R.id.tv_train_status);
            ProgressBar pbProgress = mTrainStatusView.findViewById(R.id.pb_train_progress);
            TextView tvPercent = mTrainStatusView.findViewById(R.id.tv_progress_percent);
            TextView tvLog = mTrainStatusView.findViewById(R.id.tv_train_log);
            TextView tvQueuePos = mTrainStatusView.findViewById(R.id.tv_queue_position);
            TextView tvQueueTotal = mTrainStatusView.findViewById(R.id.tv_queue_total);
            TextView tvTaskId = mTrainStatusView.findViewById(R.id.tv_task_id);
            TextView tvTaskName = mTrainStatusView.findViewById(R.id.tv_task_name);
            TextView tvDeviceId = mTrainStatusView.findViewById(R.id.tv_device_id);
            TextView tvEpochs = mTrainStatusView.findViewById(R.id.tv_epochs);
            TextView tvTaskType = mTrainStatusView.findViewById(R.id.tv_task_type);
            ListView lvQueue = mTrainStatusView.findViewById(R.id.lv_queue_list);
            Button btnDownload = mTrainStatusView.findViewById(R.id.btn_download_and_replace);
            ProgressBar pbDownload = mTrainStatusView.findViewById(R.id.pb_download_progress);
            TextView tvDownloadStatus = mTrainStatusView.findViewById(R.id.tv_download_status);

            // The button is set before the training block, so the completion and failure paths
            // below can overwrite it.
            if (mIsReplaced) {
                btnDownload.setEnabled(false);
                btnDownload.setText("\u2705 \u5df2\u66ff\u6362");
                btnDownload.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#666666")));
            } else if (mIsDownloading) {
                btnDownload.setEnabled(false);
                btnDownload.setText("\u23f3 \u4e0b\u8f7d\u4e2d...");
                btnDownload.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF9800")));
            } else if (mHasCachedTask && mCachedClipBinUrl != null && !mCachedClipBinUrl.isEmpty()) {
                btnDownload.setEnabled(true);
                btnDownload.setText("\ud83d\udce5 \u4e0b\u8f7d\u6a21\u578b");
                btnDownload.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#4CAF50")));
                tvDownloadStatus.setText("\u2705 \u8bad\u7ec3\u5b8c\u6210\uff0c\u70b9\u51fb\u4e0b\u8f7d\u6a21\u578b");
                tvDownloadStatus.setTextColor(Color.parseColor("#4CAF50"));
                btnDownload.setOnClickListener(v -> {
                    if (!mIsDownloading && !mIsReplaced) startDownloadFromCache();
                });
            } else {
                btnDownload.setEnabled(false);
                btnDownload.setText("\ud83d\udce5 \u4e0b\u8f7d\u6a21\u578b");
                btnDownload.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#666666")));
            }

            if (training != null && training.length() > 0) {
                int progress = training.optInt("progress", 0);
                String status = training.optString("status", "\u8bad\u7ec3\u4e2d");
                String log = training.optString("log", "");
                String taskId = training.optString("task_id", "-");
                String deviceId = training.optString("device_id", "-");
                int current = training.optInt("current", 0);
                int epochs = training.optInt("epochs", 0);
                String taskType = training.optString("task_type", "clip_only");
                tvStatus.setText("\ud83d\udd04 " + status);
                pbProgress.setProgress(Math.max(0, progress));
                tvPercent.setText(Math.max(0, progress) + "%");
                tvLog.setText(log != null && !log.isEmpty() ? log : "\u8bad\u7ec3\u4e2d...");
                tvTaskId.setText("\u4efb\u52a1ID: " + taskId);
                tvTaskName.setText("\u4efb\u52a1\u540d\u79f0: " + training.optString("task_name", "-"));
                tvDeviceId.setText("\u8bbe\u5907ID: " + deviceId);
                tvEpochs.setText("\u8bad\u7ec3\u8f6e\u6570: " + current + "/" + epochs);
                tvTaskType.setText("\u4efb\u52a1\u7c7b\u578b: " + taskType);
                tvQueuePos.setText("\u2705 \u5f53\u524d\u6b63\u5728\u8bad\u7ec3\u60a8\u7684\u4efb\u52a1");
                tvQueueTotal.setText("\u961f\u5217\u603b\u6570: " + resp.optInt("queue_length", 0) + " \u4e2a\u4efb\u52a1");
                mCurrentDisplayTaskId = taskId;
                mCurrentDisplayTaskType = taskType;

                // Lower-casing with Locale.ROOT keeps the comparison independent of the device
                // language. This check is wider than the others: for example, "Cancelled" becomes
                // "cancelled", contains "cancel", and fails the task.
                String lowerStatus = status.toLowerCase(Locale.ROOT);
                if (lowerStatus.contains("fail") || lowerStatus.contains("\u4e2d\u65ad") || lowerStatus.contains("cancel") || lowerStatus.contains("error") || progress < 0) {
                    handleTrainingFailed("\u8bad\u7ec3\u5931\u8d25: " + status);
                    return;
                }
                // A finished task shows the cached panel, or fetches details so the panel appears
                // when they arrive. This is skipped once the files are replaced or while a
                // download runs.
                boolean isDone = (progress >= 100 || "\u5df2\u5b8c\u6210".equals(status) || "done".equals(status));
                if (isDone && !mIsReplaced && !mIsDownloading) {
                    if (mHasCachedTask && mCachedClipBinUrl != null && !mCachedClipBinUrl.isEmpty()) {
                        showCachedTaskCompleteUI();
                    } else {
                        fetchAndCacheTaskDetails(taskId);
                    }
                } else if (mIsDownloading) {
                    btnDownload.setEnabled(false);
                    btnDownload.setText("\u23f3 \u4e0b\u8f7d\u4e2d...");
                    btnDownload.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF9800")));
                    tvDownloadStatus.setText("\u6b63\u5728\u4e0b\u8f7d\uff0c\u8bf7\u7a0d\u5019...");
                    tvDownloadStatus.setTextColor(Color.parseColor("#FFC107"));
                }
            } else {
                if (mHasCachedTask && mCachedClipBinUrl != null && !mCachedClipBinUrl.isEmpty()) {
                    showCachedTaskCompleteUI();
                } else {
                    showEmptyTrainStatusUI();
                }
                // No current training means this object's running state is dropped. The queue is
                // not consulted here, so a task still waiting in the queue also clears the flag.
                if (mIsTrainingInProgress) {
                    mIsTrainingInProgress = false;
                    mCurrentTrainingTaskId = null;
                    if (mCallback != null) mCallback.onUpdateTrainButtonState(false, false);
                }
            }

            if (lvQueue != null) {
                JSONArray queue = resp.optJSONArray("queue");
                List<String> queueItems = new ArrayList<>();
                if (queue != null) {
                    // At most 20 rows are shown. Device ids longer than 20 characters become the
                    // first 18 plus "...": a 25-character id shows as 21 characters, while a
                    // 20-character id is shown whole.
                    for (int i = 0; i < queue.length() && i < 20; i++) {
                        JSONObject task = queue.getJSONObject(i);
                        String devId = task.optString("device_id", "");
                        String status = task.optString("status", "\u6392\u961f\u4e2d");
                        int progress = task.optInt("progress", 0);
                        String taskType = task.optString("task_type", "");
                        if (devId.length() > 20) {
                            devId = devId.substring(0, 18) + "...";
                        }
                        queueItems.add("\ud83d\udcf1 " + devId + " - " + status + " (" + progress + "%) [" + taskType + "]");
                    }
                }
                ArrayAdapter<String> queueAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, queueItems);
                lvQueue.setAdapter(queueAdapter);
            }
        } catch (Exception e) {
            Log.e(TAG, "\u66f4\u65b0UI\u5931\u8d25", e);
        }
    }

    // 下载任务项
    private static class DownloadItem {
        /**
         * One file to fetch. targetFile is left null by the constructor and filled in by
         * downloadNextItem just before the download, and the final rename step relies on it.
         */
        String url;
        String fileName;
        String label;
        int weight;
        File targetFile;
        DownloadItem(String url, String fileName, String label, int weight) {
            this.url = url;
            this.fileName = fileName;
            this.label = label;
            this.weight = weight;
        }
    }

    // ==================== 按缓存的任务下载模型 ====================
    private void startDownloadFromCache() {
        // Starts installing the cached result by building the file list from the cached URLs and
        // handing it to downloadNextItem. It refuses while a download runs, and shows a toast when
        // nothing is cached.
        if (mActivity == null) return;
        if (mIsDownloading) {
            Toast.makeText(mActivity, "\u23f3 \u6b63\u5728\u4e0b\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019...", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mHasCachedTask && mCachedClipBinUrl != null && !mCachedClipBinUrl.isEmpty()) {
            // The flag is set before the view check and cleared again if the view is missing, so
            // the method exits with no download marked as running.
            mIsDownloading = true;
            if (mTrainStatusView == null) {
                mIsDownloading = false;
                return;
            }
            ProgressBar pbDownload = mTrainStatusView.findViewById(R.id.pb_download_progress);
            TextView tvDownloadStatus = mTrainStatusView.findViewById(R.id.tv_download_status);
            Button btnDownload = mTrainStatusView.findViewById(R.id.btn_download_and_replace);
            pbDownload.setVisibility(View.VISIBLE);
            pbDownload.setProgress(0);
            btnDownload.setEnabled(false);
            btnDownload.setText("\u23f3 \u4e0b\u8f7d\u4e2d...");
            btnDownload.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF9800")));
            tvDownloadStatus.setText("\u51c6\u5907\u4e0b\u8f7d...");
            tvDownloadStatus.setTextColor(Color.parseColor("#FFC107"));

            // Files are fetched in this fixed order under these local names. The cached model_pt
            // URL is never downloaded; only model_rknn is.
            List<DownloadItem> downloadItems = new ArrayList<>();
            if (mCachedClipRknnUrl != null && !mCachedClipRknnUrl.isEmpty()) {
                downloadItems.add(new DownloadItem(mCachedClipRknnUrl, "clip_images_cn.rknn", "\u89c6\u89c9\u6a21\u578b", 40));
            }
            if (mCachedClipBinUrl != null && !mCachedClipBinUrl.isEmpty()) {
                downloadItems.add(new DownloadItem(mCachedClipBinUrl, "text_features.bin", "\u7279\u5f81", 30));
            }
            if (mCachedClipJsonUrl != null && !mCachedClipJsonUrl.isEmpty()) {
                downloadItems.add(new DownloadItem(mCachedClipJsonUrl, "categories.json", "\u7c7b\u522b", 20));
            }
            if (mCachedModelRknnUrl != null && !mCachedModelRknnUrl.isEmpty()) {
                downloadItems.add(new DownloadItem(mCachedModelRknnUrl, "bestv5n.rknn", "\u8bc6\u522b\u6a21\u578b", 50));
            }

            if (downloadItems.isEmpty()) {
                tvDownloadStatus.setText("\u26a0\ufe0f \u6ca1\u6709\u53ef\u4e0b\u8f7d\u7684\u6587\u4ef6");
                tvDownloadStatus.setTextColor(Color.parseColor("#FF5722"));
                btnDownload.setEnabled(true);
                btnDownload.setText("\ud83d\udce5 \u4e0b\u8f7d\u5e76\u66ff\u6362\u6a21\u578b");
                mIsDownloading = false;
                return;
            }
            Log.d(TAG, "\ud83d\udce5 \u5f00\u59cb\u4e0b\u8f7d " + downloadItems.size() + " \u4e2a\u6587\u4ef6");
            downloadNextItem(downloadItems, 0, pbDownload, tvDownloadStatus, btnDownload);
        } else {
            Toast.makeText(mActivity, "\u274c \u6ca1\u6709\u53ef\u4e0b\u8f7d\u7684\u8bad\u7ec3\u6210\u679c", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Installs the result for a given task id. A matching cached task is delegated to
     * startDownloadFromCache; otherwise it fetches the task's details, caches them and builds its
     * own file list. Failures at any step restore the button and clear mIsDownloading.
     */
    private void startDownloadAndReplace(String taskId) {
        if (mHasCachedTask && mCachedTaskId != null && mCachedTaskId.equals(taskId)) {
            startDownloadFromCache();
            return;
        }
        if (mActivity == null) return;
        if (mIsDownloading) {
            Toast.makeText(mActivity, "\u23f3 \u6b63\u5728\u4e0b\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019...", Toast.LENGTH_SHORT).show();
            return;
        }
        if (taskId == null || taskId.isEmpty()) {
            Toast.makeText(mActivity, "\u274c \u4efb\u52a1ID\u65e0\u6548", Toast.LENGTH_SHORT).show();
            return;
        }
        mIsDownloading = true;
        if (mTrainStatusView == null) {
            mIsDownloading = false;
            return;
        }
        ProgressBar pbDownload = mTrainStatusView.findViewById(R.id.pb_download_progress);
        TextView tvDownloadStatus = mTrainStatusView.findViewById(R.id.tv_download_status);
        Button btnDownload = mTrainStatusView.findViewById(R.id.btn_download_and_replace);
        pbDownload.setVisibility(View.VISIBLE);
        pbDownload.setProgress(0);
        btnDownload.setEnabled(false);
        btnDownload.setText("\u23f3 \u4e0b\u8f7d\u4e2d...");
        btnDownload.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF9800")));
        tvDownloadStatus.setText("\u6b63\u5728\u83b7\u53d6\u4efb\u52a1\u4fe1\u606f...");
        tvDownloadStatus.setTextColor(Color.parseColor("#FFC107"));
        ApiClient.get("/api/train_task/" + taskId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if (mActivity == null) return;
                mActivity.runOnUiThread(() -> {
                    try {
                        JsonObject resp = new Gson().fromJson(response, JsonObject.class);
                        if (resp.get("code").getAsInt() == 0) {
                            JsonObject data = resp.getAsJsonObject("data");
                            String taskType = data.has("task_type") ? data.get("task_type").getAsString() : "";
                            String modelRknnUrl = data.has("model_rknn_url") ? data.get("model_rknn_url").getAsString() : "";
                            String clipBinUrl = data.has("clip_bin_url") ? data.get("clip_bin_url").getAsString() : "";
                            String clipJsonUrl = data.has("clip_json_url") ? data.get("clip_json_url").getAsString() : "";
                            String clipRknnUrl = data.has("clip_rknn_url") ? data.get("clip_rknn_url").getAsString() : "";
                            // The fetched URLs are cached before downloading, with model_pt passed
                            // as "". This gives the completion step in downloadNextItem this
                            // task's id to record as replaced.
                            saveCachedTask(taskId, clipBinUrl, clipJsonUrl, clipRknnUrl, "", modelRknnUrl);
                            boolean hasYolo = taskType.contains("yolo");
                            boolean hasClip = taskType.contains("clip") || "clip_only".equals(taskType);

                            List<DownloadItem> downloadItems = new ArrayList<>();
                            if (clipRknnUrl != null && !clipRknnUrl.isEmpty()) {
                                downloadItems.add(new DownloadItem(clipRknnUrl, "clip_images_cn.rknn", "\u89c6\u89c9\u6a21\u578b(RKNN)", 40));
                            }
                            if (clipBinUrl != null && !clipBinUrl.isEmpty()) {
                                downloadItems.add(new DownloadItem(clipBinUrl, "text_features.bin", "\u7279\u5f81(bin)", 30));
                            }
                            if (clipJsonUrl != null && !clipJsonUrl.isEmpty()) {
                                downloadItems.add(new DownloadItem(clipJsonUrl, "categories.json", "\u7c7b\u522b(json)", 20));
                            }
                            // The recognition model is added only when task_type contains "yolo".
                            // For example, a "clip_only" task yields at most the three clip files.
                            if (hasYolo && modelRknnUrl != null && !modelRknnUrl.isEmpty()) {
                                downloadItems.add(new DownloadItem(modelRknnUrl, "bestv5n.rknn", "\u8bc6\u522b\u6a21\u578b(RKNN)", 50));
                            }
                            if (downloadItems.isEmpty()) {
                                tvDownloadStatus.setText("\u26a0\ufe0f \u6ca1\u6709\u53ef\u4e0b\u8f7d\u7684\u6587\u4ef6");
                                tvDownloadStatus.setTextColor(Color.parseColor("#FF5722"));
                                btnDownload.setEnabled(true);
                                btnDownload.setText("\ud83d\udce5 \u4e0b\u8f7d\u5e76\u66ff\u6362\u6a21\u578b");
                                mIsDownloading = false;
                                return;
                            }
                            downloadNextItem(downloadItems, 0, pbDownload, tvDownloadStatus, btnDownload);
                        } else {
                            String msg = resp.has("msg") ? resp.get("msg").getAsString() : "\u83b7\u53d6\u4efb\u52a1\u5931\u8d25";
                            tvDownloadStatus.setText("\u274c " + msg);
                            tvDownloadStatus.setTextColor(Color.parseColor("#FF5722"));
                            btnDownload.setEnabled(true);
                            btnDownload.setText("\ud83d\udce5 \u4e0b\u8f7d\u5e76\u66ff\u6362\u6a21\u578b");
                            mIsDownloading = false;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "\u89e3\u6790\u4efb\u52a1\u8be6\u60c5\u5931\u8d25", e);
                        tvDownloadStatus.setText("\u274c \u89e3\u6790\u5931\u8d25: " + e.getMessage());
                        tvDownloadStatus.setTextColor(Color.parseColor("#FF5722"));
                        btnDownload.setEnabled(true);
                        btnDownload.setText("\ud83d\udce5 \u4e0b\u8f7d\u5e76\u66ff\u6362\u6a21\u578b");
                        mIsDownloading = false;
                    }
                });
            }
            @Override
            public void onFailure(String error) {
                if (mActivity == null) return;
                mActivity.runOnUiThread(() -> {
                    tvDownloadStatus.setText("\u274c \u8bf7\u6c42\u5931\u8d25: " + error);
                    tvDownloadStatus.setTextColor(Color.parseColor("#FF5722"));
                    btnDownload.setEnabled(true);
                    btnDownload.setText("\ud83d\udce5 \u4e0b\u8f7d\u5e76\u66ff\u6362\u6a21\u578b");
                    mIsDownloading = false;
                });
            }
        });
    }

    // ============================================================
    // 下载文件辅助方法
    // ============================================================
    private void downloadNextItem(List<DownloadItem> items, int index,
                                  ProgressBar pbDownload, TextView tvStatus, Button btnDownload) {
        // Downloads the items one after another by calling itself from each success callback with
        // index + 1. When index passes the end, it renames every .tmp file onto its target, marks
        // the task replaced, reloads the helper and clears the cache.
        if (mActivity == null) return;
        if (index >= items.size()) {
            // 全部下载完成后再替换，失败时保留原有模型
            for (DownloadItem done : items) {
                // Each item's "<target>.tmp" was written by downloadFile, and targetFile was set
                // on that item's own pass, so every entry has it by now.
                new File(done.targetFile.getPath() + ".tmp").renameTo(done.targetFile);
            }
            // mReplacedTaskId is copied from mCachedTaskId before clearCachedTask nulls it.
            // Reversing the order would record null.
            mActivity.runOnUiThread(() -> {
                mIsReplaced = true;
                mReplacedTaskId = mCachedTaskId;
                mIsDownloading = false;
                pbDownload.setProgress(100);
                tvStatus.setText("\u2705 \u6240\u6709\u6587\u4ef6\u4e0b\u8f7d\u5e76\u66ff\u6362\u5b8c\u6210\uff01");
                tvStatus.setTextColor(Color.parseColor("#4CAF50"));
                btnDownload.setEnabled(false);
                btnDownload.setText("\u2705 \u5df2\u66ff\u6362\u5b8c\u6210");
                btnDownload.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#666666")));

                // The helper reloads models and features at once, so the new files take effect
                // without a restart.
                if (mClipHelper != null) {
                    mClipHelper.reloadModels();
                    mClipHelper.forceReloadFeatures();
                    Log.d(TAG, "\u2705 \u5fae\u8c03\u5957\u4ef6\u5df2\u70ed\u91cd\u8f7d");
                }

                clearCachedTask();
                if (mCallback != null) {
                    mCallback.onRefreshList();
                    mCallback.onRefreshPhotoPreview();
                }
                Toast.makeText(mActivity, "\u2705 \u6a21\u578b\u66ff\u6362\u5b8c\u6210\uff01\u65b0\u89c6\u89c9\u6a21\u578b\u5df2\u751f\u6548", Toast.LENGTH_LONG).show();
            });
            return;
        }

        DownloadItem item = items.get(index);
        String fileName = item.fileName;

        File targetFile;
        // clip_images_cn.rknn goes to the app cache directory, any other .rknn to a fixed external
        // directory created if missing, and non-.rknn files to the app files directory.
        if (fileName.endsWith(".rknn")) {
            if (fileName.equals("clip_images_cn.rknn")) {
                targetFile = new File(mActivity.getCacheDir(), fileName);
                Log.d(TAG, "\ud83d\udcc1 CLIP RKNN \u4fdd\u5b58\u5230 Cache: " + targetFile.getAbsolutePath());
            } else {
                File modelDir = new File("/storage/emulated/0/rknn_model/yolo/");
                if (!modelDir.exists()) modelDir.mkdirs();
                targetFile = new File(modelDir, fileName);
                Log.d(TAG, "\ud83d\udcc1 YOLO RKNN \u4fdd\u5b58\u5230\u5916\u90e8: " + targetFile.getAbsolutePath());
            }
        } else {
            targetFile = new File(mActivity.getFilesDir(), fileName);
        }
        item.targetFile = targetFile;

        int totalItems = items.size();
        // Each file gets an equal share of the bar, whatever its size. For example, with 4 items,
        // index 1 starts at 25 and index 3 at 75; the completion step sets 100.
        int baseProgress = (index * 100) / totalItems;

        mActivity.runOnUiThread(() -> {
            tvStatus.setText("\ud83d\udce5 \u4e0b\u8f7d " + item.label + " (" + (index + 1) + "/" + totalItems + ")");
            tvStatus.setTextColor(Color.parseColor("#FFC107"));
            pbDownload.setProgress(baseProgress);
        });

        // downloadFile posts onSuccess to the UI thread while the activity exists, so the next
        // call, and finally the renames, run there.
        downloadFile(item.url, new File(targetFile.getPath() + ".tmp"), new DownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                Log.d(TAG, "\u2705 \u4e0b\u8f7d\u5b8c\u6210: " + item.label);
                downloadNextItem(items, index + 1, pbDownload, tvStatus, btnDownload);
            }
            @Override
            public void onFailure(String error) {
                // On failure the chain stops and the cache is kept, so the button can retry with
                // the same URLs. No renames happen, so files already at their targets are
                // untouched.
                if (mActivity == null) return;
                mActivity.runOnUiThread(() -> {
                    mIsDownloading = false;
                    tvStatus.setText("\u274c \u4e0b\u8f7d " + item.label + " \u5931\u8d25: " + error);
                    tvStatus.setTextColor(Color.parseColor("#FF5722"));
                    btnDownload.setEnabled(true);
                    btnDownload.setText("\ud83d\udce5 \u4e0b\u8f7d\u5e76\u66ff\u6362\u6a21\u578b");
                    pbDownload.setVisibility(View.GONE);
                    Toast.makeText(mActivity, "\u274c \u4e0b\u8f7d\u5931\u8d25: " + item.label, Toast.LENGTH_LONG).show();
                });
            }
            @Override
            public void onProgress(long downloadedBytes, long totalBytes) {
                if (mActivity == null) return;
                mActivity.runOnUiThread(() -> {
                    if (tvStatus != null) {
                        // For example, 3,145,728 of 12,582,912 bytes gives 25% and "3.0MB/12.0MB".
                        // An unknown total gives 0%.
                        int percent = totalBytes > 0 ? (int) ((downloadedBytes * 100) / totalBytes) : 0;
                        String downloadedMB = String.format("%.1f", downloadedBytes / 1024.0 / 1024.0);
                        String totalMB = String.format("%.1f", totalBytes / 1024.0 / 1024.0);
                        tvStatus.setText("\ud83d\udce5 " + item.label + " (" + (index + 1) + "/" + totalItems + ") " + percent + "% [" + downloadedMB + "MB/" + totalMB + "MB]");
                        tvStatus.setTextColor(Color.parseColor("#FFC107"));
                    }
                });
            }
        });
    }

    /**
     * Streams one URL into targetFile on a new thread, using a client with a 60 s connect and 300
     * s read timeout. An empty URL fails at once, on the calling thread. A non-successful response
     * or missing body fails with "HTTP <code>".
     */
    private void downloadFile(String url, File targetFile, DownloadCallback callback) {
        if (url == null || url.isEmpty()) {
            callback.onFailure("URL\u4e3a\u7a7a");
            return;
        }

        new Thread(() -> {
            Response response = null;
            try {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder().url(url).build();
                response = client.newCall(request).execute();

                if (response.isSuccessful() && response.body() != null) {
                    File parentDir = targetFile.getParentFile();
                    if (parentDir != null && !parentDir.exists()) {
                        parentDir.mkdirs();
                    }

                    // contentLength() is -1 when the server sends no length. In that case the
                    // equality test below never matches and progress reports come only from the
                    // byte threshold.
                    long totalBytes = response.body().contentLength();
                    long downloadedBytes = 0;
                    final int BUFFER_SIZE = 65536;
                    long lastUpdateBytes = 0;
                    // Progress is reported once at least 512 × 1024 = 524,288 bytes have arrived
                    // since the last report; with full 64 KiB reads that is every 8 reads.
                    final long UPDATE_THRESHOLD = 512 * 1024;

                    try (InputStream is = response.body().byteStream();
                         FileOutputStream fos = new FileOutputStream(targetFile)) {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            downloadedBytes += len;
                            // For example, a 1,200,000-byte body is reported at about 524,288, at
                            // about 1,048,576, and at exactly 1,200,000 when the total is reached.
                            if (downloadedBytes - lastUpdateBytes >= UPDATE_THRESHOLD ||
                                    downloadedBytes == totalBytes) {
                                lastUpdateBytes = downloadedBytes;
                                if (callback != null) {
                                    callback.onProgress(downloadedBytes, totalBytes);
                                }
                            }
                        }
                        fos.flush();
                    }
                    Log.d(TAG, "\u2705 \u6587\u4ef6\u4e0b\u8f7d\u6210\u529f: " + targetFile.getAbsolutePath() + " (" + downloadedBytes + " bytes)");
                    if (mActivity != null) {
                        // Success is posted to the UI thread when an activity exists. Failures are
                        // reported on this worker thread, so onFailure implementations must post
                        // their own UI work, as downloadNextItem does.
                        mActivity.runOnUiThread(() -> callback.onSuccess(targetFile.getAbsolutePath()));
                    } else {
                        callback.onSuccess(targetFile.getAbsolutePath());
                    }
                } else {
                    callback.onFailure("HTTP " + (response != null ? response.code() : "Unknown"));
                }
            } catch (Exception e) {
                Log.e(TAG, "\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25", e);
                callback.onFailure(e.getMessage());
            } finally {
                // The response is closed in every outcome so its connection is released, including
                // after an exception thrown mid-stream.
                if (response != null) {
                    response.close();
                }
            }
        }).start();
    }

    /**
     * Download results for downloadNextItem. onProgress and onFailure can arrive on the worker
     * thread, while onSuccess is posted to the UI thread when an activity exists.
     */
    private interface DownloadCallback {
        void onSuccess(String filePath);
        void onFailure(String error);
        void onProgress(long downloadedBytes, long totalBytes);
    }

    // ==================== 释放资源 ====================
    public void release() {
        // Tears everything down: it disconnects the socket, stops the timeout and monitor, hides
        // the overlay, and clears every pending post on the shared handler. Nulling mActivity and
        // mCallback last makes callbacks that check them return early.
        if (mWebSocketManager != null) {
            mWebSocketManager.disconnect();
            mWebSocketManager = null;
        }
        mWebSocketReady = false;
        stopTrainTimeout();
        stopProgressMonitor();
        // The overlay is closed while mActivity is still set, before the references are dropped
        // below.
        closeTrainStatusDialog();
        mStatusRefreshHandler.removeCallbacksAndMessages(null);
        mActivity = null;
        mCallback = null;
    }
}

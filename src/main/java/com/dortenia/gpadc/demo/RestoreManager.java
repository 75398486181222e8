/*
 * Restores a device's detection model, classification features and labelled images from a
 * server-side training task, and separately fetches and installs a fixed bundle of test files.
 * showRestoreVersionDialog is the entry point: it lists recent tasks from the server, and a tap
 * reports the chosen task as restore point, after which startRestore builds a weighted download
 * list. downloadNext walks that list one file at a time, then downloadImages fetches all images in
 * parallel, and onRestoreComplete reloads ClipHelper, prunes empty categories and broadcasts
 * refresh intents. File and network work runs on new threads, while results, progress, toasts and
 * dialog changes return through mHandler on the main looper. mProgressDialog, mVersionDialog,
 * mTaskList and mListener are shared across these steps, and release() dismisses the dialogs and
 * drops the listener.
 */
package com.dortenia.gpadc.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.displaydemo.R;
import com.google.gson.JsonArray;
import com.dortenia.gpadc.demo.network.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 还原管理器
 * 
 * 使用方法：
 * RestoreManager restoreManager = new RestoreManager(activity);
 * restoreManager.showRestoreVersionDialog();
 */
public class RestoreManager {
    /**
     * Log tag used by every message this class writes.
     */
    private static final String TAG = "RestoreManager";

    /**
     * Absolute external-storage folder for the detection model; it ends with a slash because
     * downloadNext appends file names by plain string concatenation, and cleanupOldModelFiles
     * prunes .rknn and .pt files here.
     */
    private static final String MODEL_DIR = "/storage/emulated/0/rknn_model/yolo/";
    /**
     * Names of the CLIP feature and category files in the app's files directory; downloadNext
     * first saves them with a ".new" suffix and downloadImages promotes them only as a pair.
     */
    private static final String CLIP_BIN_FILE = "text_features.bin";
    private static final String CLIP_JSON_FILE = "categories.json";

    /**
     * mActivity hosts the dialogs and runOnUiThread callbacks, while mContext is the application
     * context used for toasts, preferences, storage paths and broadcasts, so background work does
     * not depend on the activity for those.
     */
    private final Activity mActivity;
    private final Context mContext;
    /**
     * Main-looper handler through which worker threads post callbacks, progress updates, toasts
     * and dialog changes.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily on the main thread by showProgressDialog and reused for every later restore.
     */
    private ProgressDialog mProgressDialog;
    private OnRestoreListener mListener;

    // 版本列表相关
    private AlertDialog mVersionDialog;
    /**
     * The same list instance is handed to TaskVersionAdapter, so loadRecentTasks clears and
     * refills it in place and the item click reads the tapped position from it.
     */
    private List<TaskVersionItem> mTaskList = new ArrayList<>();

    // 当前类别记录（用于还原后刷新）
    private String mCurrentCategory = null;

    // ================== 数据类 ==================

    /**
     * 任务版本项
     * 
     * 图片列表优先取 all_images_json，其次取 images_json
     */
    public static class TaskVersionItem {
        /**
         * One task row parsed in loadRecentTasks; every URL field defaults to an empty string when
         * the server omits it, and startRestore skips empty URLs.
         */
        public String taskId;
        public String taskName;
        public String taskType; // "yolo_only", "yolo_rknn", "yolo_clip", "clip_only"
        public String createTime;
        public String completeTime; // 完成时间（优先显示）
        /**
         * Starts as the server's image_count, then loadRecentTasks replaces it with the size of
         * the parsed image array, or 0 when no array could be parsed.
         */
        public int imageCount;
        /**
         * These flags gate which downloads startRestore queues; hasModel alone is not enough, a
         * non-empty modelRknnUrl is also required, and hasImages also needs a non-empty
         * imagesJson.
         */
        public boolean hasModel;
        public boolean hasClip;
        public boolean hasImages;

        // 下载地址
        public String modelPtUrl; // PT模型下载地址
        public String modelRknnUrl; // RKNN模型下载地址
        public String clipBinUrl; // CLIP特征文件下载地址
        public String clipJsonUrl; // CLIP类别文件下载地址
        /**
         * Array of image objects that downloadImages reads by the keys url, key, qiniu_key and
         * label; loadRecentTasks never leaves it null, falling back to an empty array.
         */
        public JsonArray imagesJson; // 图片列表

        /**
         * 获取类型显示文本
         */
        public String getTypeDisplay() {
            // Both YOLO task types map to the same label; any unrecognised type string is returned
            // unchanged as its own label.
            switch (taskType) {
                case "yolo_only":
                    return "识别模型";
                case "yolo_rknn":
                    return "识别模型";
                case "yolo_clip":
                    return "识别+分类";
                case "clip_only":
                    return "分类模型";
                default:
                    return taskType;
            }
        }

        /**
         * 获取显示时间（优先显示完成时间）
         */
        public String getTimeDisplay() {
            // loadRecentTasks stores an empty string when complete_time is missing, and that empty
            // value falls back to createTime here.
            if (completeTime != null && !completeTime.isEmpty()) {
                return completeTime;
            }
            return createTime;
        }

        /**
         * 获取信息文本
         */
        public String getInfoText() {
            // Example: a yolo_clip task with 12 images, a model and CLIP gives "识别+分类 | 12张图片 |
            // 📦模型 | 🧠CLIP".
            String info = getTypeDisplay() + " | " + imageCount + "张图片";
            if (hasModel)
                info += " | 📦模型";
            if (hasClip)
                info += " | 🧠CLIP";
            return info;
        }
    }

    // ================== 回调接口 ==================

    public interface OnRestoreListener {
        /**
         * Call order during a restore: onRestoreStart once the task is chosen, onRestoreProgress
         * with 0–100 values posted on the main thread, then either onRestoreComplete with per-kind
         * counts or onRestoreFailed with a message.
         */
        void onRestoreStart(String taskName, String taskId);

        void onRestoreProgress(int progress, String message);

        /**
         * modelCount and clipCount count successfully downloaded files, so a complete CLIP pair
         * reports 2, and clipCount is 0 when only one of the pair arrived.
         */
        void onRestoreComplete(String taskName, int modelCount, int clipCount, int imageCount);

        void onRestoreFailed(String error);
    }

    // ================== 回调接口 ==================

    /**
     * 内部下载回调接口
     */
    private interface DownloadCallback {
        /**
         * Completion hook for single downloads; onSuccess receives the absolute path of the saved
         * file.
         */
        void onSuccess(String filePath);

        void onFailure(String error);
    }

    // ================== 构造方法 ==================

    public RestoreManager(Activity activity) {
        this.mActivity = activity;
        // Storage, preference and broadcast calls all use this context, so downloads that finish
        // after the activity closes still have a valid context.
        this.mContext = activity.getApplicationContext();
    }

    /**
     * The listener may stay null; every call site checks it before invoking, and release() resets
     * it to null.
     */
    public void setListener(OnRestoreListener listener) {
        this.mListener = listener;
    }

    /**
     * 设置当前类别（用于还原后刷新显示）
     */
    public void setCurrentCategory(String category) {
        // Only read in onRestoreComplete, where a non-empty value becomes the "category" extra of
        // the RELOAD_IMAGES broadcast.
        this.mCurrentCategory = category;
        Log.d(TAG, "📌 设置当前类别: " + category);
    }

    // ================== 任务版本还原 ==================

    /**
     * 显示任务版本列表对话框
     */
    public void showRestoreVersionDialog() {
        // Nothing is shown for a missing or finishing activity, since the dialog must attach to
        // its window.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }

        // 加载布局
        View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_restore_version, null);

        // Views from dialog_restore_version: a loading label, the task list, an empty/error label,
        // a close button and the test-bundle row with its button and status text.
        TextView tvLoading = dialogView.findViewById(R.id.tv_restore_loading);
        ListView lvTasks = dialogView.findViewById(R.id.lv_restore_tasks);
        TextView tvEmpty = dialogView.findViewById(R.id.tv_restore_empty);
        Button btnClose = dialogView.findViewById(R.id.btn_close_restore);

        // 测试版布局相关
        Button btnDownloadTest = dialogView.findViewById(R.id.btn_download_test_version);
        TextView tvTestStatus = dialogView.findViewById(R.id.tv_test_version_status);
        View layoutTestVersion = dialogView.findViewById(R.id.layout_test_version);

        // 创建对话框
        mVersionDialog = new AlertDialog.Builder(mActivity)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        // A transparent window background means only the inflated layout is drawn; the dialog is
        // not cancelable, so it closes only through the close button or a task tap.
        mVersionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mVersionDialog.show();

        // 关闭按钮
        btnClose.setOnClickListener(v -> {
            // Nulling the field marks the dialog as gone so the later dismiss in the item click or
            // in release() is skipped.
            if (mVersionDialog != null) {
                mVersionDialog.dismiss();
                mVersionDialog = null;
            }
        });

        // ========== 测试版下载功能 ==========
        checkTestVersionStatus(tvTestStatus);

        // The downloaded state is rechecked on every click with the same rule as
        // checkTestVersionStatus: the folder and bestv5n.rknn must both exist.
        btnDownloadTest.setOnClickListener(v -> {
            File versionDir = new File("/storage/emulated/0/test_version");
            File yoloModel = new File(versionDir, "bestv5n.rknn");
            boolean isDownloaded = versionDir.exists() && yoloModel.exists();

            String title = isDownloaded ? "📦 测试版已下载" : "📦 下载测试版";
            String message;

            if (isDownloaded) {
                message = "测试版已下载到本地，是否重新下载覆盖？\n\n" +
                        "📥 包含文件：\n" +
                        "• 识别模型\n" +
                        "• 视觉模型\n" +
                        "• 类别特征文件\n" +
                        "• 类别图片\n\n" +
                        "📦 大小约 185 MB\n" +
                        "💡 重新下载将覆盖已有文件。";
            } else {
                message = "确定要下载测试版模型和类别文件吗？\n\n" +
                        "📥 包含文件：\n" +
                        "• 识别模型\n" +
                        "• 视觉模型\n" +
                        "• 类别特征文件\n" +
                        "• 类别图片\n\n" +
                        "📦 大小约 185 MB，请确保网络连接正常。";
            }

            new AlertDialog.Builder(mActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(isDownloaded ? "🔄 重新下载" : "✅ 确定下载", (dialog, which) -> {
                        // A redownload wipes the whole test folder first, so files from an earlier
                        // bundle cannot mix with the new ones.
                        if (isDownloaded) {
                            deleteRecursive(versionDir);
                            Log.d(TAG, "🗑️ 已删除旧测试版文件");
                        }
                        startDownloadTestVersion(btnDownloadTest, tvTestStatus);
                    })
                    .setNegativeButton("❌ 取消", null)
                    .show();
        });

        // Tapping anywhere on the test row acts like tapping its button; once all listeners are
        // wired, the recent-task list is requested.
        layoutTestVersion.setOnClickListener(v -> {
            btnDownloadTest.performClick();
        });

        // 加载最近5条任务
        loadRecentTasks(tvLoading, lvTasks, tvEmpty);
    }

    /**
     * 开始下载测试版
     */
    private void startDownloadTestVersion(Button btnDownload, TextView tvStatus) {
        // The button is disabled before any request so a second tap cannot start a parallel
        // download; downloadNextFile re-enables it only when a file finally fails.
        btnDownload.setEnabled(false);
        btnDownload.setText("⏳ 下载中...");
        tvStatus.setText("⏳ 下载中...");
        tvStatus.setTextColor(Color.parseColor("#FFC107"));

        downloadTestVersion(tvStatus, btnDownload);
    }

    /**
     * 递归删除文件夹
     */
    private void deleteRecursive(File dir) {
        // Missing paths are ignored; directories are emptied depth-first because
        // java.io.File.delete cannot remove a directory that still has entries.
        if (dir == null || !dir.exists())
            return;
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                deleteRecursive(child);
            }
        }
        dir.delete();
        Log.d(TAG, "🗑️ 删除: " + dir.getAbsolutePath());
    }

    /**
     * 检查测试版状态
     */
    private void checkTestVersionStatus(TextView tvStatus) {
        // Only the folder and bestv5n.rknn decide the status; the other bundle files are not
        // checked.
        File versionDir = new File("/storage/emulated/0/test_version");
        File yoloModel = new File(versionDir, "bestv5n.rknn");

        if (versionDir.exists() && yoloModel.exists()) {
            tvStatus.setText("✅ 已下载");
            tvStatus.setTextColor(Color.parseColor("#4CAF50"));
        } else {
            tvStatus.setText("📥 未下载");
            tvStatus.setTextColor(Color.parseColor("#FF9800"));
        }
    }

    /**
     * 下载测试版
     */
    private void downloadTestVersion(TextView tvStatus, Button btnDownload) {
        // 本地保存目录
        String saveDir = "/storage/emulated/0/test_version";
        // The folder is created up front so the temporary files can be written; downloadFileToPath
        // would also create missing parent folders itself.
        File dir = new File(saveDir);
        dir.mkdirs();  // 确保目录存在

        // 获取服务器地址
        String baseUrl = ApiClient.getBaseUrl();

        // 逐个下载文件
        String[] files = {
            "bestv5n.rknn",
            "clip_images_cn.rknn",
            "text_features.bin",
            "categories.json"
        };

        // Files are fetched in array order, one at a time, starting at index 0; each success calls
        // this method with the next index.
        downloadNextFile(files, 0, saveDir, tvStatus, btnDownload, baseUrl);
    }

    /**
     * 递归下载文件
     */
    private void downloadNextFile(String[] files, int index, String saveDir, TextView tvStatus, Button btnDownload, String baseUrl) {
        // Reached only after every file succeeded; loading copies large files, so it runs on a new
        // thread instead of the main thread that delivers these callbacks.
        if (index >= files.length) {
            // 全部下载完成
            tvStatus.setText("✅ 已下载");
            tvStatus.setTextColor(Color.parseColor("#4CAF50"));
            btnDownload.setEnabled(false);
            btnDownload.setText("✅ 已获取");

            Toast.makeText(mContext, "✅ 测试版下载完成！", Toast.LENGTH_SHORT).show();

            // 加载测试版（复制大文件，在后台线程执行）
            new Thread(() -> loadTestVersion(saveDir)).start();
            return;
        }

        String fileName = files[index];
        // Each file name is appended to the server's test-version download route built on
        // ApiClient's base URL.
        String url = baseUrl + "/api/test_version/download/" + fileName;
        String savePath = saveDir + "/" + fileName;

        // 更新进度
        int progress = (index * 100) / files.length;
        tvStatus.setText("⏳ 下载中 " + progress + "%");
        tvStatus.setTextColor(Color.parseColor("#FFC107"));

        // Both callbacks arrive on the main thread through mHandler, so the status views and
        // button can be changed directly.
        downloadFileToPath(url, savePath, new DownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                // 递归下载下一个文件
                downloadNextFile(files, index + 1, saveDir, tvStatus, btnDownload, baseUrl);
            }

            @Override
            public void onFailure(String error) {
                // 🔥 重试一次
                downloadFileToPath(url, savePath, new DownloadCallback() {
                    @Override
                    public void onSuccess(String filePath) {
                        downloadNextFile(files, index + 1, saveDir, tvStatus, btnDownload, baseUrl);
                    }

                    @Override
                    public void onFailure(String retryError) {
                        Log.w(TAG, "⚠️ 下载失败: " + fileName);
                        // 文件不全时不加载，删除已下载的部分并允许重新下载
                        deleteRecursive(new File(saveDir));
                        tvStatus.setText("❌ 下载失败: " + fileName);
                        tvStatus.setTextColor(Color.parseColor("#F44336"));
                        btnDownload.setEnabled(true);
                        btnDownload.setText("📥 下载");
                    }
                });
            }
        });
    }

    /**
     * 下载测试版图片
     */
    private void downloadTestVersionImages(String saveDir, TextView tvStatus, Button btnDownload) {
        // Reads a map from category name to image list, wipes local images, downloads every image
        // in parallel and finishes once successes plus failures reach the total; progress here
        // runs 60, then 65 to 95.
        updateProgress(60, "⏳ 获取测试版图片清单...");

        ApiClient.get("/api/test_version/categories_with_images", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                mActivity.runOnUiThread(() -> {
                    try {
                        JSONObject resp = new JSONObject(response);
                        // A nonzero code, an empty data object, a zero image total, a parse error
                        // or a network error all still end in finishTestVersionDownload, so the
                        // models are loaded even without images.
                        if (resp.getInt("code") != 0) {
                            Log.e(TAG, "获取图片清单失败: " + resp.optString("msg"));
                            finishTestVersionDownload(saveDir, tvStatus, btnDownload);
                            return;
                        }

                        JSONObject data = resp.getJSONObject("data");
                        // Category names are the keys of the data object; each maps to an array of
                        // objects carrying url and name.
                        JSONArray catNames = data.names();

                        if (catNames == null || catNames.length() == 0) {
                            Log.w(TAG, "测试版没有图片，直接加载");
                            finishTestVersionDownload(saveDir, tvStatus, btnDownload);
                            return;
                        }

                        // 统计总图片数
                        int totalImages = 0;
                        for (int i = 0; i < catNames.length(); i++) {
                            String catName = catNames.getString(i);
                            JSONArray imgs = data.getJSONArray(catName);
                            if (imgs != null)
                                totalImages += imgs.length();
                        }

                        Log.d(TAG, "📷 测试版共 " + totalImages + " 张图片");

                        if (totalImages == 0) {
                            finishTestVersionDownload(saveDir, tvStatus, btnDownload);
                            return;
                        }

                        // 下载所有图片
                        LocalImageManager localManager = new LocalImageManager(mContext);

                        // 🔥 清空本地旧图片
                        clearAllImages(localManager);

                        // Single-element arrays serve as mutable counters that the anonymous
                        // callbacks can change; the total is copied to a final local for the same
                        // reason.
                        int[] downloaded = { 0 };
                        int[] failed = { 0 };
                        int finalTotalImages = totalImages;

                        for (int catIdx = 0; catIdx < catNames.length(); catIdx++) {
                            String catName = catNames.getString(catIdx);
                            JSONArray imgs = data.getJSONArray(catName);

                            if (imgs == null)
                                continue;

                            for (int idx = 0; idx < imgs.length(); idx++) {
                                JSONObject img = imgs.getJSONObject(idx);
                                String url = img.optString("url", "");
                                String filename = img.optString("name", "");

                                // An entry without a url counts as failed at once, so the
                                // completion check can still reach the total.
                                if (url == null || url.isEmpty()) {
                                    failed[0]++;
                                    checkTestImagesDone(downloaded[0], failed[0], finalTotalImages, saveDir, tvStatus,
                                            btnDownload);
                                    continue;
                                }

                                // 🔥 服务器返回的是完整URL，直接下载
                                downloadSingleImage(url, catName, "", localManager, new DownloadCallback() {
                                    @Override
                                    public void onSuccess(String filePath) {
                                        downloaded[0]++;
                                        // 🔥 标记已训练
                                        markImageAsTrained(filePath);
                                        // Example: 20 images with 10 saved gives 65 + 10*30/20 =
                                        // 80 percent.
                                        int progress = 65 + (downloaded[0] * 30 / finalTotalImages);
                                        updateProgress(progress,
                                                "📷 图片 " + downloaded[0] + "/" + finalTotalImages);
                                        checkTestImagesDone(downloaded[0], failed[0], finalTotalImages, saveDir,
                                                tvStatus, btnDownload);
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        failed[0]++;
                                        Log.e(TAG, "下载测试版图片失败: " + catName + ", " + error);
                                        checkTestImagesDone(downloaded[0], failed[0], finalTotalImages, saveDir,
                                                tvStatus,
                                                btnDownload);
                                    }
                                });
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "解析图片清单失败", e);
                        finishTestVersionDownload(saveDir, tvStatus, btnDownload);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "获取图片清单网络失败: " + error);
                mActivity.runOnUiThread(() -> finishTestVersionDownload(saveDir, tvStatus, btnDownload));
            }
        });
    }

    /**
     * Every image callback rechecks, so the finish step runs on whichever callback brings
     * successes plus failures up to the total.
     */
    private void checkTestImagesDone(int downloaded, int failed, int total, String saveDir,
            TextView tvStatus, Button btnDownload) {
        if (downloaded + failed >= total) {
            finishTestVersionDownload(saveDir, tvStatus, btnDownload);
        }
    }

    private void finishTestVersionDownload(String saveDir, TextView tvStatus, Button btnDownload) {
        // Same end state as downloadNextFile's completion path: status set to downloaded, button
        // locked, then loading started on a background thread.
        dismissProgressDialog();

        tvStatus.setText("✅ 已下载");
        tvStatus.setTextColor(Color.parseColor("#4CAF50"));
        btnDownload.setEnabled(false);
        btnDownload.setText("✅ 已获取");

        Toast.makeText(mContext, "✅ 测试版下载完成！", Toast.LENGTH_LONG).show();

        // 加载测试版到本地软件（复制大文件，在后台线程执行）
        new Thread(() -> loadTestVersion(saveDir)).start();
    }

    /**
     * 加载测试版到本地
     */
  private void loadTestVersion(String saveDir) {
    // Runs on a worker thread, so each toast is posted through mHandler; both model files are
    // required, while the feature file, category file and category_images folder are copied only
    // when present.
    try {
        File versionDir = new File(saveDir);
        
        // 检查文件是否存在
        if (!versionDir.exists()) {
            Log.e(TAG, "❌ 测试版目录不存在: " + saveDir);
            mHandler.post(() -> Toast.makeText(mContext, "❌ 测试版目录不存在", Toast.LENGTH_SHORT).show());
            return;
        }
        
        File yoloSrc = new File(saveDir, "bestv5n.rknn");
        File clipSrc = new File(saveDir, "clip_images_cn.rknn");
        File binSrc = new File(saveDir, "text_features.bin");
        File jsonSrc = new File(saveDir, "categories.json");
        
        // 检查必要的文件
        if (!yoloSrc.exists()) {
            Log.e(TAG, "❌ YOLO 模型不存在");
            mHandler.post(() -> Toast.makeText(mContext, "❌ YOLO 模型文件缺失", Toast.LENGTH_SHORT).show());
            return;
        }
        
        if (!clipSrc.exists()) {
            Log.e(TAG, "❌ CLIP 模型不存在");
            mHandler.post(() -> Toast.makeText(mContext, "❌ CLIP 模型文件缺失", Toast.LENGTH_SHORT).show());
            return;
        }
        
        // 1. 复制 YOLO 模型到 /storage/emulated/0/rknn_model/yolo/
        File yoloDst = new File(MODEL_DIR, "bestv5n.rknn");
        // Creates the external model folder when needed; copyFile overwrites any existing
        // bestv5n.rknn.
        yoloDst.getParentFile().mkdirs();
        copyFile(yoloSrc, yoloDst);
        Log.d(TAG, "✅ YOLO 模型已复制: " + yoloDst.getAbsolutePath());
        
        // 2. 复制 CLIP 模型到 cache/
        File clipCacheDir = mContext.getCacheDir();
        // The CLIP image model goes to the app cache directory, not to MODEL_DIR.
        File clipDst = new File(clipCacheDir, "clip_images_cn.rknn");
        copyFile(clipSrc, clipDst);
        Log.d(TAG, "✅ CLIP 模型已复制到 cache: " + clipDst.getAbsolutePath());
        
        // 3. 复制特征文件到 files/
        File binDst = new File(mContext.getFilesDir(), CLIP_BIN_FILE);
        File jsonDst = new File(mContext.getFilesDir(), CLIP_JSON_FILE);
        
        if (binSrc.exists()) {
            copyFile(binSrc, binDst);
            Log.d(TAG, "✅ 特征文件已复制: " + binDst.getAbsolutePath());
        }
        
        if (jsonSrc.exists()) {
            copyFile(jsonSrc, jsonDst);
            Log.d(TAG, "✅ 类别文件已复制: " + jsonDst.getAbsolutePath());
        }
        
        // 4. 复制类别图片到 uploaded_datasets/{deviceId}/
        File imagesSrcDir = new File(saveDir, "category_images");
        if (imagesSrcDir.exists() && imagesSrcDir.isDirectory()) {
            // The target folder is keyed by the same device id sent in server requests, and it is
            // emptied first so images from an earlier set do not remain.
            String deviceId = getDeviceId();
            File imagesDstDir = new File(mContext.getFilesDir(), "uploaded_datasets/" + deviceId);
            
            //  先清空目标目录，避免残留旧文件
            if (imagesDstDir.exists()) {
                deleteRecursive(imagesDstDir);
            }
            
            //  复制图片
            copyDir(imagesSrcDir, imagesDstDir);
            Log.d(TAG, "✅ 类别图片已复制到: " + imagesDstDir.getAbsolutePath());
            
            //  计算图片数量用于日志显示
            int totalImages = countImages(imagesDstDir);
            Log.d(TAG, "✅ 共复制 " + totalImages + " 张类别图片");
            
        } else {
            Log.w(TAG, "⚠️ 没有 category_images 目录，跳过图片复制");
        }
        
        // 5. 重新加载 CLIP
        ClipHelper clipHelper = ClipHelper.getInstance(mContext);
        // ClipHelper reloads its models and rereads categories from the files just copied before
        // pages are told to refresh.
        if (clipHelper != null) {
            clipHelper.reloadModels();
            clipHelper.refreshCategoriesFromFiles();
            Log.d(TAG, "✅ CLIP 已重新加载");
        }
        
        // 6. 发送广播刷新所有页面
        Intent refreshIntent = new Intent("CLIP_FEATURES_UPDATED");
        refreshIntent.putExtra("action", "test_version_loaded");
        refreshIntent.putExtra("task_name", "测试版");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(refreshIntent);
        
        mHandler.post(() -> Toast.makeText(mContext, "✅ 测试版加载成功！", Toast.LENGTH_SHORT).show());
        
    } catch (Exception e) {
        Log.e(TAG, "❌ 加载测试版失败", e);
        mHandler.post(() -> Toast.makeText(mContext, "❌ 加载测试版失败: " + e.getMessage(), Toast.LENGTH_LONG).show());
    }
}
/**
 * Recursively mirrors srcDir into dstDir, creating folders as needed and overwriting files with
 * the same name.
 */
private void copyDir(File srcDir, File dstDir) throws Exception {
    if (!dstDir.exists()) dstDir.mkdirs();
    for (File file : srcDir.listFiles()) {
        if (file.isDirectory()) {
            copyDir(file, new File(dstDir, file.getName()));
        } else {
            copyFile(file, new File(dstDir, file.getName()));
        }
    }
}

/**
 * Counts files ending in .jpg, .jpeg or .png, ignoring case, in dir and all its subfolders; a path
 * that is not a directory gives 0.
 */
private int countImages(File dir) {
    int count = 0;
    if (dir.isDirectory()) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                count += countImages(file);
            } else {
                String name = file.getName().toLowerCase();
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                    count++;
                }
            }
        }
    }
    return count;
}
    /**
     * 复制文件
     */
    private void copyFile(File src, File dst) throws Exception {
        // Streams in 8 KB chunks; try-with-resources closes both streams even when a read or write
        // throws, and the exception passes to the caller.
        try (java.io.FileInputStream fis = new java.io.FileInputStream(src);
             java.io.FileOutputStream fos = new java.io.FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        }
    }

    /**
     * 加载最近5条任务
     */
    private void loadRecentTasks(TextView tvLoading, ListView lvTasks, TextView tvEmpty) {
        // Only the loading label is visible until the response arrives.
        tvLoading.setVisibility(View.VISIBLE);
        lvTasks.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);

        String deviceId = getDeviceId();
        Log.d(TAG, "📥 获取最近5次任务, deviceId=" + deviceId);

        // The server returns up to five tasks for this device; both handlers switch to the UI
        // thread because they change views.
        ApiClient.get("/api/recent_tasks?device_id=" + deviceId + "&limit=5", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                mActivity.runOnUiThread(() -> {
                    tvLoading.setVisibility(View.GONE);

                    try {
                        JSONObject resp = new JSONObject(response);
                        // Expected shape is code 0 with a "data" array of task objects; any other
                        // code shows the server's msg in the empty label.
                        if (resp.getInt("code") == 0) {
                            JSONArray data = resp.getJSONArray("data");
                            // Cleared before parsing so a reload does not append to the previous
                            // rows.
                            mTaskList.clear();

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject taskJson = data.getJSONObject(i);
                                TaskVersionItem item = new TaskVersionItem();
                                // task_id is required: getString throws when it is missing, and
                                // the outer catch then shows a parse error while the list stays
                                // hidden.
                                item.taskId = taskJson.getString("task_id");
                                item.taskName = taskJson.optString("task_name", "未命名任务");
                                item.taskType = taskJson.optString("task_type", "yolo_only");
                                item.createTime = taskJson.optString("create_time", "");
                                item.completeTime = taskJson.optString("complete_time", "");
                                item.imageCount = taskJson.optInt("image_count", 0);
                                item.hasModel = taskJson.optBoolean("has_model", false);
                                item.hasClip = taskJson.optBoolean("has_clip", false);
                                item.hasImages = taskJson.optBoolean("has_images", false);
                                item.modelPtUrl = taskJson.optString("model_pt_url", "");
                                item.modelRknnUrl = taskJson.optString("model_rknn_url", "");
                                item.clipBinUrl = taskJson.optString("clip_bin_url", "");
                                item.clipJsonUrl = taskJson.optString("clip_json_url", "");

                                // 处理图片列表
                                try {
                                    // 优先使用 all_images_json
                                    String allImagesStr = taskJson.optString("all_images_json", "");
                                    // all_images_json takes precedence over images_json, and the
                                    // literal string "null" is treated as a missing field.
                                    if (allImagesStr != null && !allImagesStr.isEmpty() && !"null".equals(allImagesStr)) {
                                        item.imagesJson = new com.google.gson.Gson().fromJson(allImagesStr,
                                                com.google.gson.JsonArray.class);
                                        // The image count is replaced by the array length so the
                                        // row shows how many images will actually be requested.
                                        item.imageCount = item.imagesJson.size();
                                        Log.d(TAG, "✅ 使用 all_images_json: " + item.imageCount + " 张");
                                    } else {
                                        // 兜底使用 images_json
                                        String imagesStr = taskJson.optString("images_json", "[]");
                                        if (imagesStr != null && !imagesStr.isEmpty() && !"null".equals(imagesStr)) {
                                            item.imagesJson = new com.google.gson.Gson().fromJson(imagesStr,
                                                    com.google.gson.JsonArray.class);
                                            item.imageCount = item.imagesJson.size();
                                            Log.d(TAG, "✅ 使用 images_json: " + item.imageCount + " 张");
                                        } else {
                                            item.imagesJson = new com.google.gson.JsonArray();
                                            item.imageCount = 0;
                                            Log.w(TAG, "⚠️ 没有图片数据");
                                        }
                                    }
                                } catch (Exception e) {
                                    // A malformed image list keeps the task in the list with no
                                    // images instead of dropping it.
                                    Log.e(TAG, "解析图片列表失败", e);
                                    item.imagesJson = new com.google.gson.JsonArray();
                                    item.imageCount = 0;
                                }

                                mTaskList.add(item);
                            }

                            // 显示列表
                            if (mTaskList.isEmpty()) {
                                tvEmpty.setVisibility(View.VISIBLE);
                                tvEmpty.setText("📭 暂无已完成的任务");
                                lvTasks.setVisibility(View.GONE);
                            } else {
                                lvTasks.setVisibility(View.VISIBLE);

                                // 创建适配器
                                TaskVersionAdapter adapter = new TaskVersionAdapter(mActivity, mTaskList);
                                lvTasks.setAdapter(adapter);

                                // 设置点击监听
                                lvTasks.setOnItemClickListener((parent, view, position, id) -> {
                                    // The position indexes mTaskList directly, which is the
                                    // adapter's backing list.
                                    TaskVersionItem selected = mTaskList.get(position);
                                    setRestorePoint(selected.taskId, selected.taskName, selected);

                                    // 关闭对话框
                                    if (mVersionDialog != null) {
                                        mVersionDialog.dismiss();
                                        mVersionDialog = null;
                                    }
                                });
                            }
                        } else {
                            tvEmpty.setVisibility(View.VISIBLE);
                            tvEmpty.setText("❌ " + resp.optString("msg", "加载失败"));
                            Log.e(TAG, "加载任务失败: " + resp.optString("msg"));
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "解析任务列表失败", e);
                        tvEmpty.setVisibility(View.VISIBLE);
                        tvEmpty.setText("❌ 解析失败: " + e.getMessage());
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                mActivity.runOnUiThread(() -> {
                    tvLoading.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("❌ 网络请求失败: " + error);
                    Toast.makeText(mActivity, "加载失败: " + error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * 设置选中任务为当前还原点（并上报服务器），然后开始还原
     */
    private void setRestorePoint(String taskId, String taskName, TaskVersionItem task) {
        // Stops quietly when the activity is gone, because the restore that follows shows a
        // progress dialog on it.
        if (mActivity == null || mActivity.isFinishing())
            return;

        Log.d(TAG, "📌 设置还原点: " + taskName + " (" + taskId + ")");

        // 调用API设置服务器端还原点
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("device_id", getDeviceId());
        json.addProperty("restore_task_id", taskId);

        // A nonzero reply code aborts the restore and reports failure; a network failure still
        // continues to startRestore; a reply that cannot be parsed only shows a toast.
        ApiClient.postJson("/api/set_restore_point", json, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    com.google.gson.JsonObject resp = new com.google.gson.Gson().fromJson(response,
                            com.google.gson.JsonObject.class);
                    if (resp.get("code").getAsInt() == 0) {
                        // The server's restore_task_id is used only for the log line; the restore
                        // itself runs the locally selected task.
                        String restoreTaskId = resp.has("restore_task_id") 
                            ? resp.get("restore_task_id").getAsString() : taskId;
                        Log.d(TAG, "✅ 还原点已设置: " + restoreTaskId);
                        Toast.makeText(mContext, "✅ 已设置还原点: " + taskName, Toast.LENGTH_SHORT).show();
                        
                        // 开始还原操作
                        startRestore(task);
                    } else {
                        String msg = resp.has("msg") ? resp.get("msg").getAsString() : "设置还原点失败";
                        Log.e(TAG, "❌ 设置还原点失败: " + msg);
                        Toast.makeText(mContext, "❌ " + msg, Toast.LENGTH_SHORT).show();
                        if (mListener != null) {
                            mListener.onRestoreFailed(msg);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析设置还原点响应失败", e);
                    Toast.makeText(mContext, "❌ 设置还原点失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, "设置还原点失败: " + error);
                // 即使设置失败也继续执行还原
                Toast.makeText(mContext, "⚠️ 设置还原点失败: " + error + "，继续还原", Toast.LENGTH_SHORT).show();
                startRestore(task);
            }
        });
    }

    /**
     * 开始还原流程
     */
    private void startRestore(TaskVersionItem task) {
        Log.d(TAG, "🔄 开始还原: " + task.taskName + " (" + task.taskId + ")");

        if (mListener != null) {
            mListener.onRestoreStart(task.taskName, task.taskId);
        }

        // showProgressDialog posts to the main thread, so the dialog appears after the currently
        // running main-thread work ends.
        showProgressDialog("🔄 还原中", "准备下载 " + task.taskName + " ...");

        // 准备下载列表
        List<DownloadItem> downloadItems = new ArrayList<>();

        // Weights share the 0–60 progress range: model 50, feature file 30, category file 20; the
        // image entry has weight 0 and only marks that images follow.
        if (task.hasModel) {
            // 只下载 RKNN 模型，不下载 PT
            if (task.modelRknnUrl != null && !task.modelRknnUrl.isEmpty()) {
                downloadItems.add(new DownloadItem(task.modelRknnUrl, "bestv5n.rknn", "RKNN模型", 50));
            } else {
                Log.w(TAG, "⚠️ 没有 RKNN 模型 URL，跳过模型下载");
            }
        }
        if (task.hasClip) {
            if (task.clipBinUrl != null && !task.clipBinUrl.isEmpty()) {
                downloadItems.add(new DownloadItem(task.clipBinUrl, CLIP_BIN_FILE, "CLIP特征", 30));
            }
            if (task.clipJsonUrl != null && !task.clipJsonUrl.isEmpty()) {
                downloadItems.add(new DownloadItem(task.clipJsonUrl, CLIP_JSON_FILE, "CLIP类别", 20));
            }
        }
        // 图片单独处理
        if (task.hasImages && task.imagesJson != null && task.imagesJson.size() > 0) {
            // Empty url and file name; downloadNext recognises this entry by its label and hands
            // over to downloadImages.
            downloadItems.add(new DownloadItem("", "", "图片", 0)); // 占位，后面单独处理
        }

        // An empty list means the task had neither a usable URL nor images, so the restore is
        // reported as failed.
        if (downloadItems.isEmpty()) {
            dismissProgressDialog();
            String msg = "⚠️ 没有可下载的文件\n需要: RKNN模型 或 CLIP文件";
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            if (mListener != null) {
                mListener.onRestoreFailed(msg);
            }
            return;
        }

        Log.d(TAG, "📥 准备下载 " + downloadItems.size() + " 个文件:");
        for (DownloadItem item : downloadItems) {
            Log.d(TAG, "  - " + item.label + " (" + item.fileName + ")");
        }

        // counts holds successes as {models, CLIP files, images} and is shared through the whole
        // chain into onRestoreComplete.
        downloadNext(task, downloadItems, 0, new int[] { 0, 0, 0 });
    }

    /**
     * 递归下载文件
     */
    private void downloadNext(TaskVersionItem task, List<DownloadItem> items, int index, int[] counts) {
        // Ending the list without an image entry also goes to downloadImages, so it runs exactly
        // once per restore either way.
        if (index >= items.size()) {
            // 下载图片
            downloadImages(task, counts);
            return;
        }

        DownloadItem item = items.get(index);

        // 计算整体进度
        int totalWeight = 0;
        for (DownloadItem each : items)
            totalWeight += each.weight;
        int currentWeight = 0;
        for (int i = 0; i < index; i++)
            currentWeight += items.get(i).weight;
        // Example with model, feature and category files (total weight 100): index 0 gives 0,
        // index 1 gives 50*60/100 = 30, index 2 gives 80*60/100 = 48.
        int progress = (totalWeight > 0) ? (currentWeight * 60 / totalWeight) : 0;

        // The image entry is always added last, so returning here ends the sequential chain.
        if (item.label.equals("图片")) {
            // 图片单独处理
            downloadImages(task, counts);
            return;
        }

        updateProgress(progress, "下载 " + item.label + " ...");

        // 根据文件名决定保存路径
        String savePath;
        // .rknn files go straight into MODEL_DIR; feature and category files get ".new" so a
        // half-finished pair never replaces the working one.
        if (item.fileName.endsWith(".rknn")) {
            // 模型直接保存到 rknn_model/yolo/
            savePath = MODEL_DIR + item.fileName;
        } else if (item.fileName.equals(CLIP_BIN_FILE) || item.fileName.equals(CLIP_JSON_FILE)) {
            // 特征和类别文件先保存为 .new 到 files/，两者都下载成功后再一起替换（见 downloadImages）
            savePath = mContext.getFilesDir() + "/" + item.fileName + ".new";
        } else {
            savePath = mContext.getFilesDir() + "/" + item.fileName;
        }

        Log.d(TAG, "📥 下载: " + item.label + " -> " + savePath);

        downloadFileToPath(item.url, savePath, new DownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                // Labels are matched by substring: "CLIP特征" and "CLIP类别" raise counts[1], while
                // "RKNN模型" raises counts[0].
                if (item.label.contains("CLIP") || item.label.contains("类别")) {
                    counts[1]++;
                } else if (item.label.contains("RKNN") || item.label.contains("模型")) {
                    counts[0]++;
                }
                // 下载下一个
                downloadNext(task, items, index + 1, counts);
            }

            @Override
            public void onFailure(String error) {
                // A failed file does not stop the restore; it simply is not counted.
                Log.w(TAG, "⚠️ 下载 " + item.label + " 失败: " + error);
                // 继续下一个
                downloadNext(task, items, index + 1, counts);
            }
        });
    }

    /**
     * 下载文件到指定路径（带重试机制）
     */
    private void downloadFileToPath(String url, String savePath, DownloadCallback callback) {
        // An empty URL fails synchronously on the calling thread; every other outcome is posted to
        // the main thread.
        if (url == null || url.isEmpty()) {
            callback.onFailure("URL为空");
            return;
        }
        
        new Thread(() -> {
            int maxRetries = 3;
            int retryCount = 0;
            Exception lastError = null;
            
            // Up to three attempts, each with a fresh client; any exception inside an attempt,
            // including a non-2xx status, leads to the next attempt.
            while (retryCount < maxRetries) {
                try {
                    retryCount++;
                    Log.d(TAG, "📥 下载尝试 " + retryCount + "/" + maxRetries + ": " + savePath);
                    
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(60, TimeUnit.SECONDS)
                            .readTimeout(180, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .build();
                    
                    // Accept-Encoding identity asks the server for the body uncompressed, so the
                    // bytes written are the file as served.
                    Request request = new Request.Builder()
                            .url(url)
                            .addHeader("Accept-Encoding", "identity")
                            .build();
                    
                    Response response = client.newCall(request).execute();
                    // A missing body or non-2xx status closes the response and throws, which sends
                    // control to the retry handling below.
                    if (response.isSuccessful() && response.body() != null) {
                        File targetFile = new File(savePath);
                        File parentDir = targetFile.getParentFile();
                        if (parentDir != null && !parentDir.exists()) {
                            parentDir.mkdirs();
                        }
                        
                        long contentLength = response.body().contentLength();
                        long totalRead = 0;
                        
                        // 先写入同目录的临时文件，完整下载后再替换目标文件，失败时不损坏已有文件
                        File tmpFile = new File(savePath + ".tmp");
                        // The stream and the temporary file are closed by try-with-resources
                        // before the size check and rename below.
                        try (InputStream is = response.body().byteStream();
                             FileOutputStream fos = new FileOutputStream(tmpFile)) {
                            byte[] buffer = new byte[65536];
                            int len;
                            
                            while ((len = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                                totalRead += len;
                            }
                            fos.flush();
                        }
                        
                        // 验证文件大小
                        if (tmpFile.exists() && tmpFile.length() > 0) {
                            // A zero-length result counts as failure; the target is replaced only
                            // after the whole body is on disk, and a failed rename also triggers
                            // another attempt.
                            if (!tmpFile.renameTo(targetFile)) {
                                throw new Exception("替换文件失败: " + targetFile.getName());
                            }
                            Log.d(TAG, "✅ 文件保存成功: " + targetFile.getAbsolutePath() + " ("
                                    + targetFile.length() + " bytes)");
                            mHandler.post(() -> callback.onSuccess(targetFile.getAbsolutePath()));
                            return; // 成功返回
                        } else {
                            throw new Exception("文件写入后大小为0");
                        }
                    } else {
                        response.close();
                        throw new Exception("HTTP " + response.code());
                    }
                } catch (Exception e) {
                    // The temporary file from the failed attempt is removed before the next one.
                    new File(savePath + ".tmp").delete();
                    lastError = e;
                    Log.w(TAG, "⚠️ 下载失败 (尝试 " + retryCount + "/" + maxRetries + "): " + e.getMessage());
                    
                    if (retryCount < maxRetries) {
                        try {
                            // Backoff grows with the attempt: 2 s after the first failure and 4 s
                            // after the second; no wait follows the third.
                            Thread.sleep(2000 * retryCount); // 等待时间随重试次数递增
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
            
            // 所有重试都失败
            final Exception finalError = lastError;
            // lastError holds the exception from the final attempt, and its message is what the
            // callback receives.
            mHandler.post(() -> callback.onFailure(finalError != null ? finalError.getMessage() : "未知错误"));
        }).start();
    }

    /**
     * 下载图片
     * url 为空时从 key 构造 URL，下载成功的图片标记为已训练
     */
    private void downloadImages(TaskVersionItem task, int[] counts) {
        // 特征与类别按位置对应：只有两者都下载成功才一起替换，否则保留原有的一对
        File binNew = new File(mContext.getFilesDir(), CLIP_BIN_FILE + ".new");
        File jsonNew = new File(mContext.getFilesDir(), CLIP_JSON_FILE + ".new");
        // When only one of the pair arrived, both .new files are removed and zeroing counts[1]
        // makes the summary report no CLIP files.
        if (binNew.exists() && jsonNew.exists()) {
            binNew.renameTo(new File(mContext.getFilesDir(), CLIP_BIN_FILE));
            jsonNew.renameTo(new File(mContext.getFilesDir(), CLIP_JSON_FILE));
        } else {
            binNew.delete();
            jsonNew.delete();
            counts[1] = 0;
        }

        // Also reached for tasks queued without an image entry; completion then reports zero
        // images and local images are left in place.
        if (task.imagesJson == null || task.imagesJson.size() == 0) {
            Log.w(TAG, "️ 没有图片，跳过图片下载");
            onRestoreComplete(task, counts[0], counts[1], 0);
            return;
        }

        // The image phase covers progress 70 to 100.
        updateProgress(70, " 正在下载 " + task.imagesJson.size() + " 张图片...");

        LocalImageManager localManager = new LocalImageManager(mContext);

        // 🔥 1. 清空所有旧图片
        Log.d(TAG, "🗑️ 清空所有旧图片...");
        // The wipe happens before any download, so images from the previous set are gone even if
        // every new download fails; trained marks are cleared too.
        clearAllImages(localManager);

        // 🔥 2. 下载所有图片
        int total = task.imagesJson.size();
        // downloaded counts every finished image, saved or failed, so completion fires once when
        // it reaches total; counts[2] counts only saved images.
        int[] downloaded = { 0 };

        // Every download starts in this loop, each on its own thread, and their callbacks finish
        // in any order.
        for (int i = 0; i < task.imagesJson.size(); i++) {
            try {
                com.google.gson.JsonObject img = task.imagesJson.get(i).getAsJsonObject();
                String url = img.has("url") ? img.get("url").getAsString() : "";
                String key = img.has("key") ? img.get("key").getAsString() : "";
                // A missing label falls back to "food", which becomes the category passed to
                // LocalImageManager.saveImage.
                String label = img.has("label") ? img.get("label").getAsString() : "food";

                // 🔥 3. 七牛云 key 支持
                if (key == null || key.isEmpty()) {
                    // key falls back to qiniu_key when it is absent or empty.
                    key = img.has("qiniu_key") ? img.get("qiniu_key").getAsString() : "";
                }

                // 🔥 4. 如果 url 为空但 key 存在，构造 URL
                if (url == null || url.isEmpty()) {
                    if (key != null && !key.isEmpty()) {
                        // When only a key is given, a URL is built by appending it to a fixed
                        // prefix.
                        url = "http://images.example/" + key;
                    }
                }

                // 🔥 5. 下载（优先用 url）
                if (url != null && !url.isEmpty()) {
                    downloadSingleImage(url, label, key, localManager, new DownloadCallback() {
                        @Override
                        public void onSuccess(String filePath) {
                            downloaded[0]++;
                            counts[2]++;
                            // Example: 40 images with 10 finished gives 70 + 10*30/40 = 77
                            // percent.
                            int progress = 70 + (downloaded[0] * 30 / total);
                            updateProgress(progress, "📷 图片 " + downloaded[0] + "/" + total);

                            // 🔥 6. 标记已训练
                            markImageAsTrained(filePath);

                            if (downloaded[0] >= total) {
                                onRestoreComplete(task, counts[0], counts[1], counts[2]);
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            downloaded[0]++;
                            Log.e(TAG, "❌ 下载图片失败: " + error);
                            if (downloaded[0] >= total) {
                                onRestoreComplete(task, counts[0], counts[1], counts[2]);
                            }
                        }
                    });
                } else {
                    // Entries with neither url nor key still advance the counter so completion is
                    // not blocked.
                    Log.w(TAG, "⚠️ url 为空，跳过");
                    downloaded[0]++;
                    if (downloaded[0] >= total) {
                        onRestoreComplete(task, counts[0], counts[1], counts[2]);
                    }
                }
            } catch (Exception e) {
                // A malformed entry, such as one that is not a JSON object, counts as finished for
                // the same reason.
                Log.e(TAG, "❌ 解析图片数据失败: " + e.getMessage());
                downloaded[0]++;
                if (downloaded[0] >= total) {
                    onRestoreComplete(task, counts[0], counts[1], counts[2]);
                }
            }
        }
    }

    /**
     * 清空所有本地图片
     */
    private void clearAllImages(LocalImageManager localManager) {
        // Deletes every image LocalImageManager lists and clears the whole trained_images
        // preferences file; errors are logged and swallowed so the caller carries on.
        try {
            List<LocalImageManager.LocalImageItem> allImages = localManager.getAllImages();
            Log.d(TAG, " 找到 " + allImages.size() + " 张旧图片");

            int deletedCount = 0;
            for (LocalImageManager.LocalImageItem item : allImages) {
                boolean deleted = localManager.deleteImage(item.filePath);
                if (deleted) {
                    deletedCount++;
                    Log.d(TAG, "🗑️ 删除旧图片: " + item.filePath);
                }
            }

            // 清空已训练标记
            SharedPreferences prefs = mContext.getSharedPreferences("trained_images", Context.MODE_PRIVATE);
            // apply updates the in-memory preferences at once and writes to disk later, so marks
            // added right after this are kept.
            prefs.edit().clear().apply();

            Log.d(TAG, "✅ 清空完成，删除 " + deletedCount + " 张旧图片，已训练标记已清除");
        } catch (Exception e) {
            Log.e(TAG, "清空旧图片失败", e);
        }
    }

    /**
     * 下载单张图片
     * 优先使用 url，url 为空时从 key 构造
     */
    private void downloadSingleImage(String url, String label, String key, LocalImageManager localManager,
            DownloadCallback callback) {
        // Runs on its own thread with a separate client using 30 s connect and 60 s read timeouts.
        new Thread(() -> {
            try {
                String finalUrl = url;

                // 🔥 如果 url 为空，从 key 构造
                if (finalUrl == null || finalUrl.isEmpty()) {
                    // Both url and key empty is a failure; otherwise the key is appended to the
                    // same fixed prefix used in downloadImages.
                    if (key == null || key.isEmpty()) {
                        mHandler.post(() -> callback.onFailure("url 和 key 都为空"));
                        return;
                    }
                    finalUrl = "http://images.example/" + key;
                    Log.d(TAG, "🔧 构造 URL: " + finalUrl);
                }

                // 使用 OkHttp 下载
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .url(finalUrl)
                        .build();

                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    // The whole image is read into memory and decoded as ARGB_8888 before saving.
                    byte[] imageData = response.body().bytes();

                    // 解码图片
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

                    // An undecodable body (null bitmap) and a null save path both end as the
                    // "解码失败" failure.
                    if (bitmap != null) {
                        String savedPath = localManager.saveImage(bitmap, label);
                        // The bitmap is recycled right after saving to free its pixels; only the
                        // saved path is passed on.
                        bitmap.recycle();

                        if (savedPath != null) {
                            // 标记为已训练
                            markImageAsTrained(savedPath);
                            mHandler.post(() -> callback.onSuccess(savedPath));
                            return;
                        }
                    }
                    mHandler.post(() -> callback.onFailure("解码失败"));
                } else {
                    response.close();
                    mHandler.post(() -> callback.onFailure("HTTP " + response.code()));
                }
            } catch (Exception e) {
                Log.e(TAG, "下载图片失败", e);
                mHandler.post(() -> callback.onFailure(e.getMessage()));
            }
        }).start();
    }

    /**
     * 标记图片为已训练
     */
    private void markImageAsTrained(String imagePath) {
        // The image path is the key of a true value in the trained_images preferences, which
        // clearAllImages wipes as a whole.
        if (imagePath == null || mContext == null)
            return;
        try {
            SharedPreferences prefs = mContext.getSharedPreferences("trained_images", Context.MODE_PRIVATE);
            prefs.edit().putBoolean(imagePath, true).apply();
            Log.d(TAG, "📌 标记已训练: " + imagePath);
        } catch (Exception e) {
            Log.e(TAG, "标记已训练失败", e);
        }
    }

    /**
     * 还原完成
     */
    private void onRestoreComplete(TaskVersionItem task, int modelCount, int clipCount, int imageCount) {
        // Completion order: dismiss the dialog, prune old model files, reload CLIP and drop
        // categories that now have no images, then broadcast refreshes, notify the listener,
        // toast, and ask the server to sync.
        dismissProgressDialog();

        // 清理旧 rknn 文件
        cleanupOldModelFiles();

        // 清理：删除本地没有图片的类别
        ClipHelper clipHelper = ClipHelper.getInstance(mContext);
        if (clipHelper != null) {
            // 先重载模型和类别
            clipHelper.reloadModels();
            clipHelper.refreshCategoriesFromFiles();
            
            // ===== 自动清理无图片类别 =====
            LocalImageManager localManager = new LocalImageManager(mContext);
            // A true value marks an excluded category, which is kept even when it has no local
            // images.
            Map<String, Boolean> categories = clipHelper.getAllCategories();
            
            List<String> toRemoveLabels = new ArrayList<>();
            if (categories != null) {
                for (Map.Entry<String, Boolean> entry : categories.entrySet()) {
                    String label = entry.getKey();
                    boolean isExclude = entry.getValue();
                    
                    // 跳过排除类别
                    if (isExclude) continue;
                    
                    // 检查本地是否有图片
                    List<LocalImageManager.LocalImageItem> items = localManager.getImagesByLabel(label);
                    if (items == null || items.isEmpty()) {
                        toRemoveLabels.add(label);
                        Log.d(TAG, "👻 发现空类别: " + label);
                    }
                }
            }
            
            // 批量删除空类别
            if (!toRemoveLabels.isEmpty()) {
                // Removals run in one batch and the features are saved to file once after the
                // loop.
                for (String label : toRemoveLabels) {
                    clipHelper.removeCategory(label);
                    Log.d(TAG, "🗑️ 还原后自动清理空类别: " + label);
                }
                clipHelper.saveFeaturesToFile();
                Toast.makeText(mContext, "🧹 已自动清理 " + toRemoveLabels.size() + " 个无图片的类别", Toast.LENGTH_SHORT).show();
            }
            // ===== 清理结束 =====
        }

        // 发送广播刷新 CLIP 类别
        Intent refreshIntent = new Intent("CLIP_FEATURES_UPDATED");
        // The "action" extra tells receivers this came from a task restore rather than the test
        // bundle.
        refreshIntent.putExtra("action", "restore_complete");
        refreshIntent.putExtra("task_name", task.taskName);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(refreshIntent);

        // 🔥 发送广播刷新图片预览
        Intent reloadIntent = new Intent("RELOAD_IMAGES");
        // A null or empty current category sends RELOAD_IMAGES without the category extra.
        String category = mCurrentCategory;
        if (category != null && !category.isEmpty()) {
            reloadIntent.putExtra("category", category);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(reloadIntent);

        // 🔥 发送广播重新加载 YOLO 模型
        Intent yoloReloadIntent = new Intent("RELOAD_YOLO_MODEL");
        // The model file was replaced earlier in the restore, so receivers reload YOLO from the
        // new file.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(yoloReloadIntent);
        Log.d(TAG, "📤 发送 YOLO 重载广播");

        if (mListener != null) {
            mListener.onRestoreComplete(task.taskName, modelCount, clipCount, imageCount);
        }

        // Counts are successes only, for example model 1, CLIP 2 and images 38 when 2 of 40 images
        // failed.
        String msg = "✅ 还原完成！\n" +
                "📦 模型: " + modelCount + " 个 (已替换)\n" +
                "🧠 识别: " + clipCount + " 个 (已加载)\n" +
                "📷 图片: " + imageCount + " 张 (已替换)";
        showToast(msg);
        Log.d(TAG, "✅ 还原完成: " + msg);

        // 通知服务器同步 PT 模型指针
        notifyServerToSyncPtModel(task.taskId);
    }

    /**
     * 通知服务器同步 PT 模型指针
     */
    private void notifyServerToSyncPtModel(String taskId) {
        // An empty task id skips the call; the result is only logged and does not affect the
        // finished restore.
        if (taskId == null || taskId.isEmpty()) return;
        
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("device_id", getDeviceId());
        json.addProperty("task_id", taskId);
        
        Log.d(TAG, "📤 通知服务器同步 PT 模型指针, taskId=" + taskId);
        
        ApiClient.postJson("/api/sync_restore_pt", json, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "✅ 服务器已同步 PT 模型指针");
            }
            
            @Override
            public void onFailure(String error) {
                Log.e(TAG, "⚠️ 通知服务器同步 PT 失败: " + error);
            }
        });
    }

    /**
     * 清理旧模型文件（避免残留）
     */
    private void cleanupOldModelFiles() {
        // Among .rknn files only bestv5n.rknn is kept, and every .pt file in MODEL_DIR is removed;
        // other files stay.
        try {
            File modelDir = new File(MODEL_DIR);
            if (modelDir.exists() && modelDir.isDirectory()) {
                File[] files = modelDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String name = file.getName();
                        // 删除 .rknn 文件，保留 bestv5n.rknn
                        if (name.endsWith(".rknn") && !name.equals("bestv5n.rknn")) {
                            boolean deleted = file.delete();
                            Log.d(TAG, "🗑️ 删除旧模型: " + name + (deleted ? " ✅" : " "));
                        }
                        // 删除 .pt 文件
                        if (name.endsWith(".pt")) {
                            boolean deleted = file.delete();
                            Log.d(TAG, "🗑️ 删除 PT 文件: " + name + (deleted ? " ✅" : " ❌"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "清理旧模型失败", e);
        }
    }

    // ================== 内部类 ==================

    private static class DownloadItem {
        /**
         * An empty url marks the image entry; weight is the item's share of the 0–60 range, and
         * the three-argument constructor gives 0.
         */
        String url;
        String fileName;
        String label;
        int weight;

        DownloadItem(String url, String fileName, String label) {
            this.url = url;
            this.fileName = fileName;
            this.label = label;
            this.weight = 0;
        }

        DownloadItem(String url, String fileName, String label, int weight) {
            this.url = url;
            this.fileName = fileName;
            this.label = label;
            this.weight = weight;
        }
    }

    // ================== 工具方法 ==================

    /**
     * 下载文件
     */
    private void downloadFile(String url, String fileName, DownloadCallback callback) {
        // Reads the whole body into memory and saves .rknn and .pt files to MODEL_DIR, anything
        // else to the files directory, overwriting existing files. Success is posted to the main
        // thread, while failures are reported from the worker thread, or from the caller's thread
        // for an empty URL.
        if (url == null || url.isEmpty()) {
            callback.onFailure("URL为空");
            return;
        }

        new Thread(() -> {
            try {
                // 使用 OkHttp 下载
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(120, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .build();

                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    byte[] data = response.body().bytes();

                    // 根据文件名决定保存位置
                    // .rknn 和 .pt 文件保存到 rknn_model/yolo/ 目录
                    // 其他文件保存到 files/ 目录
                    File targetFile;
                    if (fileName.endsWith(".rknn") || fileName.endsWith(".pt")) {
                        // 模型文件保存到外部存储 rknn_model/yolo/
                        File modelDir = new File(MODEL_DIR);
                        if (!modelDir.exists()) {
                            modelDir.mkdirs();
                        }
                        targetFile = new File(modelDir, fileName);
                    } else {
                        // 其他文件保存到应用内部存储
                        targetFile = new File(mContext.getFilesDir(), fileName);
                    }

                    FileOutputStream fos = new FileOutputStream(targetFile);
                    fos.write(data);
                    fos.close();

                    Log.d(TAG, "✅ 下载完成: " + targetFile.getAbsolutePath());
                    mHandler.post(() -> callback.onSuccess(targetFile.getAbsolutePath()));
                } else {
                    response.close();
                    callback.onFailure("HTTP " + response.code());
                }
            } catch (Exception e) {
                Log.e(TAG, "下载文件失败", e);
                callback.onFailure(e.getMessage());
            }
        }).start();
    }

    /**
     * 获取设备ID
     */
    private String getDeviceId() {
        // The id is generated once and cached in device_config, so later calls return the same
        // value.
        SharedPreferences prefs = mContext.getSharedPreferences("device_config", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);

        if (id == null) {
            String androidId = android.provider.Settings.Secure.getString(
                    mContext.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

            // A null ANDROID_ID, or one equal to this fixed value, is replaced by a random UUID,
            // which then persists through the cached preference.
            if (androidId == null || androidId.equals("9774d56d682e549c")) {
                androidId = java.util.UUID.randomUUID().toString();
            }

            // Example: an ANDROID_ID of "abc123" yields "android_abc123".
            id = "android_" + androidId;
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    // ================== UI 方法 ==================

    private void showToast(String msg) {
        // Posted so it can be called from any thread; LENGTH_LONG gives time to read the
        // multi-line summary.
        mHandler.post(() -> Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show());
    }

    private void updateProgress(int progress, String message) {
        mHandler.post(() -> {
            // The dialog changes only while it is showing, but the listener receives every update.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.setProgress(progress);
                mProgressDialog.setMessage(message);
            }
            if (mListener != null) {
                mListener.onRestoreProgress(progress, message);
            }
        });
    }

    private void showProgressDialog(String title, String message) {
        mHandler.post(() -> {
            // One dialog is reused: each call resets title, message and progress to 0 of 100
            // before showing it.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
            }
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(message);
            mProgressDialog.setProgress(0);
            mProgressDialog.setMax(100);
            mProgressDialog.show();
        });
    }

    private void dismissProgressDialog() {
        // Being posted, this runs after any show or progress update posted earlier.
        mHandler.post(() -> {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * 释放资源
     */
    public void release() {
        // Call when the host is torn down; threads already started keep running, but no listener
        // receives their results.
        if (mVersionDialog != null) {
            mVersionDialog.dismiss();
            mVersionDialog = null;
        }
        dismissProgressDialog();
        mListener = null;
    }

    // ================== 任务版本适配器 ==================

    private static class TaskVersionAdapter extends BaseAdapter {
        private final Activity mActivity;
        /**
         * Holds the caller's list, not a copy, so refills of mTaskList appear once the adapter is
         * set or notified.
         */
        private final List<TaskVersionItem> mItems;
        private final LayoutInflater mInflater;

        public TaskVersionAdapter(Activity activity, List<TaskVersionItem> items) {
            this.mActivity = activity;
            this.mItems = items;
            this.mInflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as id because rows carry no stable identifier.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only a new row is inflated from the platform two-line
            // layout.
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }

            TaskVersionItem item = mItems.get(position);

            TextView text1 = convertView.findViewById(android.R.id.text1);
            TextView text2 = convertView.findViewById(android.R.id.text2);

            // 第一行：编号. 任务名
            String index = (position + 1) + ".";
            // Numbering starts at 1: position 0 shows "1.  " followed by the task name.
            text1.setText(index + "  " + item.taskName);
            text1.setTextColor(0xFFFFFFFF);
            text1.setTextSize(15);

            // 第二行：类型 | 图片数 | 时间
            String info = item.getTypeDisplay() + " | " + item.imageCount + "张图片 | " + item.getTimeDisplay();
            if (item.hasModel)
                info += " | ";
            if (item.hasClip)
                info += " | 🧠";
            text2.setText(info);
            text2.setTextColor(0xFF888888);
            text2.setTextSize(12);

            return convertView;
        }
    }
}

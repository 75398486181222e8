/*
 * Manages two sets of files: detection models kept in a fixed external-storage directory, and CLIP
 * feature files kept in the app's private storage. A panel drawn over the activity lists local
 * .rknn and .pt files; a tap records the chosen name in "model_config" preferences and a long
 * press deletes the file. Cloud lists are fetched through ApiClient and shown in AlertDialog
 * choosers, and the chosen download runs on its own thread with OkHttp. Every toast,
 * progress-dialog change and listener call is posted to a main-looper Handler. The stored
 * current-model name is shared by listing, switching and deleting, and the device id saved in
 * "device_config" goes with every cloud request.
 */
package com.dortenia.gpadc.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortenia.gpadc.demo.network.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 模型与识别文件下载管理器
 * 职责：
 * 1. 模型下载
 * 2. 识别文件下载（.bin + .json）
 * 3. 本地模型管理（列表、切换、删除）
 * 4. 模型切换配置管理
 *
 */
public class ModelDownloadManager {

    private static final String TAG = "ModelDownloadManager";

    // ========== 配置常量 ==========
    private static final String MODEL_DIR = "/storage/emulated/0/rknn_model/yolo/";
    /**
     * These are fixed file names under getFilesDir(). Both CLIP download paths overwrite these
     * same two files, so each download replaces the previous features and categories.
     */
    private static final String CLIP_BIN_FILE = "text_features.bin";
    private static final String CLIP_JSON_FILE = "categories.json";

    // ========== 核心依赖 ==========
    private final Activity mActivity;
    /**
     * Holds the application context, used for preferences, the private files and cache
     * directories, and ClipHelper. mActivity is used for anything that creates views, dialogs or
     * toasts.
     */
    private final Context mContext;
    /**
     * Background threads and ApiClient callbacks reach the UI only through this handler. Posted
     * runnables run in the order they were posted, so progress updates, the dismiss and the final
     * toast arrive in sequence.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // ========== UI 组件 ==========
    private ProgressDialog mProgressDialog;
    /**
     * This panel is built lazily, added to the activity's content view once, and afterwards only
     * shown or hidden through its visibility.
     */
    private View mModelSelectView;
    /**
     * Each refresh gives this list a new adapter.
     */
    private ListView mModelListView;

    // ========== 状态 ==========
    private boolean mIsModelSelectOpen = false;

    // ========== 回调接口 ==========
    private OnDownloadListener mListener;

    // ==================== 构造函数 ====================
    public ModelDownloadManager(Activity activity) {
        this.mActivity = activity;
        // The constructor dereferences the activity, so passing null throws here.
        this.mContext = activity.getApplicationContext();
    }

    // ==================== 生命周期 ====================

    /**
     * 设置下载回调监听器
     */
    public void setListener(OnDownloadListener listener) {
        this.mListener = listener;
    }

    /**
     * 检查Activity是否有效
     */
    private boolean isActivityValid() {
        // Dialogs and the panel are only created when this returns true, because UI calls on a
        // finishing or destroyed activity fail.
        return mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed();
    }

    // ==================== 模型选择UI ====================

    /**
     * 打开模型选择面板
     */
    public void showModelSelectDialog() {
        // This method touches views directly, so it must run on the main thread.
        if (!isActivityValid()) {
            Log.e(TAG, "Activity 已销毁");
            return;
        }

        // A second call while the panel is open only raises the existing panel instead of building
        // another one.
        if (mIsModelSelectOpen) {
            if (mModelSelectView != null) {
                mModelSelectView.bringToFront();
            }
            return;
        }

        mIsModelSelectOpen = true;
        if (mModelSelectView == null) {
            buildModelSelectView();
        }
        // The list is rescanned on every open, so downloads and deletions made since the last open
        // show up.
        refreshModelList();
        mModelSelectView.setVisibility(View.VISIBLE);
        mModelSelectView.bringToFront();
    }

    /**
     * 构建模型选择面板（只构建一次）：标题、本地模型列表、关闭按钮，覆盖在 Activity 内容之上
     * 点击切换，长按删除
     */
    private void buildModelSelectView() {
        // The background is an ARGB colour with a high alpha, which makes the panel nearly opaque
        // over the camera or other content.
        LinearLayout panel = new LinearLayout(mActivity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xF0202020);
        panel.setPadding(24, 24, 24, 24);
        // Because the panel is clickable, it consumes touches, and taps on empty parts of it do
        // not reach the views underneath.
        panel.setClickable(true);

        TextView title = new TextView(mActivity);
        title.setText("本地模型");
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        panel.addView(title);

        mModelListView = new ListView(mActivity);
        // A tap stores the name through useModel and then refreshes, which moves the "current"
        // marker to the tapped row.
        mModelListView.setOnItemClickListener((parent, view, position, id) -> {
            String fileName = ((LocalModelInfo) parent.getItemAtPosition(position)).fileName;
            showToast(useModel(fileName) ? "✅ 已切换到模型: " + fileName : "❌ 切换模型失败");
            refreshModelList();
        });
        // deleteModel refuses the current model. On a false result, isCurrentModel is asked again
        // to choose between the two failure messages. Returning true consumes the long press, so
        // no item click follows it.
        mModelListView.setOnItemLongClickListener((parent, view, position, id) -> {
            String fileName = ((LocalModelInfo) parent.getItemAtPosition(position)).fileName;
            if (deleteModel(fileName)) {
                showToast("🗑 已删除模型: " + fileName);
            } else {
                showToast(isCurrentModel(fileName) ? "⚠️ 不能删除当前使用的模型" : "❌ 删除模型失败");
            }
            refreshModelList();
            return true;
        });
        // A height of 0 with weight 1 lets the list fill the space between the title and the close
        // button.
        panel.addView(mModelListView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button close = new Button(mActivity);
        close.setText("关闭");
        close.setOnClickListener(v -> closeModelSelectDialog());
        panel.addView(close);

        ((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(panel, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mModelSelectView = panel;
    }

    private void refreshModelList() {
        // This rebuilds the adapter from a fresh disk scan. buildModelSelectView must already have
        // run, because until then mModelListView is null.
        mModelListView.setAdapter(new ModelListAdapter(mActivity, getLocalModels()));
    }

    /**
     * 关闭模型选择面板
     */
    public void closeModelSelectDialog() {
        // The panel is hidden rather than removed. Clearing the flag makes the next show call
        // refresh the list and make the panel visible again.
        mIsModelSelectOpen = false;
        if (mModelSelectView != null) {
            mModelSelectView.setVisibility(View.GONE);
        }
    }

    /**
     * 获取本地模型列表（用于UI展示）
     */
    public List<LocalModelInfo> getLocalModels() {
        // When the directory is missing or any exception occurs, this returns an empty list rather
        // than null.
        List<LocalModelInfo> models = new ArrayList<>();
        try {
            File modelDir = new File(MODEL_DIR);
            if (!modelDir.exists() || !modelDir.isDirectory()) {
                return models;
            }

            // Files are matched by extension with case-sensitive endsWith, so "a.RKNN" is skipped.
            // No sorting is applied, so the order is whatever listFiles returns.
            File[] files = modelDir.listFiles((dir, name) ->
                    name.endsWith(".rknn") || name.endsWith(".pt"));

            if (files != null) {
                // The current name is read once before the loop, and rows are compared by exact
                // name. For example, the stored value "yolov5s.rknn" marks only the file
                // yolov5s.rknn as current.
                String currentModel = getCurrentModel();
                for (File file : files) {
                    LocalModelInfo info = new LocalModelInfo();
                    info.fileName = file.getName();
                    info.fileSize = file.length();
                    info.lastModified = file.lastModified();
                    info.isCurrent = file.getName().equals(currentModel);
                    models.add(info);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取本地模型列表失败", e);
        }
        return models;
    }

    /**
     * 切换到指定模型
     */
    public boolean useModel(String fileName) {
        // Only the name is stored; no check is made that the file exists, so any non-empty name is
        // accepted. apply() updates the in-memory preferences at once, so getCurrentModel sees the
        // new name immediately.
        if (fileName == null || fileName.isEmpty()) return false;

        try {
            SharedPreferences prefs = mContext.getSharedPreferences("model_config", Context.MODE_PRIVATE);
            prefs.edit().putString("current_model", fileName).apply();
            Log.d(TAG, "✅ 切换到模型: " + fileName);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "切换模型失败", e);
            return false;
        }
    }

    /**
     * 获取当前使用的模型文件名
     */
    public String getCurrentModel() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences("model_config", Context.MODE_PRIVATE);
            // When nothing has been stored yet, "yolov5s.rknn" counts as current. That file
            // therefore shows as selected and cannot be deleted even if the user never chose it.
            return prefs.getString("current_model", "yolov5s.rknn");
        } catch (Exception e) {
            return "yolov5s.rknn";
        }
    }

    /**
     * 删除指定模型（不能删除当前使用的）
     */
    public boolean deleteModel(String fileName) {
        if (fileName == null || fileName.isEmpty()) return false;

        // The current-model check runs before any file access.
        if (isCurrentModel(fileName)) {
            Log.w(TAG, "⚠️ 不能删除当前使用的模型");
            return false;
        }

        try {
            File file = new File(MODEL_DIR, fileName);
            // Both paths are compared after canonicalisation. A name such as "../x.rknn" resolves
            // outside MODEL_DIR and is refused.
            if (!isInsideDir(new File(MODEL_DIR), file)) return false;
            if (!file.exists()) return false;
            // The stored current-model preference is never changed here, because the current model
            // can never reach this point.
            return file.delete();
        } catch (Exception e) {
            Log.e(TAG, "删除模型失败", e);
            return false;
        }
    }

    /**
     * 是否为当前模型
     */
    public boolean isCurrentModel(String fileName) {
        return fileName != null && fileName.equals(getCurrentModel());
    }

    // ==================== 模型下载 ====================

    /**
     * 显示云端模型下载选择对话框
     */
    public void showModelDownloadDialog() {
        // Flow: fetch the cloud list, show a chooser, and start downloadModel for the chosen name.
        if (!isActivityValid()) return;

        showToast("⏳ 获取模型列表...");

        final String deviceId = getDeviceId();
        if (deviceId == null || deviceId.isEmpty()) {
            showToast("❌ 获取设备ID失败");
            return;
        }

        // The response is expected to be a JSON array of objects, each with a "name" field. The
        // callback's thread is not assumed, so the toast and dialog both go through mHandler.
        ApiClient.get("/qn_cloud_list?device_id=" + deviceId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(final String response) {
                try {
                    // Any parse error, including an object without "name", lands in the catch
                    // below and its message is shown to the user.
                    JSONArray arr = new JSONArray(response);
                    final String[] modelNames = new String[arr.length()];

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        modelNames[i] = obj.getString("name");
                    }

                    if (modelNames.length == 0) {
                        showToast("📭 云端没有可用模型");
                        return;
                    }

                    // The activity is checked again here because it may have finished while the
                    // request was in flight.
                    mHandler.post(() -> {
                        if (!isActivityValid()) return;

                        new AlertDialog.Builder(mActivity)
                                .setTitle("📦 选择要下载的模型")
                                .setItems(modelNames, (dialog, which) -> downloadModel(modelNames[which]))
                                .setNegativeButton("取消", null)
                                .show();
                    });

                } catch (Exception e) {
                    Log.e(TAG, "解析模型列表失败", e);
                    showToast("解析失败: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(String error) {
                showToast("获取模型列表失败: " + error);
            }
        });
    }

    /**
     * 下载指定模型
     */
    public void downloadModel(String modelName) {
        // A null or empty name is rejected before the progress dialog or any thread is started.
        if (modelName == null || modelName.isEmpty()) {
            showToast("❌ 模型名称无效");
            return;
        }

        showProgressDialog("正在下载模型", "下载 " + modelName + " ...");

        // The blocking execute() and file I/O run on this thread, since network access on the main
        // thread is not allowed.
        new Thread(() -> {
            try {
                File modelDir = new File(MODEL_DIR);
                // The result of mkdirs is not checked; if the directory still does not exist,
                // opening the temp file throws into the outer catch.
                if (!modelDir.exists()) modelDir.mkdirs();

                File targetFile = new File(modelDir, modelName);
                // This is the same containment check used by deleteModel, so a name containing
                // "../" is rejected before any network request is made.
                if (!isInsideDir(modelDir, targetFile)) {
                    throw new Exception("模型名称无效: " + modelName);
                }

                // 通过 Gateway 代理下载
                String url = ApiClient.getBaseUrl() + "/qn_download";
                // A new client is built for each download. OkHttp applies the read timeout to each
                // individual read, not to the whole transfer.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(120, TimeUnit.SECONDS)
                        .build();

                // POST 请求发送设备ID和模型信息
                org.json.JSONObject jsonBody = new org.json.JSONObject();
                // The gateway receives the device id, a storage key made of "model/" plus the
                // name, and the bare name.
                jsonBody.put("device_id", getDeviceId());
                jsonBody.put("key", "model/" + modelName);
                jsonBody.put("name", modelName);

                okhttp3.RequestBody body = okhttp3.RequestBody.create(
                        jsonBody.toString(),
                        okhttp3.MediaType.parse("application/json; charset=utf-8")
                );

                Request request = new Request.Builder().url(url).post(body).build();
                Response response = client.newCall(request).execute();

                // On a non-2xx reply the response is closed and an exception is thrown; the outer
                // catch then dismisses the dialog and reports the failure.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new Exception("下载失败: HTTP " + response.code());
                }

                // 先写入同目录的临时文件，完整下载后再替换目标文件，失败时不损坏已有模型
                File tmpFile = new File(modelDir, modelName + ".tmp");
                // try-with-resources closes both the stream and the temp file on success and on
                // failure.
                try (InputStream is = response.body().byteStream();
                     FileOutputStream fos = new FileOutputStream(tmpFile)) {

                    byte[] buffer = new byte[8192];
                    int len;
                    long total = 0;
                    // contentLength() is -1 when the server sends no length. In that case no
                    // percentage is posted and only the final result appears.
                    long fileSize = response.body().contentLength();

                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        total += len;
                        if (fileSize > 0) {
                            // Long arithmetic keeps total*100 from overflowing on large files. For
                            // example, 5,000,000 of 20,000,000 bytes gives 25. A runnable is
                            // posted for every 8 KB chunk read.
                            int progress = (int) (total * 100 / fileSize);
                            mHandler.post(() -> {
                                if (mProgressDialog != null) {
                                    mProgressDialog.setMessage("下载 " + modelName + " ... " + progress + "%");
                                }
                                if (mListener != null) {
                                    mListener.onProgressUpdate(progress, "下载 " + modelName);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // The partial temp file is removed, and the exception is rethrown so the outer
                    // catch reports it.
                    tmpFile.delete();
                    throw e;
                }
                // The temp file and the target are in the same directory. If the rename fails, the
                // temp file is removed and the failure is reported.
                if (!tmpFile.renameTo(targetFile)) {
                    tmpFile.delete();
                    throw new Exception("保存模型失败: " + modelName);
                }

                // dismissProgressDialog posts another runnable, so the dialog actually closes
                // after this runnable has finished.
                mHandler.post(() -> {
                    dismissProgressDialog();
                    String msg = "✅ 模型下载完成: " + modelName;
                    showToast(msg);
                    if (mListener != null) {
                        mListener.onModelDownloadSuccess(modelName, targetFile.getAbsolutePath());
                    }
                });

            } catch (Exception e) {
                // Every failure, from a bad name through HTTP and file errors, is reported through
                // the log, a toast and onDownloadFailed with the same message.
                Log.e(TAG, "下载模型失败", e);
                mHandler.post(() -> {
                    dismissProgressDialog();
                    String msg = "❌ 下载失败: " + e.getMessage();
                    showToast(msg);
                    if (mListener != null) {
                        mListener.onDownloadFailed(msg);
                    }
                });
            }
        }).start();
    }

    // ==================== 识别文件下载 ====================

    /**
     * 显示识别文件下载选择对话框
     */
    public void showClipDownloadDialog() {
        if (!isActivityValid()) return;

        showToast("⏳ 获取识别文件列表...");

        final String deviceId = getDeviceId();
        if (deviceId == null || deviceId.isEmpty()) {
            showToast("❌ 获取设备ID失败");
            return;
        }

        // This reply is an object, not an array: "code", "files" and an optional "msg".
        ApiClient.get("/api/cloud_clip_files?device_id=" + deviceId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    // Only a code of 0 leads to a chooser; any other code shows the server's
                    // "msg", or a default text when it is absent.
                    if (resp.getInt("code") == 0) {
                        final JSONArray arr = resp.getJSONArray("files");

                        if (arr.length() == 0) {
                            showToast("📭 云端没有可用的识别文件");
                            return;
                        }

                        final List<ClipFileItem> fileItems = new ArrayList<>();

                        // Each entry must carry all four fields. getString throws on a missing
                        // one, which aborts the whole list.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            ClipFileItem item = new ClipFileItem();
                            item.deviceId = obj.getString("device_id");
                            item.putTime = obj.getString("put_time");
                            item.binUrl = obj.getString("bin_url");
                            item.jsonUrl = obj.getString("json_url");
                            // The display name takes two lines: the device id, then the upload
                            // time.
                            item.displayName = "📊 " + item.deviceId + "\n   " + item.putTime;
                            fileItems.add(item);
                        }

                        mHandler.post(() -> {
                            if (!isActivityValid()) return;

                            String[] displayNames = new String[fileItems.size()];
                            for (int i = 0; i < fileItems.size(); i++) {
                                displayNames[i] = fileItems.get(i).displayName;
                            }

                            new AlertDialog.Builder(mActivity)
                                    .setTitle("🧠 选择要下载的识别文件")
                                    .setItems(displayNames, (dialog, which) -> downloadClip(fileItems.get(which)))
                                    .setNegativeButton("取消", null)
                                    .show();
                        });

                    } else {
                        String msg = resp.optString("msg", "获取文件列表失败");
                        showToast("❌ " + msg);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析识别文件列表失败", e);
                    showToast("获取列表失败: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(String error) {
                showToast("获取列表失败: " + error);
            }
        });
    }

    /**
     * 下载识别文件（.bin + .json）
     */
    public void downloadClip(ClipFileItem item) {
        // A null item is rejected before the progress dialog or the thread starts.
        if (item == null) {
            showToast("❌ 文件信息无效");
            return;
        }

        showProgressDialog("正在下载识别文件", "下载 CLIP 特征文件 ...");

        new Thread(() -> {
            try {
                // Shorter timeouts are used here than for model downloads.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build();

                // 下载 .bin 文件
                File binFile = new File(mContext.getFilesDir(), CLIP_BIN_FILE);
                Request binRequest = new Request.Builder().url(item.binUrl).build();
                Response binResponse = client.newCall(binRequest).execute();

                if (!binResponse.isSuccessful()) {
                    binResponse.close();
                    throw new Exception("下载 .bin 失败: " + binResponse.code());
                }

                // bytes() loads the whole body into memory. Both files are therefore held in
                // memory before either one is written.
                byte[] binData = binResponse.body().bytes();

                // An intermediate message is posted between the two requests; no percentage is
                // shown for this download.
                mHandler.post(() -> {
                    if (mProgressDialog != null) {
                        mProgressDialog.setMessage("下载完成 .bin，正在下载 .json ...");
                    }
                });

                // 下载 .json 文件
                File jsonFile = new File(mContext.getFilesDir(), CLIP_JSON_FILE);
                Request jsonRequest = new Request.Builder().url(item.jsonUrl).build();
                Response jsonResponse = client.newCall(jsonRequest).execute();

                if (!jsonResponse.isSuccessful()) {
                    jsonResponse.close();
                    throw new Exception("下载 .json 失败: " + jsonResponse.code());
                }

                // A failure on either request throws before any write happens, so the existing
                // bin/json pair stays in place.
                byte[] jsonData = jsonResponse.body().bytes();
                // 两个文件都下载完成后再一起写入，避免特征与类别不匹配
                FileOutputStream binFos = new FileOutputStream(binFile);
                // Each write replaces the existing file. The .bin file is written first, then the
                // .json file.
                binFos.write(binData);
                binFos.close();
                FileOutputStream jsonFos = new FileOutputStream(jsonFile);
                jsonFos.write(jsonData);
                jsonFos.close();

                // 重新加载 ClipHelper
                int categoryCount = 0;
                // The singleton reloads from the files just written. If no instance is returned,
                // the reported count stays 0.
                ClipHelper clipHelper = ClipHelper.getInstance(mContext);
                if (clipHelper != null) {
                    clipHelper.reloadFeatures();
                    categoryCount = clipHelper.getCategoryCount();
                }

                // A final copy is needed because the lambda cannot capture the reassigned local.
                final int finalCount = categoryCount;
                mHandler.post(() -> {
                    dismissProgressDialog();
                    String msg = "✅ 识别文件下载完成，已加载 " + finalCount + " 个类别";
                    showToast(msg);
                    if (mListener != null) {
                        mListener.onClipDownloadSuccess(finalCount);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "下载识别文件失败", e);
                mHandler.post(() -> {
                    dismissProgressDialog();
                    String msg = "❌ 下载失败: " + e.getMessage();
                    showToast(msg);
                    if (mListener != null) {
                        mListener.onDownloadFailed(msg);
                    }
                });
            }
        }).start();
    }

    /**
     * 下载最新识别文件（自动获取最新版本）
     * 同时下载 RKNN 视觉模型 + CLIP 文本特征
     */
    public void downloadLatestClipAssets() {
        // Flow: fetch the list, pick the entry with the highest task id in its bin_url, derive the
        // rknn URL, and hand the result to downloadClipAssets.
        if (!isActivityValid()) return;

        final String deviceId = getDeviceId();
        if (deviceId == null || deviceId.isEmpty()) {
            showToast("获取设备ID失败");
            return;
        }

        showToast("获取最新识别模型...");

        ApiClient.get("/api/cloud_clip_files?device_id=" + deviceId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    // A non-zero code shows the server's "msg", or a default text, without any
                    // prefix.
                    if (resp.getInt("code") != 0) {
                        showToast(resp.optString("msg", "获取失败"));
                        return;
                    }

                    JSONArray arr = resp.getJSONArray("files");
                    if (arr.length() == 0) {
                        showToast("云端没有可用的识别文件");
                        return;
                    }

                    // 🔥 选取 task_id 最大的一项（按 bin_url 中 clip_task_xxx 排序）
                    JSONObject lastObj = null;
                    // Starting at -1 with a strict greater-than means entries whose URL yields -1
                    // are never chosen, and ties keep the earlier entry. For example, clip_task_12
                    // and clip_task_7 select 12. If every entry yields -1, lastObj stays null.
                    long maxTaskId = -1;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        String binUrl = obj.optString("bin_url", "");
                        long taskId = extractTaskIdFromUrl(binUrl);
                        if (taskId > maxTaskId) {
                            maxTaskId = taskId;
                            lastObj = obj;
                        }
                    }
                    if (lastObj == null) {
                        showToast("云端没有可用的识别文件");
                        return;
                    }

                    ClipFileItem item = new ClipFileItem();
                    item.binUrl = lastObj.getString("bin_url");
                    item.jsonUrl = lastObj.getString("json_url");
                    // 🔥 rknn 链接由 bin_url 替换扩展名得到
                    if (item.binUrl != null && item.binUrl.endsWith(".bin")) {
                        // For example, ".../clip_task_12.bin" becomes ".../clip_task_12.rknn".
                        // When bin_url does not end in ".bin", rknnUrl stays null and the
                        // vision-model step is skipped.
                        item.rknnUrl = item.binUrl.substring(0, item.binUrl.length() - 4) + ".rknn";
                    }

                    // This runs on the callback's thread; downloadClipAssets only posts UI work
                    // and starts its own thread, so nothing here blocks.
                    downloadClipAssets(item);

                } catch (Exception e) {
                    Log.e(TAG, "解析识别文件列表失败", e);
                    showToast("获取列表失败: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(String error) {
                showToast("获取列表失败: " + error);
            }
        });
    }

    /**
     * 下载视觉模型(.rknn) + 文本特征(.bin) + 类别(.json) 并重新加载
     */
    private void downloadClipAssets(ClipFileItem item) {
        if (item == null) {
            showToast("文件信息无效");
            return;
        }

        // The spinner message stays fixed for the whole download, because no step of this method
        // posts progress.
        showProgressDialog("正在下载识别模型", "下载 识别 模型(约180MB) ...");

        new Thread(() -> {
            try {
                // The 300-second read timeout applies per read, for the large vision model.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)  // 大文件需要更长超时
                        .build();

                // ── 1. 下载 RKNN 视觉模型 ──
                if (item.rknnUrl != null && !item.rknnUrl.isEmpty()) {
                    // The model is saved under a fixed name in the cache directory and is
                    // overwritten by each download.
                    File rknnFile = new File(mContext.getCacheDir(), "clip_images_cn.rknn");
                    // 确保目录存在
                    File rknnDir = rknnFile.getParentFile();
                    if (rknnDir != null && !rknnDir.exists()) rknnDir.mkdirs();

                    Request rknnReq = new Request.Builder().url(item.rknnUrl).build();
                    Response rknnResp = client.newCall(rknnReq).execute();
                    if (!rknnResp.isSuccessful()) {
                        rknnResp.close();
                        throw new Exception("下载 .rknn 失败: " + rknnResp.code());
                    }
                    // 先写入临时文件，完整下载后再替换正在使用的视觉模型
                    File rknnTmp = new File(rknnFile.getPath() + ".tmp");
                    try (InputStream rknnIs = rknnResp.body().byteStream();
                         FileOutputStream rknnFos = new FileOutputStream(rknnTmp)) {
                        // A 64 KB buffer is used to stream this large file straight to disk
                        // instead of holding it in memory.
                        byte[] rknnBuf = new byte[65536];
                        int rknnLen;
                        long rknnTotal = 0;
                        while ((rknnLen = rknnIs.read(rknnBuf)) != -1) {
                            rknnFos.write(rknnBuf, 0, rknnLen);
                            rknnTotal += rknnLen;
                        }
                    } catch (Exception e) {
                        // The partial temp file is removed, so the currently used vision model
                        // stays untouched.
                        rknnTmp.delete();
                        throw e;
                    }
                    // Only a complete temp file is renamed over the model in use.
                    if (!rknnTmp.renameTo(rknnFile)) {
                        rknnTmp.delete();
                        throw new Exception("保存 .rknn 失败");
                    }
                    Log.i(TAG, "rknn 已保存: " + rknnFile.getAbsolutePath());
                }

                // ── 2. 下载 .bin ──
                File binFile = new File(mContext.getFilesDir(), CLIP_BIN_FILE);
                Request binRequest = new Request.Builder().url(item.binUrl).build();
                Response binResponse = client.newCall(binRequest).execute();
                if (!binResponse.isSuccessful()) {
                    binResponse.close();
                    throw new Exception("下载 .bin 失败: " + binResponse.code());
                }
                // The bin and json files are fully downloaded before either is written, as in
                // downloadClip.
                byte[] binData = binResponse.body().bytes();

                // ── 3. 下载 .json ──
                File jsonFile = new File(mContext.getFilesDir(), CLIP_JSON_FILE);
                Request jsonRequest = new Request.Builder().url(item.jsonUrl).build();
                Response jsonResponse = client.newCall(jsonRequest).execute();
                if (!jsonResponse.isSuccessful()) {
                    jsonResponse.close();
                    throw new Exception("下载 .json 失败: " + jsonResponse.code());
                }
                byte[] jsonData = jsonResponse.body().bytes();
                // 两个文件都下载完成后再一起写入，避免特征与类别不匹配
                FileOutputStream binFos = new FileOutputStream(binFile);
                // Each write replaces the existing file, .bin before .json.
                binFos.write(binData);
                binFos.close();
                FileOutputStream jsonFos = new FileOutputStream(jsonFile);
                jsonFos.write(jsonData);
                jsonFos.close();

                // ── 4. 重载全部 CLIP 模型 + 特征 ──
                int categoryCount = 0;
                // Unlike downloadClip, there is no null check here, and a reload failure is
                // rethrown. The download is then reported as failed even though all files were
                // already written.
                try {
                    ClipHelper clipHelper = ClipHelper.getInstance(mContext);
                    // The vision model is reloaded before the text features, and the category
                    // count is read after both.
                    clipHelper.reloadModels();   // 重新加载 RKNN 视觉端
                    clipHelper.reloadFeatures();  // 重新加载文本特征
                    categoryCount = clipHelper.getCategoryCount();
                } catch (Exception e) {
                    Log.e(TAG, "重载 CLIP 失败", e);
                    throw e;
                }

                final int finalCount = categoryCount;
                mHandler.post(() -> {
                    dismissProgressDialog();
                    String msg = "模型更新完成，已加载 " + finalCount + " 个类别";
                    showToast(msg);
                    if (mListener != null) {
                        mListener.onClipDownloadSuccess(finalCount);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "下载识别文件失败", e);
                mHandler.post(() -> {
                    dismissProgressDialog();
                    String msg = "下载失败: " + e.getMessage();
                    showToast(msg);
                    if (mListener != null) {
                        mListener.onDownloadFailed(msg);
                    }
                });
            }
        }).start();
    }

    // ==================== 工具方法 ====================

    /**
     * 判断文件是否位于指定目录之内
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The separator is appended so that a sibling directory sharing the prefix does not count
        // as inside. For example, ".../yolo_old/a" does not start with ".../yolo/". The directory
        // itself does not count as inside either. Callers catch the IOException.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * 获取设备ID
     */
    private String getDeviceId() {
        try {
            if (mContext == null) {
                return "unknown";
            }
            SharedPreferences prefs = mContext.getSharedPreferences("device_config", Context.MODE_PRIVATE);
            if (prefs == null) {
                return "unknown";
            }
            // The first call generates and stores an id, and later calls return the stored value.
            // "unknown" is returned when the context is null or an exception occurs; callers treat
            // it as a valid id because it is non-empty.
            String id = prefs.getString("device_id", null);
            if (id == null) {
                String androidId = android.provider.Settings.Secure.getString(
                        mContext.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
                // When ANDROID_ID is null or equals the single value compared here, a random UUID
                // is used instead. Because the id is saved, it stays the same until the app data
                // is cleared.
                if (androidId == null || androidId.equals("9774d56d682e549c")) {
                    androidId = java.util.UUID.randomUUID().toString();
                }
                id = "android_" + androidId;
                prefs.edit().putString("device_id", id).apply();
            }
            return id;
        } catch (Exception e) {
            Log.e(TAG, "获取设备ID失败", e);
            return "unknown";
        }
    }

    /**
     * Toast 提示（带空指针检查）
     */
    private void showToast(String msg) {
        // Posting lets this be called from any thread. Only isFinishing is checked before the
        // toast is shown, and any exception is logged.
        mHandler.post(() -> {
            try {
                if (mActivity != null && !mActivity.isFinishing()) {
                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e(TAG, "显示 Toast 失败", e);
            }
        });
    }

    /**
     * 显示进度对话框（带空指针检查）
     */
    private void showProgressDialog(String title, String message) {
        // One ProgressDialog is created and then reused, with its title and message replaced on
        // each show. It is not cancelable, so the user cannot close it while a download is
        // running.
        mHandler.post(() -> {
            if (!isActivityValid()) return;

            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
            }
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(message);
            mProgressDialog.show();
        });
    }

    /**
     * 关闭进度对话框（带空指针检查）
     */
    private void dismissProgressDialog() {
        // Because this is posted, it runs after any progress updates that were posted earlier.
        mHandler.post(() -> {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    Log.e(TAG, "关闭进度对话框失败", e);
                }
            }
        });
    }

    /**
     * 释放资源
     */
    public void release() {
        // Running download threads are not stopped. Clearing the listener makes their later posted
        // callbacks skip it.
        closeModelSelectDialog();
        dismissProgressDialog();
        mListener = null;
    }

    // ==================== 内部类 ====================

    /**
     * 识别文件项
     */
    public static class ClipFileItem {
        /**
         * deviceId, putTime and displayName are filled only by the chooser path, and rknnUrl only
         * by downloadLatestClipAssets.
         */
        public String deviceId;
        public String putTime;
        public String binUrl;
        public String jsonUrl;
        public String rknnUrl;    // 视觉端 RKNN 模型下载链接
        public String displayName;
    }

    /**
     * 模型信息
     */
    public static class LocalModelInfo {
        public String fileName;
        public long fileSize;
        public long lastModified;
        public boolean isCurrent;

        /**
         * For example, 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB". The GB threshold of
         * 1,073,741,824 fits in an int. String.format uses the default locale, so the decimal
         * separator may be a comma.
         */
        public String getSizeString() {
            if (fileSize < 1024) {
                return fileSize + " B";
            } else if (fileSize < 1024 * 1024) {
                return String.format("%.1f KB", fileSize / 1024.0);
            } else if (fileSize < 1024 * 1024 * 1024) {
                return String.format("%.1f MB", fileSize / (1024.0 * 1024));
            } else {
                return String.format("%.2f GB", fileSize / (1024.0 * 1024 * 1024));
            }
        }

        /**
         * A new formatter is created on each call and uses the default locale and time zone.
         */
        public String getTimeString() {
            java.text.SimpleDateFormat sdf =
                    new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
            return sdf.format(new java.util.Date(lastModified));
        }
    }

    /**
     * 模型列表适配器
     */
    private static class ModelListAdapter extends android.widget.BaseAdapter {
        private final Activity activity;
        private final List<LocalModelInfo> models;
        private final android.view.LayoutInflater inflater;

        public ModelListAdapter(Activity activity, List<LocalModelInfo> models) {
            this.activity = activity;
            this.models = models;
            this.inflater = android.view.LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public Object getItem(int position) {
            return models.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the position, since rows have no stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
            // A recycled row is reused when offered, so every attribute below is set on both
            // branches.
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }

            LocalModelInfo item = models.get(position);
            TextView text1 = convertView.findViewById(android.R.id.text1);
            TextView text2 = convertView.findViewById(android.R.id.text2);

            // The current model gets a marker, green text and a tinted background. The else
            // branches reset these, because a recycled row may have been the current one.
            if (item.isCurrent) {
                text1.setText("▶ " + item.fileName + " (当前使用)");
                text1.setTextColor(Color.parseColor("#4CAF50"));
            } else {
                text1.setText(item.fileName);
                text1.setTextColor(Color.WHITE);
            }
            text1.setTextSize(14);

            String sizeStr = item.getSizeString();
            String timeStr = item.getTimeString();
            text2.setText(sizeStr + "  |  " + timeStr + "  |  点击切换  长按删除");
            text2.setTextColor(Color.GRAY);
            text2.setTextSize(11);

            if (item.isCurrent) {
                convertView.setBackgroundColor(0x224CAF50);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }
    }

    /**
     * 下载回调接口
     */
    public interface OnDownloadListener {
        /**
         * 模型下载完成
         */
        void onModelDownloadSuccess(String modelName, String modelPath);

        /**
         * 识别文件下载完成
         */
        void onClipDownloadSuccess(int categoryCount);

        /**
         * 下载失败
         */
        void onDownloadFailed(String error);

        /**
         * 下载进度更新
         */
        void onProgressUpdate(int progress, String message);
    }

    // ==================== CLIP URL 解析 ====================

    /**
     * 从下载 URL 中提取 clip_task_ 后面的数字 task_id
     * @return task_id 数值，解析失败返回 -1
     */
    private long extractTaskIdFromUrl(String url) {
        // Returns -1 for a null URL, a URL without the marker, or no digits after it. For example,
        // ".../clip_task_1234_x.bin" gives 1234. Only the first occurrence of the marker is used.
        if (url == null) return -1;
        try {
            // 匹配 "clip_task_" 后面连续的数字
            int idx = url.indexOf("clip_task_");
            if (idx < 0) return -1;
            StringBuilder sb = new StringBuilder();
            // Digits are collected until the first non-digit or the end of the string.
            for (int i = idx + "clip_task_".length(); i < url.length(); i++) {
                char c = url.charAt(i);
                if (c >= '0' && c <= '9') {
                    sb.append(c);
                } else {
                    break;
                }
            }
            if (sb.length() == 0) return -1;
            // A run of more than 19 digits overflows parseLong. The resulting
            // NumberFormatException is caught and -1 is returned.
            return Long.parseLong(sb.toString());
        } catch (Exception e) {
            return -1;
        }
    }
}

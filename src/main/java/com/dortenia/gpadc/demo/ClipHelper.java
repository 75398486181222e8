/*
 * Classifies bitmap crops by comparing an on-device image embedding against a stored set of
 * labelled 512-float text embeddings, some of which are flagged as exclusions. A process-wide
 * singleton checks the license, loads the vision model, and fills static caches from a
 * little-endian binary file plus a JSON map of labels to is_negative flags. Category edits change
 * the caches and immediately rewrite both files. clipClassify embeds the crop, finds the best and
 * second-best cosine match, applies the threshold and exclusion rules, and for tracked objects
 * passes through a per-track stability cache that reports a smoothed score only after repeated
 * agreement. Every access to the shared caches goes through sCacheLock.
 */
package com.dortenia.gpadc.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dortenia.gpadc.demo.clip.ClipInferenceWrapper;
import com.dortenia.gpadc.demo.license.LicenseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ClipHelper {
    private static final String TAG = "CLIP_HELPER";
    /**
     * Each embedding is 512 floats, so every record in the binary file takes 2048 bytes. Records
     * are stored back to back in the same order as the JSON keys.
     */
    private static final int FEATURE_DIM = 512;
    private static final String NEGATIVE_PREFIX = "!";
    private static final String BIN_FEATURES_FILE = "text_features.bin";
    private static final String CATEGORIES_JSON_FILE = "categories.json";
    private static final String EXCLUDE_CONTAINER_NAME = "排除项";
    public static final int MODE_IMG = 1;

    /**
     * Created lazily by getInstance and cleared by resetInstance, both synchronized on the class.
     */
    private static ClipHelper sInstance;
    private final Context mContext;
    private ClipInferenceWrapper mImageWrapper;
    private boolean mImageReady = false;

    // 文本特征与排除项缓存
    private static final Map<String, float[]> sTextFeatureCache = new HashMap<>();
    /**
     * Maps every loaded label to its exclusion flag. After load, add and remove its key set
     * matches sTextFeatureCache, so it also serves as the category list.
     */
    private static final Map<String, Boolean> sExcludeCache = new HashMap<>();
    /**
     * Duplicate-free list of the excluded labels, kept in step with the flags so getExcludeList
     * and getExcludeCount need no scan.
     */
    private static final List<String> sExcludeList = new ArrayList<>();
    /**
     * Guards all three static collections. Because they are static, every ClipHelper instance
     * shares them.
     */
    private static final Object sCacheLock = new Object();

    // 按 trackId 的稳定缓存机制
    private static class StableResult {
        /**
         * Label last reported for this track.
         */
        String label;
        /**
         * Kept on the exp(similarity / TEMPERATURE) scale, not as a raw cosine.
         */
        float smoothScore = 0f;
        /**
         * Consecutive agreeing frames, capped at 10.
         */
        int stableCount = 0;
        /**
         * Milliseconds of the last update, used for the 3000 ms expiry.
         */
        long timestamp = 0;
        /**
         * Image embedding from the previous frame, used to decide whether the track still shows
         * the same object.
         */
        float[] lastFeature;
    }
    /**
     * Per instance, unlike the static caches. Keyed by tracker id and concurrent, so callers may
     * clear tracks from other threads.
     */
    private final Map<Integer, StableResult> mStableCache = new ConcurrentHashMap<>();
    private static final int MIN_STABLE_COUNT = 3;
    /**
     * Weight of the newest score in the moving average; an old 100 and a new 200 give 100 * 0.7 +
     * 200 * 0.3 = 130.
     */
    private static final float SMOOTH_ALPHA = 0.3f;
    private static final long CACHE_TIMEOUT = 3000;
    /**
     * Raw cosine between consecutive image features above which two frames count as the same
     * object.
     */
    private static final float FEATURE_SIM_THRESHOLD = 0.85f;
    /**
     * Divides the cosine before exp, so a cosine of 0.7 becomes exp(10), about 22026.
     */
    private static final float TEMPERATURE = 0.07f;

    /**
     * Only stores the application context; the model is loaded by initVisionModel, which
     * getInstance calls.
     */
    public ClipHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first call prepares the NPU, builds the helper and loads the model. Later calls
     * ignore the context and return the same object, even if model loading failed.
     */
    public static synchronized ClipHelper getInstance(Context context) {
        if (sInstance == null) {
            // 确保 NPU 初始化（通过创建一个临时队列）
            ensureNPUReady(context);
            sInstance = new ClipHelper(context.getApplicationContext());
            sInstance.initVisionModel();
        }
        return sInstance;
    }

    /**
     * 确保 NPU 已初始化
     */
    private static void ensureNPUReady(Context context) {
        // Any exception here is logged and swallowed, so getInstance still goes on to build the
        // helper.
        try {
            if (!ImageBufferQueue.isNPUAvailable()) {
                // 创建临时队列以初始化 NPU
                ImageBufferQueue tempQueue = new ImageBufferQueue(1, 64, 64);
                if (tempQueue != null) {
                    ImageBufferQueue.ImageBuffer tempBuf = tempQueue.getFreeBuffer();
                    if (tempBuf != null) {
                        tempQueue.releaseBuffer(tempBuf);
                    }
                    tempQueue.release();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "ensureNPUReady 失败", e);
        }
    }

    /**
     * Releases the model and empties the shared caches, so the next getInstance reloads everything
     * from files.
     */
    public static synchronized void resetInstance() {
        if (sInstance != null) {
            sInstance.releaseInternal();
            sInstance = null;
        }
        synchronized (sCacheLock) {
            sTextFeatureCache.clear();
            sExcludeCache.clear();
            sExcludeList.clear();
            Log.d(TAG, "✅ 静态缓存已重置");
        }
    }

    /**
     * Returns the image model's readiness only. Features are loaded even when the model fails, and
     * a failed feature load does not change the return value.
     */
    public boolean initVisionModel() {
        Log.d(TAG, "initVisionModel 开始");

        // ✅ 授权守卫：未激活一律拒绝
        if (!LicenseManager.isActivated(mContext)) {
            String devId = LicenseManager.getDeviceId(mContext);
            Log.e(TAG, "⛔ SDK 未激活，拒绝初始化 CLIP 模型。device_id=" + devId
                    + " 请先调用 LicenseManager.activateOffline(context, code, expire, cb)");
            // Without activation nothing is loaded, and isReady stays false.
            mImageReady = false;
            return false;
        }

        try {
            // A vision model downloaded by training or a restore replaces the one in the assets.
            File downloaded = new File(mContext.getCacheDir(), "clip_images_cn.rknn");
            // A model file already in the cache directory under that name wins; otherwise the
            // asset is copied out, because the wrapper takes a file path.
            String imagePath = downloaded.exists() ? downloaded.getAbsolutePath()
                    : copyAssetToCache("clip_vision_finetuned.rknn");
            if (imagePath == null) {
                Log.e(TAG, "复制图像模型文件失败");
                return false;
            }
            mImageWrapper = new ClipInferenceWrapper();
            // 224 x 224 x 3 matches the RGB buffer that extractImageFeature builds.
            mImageReady = mImageWrapper.initModel(224, 224, 3, imagePath);
            if (!mImageReady) {
                Log.e(TAG, "图像模型初始化失败");
            }

            boolean loaded = loadBinaryFeaturesFromFiles();
            if (loaded) {
                Log.i(TAG, "✅ 从文件加载 " + sTextFeatureCache.size() + " 个类别, " + sExcludeList.size() + " 个排除项");
            } else {
                Log.i(TAG, "📭 没有已保存的类别");
            }

            // Cleared because the feature set may have changed since any track was last scored.
            mStableCache.clear();
            Log.i(TAG, "✅ 初始化完成，总特征数=" + sTextFeatureCache.size() +
                    " (正样本=" + getPositiveCount() + ", 排除项=" + getExcludeCount() + ")");
            return mImageReady;
        } catch (Exception e) {
            Log.e(TAG, "initVisionModel 失败", e);
            return false;
        }
    }

    private boolean loadBinaryFeaturesFromFiles() {
        return loadBinaryFeaturesFromFiles(null, null);
    }

    /**
     * Clears the caches first, so a missing file leaves them empty. Each JSON key in iteration
     * order takes the next 512 floats, which relies on the file having been written in that order.
     * A binary file shorter than the keys need throws, is caught, and leaves whatever entries were
     * read before it.
     */
    private boolean loadBinaryFeaturesFromFiles(String binPath, String jsonPath) {
        synchronized (sCacheLock) {
            try {
                sTextFeatureCache.clear();
                sExcludeCache.clear();
                sExcludeList.clear();

                if (binPath == null) {
                    binPath = new File(mContext.getFilesDir(), BIN_FEATURES_FILE).getAbsolutePath();
                }
                if (jsonPath == null) {
                    jsonPath = new File(mContext.getFilesDir(), CATEGORIES_JSON_FILE).getAbsolutePath();
                }

                File binFile = new File(binPath);
                File jsonFile = new File(jsonPath);
                // Both files are needed, since labels live only in the JSON and vectors only in
                // the binary.
                if (!binFile.exists() || !jsonFile.exists()) {
                    Log.w(TAG, "⚠️ 特征文件不存在");
                    return false;
                }

                // Decoded with the platform default charset, matching how saveFeaturesToFile
                // writes it.
                String jsonStr = new String(Files.readAllBytes(jsonFile.toPath()));
                Gson gson = new Gson();
                JsonObject jsonObj = gson.fromJson(jsonStr, JsonObject.class);

                FileInputStream fis = new FileInputStream(binFile);
                // The whole file is read into one array, sized by casting the file length to int.
                byte[] allBytes = new byte[(int) binFile.length()];
                fis.read(allBytes);
                fis.close();

                ByteBuffer buffer = ByteBuffer.wrap(allBytes);
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
                    String label = entry.getKey();
                    JsonObject catObj = entry.getValue().getAsJsonObject();

                    // A missing is_negative key counts as a positive category.
                    boolean isExclude = catObj.has("is_negative") && catObj.get("is_negative").getAsBoolean();

                    float[] feat = new float[FEATURE_DIM];
                    for (int j = 0; j < FEATURE_DIM; j++) {
                        feat[j] = buffer.getFloat();
                    }

                    // Normalized to unit length so that cosineSimilarity can use a plain dot
                    // product. A near-zero vector is kept as it is.
                    float norm = 0f;
                    for (float v : feat) norm += v * v;
                    norm = (float) Math.sqrt(norm);
                    if (norm > 1e-6f) {
                        for (int j = 0; j < feat.length; j++) feat[j] /= norm;
                    }

                    sTextFeatureCache.put(label, feat);
                    sExcludeCache.put(label, isExclude);

                    if (isExclude) {
                        // Guards against the same label being listed twice.
                        if (!sExcludeList.contains(label)) {
                            sExcludeList.add(label);
                        }
                        Log.d(TAG, "📌 加载排除项特征: " + label);
                    } else {
                        Log.d(TAG, "✅ 加载正样本: " + label);
                    }
                }

                Log.d(TAG, "✅ 加载完成: 正样本 " + getPositiveCount() + " 个, 排除项 " + sExcludeList.size() + " 个");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "❌ 加载特征失败", e);
                return false;
            }
        }
    }

    /**
     * Re-entering sCacheLock inside the private loader is fine because Java monitors are
     * reentrant.
     */
    public boolean loadCategoriesFromFiles() {
        synchronized (sCacheLock) {
            return loadBinaryFeaturesFromFiles(null, null);
        }
    }

    public void refreshCategoriesFromFiles() {
        synchronized (sCacheLock) {
            loadBinaryFeaturesFromFiles(null, null);
            Log.d(TAG, "✅ 刷新类别完成，共 " + sTextFeatureCache.size() + " 个类别");
        }
    }

    /**
     * Same as refreshCategoriesFromFiles, but reports whether the load succeeded.
     */
    public boolean forceReloadFeatures() {
        Log.d(TAG, "🔄 forceReloadFeatures 开始");
        boolean loaded;
        synchronized (sCacheLock) {
            loaded = loadBinaryFeaturesFromFiles(null, null);
            Log.d(TAG, "✅ 特征重新加载完成: " + sTextFeatureCache.size() + " 个特征");
        }
        return loaded;
    }

    /**
     * Flips the flag, updates the list, and rewrites both files. The result reports the flip, not
     * whether saveFeaturesToFile succeeded.
     */
    public boolean toggleExcludeStatus(String label) {
        if (label == null || label.isEmpty()) return false;

        synchronized (sCacheLock) {
            if (!sTextFeatureCache.containsKey(label)) {
                Log.w(TAG, "⚠️ 类别不存在: " + label);
                return false;
            }

            boolean oldState = sExcludeCache.getOrDefault(label, false);
            boolean newState = !oldState;

            sExcludeCache.put(label, newState);

            if (newState) {
                if (!sExcludeList.contains(label)) sExcludeList.add(label);
            } else {
                sExcludeList.remove(label);
            }

            Log.d(TAG, "🔄 切换排除状态: " + label + " -> " +
                    (newState ? "排除项" : "正样本"));
            saveFeaturesToFile();
            Log.d(TAG, "✅ 切换完成");
            return true;
        }
    }

    /**
     * Returns whether the label existed; files are rewritten only when something was removed.
     */
    public boolean removeCategory(String label) {
        if (label == null || label.isEmpty()) return false;

        synchronized (sCacheLock) {
            boolean removed = sTextFeatureCache.containsKey(label);
            if (removed) {
                sTextFeatureCache.remove(label);
                sExcludeCache.remove(label);
                sExcludeList.remove(label);
                saveFeaturesToFile();
                Log.d(TAG, "✅ 删除类别: " + label);
            }
            return removed;
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it without holding sCacheLock.
     */
    public List<String> getExcludeList() {
        synchronized (sCacheLock) {
            return new ArrayList<>(sExcludeList);
        }
    }

    public boolean isExclude(String label) {
        synchronized (sCacheLock) {
            return sExcludeCache.getOrDefault(label, false);
        }
    }

    /**
     * Gives the same snapshot as getCategoryMap: label to exclusion flag.
     */
    public Map<String, Boolean> getAllCategories() {
        synchronized (sCacheLock) {
            return new HashMap<>(sExcludeCache);
        }
    }

    /**
     * Every value in the result is false, since only positive labels are copied.
     */
    public Map<String, Boolean> getPositiveCategories() {
        synchronized (sCacheLock) {
            Map<String, Boolean> result = new HashMap<>();
            for (Map.Entry<String, Boolean> entry : sExcludeCache.entrySet()) {
                if (!entry.getValue()) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
            return result;
        }
    }

    /**
     * Safe to call while the loader already holds sCacheLock, because the lock is reentrant.
     */
    private int getPositiveCount() {
        int count = 0;
        synchronized (sCacheLock) {
            for (Map.Entry<String, Boolean> entry : sExcludeCache.entrySet()) {
                if (!entry.getValue()) count++;
            }
        }
        return count;
    }

    private int getExcludeCount() {
        synchronized (sCacheLock) {
            return sExcludeList.size();
        }
    }

    public boolean isReady() {
        // Both must hold, because initVisionModel can leave a wrapper whose initModel failed.
        return mImageReady && mImageWrapper != null;
    }

    /**
     * Tears down the wrapper, then runs the full init again, which also reloads features and
     * clears the track cache.
     */
    public boolean reloadModels() {
        if (mImageWrapper != null) {
            mImageWrapper.deinitImage();
            mImageWrapper = null;
        }
        mImageReady = false;
        return initVisionModel();
    }

    public void reloadFeatures() {
        Log.d(TAG, "reloadFeatures 开始");
        // Needs no outer lock; the private loader locks sCacheLock itself.
        loadBinaryFeaturesFromFiles();
        Log.d(TAG, "✅ reloadFeatures 完成，特征=" + sTextFeatureCache.size());
    }

    /**
     * Rejects duplicates. A null or wrong-length feature is replaced with a vector derived from
     * the label. A supplied vector is stored as given and is only normalized when the files are
     * next loaded.
     */
    public boolean addTextCategory(String label, boolean isExclude, float[] feature) {
        if (label == null || label.isEmpty()) return false;

        synchronized (sCacheLock) {
            if (sExcludeCache.containsKey(label)) {
                Log.w(TAG, "类别已存在: " + label);
                return false;
            }

            if (feature == null || feature.length != FEATURE_DIM) {
                feature = generatePlaceholderFeature(label);
            }

            sTextFeatureCache.put(label, feature);
            sExcludeCache.put(label, isExclude);
            // A plain add is enough here, because the duplicate check above guarantees the label
            // is new.
            if (isExclude) sExcludeList.add(label);

            boolean saved = saveFeaturesToFile();
            Log.d(TAG, "✅ 添加类别: " + label + (isExclude ? " (排除项)" : " (正样本)") + ", 保存=" + saved);
            return true;
        }
    }

    public Map<String, Boolean> getCategoryMap() {
        synchronized (sCacheLock) {
            return new HashMap<>(sExcludeCache);
        }
    }

    public float[] getFeature(String label) {
        synchronized (sCacheLock) {
            // Returns the cached array itself, so a caller that changes it changes the cache.
            return sTextFeatureCache.get(label);
        }
    }

    public int getCategoryCount() {
        synchronized (sCacheLock) {
            return sTextFeatureCache.size();
        }
    }

    /**
     * Seeds Random with the label's hashCode, so the same label gives the same vector on every
     * run. Values start in [-0.05, 0.05); the 0.1 scale cancels out once the vector is normalized
     * to unit length.
     */
    public float[] generatePlaceholderFeature(String label) {
        float[] feature = new float[FEATURE_DIM];
        long hash = label.hashCode();
        Random random = new Random(hash);
        for (int i = 0; i < FEATURE_DIM; i++) {
            feature[i] = (random.nextFloat() - 0.5f) * 0.1f;
        }
        float norm = 0f;
        for (float v : feature) norm += v * v;
        norm = (float) Math.sqrt(norm);
        if (norm > 1e-6f) {
            for (int i = 0; i < feature.length; i++) feature[i] /= norm;
        }
        return feature;
    }

    public boolean saveFeaturesToFile() {
        try {
            synchronized (sCacheLock) {
                File binFile = new File(mContext.getFilesDir(), BIN_FEATURES_FILE);
                File jsonFile = new File(mContext.getFilesDir(), CATEGORIES_JSON_FILE);

                // A TreeMap sorts labels, so binary records and JSON keys are written in the same
                // sorted order, which the loader depends on.
                Map<String, float[]> saveMap = new TreeMap<>(sTextFeatureCache);

                // With no categories, both files are deleted, so a later load reports nothing
                // saved instead of reading stale data.
                if (saveMap.isEmpty()) {
                    Log.d(TAG, "📭 没有可保存的特征");
                    if (binFile.exists()) binFile.delete();
                    if (jsonFile.exists()) jsonFile.delete();
                    return true;
                }

                FileOutputStream binFos = new FileOutputStream(binFile);
                // Four bytes per float; three labels need 3 * 512 * 4 = 6144 bytes.
                ByteBuffer buffer = ByteBuffer.allocate(saveMap.size() * FEATURE_DIM * 4);
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                List<String> labels = new ArrayList<>();
                List<Boolean> isExcludes = new ArrayList<>();

                for (Map.Entry<String, float[]> entry : saveMap.entrySet()) {
                    String label = entry.getKey();
                    boolean isExclude = sExcludeCache.getOrDefault(label, false);

                    labels.add(label);
                    isExcludes.add(isExclude);

                    float[] feat = entry.getValue();
                    for (float v : feat) buffer.putFloat(v);
                }

                // try-with-resources on the already opened stream closes it once the single write
                // finishes.
                try (binFos) {
                    binFos.write(buffer.array());
                }

                // JSON carries only the flag per label; the vector's position is implied by key
                // order.
                JsonObject root = new JsonObject();
                for (int i = 0; i < labels.size(); i++) {
                    JsonObject catObj = new JsonObject();
                    catObj.addProperty("is_negative", isExcludes.get(i));
                    root.add(labels.get(i), catObj);
                }

                try (FileOutputStream jsonFos = new FileOutputStream(jsonFile)) {
                    jsonFos.write(root.toString().getBytes());
                }

                Log.d(TAG, "✅ 特征已保存: 类别数=" + labels.size());
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "保存特征失败", e);
            return false;
        }
    }

    /**
     * Returns a unit-length embedding, or null when the model is not ready, the bitmap is
     * unusable, inference fails, or anything throws.
     */
    public float[] extractImageFeature(Bitmap originBitmap) {
        if (!mImageReady || mImageWrapper == null) {
            Log.e(TAG, "图像模型未就绪");
            return null;
        }
        if (originBitmap == null || originBitmap.isRecycled()) {
            Log.e(TAG, "Bitmap 无效");
            return null;
        }

        Bitmap resized = null;
        try {
            // 1. 缩放到模型输入尺寸
            resized = Bitmap.createScaledBitmap(originBitmap, 224, 224, true);

            // 2. 获取像素并转换为 byte[]（不归一化为 float）
            int[] pixels = new int[224 * 224];
            // The stride of 224 makes the pixels one dense row-major array.
            resized.getPixels(pixels, 0, 224, 0, 0, 224, 224);

            // 转换为 byte 数组，每个像素 3 字节
            byte[] rgbData = new byte[224 * 224 * 3];
            // Android packs pixels as ARGB ints with blue in the low byte, so each pixel is
            // written red, green, blue for the RGB call and alpha is dropped. The buffer is
            // 224 * 224 * 3 = 150528 bytes.
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                rgbData[i * 3] = (byte) ((p >> 16) & 0xFF);  // R
                rgbData[i * 3 + 1] = (byte) ((p >> 8) & 0xFF); // G
                rgbData[i * 3 + 2] = (byte) (p & 0xFF);        // B
            }

            // 3. 调用 runRawRgb 接口
            InferenceResult.OutputBuffer out = mImageWrapper.runRawRgb(rgbData, 224, 224);

            // A missing output buffer or float array is treated as a failed inference.
            if (out == null || out.floatOutput == null) {
                Log.e(TAG, "图像推理失败");
                return null;
            }

            float[] feat = out.floatOutput;
            // L2 归一化
            float norm = 0f;
            for (float v : feat) norm += v * v;
            norm = (float) Math.sqrt(norm);
            // The floor prevents division by zero, so an all-zero output stays zero instead of
            // becoming NaN.
            if (norm < 1e-6f) norm = 1e-6f;
            for (int i = 0; i < feat.length; i++) feat[i] /= norm;

            return feat;
        } catch (Exception e) {
            Log.e(TAG, "extractImageFeature 异常", e);
            return null;
        } finally {
            // createScaledBitmap can return the source bitmap when it is already 224 x 224, so the
            // identity check stops the caller's bitmap being recycled.
            if (resized != null && resized != originBitmap && !resized.isRecycled()) resized.recycle();
        }
    }
    /**
     * Assumes both vectors are unit length, so the dot product alone is the cosine; clamping
     * absorbs float rounding. A mismatch yields -1, which can never beat the initial best of -1 in
     * clipClassify.
     */
    private float cosineSimilarity(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length) return -1f;
        float dot = 0f;
        for (int i = 0; i < a.length; i++) dot += a[i] * b[i];
        return Math.max(Math.min(dot, 1f), -1f);
    }

    /**
     * Computes the full cosine with both norms, so it works on vectors that are not normalized.
     * Mismatched or zero vectors give 0, which counts as a different object.
     */
    private float featureSimilarity(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length) return 0f;
        float dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        if (normA == 0 || normB == 0) return 0f;
        return dot / (float) Math.sqrt(normA * normB);
    }

    /**
     * Drops one track's history; the next frame for that id starts again at count 1.
     */
    public void clearStableCache(int trackId) {
        mStableCache.remove(trackId);
    }

    public void clearAllStableCache() {
        mStableCache.clear();
    }

    public float getThreshold() {
        return mThreshold;
    }

    public void setThreshold(float threshold) {
        // Clamps to [0.3, 0.9], so 0.2 becomes 0.3 and 0.95 becomes 0.9.
        this.mThreshold = Math.max(0.3f, Math.min(0.9f, threshold));
        Log.d(TAG, "💾 阈值已设为: " + this.mThreshold);
    }

    private float applyTemperature(float score) {
        // Grows quickly with the cosine: 0.6 / 0.07 is about 8.57, giving roughly 5270.
        return (float) Math.exp(score / TEMPERATURE);
    }

    // 动态阈值，默认0.60，但用户可修改
    private float mThreshold = 0.60f;

    public Result clipClassify(Bitmap cropBitmap) {
        // trackId -1 skips the stability cache.
        return clipClassify(cropBitmap, null, -1);
    }

    public Result clipClassify(Bitmap cropBitmap, RectF location) {
        return clipClassify(cropBitmap, location, -1);
    }

    /**
     * Returns null when the model is not ready. An invalid bitmap or failed embedding gives a
     * failure label with score -1. A score below the threshold gives an ignore label with
     * isNegative true, and an excluded best match gives a null name with isNegative true.
     * Otherwise it returns the best label, passed through the stability cache when trackId is 0 or
     * more.
     */
    public Result clipClassify(Bitmap cropBitmap, RectF location, int trackId) {
        if (cropBitmap == null || cropBitmap.isRecycled()) {
            Log.e(TAG, "Bitmap 无效");
            return new Result("识别失败", -1f, false);
        }
        if (!mImageReady || mImageWrapper == null) {
            Log.e(TAG, "图像模型未就绪");
            return null;
        }

        float[] imgFeat = extractImageFeature(cropBitmap);
        if (imgFeat == null) {
            Log.e(TAG, "图像特征提取失败");
            return new Result("识别失败", -1f, false);
        }
        // With no categories, maxSim stays -1, falls below any threshold, and the crop is ignored.
        float maxSim = -1f;
        String bestLabel = "未知";
        boolean bestIsExclude = false;

        // 记录第二高的相似度
        float secondBestSim = -1f;
        String secondBestLabel = "未知";

        synchronized (sCacheLock) {
            // Iterates the map's key order; on equal similarity the earlier label keeps first
            // place because the comparisons are strict.
            for (String label : sTextFeatureCache.keySet()) {
                float[] textFeat = sTextFeatureCache.get(label);
                if (textFeat == null) continue;

                float sim = cosineSimilarity(imgFeat, textFeat);
                boolean isExclude = sExcludeCache.getOrDefault(label, false);

                // 更新最高和次高
                if (sim > maxSim) {
                    // The old best is demoted to second. Similarities 0.5, 0.8, 0.7 end with best
                    // 0.8 and second 0.7.
                    secondBestSim = maxSim;
                    secondBestLabel = bestLabel;
                    maxSim = sim;
                    bestLabel = label;
                    bestIsExclude = isExclude;
                } else if (sim > secondBestSim) {
                    secondBestSim = sim;
                    secondBestLabel = label;
                }
            }
        }

        Log.d(TAG, "🏆 最佳匹配: " + bestLabel + (bestIsExclude ? "(排除)" : "(正)") +
                ", 相似度=" + String.format("%.4f", maxSim) +
                ", 第二名: " + secondBestLabel + "=" + String.format("%.4f", secondBestSim));

        // 最高与次高的差值
        float margin = maxSim - secondBestSim;

        // 温度缩放（用于稳定计数内部使用）
        float scaledScore = applyTemperature(maxSim);

        // 最大相似度低于阈值则忽略
        if (maxSim < mThreshold) {
            Log.d(TAG, "⚠️ 相似度过低: " + String.format("%.4f", maxSim) +
                    " < " + mThreshold + "，忽略");
            // The threshold is applied before the exclusion check, so a weak match to an excluded
            // label is reported as ignored.
            return new Result("忽略", maxSim, true);
        }

        // 最佳匹配为排除项
        if (bestIsExclude) {
            Log.d(TAG, "🚫 最佳匹配为排除项: " + bestLabel);
            // A null name with isNegative true marks a confident match to an excluded category.
            return new Result(null, maxSim, true);
        }

        // 稳定性/重复检测（传入 trackId）
        if (trackId >= 0) {
            // The scaled score feeds the moving average, while the raw cosine is returned until
            // the track is stable.
            return getStableResult(trackId, bestLabel, scaledScore, maxSim, imgFeat, margin);
        } else {
            return new Result(bestLabel, maxSim, false);
        }
    }

    /**
     * Starts a new record when the track is unknown or was last updated over 3000 ms ago. A frame
     * with the same label and an image feature close to the previous frame's raises the count; any
     * other frame restarts at count 1 with the new label. From the third agreeing frame on, the
     * smoothed exponential score is returned instead of the raw cosine.
     */
    private Result getStableResult(int trackId, String label, float scaledScore, float rawScore, float[] feature, float margin) {
        StableResult cached = mStableCache.get(trackId);
        long now = System.currentTimeMillis();

        // Expiry is measured from the last update, so a track refreshed every second never
        // expires.
        if (cached == null || now - cached.timestamp > CACHE_TIMEOUT) {
            cached = new StableResult();
            cached.label = label;
            cached.smoothScore = scaledScore;
            cached.stableCount = 1;
            cached.timestamp = now;
            cached.lastFeature = feature;
            mStableCache.put(trackId, cached);

            Log.d(TAG, "📌 首次识别 trackId=" + trackId + ", label=" + label +
                    ", score=" + String.format("%.3f", rawScore));
            return new Result(label, rawScore, false);
        }

        float featSim = featureSimilarity(feature, cached.lastFeature);
        // Compares with the previous frame, not the first one, so gradual change still counts as
        // the same object.
        boolean sameObject = featSim > FEATURE_SIM_THRESHOLD;
        boolean sameLabel = label.equals(cached.label);

        // 两个条件都满足
        if (sameLabel && sameObject) {
            cached.stableCount = Math.min(cached.stableCount + 1, 10);
            // The average uses the exponential scores, so two frames at roughly 5270 and 22026
            // average to 0.7 * 5270 + 0.3 * 22026, about 10297.
            cached.smoothScore = cached.smoothScore * (1 - SMOOTH_ALPHA) + scaledScore * SMOOTH_ALPHA;
            cached.timestamp = now;
            cached.lastFeature = feature;

            Log.d(TAG, "🔄 稳定计数 trackId=" + trackId + ", count=" + cached.stableCount +
                    ", score=" + String.format("%.3f", cached.smoothScore));

            if (cached.stableCount >= MIN_STABLE_COUNT) {
                Log.d(TAG, "✅ 结果稳定 trackId=" + trackId + ", label=" + cached.label);
                // The score here is on the exponential scale, far above any cosine, so callers get
                // differently scaled scores for stable and unstable tracks.
                return new Result(cached.label, cached.smoothScore, false);
            } else {
                return new Result(label, rawScore, false);
            }
        } else {
            Log.d(TAG, "🔄 结果变化: " + cached.label + " -> " + label +
                    ", 重置稳定计数 trackId=" + trackId);
            // The record is reused rather than replaced, keeping its map entry for this track id.
            cached.label = label;
            cached.smoothScore = scaledScore;
            cached.stableCount = 1;
            cached.timestamp = now;
            cached.lastFeature = feature;
            return new Result(label, rawScore, false);
        }
    }

    /**
     * Frees the model and the track cache but leaves the static category caches; resetInstance
     * clears those.
     */
    private void releaseInternal() {
        Log.d(TAG, "ClipHelper releaseInternal 开始");
        try {
            mStableCache.clear();
            if (mImageWrapper != null) {
                mImageWrapper.deinitImage();
                mImageWrapper = null;
            }
            mImageReady = false;
            System.gc();
        } catch (Exception e) {
            Log.e(TAG, "releaseInternal 异常", e);
        }
    }

    /**
     * After this, isReady is false until reloadModels or initVisionModel runs again.
     */
    public void release() {
        releaseInternal();
    }

    private String copyAssetToCache(String fileName) throws Exception {
        File cacheFile = new File(mContext.getCacheDir(), fileName);
        // A cached copy larger than 1 MiB (1048576 bytes) is reused; a smaller one is deleted and
        // copied again from the assets.
        if (cacheFile.exists() && cacheFile.length() > 1024 * 1024) {
            return cacheFile.getAbsolutePath();
        }
        if (cacheFile.exists()) cacheFile.delete();
        File parent = cacheFile.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();

        try (InputStream is = mContext.getAssets().open(fileName);
             FileOutputStream os = new FileOutputStream(cacheFile)) {
            byte[] buf = new byte[8192];
            int len;
            // InputStream.read returns -1 at end of stream, which ends the copy.
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        }
        return cacheFile.getAbsolutePath();
    }

    /**
     * clsName is null for an excluded match. isNegative is true for both ignored and excluded
     * results. score is a raw cosine, -1 on failure, or a smoothed exponential value for stable
     * tracks.
     */
    public static class Result {
        public String clsName;
        public float score;
        public boolean isNegative;

        public Result(String name, float s, boolean neg) {
            clsName = name;
            score = s;
            isNegative = neg;
        }
    }
}

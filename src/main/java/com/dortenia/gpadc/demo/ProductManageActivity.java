/*
 * Manages two kinds of product data on one screen: CLIP categories held by ClipHelper, each with a
 * folder of local photos, and barcode products held by BarcodeProductStore. mViewMode decides
 * which source fills the shared mCategoryList and mAdapter. Both list builders produce display
 * strings, and the click handlers parse those strings back with extractLabel or extractBarcode.
 * Selecting a category loads its photos from LocalImageManager into mCurrentPhotos and shows them
 * as thumbnails, while a SharedPreferences map keyed by file path records which images are
 * trained. Training gathers every local image, asks for parameters in a dialog and hands the
 * photos to TrainManager, whose callbacks mark photos trained and refresh the list, the preview
 * and the train button.
 */
package com.dortenia.gpadc.demo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.displaydemo.R;
import com.dortenia.gpadc.demo.network.ApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;

/**
 * 商品管理页面
 * 功能：
 * 1. 添加新类别（每次只添加一个）
 * 2. 显示类别列表
 * 3. 点击查看并管理该类别下的本地拍照图片
 * 4. 修改类别（长按选择设为排除项）
 * 5. 调用TrainManager提交训练
 * 6. 支持排除项管理：点击排除项可查看已保存的图片
 * 7. 类别名称显示完整，不使用省略号
 * 8. 修改类别名称时，同时更新ClipHelper和本地文件夹名称
 *
 * 图片状态说明：
 * - 🆕 = 新增未训练（待训练）
 * - ✅ = 已训练过（无标记）
 */
public class ProductManageActivity extends BaseActivity implements TrainManager.TrainCallback {

    private static final String TAG = "ProductManage";

    // 模式：CLIP向量库管理 / 条码商品管理（共用同一套UI，切换数据源与按钮行为）
    private static final int MODE_CLIP = 0;
    private static final int MODE_BARCODE = 1;
    /**
     * MODE_CLIP reads from ClipHelper and MODE_BARCODE reads from mBarcodeStore. The add, search,
     * click and long-click handlers all branch on this value. Any code that switches it should
     * also reset mCurrentCategory, mIsViewingExclude and mSearchKeyword, as the two mode buttons
     * do, so that no stale selection from the other mode survives.
     */
    private int mViewMode = MODE_CLIP;

    private ClipHelper mClipHelper;

    // Views
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;
    /**
     * Backing list of mAdapter, holding formatted display strings rather than raw labels or
     * barcodes. refreshList, showExcludeList and refreshBarcodeList clear and refill it in place,
     * so the adapter keeps its reference and only needs notifyDataSetChanged. Because a header
     * view is added, row index equals ListView position minus one.
     */
    private final List<String> mCategoryList = new ArrayList<>();
    private TextView mTvTotalCount;
    /**
     * Set once in onCreate from getStoredDeviceId before TrainManager is built. It is later passed to
     * SmartCaptureActivity as the device_id extra.
     */
    private String mDeviceId;

    // 内存中的类别名称集合（用于快速查找已存在的类别）
    private final Set<String> mCategorySet = new HashSet<>();

    // 顶部：添加类别
    private EditText mEtNewCategory;
    private Button mBtnAddCategory;

    // 底部：拍照预览区域
    private LinearLayout mPhotoPreviewContainer;
    private HorizontalScrollView mPhotoScrollView;
    private TextView mTvPhotoCount;
    private Button mBtnSaveAllPhotos;
    private Button mBtnClearAllPhotos;
    private LinearLayout mPhotoThumbContainer;

    // 排除项按钮
    private Button mBtnExcludeContainer;
    /**
     * True while the list shows exclude labels instead of positive categories. It can only become
     * true in CLIP mode and is reset to false by both mode buttons. renameCategory and
     * deleteCategoryAndImages read it to choose between showExcludeList and refreshList.
     */
    private boolean mIsViewingExclude = false;

    // 当前选中类别的照片列表
    private final List<TrainManager.PhotoItem> mCurrentPhotos = new ArrayList<>();
    // 当前选中的类别名称
    private String mCurrentCategory = null;

    // 相机请求码
    private static final int REQUEST_CAMERA_SMART = 1002;

    // 训练模型按钮（提交训练）
    private Button mBtnTrainModel;

    // 训练管理器
    private TrainManager mTrainManager;

    // 广播接收器
    private BroadcastReceiver mImageSavedReceiver;

    // 使用 SharedPreferences 记录已训练的图片路径（持久化）
    private static final String PREF_TRAINED_IMAGES = "trained_images";
    /**
     * Keys are absolute image file paths, and a value of true means the image took part in a
     * completed training. A missing key means the image counts as new. Since the key is the path,
     * a mark belongs to that exact path and not to the image content.
     */
    private SharedPreferences mTrainedPrefs;

    // 列表搜索关键字（CLIP 列表和条码列表共用）
    private String mSearchKeyword = "";

    // 条码商品数据源
    private BarcodeProductStore mBarcodeStore;

    // 启动扫码用于“新建条码商品”：返回结果里拿到条码 → 弹“录入信息”对话框
    private final ActivityResultLauncher<Intent> mScanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Only a RESULT_OK result carrying a non-empty barcode_result extra opens the bind
                // dialog. A cancelled scan does nothing. The code is normalized first so it
                // matches the keys mBarcodeStore uses for get, exists and save.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String code = result.getData().getStringExtra("barcode_result");
                    if (code != null && !code.isEmpty()) {
                        showBindBarcodeDialog(BarcodeProductStore.normalize(code));
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_manage);

        // 键盘弹出时调整布局大小
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The device id must exist before TrainManager is constructed, because it is passed into
        // that constructor.
        mDeviceId = getStoredDeviceId();
        mClipHelper = ClipHelper.getInstance(this);

        // 初始化已训练图片记录
        mTrainedPrefs = getSharedPreferences(PREF_TRAINED_IMAGES, Context.MODE_PRIVATE);

        // 初始化条码数据源
        mBarcodeStore = new BarcodeProductStore(this);

        // 初始化训练管理器
        mTrainManager = new TrainManager(this, mClipHelper, mDeviceId, this);

        // Order matters here. initViews finds mListView and the preview views. setupCategoryList
        // then attaches the header and the adapter to that list, and setupPhotoPreview wires the
        // clear button that initViews found. Only after that can refreshList fill the list and
        // notify an existing adapter.
        initViews();
        setupCategoryList();
        setupPhotoPreview();
        refreshList();
        // Scans every positive and exclude category's images on the UI thread. It stops at the
        // first path without a trained mark.
        updateTrainButtonState();

        // 检查训练状态（初始同步一次）
        mTrainManager.checkTrainingStatus();
    }

    /**
     * 注册图片保存广播接收器
     */
    private void registerImageSavedReceiver() {
        // Anonymous receiver for in-process NEW_IMAGE_SAVED broadcasts that carry a label extra.
        // It reads mCurrentCategory when the broadcast arrives, not when the receiver is created.
        mImageSavedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("NEW_IMAGE_SAVED".equals(action)) {
                    String label = intent.getStringExtra("label");
                    // Only the selected category needs its thumbnails rebuilt. For any other
                    // label, or a null one, the new image only changes the counts in the list, so
                    // refreshList is enough.
                    if (label != null && label.equals(mCurrentCategory)) {
                        // 重新加载当前类别的图片
                        loadPhotosForCategory(mCurrentCategory);
                        refreshPhotoPreview();
                        Toast.makeText(ProductManageActivity.this, "✅ 已添加新图片到: " + label, Toast.LENGTH_SHORT).show();
                    } else {
                        // 更新类别列表
                        refreshList();
                    }
                }
            }
        };
        // Registered through LocalBroadcastManager, so only broadcasts sent through the same
        // manager inside this process reach it. onDestroy unregisters it whenever
        // mImageSavedReceiver is non-null.
        LocalBroadcastManager.getInstance(this).registerReceiver(mImageSavedReceiver,
                new IntentFilter("NEW_IMAGE_SAVED"));
    }

    /**
     * 检查图片是否已训练（使用持久化记录）
     */
    private boolean isImageTrained(String imagePath) {
        if (imagePath == null)
            return false;
        // A default of false means any path that was never marked, or whose mark was cleared,
        // reads as untrained. This status drives the new-photo counts, the new icon and the train
        // button.
        return mTrainedPrefs.getBoolean(imagePath, false);
    }

    /**
     * 标记图片为已训练（持久化）
     */
    private void markImageAsTrained(String imagePath) {
        if (imagePath == null)
            return;
        // apply writes to disk asynchronously, but the in-memory SharedPreferences sees the new
        // value at once. A following isImageTrained call in the same process therefore already
        // returns true.
        mTrainedPrefs.edit().putBoolean(imagePath, true).apply();
    }

    /**
     * 清除图片的已训练标记（删除记录）
     */
    private void clearTrainedMark(String imagePath) {
        if (imagePath == null)
            return;
        // Removes the key entirely rather than storing false. If a new file is later saved at the
        // same path, it correctly reads as new.
        mTrainedPrefs.edit().remove(imagePath).apply();
    }

    /**
     * 图片被移动时（类别改名），已训练标记随文件移到新路径
     */
    private void moveTrainedMark(File from, File to) {
        if (isImageTrained(from.getAbsolutePath())) {
            markImageAsTrained(to.getAbsolutePath());
            clearTrainedMark(from.getAbsolutePath());
        }
    }

    /**
     * Looks up views and installs the train, status, exclude, back and mode listeners. Most
     * lookups are null-checked because the layout may omit those buttons, but mListView,
     * mPhotoPreviewContainer and mBtnClearAllPhotos are used later without checks, so the layout
     * must provide them.
     */
    private void initViews() {
        mListView = findViewById(R.id.lvCategories);
        mTvTotalCount = findViewById(R.id.tv_total_count);

        // 拍照预览区域
        mPhotoPreviewContainer = findViewById(R.id.photo_preview_container);
        mPhotoScrollView = findViewById(R.id.photo_scroll_view);
        mTvPhotoCount = findViewById(R.id.tv_photo_count);
        mBtnSaveAllPhotos = findViewById(R.id.btn_save_all_photos); // 可能为 null
        mBtnClearAllPhotos = findViewById(R.id.btn_clear_all_photos);
        mPhotoThumbContainer = findViewById(R.id.photo_thumb_container);

        // 默认隐藏拍照预览区域
        mPhotoPreviewContainer.setVisibility(View.GONE);
        // 隐藏"一键保存全部"按钮
        if (mBtnSaveAllPhotos != null) {
            mBtnSaveAllPhotos.setVisibility(View.GONE);
        }

        // 训练模型按钮（提交训练）和 训练状态按钮
        mBtnTrainModel = findViewById(R.id.btn_train_model);
        if (mBtnTrainModel != null) {
            mBtnTrainModel.setOnClickListener(v -> handleTrainModel());
        }
        // Opens TrainManager's own status dialog. It is guarded because mTrainManager is set to
        // null in onDestroy.
        Button btnTrainStatus = findViewById(R.id.btn_train_status);
        if (btnTrainStatus != null) {
            btnTrainStatus.setOnClickListener(v -> {
                if (mTrainManager != null) {
                    mTrainManager.openTrainStatusDialog();
                }
            });
        }

        // 排除项按钮初始化
        mBtnExcludeContainer = findViewById(R.id.btn_exclude_container);
        if (mBtnExcludeContainer != null) {
            mBtnExcludeContainer.setOnClickListener(v -> toggleExcludeView());
        }

        // 返回按钮：只负责返回上一页
        Button btnBack = findViewById(R.id.btn_back_product);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        // CLIP向量库管理 / 条码商品管理：并排切换按钮
        Button btnClip = findViewById(R.id.btn_clip_manage);
        Button btnBarcode = findViewById(R.id.btn_barcode_manage);
        if (btnClip != null) {
            // Returns to CLIP mode with a clean state: no selected category, no exclude view and
            // no search keyword. The exclude button text is reset because the exclude view may
            // have changed it. The preview is then hidden and the positive category list rebuilt.
            btnClip.setOnClickListener(v -> {
                mViewMode = MODE_CLIP;
                mCurrentCategory = null;
                mIsViewingExclude = false;
                mSearchKeyword = "";
                if (mBtnExcludeContainer != null) {
                    mBtnExcludeContainer.setText("🚫 排除项");
                }
                showPhotoPreview(false);
                refreshList();
            });
        }
        if (btnBarcode != null) {
            // Switching to barcode mode clears the same state but leaves the exclude button text
            // alone. toggleExcludeView refuses to run in this mode anyway. refreshBarcodeList then
            // replaces the list contents.
            btnBarcode.setOnClickListener(v -> {
                mViewMode = MODE_BARCODE;
                mCurrentCategory = null;
                mIsViewingExclude = false;
                mSearchKeyword = "";
                showPhotoPreview(false);
                refreshBarcodeList();
            });
        }
    }

    /**
     * 切换排除项查看模式
     */
    private void toggleExcludeView() {
        // Exclude labels exist only in ClipHelper, so the toggle is refused in barcode mode and
        // the flag is left unchanged.
        if (mViewMode == MODE_BARCODE) {
            Toast.makeText(this, "条码模式下没有排除项", Toast.LENGTH_SHORT).show();
            return;
        }
        mIsViewingExclude = !mIsViewingExclude;

        if (mIsViewingExclude) {
            // 显示排除项列表
            mBtnExcludeContainer.setText("📋 返回类别");
            mBtnExcludeContainer.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2196F3")));
            // The selected category is dropped because the preview is about to hide. Row
            // highlights live on the row views and not on the data, so only the children currently
            // attached to the ListView can be reset.
            mCurrentCategory = null;
            // 清除所有列表项的背景高亮
            for (int i = 0; i < mListView.getChildCount(); i++) {
                View child = mListView.getChildAt(i);
                if (child != null)
                    child.setBackgroundColor(Color.TRANSPARENT);
            }
            // The list is rebuilt before the preview is hidden. The toast count comes from a fresh
            // getExcludeList call, so it matches the header text set in showExcludeList.
            showExcludeList();
            // ✅ 明确隐藏拍照预览区域（避免残留）
            showPhotoPreview(false);
            Toast.makeText(this, "🚫 查看排除项 (" + mClipHelper.getExcludeList().size() + " 个)", Toast.LENGTH_SHORT).show();
        } else {
            // 返回正常类别列表
            mBtnExcludeContainer.setText("🚫 排除项");
            mBtnExcludeContainer.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F44336")));
            refreshList();
            // ✅ 明确隐藏拍照预览区域（避免残留）
            showPhotoPreview(false);
            Toast.makeText(this, "📋 返回类别列表", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示排除项列表
     */
    private void showExcludeList() {
        // Builds rows like "🚫 label (4张)", or "🚫 label (空)" when the folder has no images.
        // extractLabel later strips the icon and everything from " (" on to recover the label.
        // Each row triggers one LocalImageManager listing.
        List<String> excludeItems = new ArrayList<>();
        List<String> excludeLabels = mClipHelper.getExcludeList();

        for (String label : excludeLabels) {
            int count = getCategoryImageCount(label);
            String suffix = count > 0 ? " (" + count + "张)" : " (空)";
            excludeItems.add("🚫 " + label + suffix);
        }

        mCategoryList.clear();
        mCategoryList.addAll(excludeItems);

        if (mCategoryList.isEmpty()) {
            // A single placeholder row keeps the list from looking blank. Its text holds no
            // exclude label, so clicks on it find nothing to open.
            mCategoryList.add("📭 暂无排除项");
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        if (mTvTotalCount != null) {
            // The header counts exclude labels, not rows. With no excludes it shows 0 even though
            // the placeholder row is present.
            mTvTotalCount.setText("🚫 排除项 (" + excludeLabels.size() + " 个)");
        }
    }

    /**
     * 修改类别名称 - 同时更新ClipHelper和本地文件夹
     */
    private void showRenameCategoryDialog(String oldLabel) {
        // Collects the new name. All validation runs inside the positive-button callback, after
        // which renameCategory does the actual work.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("✏️ 修改类别名称");
        builder.setMessage("将 \"" + oldLabel + "\" 修改为：");

        EditText input = new EditText(this);
        input.setText(oldLabel);
        // Puts the cursor after the prefilled old name, so the user can append to it or backspace
        // over it.
        input.setSelection(oldLabel.length());
        input.setSingleLine(true);
        builder.setView(input);

        builder.setPositiveButton("确认修改", (dialog, which) -> {
            String newLabel = input.getText().toString().trim();
            // AlertDialog buttons dismiss the dialog before this callback returns. An early return
            // therefore closes the dialog, and the user only sees the toast.
            if (newLabel.isEmpty()) {
                Toast.makeText(this, "类别名称不能为空", Toast.LENGTH_SHORT).show();
                return;
            }

            if (newLabel.equals(oldLabel)) {
                Toast.makeText(this, "名称未改变", Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查新名称是否已存在
            Map<String, Boolean> existing = mClipHelper.getAllCategories();
            // The comparison ignores case and covers both positive and exclude categories. For
            // example, renaming to "Apple" is refused when "apple" exists. The add button, by
            // contrast, uses exact containsKey.
            for (String key : existing.keySet()) {
                if (key.equalsIgnoreCase(newLabel)) {
                    Toast.makeText(this, "类别 '" + newLabel + "' 已存在", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            renameCategory(oldLabel, newLabel);
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 修改类别名称（同时修改文本向量和本地文件夹）
     */
    private void renameCategory(String oldLabel, String newLabel) {
        // Does the rename in a fixed order. First it adds newLabel with the old feature and
        // exclude flag, then moves or merges the image folder with the images' trained marks, then
        // removes oldLabel and saves, and moves the unit price to newLabel.
        // Because the new entry is created first, a failure to add it returns before anything is
        // moved or deleted.
        if (oldLabel == null || oldLabel.isEmpty() || newLabel == null || newLabel.isEmpty())
            return;

        try {
            // 获取旧标签的排除状态
            Map<String, Boolean> categories = mClipHelper.getAllCategories();
            // The map value is the category's exclude flag. null means oldLabel is not present at
            // all, which happens, for example, if the list was stale when the dialog opened.
            Boolean isExclude = categories.get(oldLabel);
            if (isExclude == null) {
                Toast.makeText(this, "旧类别不存在", Toast.LENGTH_SHORT).show();
                return;
            }

            // 1. 更新文本向量
            // 先获取旧向量的特征（如果有）
            float[] oldFeature = mClipHelper.getFeature(oldLabel);
            if (oldFeature == null) {
                // 如果没有真实特征，生成占位特征
                oldFeature = mClipHelper.generatePlaceholderFeature(oldLabel);
            }

            // 添加新标签（继承排除状态）
            boolean success = mClipHelper.addTextCategory(newLabel, isExclude, oldFeature);
            if (!success) {
                Toast.makeText(this, "创建新类别失败", Toast.LENGTH_SHORT).show();
                return;
            }

            // 2. 修改本地文件夹名称
            LocalImageManager localManager = new LocalImageManager(this);
            File imageDir = localManager.getImageDir();
            File oldDir = new File(imageDir, oldLabel);
            File newDir = new File(imageDir, newLabel);

            // If the old folder does not exist, only the ClipHelper entry and the price change and
            // no files are touched.
            if (oldDir.exists() && oldDir.isDirectory()) {
                // Merge case, used when a folder with the new name already exists. Each file is
                // moved in, and a name clash gets a counter suffix. For example, if "a.jpg" is
                // taken, the code tries "a_1.jpg", then "a_2.jpg", and so on. A name whose only
                // dot is at index 0 keeps the whole name as the base with an empty extension.
                if (newDir.exists()) {
                    // 新目录已存在，将旧目录中的图片移动到新目录
                    File[] oldFiles = oldDir.listFiles();
                    if (oldFiles != null) {
                        for (File file : oldFiles) {
                            if (file.isFile()) {
                                File newFile = new File(newDir, file.getName());
                                // 如果目标文件已存在，重命名
                                String fileName = file.getName();
                                String nameWithoutExt = fileName;
                                String ext = "";
                                int dotIndex = fileName.lastIndexOf('.');
                                if (dotIndex > 0) {
                                    nameWithoutExt = fileName.substring(0, dotIndex);
                                    ext = fileName.substring(dotIndex);
                                }
                                int counter = 1;
                                while (newFile.exists()) {
                                    newFile = new File(newDir, nameWithoutExt + "_" + counter + ext);
                                    counter++;
                                }
                                if (file.renameTo(newFile))
                                    moveTrainedMark(file, newFile);
                            }
                        }
                    }
                    // File.delete removes a directory only when it is empty. Any file whose
                    // renameTo failed therefore keeps oldDir on disk.
                    oldDir.delete();
                } else {
                    // 直接重命名目录
                    File[] oldFiles = oldDir.listFiles();
                    if (oldDir.renameTo(newDir) && oldFiles != null) {
                        for (File file : oldFiles)
                            moveTrainedMark(file, new File(newDir, file.getName()));
                    }
                }
            }

            // 3. 删除旧标签
            mClipHelper.removeCategory(oldLabel);
            mClipHelper.saveFeaturesToFile();
            // 单价随类别名称移动
            SharedPreferences pricePrefs = getSharedPreferences("product_prices", Context.MODE_PRIVATE);
            if (pricePrefs.contains(oldLabel)) {
                pricePrefs.edit().putFloat(newLabel, pricePrefs.getFloat(oldLabel, 0f)).remove(oldLabel).apply();
            }

            // 4. 刷新UI
            if (mIsViewingExclude) {
                showExcludeList();
            } else {
                refreshList();
            }

            // 5. 如果当前正在查看该类别，更新显示
            if (mCurrentCategory != null && mCurrentCategory.equals(oldLabel)) {
                mCurrentCategory = newLabel;
                loadPhotosForCategory(newLabel);
                refreshPhotoPreview();
            }

            Toast.makeText(this, "✅ 已重命名: " + oldLabel + " -> " + newLabel, Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Log.e(TAG, "重命名类别失败", e);
        }
    }

    private void setupCategoryList() {
        // The header is inflated without a parent and cast to LinearLayout below, so the root of
        // header_add_category must be a LinearLayout.
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_add_category, null);
        mEtNewCategory = headerView.findViewById(R.id.et_new_category);
        mBtnAddCategory = headerView.findViewById(R.id.btn_add_category);

        // 动态添加"搜索"按钮（在添加按钮右侧）
        LinearLayout headerContainer = (LinearLayout) headerView;
        // The search button is built in code and appended to the right of the header's existing
        // children. Its padding and margin are raw pixels, not dp.
        Button searchBtn = new Button(this);
        searchBtn.setText("搜索");
        searchBtn.setTextSize(14);
        searchBtn.setTextColor(Color.WHITE);
        searchBtn.setBackgroundColor(Color.parseColor("#2196F3"));
        searchBtn.setPadding(16, 8, 16, 8);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(8, 0, 0, 0);
        searchBtn.setLayoutParams(btnParams);
        headerContainer.addView(searchBtn);

        // In barcode mode this button starts the scanner through mScanLauncher, and the result
        // continues in showBindBarcodeDialog. In CLIP mode it validates the text: empty input is
        // refused, and an exact existing key is refused before addEmptyCategory checks again.
        mBtnAddCategory.setOnClickListener(v -> {
            if (mViewMode == MODE_BARCODE) {
                mScanLauncher.launch(new Intent(this, BarcodeScanActivity.class));
                return;
            }
            String label = mEtNewCategory.getText().toString().trim();
            if (label.isEmpty()) {
                Toast.makeText(this, "请输入类别名称", Toast.LENGTH_SHORT).show();
                return;
            }
            // 检查是否已存在
            Map<String, Boolean> existing = mClipHelper.getAllCategories();
            if (existing.containsKey(label)) {
                Toast.makeText(this, "类别已存在", Toast.LENGTH_SHORT).show();
                return;
            }
            addEmptyCategory(label);
            mEtNewCategory.setText("");
            // The keyword is cleared so the new category is not hidden by an earlier search
            // filter.
            mSearchKeyword = "";
            refreshList(); // 刷新显示全部
        });

        // The same text field serves both as the new-category name and as the search keyword. Each
        // mode filters its own list.
        searchBtn.setOnClickListener(v -> {
            // CLIP 与 条码模式各自过滤对应的列表
            mSearchKeyword = mEtNewCategory.getText().toString().trim();
            if (mViewMode == MODE_BARCODE)
                refreshBarcodeList();
            else
                refreshList();
        });

        // 回车键也执行搜索
        mEtNewCategory.setOnEditorActionListener((v, actionId, event) -> {
            mSearchKeyword = mEtNewCategory.getText().toString().trim();
            if (mViewMode == MODE_BARCODE)
                refreshBarcodeList();
            else
                refreshList();
            return true;
        });

        // getView restyles each row every time it is bound, including recycled convertViews.
        // Without this, recycled rows would keep their default styling.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mCategoryList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // 修改文字颜色为白色
                TextView tv = view.findViewById(android.R.id.text1);
                if (tv != null) {
                    tv.setTextColor(Color.WHITE);
                    tv.setTextSize(18);
                    tv.setPadding(24, 1, 24, 1);
                }
                return view;
            }
        };
        mListView.setAdapter(mAdapter);
        // Passing isSelectable=false keeps the header from being clickable as a list item. All
        // positions shift by one: tapping the third data row gives position 3, which maps to index
        // 2.
        mListView.addHeaderView(headerView, null, false);

        // 点击类别项 - 查看并管理拍照（每个项都可点击）
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is always the header. The bounds check also covers a stale position after
            // the list shrinks.
            if (position == 0)
                return; // header

            int actualPosition = position - 1;
            if (actualPosition < 0 || actualPosition >= mCategoryList.size())
                return;

            String item = mCategoryList.get(actualPosition);

            // 条码模式：点击直接弹详情（带修改菜单）
            if (mViewMode == MODE_BARCODE) {
                // The barcode is the text between the last '[' and the last ']'. The placeholder
                // row has no brackets, yields null and is ignored.
                String barcode = extractBarcode(item);
                if (barcode != null)
                    showBarcodeDetailDialog(barcode);
                return;
            }

            // The label is recovered from the row text, so it depends on the row formats built in
            // refreshList and showExcludeList.
            String label = extractLabel(item);

            // 如果是排除项模式，显示图片管理
            if (mIsViewingExclude) {
                // In the exclude view, only labels ClipHelper still reports as exclude open the
                // preview. TrainManager is told the current category so it refers to the same one.
                if (mClipHelper.isExclude(label)) {
                    mCurrentCategory = label;
                    if (mTrainManager != null) {
                        mTrainManager.setCurrentCategory(label);
                    }
                    loadPhotosForCategory(label);
                    showPhotoPreview(true);

                    // 高亮选中的排除项
                    for (int i = 0; i < mListView.getChildCount(); i++) {
                        View child = mListView.getChildAt(i);
                        if (child != null)
                            child.setBackgroundColor(Color.TRANSPARENT);
                    }
                    // The colour is a translucent red, while normal categories use green. The loop
                    // above first clears highlights from the other visible rows.
                    view.setBackgroundColor(Color.parseColor("#33F44336"));
                }
                return;
            }

            // ===== 正常类别模式 =====
            // 排除项在正常类别模式下点击不做处理
            if (mClipHelper.isExclude(label)) {
                return;
            }
            {
                // 设置当前类别并加载拍照预览
                mCurrentCategory = label;
                if (mTrainManager != null) {
                    mTrainManager.setCurrentCategory(label);
                }
                loadPhotosForCategory(label);
                showPhotoPreview(true);

                // 高亮选中的类别
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    if (child != null)
                        child.setBackgroundColor(Color.TRANSPARENT);
                }
                view.setBackgroundColor(Color.parseColor("#334CAF50"));
            }
        });

        // 长按类别项 - 管理类别（排除项不可修改/删除）
        mListView.setOnItemLongClickListener((parent, view, position, id) -> {
            if (position == 0)
                return true;

            int actualPosition = position - 1;
            if (actualPosition < 0 || actualPosition >= mCategoryList.size())
                return true;

            String item = mCategoryList.get(actualPosition);

            // 条码模式：长按打开 改 / 删
            if (mViewMode == MODE_BARCODE) {
                String barcode = extractBarcode(item);
                if (barcode != null)
                    showBarcodeActionsDialog(barcode);
                return true;
            }

            String label = extractLabel(item);
            boolean isExclude = mClipHelper.isExclude(label);

            // 排除项：只允许解除排除（移入正常类别），不可改名、不可删除
            if (isExclude) {
                new AlertDialog.Builder(this)
                        .setTitle("排除项: " + label)
                        .setMessage("该类别为排除项，不能修改名称或删除。\n是否将其移出排除项（转为正样本）？")
                        .setPositiveButton("移出排除项", (d, w) -> {
                            boolean success = mClipHelper.toggleExcludeStatus(label);
                            if (success) {
                                if (mIsViewingExclude)
                                    showExcludeList();
                                else
                                    refreshList();
                                Toast.makeText(this, "✅ " + label + " 已移出排除项", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                return true;
            }

            final String finalLabel = label;
            new AlertDialog.Builder(this)
                    .setTitle("操作类别: " + finalLabel)
                    .setItems(new String[] { "💰 设置单价 (元/kg)", "✏️ 修改类别名称", "🚫 设为排除项", "🗑️ 删除类别" }, (dialog, which) -> {
                        switch (which) {
                            case 0:
                                showSetPriceDialog(finalLabel);
                                break;
                            case 1:
                                showRenameCategoryDialog(finalLabel);
                                break;
                            case 2: {
                                // This branch is reached only for non-exclude labels, so toggling
                                // here marks the label as exclude. refreshList then drops it from
                                // the positive list.
                                boolean success = mClipHelper.toggleExcludeStatus(finalLabel);
                                if (success) {
                                    refreshList();
                                    Toast.makeText(this, "✅ " + finalLabel + " 已设为排除项", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            }
                            case 3: {
                                // Deletion asks for a second confirmation because it removes every
                                // local image of the category along with the ClipHelper entry.
                                new AlertDialog.Builder(this)
                                        .setTitle("删除类别")
                                        .setMessage("确定要删除 \"" + finalLabel
                                                + "\" 吗？\n⚠️ 该类别下的所有本地图片也将被删除！")
                                        .setPositiveButton("删除", (d, w) -> deleteCategoryAndImages(finalLabel))
                                        .setNegativeButton("取消", null)
                                        .show();
                                break;
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();

            return true;
        });
    }

    // ===== 条码商品管理：列表 / 搜索 / 详情 / 修改 / 删除 =====

    /** 刷新条码列表（模式2） */
    private void refreshBarcodeList() {
        // Rows look like "📷 name  ¥3.50/个  [6901234]", and the code in brackets is what
        // extractBarcode reads back. The keyword matches the name without regard to case or the
        // barcode as a case-sensitive substring. For example, "co" matches a product named "Cola".
        // The header total uses all.size(), not the filtered count.
        Map<String, BarcodeProductStore.Item> all = mBarcodeStore.getAll();
        List<String> items = new ArrayList<>();
        for (BarcodeProductStore.Item it : all.values()) {
            String unitTxt = it.isByPcs() ? "个" : "kg";
            String line = String.format("📷 %s  ¥%.2f/%s  [%s]", it.name, it.price, unitTxt, it.barcode);
            if (!mSearchKeyword.isEmpty()) {
                if (!it.name.toLowerCase(Locale.getDefault()).contains(mSearchKeyword.toLowerCase(Locale.getDefault()))
                        && !it.barcode.contains(mSearchKeyword))
                    continue;
            }
            items.add(line);
        }
        mCategoryList.clear();
        // If nothing matches, or the store is empty, one placeholder row is shown. Its text has no
        // brackets, so clicks on it are ignored.
        if (items.isEmpty())
            mCategoryList.add("📭 暂无条码商品，点\"➕ 新建\"扫码添加");
        else
            mCategoryList.addAll(items);
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        if (mTvTotalCount != null) {
            mTvTotalCount.setText("📷 条码商品 " + all.size() + " 个"
                    + (mSearchKeyword.isEmpty() ? "" : " (搜索: " + mSearchKeyword + ")"));
        }
    }

    /** 从列表项文案取出 [barcode] */
    private String extractBarcode(String item) {
        // lastIndexOf is used so that brackets inside a product name do not confuse the parse. For
        // example, "📷 A[1]  ¥2.00/个  [123]" yields "123". The result is null unless a ']' follows
        // the last '['.
        if (item == null)
            return null;
        int l = item.lastIndexOf('[');
        int r = item.lastIndexOf(']');
        if (l >= 0 && r > l)
            return item.substring(l + 1, r);
        return null;
    }

    /** 点单项：详情 */
    private void showBarcodeDetailDialog(String barcode) {
        // Returns silently when the barcode is no longer stored, for example after it was deleted
        // through another row.
        BarcodeProductStore.Item it = mBarcodeStore.get(barcode);
        if (it == null)
            return;
        String unitTxt = it.isByPcs() ? "个" : "kg";
        new AlertDialog.Builder(this)
                .setTitle(it.name)
                .setMessage("条码: " + it.barcode
                        + "\n单价: ¥" + it.price + " / " + unitTxt
                        + "\n计价: " + (it.isByPcs() ? "按个数" : "按重量"))
                .setPositiveButton("修改", (d, w) -> showBindBarcodeDialog(barcode))
                .setNegativeButton("关闭", null)
                .show();
    }

    /** 长按条码列表项 → 修改 / 删除 */
    private void showBarcodeActionsDialog(String barcode) {
        // Item 0 opens the edit dialog. Any other index removes the product at once and rebuilds
        // the list.
        new AlertDialog.Builder(this)
                .setTitle(barcode)
                .setItems(new String[] { "✏️ 修改", "🗑️ 删除" }, (d, w) -> {
                    if (w == 0)
                        showBindBarcodeDialog(barcode);
                    else {
                        mBarcodeStore.remove(barcode);
                        refreshBarcodeList();
                        Toast.makeText(this, "已删除 " + barcode, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 新建/编辑条码商品的对话框：条码(可改) + 商品名 + 单价 + 计价方式
     * 复用同一个 store.save()，修改时若条码改了则先删旧的
     */
    private void showBindBarcodeDialog(String barcode) {
        // When old is null the dialog creates a new product with empty name and price fields and
        // defaults to per-piece pricing. Otherwise the fields are prefilled from the stored item.
        // The barcode field stays editable either way.
        BarcodeProductStore.Item old = mBarcodeStore.get(barcode);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 20);

        // 1. 条码（可改）
        TextView tvCode = new TextView(this);
        tvCode.setText("条码：");
        layout.addView(tvCode);
        EditText etCode = new EditText(this);
        etCode.setInputType(InputType.TYPE_CLASS_TEXT);
        etCode.setText(barcode);
        layout.addView(etCode);

        // 2. 商品名：单行 EditText + hint
        TextView tvN = new TextView(this);
        tvN.setText("\n商品名称：");
        layout.addView(tvN);
        EditText etName = new EditText(this);
        etName.setHint("如：可乐");
        if (old != null)
            etName.setText(old.name);
        layout.addView(etName);

        // 3. 单价
        TextView tvP = new TextView(this);
        tvP.setText("\n单价：");
        layout.addView(tvP);
        EditText etPrice = new EditText(this);
        // Plain text input, so any string can be typed. Validation happens only when Save is
        // pressed.
        etPrice.setInputType(InputType.TYPE_CLASS_TEXT);
        etPrice.setHint("如 3.50");
        if (old != null)
            etPrice.setText(String.format("%.2f", old.price));
        layout.addView(etPrice);

        // 4. 计价方式
        TextView tvU = new TextView(this);
        tvU.setText("\n计价方式：");
        layout.addView(tvU);
        android.widget.RadioGroup rg = new android.widget.RadioGroup(this);
        rg.setOrientation(android.widget.RadioGroup.HORIZONTAL);
        android.widget.RadioButton rbPcs = new android.widget.RadioButton(this);
        rbPcs.setText("按个数");
        // Each button gets a unique view id so the RadioGroup can track which one is checked and
        // keep them mutually exclusive.
        rbPcs.setId(View.generateViewId());
        android.widget.RadioButton rbKg = new android.widget.RadioButton(this);
        rbKg.setText("按重量");
        rbKg.setId(View.generateViewId());
        rg.addView(rbPcs);
        rg.addView(rbKg);
        // Weight pricing is preselected only for an existing item that is not priced per piece.
        // Everything else starts on per piece.
        if (old != null && !old.isByPcs())
            rbKg.setChecked(true);
        else
            rbPcs.setChecked(true);
        layout.addView(rg);

        new AlertDialog.Builder(this)
                .setTitle(old == null ? "新增条码商品" : "修改条码商品")
                .setView(layout)
                .setPositiveButton("保存", (d, w) -> {
                    String name = etName.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(this, "请填名称", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A parse failure leaves price at 0, which the next check rejects. For
                    // example, "" or "abc" gives 0, "-1" is rejected, and "3.5" passes.
                    float price = 0f;
                    try {
                        price = Float.parseFloat(etPrice.getText().toString().trim());
                    } catch (Exception ignore) {
                    }
                    if (price <= 0f) {
                        Toast.makeText(this, "请输入有效单价", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Stores "pcs" for per piece and "kg" for weight, matching the two radio
                    // buttons.
                    String unit = rbPcs.isChecked() ? "pcs" : "kg";
                    String newCode = BarcodeProductStore.normalize(etCode.getText().toString().trim());
                    if (newCode.isEmpty()) {
                        Toast.makeText(this, "条码不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 条码改了：删旧存新
                    if (!newCode.equals(BarcodeProductStore.normalize(barcode))) {
                        if (mBarcodeStore.exists(newCode)) {
                            Toast.makeText(this, "条码 " + newCode + " 已被占用", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mBarcodeStore.remove(barcode);
                    }
                    mBarcodeStore.save(newCode, name, price, unit);
                    Toast.makeText(this, "✅ 已保存", Toast.LENGTH_SHORT).show();
                    refreshBarcodeList();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 删除类别及其所有本地图片
     */
    private void deleteCategoryAndImages(String label) {
        // Clears each image's trained mark before the delete attempt, whether or not the delete
        // succeeds. Only successful deletes are counted in the toast.
        if (label == null || label.isEmpty())
            return;

        // 1. 删除本地图片
        LocalImageManager localManager = new LocalImageManager(this);
        List<LocalImageManager.LocalImageItem> items = localManager.getImagesByLabel(label);
        int deletedCount = 0;

        for (LocalImageManager.LocalImageItem item : items) {
            // 清除已训练标记
            clearTrainedMark(item.filePath);

            if (localManager.deleteImage(item.filePath)) {
                deletedCount++;
            }
        }

        // 2. 删除ClipHelper中的类别
        boolean clipRemoved = mClipHelper.removeCategory(label);
        if (!clipRemoved) {
            // 尝试删除排除项
            clipRemoved = mClipHelper.removeCategory("!" + label);
        }

        mClipHelper.saveFeaturesToFile();

        // 3. 刷新UI
        if (mIsViewingExclude) {
            showExcludeList();
        } else {
            refreshList();
        }
        // 删除的是当前查看的类别：清除选择并隐藏拍照预览
        if (label.equals(mCurrentCategory)) {
            mCurrentCategory = null;
            showPhotoPreview(false);
        }

        String msg = "✅ 已删除类别: " + label;
        if (deletedCount > 0) {
            msg += "\n🗑️ 已删除 " + deletedCount + " 张本地图片";
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    // ============================================================
    // 拍照预览功能
    // ============================================================

    private void setupPhotoPreview() {
        // 清空按钮 - 弹出二次确认，走 clearNewPhotosOnly 只删当前类别的新图，已训练图保留
        mBtnClearAllPhotos.setOnClickListener(v -> {
            // The emptiness check counts all current photos, trained ones included.
            // clearNewPhotosOnly then removes only those with status 0 and reports how many it
            // removed.
            if (mCurrentPhotos.isEmpty()) {
                Toast.makeText(this, "没有照片", Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("清空所有照片")
                    .setMessage("确定要清空当前类别的所有未提交训练的照片吗？")
                    .setPositiveButton("清空", (dialog, which) -> clearNewPhotosOnly())
                    .setNegativeButton("取消", null)
                    .show();
        });

        // 创建水平排列的容器：清空 + 收起
        LinearLayout btnHorizontalRow = new LinearLayout(this);
        btnHorizontalRow.setOrientation(LinearLayout.HORIZONTAL);
        btnHorizontalRow.setGravity(Gravity.END);

        // 把原来的清空按钮从父容器移除并加入到新的水平布局
        if (mBtnClearAllPhotos.getParent() != null) {
            ((ViewGroup) mBtnClearAllPhotos.getParent()).removeView(mBtnClearAllPhotos);
        }
        LinearLayout.LayoutParams lpClear = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpClear.setMargins(0, 0, 12, 0);
        btnHorizontalRow.addView(mBtnClearAllPhotos, lpClear);

        // 新增的"收起"按钮
        Button btnCollapse = new Button(this);
        btnCollapse.setText("收起");
        btnCollapse.setTextSize(13);
        btnCollapse.setTextColor(Color.WHITE);
        btnCollapse.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF9800")));
        btnCollapse.setPadding(16, 8, 16, 8);
        LinearLayout.LayoutParams lpCollapse = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnHorizontalRow.addView(btnCollapse, lpCollapse);

        // 将水平布局添加到拍照预览容器的顶部
        if (mPhotoPreviewContainer != null) {
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.gravity = Gravity.END;
            rowParams.setMargins(8, 8, 8, 8);
            // Index 0 places the button row above the container's existing children, at the top of
            // the preview.
            mPhotoPreviewContainer.addView(btnHorizontalRow, 0, rowParams);
        }

        // 收起按钮点击事件
        btnCollapse.setOnClickListener(v -> {
            showPhotoPreview(false);
            // 清除列表选中状态
            for (int i = 0; i < mListView.getChildCount(); i++) {
                View child = mListView.getChildAt(i);
                if (child != null)
                    child.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    /**
     * 显示设置单价对话框
     */
    private void showSetPriceDialog(String label) {
        // Prices live in the "product_prices" preferences file under the category label as key.
        // refreshList reads the same file to append the price to each row.
        SharedPreferences prefs = getSharedPreferences("product_prices", Context.MODE_PRIVATE);
        float currentPrice = prefs.getFloat(label, 0f);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("💰 设置单价 - " + label);
        builder.setMessage("请输入单价（元/kg）：\n当前: " + (currentPrice > 0 ? String.format("%.2f 元/kg", currentPrice) : "未设置"));

        EditText input = new EditText(this);
        // The numeric keyboard allows decimals. The negative check below still applies to any text
        // that gets past it.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint("如 5.50");
        if (currentPrice > 0) {
            input.setText(String.format("%.2f", currentPrice));
        }
        builder.setView(input);

        builder.setPositiveButton("保存", (dialog, which) -> {
            String text = input.getText().toString().trim();
            // Empty input returns silently and leaves the stored price untouched. A value that
            // fails to parse shows a format error.
            if (text.isEmpty()) return;
            try {
                float price = Float.parseFloat(text);
                if (price < 0) {
                    Toast.makeText(this, "单价不能为负", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Zero is accepted and stored. refreshList shows only prices above zero, so a 0
                // looks the same as an unset price.
                prefs.edit().putFloat(label, price).apply();
                Toast.makeText(this, "✅ " + label + " 单价: " + price + " 元/kg", Toast.LENGTH_SHORT).show();
                refreshList();
            } catch (NumberFormatException e) {
                Toast.makeText(this, "数字格式错误", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("取消", null);
        // The neutral button deletes the key instead of writing 0. getFloat then returns its 0
        // default.
        builder.setNeutralButton("清除", (dialog, which) -> {
            prefs.edit().remove(label).apply();
            Toast.makeText(this, "已清除 " + label + " 的单价", Toast.LENGTH_SHORT).show();
            refreshList();
        });
        builder.show();
    }

    /**
     * 显示/隐藏拍照预览区域
     */
    private void showPhotoPreview(boolean show) {
        // Each time the preview is shown with a category selected, it rereads that category's
        // photos from disk. The thumbnails then reflect files added or deleted elsewhere.
        if (mPhotoPreviewContainer != null) {
            mPhotoPreviewContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show && mCurrentCategory != null) {
                loadPhotosForCategory(mCurrentCategory);
                refreshPhotoPreview();
            }
        }
    }

    /**
     * 处理相机返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results from SmartCaptureActivity. The saved_paths and saved_types extras are
        // parallel lists, so a missing or shorter type list falls back to "clip_only" for the
        // remaining paths. A RESULT_OK with null data throws inside the try block and is only
        // logged.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CAMERA_SMART && resultCode == RESULT_OK) {
            try {
                String label = data.getStringExtra("label");
                ArrayList<String> savedPaths = data.getStringArrayListExtra("saved_paths");
                ArrayList<String> savedTypes = data.getStringArrayListExtra("saved_types");

                if (savedPaths != null && label != null) {
                    // 将新拍的图片加入当前照片列表
                    LocalImageManager localManager = new LocalImageManager(this);
                    for (int i = 0; i < savedPaths.size(); i++) {
                        String path = savedPaths.get(i);
                        String type = (savedTypes != null && i < savedTypes.size())
                                ? savedTypes.get(i)
                                : "clip_only";
                        Bitmap bitmap = localManager.getImage(path);
                        if (bitmap != null) {
                            // New captures are appended to mCurrentPhotos with status 0, without
                            // reloading from disk. onResume runs after onActivityResult and
                            // reloads the selected category from disk whenever one is set.
                            TrainManager.PhotoItem photo = new TrainManager.PhotoItem(bitmap, label, type);
                            photo.savedPath = path;
                            // 对于新增图片，裁剪图和原图相同
                            photo.croppedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            photo.status = TrainManager.STATUS_NEW; // 新增状态
                            mCurrentPhotos.add(photo);
                        }
                    }

                    refreshPhotoPreview();
                    Toast.makeText(this, "✅ 已添加 " + savedPaths.size() + " 张新增照片", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e(TAG, "处理相机返回失败", e);
            }
        }
    }

    /**
     * 加载指定类别的所有照片（从本地加载）
     */
    private void loadPhotosForCategory(String label) {
        // 清空之前的照片
        for (TrainManager.PhotoItem item : mCurrentPhotos) {
            // Bitmaps of the previous selection are recycled before the list is cleared. Clearing
            // alone would leave that memory to the garbage collector.
            item.recycle();
        }
        mCurrentPhotos.clear();

        // 从本地图片管理器加载
        try {
            LocalImageManager localManager = new LocalImageManager(this);
            List<LocalImageManager.LocalImageItem> items = localManager.getImagesByLabel(label);
            boolean isExclude = mClipHelper.isExclude(label);

            for (LocalImageManager.LocalImageItem item : items) {
                Bitmap bitmap = localManager.getImage(item.filePath);
                if (bitmap != null) {
                    // The sidecar type file gives the type. If it is missing, the type is
                    // "clip_only", and every image of an exclude category is forced to "clip_only"
                    // whatever the sidecar says.
                    String imageType = getImageTypeFromFile(item.filePath);

                    // 没有类型文件时默认为 clip_only
                    if (imageType == null) {
                        imageType = "clip_only";
                    }

                    // 如果当前类别是排除项，确保所有图片都是 clip_only
                    if (isExclude) {
                        imageType = "clip_only";
                    }

                    TrainManager.PhotoItem photo = new TrainManager.PhotoItem(bitmap, label, imageType);
                    photo.savedPath = item.filePath;
                    // 对于已保存的照片，裁剪图和原图相同
                    photo.croppedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    // 状态初始化：如果已训练过，设为 2；否则为 0 (新增)
                    photo.status = isImageTrained(item.filePath) ? TrainManager.STATUS_TRAINING_DONE : TrainManager.STATUS_NEW;
                    mCurrentPhotos.add(photo);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "加载照片失败", e);
        }

        // Runs even after an exception, so the preview shows whatever loaded before the failure.
        refreshPhotoPreview();
    }

    /**
     * 从本地文件读取图片类型
     */
    private String getImageTypeFromFile(String imagePath) {
        // Two steps. If the parent folder name is an exclude label, the result is "clip_only".
        // Otherwise the whole sidecar file at path + ".type" is read and trimmed. For example,
        // "/img/apple/1.jpg" checks label "apple" and then reads "/img/apple/1.jpg.type". A
        // missing or empty sidecar, or any read error, gives null.
        if (imagePath == null)
            return null;

        // 优先根据类别是否为排除项来判断（避免文件丢失导致的误判）
        String label = extractLabelFromPath(imagePath);
        if (label != null && mClipHelper != null && mClipHelper.isExclude(label)) {
            return "clip_only";
        }

        FileInputStream fis = null;
        try {
            File typeFile = new File(imagePath + ".type");
            if (typeFile.exists()) {
                fis = new FileInputStream(typeFile);
                // The buffer is sized from the file length and filled by a single read call. Only
                // the bytes actually read are decoded, using the platform default charset.
                byte[] buffer = new byte[(int) typeFile.length()];
                int read = fis.read(buffer);
                if (read > 0) {
                    return new String(buffer, 0, read).trim();
                }
            }
        } catch (Exception e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * 从图片路径提取类别名称
     */
    private String extractLabelFromPath(String imagePath) {
        // Assumes images are stored as imageDir/label/file, so the parent folder name is the
        // label. A path with no parent gives null.
        if (imagePath == null)
            return null;
        File imageFile = new File(imagePath);
        File parentDir = imageFile.getParentFile();
        if (parentDir != null) {
            return parentDir.getName();
        }
        return null;
    }

    /**
     * 刷新拍照预览区域
     */
    private void refreshPhotoPreview() {
        // Rebuilds the whole strip on every call: the capture button first, then one thumbnail per
        // photo in list order. The header text counts photos with status 0 as new. For example, 5
        // photos with 2 new shows "📷 共 5 张 | 🆕新增 2 张".
        if (mPhotoThumbContainer == null)
            return;

        mPhotoThumbContainer.removeAllViews();

        // 统计各类状态
        int totalCount = mCurrentPhotos.size();
        int newCount = 0;

        // 检查当前类别是否为排除项
        boolean isExclude = mCurrentCategory != null && mClipHelper.isExclude(mCurrentCategory);

        for (TrainManager.PhotoItem item : mCurrentPhotos) {
            if (item.status == TrainManager.STATUS_NEW)
                newCount++;
        }

        // 更新数量显示
        if (mTvPhotoCount != null) {
            String statusText = "📷 共 " + totalCount + " 张";
            if (isExclude) {
                statusText += " | 🚫 排除项 ";
            }
            if (newCount > 0) {
                statusText += " | 🆕新增 " + newCount + " 张";
            }
            mTvPhotoCount.setText(statusText);
        }

        // 拍照按钮
        Button btnSmartCapture = new Button(this);
        // 根据是否为排除项设置不同的按钮颜色
        String btnText = "📷 拍照";
        // Orange marks capture for an exclude category and green marks a normal one, matching the
        // list highlight colours.
        int btnColor = isExclude ? Color.parseColor("#FF9800") : Color.parseColor("#4CAF50");
        btnSmartCapture.setText(btnText);
        btnSmartCapture.setBackgroundTintList(ColorStateList.valueOf(btnColor));
        btnSmartCapture.setTextColor(Color.WHITE);
        btnSmartCapture.setTextSize(12);

        // 130 dp is converted to pixels with the screen density. For example, a density of 2.0
        // gives a 260 px square button.
        int btnSize = (int) (130 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(btnSize, btnSize);
        btnParams.setMargins(8, 4, 8, 4);
        btnSmartCapture.setLayoutParams(btnParams);

        // The category is read when the button is clicked, so the capture always targets the
        // current selection.
        btnSmartCapture.setOnClickListener(v -> {
            if (mCurrentCategory != null) {
                startSmartCapture(mCurrentCategory);
            } else {
                Toast.makeText(this, "请先选择类别", Toast.LENGTH_SHORT).show();
            }
        });
        mPhotoThumbContainer.addView(btnSmartCapture);

        // 遍历添加所有照片
        for (int i = 0; i < mCurrentPhotos.size(); i++) {
            TrainManager.PhotoItem photo = mCurrentPhotos.get(i);
            View itemView = createPhotoThumbView(photo, i);
            mPhotoThumbContainer.addView(itemView);
        }

        // 更新训练按钮状态
        updateTrainButtonState();
    }

    /**
     * 创建照片缩略图视图
     * 新增图片使用 🆕 图标标记
     */
    private View createPhotoThumbView(TrainManager.PhotoItem item, int index) {
        // The new icon, the tinted background and the green label all depend on
        // item.shouldShowNewIcon. The index is captured for the delete button.
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(4, 4, 4, 4);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(4, 4, 4, 4);
        container.setLayoutParams(containerParams);

        // 背景颜色：新增图片绿色背景
        int bgColor = item.shouldShowNewIcon() ? Color.parseColor("#224CAF50") : Color.parseColor("#22000000");
        container.setBackgroundColor(bgColor);
        container.setPadding(6, 6, 6, 6);

        // 图片容器
        RelativeLayout imageContainer = new RelativeLayout(this);
        // Thumbnails are 100 dp squares. The delete button below is sized 40 by 40 in raw pixels,
        // so it looks smaller on denser screens.
        int imageSize = (int) (100 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams imgContainerParams = new LinearLayout.LayoutParams(imageSize, imageSize);
        imageContainer.setLayoutParams(imgContainerParams);

        // 缩略图
        ImageView thumbIv = new ImageView(this);
        RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        thumbIv.setLayoutParams(ivParams);
        thumbIv.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // 优先显示裁剪图，不可用时显示原图
        Bitmap displayBmp = null;
        // A recycled croppedBitmap cannot be drawn, so the original bitmap is shown instead.
        if (item.croppedBitmap != null && !item.croppedBitmap.isRecycled()) {
            displayBmp = item.croppedBitmap;
        } else {
            displayBmp = item.bitmap;
        }

        thumbIv.setImageBitmap(displayBmp);

        // 🆕 新增图标
        if (item.shouldShowNewIcon()) {
            TextView statusTag = new TextView(this);
            statusTag.setText("🆕");
            statusTag.setTextSize(14);
            statusTag.setTextColor(Color.parseColor("#4CAF50"));
            statusTag.setBackgroundColor(Color.parseColor("#88000000"));
            statusTag.setPadding(4, 2, 4, 2);
            RelativeLayout.LayoutParams tagParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tagParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            tagParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tagParams.setMargins(4, 4, 0, 0);
            statusTag.setLayoutParams(tagParams);
            imageContainer.addView(statusTag);
        }

        // 删除按钮（红色X按钮）- 右上角，较小尺寸防遮挡
        Button delBtn = new Button(this);
        delBtn.setText("X");
        delBtn.setTextSize(8);
        delBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F44336")));
        delBtn.setTextColor(Color.WHITE);
        delBtn.setPadding(2, 2, 2, 2);
        RelativeLayout.LayoutParams delParams = new RelativeLayout.LayoutParams(40, 40);
        delParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        delParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        delParams.setMargins(0, 4, 4, 0);
        delBtn.setLayoutParams(delParams);

        // The index is fixed when the view is built. This holds only because every delete rebuilds
        // the whole strip right away, which captures fresh indexes.
        final int position = index;
        delBtn.setOnClickListener(v -> {
            // 同步删除磁盘文件及对应的 .type 文件
            if (item.savedPath != null) {
                clearTrainedMark(item.savedPath); // 清除已训练标记
                new File(item.savedPath).delete();
                new File(item.savedPath + ".type").delete();
            }
            item.recycle(); // 释放内存
            mCurrentPhotos.remove(position);
            refreshPhotoPreview();
            updateTrainButtonState();
            Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
        });
        imageContainer.addView(delBtn);

        imageContainer.addView(thumbIv);
        container.addView(imageContainer);

        // 类别标签 - 完整显示不使用省略号，新增图片显示绿色 🆕 图标
        TextView labelTv = new TextView(this);
        String labelText = item.label;
        if (item.shouldShowNewIcon()) {
            labelText += " 🆕";
        }
        labelTv.setText(labelText);
        labelTv.setTextColor(item.shouldShowNewIcon() ? Color.parseColor("#4CAF50") : Color.WHITE);
        labelTv.setTextSize(11);
        labelTv.setGravity(Gravity.CENTER);
        labelTv.setPadding(0, 4, 0, 2);
        labelTv.setSingleLine(false);
        labelTv.setMaxLines(2);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelTv.setLayoutParams(labelParams);
        container.addView(labelTv);

        return container;
    }

    /**
     * 启动智能拍照预览
     */
    private void startSmartCapture(String label) {
        // Opens the capture screen with the target_label and device_id extras. Its result comes
        // back through onActivityResult under REQUEST_CAMERA_SMART.
        Intent intent = new Intent(this, SmartCaptureActivity.class);
        intent.putExtra("target_label", label);
        intent.putExtra("device_id", mDeviceId);
        startActivityForResult(intent, REQUEST_CAMERA_SMART);
    }

    /**
     * 清空所有新增照片（清空新增时使用）
     */
    private void clearNewPhotosOnly() {
        // 收集需要删除的新增照片（status == 0）
        List<TrainManager.PhotoItem> toRemove = new ArrayList<>();
        // Photos to remove are collected first and removed in a second loop. Removing from
        // mCurrentPhotos while iterating it with a for-each loop would throw
        // ConcurrentModificationException.
        for (TrainManager.PhotoItem item : mCurrentPhotos) {
            if (item.status == TrainManager.STATUS_NEW) {
                toRemove.add(item);
            }
        }

        for (TrainManager.PhotoItem item : toRemove) {
            if (item.savedPath != null) {
                // Only the image file is deleted here, and its trained mark is cleared. Trained
                // photos with status 2 are kept both in the list and on disk.
                clearTrainedMark(item.savedPath);
                new File(item.savedPath).delete();
            }
            item.recycle();
            mCurrentPhotos.remove(item);
        }

        refreshPhotoPreview();
        Toast.makeText(this, "已清空 " + toRemove.size() + " 张新增照片", Toast.LENGTH_SHORT).show();
    }

    /**
     * 处理训练按钮点击事件
     */
    private void handleTrainModel() {
        if (mTrainManager == null)
            return;
        // Refuses a new submission while TrainManager reports a task in progress, so two tasks
        // never run at once from this screen.
        if (mTrainManager.isTrainingInProgress()) {
            Toast.makeText(this, "⏳ 有训练任务正在进行中，请等待完成后再提交", Toast.LENGTH_LONG).show();
            return;
        }

        // 加载当前选中类别的照片到预览区
        if (mCurrentCategory != null) {
            loadPhotosForCategory(mCurrentCategory);
        }

        // 收集所有照片（正样本 + 排除项）
        List<TrainManager.PhotoItem> allNewPhotos = new ArrayList<>();
        List<TrainManager.PhotoItem> excludePhotos = new ArrayList<>();
        LocalImageManager localManager = new LocalImageManager(this);

        // 1. 收集所有正样本类别（非排除项）的图片
        Map<String, Boolean> positiveCategories = mClipHelper.getPositiveCategories();
        for (String category : positiveCategories.keySet()) {
            List<LocalImageManager.LocalImageItem> items = localManager.getImagesByLabel(category);
            for (LocalImageManager.LocalImageItem item : items) {
                // 检查文件是否存在
                File imageFile = new File(item.filePath);
                if (!imageFile.exists()) continue;
                
                Bitmap bitmap = localManager.getImage(item.filePath);
                if (bitmap != null){
                    TrainManager.PhotoItem photo = new TrainManager.PhotoItem(bitmap, category, "clip_only");
                    photo.savedPath = item.filePath;
                    photo.croppedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    photo.status = TrainManager.STATUS_NEW; // 0 代表新增，需要训练
                    allNewPhotos.add(photo);
                }
            }
        }

        // 2. 收集所有排除项类别下的图片（排除项图片也需要上传训练）
        List<String> excludeLabels = mClipHelper.getExcludeList();
        for (String excludeLabel : excludeLabels) {
            List<LocalImageManager.LocalImageItem> items = localManager.getImagesByLabel(excludeLabel);
            for (LocalImageManager.LocalImageItem item : items) {
                // 检查文件是否存在
                File imageFile = new File(item.filePath);
                if (!imageFile.exists()) continue;

                Bitmap bitmap = localManager.getImage(item.filePath);
                if (bitmap != null) {
                    // Exclude images are given type "exclude" and added to both lists.
                    // excludePhotos exists only for the counts. For example, 10 photos with 3
                    // exclude shows 7 positive and 3 exclude.
                    TrainManager.PhotoItem photo = new TrainManager.PhotoItem(bitmap, excludeLabel, "exclude");
                    photo.savedPath = item.filePath;
                    photo.croppedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    photo.status = TrainManager.STATUS_NEW;
                    excludePhotos.add(photo);
                    allNewPhotos.add(photo);
                }
            }
        }

        // With no images anywhere, the handler stops here and never opens the parameter dialog.
        if (allNewPhotos.isEmpty()) {
            Toast.makeText(this, "⚠️ 没有图片可训练", Toast.LENGTH_LONG).show();
            return;
        }

        // 显示准备提交的提示
        String msg = "📋 共 " + allNewPhotos.size() + " 张图片\n";
        msg += "   🟢 正样本: " + (allNewPhotos.size() - excludePhotos.size()) + " 张\n";
        msg += "   🚫 排除项: " + excludePhotos.size() + " 张\n";
        msg += "   📚 将使用 视觉模型模式训练";
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

        // 显示参数配置弹窗，参数确认后再提交服务器
        showTrainParamsDialog(allNewPhotos);
    }

    /**
     * 更新训练按钮状态
     */
    private void updateTrainButtonState() {
        // Scans positive categories first, then exclude categories, and stops at the first image
        // without a trained mark. A running task overrides this and disables the button, whatever
        // hasNew is.
        if (mBtnTrainModel == null || mTrainManager == null)
            return;

        boolean hasNew = false;

        // 检查是否有任何类别有新增图片
        LocalImageManager lm = new LocalImageManager(this);
        Map<String, Boolean> positives = mClipHelper.getPositiveCategories();
        for (String cat : positives.keySet()) {
            for (LocalImageManager.LocalImageItem it : lm.getImagesByLabel(cat)) {
                if (!isImageTrained(it.filePath)) {
                    hasNew = true;
                    break;
                }
            }
            if (hasNew)
                break;
        }
        if (!hasNew) {
            for (String cat : mClipHelper.getExcludeList()) {
                for (LocalImageManager.LocalImageItem it : lm.getImagesByLabel(cat)) {
                    if (!isImageTrained(it.filePath)) {
                        hasNew = true;
                        break;
                    }
                }
                if (hasNew)
                    break;
            }
        }

        // 统一处理按钮状态显示
        if (mTrainManager.isTrainingInProgress()) {
            mBtnTrainModel.setEnabled(false);
            mBtnTrainModel.setText("⏳ 训练中...");
            mBtnTrainModel.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF9800")));
        } else if (hasNew) {
            mBtnTrainModel.setEnabled(true);
            mBtnTrainModel.setText("🚀 训练模型");
            mBtnTrainModel.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#4CAF50")));
        } else {
            mBtnTrainModel.setEnabled(false);
            mBtnTrainModel.setText("✅ 无新增图片");
            mBtnTrainModel.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#9E9E9E")));
        }
    }

    /**
     * 显示训练参数配置弹窗
     * 
     * @param photos 待训练的图片列表
     */
    private void showTrainParamsDialog(List<TrainManager.PhotoItem> photos) {
        // Builds the submission dialog. The old-model spinner fills in asynchronously from the
        // server, and the start button sends the field values and the chosen model to
        // TrainManager.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.train_params_dialog, null);
        builder.setView(dialogView);
        // Not cancelable with back or an outside tap, so the dialog closes only through its own
        // two buttons.
        builder.setCancelable(false); // 点击空白处不关闭

        EditText etTaskName = dialogView.findViewById(R.id.et_task_name);
        View layoutParams = dialogView.findViewById(R.id.layout_params);
        Spinner spOldModel = dialogView.findViewById(R.id.sp_old_model);
        EditText etEpochs = dialogView.findViewById(R.id.et_epochs);
        EditText etLr = dialogView.findViewById(R.id.et_lr);
        EditText etAugNum = dialogView.findViewById(R.id.et_aug_num);
        EditText etAugMaxObj = dialogView.findViewById(R.id.et_aug_max_obj);
        CheckBox cbReuseOldDataset = dialogView.findViewById(R.id.cb_reuse_old_dataset);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel_train);
        Button btnStart = dialogView.findViewById(R.id.btn_start_train);

        // 固定超参数
        etEpochs.setText("50");
        etLr.setText("0.001");
        cbReuseOldDataset.setChecked(false); // 默认不勾选

        // 获取并显示涉及的类别信息
        StringBuilder categoriesStr = new StringBuilder();
        // A HashSet removes duplicate labels. The order of names in the "涉及类别" text is therefore
        // not defined.
        Set<String> categorySet = new HashSet<>();
        for (TrainManager.PhotoItem photo : photos) {
            categorySet.add(photo.label);
        }
        int i = 0;
        for (String cat : categorySet) {
            if (i > 0)
                categoriesStr.append(", ");
            categoriesStr.append(cat);
            i++;
        }
        if (categoriesStr.length() > 0) {
            TextView tvCategories = dialogView.findViewById(R.id.tv_categories);
            if (tvCategories != null) {
                tvCategories.setText("📁 涉及类别: " + categoriesStr.toString());
                tvCategories.setVisibility(View.VISIBLE);
            }
        }

        // 隐藏参数区域
        layoutParams.setVisibility(View.GONE);

        // 生成默认任务名称
        String defaultTaskName = "multi_category_" + new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault())
                .format(new Date());
        etTaskName.setText(defaultTaskName);

        // 旧模型下拉框初始化
        final String[] selectedOldModel = { "" };

        // 设置旧模型选择监听
        spOldModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "不使用旧模型" entry and maps to an empty string, which means no old
                // model.
                selectedOldModel[0] = (position == 0) ? "" : parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 先获取设备ID，用于过滤模型列表
        String currentDeviceId = getStoredDeviceId();

        // 从服务器获取模型列表，并过滤出包含当前设备ID的模型
        ApiClient.get("/modellist?device_id=" + currentDeviceId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray arr = new JSONArray(response);
                    List<String> filteredModels = new ArrayList<>();
                    filteredModels.add("不使用旧模型");

                    // 过滤出包含当前设备ID的模型
                    for (int i = 0; i < arr.length(); i++) {
                        String modelName = arr.getString(i);
                        // Keeps only names containing the device id and skips duplicates. For
                        // example, with id "android_x", "m_android_x_1" is kept and "m_other" is
                        // dropped.
                        if (modelName.contains(currentDeviceId) && !filteredModels.contains(modelName)) {
                            filteredModels.add(modelName);
                        }
                    }

                    runOnUiThread(() -> {
                        ArrayAdapter<String> modelAdapter = new ArrayAdapter<>(ProductManageActivity.this,
                                android.R.layout.simple_spinner_dropdown_item, filteredModels);
                        spOldModel.setAdapter(modelAdapter);

                        // 默认选中第一个过滤后的模型
                        if (filteredModels.size() > 1) {
                            spOldModel.setSelection(1);
                            selectedOldModel[0] = filteredModels.get(1);
                        } else {
                            spOldModel.setSelection(0);
                            selectedOldModel[0] = "";
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "解析模型列表失败", e);
                }
            }

            @Override
            public void onFailure(String error) {
                // On network failure, the spinner offers only the no-old-model entry, so
                // submission still works without a base model.
                runOnUiThread(() -> {
                    List<String> fallbackModels = new ArrayList<>();
                    fallbackModels.add("不使用旧模型");

                    ArrayAdapter<String> modelAdapter = new ArrayAdapter<>(ProductManageActivity.this,
                            android.R.layout.simple_spinner_dropdown_item, fallbackModels);
                    spOldModel.setAdapter(modelAdapter);
                    spOldModel.setSelection(0);
                    selectedOldModel[0] = "";
                });
            }
        });

        AlertDialog dialog = builder.create();
        // 设置透明背景，让自定义圆角背景生效
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);

        // 取消按钮点击
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });

        // 提交训练按钮点击
        btnStart.setOnClickListener(v -> {
            // The dialog is dismissed first. Its views stay readable after dismissal, so the
            // values below are still current.
            dialog.dismiss();

            // 获取用户配置的参数
            String finalTaskType = "clip_only"; // 统一为视觉模型
            String taskName = etTaskName.getText().toString().trim();
            if (taskName.isEmpty()) {
                // A blank task name is replaced with a fresh timestamped default, using the same
                // pattern as the prefilled one. For example, "multi_category_20240101_0930".
                taskName = "multi_category_" + new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(new Date());
            }
            String epochs = etEpochs.getText().toString().trim();
            String lr = etLr.getText().toString().trim();
            String augNum = etAugNum.getText().toString().trim();
            String augMaxObj = etAugMaxObj.getText().toString().trim();
            boolean reuseOldDataset = cbReuseOldDataset.isChecked();
            String oldModel = selectedOldModel[0];

            // 提交训练任务
            if (mTrainManager != null) {
                // The photo list and all parameters are passed as typed strings, with no
                // validation here. The task type is always "clip_only".
                mTrainManager.submitTrainTask(photos, taskName, finalTaskType, oldModel, reuseOldDataset, epochs, lr,
                        augNum, augMaxObj);
            }
        });

        dialog.show();
    }

    // ============================================================
    // 类别管理方法
    // ============================================================

    /**
     * 仅添加空类别（不进行任何训练）
     */
    private void addEmptyCategory(String label) {
        // Adds the label as a non-exclude category with a placeholder feature. The folder is
        // created and features saved only when ClipHelper accepts the label.
        if (label == null || label.isEmpty())
            return;

        Map<String, Boolean> existing = mClipHelper.getAllCategories();
        if (existing.containsKey(label)) {
            Toast.makeText(this, "类别 '" + label + "' 已存在", Toast.LENGTH_SHORT).show();
            return;
        }

        float[] placeholderFeature = mClipHelper.generatePlaceholderFeature(label);
        boolean success = mClipHelper.addTextCategory(label, false, placeholderFeature);

        if (success) {
            // 创建目录
            createCategoryDirectory(label);
            mClipHelper.saveFeaturesToFile();
            refreshList();
            Toast.makeText(this, "✅ 已创建类别: " + label, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 创建类别对应的本地目录
     */
    private void createCategoryDirectory(String label) {
        // mkdirs runs only when the folder is missing. Its boolean result is not checked, and
        // exceptions are only logged.
        try {
            LocalImageManager localManager = new LocalImageManager(this);
            File imageDir = localManager.getImageDir();
            File categoryDir = new File(imageDir, label);
            if (!categoryDir.exists()) {
                categoryDir.mkdirs();
            }
        } catch (Exception e) {
            Log.e(TAG, "创建类别目录失败", e);
        }
    }

    /**
     * 从列表项文本中提取类别名
     */
    private String extractLabel(String item) {
        // 移除可能的前缀（图标和空格）
        String label = item.replaceAll("^[✅🚫📁]\\s+", "").trim();
        // 移除 " (" 之后的部分（图片张数和排除项标记）
        if (label.contains(" (")) {
            label = label.substring(0, label.indexOf(" ("));
        }
        return label;
    }

    private void refreshList() {
        // In barcode mode every caller of refreshList is redirected to the barcode list. This
        // includes training callbacks and onResume.
        if (mViewMode == MODE_BARCODE) {
            refreshBarcodeList();
            return;
        }
        // Re-fetches the singleton if the field is null and gives up quietly if that also fails.
        if (mClipHelper == null) {
            mClipHelper = ClipHelper.getInstance(this);
            if (mClipHelper == null)
                return;
        }

        Map<String, Boolean> categories = mClipHelper.getPositiveCategories();
        mCategorySet.clear();
        List<String> allItems = new ArrayList<>();

        for (Map.Entry<String, Boolean> entry : categories.entrySet()) {
            String label = entry.getKey();
            mCategorySet.add(label);

            // Each category is listed twice, once for the total and once for the new count. The
            // cost grows with the number of categories times the images in each.
            int totalCount = getCategoryImageCount(label);
            int newCount = getCategoryNewImageCount(label);

            // 构建显示字符串
            String prefix = "✅ ";
            String suffix = "";
            // The suffix encodes the state. For example, 5 images with 2 untrained gives " (5张 |
            // 🆕2张新增)", 5 all trained gives " (5张 | ✅ 已训练)", and none gives " (空)".
            if (totalCount > 0) {
                if (newCount > 0) {
                    suffix = " (" + totalCount + "张 | 🆕" + newCount + "张新增)";
                } else {
                    suffix = " (" + totalCount + "张 | ✅ 已训练)";
                }
            } else {
                suffix = " (空)";
            }
            // 读取单价
            SharedPreferences pricePrefs = getSharedPreferences("product_prices", Context.MODE_PRIVATE);
            float price = pricePrefs.getFloat(label, 0f);
            if (price > 0) {
                suffix += " 💰" + String.format("%.2f", price) + "/kg";
            }

            allItems.add(prefix + label + suffix);
        }

        // 排序：有图的类别在前，没图的在后
        allItems.sort((a, b) -> {
            // Rows containing "张" are rows with images. They sort before empty " (空)" rows, and
            // ties fall back to comparing the full strings. Since every prefix is identical, that
            // effectively orders by label.
            boolean aHasImg = a.contains("张");
            boolean bHasImg = b.contains("张");
            if (aHasImg && !bHasImg)
                return -1;
            if (!aHasImg && bHasImg)
                return 1;
            return a.compareTo(b);
        });

        // 根据搜索关键字过滤
        mCategoryList.clear();
        if (mSearchKeyword.isEmpty()) {
            mCategoryList.addAll(allItems);
        } else {
            String keywordLower = mSearchKeyword.toLowerCase(Locale.getDefault());
            for (String item : allItems) {
                // Filtering compares the keyword only against the extracted label, not the counts
                // or the price, and ignores case.
                String label = extractLabel(item).toLowerCase(Locale.getDefault());
                if (label.contains(keywordLower)) {
                    mCategoryList.add(item);
                }
            }
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        if (mTvTotalCount != null) {
            // The header shows the filtered row count alongside the total number of exclude
            // labels.
            mTvTotalCount.setText(mCategoryList.size() + " 个类别"
                    + (mSearchKeyword.isEmpty() ? "" : " (搜索: " + mSearchKeyword + ")")
                    + " | 🚫排除项 " + mClipHelper.getExcludeList().size() + " 个");
        }
    }

    /**
     * 获取指定类别的本地图片总数
     */
    private int getCategoryImageCount(String label) {
        // Any exception, or a null list, counts as 0, so the row shows " (空)".
        try {
            LocalImageManager localManager = new LocalImageManager(this);
            List<LocalImageManager.LocalImageItem> items = localManager.getImagesByLabel(label);
            return items != null ? items.size() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 获取指定类别的新增图片数量（未训练的图片）
     */
    private int getCategoryNewImageCount(String label) {
        // Counts images without a trained mark. Errors count as 0 new, which hides the "新增" part
        // of the row.
        int newCount = 0;
        try {
            LocalImageManager localManager = new LocalImageManager(this);
            List<LocalImageManager.LocalImageItem> items = localManager.getImagesByLabel(label);
            if (items != null) {
                for (LocalImageManager.LocalImageItem item : items) {
                    if (!isImageTrained(item.filePath)) {
                        newCount++;
                    }
                }
            }
        } catch (Exception e) {
            // 忽略
        }
        return newCount;
    }

    // ============================================================
    // TrainManager.TrainCallback 实现
    // ============================================================

    @Override
    public void onTrainingSubmitted(String taskId) {
        // 训练任务已提交
    }

    @Override
    public void onProgressUpdate(int progress, String log) {
        // 进度更新
    }

    @Override
    public void onTrainingComplete(String taskId) {
        // 训练完成，更新状态并持久化记录
        int updatedCount = 0;
        // Only photos currently loaded in mCurrentPhotos that carry this taskId and status 1 are
        // upgraded and marked. Photos of other categories in the same task get no trained mark
        // from this loop.
        for (TrainManager.PhotoItem item : mCurrentPhotos) {
            if (taskId.equals(item.taskId) && item.status == TrainManager.STATUS_TRAINING_SUBMITTED) {
                item.status = TrainManager.STATUS_TRAINING_DONE;
                if (item.savedPath != null) {
                    markImageAsTrained(item.savedPath);
                }
                updatedCount++;
            }
        }

        // 重新加载照片列表，但保持训练完成的状态（从持久化记录中加载）
        if (mCurrentCategory != null) {
            loadPhotosForCategory(mCurrentCategory);
        } else {
            refreshPhotoPreview();
        }
        refreshList(); // 更新列表显示的新增数量

        if (updatedCount > 0) {
            Toast.makeText(this, "✅ 训练完成！已更新 " + updatedCount + " 张图片状态", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "✅ 训练已完成", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTrainingFailed(String error) {
        // A failure only shows a toast. Photo statuses and trained marks stay as they were, so the
        // same images still count as new.
        Toast.makeText(this, "❌ 训练失败: " + error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRefreshUI() {
        // UI刷新
    }

    @Override
    public void onRefreshList() {
        refreshList();
    }

    @Override
    public void onRefreshPhotoPreview() {
        refreshPhotoPreview();
    }

    @Override
    public void onUpdateTrainButtonState(boolean inProgress, boolean hasNew) {
        // Both arguments are ignored. The button state is recomputed from TrainManager and the
        // trained marks.
        updateTrainButtonState();
    }

    @Override
    protected void onResume() {
        // Refreshes the view that is currently active, because photos or barcodes may have changed
        // while another activity was in front. This also runs after onActivityResult, so a
        // selected category is reloaded from disk.
        super.onResume();
        if (mViewMode == MODE_BARCODE) {
            // 条码模式下只刷新条码列表
            refreshBarcodeList();
        } else {
            // 恢复时直接刷新总数
            if (mIsViewingExclude) {
                showExcludeList();
            } else {
                refreshList();
            }
            // 如果当前有选中的类别，重新加载照片
            if (mCurrentCategory != null) {
                loadPhotosForCategory(mCurrentCategory);
                refreshPhotoPreview();
            }
            // 更新训练按钮状态
            updateTrainButtonState();
        }
        // 检查训练状态
        if (mTrainManager != null) {
            mTrainManager.checkTrainingStatus();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver if one was registered, recycles every loaded bitmap and
        // releases TrainManager. The field is set to null, so late lambdas that check it do
        // nothing.
        super.onDestroy();
        if (mImageSavedReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mImageSavedReceiver);
            } catch (Exception e) {
            }
            mImageSavedReceiver = null;
        }
        // 释放所有图片
        for (TrainManager.PhotoItem item : mCurrentPhotos) {
            item.recycle();
        }
        mCurrentPhotos.clear();

        // 释放训练管理器
        if (mTrainManager != null) {
            mTrainManager.release();
            mTrainManager = null;
        }
    }

    /**
     * 获取设备ID
     */
    private String getStoredDeviceId() {
        // The id is created once and stored in "device_config", so later calls, including the one
        // in the train dialog, return the same value. A null ANDROID_ID, or one equal to the fixed
        // string tested below, is replaced with a random UUID. For example, ANDROID_ID "abc123"
        // gives "android_abc123".
        SharedPreferences prefs = getSharedPreferences("device_config", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.equals("9774d56d682e549c")) {
                androidId = UUID.randomUUID().toString();
            }
            id = "android_" + androidId;
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}

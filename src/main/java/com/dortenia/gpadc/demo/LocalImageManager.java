/*
 * Keeps captured bitmaps on disk under a base folder with an images subfolder and a thumbnails
 * subfolder, each split into one folder per label, and lists, filters, counts, loads and deletes
 * them. The constructor resolves and creates the folders once. saveImage writes the full PNG, then
 * a 120x120 copy with the same file name into the matching thumbnail folder; getThumbnail later
 * finds that copy by the image's parent folder name and file name. getAllImages rescans the disk
 * on every call, and getImagesByLabel, getLabelCounts and getTotalCount are all built on that
 * scan, so each one costs a full directory walk.
 */
package com.dortenia.gpadc.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 本地图片管理器 - 按标签目录保存、读取和删除本地图片
 */
public class LocalImageManager {
    private static final String TAG = "LocalImageManager";
    
    // 本地图片目录
    private static final String LOCAL_IMAGE_DIR = "RKNN_Training";
    /**
     * The two subfolders sit side by side under the base folder, and the thumbnails tree mirrors
     * the images tree label by label, so the two trees share file names.
     */
    private static final String SUB_DIR_IMAGES = "images";
    private static final String SUB_DIR_THUMBNAILS = "thumbnails";
    
    /**
     * Holds the application context taken in the constructor, so keeping this manager does not
     * keep an activity alive.
     */
    private Context mContext;
    /**
     * Stays null if initDirectories fails before assigning it; getAllImages returns an empty list
     * in that case.
     */
    private File mImageDir;
    private File mThumbnailDir;
    
    /**
     * 本地图片项
     */
    public static class LocalImageItem {
        public String filePath;      // 完整路径
        public String label;         // 标签(文件夹名)
        public String filename;      // 文件名
        public long size;           // 文件大小
        public long lastModified;   // 最后修改时间
        public boolean isSelected;  // 是否选中
        public String thumbnailPath; // 缩略图路径
        
        /**
         * Picks the unit by thresholds of 1024 and 1024*1024 bytes: 1023 gives 1023 B, 1536 gives
         * 1.5 KB and 3145728 gives 3.0 MB. String.format uses the default locale, so the decimal
         * separator can be a comma.
         */
        public String getSizeString() {
            if (size < 1024) return size + " B";
            if (size < 1024 * 1024) return String.format("%.1f KB", size / 1024.0);
            return String.format("%.1f MB", size / (1024.0 * 1024.0));
        }
    }
    
    /**
     * Sets up the directories here, so the folders exist before any save or scan.
     * getApplicationContext is called on the argument, so the argument must not be null.
     */
    public LocalImageManager(Context context) {
        mContext = context.getApplicationContext();
        initDirectories();
    }
    
    /**
     * 初始化存储目录
     */
    private void initDirectories() {
        try {
            // App-specific external storage is preferred; getExternalFilesDir returns null when
            // that storage is unavailable, and internal files storage is used instead.
            File baseDir = mContext.getExternalFilesDir(null);
            if (baseDir == null) {
                baseDir = mContext.getFilesDir();
            }
            
            File rknnDir = new File(baseDir, LOCAL_IMAGE_DIR);
            if (!rknnDir.exists()) {
                // mkdirs also creates any missing parent folders; its return value is not checked
                // here.
                rknnDir.mkdirs();
            }
            
            mImageDir = new File(rknnDir, SUB_DIR_IMAGES);
            if (!mImageDir.exists()) {
                mImageDir.mkdirs();
            }
            
            mThumbnailDir = new File(rknnDir, SUB_DIR_THUMBNAILS);
            if (!mThumbnailDir.exists()) {
                mThumbnailDir.mkdirs();
            }
            
            Log.d(TAG, "本地图片目录: " + mImageDir.getAbsolutePath());
            
        } catch (Exception e) {
            // Any failure is only logged, leaving the manager constructed but with null folders.
            Log.e(TAG, "初始化本地图片目录失败", e);
        }
    }
    
    /**
     * 获取图片目录
     */
    public File getImageDir() {
        // May be null when directory setup failed.
        return mImageDir;
    }
    
    /**
     * 保存图片到本地
     * @param bitmap 原始图片
     * @param label 标签名称
     * @return 保存的文件路径，失败返回null
     */
    public String saveImage(Bitmap bitmap, String label) {
        // A recycled bitmap cannot be compressed, so both null and recycled inputs return null
        // without touching the disk.
        if (bitmap == null || bitmap.isRecycled()) {
            Log.e(TAG, "保存图片失败: bitmap无效");
            return null;
        }
        
        try {
            // 创建标签文件夹
            File labelDir = new File(mImageDir, label);
            // The label is used directly as a folder name, giving one folder per label, created on
            // first use.
            if (!labelDir.exists()) {
                labelDir.mkdirs();
            }
            
            // 生成文件名: label_yyyyMMdd_HHmmss_SSS.png
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", 
                    Locale.getDefault()).format(new Date());
            // For label cat this gives cat_ followed by the yyyyMMdd_HHmmss_SSS timestamp and
            // .png. getAllImages relies on the part before the first underscore when it reads
            // loose files.
            String filename = label + "_" + timestamp + ".png";
            
            File imageFile = new File(labelDir, filename);
            FileOutputStream fos = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            
            // 同时保存缩略图
            saveThumbnail(bitmap, filename, label);
            
            Log.d(TAG, "✅ 图片已保存到本地: " + imageFile.getAbsolutePath());
            // A thumbnail failure is caught inside saveThumbnail, so the full image path is still
            // returned; only an IOException from the main write leads to null.
            return imageFile.getAbsolutePath();
            
        } catch (IOException e) {
            Log.e(TAG, "保存图片失败", e);
            return null;
        }
    }
    
    /**
     * 保存缩略图
     */
    private void saveThumbnail(Bitmap original, String filename, String label) {
        // Reuses the full image's file name so that getThumbnail can find the thumbnail by label
        // folder and name alone.
        try {
            File labelThumbDir = new File(mThumbnailDir, label);
            if (!labelThumbDir.exists()) {
                labelThumbDir.mkdirs();
            }
            
            // 生成120x120的缩略图
            int thumbnailSize = 120;
            // Scales to a fixed 120x120 square whatever the aspect ratio, so non-square images are
            // stretched; true turns on filtering while scaling.
            Bitmap thumbnail = Bitmap.createScaledBitmap(original, thumbnailSize, thumbnailSize, true);
            
            File thumbFile = new File(labelThumbDir, filename);
            FileOutputStream fos = new FileOutputStream(thumbFile);
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            
            // createScaledBitmap hands back the original itself when it is already 120x120 and
            // immutable; that one belongs to the caller and stays unrecycled.
            if (thumbnail != original) {
                thumbnail.recycle();
            }
            
        } catch (Exception e) {
            // Catches any Exception, so a thumbnail problem does not fail the surrounding save.
            Log.e(TAG, "保存缩略图失败", e);
        }
    }
    
    /**
     * 获取所有本地图片
     */
    public List<LocalImageItem> getAllImages() {
        // Always returns a new list, and returns it empty rather than null when the folder is
        // missing or empty.
        List<LocalImageItem> result = new ArrayList<>();
        
        if (mImageDir == null || !mImageDir.exists()) {
            Log.w(TAG, "图片目录不存在");
            return result;
        }
        
        Log.d(TAG, "扫描目录: " + mImageDir.getAbsolutePath());
        
        // 遍历所有标签目录
        File[] files = mImageDir.listFiles();
        // listFiles returns null on an I/O error or when the path is not a folder; both cases, and
        // an empty folder, give the empty list.
        if (files == null || files.length == 0) {
            Log.w(TAG, "目录为空");
            return result;
        }
        
        // Accepts two layouts: images placed directly in the images folder, and images inside one
        // subfolder per label. Only names ending in .jpg or .png count, and the match is
        // case-sensitive.
        for (File labelDir : files) {
            if (labelDir == null) continue;
            
            // 直接处理文件
            if (labelDir.isFile() && (labelDir.getName().endsWith(".jpg") || labelDir.getName().endsWith(".png"))) {
                // 如果是文件，从文件名提取标签
                String filename = labelDir.getName();
                String label = "unknown";
                // Loose files take their label from the text before the first underscore, so
                // dog_001.png gives dog; with no underscore, photo.jpg or photo.png gives photo.
                int idx = filename.indexOf('_');
                if (idx > 0) {
                    label = filename.substring(0, idx);
                } else {
                    label = filename.substring(0, filename.lastIndexOf('.'));
                }
                
                LocalImageItem item = new LocalImageItem();
                item.filePath = labelDir.getAbsolutePath();
                item.filename = filename;
                item.label = label;
                item.size = labelDir.length();
                item.lastModified = labelDir.lastModified();
                result.add(item);
                continue;
            }
            
            // 如果是目录
            if (labelDir.isDirectory()) {
                // The folder name is the label for every image inside it. Only one level is
                // scanned, and folders whose names start with a dot are skipped.
                String label = labelDir.getName();
                
                // 跳过隐藏目录
                if (label.startsWith(".")) continue;
                
                // 获取该标签下的图片
                File[] imageFiles = labelDir.listFiles();
                // An unreadable label folder is skipped rather than stopping the whole scan.
                if (imageFiles == null) continue;
                
                for (File imageFile : imageFiles) {
                    if (imageFile.isFile() && (imageFile.getName().endsWith(".jpg") || imageFile.getName().endsWith(".png"))) {
                        LocalImageItem item = new LocalImageItem();
                        item.filePath = imageFile.getAbsolutePath();
                        item.filename = imageFile.getName();
                        item.label = label;
                        item.size = imageFile.length();
                        item.lastModified = imageFile.lastModified();
                        result.add(item);
                    }
                }
            }
        }
        
        // 按最后修改时间降序排列
        result.sort((a, b) -> Long.compare(b.lastModified, a.lastModified));
        
        // 打印统计
        Map<String, Integer> labelCount = new HashMap<>();
        // This per-label tally only feeds the log line below.
        for (LocalImageItem item : result) {
            labelCount.put(item.label, labelCount.getOrDefault(item.label, 0) + 1);
        }
        Log.d(TAG, "✅ 共加载 " + result.size() + " 张图片, 类别: " + labelCount);
        
        // The list is ordered newest first by modification time; items with equal times keep scan
        // order, because List.sort is stable.
        return result;
    }
    
    /**
     * 按标签筛选图片
     */
    public List<LocalImageItem> getImagesByLabel(String label) {
        // Rescans the whole tree, then keeps exact, case-sensitive label matches; a null label
        // matches nothing, because item labels are never null.
        List<LocalImageItem> all = getAllImages();
        List<LocalImageItem> filtered = new ArrayList<>();
        
        for (LocalImageItem item : all) {
            if (item.label.equals(label)) {
                filtered.add(item);
            }
        }
        
        return filtered;
    }
    
    /**
     * 获取所有标签及其图片数量
     */
    public Map<String, Integer> getLabelCounts() {
        Map<String, Integer> counts = new HashMap<>();
        // Computes the same tally as the log in getAllImages and returns it; labels with no images
        // are absent from the map rather than mapped to zero.
        List<LocalImageItem> all = getAllImages();
        
        for (LocalImageItem item : all) {
            counts.put(item.label, counts.getOrDefault(item.label, 0) + 1);
        }
        
        return counts;
    }
    
    /**
     * 删除图片
     */
    public boolean deleteImage(String filePath) {
        try {
            // Accepts any path, not only ones under the images folder, and deletes only that one
            // file.
            File file = new File(filePath);
            if (file.exists()) {
                boolean deleted = file.delete();
                Log.d(TAG, "删除图片: " + filePath + " 结果: " + deleted);
                return deleted;
            }
            // A file that does not exist counts as not deleted.
            return false;
        } catch (Exception e) {
            Log.e(TAG, "删除图片失败", e);
            return false;
        }
    }
    
    /**
     * 批量删除图片
     */
    public int deleteImages(List<String> filePaths) {
        // Returns how many deletions succeeded, so missing or undeletable paths just lower the
        // count; a null list throws.
        int count = 0;
        for (String path : filePaths) {
            if (deleteImage(path)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * 获取总图片数量
     */
    public int getTotalCount() {
        // Each call costs a full rescan of the folders.
        return getAllImages().size();
    }
    
    /**
     * 获取缩略图
     */
    public Bitmap getThumbnail(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            
            // 尝试从缓存获取缩略图
            File parentDir = file.getParentFile();
            if (parentDir != null) {
                // The parent folder name stands for the label, matching the label/filename layout
                // that saveThumbnail writes under the thumbnails folder.
                String label = parentDir.getName();
                File thumbFile = new File(mThumbnailDir, label + "/" + file.getName());
                if (thumbFile.exists()) {
                    return BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
                }
            }
            
            // 如果缓存不存在，从原图生成
            Bitmap original = BitmapFactory.decodeFile(filePath);
            // When no saved thumbnail exists, one is built from the full image and returned
            // without being written to disk, so this path decodes the whole file on every call.
            if (original == null) return null;
            
            int thumbnailSize = 120;
            Bitmap thumbnail = Bitmap.createScaledBitmap(original, thumbnailSize, thumbnailSize, true);
            // A decoded 120x120 image comes back as the same object, which is then the result.
            if (thumbnail != original) {
                original.recycle();
            }
            
            return thumbnail;
            
        } catch (Exception e) {
            Log.e(TAG, "获取缩略图失败", e);
            return null;
        }
    }
    
    /**
     * 获取原图
     */
    public Bitmap getImage(String filePath) {
        try {
            // Decodes at full resolution with no downsampling; decodeFile returns null when the
            // file cannot be decoded.
            return BitmapFactory.decodeFile(filePath);
        } catch (Exception e) {
            Log.e(TAG, "获取原图失败", e);
            return null;
        }
    }
}

/*
 * Tests ProductManageActivity through its list and dialogs. Each test writes photos with
 * LocalImageManager first, or barcode products with BarcodeProductStore, then starts the screen
 * and acts on it with the helpers at the end. Row 0 of the list adapter is a header holding the
 * name field and the add and search buttons. The rows after it are display strings, and the
 * helpers find rows by their leading text. Long-press menus and confirm dialogs are reached
 * through ShadowAlertDialog. Results are read back from row texts, counters, toasts, preference
 * files, the image store, the barcode store and ClipHelper.
 */
package com.dortenia.gpadc.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.displaydemo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The product screen's category, barcode and photo jobs, driven through its views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductManageActivityTest {

    /**
     * Set by start(). It stays null in tests that never open the screen, which tearDown checks.
     */
    private ActivityController<ProductManageActivity> controller;
    private ProductManageActivity a;
    /**
     * The list is the category list and, in barcode mode, the product list; header is the
     * adapter's view at position 0.
     */
    private ListView list;
    private View header;

    @Before
    public void setUp() throws Exception {
        // Resets the shared ClipHelper so categories from an earlier test cannot appear here.
        ClipHelper.resetInstance();
        TestSupport.useGateway();
        TestSupport.setLicenceFlag();
    }

    @After
    public void tearDown() {
        // Drives the screen through pause, stop and destroy so it releases what it holds before
        // the next test.
        if (controller != null) controller.pause().stop().destroy();
        ClipHelper.resetInstance();
    }

    @Test
    public void addsCategoryAndRefusesEmptyOrDuplicateName() throws Exception {
        start();
        add("苹果");
        // A category with no photos shows "(空)", and the category is also written to
        // categories.json in the files directory.
        assertEquals(Arrays.asList("✅ 苹果 (空)"), rows());
        String stored = new String(Files.readAllBytes(new File(a.getFilesDir(), "categories.json").toPath()), "UTF-8");
        assertTrue(stored.contains("苹果"));

        // A name of spaces only is refused, and so is a second "苹果"; the list still has one row
        // afterwards.
        add("  ");
        assertEquals("请输入类别名称", ShadowToast.getTextOfLatestToast());
        add("苹果");
        assertEquals("类别已存在", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows().size());
    }

    @Test
    public void listShowsCountsAndMarksAndSearchFilters() throws Exception {
        String trained = photo("苹果", Color.RED);
        photo("苹果", Color.GREEN);
        photo("香蕉", Color.YELLOW);
        // A path saved as true in "trained_images" counts as trained. With two apple photos and
        // one of them trained, the row shows 2 in total and 1 new.
        prefs("trained_images").edit().putBoolean(trained, true).commit();
        start();
        add("苹果");
        add("香蕉");
        // Categories added after their photos were saved still count them, since the counts come
        // from the stored images.
        add("梨");
        assertEquals(Arrays.asList("✅ 苹果 (2张 | 🆕1张新增)", "✅ 香蕉 (1张 | 🆕1张新增)", "✅ 梨 (空)"), rows());

        ((EditText) header.findViewById(R.id.et_new_category)).setText("香");
        withText((ViewGroup) header, "搜索").performClick();
        assertEquals(Arrays.asList("✅ 香蕉 (1张 | 🆕1张新增)"), rows());
        assertEquals("1 个类别 (搜索: 香) | 🚫排除项 0 个", text(R.id.tv_total_count));
    }

    @Test
    public void selectingCategoryShowsItsPhotos() throws Exception {
        String trained = photo("苹果", Color.RED);
        photo("苹果", Color.GREEN);
        prefs("trained_images").edit().putBoolean(trained, true).commit();
        start();
        add("苹果");
        // The preview strip stays hidden until a category is selected.
        assertEquals(View.GONE, a.findViewById(R.id.photo_preview_container).getVisibility());

        clickRow("✅ 苹果");
        assertEquals(View.VISIBLE, a.findViewById(R.id.photo_preview_container).getVisibility());
        // Two photos, one trained, so one is counted as new.
        assertEquals("📷 共 2 张 | 🆕新增 1 张", text(R.id.tv_photo_count));
        assertEquals(3, strip().getChildCount()); // the capture button and two thumbnails
    }

    @Test
    public void renameMovesPhotosAndRefusesEmptyUnchangedOrTakenName() throws Exception {
        photo("苹果", Color.RED);
        start();
        add("苹果");
        add("香蕉");

        // Three refusals in turn: an empty name, the same name, and a name another category
        // already has.
        rename("苹果", "");
        assertEquals("类别名称不能为空", ShadowToast.getTextOfLatestToast());
        rename("苹果", "苹果");
        assertEquals("名称未改变", ShadowToast.getTextOfLatestToast());
        rename("苹果", "香蕉");
        assertEquals("类别 '香蕉' 已存在", ShadowToast.getTextOfLatestToast());

        rename("苹果", "青苹果");
        // The renamed row keeps its photo and stays in first place. The image store finds the
        // photo under the new label only, and ClipHelper no longer has the old key.
        assertEquals(Arrays.asList("✅ 青苹果 (1张 | 🆕1张新增)", "✅ 香蕉 (空)"), rows());
        LocalImageManager images = new LocalImageManager(a);
        assertEquals(1, images.getImagesByLabel("青苹果").size());
        assertEquals(0, images.getImagesByLabel("苹果").size());
        assertFalse(ClipHelper.getInstance(a).getAllCategories().containsKey("苹果"));
    }

    @Test
    public void deleteAsksAndRemovesCategoryWithPhotos() throws Exception {
        String path = photo("苹果", Color.RED);
        start();
        add("苹果");

        // Option 3 of the category menu is delete; it asks first, and the positive button
        // confirms.
        shadowOf(longClickRow("✅ 苹果")).clickOnItem(3);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(new ArrayList<String>(), rows());
        assertFalse(new File(path).exists());
        assertFalse(ClipHelper.getInstance(a).getAllCategories().containsKey("苹果"));
        // Deleting removes the category's photo file, its ClipHelper entry and its row, and the
        // toast reports how many local images went.
        assertEquals("✅ 已删除类别: 苹果\n🗑️ 已删除 1 张本地图片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pricePerKgIsSetRefusedWhenNegativeAndCleared() throws Exception {
        start();
        add("苹果");

        // Option 0 of the category menu sets the price, and the row shows it with two decimals:
        // "5.5" gives "5.50/kg".
        price("5.5", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("✅ 苹果 (空) 💰5.50/kg"), rows());
        // A negative price is refused, and the stored value is still 5.5.
        price("-1", AlertDialog.BUTTON_POSITIVE);
        assertEquals("单价不能为负", ShadowToast.getTextOfLatestToast());
        assertEquals(5.5f, prefs("product_prices").getFloat("苹果", 0f), 0f);

        // The neutral button clears the price: the row loses it and the key is removed from
        // "product_prices".
        price("", AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("✅ 苹果 (空)"), rows());
        assertFalse(prefs("product_prices").contains("苹果"));
    }

    @Test
    public void categoryMovesIntoAndOutOfExcludeList() throws Exception {
        photo("塑料袋", Color.BLUE);
        start();
        add("苹果");
        add("塑料袋");

        // Option 2 moves the category to the exclude list. It leaves the main list, and the
        // counter shows one excluded item.
        shadowOf(longClickRow("✅ 塑料袋")).clickOnItem(2);
        assertEquals(Arrays.asList("✅ 苹果 (空)"), rows());
        assertEquals("1 个类别 | 🚫排除项 1 个", text(R.id.tv_total_count));

        // This button switches the list to the excluded categories. Their rows show the photo
        // count without a new-photo mark.
        a.findViewById(R.id.btn_exclude_container).performClick();
        assertEquals(Arrays.asList("🚫 塑料袋 (1张)"), rows());
        assertEquals("🚫 排除项 (1 个)", text(R.id.tv_total_count));
        clickRow("🚫 塑料袋");
        assertEquals("📷 共 1 张 | 🚫 排除项  | 🆕新增 1 张", text(R.id.tv_photo_count));

        // On an excluded row a long press opens a confirm dialog directly, and confirming brings
        // the category back, leaving only the empty-list row.
        press(longClickRow("🚫 塑料袋"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("📭 暂无排除项"), rows());
        a.findViewById(R.id.btn_exclude_container).performClick();
        assertEquals(Arrays.asList("✅ 塑料袋 (1张 | 🆕1张新增)", "✅ 苹果 (空)"), rows());
        // After the move back, ClipHelper no longer treats the category as excluded.
        assertFalse(ClipHelper.getInstance(a).isExclude("塑料袋"));
    }

    @Test
    public void scannedBarcodeIsBoundAfterNameAndPriceAreValid() {
        start();
        // Switches the list to barcode products; with none stored it shows a single placeholder
        // row.
        a.findViewById(R.id.btn_barcode_manage).performClick();
        assertEquals(Arrays.asList("📭 暂无条码商品，点\"➕ 新建\"扫码添加"), rows());

        AlertDialog dialog = scan(" 6901234567892 ");
        // The bind dialog shows the scanned code with the surrounding spaces removed.
        assertEquals("6901234567892", ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).getText().toString());
        // A zero price is refused, a blank name is refused on a new scan, and nothing is stored,
        // so the counter stays at 0.
        bind(dialog, "6901234567892", "可乐", "0", false);
        assertEquals("请输入有效单价", ShadowToast.getTextOfLatestToast());
        bind(scan("6901234567892"), "6901234567892", " ", "3.5", false);
        assertEquals("请填名称", ShadowToast.getTextOfLatestToast());
        assertEquals("📷 条码商品 0 个", text(R.id.tv_total_count));

        // perKg picks the second radio button, and the row shows the price per kg followed by the
        // code.
        bind(scan("6901234567892"), "6901234567892", "可乐", "3.5", true);
        assertEquals(Arrays.asList("📷 可乐  ¥3.50/kg  [6901234567892]"), rows());
        assertEquals("📷 条码商品 1 个", text(R.id.tv_total_count));
    }

    @Test
    public void barcodeProductDetailEditSearchAndDelete() {
        BarcodeProductStore store = new BarcodeProductStore(RuntimeEnvironment.getApplication());
        // "pcs" products are priced per piece, which the detail and rows show as "个".
        store.save("6901234567892", "可乐", 3.5f, "pcs");
        store.save("6909876543210", "雪碧", 3f, "pcs");
        start();
        a.findViewById(R.id.btn_barcode_manage).performClick();

        clickRow("📷 可乐");
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("条码: 6901234567892\n单价: ¥3.5 / 个\n计价: 按个数", shadowOf(detail).getMessage().toString());
        // In the detail dialog the positive button opens the edit form for that product.
        press(detail, AlertDialog.BUTTON_POSITIVE);
        // Moving the product onto a code that another product already uses is refused, and the
        // original entry is unchanged.
        bind(ShadowAlertDialog.getLatestAlertDialog(), "6909876543210", "可乐", "3.5", false);
        assertEquals("条码 6909876543210 已被占用", ShadowToast.getTextOfLatestToast());
        assertEquals("可乐", store.get("6901234567892").name);

        shadowOf(longClickRow("📷 可乐")).clickOnItem(0);
        // Option 0 of the product menu edits it. Saving under a new code removes the old key and
        // stores the new code with the new price.
        bind(ShadowAlertDialog.getLatestAlertDialog(), "6901234567885", "可乐", "4", false);
        assertNull(store.get("6901234567892"));
        assertEquals(4f, store.get("6901234567885").price, 0f);

        ((EditText) header.findViewById(R.id.et_new_category)).setText("雪");
        withText((ViewGroup) header, "搜索").performClick();
        assertEquals(Arrays.asList("📷 雪碧  ¥3.00/个  [6909876543210]"), rows());

        // Option 1 deletes at once, without a confirm dialog, so no button is pressed.
        shadowOf(longClickRow("📷 雪碧")).clickOnItem(1);
        assertFalse(store.exists("6909876543210"));
        assertEquals(Arrays.asList("📭 暂无条码商品，点\"➕ 新建\"扫码添加"), rows());
    }

    @Test
    public void capturedPhotosComeBackIntoTheStrip() throws Exception {
        start();
        add("苹果");
        clickRow("✅ 苹果");
        // The first child of the strip is the capture button, and pressing it starts
        // SmartCaptureActivity for a result with the label as "target_label".
        withText(strip(), "📷 拍照").performClick();

        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SmartCaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        assertEquals("苹果", capture.intent.getStringExtra("target_label"));
        // What SmartCaptureActivity returns after saving: the label and the saved paths and types.
        String path = photo("苹果", Color.RED);
        Intent result = new Intent().putExtra("label", "苹果").putExtra("image_count", 1)
                .putStringArrayListExtra("saved_paths", new ArrayList<>(Arrays.asList(path)))
                .putStringArrayListExtra("saved_types", new ArrayList<>(Arrays.asList("clip_only")));
        // receiveResult delivers the fake capture result through the activity's normal result
        // handling.
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, result);

        assertEquals("📷 共 1 张 | 🆕新增 1 张", text(R.id.tv_photo_count));
        // The capture button plus the one new thumbnail.
        assertEquals(2, strip().getChildCount());
        assertEquals("✅ 已添加 1 张新增照片", ShadowToast.getTextOfLatestToast());
        // Once there is a new photo the train button offers to train.
        assertEquals("🚀 训练模型", text(R.id.btn_train_model));
    }

    @Test
    public void deletingOnePhotoAndClearingNewPhotosKeepTrainedOnes() throws Exception {
        String trained = photo("苹果", Color.RED);
        String first = photo("苹果", Color.GREEN);
        String second = photo("苹果", Color.BLUE);
        prefs("trained_images").edit().putBoolean(trained, true).commit();
        // The modification times fix the order: trained oldest, first in the middle, second
        // newest.
        new File(trained).setLastModified(1_000_000L);
        new File(first).setLastModified(2_000_000L);
        new File(second).setLastModified(3_000_000L);
        start();
        add("苹果");
        clickRow("✅ 苹果");

        // Photos are listed newest first: the thumbnail after the capture button is the newest.
        withText((ViewGroup) strip().getChildAt(1), "X").performClick();
        // Removing a thumbnail deletes both the image and its .type file. The count drops from 3
        // to 2, with one still new.
        assertFalse(new File(second).exists());
        assertFalse(new File(second + ".type").exists());
        assertEquals("📷 共 2 张 | 🆕新增 1 张", text(R.id.tv_photo_count));

        // Clearing removes only photos not marked as trained. The trained one stays, so the
        // counter shows 1 with no new part.
        a.findViewById(R.id.btn_clear_all_photos).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(first).exists());
        assertTrue(new File(trained).exists());
        assertEquals("📷 共 1 张", text(R.id.tv_photo_count));
        assertEquals("已清空 1 张新增照片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imagesAlready120PixelsWideKeepTheirBitmapsUsable() throws Exception {
        LocalImageManager images = new LocalImageManager(RuntimeEnvironment.getApplication());
        // A decoded photo is immutable, as one read back from a file is.
        Bitmap bmp = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        images.saveImage(bmp, "苹果");
        assertFalse(bmp.isRecycled());

        // An image put in the folder without a saved thumbnail: the thumbnail is made from it.
        File loose = new File(images.getImageDir(), "梨/梨_1.png");
        loose.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(loose)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap thumb = images.getThumbnail(loose.getPath());
        assertFalse(thumb.isRecycled());
        // An image exactly 120 pixels wide comes back at that width, and the bitmap returned is
        // not recycled.
        assertEquals(120, thumb.getWidth());
    }

    // ---- driving the screen ----

    private void start() {
        controller = Robolectric.buildActivity(ProductManageActivity.class).setup();
        a = controller.get();
        list = a.findViewById(R.id.lvCategories);
        // Takes the header from the adapter at position 0; the helpers below start counting rows
        // at position 1.
        header = list.getAdapter().getView(0, null, list);
    }

    private void add(String name) {
        ((EditText) header.findViewById(R.id.et_new_category)).setText(name);
        header.findViewById(R.id.btn_add_category).performClick();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Every item after the header is its display string, so the cast holds in both category
        // and barcode mode.
        for (int i = 1; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    private int position(String rowStart) {
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            // Requires a space after the prefix, so a search for "✅ 苹果" does not match a row like
            // "✅ 苹果园 (空)".
            if (((String) list.getAdapter().getItem(i)).startsWith(rowStart + " ")) return i;
        }
        // Fails with the rows that are present, so a missing row is easy to see.
        throw new AssertionError("no row " + rowStart + " in " + rows());
    }

    private void clickRow(String rowStart) {
        int p = position(rowStart);
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
    }

    private AlertDialog longClickRow(String rowStart) {
        int p = position(rowStart);
        // Calls the long-click listener directly and returns the dialog it opens: the options
        // menu, or the confirm dialog for an excluded row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(p, null, list), p, p);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void rename(String from, String to) {
        // Option 1 of the category menu is rename; its dialog holds just the name field.
        shadowOf(longClickRow("✅ " + from)).clickOnItem(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(to);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private void price(String value, int button) {
        // Opens the price form on the "苹果" row only, which every price test adds.
        shadowOf(longClickRow("✅ 苹果")).clickOnItem(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        press(dialog, button);
    }

    /** Starts the scanner from the add button and returns its code: the bind dialog opens. */
    private AlertDialog scan(String code) {
        // In barcode mode the add button starts BarcodeScanActivity instead of adding a category.
        header.findViewById(R.id.btn_add_category).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BarcodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner's reply carries the code as "barcode_result", and the bind dialog opens from
        // it.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("barcode_result", code));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Checks the code the dialog shows, fills code, name and price, picks the unit and saves. */
    private static void bind(AlertDialog dialog, String code, String name, String price, boolean perKg) {
        // The form alternates labels and fields: the code field is child 1, the name field 3 and
        // the price field 5. Child 7 is the unit group, where 0 is per piece and 1 is per kg.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(1)).setText(code);
        ((EditText) form.getChildAt(3)).setText(name);
        ((EditText) form.getChildAt(5)).setText(price);
        ((RadioButton) ((ViewGroup) form.getChildAt(7)).getChildAt(perKg ? 1 : 0)).setChecked(true);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the button posted on the main looper, so list and toast updates are
        // visible to the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup strip() {
        return a.findViewById(R.id.photo_thumb_container);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A depth-first search that returns the first TextView whose text equals text, or null when
     * none does.
     */
    static View withText(ViewGroup root, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
            if (v instanceof ViewGroup) {
                View found = withText((ViewGroup) v, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A solid-colour photo saved as the capture screen saves it: the image and its .type file. */
    static String photo(String label, int color) throws Exception {
        // Two photos saved in a row would otherwise share a millisecond and so a file name.
        Thread.sleep(2); // file names carry the time in milliseconds
        Bitmap bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        String path = new LocalImageManager(RuntimeEnvironment.getApplication()).saveImage(bmp, label);
        // The .type marker holds "clip_only", as the capture screen writes it; deleting a photo
        // removes it too.
        Files.write(new File(path + ".type").toPath(), "clip_only".getBytes());
        return path;
    }

    private static android.content.SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}

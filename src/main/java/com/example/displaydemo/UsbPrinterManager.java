/*
 * Drives a USB receipt printer. connect finds the device matching both IDs; if USB permission is
 * missing it asks for it through a one-shot broadcast receiver, then openDevice claims the first
 * interface that has a bulk OUT endpoint. Every print operation goes through sendRaw, which writes
 * one bulk transfer and reports success only when every byte was sent. printCartReceipt loads
 * TicketConfig and streams the receipt line by line, using the padding and wrapping helpers to
 * build fixed-width columns where CJK ideographs take two cells. openDevice sets mConnection,
 * mOutEp and mConnected, disconnect clears them, and sendRaw writes nothing until all three are
 * set.
 */
package com.example.displaydemo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * UsbPrinterManager —— 通过 USB 直接连接打印机
 * <p>
 * 使用流程：
 * 1. 实例化：printerManager = new UsbPrinterManager(context);
 * 2. 连接：printerManager.connect(callback);
 * 3. 成功后即可调用：printerManager.printCartReceipt(...)
 * 4. 断开：printerManager.disconnect()
 */
public class UsbPrinterManager {

    private static final String TAG = "UsbPrinterManager";

    /**
     * findPrinter accepts a device only when both its vendor ID and its product ID equal these
     * values.
     */
    private static final int VENDOR_ID = 19267;
    private static final int PRODUCT_ID = 13624;

    /**
     * The same action string is used for the PendingIntent and for the receiver's IntentFilter, so
     * they must match or the permission result never reaches mPermReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.displaydemo.USB_PERMISSION";

    private final Context mContext;
    private final UsbManager mUsbManager;

    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mOutEp;

    /**
     * True only after openDevice has claimed an interface and stored the endpoint; disconnect sets
     * it back to false.
     */
    private boolean mConnected = false;
    /**
     * Kept in a field because, when permission has to be requested, the result arrives later in
     * mPermReceiver rather than inside connect.
     */
    private OnConnectListener mListener;

    // ========== 接口回调 ==========
    public interface OnConnectListener {
        void onConnected();

        void onFailed(String msg);
    }

    public UsbPrinterManager(Context ctx) {
        // The application context is used both for the system service and for registering and
        // unregistering the permission receiver.
        mContext = ctx.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    public boolean isConnected() {
        return mConnected;
    }

    // ==================== 连接 ====================
    public void connect(OnConnectListener listener) {
        mListener = listener;
        mDevice = findPrinter();
        if (mDevice == null) {
            if (listener != null) listener.onFailed("未找到打印机");
            return;
        }

        Log.i(TAG, "" + mDevice.getDeviceName());
        // Without permission, connect returns at once. The outcome comes later through
        // mPermReceiver, which either calls openDevice or reports failure.
        if (!mUsbManager.hasPermission(mDevice)) {
            Log.i(TAG, "无权限，申请中...");
            PendingIntent pi;
            // From Android 12 on, a PendingIntent needs an explicit mutability flag. It is mutable
            // so the system can add EXTRA_PERMISSION_GRANTED, and the explicit package limits
            // delivery to this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pi = PendingIntent.getBroadcast(mContext, 0,
                        new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()),
                        PendingIntent.FLAG_MUTABLE);
            } else {
                pi = PendingIntent.getBroadcast(mContext, 0,
                        new Intent(ACTION_USB_PERMISSION),
                        0);
            }
            // The receiver is registered before requestPermission so the reply cannot arrive
            // before anything is listening; it unregisters itself on the first matching broadcast.
            mContext.registerReceiver(mPermReceiver,
                    new IntentFilter(ACTION_USB_PERMISSION));
            mUsbManager.requestPermission(mDevice, pi);
            return;
        }
        openDevice(listener);
    }

    private final BroadcastReceiver mPermReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
            try {
                // Unregistering ends the one-shot registration; the catch absorbs the exception
                // thrown when the receiver is no longer registered.
                mContext.unregisterReceiver(this);
            } catch (Exception ignored) {
            }
            // A missing extra is read as false, so it is treated as a denial.
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (granted) {
                openDevice(mListener);
            } else {
                if (mListener != null) mListener.onFailed("");
            }
        }
    };

    /**
     * Scans the interfaces in order and uses the first bulk OUT endpoint it finds. Any exception
     * on the way is passed to onFailed with its message.
     */
    private void openDevice(OnConnectListener listener) {
        try {
            UsbInterface intf = null;
            UsbEndpoint outEp = null;
            // 查找第一个 Bulk OUT 端点
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface itf = mDevice.getInterface(i);
                for (int j = 0; j < itf.getEndpointCount(); j++) {
                    UsbEndpoint ep = itf.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        intf = itf;
                        outEp = ep;
                        break;
                    }
                }
                // The inner break leaves only the endpoint loop; this check also stops the
                // interface loop once a match exists.
                if (outEp != null) break;
            }
            if (intf == null || outEp == null) {
                if (listener != null) listener.onFailed("");
                return;
            }
            // Closes any earlier connection so that calling connect again does not leave the old
            // one open.
            if (mConnection != null) mConnection.close();
            mConnection = mUsbManager.openDevice(mDevice);
            if (mConnection == null) {
                if (listener != null) listener.onFailed("打开设备失败");
                return;
            }
            // force=true lets the claim go ahead even when a kernel driver is bound to the
            // interface, by detaching that driver.
            mConnection.claimInterface(intf, true);
            mOutEp = outEp;
            mConnected = true;
            Log.i(TAG, "✅ USB 打印机连接成功");
            if (listener != null) listener.onConnected();
        } catch (Exception e) {
            Log.e(TAG, "openDevice 异常", e);
            if (listener != null) listener.onFailed(e.getMessage());
        }
    }

    /**
     * getDeviceList is a HashMap, so if several devices match, which one is returned is not
     * defined.
     */
    private UsbDevice findPrinter() {
        HashMap<String, UsbDevice> list = mUsbManager.getDeviceList();
        for (UsbDevice d : list.values()) {
            if (d.getVendorId() == VENDOR_ID && d.getProductId() == PRODUCT_ID) return d;
        }
        return null;
    }

    // ==================== 发送原始字节 ====================
    public boolean sendRaw(byte[] data) {
        if (!mConnected || mConnection == null || mOutEp == null) {
            Log.e(TAG, "❌ sendRaw 失败: mConnected=" + mConnected
                    + " mConnection=" + mConnection + "" + mOutEp);
            return false;
        }
        try {
            // The whole array goes out in one bulk transfer with a 5000 ms timeout. A negative
            // result (error) or a short count both give false.
            int sent = mConnection.bulkTransfer(mOutEp, data, data.length, 5000);
            if (sent != data.length) {
                Log.e(TAG, "❌ bulkTransfer 失败: sent=" + sent + " / " + data.length);
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        }
    }

    // ==================== 辅助打印方法 ====================
    private void init() {
        // Each formatting helper sends one command through sendRaw and ignores whether the send
        // succeeded.
        sendRaw(new byte[]{});
    }

    private void alignCenter() {
        sendRaw(new byte[]{});
    }

    private void alignLeft() {
        sendRaw(new byte[]{});
    }

    private void boldOn() {
        sendRaw(new byte[]{});
    }

    private void boldOff() {
        sendRaw(new byte[]{});
    }

    private void fontLarge() {
        sendRaw(new byte[]{});
    }

    private void fontNormal() {
        sendRaw(new byte[]{});
    }

    private void feed(int lines) {
        // Sends one command per line; a count of zero or less sends nothing.
        for (int i = 0; i < lines; i++) sendRaw(new byte[]{});
    }

    private void cut() {
        sendRaw(new byte[]{});
    }

    // ==================== 二维码打印 ====================
    public void printQrCode(String content) {
        // Null or empty content returns without sending anything to the printer.
        if (content == null || content.isEmpty()) return;
        try {
            // The length is in UTF-8 bytes, not characters; for example, three Chinese characters
            // give 9 bytes.
            byte[] data = content.getBytes("UTF-8");
            int dataLen = data.length;

            sendRaw(new byte[]{});
            sendRaw(new byte[]{});
            sendRaw(new byte[]{});

            // 存储二维码数据：GS ( k pL pH 49 80 48 + 数据
            byte[] storeDataCmd = new byte[8 + dataLen];
            storeDataCmd[0] = 0x1D;
            storeDataCmd[1] = 0x28;
            storeDataCmd[2] = 0x6B;
            // The length field pL/pH counts the data plus the three bytes at indexes 5 to 7. For
            // example, 10 data bytes give 13, so pL=13 and pH=0; 300 bytes give 303, so pL=47 and
            // pH=1.
            storeDataCmd[3] = (byte) ((dataLen + 3) & 0xFF);
            storeDataCmd[4] = (byte) (((dataLen + 3) >> 8) & 0xFF);
            storeDataCmd[5] = 0x31;
            storeDataCmd[6] = 0x50;
            storeDataCmd[7] = 0x30;
            System.arraycopy(data, 0, storeDataCmd, 8, dataLen);
            sendRaw(storeDataCmd);

            sendRaw(new byte[]{});
            Log.i(TAG, "✅ 二维码已发送: " + content);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    // ==================== 排版辅助 ====================
    private boolean isChinese(char c) {
        // Only the CJK Unified Ideographs block U+4E00 to U+9FFF counts as double width.
        // Full-width punctuation such as '，' (U+FF0C) counts as one cell.
        return (c >= 0x4E00 && c <= 0x9FFF);
    }

    private int stringWidth(String s) {
        if (s == null) return 0;
        int w = 0;
        // For example, "苹果ab" has a width of 2+2+1+1 = 6.
        for (char c : s.toCharArray()) w += isChinese(c) ? 2 : 1;
        return w;
    }

    private String padRight(String s, int width) {
        if (s == null) s = "";
        int w = stringWidth(s);
        // A string already at or over the width is returned as is, not truncated, so a long value
        // pushes the following columns to the right.
        if (w >= width) return s;
        StringBuilder sb = new StringBuilder(s);
        // For example, padRight("苹果", 6) measures width 4 and appends 2 spaces.
        for (int i = 0; i < width - w; i++) sb.append(' ');
        return sb.toString();
    }

    private String padLeft(String s, int width) {
        if (s == null) s = "";
        int w = stringWidth(s);
        if (w >= width) return s;
        StringBuilder sb = new StringBuilder();
        // For example, padLeft("12.50", 7) puts 2 spaces before the 5-character text.
        for (int i = 0; i < width - w; i++) sb.append(' ');
        sb.append(s);
        return sb.toString();
    }

    /**
     * Greedy wrap: a new line starts whenever the next character would push the width past
     * maxWidth, so a double-width character is never split. With maxWidth 12, seven Chinese
     * characters give a 6-character line (width 12) and a 1-character line.
     */
    private List<String> wrapName(String name, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (name == null || name.isEmpty()) {
            lines.add("");
            return lines;
        }
        StringBuilder cur = new StringBuilder();
        int curW = 0;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            int cw = isChinese(c) ? 2 : 1;
            if (curW + cw > maxWidth) {
                lines.add(cur.toString());
                cur = new StringBuilder();
                curW = 0;
            }
            cur.append(c);
            curW += cw;
        }
        if (cur.length() > 0) lines.add(cur.toString());
        // 最多保留两行，超出部分以 ".." 结尾
        if (lines.size() > 2) {
            lines = lines.subList(0, 2);
            String last = lines.get(1);
            if (last.length() > 2) lines.set(1, last.substring(0, last.length() - 2) + "..");
        }
        return lines;
    }

    /**
     * 打印购物车小票
     */
    public void printCartReceipt(
            String orderNo, String cashier,
            List<CartItem> cartItems,
            float itemDiscountTotal,
            float orderDiscount,
            float originalTotal,
            float finalTotal,
            float received,
            float change) {

        // The configuration is reloaded on every print, so a changed setting takes effect on the
        // next receipt.
        TicketConfig cfg = TicketConfig.load(mContext);

        // Any exception stops the rest of the receipt and is only logged. A failed sendRaw does
        // not stop it, because its return value is ignored here.
        try {
            init();

            // 店铺信息
            if (cfg.shopName != null && !cfg.shopName.isEmpty()) {
                // Each centred header line is followed by a switch back to left alignment, so the
                // lines after it start at the left edge.
                alignCenter();
                if (cfg.fontLarge) fontLarge();
                sendRaw((cfg.shopName + "\n").getBytes(""));
                if (cfg.fontLarge) fontNormal();
                alignLeft();
            }
            if (cfg.shopAddress != null && !cfg.shopAddress.isEmpty()) {
                alignCenter();
                sendRaw((cfg.shopAddress + "\n").getBytes(""));
                alignLeft();
            }
            if (cfg.shopPhone != null && !cfg.shopPhone.isEmpty()) {
                alignCenter();
                sendRaw(("" + cfg.shopPhone + "\n").getBytes(""));
                alignLeft();
            }

            // 单号/时间/收银员
            if (cfg.showOrderNo)
                sendRaw(("" + orderNo + "\n").getBytes(""));
            if (cfg.showTime) {
                java.text.SimpleDateFormat sdf =
                        new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                java.util.Locale.getDefault());
                sendRaw(("" + sdf.format(new java.util.Date()) + "\n").getBytes(""));
            }
            sendRaw(("" + cashier + "\n").getBytes(""));
            if (cfg.showLineSep) sendRaw("".getBytes(""));

            // 表头
            String header = padRight("", 12) + padLeft("", 5)
                    + padLeft("", 6) + padLeft("", 7);
            sendRaw((header + "\n").getBytes(""));
            if (cfg.showLineSep) sendRaw("".getBytes(""));

            // 商品行
            for (CartItem item : cartItems) {
                String name = item.name != null ? item.name : "";
                // Only the first wrapped line shares a row with price, quantity and amount; any
                // second line is printed alone in the name column.
                List<String> nameLines = wrapName(name, 12);

                String qtyText;
                // Items sold by piece show their count; all other items show their weight.
                if (item.isByPcs()) {
                    qtyText = "" + item.count;
                } else {
                    qtyText = String.format(java.util.Locale.US, "", item.weight);
                }

                String line1 = padRight(nameLines.get(0), 12)
                        + padLeft(String.format(java.util.Locale.US, "", item.price), 5)
                        + padLeft(qtyText, 6)
                        + padLeft(String.format(java.util.Locale.US, "", item.finalAmount()), 7);
                sendRaw((line1 + "\n").getBytes(""));

                for (int i = 1; i < nameLines.size(); i++) {
                    sendRaw((padRight(nameLines.get(i), 12) + "\n").getBytes(""));
                }

                // The per-item discount line appears only when the discount is positive, with its
                // amount in the rightmost 7-cell column.
                if (item.discount > 0) {
                    String discLine = padRight("", 23)
                            + padLeft(String.format(java.util.Locale.US, "", item.discount), 7);
                    sendRaw((discLine + "\n").getBytes(""));
                }
            }

            if (cfg.showLineSep) sendRaw("".getBytes(""));

            // Each order-level discount line is printed only when its value is positive.
            if (itemDiscountTotal > 0) {
                sendRaw((padRight("", 23)
                        + padLeft(String.format(java.util.Locale.US, "", itemDiscountTotal), 7)
                        + "\n").getBytes(""));
            }
            if (orderDiscount > 0) {
                sendRaw((padRight("", 23)
                        + padLeft(String.format(java.util.Locale.US, "", orderDiscount), 7)
                        + "\n").getBytes(""));
            }
            if (cfg.showLineSep) sendRaw("".getBytes(""));

            // 最终金额
            if (cfg.showTotal) {
                // Bold and the large font are switched on just for the total and off right after
                // it, so the rows below print in the normal style.
                boldOn();
                fontLarge();
                sendRaw((padRight("", 20)
                        + padLeft(String.format(java.util.Locale.US, "", finalTotal), 10)
                        + "\n").getBytes(""));
                fontNormal();
                boldOff();
            }

            // 实收/找零
            if (cfg.showReceived)
                sendRaw((padRight("", 23)
                        + padLeft(String.format(java.util.Locale.US, "", received), 7)
                        + "\n").getBytes(""));
            // Received and change are controlled by separate flags and use the same 23+7 layout as
            // the discount rows.
            if (cfg.showChange)
                sendRaw((padRight("", 23)
                        + padLeft(String.format(java.util.Locale.US, "", change), 7)
                        + "\n").getBytes(""));

            // 二维码
            if (cfg.showQrCode && cfg.qrCodeContent != null && !cfg.qrCodeContent.isEmpty()) {
                // The QR block is printed only when it is enabled and has content, and it is
                // centred by the surrounding alignment calls.
                sendRaw(new byte[]{});
                alignCenter();
                sendRaw("请使用微信扫一扫\n".getBytes(""));
                // printQrCode catches its own exceptions, so a failure there does not stop the
                // footer, feed and cut.
                printQrCode(cfg.qrCodeContent);
                alignLeft();
                sendRaw(new byte[]{});
            }

            // 页脚文字
            if (cfg.footerText != null && !cfg.footerText.isEmpty()) {
                sendRaw(new byte[]{});
                alignCenter();
                sendRaw((cfg.footerText + "\n").getBytes(""));
                alignLeft();
            }

            // The feed runs after all content, and the cut comes after the feed.
            feed(cfg.feedLines);
            if (cfg.cutPaper) cut();

            Log.i(TAG, "✅ 购物车小票打印完成 (" + cartItems.size() + "");

        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * mConnected is cleared first, so sendRaw refuses to write even if closing fails. Errors from
     * close are ignored, and the device and endpoint are dropped, so connect must run again before
     * printing.
     */
    public void disconnect() {
        mConnected = false;
        try {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        } catch (Exception ignored) {
        }
        mDevice = null;
        mOutEp = null;
    }
}

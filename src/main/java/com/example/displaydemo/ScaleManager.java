/*
 * Talks to a scale over a serial port and turns its frames into weight readings. connect opens the
 * device on a short-lived thread, sends a handshake and starts a daemon read thread; disconnect
 * clears the run flag and closes the port, which ends that loop. Incoming chunks are added to one
 * buffer. Every frame found between the start and end markers is checked with an XOR of its bytes,
 * parsed and reported. All listener callbacks are posted to the main looper, so the listener
 * always runs on the UI thread.
 */
package com.example.displaydemo;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.serialport.api.SerialPort;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

/**
 * ScaleManager: 电子秤串口管理器
 *
 * 协议：头(01 02) + ST(1B: S/U/F) + 重量串 + BCC(1B) + 尾(03 04)
 * 依赖：com.serialport.api.SerialPort
 *
 * 用法：
 *   ScaleManager sm = new ScaleManager(listener);
 *   sm.connect("/dev/ttyS4", 9600);
 *   sm.disconnect();
 *   sm.isConnected();
 *
 */
public class ScaleManager {

    private static final String TAG = "ScaleManager";
    private static final int BUF_SIZE = 512;

    // ===== 监听接口 =====
    public interface ScaleListener {
        /** 重量数据帧解析完成（重量, 稳定状态: 1=稳定, 0=不稳定, -1=错误） */
        void onWeight(float weightKg, int status);
        /** 原始帧已收到（十六进制） */
        void onFrame(String hex, String detail);
        /** 串口状态变化 */
        void onStatusChanged(String msg);
    }

    private final ScaleListener mListener;
    /**
     * Status, raw frame and weight callbacks all go through this handler, so the listener never
     * runs on the connect or read thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private SerialPort mSerialPort;
    private volatile InputStream mIn;
    private Thread mReadThread;

    /**
     * Volatile because these flags are written by the connect, read and calling threads and read
     * by the others.
     */
    private volatile boolean mRunning = false;
    private volatile boolean mConnected = false;
    private volatile boolean mConnecting = false;

    private String mDevicePath;
    private int mBaud;

    // 接收缓冲（累积跨包的数据）
    private final byte[] mRingBuf = new byte[BUF_SIZE * 4];
    /**
     * Number of valid bytes at the front of the 2048-byte receive buffer; an incomplete frame
     * stays there until more bytes arrive.
     */
    private int mRingLen = 0;

    public ScaleManager(ScaleListener listener) {
        this.mListener = listener;
    }

    // ======================= 串口操作 =======================

    public void connect(String devicePath, int baudRate) {
        // A second connect while one is in progress or open only reports the current path; it
        // never opens another port.
        if (mConnected || mConnecting) {
            postStatus("已在连接/已连接 " + mDevicePath);
            return;
        }
        mConnecting = true;
        this.mDevicePath = devicePath;
        this.mBaud = baudRate;

        // Opening runs off the calling thread; every early return still passes through finally, so
        // the connecting flag is always cleared.
        new Thread(() -> {
            try {
                File device = new File(devicePath);
                if (!device.exists()) {
                    postStatus("串口不存在 " + devicePath
                            + "（adb root; chmod 666 " + devicePath + "）");
                    return;
                }
                mSerialPort = new SerialPort(device, baudRate, 0);
                if (!mSerialPort.openSerialPort()) {
                    postStatus("打开失败，检查权限: adb root; chmod 666 " + devicePath);
                    closeInternal();
                    return;
                }
                mIn = mSerialPort.getFileInputStream();
                mConnected = true;
                // A fresh connection starts with an empty buffer, so bytes left from a previous
                // session cannot join a new frame.
                mRingLen = 0;
                postStatus("已连接 " + devicePath + " @" + baudRate);

                // 发送握手: "ACLAS"
                try {
                    byte[] ready = "ACLAS".getBytes();
                    mSerialPort.write(ready, ready.length);
                    android.util.Log.i(TAG, "已发送握手 ACLAS");
                } catch (Exception e) {
                    // 忽略握手发送失败
                }

                startReadLoop();
            } catch (Exception e) {
                Log.e(TAG, "connect failed", e);
                postStatus("连接异常 " + e.getMessage());
                closeInternal();
            } finally {
                // Cleared only after the read loop has started or opening has failed, so connect
                // cannot start twice during that window.
                mConnecting = false;
            }
        }, "scale-connect").start();
    }

    /** 启动接收循环 */
    private void startReadLoop() {
        // The loop reads only the stream it started with. It ends when disconnect clears the run
        // flag, when a reconnect replaces the stream, or when a read throws; a chunk or a read
        // error that comes after that is dropped.
        mRunning = true;
        final InputStream in = mIn;
        mReadThread = new Thread(() -> {
            byte[] buf = new byte[BUF_SIZE];
            while (mRunning && mConnected && in == mIn) {
                try {
                    int len = in.read(buf);
                    if (len > 0 && mRunning && in == mIn) {
                        handleBytes(buf, len);
                    }
                } catch (Exception e) {
                    if (mRunning && in == mIn) {
                        Log.e(TAG, "read error", e);
                        postStatus("读取异常 " + e.getMessage());
                    }
                    break;
                }
            }
        }, "scale-read");
        mReadThread.setDaemon(true);
        mReadThread.start();
    }

    /** 处理接收到的字节：循环解析缓冲中的所有完整帧 */
    private void handleBytes(byte[] data, int len) {
        // 追加到缓冲
        if (mRingLen + len > mRingBuf.length) {
            // 缓冲区溢出，丢弃旧数据
            mRingLen = 0;
        }
        // If adding the chunk would exceed 2048 bytes, all buffered bytes are dropped first; a
        // chunk is at most 512 bytes, so it always fits after that.
        System.arraycopy(data, 0, mRingBuf, mRingLen, len);
        mRingLen += len;

        int consumed = 0;
        // Scans for the start marker 01 02, then for the first 03 04 after it; if the end marker
        // is missing, the scan stops so the partial frame is kept.
        for (int i = 0; i < mRingLen - 1; i++) {
            // 找帧头 01 02
            if (mRingBuf[i] == 0x01 && mRingBuf[i + 1] == 0x02) {
                // 找帧尾：03 04
                int j = i + 2;
                while (j < mRingLen - 1
                        && !(mRingBuf[j] == 0x03 && mRingBuf[j + 1] == 0x04)) {
                    j++;
                }
                if (j < mRingLen - 1) {
                    // 找到帧尾
                    parseFrame(mRingBuf, i, j);
                    // consumed marks the byte after the end marker; setting i to consumed-1 lets
                    // the loop's increment resume the scan exactly there.
                    consumed = j + 2;
                    i = consumed - 1; // 跳过刚处理的帧，继续搜索下一帧
                } else {
                    // 帧不完整，保留缓冲等待更多数据
                    break;
                }
            }
        }
        // 丢弃已解析的字节
        if (consumed > 0) {
            // Shifts the unparsed tail to the front; for 20 buffered bytes with the first frame
            // ending at index 11, consumed is 12 and 8 bytes move to index 0.
            int remain = mRingLen - consumed;
            if (remain > 0) {
                System.arraycopy(mRingBuf, consumed, mRingBuf, 0, remain);
            }
            mRingLen = remain;
        }
    }

    /** 解析一帧：头(2B) + ST(1B) + 重量串(N) + BCC(1B) + 尾(2B: 03 04) */
    private boolean parseFrame(byte[] data, int start, int end) {
        // end 是 2 字节帧尾 (0x03 0x04) 的起始索引。
        // 因此，帧总长度 = (end + 2) - start。
        // 结构: 头(2) + 状态(1) + 载荷 + BCC(1) + 尾(2)
        // 状态 = data[start+2]
        // BCC = data[end-1]

        // 1. 验证头部
        if (data[start] != 0x01 || data[start + 1] != 0x02)
            return false;

        byte status = data[start + 2];
        if (status != 'S' && status != 'U' && status != 'F')
            return false;

        // For a frame 01 02 'S' "+1.234" BCC 03 04 starting at 0, end is 10, so dataLen = 10-2-1 =
        // 7, which covers the status byte and the six weight bytes.
        int payloadStart = start + 2;

        // 状态 + 重量串的长度（不含 BCC）
        int dataLen = end - payloadStart - 1;
        if (dataLen < 2)
            return false;

        // 2. BCC 校验 (状态 + 重量串的异或)
        int calculated = 0;
        // The checksum XORs the status byte and the weight bytes; a mismatch is reported as a raw
        // frame and yields no weight callback.
        for (int k = 0; k < dataLen; k++) {
            calculated ^= (data[payloadStart + k] & 0xFF);
        }
        int expected = data[end - 1] & 0xFF;
        if ((calculated & 0xFF) != (expected & 0xFF)) {
            // BCC 错误：上报原始帧供调试
            postFrame(hex(data, start, end + 2 - start), "BCC 校验失败");
            return false;
        }

        // 3. 解析重量和标志（字节[0] 为状态）
        byte[] weightBytes = Arrays.copyOfRange(data, payloadStart, payloadStart + dataLen);

        // 纠正符号：字节[1] 为 '-' 保留，其他强制为 '+'
        if (weightBytes.length > 1) {
            // Byte 0 is the status and byte 1 the sign position; anything other than '-' there is
            // rewritten to '+'.
            if (weightBytes[1] != '-') {
                weightBytes[1] = '+';
            }
        }

        float weight = parseWeight(weightBytes);
        // S maps to 1, U to 0 and F to -1; any other status byte was already rejected above.
        int stable = (status == 'S') ? 1 : (status == 'U') ? 0 : -1;

        // 4. 解析标志位（帧尾之后的字节）
        int flagsByte = 0;
        // Reads the byte just after the end marker if it has already arrived; its high bits only
        // add text to the frame description.
        if (end + 2 < mRingLen) {
            flagsByte = data[end + 2] & 0xFF;
        }

        StringBuilder flagsStr = new StringBuilder();
        if ((flagsByte & 0x10) != 0)
            flagsStr.append(" 归零中");
        if ((flagsByte & 0x20) != 0)
            flagsStr.append(" 去皮中");
        if ((flagsByte & 0x40) != 0)
            flagsStr.append(" 非正常");
        if ((flagsByte & 0x80) != 0)
            flagsStr.append(" 负值");

        String flagDesc = (stable == 1 ? "稳定" : (stable == 0 ? "不稳定" : "故障"))
                + String.format("  %.3f kg", weight)
                + flagsStr.toString();

        // The hex covers the start marker through the end marker, so the flag byte is never part
        // of it.
        postFrame(hex(data, start, end + 2 - start), flagDesc);

        // 回调
        if (mListener != null) {
            final float finalWeight = weight;
            final int finalStable = stable;
            mMainHandler.post(() -> mListener.onWeight(finalWeight, finalStable));
        }
        return true;
    }

    /** 从字节数组中提取重量数值（只留数字、小数点、逗号） */
    private float parseWeight(byte[] data) {
        // The sign comes only from byte 1. Digits, dots and commas are then taken from the first
        // digit onward, with commas turned into dots. For "S+01.234", iStart is 2 and iLen is 6,
        // giving 1.234.
        float sign = 1f;
        if (data.length > 1 && data[1] == '-') {
            sign = -1f;
        }

        char[] chars = new char[data.length];
        int iStart = -1;
        int iLen = 0;

        for (int i = 0; i < data.length; i++) {
            int c = (data[i] & 0xFF);
            boolean isDigit = (c >= '0' && c <= '9');
            boolean isSep = (c == '.' || c == ',');

            if (isDigit || isSep) {
                chars[i] = (char) c;
                // 逗号转小数点
                if (c == ',') chars[i] = '.';
                if (iStart == -1 && isDigit) iStart = i;
                if (iStart != -1) iLen++;
            }
        }
        // No digit at all, or text that Float.parseFloat rejects, yields 0 rather than an error.
        if (iStart == -1) return 0f;

        try {
            String numStr = String.valueOf(chars, iStart, iLen);
            return sign * Float.parseFloat(numStr);
        } catch (Exception e) {
            return 0f;
        }
    }

    /** 是否已连接 */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * The run flag is cleared before closing so the read error caused by the close is not reported
     * as a fault.
     */
    public void disconnect() {
        mRunning = false;
        closeInternal();
        postStatus("已断开");
    }

    /**
     * Also used on failed opens; a close error is swallowed, and clearing the buffer length
     * discards any partial frame.
     */
    private void closeInternal() {
        mConnected = false;
        try {
            if (mSerialPort != null) mSerialPort.closeSerialPort();
        } catch (Exception ignored) {}
        mSerialPort = null;
        mIn = null;
        mRingLen = 0;
    }

    // ======================= 工具 =======================

    private void postFrame(String hex, String detail) {
        if (mListener != null) {
            mMainHandler.post(() -> mListener.onFrame(hex, detail));
        }
    }

    private void postStatus(String s) {
        mMainHandler.post(() -> {
            if (mListener != null) mListener.onStatusChanged(s);
        });
    }

    /**
     * Formats up to len bytes as space-separated two-digit hex, stopping at the array end; bytes
     * 01 02 become "01 02".
     */
    private static String hex(byte[] data, int start, int len) {
        StringBuilder sb = new StringBuilder();
        for (int k = start; k < start + len && k < data.length; k++) {
            sb.append(String.format("%02X ", data[k] & 0xFF));
        }
        return sb.toString().trim();
    }
}

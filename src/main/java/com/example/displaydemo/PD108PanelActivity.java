/*
 * Drives an LED display over a serial or USB port through LedAPI. The user picks a port and baud
 * rate, connection runs on a background thread, and the result comes back through showHandler,
 * which enables or disables the device controls. Every button, toggle and spinner sends its
 * command only while the LED object reports a connection. A Timer-based test loop cycles status
 * lights and digit patterns once a second. After a successful connect, the serial output stream is
 * swapped by reflection for one that logs each transmitted byte array as hex, and a receiver
 * disables the controls on a USB-disconnected broadcast.
 */
package com.example.displaydemo;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.pavolibrary.commands.LedAPI;
import com.dortenia.gpadc.demo.LocaleHelper;
import com.serialport.api.SerialPortFinder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for clicks, toggles and spinner selections, and each callback
 * dispatches on the view id.
 */
public class PD108PanelActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener {

    private static final String TAG = "PD108Panel";

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced by whatever LocaleHelper.wrap returns, so later resource
        // lookups go through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    private Button btn_display;
    private Button btn_clearline;
    private Button btn_clearscreen;
    private Button btn_init;
    private Button btn_setting;
    private Button btn_back;

    private Spinner sp_port;
    private Spinner sp_baudrate;
    private Spinner sp_baudrate_set;
    private Spinner sp_movecursor;
    private Spinner sp_setstatuslight;

    private EditText edt_text;
    private ToggleButton tbtn_setCursorState;
    private ToggleButton tbtn_keepTesting;

    private SerialPortFinder mSerialPortFinder;
    private LedAPI mLed;

    /**
     * Read from the spinners when the connect button is clicked; the defaults are "USB" at 2400
     * baud, and serialFlag always goes to connect as 0.
     */
    private String serialPort = "USB";
    private int serialBaudrate = 2400;
    private int serialFlag = 0;

    private Runnable runnable;
    /**
     * Non-null exactly while a repeating test is scheduled; keepTesting checks this to avoid
     * starting a second timer.
     */
    private Timer timerKeppTesting;
    private boolean isTesting = false;
    private int testDisplayCount = 1;
    /**
     * Status-light index for the test loop. It counts down and wraps from 0 back to 4, and it
     * starts at 1.
     */
    private int testStatusCount = 1;
    private UsbReceiver usbReceiver;

    @Override
    public int getContentViewId() {
        return R.layout.activity_pd108_panel;
    }

    @Override
    public void initView() {
        this.btn_display = this.findViewById(R.id.btn_display);
        this.btn_clearline = this.findViewById(R.id.btn_clearline);
        this.btn_clearscreen = this.findViewById(R.id.btn_clearscreen);
        this.btn_init = this.findViewById(R.id.btn_init);
        this.btn_setting = this.findViewById(R.id.btn_connect);
        this.btn_back = this.findViewById(R.id.btn_back);
        this.sp_port = this.findViewById(R.id.spinner_port);
        this.sp_baudrate = this.findViewById(R.id.spinner_baudrate);
        this.sp_baudrate_set = this.findViewById(R.id.spinner_baudrate_set);
        this.sp_movecursor = this.findViewById(R.id.spinner_movecursor);
        this.sp_setstatuslight = this.findViewById(R.id.spinner_setstatus);
        this.edt_text = this.findViewById(R.id.edt_text);
        this.tbtn_setCursorState = this.findViewById(R.id.tbtn_setCursorState);
        this.tbtn_keepTesting = this.findViewById(R.id.tbtn_keeptesting);

        this.mSerialPortFinder = new SerialPortFinder();
        String[] entryValues = this.mSerialPortFinder.getAllDevicesPath();
        List<String> allDevices = new ArrayList();
        // "USB" is always the first entry, followed by every device path the finder reports, so
        // position 0 selects the USB connection.
        allDevices.add("USB");

        for(int i = 0; i < entryValues.length; ++i) {
            allDevices.add(entryValues[i]);
        }

        ArrayAdapter<String> aspnDevices = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, allDevices);
        aspnDevices.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.sp_port.setAdapter(aspnDevices);
    }

    @Override
    public void initData() {
        this.mLed = new LedAPI(this);
        // Controls stay disabled until a connection succeeds. setEnabledBtn dereferences the views
        // found in initView, so initView has to run first.
        this.setEnabledBtn(false);
    }

    protected void initListener() {
        this.btn_display.setOnClickListener(this);
        this.btn_clearline.setOnClickListener(this);
        this.btn_clearscreen.setOnClickListener(this);
        this.btn_init.setOnClickListener(this);
        this.btn_setting.setOnClickListener(this);
        this.btn_back.setOnClickListener(this);
        this.sp_baudrate_set.setOnItemSelectedListener(this);
        this.sp_movecursor.setOnItemSelectedListener(this);
        this.sp_setstatuslight.setOnItemSelectedListener(this);
        this.tbtn_setCursorState.setOnCheckedChangeListener(this);
        this.tbtn_keepTesting.setOnCheckedChangeListener(this);
    }

    public void onStart() {
        super.onStart();
        // A fresh receiver is registered on every start and removed in onStop, so disconnect
        // broadcasts arrive only while the activity is started.
        this.usbReceiver = new PD108PanelActivity.UsbReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.usbservice.USB_DISCONNECTED");
        this.registerReceiver(this.usbReceiver, intentFilter);
    }

    public void onStop() {
        super.onStop();
        this.unregisterReceiver(this.usbReceiver);
    }

    public void onDestroy() {
        super.onDestroy();

        // The test timer is stopped and the LED connection closed; each step swallows its own
        // exception so a failure in one does not skip the other.
        try {
            if (this.timerKeppTesting != null) {
                this.timerKeppTesting.cancel();
                this.timerKeppTesting = null;
            }
        } catch (Exception timerError) {
        }

        try {
            if (this.mLed != null) {
                this.mLed.disconnect();
                this.mLed = null;
            }
        } catch (Exception ledError) {
        }

    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_display) {
            String text = this.edt_text.getText().toString().trim();
            // Sent only when connected; text that is blank after trimming is ignored.
            if (this.mLed != null && this.mLed.isConnect() && !text.isEmpty()) {
                this.mLed.LED_Display(text, "ASCII");
            }
        } else if (id == R.id.btn_clearline) {
            if (this.mLed != null && this.mLed.isConnect()) {
                this.mLed.LED_ClearLine();
            }
        } else if (id == R.id.btn_clearscreen) {
            if (this.mLed != null && this.mLed.isConnect()) {
                this.mLed.LED_ClearScreen();
            }
        } else if (id == R.id.btn_init) {
            if (this.mLed != null && this.mLed.isConnect()) {
                this.mLed.LED_Init();
            }
        } else if (id == R.id.btn_connect) {
            // Port and baud rate are read at click time; every baud spinner entry must be a plain
            // integer or parseInt throws.
            this.serialPort = this.sp_port.getSelectedItem().toString();
            this.serialBaudrate = Integer.parseInt(this.sp_baudrate.getSelectedItem().toString());
            this.connect();
        } else if (id == R.id.btn_back) {
            // Disconnects only if connected, but always drops the reference and closes the screen.
            if (this.mLed != null && this.mLed.isConnect()) {
                this.mLed.disconnect();
            }

            this.mLed = null;
            this.finish();
        }

    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.tbtn_setCursorState) {
            if (this.mLed != null && this.mLed.isConnect()) {
                // Checked sends flag 1, unchecked sends 0.
                this.mLed.LED_SetCursorFlag(isChecked ? 1 : 0);
            }
        } else if (id == R.id.tbtn_keeptesting) {
            if (isChecked) {
                if (this.mLed != null && this.mLed.isConnect()) {
                    // Cancelling first resets the counter to 4 and clears the timer, so
                    // keepTesting always creates a fresh one. When not connected, the toggle stays
                    // checked but no test starts.
                    this.cancelKeepTesting();
                    this.keepTesting();
                }
            } else {
                this.cancelKeepTesting();
            }
        }

    }

    /**
     * Spinner callbacks also fire when an adapter first sets its selection; those calls are
     * dropped here unless a connection already exists.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int pid = parent.getId();
        if (pid == R.id.spinner_baudrate_set) {
            if (this.mLed != null && this.mLed.isConnect()) {
                // The zero-based item position is sent, not the rate shown in the list.
                this.mLed.LED_SetBaudRate(this.sp_baudrate_set.getSelectedItemPosition());
            }
        } else if (pid == R.id.spinner_movecursor) {
            if (this.mLed != null && this.mLed.isConnect()) {
                // The position is shifted by one, so the first entry sends 1.
                this.mLed.LED_MoveCursor(this.sp_movecursor.getSelectedItemPosition() + 1);
            }
        } else if (pid == R.id.spinner_setstatus) {
            if (this.mLed != null && this.mLed.isConnect()) {
                this.mLed.LED_SetStatusLight(this.sp_setstatuslight.getSelectedItemPosition());
            }
        }

    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    // ══════════════════════════════════════════════════════════
    //  【抓包验证】递归向上查找 mIO 字段，劫持串口输出流
    // ══════════════════════════════════════════════════════════
    private void hookLedSerialCapture() {
        try {
            // Walks up the class hierarchy of mLed until one class declares a field named mIO.
            // getDeclaredField sees only the exact class's own fields, so inherited fields need
            // this loop. fIO stays null once the search passes Object.
            java.lang.reflect.Field fIO = null;
            Class<?> cls = mLed.getClass();
            while (cls != null && fIO == null) {
                try {
                    fIO = cls.getDeclaredField("mIO");
                } catch (NoSuchFieldException e) {
                    cls = cls.getSuperclass();
                }
            }
            if (fIO == null) {
                Log.e(TAG, "抓包: 找不到 mIO 字段");
                return;
            }
            fIO.setAccessible(true);
            Object serialApi = fIO.get(mLed);
            if (serialApi == null) {
                Log.e(TAG, "抓包: mIO 为 null");
                return;
            }

            // The next two lookups check only the runtime class itself; a field declared in a
            // superclass throws NoSuchFieldException and ends in the outer catch.
            java.lang.reflect.Field fPort = serialApi.getClass().getDeclaredField("mSerialPort");
            fPort.setAccessible(true);
            Object serialPort = fPort.get(serialApi);
            if (serialPort == null) {
                Log.e(TAG, "抓包: mSerialPort 为 null");
                return;
            }

            java.lang.reflect.Field fOs = serialPort.getClass().getDeclaredField("mFileOutputStream");
            fOs.setAccessible(true);
            java.io.FileOutputStream os = (java.io.FileOutputStream) fOs.get(serialPort);
            if (os == null) {
                Log.e(TAG, "抓包: mFileOutputStream 为 null");
                return;
            }

            // The proxy shares the original stream's file descriptor and forwards every write to
            // the original stream, so the port receives the same bytes as before. Array writes are
            // logged as hex first; single-byte writes are not logged.
            java.io.FileOutputStream proxy = new java.io.FileOutputStream(os.getFD()) {
                @Override public void write(byte[] b) throws IOException {
                    Log.i(TAG, "客显串口TX: " + bytesToHex(b, 0, b.length));
                    os.write(b);
                }
                @Override public void write(byte[] b, int off, int len) throws IOException {
                    Log.i(TAG, "客显串口TX: " + bytesToHex(b, off, len));
                    os.write(b, off, len);
                }
                @Override public void write(int b) throws IOException {
                    os.write(b);
                }
            };
            // After the swap, all later writes by the serial object go through the proxy. This
            // runs after each successful connect, on the connect thread.
            fOs.set(serialPort, proxy);
            Log.i(TAG, "✅ 客显串口抓包已启动");
        } catch (Exception e) {
            Log.e(TAG, "客显抓包启动失败", e);
        }
    }

    /**
     * Formats bytes as uppercase two-digit hex joined by spaces, e.g. {0x0A, (byte) 0xFF} gives
     * "0A FF". The loop also stops at the array end if off + len runs past it.
     */
    private String bytesToHex(byte[] data, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len && i < data.length; i++)
            sb.append(String.format("%02X ", data[i]));
        return sb.toString().trim();
    }

    private void connect() {
        // Any open connection is closed first, and the same LedAPI object created in initData is
        // reused.
        if (this.mLed != null) {
            this.mLed.disconnect();
        }

        this.runnable = new Runnable() {
            public void run() {
                LedAPI api = PD108PanelActivity.this.mLed;
                // The screen may already have closed and dropped the object.
                if (api == null) return;
                // connect runs off the UI thread. A 0 return counts as success and anything else
                // as failure, and the outcome is posted to showHandler so the UI changes happen on
                // the main thread.
                if (0 == api.connect(PD108PanelActivity.this.serialPort,
                        PD108PanelActivity.this.serialBaudrate, PD108PanelActivity.this.serialFlag)) {
                    // Capture is installed before the success message is posted, so every command
                    // sent after the user sees success gets logged.
                    hookLedSerialCapture();
                    PD108PanelActivity.this.showHandler.sendEmptyMessage(0);
                } else {
                    PD108PanelActivity.this.showHandler.sendEmptyMessage(1);
                }

            }
        };
        (new Thread(this.runnable)).start();
    }

    @SuppressLint({"HandlerLeak"})
    Handler showHandler = new PD108PanelActivity.NoLeakHandler(this) {
        public void handleMessage(Message msg) {
            // what 0 toasts success and enables the device controls, what 1 toasts failure and
            // disables them; other values are ignored.
            switch (msg.what) {
                case 0:
                    ToastUtils.showToast(mContext, PD108PanelActivity.this.serialPort + " Connect successful");
                    PD108PanelActivity.this.setEnabledBtn(true);
                    break;
                case 1:
                    ToastUtils.showToast(mContext, PD108PanelActivity.this.serialPort + " Connect failed");
                    PD108PanelActivity.this.setEnabledBtn(false);
            }

        }
    };

    /**
     * Schedules a task that starts at once and repeats every 1000 ms, only when no timer exists.
     * The task runs on the Timer's own thread, not the UI thread.
     */
    public void keepTesting() {
        try {
            if (this.timerKeppTesting == null) {
                this.timerKeppTesting = new Timer();
                this.timerKeppTesting.schedule(new TimerTask() {
                    // Set while a run is active and cleared after it. The body is skipped if it is
                    // entered while the flag is still set.
                    boolean Testflag = false;

                    public void run() {
                        if (!this.Testflag) {
                            this.Testflag = true;
                            PD108PanelActivity.this.isTesting = true;

                            try {
                                if (PD108PanelActivity.this.mLed != null && PD108PanelActivity.this.mLed.isConnect()) {
                                    // Each tick uses the current count for both the status light
                                    // and the pattern, then decrements; reaching 0 wraps to 4.
                                    // Starting from 1 the sequence is 1, 4, 3, 2, 1, 4, and so on,
                                    // and after a cancel it restarts at 4.
                                    if (PD108PanelActivity.this.testStatusCount == 0) {
                                        PD108PanelActivity.this.testStatusCount = 4;
                                    }

                                    PD108PanelActivity.this.mLed.LED_SetStatusLight(PD108PanelActivity.this.testStatusCount);
                                    // A higher count shows fewer digits: 1 shows eight "8." groups
                                    // and 4 shows two.
                                    switch (PD108PanelActivity.this.testStatusCount) {
                                        case 1:
                                            PD108PanelActivity.this.mLed.LED_Display("8.8.8.8.8.8.8.8.", "ASCII");
                                            break;
                                        case 2:
                                            PD108PanelActivity.this.mLed.LED_Display("8.8.8.8.8.8.", "ASCII");
                                            break;
                                        case 3:
                                            PD108PanelActivity.this.mLed.LED_Display("8.8.8.8.", "ASCII");
                                            break;
                                        case 4:
                                            PD108PanelActivity.this.mLed.LED_Display("8.8.", "ASCII");
                                    }

                                    PD108PanelActivity.this.testStatusCount--;
                                }
                            } catch (Exception e) {
                                // Failures are logged and the timer keeps ticking.
                                Log.e("PD108Panel", "keepTesting failed", e);
                            }

                            this.Testflag = false;
                        }
                    }
                }, 0L, 1000L);
            }
        } catch (Exception e) {
            // Only a failure while creating or scheduling the timer reaches this point.
            this.isTesting = false;
        }

    }

    private void cancelKeepTesting() {
        // Does nothing when no timer is running. Resetting the count to 4 makes the next test
        // begin with the two-digit pattern.
        if (this.timerKeppTesting != null) {
            this.timerKeppTesting.cancel();
            this.timerKeppTesting = null;
            this.testStatusCount = 4;
            this.isTesting = false;
        }

    }

    /**
     * The connect and back buttons and the port and baud spinners are never touched, so the user
     * can reconnect or leave in any state.
     */
    private void setEnabledBtn(boolean enable) {
        this.btn_display.setEnabled(enable);
        this.btn_clearline.setEnabled(enable);
        this.btn_clearscreen.setEnabled(enable);
        this.btn_init.setEnabled(enable);
        this.sp_baudrate_set.setEnabled(enable);
        this.sp_movecursor.setEnabled(enable);
        this.sp_setstatuslight.setEnabled(enable);
        this.tbtn_setCursorState.setEnabled(enable);
        this.tbtn_keepTesting.setEnabled(enable);
    }

    private class UsbReceiver extends BroadcastReceiver {
        private UsbReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            // Only the USB-disconnected action is handled. The controls are disabled, but the LED
            // object is not disconnected here.
            if (intent.getAction().equals("com.usbservice.USB_DISCONNECTED")) {
                ToastUtils.showToast(PD108PanelActivity.mContext, "USB disconnected");
                PD108PanelActivity.this.setEnabledBtn(false);
            }

        }
    }

    /**
     * Holds the activity only through a WeakReference, so this field does not keep it strongly
     * reachable.
     */
    private static class NoLeakHandler extends Handler {
        WeakReference<PD108PanelActivity> wf;

        private NoLeakHandler(PD108PanelActivity activity) {
            this.wf = new WeakReference(activity);
        }
    }
}

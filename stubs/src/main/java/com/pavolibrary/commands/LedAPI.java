/*
 * Stand-in for the vendor LED customer display library's com.pavolibrary.commands.LedAPI (no
 * registry serves it). Connects through the SerialPort stand-in ("USB" fails: there is no USB
 * display here) and writes each command as one plain line naming it and its argument. The port
 * sits in mIO.mSerialPort, where PD108PanelActivity's capture hook finds it by reflection.
 */
package com.pavolibrary.commands;

import android.content.Context;
import android.util.Log;

import com.serialport.api.SerialPort;

import java.io.File;

public class LedAPI {

    private static final String TAG = "LedAPI";

    private SerialIO mIO;

    private static class SerialIO {
        private final SerialPort mSerialPort;

        SerialIO(SerialPort serialPort) {
            mSerialPort = serialPort;
        }
    }

    public LedAPI(Context context) {
    }

    /** Returns 0 on success. */
    public int connect(String port, int baud, int flags) {
        if ("USB".equals(port)) return -1;
        SerialPort serialPort = new SerialPort(new File(port), baud, flags);
        if (!serialPort.openSerialPort()) return -1;
        mIO = new SerialIO(serialPort);
        return 0;
    }

    public boolean isConnect() {
        return mIO != null;
    }

    public void disconnect() {
        if (mIO != null) {
            mIO.mSerialPort.closeSerialPort();
            mIO = null;
        }
    }

    public void LED_Display(String text, String charset) { send("LED_Display " + text, charset); }

    public void LED_ClearLine() { send("LED_ClearLine", "ASCII"); }

    public void LED_ClearScreen() { send("LED_ClearScreen", "ASCII"); }

    public void LED_Init() { send("LED_Init", "ASCII"); }

    public void LED_SetCursorFlag(int flag) { send("LED_SetCursorFlag " + flag, "ASCII"); }

    public void LED_SetBaudRate(int index) { send("LED_SetBaudRate " + index, "ASCII"); }

    public void LED_MoveCursor(int position) { send("LED_MoveCursor " + position, "ASCII"); }

    public void LED_SetStatusLight(int status) { send("LED_SetStatusLight " + status, "ASCII"); }

    private void send(String line, String charset) {
        if (mIO == null) return;
        try {
            byte[] bytes = (line + "\n").getBytes(charset);
            mIO.mSerialPort.write(bytes, bytes.length);
        } catch (Exception e) {
            Log.e(TAG, "send " + line, e);
        }
    }
}

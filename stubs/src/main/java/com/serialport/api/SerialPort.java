/*
 * Stand-in for the vendor serial port library's com.serialport.api.SerialPort (no registry serves
 * it). Real file I/O on the device path; a pseudo-terminal there works as the serial device. The
 * baud rate and flags are not applied.
 */
package com.serialport.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SerialPort {

    private final File mDevice;
    private FileInputStream mFileInputStream;
    // Read on every write, so a stream swapped in by reflection receives the bytes.
    private FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudRate, int flags) {
        mDevice = device;
    }

    /** Opens the device for reading and writing in raw mode, as a serial line; false when it can't. */
    public boolean openSerialPort() {
        try {
            // Raw, no echo, like the library's termios set-up; fails harmlessly on a plain file.
            new ProcessBuilder("stty", "-F", mDevice.getPath(), "raw", "-echo").start().waitFor();
            mFileInputStream = new FileInputStream(mDevice);
            mFileOutputStream = new FileOutputStream(mDevice);
            return true;
        } catch (IOException | InterruptedException e) {
            closeSerialPort();
            return false;
        }
    }

    public InputStream getFileInputStream() {
        return mFileInputStream;
    }

    public void write(byte[] data, int length) throws IOException {
        mFileOutputStream.write(data, 0, length);
    }

    public void closeSerialPort() {
        try {
            if (mFileInputStream != null) mFileInputStream.close();
            if (mFileOutputStream != null) mFileOutputStream.close();
        } catch (IOException ignored) {
        }
        mFileInputStream = null;
        mFileOutputStream = null;
    }
}

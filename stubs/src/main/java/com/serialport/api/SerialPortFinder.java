/*
 * Stand-in for the vendor serial port library's com.serialport.api.SerialPortFinder (no registry
 * serves it): lists the machine's tty devices, /dev/tty*.
 */
package com.serialport.api;

import java.io.File;
import java.util.Arrays;

public class SerialPortFinder {

    public String[] getAllDevicesPath() {
        File[] files = new File("/dev").listFiles((dir, name) -> name.startsWith("tty"));
        if (files == null) return new String[0];
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) paths[i] = files[i].getPath();
        Arrays.sort(paths);
        return paths;
    }
}

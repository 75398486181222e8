/*
 * Stand-in for ZBar's com.yanzhenjie.zbar.Image (ZBar's JNI code is Android-only native code):
 * holds a "Y800" luminance frame for the ImageScanner stand-in.
 */
package com.yanzhenjie.zbar;

public class Image {

    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}

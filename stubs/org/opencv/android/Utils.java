/*
 * Stand-in for the OpenCV Android SDK's Utils: copies pixels between an android Bitmap and an
 * 8-bit Mat in Java, where the SDK does it in Android-only natives. bitmapToMat gives an RGBA Mat;
 * matToBitmap takes gray, RGB and RGBA Mats.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth(), height = bmp.getHeight();
        int[] pixels = new int[width * height];
        // getPixels gives unpremultiplied colour, while the SDK copies a translucent ARGB_8888
        // bitmap's stored premultiplied bytes unless told to unpremultiply.
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            data[4 * i] = (byte) Color.red(pixels[i]);
            data[4 * i + 1] = (byte) Color.green(pixels[i]);
            data[4 * i + 2] = (byte) Color.blue(pixels[i]);
            data[4 * i + 3] = (byte) Color.alpha(pixels[i]);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = mat.cols(), height = mat.rows(), channels = mat.channels();
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[channels * i] & 0xff;
            int g = channels == 1 ? r : data[channels * i + 1] & 0xff;
            int b = channels == 1 ? r : data[channels * i + 2] & 0xff;
            int a = channels == 4 ? data[channels * i + 3] & 0xff : 0xff;
            pixels[i] = Color.argb(a, r, g, b);
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}

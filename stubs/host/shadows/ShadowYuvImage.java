/*
 * Stand-in for the camera host's JPEG encoder (a Robolectric shadow, registered in
 * robolectric.properties): under Robolectric YuvImage.compressToJpeg writes nothing, so this turns
 * the NV21 crop into RGB and writes it with Bitmap.compress. As on a phone, a crop that is not
 * inside the image throws.
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // A YUY2 image, which Android encodes, returns false here and writes nothing.
        if (realYuvImage.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] data = realYuvImage.getYuvData();
        int width = realYuvImage.getWidth(), height = realYuvImage.getHeight();
        if (!new Rect(0, 0, width, height).contains(rectangle)) {
            throw new IllegalArgumentException("rectangle is not inside the image");
        }
        int[] pixels = new int[rectangle.width() * rectangle.height()];
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = data[y * width + x] & 0xff;
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (data[chroma] & 0xff) - 128, u = (data[chroma + 1] & 0xff) - 128;
                pixels[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = Color.rgb(
                        clamp(luma + 1.402 * v), clamp(luma - 0.344 * u - 0.714 * v), clamp(luma + 1.772 * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, rectangle.width(), 0, 0, rectangle.width(), rectangle.height());
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}

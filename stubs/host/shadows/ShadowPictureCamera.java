/*
 * Stand-in for the camera device's still picture (a Robolectric shadow, registered in
 * robolectric.properties): Robolectric's camera hands an empty picture to the JPEG callback, so
 * this one keeps the last preview frame it delivered and hands that, as a JPEG at the preview size.
 */
package shadows;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    @RealObject
    private Camera realCamera;
    private byte[] lastFrame;

    @Override
    public void invokePreviewCallback(byte[] data) {
        lastFrame = data;
        super.invokePreviewCallback(data);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // The raw callback is never called here, and the preview keeps running; on a phone,
        // takePicture stops the preview until startPreview.
        if (lastFrame == null || jpeg == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        if (shutter != null) {
            shutter.onShutter();
        }
        Camera.Size size = getParameters().getPreviewSize();
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        new YuvImage(lastFrame, ImageFormat.NV21, size.width, size.height, null)
                .compressToJpeg(new Rect(0, 0, size.width, size.height), 100, picture);
        jpeg.onPictureTaken(picture.toByteArray(), realCamera);
    }
}

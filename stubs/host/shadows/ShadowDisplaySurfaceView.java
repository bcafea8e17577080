/*
 * Stand-in for the display behind a SurfaceView (a Robolectric shadow, registered in
 * robolectric.properties): Robolectric's holder has no Surface and no Canvas, so the camera
 * preview never starts and nothing can be drawn on an overlay. This holder has a Surface, and a
 * Canvas over a Bitmap of the size its last surfaceChanged gave, kept for a look at what was drawn.
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    private final DisplayHolder holder = new DisplayHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public DisplayHolder getFakeSurfaceHolder() {
        return holder;
    }

    public static class DisplayHolder extends FakeSurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private Bitmap screen;

        @Override
        public void emitSurfaceChanged(int format, int width, int height) {
            screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            super.emitSurfaceChanged(format, width, height);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            return screen == null ? null : new Canvas(screen);
        }

        public Bitmap getScreen() {
            return screen;
        }
    }
}

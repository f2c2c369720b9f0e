// Stands in for the display's surface compositor (a device) on top of Robolectric's ShadowSurfaceView: a SurfaceView has a surface while it is attached and visible, and its holder's callbacks hear surfaceCreated / surfaceChanged / surfaceDestroyed as on a device.
package stubs.camera;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;

/**
 * Robolectric calls this shadow's methods on every SurfaceView, also on a VideoView whose shadow is
 * its own; so this class extends ShadowVideoView (itself a ShadowSurfaceView) and VideoView gets
 * {@link ShadowDeviceVideoView}, a subclass of this one: one shadow fits both.
 */
@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowVideoView {
    @RealObject private SurfaceView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean valid;
    private boolean listening;
    private int width;
    private int height;

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        if (!listening) {
            listening = true;
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    changed();
                }
            });
        }
        main.post(this::update);
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return super.getHolder();
    }

    @Implementation
    protected void onDetachedFromWindow() {
        reflector(SurfaceViewReflector.class, view).onDetachedFromWindow();
        update();
    }

    @Implementation
    protected void setVisibility(int visibility) {
        reflector(SurfaceViewReflector.class, view).setVisibility(visibility);
        main.post(this::update);
    }

    private ArrayList<SurfaceHolder.Callback> callbacks() {
        return new ArrayList<>(getFakeSurfaceHolder().getCallbacks());
    }

    private void update() {
        boolean shown = view.isAttachedToWindow() && view.getVisibility() == View.VISIBLE;
        if (shown && !valid) {
            valid = true;
            width = 0;
            height = 0;
            for (SurfaceHolder.Callback callback : callbacks()) {
                callback.surfaceCreated(getFakeSurfaceHolder());
            }
            changed();
            onSurface();
        } else if (!shown && valid) {
            valid = false;
            for (SurfaceHolder.Callback callback : callbacks()) {
                callback.surfaceDestroyed(getFakeSurfaceHolder());
            }
        }
    }

    /** Called when the surface has been created (for subclasses). */
    protected void onSurface() {
    }

    protected boolean hasSurface() {
        return valid;
    }

    /** Once the view has its size (and whenever it changes) the surface reports it. */
    private void changed() {
        if (valid && view.getWidth() > 0 && view.getHeight() > 0 && (view.getWidth() != width || view.getHeight() != height)) {
            width = view.getWidth();
            height = view.getHeight();
            for (SurfaceHolder.Callback callback : callbacks()) {
                callback.surfaceChanged(getFakeSurfaceHolder(), PixelFormat.OPAQUE, width, height);
            }
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();

        @Direct
        void setVisibility(int visibility);
    }
}

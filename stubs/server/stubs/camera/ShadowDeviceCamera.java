// Stands in for the phone's camera (a device) on top of Robolectric's ShadowCamera: a back and a front camera, no access without the CAMERA permission, autofocus that settles, preview frames and pictures of the scene in front of the lens.
package stubs.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The scene is what the lens sees, set with the system property camera.scene: "qr:&lt;text&gt;" is
 * a QR code of that text held in front of the camera; anything else (or nothing) is a plain
 * grey wall. Preview frames (NV21) come every 100 ms on the main looper while previewing.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    private static final long FRAME_INTERVAL_MS = 100;

    /** The device's cameras: 0 faces back, 1 faces front (sensor orientation 90 and 270). */
    private static final int[][] CAMERAS = {{Camera.CameraInfo.CAMERA_FACING_BACK, 90}, {Camera.CameraInfo.CAMERA_FACING_FRONT, 270}};

    @RealObject private Camera camera;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Camera.PreviewCallback callback;
    private boolean oneShot;
    private boolean previewing;

    @Implementation
    protected static Camera open() {
        checkPermission();
        return ShadowCamera.open();
    }

    @Implementation
    protected static Camera open(int cameraId) {
        checkPermission();
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return CAMERAS.length;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = CAMERAS[cameraId][0];
        info.orientation = CAMERAS[cameraId][1];
    }

    /** As on a device: without the permission the camera service refuses the app. */
    private static void checkPermission() {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        callback = cb;
        oneShot = false;
    }

    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
        super.setOneShotPreviewCallback(cb);
        callback = cb;
        oneShot = true;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (!previewing) {
            previewing = true;
            main.postDelayed(this::frame, FRAME_INTERVAL_MS);
        }
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        previewing = false;
    }

    @Implementation
    protected void release() {
        super.release();
        previewing = false;
        callback = null;
    }

    private void frame() {
        if (!previewing) {
            return;
        }
        if (callback != null) {
            Camera.PreviewCallback cb = callback;
            if (oneShot) {
                setPreviewCallback(null);
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            cb.onPreviewFrame(nv21(size.width, size.height), camera);
        }
        main.postDelayed(this::frame, FRAME_INTERVAL_MS);
    }

    /** The lens focuses at once and reports success, on the main looper as a device does. */
    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback cb) {
        super.autoFocus(cb);
        main.post(() -> {
            if (hasRequestedAutoFocus()) {
                invokeAutoFocusCallback(true, camera);
            }
        });
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        Camera.Size size = camera.getParameters().getPictureSize();
        if (raw != null) {
            raw.onPictureTaken(null, camera);
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(jpeg(size.width, size.height), camera);
        }
    }

    /** Luminance 0..255 of the scene at (x, y) of a w x h image. */
    static int[] scene(int w, int h) {
        int[] lum = new int[w * h];
        java.util.Arrays.fill(lum, 128);
        String scene = System.getProperty("camera.scene", "");
        if (scene.startsWith("qr:")) {
            int side = Math.min(w, h) * 3 / 4;
            try {
                BitMatrix code = new QRCodeWriter().encode(scene.substring(3), BarcodeFormat.QR_CODE, side, side);
                int left = (w - side) / 2;
                int top = (h - side) / 2;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        boolean inside = x >= left && x < left + side && y >= top && y < top + side;
                        lum[y * w + x] = inside && code.get(x - left, y - top) ? 0 : 255;
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("camera.scene: " + e);
            }
        }
        return lum;
    }

    static byte[] nv21(int w, int h) {
        int[] lum = scene(w, h);
        byte[] data = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            data[i] = (byte) lum[i];
        }
        java.util.Arrays.fill(data, w * h, data.length, (byte) 128);
        return data;
    }

    static byte[] jpeg(int w, int h) {
        int[] lum = scene(w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++) {
            image.setRGB(i % w, i / w, lum[i] * 0x010101);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}

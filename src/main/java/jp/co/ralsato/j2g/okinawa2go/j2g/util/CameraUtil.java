package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.hardware.Camera;

/**
 * 端末のカメラ（前面・背面）のインデックスを調べる
 */
public class CameraUtil {

    public static boolean isFrontCameraAvailable() {
        return getFrontCameraIndex() >= 0;
    }

    /**
     * The index to pass to Camera.open for the front camera, or -1 when there is none.
     */
    public static int getFrontCameraIndex() {
        return getCameraIndex(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * The index to pass to Camera.open for the back camera, or -1 when there is none.
     */
    public static int getBackCameraIndex() {
        return getCameraIndex(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static int getCameraIndex(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0, n = Camera.getNumberOfCameras(); i < n; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Reads the display width in pixels from the default display's metrics.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 画面サイズの取得
 */
public class WindowSizeUtil {

    /**
     * The width of the display in pixels.
     */
    public static int getWindowWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Pixels, not dp.
        return metrics.widthPixels;
    }
}

/*
 * Enables or disables views; for a WebView, disabling means adding listeners that swallow touches
 * and most keys, rather than calling setEnabled.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;

public class ViewEnabledUtil {
    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setClickable(enabled);
    }

    /**
     * Takes a raw list, and any element that is not a View is skipped without error.
     */
    public static void setViewsEnabled(ArrayList views, boolean enabled) {
        for(Object object : views) {
            if(object instanceof View) {
                setViewEnabled((View)object, enabled);
            }
        }
    }

    public static void setWebViewEnabled(WebView webView, boolean enabled) {
        webView.setOnTouchListener(createOnTouchListener(enabled));

        if(enabled) {
            // Clearing the listener removes a key blocker left over from an earlier disable.
            webView.setOnKeyListener(null);
        }
        else {
            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keycode, KeyEvent keyEvent) {
                    // BACK and MENU return false so they still reach normal handling; every other
                    // key returns true and is consumed.
                    switch(keycode){
                        case KeyEvent.KEYCODE_BACK: {
                            return false;
                        }
                        case KeyEvent.KEYCODE_MENU: {
                            return false;
                        }
                    }

                    return true;
                }
            });
        }
    }

    private static View.OnTouchListener createOnTouchListener(final boolean enabled) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns true when disabled, which consumes the touch before the WebView sees it;
                // when enabled it returns false and the touch passes through.
                return !enabled;
            }
        };
    }
}

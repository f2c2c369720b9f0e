/*
 * WebView that reports every raw touch action to an optional callback and then lets normal WebView
 * handling continue.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchCallbackWebView extends WebView {
    private OnTouchEventCallback       mOnTouchEventCallback;

    public TouchCallbackWebView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public TouchCallbackWebView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public TouchCallbackWebView(Context context){
        super(context);
    }

    public interface OnTouchEventCallback {
        void onTouchStateChanged(int action);
    }

    public void setOnTouchEventCallback(final OnTouchEventCallback onTouchEventCallback){
        mOnTouchEventCallback = onTouchEventCallback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){

        if (mOnTouchEventCallback != null)
        {
            // getAction() is passed as is, so for multi-pointer events the value also carries
            // pointer index bits.
            mOnTouchEventCallback.onTouchStateChanged(event.getAction());
        }

        // The callback cannot consume the event; scrolling and link taps work as usual.
        return super.onTouchEvent(event);
    }
}

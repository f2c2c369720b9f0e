/*
 * Shows a short-lived overlay inside a caller-supplied ViewGroup, made of a background drawable
 * and a message, and removes it after a duration taken from an integer resource. All the public
 * show methods go through showErrorDialogImpl with a different background and message. A static
 * flag allows only one overlay at a time. The static AsyncTask that sleeps for the duration is
 * kept so that cancel() can end it early. Optional handler callbacks run when the overlay is added
 * and when it is removed.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.ralsato.j2g.okinawa2go.R;

public class ErrorDialogUtil {

	/**
	 * This flag is shared by every caller. It is set before the task starts and cleared in
	 * onPostExecute or onCancelled.
	 */
	static boolean isDisplayingErrorDialog;
	/**
	 * Holds the most recently started task, which cancel() stops.
	 */
	static AsyncTask<Void, Void, Void> dialogAutoCloser;

	public static void showError(
			final Context context,
			String message,
			final ViewGroup errorDialogParent,
			ErrorDialogHandler errorDialogHandler)
	{
		showErrorDialogImpl(context, R.drawable.error1, message, errorDialogParent, errorDialogHandler);
	}

	public static void showInternetConnectionError(
			final Context context,
			final ViewGroup errorDialogParent,
			ErrorDialogHandler errorDialogHandler)
	{
		showErrorDialogImpl(context, R.drawable.error2, context.getString(R.string.str24_1), errorDialogParent, errorDialogHandler);
	}

	public static void showFileNotFoundError(
			final Context context,
			final ViewGroup errorDialogParent,
			ErrorDialogHandler errorDialogHandler)
	{
		showErrorDialogImpl(context, R.drawable.error3, context.getString(R.string.str24_2), errorDialogParent, errorDialogHandler);
	}

    public static void showTapToNext(
            final Context context,
            final ViewGroup errorDialogParent)
    {
        // No handler is passed, so neither callback fires for this overlay.
        showErrorDialogImpl(context, R.drawable.touch, context.getString(R.string.tap_to_next), errorDialogParent, null);
    }

    public static void showSwipeToNextScreen(
            final Context context,
            final ViewGroup errorDialogParent)
    {
        showErrorDialogImpl(context, R.drawable.swipe, context.getString(R.string.swipe_to_next), errorDialogParent, null);
    }

	/**
	 * cancel(true) interrupts the sleeping thread, and AsyncTask then runs onCancelled instead of
	 * onPostExecute. Before the first show call the field is null and nothing happens.
	 */
	public static void cancel() {
		if(dialogAutoCloser != null) {
			dialogAutoCloser.cancel(true);
		}
	}

    protected static void showErrorDialogImpl(
			final Context context,
			final int errorDialogBackgroundResId,
			String message,
			final ViewGroup errorDialogParent,
			final ErrorDialogHandler errorDialogHandler)
    {
    	// A request made while an overlay is visible is dropped, not queued.
    	if(isDisplayingErrorDialog) return;
    	isDisplayingErrorDialog = true;

    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// The view is inflated without a root, so it has no layout params until addView gives it
    	// some. That is why the width and height are set only after addView in onPreExecute.
    	final View viewErrorDialog = inflater.inflate(R.layout.view_error_dialog, null);

    	// バックグラウンド画像設定
    	viewErrorDialog.setBackgroundResource(errorDialogBackgroundResId);

    	// メッセージ設定
    	TextView textViewDialogMessage = (TextView)viewErrorDialog.findViewById(R.id.textViewDialogMessage);
    	textViewDialogMessage.setText(message);

    	dialogAutoCloser = new AsyncTask<Void, Void, Void>() {
    		@Override
    		protected void onPreExecute() {
    			super.onPreExecute();
    			errorDialogParent.addView(viewErrorDialog);
    			viewErrorDialog.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
    			viewErrorDialog.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    			if(errorDialogHandler != null) {
    				errorDialogHandler.onErrorDialogShown(viewErrorDialog);
    			}
    		}

    		@Override
    		protected Void doInBackground(Void... params) {
                try {
                    // The resource value is a sleep in milliseconds. An interrupt ends the sleep
                    // early, and the method still returns normally.
                    Thread.sleep(context.getResources().getInteger(R.integer.error_dialog_duration));
                } catch (InterruptedException e) {
                }
                return null;
    		}

    		@Override
    		protected void onPostExecute(Void result) {
    			super.onPostExecute(result);
    			errorDialogParent.removeView(viewErrorDialog);
    			if(errorDialogHandler != null) {
    				errorDialogHandler.onErrorDialogHidden(viewErrorDialog);
    			}
     			isDisplayingErrorDialog = false;
    		}
    		
    		@Override
    		protected void onCancelled() {
    			// A cancelled overlay is removed and the flag is cleared, but onErrorDialogHidden
    			// is not called.
    			errorDialogParent.removeView(viewErrorDialog);
    			isDisplayingErrorDialog = false;
    		}
    	};
    	// The thread pool executor is used so the sleep does not wait behind other AsyncTasks on
    	// the default serial executor.
    	dialogAutoCloser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    /**
     * Callers subclass this to react to the overlay. Both callbacks run on the UI thread from the
     * task's pre- and post-execute steps and receive the inflated view.
     */
    public static abstract class ErrorDialogHandler {
    	public abstract void onErrorDialogShown(View errorDialogView);
    	public abstract void onErrorDialogHidden(View errorDialogView);
    }
}

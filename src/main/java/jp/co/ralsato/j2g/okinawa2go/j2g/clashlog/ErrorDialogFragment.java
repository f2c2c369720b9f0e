/*
 * Shows a saved stack trace in an alert that only its two buttons can close, and reports to a
 * listener whether the trace reached a mail app. The trace travels in the fragment arguments, so
 * it is still there when the framework rebuilds the fragment. The listener lives only in a field,
 * so a rebuilt fragment gets it back in onAttach, from the host. OK runs sendMail and reports its
 * result, while the other button reports false.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.clashlog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * 前回強制終了したときのエラー情報（スタックトレース）を表示し、送信するかを確認するダイアログ。
 * OK opens a mail to the crash-report address with the trace as its body. Either button ends with
 * ErrorDialogFragmentCallback on the listener, telling whether the report was handed to a mailer.
 */
public class ErrorDialogFragment extends DialogFragment {

    public interface ErrorDialogFragmentListener {
        void ErrorDialogFragmentCallback(boolean isSended);
    }

    private static final String ARG_STACK_TRACE = "exStackTrace";

    private ErrorDialogFragmentListener mListener;

    public ErrorDialogFragment() {
    }

    /**
     * Hands the trace over through setArguments because a rebuilt fragment is made with the
     * no-argument constructor and only its arguments are restored.
     */
    public ErrorDialogFragment(ErrorDialogFragmentListener listener, String exStackTrace) {
        mListener = listener;
        Bundle args = new Bundle();
        args.putString(ARG_STACK_TRACE, exStackTrace);
        setArguments(args);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // After re-creation the listener is the host activity again.
        if (mListener == null && context instanceof ErrorDialogFragmentListener) {
            mListener = (ErrorDialogFragmentListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final String exStackTrace = getArguments() != null ? getArguments().getString(ARG_STACK_TRACE) : "";
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(CustomUncaughtExceptionHandler.CONFIRMATION_MESSAGE);
        builder.setMessage(exStackTrace);
        builder.setPositiveButton(CustomUncaughtExceptionHandler.POSITIVE_BUTTON_CAPTION, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // sendMail gives false when no app handles the mailto intent, so the listener then
                // gets the same answer as with the negative button.
                notifyResult(sendMail(exStackTrace));
            }
        });
        builder.setNegativeButton(CustomUncaughtExceptionHandler.NEGATIVE_BUTTON_CAPTION, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyResult(false);
            }
        });
        // Only the two buttons close it, so the callback always runs.
        setCancelable(false);
        return builder.create();
    }

    private boolean sendMail(String exStackTrace) {
        // ACTION_SENDTO with a mailto URI is offered only to apps that handle mail, with the
        // address, subject and trace already filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + CustomUncaughtExceptionHandler.MAIL_ADDLESS));
        intent.putExtra(Intent.EXTRA_SUBJECT, CustomUncaughtExceptionHandler.MAIL_SUBJECT);
        intent.putExtra(Intent.EXTRA_TEXT, exStackTrace);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        // Reached only after startActivity returned, which means a mail app was opened, not that
        // the mail was sent.
        Toast.makeText(requireContext(), CustomUncaughtExceptionHandler.THANKS_MESSAGE, Toast.LENGTH_SHORT).show();
        return true;
    }

    private void notifyResult(boolean isSended) {
        // If neither the constructor nor onAttach set a listener, the result is dropped.
        if (mListener != null) {
            mListener.ErrorDialogFragmentCallback(isSended);
        }
    }
}

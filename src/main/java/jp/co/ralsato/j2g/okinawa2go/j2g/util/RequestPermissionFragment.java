/*
 * Fragment that runs Android runtime permission requests for its host activity and forwards events
 * when that activity implements RequestPermissionListener. requestPermissions stores the request
 * code in a static field and drops permissions already granted. It then either asks the system
 * directly or first shows RationaleDialogFragment as a child when any denied permission needs an
 * explanation. The dialog's negative button or cancellation calls onSkipRequestPermissions.
 * onRequestPermissionsResult checks the stored code and reports each permission plus an
 * all-granted or all-denied summary. Both paths end in onRequestPermissionsFinally, which clears
 * the pending permission list.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment;

@SuppressWarnings("ALL")
public class RequestPermissionFragment extends BaseFragment {

    private static final String LOGTAG = "RequestPermissionF: ";

    /**
     * 真の権限付与要求を行うRequestCodeです
     */
    protected static int REQUEST_CODE_ASK_FOR_PERMISSION;

    /**
     * 要求中の権限
     */
    private String[] mRequestPermissions;

    /** 非許可理由提示ダイアログをキャンセル可能にする */
    private boolean mRationaleCancelable;

    /** 非許可理由提示ダイアログの情報 */
    static public class RationaleDialogFragment extends DialogFragment {

        private static final String TAG = "RationaleDialogFragment";

        /** 非許可理由提示ダイアログ:タイトル */
        public static final String ARGUMENT_KEY_TITLE = "argument_key_title";
        /** 非許可理由提示ダイアログ:本文*/
        public static final String ARGUMENT_KEY_MESSAGE = "argument_key_message";
        /** 非許可理由提示ダイアログ:positive表示文字列 */
        public static final String ARGUMENT_KEY_POSITIVE = "argument_key_positive";
        /** 非許可理由提示ダイアログ:negative表示文字列 */
        public static final String ARGUMENT_KEY_NEGATIVE = "argument_key_negative";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // getParentFragment is non-null only because showRationaleFragment shows this dialog
            // through the parent's child fragment manager; otherwise the default cancelable
            // setting stays.
            super.onCreate(savedInstanceState);

            // 親のキャンセル可能要求に合わせるようにする
            final RequestPermissionFragment parent =
                    (RequestPermissionFragment) getParentFragment();
            if (parent != null) {
                setCancelable(parent.isRationaleCancelable());
            }
        }

        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Bundle.getString returns the given default both when the key is missing and when it
            // maps to null, so a null message from a missing listener still shows the fallback
            // text; the title's fallback is null.
            return new AlertDialog.Builder(getContext())
                    .setTitle(getArguments().getString(ARGUMENT_KEY_TITLE, null))
                    .setMessage(getArguments().getString(ARGUMENT_KEY_MESSAGE, "デフォルト\nメッセージ"))
                    .setPositiveButton(
                            getArguments().getString(ARGUMENT_KEY_POSITIVE, "デフォルト\nOK"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    onClickPositive();
                                }
                            }
                    )
                    .setNegativeButton(
                            getArguments().getString(ARGUMENT_KEY_NEGATIVE, "デフォルト\nCANCEL"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // 親のonSkipRequestPermissionsを呼び出す
                                    onClickNegative();
                                }
                            }
                    )
                    .create();
        }

        /**
         * Only notifies the host listener; nothing here asks the system for the permissions, and
         * the pending list in the parent stays set until the listener acts.
         */
        protected void onClickPositive() {
            RequestPermissionFragment parent = (RequestPermissionFragment)getParentFragment();
            RequestPermissionListener listener = parent.getListener();
            if (listener != null) {
                listener.onClickPositive();
            }
        }

        /**
         * Ends the flow exactly as cancelling the dialog does, passing the parent's pending list
         * to onSkipRequestPermissions.
         */
        protected void onClickNegative() {
            //negative => PermissionSkip [parent.onSkipRequestPermissions]
            RequestPermissionFragment parent = (RequestPermissionFragment)getParentFragment();
            if (parent != null) {
                parent.onSkipRequestPermissions(parent.getRequestPermissions());
            }
        }

        /**
         * Called on back press or outside touch, which happens only when the dialog is cancelable,
         * following the parent's isRationaleCancelable.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            RequestPermissionFragment parent = (RequestPermissionFragment)getParentFragment();
            if (parent != null) {
                parent.onSkipRequestPermissions(parent.getRequestPermissions());
            }
        }
    }

    /** RequestPermissionFragmentの機能を追加するクラス */
    public interface RequestPermissionListener {
        /** 非許可理由提示ダイアログのタイトルを指定して下さい */
        String createRationaleTitle();
        /** 非許可理由提示ダイアログの本文を指定して下さい */
        String createRationaleMessage(final int requestCode);

        /**
         * 真の権限付与要求を契機に権限が許可された場合に、許可された権限ごとに呼び出されます
         */
        void onAllowPermission();

        /**
         * 真の権限付与要求を契機に権限が許可されなかった場合に、否認された権限ごとに呼び出されます
         */
        void onDenyPermission();

        /**
         * 要求した権限が全て許可された場合に呼び出されます。
         * @param requestCode 権限要求のID;REQUEST_CODE_ASK_FOR_PERMISSION
         */
        void onAllowPermissions(final int requestCode);

        /**
         * 要求した権限が全て許可されなかった場合に呼び出されます。
         * @param requestCode 権限要求のID;REQUEST_CODE_ASK_FOR_PERMISSION
         */
        void onPermissionRequestIsRejected(final int requestCode);

        /**
         * 非許可理由提示ダイアログのpositiveを選択した場合に呼び出されます
         */
        void onClickPositive();

        /**
         * 非許可理由提示ダイアログのnegativeを選択した場合に呼び出されます
         */
        void onClickNegative();
    }

    /**
     * Keys under which onSaveInstanceState stores the pending list and the static request code.
     */
    private static final String SAVED_KEY_REQUEST_PERMISSIONS = "saved_key_request_permissions";
    private static final String SAVED_KEY_REQUEST_CODE = "saved_key_request_code";
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keeps the pending permissions and request code across recreation. The permissions are
        // read back in onViewStateRestored, the code in onCreate (this fragment has no view, and
        // onViewStateRestored runs only for one that has).
        outState.putStringArray(SAVED_KEY_REQUEST_PERMISSIONS, mRequestPermissions);
        // The request code is static, so it is saved here to survive process death, when static
        // state is lost.
        outState.putInt(SAVED_KEY_REQUEST_CODE, REQUEST_CODE_ASK_FOR_PERMISSION);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // If the key is missing, the current static value is kept.
            REQUEST_CODE_ASK_FOR_PERMISSION = savedInstanceState.getInt(
                    SAVED_KEY_REQUEST_CODE, REQUEST_CODE_ASK_FOR_PERMISSION);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Replaces the pending list with the saved array, which may be null if no request was
            // pending.
            setRequestPermissions(
                    savedInstanceState.getStringArray(SAVED_KEY_REQUEST_PERMISSIONS)
            );
        }
    }

    /**
     * サービス当たりに必要な権限だけ宣言/許可されているかを確認
     * @param checkPermissions 許可が必要な権限
     * @return 全ての権限が許可されている場合はtrue; 一つでも不許可はfalse;
     */
    public boolean isAllowedAllPermissions(final String... checkPermissions) {

        // getDenyPermissions reports "nothing denied" as null rather than an empty array, so the
        // null test is the all-granted case.
        final String[] denyPermissions =
                getDenyPermissions(checkPermissions);

        // Checking also has a side effect: when all are granted, the service states are refreshed
        // through ServiceUtil.
        if (denyPermissions == null) {
            // 全ての権限が有効

            // サービスの状態を確認する
            ServiceUtil.checkAllService(getActivity());

            return true;
        }
        return false;
    }

    /**
     * 指定された権限を要求する
     *
     * @param aRequestCode requestCode
     * @param checkPermissions 許可が必要な権限
     */
    public void requestPermissions(final int aRequestCode, final String... checkPermissions) {
        // Stored in a static field shared by every instance, so the last call from any instance
        // decides which result code onRequestPermissionsResult accepts.
        REQUEST_CODE_ASK_FOR_PERMISSION = aRequestCode;
        // 許可されていない権限のうち、rationaleが必要な権限を取得
        final String[] denyPermissions = getDenyPermissions(checkPermissions);
        // Only already-denied permissions are checked for rationale.
        final String[] shouldShowRationalePermissions =
                getShouldShowRationalePermissions(denyPermissions);

        // Example: asking for A, B, C with C granted and only B needing rationale gives denied {A,
        // B} and rationale {B}. The dialog is shown and the pending list becomes {B} alone, so A
        // is not asked in this pass.
        if (shouldShowRationalePermissions == null) {
            setRequestPermissions(denyPermissions);
            // Calls the Fragment.requestPermissions(String[], int) overload, not this method, so
            // the system result returns to this fragment's onRequestPermissionsResult.
            requestPermissions(getRequestPermissions(), REQUEST_CODE_ASK_FOR_PERMISSION);
        } else {
            // 説明が必要な権限があれば説明ダイアログを表示する
            setRequestPermissions(shouldShowRationalePermissions);
            showRationaleFragment();
        }
    }

    /**
     * 指定された権限の内、許可されていないもののみ返す
     * @param validatePermissions チェックする権限
     * @return 許可されていなかった権限
     */
    protected final String[] getDenyPermissions(
            final String... validatePermissions) {

        final List<String> permissions = new ArrayList<>();
        // Null entries are skipped instead of being passed to checkSelfPermission.
        for (String perm : validatePermissions) {
            if (perm != null) {
                if (ContextCompat.checkSelfPermission(getActivity(), perm)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(perm);
                }
            }
        }

        // An empty result becomes null, which is what isAllowedAllPermissions and
        // requestPermissions test for.
        if (permissions.size() == 0) {
            LogEx.d(LOGTAG + "すべてのパーミッションが許可されている");
            // 全ての権限が有効
            return null;
        }

        return toStringArray(permissions);
    }

    /**
     * 指定された権限の内、rationale説明が必要なもののみ返す
     * @param validatePermissions チェックする権限
     * @return rationaleが必要な権限; すべてがrationale不要の場合はnull
     */
    protected final String[] getShouldShowRationalePermissions(
            final String... validatePermissions) {

        final List<String> permissions = new ArrayList<>();
        for (String perm : validatePermissions) {
            if (perm != null) {
                if (shouldShowRequestPermissionRationale(perm)) {
                    permissions.add(perm);
                }
            }
        }

        // Same null-for-empty rule as getDenyPermissions; requestPermissions treats null as "ask
        // the system directly".
        if (permissions.size() == 0) {
            LogEx.d(LOGTAG + "説明が必要なパーミッションはない");

            return null;
        }

        return toStringArray(permissions);
    }

    /**
     * 非許可提示が必要なので、提示に必要な情報を整理してからrationaleを提示する
     */
    private void showRationaleFragment() {
        // parameterを格納
        final RationaleDialogFragment rationaleFragment = new RationaleDialogFragment();

        // A fresh fragment normally has no arguments yet, so a new Bundle is created.
        Bundle argument = rationaleFragment.getArguments();
        if (argument == null) {
            argument = new Bundle();
        }
        argument.putString(RationaleDialogFragment.ARGUMENT_KEY_TITLE, createRationaleTitle());
        argument.putString(RationaleDialogFragment.ARGUMENT_KEY_MESSAGE, createRationaleMessage());
        argument.putString(RationaleDialogFragment.ARGUMENT_KEY_POSITIVE, createRationalePositive());
        argument.putString(RationaleDialogFragment.ARGUMENT_KEY_NEGATIVE, createRationaleNegative());
        rationaleFragment.setArguments(argument);

        // Showing through the child fragment manager makes this fragment the dialog's parent,
        // which the dialog's callbacks rely on.
        rationaleFragment.show(
                getChildFragmentManager(),
                "RationaleDialogFragment"
        );
        LogEx.d(LOGTAG + "Bundleの中身" + argument.toString());
    }

    /*
     * Rationale 同意を求める提示に関して
     */

    /**
     * 非許可提示ダイアログのタイトル
     * 派生クラスで変更可能
     *
     * @return ダイアログのタイトル
     */
    protected String createRationaleTitle() {
        // Returns null without a listener, which the dialog shows as no title.
        RequestPermissionListener listener = getListener();
        if (listener != null) {
            return listener.createRationaleTitle();
        }
        return null;
    }

    /**
     * 非許可提示ダイアログの本文
     * 派生クラスで変更可能
     *
     * @return ダイアログの表示内容
     */
    protected String createRationaleMessage() {
        RequestPermissionListener listener = getListener();
        if (listener != null) {
            // Passes the stored request code so the listener can word the message for each
            // request.
            return listener.createRationaleMessage(REQUEST_CODE_ASK_FOR_PERMISSION);
        }
        return null;
    }

    /**
     * 非許可提示ダイアログのPositiveボタンの名称
     * 派生クラスで変更可能
     *
     * @return Positiveボタンの名称
     */
    protected String createRationalePositive() {
        return getResources().getString(R.string.permission_dialog_positive);
    }

    /**
     * 非許可提示ダイアログのNegativeボタンの名称
     * 派生クラスで変更可能
     *
     * @return Negativeボタンの名称
     */
    protected String createRationaleNegative() {
        return getResources().getString(R.string.permission_dialog_negative);
    }

    /**
     * Rationale非許可提示ダイアログの確定後の処理 (説明後の次の権限提示)
     *
     * @param requestPermissions 真の権限許可て要求を行う権限
     */
    protected void onNextRequestPermissions(final String[] requestPermissions) {
        // Uses the stored request code, so the result is accepted by onRequestPermissionsResult.
        requestPermissions(requestPermissions, REQUEST_CODE_ASK_FOR_PERMISSION);
    }

    /**
     * Rationale非許可提示ダイアログの確定後の処理 (説明後の中断)
     * @param requestPermissions 真の権限許可て要求を行う権限
     */
    protected void onSkipRequestPermissions(final String[] requestPermissions) {
        // Skipping reports only the listener's onClickNegative; onPermissionRequestIsRejected is
        // not called on this path.
        RequestPermissionListener listener =  getListener();
        if (listener != null) {
            listener.onClickNegative();
        }
        // 終了前に共通の処理を行う
        onRequestPermissionsFinally();
    }

    /*
     * 実際の権限要求に関して
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {

        // Results for other codes are ignored and the pending list is left as is.
        if (requestCode != REQUEST_CODE_ASK_FOR_PERMISSION) {
            // 対象外の要求コードは無視する
            return;
        }

        // permissionsとgrantResultsの配列順序は対応しているので
        // 権限ごとの許可を行う
        int denyCount = 0;
        // Arrays are parallel by index. Empty arrays mean the request was interrupted, and it is
        // reported as rejected.
        for (int i = 0; i < permissions.length; i++) {
            final String perm = permissions[i];
            // Each permission is reported by itself before the summary, and each denial counts
            // toward denyCount.
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // 許可
                onAllowPermission(perm);
            } else {
                // 否認
                onDenyPermission(perm);
                denyCount++;
            }
        }

        // Example: two permissions with one denied gives denyCount 1, so neither summary fires and
        // only the per-permission callbacks ran; with both denied, denyCount equals 2 and the
        // rejection summary fires.
        if (permissions.length > 0 && denyCount == 0) {
            onAllowPermissions(requestCode);
        } else if (denyCount == permissions.length) {
            onPermissionRequestIsRejected(requestCode);
        }

        // 終了前に共通の処理を行う
        onRequestPermissionsFinally();
    }

    /**
     * 要求している権限を格納するフィールドを破棄
     */
    protected void onRequestPermissionsFinally() {
        // Run after every result or skip, so no stale list is carried into the next request or
        // saved state.
        setRequestPermissions(null);
    }

    /** 要求する権限を設定 */
    private void setRequestPermissions(final String[] requestPermissions) {
        mRequestPermissions = requestPermissions;
    }

    /** 要求している権限を取得 */
    private String[] getRequestPermissions() {
        return mRequestPermissions;
    }

    /** Rationale提示ダイアログがキャンセル可能かを返す */
    protected final boolean isRationaleCancelable() {
        return mRationaleCancelable;
    }

    /** Rationale提示ダイアログをキャンセル可能に変更する */
    protected final void setRationaleCancelable(boolean cancelable) {
        mRationaleCancelable = cancelable;
    }

    /**
     * The listener is only ever the host activity; when the fragment is detached, getActivity is
     * null and every callback is dropped.
     */
    public RequestPermissionListener getListener() {
        FragmentActivity parent = getActivity();
        if (parent instanceof RequestPermissionListener) {
            return (RequestPermissionListener) parent;
        }
        return null;
    }

    /**
     * 権限を許可された際に呼び出される
     * @param permission 許可した権限
     */
    public void onAllowPermission(final String permission) {
        // サービスの状態を確認する
        ServiceUtil.checkAllService(getActivity());

        // ServiceUtil runs once per granted permission, and the permission name is not passed to
        // the listener.
        RequestPermissionListener listener = getListener();
        if (listener != null) {
            listener.onAllowPermission();
        }
    }

    /**
     * 権限を否認された際に呼び出される
     * @param permission 否認した権限
     */
    public void onDenyPermission(final String permission) {
        // The denied permission's name is not passed on; the listener only learns that one was
        // denied.
        RequestPermissionListener listener = getListener();
        if (listener != null) {
            listener.onDenyPermission();
        }
    }

    /**
     * 全ての権限が許可された際に呼び出される
     * @param requestCode 要求ID
     */
    public void onAllowPermissions(final int requestCode) {
        RequestPermissionListener listener = getListener();
        if (listener != null) {
            listener.onAllowPermissions(requestCode);
        }
    }

    /**
     * 権限要求が全て拒否された場合に呼び出される
     * @param requestCode 要求ID;requestPermissionsで指定したID
     */
    public void onPermissionRequestIsRejected(final int requestCode) {
        RequestPermissionListener listener = getListener();
        if (listener != null) {
            listener.onPermissionRequestIsRejected(requestCode);
        }
    }

    /** Javaの配列に変換 */
    private String[] toStringArray(final List<String> permissions) {
        // Passing a correctly sized array lets toArray fill it in place.
        return permissions.toArray(new String[permissions.size()]);
    }

}

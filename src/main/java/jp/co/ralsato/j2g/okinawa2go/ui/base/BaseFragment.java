/*
 * Base fragment that scales its view once layout is done, blocks repeated activity launches and
 * forwards activity results to a hook. When the view is created it is handed to ViewScaleUtil.
 * Unless a subclass returns false from shouldAdjustViewScale, a one-shot global-layout listener is
 * then registered. That listener aligns the view tree and marks it as scaled. Both launch methods
 * check and set flags stored on the host activity, so every host must be a BaseActivity. Results
 * come back through onActivityResult and are passed on to onActivityResultInjection.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewScaleUtil;

/**
 *
 * フラグメントクラス
 *
 */
public class BaseFragment extends Fragment {
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 子ビューをスケール対象外に設定
		ViewScaleUtil.getInstance(getActivity()).setViewChildScalableFalse(view);

		// スケール調整が必要な場合はレイアウト完了時に調整する
		if(shouldAdjustViewScale()) {
			// The adjustment waits for the first global layout pass, because view sizes are not
			// final inside onViewCreated.
			setLayoutListener(view);
		}
	}
	
	/**
     * レイアウト完了時に一度だけスケール調整を行うリスナーをセットする。
     * 
     * @param view
     */
	void setLayoutListener(final View view) {
		
		// The listener is kept in a field so that it can unregister itself, which makes the
		// align-then-mark sequence run only once per registration.
		mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				adjustViewScale(view);
				// The tree is marked as already scaled only after alignment, so a later call with
				// isForced false starts from that marked state.
				finishAdjustViewScale(view);
				view.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
			}
		};
		
		view.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
	}
	
	/**
	 * Holds only the most recently registered listener.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

	/**
	 * オーバーライドしtrueになった場合はViewScaling処理が行われる。
	 * @return デフォルト：true
	 */
	public boolean shouldAdjustViewScale() {
		return true;
	}
    public void adjustViewScale(View view){
    	adjustViewScale(view, false);
    }
    /**
     * Views that are not a ViewGroup are skipped. With isForced true, the already-scaled flag on
     * the tree is reset to false before alignViewRecursive runs.
     */
    public void adjustViewScale(View view, boolean isForced){
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            
            if (isForced) {
            	ViewScaleUtil.getInstance(getActivity()).setAlreadyViewScaledRecursive(view, false);
			}
            ViewScaleUtil.getInstance(getActivity()).alignViewRecursive(vg);
        }
    }
    
    private void finishAdjustViewScale(View view){
    	ViewScaleUtil.getInstance(getActivity()).setAlreadyViewScaledRecursive(view, true);
    }
   
    /**
     * 画面表示内容更新用メソッド
     */
    public void refreshContent(){
    	//	各フラグメントにてオーバライド
    }
    
    
    public SharedPreferences getPrefs(){
    	// Returns null while the fragment is detached, so callers must check for null before
    	// reading preferences.
    	if(getActivity()==null){ return null; }	//	Activityが取得できない場合はnullを返す。
        return PreferenceManager.getDefaultSharedPreferences(getActivity());
    }
    
    /**
     * Activityの取得メソッド 
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
    
	// ------------------------------------------------------
	// startActivityを上書きし二重Start抑制
	// ------------------------------------------------------
	@Override
	public void startActivity(Intent intent) {
	    // The flag lives on the host activity and is shared by every fragment in it. This class
	    // only sets it, so a second launch attempt returns silently without logging or starting
	    // anything.
	    if (getBaseActivity().isStartActivityAlreadyCalled) {
	        return; // すでに呼び出されている場合は何もせずreturn
	    }
	    
	    getBaseActivity().isStartActivityAlreadyCalled = true;	// フラグON
	    getBaseActivity().saveThisLogInfoForward(); // 画面遷移ログ出力処理
	    super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
	    // This is a flag separate from the startActivity one, so one plain launch and one
	    // for-result launch can both pass.
	    if (getBaseActivity().isStartActivityForResultAlreadyCalled) {
	        return; // すでに呼び出されている場合は何もせずreturn
	    }
	    
	    getBaseActivity().isStartActivityForResultAlreadyCalled = true;
	    getBaseActivity().saveThisLogInfoForward(); // 画面遷移ログ出力処理
	    super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * onActivityResult にて呼び出される
	 * @param requestCode 
	 * 			このActivityからstartActivityにて起動した時のID
	 * @param resultCode
	 * 			{@link android.app.Activity#setResult} で設定された値
	 * 				デフォルト値は {@link android.app.Activity#RESULT_CANCELED}
	 * @param data
	 * 			子のActivityから返却されたデータ（存在しない場合はnull）
	 */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The hook runs after the framework handling. By default it does nothing, so subclasses
        // override it to act on request codes such as 701.
        onActivityResultInjection(requestCode, resultCode, data);
    }
	/**
	 * onActivityResult内から呼び出される
	 * 通常は本メソッドの上書きは不要
	 * @param requestCode 
	 * 			このActivityからstartActivityにて起動した時のID
	 * @param resultCode
	 * 			{@link android.app.Activity#setResult} で設定された値
	 * 				デフォルト値は {@link android.app.Activity#RESULT_CANCELED}
	 * @param data
	 * 			子のActivityから返却されたデータ（存在しない場合はnull）
	 */
    protected void onActivityResultInjection(int requestCode, int resultCode, Intent data) {}
    
	/**
	 * 位置情報利用設定ON促し
	 * @param context
	 */
	public void showAlertDialogLocationDisable(Context context){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setMessage(R.string.alertdialog_enable_location_message);
		alertDialog.setNegativeButton(R.string.alertdialog_enable_location_button_later,
						new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		// The positive button opens the system location settings with request code 701. It goes
		// through the guarded startActivityForResult, so the launch is dropped if a for-result
		// launch has already set the flag.
		alertDialog.setPositiveButton(R.string.str0_2,
				new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
					startActivityForResult(intent, 701);
				}
		});
		// Back and outside touches cannot dismiss the dialog, so the user must pick a button; the
		// negative button only closes it.
		alertDialog.setCancelable(false);
		
		alertDialog.create().show();
	}
}

/*
 * Serves as the common parent of the app's screens. On creation it installs every repository into
 * RepositoryLocator, applies the in-app locale from preferences, builds the subclass view through
 * setupView, listens for screen on, off and unlock broadcasts, and scales the content view once
 * after its first layout. Its lifecycle callbacks send screen-open, foreground, background and
 * back-button events to AppLogger, using subclass overrides such as getScreenID and getFunctionID
 * for the identifiers. The static prevActivityClassName is written in onPause and read in
 * onRestart and onStop, and each instance uses it to decide whether it is the screen leaving for
 * or returning from background. Before each navigation the current screen's identifiers are stored
 * through setPrevInfo so the next logged event can name its origin, and two per-instance flags
 * drop repeated startActivity calls until a lifecycle callback clears them.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.base;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ActivityTaskStackUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.Connectivity;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InAppLocaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.IngressManager;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.MediaPlayerSingleton;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.TextViewUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewScaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.model.repository.BannerRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.model.repository.DisasterPreventionRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.model.repository.EventRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.model.repository.FavoriteRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.model.repository.FreeWiFiSpotRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.model.repository.LocalizationRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.model.repository.ModelCourseRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.model.repository.NoticeRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.model.repository.OptTypeCheckRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator;
import jp.co.ralsato.j2g.okinawa2go.model.repository.SpotRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.model.repository.TabRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.model.repository.TopicRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.model.repository.UserSettingRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.model.repository.WeatherRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.ui.camera.ARActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.camera.MascotActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;

/**
 * Baseアクティビティ
 */
public class BaseActivity extends FragmentActivity {
    /**
     * Counts live instances across all subclasses: incremented at the end of onCreate and
     * decremented in onDestroy; within this class it is only read by the debug log in onDestroy.
     */
    protected static int baseActivityInstansNum = 0;
    /**
     * Fully qualified class name of the last BaseActivity to pass onPause, shared by all
     * instances; onRestart and onStop compare it with their own class name to tell a return from
     * or a move to background apart from an in-app transition.
     */
    protected static String prevActivityClassName;
	protected boolean isSuppressScreenDisplayLog = false;	//画面表示ログを抑制するフラグ.サブクラスはtrueにすることで画面表示ログを抑制できる.
	protected boolean isSuppressBackButtonPressedLog = false;	//戻るランログを抑制するフラグ.サブクラスはtrueにすることで戻るランログを抑制できる.
	protected boolean isSuppressGotoBackgroundLog = false;	//バックグラウンドログを抑制するフラグ.サブクラスはtrueにすることでバックグラウンドログを抑制できる.
	protected boolean isSuppressGotoForegroundLog = false;	//フォアグラウンドログを抑制するフラグ.サブクラスはtrueにすることでフォアグラウンドログを抑制できる.
	/**
	 * Set by markGotoBackgroundLogForExternalIntent and cleared in onResume; while true, onStop
	 * writes the background log regardless of the foreground check and of
	 * isSuppressGotoBackgroundLog.
	 */
	protected boolean isForceGotoBackgroundLog = false;	//バックグランドログを記録するフラグ
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;	//画面をアライメントを調整するときに使う
	/**
	 * Registered in onCreate and unregistered in onDestroy, one receiver per instance, so each
	 * screen updates only its own isSuppressGotoForegroundLog.
	 */
	ScreenStateReceiver screenStateReceiver;
	/**
	 * Set in onRestart when a foreground return is detected, then read and cleared by the onStart
	 * that follows, so only that one start skips the screen-open log.
	 */
	boolean isAfterEnteringForeground = false; // もしフォアグラウンドから戻ってきた場合は画面の開くログを出力しないことにする。

	/**
	 * Locale last applied or seen; onStart compares the preference locale with it to decide
	 * whether setupView must rebuild the screen.
	 */
	protected Locale prevLocale;
	
	/**
	 * Guards against repeated startActivity and startActivityForResult calls, for example a double
	 * tap firing twice before the new screen appears; both are set on launch and cleared in
	 * onStart, onRestart, onResume and onActivityResult.
	 */
	boolean isStartActivityAlreadyCalled = false;
    boolean isStartActivityForResultAlreadyCalled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Repositories are created and handed to RepositoryLocator on every screen creation,
		// before setupView runs, so subclass views can use them while being built.
		RepositoryLocator.Companion.getInstance().setup(
				new UserSettingRepositoryImpl(this), new SpotRepositoryImpl(this), new EventRepositoryImpl(this),
				new DisasterPreventionRepositoryImpl(this), new BannerRepositoryImpl(this), new TabRepositoryImpl(this),
				new ModelCourseRepositoryImpl(this), new FavoriteRepositoryImpl(this),
				new WeatherRepositoryImpl(this), new NoticeRepositoryImpl(this), new TopicRepositoryImpl(this),
				new FreeWiFiSpotRepositoryImpl(this), new LocalizationRepositoryImpl(this), new OptTypeCheckRepositoryImpl(this));
		// The in-app locale comes from preferences and is pushed into the configuration before
		// setupView, so resources loaded while building the view use it.
		prevLocale = InAppLocaleUtil.getLocaleFromPreference(this);
		InAppLocaleUtil.setAppLocaleToAppConfig(this, prevLocale);
		setupView();
		// USER_PRESENT, SCREEN_ON and SCREEN_OFF all go to ScreenStateReceiver, which keeps
		// isSuppressGotoForegroundLog in step with whether the device is locked.
		IntentFilter localFilter = new IntentFilter();
		localFilter.addAction(Intent.ACTION_USER_PRESENT);
		localFilter.addAction(Intent.ACTION_SCREEN_ON);
		localFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenStateReceiver = new ScreenStateReceiver(); 
		registerReceiver(screenStateReceiver, localFilter);
		
		baseActivityInstansNum++;
		// The listener attaches to android.R.id.content after setupView, so the scaling pass sees
		// the subclass layout; subclasses returning false from shouldAdjustViewScale skip it.
		if (shouldAdjustViewScale()) {
			//画面のアライメントを調整
			View view = findViewById(android.R.id.content);
			setLayoutListener(view);
		}
	}
	
	/**
	 * ロック解除時の呼び出しを受けるBroadCastReceiver.
	 */
	class ScreenStateReceiver extends BroadcastReceiver {
		/**
		 * The suppression flag is true from SCREEN_OFF until either USER_PRESENT or a SCREEN_ON
		 * with no keyguard lock; onRestart reads it, so a screen turned back on behind the lock
		 * screen writes no foreground log.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The media player singleton is told the lock state here: locked on SCREEN_OFF and
			// unlocked on USER_PRESENT, while SCREEN_ON alone leaves it unchanged.
			MediaPlayerSingleton mediaPlayerSingleton = MediaPlayerSingleton.getInstance(getApplicationContext());
			LogEx.d("BaseActivity: ScreenStateReceiver: onReceive: action: " + action);

		    if (action.equals(Intent.ACTION_USER_PRESENT)) {
		    	mediaPlayerSingleton.setScreenLocked(false);
		    	isSuppressGotoForegroundLog = false;	//念のために入れておく (まずないと思うけど):
		    }
		    else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
		    	mediaPlayerSingleton.setScreenLocked(true);
		    	isSuppressGotoForegroundLog = true;
		    }
		    else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				//キーガードがかかっていない場合
				KeyguardManager keyguardManager	= (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			    // Check if keyguard is active
			    if ( keyguardManager.isKeyguardLocked() == false ) {
			    	// A screen turned on with no keyguard lock is treated like an unlock and
			    	// clears the suppression set by SCREEN_OFF.
			    	isSuppressGotoForegroundLog = false;
				}
			}
		}
	}
	
	/**
	 * Installs a one-shot layout listener: on the first global layout it scales the view tree,
	 * marks every view as scaled, and removes itself through the mGlobalLayoutListener field, so
	 * later layouts do not scale again.
	 */
	void setLayoutListener(final View view) {
		mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				adjustViewScale(view);
				finishAdjustViewScale(view);
				view.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
			}
		};
		view.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);		
	}

	/**
	 * 画面のアライメントを調整する
	 * @param view
	 */
	public void adjustViewScale(View view) {
		adjustViewScale(view, false);
	}
	
	/**
	 * 画面のアライメントを調整する
	 * @param view
	 * @param forceChange: trueの場合位置情報に関わらず、再度アライメント調整をかける。
	 */
	public void adjustViewScale(View view, boolean forceChange) {
		// Only ViewGroups are processed; a plain View passed in is left untouched. With
		// forceChange, the scaled marks set by finishAdjustViewScale are cleared first, so
		// alignViewRecursive handles the whole tree as unscaled again.
		if (view instanceof ViewGroup) {
			if (forceChange) {
				ViewScaleUtil.getInstance(this).setAlreadyViewScaledRecursive(view, false);
			}
			ViewScaleUtil.getInstance(this).alignViewRecursive((ViewGroup)view);
		}
	}
	
	/**
	 * ViewScale調整終了時に呼ばれる.
	 * @param view: 調整終了したView
	 */
	private void finishAdjustViewScale(View view) {
		ViewScaleUtil.getInstance(this).setAlreadyViewScaledRecursive(view, true);
	}
	
	/**
	 * 画面のアライメント調整を行うActivityかどうか。
	 * @return: アライメント調整を行う場合はTrue。
	 */
	public boolean shouldAdjustViewScale() {
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Clearing both guards lets this screen launch activities again once it is visible.
		isStartActivityAlreadyCalled = false;
		isStartActivityForResultAlreadyCalled = false;

		// Rebuilds the view when another screen changed the language preference while this one was
		// stopped. A change made while this screen was in front is absorbed by onPause instead:
		// with ja recorded, switching the preference to en and then leaving sets prevLocale to en
		// in onPause, so the next onStart sees no difference and does not call setupView.
		Locale currentLocale = InAppLocaleUtil.getLocaleFromPreference(this);
		if (!currentLocale.equals(prevLocale)) {
			if (!isFinishing()) {
				prevLocale = currentLocale;
				setupView();
			}
		}
		
		// A launch from a notification logs the start once with the notification active mode and
		// restores the origin saved by the last onPause, so the next logged action names the
		// screen the user was on before; the extra is removed so later onStart calls on the same
		// Intent do not repeat this.
		if (getIntent().getBooleanExtra("extraIsStartupViaNotification", false)) {
			//Notificationから起動された場合アプリアクティブモードを通知バーから起動に設定
	        HashMap<String, String> extraJSON = new HashMap<String, String>();
	        extraJSON.put(AppLogger.APP_ACTIVE_MODE, Integer.toString(6));
	        AppLogger.getInstance(this).log(0
	                , this.getScreenID(), 0, 3, 9
	                , 0, null, extraJSON);
			//通知バーからの起動の場合、アクション実行元の設定のためのprevInfoの対応 
	        //FunctionID,ScreenID,DataTypeはすべて通知用に保存されたものをセット
			Integer prevFunctionID = AppLogger.getInstance(this).getPrevFunctionIDForNotification();
			Integer prevScreenID = AppLogger.getInstance(this).getPrevScreenIDForNotification();
			Integer prevDataType = AppLogger.getInstance(this).getPrevDataTypeForNotification();
	        AppLogger.getInstance(this).setPrevInfo(prevFunctionID, prevScreenID, prevDataType, null);
	        getIntent().removeExtra("extraIsStartupViaNotification");
		}
		
		// The screen-open log uses the subclass identifiers and getLogOpenMap. It is skipped when
		// suppressed or when onRestart has just logged a foreground return, and
		// isAfterEnteringForeground is then reset so the next start logs normally.
		if (!isSuppressScreenDisplayLog) {
			if (!isAfterEnteringForeground) {	//もしフォアグラウンド復帰後直後の場合、画面開くログを出力しないことにする	
				AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1, 2, getDataType()
						, null, null, getLogOpenMap());
			}
		}
		isAfterEnteringForeground = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		isStartActivityAlreadyCalled = false;
		isStartActivityForResultAlreadyCalled = false;
		
		// Trace: with A on top, Home runs A.onPause, which stores A, so on return A.onRestart sees
		// its own name and logs a foreground return. If A opened B and B was closed, B.onPause
		// stored B, so A.onRestart logs nothing unless ActivityTaskStackUtil reports the app as
		// not in the foreground.
		String className = prevActivityClassName;
	    boolean isForeground = ActivityTaskStackUtil.isAppForeground(this);
	    if (!isForeground || className.equals(getClass().getName())) {
	    	LogEx.d("Resume from fackground: className: " + getClass().getName() + ", screenID = " + getScreenID());
    		isAfterEnteringForeground = true;
    		// isSuppressGotoForegroundLog, set by the screen-off broadcast, blocks only the log;
    		// isAfterEnteringForeground is still set, so onStart skips the screen-open log.
    		if (!isSuppressGotoForegroundLog) {
				HashMap<String, String> logParameters = new HashMap<String, String>();
				logParameters.put(AppLogger.APP_ACTIVE_MODE, Integer.toString(2));
    			AppLogger.getInstance(this).log(0, getScreenID(), 0,
    					3, 9, 0, null, logParameters);
    		}
		}
	}

	/**
	 * The ingress check runs only when the integer resource contents_ingress_display equals 2.
	 * When offline, it starts watching connectivity. When online with a receiver left running from
	 * before backgrounding, it stops that receiver and downloads the restriction list again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isStartActivityAlreadyCalled = false;
		isStartActivityForResultAlreadyCalled = false;
		// Clearing the forced flag here limits markGotoBackgroundLogForExternalIntent to the next
		// stop before this screen resumes.
		isForceGotoBackgroundLog = false;
		//アプリケーションがフォアグラウンドになったタイミングで接続チェックを実施する
		//すでに接続されている場合は何もしない
		if ((getResources().getInteger(R.integer.contents_ingress_display) == 2)
				&& (!Connectivity.isOnline(this))) {
            // ネットワークに接続されていない場合はIngress規制情報を取得するためネットワーク監視開始
			IngressManager.getInstance(this).registerConnectivityReceiver();
        } else if ((getResources().getInteger(R.integer.contents_ingress_display) == 2)
        		&& (IngressManager.getInstance(this).isConnectivityReceiverRunningBeforeBackground())) {
			//接続されている、かつIngress規制取得のためのConnectivityReceiverが実行中の場合は
			//規制リスト見直しを実施する
			IngressManager.getInstance(this).setConnectivityReceiverRunning(false);
			IngressManager.getInstance(this).downloadIngressRestrict();
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// onUserLeaveHint can also run when this screen starts another activity, so the guards set
		// by this class's start overrides tell an in-app launch apart from the user leaving; only
		// the latter stops the connectivity watch.
		if (!isStartActivityAlreadyCalled && !isStartActivityForResultAlreadyCalled) {
			// バックグラウンドに行くタイミングで接続チェックを終了し、
			// 接続済みの場合はログのための処理も実施する
			IngressManager.getInstance(this).unregisterConnectivityReceiverByGotoBackground();
		}
	}

	
	@Override
	protected void onPause() {
		// Saving this screen's identifiers on every pause lets a later launch from a notification,
		// handled in onStart, log this screen as the origin; onDestroy clears them again.
		super.onPause();
		//通知などからの起動時のログ記録に使うため、本画面の状態を保存する
		AppLogger.getInstance(this).setPrevInfoForNotification(getFunctionID(), getScreenID(), getDataType());
		//フォアグラウンド/バックグラウンドのために、現在のClass名を保存し、次回の復帰のチェックは、このクラスとなる。 
	    prevActivityClassName = getClass().getName();
		
		//Localeをチェックし、変わっていたらprevLocaleを更新する。
		Locale currentLocale = InAppLocaleUtil.getLocaleFromPreference(this);
		// Only prevLocale is updated here, without setupView, so a language change made while this
		// screen was in front does not trigger a rebuild on its next onStart; a finishing screen
		// keeps its old value.
		if (!currentLocale.equals(prevLocale)) {
			if (!isFinishing()) {
				prevLocale = currentLocale;
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		String className = prevActivityClassName;
		// The background log fires when forced, or when the app is no longer in the foreground,
		// this class was the last one paused and the subclass does not suppress it; the forced
		// flag bypasses the suppression flag.
		if (isForceGotoBackgroundLog || (!ActivityTaskStackUtil.isAppForeground(this)
				&& className.equals(getClass().getName()) && !isSuppressGotoBackgroundLog)) {
			//バックグラウンド移行ログを出力
			HashMap<String, String> logParameters = new HashMap<String, String>();
			logParameters.put(AppLogger.APP_ACTIVE_MODE, Integer.toString(3));
			AppLogger.getInstance(this).log(0, getScreenID(), 0,
					3, 9, 0, null, logParameters);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering pairs with the registration in onCreate. The saved notification origin is
		// cleared, so a notification opened after this screen is gone restores null identifiers
		// unless another screen pauses first.
		baseActivityInstansNum--;
		unregisterReceiver(screenStateReceiver);
		LogEx.d("BaseActivity : onDestory baseActivityInstansNum : " + baseActivityInstansNum);
        //ActivityがDestoryされた場合はLog Dataを削除
        AppLogger.getInstance(this).setPrevInfoForNotification(null, null, null);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from a launched activity re-enables launches, since onActivityResult arrives
		// before onResume.
		isStartActivityAlreadyCalled = false;
		isStartActivityForResultAlreadyCalled = false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The preference locale is reapplied after every configuration change that reaches this
		// activity and is recorded, so the following onStart sees no change and does not rebuild
		// the view.
		Locale localeToSwitch = InAppLocaleUtil.getLocaleFromPreference(this);
		InAppLocaleUtil.setAppLocaleToAppConfig(this, localeToSwitch);
		prevLocale = localeToSwitch;
	}
	
	/**
     * アプリの設定を返す
     * @return: 設定のプリファレンス
     */
    public SharedPreferences getPrefs() {
    	return getPrefs(this);
    }
    
    /**
     * Reads the app's default SharedPreferences, so any Context gives the same store as the
     * instance method.
     */
    public static SharedPreferences getPrefs(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context);  	
    }

	/**
	 * タイトルを設定し、ナビゲーションバーのタイトル表示があれば幅に合わせてサイズ調整する。
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		// Only layouts that contain R.id.textViewTitle get the resize; otherwise only the window
		// title is set.
		if (textViewTitle != null) {
			float textSize = getResources().getDimension(R.dimen.navbar_title_text_size);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			//両側のボタン分を除いた幅
			float maxWidth = metrics.widthPixels - getResources().getDimension(R.dimen.navbar_button_size) * 2.0F;
			TextViewUtil.setTextToTextViewWithResize(textViewTitle, title.toString(), maxWidth, textSize, 0.0F);
			// Font scaling from ViewScaleUtil is applied after the text has been set and sized.
			ViewScaleUtil.getInstance(this).changeFontSize(textViewTitle);
		}
	}

	@Override
	public void setTitle(int titleId) {
		// Resolving the string here routes resource titles through the resizing path above.
		setTitle(getString(titleId));
	}

    public static interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }
    
    /**
     * キーボードの表示・非表示をモニタリングをカスタマイズする
     * @param listener: カスタマイズする内容。
     * コールバックは、ソフトキーボードが表示される場合の処理に行われる
     *  {@link android.app.Activity#setContentView}を呼んだ後にこのメソッドを呼び出す必要があります。
     */
    public final void setKeyboardListener(final OnKeyboardVisibilityListener listener) {
        // The first child of the content frame is the layout set by setContentView; its visible
        // window frame shrinks when a soft keyboard covers it.
        final View activityRootView = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);       
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            private final Rect r = new Rect();
            private int visibleHeightWithoutKeyboard = 0;
            private boolean wasOpened;
            @Override 
            public void onGlobalLayout() { 
                activityRootView.getWindowVisibleDisplayFrame(r);
                // The first layout's height is kept as the keyboard-closed baseline. Trace: with a
                // baseline of 1800 px, the keyboard opens and the visible height drops to 1100, a
                // difference of 700 > 100; isOpen true differs from wasOpened false, so the
                // listener gets true. Later layouts with the keyboard open return early until the
                // height comes back within 100 px of the baseline.
                if (visibleHeightWithoutKeyboard == 0) 	//初回の高さをキーボード非表示時の高さとして記録する。
                	visibleHeightWithoutKeyboard = r.height();
                int heightDiff = visibleHeightWithoutKeyboard - r.height(); 
                boolean isOpen = heightDiff > 100;
                if (isOpen == wasOpened) {
                    // ソフトキーボードの表示・非表示状態に変化なし
                    return; 
                } 
                wasOpened = isOpen; 
                listener.onVisibilityChanged(isOpen);
            } 
        });
    }
    
    /**
     * Fragmentを戻るにスタックに追加して、表示する
     * @param className: フラグメントのクラス名
     * @param breadClumbTitle: Breadclumbに表示されるタイトル
     * @param isDisableEnterAnimation: スライドインアニメを無効にするフラグ
     * @param callerFragment: 命令した元のFragment
     * @param requestCode: 命令した元のFragmentへの命令コード
     */
	public void pushDetailFragment(String className, String breadClumbTitle,
			boolean isDisableEnterAnimation, Fragment callerFragment,
			Integer requestCode) {
		FragmentManager manager = this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = manager.beginTransaction();
		
		// The four animations map to enter, exit, pop enter and pop exit. Disabling the enter
		// animation sets only the first to 0, so popping back still animates.
		int enterAnimation = R.anim.fragment_slide_right_enter;
		if (isDisableEnterAnimation) {
			enterAnimation = 0;
		}
		fragmentTransaction.setCustomAnimations(enterAnimation, R.anim.fragment_slide_left_exit, 
				R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_exit);

		// An instance already registered under the class name is reused; otherwise one is built
		// through its public no-argument constructor, and a failure is only logged.
		Fragment f = manager.findFragmentByTag(className);
		if (f == null) {
			try {
				f = (Fragment)Class.forName(className).newInstance();
			} catch (Exception e) {
				OGLogUtility.OGLog(e.toString());
			}
		}
		// A target fragment is set only when both the caller and the request code are given.
		if (callerFragment != null && requestCode != null) {
			f.setTargetFragment(callerFragment, requestCode);
		}
		// Replacing the container and adding to the back stack under the class name lets back
		// press pop to the previous fragment, and that same name is the tag findFragmentByTag
		// looks up on the next push.
		fragmentTransaction.replace(R.id.fragmentContainer, f, f.getClass().getName());
		fragmentTransaction.setBreadCrumbTitle(breadClumbTitle);
		fragmentTransaction.addToBackStack(f.getClass().getName());
		fragmentTransaction.commit();
	}
	
	/**
	 * 位置情報サービス無効の場合、有効化を促すダイアログを表示する。
	 * @param context: 呼び出し元のContext。
	 */
	public void showAlertDialogLocationDisable(final Context context) {
		// The dialog cannot be dismissed with the back key, and each button clears
		// isSuppressScreenDisplayLog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.alertdialog_enable_location_message);
		builder.setNegativeButton(R.string.alertdialog_enable_location_button_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// For the AR and mascot screens, choosing later shows a second, non-dismissable
				// notice. Its only button calls FragmentActivity's onBackPressed directly, so this
				// class's back-button log and saveThisLogInfoBackward are not run.
				if (context instanceof ARActivity || context instanceof MascotActivity){
					AlertDialog.Builder bd = new AlertDialog.Builder(context);
	                bd.setMessage(R.string.ar_message_not_supported);
	                bd.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        BaseActivity.super.onBackPressed();
	                    }
	                });
	                bd.setCancelable(false);
	                AlertDialog arAlertDialog = bd.create();
	                arAlertDialog.setCanceledOnTouchOutside(false);
	                arAlertDialog.show();
				}

				isSuppressScreenDisplayLog = false;	
				
			};
		});
		// Opening the location settings with request code 701 goes through this class's
		// startActivityForResult, so the origin is saved and a repeat tap is ignored; for the AR
		// and mascot screens the isCheckLocationEnable flag is set on both classes.
		builder.setPositiveButton(R.string.str0_2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isSuppressScreenDisplayLog = false;
				Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );  
                /* 使う場合は端末で画面が変わってしまう  */
				startActivityForResult(intent, 701);
				if (context instanceof ARActivity || context instanceof MascotActivity){
					ARActivity.isCheckLocationEnable = true;
					MascotActivity.isCheckLocationEnable = true;
				}
			};
		});
		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * 画面終了時に本画面のFunctionIDやScreenIDを退避する。
	 */
	@Override
	public void finish() {
		// Saving before super.finish lets the screen that comes back into view record this one as
		// the origin of its next logged event.
		saveThisLogInfoBackward();
		super.finish();
	}

	/**
	 * フィールドに本画面のFuncitionIDやScreenIDを退避する。（画面を戻る時用）
	 */
	public void saveThisLogInfoBackward() {
		AppLogger.getInstance(this).setPrevInfo(getFunctionID(), getScreenID(), getDataType(), null);
	}

	/**
	 * 多重呼び出しを防ぎ、遷移前に本画面のFunctionIDやScreenIDを退避する。
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// A second call before the guard is cleared returns without launching or saving; the first
		// call records this screen as the origin before starting the activity.
		if (isStartActivityForResultAlreadyCalled) {
			return;
		}
		isStartActivityForResultAlreadyCalled = true;
		saveThisLogInfoForward();
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * 多重呼び出しを防ぎ、遷移前に本画面のFunctionIDやScreenIDを退避する。
	 */
	@Override
	public void startActivity(Intent intent) {
		// Same guard as startActivityForResult but with its own flag, so one startActivity and one
		// startActivityForResult can both go through.
		if (isStartActivityAlreadyCalled) {
			return;
		}
		isStartActivityAlreadyCalled = true;
		saveThisLogInfoForward();
		super.startActivity(intent);
	}

	/**
	 * 次の画面に遷移する時などに、本画面のFunctionIDやScreenIDをフィールドに退避する。（次画面へ用）
	 */
	public void saveThisLogInfoForward() {
		// Records the same identifier triple as saveThisLogInfoBackward.
		AppLogger.getInstance(BaseActivity.this).setPrevInfo(getFunctionID(), getScreenID(), getDataType(), null);
	}

	/**
	 * セットアップビュー。（サブクラスはこのメソッドをオーバライドすることでビューをセットアップできる）
	 */
	protected void setupView() {}

	/**
	 * 機能IDを返す.
	 * 本クラスでは0
	 * サブクラスではこのメソッドをオーバライドし、各画面の機能IDを返す
	 * @return: 機能ID
	 */
	public int getFunctionID() {
		return 0;
	}
	
	
	/**
	 * 画面IDを返す.
	 * 本クラスでは-1
	 * サブクラスではこのメソッドをオーバライドし、各画面の画面IDを返す
	 * @return: 画面ID
	 * */
	public int getScreenID() {
		return -1;
	}
	
	/**
	 * データタイプを返す.
	 * 本クラスでは199
	 * サブクラスではこのメソッドをオーバライドし、各画面に対応するデータタイプを返す
	 * @return: データタイプ
	 */
	public int getDataType() {
		return 199;
	}

	/**
	 * 画面が開くときのJSON引数を返す.
	 * サブクラスでログ引数が必要な場合このメソッドをオーバーライドしLogParameterを返す
	 * @return: 画面が開くときログ引数
	 */
	public Map<String, String> getLogOpenMap() {
		return null;
	}
	
	/**
	 * オプションメニュー内容のセットアップ。（サブクラスはこのメソッドをオーバライドすることでオプションメニューが設定できる）
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * 戻るボタンが押されたときのアクションIDを返す(サブクラスでアクションIDを定義する)
	 * @return: アクションID
	 */
	public int getActionIDForBackButtonPressed() {
		// A non-negative default means back presses are logged unless a subclass returns a
		// negative value, which onBackPressed treats as no log.
		return 1105;
	}
	
	/**
	 * 戻るボタンが押されたときのログタイプを返す。
	 * サブクラスで変更が必要な場合このメソッドをオーバーライドする。
	 * 本クラスでは1
	 * @return: ログタイプ
	 */
	public int getLogTypeForBackButtonPressed() {
		return 1;
	}
	
	/**
     * 外部のアクティビティを起動する際にGotoBackgroundログが出力されるようにマークする。
     * 呼び出すことで、次回のBaseActivity.onStop()呼び出し時にGotoBackgroundのログが必ず出力される。
     */
    public void markGotoBackgroundLogForExternalIntent() {
    	isForceGotoBackgroundLog = true;
    }

	/**
	 * 戻るボタンが押されたときのログ引数を返す。
	 * サブクラスで引数が必要な場合このメソッドをオーバーライドする。
	 * 本クラスの場合null
	 * @return: 引数
	 */
	public Map<String, String> getLogBackButtonPressedMap() {
		return null;
	}

	/**
	 * 戻るボタン押下処理
	 */
	@Override
	public void onBackPressed() {
		//ログ出力
		if (!isSuppressBackButtonPressedLog) {
			// Logging comes first, then the TopActivity check, then saving this screen's
			// identifiers, and only then the default back handling, so the identifiers are stored
			// before the previous screen resumes.
			if (getActionIDForBackButtonPressed() >= 0) {
				AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), getActionIDForBackButtonPressed(), getLogTypeForBackButtonPressed(), getDataType()
						, getScreenID(), null, getLogBackButtonPressedMap());
			}
		}

		// This is an exact class comparison, so only TopActivity itself, not a subclass, stops the
		// connectivity watch here.
		if (getClass().equals(TopActivity.class)) {
			//バックグラウンドに行くタイミングで接続チェックを終了し、
			//接続済みの場合はログのための処理も実施する
			//TopActivityのときだけでよい。
			IngressManager.getInstance(BaseActivity.this).unregisterConnectivityReceiverByGotoBackground();
		}

		saveThisLogInfoBackward();
		super.onBackPressed();
	}
	
}

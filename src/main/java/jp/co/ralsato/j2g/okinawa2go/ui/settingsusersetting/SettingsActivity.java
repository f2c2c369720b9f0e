/*
 * Hosts the settings screens. It shows the first-tier SettingsListFragment in fragmentContainer,
 * stacks detail fragments on the fragment back stack, and keeps a custom title bar matched to the
 * screen shown. setupView must run first, because it creates or reuses the list fragment and finds
 * the title views that setTitleName writes to. The logging overrides decide their IDs from two
 * things: the name of the top back-stack entry, compared with detail fragment class names, and
 * whether either alert dialog is showing. Back presses are dropped while isBackButtonBlocked is
 * set, and each accepted press starts a timed isShowDialogBlocked window.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.settingsusersetting;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.NotificationChannelUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewScaleUtil;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;

public class SettingsActivity extends BaseActivity {

    /**
     * Screen codes accepted by setTitleName; each one selects a title string, and every code
     * except SETTING_SCREEN_TOP shows the back icon instead of the close icon.
     */
    public static final int SETTING_SCREEN_TOP = 0;
    public static final int SETTING_SCREEN_USE = 1;
    public static final int SETTING_SCREEN_APP = 2;
    public static final int SETTING_SCREEN_COU = 3;
    public static final int SETTING_SCREEN_PRE = 4;
    public static final int SETTING_SCREEN_LAN = 5;
    /**
     * Blocks back button.
     */
    boolean isBackButtonBlocked;

    /**
     * Blocks show confirm dialogs.
     */
    boolean isShowDialogBlocked;

    /**
     * The first-tier list fragment; it is looked up by its class-name tag when the activity is
     * recreated, so a second copy is not added.
     */
    SettingsListFragment settingListFragment;
    protected boolean isChangingLanguage = false;
    /**
     * getScreenID and getActionIDForBackButtonPressed both check these with isShowing(), and a
     * visible dialog takes precedence over the back-stack state in both.
     */
    protected AlertDialog alertDialogUpdate;
    protected AlertDialog alertDialogInitialize;

    /* タイトルバー */
    private TextView settingTitleTextView;
    private Button settingTitleBarButton;
    /**
     * The last code passed to setTitleName; onBackPressed applies it again after every press,
     * blocked or not.
     */
    private int selectedScreen;

    // not used
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    @Override
    protected void setupView() {
        super.setupView();

        // requestWindowFeature must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);

        /*
         * FragmentManagerがbackStack()を「復元」しているかどうかに依らず、
         * 「最新」のbackStackEntryを取得、タイトルにバインドさせる。
         */
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The listener keeps the title equal to the breadcrumb title of the top back-stack entry;
        // with two entries it reads entry 1, and once the stack is empty it falls back to menu7.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                LogEx.d("getBackStackEntryCount: "
                                + fragmentManager.getBackStackEntryCount());
                int changedIndex = fragmentManager.getBackStackEntryCount();
                if (changedIndex > 0) {
                    setTitle(fragmentManager.getBackStackEntryAt(changedIndex - 1)
                            .getBreadCrumbTitle());
                } else {
                    setTitle(R.string.menu7);
                }

            }
        });

        // First tier fragment
        settingListFragment = (SettingsListFragment) fragmentManager
                .findFragmentByTag(SettingsListFragment.class.getName());

        if (settingListFragment == null) {

            /*
             * 画面不在時は新規インスタンス生成(Activity生成時)
             *
             * 言語切り替えによるActivity再生成により
             * 画面在時は既存インスタンスを利用(Fragment構成は言語切り替え前の状態に合わせる)
             */
            setTitle(R.string.str0_2);
            settingListFragment = new SettingsListFragment();

            // FragmentManagerでFragment追加を行う
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            fragmentTransaction.add(R.id.fragmentContainer,
                    settingListFragment,
                    SettingsListFragment.class.getName()
            );
            // commit() only schedules the add, so the fragment's view is created after this method
            // continues.
            fragmentTransaction.commit();
        } else {
            /*
             * 画面在時の処理
             *
             * 言語変更時以外は、設定一覧画面が選択されるようにする
             */
            fragmentManager.popBackStack();

            if (isChangingLanguage) {
                // 表示ロケールを変更した場合に現在開いている下層画面のタイトル文字を更新する
                int changedIndex = fragmentManager.getBackStackEntryCount();

                // popBackStack() only enqueues its pop, so this count still includes the entry
                // being popped; a count of zero means only the list was showing, and nothing is
                // pushed.
                if (changedIndex > 0) {
                    String strFragmentName = fragmentManager.getBackStackEntryAt(changedIndex - 1).getName();
                    // Pushes the same fragment class again with the enter animation disabled, so
                    // the detail screen is rebuilt without a slide; the breadcrumb title is
                    // setting_menu2 whichever fragment it is.
                    pushDetailFragment(strFragmentName, getString(R.string.setting_menu2), true);
                }

                // 現在の画面に適用するViewの更新を行う
                adjustViewScale(findViewById(android.R.id.content), true);

                // Runs only on the language-change path, after the rescale, and registers the
                // default notification channels again through NotificationChannelUtil.
                NotificationChannelUtil.createDefaultChannels(this, NotificationChannelUtil.DEFAULT);

            } else {
                setTitle(R.string.str0_2);
            }
        }

        // setTitleName writes to these two views, so it must not be called before they are found
        // here.
        settingTitleTextView = (TextView) findViewById(R.id.settingTopTitle);
        settingTitleBarButton = (Button) findViewById(R.id.settingTitleBarButton);
        settingTitleBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title-bar button behaves exactly like the system back key, including the
                // press blocking and the title reset.
                onBackPressed();
            }
        });
    }

    @Override
    public void adjustViewScale(View rootView) {
        // Delegates with isLocaleRelated set to false; the language-change path in setupView calls
        // the two-argument form with true.
        adjustViewScale(rootView, false);
    }

    @Override
    public void adjustViewScale(View rootView, boolean isLocaleRelated) {
        // Top niew title
        TextView titleView = (TextView) findViewById(R.id.textViewTitle);
        // Runs before the base scaling pass, so the top title view is already marked when super
        // walks rootView.
        ViewScaleUtil.getInstance(this).setViewChildScalableFalse(titleView);

        super.adjustViewScale(rootView, isLocaleRelated);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected void pushDetailFragment(String className, String breadClumbTitle, boolean isDisableEnterAnimation) {
        // Fills the two trailing arguments of the five-argument overload with null.
        pushDetailFragment(className, breadClumbTitle, isDisableEnterAnimation, null, null);
    }
    /**
     * Blocks if backbutton is within a specified time interval
     */
    @Override
    public void onBackPressed() {
        // While the back-button timer runs, the press is dropped; only an accepted press pops
        // through super and opens the dialog-block window.
        if (!isBackButtonBlocked) {
            super.onBackPressed();

            startShowDialogBlockedTimer();
        }

        // Runs even for a blocked press, applying again the title for the last screen code that
        // was set.
        setTitleName(selectedScreen);
    }

    /**
     * Starts timer to block Back button.
     */
    protected void startBackButtonBlockedTimer() {
        // The flag is set before the reset is posted, so presses during the delay are rejected.
        // The delay is the fragment_slide_animation_duration string parsed as milliseconds, and it
        // must be an integer or parseInt throws.
        isBackButtonBlocked = true;

        // new Handler() binds to the calling thread's looper, so the reset runs on that same
        // thread.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                isBackButtonBlocked = false;
            }
        }, Integer.parseInt(getString(R.string.fragment_slide_animation_duration)));
    }

    /**
     * Starts timer to block Show Dialog.
     */
    protected void startShowDialogBlockedTimer() {
        // Uses the same timing as the back-button block. If this is called again before the delay
        // ends, a second reset is posted, and the earlier runnable clears the flag when it fires.
        isShowDialogBlocked = true;

        new Handler().postDelayed(new Runnable(){
            public void run() {
                isShowDialogBlocked = false;
            }
        }, Integer.parseInt(getString(R.string.fragment_slide_animation_duration)));
    }

    // ----------------------------------------------------------------------
    // Override BaseActivity for Logging
    // ----------------------------------------------------------------------
    @Override
    public int getFunctionID() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int fragmentsNum = fragmentManager.getBackStackEntryCount();
        // An empty back stack means the list screen. Otherwise the name of the top entry selects
        // 115 or 117, and any other detail fragment gives 0.
        if(fragmentsNum == 0) {
            return 112;
        }

        FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentsNum-1);
        if (backStackEntry.getName().equals(SettingsUserSettingFragment.class.getName())) {
            return 115;
        }
        else if (backStackEntry.getName().equals(SettingsAppSettingFragment2.class.getName())) {
            return 117;
        }
        else
            return 0;
    }

    @Override
    public int getScreenID() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int fragmentsNum = fragmentManager.getBackStackEntryCount();

        // Check for any dialogs
        if (alertDialogInitialize != null && alertDialogInitialize.isShowing()) {
            return 32;
        } else if (alertDialogUpdate != null && alertDialogUpdate.isShowing()) {
            return 33;
        }

        if(fragmentsNum == 0) {
            return 1802;
        }

        FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentsNum-1);
        if (backStackEntry.getName().equals(SettingsUserSettingFragment.class.getName())) {
            return 1803;
        }
        else if (backStackEntry.getName().equals(SettingsAppSettingFragment2.class.getName())) {
            return 1807;
        }
        else
            return 0;
    }

    @Override
    public int getDataType() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int fragmentsNum = fragmentManager.getBackStackEntryCount();
        // Returns the same value as getFunctionID in every state: 112 for the list, 115 or 117 for
        // the two known detail fragments, and 0 otherwise.
        if(fragmentsNum == 0) {
            return 112;
        }

        FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentsNum-1);
        if (backStackEntry.getName().equals(SettingsUserSettingFragment.class.getName())) {
            return 115;
        }
        else if (backStackEntry.getName().equals(SettingsAppSettingFragment2.class.getName())) {
            return 117;
        }
        else
            return 0;
    }

    @Override
    public int getActionIDForBackButtonPressed() {
        // Check for update/initialize dialog
        if (alertDialogInitialize != null && alertDialogInitialize.isShowing()) return -1;
        if (alertDialogUpdate != null && alertDialogUpdate.isShowing()) return -1;

        FragmentManager fragmentManager = getSupportFragmentManager();
        int fragmentsNum = fragmentManager.getBackStackEntryCount();
        // A visible dialog has already returned -1 before the back stack is read. Only the
        // user-setting entry overrides the base class here, returning 51.
        if(fragmentsNum > 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentsNum - 1);
            if (backStackEntry.getName().equals(SettingsUserSettingFragment.class.getName())) {
                return 51;
            }
        }

        return super.getActionIDForBackButtonPressed();
    }

    public void setTitleName( int screen) {
        selectedScreen = screen;
        // An unknown code changes no view, but it is still stored in selectedScreen.
        switch(screen) {
            case    SETTING_SCREEN_TOP :
                    settingTitleTextView.setText(R.string.str0_2);
                    settingTitleBarButton.setBackgroundResource(R.drawable.icon_titlebar_close);
                    break;
            case    SETTING_SCREEN_USE :
                    settingTitleTextView.setText(R.string.setting_menu1);
                    settingTitleBarButton.setBackgroundResource(R.drawable.icon_titlebar_back);
                    break;
            case    SETTING_SCREEN_APP :
                    settingTitleTextView.setText(R.string.setting_menu2);
                    settingTitleBarButton.setBackgroundResource(R.drawable.icon_titlebar_back);
                    break;
            case    SETTING_SCREEN_COU :
                    settingTitleTextView.setText(R.string.country_of_residence);
                    settingTitleBarButton.setBackgroundResource(R.drawable.icon_titlebar_back);
                    break;
            case    SETTING_SCREEN_PRE :
                    settingTitleTextView.setText(R.string.str0_9);
                    settingTitleBarButton.setBackgroundResource(R.drawable.icon_titlebar_back);
                    break;
            case    SETTING_SCREEN_LAN :
                    settingTitleTextView.setText(R.string.language);
                    settingTitleBarButton.setBackgroundResource(R.drawable.icon_titlebar_back);
                    break;
        }
    }


    public void resetTitleName( ) {
        // Resets only the text; the button icon and selectedScreen keep their current values.
        settingTitleTextView.setText(getString(R.string.str0_2));
    }

    public void sendRangedBeaconInfo() {

    }
}

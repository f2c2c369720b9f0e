/*
 * Exercises the settings screens. Covered here are the settings list with its user and app
 * settings pages, the first-start user settings screen and its country index, and language and
 * history count choices. The GPS switch is tested against battery level, as are the low battery
 * dialog and the reset. Each test starts from TestHost.prepare with the battery level set to 80
 * and drives views with performClick. After each step, idle runs one second of main-looper time.
 * The test then checks the default preferences the screens wrote, the fragment in
 * fragmentContainer, and activities recorded as started on the application.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.settingsusersetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import jp.co.ralsato.j2g.okinawa2go.ApplicationShare;
import jp.co.ralsato.j2g.okinawa2go.BuildConfig;
import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.TestHost;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppSettingUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.CountryInfoManager;
import jp.co.ralsato.j2g.okinawa2go.ui.lowbattery.LowBatteryDialogActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.restartapp.RestartAppActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepare();
        // These are the androidx default preferences; the assertions read them after each tap to
        // see what the screens saved.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the device's battery, as its sticky broadcast tells a real app at start
        ((ApplicationShare) app).setBatteryLevel(80);
    }

    /**
     * Callers run this after every tap so posted work, fragment transactions and dialogs settle
     * before anything is asserted.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The fragment now in the container; tests check its type to tell which settings page is
     * showing.
     */
    static Fragment top(SettingsActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The Select button of row i of the shared select layout (language, save count). */
    static void selectRow(Activity activity, int row) {
        // Rows are found through the parent of select_item_1, so row counts children of that
        // container from zero. For example, selectRow(activity, 2) taps the third row, which the
        // save count test expects to give 50 items.
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.select_item_1).getParent();
        rows.getChildAt(row).findViewById(R.id.select_item_button).performClick();
        idle();
    }

    /**
     * Opens the country list and taps the first entry whose code equals the given one. If no entry
     * matches, it throws, so a missing country fails the test instead of keeping the earlier
     * choice.
     */
    static void pickCountry(Activity activity, String code) {
        click(activity, R.id.buttonCountry);
        ListView countries = activity.findViewById(R.id.listViewCountry);
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            if (code.equals(((CountryInfoManager.CountryInfo) countries.getAdapter().getItem(i)).code)) {
                countries.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no country " + code);
    }

    @Test
    public void settingsListShowsVersionAndOpensUserAndAppSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // The version text must begin with the version name, a space and the version code;
        // anything after that is allowed.
        assertTrue(text(activity, R.id.versionText).startsWith(BuildConfig.VERSION_NAME + " " + BuildConfig.VERSION_CODE));
        assertEquals("Settings", text(activity, R.id.settingTopTitle));

        click(activity, R.id.buttonUserSetting);
        assertTrue(top(activity) instanceof SettingsUserSettingFragment);
        assertEquals("User settings", text(activity, R.id.settingTopTitle));
        click(activity, R.id.textViewPrivacyPolicy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForSettingsWebViewActivity.class.getName(), privacy.getComponent().getClassName());
        // The privacy link must point at the local stub on port 18080 and end in a privacy_ page;
        // the actual URL is the failure message.
        assertTrue(privacy.getDataString(), privacy.getDataString().matches("http://127\\.0\\.0\\.1:18080/regaldocs/.*privacy_\\w+\\.html"));
        ForSettingsWebViewActivity page = Robolectric.buildActivity(ForSettingsWebViewActivity.class, privacy).setup().get();
        // The WebView shadow records the last URL loaded, so equality shows the page loads the
        // intent's data as given.
        assertEquals(privacy.getDataString(), shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        // After back and one idle, the app settings button must be clickable again, since it is
        // tapped next.
        activity.onBackPressed();
        idle();
        click(activity, R.id.ButtonAppSetting);
        assertTrue(top(activity) instanceof SettingsAppSettingFragment2);
        assertEquals("App settings", text(activity, R.id.settingTopTitle));
    }

    @Test
    public void firstStartAsksForNationalityAndUserSettingFromToolOpensBeforeRegistering() {
        // first start (embassy function on): Register only, and back does not leave the screen
        SettingsUserSettingInitialActivity first = Robolectric.buildActivity(SettingsUserSettingInitialActivity.class).setup().get();
        idle();
        // With the embassy function on, only the register button that needs a country is shown at
        // first start.
        assertFalse(first.findViewById(R.id.buttonNotRegister).isShown());
        assertTrue(first.findViewById(R.id.buttonRegisterNeedCountry).isShown());
        first.onBackPressed();
        assertFalse(first.isFinishing());

        // nothing registered yet (save_init_setting unset): Tool → Settings → User settings
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The second half runs with save_init_setting still unset, so the user settings page must
        // open from the settings list before anything is registered.
        idle();
        click(settings, R.id.buttonUserSetting);
        assertTrue(top(settings) instanceof SettingsUserSettingFragment);
        assertEquals("User settings", text(settings, R.id.settingTopTitle));
    }

    @Test
    public void registerStoresAnswersAndOnlyJapanAsksForPrefecture() {
        SettingsUserSettingInitialActivity activity = Robolectric.buildActivity(SettingsUserSettingInitialActivity.class).setup().get();
        idle();
        ((RadioButton) activity.findViewById(R.id.radioButtonSex2)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.radioButtonAge3)).setChecked(true);

        // Choosing France first disables the prefecture button and gives it the
        // living-outside-Japan text. Switching to Japan then enables it.
        pickCountry(activity, "FR");
        assertFalse(activity.findViewById(R.id.ButtonPrefecture).isEnabled());
        assertEquals("Living outside Japan", text(activity, R.id.ButtonPrefecture));

        pickCountry(activity, "JP");
        assertTrue(activity.findViewById(R.id.ButtonPrefecture).isEnabled());
        click(activity, R.id.ButtonPrefecture);
        ((ListView) activity.findViewById(R.id.listViewPrefecture)).performItemClick(null, 47, 47);
        idle();
        // Row 47 of the prefecture list shows Okinawa, and 47 is also the stored value below, so
        // the stored prefecture equals the row position.
        assertEquals("Okinawa", text(activity, R.id.ButtonPrefecture));

        click(activity, R.id.buttonRegisterNeedCountry);
        // The second sex button is stored as 1 and the third age button as 2, one less than their
        // position on screen.
        assertEquals(1, prefs.getInt("keyUserSettingSex", -1));
        assertEquals(2, prefs.getInt("keyUserSettingAge", -1));
        assertEquals("JP", prefs.getString("keyUserSettingCountryCode", ""));
        assertEquals(47, prefs.getInt("keyUserSettingPrefecture", -1));
        assertTrue(prefs.getBoolean("save_init_setting", false));
        assertTrue(prefs.getBoolean("keyIsStartupUserSettingAlreadyDisplayed", false));
        // Registering also sets both flags and finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachLetterOfTheCountryIndexJumpsToTheFirstCountryWithIt() {
        SettingsUserSettingInitialActivity activity = Robolectric.buildActivity(SettingsUserSettingInitialActivity.class).setup().get();
        idle();
        click(activity, R.id.buttonCountry);
        ListView index = activity.findViewById(R.id.listViewCountryIndex);
        ListView countries = activity.findViewById(R.id.listViewCountry);
        // For each entry of the letter index, the test taps it and works out the row it should
        // reach. It scans the countries from the top for the first nameForList starting with that
        // letter, while "#" stays at row 0.
        for (int i = 0; i < index.getAdapter().getCount(); i++) {
            index.performItemClick(null, i, i);
            idle();
            String letter = (String) index.getAdapter().getItem(i);
            int row = 0;   // "#": Japan, listed first
            while (!letter.equals("#") && !((CountryInfoManager.CountryInfo) countries.getAdapter().getItem(row)).nameForList.startsWith(letter)) {
                row++;
            }
            // the list scrolls to that row, or as far as it goes
            int count = countries.getAdapter().getCount();
            // This passes if the expected row is first on screen. It also passes if the list is
            // scrolled to its last row with the expected row further down. For example, a letter
            // near the end of the alphabet cannot reach the top when too few rows follow it.
            assertTrue(letter, countries.getFirstVisiblePosition() == row
                    || (countries.getLastVisiblePosition() == count - 1 && countries.getFirstVisiblePosition() < row));
        }
    }

    @Test
    public void languageAndSaveCountChoicesAreStored() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        click(activity, R.id.ButtonAppSetting);

        click(activity, R.id.buttonAppLanguaage);
        selectRow(activity, 0);
        // Row 0 of the language list is Japanese. It is stored as "ja", the language-changed flag
        // is set, and the label shows the language's own name.
        assertEquals("ja", prefs.getString("keyLocaleChangerLanguage", ""));
        assertTrue(prefs.getBoolean("Setting_changed_language", false));
        assertEquals("日本語", text(activity, R.id.textViewAppLanguage));

        click(activity, R.id.buttonAppSaveHistory);
        selectRow(activity, 2);
        // Row 2 of the history count list stores 50 and shows "50 items".
        assertEquals(50, AppSettingUtil.getSaveHistoryNum(app));
        assertEquals("50 items", text(activity, R.id.textViewSaveHistory));
    }

    @Test
    public void aNewLanguageRestartsTheTopScreenInItWhenTheUserGoesBack() throws Exception {
        // Set before the top screen is built, so it starts as if the first-start user settings had
        // already been shown.
        prefs.edit().putBoolean("keyIsStartupUserSettingAlreadyDisplayed", true).commit();
        ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class).setup();
        idle();
        // Tool → Settings covers the top screen; the user picks 日本語 and goes back
        top.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        click(settings, R.id.ButtonAppSetting);
        click(settings, R.id.buttonAppLanguaage);
        selectRow(settings, 0);
        settings.finish();
        top.restart().resume();
        idle();

        // On resume the top screen finishes itself and starts a new TopActivity. It also clears
        // the language flag: the assert uses a default of true, so the key must exist and be
        // false.
        assertTrue(top.get().isFinishing());
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), again.getComponent().getClassName());
        assertFalse(prefs.getBoolean("Setting_changed_language", true));
        TopActivity restarted = Robolectric.buildActivity(TopActivity.class, again).setup().get();
        // The new top screen runs in the chosen language, so its configuration's locale is
        // Japanese.
        assertEquals("ja", restarted.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void gpsSwitchStaysOffBelowTheLowBatteryThreshold() {
        // The GPS notify preference is seeded before the screen is built, and the battery is set
        // to 10, below the threshold.
        prefs.edit().putInt("keyAppSettingGpsNotifyService", 1).commit();
        ((ApplicationShare) app).setBatteryLevel(10);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        click(activity, R.id.ButtonAppSetting);
        Switch gps = activity.findViewById(R.id.appGpsSwitch);

        // At battery 10 the tap is refused: the switch stays off, the setting stays off, and an
        // alert dialog is shown.
        gps.performClick();
        idle();
        assertFalse(gps.isChecked());
        assertFalse(AppSettingUtil.isUseServiceGpsNotify(app));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        ((ApplicationShare) app).setBatteryLevel(80);
        // With the battery back at 80, the same tap turns both the switch and the stored setting
        // on.
        gps.performClick();
        idle();
        assertTrue(gps.isChecked());
        assertTrue(AppSettingUtil.isUseServiceGpsNotify(app));
    }

    @Test
    public void lowBatteryStopsGpsAndTheOpenAppSettingsShowTheDialog() {
        prefs.edit().putInt("keyAppSettingGpsNotifyService", 0).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        ((ApplicationShare) app).startBatteryStatusReceiver();   // as OpeningActivity does
        click(activity, R.id.ButtonAppSetting);
        // GPS notify starts on, as the checked switch shows, before the battery change arrives.
        assertTrue(((Switch) activity.findViewById(R.id.appGpsSwitch)).isChecked());

        // The battery broadcast goes through the receiver started above. One idle must update the
        // stored level, turn off GPS notify, uncheck the open switch and start the low battery
        // dialog screen.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 9));
        idle();
        assertEquals(9, ((ApplicationShare) app).getBatteryLevel());
        assertFalse(AppSettingUtil.isUseServiceGpsNotify(app));
        assertFalse(((Switch) activity.findViewById(R.id.appGpsSwitch)).isChecked());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LowBatteryDialogActivity.class.getName(), started.getComponent().getClassName());

        Robolectric.buildActivity(LowBatteryDialogActivity.class, started).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog text names the 15% threshold that levels 9 and 10 both fall under; the
        // negative button must dismiss it.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("below 15%"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void initializeKeepsOnlyInstallIdAndLanguageThenRestarts() {
        // An install id, a language, an age and the registered flag are seeded, so the reset can
        // be checked key by key.
        prefs.edit().putString("keyAppLoggerInstallID", "install-1").putString("keyLocaleChangerLanguage", "en")
                .putInt("keyUserSettingAge", 3).putBoolean("save_init_setting", true).commit();
        ((ApplicationShare) app).startBatteryStatusReceiver();   // as OpeningActivity does
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        click(activity, R.id.ButtonAppSetting);
        click(activity, R.id.buttonAppReset);
        // Confirming the reset dialog is what clears the preferences and starts the restart
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Only the install id and the language survive. The age and the registered flag are
        // removed, RestartAppActivity is started, and its static isRestartApp flag is set.
        assertEquals("install-1", prefs.getString("keyAppLoggerInstallID", null));
        assertEquals("en", prefs.getString("keyLocaleChangerLanguage", null));
        assertFalse(prefs.contains("keyUserSettingAge"));
        assertFalse(prefs.contains("save_init_setting"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RestartAppActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(RestartAppActivity.isRestartApp);
    }
}

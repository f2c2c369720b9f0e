/*
 * Drives TopActivity through the TopScreens helpers. The tab bar and the Tool tab's notice result
 * switch the pager and tint only the chosen tab title. The first start opens user settings and
 * then the location-purpose dialog. The answer to the location permission picks the current
 * location or falls back to the default area. A new notice opens an overlay once, with a
 * one-minute interval between notice checks. setUp uses installData, which resets kept statics
 * before preparing the application, so location and WorkManager state from earlier tests does not
 * carry over.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top;

import static jp.co.ralsato.j2g.okinawa2go.ui.top.TopScreens.openTop;
import static jp.co.ralsato.j2g.okinawa2go.ui.top.TopScreens.settle;
import static jp.co.ralsato.j2g.okinawa2go.ui.top.TopScreens.startedScreens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.ui.notice.NoticeOverlayWebViewActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.settingsusersetting.SettingsUserSettingInitialActivity;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TopScreens.installData();
    }

    String areaShown(TopActivity top) {
        return ((TextView) top.findViewById(R.id.text_view_selected_area)).getText().toString();
    }

    /**
     * Tabs are told apart by title text colour: the chosen one uses toolbar_text_checked_color and
     * the others common_button_disable_color.
     */
    int titleColor(TopActivity top, int id) {
        return ((TextView) top.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void tabBarAndNoticeDisplayCodesSwitchThePageAndTintOnlyTheChosenTab() throws Exception {
        TopActivity top = openTop(app);
        ViewPager pages = top.findViewById(R.id.top_view_pager);
        int chosen = top.getColor(R.color.toolbar_text_checked_color);
        int other = top.getColor(R.color.common_button_disable_color);

        // The camera tab is pager page 1, and its title alone takes the chosen colour.
        top.findViewById(R.id.tab_item_camera).performClick();
        assertEquals(1, pages.getCurrentItem());
        assertEquals(chosen, titleColor(top, R.id.tab_item_camera_title));
        assertEquals(other, titleColor(top, R.id.tab_item_home_title));

        // a notice screen returns a display code to the Tool tab: 20 is the Notice tab, an unknown code Home
        ToolFragment tool = ((TopActivity.TopPagerAdapter) pages.getAdapter()).getToolFragment();
        // Calling the fragment's onActivityResult directly with REQUEST_CODE_NOTICE and RESULT_OK
        // delivers a display code without starting a notice screen. The pager moves to page 2.
        tool.onActivityResult(ToolFragment.REQUEST_CODE_NOTICE, Activity.RESULT_OK, new Intent().putExtra("display_code", 20));
        assertEquals(2, pages.getCurrentItem());
        assertEquals(chosen, titleColor(top, R.id.tab_item_notice_title));
        assertEquals(other, titleColor(top, R.id.tab_item_camera_title));
        // Code 99 lands on page 0 and tints the Home title.
        tool.onActivityResult(ToolFragment.REQUEST_CODE_NOTICE, Activity.RESULT_OK, new Intent().putExtra("display_code", 99));
        assertEquals(0, pages.getCurrentItem());
        assertEquals(chosen, titleColor(top, R.id.tab_item_home_title));
    }

    @Test
    public void firstStartAsksUserSettingsThenLocationPurposeAndAGrantedPermissionSelectsCurrentLocation() throws Exception {
        // The fix is placed before TopActivity is built, so LocationUtil's reader starts with a
        // known position.
        TopScreens.placeDevice(app, 26.2150, 127.6850);
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        settle();
        // On first start only the user-setting screen is launched. The purpose dialog is checked
        // once the setting flag is stored.
        assertEquals(List.of(SettingsUserSettingInitialActivity.class.getName()), startedScreens(app));

        // the settings are registered (their own job) and the user is back on Home
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keyIsStartupUserSettingAlreadyDisplayed", true).commit();
        AlertDialog purpose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.location_information_acquisition_purpose), shadowOf(purpose).getMessage().toString());
        // Accepting the purpose dialog, before any permission answer, leaves the default area in
        // the header.
        purpose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Naha & Central Okinawa Island", areaShown(top));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is set on the shadow application and the result is delivered with the request
        // code TopActivity last used. The header switches to the current location, stored as area
        // 0.
        top.onRequestPermissionsResult(shadowOf(top).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("Current location", areaShown(top));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("keySelectedArea", -1));
    }

    @Test
    public void aDeniedLocationPermissionSelectsTheDefaultArea() throws Exception {
        // Area 4 is stored before the start, so the header first shows it. A denied permission
        // then replaces it with the default area.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("keySelectedArea", 4).commit();
        TopActivity top = openTop(app);
        assertEquals("Ishigaki & Yaeyama Islands", areaShown(top));
        top.onRequestPermissionsResult(shadowOf(top).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals("Naha & Central Okinawa Island", areaShown(top));
    }

    @Test
    public void aNewNoticeOpensTheOverlayOnceAndNoAgainCheckWithinAMinute() throws Exception {
        // With save_init_setting set, the first openTop finds a new notice and starts the overlay,
        // giving the notice page as extraNoticeInfo.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("save_init_setting", true).commit();
        openTop(app);
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(NoticeOverlayWebViewActivity.class.getName(), overlay.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/notice/EN/103.html", overlay.getStringExtra("extraNoticeInfo"));
        // The stored last-check time is the reference for the interval checks that follow.
        long checked = PreferenceManager.getDefaultSharedPreferences(app).getLong("keyNoticeLastCheckTime", 0L);

        // started again within the minute: not checked; a minute later: checked, but the same notice is not shown twice
        openTop(app);
        assertEquals(List.of(), startedScreens(app));
        assertEquals(checked, PreferenceManager.getDefaultSharedPreferences(app).getLong("keyNoticeLastCheckTime", 0L));
        // 61_000 ms is one second past a minute, so the next start falls outside the interval and
        // checks again. It still starts no screen, and the stored time must not go backwards.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("keyNoticeLastCheckTime", checked - 61_000L).commit();
        openTop(app);
        assertEquals(List.of(), startedScreens(app));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("keyNoticeLastCheckTime", 0L) >= checked);
    }
}

/*
 * Exercises HomeFragment inside TopActivity. It covers tab titles from the tab server or a default
 * set for an unsupported language, and search and map buttons that open the screen for the
 * selected content tab. It also covers area selection feeding the header and weather, and the
 * weather strip's one-hour cache and weekly forecast screen. Each test starts from
 * TopScreens.installData. openAndClose clicks a view, requires a search condition on the started
 * intent, and hands back a cancelled result so Top is ready for the next click.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home;

import static jp.co.ralsato.j2g.okinawa2go.ui.top.TopScreens.home;
import static jp.co.ralsato.j2g.okinawa2go.ui.top.TopScreens.openTop;
import static jp.co.ralsato.j2g.okinawa2go.ui.top.TopScreens.settle;
import static jp.co.ralsato.j2g.okinawa2go.ui.top.TopScreens.startedScreens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.model.files.TabDatabase;
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.EventMapActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.SpotMapActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.EventSearchActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.SpotSearchActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.selectarea.SelectAreaActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopScreens;
import jp.co.ralsato.j2g.okinawa2go.ui.weather.WeatherActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.weather.WeatherUtil;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TopScreens.installData();
    }

    /**
     * String.valueOf turns a null tab text into "null", so a missing title shows up in the list
     * comparison instead of throwing.
     */
    static List<String> tabTitles(TopActivity top) {
        TabLayout tabs = top.findViewById(R.id.content_tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** Clicks a view and hands the screen it opened back to Top as closed (the search and map screens are other jobs). */
    static String openAndClose(TopActivity top, Application app, int viewId) {
        top.findViewById(viewId).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Search and map screens must both receive a search condition; the test fails here if the
        // extra is absent.
        assertNotNull(started.getSerializableExtra("key_search_condition"));
        // Returning RESULT_CANCELED with no data is how Top sees the user backing out, which
        // leaves it ready for the next click.
        shadowOf(top).receiveResult(started, Activity.RESULT_CANCELED, null);
        return started.getComponent().getClassName();
    }

    @Test
    public void homeShowsTheTabServersTabsAndSearchAndMapOpenTheScreensOfTheChosenTab() throws Exception {
        TopActivity top = openTop(app);
        // "Coupons" (ogapp://coupon) is not a scheme the app knows: left out
        assertEquals(List.of("Spots", "Events", "Model courses", "Recommended", "Beaches", "Stamp rally", "Travel tips", "Favorites"), tabTitles(top));
        // The DAO is read on its own single-thread executor and awaited with get(), keeping the
        // database query off the main looper thread. The first row's lastmodified must equal the
        // value the tab server supplied.
        assertEquals("1719600000", java.util.concurrent.Executors.newSingleThreadExecutor().submit(
                () -> TabDatabase.Companion.getInstance(app).TabEntityDao().getAll().get(0).getLastmodified()).get());

        assertEquals(SpotSearchActivity.class.getName(), openAndClose(top, app, R.id.search_field_layout));
        assertEquals(SpotMapActivity.class.getName(), openAndClose(top, app, R.id.button_map));
        ((ViewPager) top.findViewById(R.id.content_view_pager)).setCurrentItem(1, false);
        assertEquals(EventSearchActivity.class.getName(), openAndClose(top, app, R.id.search_field_layout));
        assertEquals(EventMapActivity.class.getName(), openAndClose(top, app, R.id.button_map));
    }

    @Test
    public void aLanguageTheTabServerHasNoTabsForGetsTheDefaultTabs() throws Exception {
        // Language and country are stored before the start. For Korean the server has no tabs, so
        // the five default titles appear in Korean.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keyLocaleChangerLanguage", "ko")
                .putString("keyLocaleChangerCountry", "KR").commit();
        TopActivity top = openTop(app);
        assertEquals(List.of("스폿", "이벤트", "모델 코스", "추천", "즐겨찾기"), tabTitles(top));
    }

    @Test
    public void theAreaChosenInAreaSelectionChangesTheHeaderAndTheWeather() throws Exception {
        // The controller is kept so the same TopActivity can later be paused and resumed. The two
        // first-start flags are stored before setup, as openTop does.
        ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keyIsStartupUserSettingAlreadyDisplayed", true)
                .putBoolean("keyIsDisplayedLocationInformationAcquisitionPurpose", true).commit();
        TopActivity top = controller.setup().get();
        settle();
        // Drains the screens opened so far, so the next intent read is the area selection.
        startedScreens(app);
        top.findViewById(R.id.layout_selected_area_home).performClick();
        Intent toAreas = shadowOf(app).getNextStartedActivity();
        assertEquals(SelectAreaActivity.class.getName(), toAreas.getComponent().getClassName());

        SelectAreaActivity areas = Robolectric.buildActivity(SelectAreaActivity.class, toAreas).setup().get();
        RecyclerView list = areas.findViewById(R.id.prefectureList);
        // A RecyclerView creates no child views until it is measured and laid out, so a fixed 1080
        // by 1920 pass is forced before getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(5, list.getAdapter().getItemCount());
        // without the location permission "Current location" can't be chosen
        assertFalse(list.getChildAt(0).isEnabled());
        // Clicking the fifth row returns 4 as the result code and stores 4 as the selected area,
        // so the code and the area index coincide here.
        list.getChildAt(4).performClick();
        assertEquals(4, shadowOf(areas).getResultCode());
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("keySelectedArea", -1));

        // The selection's result is passed back to Top, and a pause/resume cycle lets the home
        // screen reread the area and refresh the weather.
        shadowOf(top).receiveResult(toAreas, shadowOf(areas).getResultCode(), shadowOf(areas).getResultIntent());
        controller.pause().resume();
        settle();
        assertEquals("Ishigaki & Yaeyama Islands", ((TextView) top.findViewById(R.id.text_view_selected_area)).getText().toString());
        assertEquals(4, app.getSharedPreferences("weather", Context.MODE_PRIVATE).getInt("WEATHER_SELECTED_AREA", -1));
        // The expected icon is WeatherUtil's resource for the values 300 and 0, compared by the
        // resource id the background drawable was created from.
        assertEquals(WeatherUtil.Companion.getWeatherIconResource(300, 0),
                shadowOf(top.findViewById(R.id.view_drop_down_image_weather).getBackground()).getCreatedFromResId());
    }

    @Test
    public void theWeatherStripUsesItsForecastForAnHourAndOpensTheWeeklyForecast() throws Exception {
        ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keyIsStartupUserSettingAlreadyDisplayed", true)
                .putBoolean("keyIsDisplayedLocationInformationAcquisitionPurpose", true).commit();
        TopActivity top = controller.setup().get();
        settle();
        View icon = top.findViewById(R.id.view_drop_down_image_weather);
        assertEquals(View.VISIBLE, top.findViewById(R.id.layout_weather_home).getVisibility());
        // On a first start the weather strip is shown, with the icon for code 101 from the fetched
        // forecast.
        assertEquals(WeatherUtil.Companion.getWeatherIconResource(101, 0), shadowOf(icon.getBackground()).getCreatedFromResId());

        // within the hour the stored forecast is shown as it is; an hour later it is asked for again
        android.content.SharedPreferences weather = app.getSharedPreferences("weather", Context.MODE_PRIVATE);
        // Rewrites the stored daily forecast's telop from 101 to 200. Because the update time is
        // recent, the next resume shows 200 without fetching.
        weather.edit().putString("WEATHER_DAILY", weather.getString("WEATHER_DAILY", "").replace("\"telop\":\"101\"", "\"telop\":\"200\"")).commit();
        controller.pause().resume();
        settle();
        assertEquals(WeatherUtil.Companion.getWeatherIconResource(200, 0), shadowOf(icon.getBackground()).getCreatedFromResId());
        // 3_600_001 ms is one millisecond past an hour, so the next resume fetches again and the
        // fresh answer restores 101.
        weather.edit().putLong("WEATHER_UPDATE_TIME_DAILY", System.currentTimeMillis() - 3_600_001L).commit();
        controller.pause().resume();
        settle();
        assertEquals(WeatherUtil.Companion.getWeatherIconResource(101, 0), shadowOf(icon.getBackground()).getCreatedFromResId());

        // Clears earlier intents so the click below is the first screen read.
        startedScreens(app);
        top.findViewById(R.id.layout_weather_home).performClick();
        Intent toWeekly = shadowOf(app).getNextStartedActivity();
        assertEquals(WeatherActivity.class.getName(), toWeekly.getComponent().getClassName());
        // The weekly screen, built from the captured intent, shows the area name and today's
        // highest temperature. The sixth row, weekly_5, shows its own highest temperature.
        WeatherActivity weekly = Robolectric.buildActivity(WeatherActivity.class, toWeekly).setup().get();
        settle();
        assertEquals("Naha", ((TextView) weekly.findViewById(R.id.weather_title_text_view)).getText().toString());
        assertEquals("31", ((TextView) weekly.findViewById(R.id.weather_c_highest_temperature_text_view)).getText().toString());
        assertEquals("32", ((TextView) weekly.findViewById(R.id.weekly_5).findViewById(R.id.weekly_c_highest_temperature_text_view)).getText().toString());
    }
}

/*
 * Tests the Safety tab of the top screen and the screens it leads to: weather warnings by area,
 * eruption warnings and volcano details, earthquakes with tsunami advisories, the no-connection
 * message, and the tools (embassies, emergency calls, phrases, shelter map). Each flow opens the
 * tab through openSafetyTab and switches inner tabs with selectTab. Follow-on activities are built
 * from the intents the screens start, and results go back through receiveResult. Visible texts are
 * gathered with TestHost.texts and compared with the data the stubs serve. The embassy test resets
 * two static singletons and waits for the embassy file. The map test uses SearchTestSupport to
 * read and tap markers on the shadowed GoogleMap.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention;

import static jp.co.ralsato.j2g.okinawa2go.TestHost.texts;
import static jp.co.ralsato.j2g.okinawa2go.TestHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.TestHost;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.CountryInfoManager;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.EmbassyManager;
import jp.co.ralsato.j2g.okinawa2go.model.data.Eruption;
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.communication.CommunicationActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.earthquake.EarthquakeInformationDetailActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.embassy.EmbassyActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.embassy.EmergencyCallActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.eruption.EruptionWarningDetailActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.eruption.EruptionWarningViewModel;
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.weather.WeatherWarningSelectAreaActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.DisasterPreventionMapActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport;
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.DisasterPreventionSearchActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;
import stubs.maps.ShadowGoogleMap;

/** The disaster page of the top screen (Safety tab): its three information tabs and its tools. */
@RunWith(RobolectricTestRunner.class)
public class DisasterPreventionTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepare();
    }

    /**
     * A plain cast and read, so the caller must pass the id of a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The top screen with its Safety tab open. */
    TopActivity openSafetyTab() throws Exception {
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        settle();
        // The Safety tab loads its lists asynchronously, which is why it settles both before and
        // after the click.
        top.findViewById(R.id.tab_item_disaster).performClick();
        settle();
        return top;
    }

    /**
     * Selects the inner information tab by index: 0 weather, 1 eruption, 2 earthquake, as these
     * tests use them. It then settles so that tab's list fills.
     */
    static void selectTab(Activity activity, int index) throws InterruptedException {
        ((TabLayout) activity.findViewById(R.id.disasterTab)).getTabAt(index).select();
        settle();
    }

    @Test
    public void weatherWarningsOfTheSelectedAreaThenOfAnotherChosenArea() throws Exception {
        TopActivity top = openSafetyTab();
        RecyclerView list = top.findViewById(R.id.weatherWarningList);
        List<String> shown = texts(list);
        assertEquals("Naha & Central Okinawa Island", text(top, R.id.text_view_selected_area_disaster));
        // Both rows of the default area are present, each with its warnings joined on one line.
        assertTrue(shown.toString(), shown.contains("Naha") && shown.contains("Heavy rain warning Thunderstorm advisory"));
        assertTrue(shown.contains("Okinawa City") && shown.contains("Strong wind advisory"));

        top.findViewById(R.id.text_view_selected_area_disaster).performClick();
        // The area picker is started for a result, so its request intent is kept to send the
        // answer back.
        ShadowActivity.IntentForResult pick = shadowOf(top).getNextStartedActivityForResult();
        WeatherWarningSelectAreaActivity select = Robolectric.buildActivity(WeatherWarningSelectAreaActivity.class, pick.intent).setup().get();
        settle();
        RecyclerView areas = select.findViewById(R.id.prefectureList);
        // without location permission the current-location row says so and can't be chosen
        View current = areas.findViewHolderForAdapterPosition(0).itemView;
        assertFalse(current.isEnabled());
        assertTrue(texts(current).contains(select.getString(R.string.disaster_func_mess11)));
        // Row 3 is Miyako Islands. Picking it finishes the picker with a result.
        areas.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(select.isFinishing());
        // Sending the picker's result code and intent back to the top screen stands in for the
        // system returning to it.
        shadowOf(top).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        settle();

        shown = texts(list);
        assertEquals("Miyako Islands", text(top, R.id.text_view_selected_area_disaster));
        assertTrue(shown.toString(), shown.contains("Miyakojima") && shown.contains("Storm emergency warning High wave warning"));
        // Only the new area's warnings are listed, so Naha has gone.
        assertFalse(shown.contains("Naha"));
    }

    @Test
    public void eruptionWarningsByLevelAndTheDetailOfOne() throws Exception {
        TopActivity top = openSafetyTab();
        selectTab(top, 1);
        // The list id is eryptionWarningList, spelled as in the layout.
        RecyclerView list = top.findViewById(R.id.eryptionWarningList);
        List<String> shown = texts(list);
        assertEquals(shown.toString(), "Sakurajima", shown.get(0));
        assertEquals("Near-crater warning : Level 3", shown.get(1));
        List<String> byLevel = new ArrayList<>();
        // The adapter's items give the full order, highest alert level first, including rows that
        // may not be laid out on screen.
        for (Eruption volcano : ((EruptionWarningViewModel.EruptionWarningListAdapter) list.getAdapter()).getItemList()) {
            byLevel.add(volcano.getVolcano_name_en());
        }
        assertEquals(Arrays.asList("Sakurajima", "Suwanosejima", "Asosan", "Iwo-Torishima"), byLevel);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(top).getNextStartedActivity();
        // Tapping the first row, Sakurajima, starts the detail screen with volcano code 506.
        assertEquals(506, detail.getIntExtra("VOLCANO_CODE", -1));
        Activity sakurajima = Robolectric.buildActivity(EruptionWarningDetailActivity.class, detail).setup().get();
        settle();
        assertEquals("Sakurajima", text(sakurajima, R.id.volcano_name_text));
        assertEquals("3", text(sakurajima, R.id.level_value_text));
        assertEquals("Do not approach the volcano", text(sakurajima, R.id.level_message_text));
    }

    @Test
    public void volcanoWithoutAlertLevelShowsNoLevelRows() throws Exception {
        // Code 511 opens the detail screen directly, for a volcano that has no alert level, so the
        // level rows are GONE.
        Intent intent = new Intent(app, EruptionWarningDetailActivity.class).putExtra("VOLCANO_CODE", 511);
        Activity activity = Robolectric.buildActivity(EruptionWarningDetailActivity.class, intent).setup().get();
        settle();
        assertEquals("Iwo-Torishima", text(activity, R.id.volcano_name_text));
        assertEquals(View.GONE, activity.findViewById(R.id.level_value_text).getVisibility());
    }

    @Test
    public void earthquakesNewestFirstAndTheDetailWithItsTsunamiAdvisories() throws Exception {
        TopActivity top = openSafetyTab();
        selectTab(top, 2);
        RecyclerView list = top.findViewById(R.id.earthquakeList);
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 1 is the second newest quake. Its first text combines place and maximum intensity,
        // and it carries the label3 tag, while row 0 carries label2.
        List<String> second = texts(list.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("Near Miyako Island Max. intensity Intensity 4", second.get(0));
        assertTrue(second.contains(top.getString(R.string.disaster_detail_label3)));
        assertTrue(texts(list.findViewHolderForAdapterPosition(0).itemView).contains(top.getString(R.string.disaster_detail_label2)));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent detail = shadowOf(top).getNextStartedActivity();
        Activity quake = Robolectric.buildActivity(EarthquakeInformationDetailActivity.class, detail).setup().get();
        settle();
        assertEquals("6.1", text(quake, R.id.magnitude_value_text));
        assertEquals("About 10 km", text(quake, R.id.depth_value_text));
        List<String> advisories = texts(quake.findViewById(R.id.advisories_tsunami_base));
        assertTrue(advisories.toString(), advisories.contains("Miyako and Yaeyama region") && advisories.contains("Okinawa Island region"));
    }

    @Test
    public void withoutConnectionTheWeatherTabSaysSo() throws Exception {
        // A null active network makes the app see no connection, so the weather tab shows the
        // no-connect message instead of a list.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TopActivity top = openSafetyTab();
        assertEquals(top.getString(R.string.no_connect_internet), text(top, R.id.weather_warning_error_or_empty_text));
    }

    @Test
    public void toolsOpenEmbassiesOfTheUsersCountryEmergencyCallsAndPhrases() throws Exception {
        settle();
        // a fresh process: the singleton would still hold an earlier test's application
        ReflectionHelpers.setStaticField(EmbassyManager.class, "_embassyManager", null);
        ReflectionHelpers.setStaticField(CountryInfoManager.class, "_embassyManager", null);
        // the user's country, as the first-run settings screen stores it before it asks for the embassies
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keyUserSettingCountryCode", "US").commit();
        EmbassyManager.getInstance(app).downloadEmbassyInfos();
        // Polls for the downloaded embassy file up to 20 times, settling between checks, before
        // the Safety tab is opened.
        for (int i = 0; i < 20 && !new File(new AppEnvironment(app).getEmbassyFilePath()).exists(); i++) {
            settle();
        }
        TopActivity top = openSafetyTab();
        List<String> tools = texts(top.findViewById(R.id.disasterToolPager));
        assertTrue(tools.toString(), tools.contains("Evacuation shelters") && tools.contains("Embassies and consulates")
                && tools.contains("Emergency phrases"));

        top.findViewById(R.id.button_tools_2).performClick();
        EmbassyActivity embassy = Robolectric.buildActivity(EmbassyActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();
        settle();
        List<String> offices = texts(embassy.findViewById(R.id.embassy_list));
        // Only offices for the stored country, US, are listed, so the British embassy is absent.
        assertTrue(offices.toString(), offices.contains("Embassy of the United States of America") && offices.contains("U.S. Consulate General Naha"));
        assertFalse(offices.contains("British Embassy Tokyo"));
        embassy.findViewById(R.id.emergency_call_button).performClick();
        Activity calls = Robolectric.buildActivity(EmergencyCallActivity.class, shadowOf(embassy).getNextStartedActivity()).setup().get();
        calls.findViewById(R.id.emergency_police).performClick();
        // The police button starts a dial intent for 110.
        assertEquals("tel:110", shadowOf(calls).getNextStartedActivity().getDataString());

        top.findViewById(R.id.button_tools_3).performClick();
        Intent phrases = shadowOf(top).getNextStartedActivity();
        Activity communication = Robolectric.buildActivity(CommunicationActivity.class, phrases).setup().get();
        // The phrase screen loads the English emergency phrase page into its WebView.
        assertEquals("https://guide.example/resources/81/doc/help/JP/phrase_book/en/emergency.html",
                shadowOf((WebView) communication.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void shelterMapShowsTheSheltersAndTheSearchNarrowsThemToHospitals() throws Exception {
        // SearchTestSupport.start replaces the application with the one the map and search helpers
        // expect.
        app = SearchTestSupport.start();
        TopActivity top = openSafetyTab();
        top.findViewById(R.id.button_tools_1).performClick();
        DisasterPreventionMapActivity map = Robolectric.buildActivity(DisasterPreventionMapActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();
        GoogleMap google = SearchTestSupport.mapOf(map);
        // Markers are added asynchronously, so the test waits until all four shelter markers are
        // on the map.
        SearchTestSupport.waitFor(() -> SearchTestSupport.markerPlaces(google).size() == 4);
        // Compared as sets, so the order in which the markers were added does not matter.
        assertEquals(new HashSet<>(Arrays.asList("26.2125,127.6811", "26.2205,127.6905", "26.227,127.705", "24.8055,125.2811")),
                new HashSet<>(SearchTestSupport.markerPlaces(google)));
        // Tapping the Naha City Hall marker fills the info card with its name and category.
        ShadowGoogleMap.of(google).tapMarker(SearchTestSupport.markerAt(google, 26.2125, 127.6811));
        settle();
        assertEquals("Naha City Hall shelter", text(map, R.id.facility_name));
        assertEquals("Evacuation shelters", text(map, R.id.view_tag_info_card_text));

        map.findViewById(R.id.search_field).performClick();
        ShadowActivity.IntentForResult toSearch = shadowOf(map).getNextStartedActivityForResult();
        DisasterPreventionSearchActivity search = Robolectric.buildActivity(DisasterPreventionSearchActivity.class, toSearch.intent).setup().get();
        // Choosing Emergency hospitals under Disaster prevention and confirming returns the filter
        // to the map as an activity result.
        SearchTestSupport.tapCategory(search, "Disaster prevention", "Emergency hospitals");
        search.findViewById(R.id.button_search_confirm).performClick();
        shadowOf(map).receiveResult(toSearch.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        SearchTestSupport.waitFor(() -> SearchTestSupport.markerPlaces(google).size() == 1);
        // After filtering, only the hospital marker remains, one of the four places shown before.
        assertEquals(Arrays.asList("26.227,127.705"), SearchTestSupport.markerPlaces(google));
    }
}

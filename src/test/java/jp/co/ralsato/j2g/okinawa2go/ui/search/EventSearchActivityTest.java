/*
 * Follows a user from the event map through the event search screen and its calendar, then back to
 * the map, and checks which event markers remain. Robolectric does not launch the screens. Each
 * one is built from the intent that the previous screen started for result. Its result intent is
 * passed back through receiveResult, so the steps must run in stack order: map, search, calendar,
 * and back again. Marker counts are polled with waitFor because the map fills them in from
 * background work, not at once.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.mapOf;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.markerPlaces;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.settle;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.tapCategory;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.waitFor;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.EventMapActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.CalendarActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.EventSearchActivity;

@RunWith(RobolectricTestRunner.class)
public class EventSearchActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SearchTestSupport.start();
    }

    @Test
    public void eventsOfTheChosenCategoryOverTheChosenWeekShowOnTheEventMap() throws Exception {
        // The map starts with an empty SearchCondition under the same key the search screen later
        // returns, so the first markers come from no narrowing at all.
        EventMapActivity map = Robolectric.buildActivity(EventMapActivity.class,
                new Intent(app, EventMapActivity.class).putExtra("key_search_condition", new SearchCondition(Arrays.asList()))).setup().get();
        settle();
        GoogleMap googleMap = mapOf(map);
        waitFor(() -> markerPlaces(googleMap).size() == 6);   // the six events running today

        map.findViewById(R.id.search_field).performClick();
        // The search screen is built from the exact intent the map's click recorded, so it
        // receives the map's extras, and the map can later match the result to this request.
        Intent toSearch = shadowOf(map).getNextStartedActivityForResult().intent;
        EventSearchActivity search = Robolectric.buildActivity(EventSearchActivity.class, toSearch).setup().get();
        settle();

        // the calendar: today to a week from today
        search.findViewById(R.id.calendar_field_button).performClick();
        Intent toCalendar = shadowOf(search).getNextStartedActivityForResult().intent;
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, toCalendar).setup().get();
        calendar.findViewById(R.id.to_date_section).performClick();
        settle();
        // Taking today in Asia/Tokyo keeps the picked day from shifting when the test machine's
        // default zone is already on another date.
        Calendar inAWeek = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        inAWeek.add(Calendar.DATE, 7);
        // The to-date tap must have opened a DatePickerDialog as the latest dialog; any other
        // dialog shown in between would break this cast.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(inAWeek.get(Calendar.YEAR), inAWeek.get(Calendar.MONTH), inAWeek.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        calendar.findViewById(R.id.apply_button).performClick();
        // The calendar must finish with result code 100 before its result intent is handed back.
        // Passing the same toCalendar intent lets Robolectric pair the result with the search
        // screen's pending request.
        assertEquals(100, shadowOf(calendar).getResultCode());
        shadowOf(search).receiveResult(toCalendar, 100, shadowOf(calendar).getResultIntent());
        settle();

        tapCategory(search, "Events", "Music");
        search.findViewById(R.id.button_search_confirm).performClick();
        assertEquals(100, shadowOf(search).getResultCode());
        // Handing the search result to the map with the original toSearch intent is what makes the
        // map reload with the new condition.
        shadowOf(map).receiveResult(toSearch, 100, shadowOf(search).getResultIntent());
        // The count only drops from six to two after the map has reloaded, so this is polled
        // rather than checked at once.
        waitFor(() -> markerPlaces(googleMap).size() == 2);
        // Sunset Sanshin Concert (today) and Shuri Castle Court Music (in five days)
        assertEquals(new HashSet<>(Arrays.asList("26.221,127.671", "26.217,127.7195")), new HashSet<>(markerPlaces(googleMap)));
    }
}

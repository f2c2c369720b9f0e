package jp.co.ralsato.j2g.okinawa2go.ui.search;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InitializeData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData;
import stubs.maps.ShadowGoogleMap;
import stubs.maps.ShadowSupportMapFragment;

/** What the search and map tests share: the app's data as the opening screen builds it, and a user's taps. */
public final class SearchTestSupport {
    private SearchTestSupport() {}

    /** Stub servers up, the local DBs built from the bundled data, location allowed. */
    public static Application start() throws Exception {
        stubs.StubServers.start();
        // statics the JVM keeps from an earlier test: the view-model factory and the location helper
        // hold that test's Application
        for (java.lang.reflect.Field kept : new java.lang.reflect.Field[]{
                androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance"),
                jp.co.ralsato.j2g.okinawa2go.util.LocationUtil.class.getDeclaredField("locationUtilCore")}) {
            kept.setAccessible(true);
            kept.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        new InitializeData(app, new InitializeData.ProgressHandler() {
            @Override
            public void onProgressed(int current, int total) {
            }
        }).initializeEnvironment();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return app;
    }

    /** Lets the main looper and the background work (DB, stub servers) run. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
    }

    /** Lets the app run until the condition holds (at most 20 s of app time). */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
    }

    /** A tap on the row of the search screen's category list showing child under group. */
    public static void tapCategory(Activity activity, String group, String child) throws InterruptedException {
        ExpandableListView list = activity.findViewById(R.id.expandable_category);
        SearchExpandableListAdapter adapter = (SearchExpandableListAdapter) list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (adapter.getCategories().get(g).name.equals(group)) {
                list.expandGroup(g);
                List<ContentsListPopupData> children = adapter.getSubCategories().get(g);
                for (int c = 0; c < children.size(); c++) {
                    ContentsListPopupData row = children.get(c);
                    if ((row.displayName.isEmpty() ? row.name : row.displayName).equals(child)) {
                        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                        settle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no row " + group + " / " + child);
    }

    /** The map on a map screen (the one its SupportMapFragment's host keeps). */
    public static GoogleMap mapOf(FragmentActivity activity) {
        return ShadowSupportMapFragment.mapOf((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_map));
    }

    /** "lat,lng" of each marker on the map. */
    public static List<String> markerPlaces(GoogleMap map) {
        List<String> places = new ArrayList<>();
        for (Marker marker : ShadowGoogleMap.of(map).getMarkers()) {
            LatLng p = marker.getPosition();
            places.add(p.latitude + "," + p.longitude);
        }
        return places;
    }

    /** The marker at this place. */
    public static Marker markerAt(GoogleMap map, double latitude, double longitude) {
        for (Marker marker : ShadowGoogleMap.of(map).getMarkers()) {
            if (marker.getPosition().latitude == latitude && marker.getPosition().longitude == longitude) {
                return marker;
            }
        }
        throw new AssertionError("no marker at " + latitude + "," + longitude + " in " + markerPlaces(map));
    }
}

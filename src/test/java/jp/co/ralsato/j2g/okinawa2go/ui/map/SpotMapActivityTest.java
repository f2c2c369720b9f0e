package jp.co.ralsato.j2g.okinawa2go.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InitializeData;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.SpotMapActivity;
import stubs.maps.ShadowGoogleMap;
import stubs.maps.ShadowSupportMapFragment;

@RunWith(RobolectricTestRunner.class)
public class SpotMapActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        boolean ok = new InitializeData(app, new InitializeData.ProgressHandler() {
            @Override
            public void onProgressed(int current, int total) {
            }
        }).initializeEnvironment();
        System.out.println("init " + ok);
        System.out.println("lang " + new jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment(app).getLangCode());
        java.nio.file.Files.walk(app.getDatabasePath("x").getParentFile().toPath()).forEach(p -> System.out.println("  db file " + p));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
    }

    @Test
    public void spotsAroundTheAreaBecomeMarkersWhoseTapOpensPopupAndDetail() throws Exception {
        Intent start = new Intent(app, SpotMapActivity.class).putExtra("key_search_condition", new jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition(java.util.Collections.emptyList()));
        SpotMapActivity activity = Robolectric.buildActivity(SpotMapActivity.class, start).setup().get();
        settle();
        GoogleMap map = ShadowSupportMapFragment.mapOf((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_map));
        List<Marker> markers = ShadowGoogleMap.of(map).getMarkers();
        System.out.println("markers: " + markers.size() + " camera " + map.getCameraPosition());
        jp.co.ralsato.j2g.okinawa2go.ui.map.viewmodel.SpotMapViewModel vm = androidx.lifecycle.ViewModelProviders.of(activity).get(jp.co.ralsato.j2g.okinawa2go.ui.map.viewmodel.SpotMapViewModel.class);
        System.out.println("db " + vm.getContentsListDataDb().getValue() + " gnavi " + vm.getContentsListDataGnavi().getValue() + " season " + vm.getContentsListDataSeason().getValue() + " wifi " + vm.getFreeWiFiSpotData().getValue() + " cond " + vm.getSearchCondition().getValue());
        if (vm.getContentsListDataDb().getValue() != null) for (jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData d : vm.getContentsListDataDb().getValue()) System.out.println(" - " + d.title + " icon=" + d.icon + " type=" + d.searchableType);
        assertTrue(markers.size() >= 2);
        ShadowGoogleMap.of(map).tapMarker(markers.get(0));
        settle();
        TextView title = activity.findViewById(R.id.text_view_title_popup);
        System.out.println("popup: " + title.getText());
        activity.findViewById(R.id.layout_frame_touch_overlay_popup).performClick();
        settle();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
    }
}

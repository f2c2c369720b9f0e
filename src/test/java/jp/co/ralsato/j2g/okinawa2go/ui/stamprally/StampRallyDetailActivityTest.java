/*
 * Drives the stamp-rally card screen and the spot detail screen under Robolectric. It checks that
 * stamps stored through the StampRally companion show on the card grid, that the prize-exchange
 * dialog closes the rally only on the accepted code, and that the spot screen's stamp button
 * follows the device position. open() builds a fresh card for rally 4004 and exchange() drives the
 * code dialog, both ending with settle() so background work lands before assertions. standAt()
 * grants fine location and pushes a GPS fix before the screen that reads it is built. Stamps
 * stored through env persist between open() calls within a test, so a reopened card shows the new
 * state.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.stamprally;

import static jp.co.ralsato.j2g.okinawa2go.TestHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.TestHost;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.ui.camera.StampRallyARActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity;

@RunWith(RobolectricTestRunner.class)
public class StampRallyDetailActivityTest {
    private Application app;
    private AppEnvironment env;

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepare();
        // The StampRally companion reads and writes through this AppEnvironment, which wraps the
        // same application the activities run in, so stamps set here are what the screens load.
        env = new AppEnvironment(app);
    }

    /**
     * Builds a new card activity on every call, so it rereads the stored stamps. The extras give
     * rally 4004 and its title, and flag the item as a stamp rally.
     */
    StampRallyDetailActivity open() throws Exception {
        Intent intent = new Intent(app, StampRallyDetailActivity.class).putExtra("extraContentsItemId", "4004")
                .putExtra("extraTitle", "Market town stamp card").putExtra("extraContentsIsStampRally", true);
        // setup() takes the activity through create, start and resume. settle() then lets the
        // asynchronous loads finish before the grid or buttons are read.
        StampRallyDetailActivity activity = Robolectric.buildActivity(StampRallyDetailActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Grants fine location and pushes one GPS fix, stamped with the current time, through the
     * shadow LocationManager. Tests call it before building the screen that uses the position.
     */
    void standAt(double latitude, double longitude) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
    }

    /**
     * Clicks the exchange button and takes the newest AlertDialog, whose custom view the test
     * expects to be a single EditText. It types the code, presses the positive button and settles
     * so the result is applied.
     */
    static void exchange(StampRallyDetailActivity activity, String code) throws Exception {
        activity.findViewById(R.id.stampRallyDetailPrizeExchangeButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void stampCardShowsTheStampsAndTheRightPrizeCodeClosesTheRally() throws Exception {
        // Only spot 2004 is stamped. The first cell shows its stamp, the second cell's stamp stays
        // INVISIBLE (it keeps its space rather than collapsing), and the exchange button stays
        // GONE because the card is incomplete.
        StampRally.Companion.setStampRallySpotStamp(env, "2004", "1201");
        StampRallyDetailActivity activity = open();
        GridView grid = activity.findViewById(R.id.stampRallyDetailSpotsView);
        assertEquals(2, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("1: Makishi Public Market", ((TextView) first.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.stampRallyDatailStampRallyStamp).getVisibility());
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.stampRallyDatailStampRallyStamp).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stampRallyDetailPrizeExchangeButton).getVisibility());

        // With 2006 and 2005 also stamped, a freshly opened card offers the exchange. The accepted
        // code then shows the finish image, hides the button and stores the rally as exchanged.
        StampRally.Companion.setStampRallySpotStamp(env, "2006", "1301");
        StampRally.Companion.setStampRallySpotStamp(env, "2005", "1202");
        activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stampRallyDetailPrizeExchangeButton).getVisibility());
        exchange(activity, "MARKET2024");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stampRallyDetailStampRallyFinishImageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stampRallyDetailPrizeExchangeButton).getVisibility());
        assertTrue(StampRally.Companion.getStampRallyPrizeExchanged(env, "4004"));
    }

    @Test
    public void wrongPrizeCodeLeavesThePrizeToExchange() throws Exception {
        // Stamps the same three spots as the previous test, here with an empty second value, which
        // is still enough for the exchange flow to run.
        for (String spot : new String[]{"2004", "2006", "2005"}) {
            StampRally.Companion.setStampRallySpotStamp(env, spot, "");
        }
        StampRallyDetailActivity activity = open();
        // A code other than the accepted one leaves everything unchanged: no finish image, the
        // button still offered, and the exchanged flag still false.
        exchange(activity, "SHURI2024");
        assertEquals(View.GONE, activity.findViewById(R.id.stampRallyDetailStampRallyFinishImageView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stampRallyDetailPrizeExchangeButton).getVisibility());
        assertFalse(StampRally.Companion.getStampRallyPrizeExchanged(env, "4004"));
    }

    @Test
    public void stampTakenAtTheSpotAppearsOnTheCard() throws Exception {
        // The test treats this position as within stamping range of spot 2004, so the stamp button
        // on its detail screen is enabled.
        standAt(26.2146, 127.6905);
        StampRallyDetailActivity card = open();
        GridView grid = card.findViewById(R.id.stampRallyDetailSpotsView);
        // Clicking the first cell starts DetailActivity for spot 2004, carrying the rally id 4004
        // as extraModelCourseID. That is the intent the detail screen is then built from.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent spot = shadowOf(app).getNextStartedActivity();
        assertEquals("2004", spot.getStringExtra("extraContentsItemId"));
        assertEquals("4004", spot.getStringExtra("extraModelCourseID"));

        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, spot).setup().get();
        settle();
        View stamp = detail.findViewById(R.id.detailButtonStampToggle);
        assertTrue(stamp.isShown() && stamp.isEnabled());
        // One click stamps directly. The stamp image shows, the stored count for 2004 becomes 1,
        // and a reopened card shows the stamp in its first cell.
        stamp.performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detailStampRallyImageView).getVisibility());
        assertEquals(1, StampRally.Companion.getStampRallyStampedSpot(env, "2004"));
        card = open();
        grid = card.findViewById(R.id.stampRallyDetailSpotsView);
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.stampRallyDatailStampRallyStamp).getVisibility());
    }

    @Test
    public void stampButtonStaysOffAwayFromTheSpot() throws Exception {
        // The test treats this position as away from spot 2004. The button is shown but disabled,
        // and the distance text is given in metres.
        standAt(26.2124, 127.6792);
        Intent spot = new Intent(app, DetailActivity.class).putExtra("extraContentsItemId", "2004").putExtra("extraModelCourseID", "4004");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, spot).setup().get();
        settle();
        View stamp = detail.findViewById(R.id.detailButtonStampToggle);
        assertTrue(stamp.isShown());
        assertFalse(stamp.isEnabled());
        assertTrue(((TextView) detail.findViewById(R.id.distanceTextView)).getText().toString().endsWith("m"));
    }

    @Test
    public void arStampReturnedByTheCameraIsStampedAndClosesTheSpot() throws Exception {
        // The extraContentsIsYurucharaStampRally flag makes the stamp button start
        // StampRallyARActivity with the spot id instead of stamping. Nothing is stored until the
        // camera screen returns.
        standAt(26.2146, 127.6905);
        Intent spot = new Intent(app, DetailActivity.class).putExtra("extraContentsItemId", "2004")
                .putExtra("extraModelCourseID", "4004").putExtra("extraContentsIsYurucharaStampRally", true);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, spot).setup().get();
        settle();
        detail.findViewById(R.id.detailButtonStampToggle).performClick();
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(StampRallyARActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("2004", camera.getStringExtra("spot_id"));
        assertEquals(0, StampRally.Companion.getStampRallyStampedSpot(env, "2004"));
        // A RESULT_OK from the camera, even with an empty intent, stores the stamp and finishes
        // the detail screen.
        shadowOf(detail).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent());
        assertEquals(1, StampRally.Companion.getStampRallyStampedSpot(env, "2004"));
        assertTrue(detail.isFinishing());
    }
}

/*
 * Runs the geofence notification service end to end on a simulated device. setUp builds the host
 * data, marks the data as initialized, clears the static LocationUtil core, the fence data and the
 * refresh flag, grants fine location, enables both providers and places the device at PORT. Each
 * test calls ServiceUtil.checkAllService, then waitFor pumps the main looper and creates, starts
 * and destroys the services the app asks for, while moveTo sends new fixes. Results are read from
 * the shadow NotificationManager, GeofenceNotify's static fence data and the stub's fence list.
 * The first test follows one notification from entering a spot to its detail screen; the second
 * checks the cases that post nothing and that Stop removes the fences.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.co.ralsato.j2g.okinawa2go.TestHost;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServiceUtil;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.other.GPSNotifyDialogActivity;
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil;

@RunWith(RobolectricTestRunner.class)
public class GeofenceNotifyTest {
    // the GPS-notify spots of the bundled data: Kokusai Street (2003) and Makishi Public Market (2004)
    private static final double[] KOKUSAI = {26.2150, 127.6870};
    private static final double[] MAKISHI = {26.2140, 127.6900};
    /**
     * PORT is the starting fix, outside both spot fences; NEARBY is used to leave the market while
     * staying close to it.
     */
    private static final double[] PORT = {26.2124, 127.6792};
    private static final double[] NEARBY = {26.2110, 127.6930};
    private Application app;
    /** The services the system has running: a started service is created once and then only given each start. */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepare();
        // Stored as true so that app code reading keyIsDataInitialized sees the local data as
        // ready.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keyIsDataInitialized", true).commit();
        // The static core is cleared so LocationUtil is built again with this test's application
        // and its location manager.
        Field core = LocationUtil.class.getDeclaredField("locationUtilCore");
        core.setAccessible(true);
        core.set(null, null);
        // Cleared so that fencesRegistered only turns true for fences registered during this test.
        GeofenceNotify.mGeofenceNotifyData = null;
        // statics survive from test to test: a refresh task of an earlier test may not have reached onPostExecute
        Field updating = GeofenceNotifyUtil.class.getDeclaredField("isAsyncSpotInfoUpdating");
        updating.setAccessible(true);
        updating.set(null, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The first fix is in place before any service starts, so fences are laid out around PORT.
        moveTo(PORT, 10f);
    }

    /**
     * The accuracy parameter lets a test send a vague fix, 500 m, as well as a precise one of 10
     * m.
     */
    private void moveTo(double[] place, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place[0]);
        fix.setLongitude(place[1]);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Lets the main thread and the app's worker threads run, starting the services the app asks for as the system does. */
    private void waitFor(BooleanSupplier done) throws Exception {
        // At least 10 rounds run even when done is already true, so waitFor(() -> true) still lets
        // about 1 s of looper time pass; after 300 rounds, 30 s of looper time, the final
        // assertion fails the test.
        for (int i = 0; i < 300 && (i < 10 || !done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
                String name = service.getComponent().getClassName();
                if (!running.containsKey(name)) {
                    // The first start of a class builds and creates the service; asSubclass throws
                    // if the named component is not a Service.
                    running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create());
                }
                // Every start, the first included, is given to the service with flags 0 and start
                // id 1.
                running.get(name).withIntent(service).startCommand(0, 1);
            }
            for (Intent service = shadowOf(app).getNextStoppedService(); service != null; service = shadowOf(app).getNextStoppedService()) {
                // A stop for a service that is not running is ignored; a later start of that class
                // creates it anew.
                ServiceController<? extends Service> stopped = running.remove(service.getComponent().getClassName());
                if (stopped != null) {
                    stopped.destroy();
                }
            }
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Joins the text of each notification with " / "; the assertions use it as their message, so a
     * failure shows what was posted.
     */
    private String texts() {
        StringBuilder texts = new StringBuilder();
        for (Notification notification : notifications()) {
            texts.append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append(" / ");
        }
        return texts.toString();
    }

    private static boolean fencesRegistered() {
        List<GeofenceNotify.GeofenceNotifyData> data = GeofenceNotify.mGeofenceNotifyData;
        // Kind 1 is the refresh circle and kind 0 a spot fence, as the first test counts them.
        return data != null && data.stream().anyMatch(d -> d.kind == 1);
    }

    private static boolean flag(String name) {
        try {
            Field field = GeofenceNotifyUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            // A missing or non-boolean field fails the test instead of reading as false.
            throw new AssertionError(e);
        }
    }

    /** The fences the Play-services stand-in holds. */
    private static List<?> fences() throws ReflectiveOperationException {
        // The live static list is returned, so the polling loop after Stop sees fences as they are
        // removed.
        Field fences = stubs.location.ShadowGeofencingApi.class.getDeclaredField("FENCES");
        fences.setAccessible(true);
        return (List<?>) fences.get(null);
    }

    @Test
    public void enteringAGpsNotifySpotPostsANotificationThatOpensTheSpot() throws Exception {
        ServiceUtil.checkAllService(app);
        waitFor(GeofenceNotifyTest::fencesRegistered);
        // two spot fences, and a refresh circle of 0.666 x the distance to the farthest of them
        assertEquals(2, GeofenceNotify.mGeofenceNotifyData.stream().filter(d -> d.kind == 0).count());
        float[] farthest = new float[1];
        // PORT to MAKISHI is roughly 1093 m (about 178 m north and 1079 m east), so the expected
        // radius is roughly 728 m, within 1 m.
        Location.distanceBetween(PORT[0], PORT[1], MAKISHI[0], MAKISHI[1], farthest);
        float refresh = GeofenceNotify.mGeofenceNotifyData.stream().filter(d -> d.kind == 1).findFirst().get().radius;
        assertEquals(farthest[0] * 0.666f, refresh, 1f);

        moveTo(KOKUSAI, 10f);
        // Entering the Kokusai Street fence with a 10 m fix should post exactly one notification.
        waitFor(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("Kokusai Street is right here: shops, food stalls and live music.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the user taps the notification: the dialog names the spot, OK opens its detail
        notification.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        // setup takes the activity through create, start and resume, which shows the dialog read
        // on the next line.
        GPSNotifyDialogActivity dialogActivity = Robolectric.buildActivity(GPSNotifyDialogActivity.class, tapped).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Kokusai Street", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent detail = shadowOf(dialogActivity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail is opened by the spot's id, 2003 for Kokusai Street.
        assertEquals("2003", detail.getStringExtra("extraContentsItemId"));
    }

    @Test
    public void aVagueFixAndASpotAlreadyNotifiedPostNothingAndStopRemovesTheFences() throws Exception {
        ServiceUtil.checkAllService(app);
        waitFor(GeofenceNotifyTest::fencesRegistered);

        // A 500 m accuracy is taken as too vague to count as entering the market.
        moveTo(MAKISHI, 500f);
        waitFor(() -> true);
        assertEquals(texts(), 0, notifications().size());

        // Going back to PORT first makes the next precise fix at the market a fresh entry, which
        // posts the one notification.
        moveTo(PORT, 10f);
        waitFor(() -> true);
        moveTo(MAKISHI, 10f);
        waitFor(() -> notifications().size() == 1);
        // away from the market, but not 5 fence radii away: no second notification on coming back
        moveTo(NEARBY, 10f);
        waitFor(() -> true);
        moveTo(MAKISHI, 10f);
        waitFor(() -> true);
        // The count stays at one because NEARBY is too close to the market for a new entry there
        // to notify again.
        assertEquals(texts(), 1, notifications().size());

        // let a refresh the last fixes started finish first; Stop removes the fences on a thread of its own, which on a
        // device gets there before the system stops the service (whose client it removes them with): wait for it too
        waitFor(() -> !flag("isAsyncSpotInfoUpdating"));
        GeofenceNotify.Stop(app);
        // Waits at most about 5 s of real time and does not fail by itself; the check after the
        // last move shows whether the fences are gone.
        for (int i = 0; i < 250 && !fences().isEmpty(); i++) {
            Thread.sleep(20);
        }
        waitFor(() -> true);
        moveTo(KOKUSAI, 10f);
        waitFor(() -> true);
        // With the service stopped and its fences removed, entering Kokusai Street posts nothing,
        // so the count stays at one.
        assertEquals(texts(), 1, notifications().size());
    }
}

/*
 * Tests the camera features end to end: the camera tab cards on the top screen, the AR mascot
 * camera, the stamp-rally AR screen, and the QR reader. The AR tests simulate a GPS fix with
 * deviceAt before and after building the screen. They wait with settle, then draw the ARTagView
 * and tap its centre with tapMascotAhead, because the mascot straight ahead is drawn there. The QR
 * tests set the camera.scene system property to supply what the camera sees, and tearDown clears
 * it so it does not carry into the next test. Results are read from the intents and activity
 * results that Robolectric records.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.time.Duration;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.TestHost;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.ui.tool.ToolWebViewActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // TestHost.prepare supplies the application. Marking the startup user-setting screen as
        // already shown keeps the top screen from opening it over the tabs.
        app = TestHost.prepare();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keyIsStartupUserSettingAlreadyDisplayed", true).commit();
    }

    @After
    public void tearDown() {
        // System properties live for the whole JVM, so a scene left set here would feed the next
        // QR test.
        System.clearProperty("camera.scene");
    }

    /**
     * Gives background work time to post back. Each of the 16 rounds moves the main looper 250 ms
     * ahead and sleeps 50 ms of real time. That is 4 s of looper time and about 0.8 s of wall time
     * in total.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 16; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
    }

    /** The device: location on (GPS and network) with a fix at lat, lng. */
    void deviceAt(double lat, double lng) {
        // Location services and both providers are switched on, so the screens' provider checks
        // pass before the fix is delivered.
        ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        // Wall time and elapsed-realtime stamps are both set to now, so the fix counts as current
        // rather than stale.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lm.simulateLocation(fix);
    }

    /**
     * Searches only the direct children of the AR container and returns the first ARTagView found.
     * It fails the test if there is none.
     */
    static ARTagView tagView(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.ar_container_layout);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ARTagView) {
                return (ARTagView) container.getChildAt(i);
            }
        }
        throw new AssertionError("no tag view");
    }

    /** Draws the AR view as the screen does, then taps its centre, where the mascot straight ahead stands. */
    static void tapMascotAhead(Activity activity) {
        ARTagView tags = tagView(activity);
        // Drawing into a bitmap the size of the view lays out the tags on screen, which the touch
        // handling needs before a tap can hit one.
        tags.draw(new Canvas(Bitmap.createBitmap(tags.getWidth(), tags.getHeight(), Bitmap.Config.ARGB_8888)));
        // Only an ACTION_DOWN at the centre point (width/2, height/2) is sent, with no ACTION_UP.
        // The idle call after it lets the handlers it posts run.
        tags.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tags.getWidth() / 2f, tags.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraTabCardsOpenMascotCameraAndQrReader() throws Exception {
        // setup() runs create, start and resume, so the tabs are live before they are clicked.
        ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class).setup();
        TopActivity top = controller.get();
        settle();
        top.findViewById(R.id.tab_item_camera).performClick();
        settle();
        top.findViewById(R.id.camera_char_base).findViewById(R.id.execution_button).performClick();
        assertEquals(MascotActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());

        // A pause and resume simulate returning from the mascot camera, so the QR card's button is
        // checked on a resumed screen.
        controller.pause().resume();   // back from the mascot camera
        View qr = top.findViewById(R.id.camera_qr_base).findViewById(R.id.execution_button);
        assertEquals("Start QR code reader", ((TextView) qr).getText().toString());
        qr.performClick();
        assertEquals(QRActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mascotCameraShowsNearbyMascotFramesPhotoAndSavesItToTheGallery() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // The first fix is in place before the activity exists, so it is there as soon as the
        // screen starts.
        deviceAt(26.2100, 127.6870);   // 550 m south of the Kokusai Street shisa
        MascotActivity activity = Robolectric.buildActivity(MascotActivity.class).setup().get();
        // The second, identical fix arrives after setup, while the screen is running and can
        // receive it as a new update.
        deviceAt(26.2100, 127.6870);   // the next GPS fix
        settle();
        // After settling, the mascot data file has been written to the app's mascot path, which
        // shows the nearby mascots were fetched.
        assertTrue(new File(new AppEnvironment(activity).getMascotJsonFilePath(), "mascot.json").exists());

        tapMascotAhead(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ar_logo_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.FlipCameraButton).getVisibility());

        activity.findViewById(R.id.CameraButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shutter must produce exactly one JPEG in DCIM/MyPhoto, plus exactly one insert into
        // the external images MediaStore.
        File[] photos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MyPhoto").listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpg"));
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().stream()
                .filter(s -> s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)).count());
        // The shutter button is enabled again after the save, so another photo can be taken.
        assertTrue(activity.findViewById(R.id.CameraButton).isEnabled());

        activity.onBackPressed();   // back leaves the photo frame first
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ar_logo_view).getVisibility());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.mascotMenuButton).performClick();
        ListView menu = activity.findViewById(R.id.PopupChooserListView);
        // Clicks the menu row at position 1. The URL it opens must be element 1 of the mascot-menu
        // URL array.
        menu.performItemClick(null, 1, 1);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(MascotWebViewerActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(app.getResources().getStringArray(R.array.array_app_setting_mascot_menu_url)[1], web.getDataString());
    }

    @Test
    public void stampMascotAtTheSpotReturnsTheStampOnlyOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // The spot coordinates passed in the intent (26.2160, 127.6800) lie north of this fix at
        // the same longitude.
        deviceAt(26.2150, 127.6800);   // 110 m south of Fukushuen Garden (spot 2008)
        Intent intent = new Intent(app, StampRallyARActivity.class).putExtra("spot_id", "2008").putExtra("stamp_id", "4003")
                .putExtra("spot_latitude", 26.2160).putExtra("spot_longitude", 127.6800);
        StampRallyARActivity activity = Robolectric.buildActivity(StampRallyARActivity.class, intent).setup().get();
        deviceAt(26.2150, 127.6800);
        settle();
        tapMascotAhead(activity);
        // Tapping the mascot at a spot not yet stamped finishes the screen with RESULT_OK and
        // stamp_tapped=true, which is how the caller learns of the stamp.
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("stamp_tapped", false));

        // a spot already stamped: the mascot is shown but no second stamp is returned
        StampRallyARActivity again = Robolectric.buildActivity(StampRallyARActivity.class, new Intent(intent).putExtra("stamped", true)).setup().get();
        // The longitude is shifted by 0.0001 so the running screen receives a fix that differs
        // from the one set before it was built.
        deviceAt(26.2150, 127.6801);
        settle();
        tapMascotAhead(again);
        assertFalse(again.isFinishing());
    }

    @Test
    public void qrReaderOpensWebPagesAndShowsOtherText() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The reader yields the text after the qr: prefix. The asserted result shows that a URL
        // goes to ToolWebViewActivity with that URL as its data.
        System.setProperty("camera.scene", "qr:http://127.0.0.1:18080/guide/index.html");
        Robolectric.buildActivity(QRActivity.class).setup();
        settle();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(ToolWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/guide/index.html", web.getDataString());

        // Content that is not a web address goes to QRResultActivity instead, and that screen
        // shows the exact text.
        System.setProperty("camera.scene", "qr:Shisa sticker no. 42");
        Robolectric.buildActivity(QRActivity.class).setup();
        settle();
        Intent text = shadowOf(app).getNextStartedActivity();
        assertEquals(QRResultActivity.class.getName(), text.getComponent().getClassName());
        QRResultActivity result = Robolectric.buildActivity(QRResultActivity.class, text).setup().get();
        assertEquals("Shisa sticker no. 42", ((TextView) result.findViewById(R.id.qr_result_textview)).getText().toString());
    }

    @Test
    public void qrReaderAsksForTheCameraAndReadsOnceAllowed() throws Exception {
        System.setProperty("camera.scene", "qr:Shisa sticker no. 7");
        // No CAMERA permission is granted here, unlike the previous tests, so the reader has to
        // ask for it.
        QRActivity activity = Robolectric.buildActivity(QRActivity.class).setup().get();
        settle();
        // the system's permission dialog, and no reading yet
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // The permission request is the only intent queued, which shows nothing was read before
        // the answer.
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // 0 is PackageManager.PERMISSION_GRANTED. Delivering the result by hand stands in for the
        // system dialog's reply.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        settle();
        Intent text = shadowOf(app).getNextStartedActivity();
        assertEquals(QRResultActivity.class.getName(), text.getComponent().getClassName());
        // Once permission is granted, the scanned text reaches QRResultActivity in the
        // extraQrResultContents extra.
        assertEquals("Shisa sticker no. 7", text.getStringExtra("extraQrResultContents"));
    }
}

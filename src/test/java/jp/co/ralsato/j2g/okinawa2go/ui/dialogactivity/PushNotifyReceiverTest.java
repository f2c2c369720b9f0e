/*
 * Tests the Parse push receiver. push sends Parse's RECEIVE broadcast with JSON data carrying
 * screen, kbn, alert and msg. With an app screen in front, the push opens
 * PushNotifyDialogActivity, and okOf presses its OK button to reveal the screen that opens next.
 * The push can also be switched off in preferences. With the app closed, the push becomes a
 * notification whose tap starts the app and later the kept spot. setUp keeps a plain Activity
 * running as the front screen and drains earlier started intents, so each assertion reads only
 * intents caused by the push.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.dialogactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.ApplicationShare;
import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.TestHost;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.kickapp.KickAppActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;

@RunWith(RobolectricTestRunner.class)
public class PushNotifyReceiverTest {
    private Application app;
    /**
     * Held so the closed-app test can tear the front screen down through its lifecycle.
     */
    private ActivityController<Activity> front;

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepare();
        // an app screen in front
        front = Robolectric.buildActivity(Activity.class).setup();
        // The loop body is empty on purpose: each call removes one queued intent, until none are
        // left.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens started before
        }
    }

    /** The push service's delivery: Parse's RECEIVE broadcast with the push's data. */
    private void push(String screen, String kbn, String alert, String msg) throws Exception {
        String data = new JSONObject().put("screen", screen).put("kbn", kbn).put("alert", alert).put("msg", msg).toString();
        // setPackage keeps the broadcast inside the app's own package, where the receiver is
        // registered.
        app.sendBroadcast(new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE).setPackage(app.getPackageName())
                .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data));
        // Idling the main looper delivers the broadcast, so the receiver has run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The screen the dialog's OK opens for a push in front. */
    private Intent okOf(String screen, String kbn, String msg) throws Exception {
        // The alert text is fixed to "News", because only the dialog's message (msg) and the
        // opened screen are checked through this helper.
        push(screen, kbn, "News", msg);
        Intent toDialog = shadowOf(app).getNextStartedActivity();
        assertEquals(PushNotifyDialogActivity.class.getName(), toDialog.getComponent().getClassName());
        Robolectric.buildActivity(PushNotifyDialogActivity.class, toDialog).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aSpotPushInFrontOpensTheDialogWhoseOkOpensTheSpot() throws Exception {
        Intent toDetail = okOf("spot", "2003", "Street festival tonight on Kokusai Street");
        assertEquals("Street festival tonight on Kokusai Street",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(DetailActivity.class.getName(), toDetail.getComponent().getClassName());
        assertEquals("2003", toDetail.getStringExtra("extraContentsItemId"));
        // A push that arrives while the app is in front posts no notification, only the dialog.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aListPushOpensHomesSpotListOfItsCategoryOrOfAllWhenTheCategoryIsGone() throws Exception {
        Intent toTop = okOf("list", "1001", "");
        assertEquals("ogapp://category/1001", toTop.getDataString());
        TopActivity top = Robolectric.buildActivity(TopActivity.class, toTop).setup().get();
        TestHost.settle();
        assertEquals("Sightseeing", ((TextView) top.findViewById(R.id.text_view_search_field)).getText().toString());

        // Category 9999 is not found, so the URI drops the id and the list covers all categories.
        assertEquals("ogapp://category", okOf("list", "9999", "").getDataString());
    }

    @Test
    public void withThePushSwitchOffNothingIsShown() throws Exception {
        // With keyParsePush set to 1, the push starts no screen and posts no notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("keyParsePush", 1).commit();
        push("spot", "2003", "News from Kokusai Street", "Street festival tonight on Kokusai Street");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aPushWithTheAppClosedIsANotificationThatStartsTheAppAndThenTheSpot() throws Exception {
        front.pause().stop().destroy();
        // no app screen left: the counts that earlier tests' screens left behind are the closed app's
        for (String name : new String[] {"resumed", "paused"}) {
            // The resumed and paused counters are static fields in ApplicationShare. They are
            // reset to 0 by reflection, so the receiver treats the app as closed.
            Field count = ApplicationShare.class.getDeclaredField(name);
            count.setAccessible(true);
            count.setInt(null, 0);
        }
        // The static screen count in BaseActivity is cleared for the same reason.
        Field screens = BaseActivity.class.getDeclaredField("baseActivityInstansNum");
        screens.setAccessible(true);
        screens.setInt(null, 0);

        push("spot", "2003", "News from Kokusai Street", "");
        // With the app closed, nothing is started. One notification is posted instead, and its
        // text is the push's alert.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, notifications().size());
        assertEquals("News from Kokusai Street", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the tap: Parse's OPEN reaches the receiver, the dialog keeps the spot and the app starts
        notifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toDialog = shadowOf(app).getNextStartedActivity();
        assertEquals(PushNotifyDialogActivity.class.getName(), toDialog.getComponent().getClassName());
        Robolectric.buildActivity(PushNotifyDialogActivity.class, toDialog).setup();
        // Setting up the dialog activity starts KickAppActivity to bring the app up.
        assertEquals(KickAppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // when the top screen comes up, it opens the kept spot
        Robolectric.buildActivity(TopActivity.class).setup();
        Intent toDetail = shadowOf(app).getNextStartedActivity();
        // Skips the other screens the top screen starts on its own until the DetailActivity intent
        // is found. That intent carries the kept spot id 2003.
        while (toDetail != null && !toDetail.getComponent().getClassName().equals(DetailActivity.class.getName())) {
            toDetail = shadowOf(app).getNextStartedActivity(); // screens the first run opens by itself
        }
        assertEquals("2003", toDetail.getStringExtra("extraContentsItemId"));
    }
}

package jp.co.ralsato.j2g.okinawa2go.ui.stamprally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InitializeData;

@RunWith(RobolectricTestRunner.class)
public class StampRallyDetailActivityTest {
    private Application app;
    private AppEnvironment env;

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        app = RuntimeEnvironment.getApplication();
        new InitializeData(app, new InitializeData.ProgressHandler() {
            @Override
            public void onProgressed(int current, int total) {
            }
        }).initializeEnvironment();
        env = new AppEnvironment(app);
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
    }

    StampRallyDetailActivity open() throws Exception {
        Intent intent = new Intent(app, StampRallyDetailActivity.class).putExtra("extraContentsItemId", "4004")
                .putExtra("extraTitle", "Market town stamp card").putExtra("extraContentsIsStampRally", true);
        StampRallyDetailActivity activity = Robolectric.buildActivity(StampRallyDetailActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    static void exchange(StampRallyDetailActivity activity, String code) throws Exception {
        activity.findViewById(R.id.stampRallyDetailPrizeExchangeButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void stampCardShowsTheStampsAndTheRightPrizeCodeClosesTheRally() throws Exception {
        StampRally.Companion.setStampRallySpotStamp(env, "2004", "1201");
        StampRallyDetailActivity activity = open();
        GridView grid = activity.findViewById(R.id.stampRallyDetailSpotsView);
        assertEquals(2, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("1: Makishi Public Market", ((TextView) first.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.stampRallyDatailStampRallyStamp).getVisibility());
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.stampRallyDatailStampRallyStamp).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stampRallyDetailPrizeExchangeButton).getVisibility());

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
        for (String spot : new String[]{"2004", "2006", "2005"}) {
            StampRally.Companion.setStampRallySpotStamp(env, spot, "");
        }
        StampRallyDetailActivity activity = open();
        exchange(activity, "SHURI2024");
        assertEquals(View.GONE, activity.findViewById(R.id.stampRallyDetailStampRallyFinishImageView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stampRallyDetailPrizeExchangeButton).getVisibility());
        assertFalse(StampRally.Companion.getStampRallyPrizeExchanged(env, "4004"));
    }
}

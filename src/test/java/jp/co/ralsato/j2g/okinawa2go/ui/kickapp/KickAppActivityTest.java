/*
 * Checks that an exception thrown on a worker thread is shown in a dialog fragment tagged
 * "error_dialog" when KickAppActivity next starts, and that pressing the dialog's negative button
 * carries the start on to StartupActivity. The crash happens before the activity is built, so the
 * activity has to find the trace for itself. The main looper is idled after each step because the
 * dialog and the next start are posted rather than run at once.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.kickapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.ralsato.j2g.okinawa2go.ui.startup.StartupActivity;

@RunWith(RobolectricTestRunner.class)
public class KickAppActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aCrashIsShownAtTheNextStartAndTheStartGoesOnAfterCancel() throws Exception {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("test crash in a worker");
        });
        crashing.start();
        // Joining waits until the thread has died of its exception, so all crash handling is over
        // before the activity is built.
        crashing.join();

        KickAppActivity activity = Robolectric.buildActivity(KickAppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error_dialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("test crash in a worker"));
        // Once the dialog is showing, the test expects the "exStackTrace" entry of the "CrashLog"
        // preferences to read empty.
        assertTrue(app.getSharedPreferences("CrashLog", Context.MODE_PRIVATE).getString("exStackTrace", "").isEmpty());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(StartupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

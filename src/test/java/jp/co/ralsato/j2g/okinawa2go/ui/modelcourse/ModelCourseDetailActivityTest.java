/*
 * Checks the model course detail screen. For course "4001" it checks the spot list and its START,
 * numbered and GOAL labels, a row that opens the spot's DetailActivity with the course id
 * attached, and the map button that opens ModelCourseMapActivity. For stamp rally course "4003" it
 * checks the stamp marks and the prize exchange label. Row texts are read from fresh adapter
 * views, while clicks go to the rows the ListView has laid out.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.modelcourse;

import static jp.co.ralsato.j2g.okinawa2go.TestHost.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.TestHost;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.ModelCourseMapActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.stamprally.StampRally;

@RunWith(RobolectricTestRunner.class)
public class ModelCourseDetailActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepare();
    }

    /**
     * The list is the ListView of the ListFragment placed in modelCourseDetailSpotsContainer; the
     * cast fails if a fragment of another kind sits there.
     */
    static ListView spotList(ModelCourseDetailActivity activity) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.modelCourseDetailSpotsContainer)).getListView();
    }

    /**
     * Passing null as the convert view makes the adapter inflate and bind a new row, so the text
     * comes from what the adapter produces for that position even if the row is not laid out.
     */
    static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void courseShowsItsSpotsInOrderAndOpensASpotAndTheMap() throws Exception {
        Intent intent = new Intent(app, ModelCourseDetailActivity.class)
                .putExtra("extraContentsItemId", "4001").putExtra("extraTitle", "A day in Naha");
        ActivityController<ModelCourseDetailActivity> controller = Robolectric.buildActivity(ModelCourseDetailActivity.class, intent).setup();
        ModelCourseDetailActivity activity = controller.get();
        settle();
        assertEquals("A day in Naha", ((TextView) activity.findViewById(R.id.modelCourseDetailTitleInContents)).getText().toString());
        ListView list = spotList(activity);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("START", row(list, 0, R.id.model_course_label));
        assertEquals("Shurijo Castle Park", row(list, 0, R.id.modelCourseDetailSpotListItemTextTitle));
        assertEquals("No.2", row(list, 1, R.id.model_course_label));
        assertEquals("GOAL", row(list, 2, R.id.model_course_label));
        assertEquals("Makishi Public Market", row(list, 2, R.id.modelCourseDetailSpotListItemTextTitle));

        // getChildAt needs rows that are laid out, which setup and settle provide. The click goes
        // to the row's content container, and the Intent must carry both the spot id and the
        // course id.
        list.getChildAt(1).findViewById(R.id.modelCourseDetailSpotListItemBaseContentsContainer).performClick();
        Intent spot = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), spot.getComponent().getClassName());
        assertEquals("2002", spot.getStringExtra("extraContentsItemId"));
        assertEquals("4001", spot.getStringExtra("extraModelCourseID"));

        // The controller takes the activity through leaving and coming back, as after a return
        // from the spot, before the map button is pressed.
        controller.pause().stop().restart().start().resume();
        activity.findViewById(R.id.modelCourseDetailDispMapButton).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(ModelCourseMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("4001", map.getStringExtra("extraContentsItemId"));
    }

    @Test
    public void stampRallyCourseMarksTheStampedSpotsAndNamesThePrizePoint() throws Exception {
        // A stamp is recorded for spot "2008" before the screen opens; the test expects it to show
        // on the first row and not on the second.
        StampRally.Companion.setStampRallySpotStamp(new AppEnvironment(app), "2008", "1101");
        Intent intent = new Intent(app, ModelCourseDetailActivity.class).putExtra("extraContentsItemId", "4003")
                .putExtra("extraTitle", "Naha history stamp rally").putExtra("extraContentsIsStampRally", true);
        ModelCourseDetailActivity activity = Robolectric.buildActivity(ModelCourseDetailActivity.class, intent).setup().get();
        settle();
        ListView list = spotList(activity);
        assertEquals("No.1", row(list, 0, R.id.model_course_label));
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.modelCourseDatailStampRallyStamp).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.modelCourseDatailStampRallyStamp).getVisibility());
        // In a stamp rally course the last row shows the gift exchange place string instead of
        // GOAL, and the first row shows No.1 instead of START.
        assertEquals(app.getString(R.string.stamp_rally_gift_exchange_place), row(list, 2, R.id.model_course_label));
        assertEquals(View.GONE, activity.findViewById(R.id.stampRallyDetailPrizeExchangeButton).getVisibility());
    }
}

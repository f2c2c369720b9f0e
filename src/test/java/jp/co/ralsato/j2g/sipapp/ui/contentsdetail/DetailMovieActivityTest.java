/*
 * Robolectric test that a spot detail with a video shows its movie button, and that clicking the
 * button starts DetailMovieActivity. That activity, built from the captured intent, must be
 * playing its VideoView after one second of main-looper time. TestHost.prepare supplies the
 * Application.
 */
package jp.co.ralsato.j2g.sipapp.ui.contentsdetail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.TestHost;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity;

@RunWith(RobolectricTestRunner.class)
public class DetailMovieActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepare();
    }

    @Test
    public void movieButtonOfASpotWithAVideoPlaysItsStream() throws Exception {
        // Item 2002, opened with search type 1, is the spot the test expects to carry a video.
        Intent intent = new Intent(app, DetailActivity.class)
                .putExtra("extraContentsItemId", "2002").putExtra("extraContentsSearchType", 1);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.movie_button).getVisibility());
        detail.findViewById(R.id.movie_button).performClick();
        // Robolectric only records the started intent, so the next step builds the movie screen
        // from it by hand.
        Intent movie = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailMovieActivity.class.getName(), movie.getComponent().getClassName());

        DetailMovieActivity activity = Robolectric.buildActivity(DetailMovieActivity.class, movie).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        VideoView video = activity.findViewById(R.id.videoView);
        assertEquals(true, video.isPlaying());
    }
}

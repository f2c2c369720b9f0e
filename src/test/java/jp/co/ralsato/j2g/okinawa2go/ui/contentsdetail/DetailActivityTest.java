/*
 * Tests DetailActivity for a listed spot, a Japanese-locale event, a free Wi-Fi spot, and sharing.
 * The screen is built from intent extras, the test waits with TestHost.settle, and visible texts
 * are read through text. The event and Wi-Fi data come from the repositories' coroutine Deferred
 * results, which await blocks on from Java. The share test follows the short link in the shared
 * text to its redirect target. The last test builds a short link that points to itself and checks
 * how BackgroundHTTPGet reports it.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail;

import static jp.co.ralsato.j2g.okinawa2go.TestHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Deferred;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.TestHost;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InAppLocaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.backgroundhttp.BackgroundHTTPGet;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.backgroundhttp.BackgroundHTTPResult;
import jp.co.ralsato.j2g.okinawa2go.model.repository.EventRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.model.repository.SpotRepositoryImpl;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepare();
    }

    /**
     * isShown() is false if the view or any of its ancestors is not visible, so a hidden section
     * reads as "(hidden)" instead of stale text.
     */
    static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view.isShown() ? ((TextView) view).getText().toString() : "(hidden)";
    }

    @Test
    public void spotOfTheListShowsItsDetailsAndFavouriteIsStoredAndRemoved() throws Exception {
        // Item id 2003 with search type 1 is the spot whose details the assertions expect.
        Intent intent = new Intent(app, DetailActivity.class)
                .putExtra("extraContentsItemId", "2003").putExtra("extraContentsSearchType", 1);
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        settle();
        assertEquals("Kokusai Street", text(activity, R.id.detailTitle));
        assertTrue(text(activity, R.id.detailAddressText).contains("Naha"));
        assertEquals("10:00-22:00", text(activity, R.id.detailBusinesshourText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tag_image_1).getVisibility());

        AppEnvironment env = new AppEnvironment(app);
        activity.findViewById(R.id.detailFavoriteButton).performClick();
        // The favourite button toggles. The first click makes checkFootPrint find the item, and
        // the second click removes it again.
        assertTrue(DatabaseUtil.checkFootPrint(env, "2003", 2));
        activity.findViewById(R.id.detailFavoriteButton).performClick();
        assertFalse(DatabaseUtil.checkFootPrint(env, "2003", 2));
    }

    static <T> T await(Deferred<T> deferred) throws InterruptedException {
        // runBlocking runs the coroutine on the calling thread until deferred.await resumes it.
        // The lambda hands the coroutine's continuation to await, so Java code can wait on a
        // Kotlin Deferred.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> deferred.await(continuation));
    }

    /**
     * Builds and resumes the screen for the intent, then settles so its asynchronous loading
     * finishes before anything is read.
     */
    DetailActivity open(Intent intent) throws Exception {
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void inJapaneseAnEventHidesItsLinksAndAWiFiSpotKeepsItsHowToUseLink() throws Exception {
        // The locale is stored before the language code is read, so both repository calls and both
        // screens use Japanese.
        InAppLocaleUtil.setLocaleToPreference(app, new Locale("ja", "JP"));
        String lang = new AppEnvironment(app).getLangCode();
        Serializable event = await(new EventRepositoryImpl(app).getEventDetailDataAsync(lang, "E1001"));
        DetailActivity eventScreen = open(new Intent(app, DetailActivity.class).putExtra("extraEventInfoEventData", event));
        // The Wi-Fi record is passed in the extra as well as selected by id W811 with search type
        // 5.
        Serializable wifi = await(new SpotRepositoryImpl(app).getFreeWiFiDetailDataAsync(lang, "W811"));
        DetailActivity wifiScreen = open(new Intent(app, DetailActivity.class).putExtra("extraContentsItemId", "W811")
                .putExtra("extraContentsSearchType", 5).putExtra("extraFreeWiFiPassportList", wifi));
        assertEquals("Naha Street Festival", text(eventScreen, R.id.detailTitle));
        assertEquals("(hidden)", text(eventScreen, R.id.detailURLText1));
        assertEquals(app.getString(R.string.free_wifi_how_to_use_url), text(wifiScreen, R.id.detailURLText1));
    }

    @Test
    public void shareSendsAShortLinkThatLeadsToTheSpotOnTheMap() throws Exception {
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "org.example.notes";
        notes.activityInfo.name = "org.example.notes.ShareActivity";
        // Registers a target for plain-text ACTION_SEND, so the share chooser has an app to list.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("text/plain"), notes);
        DetailActivity activity = open(new Intent(app, DetailActivity.class)
                .putExtra("extraContentsItemId", "2003").putExtra("extraContentsSearchType", 1));
        activity.findViewById(R.id.detailShareButton).performClick();
        settle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser intent wraps the real send intent in EXTRA_INTENT, and the shared text is
        // read from there.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("Check out Kokusai Street! https://tinyurl.com/"));
        HttpURLConnection link = (HttpURLConnection) new URL(text.split(" ")[4]).openConnection();
        // Redirects are not followed, so the Location header of the short link's own response can
        // be checked.
        link.setInstanceFollowRedirects(false);
        assertTrue(link.getHeaderField("Location").endsWith("&z=16&q=Kokusai+Street&ll=26.215,127.687"));
    }

    @Test
    public void aShortLinkThatLeadsBackToItselfEndsAsAFailedRequest() throws Exception {
        // the link service gives the next new URL the next code: a link made to that code leads to itself
        String code = new String(new URL("https://tinyurl.com/api-create.php?url=https://www.example.com/" + System.nanoTime()).openStream().readAllBytes());
        String loop = "https://tinyurl.com/s" + Integer.toString(Integer.parseInt(code.substring("https://tinyurl.com/s".length()), 36) + 1, 36);
        // Asking the service to shorten the predicted URL returns that same URL, so the link now
        // redirects to itself.
        assertEquals(loop, new String(new URL("https://tinyurl.com/api-create.php?url=" + loop).openStream().readAllBytes()));
        // A one-element array lets the listener lambda store the result, since lambdas cannot
        // assign local variables.
        BackgroundHTTPResult[] result = new BackgroundHTTPResult[1];
        BackgroundHTTPGet get = new BackgroundHTTPGet(app);
        get.setGetListener(answer -> {
            result[0] = answer;
            return false;
        });
        get.execute(loop, "", "share");
        settle();
        // The self-redirect is reported as status 301 with empty response data.
        assertEquals(301, result[0].response);
        assertEquals("", result[0].responseData);
    }
}

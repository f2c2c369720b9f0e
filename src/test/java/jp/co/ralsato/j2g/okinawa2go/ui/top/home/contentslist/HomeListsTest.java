/*
 * Drives the Home tab of the top screen end to end under Robolectric. setUp resets process-wide
 * singletons, registers Picasso's provider and initialises the app data; openTab starts
 * TopActivity and picks a content tab by its shown title, and names, distance and tap read or
 * click rows of that tab's RecyclerView after forcing a layout. nextScreen waits for the started
 * activity and brings the top screen back to resumed, so later selectTab and searchFor calls keep
 * working on the controller and top fields openTab set. searchFor hands Home a search condition as
 * the search screen's result would.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist;

import static jp.co.ralsato.j2g.okinawa2go.TestHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InitializeData;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.modelcourse.ModelCourseDetailActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition;
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.ISearchItem;
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory;
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemFreeText;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.HomeFragment;

/** The Home tab's content lists, opened as a user does: top screen → Home → a content tab. */
@RunWith(RobolectricTestRunner.class)
public class HomeListsTest {
    private Application app;
    private TopActivity top;
    private ActivityController<TopActivity> controller;

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        app = RuntimeEnvironment.getApplication();
        // statics the framework keeps per process hold the previous test's Application: start afresh
        for (Class<?> holder : new Class<?>[] {androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class,
                jp.co.ralsato.j2g.okinawa2go.util.LocationUtil.class}) {
            // LocationUtil keeps its instance in locationUtilCore and AndroidViewModelFactory in
            // sInstance; nulling each static makes the next use create one bound to this test's
            // Application.
            java.lang.reflect.Field field = holder.getDeclaredField(holder == jp.co.ralsato.j2g.okinawa2go.util.LocationUtil.class ? "locationUtilCore" : "sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // as Android does at process start: the manifest's content providers (Picasso's) are created
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        // initializeEnvironment must return true before any screen opens; its progress callbacks
        // are ignored.
        assertTrue(new InitializeData(app, new InitializeData.ProgressHandler() {
            @Override
            public void onProgressed(int current, int total) {
            }
        }).initializeEnvironment());
    }

    /** The language the user picked in the settings (the app keeps it in these two preferences). */
    void useLanguage(String language, String country) {
        // commit() writes synchronously, so the choice is in place when openTab builds
        // TopActivity; call it before openTab.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("keyLocaleChangerLanguage", language).putString("keyLocaleChangerCountry", country).commit();
    }

    /** Starts the top screen and selects the Home content tab with this title; returns its page. */
    Fragment openTab(String title) throws Exception {
        // Kept in fields because nextScreen cycles this controller and home() and selectTab read
        // top.
        controller = Robolectric.buildActivity(TopActivity.class).setup();
        top = controller.get();
        settle();
        // Drains every queued started activity so that nextScreen later sees only the screen a tap
        // opens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens the first run opens by itself
        }
        ViewPager pager = top.findViewById(R.id.content_view_pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
            // contentEquals compares against the CharSequence title, which need not be a String.
            if (title.contentEquals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i);
                settle();
                // The adapter finds the page's fragment by position; settle() has let the pager
                // create it first.
                return ((HomeFragment.ContentsPagerAdapter) pager.getAdapter()).findFragmentByPosition(pager, i);
            }
        }
        // The message lists the titles seen, so a wrong or untranslated title shows at once.
        throw new AssertionError("no tab " + title + " in " + titles);
    }

    HomeFragment home() {
        for (Fragment fragment : top.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                return (HomeFragment) fragment;
            }
        }
        throw new AssertionError("no Home");
    }

    /** What the search screen hands back to Home when the user confirms these search items. */
    void searchFor(ISearchItem... items) throws Exception {
        Intent result = new Intent().putExtra("key_search_condition", new SearchCondition(List.of(items)));
        // Calls Home's onActivityResult directly with request code 1 and the confirm result code,
        // then settles so the list reloads before names() reads it.
        home().onActivityResult(1, HomeFragment.RESULT_CODE_SEARCH_CONFIRM, result);
        settle();
    }

    static RecyclerView list(Fragment page) {
        RecyclerView list = page.requireView().findViewById(R.id.thumbnail_recycler_view);
        // A RecyclerView creates child views only for rows that fit its laid-out area; a 1080 by
        // 20000 pixel layout makes every row of these short lists a child, so child indexes in
        // names, distance and tap match list positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    static List<String> names(Fragment page) {
        RecyclerView list = list(page);
        List<String> names = new ArrayList<>();
        // Rows are read in child order, top to bottom, so the result is the displayed order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_view_content_name)).getText().toString());
        }
        return names;
    }

    static String distance(Fragment page, int position) {
        return ((TextView) list(page).getChildAt(position).findViewById(R.id.text_view_content_distance)).getText().toString();
    }

    static void tap(Fragment page, int position, int viewId) {
        // position is a child index of the laid-out list and must be below its child count.
        list(page).getChildAt(position).findViewById(viewId).performClick();
    }

    /** The screen the app opened; the user then comes back to the top screen. */
    Intent nextScreen() throws Exception {
        Intent started = null;
        // some taps fetch the item from a server first (a loaded machine takes longer)
        for (int i = 0; i < 10 && started == null; i++) {
            settle();
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no screen was opened", started);
        // Pause, stop, restart, start and resume is the lifecycle the top screen goes through when
        // the user comes back from the opened screen.
        controller.pause().stop().restart().start().resume();
        settle();
        return started;
    }

    /**
     * Same lookup as openTab, on the screen already open, without starting a new TopActivity.
     */
    Fragment selectTab(String title) throws Exception {
        ViewPager pager = top.findViewById(R.id.content_view_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.contentEquals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i);
                settle();
                return ((HomeFragment.ContentsPagerAdapter) pager.getAdapter()).findFragmentByPosition(pager, i);
            }
        }
        throw new AssertionError("no tab " + title);
    }

    @Test
    public void eventsRunningTodayAreListedNearestFirstAndATapOpensTheEventDetail() throws Exception {
        Fragment page = openTab("Events");
        List<String> names = names(page);
        // today's events of the event API around the default area (Naha); the Ishigaki one comes last
        assertEquals(List.of("Naha Street Festival", "Island Craft Market", "Sunset Sanshin Concert",
                "Ryukyu Textiles Exhibition", "Okinawa City Eisa Night", "Ishigaki Island Summer Fair"), names);
        // the great-circle distance from Naha to Ishigaki, not cos(dlat) x cos(dlon) (443.9 km)
        assertEquals("411.1 km", distance(page, 5));
        // Row 1 is the second event, the craft market, which is the name checked on the detail
        // extra.
        tap(page, 1, R.id.view_overlay_contents_thumbnail);
        Intent detail = nextScreen();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Island Craft Market", ((jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.Util.EventInfo)
                detail.getSerializableExtra("extraEventInfoEventData")).getEventname());
    }

    @Test
    public void eventsAreFilteredByTheChosenCategoryAndAKeywordNoEventHoldsLeavesTheListEmpty() throws Exception {
        Fragment page = openTab("Events");
        // A market category of the event type leaves only the one market event; the free-text
        // keyword no event matches then empties the list.
        searchFor(new SearchItemCategory("13", "Markets", "13", "EVENT", SearchItemCategory.SearchItemCategoryType.NONE));
        assertEquals(List.of("Island Craft Market"), names(page));
        searchFor(new SearchItemFreeText("fireworks", "fireworks"));
        assertTrue(names(page).isEmpty());
    }

    @Test
    public void spotsOfTheLocalDatabaseAreListedNearestFirstAndATapOpensTheSpotDetail() throws Exception {
        Fragment page = openTab("Spots");
        List<String> names = names(page);
        assertEquals(8, names.size());
        assertTrue(names.containsAll(List.of("Shurijo Castle Park", "Kokusai Street", "Naminoue Beach")));
        tap(page, 0, R.id.view_overlay_contents_thumbnail);
        Intent detail = nextScreen();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // Spots from the local database reach DetailActivity with search type 1 and an item id.
        assertEquals(1, detail.getIntExtra("extraContentsSearchType", -1));
        assertNotNull(detail.getStringExtra("extraContentsItemId"));
    }

    @Test
    public void hotelFreeWiFiAndRestaurantCategoriesFetchTheirApisAndATapPassesTheItemsDetail() throws Exception {
        // Japanese is chosen before openTab, so the tab is looked up by its Japanese title.
        useLanguage("ja", "JP");
        Fragment page = openTab("スポット");
        searchFor(new SearchItemCategory("JALAN", "Hotels", "JALAN", "0", SearchItemCategory.SearchItemCategoryType.JALAN));
        List<String> names = names(page);
        assertTrue(names.toString(), names.containsAll(List.of("Naha Harbor Hotel", "Shuri Garden Ryokan", "Tsuboya Guesthouse")));
        assertFalse(names.contains("Nago Bay Resort"));
        tap(page, names.indexOf("Shuri Garden Ryokan"), R.id.view_overlay_contents_thumbnail);
        Intent detail = nextScreen();
        // A hotel-category item opens the detail with search type 7 and passes its item list as an
        // extra rather than an id.
        assertEquals(7, detail.getIntExtra("extraContentsSearchType", -1));
        assertNotNull(detail.getSerializableExtra("extraJalanList"));

        // Each later searchFor replaces the category on the same page; each result list holds one
        // item, and its tap passes that category's list extra.
        searchFor(new SearchItemCategory("FREEWIFI1", "Restaurants", "FREEWIFI1", "FREEWIFI", SearchItemCategory.SearchItemCategoryType.FREEWIFI));
        assertEquals(List.of("Makishi Market Cafe (JP)"), names(page));
        tap(page, 0, R.id.view_overlay_contents_thumbnail);
        assertNotNull(nextScreen().getSerializableExtra("extraFreeWiFiPassportList"));

        searchFor(new SearchItemCategory("RSFST01000", "Okinawan cuisine", "RSFST01000", "GURUNAVI", SearchItemCategory.SearchItemCategoryType.GURUNAVI));
        assertEquals(List.of("Ryukyu Table"), names(page));
        tap(page, 0, R.id.view_overlay_contents_thumbnail);
        assertNotNull(nextScreen().getSerializableExtra("extraGurunaviList"));
    }

    @Test
    public void seasonTabListsTheSpotsInSeasonFromTheSeasonsApi() throws Exception {
        useLanguage("ja", "JP");
        Fragment page = openTab("季節の見どころ");
        List<String> names = names(page);
        assertFalse(names.isEmpty());
        // Season items must not be the local-database spots, so names shared with the Spots tab
        // would show the wrong source.
        assertTrue(names.toString(), Collections.disjoint(names, List.of("Shurijo Castle Park", "Kokusai Street")));
        tap(page, 0, R.id.view_overlay_contents_thumbnail);
        assertNotNull(nextScreen().getSerializableExtra("extraSeasonsInfoList"));
    }

    @Test
    public void aSeasonLinkInEnglishOpensTheSpotsPageOnTheSeasonCategory() throws Exception {
        openTab("Events");
        // the seasons service is Japanese only: the link takes its category from the Japanese list
        top.actionByUrl("ogapp://seasonsinfo");
        settle();
        ViewPager pager = top.findViewById(R.id.content_view_pager);
        assertEquals("Spots", String.valueOf(pager.getAdapter().getPageTitle(pager.getCurrentItem())));
        // Even in English the search field shows the Japanese category name, and the pager has
        // moved to Spots.
        assertEquals("季節情報", ((TextView) top.findViewById(R.id.text_view_search_field)).getText().toString());
    }

    @Test
    public void modelCoursesAndStampRalliesAreListedApartAndOpenTheirDetailScreens() throws Exception {
        Fragment courses = openTab("Model courses");
        List<String> names = names(courses);
        assertEquals(2, names.size());
        // nearest first, measured from the selected area to each course's first spot
        assertEquals(List.of("Beach and cafe afternoon", "A day in Naha"), names);
        // The second row, the course that starts in Naha, is 3.9 km from the selected area.
        assertEquals("3.9 km", distance(courses, 1));
        tap(courses, names.indexOf("A day in Naha"), R.id.view_overlay_contents_thumbnail);
        Intent detail = nextScreen();
        assertEquals(ModelCourseDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The course's item id reaches ModelCourseDetailActivity as a string extra.
        assertEquals("4001", detail.getStringExtra("extraContentsItemId"));

        // Works on the same top screen nextScreen brought back; stamp rallies are a separate tab
        // whose list holds no model course.
        Fragment rallies = selectTab("Stamp rally");
        List<String> rallyNames = names(rallies);
        assertTrue(rallyNames.toString(), rallyNames.contains("Naha history stamp rally"));
        assertFalse(rallyNames.contains("A day in Naha"));
        tap(rallies, rallyNames.indexOf("Naha history stamp rally"), R.id.view_overlay_contents_thumbnail);
        Intent rally = nextScreen();
        // The rally opens its detail with the stamp-rally flag set.
        assertTrue(rally.getBooleanExtra("extraContentsIsStampRally", false));
    }

    @Test
    public void aSpotMarkedWithTheHeartIsListedInFavorites() throws Exception {
        Fragment spots = openTab("Spots");
        String name = names(spots).get(0);
        // The footprint button on the first row marks that spot as a favorite; Favorites then
        // lists exactly that one name.
        tap(spots, 0, R.id.button_foot_print);

        Fragment favorites = selectTab("Favorites");
        assertEquals(List.of(name), names(favorites));
        tap(favorites, 0, R.id.view_overlay_contents_thumbnail);
        assertEquals(DetailActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void withoutFavoritesTheEmptyNoticeIsShown() throws Exception {
        Fragment favorites = openTab("Favorites");
        assertTrue(names(favorites).isEmpty());
        // An empty Favorites list shows the no-favorite scroll view.
        assertEquals(View.VISIBLE, favorites.requireView().findViewById(R.id.scrollview_no_favorite).getVisibility());
    }

    @Test
    public void recommendedToursAreListedAndATapOpensTheTourDetail() throws Exception {
        Fragment page = openTab("Recommended");
        List<String> names = names(page);
        assertEquals(2, names.size());
        assertTrue(names.containsAll(List.of("Naha old town walk", "Sunset harbor cruise")));
        tap(page, 0, R.id.view_overlay_contents_thumbnail);
        Intent detail = nextScreen();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // Recommended tours open DetailActivity with search type 0.
        assertEquals(0, detail.getIntExtra("extraContentsSearchType", -1));
    }

    @Test
    public void webTabLoadsItsPageSendsLinksOnAndAnswersHttpAuthWithTheAppCredentialsOnlyOnItsOwnServer() throws Exception {
        Fragment page = openTab("Travel tips");
        WebView web = page.requireView().findViewById(R.id.tab_webview);
        // The web tab loads its page from the local server at 127.0.0.1.
        assertEquals("http://127.0.0.1:18080/tab/guide.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // nextScreen picks up the browser intent that the outside link started.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.example.com/ferries")));
        Intent browser = nextScreen();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/ferries", browser.getDataString());

        // Slot 0 takes the user name or the marker "cancelled", slot 1 the password, so both parts
        // of the app's credentials are checked.
        String[] answer = new String[2];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = username;
                answer[1] = password;
            }

            @Override
            public void cancel() {
                answer[0] = "cancelled";
            }
        };
        client.onReceivedHttpAuthRequest(web, handler, "www.example.com", "guide");
        assertEquals("cancelled", answer[0]); // another host is not given the app's credentials
        client.onReceivedHttpAuthRequest(web, handler, "127.0.0.1", "guide");
        assertEquals(app.getString(R.string.server_basicauth_user), answer[0]);
        assertEquals(app.getString(R.string.server_basicauth_password), answer[1]);
    }

    /**
     * A main-frame GET with a user gesture, no redirect and no headers, as a tapped link produces;
     * only the address varies, and FromContentListWebViewActivityTest uses it too.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}

/*
 * Checks the Home banner carousel of the top screen under the data TopScreens installs: which
 * banner links it shows and in what order, how the user's opt-in status and going offline change
 * that, and what tapping banners and starting again do to the Home lists and the stored country
 * banners. The static helpers reach the carousel through the Home fragment, rebuild the expected
 * link order from the fragment's view model and check it against the page count of the looping
 * pager's adapter, so each test checks the view model and the displayed pager together.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.banner;

import static jp.co.ralsato.j2g.okinawa2go.ui.top.TopScreens.home;
import static jp.co.ralsato.j2g.okinawa2go.ui.top.TopScreens.openTop;
import static jp.co.ralsato.j2g.okinawa2go.ui.top.TopScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.asksira.loopingviewpager.LoopingPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.model.files.BannerDatabase;
import jp.co.ralsato.j2g.okinawa2go.model.files.BannerEntity;
import jp.co.ralsato.j2g.okinawa2go.model.files.BannerInfo;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopScreens;

@RunWith(RobolectricTestRunner.class)
public class BannerFragmentTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets an Application with the app's data in place; preferences a test edits
        // afterward must be written before openTop starts the screen.
        app = TopScreens.installData();
    }

    static BannerFragment banners(TopActivity top) {
        return home(top).fragmentBanner;
    }

    /** The banner links the carousel shows, in its order. */
    static List<String> shown(TopActivity top) {
        BannerFragment fragment = banners(top);
        List<String> urls = new ArrayList<>();
        // Country banners go in first, then region banners; List.sort is stable, so banners of
        // equal priority keep that order, a country banner ahead of a region one.
        List<BannerInfo> all = new ArrayList<>(fragment.bannerViewModel.getCountryBanner());
        all.addAll(fragment.bannerViewModel.getRegionBanner());
        // Subtracting priorities puts lower numbers first, e.g. priorities 5, 1, 2 come out as 1,
        // 2, 5.
        all.sort((a, b) -> a.getPriority() - b.getPriority());
        for (BannerInfo info : all) {
            urls.add(info.getUrl());
        }
        // The looping adapter must hold exactly as many pages as the combined list, which ties the
        // computed order to what the carousel really has.
        assertEquals(urls.size(), ((LoopingPagerAdapter<?>) fragment.loopingViewPager.getAdapter()).getListCount());
        return urls;
    }

    /**
     * Looks only among country banners; a link that exists only as a region banner fails with the
     * same AssertionError as a missing one.
     */
    static BannerInfo banner(TopActivity top, String url) {
        for (BannerInfo info : banners(top).bannerViewModel.getCountryBanner()) {
            if (info.getUrl().equals(url)) {
                return info;
            }
        }
        throw new AssertionError("no banner " + url);
    }

    @Test
    public void theCarouselShowsCurrentCountryAndAreaBannersByPriorityWithOptInOnesForOptedInUsers() throws Exception {
        TopActivity top = openTop(app);
        // With the default install ID the opt-in check leaves keyIsOptin true, so the opt-in
        // campaign page ends the list.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("keyIsOptin", false));
        // the 2023 banner is over; "Naha" is the banner of the selected area
        assertEquals(List.of("ogapp://eventinfolist", "ogmap://category/1", "ogapp://modellist", "ogapp://stamplist",
                "url:http://127.0.0.1:18080/banner/campaign.html?optType=optin"), shown(top));
    }

    @Test
    public void aUserTheOptInServerCountsAsNotOptedInDoesNotSeeOptInBanners() throws Exception {
        // The install ID is committed before openTop so the opt-in check at start sends this ID;
        // the server answers not opted in for it and the opt-in banner drops out.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keyAppLoggerInstallID", "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0").commit();
        TopActivity top = openTop(app);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("keyIsOptin", false));
        assertEquals(List.of("ogapp://eventinfolist", "ogmap://category/1", "ogapp://modellist", "ogapp://stamplist"), shown(top));
    }

    @Test
    public void tappedBannersOpenTheirHomeListsAndTheStoredCountryBannersFollowTheServer() throws Exception {
        TopActivity top = openTop(app);
        ViewPager lists = top.findViewById(R.id.content_view_pager);
        // Clicks go straight to the view model, not through the pager; the stamp-list link moves
        // the Home content pager to page 5 and the model-course link to page 2.
        banners(top).bannerViewModel.onClickBanner(banner(top, "ogapp://stamplist"));
        assertEquals(5, lists.getCurrentItem());
        banners(top).bannerViewModel.onClickBanner(banner(top, "ogapp://modellist"));
        assertEquals(2, lists.getCurrentItem());

        // Top has stored the country banners; the next start asks with their version and keeps them
        BannerEntity stored = Executors.newSingleThreadExecutor().submit(
                () -> BannerDatabase.Companion.getInstance(app).bannerEntityDao().getAll().get(0)).get();
        assertEquals(1719500000, stored.getLastmodified());
        assertEquals(5, stored.getEN().getBannerinfo().size());
        // The second start must keep the stored row rather than add one, so the table still holds
        // exactly one entry afterward.
        openTop(app);
        assertEquals(1, (int) Executors.newSingleThreadExecutor().submit(
                () -> BannerDatabase.Companion.getInstance(app).bannerEntityDao().getAll().size()).get());
    }

    @Test
    public void offlineTheCarouselShowsOnlyTheNoNetworkBanner() throws Exception {
        // With no active network the app's connectivity check sees the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TopActivity top = openTop(app);
        BannerFragment fragment = banners(top);
        // Only the single no-network page is in the carousel while the view model's country list
        // stays empty.
        assertEquals(1, ((LoopingPagerAdapter<?>) fragment.loopingViewPager.getAdapter()).getListCount());
        assertEquals(List.of(), fragment.bannerViewModel.getCountryBanner());
    }
}

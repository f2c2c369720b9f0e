package jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Deferred;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InitializeData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData;
import jp.co.ralsato.j2g.okinawa2go.model.repository.SpotRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.ISearchItem;
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory;
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator;
import jp.co.ralsato.j2g.okinawa2go.model.repository.FreeWiFiSpotRepositoryImpl;
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition;

@RunWith(RobolectricTestRunner.class)
public class DetailKindsProbe {
    static <T> T await(Deferred<T> d) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> d.await(c));
    }

    static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString().replace("\n", " | "));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    void open(Application app, Intent intent) throws Exception {
        try {
            DetailActivity a = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
            for (int i = 0; i < 12; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); Thread.sleep(50); }
            List<String> t = new ArrayList<>();
            texts(a.getWindow().getDecorView(), t);
            System.out.println("PROBE " + intent.getIntExtra("extraContentsSearchType", 1) + " license=" + a.findViewById(jp.co.ralsato.j2g.okinawa2go.R.id.license_image_view).isShown() + " " + t);
        } catch (Throwable e) {
            System.out.println("PROBE FAIL " + intent.getIntExtra("extraContentsSearchType", 1));
            e.printStackTrace(System.out);
        }
    }

    Intent intent(Application app, ContentsListData d) {
        return new Intent(app, DetailActivity.class).putExtra("extraContentsItemId", d.itemId)
                .putExtra("extraContentsSearchType", d.searchableType).putExtra("extraContentsSearchText", d.searchText);
    }

    @Test
    public void probe() throws Exception {
        stubs.StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        new InitializeData(app, new InitializeData.ProgressHandler() { public void onProgressed(int c, int t) {} }).initializeEnvironment();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keyLocaleChangerLanguage", "ja").putString("keyLocaleChangerCountry", "JP").commit();
        Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("extraContentsItemId", "2003")).setup();
        SpotRepositoryImpl repo = (SpotRepositoryImpl) RepositoryLocator.Companion.getInstance().getSpotRepository();
        String lang = new AppEnvironment(app).getLangCode();
        SearchCondition none = new SearchCondition(new ArrayList<ISearchItem>());
        double lat = 26.2150, lng = 127.6870;
        List<ContentsListData> g = await(repo.getGurunaviListDataAsync(lat, lng, 3, lang, 10, 0, new SearchCondition(List.of(new SearchItemCategory("GURUNAVI", "Restaurants", "GURUNAVI", "0", SearchItemCategory.SearchItemCategoryType.GURUNAVI)))));
        System.out.println("PROBE gurunavi " + g.size());
        if (!g.isEmpty()) open(app, intent(app, g.get(0)).putExtra("extraGurunaviList", (Serializable) g.get(0).gurunaviDetailData));
        List<ContentsListData> j = await(repo.getJalanListDataAsync(lat, lng, lang, new SearchCondition(List.of(new SearchItemCategory("JALAN", "Hotels", "JALAN", "0", SearchItemCategory.SearchItemCategoryType.JALAN)))));
        System.out.println("PROBE jalan " + j.size());
        if (!j.isEmpty()) open(app, intent(app, j.get(0)).putExtra("extraJalanList", (Serializable) j.get(0).jalanDetailData));
        List<ContentsListData> s = await(repo.getSeasonInfoDataAsync(lat, lng, "JP", 0, 0, 0, 10, "", none));
        System.out.println("PROBE seasons " + s.size());
        if (!s.isEmpty()) open(app, intent(app, s.get(0)).putExtra("extraSeasonsInfoList", (Serializable) await(repo.getSeasonInfoDetailDataAsyc("JP", s.get(0).itemId))));
        List<ContentsListData> w = await(repo.getFreeWiFiDataAsync(1, lat, lng, lang, new SearchCondition(List.of(new SearchItemCategory("FREEWIFI1", "Restaurants", "FREEWIFI1", "FREEWIFI", SearchItemCategory.SearchItemCategoryType.FREEWIFI)))));
        System.out.println("PROBE wifi " + w.size());
        if (!w.isEmpty()) open(app, intent(app, w.get(0)).putExtra("extraFreeWiFiPassportList", (Serializable) await(repo.getFreeWiFiDetailDataAsync(lang, w.get(0).itemId))));
        open(app, new Intent(app, DetailActivity.class).putExtra("extraContentsItemId", "3101").putExtra("extraContentsSearchType", 0));
        open(app, new Intent(app, DetailActivity.class).putExtra("extraContentsItemId", "2004").putExtra("extraContentsSearchType", 1));
    }
}

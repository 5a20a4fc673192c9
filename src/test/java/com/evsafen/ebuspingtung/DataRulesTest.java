/*
 * Checks three rules of the data jobs, with the app launched before each test. First, the
 * InterCity backup table builds a PingtungCounty route from that city's arrival data. Second, a
 * favourite whose route city differs from the current one keeps its status and reports nothing.
 * Third, each job reports its fixed Chinese failure text when the data host answers with nothing
 * usable. Results are read from Answers collectors after awaiting a count of answers.
 */
package com.evsafen.ebuspingtung;

import static org.junit.Assert.assertEquals;

import com.evsafen.bus.data.city.interCity.JieBusInterCityBackupFavoriteDAO;
import com.evsafen.bus.data.city.interCity.JieBusInterCityBackupPassDAO;
import com.evsafen.bus.data.city.interCity.JieBusInterCityBackupTableDAO;
import com.evsafen.bus.data.city.ptx.JieBusPTXTableDAO;
import com.evsafen.bus.data.city.taipei.JieBusTaipeiTokenDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusStop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the data jobs rest on: where the stops come from, the city-change guard and the
 * fixed failure messages.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Runs before every test, so each job sees the launched app, including the current city
     * PingtungCounty that launch sets.
     */
    @Before
    public void launch() throws Exception {
        AppHost.launch();
    }

    @Test
    public void interCityBackupTableFallsBackToTheCityData() {
        AppHost.Answers answers = new AppHost.Answers();
        new JieBusInterCityBackupTableDAO().getTable(AppHost.route("82010", "PingtungCounty"), answers);
        // Three answers are awaited and only the third, the full table, is compared. Each
        // direction's first stop is built with DataJobsTest.next from 未發車 and that direction's
        // sample data, so the expected text follows the same data the job reads.
        assertEquals("屏東轉運站 - 東港 | go: 屏東轉運站 " + DataJobsTest.next("未發車", DataJobsTest.PINGTUNG_GO)
                + ", 崇蘭 進站中 PTA-0001, 萬丹 將進站 PTA-0001, 東港 16:40 | back: 東港 " + DataJobsTest.next("未發車", DataJobsTest.PINGTUNG_BACK)
                + ", 萬丹 未營運, 崇蘭 2時01分 PTA-0003, 屏東轉運站 末班已過", answers.await(3).successes.get(2));
    }

    @Test
    public void favoriteStatusOfAnotherCityIsDropped() {
        JieBusFavorite favorite = AppHost.favorite("99010", "IC02", "九如交流道");
        // Taipei differs from the PingtungCounty set at launch, and that mismatch is what this
        // test exercises.
        favorite.routeCity = "Taipei";
        AppHost.Answers answers = new AppHost.Answers();
        JieBusInterCityBackupFavoriteDAO.getFavoriteStatus(new ArrayList<>(List.of(favorite)), answers);
        AppHost.idleUntil(() -> favorite.stopStatus.equals("5分"), 10000);
        // The condition is never true, so this always idles the full second, leaving time for any
        // late answer to reach the lists before they are checked empty.
        AppHost.idleUntil(() -> false, 1000);
        assertEquals("5分", favorite.stopStatus);
        assertEquals(List.of(), answers.successes);
        assertEquals(List.of(), answers.failures);
    }

    @Test
    public void failuresGiveTheFixedMessages() {
        System.setProperty("jie.http.host", AppHost.server.url() + "/missing");
        AppHost.Answers table = new AppHost.Answers();
        new JieBusPTXTableDAO().getTable("PingtungCounty", AppHost.route("8202", "PingtungCounty"), table);
        assertEquals(List.of("無法取得公車動態"), table.await(2).failures);

        JieBusStop stop = new JieBusStop();
        stop.name = "屏東轉運站";
        AppHost.Answers passes = new AppHost.Answers();
        JieBusInterCityBackupPassDAO.getPassList(stop, "", passes);
        assertEquals(List.of("無法取得路線資料"), passes.await(1).failures);

        AppHost.Answers favorites = new AppHost.Answers();
        JieBusInterCityBackupFavoriteDAO.getFavoriteStatus(new ArrayList<>(List.of(AppHost.favorite("99010", "IC02", "九如交流道"))), favorites);
        assertEquals(List.of("無法取得公車動態"), favorites.await(1).failures);

        AppHost.Answers unknownRoute = new AppHost.Answers();
        new JieBusPTXTableDAO().getTable("PingtungCounty", AppHost.route("0000", "PingtungCounty"), unknownRoute);
        // The host still fails here, yet route 0000 gives the route-loading text rather than the
        // arrival text.
        assertEquals(List.of("載入公車路線失敗"), unknownRoute.await(1).failures);

        // A page that answers but holds no token.
        System.setProperty("jie.http.host", AppHost.server.url() + "/TDX_BUS.php");
        // Emptied so the job holds no token beforehand and the result depends only on the page.
        JieBusTaipeiTokenDAO.token = "";
        AppHost.Answers token = new AppHost.Answers();
        JieBusTaipeiTokenDAO.getToken(token);
        assertEquals(List.of("無法取得連線"), token.await(1).failures);
    }
}

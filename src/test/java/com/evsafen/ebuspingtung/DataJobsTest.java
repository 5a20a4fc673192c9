/*
 * Checks each data job against the sample assets and the local server's answers, with the app
 * launched before each test. Expected texts use AppHost.describe, and results that depend on the
 * clock go through next, which picks the first listed departure later than now, so the same test
 * can pass at any hour. Every job answers later on the main Looper, so each check first awaits the
 * number of answers it expects.
 */
package com.evsafen.ebuspingtung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evsafen.bus.data.city.interCity.JieBusInterCityBackupFavoriteDAO;
import com.evsafen.bus.data.city.interCity.JieBusInterCityBackupPassDAO;
import com.evsafen.bus.data.city.interCity.JieBusInterCityBackupScheduleDAO;
import com.evsafen.bus.data.city.interCity.JieBusInterCityBackupTableDAO;
import com.evsafen.bus.data.city.ptx.JieBusPTXTableDAO;
import com.evsafen.bus.data.city.taipei.JieBusTaipeiTokenDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusStop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One test per data job, on the sample assets and the stand-in's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    // First-stop departures in the sample timetables.
    static final String[] INTERCITY_GO = {"00:00", "06:30", "09:00", "12:00", "15:30", "18:00", "21:30"};
    /**
     * Sample departures of route 82010, one list per direction, used with next.
     */
    static final String[] PINGTUNG_GO = {"05:50", "07:10", "13:20", "17:40", "22:50"};
    static final String[] PINGTUNG_BACK = {"06:20", "18:20"};

    @Before
    public void launch() throws Exception {
        // Each test starts from a freshly built activity, with requests already pointed at the
        // local server.
        AppHost.launch();
    }

    /** What getSchedule should give now: the first departure still ahead today, or the fallback. */
    static String next(String fallback, String... times) {
        // Zero-padded "HH:mm" strings order like times: at 12:00, "12:00" is not later but "15:30"
        // is, giving "15:30發車". "00:00" is never later than now.
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        for (String time : times) {
            if (time.compareTo(now) > 0) {
                return time + "發車";
            }
        }
        // After the last listed departure the fallback is returned, such as 未發車 or null.
        return fallback;
    }

    @Test
    public void ptxRouteTableGivesStopsThenStatusDirectAndByProxy() {
        AppHost.Answers answers = new AppHost.Answers();
        // Two answers are expected: first the stops alone, then the same table with each stop's
        // status and plate.
        new JieBusPTXTableDAO().getTable("PingtungCounty", AppHost.route("8201", "PingtungCounty"), answers);
        assertEquals(Arrays.asList(
                "屏東轉運站 - 東港 | go: 屏東轉運站, 崇蘭, 萬丹, 東港 | back: 東港, 萬丹, 崇蘭, 屏東轉運站",
                "屏東轉運站 - 東港 | go: 屏東轉運站 未發車, 崇蘭 進站中 PTA-0001, 萬丹 將進站 PTA-0001, 東港 16:40"
                        + " | back: 東港 未發車, 萬丹 未營運, 崇蘭 121分 PTA-0003, 屏東轉運站 末班已過"), answers.await(2).successes);

        // The proxy answers unordered rows with IsLastBus, which the direct query does not select.
        answers = new AppHost.Answers();
        // With the extra true argument the second answer differs: 萬丹 shows 15分 and 東港 on the way
        // back shows 末班已過.
        new JieBusPTXTableDAO().getTable("PingtungCounty", AppHost.route("8201", "PingtungCounty"), answers, true);
        assertEquals("屏東轉運站 - 東港 | go: 屏東轉運站 未發車, 崇蘭 進站中 PTA-0001, 萬丹 15分 PTA-0002, 東港 16:40"
                + " | back: 東港 末班已過, 萬丹 未營運, 崇蘭 121分 PTA-0003, 屏東轉運站 末班已過", answers.await(2).successes.get(1));

        // A loop route's stops have Direction 2, go to the back list and get their status there.
        answers = new AppHost.Answers();
        // For 8203 the end names are blank and the go list is empty, while the status lands in the
        // back list.
        new JieBusPTXTableDAO().getTable("PingtungCounty", AppHost.route("8203", "PingtungCounty"), answers);
        assertEquals(" -  | go:  | back: 勝利新村 5分 PTA-0007, 屏東公園 10分 PTA-0007", answers.await(2).successes.get(1));

        // The same route id in a city without that route is not the table cached for PingtungCounty.
        answers = new AppHost.Answers();
        JieBusPTXTableDAO.getTableStop("InterCity", AppHost.route("8201", "InterCity"), answers);
        // One failure is expected here, not the PingtungCounty table for 8201.
        assertEquals(List.of("載入公車路線失敗"), answers.await(1).failures);
    }

    @Test
    public void interCityBackupTableGivesStopsStatusThenTimetable() {
        AppHost.Answers answers = new AppHost.Answers();
        // Three answers: the stops, the live statuses, then the first stop's status from the
        // timetable.
        new JieBusInterCityBackupTableDAO().getTable(AppHost.route("99010", "InterCity"), answers);
        // The part shared by the last two answers, after the first stop.
        String rest = ", 九如交流道 5分 KKA-1201, 高雄車站 1時02分 KKA-1201 | back: 高雄車站 14:05, 九如交流道 進站中 KKA-1202, 屏東轉運站 將進站 KKA-1202";
        assertEquals(Arrays.asList(
                "屏東轉運站 - 高雄車站 | go: 屏東轉運站, 九如交流道, 高雄車站 | back: 高雄車站, 九如交流道, 屏東轉運站",
                "屏東轉運站 - 高雄車站 | go: 屏東轉運站 未發車" + rest,
                "屏東轉運站 - 高雄車站 | go: 屏東轉運站 " + next("未發車", INTERCITY_GO) + rest), answers.await(3).successes);
    }

    @Test
    public void favoriteStatusComesFromInterCityThenCityThenTimetable() {
        ArrayList<JieBusFavorite> favorites = new ArrayList<>();
        favorites.add(AppHost.favorite("99010", "IC02", "九如交流道"));
        favorites.add(AppHost.favorite("82010", "P01", "屏東轉運站"));
        AppHost.Answers answers = new AppHost.Answers();
        // Both favourites come back in one answer: the first with a live status, the second from
        // the timetable.
        JieBusInterCityBackupFavoriteDAO.getFavoriteStatus(favorites, answers);
        assertEquals(List.of("99010 九如交流道 5分, 82010 屏東轉運站 " + next("未發車", PINGTUNG_GO)), answers.await(1).successes);
    }

    @Test
    public void passListIsFilteredByCategoryAndOrderedBySoonest() {
        JieBusStop stop = new JieBusStop();
        stop.name = "屏東轉運站";
        AppHost.Answers county = new AppHost.Answers();
        // The expected order matches getStatusOrder's ranks: 8分 is 10, 25分 is 27, a 發車 time is
        // above 100000, and 未發車 or 末班已過 rank last.
        JieBusInterCityBackupPassDAO.getPassList(stop, "11", county);
        assertEquals(List.of("82020/0 8分, 82020/1 25分, 82010/0 " + next("未發車", PINGTUNG_GO) + ", 82010/1 末班已過"), county.await(1).successes);

        AppHost.Answers interCity = new AppHost.Answers();
        JieBusInterCityBackupPassDAO.getPassList(stop, "13", interCity);
        assertEquals(List.of("99010/1 將進站, 99010/0 " + next("未發車", INTERCITY_GO)), interCity.await(1).successes);

        // All categories: both sets, soonest first; the row of a route the app does not know is left out.
        AppHost.Answers all = new AppHost.Answers();
        JieBusInterCityBackupPassDAO.getPassList(stop, "", all);
        // Split on ", " to count the passes in the one answer.
        List<String> passes = Arrays.asList(all.await(1).successes.get(0).split(", "));
        assertEquals(6, passes.size());
        // Only the first three are fixed; the order of the rest depends on the time of day through
        // next.
        assertEquals(List.of("99010/1 將進站", "82020/0 8分", "82020/1 25分"), passes.subList(0, 3));
    }

    @Test
    public void scheduleGivesNextDepartureLeftToday() {
        // getSchedule reads timetables that must be loaded first, so this waits for them.
        AppHost.preloadSchedules();
        // Expects just the next departure text, or null once the day's last one has left.
        assertEquals(next(null, INTERCITY_GO), JieBusInterCityBackupScheduleDAO.getSchedule("屏東轉運站", "99010", 0));
        assertEquals(next(null, PINGTUNG_BACK), JieBusInterCityBackupScheduleDAO.getSchedule("東港", "82010", 1));
        // The InterCity return trip leaves at 00:00 only, which is always past.
        assertNull(JieBusInterCityBackupScheduleDAO.getSchedule("高雄車站", "99010", 1));
    }

    @Test
    public void statusTextsFollowTheirThresholds() {
        // Band edges in seconds, plus -1 for a time already past: 119 and 120 cross from 進站中 to
        // 將進站, 239 and 240 cross to a minute count (4分), and 3725 s, 62 min 5 s, gives 1時02分 in
        // one form and 62分 in the other.
        int[] seconds = {0, 119, 120, 239, 240, 3599, 3600, 3725, -1};
        String[] interCity = {"進站中", "進站中", "將進站", "將進站", "4分", "59分", "1時00分", "1時02分", "末班已過"};
        String[] ptx = {"進站中", "進站中", "將進站", "將進站", "4分", "59分", "60分", "62分", "末班已過"};
        for (int i = 0; i < seconds.length; i++) {
            assertEquals(interCity[i], JieBusInterCityBackupTableDAO.getStatus(seconds[i]));
            assertEquals(ptx[i], JieBusPTXTableDAO.getStatus(seconds[i]));
        }
    }

    @Test
    public void taipeiTokenIsReadFromThePageAndKept() {
        // Cleared first, so a passing test shows the token was fetched and stored, not left over
        // from another test.
        JieBusTaipeiTokenDAO.token = "";
        AppHost.Answers answers = new AppHost.Answers();
        JieBusTaipeiTokenDAO.getToken(answers);
        // The server's page carries server.token; the job must both answer with it and keep it in
        // the static field.
        assertEquals(List.of(AppHost.server.token), answers.await(1).successes);
        assertEquals(AppHost.server.token, JieBusTaipeiTokenDAO.token);
    }
}

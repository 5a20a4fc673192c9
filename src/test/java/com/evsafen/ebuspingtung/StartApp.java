/*
 * Prints, rather than asserts, what each data job answers, so its output is read by eye. Each job
 * gets a fresh collector from answers(), which also keeps it in lastAnswers for print to wait on.
 * The jobs run one after another and print blocks until the given count of answers arrives, so
 * each block is printed before the next job starts.
 */
package com.evsafen.ebuspingtung;

import com.evsafen.bus.data.city.interCity.JieBusInterCityBackupFavoriteDAO;
import com.evsafen.bus.data.city.interCity.JieBusInterCityBackupPassDAO;
import com.evsafen.bus.data.city.interCity.JieBusInterCityBackupScheduleDAO;
import com.evsafen.bus.data.city.interCity.JieBusInterCityBackupTableDAO;
import com.evsafen.bus.data.city.ptx.JieBusPTXTableDAO;
import com.evsafen.bus.data.city.taipei.JieBusTaipeiTokenDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ebuspingtung.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The README's start: launches MainActivity under Robolectric with the stand-in server, prints
 * its screen, then runs each data job on the sample data as the app's screens would.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch();
        System.out.println("== Main screen (stand-in at " + AppHost.server.url() + ")");
        AppHost.screenTexts(activity).forEach(System.out::println);

        System.out.println("== Route table, PTX city data (PingtungCounty 8201)");
        // answers() is called as the argument so lastAnswers already names this job's collector
        // when print reads it.
        new JieBusPTXTableDAO().getTable("PingtungCounty", AppHost.route("8201", "PingtungCounty"), answers());
        print(lastAnswers, 2);
        System.out.println("== The same through the proxy (byHeroku)");
        new JieBusPTXTableDAO().getTable("PingtungCounty", AppHost.route("8201", "PingtungCounty"), answers(), true);
        print(lastAnswers, 2);

        System.out.println("== InterCity backup route table (9901)");
        new JieBusInterCityBackupTableDAO().getTable(AppHost.route("99010", "InterCity"), answers());
        // The backup table gives three answers, as in DataRulesTest, so three are awaited.
        print(lastAnswers, 3);

        System.out.println("== Saved favourites' status");
        ArrayList<JieBusFavorite> favorites = new ArrayList<>();
        favorites.add(AppHost.favorite("99010", "IC02", "九如交流道"));
        // Two favourites on different routes go in one list, and a single answer is awaited for
        // the whole list.
        favorites.add(AppHost.favorite("82010", "P01", "屏東轉運站"));
        JieBusInterCityBackupFavoriteDAO.getFavoriteStatus(favorites, answers());
        print(lastAnswers, 1);

        System.out.println("== Routes passing 屏東轉運站 (all categories)");
        JieBusStop stop = new JieBusStop();
        stop.name = "屏東轉運站";
        // The empty category string asks for routes of all categories, as the heading says.
        JieBusInterCityBackupPassDAO.getPassList(stop, "", answers());
        print(lastAnswers, 1);

        System.out.println("== Next timetable departure at 屏東轉運站, 9901 go");
        // getSchedule returns its text directly instead of answering a collector, so the
        // timetables are loaded first.
        AppHost.preloadSchedules();
        System.out.println(JieBusInterCityBackupScheduleDAO.getSchedule("屏東轉運站", "99010", 0));

        System.out.println("== Arrival texts for 100, 150, 300, 3725 and -1 s (InterCity / PTX)");
        for (int seconds : new int[] {100, 150, 300, 3725, -1}) {
            // 3725 s is 1 hour 2 minutes 5 seconds, and -1 is the negative case. Both classes
            // format the same number side by side so their texts can be compared.
            System.out.println(seconds + " s: " + JieBusInterCityBackupTableDAO.getStatus(seconds) + " / " + JieBusPTXTableDAO.getStatus(seconds));
        }

        System.out.println("== Taipei site token");
        JieBusTaipeiTokenDAO.getToken(answers());
        print(lastAnswers, 1);
    }

    /**
     * Holds the collector from the latest answers() call and is replaced on each call.
     */
    private AppHost.Answers lastAnswers;

    private AppHost.Answers answers() {
        lastAnswers = new AppHost.Answers();
        return lastAnswers;
    }

    /**
     * Waits for count answers, then prints every success followed by every failure with a prefix.
     */
    private static void print(AppHost.Answers answers, int count) {
        answers.await(count);
        answers.successes.forEach(System.out::println);
        answers.failures.forEach(failure -> System.out.println("failure: " + failure));
    }
}

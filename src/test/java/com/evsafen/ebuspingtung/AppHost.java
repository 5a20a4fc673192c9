/*
 * Test helpers: launch starts one local HTTP server for the whole run, points JieHttpClient at it
 * through the jie.http.host property and builds MainActivity. idleUntil drains the main Looper
 * while waiting, since JieLoader posts its start and its complete() there, and under Robolectric
 * nothing posted runs otherwise. Answers records results as text through describe at the moment
 * they arrive. The remaining helpers build small route and favourite records and read back the
 * screen's texts.
 */
package com.evsafen.ebuspingtung;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsafen.bus.data.city.interCity.JieBusInterCityBackupScheduleDAO;

import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ebuspingtung.activity.MainActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The host's part, for the start and the tests: the stand-in server on a free port, the app
 * pointed at it and launched, and the main Looper idled while the app's calls run.
 */
public class AppHost {

    public static StandInServer server;

    public static MainActivity launch() throws IOException {
        // Kept in a static field, so every test in the run reuses the first server.
        if (server == null) {
            server = new StandInServer(0);
        }
        // JieHttpClient reads this property on every request, so every later call goes to the
        // local server.
        System.setProperty("jie.http.host", server.url());
        // setup() takes the activity through create, start and resume, so its layout exists when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The texts that the main screen shows, top to bottom. */
    public static List<String> screenTexts(Activity activity) {
        // Takes the first child of the content frame and casts each of its children to TextView;
        // any other view there fails the cast.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            texts.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** Loads the timetables as the app does before getSchedule, and waits for them. */
    public static void preloadSchedules() {
        // An array, so the lambda can set a value through an effectively final variable.
        boolean[] loaded = {false};
        JieBusInterCityBackupScheduleDAO.preloadScheduleSourceData(new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                loaded[0] = true;
            }
        });
        // Returns after 10 s even when nothing loaded; the test's later assertions then show it.
        idleUntil(() -> loaded[0], 10000);
    }

    public static void idleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Each pass runs posted work such as a loader's start and completion on this thread; the
        // short sleep lets background threads finish. On timeout it returns without failing.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Only id and city are set; the other fields keep their empty defaults.
     */
    public static JieBusRoute route(String id, String city) {
        JieBusRoute route = new JieBusRoute();
        route.id = id;
        route.city = city;
        return route;
    }

    public static JieBusFavorite favorite(String routeId, String stopId, String stopName) {
        JieBusFavorite favorite = new JieBusFavorite();
        favorite.routeId = routeId;
        // Every favourite made here has PingtungCounty as its city.
        favorite.routeCity = "PingtungCounty";
        favorite.stopId = stopId;
        favorite.stopName = stopName;
        return favorite;
    }

    /** Keeps each answer as text when it comes, since the app updates its tables in place. */
    public static class Answers extends JieResponse {
        public final List<String> successes = new ArrayList<>();
        public final List<String> failures = new ArrayList<>();

        public Answers await(int count) {
            // Also stops at the first failure, so a test expecting a failure does not wait out the
            // full 10 s.
            idleUntil(() -> successes.size() >= count || !failures.isEmpty(), 10000);
            return this;
        }

        @Override
        public void onSuccess(Object object, JiePassObject passObject) {
            // Stores the text now, since the same table object can be changed by a later answer.
            successes.add(describe(object));
        }

        @Override
        public void onFailure(String message, JiePassObject passObject) {
            failures.add(message);
        }
    }

    /**
     * Turns results into the strings the tests compare: a table as its two end names plus both
     * stop lists, a list as its items joined by ", ", a stop as name, status and plate, a
     * favourite as route, stop name and status, a pass as route id, direction and status, and
     * anything else through String.valueOf.
     */
    public static String describe(Object object) {
        if (object instanceof JieBusTable) {
            JieBusTable table = (JieBusTable) object;
            return table.route.departureStopName + " - " + table.route.destinationStopName
                    + " | go: " + describe(table.goStopList) + " | back: " + describe(table.backStopList);
        }
        if (object instanceof List) {
            List<String> texts = new ArrayList<>();
            for (Object item : (List<?>) object) {
                texts.add(describe(item));
            }
            return String.join(", ", texts);
        }
        if (object instanceof JieBusStop) {
            JieBusStop stop = (JieBusStop) object;
            // trim drops trailing spaces, so a stop with no status and no plate gives just its
            // name, e.g. "崇蘭".
            return (stop.name + " " + stop.status + " " + stop.plateNumber).trim();
        }
        if (object instanceof JieBusFavorite) {
            JieBusFavorite favorite = (JieBusFavorite) object;
            return favorite.routeId + " " + favorite.stopName + " " + favorite.stopStatus;
        }
        if (object instanceof JieBusPass) {
            JieBusPass pass = (JieBusPass) object;
            // A pass on route 82020, direction 0, with status 8分 gives "82020/0 8分".
            return pass.route.id + "/" + pass.stopDirection + " " + pass.stopStatus;
        }
        return String.valueOf(object);
    }
}

/*
 * Filters and orders bus passes for display. getPassListByCategory keeps the passes of one route
 * category, and orderPassList sorts a copy by route id and direction, then, if asked, by a rank
 * from getStatusOrder. Collections.sort is stable, so the second sort keeps the route order among
 * passes of equal rank. Neither method changes the list it is given.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.vo.JieBusPass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JieBusPassDAO {

    private static final Pattern MINUTES = Pattern.compile("(\\d+)分");
    private static final Pattern HOURS_MINUTES = Pattern.compile("(\\d+)時(\\d+)分");
    /**
     * The optional 發車 suffix lets "14:05" and "14:05發車" share one rank.
     */
    private static final Pattern TIME = Pattern.compile("(\\d{2}):(\\d{2})(發車)?");

    // 依路線類別篩選，類別為空字串時全部保留
    public static ArrayList<JieBusPass> getPassListByCategory(String category, ArrayList<JieBusPass> passList) {
        ArrayList<JieBusPass> list = new ArrayList<>();
        for (JieBusPass pass : passList) {
            // An empty category keeps every pass; otherwise it must equal the route's category
            // text exactly.
            if (category.equals("") || category.equals(pass.route.category)) {
                list.add(pass);
            }
        }
        return list;
    }

    public static ArrayList<JieBusPass> orderPassList(ArrayList<JieBusPass> passList) {
        return orderPassList(passList, true);
    }

    /**
     * Orders by route id, then direction; byStatus puts the soonest arrival first, passes with the
     * same kind of status keeping that order.
     */
    public static ArrayList<JieBusPass> orderPassList(ArrayList<JieBusPass> passList, boolean byStatus) {
        // Sorting a copy leaves the caller's list in its own order.
        ArrayList<JieBusPass> list = new ArrayList<>(passList);
        Collections.sort(list, new Comparator<JieBusPass>() {
            @Override
            public int compare(JieBusPass pass1, JieBusPass pass2) {
                // Ids compare as strings, so "100" sorts before "99" and "82010" before "99010".
                int compare = pass1.route.id.compareTo(pass2.route.id);
                return compare != 0 ? compare : Integer.compare(pass1.stopDirection, pass2.stopDirection);
            }
        });
        if (byStatus) {
            Collections.sort(list, new Comparator<JieBusPass>() {
                @Override
                public int compare(JieBusPass pass1, JieBusPass pass2) {
                    // Passes with equal rank, such as two 末班已過, keep the route and direction order
                    // from the first sort.
                    return Integer.compare(getStatusOrder(pass1.stopStatus), getStatusOrder(pass2.stopStatus));
                }
            });
        }
        return list;
    }

    // 進站中、將進站、N分、H時MM分，然後是時刻（HH:mm、HH:mm發車），其餘最後
    private static int getStatusOrder(String status) {
        if (status.equals("進站中")) {
            return 0;
        }
        if (status.equals("將進站")) {
            return 1;
        }
        // matches() needs the whole text to fit, so "1時02分" does not also pass as a plain minute
        // count.
        Matcher matcher = HOURS_MINUTES.matcher(status);
        if (matcher.matches()) {
            // For "1時02分" this gives 2 + 60 + 2 = 64, just after "59分" at 61.
            return 2 + Integer.parseInt(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2));
        }
        matcher = MINUTES.matcher(status);
        if (matcher.matches()) {
            // "8分" gives 10, so any minute count ranks after the two arrival texts above.
            return 2 + Integer.parseInt(matcher.group(1));
        }
        matcher = TIME.matcher(status);
        if (matcher.matches()) {
            // Clock times rank after any countdown shorter than about 100000 minutes: "14:05發車"
            // gives 100000 + 845 = 100845.
            return 100000 + Integer.parseInt(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2));
        }
        // Any other text ranks last, and such passes keep their order among themselves.
        return Integer.MAX_VALUE;
    }
}

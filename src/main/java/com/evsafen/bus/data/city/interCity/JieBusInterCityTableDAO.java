/*
 * Formats a route's first and last stop names as "A - B", e.g. "屏東轉運站 - 東港".
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.vo.JieBusRoute;

public class JieBusInterCityTableDAO {

    // 路線起訖站
    public static String getRouteInfo(JieBusRoute route) {
        return route.departureStopName + " - " + route.destinationStopName;
    }
}

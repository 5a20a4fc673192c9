/*
 * Finds bus routes by id in route JSON files from the app's assets, one file per city, loading
 * each city's file at most once into a static cache. getRouteById tries InterCity, the current
 * city and, for Hsinchu or Chiayi, its County set, and returns the first hit, so an id found in
 * several sets comes from InterCity first. A city whose file is missing or malformed is cached as
 * a map holding whatever was read before the failure.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.util.JieIOTools;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;
import java.util.HashMap;

public class JieBusRouteDAO {

    // 各城市的路線，以路線id為key，每個城市只讀取一次
    private static final HashMap<String, HashMap<String, JieBusRoute>> routesMap = new HashMap<>();

    /**
     * Looks in InterCity, the current city and its County, in that order. The id is a SubRouteID
     * less its last (direction) digit.
     */
    public static JieBusRoute getRouteById(String id) {
        ArrayList<String> cities = new ArrayList<>();
        cities.add("InterCity");
        cities.add(JieBusCityDAO.currentCity);
        if (JieBusCityDAO.isCityWithCounty()) {
            // For Hsinchu this adds "HsinchuCounty".
            cities.add(JieBusCityDAO.currentCity + "County");
        }
        for (String city : cities) {
            JieBusRoute route = getRoutes(city).get(id);
            if (route != null) {
                return route;
            }
        }
        // Null when no searched city has the id.
        return null;
    }

    private static HashMap<String, JieBusRoute> getRoutes(String city) {
        HashMap<String, JieBusRoute> routes = routesMap.get(city);
        if (routes == null) {
            routes = new HashMap<>();
            try {
                // The path is {city}/BusRoute{city}.json; a read or parse failure ends in the
                // catch below.
                JieJSONObject jsonObject = new JieJSONObject(JieIOTools.readAssets(city + "/BusRoute" + city + ".json"));
                for (JieJSONObject routeObject : jsonObject.getJSONArrayList()) {
                    for (JieJSONObject subRouteObject : routeObject.getJSONArrayList("SubRoutes")) {
                        String subRouteId = subRouteObject.getString("SubRouteID");
                        JieBusRoute route = new JieBusRoute();
                        // Drops the last character: a SubRouteID of "820101" gives id "82010". An
                        // empty SubRouteID throws, which stops reading the rest of the file.
                        route.id = subRouteId.substring(0, subRouteId.length() - 1);
                        route.city = city;
                        route.category = String.valueOf(routeObject.getInt("BusRouteType"));
                        route.departureStopName = routeObject.getString("DepartureStopNameZh");
                        route.destinationStopName = routeObject.getString("DestinationStopNameZh");
                        // The first sub-route with an id wins, so later sub-routes whose
                        // SubRouteID differs only in the last character add nothing.
                        if (!routes.containsKey(route.id)) {
                            routes.put(route.id, route);
                        }
                    }
                }
            } catch (Exception e) {
                // Routes put before the failure stay in the map.
                JiePrint.print("無法載入路線資料：" + city);
            }
            // Stored even when empty, so a failing city is not read again.
            routesMap.put(city, routes);
        }
        return routes;
    }
}

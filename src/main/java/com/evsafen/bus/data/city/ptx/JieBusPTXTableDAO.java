/*
 * Loads a bus route's stop table and its live arrival status for a city. getTable first gets the
 * static table through getTableStop, which reads the city's bundled stop JSON once, cuts out this
 * route's entries with getRouteStopSourceData and parses them with parseTable. It then calls
 * getTableStatus, which fetches estimated-arrival rows over HTTP and writes a status and plate
 * onto each stop of that same table. Two static maps cache the raw JSON per city and the parsed
 * table per city and route, so later status refreshes update the cached object in place. Failures
 * are logged in detail and reported to the caller with a fixed message.
 */
package com.evsafen.bus.data.city.ptx;

import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieConnectPTXTools;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieIOTools;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * TDX 公車路線表
 */

public class JieBusPTXTableDAO {

    /**
     * Process-wide caches with no eviction here: raw stop JSON per city, and parsed tables keyed
     * by city and route.id. The cached table is the object later status refreshes mutate.
     */
    private static final HashMap<String, String> stopSourceDataMap = new HashMap<>();
    private static final HashMap<String, JieBusTable> tablesMap = new HashMap<>();

    /**
     * Defaults byHeroku to false, so the status comes from the direct query URL.
     */
    public void getTable(final String city, final JieBusRoute route, final JieResponse response) {
        getTable(city, route, response, false);
    }

    // 取得公車路線表（停靠站、動態）
    public void getTable(final String city, final JieBusRoute route, final JieResponse response, final boolean byHeroku) {
        // On the normal path the caller's response fires twice: first with the stop-only table,
        // then again with the same table (or onFailure) after the status request. A stop failure
        // skips the status request.
        JieBusPTXTableDAO.getTableStop(city, route, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                JieBusTable table = (JieBusTable)object;
                response.onSuccess(table);
                getTableStatus(city, table, response, byHeroku);
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                response.onFailure(message);
            }
        }, byHeroku);
    }

    // 取得公車路線表（停靠站）
    public static void getTableStop(final String city, final JieBusRoute route, final JieResponse response) {
        JieBusPTXTableDAO.getTableStop(city, route, response, false);
    }

    // 取得公車路線表（停靠站）
    public static void getTableStop(final String city, final JieBusRoute route, final JieResponse response, final boolean byHeroku) {
        // The key is city plus "/" plus route.id, so the same route id in two cities stays apart.
        // A hit answers synchronously with the cached instance.
        final JieBusTable table = JieBusPTXTableDAO.tablesMap.get(city + "/" + route.id);
        if (table != null) {
            response.onSuccess(table);
        }else {
            getStopSourceData(city, new JieCallback() {
                @Override
                public void onComplete(Object object, JiePassObject passObject) {
                    String stopSourceData = object.toString();
                    try {
                        // Narrows the whole city file to this route before parsing. Any exception
                        // from narrowing or parsing goes to getTableFailure and nothing is cached,
                        // so the next call tries again.
                        stopSourceData = getRouteStopSourceData(route, stopSourceData);
                        JieBusTable createdTable = JieBusPTXTableDAO.parseTable(route, stopSourceData);
                        tablesMap.put(city + "/" + route.id, createdTable);
                        response.onSuccess(createdTable);
                    }catch (Exception e) {
                        getTableFailure(e.getLocalizedMessage(), response);
                    }
                }
            });
        }
    }

    // 取得公車靜態資料
    public static void getStopSourceData(final String city, final JieCallback callback) {
        // The asset is read only when this city has no cached raw file yet.
        String stopSourceData = stopSourceDataMap.get(city);
        if (stopSourceData != null) {
            callback.onComplete(stopSourceData);
        }else {
            // load reads the asset city/BusStop<city>.json; complete stores the text in the
            // per-city map before handing it to the callback.
            new JieLoader() {
                private String stopSourceData = null;

                @Override
                public void load() {
                    // 取得公車靜態資料
                    stopSourceData = JieIOTools.readAssets(city + "/BusStop" + city + ".json");
                }

                @Override
                public void complete() {
                    stopSourceDataMap.put(city, stopSourceData);
                    callback.onComplete(stopSourceData);
                }
            };
        }
    }

    public static String getRouteStopSourceData(JieBusRoute route, String stopSourceData) throws Exception {
        // Relies on every route object containing the "VersionID" key once. Splitting on it leaves
        // the tail of one object and most of the next in each chunk.
        String[] chunks = stopSourceData.split("\"VersionID\"");
        String routeStopSourceData = "[";
        String data;
        for(int i = 0 ; i < chunks.length ; i++) {
            String chunk = chunks[i];
            // A chunk is kept only when it contains the exact pair "RouteID":"<route.id>".
            if (chunk.contains("\"RouteID\":\"" + route.id + "\"")) {
                // Cuts at the chunk's last comma, which drops the text before the split key, and
                // closes the object with "},". The first chunk is then trimmed with "[" and later
                // ones with their first "},", which belongs to the preceding object.
                data = chunk.substring(0, chunk.lastIndexOf(",")) + "},";
                data = i == 0 ? JieStringTools.substringAfterFrom(data, "[") : JieStringTools.substringAfterFrom(data, "},");
                routeStopSourceData += data;
            }
        }
        // Drops the trailing comma of the last kept object and closes the array. With no match
        // this leaves just "]".
        return routeStopSourceData.substring(0, routeStopSourceData.length() - 1) + "]";
    }

    // 解析公車停站資料
    public static JieBusTable parseTable(JieBusRoute route, String stopSourceData) throws Exception {
        JieBusTable table = new JieBusTable();
        table.route = route;
        JieJSONObject jsonObject = new JieJSONObject(stopSourceData);
        // The root is a JSON array with one element per direction, and each element carries a
        // Stops array.
        ArrayList<JieJSONObject> directionTables = jsonObject.getJSONArrayList();
        for(JieJSONObject directionTable : directionTables) {
            int direction = directionTable.getInt("Direction");
            ArrayList<JieJSONObject> stops = directionTable.getJSONArrayList("Stops");
            for(JieJSONObject stopObject : stops) {
                JieBusStop stop = new JieBusStop();
                stop.city = route.city;
                stop.id = stopObject.getString("StopID");
                stop.name = stopObject.getObject("StopName").getString("Zh_tw");
                stop.lat = stopObject.getObject("StopPosition").getDouble("PositionLat");
                stop.lng = stopObject.getObject("StopPosition").getDouble("PositionLon");
                stop.direction = direction;
                stop.sequence = stopObject.getInt("StopSequence");
                stop.routeId = route.id;
                // Direction 0 goes to goStopList. Every other value goes to backStopList and keeps
                // its own direction for status matching.
                if (direction == 0) {
                    table.goStopList.add(stop);
                }else {
                    table.backStopList.add(stop);
                }
            }
        }
        // Fills both endpoint names from the first and last go stops only when both names are
        // empty. This mutates the caller's route object, which the cached table shares. Both names
        // must be non-null.
        if (table.route.departureStopName.equals("") && table.route.destinationStopName.equals("") && table.goStopList.size() > 0) {
            table.route.departureStopName = table.goStopList.get(0).name;
            table.route.destinationStopName = table.goStopList.get(table.goStopList.size() - 1).name;
        }
        return table;
    }

    /**
     * Logs the detailed message but gives the caller only a fixed text.
     */
    public static void getTableFailure(String message, JieResponse response) {
        JiePrint.print("載入公車路線失敗：" + message);
        response.onFailure("載入公車路線失敗");
    }

    // 取得公車路線表（動態）
    public void getTableStatus(String city, final JieBusTable table, final JieResponse response) {
        getTableStatus(city, table, response, false);
    }

    public void getTableStatus(String city, final JieBusTable table, final JieResponse response, boolean byHeroku) {
        // Asks for one route's arrival rows sorted by EstimateTime ascending, with a large $top.
        // As a result, updateTableStopStatus meets the earliest estimate for a stop first.
        String url = "https://ptx.transportdata.tw/MOTC/v2/Bus/EstimatedTimeOfArrival/City/" + city + "?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime&$filter=RouteID%20eq%20%27" + table.route.id + "%27&$orderby=EstimateTime%20asc&$top=999999&$format=JSON";
        if (byHeroku) {
            // byHeroku swaps in another endpoint keyed by city and route.id. Its body is parsed
            // the same way, so it must have the same row shape.
            url = "https://bus-proxy.example/TDX_BUS.php?city=" + city + "&query=" + table.route.id;
        }
        JiePrint.print(url);
        JieHttpClient.get(url, JieConnectPTXTools.getHeadersMap(), new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                try {
                    // Parse errors and transport failures both end in getTableStatusFailure. The
                    // table keeps whatever status it held before.
                    JieBusTable updatedTable = parseTableStatus(table, object.toString());
                    response.onSuccess(updatedTable);
                }catch (Exception e) {
                    getTableStatusFailure(e.getLocalizedMessage(), response);
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                getTableStatusFailure(message, response);
            }
        }, 5000);
    }

    // 解析公車停站動態資料
    private JieBusTable parseTableStatus(JieBusTable table, String stopStatusSource) throws Exception {
        JieJSONObject jsonObject = new JieJSONObject(stopStatusSource);
        ArrayList<JieJSONObject> stopStatusObjectList = jsonObject.getJSONArrayList();

        // The table is updated in place. Back-list stops are matched on their own direction,
        // which is 2 on a loop route.
        for(int i = 0 ; i < table.goStopList.size() ; i++) {
            JieBusStop stop = updateTableStopStatus(table.goStopList.get(i), 0, stopStatusObjectList);
            table.goStopList.set(i, stop);
        }

        for(int i = 0 ; i < table.backStopList.size() ; i++) {
            JieBusStop stop = updateTableStopStatus(table.backStopList.get(i), table.backStopList.get(i).direction, stopStatusObjectList);
            table.backStopList.set(i, stop);
        }

        // updateTime is stamped only after both lists have been refreshed.
        table.updateTime = JieDateTools.getTodayString();
        return table;
    }

    private JieBusStop updateTableStopStatus(JieBusStop stop, int direction, ArrayList<JieJSONObject> stopStatusObjectList) throws Exception {
        // A stop with no matching row goes back to the blank status and plate that parseTable gives.
        stop.status = "";
        stop.plateNumber = "";
        // Scans every row for each stop. The break keeps only the first row matching both
        // direction and StopID.
        for(JieJSONObject statusObject : stopStatusObjectList) {
            if (direction != statusObject.getInt("Direction") || !stop.id.equals(statusObject.getString("StopID"))) {
                continue;
            }

            // The plate is set only when present.
            if (statusObject.contains("PlateNumb")) stop.plateNumber = statusObject.getString("PlateNumb");

            // An EstimateTime wins outright. Otherwise the label starts as "未發車" and StopStatus 1
            // to 4 may replace it. NextBusTime then replaces that with an HH:mm time, and a true
            // IsLastBus overrides everything.
            if (statusObject.contains("EstimateTime")) {
                stop.status = getStatus(statusObject.getInt("EstimateTime"));
            }else {
                stop.status = "未發車";
                if (statusObject.contains("StopStatus")) {
                    int stopStatus = statusObject.getInt("StopStatus");
                    if (stopStatus == 1) {
                        stop.status = "未發車";
                    }else if (stopStatus == 2) {
                        stop.status = "交管不停";
                    }else if (stopStatus == 3) {
                        stop.status = "末班已過";
                    }else if (stopStatus == 4) {
                        stop.status = "未營運";
                    }
                }
                if (statusObject.contains("NextBusTime")) stop.status = JieDateTools.getStringFromDate(JieDateTools.getDateFromString(statusObject.getString("NextBusTime"), "yyyy-MM-dd'T'HH:mm:ss"), "HH:mm");
                if (statusObject.contains("IsLastBus") && statusObject.getBoolean("IsLastBus")) stop.status = "末班已過";
            }

            break;
        }

        return stop;
    }

    public static String getStatus(int estimateTime) {
        String status = "";
        // Negative estimates give "末班已过". For example, 150 gives 150/60 = 2 minutes and "將進站", 250
        // gives 4 and "4分", and 0 to 119 give at most 1 minute and "進站中".
        if (estimateTime >= 0) {
            int minutes = (int)Math.round((double)(estimateTime / 60));
            status = "將進站";
            if (minutes <= 1) {
                status = "進站中";
            }else if (minutes > 3) {
                status = minutes + "分";
            }
        }else {
            status = "末班已過";
        }
        return status;
    }

    /**
     * Same pattern as getTableFailure: the detail is logged and the caller gets a fixed message.
     */
    private static void getTableStatusFailure(String message, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);
        response.onFailure("無法取得公車動態");
    }

}

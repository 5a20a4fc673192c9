/*
 * Builds a bus route timetable in three passes and reports the same table object to the caller
 * after each one. First it loads raw stop data for the inter-city source, the current city and, if
 * it applies, the city's county source. It cuts each direction's stop list out of that raw text.
 * Next it requests live arrival estimates and writes a status onto each stop. Last it fills the
 * first stop of each direction from the schedule data. The static currentCity field links the
 * passes: whichever source yields stops also decides which arrival endpoint is queried.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieConnectPTXTools;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;

public class JieBusInterCityBackupTableDAO {
    /**
     * Shared by every instance and set by getTableStopList whenever a source yields stops, so the
     * back-list lookup overrides the go-list lookup. getTableStatus reads it to choose the
     * InterCity or City endpoint. If no source yields stops, it keeps its previous value.
     */
    private static String currentCity = "InterCity";

    /**
     * The caller's onSuccess can run up to three times with the same mutated table: once with
     * stops only, once with live status, once with schedule data. On a stop-loading failure only
     * onFailure runs.
     */
    public void getTable(final JieBusRoute busRoute, final JieResponse jieResponse) {
        getTableByRoute(busRoute, new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                JieBusTable busTable = (JieBusTable) obj;
                jieResponse.onSuccess(busTable);
                // Status is fetched only after the caller has received the bare stop list, so the
                // list can be shown before arrival data comes in.
                getTableStatus(busTable, jieResponse);
            }

            @Override
            public void onFailure(String error, JiePassObject passObject) {
                jieResponse.onFailure(error);
            }
        });
    }

    public void getTableByRoute(final JieBusRoute route, final JieResponse jieResponse) {
        final JieBusTable busTable = new JieBusTable();
        busTable.route = route;

        // Stop lists can be parsed only once every source that getTableStopList may read has been
        // loaded.
        getStopSourceData(new JieCallback() {
            @Override
            public void onComplete(Object obj, JiePassObject passObject) {
                busTable.goStopList = getTableStopList(route, 0);
                // Endpoint names are filled only when both are empty. Then they are taken from the
                // first and last outbound stops.
                if (busTable.route.departureStopName.equals("") && busTable.route.destinationStopName.equals("") && busTable.goStopList.size() > 0) {
                    busTable.route.departureStopName = busTable.goStopList.get(0).name;
                    busTable.route.destinationStopName = busTable.goStopList.get(busTable.goStopList.size() - 1).name;
                }
                busTable.backStopList = getTableStopList(route, 1);
                // If the outbound list was empty, only the departure name is filled, using the
                // last stop of the return list.
                if (busTable.route.departureStopName.equals("") && busTable.backStopList.size() > 0) {
                    busTable.route.departureStopName = busTable.backStopList.get(busTable.backStopList.size() - 1).name;
                }
                busTable.route.info = JieBusInterCityTableDAO.getRouteInfo(route);
                busTable.updateTime = JieDateTools.getTodayString();
                jieResponse.onSuccess(busTable);
            }
        });
    }

    /**
     * The lookup happens only when the InterCity source is loaded. The InterCity data is tried
     * first, then the current city, then the current city plus "County". The first non-empty
     * result wins, and an empty list is returned when none match.
     */
    public ArrayList<JieBusStop> getTableStopList(final JieBusRoute route, final int direction) {
        ArrayList<JieBusStop> tableStopList = new ArrayList<>();
        if (JieBusInterCityStopDAO.stopSourceDataMap.containsKey("InterCity")) {
            tableStopList = parseTableStopList(route, direction, JieBusInterCityStopDAO.stopSourceDataMap.get("InterCity"));
            if (tableStopList.size() > 0) {
                currentCity = "InterCity";
            } else if (JieBusInterCityStopDAO.stopSourceDataMap.containsKey(JieBusCityDAO.currentCity)) {
                tableStopList = parseTableStopList(route, direction, JieBusInterCityStopDAO.stopSourceDataMap.get(JieBusCityDAO.currentCity));
                if (tableStopList.size() > 0) {
                    currentCity = JieBusCityDAO.currentCity;
                } else {
                    String cityWithCounty = JieBusCityDAO.currentCity + "County";
                    if (JieBusInterCityStopDAO.stopSourceDataMap.containsKey(cityWithCounty)) {
                        tableStopList = parseTableStopList(route, direction, JieBusInterCityStopDAO.stopSourceDataMap.get(cityWithCounty));
                        if (tableStopList.size() > 0) {
                            currentCity = cityWithCounty;
                        }
                    }
                }
            }
        }
        return tableStopList;
    }

    private static ArrayList<JieBusStop> parseTableStopList(JieBusRoute route, int direction, String stopSourceData) {
        ArrayList<JieBusStop> stopList = new ArrayList<>();
        try {
            // Sub-route IDs end in 1 for the outbound and 2 for the return direction
            int directionDigit = 0;
            if (direction == 0) {
                directionDigit = 1;
            } else if (direction == 1) {
                directionDigit = 2;
            }
            // route.id is concatenated as text, so id "1234" with direction 1 gives "12342". Any
            // direction other than 0 or 1 appends "0".
            String subRouteId = route.id + directionDigit;
            if (stopSourceData.contains("\"SubRouteID\":\"" + subRouteId + "\"")) {
                // The raw text is cut rather than parsed whole: from this sub-route's ID up to the
                // next "UpdateTime", then after "Stops":, trimmed to the last "]" so that a JSON
                // array remains.
                String subRouteSourceData = JieStringTools.substringFromTo(stopSourceData, "\"SubRouteID\":\"" + subRouteId + "\"", "UpdateTime");
                subRouteSourceData = JieStringTools.substringAfterFrom(subRouteSourceData, "\"Stops\":");
                subRouteSourceData = subRouteSourceData.substring(0, subRouteSourceData.lastIndexOf("]")) + "]";
                JieJSONObject subRouteJsonObject = new JieJSONObject(subRouteSourceData);
                ArrayList<JieJSONObject> stopJsonObjectArr = subRouteJsonObject.getJSONArrayList();
                for (JieJSONObject stopJsonObject : stopJsonObjectArr) {
                    JieBusStop busStop = new JieBusStop();
                    busStop.city = route.city;
                    busStop.id = stopJsonObject.getString("StopID");
                    busStop.name = stopJsonObject.getObject("StopName").getString("Zh_tw");
                    busStop.lat = stopJsonObject.getObject("StopPosition").getDouble("PositionLat");
                    busStop.lng = stopJsonObject.getObject("StopPosition").getDouble("PositionLon");
                    busStop.direction = direction;
                    busStop.routeId = route.id;
                    // A stop ID that repeats within a sub-route is kept only once, at its first
                    // position.
                    if (JieArrayListTools.getObjectByKey("id", busStop.id, stopList) == null) {
                        stopList.add(busStop);
                    }
                }
            }
        } catch (Exception e) {
            JiePrint.print("無法載入公車路線：" + e.getLocalizedMessage());
        }
        return stopList;
    }

    /**
     * Loads happen one after another, each started from the previous one's callback. The county
     * load happens only for a city that is not InterCity and for which isCityWithCounty is true.
     * The callback is then completed once.
     */
    private void getStopSourceData(final JieCallback jieCallback) {
        JieBusInterCityStopDAO.getStopSourceData("InterCity", new JieCallback() {
            @Override
            public void onComplete(Object obj, JiePassObject passObject) {
                if (JieBusCityDAO.currentCity.equals("InterCity")) {
                    jieCallback.onComplete();
                } else {
                    JieBusInterCityStopDAO.getStopSourceData(JieBusCityDAO.currentCity, new JieCallback() {
                        @Override
                        public void onComplete(Object obj, JiePassObject passObject) {
                            if (!JieBusCityDAO.isCityWithCounty()) {
                                jieCallback.onComplete();
                            } else {
                                JieBusInterCityStopDAO.getStopSourceData(JieBusCityDAO.currentCity + "County", new JieCallback() {
                                    @Override
                                    public void onComplete(Object obj, JiePassObject passObject) {
                                        jieCallback.onComplete();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    public void getTableStatus(final JieBusTable busTable, final JieResponse jieResponse) {
        // The RouteID filter uses the route ID without its last character, e.g. "12340" becomes
        // "1234". The sub-route IDs checked later still use the full ID plus a direction digit.
        String route = busTable.route.id.substring(0, busTable.route.id.length()-1);

        String url;
        if (currentCity.equals("InterCity")) {
            // Results are ordered by ascending EstimateTime, which sets the order in which
            // updateTableStopStatus meets records for the same stop.
            url = "https://ptx.transportdata.tw/MOTC/v2/Bus/EstimatedTimeOfArrival/InterCity?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime&$filter=RouteID%20eq%20%27" + route + "%27&$orderby=EstimateTime%20asc&$top=999999&$format=JSON";
        } else {
            url = "https://ptx.transportdata.tw/MOTC/v2/Bus/EstimatedTimeOfArrival/City/" + currentCity + "?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime&$filter=RouteID%20eq%20%27" + route + "%27&$orderby=EstimateTime%20asc&$top=999999&$format=JSON";
        }

        JiePrint.print(url);
        JieHttpClient.get(url, JieConnectPTXTools.getHeadersMap(), new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                // The try also covers the caller's onSuccess and getTableSchedule, so an exception
                // thrown there is reported as a status failure after the success has already been
                // delivered.
                try {
                    JieBusTable updateTable = parseTableStatus(busTable, obj.toString());

                    jieResponse.onSuccess(updateTable);
                    getTableSchedule(updateTable, jieResponse);
                } catch (Exception e) {
                    getTableStatusFailure(e.getLocalizedMessage(), jieResponse);
                }
            }

            @Override
            public void onFailure(String error, JiePassObject passObject) {
                getTableStatusFailure(error, jieResponse);
            }
        });
    }

    private JieBusTable parseTableStatus(JieBusTable busTable, String tableStatusSourceData) throws Exception {
        JieJSONObject jsonObjectAllStop = new JieJSONObject(tableStatusSourceData);
        ArrayList<JieJSONObject> statusObjectList = jsonObjectAllStop.getJSONArrayList();

        // Stops are updated in place and written back at the same index, so list order stays the
        // parsed stop order.
        for (int i=0; i<busTable.goStopList.size(); i++) {
            JieBusStop busStop = busTable.goStopList.get(i);
            busStop = updateTableStopStatus(busTable.route, busStop, 0, statusObjectList);
            busTable.goStopList.set(i, busStop);
        }
        for (int i=0; i<busTable.backStopList.size(); i++) {
            JieBusStop busStop = busTable.backStopList.get(i);
            busStop = updateTableStopStatus(busTable.route, busStop, 1, statusObjectList);
            busTable.backStopList.set(i, busStop);
        }
        busTable.route.info = JieBusInterCityTableDAO.getRouteInfo(busTable.route);
        busTable.updateTime = JieDateTools.getTodayString();

        return busTable;
    }

    /**
     * Takes the first record, in response order, whose SubRouteID, Direction and StopID all match
     * this stop. The record's Direction is compared with the 0/1 value, while the SubRouteID uses
     * the 1/2 digit. If no record matches, the stop is returned unchanged.
     */
    private JieBusStop updateTableStopStatus(JieBusRoute route, JieBusStop busStop, int direction, ArrayList<JieJSONObject> statusObjectList) throws Exception {
        for (JieJSONObject statusObject : statusObjectList) {
            int directionDigit = 0;
            if (direction == 0) {
                directionDigit = 1;
            } else if (direction == 1) {
                directionDigit = 2;
            }
            String subRouteId = route.id + directionDigit;

            if (statusObject.contains("SubRouteID")
                    && subRouteId.equals(statusObject.getString("SubRouteID"))
                    && direction == statusObject.getInt("Direction")) {

                if (!busStop.id.equals(statusObject.getString("StopID"))) {
                    continue;
                }

                busStop.sequence = statusObject.getInt("StopSequence");

                if (statusObject.contains("PlateNumb")) {
                    busStop.plateNumber = statusObject.getString("PlateNumb");
                }

                // With an estimate present, the other fields are ignored. Without one, the status
                // starts as "not departed" (未發車). It is then overridden in order by StopStatus
                // 2–4, by NextBusTime as HH:mm, and finally by IsLastBus, so a true IsLastBus
                // always gives "last bus passed".
                if (statusObject.contains("EstimateTime")) {
                    busStop.status = getStatus(statusObject.getInt("EstimateTime"));
                } else {
                    busStop.status = "未發車";
                    if (statusObject.contains("StopStatus")) {
                        int stopStatus = statusObject.getInt("StopStatus");
                        if (stopStatus == 1) {
                            busStop.status = "未發車";
                        } else if (stopStatus == 2) {
                            busStop.status = "交管不停";
                        } else if (stopStatus == 3) {
                            busStop.status = "末班已過";
                        } else if (stopStatus == 4) {
                            busStop.status = "未營運";
                        }
                    }
                    if (statusObject.contains("NextBusTime")) {
                        busStop.status = JieDateTools.getStringFromDate(JieDateTools.getDateFromString(statusObject.getString("NextBusTime"), "yyyy-MM-dd'T'HH:mm:ss"), "HH:mm");
                    }
                    if (statusObject.contains("IsLastBus") && statusObject.getBoolean("IsLastBus")) {
                        busStop.status = "末班已過";
                    }
                }
                // Stopping at the first match keeps the earliest estimate for this stop, since the
                // request sorts by EstimateTime.
                break;
            }
        }
        return busStop;
    }

    /**
     * estimateTime is in seconds. The division is integer division done before rounding, so
     * minutes are truncated: 179 gives 2 and reads "approaching". Examples: 60 gives 1 and reads
     * "arriving". 200 gives 3, also "approaching". 300 gives "5分". Any negative value reads "last
     * bus passed".
     */
    public static String getStatus(int estimateTime) {
        String status;
        if (estimateTime >= 0) {
            int minutes = (int) Math.round((double) (estimateTime / 60));

            if (minutes <= 1) {
                status = "進站中";
            } else if (minutes <= 2) {
                status = "將進站";
            } else if (minutes <= 3) {
                status = "將進站";
            } else {
                status = minutes + "分";
                // From an hour upward, minutes are padded to two digits: 3900 s gives 65 minutes,
                // which gives "1時05分", and 7800 s gives "2時10分".
                if (minutes >= 60) {
                    int hour = minutes/60;
                    int minute = minutes%60;

                    status = hour+"時"+minute+"分";

                    if (minute < 10) {
                        status = hour+"時"+ "0" + minute +"分";
                    }
                }
            }
        } else {
            status = "末班已過";
        }

        return status;
    }

    /**
     * The caller receives only a generic "cannot get bus status" message. The detailed error is
     * only printed.
     */
    private void getTableStatusFailure(String error, JieResponse jieResponse) {
        JiePrint.print("無法取得公車動態"+error);
        jieResponse.onFailure("無法取得公車動態");
    }

    /**
     * Only the first stop of each direction is changed, and only while it still reads "not
     * departed". A null schedule keeps the existing status. The final onSuccess runs after the
     * schedule data has been preloaded, whether or not any stop was changed.
     */
    private void getTableSchedule(final JieBusTable busTable, final JieResponse jieResponse) {
        JieBusInterCityBackupScheduleDAO.preloadScheduleSourceData(new JieCallback() {
            @Override
            public void onComplete(Object obj, JiePassObject passObject) {
                if (busTable.goStopList.size() > 0) {
                    JieBusStop busStop = busTable.goStopList.get(0);
                    if (busStop.status.equals("未發車")) {
                        // The schedule is matched by stop name and the full route ID, with
                        // direction 0 here and 1 for the return list.
                        String scheduleStatus = JieBusInterCityBackupScheduleDAO.getSchedule(busStop.name, busTable.route.id, 0);
                        if (scheduleStatus != null) {
                            busStop.status = scheduleStatus;
                        }
                    }
                }
                if (busTable.backStopList.size() > 0) {
                    JieBusStop busStop = busTable.backStopList.get(0);
                    if (busStop.status.equals("未發車")) {
                        String scheduleStatus = JieBusInterCityBackupScheduleDAO.getSchedule(busStop.name, busTable.route.id, 1);
                        if (scheduleStatus != null) {
                            busStop.status = scheduleStatus;
                        }
                    }
                }
                jieResponse.onSuccess(busTable);
            }
        });
    }
}

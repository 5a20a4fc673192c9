/*
 * Builds the list of routes passing a given stop, with live arrival status, from the PTX
 * EstimatedTimeOfArrival API filtered by the stop's Chinese name. The category-aware getPassList
 * queries InterCity, then the current city, then its County variant when
 * JieBusCityDAO.isCityWithCounty() holds. Every stage's records are appended to one shared list.
 * That list is filtered by category through JieBusPassDAO, given timetable departures for
 * first-stop entries still marked 未發車, ordered, and delivered once. A failure at any stage ends
 * the chain with onFailure.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieConnectPTXTools;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.ArrayList;

public class JieBusInterCityBackupPassDAO {

    // -- 資料來源
    // 交通部 PTX Open 資料平台
    // 公車動態資訊(汽車客運業) APIs

    // 取得過往路線
    public static void getPassList(final JieBusStop stop, final String passCategory, final JieResponse response) {
        // Shared by all stages through the nested callbacks. Records are only appended here, with
        // no deduplication, so a route returned by two sources appears twice before category
        // filtering.
        final ArrayList<JieBusPass> allPassList = new ArrayList<>();

        // 首先查看國道公車有沒有過往路線
        getPassList("InterCity", stop, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                ArrayList<JieBusPass> list = (ArrayList<JieBusPass>) object;
                allPassList.addAll(list);
                // currentCity is read when each reply arrives. Category filtering runs once, over
                // everything gathered, right before the schedule step.
                if (JieBusCityDAO.currentCity.equals("InterCity")) {
                    // 如果定位縣市為國道，此時已不須再查別處
                    getPassListResult(stop, JieBusPassDAO.getPassListByCategory(passCategory, allPassList), response);
                } else {
                    // 再看看當前縣市有沒有過往路線
                    getPassList(JieBusCityDAO.currentCity, stop, new JieResponse() {
                        @Override
                        public void onSuccess(Object object, JiePassObject passObject) {
                            ArrayList<JieBusPass> list = (ArrayList<JieBusPass>) object;
                            allPassList.addAll(list);
                            if (!JieBusCityDAO.isCityWithCounty()) {
                                getPassListResult(stop, JieBusPassDAO.getPassListByCategory(passCategory, allPassList), response);
                            } else {
                                // 再看看當前縣市對應County有沒有過往路線
                                getPassList(JieBusCityDAO.currentCity + "County", stop, new JieResponse() {
                                    @Override
                                    public void onSuccess(Object object, JiePassObject passObject) {
                                        ArrayList<JieBusPass> list = (ArrayList<JieBusPass>) object;
                                        allPassList.addAll(list);
                                        getPassListResult(stop, JieBusPassDAO.getPassListByCategory(passCategory, allPassList), response);
                                    }

                                    @Override
                                    public void onFailure(String message, JiePassObject passObject) {
                                        response.onFailure(message);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(String message, JiePassObject passObject) {
                            response.onFailure(message);
                        }
                    });
                }
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                response.onFailure(message);
            }
        });
    }

    /**
     * Fills in schedule times, then orders the list with JieBusPassDAO.orderPassList before the
     * single onSuccess.
     */
    private static void getPassListResult(final JieBusStop stop, final ArrayList<JieBusPass> tempList, final JieResponse response) {
        getPassListSchedule(stop, tempList, new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                ArrayList<JieBusPass> list = (ArrayList<JieBusPass>) object;
                ArrayList<JieBusPass> finalList = JieBusPassDAO.orderPassList(list);
                response.onSuccess(finalList);
            }
        });
    }

    // 取得PTX的路線動態
    public static void getPassList(String city, final JieBusStop stop, final JieResponse response) {
        // Can also be called on its own; it then returns one source's parsed records without
        // category filtering or schedule lookup. InterCity uses the national-road path, and any
        // other name uses /City/<name>. The stop name is URL-encoded inside a quoted OData
        // literal, so it must equal the record's Zh_tw StopName.
        String urlString;
        if (city.equals("InterCity")) {
            // 國道公車
            urlString = "https://ptx.transportdata.tw/MOTC/v2/Bus/EstimatedTimeOfArrival/" + city +
                    "?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime" +
                    "&$filter=StopName%2FZh_tw%20eq%20%27" + JieStringTools.encodeURL(stop.name) + "%27" +
                    "&$orderby=EstimateTime%20asc" +
                    "&$top=999999" +
                    "&$format=JSON";
        } else {
            // 縣市公車
            urlString = "https://ptx.transportdata.tw/MOTC/v2/Bus/EstimatedTimeOfArrival/City/" + city +
                    "?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime" +
                    "&$filter=StopName%2FZh_tw%20eq%20%27" + JieStringTools.encodeURL(stop.name) + "%27" +
                    "&$orderby=EstimateTime%20asc" +
                    "&$top=999999" +
                    "&$format=JSON";
        }
        JiePrint.print(urlString);

        JieHttpClient.get(urlString, JieConnectPTXTools.getHeadersMap(), new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                try {
                    // Malformed JSON throws from parsePassList and goes through the same failure
                    // path as HTTP errors. There is no city-change check here, so each reply leads
                    // to exactly one callback.
                    ArrayList<JieBusPass> tempList = parsePassList(stop, object.toString());
                    response.onSuccess(tempList);
                } catch (Exception e) {
                    getPassListStatusFailure(e.getLocalizedMessage(), response);
                }

            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                getPassListStatusFailure(message, response);
            }
        });
    }

    /**
     * Turns each record into a JieBusPass, keeping only routes known locally, and returns them
     * ordered by JieBusPassDAO.orderPassList with false.
     */
    private static ArrayList<JieBusPass> parsePassList(JieBusStop stop, String jsonString) throws Exception {
        ArrayList<JieBusPass> passList = new ArrayList<>();

        JieJSONObject jsonObject = new JieJSONObject(jsonString);
        ArrayList<JieJSONObject> passObjectList = jsonObject.getJSONArrayList();
        for (JieJSONObject passObject : passObjectList) {
            JieBusPass pass = new JieBusPass();

            String subRouteId = passObject.getString("SubRouteID");
            // SubRouteID ends in a direction digit that is cut off to find the route, e.g. "91831"
            // looks up "9183". An empty SubRouteID makes substring throw, and the caller then
            // reports a failure.
            pass.route = JieBusRouteDAO.getRouteById(subRouteId.substring(0, subRouteId.length() - 1));
            // Skipping unknown routes keeps pass.route non-null, which getPassListSchedule needs
            // when it reads pass.route.id.
            if (pass.route == null) {
                continue;
            }
            pass.stopDirection = passObject.getInt("Direction");
            pass.stopSequence = passObject.getInt("StopSequence");

            // Same precedence as the favorites lookup. EstimateTime wins; otherwise the default
            // 未發車 is overridden in turn by StopStatus codes 1 to 4, then by NextBusTime as HH:mm,
            // then by IsLastBus when it is true.
            if (passObject.contains("EstimateTime")) {
                pass.stopStatus = JieBusInterCityBackupTableDAO.getStatus(passObject.getInt("EstimateTime"));
            } else {
                // 一般狀況(即沒有EstimateTime可用)
                pass.stopStatus = "未發車"; // 預設值

                if (passObject.contains("StopStatus")) {
                    int stopStatus = passObject.getInt("StopStatus");
                    if (stopStatus == 1) {
                        pass.stopStatus = "未發車";
                    } else if (stopStatus == 2) {
                        pass.stopStatus = "交管不停"; // 交通管制不停靠
                    } else if (stopStatus == 3) {
                        pass.stopStatus = "末班已過";
                    } else if (stopStatus == 4) {
                        pass.stopStatus = "未營運";
                    }
                }
                if (passObject.contains("NextBusTime")) {
                    pass.stopStatus = JieDateTools.getStringFromDate(JieDateTools.getDateFromString(passObject.getString("NextBusTime"), "yyyy-MM-dd'T'HH:mm:ss"), "HH:mm");
                }
                if (passObject.contains("IsLastBus")) {
                    if (passObject.getBoolean("IsLastBus")) {
                        pass.stopStatus = "末班已過"; // 末班車
                    }
                }
            }

            passList.add(pass);
        }

        return JieBusPassDAO.orderPassList(passList, false);
    }

    /**
     * Logs the underlying message and gives the caller a fixed text.
     */
    private static void getPassListStatusFailure(String message, JieResponse response) {
        JiePrint.print("無法取得路線資料：" + message);
        response.onFailure("無法取得路線資料");
    }

    // 取得時刻表
    private static void getPassListSchedule(final JieBusStop stop, final ArrayList<JieBusPass> tempList, final JieCallback callback) {
        // After the timetable assets are cached, entries with stopSequence 1 and status 未發車 get
        // the next departure for this stop name and route, e.g. "07:20發車". Entries without a match
        // keep 未發車.
        JieBusInterCityBackupScheduleDAO.preloadScheduleSourceData(new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                for (int i = 0; i < tempList.size(); i++) {
                    JieBusPass pass = tempList.get(i);
                    if (pass.stopSequence == 1 && pass.stopStatus.equals("未發車")) {
                        String schedule = JieBusInterCityBackupScheduleDAO.getSchedule(stop.name, pass.route.id, pass.stopDirection);
                        if (schedule != null) {
                            pass.stopStatus = schedule;
                            tempList.set(i, pass);
                        }
                    }

                }
                callback.onComplete(tempList);
            }
        });
    }

}

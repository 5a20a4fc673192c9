/*
 * Fetches live arrival status for a list of favorite stops from the PTX EstimatedTimeOfArrival
 * API, then fills in timetable departures for first stops that have not yet departed. The public
 * getFavoriteStatus builds one OData filter covering every favorite. It queries InterCity, then
 * the current city, then that city's County variant when JieBusCityDAO.isCityWithCounty() holds.
 * The same list object passes through each stage, so a later source overwrites earlier matches.
 * Each reply is parsed into the favorites in place. The finished list goes through
 * getFavoriteListSchedule before reaching the caller's onSuccess.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieConnectPTXTools;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;

import java.util.ArrayList;

public class JieBusInterCityBackupFavoriteDAO {

    // -- 資料來源
    // 交通部 PTX Open 資料平台
    // 公車動態資訊(汽車客運業) APIs

    // 取得最愛站牌動態
    public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        // 組合query
        String finalFilter = "";
        // Each favorite becomes one clause "RouteID eq '<id>' and StopID eq '<stop>'", already
        // URL-encoded (%20 for a space, %27 for a quote), and clauses are joined with "or". The
        // last clause gets no trailing "or", and an empty list yields an empty filter.
        for (int i = 0; i < favoriteList.size(); i++) {
            JieBusFavorite favorite = favoriteList.get(i);
            // The route id used in the filter drops its last character, e.g. "91830" becomes
            // "9183", so routeId must be non-empty or substring throws.
            final String routeId = favorite.routeId.substring(0, favorite.routeId.length() - 1);
            if (i == favoriteList.size() - 1) {
                // 最後一個
                finalFilter += ("RouteID%20eq%20%27" + routeId + "%27%20and%20StopID%20eq%20%27" + favorite.stopId + "%27%20");
            } else {
                finalFilter += ("RouteID%20eq%20%27" + routeId + "%27%20and%20StopID%20eq%20%27" + favorite.stopId + "%27%20or%20");
            }
        }

        // 首先查看國道公車有沒有最愛站
        final String filter = finalFilter;
        // Stages run one after another inside nested callbacks, and a failure at any stage goes
        // straight to response.onFailure and ends the chain. A stage whose reply is discarded by
        // checkChangeCity calls neither callback, so the chain then stops with no response at all.
        getFavoriteStatus("InterCity", filter, favoriteList, new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                ArrayList<JieBusFavorite> list = (ArrayList<JieBusFavorite>) object;
                // currentCity is read when each reply arrives, not when the first request was
                // sent.
                if (JieBusCityDAO.currentCity.equals("InterCity")) {
                    getFavoriteStatusResult(list, response);
                } else {
                    // 再看看當前縣市有沒有最愛站
                    getFavoriteStatus(JieBusCityDAO.currentCity, filter, list, new JieResponse() {
                        @Override
                        public void onSuccess(Object object, JiePassObject passObject) {
                            ArrayList<JieBusFavorite> list = (ArrayList<JieBusFavorite>) object;
                            if (!JieBusCityDAO.isCityWithCounty()) {
                                getFavoriteStatusResult(list, response);
                            } else {
                                // 再看看當前縣市對應County有沒有最愛站
                                getFavoriteStatus(JieBusCityDAO.currentCity + "County", filter, list, new JieResponse() {
                                    @Override
                                    public void onSuccess(Object object, JiePassObject passObject) {
                                        ArrayList<JieBusFavorite> list = (ArrayList<JieBusFavorite>) object;
                                        getFavoriteStatusResult(list, response);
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
     * Last step of the chain: adds timetable departures, then hands the same list to the caller.
     */
    private static void getFavoriteStatusResult(final ArrayList<JieBusFavorite> list, final JieResponse response) {
        getFavoriteListSchedule(list, new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                response.onSuccess(object);
            }
        });
    }

    /**
     * Queries one source: InterCity uses the national-road path, while any other name, including
     * "<city>County", uses the /City/<name> path. Records come sorted by EstimateTime, and
     * $top=999999 asks for up to that many in one reply.
     */
    private static void getFavoriteStatus(final String city, final String finalFilter, final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        String urlString;
        if (city.equals("InterCity")) {
            // 國道公車
            urlString = "https://ptx.transportdata.tw/MOTC/v2/Bus/EstimatedTimeOfArrival/" +
                    city + "?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime" +
                    "&$filter=" + finalFilter +
                    "&$orderby=EstimateTime%20asc" +
                    "&$top=999999" +
                    "&$format=JSON";
        } else {
            // 縣市公車
            urlString = "https://ptx.transportdata.tw/MOTC/v2/Bus/EstimatedTimeOfArrival/City/" + city +
                    "?$select=PlateNumb,RouteName,RouteID,SubRouteID,StopID,StopName,Direction,StopSequence,StopStatus,EstimateTime,NextBusTime" +
                    "&$filter=" + finalFilter +
                    "&$orderby=EstimateTime%20asc" +
                    "&$top=999999" +
                    "&$format=JSON";
        }
        JiePrint.print(urlString);

        JieHttpClient.get(urlString, JieConnectPTXTools.getHeadersMap(), new JieResponse() {
            @Override
            public void onSuccess(Object object, JiePassObject passObject) {
                try {
                    // Parsing mutates favoriteList and returns that same list. Malformed JSON
                    // throws here and is reported through the same failure path as HTTP errors.
                    ArrayList<JieBusFavorite> parsedList = parseFavoriteStatus(favoriteList, object.toString());
                    // If the city changed since the favorites were loaded, the result is dropped
                    // and no callback fires.
                    if (!checkChangeCity(parsedList)) {
                        response.onSuccess(parsedList);
                    }
                } catch (Exception e) {
                    getFavoriteStatusFailure(e.getLocalizedMessage(), favoriteList, response);
                }

            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                getFavoriteStatusFailure(message, favoriteList, response);
            }
        });
    }

    /**
     * Matches every favorite against all returned status records and writes each result back at
     * its index; the returned list is the object that was passed in.
     */
    private static ArrayList<JieBusFavorite> parseFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, String jsonString) throws Exception {
        JieJSONObject jsonObject = new JieJSONObject(jsonString);
        ArrayList<JieJSONObject> statusObjectList = jsonObject.getJSONArrayList();

        for (int i = 0; i < favoriteList.size(); i++) {
            JieBusFavorite favorite = favoriteList.get(i);
            JieBusFavorite result = updateFavoriteStopStatus(favorite, statusObjectList);
            favoriteList.set(i, result);
        }
        return favoriteList;
    }

    /**
     * Looks for the record whose SubRouteID equals routeId plus a direction digit and whose
     * Direction and StopID match the favorite, then derives stopStatus from it. If no record
     * matches, stopStatus keeps its previous value.
     */
    private static JieBusFavorite updateFavoriteStopStatus(JieBusFavorite favorite, ArrayList<JieJSONObject> statusObjectList) throws Exception {
        for (JieJSONObject statusObject : statusObjectList) {
            // Direction 0 maps to digit 1 and direction 1 to digit 2; any other direction gives 0.
            // For routeId "9183" in direction 0, the expected SubRouteID is "91831".
            int directionDigit = 0;
            if (favorite.stopDirection == 0) {
                directionDigit = 1;
            } else if (favorite.stopDirection == 1) {
                directionDigit = 2;
            }
            String subRouteId = favorite.routeId + directionDigit;

            if (subRouteId.equals(statusObject.getString("SubRouteID")) &&
                    favorite.stopDirection == statusObject.getInt("Direction")) {

                // stopSequence is written before StopID is checked. When no record on the subroute
                // has this StopID, the favorite keeps the sequence of the last subroute record
                // scanned.
                favorite.stopSequence = statusObject.getInt("StopSequence");
                // 此時，StopSequence已經對了

                if (!favorite.stopId.equals(statusObject.getString("StopID"))) {
                    continue;
                }
                // 此時，StopSequence、StopID都對了

                if (statusObject.contains("EstimateTime")) {
                    favorite.stopStatus = JieBusInterCityBackupTableDAO.getStatus(statusObject.getInt("EstimateTime"));
                } else {
                    // 一般狀況(即沒有EstimateTime可用)
                    favorite.stopStatus = "未發車"; // 預設值

                    // Without EstimateTime the later field overrides the earlier one. The order
                    // is: the default 未發車, then StopStatus codes 1 to 4 (other codes keep the
                    // default), then NextBusTime, then IsLastBus when it is true.
                    if (statusObject.contains("StopStatus")) {
                        int stopStatus = statusObject.getInt("StopStatus");
                        if (stopStatus == 1) {
                            favorite.stopStatus = "未發車";
                        } else if (stopStatus == 2) {
                            favorite.stopStatus = "交管不停"; // 交通管制不停靠
                        } else if (stopStatus == 3) {
                            favorite.stopStatus = "末班已過";
                        } else if (stopStatus == 4) {
                            favorite.stopStatus = "未營運";
                        }
                    }
                    if (statusObject.contains("NextBusTime")) {
                        // NextBusTime is shown as hours and minutes only, e.g. a time part of
                        // 07:05:00 becomes "07:05".
                        favorite.stopStatus = JieDateTools.getStringFromDate(JieDateTools.getDateFromString(statusObject.getString("NextBusTime"), "yyyy-MM-dd'T'HH:mm:ss"), "HH:mm");
                    }
                    if (statusObject.contains("IsLastBus")) {
                        if (statusObject.getBoolean("IsLastBus")) {
                            favorite.stopStatus = "末班已過"; // 末班車
                        }
                    }
                }

                // Stops at the first full match, so later records for the same stop are ignored.
                break;
            }
        }

        return favorite;
    }


    // 防止切換不同城市後，暫存FavoriteList來不及換掉
    private static boolean checkChangeCity(ArrayList<JieBusFavorite> favoriteList) {
        // Only the first favorite's routeCity stands for the whole list; an empty list never
        // counts as a change.
        boolean isChangeCity = false;
        if (favoriteList.size() > 0) {
            JieBusFavorite favorite = favoriteList.get(0);
            if (!JieBusCityDAO.currentCity.equals(favorite.routeCity)) {
                isChangeCity = true;
                JiePrint.print("已切換不同城市最愛站牌");
            }
        }
        return isChangeCity;
    }

    /**
     * Logs the raw message but reports a fixed text to the caller, and stays silent when the city
     * has changed.
     */
    private static void getFavoriteStatusFailure(String message, ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        JiePrint.print("無法取得公車動態：" + message);
        if (!checkChangeCity(favoriteList)) {
            response.onFailure("無法取得公車動態");
        }
    }

    // 取得最愛時刻表
    private static void getFavoriteListSchedule(final ArrayList<JieBusFavorite> tempList, final JieCallback callback) {
        // Waits until the timetable assets are cached. Favorites with stopSequence 1 whose status
        // is still 未發車 then get the next scheduled departure, e.g. "07:20發車". When getSchedule
        // finds nothing, 未發車 stays.
        JieBusInterCityBackupScheduleDAO.preloadScheduleSourceData(new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                for (int i = 0; i < tempList.size(); i++) {
                    JieBusFavorite favorite = tempList.get(i);
                    if (favorite.stopSequence == 1 && favorite.stopStatus.equals("未發車")) {
                        String schedule = JieBusInterCityBackupScheduleDAO.getSchedule(favorite.stopName, favorite.routeId, favorite.stopDirection);
                        if (schedule != null) {
                            favorite.stopStatus = schedule;
                            tempList.set(i, favorite);
                        }
                    }

                }
                callback.onComplete(tempList);
            }
        });
    }

}

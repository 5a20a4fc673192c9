/*
 * Caches timetable JSON read from app assets and finds the next departure today for a route at a
 * stop. preloadScheduleSourceData must complete before getSchedule, which reads only the static
 * cache and logs and returns null while InterCity data is absent. Both follow the same source
 * order: InterCity, then the current city, then its County variant when
 * JieBusCityDAO.isCityWithCounty() holds. parseSchedule searches the raw text for string markers
 * instead of parsing JSON.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieIOTools;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.util.HashMap;
import java.util.Locale;

public class JieBusInterCityBackupScheduleDAO {

    // -- 資料用途
    // 讀取本地assets中各城市的BusSchedule{city}.json，用於取得未發車路線的表定發車時間。

    private static final HashMap<String, String> scheduleSourceDataMap = new HashMap<>();

    // 預先讀取schedule資料
    public static void preloadScheduleSourceData(final JieCallback callback) {
        // 首先試著讀取國道schedule資料
        getScheduleSourceData("InterCity", new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                // The preload has no failure path: each stage continues whether or not its file
                // was found.
                if (JieBusCityDAO.currentCity.equals("InterCity")) {
                    // 如果定位縣市為國道，此時已不須再讀取別處
                    callback.onComplete();
                } else {
                    // 再嘗試讀取現在縣市的城市schedule資料
                    getScheduleSourceData(JieBusCityDAO.currentCity, new JieCallback() {
                        @Override
                        public void onComplete(Object object, JiePassObject passObject) {
                            if (!JieBusCityDAO.isCityWithCounty()) {
                                callback.onComplete();
                            } else {
                                // 再嘗試讀取現在縣市對應County的城市schedule資料
                                getScheduleSourceData(JieBusCityDAO.currentCity + "County", new JieCallback() {
                                    @Override
                                    public void onComplete(Object object, JiePassObject passObject) {
                                        callback.onComplete();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    // 讀取單個城市schedule的資料
    private static void getScheduleSourceData(final String city, final JieCallback callback) {
        // The cache maps a source name to the whole text of <city>/BusSchedule<city>.json. A hit
        // answers synchronously. A miss reads through JieLoader, whose load() fills the cache and
        // whose complete() passes the text on. A null read is stored as null, which get treats as
        // a miss, so that file is read again on the next preload.
        String result = scheduleSourceDataMap.get(city); // 先檢查dict中有無該資料，避免重複讀取
        if (result == null) {
            new JieLoader() {
                private String scheduleSourceData = null;

                @Override
                public void load() {
                    scheduleSourceData = JieIOTools.readAssets(city + "/BusSchedule" + city + ".json");
                    scheduleSourceDataMap.put(city, scheduleSourceData); // 加入至dict暫存，之後可直接避免重複再讀取
                }

                @Override
                public void complete() {
                    callback.onComplete(scheduleSourceData);
                }
            };
        } else {
            callback.onComplete(result);
        }
    }

    // 解析schedule並取得
    public static String getSchedule(String stopName, String routeId, int stopDirection) {
        String result = null;
        String scheduleSourceData = scheduleSourceDataMap.get("InterCity");
        if (scheduleSourceData == null) {
            JiePrint.print("尚未載入ScheduleSourceData");
        } else {
            // 解析InterCity資料
            result = parseSchedule(stopName, routeId, stopDirection, scheduleSourceData);

            // Later sources are tried only while nothing has been found. County data is checked
            // only when the current city's data is cached. The first non-null departure wins.
            if (result == null && !JieBusCityDAO.currentCity.equals("InterCity")) {
                // 解析現在縣市資料
                scheduleSourceData = scheduleSourceDataMap.get(JieBusCityDAO.currentCity);
                if (scheduleSourceData != null) {
                    String result2 = parseSchedule(stopName, routeId, stopDirection, scheduleSourceData);
                    if (result2 != null) {
                        result = result2;
                    }
                    if (result == null && JieBusCityDAO.isCityWithCounty()) {
                        // 解析現在縣市對應County資料
                        scheduleSourceData = scheduleSourceDataMap.get(JieBusCityDAO.currentCity + "County");
                        if (scheduleSourceData != null) {
                            String result3 = parseSchedule(stopName, routeId, stopDirection, scheduleSourceData);
                            if (result3 != null) {
                                result = result3;
                            }
                        }
                    }
                }
            }
        }
        if (result != null) {
            // A found time gets 發車 appended, e.g. "07:20" becomes "07:20發車"; null stays null.
            result += "發車";
        }
        return result;
    }

    // 解析schedule
    private static String parseSchedule(String stopName, String routeId, int stopDirection, String scheduleSourceData) {
        String result = null;

        int directionDigit = 0;
        if (stopDirection == 0) {
            directionDigit = 1;
        } else if (stopDirection == 1) {
            directionDigit = 2;
        }
        String subRouteId = routeId + directionDigit;

        // 用相對標籤擷取該路線的時刻表，之後再用StopName過濾
        String startKey = "\"SubRouteID\":\"" + subRouteId + "\"";
        String endKey = "VersionID";
        if (!scheduleSourceData.contains(startKey) || !scheduleSourceData.contains(endKey)) {
            return null;
        }

        // Narrows the text to this subroute's block, bounded by the next VersionID, and then to
        // its Timetables array. A missing marker gives null.
        String subString = JieStringTools.substringAfterFromTo(scheduleSourceData, startKey, endKey);
        if (!subString.contains("\"Timetables\":") || !subString.contains("}],")) {
            return null;
        }

        subString = JieStringTools.substringAfterFromTo(subString, "\"Timetables\":[", "]}],");
        // Splitting on TripID yields about one piece per trip. A piece counts when it contains the
        // stop name anywhere, marks today's English weekday with 1 (e.g. "Monday":1), and has a
        // DepartureTime. Only the first DepartureTime in the piece is used.
        String[] scheduleList = subString.split("TripID");
        // 99999 seconds is more than the 86400 a time later today can be ahead, so any upcoming
        // departure today is accepted.
        int minInterval = 99999;
        for (String itemString : scheduleList) {
            if (itemString.contains(stopName)) {
                // 今日有營運
                if (itemString.contains("\"" + JieDateTools.getTodayString("EEEE", Locale.US) + "\":1")) {
                    // 有發車時間
                    if (itemString.contains("\"DepartureTime\":\"")) {
                        String scheduleItem = JieStringTools.substringAfterFromTo(itemString, "\"DepartureTime\":\"", "\"");
                        // 算出時距，取最近的下一班
                        String dateString = JieDateTools.getTodayString("yyyy/MM/dd") + " " + scheduleItem;
                        int interval = JieDateTools.timeIntervalSinceNowSecond(JieDateTools.getDateFromString(dateString, "yyyy/MM/dd HH:mm"));
                        // Only departures still ahead are kept, and the nearest wins; on a tie the
                        // later piece wins. At 07:00, with trips at 06:50, 07:20 and 08:00, the
                        // intervals are negative, 1200 and 3600, so "07:20" is returned. If every
                        // departure has passed, the result is null.
                        if (interval >= 0 && interval <= minInterval) {
                            minInterval = interval;
                            result = scheduleItem;
                        }
                    }
                }
            }
        }

        return result;
    }
}

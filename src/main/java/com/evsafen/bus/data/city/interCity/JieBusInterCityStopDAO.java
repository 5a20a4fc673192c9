/*
 * Fetches a city's stop source text through JieBusPTXTableDAO, keeps it per city in
 * stopSourceDataMap, then hands the same object to the caller's callback.
 */
package com.evsafen.bus.data.city.interCity;

import com.evsafen.bus.data.city.ptx.JieBusPTXTableDAO;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.util.JiePassObject;

import java.util.HashMap;

public class JieBusInterCityStopDAO {

    // 各城市公車靜態資料（BusStop{city}.json的文字），資料不存在時為null
    public static HashMap<String, String> stopSourceDataMap = new HashMap<>();

    // 由JieBusPTXTableDAO讀取並暫存
    public static void getStopSourceData(final String city, final JieCallback callback) {
        JieBusPTXTableDAO.getStopSourceData(city, new JieCallback() {
            @Override
            public void onComplete(Object object, JiePassObject passObject) {
                // Stored before the callback runs, so the callback can already read it from the
                // map; the cast throws if the result is not a String or null.
                stopSourceDataMap.put(city, (String) object);
                callback.onComplete(object);
            }
        });
    }
}

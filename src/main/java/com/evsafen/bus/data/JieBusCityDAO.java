/*
 * Keeps the current city code as shared static state, and tells whether that city also has County
 * data.
 */
package com.evsafen.bus.data;

public class JieBusCityDAO {

    // PTX的城市代碼，啟動時由defaultBusCity設定
    public static String currentCity = "";

    // 此城市在PTX另有"...County"的資料
    public static boolean isCityWithCounty() {
        return currentCity.equals("Hsinchu") || currentCity.equals("Chiayi");
    }
}

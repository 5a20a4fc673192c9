/*
 * Finds the first list element whose public field of the given name equals value, reading the
 * field by reflection.
 */
package com.evsafen.ui.util;

import java.util.ArrayList;

public class JieArrayListTools {

    // 第一個欄位key的值等於value的元素，沒有則回傳null
    public static <T> T getObjectByKey(String key, Object value, ArrayList<T> list) {
        for (T object : list) {
            try {
                // getField sees only public fields; a missing field is logged for each element and
                // the search goes on. value must not be null.
                if (value.equals(object.getClass().getField(key).get(object))) {
                    return object;
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                JiePrint.print("無此欄位：" + key);
            }
        }
        return null;
    }
}

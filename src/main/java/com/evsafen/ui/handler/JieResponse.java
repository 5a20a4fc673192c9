/*
 * Success-or-failure callback; the one-argument overloads forward with a null JiePassObject, so a
 * subclass implements only the two-argument methods, and every call reaches those.
 */
package com.evsafen.ui.handler;

import com.evsafen.ui.util.JiePassObject;

/**
 * 非同步請求的結果：成功或失敗
 */
public abstract class JieResponse {

    public void onSuccess(Object object) {
        onSuccess(object, null);
    }

    public void onFailure(String message) {
        onFailure(message, null);
    }

    public abstract void onSuccess(Object object, JiePassObject passObject);

    public abstract void onFailure(String message, JiePassObject passObject);
}

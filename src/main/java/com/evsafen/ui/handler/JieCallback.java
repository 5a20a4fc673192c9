/*
 * Completion callback; the shorter onComplete overloads pass null for the missing arguments, so a
 * subclass implements only the two-argument form.
 */
package com.evsafen.ui.handler;

import com.evsafen.ui.util.JiePassObject;

/**
 * 非同步工作完成時的回呼
 */
public abstract class JieCallback {

    public void onComplete() {
        onComplete(null, null);
    }

    public void onComplete(Object object) {
        onComplete(object, null);
    }

    public abstract void onComplete(Object object, JiePassObject passObject);
}

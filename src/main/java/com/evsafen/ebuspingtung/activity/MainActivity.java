/*
 * Provides this app's main activity, which inherits the shared bus main screen's behaviour
 * unchanged.
 */
package com.evsafen.ebuspingtung.activity;

import com.evsafen.bus.activity.JieBusMainActivity;
import com.evsafen.ui.util.JiePassObject;

public class MainActivity extends JieBusMainActivity {

    @Override
    protected void initView(JiePassObject object) {
        // All view setup, including use of the passed object, is left to the parent.
        super.initView(object);
    }
}

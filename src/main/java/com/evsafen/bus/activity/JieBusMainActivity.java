/*
 * Sets up the app's start: hands the application Context to JieIOTools, sets the shared current
 * city from the defaultBusCity string resource, then builds a vertical layout of two text views
 * with the app name and that city.
 */
package com.evsafen.bus.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.ebuspingtung.R;
import com.evsafen.ui.util.JieIOTools;
import com.evsafen.ui.util.JiePassObject;

/**
 * 主畫面：App名稱與目前城市
 */
public class JieBusMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any asset read, since JieIOTools.readAssets goes through this static
        // Context.
        JieIOTools.context = getApplicationContext();
        JieBusCityDAO.currentCity = getString(R.string.defaultBusCity);
        initView(new JiePassObject());
    }

    protected void initView(JiePassObject object) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView appNameView = new TextView(this);
        appNameView.setText(R.string.appName);
        layout.addView(appNameView);
        TextView cityView = new TextView(this);
        // Reads the city set in onCreate, so initView must run after that assignment or it shows
        // an empty string.
        cityView.setText(JieBusCityDAO.currentCity);
        layout.addView(cityView);
        setContentView(layout);
    }
}

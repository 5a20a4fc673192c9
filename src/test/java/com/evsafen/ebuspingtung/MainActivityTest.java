package com.evsafen.ebuspingtung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.ebuspingtung.activity.MainActivity;
import com.evsafen.ui.util.JieIOTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsAppNameAndCityAndReadsAssets() throws Exception {
        MainActivity activity = AppHost.launch();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.appName), ((TextView) layout.getChildAt(0)).getText().toString());
        assertEquals("PingtungCounty", ((TextView) layout.getChildAt(1)).getText().toString());
        assertEquals("PingtungCounty", JieBusCityDAO.currentCity);
        assertTrue(JieIOTools.readAssets("InterCity/BusStopInterCity.json").startsWith("[{\"RouteID\":\"9901\""));
        assertNull(JieIOTools.readAssets("InterCity/none.json"));
    }
}

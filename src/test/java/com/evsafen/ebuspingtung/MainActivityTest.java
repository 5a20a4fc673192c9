/*
 * Launches the app and checks its start state: the screen shows just the app name and
 * PingtungCounty, the current city is set, and assets read by path give their text, or null for a
 * missing file.
 */
package com.evsafen.ebuspingtung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.ebuspingtung.activity.MainActivity;
import com.evsafen.ui.util.JieIOTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsAppNameAndCityAndReadsAssets() throws Exception {
        MainActivity activity = AppHost.launch();
        assertEquals(List.of(activity.getString(R.string.appName), "PingtungCounty"), AppHost.screenTexts(activity));
        assertEquals("PingtungCounty", JieBusCityDAO.currentCity);
        // Route 9901 is the one the InterCity samples in the other tests use.
        assertTrue(JieIOTools.readAssets("InterCity/BusStopInterCity.json").startsWith("[{\"RouteID\":\"9901\""));
        assertNull(JieIOTools.readAssets("InterCity/none.json"));
    }
}

/*
 * Checks the ContextSessionData cache: one shared instance with fixed defaults, a round trip of
 * settings and of the paired toggle and package lists through overwriteDataToPreferences, and
 * ToggleType lookup by numeric id.
 */
package com.solravex.notibadge.foriphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solravex.notibadge.foriphone.instance.ContextSessionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsCacheTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        AppState.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theApplicationCreatesOneCacheWithDefaults() {
        ContextSessionData data = ContextSessionData.getInstance();
        // Callers with and without a context must get the same object and so share one cache.
        assertSame(data, ContextSessionData.getInstance(app));
        assertFalse(data.isEnable);
        assertTrue(data.isShowSignal);
        assertTrue(data.isShowBatteryPercentage);
        assertTrue(data.showToggleTutorial);
        assertEquals(ContextSessionData.TIME_FORMAT.TIME_24H, data.time_format);
        assertTrue(data.usedToggleType1.isEmpty());
    }

    @Test
    public void savedSettingsAndTogglesComeBackInANewProcess() {
        ContextSessionData data = ContextSessionData.getInstance(app);
        data.isEnable = true;
        data.isShowSignal = false;
        data.time_format = ContextSessionData.TIME_FORMAT.AM_TIME;
        data.customizeCarrierName = "My Carrier";
        // Each toggle list runs in step with its package list, entry i with entry i, and non-app
        // toggles get an empty string; the round trip must keep both the empty strings and the
        // order.
        data.usedToggleType1.add(ToggleType.WIFI_ON_OFF);
        data.appPackageName1.add("");
        data.usedToggleType1.add(ToggleType.APP);
        data.appPackageName1.add("com.example.alpha");
        data.usedToggleType2.add(ToggleType.APP);
        data.appPackageName2.add("");
        data.usedToggleType2.add(ToggleType.SOUND_SILENT);
        data.appPackageName2.add("");
        data.overwriteDataToPreferences();

        // A separate instance built from the application reads what was stored rather than the
        // singleton's fields, so matching values show the write reached preferences.
        ContextSessionData read = new ContextSessionData(app);
        assertTrue(read.isEnable);
        assertFalse(read.isShowSignal);
        assertEquals(ContextSessionData.TIME_FORMAT.AM_TIME, read.time_format);
        assertEquals("My Carrier", read.customizeCarrierName);
        assertEquals(List.of(ToggleType.WIFI_ON_OFF, ToggleType.APP), read.usedToggleType1);
        assertEquals(List.of("", "com.example.alpha"), read.appPackageName1);
        assertEquals(List.of(ToggleType.APP, ToggleType.SOUND_SILENT), read.usedToggleType2);
        assertEquals(List.of("", ""), read.appPackageName2);
    }

    @Test
    public void togglesAreFoundByIdAndUnknownIdsFallBackToWifi() {
        // Ids 13 and 29 map to SOUND_SILENT and APP, and 12 must give WIFI_ON_OFF.
        assertEquals(ToggleType.SOUND_SILENT, ToggleType.getToggleType(13));
        assertEquals(ToggleType.APP, ToggleType.getToggleType(29));
        assertEquals(ToggleType.WIFI_ON_OFF, ToggleType.getToggleType(12));
    }
}

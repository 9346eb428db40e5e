/*
 * Launches the app the way the launcher does and walks the intro pages. The test checks that
 * choosing a mode opens the matching screen and records the choice, that a later launch skips to
 * the mode page, and that the back button first shows the rate prompt and only a second press
 * finishes. setUp resets process-wide state so each test starts as a new process.
 */
package com.solravex.notibadge.foriphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.solravex.notibadge.foriphone.activity.MainActivity;
import com.solravex.notibadge.foriphone.activity.SplashActivity;
import com.solravex.notibadge.foriphone.activity.ToggleSettingActivity;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        AppState.freshProcess();
    }

    /**
     * Resolves the launcher activity from the manifest instead of naming it, so the cast fails if
     * SplashActivity is not the launch entry. setup() takes the activity through create, start and
     * resume.
     */
    static SplashActivity startFromLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return (SplashActivity) Robolectric.buildActivity(type, launcher).setup().get();
    }

    @Test
    public void introPagesChooseTheModeAndBackShowsTheRatePromptOnce() throws Exception {
        SplashActivity splash = startFromLauncher();
        assertEquals(0, splash.view_pager.getCurrentItem());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.indicator).getVisibility());

        splash.findViewById(R.id.btn_next).performClick();
        // The page change is posted to the main looper, so the looper is run before the current
        // item is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, splash.view_pager.getCurrentItem());

        splash.findViewById(R.id.btn_panel).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        splash.findViewById(R.id.btn_toggle).performClick();
        assertEquals(ToggleSettingActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Choosing a mode stores chooseOptionFirstTime, and the next launch reads it.
        assertTrue(splash.getSharedPreferences(ContextSessionData.PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean("chooseOptionFirstTime", false));

        // A second launch opens straight on page 1 because the choice is already stored.
        assertEquals(1, startFromLauncher().view_pager.getCurrentItem());

        // The first back press shows the rate dialog and does not finish; the second press does
        // finish.
        splash.onBackPressed();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(splash.isFinishing());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
    }
}

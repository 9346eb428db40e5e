/*
 * Drives the app's pulled-down panel under Robolectric and checks the today page's clock, date and
 * calendar events, the control-center toggles and brightness bar, which toggles open a screen and
 * close the panel, and app search. Each test opens the panel by handing a set-up MainActivity to
 * PanelModeTest.enable and then calling PanelModeTest.pullDown, after setUp has reset state and
 * granted permissions. The static helpers keep no instance state, and ToggleModeTest reuses
 * installApp.
 */
package com.solravex.notibadge.foriphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.hardware.camera2.CameraManager;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solravex.notibadge.foriphone.activity.MainActivity;
import com.solravex.notibadge.foriphone.custom.PanelView;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;
import com.solravex.notibadge.foriphone.instance.SessionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppState.DeviceWallpaper.class)
public class PanelPagesTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        AppState.freshProcess();
        app = RuntimeEnvironment.getApplication();
        PanelModeTest.grantPermissions(app);
        // CalendarStore becomes the provider for CalendarContract's authority, so addEvent's
        // inserts through the content resolver land in it; this must happen before any event is
        // added.
        Robolectric.setupContentProvider(CalendarStore.class, CalendarContract.AUTHORITY);
    }

    /**
     * enable must get a fully set-up MainActivity before pullDown returns the panel view; the
     * activity is not kept.
     */
    PanelView openPanel() {
        PanelModeTest.enable(Robolectric.buildActivity(MainActivity.class).setup().get());
        return PanelModeTest.pullDown();
    }

    /**
     * Each event lasts exactly one hour, with DTEND at start plus 3,600,000 ms, so a start of now
     * + 3,600,000 ends at now + 7,200,000; times are epoch milliseconds.
     */
    static void addEvent(Context context, String title, long start) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, start + 3600000);
        context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /**
     * Rows "Team lunch" and "Dentist" give "Team lunch\nDentist\n", and an empty list gives "";
     * every child is cast to TextView, so any other kind of row throws ClassCastException.
     */
    static String eventsText(View page) {
        StringBuilder text = new StringBuilder();
        ViewGroup events = page.findViewById(R.id.ll_events);
        for (int i = 0; i < events.getChildCount(); i++) {
            text.append(((TextView) events.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void todayPageShowsTimeDateAndComingEventsAndFollowsTheClock() {
        // The one-hour event is inserted after the one-day event, so the order check below shows
        // that rows are sorted by start time and not by insertion; the past event must not show.
        long now = System.currentTimeMillis();
        addEvent(app, "Dentist", now + 86400000L);
        addEvent(app, "Team lunch", now + 3600000L);
        addEvent(app, "Yesterday's call", now - 86400000L);
        PanelView panel = openPanel();

        View page = panel.findViewById(R.id.general_tab);
        assertTrue(PanelModeTest.text(page, R.id.tv_time).matches("\\d\\d:\\d\\d"));
        assertFalse(PanelModeTest.text(page, R.id.tv_date).isEmpty());
        String events = eventsText(page);
        // Both names must appear: a missing Dentist gives indexOf -1 and the comparison fails.
        assertTrue(events.indexOf("Team lunch") >= 0 && events.indexOf("Team lunch") < events.indexOf("Dentist"));
        assertFalse(events.contains("Yesterday"));

        // The format is changed on the shared singleton, then a TIME_TICK broadcast and an idle
        // main looper let the panel redraw, and the time must now end in " AM" or " PM".
        ContextSessionData.getInstance().time_format = ContextSessionData.TIME_FORMAT.TIME_AM;
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
        assertTrue(PanelModeTest.text(page, R.id.tv_time).matches("\\d\\d:\\d\\d [AP]M"));
    }

    @After
    public void tearDown() {
        PanelModeTest.stopService();
    }

    @Test
    public void todayPageReadsNoEventsWithoutCalendarPermission() {
        addEvent(app, "Dentist", System.currentTimeMillis() + 86400000L);
        PanelModeTest.enable(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Permission is denied after enable but before pullDown, so the stored event must not show
        // and the placeholder is the only row.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        View page = PanelModeTest.pullDown().findViewById(R.id.general_tab);
        assertEquals("No upcoming events\n", eventsText(page));
    }

    @Test
    public void controlCenterTogglesActAndShowTheirState() throws Exception {
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager camera = shadowOf(cameraManager);
        camera.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        PanelView panel = openPanel();
        ViewGroup grid = panel.findViewById(R.id.grid_toggles);
        // Toggles are found by position in grid_toggles, child 0 for WiFi and child 6 for the
        // flash light on camera "0", so reordering the grid breaks these lookups.
        View wifiButton = grid.getChildAt(0);
        View flashButton = grid.getChildAt(6);

        assertTrue(wifiButton.isSelected());
        wifiButton.performClick();
        assertFalse(wifi.isWifiEnabled());
        assertFalse(wifiButton.isSelected());
        wifiButton.performClick();
        assertTrue(wifi.isWifiEnabled());
        assertTrue(wifiButton.isSelected());

        flashButton.performClick();
        assertTrue(camera.getTorchMode("0"));
        assertTrue(flashButton.isSelected());
        flashButton.performClick();
        assertFalse(camera.getTorchMode("0"));

        SeekBar brightness = panel.findViewById(R.id.sb_brightness);
        // A down and up 10 px from the bar's right end must put progress above 200 and write that
        // same value to SCREEN_BRIGHTNESS.
        PanelModeTest.touch(brightness, MotionEvent.ACTION_DOWN, brightness.getWidth() - 10, brightness.getHeight() / 2f);
        PanelModeTest.touch(brightness, MotionEvent.ACTION_UP, brightness.getWidth() - 10, brightness.getHeight() / 2f);
        assertEquals(brightness.getProgress(), Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertTrue(brightness.getProgress() > 200);

        // Night shift is measured in windows: on adds exactly one and sets isNightShiftOn, off
        // removes it again.
        int windows = PanelModeTest.windows().size();
        panel.findViewById(R.id.tv_night_shift).performClick();
        assertEquals(windows + 1, PanelModeTest.windows().size());
        assertTrue(SessionData.getInstance().isNightShiftOn);
        panel.findViewById(R.id.tv_night_shift).performClick();
        assertEquals(windows, PanelModeTest.windows().size());
    }

    /** Pulls the panel down unless it is open, then taps control-center toggle {@code index}. */
    static void tapControl(int index) {
        // window returns null once the panel has closed, as after a toggle that opened a screen;
        // idling afterwards runs work the click posted.
        PanelView panel = PanelModeTest.window(PanelView.class);
        ((ViewGroup) (panel != null ? panel : PanelModeTest.pullDown()).findViewById(R.id.grid_toggles)).getChildAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The actions of the screens started since the last call. */
    List<String> screensOpened() {
        List<String> actions = new ArrayList<>();
        // Each getNextStartedActivity removes what it returns and the loop stops at null, so
        // actions come back in start order and a screen started twice appears twice.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void controlCenterClosesThePanelWhenItOpensAScreen() {
        openPanel();
        // The first call discards screens started while opening the panel.
        screensOpened();
        // Toggle 0 acts in place; toggles 2, 3 and 7 each start exactly one screen and close the
        // panel, so the next tapControl pulls it down again.
        tapControl(0);
        assertEquals(List.of(), screensOpened());
        assertNotNull(PanelModeTest.window(PanelView.class));
        tapControl(2);
        assertEquals(List.of(Settings.ACTION_AIRPLANE_MODE_SETTINGS), screensOpened());
        assertNull(PanelModeTest.window(PanelView.class));
        tapControl(3);
        assertEquals(List.of(Settings.ACTION_DATA_ROAMING_SETTINGS), screensOpened());
        assertNull(PanelModeTest.window(PanelView.class));
        tapControl(7);
        assertEquals(List.of(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), screensOpened());
        assertNull(PanelModeTest.window(PanelView.class));

        // MODE_ERRORED for WRITE_SETTINGS on this uid and package removes write-settings access,
        // after which toggle 4 opens ACTION_MANAGE_WRITE_SETTINGS.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        tapControl(4);
        assertEquals(List.of(Settings.ACTION_MANAGE_WRITE_SETTINGS), screensOpened());
        assertNull(PanelModeTest.window(PanelView.class));
        // Without that access a whole drag, a down at x = 10, moves every 30 px from x = 40 and an
        // up near the right end, must open the write-settings screen once, not once per move, and
        // close the panel.
        SeekBar brightness = PanelModeTest.pullDown().findViewById(R.id.sb_brightness);
        float y = brightness.getHeight() / 2f;
        PanelModeTest.touch(brightness, MotionEvent.ACTION_DOWN, 10, y);
        for (int x = 40; x < brightness.getWidth(); x += 30) PanelModeTest.touch(brightness, MotionEvent.ACTION_MOVE, x, y);
        PanelModeTest.touch(brightness, MotionEvent.ACTION_UP, brightness.getWidth() - 10, y);
        assertEquals(List.of(Settings.ACTION_MANAGE_WRITE_SETTINGS), screensOpened());
        assertNull(PanelModeTest.window(PanelView.class));
    }

    /**
     * The activity is named packageName + ".Main", carries the label and a MAIN/LAUNCHER filter,
     * and is registered on the global test application's package manager, so other test classes
     * can call this; a second call with the same package replaces the activity.
     */
    static void installApp(String packageName, String label) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = packageName;
        packageManager.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
    }

    /** The flags of the panel's window: it takes the keyboard only in search mode. */
    static int windowFlags(PanelView panel) {
        // The panel must be attached: its parent view carries the window's
        // WindowManager.LayoutParams, and any other layout params make the cast fail.
        return ((WindowManager.LayoutParams) ((View) panel.getParent()).getLayoutParams()).flags;
    }

    @Test
    public void searchFiltersLauncherAppsAndOpensTheTappedOne() {
        installApp("com.example.alpha", "Alpha Notes");
        installApp("com.example.beta", "Beta Maps");
        // AsyncTask background work now runs at once on the calling thread, so only the main
        // looper needs idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PanelView panel = openPanel();

        panel.edt_search.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(panel.isInSearchMode);
        // Upper-case "MAPS" must match only "Beta Maps", so filtering ignores case.
        panel.edt_search.setText("MAPS");
        ShadowLooper.idleMainLooper();
        RecyclerView results = panel.search_rv;
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("Beta Maps", PanelModeTest.text(results.getChildAt(0), R.id.tv_nameAppInstall));

        panel.edt_search.setText("zzz");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, panel.tv_no_app_found.getVisibility());
        assertEquals(0, windowFlags(panel) & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // Cancel leaves search mode, shows the normal content and sets FLAG_ALT_FOCUSABLE_IM
        // again.
        panel.tv_cancel_search.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(panel.isInSearchMode);
        assertEquals(View.VISIBLE, panel.ll_content_container.getVisibility());
        assertTrue((windowFlags(panel) & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM) != 0);

        // Tapping the single "beta" result must start that package's activity and close the panel.
        panel.edt_search.performClick();
        ShadowLooper.idleMainLooper();
        panel.edt_search.setText("beta");
        ShadowLooper.idleMainLooper();
        results.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("com.example.beta", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertNull(PanelModeTest.window(PanelView.class));
    }
}

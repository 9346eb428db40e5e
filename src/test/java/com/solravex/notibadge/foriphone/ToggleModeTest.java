/*
 * Tests ToggleSettingActivity together with ToggleService: ticking toggles and apps in the
 * settings lists, reading what the two notifications show, and tapping notification items, whose
 * click intents are handed to the service by hand. It also covers the eight-toggle limit, group
 * header icons, the lock-now admin request, the tutorial close delay and the head-up popup. Tests
 * that prefill ContextSessionData do so before start, which creates the activity and the service
 * that tap uses.
 */
package com.solravex.notibadge.foriphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solravex.notibadge.foriphone.activity.ToggleSettingActivity;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;
import com.solravex.notibadge.foriphone.service.NotificationService;
import com.solravex.notibadge.foriphone.service.ToggleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ToggleModeTest {
    Application app;
    ToggleSettingActivity activity;
    ToggleService service;

    @Before
    public void setUp() throws Exception {
        AppState.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // App lists load during activity setup because AsyncTask work runs inline, and alpha is
        // installed first so it appears in them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PanelPagesTest.installApp("com.example.alpha", "Alpha Notes");
    }

    /**
     * The activity must start ToggleService as its next started service; Robolectric does not run
     * it, so the service is built and created from that same intent and kept for tap.
     */
    void start() {
        activity = Robolectric.buildActivity(ToggleSettingActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ToggleService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(ToggleService.class, started).create().get();
        ShadowLooper.idleMainLooper();
    }

    /** The row of a list whose text view {@code id} reads {@code text}. */
    static View row(ViewGroup list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(id);
            if (label != null && text.equals(label.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Opens the group unless it is open, then taps the toggle's box. */
    void tick(String group, String toggle, int box) {
        RecyclerView list = activity.findViewById(R.id.rv_toggle);
        if (row(list, R.id.tv_name, toggle) == null) {
            row(list, R.id.tv_header, group).performClick();
            ShadowLooper.idleMainLooper();
        }
        row(list, R.id.tv_name, toggle).findViewById(box).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The toggles that notification {@code id} shows, as their descriptions. */
    List<String> notification(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        List<String> toggles = new ArrayList<>();
        if (notification == null) return toggles;
        ViewGroup row = (ViewGroup) notification.contentView.apply(app, null);
        for (int i = 0; i < row.getChildCount(); i++) {
            toggles.add(row.getChildAt(i).getContentDescription().toString());
        }
        return toggles;
    }

    /** Taps toggle {@code index} of notification 1 and lets ToggleService handle it. */
    void tap(int index) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ToggleConfig.NOTIFICATION_ID1);
        ((ViewGroup) notification.contentView.apply(app, null)).getChildAt(index).performClick();
        Intent click = shadowOf(app).getNextStartedService();
        assertEquals(ToggleConfig.NOTIFICATION_CLICK, click.getAction());
        service.onStartCommand(click, 0, 1);
    }

    @Test
    public void tickedTogglesAndAppsShowInTheirNotificationsInOrder() {
        start();
        tick("WiFi", "WiFi", R.id.cb_1st);
        tick("Bluetooth", "Bluetooth", R.id.cb_1st);
        tick("Other", "Flash light", R.id.cb_1st);
        RecyclerView apps = activity.findViewById(R.id.recycler_view);
        row(apps, R.id.tv_packagename, "com.example.alpha").findViewById(R.id.cb_2nd).performClick();
        ShadowLooper.idleMainLooper();

        // Descriptions carry each toggle's current state in tick order, and ticking Bluetooth
        // again removes it and keeps the rest in order.
        assertEquals(List.of("WiFi on", "Bluetooth off", "Flash light off"), notification(ToggleConfig.NOTIFICATION_ID1));
        assertEquals(List.of("com.example.alpha"), notification(ToggleConfig.NOTIFICATION_ID2));

        tick("Bluetooth", "Bluetooth", R.id.cb_1st);
        assertEquals(List.of("WiFi on", "Flash light off"), notification(ToggleConfig.NOTIFICATION_ID1));
    }

    @Test
    public void appListReloadChangesTheShownListOnlyWhenItNotifies() {
        start();
        int shown = ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
        List<Runnable> loads = new ArrayList<>();
        // Background loads are collected instead of run, so the second activity's load waits in
        // loads.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        PanelPagesTest.installApp("com.example.beta", "Beta Maps");
        RecyclerView apps = Robolectric.buildActivity(ToggleSettingActivity.class).setup().get().findViewById(R.id.recycler_view);
        // After the background part runs, the count stays the same until the main looper delivers
        // the result; only then does it grow by one, for beta.
        loads.get(0).run();
        assertEquals(shown, apps.getAdapter().getItemCount());
        ShadowLooper.idleMainLooper();
        assertEquals(shown + 1, apps.getAdapter().getItemCount());
        assertNotNull(row(apps, R.id.tv_packagename, "com.example.beta"));
    }

    @Test
    public void aNinthToggleInANotificationIsRefused() {
        ContextSessionData data = ContextSessionData.getInstance(app);
        // Ids 0 to 7 give notification 1 eight toggles before start, so Camera would be a ninth:
        // it is refused with a toast, the list stays at eight and its box stays unchecked.
        for (int id : new int[]{0, 1, 2, 3, 4, 5, 6, 7}) {
            data.usedToggleType1.add(ToggleType.getToggleType(id));
            data.appPackageName1.add("");
        }
        start();
        tick("Other", "Camera", R.id.cb_1st);
        assertEquals("Can not add more than 8 toggles in a notification", ShadowToast.getTextOfLatestToast());
        assertEquals(8, data.usedToggleType1.size());
        assertFalse(((CompoundButton) row(activity.findViewById(R.id.rv_toggle), R.id.tv_name, "Camera").findViewById(R.id.cb_1st)).isChecked());
    }

    @Test
    public void tappingATogglePerformsItAndShowsItsNewState() {
        ContextSessionData data = ContextSessionData.getInstance(app);
        // tap indexes follow this array: 0 WiFi, 1 sound, 2 flash on camera "0", 3 wake lock, 4
        // Bluetooth settings, 5 the alpha app.
        ToggleType[] types = {ToggleType.WIFI_ON_OFF, ToggleType.SOUND_SILENT, ToggleType.FLASH_LIGHT, ToggleType.WAKE_LOCK,
                ToggleType.BLUE_TOOTH_SETTING, ToggleType.APP};
        for (ToggleType type : types) {
            data.usedToggleType1.add(type);
            data.appPackageName1.add(type == ToggleType.APP ? "com.example.alpha" : "");
        }
        CameraManager camera = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        start();

        tap(0);
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertEquals("WiFi off", notification(ToggleConfig.NOTIFICATION_ID1).get(0));
        tap(0);
        assertEquals("WiFi on", notification(ToggleConfig.NOTIFICATION_ID1).get(0));

        tap(1);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        tap(1);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        tap(2);
        assertTrue(shadowOf(camera).getTorchMode("0"));
        assertEquals("Flash light on", notification(ToggleConfig.NOTIFICATION_ID1).get(2));
        tap(2);
        assertFalse(shadowOf(camera).getTorchMode("0"));

        tap(3);
        // The same wake lock is checked after both taps: the first acquires it and the second
        // releases it.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        tap(3);
        assertFalse(wakeLock.isHeld());

        // These two start an activity instead of switching something: Bluetooth settings, then
        // alpha's launcher activity.
        tap(4);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        tap(5);
        assertEquals("com.example.alpha", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void groupHeaderShowsMinusWhileOpenAndPlusWhileClosed() {
        start();
        RecyclerView list = activity.findViewById(R.id.rv_toggle);
        // Expected icons: plus before any click, minus after the first click, plus after the
        // second; step 0 only checks.
        int[] signs = {R.drawable.icon_plus, R.drawable.icon_minus, R.drawable.icon_plus};
        for (int i = 0; i < signs.length; i++) {
            if (i > 0) {
                row(list, R.id.tv_header, "WiFi").performClick();
                ShadowLooper.idleMainLooper();
            }
            ImageView sign = row(list, R.id.tv_header, "WiFi").findViewById(R.id.imv_icon);
            assertEquals(signs[i], shadowOf(sign.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void lockNowAsksForAdminFromAnActivityAndLocksOnceAdmin() {
        ContextSessionData.getInstance(app).usedToggleType1.add(ToggleType.LOCK_NOW);
        ContextSessionData.getInstance(app).appPackageName1.add("");
        start();
        // Without an active admin the tap starts an activity, built here as host, which asks for
        // device admin for LockAdminReceiver without FLAG_ACTIVITY_NEW_TASK.
        tap(0);
        ToggleSettingActivity host = Robolectric.buildActivity(ToggleSettingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent request = shadowOf(host).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        ComponentName admin = new ComponentName(app, ToggleService.LockAdminReceiver.class);
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(0, request.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Setting up host starts ToggleService again, as start showed, so the queue is cleared
        // before the next tap reads its click; with the receiver as active admin, the tap locks
        // the keyguard.
        shadowOf(app).clearStartedServices();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        tap(0);
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    @Test
    public void tutorialClosesOnlyAfterItsDelay() {
        start();
        View close = activity.findViewById(R.id.imv_close);
        // A close tap right away still leaves the tutorial a second later; a tap three seconds in
        // removes it within a second and saves showToggleTutorial as false.
        close.performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(tutorial());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        close.performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(tutorial());
        assertFalse(ContextSessionData.getInstance().showToggleTutorial);
    }

    Fragment tutorial() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_hover);
    }

    @Test
    public void headUpSwitchIsSavedAndShowsPostedNotificationsInAPopup() {
        start();
        // Page 2 holds the head-up switch; turning it on saves usedHeadUp in the PREF_NAME
        // preferences and opens the notification listener settings.
        activity.<android.support.v4.view.ViewPager>findViewById(R.id.view_pager).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.sw_head_up).performClick();
        assertTrue(app.getSharedPreferences(ContextSessionData.PREF_NAME, Context.MODE_PRIVATE).getBoolean("usedHeadUp", false));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // The listener is created directly and given a notification from another package, and the
        // newest window must be the popup that shows its title.
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        Notification notification = new Notification.Builder(app).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Meeting moved").setContentText("Now at 3 pm").build();
        listener.onNotificationPosted(new StatusBarNotification("com.example.mail", "com.example.mail", 3, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        View popup = PanelModeTest.windows().get(PanelModeTest.windows().size() - 1);
        assertTrue(textsOf(popup).contains("Meeting moved"));
    }

    /**
     * A TextView, subclasses included, yields its text and a newline without descending; groups
     * join their children depth-first, and any other view yields an empty string.
     */
    static String textsOf(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(textsOf(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}

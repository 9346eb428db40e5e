/*
 * Drives panel mode end to end under Robolectric. MainActivity's enable button starts MainService,
 * which the test builds and runs itself, and the resulting overlay windows are found through the
 * shadow window manager. The static helpers enable, pullDown, touch, window and post are shared by
 * the tests and rely on the running controller so that tearDown can destroy a service a test left
 * running. Each setUp resets process state, grants what the app asks for and names a carrier, and
 * DeviceWallpaper supplies a wallpaper to draw.
 */
package com.solravex.notibadge.foriphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.Settings;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solravex.notibadge.foriphone.activity.MainActivity;
import com.solravex.notibadge.foriphone.activity.ToggleSettingActivity;
import com.solravex.notibadge.foriphone.custom.PanelView;
import com.solravex.notibadge.foriphone.custom.StatusBar;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;
import com.solravex.notibadge.foriphone.service.MainService;
import com.solravex.notibadge.foriphone.service.NotificationService;
import com.solravex.notibadge.foriphone.service.receiver.BootReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppState.DeviceWallpaper.class)
public class PanelModeTest {
    Application app;
    /**
     * Static so the static stopService can reach it; it holds the controller from the latest
     * enable call.
     */
    static ServiceController<MainService> running;

    @Before
    public void setUp() throws Exception {
        AppState.freshProcess();
        app = RuntimeEnvironment.getApplication();
        grantPermissions(app);
        // The carrier name the status bar is expected to show until the user sets a custom one.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Net One");
    }

    /** What the user grants when MainActivity asks. */
    static void grantPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CALENDAR, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
    }

    static List<View> windows() {
        // Lists the views added as windows, which is how the status bar and panel overlays become
        // reachable.
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /** The overlay window holding a view of this type (the panel sits in a frame of its own). */
    static <T extends View> T window(Class<T> type) {
        for (View view : windows()) {
            // The outer view is checked first and then its first child, so a view sitting inside a
            // wrapping frame is found as well.
            View inner = view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0 ? ((ViewGroup) view).getChildAt(0) : null;
            if (type.isInstance(view)) return type.cast(view);
            if (type.isInstance(inner)) return type.cast(inner);
        }
        return null;
    }

    static void touch(View view, int action, float x, float y) {
        // Down time 0 and meta state 0; the main looper is then run so that work posted by the
        // touch handling completes.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Enables the panel mode from MainActivity and runs the MainService it starts. */
    static ServiceController<MainService> enable(MainActivity main) {
        main.findViewById(R.id.ll_enable).performClick();
        // Robolectric only records a startService call, so the test builds and runs the recorded
        // intent itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 0) passes flags 0 and start id 0.
        running = Robolectric.buildService(MainService.class, started).create().startCommand(0, 0);
        ShadowLooper.idleMainLooper();
        return running;
    }

    /** Stops a MainService that a test left running, so that its windows go with the test. */
    static void stopService() {
        // Uses the service's own running flag, so a test that already destroyed the service is not
        // destroyed a second time.
        if (MainService.isMainServiceRunning) {
            running.destroy();
            ShadowLooper.idleMainLooper();
        }
    }

    @After
    public void tearDown() {
        stopService();
    }

    static PanelView pullDown() {
        StatusBar bar = window(StatusBar.class);
        // A drag from y 5 down to y 300 on the status bar opens the panel.
        touch(bar, MotionEvent.ACTION_DOWN, 10, 5);
        touch(bar, MotionEvent.ACTION_MOVE, 10, 300);
        return window(PanelView.class);
    }

    @Test
    public void enableShowsTheStatusBarThatFollowsEverySettingAndDisableRemovesIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<MainService> service = enable(main);
        assertEquals("Disable " + app.getString(R.string.app_name), text(main.getWindow().getDecorView(), R.id.tv_enable_inoty));
        // A sticky battery broadcast with level 57 of scale 100 is expected to show as "57%".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();

        StatusBar bar = window(StatusBar.class);
        assertTrue(text(bar, R.id.tv_time).matches("\\d\\d:\\d\\d"));
        assertEquals("Net One", text(bar, R.id.tv_carrier));
        assertEquals("57%", text(bar, R.id.tv_battery_percentage));

        // Each click flips whether the item is shown, so two rounds of clicks hide the items and
        // then show them again.
        main.findViewById(R.id.ln_signal).performClick();
        main.findViewById(R.id.ln_battery).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, bar.findViewById(R.id.tv_signal).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.tv_battery_percentage).getVisibility());
        main.findViewById(R.id.ln_signal).performClick();
        main.findViewById(R.id.ln_battery).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.tv_signal).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.tv_battery_percentage).getVisibility());

        String[] patterns = {"\\d\\d:\\d\\d", "\\d\\d:\\d\\d [AP]M", "[AP]M \\d\\d:\\d\\d"};
        // Formats are picked in the order 1, 2, 0 so the test ends on 0; each pattern is indexed
        // by its format, with 0 for plain hh:mm, 1 for AM or PM after the time and 2 for AM or PM
        // before it.
        for (int format : new int[]{1, 2, 0}) {
            main.findViewById(R.id.ln_formatTime).performClick();
            // Clicks list item number format in the time format dialog; the view argument is null
            // and the id equals the position.
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, format, format);
            ShadowLooper.idleMainLooper();
            assertTrue(text(bar, R.id.tv_time).matches(patterns[format]));
        }

        main.findViewById(R.id.ll_carrier_name).performClick();
        MaterialDialog carrierDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        carrierDialog.getInputEditText().setText("My Carrier");
        carrierDialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("My Carrier", text(bar, R.id.tv_carrier));

        // A second click on the enable row stops the service. Robolectric does not run the stop
        // itself, so the controller destroys the service before the window and the stored enable
        // flag are checked.
        main.findViewById(R.id.ll_enable).performClick();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(window(StatusBar.class));
        assertFalse(ContextSessionData.getInstance().isEnable);
    }

    @Test
    public void enableAsksForEachMissingPermissionInTurnBeforeStarting() {
        // With camera denied and no overlay permission, enabling must ask for permissions and
        // start nothing.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_enable).performClick();
        assertEquals(MainActivity.REQUEST_CODE, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        grantPermissions(app);
        ShadowSettings.setCanDrawOverlays(false);
        // The result is simulated with 0, which is PERMISSION_GRANTED. Overlay permission is still
        // missing, so the overlay settings screen opens for a result.
        main.onRequestPermissionsResult(MainActivity.REQUEST_CODE, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent overlaySetting = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySetting.getAction());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Once the overlay can be drawn, the returned result starts MainService and stores the
        // enabled state.
        shadowOf(main).receiveResult(overlaySetting, 0, null);
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(ContextSessionData.getInstance().isEnable);
    }

    @Test
    public void pullDownOpensThePanelAndBackOrPullUpClosesIt() {
        enable(Robolectric.buildActivity(MainActivity.class).setup().get());
        PanelView panel = pullDown();
        assertNotNull(panel);
        // The status bar's background image is hidden while the panel is open.
        assertEquals(View.INVISIBLE, panel.subStatusBar.imv_background_status_bar.getVisibility());
        ((View) panel.getParent()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(window(PanelView.class));

        View frame = (View) pullDown().getParent();
        // A drag up from 5 px above the frame's bottom by 195 px closes the panel.
        touch(frame, MotionEvent.ACTION_DOWN, 100, frame.getHeight() - 5);
        touch(frame, MotionEvent.ACTION_MOVE, 100, frame.getHeight() - 200);
        assertNull(window(PanelView.class));
    }

    @Test
    public void postedNotificationShowsInThePanelAndCanBeClearedOrOpened() throws Exception {
        // The listener is created before the panel so the panel can show what it reports.
        ServiceController<NotificationService> listener = Robolectric.buildService(NotificationService.class).create();
        enable(Robolectric.buildActivity(MainActivity.class).setup().get());
        PanelView panel = pullDown();

        PendingIntent open = PendingIntent.getActivity(app, 1, new Intent("com.example.OPEN_MAIL"), 0);
        Notification notification = new Notification.Builder(app).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Mail").setContentText("Two new messages").setContentIntent(open).build();
        // Package and op package, id 7, no tag, this process's uid, initial pid 0, no group key
        // and the current post time.
        StatusBarNotification sbn = new StatusBarNotification("com.example.mail", "com.example.mail", 7, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
        // Makes getActiveNotifications report the notification; onNotificationPosted below is then
        // called directly, as the system would call it.
        shadowOf(listener.get()).addActiveNotification(sbn);
        listener.get().onNotificationPosted(sbn);
        ShadowLooper.idleMainLooper();

        View row = ((ViewGroup) panel.findViewById(R.id.notify_recycler_view)).getChildAt(0);
        assertEquals("Mail", text(row, R.id.Itemname));
        assertEquals("Two new messages", text(row, R.id.text_content));

        // Clearing is expected to cancel the notification, leaving the listener with no active
        // ones.
        row.findViewById(R.id.tv_clear).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, listener.get().getActiveNotifications().length);

        // View fires the content intent, whose action shows as the started activity, and closes
        // the panel.
        row.findViewById(R.id.tv_view).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("com.example.OPEN_MAIL", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(window(PanelView.class));
    }

    static void post(NotificationService listener, String packageName, String title) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication()).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title).build();
        // The row reads this icon resource from the posting package, which can only resolve for a
        // package that is installed.
        notification.extras.putInt("android.icon", R.mipmap.ic_launcher);
        // The title length is used as the id, so "Update" gets 6 and "Chat" gets 4 and the two
        // posts don't replace each other.
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, title.length(), null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aRowShowsOnlyItsOwnNotificationsIcon() {
        ServiceController<NotificationService> listener = Robolectric.buildService(NotificationService.class).create();
        enable(Robolectric.buildActivity(MainActivity.class).setup().get());
        ViewGroup list = pullDown().findViewById(R.id.notify_recycler_view);
        post(listener.get(), app.getPackageName(), "Update");
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable());

        // The icon of an app that is not installed can't be read.
        post(listener.get(), "com.example.chat", "Chat");
        // The newer post takes row 0.
        assertEquals("Chat", text(list.getChildAt(0), R.id.Itemname));
        assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void panelRowsAskForNotificationAccessAndOfferTheToggleMode() {
        enable(Robolectric.buildActivity(MainActivity.class).setup().get());
        ViewGroup list = pullDown().findViewById(R.id.notify_recycler_view);
        // Without notification access, the first row asks for it and a click opens MainActivity
        // with the ask_notification_perm type and closes the panel.
        assertEquals("Allow permission to display notification", text(list.getChildAt(0), R.id.text_content));
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ask_notification_perm", opened.getStringExtra("type"));
        assertNull(window(PanelView.class));

        list = pullDown().findViewById(R.id.notify_recycler_view);
        // The second row opens the toggle mode's settings and stores askLike as false.
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ToggleSettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.getSharedPreferences(ContextSessionData.PREF_NAME, Context.MODE_PRIVATE).getBoolean("askLike", true));
    }

    @Test
    public void bootRestartsTheServiceOnlyWhenEnabled() {
        BootReceiver receiver = new BootReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With isEnable false the boot broadcast starts nothing; once it is set, the same
        // broadcast starts MainService.
        assertNull(shadowOf(app).getNextStartedService());
        ContextSessionData.getInstance(app).isEnable = true;
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

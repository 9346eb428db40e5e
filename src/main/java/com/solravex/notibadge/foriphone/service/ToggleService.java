/*
 * Runs the toggle rows as a foreground service and carries out the toggle behind a tapped icon.
 * onCreate registers with EventBus, goes foreground with row 1 and then posts or cancels row 2.
 * Each tap returns through onStartCommand, which calls performToggle and then rebuilds both rows
 * so the icons show the new states; the two EventBus handlers also rebuild the rows.
 * buildNotification reads the chosen toggles and packages from ContextSessionData and asks
 * isToggleOn about every on/off icon. The wake lock and flashlight states live in SessionData
 * flags, which performToggle sets and isToggleOn reads back.
 */
package com.solravex.notibadge.foriphone.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.solravex.notibadge.foriphone.R;
import com.solravex.notibadge.foriphone.ToggleConfig;
import com.solravex.notibadge.foriphone.ToggleType;
import com.solravex.notibadge.foriphone.activity.ToggleSettingActivity;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;
import com.solravex.notibadge.foriphone.instance.SessionData;
import com.solravex.notibadge.foriphone.ultil.Ultility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

/**
 * Toggle mode: two notifications whose rows hold the toggles the user chose. A tap comes back
 * here as NOTIFICATION_CLICK and performs that toggle. performToggle and isToggleOn are the one
 * place where toggles act; the panel's control center calls them too.
 */
public class ToggleService extends Service {
    /**
     * Extra on each icon's tap intent that holds the ToggleType id; onStartCommand turns it back
     * into a type with ToggleType.getToggleType.
     */
    public static final String EXTRA_TOGGLE_ID = "ToggleService.EXTRA_TOGGLE_ID";
    /**
     * Extra that holds the row entry's package name, which is used to launch the app when the
     * toggle is APP.
     */
    public static final String EXTRA_PACKAGE_NAME = "ToggleService.EXTRA_PACKAGE_NAME";
    /**
     * Caps the icons drawn in one row; list entries past the eighth are not shown.
     */
    public static final int MAX_TOGGLES = 8;
    /**
     * Settings activity class opened for WIFI_TETHERING and USB_TETHERING, and as the fallback
     * when the Bluetooth tethering proxy can't be requested.
     */
    private static final String TETHER_SETTINGS = "com.android.settings.TetherSettings";

    /**
     * Static because performToggle is static and can be called with any Context. It is created on
     * the first WAKE_LOCK toggle and reused afterwards, and SessionData.isWakelockOn records
     * whether it is held.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * Carries no data; posting it on the default EventBus makes this service rebuild its rows.
     */
    public static class AddRemoveToggleMessageEvent {
    }

    /**
     * The handler in this class only rebuilds the rows and does not read isOn; the tethering
     * icon's state comes from BTPanServiceListener.state.
     */
    public static class BluetoothTetheringMessageEvent {
        public final boolean isOn;

        public BluetoothTetheringMessageEvent(boolean isOn) {
            this.isOn = isOn;
        }
    }

    /**
     * Lets "Lock now" lock the screen once the user has made the app a device admin.
     */
    public static class LockAdminReceiver extends DeviceAdminReceiver {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started and never bound, so binding yields no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here so the two @Subscribe handlers receive events; onDestroy unregisters to
        // match.
        EventBus.getDefault().register(this);
        // Uses the same id that updateNotifications later notifies for row 1, so that call
        // replaces this notification rather than adding a second one.
        startForeground(ToggleConfig.NOTIFICATION_ID1, buildNotification(1));
        // Posts row 2 when it has toggles, or cancels it when it has none.
        updateNotifications();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system recreates this sticky service. That case, and any
        // action other than NOTIFICATION_CLICK, toggles nothing.
        if (intent != null && ToggleConfig.NOTIFICATION_CLICK.equals(intent.getAction())) {
            performToggle(this, ToggleType.getToggleType(intent.getIntExtra(EXTRA_TOGGLE_ID, 0)), intent.getStringExtra(EXTRA_PACKAGE_NAME));
            // Rebuilt after the toggle so each on/off icon's dimming and description follow the
            // new state. Toggles that only open a settings screen have not changed anything yet at
            // this point.
            updateNotifications();
        }
        // START_STICKY asks the system to recreate the service after it is killed, and it then
        // passes a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // stopForeground(true) removes only the foreground notification, row 1.
        stopForeground(true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(ToggleConfig.NOTIFICATION_ID1);
        // Row 2 is a plain notification, so it must be cancelled by its own id or it would remain
        // after the service stops.
        manager.cancel(ToggleConfig.NOTIFICATION_ID2);
    }

    /**
     * EventBus calls this on the posting thread by default.
     */
    @Subscribe
    public void onMessageEvent(AddRemoveToggleMessageEvent event) {
        updateNotifications();
    }

    @Subscribe
    public void onMessageEvent(BluetoothTetheringMessageEvent event) {
        updateNotifications();
    }

    /**
     * Row 1 is always posted, even with no toggles in it. Row 2 is posted only when its list has
     * entries.
     */
    private void updateNotifications() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(ToggleConfig.NOTIFICATION_ID1, buildNotification(1));
        if (ContextSessionData.getInstance(this).usedToggleType2.isEmpty()) {
            manager.cancel(ToggleConfig.NOTIFICATION_ID2);
        } else {
            manager.notify(ToggleConfig.NOTIFICATION_ID2, buildNotification(2));
        }
    }

    /**
     * A row value of 1 selects the row 1 lists, and any other value selects row 2. The package
     * list is indexed in step with the type list, so it must be at least as long or
     * packages.get(i) throws.
     */
    private Notification buildNotification(int row) {
        ContextSessionData data = ContextSessionData.getInstance(this);
        ArrayList<ToggleType> types = row == 1 ? data.usedToggleType1 : data.usedToggleType2;
        ArrayList<String> packages = row == 1 ? data.appPackageName1 : data.appPackageName2;
        RemoteViews content = new RemoteViews(getPackageName(), R.layout.notification_toggle_layout);
        for (int i = 0; i < types.size() && i < MAX_TOGGLES; i++) {
            ToggleType type = types.get(i);
            String packageName = packages.get(i);
            RemoteViews item = new RemoteViews(getPackageName(), R.layout.item_notification_toggle);
            // Used as the icon's content description. APP entries show the package name and other
            // toggles show the type's name.
            String description = type == ToggleType.APP ? packageName : type.getName();
            if (type == ToggleType.APP) {
                try {
                    // getApplicationIcon throws when the package is not installed; the catch then
                    // shows the launcher icon.
                    item.setImageViewBitmap(R.id.imv_toggle, Ultility.drawableToBitmap(getPackageManager().getApplicationIcon(packageName)));
                } catch (Exception e) {
                    item.setImageViewResource(R.id.imv_toggle, R.mipmap.ic_launcher);
                }
            } else {
                item.setImageViewResource(R.id.imv_toggle, type.getIconDrawable());
            }
            if (type.isOnOff()) {
                boolean on = isToggleOn(this, type);
                // 255 is full opacity for on and 80 out of 255 dims an off icon; the description
                // also gets " on" or " off" appended.
                item.setInt(R.id.imv_toggle, "setImageAlpha", on ? 255 : 80);
                description += on ? " on" : " off";
            }
            item.setContentDescription(R.id.imv_toggle, description);
            Intent click = new Intent(this, ToggleService.class).setAction(ToggleConfig.NOTIFICATION_CLICK)
                    .putExtra(EXTRA_TOGGLE_ID, type.getId()).putExtra(EXTRA_PACKAGE_NAME, packageName);
            // The request code is unique per icon, for example 203 for the fourth icon of row 2.
            // PendingIntents whose intents differ only in extras are matched as the same one, so a
            // shared code would let FLAG_UPDATE_CURRENT overwrite every icon's toggle id. With at
            // most 8 icons, row 1 uses codes 100 to 107 and row 2 uses 200 to 207, so they never
            // collide.
            item.setOnClickPendingIntent(R.id.imv_toggle,
                    PendingIntent.getService(this, row * 100 + i, click, PendingIntent.FLAG_UPDATE_CURRENT));
            content.addView(R.id.ll_toggles, item);
        }
        // setOngoing keeps the row from being swiped away, and PRIORITY_MAX ranks it at the top of
        // the shade on platforms that honour priority.
        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContent(content)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
    }

    /**
     * Reports a toggle's current state from the system where it can be read, through reflection
     * for the Wi-Fi hotspot, and from this app's own flags for Bluetooth tethering, the wake lock
     * and the flashlight. Every type not listed reads as off.
     */
    public static boolean isToggleOn(Context context, ToggleType type) {
        // getDefaultAdapter returns null on devices without Bluetooth, so the Bluetooth cases
        // check for null first.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (type) {
            case WIFI_ON_OFF:
                return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
            case WIFI_TETHERING:
                try {
                    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // isWifiApEnabled is reached through reflection, and any failure, such as a
                    // missing method or a refused call, reads as off.
                    return (Boolean) wifi.getClass().getMethod("isWifiApEnabled").invoke(wifi);
                } catch (Exception e) {
                    return false;
                }
            case BLUE_TOOTH_ON_OFF:
                return bluetooth != null && bluetooth.isEnabled();
            case BLUE_TOOTH_VISIBILITY:
                // Only connectable-and-discoverable counts as on; connectable-only mode reads as
                // off.
                return bluetooth != null && bluetooth.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
            case BLUE_TOOTH_TETHERING:
                return BTPanServiceListener.state;
            case AIR_PLANE_ON_OFF:
                return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
            case MOBILE_DATA_ON_OFF:
                // From API 26, TelephonyManager.isDataEnabled is asked; on older releases the
                // global "mobile_data" setting is read, and an absent value counts as off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled();
                }
                return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) == 1;
            case SOUND_SILENT:
                return audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
            case SOUND_SILENT_VIBRATE:
                // Silent and vibrate are different ringer modes, so at most one of SOUND_SILENT
                // and SOUND_SILENT_VIBRATE reads on at a time.
                return audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
            case WAKE_LOCK:
                return SessionData.getInstance().isWakelockOn;
            case ROTATION_LOCK:
                // The toggle is on when the rotation is locked, which means auto-rotation is 0; an
                // absent setting also reads as locked.
                return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
            case GPS:
                return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
            case FLASH_LIGHT:
                return SessionData.getInstance().isFlashLightTurnOn;
            default:
                return false;
        }
    }

    /**
     * Changes the setting where the platform lets an app do it, and opens its screen otherwise.
     */
    public static void performToggle(Context context, ToggleType type, String packageName) {
        // May be null, and the BLUE_TOOTH_ON_OFF and BLUE_TOOTH_TETHERING cases fall back to a
        // settings screen when it is.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The state is read once before acting, and every flipping branch sets the opposite of
        // this value.
        boolean on = isToggleOn(context, type);
        switch (type) {
            case WIFI_ON_OFF:
                // setWifiEnabled returns false when the platform refuses the change, and the Wi-Fi
                // screen then lets the user do it.
                if (!((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(!on)) {
                    openScreen(context, new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                break;
            case WIFI_NETWORK:
                openScreen(context, new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case WIFI_ADVANCE_SETTING:
                openScreen(context, new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
                break;
            case WIFI_TETHERING:
            case USB_TETHERING:
                openScreen(context, new Intent().setComponent(new ComponentName("com.android.settings", TETHER_SETTINGS)));
                break;
            case BLUE_TOOTH_ON_OFF:
                // Disables when on and enables when off. A missing adapter or a false return opens
                // Bluetooth settings.
                if (bluetooth == null || !(on ? bluetooth.disable() : bluetooth.enable())) {
                    openScreen(context, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                }
                break;
            case BLUE_TOOTH_SETTING:
                openScreen(context, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                break;
            case BLUE_TOOTH_VISIBILITY:
                // Discoverability can only be granted by the user, so the system's request dialog
                // is shown.
                openScreen(context, new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE));
                break;
            case BLUE_TOOTH_TETHERING:
                // 5 is BluetoothProfile.PAN; BTPanServiceListener switches tethering once connected.
                if (bluetooth == null || !bluetooth.getProfileProxy(context, new BTPanServiceListener(context), 5)) {
                    openScreen(context, new Intent().setComponent(new ComponentName("com.android.settings", TETHER_SETTINGS)));
                }
                break;
            case AIR_PLANE_ON_OFF:
                openScreen(context, new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                break;
            case MOBILE_DATA_ON_OFF:
            case MOBILE_DATA_SETTING:
                openScreen(context, new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
                break;
            case SOUND_SILENT:
            case SOUND_SILENT_VIBRATE:
                try {
                    // While silent (or vibrate) is on, a tap returns the ringer to normal;
                    // otherwise it switches to this toggle's mode. For example, a tap on
                    // SOUND_SILENT while in vibrate finds on false and goes straight to silent.
                    audio.setRingerMode(on ? AudioManager.RINGER_MODE_NORMAL
                            : type == ToggleType.SOUND_SILENT ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_VIBRATE);
                } catch (SecurityException e) {
                    // When setRingerMode throws SecurityException, the screen that grants
                    // notification policy access opens so the user can allow it.
                    openScreen(context, new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                }
                break;
            case SOUND_MENU:
                // ADJUST_SAME leaves the ring volume as it is, and FLAG_SHOW_UI shows the system
                // volume panel.
                audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                break;
            case BRIGHTNESS:
                openScreen(context, new Intent(Settings.ACTION_DISPLAY_SETTINGS));
                break;
            case WAKE_LOCK:
                if (wakeLock == null) {
                    wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                            .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "NotiBadge:WakeLock");
                }
                if (on) {
                    wakeLock.release();
                } else {
                    wakeLock.acquire();
                }
                // isToggleOn reads this flag, so it must change together with the acquire or
                // release above.
                SessionData.getInstance().isWakelockOn = !on;
                break;
            case ROTATION_LOCK:
                // From API 23, writing system settings needs the user's WRITE_SETTINGS grant, so
                // the grant screen opens until canWrite is true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
                    openScreen(context, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS));
                } else {
                    // Writes the inverse of the locked state; for example, auto-rotation 0 gives
                    // on true, so 1 is written and rotation unlocks.
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on ? 1 : 0);
                }
                break;
            case GPS:
                openScreen(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
            case BATTERY:
                openScreen(context, new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
                break;
            case DATA_USAGE:
                openScreen(context, new Intent(Settings.ACTION_DATA_USAGE_SETTINGS));
                break;
            case LOCK_NOW:
                DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName admin = new ComponentName(context, LockAdminReceiver.class);
                // lockNow only works for an active admin, so without one the user is asked to add
                // it.
                if (policyManager.isAdminActive(admin)) {
                    policyManager.lockNow();
                } else {
                    // The add-admin screen refuses a start as a new task, so ToggleSettingActivity starts it;
                    // CLEAR_TOP recreates it when it is open already, so that each tap asks.
                    openScreen(context, new Intent(context, ToggleSettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin));
                }
                break;
            case FLASH_LIGHT:
                try {
                    CameraManager camera = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                    // Uses the first camera id. An empty list throws here and lands in the catch,
                    // so the flag below changes only when setTorchMode succeeds.
                    camera.setTorchMode(camera.getCameraIdList()[0], !on);
                    SessionData.getInstance().isFlashLightTurnOn = !on;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case CAMERA:
                openScreen(context, new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
                break;
            case ALARM:
                openScreen(context, new Intent(AlarmClock.ACTION_SHOW_ALARMS));
                break;
            case WALLPAPER:
                // A chooser lets the user pick which app sets the wallpaper.
                openScreen(context, Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), "Wallpaper"));
                break;
            case RECENT_APP:
                // An explicit system UI component; if it can't be started, openScreen logs the
                // ActivityNotFoundException.
                openScreen(context, new Intent().setComponent(new ComponentName("com.android.systemui", "com.android.systemui.recents.RecentsActivity")));
                break;
            case HOME_SCREEN:
                openScreen(context, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
                break;
            case APP:
                // Returns null when the package is absent or has no launcher activity, and then
                // nothing opens.
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launch != null) {
                    openScreen(context, launch);
                }
                break;
        }
    }

    public static void openScreen(Context context, Intent intent) {
        // Closes the notification shade, and in panel mode the panel, so that the screen shows.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // Sent through LocalBroadcastManager, so only receivers in this process get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainService.BROAD_CAST_TO_MAIN_SERVICE")
                .putExtra("MainService.BROAD_CAST_ACTION", "MainService.BROAD_CAST_ACTION_CLOSE_PANEL"));
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may be a service. addFlags
            // changes the caller's intent object as well.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // Only a missing activity is caught and logged; other exceptions from startActivity
            // reach the caller.
            Ultility.log("no screen for " + intent);
        }
    }
}

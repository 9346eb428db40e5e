/*
 * Settings screen that switches the app's main service on and off and edits display options kept
 * in the ContextSessionData singleton. Enabling needs three grants: the runtime permissions in
 * PERMISSION, drawing over other apps, and writing system settings. Each grant's answer comes back
 * through onRequestPermissionsResult or onActivityResult. Both re-check all three grants and then
 * either start the service or open the next grant screen not yet opened in this attempt. Each
 * option change is saved to preferences and announced by a local broadcast whose extras name the
 * action and the setting that changed, so a listener can reload just that option.
 */
package com.solravex.notibadge.foriphone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.driver.RateDialog;
import com.solravex.notibadge.foriphone.Config;
import com.solravex.notibadge.foriphone.R;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;
import com.solravex.notibadge.foriphone.service.MainService;
import com.solravex.notibadge.foriphone.service.NotificationService;
import com.solravex.notibadge.foriphone.service.ToggleService;
import com.solravex.notibadge.foriphone.ultil.Ultility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The activity is the click listener for every row, so onClick picks the row by its view id.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private LinearLayout ll_enable;
    private TextView tv_enable_inoty;
    /**
     * Runtime permissions that are checked and requested together. Enabling needs all four, and
     * checkForPermission asks only for the ones still missing.
     */
    final String[] PERMISSION = new String[]{
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_CALENDAR,
            android.Manifest.permission.CAMERA
            };
    /**
     * Each flag marks a grant as handled during the current enable attempt, either because it was
     * already held or because its screen was opened. onClick clears all three flags. The result
     * handlers open a grant screen only while its flag is false, so a declined screen is not shown
     * again in the same attempt.
     */
    private boolean openWriteSettingPerm = false;
    private boolean openDrawOverlaySettingPerm = false;
    private boolean openNormalPerm = false;


    private LinearLayout ln_signal;
    private ImageView imv_signal;

    private LinearLayout ln_battery;
    private ImageView imv_battery;

    private LinearLayout ln_formatTime;

    private LinearLayout ll_carrier_name;

    private LinearLayout ll_privacy;


    /**
     * REQUEST_CODE comes back through onRequestPermissionsResult. The other two codes come back
     * through onActivityResult, which only acts on those two values.
     */
    public static final int REQUEST_CODE = 10002;
    public static final int OVERLAY_PERMISSION_REQ_CODE = 10003;
    public static final int REQUEST_WRITE_SETTING_CODE = 10004;

    /**
     * Action of the local broadcast, plus two extra keys. A receiver reads the ACTION extra to see
     * what happened and the TYPE extra to see which setting to reload.
     */
    public static final String BROAD_CAST_FROM_APP = "MainActivity.BROAD_CAST_FROM_APP";
    public static final String BROAD_CAST_FROM_APP_ACTION = "MainActivity.BROAD_CAST_FROM_MAIN_ACTION";
    public static final String BROAD_CAST_FROM_APP_TYPE = "MainActivity.BROAD_CAST_FROM_MAIN_TYPE";

    /**
     * The only action value sent from this screen. The four TYPE values below say which option
     * changed.
     */
    public static final String BROAD_CAST_FROM_APP_ACTION_UPDATE_SETTING = "MainActivity.BROAD_CAST_FROM_MAIN_ACTION_UPDATE_SETTING";
    public static final String BROAD_CAST_FROM_APP_TYPE_SIGNAL_STRENGTH = "MainActivity.BROAD_CAST_FROM_MAIN_TYPE_SIGNAL_STRENGTH";
    public static final String BROAD_CAST_FROM_APP_TYPE_BATTERY_PERCENTAGE = "MainActivity.BROAD_CAST_FROM_MAIN_TYPE_BATTERY_PERCENTAGE";
    public static final String BROAD_CAST_FROM_APP_TYPE_TIME_FORMAT = "MainActivity.BROAD_CAST_FROM_MAIN_TYPE_TIME_FORMAT";
    public static final String BROAD_CAST_FROM_APP_TYPE_CARRIER_NAME = "MainActivity.BROAD_CAST_FROM_MAIN_TYPE_CARRIER_NAME";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Launched with type ask_notification_perm while the listener service is not flagged as
        // running: the listener component is disabled and then enabled again. After that, the
        // notification listener settings screen opens so the user can grant access.
        if(getIntent() != null && getIntent().getStringExtra("type") != null
                && getIntent().getStringExtra("type").equals("ask_notification_perm") && !NotificationService.isNotificationServiceRunning){
            PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivity(intent);
        }
        // Creating this screen always stops a running ToggleService.
        if(ToggleSettingActivity.isToggleServiceRunning(getBaseContext())){
            stopService(new Intent(MainActivity.this, ToggleService.class));
        }
        if(ContextSessionData.getInstance(getBaseContext()).usedHeadUp){
            ContextSessionData.getInstance(getBaseContext()).usedHeadUp = false;
            ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();
        }
        // isEnable is taken from Ultility.isMyServiceRunning instead of the stored value and saved
        // again. The label and the row locks set below therefore follow the service state at
        // start-up.
        ContextSessionData.getInstance().isEnable = Ultility.isMyServiceRunning(getBaseContext());
        ContextSessionData.getInstance().overwriteDataToPreferences();
        new Config(this);

        // Second way in. An intent carrying the MainService ask-permission type opens the
        // notification listener settings directly, without toggling the component.
        if (getIntent().getStringExtra("MainService.BROAD_CAST_TYPE") != null &&
                getIntent().getStringExtra("MainService.BROAD_CAST_TYPE").equals("MainService.BROAD_CAST_TYPE_ASK_PERMISISON_NOTIFICATION")) {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivity(intent);
        }
        // Every clickable row routes to onClick. The label and the two switch images are drawn by
        // updateUI.
        ll_enable = (LinearLayout) findViewById(R.id.ll_enable);
        ll_enable.setOnClickListener(this);
        tv_enable_inoty = (TextView) findViewById(R.id.tv_enable_inoty);

        ln_signal = (LinearLayout) findViewById(R.id.ln_signal);
        ln_signal.setOnClickListener(this);
        imv_signal = (ImageView) findViewById(R.id.imv_signal);

        ln_battery = (LinearLayout) findViewById(R.id.ln_battery);
        ln_battery.setOnClickListener(this);
        imv_battery = (ImageView) findViewById(R.id.imv_battery);

        ln_formatTime = (LinearLayout) findViewById(R.id.ln_formatTime);
        ln_formatTime.setOnClickListener(this);

        ll_carrier_name = (LinearLayout) findViewById(R.id.ll_carrier_name);
        ll_carrier_name.setOnClickListener(this);


        ll_privacy = (LinearLayout) findViewById(R.id.ll_privacy);
        ll_privacy.setOnClickListener(this);

        // The personalization rows are locked while the app is disabled, which is why the argument
        // is the negation of isEnable.
        updateUI();
        updatePersonalizationState(!ContextSessionData.getInstance().isEnable);

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_enable:
                // Every enable or disable tap starts a new attempt with all three grant flags
                // cleared.
                openDrawOverlaySettingPerm = false;
                openWriteSettingPerm = false;
                openNormalPerm = false;
                // The requested new state, the opposite of the stored one.
                boolean isEnable = !ContextSessionData.getInstance().isEnable;

                if (isEnable) {
                    // Grants already held are marked as handled, so the request chain here and in
                    // the result handlers skips them.
                    if (checkDrawOverLaysPermission(false)) {
                        openDrawOverlaySettingPerm = true;
                    }
                    if (checkForWriteSettingPermission(false)) {
                        openWriteSettingPerm = true;
                    }
                    if (checkForPermission(PERMISSION, false)) {
                        openNormalPerm = true;
                    }
                    // With all three grants held, the app is enabled, saved, the service started
                    // and the rows unlocked. Otherwise only the first missing grant is requested,
                    // in the order runtime permissions, overlay, write settings, and a result
                    // handler carries on from there. Example: runtime and write-settings grants
                    // held, overlay missing. openNormalPerm and openWriteSettingPerm are then
                    // true, so only the overlay branch can run, and it opens that screen.
                    if (checkDrawOverLaysPermission(false) && checkForWriteSettingPermission(false) && checkForPermission(PERMISSION, false)) {
                        ContextSessionData.getInstance(getBaseContext()).askLike = true;
                        ContextSessionData.getInstance().isEnable = true;
                        ContextSessionData.getInstance().overwriteDataToPreferences();

                        updateUI();
                        Ultility.startService(this);
                        updatePersonalizationState(!ContextSessionData.getInstance().isEnable);
                    } else if(!checkForPermission(PERMISSION, false) && !openNormalPerm){
                        openNormalPerm = true;
                        checkForPermission(PERMISSION, true);
                    } else if(!checkDrawOverLaysPermission(false) && !openDrawOverlaySettingPerm){
                        openDrawOverlaySettingPerm = true;
                        checkDrawOverLaysPermission(true);
                    } else if(!checkForWriteSettingPermission(false) && !openWriteSettingPerm){
                        openWriteSettingPerm = true;
                        checkForWriteSettingPermission(true);
                    }
                } else {
                    // Disabling stops MainService only if it is running, then saves the flag and
                    // locks the personalization rows.
                    if (Ultility.isMyServiceRunning(MainActivity.this)) {
                        stopService(new Intent(MainActivity.this, MainService.class));
                    }
                    ContextSessionData.getInstance().isEnable = false;
                    ContextSessionData.getInstance().overwriteDataToPreferences();
                    updatePersonalizationState(!ContextSessionData.getInstance().isEnable);
                }
                break;
            case R.id.ln_signal:
                // The signal and battery rows flip their flag, save it and broadcast which setting
                // changed. The switch image is redrawn by the updateUI call after the switch
                // statement.
                ContextSessionData.getInstance().isShowSignal = !ContextSessionData.getInstance().isShowSignal;
                ContextSessionData.getInstance().overwriteDataToPreferences();
                Intent intent = new Intent(BROAD_CAST_FROM_APP);
                intent.putExtra(BROAD_CAST_FROM_APP_ACTION, BROAD_CAST_FROM_APP_ACTION_UPDATE_SETTING);
                intent.putExtra(BROAD_CAST_FROM_APP_TYPE, BROAD_CAST_FROM_APP_TYPE_SIGNAL_STRENGTH);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
            case R.id.ln_battery:
                ContextSessionData.getInstance().isShowBatteryPercentage = !ContextSessionData.getInstance().isShowBatteryPercentage;
                ContextSessionData.getInstance().overwriteDataToPreferences();
                Intent intent2 = new Intent(BROAD_CAST_FROM_APP);
                intent2.putExtra(BROAD_CAST_FROM_APP_ACTION, BROAD_CAST_FROM_APP_ACTION_UPDATE_SETTING);
                intent2.putExtra(BROAD_CAST_FROM_APP_TYPE, BROAD_CAST_FROM_APP_TYPE_BATTERY_PERCENTAGE);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
                break;
            // The time-format and carrier rows only open a dialog here. The value is saved and
            // broadcast later, inside the dialog callback.
            case R.id.ln_formatTime:
                showTimeFormatPopup();
                break;

            case R.id.ll_carrier_name:
                showCarrierCustomizePopup();
                break;
        }
        // Runs after every click, including clicks that only opened a dialog. The dialog callbacks
        // themselves do not call it.
        updateUI();
    }

    /**
     * Builds a preview of the current time in each of the three formats and shows them as a
     * single-choice list with the stored format checked.
     */
    private void showTimeFormatPopup(){

        Calendar c = Calendar.getInstance();
        int hour24h = c.get(Calendar.HOUR_OF_DAY);
        int hourAM = hour24h;
        // Converts the 24-hour hour to a 12-hour clock: 0 becomes 12, 12 stays 12, 13 to 23 lose
        // 12, and 1 to 11 are unchanged. Example: 15 gives 3.
        if (hourAM == 0) {//12:00:00 -> 12:59:59 AM
            hourAM = 12;
        } else if (hourAM == 12) {//12:00:00 -> 12:59:59 PM
            hourAM = 12;
        } else if (hourAM > 12) {//1PM -> 11PM
            hourAM = hourAM - 12;
        }
        int minute = c.get(Calendar.MINUTE);
        String minuteStr;
        // Pads the minutes to two digits, for example 7 becomes 07.
        if (minute < 10)
            minuteStr = "0" + minute;
        else
            minuteStr = minute + "";

        // timeFormats[i] must match displayValues[i]. A tap on item i stores timeFormats[i], and
        // the checked item is the index returned by time_format.getId(), so these positions are
        // what the dialog relies on.
        final String displayValues[] = new String[3];
        final ContextSessionData.TIME_FORMAT timeFormats[] = new ContextSessionData.TIME_FORMAT[]{ContextSessionData.TIME_FORMAT.TIME_24H,
                ContextSessionData.TIME_FORMAT.TIME_AM,
                ContextSessionData.TIME_FORMAT.AM_TIME};
        // Example at 15:07: TIME_24H gives 15:07, TIME_AM gives 03:07 PM, and AM_TIME gives PM
        // 03:07.
        for (int i = 0; i < 3; i++) {
            switch (timeFormats[i]) {
                case AM_TIME:
                    String hourStr;
                    if (hourAM < 10) {
                        hourStr = "0" + hourAM;
                    } else {
                        hourStr = "" + hourAM;
                    }
                    // AM or PM comes from the 24-hour hour. So 00:30 shows AM and 12:30 shows PM,
                    // even though both display the hour as 12.
                    String am_pm = hour24h < 12 ? "AM" : "PM";
                    displayValues[i] = am_pm + " " + hourStr + ":" + minuteStr;
                    break;
                case TIME_24H:
                    if (hour24h < 10) {
                        hourStr = "0" + hour24h;
                    } else {
                        hourStr = hour24h + "";
                    }
                    displayValues[i] = hourStr + ":" + minuteStr;
                    break;
                case TIME_AM:
                    if (hourAM < 10) {
                        hourStr = "0" + hourAM;
                    } else {
                        hourStr = "" + hourAM;
                    }
                    am_pm = hour24h < 12 ? "AM" : "PM";
                    displayValues[i] = hourStr + ":" + minuteStr + " " + am_pm;
                    break;
            }
        }
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        // Tapping an item saves the format, broadcasts the TIME_FORMAT change and closes the
        // dialog at once. OK only closes it.
        alertDialog.setTitle("Time Format")
                .setSingleChoiceItems(displayValues, ContextSessionData.getInstance().time_format.getId(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ContextSessionData.getInstance().time_format = timeFormats[i];
                        ContextSessionData.getInstance().overwriteDataToPreferences();
                        Intent intent = new Intent(MainActivity.BROAD_CAST_FROM_APP);
                        intent.putExtra(BROAD_CAST_FROM_APP_ACTION, BROAD_CAST_FROM_APP_ACTION_UPDATE_SETTING);
                        intent.putExtra(BROAD_CAST_FROM_APP_TYPE, BROAD_CAST_FROM_APP_TYPE_TIME_FORMAT);
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();

    }

    @Override
    public void onBackPressed() {
        // When showRate returns true the back press is consumed and the activity stays. When it
        // returns false, normal back handling runs.
        if (!RateDialog.build(this).showRate()) {
            super.onBackPressed();
        }

    }

    /**
     * Text input dialog prefilled with the stored carrier name, turned into a String by the
     * concatenation.
     */
    private void showCarrierCustomizePopup(){
        new MaterialDialog.Builder(this).title("Carrier's name")
                .content("Input your customize carrier's name")
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("Your customize carrier's name", ContextSessionData.getInstance().customizeCarrierName+"", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Submitting saves the text, broadcasts the CARRIER_NAME change and closes
                        // the dialog.
                        ContextSessionData.getInstance().customizeCarrierName = input.toString();
                        ContextSessionData.getInstance().overwriteDataToPreferences();
                        Intent intent = new Intent(MainActivity.BROAD_CAST_FROM_APP);
                        intent.putExtra(BROAD_CAST_FROM_APP_ACTION, BROAD_CAST_FROM_APP_ACTION_UPDATE_SETTING);
                        intent.putExtra(BROAD_CAST_FROM_APP_TYPE, BROAD_CAST_FROM_APP_TYPE_CARRIER_NAME);
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
                        dialog.dismiss();

                    }
                }).show();
    }

    /**
     * Reads only isEnable, isShowSignal and isShowBatteryPercentage from the singleton, so it must
     * run after any change to those three.
     */
    private void updateUI() {
        boolean isEnable = ContextSessionData.getInstance().isEnable;
        // The label offers the opposite action, for example "Disable" plus the app name while
        // enabled.
        tv_enable_inoty.setText(isEnable ? "Disable " + getString(R.string.app_name) : "Enable " + getString(R.string.app_name));

        boolean isShowSignal = ContextSessionData.getInstance().isShowSignal;
        imv_signal.setImageResource(isShowSignal ? R.drawable.switch_on : R.drawable.switch_off);

        boolean isShowBatteryPercentage = ContextSessionData.getInstance().isShowBatteryPercentage;
        imv_battery.setImageResource(isShowBatteryPercentage ? R.drawable.switch_on : R.drawable.switch_off);
    }

    /**
     * true dims and disables the four personalization rows, false restores them. The enable and
     * privacy rows are not changed here.
     */
    public void updatePersonalizationState(boolean isPersonalizationViewLock) {
        if (isPersonalizationViewLock) {
            disableView(ln_signal);
            disableView(ln_battery);
            disableView(ln_formatTime);
            disableView(ll_carrier_name);
        } else {
            enableView(ln_signal);
            enableView(ln_battery);
            enableView(ln_formatTime);
            enableView(ll_carrier_name);
        }
    }

    private void disableView(View v) {
        // setEnabled(false) stops the row's clicks, and the 0.5 alpha makes that state visible.
        v.setEnabled(false);
        v.setAlpha(0.5f);
    }

    private void enableView(View v) {
        v.setEnabled(true);
        v.setAlpha(1f);
    }

    /**
     * Returns true only when every listed permission is granted. Below API 23 it always returns
     * true, and an empty array also returns true. With withAskPermission, the missing permissions
     * are requested in one call under REQUEST_CODE. The answer arrives later in
     * onRequestPermissionsResult, so the value returned still reflects the state before the
     * request.
     */
    public boolean checkForPermission(String[] permissions, boolean withAskPermission) {
        boolean havePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (int i=0; i <permissions.length;i++) {
                String perm = permissions[i];
                if (checkSelfPermission((permissions[i])) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(perm);
                }
            }
            if (!listPermissionsNeeded.isEmpty()) {
                if(withAskPermission){
                    requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE);
                }
                havePermission = false;
            }
        }
        return havePermission;
    }

    /**
     * Returns true below API 23 or when canDrawOverlays holds. When asking, it opens this
     * package's overlay settings page, and the result returns to onActivityResult with
     * OVERLAY_PERMISSION_REQ_CODE.
     */
    public boolean checkDrawOverLaysPermission(boolean withAskPermission) {
        boolean haveDrawOverLaysPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this)) {
            if(withAskPermission) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
            }
            haveDrawOverLaysPermission = false;
        }
        return haveDrawOverLaysPermission;
    }

    /**
     * Write-settings counterpart built on Settings.System.canWrite. Its page returns to
     * onActivityResult with REQUEST_WRITE_SETTING_CODE.
     */
    public boolean checkForWriteSettingPermission(boolean withAskPermission) {
        boolean haveWriteSettingPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            if(withAskPermission) {

                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_WRITE_SETTING_CODE);
            }
            haveWriteSettingPermission = false;

        }
        return haveWriteSettingPermission;
    }

    /**
     * resultCode and data are not read; the grants themselves are re-checked instead. The order of
     * the fallback branches here is runtime permissions, write settings, overlay, unlike onClick,
     * which checks overlay before write settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE || requestCode == REQUEST_WRITE_SETTING_CODE) {
            if (checkDrawOverLaysPermission(false)  && checkForWriteSettingPermission(false) && checkForPermission(PERMISSION, false)) {
                // Once every grant is held, the notification listener component is disabled and
                // enabled again, and its settings screen opened, when the listener is not flagged
                // as running. Enabling then proceeds as in onClick.
                if (!NotificationService.isNotificationServiceRunning) {
                    PackageManager pm = getPackageManager();
                    pm.setComponentEnabledSetting(new ComponentName(MainActivity.this, NotificationService.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    pm.setComponentEnabledSetting(new ComponentName(MainActivity.this, NotificationService.class),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivity(intent);
                }

                ContextSessionData.getInstance(getBaseContext()).askLike = true;
                ContextSessionData.getInstance().isEnable = true;
                ContextSessionData.getInstance().overwriteDataToPreferences();

                updateUI();
                Ultility.startService(this);
                updatePersonalizationState(!ContextSessionData.getInstance().isEnable);
            } else if(!checkForPermission(PERMISSION, false) && !openNormalPerm){
                openNormalPerm = true;
                checkForPermission(PERMISSION, true);
            } else if(!checkForWriteSettingPermission(false) && !openWriteSettingPerm) {
                openWriteSettingPerm = true;
                checkForWriteSettingPermission(true);
                Ultility.log("open write setting permission onActivityResult");
            } else if(!checkDrawOverLaysPermission(false) && !openDrawOverlaySettingPerm){
                openDrawOverlaySettingPerm = true;
                checkDrawOverLaysPermission(true);
                Ultility.log("open overlay permission onActivityResult");
            }

        }
    }

    /**
     * grantResults is not read; the three grants are re-checked directly, with the same branch
     * order as onActivityResult. Example: from a fresh enable tap with nothing granted, the
     * runtime dialog is granted. Write settings is still unopened, so its screen opens. Back in
     * onActivityResult, overlay is missing and unopened, so its screen opens. Once that is
     * granted, the app is enabled. If any screen is declined, all three flags are true by then and
     * nothing more opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE:{
                if (checkDrawOverLaysPermission(false)  && checkForWriteSettingPermission(false) && checkForPermission(PERMISSION, false)) {
                    if (!NotificationService.isNotificationServiceRunning) {
                        PackageManager pm = getPackageManager();
                        pm.setComponentEnabledSetting(new ComponentName(MainActivity.this, NotificationService.class),
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        pm.setComponentEnabledSetting(new ComponentName(MainActivity.this, NotificationService.class),
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        startActivity(intent);
                    }

                    ContextSessionData.getInstance(getBaseContext()).askLike = true;
                    ContextSessionData.getInstance().isEnable = true;
                    ContextSessionData.getInstance().overwriteDataToPreferences();

                    updateUI();
                    Ultility.startService(this);
                    updatePersonalizationState(!ContextSessionData.getInstance().isEnable);
                } else if(!checkForPermission(PERMISSION, false) && !openNormalPerm){
                    openNormalPerm = true;
                    checkForPermission(PERMISSION, true);
                } else if(!checkForWriteSettingPermission(false) && !openWriteSettingPerm){
                    openWriteSettingPerm = true;
                    checkForWriteSettingPermission(true);
                    Ultility.log("open write setting permission onRequestPermissionsResult");
                } else if(!checkDrawOverLaysPermission(false) && !openDrawOverlaySettingPerm){
                    openDrawOverlaySettingPerm = true;
                    checkDrawOverLaysPermission(true);
                    Ultility.log("open overlay permission onRequestPermissionsResult");
                }
            }
        }
    }
}

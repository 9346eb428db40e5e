/*
 * Builds the overlay status bar from status_bar_layout and redraws every field through updateUI,
 * which reads the current ContextSessionData settings each time. Three sources call updateUI:
 * systemReceiver for time ticks, clock changes and battery changes; settingReceiver for the app's
 * own settings broadcast; and phoneStateListener for signal strength. All three are registered in
 * onAttachedToWindow and removed in onDetachedFromWindow, so the two hooks must stay paired. The
 * last battery percentage and signal level are kept in fields between updates.
 */
package com.solravex.notibadge.foriphone.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solravex.notibadge.foriphone.R;
import com.solravex.notibadge.foriphone.activity.MainActivity;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's own status bar: signal, carrier, time and battery, as the user set them in
 * MainActivity. It keeps itself current while it is attached to a window.
 */
public class StatusBar extends FrameLayout {
    public ImageView imv_background_status_bar;
    private TextView tv_signal, tv_carrier, tv_time, tv_battery_percentage;
    private ProgressBar pb_battery;
    /**
     * Signal bars as given by SignalStrength.getLevel, 0 to 4. The value is 0 until a reading
     * arrives, so a fresh bar shows four empty dots.
     */
    private int signalLevel = 0;
    /**
     * Battery charge as a percentage, 0 until the first battery broadcast.
     */
    private int batteryLevel = 0;

    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Converts the level to a percent: level 45 on scale 50 gives 45*100/50 = 90. A
                // missing scale counts as 100, and a scale of 0 or less gives 0 rather than
                // dividing by zero.
                batteryLevel = scale > 0 ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale : 0;
            }
            // Every broadcast redraws, so time ticks and clock changes refresh tv_time through
            // this same call.
            updateUI();
        }
    };

    private final BroadcastReceiver settingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI();
        }
    };

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            signalLevel = signalStrength.getLevel();
            updateUI();
        }
    };

    public StatusBar(Context context) {
        super(context);
        initView();
    }

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.status_bar_layout, this);
        imv_background_status_bar = (ImageView) findViewById(R.id.imv_background_status_bar);
        tv_signal = (TextView) findViewById(R.id.tv_signal);
        tv_carrier = (TextView) findViewById(R.id.tv_carrier);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_battery_percentage = (TextView) findViewById(R.id.tv_battery_percentage);
        pb_battery = (ProgressBar) findViewById(R.id.pb_battery);
        // Draws once at construction with the default values, before any receiver is registered.
        updateUI();
    }

    /**
     * "14:05" for TIME_24H, "02:05 PM" for TIME_AM and "PM 02:05" for AM_TIME.
     */
    public static String formatTime(Date date, ContextSessionData.TIME_FORMAT format) {
        // Any other value, including null, falls through to the 24-hour pattern. Locale.US keeps
        // the AM/PM marker in English whatever the device language is.
        String pattern = format == ContextSessionData.TIME_FORMAT.TIME_AM ? "hh:mm a"
                : format == ContextSessionData.TIME_FORMAT.AM_TIME ? "a hh:mm" : "HH:mm";
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public void updateUI() {
        ContextSessionData data = ContextSessionData.getInstance(getContext());
        tv_time.setText(formatTime(new Date(), data.time_format));

        String carrier = data.customizeCarrierName;
        if (carrier == null || carrier.isEmpty()) {
            // An empty or unset custom name falls back to the network operator name reported by
            // the phone.
            carrier = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        }
        tv_carrier.setText(carrier);

        StringBuilder dots = new StringBuilder();
        // Fills one dot per signal level: level 2 gives "●●○○", and level 4 fills all four.
        for (int i = 0; i < 4; i++) {
            dots.append(i < signalLevel ? '●' : '○');
        }
        tv_signal.setText(dots);
        tv_signal.setVisibility(data.isShowSignal ? VISIBLE : GONE);

        pb_battery.setProgress(batteryLevel);
        tv_battery_percentage.setText(batteryLevel + "%");
        tv_battery_percentage.setVisibility(data.isShowBatteryPercentage ? VISIBLE : GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registering returns its last intent. Feeding that
        // intent straight to the receiver shows the battery without waiting for the next change.
        Intent battery = getContext().registerReceiver(systemReceiver, filter);
        if (battery != null) {
            systemReceiver.onReceive(getContext(), battery);
        }
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(settingReceiver, new IntentFilter(MainActivity.BROAD_CAST_FROM_APP));
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // getSignalStrength exists only from Android P, so older devices keep the stored level
        // until the listener reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && telephonyManager.getSignalStrength() != null) {
            signalLevel = telephonyManager.getSignalStrength().getLevel();
        }
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        updateUI();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Undoes each registration made in onAttachedToWindow, so no receiver or listener keeps
        // updating this view after it leaves its window.
        getContext().unregisterReceiver(systemReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(settingReceiver);
        ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
}

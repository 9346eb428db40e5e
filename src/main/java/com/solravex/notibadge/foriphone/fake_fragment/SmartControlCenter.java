/*
 * Builds the control center page: one button per entry of TOGGLES, a brightness slider and a night
 * shift switch. Each toggle button carries its ToggleType as a tag. A click runs
 * ToggleService.performToggle, then updateToggles reads every button's state back through
 * ToggleService.isToggleOn and colors it. The slider writes the system brightness only when the
 * app may write settings. Night shift adds or removes a tinted overlay window, and its on/off
 * state is kept in SessionData.
 */
package com.solravex.notibadge.foriphone.fake_fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solravex.notibadge.foriphone.R;
import com.solravex.notibadge.foriphone.ToggleType;
import com.solravex.notibadge.foriphone.instance.SessionData;
import com.solravex.notibadge.foriphone.service.ToggleService;
import com.solravex.notibadge.foriphone.ultil.Ultility;

/**
 * The panel's control center page: quick toggles (acting through ToggleService's code), the
 * brightness slider and night shift.
 */
public class SmartControlCenter extends LinearLayout {
    /**
     * The order here is the order in which the buttons are added to the grid.
     */
    private static final ToggleType[] TOGGLES = {ToggleType.WIFI_ON_OFF, ToggleType.BLUE_TOOTH_ON_OFF, ToggleType.AIR_PLANE_ON_OFF,
            ToggleType.MOBILE_DATA_ON_OFF, ToggleType.ROTATION_LOCK, ToggleType.SOUND_SILENT, ToggleType.FLASH_LIGHT, ToggleType.CAMERA};
    private static final int COLOR_ON = Color.rgb(33, 150, 243);
    private static final int COLOR_OFF = Color.argb(90, 255, 255, 255);
    /**
     * The night shift layer outlives the panel, which is made anew each time it opens.
     */
    private static View nightShiftLayer;

    private GridLayout grid_toggles;
    private TextView tv_night_shift;

    public SmartControlCenter(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.smart_control_center_layout, this);
        grid_toggles = (GridLayout) findViewById(R.id.grid_toggles);
        for (final ToggleType type : TOGGLES) {
            // A null root returns the layout's own root, which must be an ImageView for this cast
            // to work.
            ImageView button = (ImageView) inflate(context, R.layout.item_control_toggle, null);
            button.setImageResource(type.getIconDrawable());
            button.setContentDescription(type.getName());
            // The tag is how updateToggles finds each button's type again.
            button.setTag(type);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToggleService.performToggle(getContext(), type, null);
                    updateToggles();
                }
            });
            grid_toggles.addView(button);
        }
        updateToggles();

        SeekBar sb_brightness = (SeekBar) findViewById(R.id.sb_brightness);
        // Starts from the current system brightness, or 128 when the setting cannot be read.
        sb_brightness.setProgress(Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128));
        sb_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // && binds tighter than ||, so this returns on programmatic changes, and on
                // Android M and later when write access is missing. Below M it always writes.
                if (!fromUser || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getContext())) {
                    return;
                }
                // Switching to manual mode first keeps automatic brightness from overriding the
                // level written next.
                Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Called once per drag: without write access the panel closes and the write-settings screen opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getContext())) {
                    ToggleService.openScreen(getContext(), new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tv_night_shift = (TextView) findViewById(R.id.tv_night_shift);
        tv_night_shift.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current state comes from SessionData, which outlives this view, so a rebuilt
                // panel still toggles from the right state.
                setNightShift(!SessionData.getInstance().isNightShiftOn);
            }
        });
        // Colors the switch from the stored state, since a layer added by an earlier panel may
        // still be on screen.
        tv_night_shift.setBackgroundColor(SessionData.getInstance().isNightShiftOn ? COLOR_ON : COLOR_OFF);
    }

    /**
     * Reads each toggle's state back and shows it.
     */
    public void updateToggles() {
        for (int i = 0; i < grid_toggles.getChildCount(); i++) {
            View button = grid_toggles.getChildAt(i);
            boolean on = ToggleService.isToggleOn(getContext(), (ToggleType) button.getTag());
            button.setSelected(on);
            button.setBackgroundColor(on ? COLOR_ON : COLOR_OFF);
        }
    }

    private void setNightShift(boolean on) {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Adding only when no layer exists keeps a repeated "on" from stacking a second tint.
        // Turning it off when no layer exists only updates the stored state.
        if (on && nightShiftLayer == null) {
            // Built on the application context rather than on this panel view's context.
            nightShiftLayer = new View(getContext().getApplicationContext());
            nightShiftLayer.setBackgroundColor(Color.argb(70, 255, 140, 0));
            // Full width and twice the screen height, with FLAG_LAYOUT_NO_LIMITS letting the tint
            // extend past the screen bounds. NOT_TOUCHABLE and NOT_FOCUSABLE let every touch and
            // key go to the windows beneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, Ultility.getScreenHeight(getContext()) * 2,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            windowManager.addView(nightShiftLayer, params);
        } else if (!on && nightShiftLayer != null) {
            windowManager.removeView(nightShiftLayer);
            nightShiftLayer = null;
        }
        // The state is saved whichever branch ran, so it matches the layer when the panel is
        // rebuilt.
        SessionData.getInstance().isNightShiftOn = on;
        tv_night_shift.setBackgroundColor(on ? COLOR_ON : COLOR_OFF);
    }
}

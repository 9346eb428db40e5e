/*
 * Shows one switch bound to the shared ContextSessionData.usedHeadUp flag: its start position is
 * read from the session, and each flip writes the flag back and saves the preferences at once.
 * Turning it on while NotificationService reports that it is not running also cycles that
 * service's component off and on, then opens the system notification-listener access screen so the
 * user can grant it.
 */
package com.solravex.notibadge.foriphone.activity.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.solravex.notibadge.foriphone.R;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;
import com.solravex.notibadge.foriphone.service.NotificationService;

/**
 * Other settings of the toggle mode: the head-up notification switch.
 */
public class OtherFragment extends Fragment {

    public static OtherFragment newInstance() {
        return new OtherFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_other, container, false);
        SwitchCompat sw_head_up = (SwitchCompat) rootView.findViewById(R.id.sw_head_up);
        // The listener is attached only after setChecked, so showing the saved position does not
        // count as a user change and neither saves nor opens settings.
        sw_head_up.setChecked(ContextSessionData.getInstance(getContext()).usedHeadUp);
        sw_head_up.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ContextSessionData.getInstance(getContext()).usedHeadUp = b;
                ContextSessionData.getInstance(getContext()).overwriteDataToPreferences();
                // Head-up popups need the notification listener, as MainActivity asks for it.
                if (b && !NotificationService.isNotificationServiceRunning) {
                    PackageManager pm = getContext().getPackageManager();
                    // Disabling and then re-enabling the listener component, with DONT_KILL_APP so
                    // the running app survives, makes the system see it as newly enabled so it can
                    // be bound again.
                    pm.setComponentEnabledSetting(new ComponentName(getContext(), NotificationService.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    pm.setComponentEnabledSetting(new ComponentName(getContext(), NotificationService.class),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                }
            }
        });
        return rootView;
    }
}

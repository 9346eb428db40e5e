/*
 * Inflates the mode-choice page and sends both of its buttons to one onClick. That handler records
 * in ContextSessionData that the first choice has been made and saves it. It then opens
 * MainActivity for the panel button, or ToggleSettingActivity for anything else.
 */
package com.solravex.notibadge.foriphone.activity.splashfragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solravex.notibadge.foriphone.R;
import com.solravex.notibadge.foriphone.activity.MainActivity;
import com.solravex.notibadge.foriphone.activity.ToggleSettingActivity;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;

/**
 * Choice of mode: the panel with its own status bar, or toggles in the notification shade.
 */
public class IntroFragment2 extends Fragment implements View.OnClickListener {

    public static IntroFragment2 newInstance() {
        return new IntroFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro2, container, false);
        rootView.findViewById(R.id.btn_panel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_toggle).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // The flag is set and saved before the activity starts, whichever button was pressed, so
        // both modes mark the first-time choice as done.
        ContextSessionData.getInstance(getContext()).chooseOptionFirstTime = true;
        ContextSessionData.getInstance(getContext()).overwriteDataToPreferences();
        // Any id other than btn_panel, which here can only be btn_toggle, leads to
        // ToggleSettingActivity.
        startActivity(new Intent(getContext(), view.getId() == R.id.btn_panel ? MainActivity.class : ToggleSettingActivity.class));
    }
}

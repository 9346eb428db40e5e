/*
 * Inflates the welcome page and wires its one button to move the hosting SplashActivity's
 * view_pager to page index 1. The cast means this fragment works only when SplashActivity hosts
 * it.
 */
package com.solravex.notibadge.foriphone.activity.splashfragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solravex.notibadge.foriphone.R;
import com.solravex.notibadge.foriphone.activity.SplashActivity;

/**
 * Welcome page. Its button moves the splash pager on to the choice of mode.
 */
public class IntroFragment1 extends Fragment {

    public static IntroFragment1 newInstance() {
        return new IntroFragment1();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro1, container, false);
        rootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SplashActivity) getActivity()).view_pager.setCurrentItem(1);
            }
        });
        return rootView;
    }
}

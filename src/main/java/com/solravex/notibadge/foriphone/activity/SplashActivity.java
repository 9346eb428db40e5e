/*
 * Entry screen that shows two intro pages in a swipeable pager with a dot indicator. It starts on
 * the second page once chooseOptionFirstTime is set in ContextSessionData. A back press first
 * offers the rating dialog and only closes the screen when showRate returns false.
 */
package com.solravex.notibadge.foriphone.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.driver.Phoenix;
import com.google.firebase.driver.RateDialog;
import com.solravex.notibadge.foriphone.R;
import com.solravex.notibadge.foriphone.activity.splashfragment.IntroFragment1;
import com.solravex.notibadge.foriphone.activity.splashfragment.IntroFragment2;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;

import me.relex.circleindicator.CircleIndicator;

/**
 * Shows the intro pages in a view pager.
 */

public class SplashActivity extends AppCompatActivity {
    public ViewPager view_pager;
    private CircleIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Phoenix.Init(this);
        setContentView(R.layout.activity_splash);
        view_pager = (ViewPager)findViewById(R.id.view_pager);
        // The indicator builds its dots from the pager's adapter, so the adapter is attached
        // before setViewPager.
        view_pager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

        indicator = (CircleIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(view_pager);

        // Index 1 is IntroFragment2, so a true flag skips past the first intro page.
        view_pager.setCurrentItem(ContextSessionData.getInstance(getBaseContext()).chooseOptionFirstTime ? 1 : 0);
    }

    /**
     * getItem builds a new fragment each time it is called. The state adapter may destroy pages
     * and ask for them again.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed count of two pages. getItem maps 0 to IntroFragment1 and any other position to
            // IntroFragment2.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return IntroFragment1.newInstance();
                default:
                    return IntroFragment2.newInstance();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if(!RateDialog.build(this).showRate()){
            super.onBackPressed();
        }

    }
}

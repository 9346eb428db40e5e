/*
 * Hosts a three-tab settings screen whose pager pages are the toggle, application and other
 * fragments, and on creation sets up the toggle service environment. onCreate builds the pager and
 * tabs, lays the tutorial over them when the session data asks for it, restarts ToggleService,
 * forwards a device-admin request carried by the launching intent, and stops MainService if it is
 * running. The back key is first offered to the rate dialog and only reaches the default handling
 * when that dialog does not take it. A static helper checks whether ToggleService of this package
 * is running.
 */
package com.solravex.notibadge.foriphone.activity;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.driver.RateDialog;
import com.solravex.notibadge.foriphone.R;
import com.solravex.notibadge.foriphone.activity.fragment.AppFragment;
import com.solravex.notibadge.foriphone.activity.fragment.OtherFragment;
import com.solravex.notibadge.foriphone.activity.fragment.ToggleFragment;
import com.solravex.notibadge.foriphone.activity.fragment.TutorialFragment;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;
import com.solravex.notibadge.foriphone.service.MainService;
import com.solravex.notibadge.foriphone.service.ToggleService;
import com.solravex.notibadge.foriphone.ultil.Ultility;

public class ToggleSettingActivity extends AppCompatActivity {
    private TabLayout tab_layout;
    private ViewPager view_pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_toggle_setting);
        this.tab_layout = (TabLayout) findViewById(R.id.tab_layout);
        this.view_pager = (ViewPager) findViewById(R.id.view_pager);
        // The tabs take their text from PagerAdapter.getPageTitle, one tab per page.
        this.view_pager.setAdapter(new PagerAdapter(this.getSupportFragmentManager()));
        this.tab_layout.setupWithViewPager(this.view_pager);

        if(ContextSessionData.getInstance(this.getBaseContext()).showToggleTutorial) {
            // The tutorial replaces whatever is in fl_hover and is not put on the back stack, so
            // the back key does not remove it.
            this.getSupportFragmentManager().beginTransaction().replace(R.id.fl_hover, TutorialFragment.newInstance()).commit();
        }

        // Stopping before starting restarts ToggleService rather than only sending another start
        // command to an instance that is already running.
        this.stopService(new Intent(this.getBaseContext(), ToggleService.class));
        this.startService(new Intent(this.getBaseContext(), ToggleService.class));
        // Sent by a tap on "Lock now" without admin: asks for it from this task.
        if (getIntent().hasExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN)) {
            // All extras of the launching intent are copied, so EXTRA_DEVICE_ADMIN and any
            // explanation extra reach the system admin request unchanged.
            startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).putExtras(getIntent()));
        }

        if(Ultility.isMyServiceRunning(this.getBaseContext())) {
            Ultility.log("Stop mainService ...");
            this.stopService(new Intent(this.getBaseContext(), MainService.class));
        }
    }

    @Override
    public void onBackPressed() {
        boolean shouldPopBackStack = true;
        // showRate() returning true means the dialog took this back press, so the activity stays
        // open.
        if(RateDialog.build(ToggleSettingActivity.this).showRate()) {
            shouldPopBackStack = false;
        }
        if(shouldPopBackStack) {
            super.onBackPressed();
        }
    }

    /**
     * Scans every running service, with no cap on the count, and matches ToggleService by class
     * name and then by package. A service with that class name from another package is skipped,
     * and the package comparison ignores case.
     */
    public static boolean isToggleServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ToggleService.class.getName().equals(service.service.getClassName())) {
                if(!service.service.getPackageName().equalsIgnoreCase(context.getPackageName()))
                    continue;
                Ultility.log("service of this app already started");
                return true;
            }
        }
        return false;
    }

    /*******************************************************************************************
     *   Fragment pager adapter
     *******************************************************************************************/

    public class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 gives the toggle page and 1 the application page. Every other position gives
         * the other page, which with a count of 3 is only position 2.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f;
            switch (position) {
                case 0:
                    f = ToggleFragment.newInstance();
                    break;
                case 1:
                    f = AppFragment.newInstance();
                    break;
                default:
                    f = OtherFragment.newInstance();
            }
            return f;
        }

        @Override
        public int getCount() {
            // Must match the positions that getItem and getPageTitle handle.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The initial value is overwritten by every branch of the switch below.
            String title = "Toggle";
            switch (position) {
                case 0:
                    title = "Toggle";
                    break;
                case 1:
                    title = "Application";
                    break;
                default:
                    title = "Other";
            }
            return title;
        }
    }
}

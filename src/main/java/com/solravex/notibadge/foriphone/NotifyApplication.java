package com.solravex.notibadge.foriphone;

import android.app.Application;

import com.solravex.notibadge.foriphone.instance.ContextSessionData;

public class NotifyApplication extends Application {

    /**
     * Runs before any activity, service or receiver of the app is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //Initialize once for context of some methods
        ContextSessionData.getInstance(this);
    }
}

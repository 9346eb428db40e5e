/*
 * On any broadcast it receives, restarts the app's service through Ultility.startService when
 * ContextSessionData's isEnable flag is set; otherwise it only logs the flag.
 */
package com.solravex.notibadge.foriphone.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solravex.notibadge.foriphone.instance.ContextSessionData;
import com.solravex.notibadge.foriphone.ultil.Ultility;

public class BootReceiver extends BroadcastReceiver{


    @Override
    public void onReceive(Context context, Intent intent) {
        Ultility.log("boot ..."+ContextSessionData.getInstance(context).isEnable);
        if(ContextSessionData.getInstance(context).isEnable){
            Ultility.log("restart service on boot ...");
            Ultility.startService(context);
        }
    }
}

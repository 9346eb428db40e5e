/*
 * Flips Bluetooth tethering once the profile proxy connects. It reads the current tethering flag
 * through reflection, sets the opposite value, stores it in the shared static state and posts it
 * on the default EventBus as a ToggleService.BluetoothTetheringMessageEvent.
 */
package com.solravex.notibadge.foriphone.service;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.InvocationTargetException;

import org.greenrobot.eventbus.EventBus;

public class BTPanServiceListener implements BluetoothProfile.ServiceListener {
    /**
     * Last tethering value this listener requested, shared by all instances; false until a toggle
     * succeeds.
     */
    public static boolean state = false;
    private final Context context;

    public BTPanServiceListener(Context context) {
        this.context = context;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {

        try {

            // Both methods are looked up by name on the proxy's runtime class, so a missing one
            // throws NoSuchMethodException and no event is posted.
            boolean nowVal = (Boolean) proxy.getClass().getMethod("isTetheringOn").invoke(proxy);
            if(nowVal){
                proxy.getClass().getMethod("setBluetoothTethering", boolean.class).invoke(proxy, false);
                state = false;
            }else{
                proxy.getClass().getMethod("setBluetoothTethering", boolean.class).invoke(proxy, true);
                state = true;
            }

            EventBus.getDefault().post(new ToggleService.BluetoothTetheringMessageEvent(state));


        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {

    }
}

package com.solravex.notibadge.foriphone;

import com.google.firebase.driver.RateDialog;
import com.solravex.notibadge.foriphone.fake_fragment.SmartControlCenter;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;
import com.solravex.notibadge.foriphone.instance.SessionData;
import com.solravex.notibadge.foriphone.service.MainService;
import com.solravex.notibadge.foriphone.service.NotificationService;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one class loader for all tests, so the app's process-wide statics are set
 * back to a fresh process's values before each test.
 */
public final class AppState {
    private AppState() {
    }

    public static void freshProcess() throws Exception {
        set(ContextSessionData.class, "instance", null);
        set(SessionData.class, "instance", null);
        set(RateDialog.class, "shown", false);
        set(EventBus.class, "defaultInstance", null);
        set(SmartControlCenter.class, "nightShiftLayer", null);
        MainService.isMainServiceRunning = false;
        NotificationService.isNotificationServiceRunning = false;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

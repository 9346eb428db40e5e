package com.solravex.notibadge.foriphone;

import com.google.firebase.driver.RateDialog;
import com.solravex.notibadge.foriphone.fake_fragment.SmartControlCenter;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;
import com.solravex.notibadge.foriphone.instance.SessionData;
import com.solravex.notibadge.foriphone.service.MainService;
import com.solravex.notibadge.foriphone.service.NotificationService;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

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
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Robolectric's WallpaperManager has no wallpaper to draw; this one gives a plain blue one,
     * as a device's default wallpaper.
     */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            Bitmap bitmap = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            return new BitmapDrawable(bitmap);
        }
    }
}

/*
 * Static helpers shared across the app: debug logging under one tag, starting MainService and
 * checking its running flag, turning a drawable into a bitmap, screen size and dp conversion,
 * showing and hiding the soft keyboard, and relative post times.
 */
package com.solravex.notibadge.foriphone.ultil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solravex.notibadge.foriphone.service.MainService;

public class Ultility {
    /**
     * Every log line from log() uses this tag at debug level.
     */
    private static final String TAG = "NotiBadge";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void startService(Context context) {
        // Each call sends a start request; if MainService is already running, the system delivers
        // another onStartCommand rather than creating it again.
        context.startService(new Intent(context, MainService.class));
    }

    /**
     * MainService runs in this process, so its own flag tells whether it is running.
     */
    public static boolean isMyServiceRunning(Context context) {
        return MainService.isMainServiceRunning;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // Returns the drawable's own bitmap, not a copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Intrinsic sizes are -1 for drawables without one, and createBitmap rejects sizes below
        // 1, so each side is at least 1; for example a -1 by -1 drawable becomes a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas, or draw uses whatever bounds the drawable already had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static void showKeyboard(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel; for example 16 dp at density 2.75 is 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A notification's post time as "5 minutes ago", "2 hours ago" and so on.
     */
    public static String getTimeAgo(long time) {
        // Measures against the current time with minutes as the finest unit.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}

// Stand-in for the head-up notification library, which no registry serves: a small popup window
// at the top of the screen with the notification's icon, title and text. A tap sends its content
// intent; it goes on removal of the notification or after a few seconds.
package com.viethung.head_up;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class DecisionMaker {
    private static final long SHOW_MILLIS = 5000;
    private static final Map<String, View> popups = new HashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public void handleActionAdd(Notification notification, String packageName, String tag, int id, String key,
                                final Context context, String source) {
        final String popupKey = packageName + "|" + tag + "|" + id;
        handleActionRemove(packageName, tag, id, context);

        LinearLayout popup = new LinearLayout(context);
        popup.setBackgroundColor(Color.argb(235, 250, 250, 250));
        popup.setPadding(24, 24, 24, 24);
        popup.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notification.getSmallIcon() != null) {
            icon.setImageDrawable(notification.getSmallIcon().loadDrawable(context));
        }
        popup.addView(icon, new LinearLayout.LayoutParams(96, 96));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(24, 0, 0, 0);
        TextView title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setText(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        TextView text = new TextView(context);
        text.setTextColor(Color.DKGRAY);
        text.setText(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        texts.addView(title);
        texts.addView(text);
        popup.addView(texts);

        final PendingIntent contentIntent = notification.contentIntent;
        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(popupKey, context);
                try {
                    if (contentIntent != null) {
                        contentIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(popup, params);
        popups.put(popupKey, popup);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                remove(popupKey, context);
            }
        }, SHOW_MILLIS);
    }

    public void handleActionRemove(String packageName, String tag, int id, Context context) {
        remove(packageName + "|" + tag + "|" + id, context);
    }

    private static void remove(String popupKey, Context context) {
        View popup = popups.remove(popupKey);
        if (popup != null) {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(popup);
        }
    }
}

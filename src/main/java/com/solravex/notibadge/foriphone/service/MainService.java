/*
 * In panel mode, runs as a sticky service that draws StatusBar in a non-focusable overlay at the
 * top of the screen. When the user drags down on that bar, it adds a full-screen window holding a
 * PanelView. Notification lists from NotificationService arrive by local broadcast, are cached in
 * notifyModels, and are pushed to the panel only once panelReady is set after the panel's first
 * layout. The panel's requests arrive through the NotificationListenerCallback methods or through
 * local broadcasts, and go back to NotificationService as local broadcasts. openPanel and
 * closePanel treat a null panelView as the one sign of a closed panel, so repeated calls do
 * nothing.
 */
package com.solravex.notibadge.foriphone.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.solravex.notibadge.foriphone.Config;
import com.solravex.notibadge.foriphone.activity.MainActivity;
import com.solravex.notibadge.foriphone.custom.PanelView;
import com.solravex.notibadge.foriphone.custom.StatusBar;
import com.solravex.notibadge.foriphone.model.NotifyModel;
import com.solravex.notibadge.foriphone.ultil.Ultility;

import java.util.ArrayList;

/**
 * Panel mode: draws the app's status bar over other apps and opens the PanelView when the user
 * pulls it down. It relays NotificationService's list to the panel and the panel's requests back.
 */
public class MainService extends Service implements PanelView.NotificationListenerCallback {
    /**
     * Set in onCreate and cleared in onDestroy, so it tells other code whether the status bar
     * overlay exists.
     */
    public static boolean isMainServiceRunning = false;

    private WindowManager windowManager;
    private StatusBar statusBar;
    private PanelView panelView;
    private FrameLayout panelWindow;
    private WindowManager.LayoutParams panelParams;
    /**
     * True only between the panel's first layout and its closing; every push of data to the panel
     * checks it.
     */
    private boolean panelReady = false;
    private ArrayList<NotifyModel> notifyModels = new ArrayList<>();

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<NotifyModel> models = intent.getParcelableArrayListExtra(NotificationService.NOTIFICATION_MODEL_KEY);
            if (models != null) {
                // A broadcast without a list keeps the cached list but still pushes it to the
                // panel.
                notifyModels = models;
            }
            updatePanelNotifications();
        }
    };

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_TIME_TICK arrives once a minute; the panel's clock is refreshed only while
            // the panel is ready.
            if (panelReady) {
                panelView.onuUpdateDateTimeCallback.updateDateTime();
            }
        }
    };

    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra(PanelView.BROADCAST_ACTION);
            // Intents for both filter actions land here, and the branches choose by the extras,
            // not by the intent action.
            if (PanelView.BROAD_CAST_ACTION_REQUEST_UPDATE_WINDOW_PARAM.equals(action) && panelView != null) {
                // The panel takes the keyboard only in search mode.
                if (panelView.isInSearchMode) {
                    // Clearing ALT_FOCUSABLE_IM on this focusable window lets it use the soft
                    // keyboard; setting the flag keeps the keyboard away.
                    panelParams.flags &= ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
                } else {
                    panelParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
                }
                windowManager.updateViewLayout(panelWindow, panelParams);
            } else if (PanelView.BROADCAST_CLOSE_PANEL_AND_OPEN_APP.equals(action)) {
                // The panel closes before the launch, and it stays closed even if the package has
                // no launch intent.
                closePanel();
                Intent launch = getPackageManager().getLaunchIntentForPackage(intent.getStringExtra(PanelView.BROADCAST_DATA));
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launch);
                }
            } else if ("MainService.BROAD_CAST_ACTION_CLOSE_PANEL_AND_OPEN_SETTING".equals(intent.getStringExtra("MainService.BROAD_CAST_ACTION"))) {
                closePanel();
                Intent setting = new Intent(MainService.this, MainActivity.class);
                setting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                setting.putExtra("MainService.BROAD_CAST_TYPE", intent.getStringExtra("MainService.BROAD_CAST_TYPE"));
                startActivity(setting);
            } else if ("MainService.BROAD_CAST_ACTION_CLOSE_PANEL".equals(intent.getStringExtra("MainService.BROAD_CAST_ACTION"))) {
                closePanel();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isMainServiceRunning = true;
        // Config must be built first, because its constructor fills STATUS_BAR_DEFAULT_HEIGHT,
        // which the touch threshold and the overlay height below both read.
        new Config(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        statusBar = new StatusBar(this);
        statusBar.setOnTouchListener(new View.OnTouchListener() {
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downY = event.getRawY();
                } else if (event.getRawY() - downY > Config.STATUS_BAR_DEFAULT_HEIGHT) {
                    openPanel();
                }
                return true;
            }
        });
        // NOT_FOCUSABLE lets key events and the keyboard keep going to the app underneath.
        WindowManager.LayoutParams params = overlayParams(WindowManager.LayoutParams.MATCH_PARENT, Config.STATUS_BAR_DEFAULT_HEIGHT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        windowManager.addView(statusBar, params);

        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(NotificationService.BROADCAST_FROM_NOTIFICATION_SERVICE));
        registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        IntentFilter localFilter = new IntentFilter(PanelView.BROADCAST_FROM_PANEL_VIEW);
        localFilter.addAction("MainService.BROAD_CAST_TO_MAIN_SERVICE");
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, localFilter);

        // Asks for the current list at start, so the cache is already filled when the first panel
        // opens.
        sendToNotificationService(new Intent().putExtra(NotificationService.NOTIFICATION_ACTION, NotificationService.ACTION_NOTIFICATION_FETCH));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed; onCreate then
        // rebuilds the overlay.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The panel window is removed before the status bar, so neither overlay is left on screen
        // once the service stops.
        closePanel();
        windowManager.removeView(statusBar);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        unregisterReceiver(timeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        isMainServiceRunning = false;
    }

    private WindowManager.LayoutParams overlayParams(int width, int height, int flags) {
        // Drawing over other apps needs TYPE_APPLICATION_OVERLAY from Android O on; earlier
        // versions use TYPE_PHONE.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                flags | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        return params;
    }

    public void openPanel() {
        if (panelView != null) {
            return;
        }
        panelView = new PanelView(this);
        panelView.notificationListenerCallback = this;
        // The back key and a pull up from the bottom edge close the panel.
        panelWindow = new FrameLayout(this) {
            private float downY = -1;

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // Both key down and key up are consumed, but only the up acts, so one press
                    // gives one action: leave search mode, or close the panel.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (panelView.isInSearchMode) {
                            panelView.changeToSwipeMode();
                        } else {
                            closePanel();
                        }
                    }
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A gesture counts only if it starts within the bottom 48dp. On a 1920px
                    // window at density 3 that means y > 1776; anywhere else, -1 marks that no
                    // gesture is in progress.
                    downY = event.getY() > getHeight() - Ultility.dpToPx(getContext(), 48) ? event.getY() : -1;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && downY >= 0
                        && downY - event.getY() > Ultility.dpToPx(getContext(), 48)) {
                    // Moving up more than 48dp closes the panel and claims the touch stream. downY
                    // is reset so the rest of the gesture is ignored.
                    downY = -1;
                    closePanel();
                    return true;
                }
                return super.onInterceptTouchEvent(event);
            }
        };
        panelWindow.addView(panelView);
        // Without NOT_FOCUSABLE the panel window takes focus, so it receives the back key handled
        // above.
        panelParams = overlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The pages exist after the first layout; the list and the time go to them then.
        panelView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The panel may have been closed before its first layout, in which case there is
                // nothing to update.
                if (panelView == null) {
                    return;
                }
                panelView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                panelReady = true;
                updatePanelNotifications();
            }
        });
        windowManager.addView(panelWindow, panelParams);
    }

    public void closePanel() {
        if (panelView == null) {
            return;
        }
        // The keyboard is hidden while the panel view is still attached, before its window is
        // removed.
        Ultility.hideKeyboard(this, panelView);
        windowManager.removeView(panelWindow);
        panelView = null;
        panelWindow = null;
        panelReady = false;
    }

    private void updatePanelNotifications() {
        if (panelReady) {
            panelView.onUpdateNotifyDataCallback.onUpdateNotifyData(notifyModels);
        }
    }

    private void sendToNotificationService(Intent intent) {
        // Every request to NotificationService uses this one action; the kind of request travels
        // in the NOTIFICATION_ACTION extra.
        intent.setAction(NotificationService.BROADCAST_FROM_MAIN_SERVICE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onRequestClearAllNotification() {
        sendToNotificationService(new Intent().putExtra(NotificationService.NOTIFICATION_ACTION, NotificationService.ACTION_NOTIFICATION_CLEAR_ALL_NOTI));
    }

    @Override
    public void onRequestClearSingleNotify(NotifyModel model) {
        // A row with neither a key nor a package gives NotificationService nothing to remove, so
        // no request is sent.
        if (model.getKeyNoty() == null && model.getPkg() == null) {
            // One of the panel's own rows: refresh so that it goes once it has been used.
            updatePanelNotifications();
            return;
        }
        Intent intent = new Intent().putExtra(NotificationService.NOTIFICATION_ACTION, NotificationService.ACTION_NOTIFICATION_CLEAR_A_NOTI);
        // Before Lollipop a notification is identified by its package and numeric id; from
        // Lollipop on by its key, sent under the same NOTIFY_ID_TO_REMOVE extra.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            intent.putExtra(NotificationService.PACKAGE_ID_TO_REMOVE, model.getPkg());
            intent.putExtra(NotificationService.NOTIFY_ID_TO_REMOVE, model.getIdNoty());
        } else {
            intent.putExtra(NotificationService.NOTIFY_ID_TO_REMOVE, model.getKeyNoty());
        }
        sendToNotificationService(intent);
    }

    @Override
    public void onRequestPanelCloseAndOpenNotify(NotifyModel model) {
        // The panel closes first so the opened target is not covered by the overlay. If the
        // pending intent was canceled, the panel stays closed and nothing opens.
        closePanel();
        try {
            model.getPendingIntent().send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}

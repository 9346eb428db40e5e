/*
 * Mirrors the device's active notifications in an in-memory list of NotifyModel objects and sends
 * the whole list to the app over LocalBroadcastManager whenever it changes. onListenerConnected
 * and FETCH requests rebuild the list from getActiveNotifications, while onNotificationPosted and
 * onNotificationRemoved update it in place, matching by key, or by package plus id before
 * Lollipop. Each outgoing broadcast puts an action string under NOTIFICATION_ACTION and the list
 * under NOTIFICATION_MODEL_KEY. The inner receiver takes clear-all, clear-one and fetch requests
 * sent as BROADCAST_FROM_MAIN_SERVICE. When the usedHeadUp session flag is set, posts and removals
 * are also passed to a DecisionMaker.
 */
package com.solravex.notibadge.foriphone.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.solravex.notibadge.foriphone.instance.ContextSessionData;
import com.solravex.notibadge.foriphone.model.NotifyModel;
import com.solravex.notibadge.foriphone.ultil.Ultility;
import com.viethung.head_up.DecisionMaker;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/*
 * This service will run continuously in background, process notification and
 * telling the receiver to update its UI
 */

@TargetApi(Build.VERSION_CODES.KITKAT)
public class NotificationService extends NotificationListenerService {
    /**
     * Final static var
     */

    // this is for receiver
    public final static String BROADCAST_FROM_MAIN_SERVICE = "notification.service.BROADCAST_FROM_MAIN_SERVICE";
    /**
     * Action of every intent this service sends out; the NOTIFICATION_ACTION extra tells which
     * event it is.
     */
    public final static String BROADCAST_FROM_NOTIFICATION_SERVICE = "notification.service.BROADCAST_FROM_THIS";
    /**
     * Values of the NOTIFICATION_ACTION extra: CLEAR_ALL_NOTI, CLEAR_A_NOTI and FETCH arrive as
     * requests to NLServiceReceiver, while FETCH, POST and REMOVED tag outgoing list updates.
     */
    public final static String ACTION_NOTIFICATION_CLEAR_ALL_NOTI = "notification.service.ACTION_NOTIFICATION_CLEAR_ALL_NOTI";
    public final static String ACTION_NOTIFICATION_CLEAR_A_NOTI = "notification.service.ACTION_NOTIFICATION_CLEAR_A_NOTI";
    public final static String ACTION_NOTIFICATION_FETCH = "notification.service.ACTION_ACTION_NOTIFICATION_FETCH";
    public final static String ACTION_NOTIFICATION_POST = "notification.service.ACTION_NOTIFICATION_POST";
    public final static String ACTION_NOTIFICATION_REMOVED = "notification.service.ACTION_NOTIFICATION_REMOVED";

    // this is for service
    public final static String PACKAGE_ID_TO_REMOVE = "notification.service.PACKAGE_ID_TO_REMOVE";
    /**
     * Extras of a clear-one request: before Lollipop PACKAGE_ID_TO_REMOVE holds the package and
     * NOTIFY_ID_TO_REMOVE the int id; from Lollipop on NOTIFY_ID_TO_REMOVE holds the key string.
     */
    public final static String NOTIFY_ID_TO_REMOVE = "notification.service.NOTIFY_ID_TO_REMOVE";

    /**
     * Bundle key of the parcelable NotifyModel list carried by every outgoing broadcast.
     */
    public static String NOTIFICATION_MODEL_KEY = "NOTIFIACTION_MODEL_KEY";
    /**
     * Extra holding one of the ACTION_* strings, on incoming requests and outgoing updates alike.
     */
    public static String NOTIFICATION_ACTION = "NOTIFICATION_ACTION";

    /**
     * True between onCreate and onDestroy; static, so it can be read without a reference to the
     * service.
     */
    public static boolean isNotificationServiceRunning = false;

    /** Variable for class **/
    private NLServiceReceiver nlservicereciver;
    /**
     * New notifications go to the front and an updated one keeps its slot; this same list object
     * is put into every outgoing bundle.
     */
    private ArrayList<NotifyModel> notifyModels;

    @Override
    public void onCreate() {
        super.onCreate();
        Ultility.log("NotificationService start running ...");
        isNotificationServiceRunning = true;

        notifyModels = new ArrayList<>();
        nlservicereciver = new NLServiceReceiver();
        IntentFilter filter = new IntentFilter();
        // Only BROADCAST_FROM_MAIN_SERVICE is matched, which differs from the service's own
        // outgoing action, so the service does not receive its own updates.
        filter.addAction(BROADCAST_FROM_MAIN_SERVICE);
        // Local to this process, so no other app can reach the receiver or read the list.
        LocalBroadcastManager.getInstance(this).registerReceiver(nlservicereciver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent and
        // flags are not read.
        return START_STICKY;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Ultility.log("NotificationService connected ...");
        // update all current notification

        fetchNotification();
        // fetch and broadcast new batch of notification to ui, change UI
        Intent i1 = new Intent(BROADCAST_FROM_NOTIFICATION_SERVICE);
        i1.setPackage(getPackageName());
        i1.putExtra(NOTIFICATION_ACTION, ACTION_NOTIFICATION_FETCH);
        Bundle bundle = new Bundle();
        // The full list is sent rather than the change alone, so a receiver always gets the
        // complete current state.
        bundle.putParcelableArrayList(NOTIFICATION_MODEL_KEY, notifyModels);
        i1.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the local manager drops its reference to this
        // receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nlservicereciver);
        isNotificationServiceRunning = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        Ultility.log("notification post");
        //add to notification ArrayList
        NotifyModel notifyModel = parseNotification(sbn);

        // check if this is duplicated notification
        int index = isDuplicated(sbn);
        // A notification already in the list is replaced at its old position and a new one goes to
        // the front. Example: with [A, B], reposting B gives [A, B'], while a new C gives [C, A,
        // B].
        if (index < 0) {
            notifyModels.add(0, notifyModel);
        } else {
            notifyModels.remove(index);
            notifyModels.add(index, notifyModel);
        }

        // tell the fragment refresh
        Intent i = new Intent(BROADCAST_FROM_NOTIFICATION_SERVICE);
        i.setPackage(getPackageName());
        i.putExtra(NOTIFICATION_ACTION, ACTION_NOTIFICATION_POST);

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(NOTIFICATION_MODEL_KEY, notifyModels);
        i.putExtras(bundle);

        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        // if toggle on,show/remove headup notification
        if (ContextSessionData.getInstance(getBaseContext()).usedHeadUp) {
            // In the condition below && binds before ||: a notification goes to the DecisionMaker
            // when it is not ongoing and is clearable, or in any case when the show_non_cancelable
            // preference is on. Only NullPointerException is caught here.
            try {

                // if notification can be remove,add it to head up notification
                //bypass show none cancelable notification setting
                if (!sbn.isOngoing() && sbn.isClearable()
                        || PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("show_non_cancelable", false)) {
                    String key = null;
                    // getKey exists only from KITKAT_WATCH (API 20); on older releases a null key
                    // is passed on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        key = sbn.getKey();
                    }

                    DecisionMaker decisionMaker = new DecisionMaker();
                    decisionMaker.handleActionAdd(sbn.getNotification(), sbn.getPackageName(), sbn.getTag(),
                            sbn.getId(), key, getApplicationContext(), "listener");
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Ultility.log("notification remove ");

        //remove from notifyModels
        int index = isDuplicated(sbn);
        // An unknown notification leaves the list unchanged, but the REMOVED broadcast still goes
        // out with the current list.
        if (index >= 0) {
            notifyModels.remove(index);
        }
        Intent i = new Intent(BROADCAST_FROM_NOTIFICATION_SERVICE);
        i.setPackage(getPackageName());
        i.putExtra(NOTIFICATION_ACTION, ACTION_NOTIFICATION_REMOVED);

        // send data to receiver
        Bundle b = new Bundle();
        b.putParcelableArrayList(NOTIFICATION_MODEL_KEY, notifyModels);
        i.putExtras(b);

        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        // remove head up notification if exist
        if (ContextSessionData.getInstance(getBaseContext()).usedHeadUp) {
            // Removal is requested whenever the flag is on, including for notifications the post
            // filter above kept out.
            DecisionMaker decisionMaker = new DecisionMaker();
            decisionMaker.handleActionRemove(sbn.getPackageName(), sbn.getTag(), sbn.getId(), getApplicationContext());
        }


    }

    /**
     * @param sbn : this notification
     * @return : if this is duplicated,return its position in arraylist ,else return -1
     */
    private int isDuplicated(StatusBarNotification sbn) {
        // Linear scan in which the first match wins; a null list is created here, so callers get
        // -1 for an empty or missing list.
        if (notifyModels != null) {
            for (int i = 0; i < notifyModels.size(); i++) {
                // Before Lollipop parseNotification stores only the id, so matching needs package
                // plus id; from Lollipop on only the key is stored and compared.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (notifyModels.get(i).getIdNoty() == sbn.getId() && sbn.getPackageName().equals(notifyModels.get(i).getPkg()))
                        return i;
                } else {
                    if (notifyModels.get(i).getKeyNoty().equals(sbn.getKey()))
                        return i;
                }
            }
            return -1;
        } else {
            notifyModels = new ArrayList<>();
            return -1;
        }

    }

    /**
     * Copies sbn into a new NotifyModel. Any exception while reading extras or loading the icon is
     * printed and the partly filled model is still returned, so message, title, view or image may
     * stay unset.
     */
    private NotifyModel parseNotification(StatusBarNotification sbn) {

        NotifyModel model = new NotifyModel();

        // get pending intent
        model.setPendingIntent(sbn.getNotification().contentIntent);

        // time
        model.setTime(sbn.getPostTime());

        model.setTagNoty(sbn.getTag());
        //appPackage name

        model.setPkg(sbn.getPackageName());

        // id
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Only one identity field is set, the same one isDuplicated compares on this SDK
            // level.
            model.setIdNoty(sbn.getId());
        } else {
            model.setKeyNoty(sbn.getKey());
        }

        // if notification can be clearable
        model.setClearable(sbn.isClearable());

        try {

            if (sbn.getNotification() != null) {

                if (sbn.getNotification().extras != null) {

                    // getString yields null when the key is absent or holds a value that is not a
                    // String.
                    model.setMessage(sbn
                            .getNotification().extras.getString("android.text"));

                    if (sbn.getNotification().contentView != null) {
                        model.setRemoteView(sbn
                                .getNotification().contentView);

                    }

                    model.setTitle(sbn
                            .getNotification().extras.getString("android.title"));

                    // all get app icon
                    int iconId = sbn.getNotification().extras.getInt("android.icon");

                    String pack = sbn.getPackageName();
                    // The icon resource id belongs to the posting app, so it is resolved through a
                    // context created for that package; getInt gives 0 when the extra is absent.
                    Context remotePackageContext = getBaseContext().createPackageContext(pack, 0);

                    Drawable icon = ContextCompat.getDrawable(remotePackageContext, iconId);

                    Bitmap btm = Ultility.drawableToBitmap(icon);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Stored as PNG bytes rather than a Bitmap; the quality value 100 has no
                    // effect for PNG.
                    btm.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    model.setImageByteArray(byteArray);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Rebuilds the list from scratch. Each active notification is inserted at index 0, so the list
     * ends up in reverse of the returned order: [A, B, C] becomes [C, B, A].
     */
    private void fetchNotification() {
        if (notifyModels == null) {
            notifyModels = new ArrayList<>();
        }
        notifyModels.clear();

        StatusBarNotification[] mStatusBarNotifications = getActiveNotifications();
        // A null array leaves the list empty.
        if (mStatusBarNotifications != null) {
            for (StatusBarNotification item : mStatusBarNotifications) {
                NotifyModel model = parseNotification(item);
                notifyModels.add(0, model);
            }
        }
    }

    /**
     * Dispatches on the NOTIFICATION_ACTION extra of requests; any other value is ignored.
     */
    class NLServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Ultility.log("nl receiver ...");
            if (intent.getStringExtra(NOTIFICATION_ACTION).equals(ACTION_NOTIFICATION_CLEAR_ALL_NOTI)) {
                // Only asks the system to cancel; the list shrinks later as onNotificationRemoved
                // fires for each cancelled notification.
                cancelAllNotifications();

            } else if (intent.getStringExtra(NOTIFICATION_ACTION).equals(ACTION_NOTIFICATION_FETCH)) {
                // Same rebuild and FETCH broadcast as in onListenerConnected, so a caller can ask
                // for a fresh full list at any time.
                fetchNotification();
                // fetch and broadcast new batch of notification to ui, change UI
                Intent i1 = new Intent(BROADCAST_FROM_NOTIFICATION_SERVICE);
                i1.setPackage(getPackageName());
                i1.putExtra(NOTIFICATION_ACTION, ACTION_NOTIFICATION_FETCH);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(NOTIFICATION_MODEL_KEY, notifyModels);
                i1.putExtras(bundle);
                LocalBroadcastManager.getInstance(NotificationService.this).sendBroadcast(i1);
            } else if (intent.getStringExtra(NOTIFICATION_ACTION).equals(ACTION_NOTIFICATION_CLEAR_A_NOTI)) {
                String key;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    key = intent.getStringExtra(PACKAGE_ID_TO_REMOVE);
                    // A missing id extra defaults to -1.
                    int id = intent.getIntExtra(NOTIFY_ID_TO_REMOVE, -1);
                    // The tag is passed as null, so only an untagged notification with this
                    // package and id is cancelled.
                    cancelNotification(key, null, id);
                } else {
                    key = intent.getStringExtra(NOTIFY_ID_TO_REMOVE);
                    // From Lollipop on the key alone identifies the notification.
                    cancelNotification(key);
                }
            }
        }
    }
}

/*
 * Builds a full-screen panel with a blurred copy of the wallpaper behind a status bar, a
 * three-page pager (general page, notification list, control center) and a search field that swaps
 * the pager for a grid of launchable apps. Notification lists arrive through
 * OnUpdateNotifyDataCallback, are copied into the shared models list and drawn by NotifyAdapter.
 * Taps on rows, buttons and search results leave either through NotificationListenerCallback or as
 * local broadcasts whose action is BROADCAST_FROM_PANEL_VIEW. Entering search mode reloads
 * launcher apps into rawSearchData on a background task, and each text change filters that list
 * into searchData for SearchAdapter. NotifyAdapter tracks one swiped-open row at a time and turns
 * pager paging off while a row is open.
 */
package com.solravex.notibadge.foriphone.custom;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.solravex.notibadge.foriphone.Config;
import com.solravex.notibadge.foriphone.R;
import com.solravex.notibadge.foriphone.activity.MainActivity;
import com.solravex.notibadge.foriphone.activity.ToggleSettingActivity;
import com.solravex.notibadge.foriphone.fake_fragment.GeneralTab;
import com.solravex.notibadge.foriphone.fake_fragment.SmartControlCenter;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;
import com.solravex.notibadge.foriphone.model.ItemApp;
import com.solravex.notibadge.foriphone.model.NotifyModel;
import com.solravex.notibadge.foriphone.service.NotificationService;
import com.solravex.notibadge.foriphone.ultil.Ultility;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

/**
 * Each constructor runs initView, so every instance has its layout inflated, its adapters attached
 * and its listeners set before it is used.
 */
public class PanelView extends FrameLayout {
    /**
     * Both callback fields are assigned the SlideAdapter in initView, so pushing a notification
     * list or a clock tick through them reaches that adapter and the page views it holds.
     */
    public OnUpdateNotifyDataCallback onUpdateNotifyDataCallback;
    public UpdateDateTimeCallback onuUpdateDateTimeCallback;
    /**
     * Paging on this pager is switched off by NotifyAdapter while a notification row is swiped
     * open, and switched back on when that row closes or is cleared.
     */
    public StoppableViewPager panel_pager;
    public StatusBar subStatusBar;
    private FrameLayout fl_parent_container;
    public ImageView imv_background;
    public LinearLayout ll_content_container;
    private LinearLayout ll_search_container;
    private View rootView;
    public EditText edt_search;
    public boolean isInSearchMode = false;
    public TextView tv_cancel_search;
    /**
     * Natural width of the cancel label, measured once on the first layout pass before the label
     * is collapsed to zero; search mode animates the label back out to this width.
     */
    public int cancelSearchTvMaxWidth;
    private LinearLayout ll_search_space_left;
    public RecyclerView search_rv;
    public SearchAdapter searchAdapter;
    /**
     * Only one width animation is kept; entering or leaving search mode cancels the previous one
     * before starting its own.
     */
    private ValueAnimator currentValueAnimator;
    /**
     * Pending launcher-app load, or null when none is running; onPostExecute nulls it, and
     * loadAllItemApp cancels it before starting a new load.
     */
    private AsyncTask<Void, Void, ArrayList<ItemApp>> currentAsyncTask;
    public TextView tv_no_app_found;


    /**
     * Each outgoing local broadcast uses BROADCAST_FROM_PANEL_VIEW as its intent action and puts
     * one of the action strings here under the BROADCAST_ACTION extra key. The open-app request
     * also carries the package name under the BROADCAST_DATA key.
     */
    public static String BROAD_CAST_ACTION_REQUEST_UPDATE_WINDOW_PARAM = "PanelView.BROAD_CAST_ACTION_REQUEST_UPDATE_WINDOW_PARAM";
    public static String BROADCAST_FROM_PANEL_VIEW = "BROADCAST_FROM_PANEL_VIEW";
    public static String BROADCAST_ACTION = "PanelView.BROADCAST_ACTION";
    public static String BROADCAST_CLOSE_PANEL_AND_OPEN_APP = "PanelView.BROADCAST_CLOSE_PANEL_AND_OPEN_APP";
    public static String BROADCAST_DATA = "PanelView.BROADCAST_DATA";


    /**
     * May stay null; every call site checks it, so with no listener set the clear-all, clear, view
     * and row taps have no effect beyond closing an open row.
     */
    public NotificationListenerCallback notificationListenerCallback;

    /**
     * Written only by SlideAdapter.onUpdateNotifyData and read by NotifyAdapter. It is refilled in
     * place, so the adapter always reads the same list object.
     */
    private ArrayList<NotifyModel> models = new ArrayList<>();
    /**
     * Subset of rawSearchData that matches the current search text. SearchAdapter reads it by
     * position, and it holds the same ItemApp objects as rawSearchData.
     */
    private ArrayList<ItemApp> searchData = new ArrayList<>();
    /**
     * Every launcher entry from the latest load. It is cleared when search mode is entered and
     * refilled when the background load completes.
     */
    private ArrayList<ItemApp> rawSearchData = new ArrayList<>();
    public SlideAdapter adapter;

    public PanelView(@NonNull Context context) {
        super(context);
        this.initView();
    }

    public PanelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public PanelView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView();
    }

    /**
     * Reads the current wallpaper, turns it into a bitmap, scales it to one and a half times the
     * screen in each direction and blurs it into the background image. For example, a 1080 by 1920
     * screen gives a 1620 by 2880 bitmap before the blur.
     */
    public void updateScreenshot(){
        WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getContext().getApplicationContext());
        Drawable wallpaperDrawable = myWallpaperManager.getDrawable();
        Bitmap bitmap = Ultility.drawableToBitmap(wallpaperDrawable);
        // Passing false as the filter flag makes the scale use nearest-neighbour sampling. The
        // blur that follows softens the resulting blockiness.
        bitmap = Bitmap.createScaledBitmap(bitmap,(int)(Ultility.getScreenWidth(getContext())*1.5f),(int) (Ultility.getScreenHeight(getContext())*1.5f),false);
        Blurry.with(getContext()).radius(20).sampling(2).from(bitmap).into(imv_background);
    }

    /**
     * The order of steps matters here. tv_cancel_search must be assigned before
     * setupHideKeyboardWhenTouchOutside runs, because that method skips the label by identity.
     * imv_background must be found before updateScreenshot draws into it.
     */
    private void initView() {
        this.removeAllViews();

        LayoutInflater rootInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means layout_ attributes on the layout's root are not
        // applied. The view is then attached with addView's default parameters.
        rootView = rootInflater.inflate(R.layout.panel_view_layout, null);
        this.addView(rootView);
        fl_parent_container = (FrameLayout) rootView.findViewById(R.id.fl_parent_container);

        imv_background = (ImageView) rootView.findViewById(R.id.imv_background);

        ll_content_container = (LinearLayout) rootView.findViewById(R.id.ll_content_container);

        panel_pager = (StoppableViewPager) rootView.findViewById(R.id.panel_pager);
        // The pager has three pages, so a limit of five keeps all of them instantiated once
        // created. This keeps generalTab and notifyAdapter from being torn down while the user
        // swipes between pages.
        panel_pager.setOffscreenPageLimit(5);
        adapter = new SlideAdapter(getContext());
        // The same adapter object serves as the pager adapter and as both data callbacks.
        onuUpdateDateTimeCallback = adapter;
        onUpdateNotifyDataCallback = adapter;
        panel_pager.setAdapter(adapter);

        //handle statusbar layout
        subStatusBar = (StatusBar) rootView.findViewById(R.id.subStatusBar);
        // Forces the embedded status bar to the configured default height, whatever the inflated
        // layout specified, and hides that bar's own background image.
        ViewGroup.LayoutParams params = subStatusBar.getLayoutParams();
        params.height = Config.STATUS_BAR_DEFAULT_HEIGHT;
        subStatusBar.setLayoutParams(params);
        subStatusBar.imv_background_status_bar.setVisibility(INVISIBLE);

        //handle search layout

        edt_search = (EditText) rootView.findViewById(R.id.edt_search);
        // TYPE_NULL stops the first tap from opening the soft keyboard. The click listener enters
        // search mode instead, and text input is only enabled once that mode's animation ends.
        edt_search.clearFocus();
        edt_search.setInputType(InputType.TYPE_NULL);
        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-filters the full rawSearchData list, with no delay or
                // batching between changes.
                performSearch(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // A click while already in search mode runs changeToSearchMode again, which restarts the
        // animation and reloads the app list.
        edt_search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToSearchMode();
            }
        });

        tv_cancel_search = (TextView) rootView.findViewById(R.id.tv_cancel_search);
        tv_cancel_search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel label and the left spacer both leave search mode, but only when
                // search mode is active.
                if (isInSearchMode) {
                    changeToSwipeMode();
                }
            }
        });
        // Runs once. The listener removes itself first (removeGlobalOnLayoutListener is the name
        // before API 16), then records the laid-out width of the cancel label and collapses the
        // label to zero width. It also puts the panel in swipe mode. This runs after layout, when
        // ll_search_container has already been assigned.
        tv_cancel_search.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    tv_cancel_search.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    tv_cancel_search.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                ViewGroup.LayoutParams params = tv_cancel_search.getLayoutParams();
                cancelSearchTvMaxWidth = tv_cancel_search.getWidth();
                params.width = 0;
                tv_cancel_search.setLayoutParams(params);

                isInSearchMode = false;
                ll_content_container.setVisibility(View.VISIBLE);
                ll_search_container.setVisibility(View.GONE);
                edt_search.setCursorVisible(false);
            }
        });

        tv_no_app_found = (TextView) rootView.findViewById(R.id.tv_no_app_found);
        search_rv = (RecyclerView) rootView.findViewById(R.id.search_rv);
        // Four columns per row. The same span count is used in changeToSearchMode to work out the
        // width of one grid cell.
        search_rv.setHasFixedSize(true);
        search_rv.setNestedScrollingEnabled(true);
        search_rv.setLayoutManager(new GridLayoutManager(getContext(), 4));

        searchAdapter = new SearchAdapter();
        search_rv.setAdapter(searchAdapter);

        ll_search_space_left = (LinearLayout) rootView.findViewById(R.id.ll_search_space_left);
        // Tapping the empty area to the left of the search field leaves search mode in the same
        // way as tapping the cancel label.
        ll_search_space_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSearchMode) {
                    changeToSwipeMode();
                }
            }
        });

        ll_search_container = (LinearLayout) rootView.findViewById(R.id.ll_search_container);
        // Walks the whole inflated tree, so each non-EditText view in it hides the keyboard when
        // touched.
        setupHideKeyboardWhenTouchOutside(getContext(), rootView);

        //handle background blurry layout
        updateScreenshot();

    }


    /**
     * The visibility switch happens at once, while the cancel label widens over 200 ms. Text input
     * and the keyboard are enabled only when that animation ends. The app list is then cleared and
     * reloaded in the background.
     */
    public void changeToSearchMode() {
        Ultility.log("change to search mode");
        isInSearchMode = true;
        ll_content_container.setVisibility(GONE);
        ll_search_container.setVisibility(View.VISIBLE);
        edt_search.setCursorVisible(true);

        // Local listeners of BROADCAST_FROM_PANEL_VIEW are asked to update window parameters. The
        // same request is sent when leaving search mode.
        Intent updateIntent = new Intent(BROADCAST_FROM_PANEL_VIEW);
        updateIntent.putExtra(BROADCAST_ACTION, BROAD_CAST_ACTION_REQUEST_UPDATE_WINDOW_PARAM);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(updateIntent);

        // On Android, cancelling an animator that has started also fires its onAnimationEnd. A
        // pending swipe-mode animation therefore first snaps the label to zero width, sets
        // TYPE_NULL and hides the keyboard, and only then does this animation start.
        if (currentValueAnimator != null) {
            currentValueAnimator.cancel();
        }
        // Starts from the width last laid out rather than from zero, so reversing mid-animation
        // continues from the label's current size. For example, if the label is 60 px wide and the
        // measured width is 150 px, it animates from 60 to 150.
        currentValueAnimator = ValueAnimator.ofFloat(tv_cancel_search.getWidth(), cancelSearchTvMaxWidth);
        currentValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = tv_cancel_search.getLayoutParams();
                params.width = (int) val;
                tv_cancel_search.setLayoutParams(params);
            }
        });


        currentValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // Pins the label to the exact measured width, then enables plain text input without
            // suggestions and shows the keyboard for the search field.
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams params = tv_cancel_search.getLayoutParams();
                params.width = cancelSearchTvMaxWidth;
                tv_cancel_search.setLayoutParams(params);

                edt_search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                edt_search.clearFocus();
                Ultility.showKeyboard(getContext(), edt_search);
                Ultility.log("changeToSearchMode animation end ...");
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        currentValueAnimator.setInterpolator(new AccelerateInterpolator(1.5f));
        currentValueAnimator.setDuration(200);
        currentValueAnimator.start();

        /**
         * call async task load all app install ...
         */

        if (rawSearchData != null) {
            // The previous load's icon references are dropped from each ItemApp before the list is
            // emptied. Icons that are null or already recycled are left as they are.
            for (int i = 0; i < rawSearchData.size(); i++) {
                if(rawSearchData.get(i).getIcon() != null && !rawSearchData.get(i).getIcon().isRecycled()){
                    rawSearchData.get(i).getIcon().isRecycled();
                    rawSearchData.get(i).setIcon(null);
                }
            }
        }
        rawSearchData.clear();


        // The cell width is the grid's width divided by the span count, minus 7 dp. When the load
        // finishes, its results are appended to the now-empty rawSearchData and filtered with
        // whatever text is already typed, so input entered during the load still applies.
        loadAllItemApp(getContext(), (search_rv.getWidth() / ((GridLayoutManager) search_rv.getLayoutManager()).getSpanCount()) - Ultility.dpToPx(getContext(), 7), new OnSearchItemCallback() {
            @Override
            public void onSearchItemComplete(ArrayList<ItemApp> result) {
                for (ItemApp itemApp : result) {
                    rawSearchData.add(itemApp);
                }
                performSearch(edt_search.getText().toString());
            }
        });

    }

    /**
     * Mirror of changeToSearchMode. The label shrinks to zero, and input is turned off with the
     * keyboard hidden when the animation ends. The search text and rawSearchData are left as they
     * are until search mode is entered again.
     */
    public void changeToSwipeMode() {
        Ultility.log("change to swipe mode");
        isInSearchMode = false;
        ll_content_container.setVisibility(VISIBLE);
        ll_search_container.setVisibility(View.GONE);
        edt_search.setCursorVisible(false);

        //broadcast to activity update window param
        Intent updateIntent = new Intent(BROADCAST_FROM_PANEL_VIEW);
        updateIntent.putExtra(BROADCAST_ACTION, BROAD_CAST_ACTION_REQUEST_UPDATE_WINDOW_PARAM);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(updateIntent);

        if (currentValueAnimator != null) {
            currentValueAnimator.cancel();
        }
        // Animates from the label's current laid-out width down to zero over the same 200 ms with
        // the same interpolator as search mode.
        currentValueAnimator = ValueAnimator.ofFloat(tv_cancel_search.getWidth(), 0);
        currentValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = tv_cancel_search.getLayoutParams();
                params.width = (int) val;
                tv_cancel_search.setLayoutParams(params);
            }
        });


        currentValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // Besides pinning the width at zero, this restores TYPE_NULL so that the next tap on
            // the field goes through its click listener instead of opening the keyboard.
            @Override
            public void onAnimationEnd(Animator animation) {
                Ultility.log("changeToSwipeMode animation end ...");
                ViewGroup.LayoutParams params = tv_cancel_search.getLayoutParams();
                params.width = 0;
                tv_cancel_search.setLayoutParams(params);

                edt_search.setInputType(InputType.TYPE_NULL);
                edt_search.clearFocus();
                Ultility.hideKeyboard(getContext(), edt_search);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        currentValueAnimator.setInterpolator(new AccelerateInterpolator(1.5f));
        currentValueAnimator.setDuration(200);
        currentValueAnimator.start();
    }


    /**
     * Rebuilds searchData from scratch as a case-insensitive substring match on app names. For
     * example, the key "am" keeps "Camera" and "Game" but drops "Clock". An empty key keeps every
     * entry.
     */
    public void performSearch(String key) {
        searchData.clear();

        for (int i = 0; i < rawSearchData.size(); i++) {
            if (rawSearchData.get(i).getName().toLowerCase().contains(key.toLowerCase()) || key.equals("")) {
                searchData.add(rawSearchData.get(i));
            }
        }

        // The adapter is refreshed before the empty label is toggled. With no loaded apps, or no
        // match, the "no app found" label shows.
        searchAdapter.notifyDataSetChanged();

        if (searchData.size() == 0) {
            tv_no_app_found.setVisibility(VISIBLE);
        } else {
            tv_no_app_found.setVisibility(GONE);
        }
    }


    /**
     * Cancels any running load first. AsyncTask never calls onPostExecute for a cancelled task, so
     * only the newest load reaches the callback. The query runs on a background thread, and the
     * callback is invoked on the main thread.
     */
    public void loadAllItemApp(final Context context, final int scaleHeight, final OnSearchItemCallback onSearchItemCallback) {
        if (currentAsyncTask != null) {
            currentAsyncTask.cancel(true);
        }
        currentAsyncTask = new AsyncTask<Void, Void, ArrayList<ItemApp>>() {
            @Override
            protected ArrayList<ItemApp> doInBackground(Void... params) {
            PackageManager packageManager = context.getPackageManager();
            ArrayList<ItemApp> arrApps = new ArrayList<>();
                try {
                    // Matches every activity shown in the launcher. An app with several launcher
                    // activities yields several ItemApp entries with the same package name.
                    Intent i = new Intent(Intent.ACTION_MAIN, null);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(i, 0);

                    for (ResolveInfo ri : availableActivities) {
                        // Launcher icons may be adaptive, so they are drawn into a bitmap. Any
                        // exception ends the loop, and the apps collected before it are still returned.
                        Bitmap icon = Ultility.drawableToBitmap(ri.activityInfo.loadIcon(packageManager));
                        ItemApp itemApp = new ItemApp(ri.loadLabel(packageManager).toString(), ri.activityInfo.packageName, icon);
                        arrApps.add(itemApp);
                    }

                } catch (Exception e) {

                }
                // If the query itself fails, the list is empty; a failure partway through returns
                // only the entries built before it.
                return arrApps;
            }

            @Override
            protected void onPostExecute(ArrayList<ItemApp> itemApps) {
                super.onPostExecute(itemApps);
                // Clearing the reference first means the next loadAllItemApp call has nothing to
                // cancel.
                currentAsyncTask = null;
                if (onSearchItemCallback != null) {
                    onSearchItemCallback.onSearchItemComplete(itemApps);
                }
            }


        };
        currentAsyncTask.execute();

    }

    /**
     * Hides the soft keyboard when a view outside the EditText is touched.
     */

    public void setupHideKeyboardWhenTouchOutside(final Context context, View view) {
        //... disable on tv_cancel_search
        if (view == tv_cancel_search) return;

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            // Every non-EditText view gets this touch listener, which replaces any touch listener
            // it had before. Only views present in the tree at the time of the call are covered.
            view.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Ultility.hideKeyboard(context, v);
                    edt_search.setCursorVisible(false);
                    // Only fl_parent_container consumes the touch. Every other view returns false,
                    // so its own click and touch handling still run after the keyboard is hidden.
                    return view == fl_parent_container;
                }
            });
        }


        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupHideKeyboardWhenTouchOutside(context, innerView);
            }
        }
    }

    /**
     * Implemented by SlideAdapter, which refreshes the clock only while the general page is
     * showing.
     */
    public interface UpdateDateTimeCallback {
        void updateDateTime();
    }

    /**
     * The receiver gets the full current list, not a change set. SlideAdapter replaces models with
     * its contents.
     */
    public interface OnUpdateNotifyDataCallback {
        void onUpdateNotifyData(ArrayList<NotifyModel> models);
    }

    /**
     * Fixed three-page pager: position 0 inflates the general tab, position 1 the notification
     * list, and any other position the control center. The view fields are set only when their
     * page is instantiated, so the two callbacks rely on those pages having been created.
     */
    public class SlideAdapter extends PagerAdapter implements PanelView.UpdateDateTimeCallback, OnUpdateNotifyDataCallback {
        Context mContext;
        LayoutInflater mLayoutInflater;
        private RecyclerView notify_recycler_view;
        public NotifyAdapter notifyAdapter;
        private TextView tv_no_noti, tv_cancel;
        public GeneralTab generalTab;
        public SmartControlCenter smart_control_center;
        private LinearLayout ll_has_noti;

        public SlideAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so a page matches its key
            // by identity.
            return view == object;
        }

        /**
         * Inflating with attachToRoot false and then adding the page by hand follows the
         * PagerAdapter contract, which requires instantiateItem to add the page to the container
         * itself.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView;
            if (position == 0) {
                itemView = mLayoutInflater.inflate(R.layout.slide_pager_layout, container, false);
                handleDefaultLayout(position, itemView);
            } else if (position == 1) {
                itemView = mLayoutInflater.inflate(R.layout.slide_pager_noti, container, false);
                handleNotifyLayout(position, itemView);
            } else {
                itemView = mLayoutInflater.inflate(R.layout.slide_pager_control_center, container, false);
                handleControlCenterLayout(position, itemView);
            }
            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

        /**
         * Creates the NotifyAdapter that reads the outer models list and wires the clear-all label
         * to the callback. The empty label reads "No Notification" only when the listener service
         * is running and the like prompt is off. When the service is not running, the label is
         * blank and the clear-all label is hidden.
         */
        public void handleNotifyLayout(int position, View itemView) {
            notify_recycler_view = (RecyclerView) itemView.findViewById(R.id.notify_recycler_view);
            notify_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
            notifyAdapter = new NotifyAdapter();
            notify_recycler_view.setAdapter(notifyAdapter);

            tv_cancel = (TextView) itemView.findViewById(R.id.tv_cancel);
            tv_cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (notificationListenerCallback != null) {
                        notificationListenerCallback.onRequestClearAllNotification();
                    }
                }
            });

            tv_no_noti = (TextView) itemView.findViewById(R.id.tv_no_noti);
            ll_has_noti = (LinearLayout) itemView.findViewById(R.id.ll_has_noti);

            if (NotificationService.isNotificationServiceRunning) {
                if (!ContextSessionData.getInstance(getContext()).askLike) {
                    tv_no_noti.setText("No Notification");
                } else {
                    tv_no_noti.setText("");
                }

            } else {
                tv_no_noti.setText("");
                tv_cancel.setVisibility(View.INVISIBLE);
            }


            // Only acts while the notification service is not running. It then asks the main
            // service, by local broadcast, to close the panel and open the notification-permission
            // settings. The literal strings are the action and extra keys that the receiver
            // matches on.
            tv_no_noti.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NotificationService.isNotificationServiceRunning) {
                        Intent broadcastIntent = new Intent("MainService.BROAD_CAST_TO_MAIN_SERVICE");
                        broadcastIntent.putExtra("MainService.BROAD_CAST_ACTION", "MainService.BROAD_CAST_ACTION_CLOSE_PANEL_AND_OPEN_SETTING");
                        broadcastIntent.putExtra("MainService.BROAD_CAST_TYPE", "MainService.BROAD_CAST_TYPE_ASK_PERMISISON_NOTIFICATION");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
                    }
                }
            });


        }

        public void handleDefaultLayout(int p, View itemView) {
            generalTab = (GeneralTab) itemView.findViewById(R.id.general_tab);

        }

        public void handleControlCenterLayout(int position, View itemView) {
            smart_control_center = (SmartControlCenter) itemView.findViewById(R.id.smart_control_center);
        }

        /**
         * Does nothing unless the pager is on page 0. While another page is showing, the clock
         * catches up on the next tick received after returning to page 0.
         */
        @Override
        public void updateDateTime() {
            if (panel_pager.getCurrentItem() == 0) {
                generalTab.updateTime();
            }
        }

        /**
         * Copies the new entries into the shared models list, then refreshes the list and the
         * surrounding views. For example, an empty list hides ll_has_noti and the clear-all label
         * and shows the empty label. The empty label's text is then reset by the same rule used in
         * handleNotifyLayout.
         */
        @Override
        public void onUpdateNotifyData(ArrayList<NotifyModel> datas) {
            models.clear();
            for (NotifyModel e : datas) {
                models.add(e);
            }

            notifyAdapter.notifyDataSetChanged();

            if (models.size() == 0) {
                ll_has_noti.setVisibility(GONE);
                tv_no_noti.setVisibility(View.VISIBLE);
                tv_cancel.setVisibility(View.GONE);
            } else {
                ll_has_noti.setVisibility(View.VISIBLE);
                tv_no_noti.setVisibility(View.GONE);
                tv_cancel.setVisibility(View.VISIBLE);
            }

            tv_no_noti.setText("");
            if (NotificationService.isNotificationServiceRunning && !ContextSessionData.getInstance(getContext()).askLike) {
                tv_no_noti.setText("No Notification");
            }

        }


    }

    /**
     * Positions 0 to models.size()-1 are real notifications. After them come up to two extra rows:
     * a permission prompt at position models.size() while the notification service is not running,
     * and a like prompt whenever askLike is set. Only one swiped-open row is tracked, and pager
     * paging stays off while it is open so that horizontal drags move the row rather than the
     * page.
     */
    public class NotifyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeLayout.SwipeListener {
        private SwipeLayout currentOpenSwipeLayout = null;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = layoutInflater.inflate(R.layout.item_notify_layout, parent, false);
            RecyclerView.ViewHolder viewHolder = new NotifyViewHolder(itemView);
            return viewHolder;
        }

        /**
         * Model rows get their swipe enabled only when the notification is clearable, and show
         * either a custom remote layout or the plain message text. Extra rows always allow swiping
         * and fill the title, text and icon for whichever prompt the position calls for.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder gHolder, int position) {
            final NotifyViewHolder holder = (NotifyViewHolder) gHolder;
            if (position < models.size()) {
                final NotifyModel model = models.get(position);
                holder.swipe_layout.setSwipeEnabled(model.isClearable());
                registerClickCallback(position, model, holder);

                holder.txtTitle.setText("" + model.getTitle());
                holder.textTime.setText(Ultility.getTimeAgo(model.getTime()));


                // RemoteViews.apply builds a fresh view tree for this row, which replaces whatever
                // an earlier bind left in viewParent.
                if (model.getRemoteView() != null) {
                    holder.txtContent.setVisibility(GONE);
                    holder.viewParent.setVisibility(View.VISIBLE);
                    View view = model.getRemoteView().apply(getContext(), holder.viewParent);
                    holder.viewParent.removeAllViews();
                    holder.viewParent.addView(view);
                } else {
                    holder.viewParent.setVisibility(GONE);
                    holder.txtContent.setVisibility(View.VISIBLE);
                    holder.txtContent.setText(model.getMessage());
                }

                if (model.getRemoteView() != null) {
                    View view = model.getRemoteView().apply(getContext(), holder.viewParent);
                    holder.viewParent.removeAllViews();
                    holder.viewParent.addView(view);
                }


                // The icon is cleared first, so a recycled row never keeps the previous model's
                // image when this model has no bytes or decodeByteArray returns null for
                // undecodable data.
                holder.imageView.setImageDrawable(null);
                if (model.getImageByteArray() != null) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(model.getImageByteArray(), 0, model.getImageByteArray().length);
                    if (bmp != null) {
                        holder.imageView.setImageBitmap(bmp);
                    }
                }
            } else {

                holder.swipe_layout.setSwipeEnabled(true);
                boolean hasInfl = false;
                // Worked case: two notifications, service off and askLike on give four rows.
                // Position 2 shows the permission prompt, and position 3 skips it because it is
                // not models.size(), so it shows the like prompt. With the service running,
                // position models.size() shows the like prompt.
                if (!NotificationService.isNotificationServiceRunning && position == models.size()) {
                    hasInfl = true;
                    holder.txtTitle.setText("" + getResources().getString(R.string.app_name));
                    holder.txtContent.setText("Allow permission to display notification");
                    holder.textTime.setText("");
                    holder.imageView.setImageResource(R.mipmap.ic_launcher);
                }


                if (ContextSessionData.getInstance(getContext()).askLike && !hasInfl) {
                    holder.txtTitle.setText("Like inoty?");
                    holder.txtContent.setText("Press to used default control center with toggle if you don't like this theme");
                    holder.textTime.setText("");
                    holder.imageView.setImageResource(R.mipmap.ic_launcher);
                }

                registerClickCallback(position, null, holder);
            }
        }

        /**
         * Rebinds the three tap targets of a row on each bind. Model rows pass their notification
         * to the callback. Extra rows get a new model whose only content is a PendingIntent
         * leading to the permission screen or the toggle settings screen.
         */
        private void registerClickCallback(int position, NotifyModel m, final NotifyViewHolder holder) {
            // A recycled row already holds this listener from its earlier bind.
            holder.swipe_layout.removeSwipeListener(this);
            holder.swipe_layout.addSwipeListener(this);
            if (position < models.size()) {
                final NotifyModel model = m;
                holder.swipe_layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the row body only counts while the row is fully closed. If some
                        // other row is open, that tap just closes it and turns paging back on
                        // instead of opening this notification.
                        if (holder.swipe_layout.getOpenStatus() == SwipeLayout.Status.Close) {
                            if (closeAndReleasecurrentOpenSwipeLayoutIffPossible()) {

                                panel_pager.setPagingEnabled(true);

                            } else {
                                // Only notifications that carry a PendingIntent are handed on to
                                // be opened.
                                if (model.getPendingIntent() != null && notificationListenerCallback != null) {
                                    notificationListenerCallback.onRequestPanelCloseAndOpenNotify(model);
                                }

                            }

                        }

                    }
                });

                // Unlike a tap on the row body, the view button closes any open row and then still
                // opens the notification in the same tap.
                holder.tv_view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (closeAndReleasecurrentOpenSwipeLayoutIffPossible()) {
                            panel_pager.setPagingEnabled(true);
                        }
                        if (model.getPendingIntent() != null && notificationListenerCallback != null) {
                            notificationListenerCallback.onRequestPanelCloseAndOpenNotify(model);
                        }
                    }
                });

                // If this row is the tracked open row, it is forgotten and paging turns back on
                // before the clear request goes out, because a removed row may never report its
                // own close.
                holder.tv_clear.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.swipe_layout == currentOpenSwipeLayout && currentOpenSwipeLayout != null) {
                            currentOpenSwipeLayout = null;
                            panel_pager.setPagingEnabled(true);
                        }

                        if (notificationListenerCallback != null) {
                            notificationListenerCallback.onRequestClearSingleNotify(model);
                        }


                    }
                });

            } else {
                // NEW_TASK with CLEAR_TASK starts the target activity in a fresh task, clearing
                // any existing task for it.
                Intent goToToggleActivity = new Intent(getContext(), ToggleSettingActivity.class);
                goToToggleActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                final Intent goTo = new Intent(getContext(), MainActivity.class);
                goTo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                goTo.putExtra("type", "ask_notification_perm");


                final NotifyModel model = new NotifyModel();
                boolean hasInfl = false;
                boolean isLikeView = false;

                // Same position rule as in onBindViewHolder, so the new model's PendingIntent
                // matches the prompt shown on this row.
                if (!NotificationService.isNotificationServiceRunning && position == models.size()) {
                    hasInfl = true;
                    model.setPendingIntent(PendingIntent.getActivity(getContext(), 99, goTo, 0));
                }

                if (ContextSessionData.getInstance(getContext()).askLike && !hasInfl) {
                    isLikeView = true;
                    model.setPendingIntent(PendingIntent.getActivity(getContext(), 0, goToToggleActivity, 0));

                }

                // The like prompt is answered by any of its three taps. askLike is turned off and
                // saved before the callback fires, so later getItemCount calls return one fewer
                // row.
                final boolean finalIsLikeView = isLikeView;
                holder.swipe_layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.swipe_layout.getOpenStatus() == SwipeLayout.Status.Close) {
                            if (closeAndReleasecurrentOpenSwipeLayoutIffPossible()) {

                                panel_pager.setPagingEnabled(true);

                            } else {


                                if (model.getPendingIntent() != null && notificationListenerCallback != null) {
                                    if (finalIsLikeView) {
                                        ContextSessionData.getInstance(getContext()).askLike = false;
                                        ContextSessionData.getInstance(getContext()).overwriteDataToPreferences();
                                    }

                                    notificationListenerCallback.onRequestPanelCloseAndOpenNotify(model);
                                }
                            }
                        }

                    }
                });

                holder.tv_view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (closeAndReleasecurrentOpenSwipeLayoutIffPossible()) {
                            panel_pager.setPagingEnabled(true);
                        }
                        if (model.getPendingIntent() != null && notificationListenerCallback != null) {
                            if (finalIsLikeView) {
                                ContextSessionData.getInstance(getContext()).askLike = false;
                                ContextSessionData.getInstance(getContext()).overwriteDataToPreferences();
                            }
                            notificationListenerCallback.onRequestPanelCloseAndOpenNotify(model);
                        }
                    }
                });

                // For extra rows, the clear button passes the new model to
                // onRequestClearSingleNotify. For the like row, askLike is turned off and saved
                // first.
                holder.tv_clear.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.swipe_layout == currentOpenSwipeLayout && currentOpenSwipeLayout != null) {
                            currentOpenSwipeLayout = null;
                            panel_pager.setPagingEnabled(true);
                        }

                        if (notificationListenerCallback != null) {
                            if (finalIsLikeView) {
                                ContextSessionData.getInstance(getContext()).askLike = false;
                                ContextSessionData.getInstance(getContext()).overwriteDataToPreferences();
                            }

                            notificationListenerCallback.onRequestClearSingleNotify(model);
                        }


                    }
                });
            }

        }

        /**
         * The count is the number of notifications plus one while the service is not running, plus
         * one while askLike is set. For example, three notifications with the service off and
         * askLike off give four rows.
         */
        @Override
        public int getItemCount() {
            int size = models.size();
            if (!NotificationService.isNotificationServiceRunning) {
                size += 1;
            }

            if (ContextSessionData.getInstance(getContext()).askLike) {
                size += 1;
            }
            return size;
        }

        /**
         * Opening a row first closes any other tracked row, then tracks the new one and turns
         * paging off. However the old row's close callbacks interleave with this, the new row ends
         * up tracked and paging ends up off.
         */
        @Override
        public void onStartOpen(SwipeLayout layout) {
            if (currentOpenSwipeLayout != layout && currentOpenSwipeLayout != null) {
                closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            }
            currentOpenSwipeLayout = layout;
            panel_pager.setPagingEnabled(false);
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            if (currentOpenSwipeLayout != layout && currentOpenSwipeLayout != null) {
                closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            }
            currentOpenSwipeLayout = layout;
            panel_pager.setPagingEnabled(false);
        }

        /**
         * Only the tracked row turns paging back on. A row that closes after another has taken
         * over tracking leaves paging off.
         */
        @Override
        public void onStartClose(SwipeLayout layout) {
            if (currentOpenSwipeLayout == layout) {
                currentOpenSwipeLayout = null;
                panel_pager.setPagingEnabled(true);
            }
        }

        @Override
        public void onClose(SwipeLayout layout) {
            if (currentOpenSwipeLayout == layout) {
                currentOpenSwipeLayout = null;
                panel_pager.setPagingEnabled(true);
            }
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

        }

        /**
         * Returns true only when a row was open and has now been closed. Tap handlers read true as
         * "this tap was spent closing a row".
         */
        private boolean closeAndReleasecurrentOpenSwipeLayoutIffPossible() {
            if (currentOpenSwipeLayout != null) {
                currentOpenSwipeLayout.close();
                currentOpenSwipeLayout = null;
                return true;
            }

            return false;
        }

    }

    /**
     * For the extra rows, the model passed in is a new one whose only field set is its
     * PendingIntent.
     */
    public interface NotificationListenerCallback {
        void onRequestClearAllNotification();

        void onRequestClearSingleNotify(NotifyModel model);

        void onRequestPanelCloseAndOpenNotify(NotifyModel model);
    }

    public class NotifyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle;
        public TextView txtContent;
        public TextView textTime;
        public ImageView imageView;
        public FrameLayout viewParent;
        public SwipeLayout swipe_layout;
        public TextView tv_clear;
        public TextView tv_view;

        public NotifyViewHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.Itemname);
            txtContent = itemView.findViewById(R.id.text_content);
            textTime = itemView.findViewById(R.id.text_time);
            imageView = itemView.findViewById(R.id.icon);
            viewParent = itemView.findViewById(R.id.container);
            swipe_layout = itemView.findViewById(R.id.swipe_layout);
            // PullOut mode slides the hidden clear and view buttons in alongside the row surface
            // as it is dragged.
            swipe_layout.setShowMode(SwipeLayout.ShowMode.PullOut);
            tv_clear = (TextView) itemView.findViewById(R.id.tv_clear);
            tv_view = (TextView) itemView.findViewById(R.id.tv_view);

        }

    }


    /**
     * Reads searchData by position. Each call to performSearch notifies the adapter, so rows and
     * their captured positions are rebound after every filter.
     */
    public class SearchAdapter extends RecyclerView.Adapter<SearchVH> {
        @Override
        public SearchVH onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = layoutInflater.inflate(R.layout.item_search_layout, parent, false);
            return new SearchVH(itemView);
        }

        @Override
        public void onBindViewHolder(SearchVH holder, final int position) {
            holder.imgAppInstall.setImageBitmap(searchData.get(position).getIcon());
            // A tap hides the keyboard and broadcasts a request to close the panel and open the
            // app, carrying the package name under BROADCAST_DATA.
            holder.lnl_search_adapter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hide keyboard
                    Ultility.hideKeyboard(getContext(), edt_search);
                    //broadcast to close the panel and open the selected app

                    Intent updateIntent = new Intent(BROADCAST_FROM_PANEL_VIEW);
                    updateIntent.putExtra(BROADCAST_ACTION, BROADCAST_CLOSE_PANEL_AND_OPEN_APP);
                    updateIntent.putExtra(BROADCAST_DATA, searchData.get(position).getPackageName());
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(updateIntent);

                }
            });
            holder.tvNameApp.setText("" + searchData.get(position).getName());
        }

        @Override
        public int getItemCount() {
            return searchData.size();
        }

    }

    public class SearchVH extends RecyclerView.ViewHolder {
        public ImageView imgAppInstall;
        public TextView tvNameApp;
        public LinearLayout lnl_search_adapter;

        public SearchVH(View itemView) {
            super(itemView);
            imgAppInstall = itemView.findViewById(R.id.img_app_install);
            tvNameApp = itemView.findViewById(R.id.tv_nameAppInstall);
            lnl_search_adapter = (LinearLayout) itemView.findViewById(R.id.lnl_search_adapter);
        }

    }


    /**
     * Called on the main thread from onPostExecute with the loaded list, which may be empty.
     */
    public interface OnSearchItemCallback {
        void onSearchItemComplete(ArrayList<ItemApp> result);
    }
}

/*
 * Lists the launcher apps, each with two checkboxes that add or remove the app as an APP toggle in
 * one of two toggle lists kept in ContextSessionData. A background task queries the package
 * manager, turns each icon into PNG bytes, and on the main thread swaps the result into the shared
 * arrApp before notifying the adapter. Binding reads arrApp and marks each checkbox from
 * appPackageName1 or appPackageName2. A checkbox change edits usedToggleType1 with
 * appPackageName1, or usedToggleType2 with appPackageName2, as index-aligned pairs. It then writes
 * them to preferences and posts an AddRemoveToggleMessageEvent on the default EventBus.
 */
package com.solravex.notibadge.foriphone.activity.fragment;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solravex.notibadge.foriphone.R;
import com.solravex.notibadge.foriphone.ToggleType;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;
import com.solravex.notibadge.foriphone.model.ApplicationInfoToShow;
import com.solravex.notibadge.foriphone.service.ToggleService;
import com.solravex.notibadge.foriphone.ultil.Ultility;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AppFragment extends Fragment {
    private View rootView;
    private ProgressBar progress;
    private RecyclerView recyclerView;
    private AppAdapter adapter;

    public AppFragment() {
        // Required empty public constructor
    }

    public static AppFragment newInstance() {
        AppFragment fragment = new AppFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept so that onViewCreated can look up the progress bar and list inside
        // it.
        this.rootView = inflater.inflate(R.layout.fragment_app, container, false);
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.progress = (ProgressBar) this.rootView.findViewById(R.id.progress);
        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.recycler_view);
        this.adapter = new AppAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.adapter);

        // A new load starts each time the view is created, so recreating the page queries the
        // package manager again.
        new LoadApplication().execute();
    }

    /**
     * Every row is read from the shared session lists on each bind, so the adapter holds no data
     * of its own.
     */
    public class AppAdapter extends RecyclerView.Adapter<AppVH> {

        @Override
        public AppVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppVH(LayoutInflater.from(AppFragment.this.getContext()).inflate(R.layout.item_toggle_app_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(AppVH holder, final int position) {
            // Positions past the end of arrApp bind nothing and leave the row as it was.
            if (position < ContextSessionData.getInstance(AppFragment.this.getContext()).arrApp.size()) {
                // The icon is the PNG byte array built by the loader, decoded by Glide.
                Glide.with(AppFragment.this.getContext()).load(ContextSessionData.getInstance(AppFragment.this.getContext()).arrApp.get(position).getIcon()).crossFade().into(holder.imv_app_icon);
                holder.tv_app_name.setText(ContextSessionData.getInstance(AppFragment.this.getContext()).arrApp.get(position).getName());
                holder.tv_packagename.setText(ContextSessionData.getInstance(AppFragment.this.getContext()).arrApp.get(position).getPackageName());

                // Listeners are cleared before setChecked below, so rebinding a recycled row does
                // not fire the previous row's listener and add or remove its toggle.
                holder.cb_1st.setOnCheckedChangeListener(null);
                holder.cb_2nd.setOnCheckedChangeListener(null);

                // The package name rides on the checkbox tag, so the listener reads the row's
                // current package from the button instead of a captured position.
                holder.cb_1st.setTag(ContextSessionData.getInstance(AppFragment.this.getContext()).arrApp.get(position).getPackageName());
                holder.cb_2nd.setTag(ContextSessionData.getInstance(AppFragment.this.getContext()).arrApp.get(position).getPackageName());

                boolean b = false;
                // The scan has no break, so b ends true if any entry matches; a duplicate entry
                // still gives one tick.
                for (int i = 0; i < ContextSessionData.getInstance(AppFragment.this.getContext()).appPackageName1.size(); i++) {
                    if (ContextSessionData.getInstance(AppFragment.this.getContext()).appPackageName1.get(i).equals(ContextSessionData.getInstance(AppFragment.this.getContext()).arrApp.get(position).getPackageName())) {
                        b = true;
                    }
                }
                holder.cb_1st.setChecked(b);

                b = false;
                for (int i = 0; i < ContextSessionData.getInstance(AppFragment.this.getContext()).appPackageName2.size(); i++) {
                    if (ContextSessionData.getInstance(AppFragment.this.getContext()).appPackageName2.get(i).equals(ContextSessionData.getInstance(AppFragment.this.getContext()).arrApp.get(position).getPackageName())) {
                        b = true;
                    }
                }
                holder.cb_2nd.setChecked(b);

                holder.cb_1st.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        String packageName = ((String) compoundButton.getTag());
                        if (b) {
                            // The cap counts every toggle in list 1, not only app toggles.
                            // setChecked(false) runs this listener again with false; the package
                            // is not in the list then, so that run only posts the event.
                            if (ContextSessionData.getInstance(AppFragment.this.getContext()).usedToggleType1.size() >= ToggleService.MAX_TOGGLES) {
                                Toast.makeText(AppFragment.this.getActivity(), "Can not add more than 8 toggles in a notification", Toast.LENGTH_LONG).show();
                                compoundButton.setChecked(false);
                                return;
                            }

                            // The loop runs to the size of usedToggleType1 but reads
                            // appPackageName1 at the same index, relying on both lists keeping the
                            // same length.
                            boolean duplicated = false;
                            for (int i = 0; i < ContextSessionData.getInstance(AppFragment.this.getContext()).usedToggleType1.size(); i++) {
                                if (ContextSessionData.getInstance(AppFragment.this.getContext()).appPackageName1.get(i).equals(packageName)) {
                                    duplicated = true;
                                    break;
                                }
                            }

                            if (!duplicated) {
                                // Both lists gain their entry at the end, keeping the type and
                                // package at the same index, and are persisted at once.
                                ContextSessionData.getInstance(AppFragment.this.getContext()).usedToggleType1.add(ToggleType.APP);
                                ContextSessionData.getInstance(AppFragment.this.getContext()).appPackageName1.add(packageName);
                                ContextSessionData.getInstance(AppFragment.this.getContext()).overwriteDataToPreferences();
                            }

                        } else {
                            // Only the first matching index is removed from both lists. For
                            // example, with packages [a, b, c], unticking b removes index 1 from
                            // each list, leaving [a, c].
                            for (int i = 0; i < ContextSessionData.getInstance(AppFragment.this.getContext()).appPackageName1.size(); i++) {
                                if (ContextSessionData.getInstance(AppFragment.this.getContext()).appPackageName1.get(i).equals(packageName)) {
                                    ContextSessionData.getInstance(AppFragment.this.getContext()).usedToggleType1.remove(i);
                                    ContextSessionData.getInstance(AppFragment.this.getContext()).appPackageName1.remove(i);
                                    ContextSessionData.getInstance(AppFragment.this.getContext()).overwriteDataToPreferences();
                                    break;
                                }
                            }
                        }
                        // The event is posted after every change, including a rejected or
                        // duplicate one.
                        EventBus.getDefault().post(new ToggleService.AddRemoveToggleMessageEvent());
                    }
                });
                // The second checkbox works like the first against usedToggleType2 and
                // appPackageName2, under the same cap.
                holder.cb_2nd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        String packageName = ((String) compoundButton.getTag());
                        if (b) {
                            if (ContextSessionData.getInstance(AppFragment.this.getContext()).usedToggleType2.size() >= ToggleService.MAX_TOGGLES) {
                                Toast.makeText(AppFragment.this.getActivity(), "Can not add more than 8 toggles in a notification", Toast.LENGTH_LONG).show();
                                compoundButton.setChecked(false);
                                return;
                            }

                            boolean duplicated = false;
                            for (int i = 0; i < ContextSessionData.getInstance(AppFragment.this.getContext()).usedToggleType2.size(); i++) {
                                if (ContextSessionData.getInstance(AppFragment.this.getContext()).appPackageName2.get(i).equals(packageName)) {
                                    duplicated = true;
                                    break;
                                }
                            }
                            if (!duplicated) {
                                ContextSessionData.getInstance(AppFragment.this.getContext()).usedToggleType2.add(ToggleType.APP);
                                ContextSessionData.getInstance(AppFragment.this.getContext()).appPackageName2.add(packageName);
                                ContextSessionData.getInstance(AppFragment.this.getContext()).overwriteDataToPreferences();
                            }
                        } else {
                            for (int i = 0; i < ContextSessionData.getInstance(AppFragment.this.getContext()).appPackageName2.size(); i++) {
                                if (ContextSessionData.getInstance(AppFragment.this.getContext()).appPackageName2.get(i).equals(packageName)) {
                                    ContextSessionData.getInstance(AppFragment.this.getContext()).usedToggleType2.remove(i);
                                    ContextSessionData.getInstance(AppFragment.this.getContext()).appPackageName2.remove(i);
                                    ContextSessionData.getInstance(AppFragment.this.getContext()).overwriteDataToPreferences();
                                    break;
                                }
                            }
                        }
                        EventBus.getDefault().post(new ToggleService.AddRemoveToggleMessageEvent());
                    }
                });
            }
        }

        /**
         * Returns 0 until the first load finishes when arrApp starts empty.
         */
        @Override
        public int getItemCount() {
            // The count is read live from the shared list, which the loader replaces on the main
            // thread just before it notifies.
            return ContextSessionData.getInstance(AppFragment.this.getContext()).arrApp.size();
        }
    }

    /**
     * Holds the views of one row, looked up once when the holder is created.
     */
    public class AppVH extends RecyclerView.ViewHolder {
        public ImageView imv_app_icon;
        public TextView tv_app_name;
        public TextView tv_packagename;
        public AppCompatCheckBox cb_1st;
        public AppCompatCheckBox cb_2nd;

        public AppVH(View itemView) {
            super(itemView);
            this.imv_app_icon = (ImageView) itemView.findViewById(R.id.imv_app_icon);
            this.tv_app_name = (TextView) itemView.findViewById(R.id.tv_app_name);
            this.tv_packagename = (TextView) itemView.findViewById(R.id.tv_packagename);
            this.cb_1st = (AppCompatCheckBox) itemView.findViewById(R.id.cb_1st);
            this.cb_2nd = (AppCompatCheckBox) itemView.findViewById(R.id.cb_2nd);
        }
    }

    /*******************************************************************************************
     *   Background loading of launcher applications
     *******************************************************************************************/

    private class LoadApplication extends AsyncTask<Void, Void, Void> {
        /**
         * Filled only on the background thread and read in onPostExecute, which runs after
         * doInBackground returns.
         */
        private final ArrayList<ApplicationInfoToShow> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Any failure to show the progress bar is ignored and the load still runs.
                AppFragment.this.progress.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Every load rebuilds the list from the package manager, apart from the shared one
                // that the adapter reads meanwhile.
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Flag 0 asks for every activity that matches MAIN with the LAUNCHER category, so
                // an app with two launcher activities appears twice.
                List<ResolveInfo> pkgAppsList = AppFragment.this.getContext().getPackageManager().queryIntentActivities(mainIntent, 0);

                for (ResolveInfo info : pkgAppsList) {
                    // Launcher icons may be adaptive, so they are drawn into a bitmap. Any exception
                    // ends the loop. Apps added before it are still shown in onPostExecute.
                    Bitmap bitmap = Ultility.drawableToBitmap(info.activityInfo.loadIcon(AppFragment.this.getContext().getPackageManager()));
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    ApplicationInfoToShow appItem = new ApplicationInfoToShow();
                    appItem.setName(info.loadLabel(AppFragment.this.getContext().getPackageManager()).toString());
                    appItem.setIcon(stream.toByteArray());
                    appItem.setPackageName(info.activityInfo.packageName);

                    loaded.add(appItem);
                    // No values are sent and onProgressUpdate does nothing beyond the base call,
                    // so rows appear only after the whole load.
                    publishProgress();
                }
            } catch (Exception e) {
                // The error is only printed; the task still returns normally, so onPostExecute
                // runs with the apps gathered so far.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // clear and addAll run on the main thread just before notifying, so the adapter never
            // sees a half-filled list. An empty or failed load leaves arrApp empty or partial.
            ContextSessionData.getInstance(AppFragment.this.getContext()).arrApp.clear();
            ContextSessionData.getInstance(AppFragment.this.getContext()).arrApp.addAll(loaded);
            try {
                // A failure to notify is printed and the progress bar is still hidden below.
                AppFragment.this.adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                AppFragment.this.progress.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }
    }
}

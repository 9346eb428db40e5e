/*
 * Shows every available toggle in an expandable list grouped by category, where each row has two
 * checkboxes that add the toggle to, or remove it from, one of two toggle lists kept in
 * ContextSessionData. onViewCreated builds the groups through initData and hands them to
 * ToggleAdapter. Binding a row reads both session lists to set its checkboxes. Each checkbox
 * change edits the matching toggle list and its parallel package-name list, saves both to
 * preferences, and posts AddRemoveToggleMessageEvent on the default EventBus. The session lists
 * are shared state that is read on every bind and written on every tap.
 */
package com.solravex.notibadge.foriphone.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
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
import android.widget.TextView;
import android.widget.Toast;

import com.solravex.notibadge.foriphone.R;
import com.solravex.notibadge.foriphone.ToggleType;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;
import com.solravex.notibadge.foriphone.service.ToggleService;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ToggleFragment extends Fragment {


    private View rootView;
    private RecyclerView rv_toggle;
    private ToggleAdapter adapter;

    /**
     * Group list built by initData and passed to the adapter. It is kept and cleared on each call,
     * so a recreated view does not get a second copy of every group.
     */
    private ArrayList<Group> arrayGroup;

    public static ToggleFragment newInstance() {
        ToggleFragment fragment = new ToggleFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to container, because the fragment manager adds the returned
        // view itself.
        rootView = inflater.inflate(R.layout.fragment_toggle, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initData must run before the adapter is built, since the adapter takes arrayGroup as its
        // group list at construction.
        initData();
        rv_toggle = (RecyclerView) rootView.findViewById(R.id.rv_toggle);
        rv_toggle.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new ToggleAdapter(arrayGroup);
        rv_toggle.setAdapter(adapter);
    }


    /**
     * Asks the user to open the system location settings. The positive button launches the
     * ACTION_LOCATION_SOURCE_SETTINGS screen, and the negative one only dismisses the dialog.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("GPS is settings");

        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }


    /**
     * Rebuilds the seven category groups; the order of the add calls is the order in which groups
     * and rows appear on screen. Each group gets a freshly created list, because reusing one list
     * object would make every group share the same items.
     */
    private void initData() {
        if (arrayGroup == null) {
            arrayGroup = new ArrayList<>();
        }
        arrayGroup.clear();
        List<ToggleEntity> items;
        items = new ArrayList<>();
        items.add(new ToggleEntity(ToggleType.WIFI_ON_OFF));
        items.add(new ToggleEntity(ToggleType.WIFI_NETWORK));
        items.add(new ToggleEntity(ToggleType.WIFI_ADVANCE_SETTING));
        items.add(new ToggleEntity(ToggleType.WIFI_TETHERING));
        arrayGroup.add(new Group("WiFi", items));

        items = new ArrayList<>();
        items.add(new ToggleEntity(ToggleType.BLUE_TOOTH_ON_OFF));
        items.add(new ToggleEntity(ToggleType.BLUE_TOOTH_SETTING));
        items.add(new ToggleEntity(ToggleType.BLUE_TOOTH_VISIBILITY));
        arrayGroup.add(new Group("Bluetooth", items));

        items = new ArrayList<>();
        items.add(new ToggleEntity(ToggleType.AIR_PLANE_ON_OFF));
        items.add(new ToggleEntity(ToggleType.MOBILE_DATA_ON_OFF));
        items.add(new ToggleEntity(ToggleType.MOBILE_DATA_SETTING));
        items.add(new ToggleEntity(ToggleType.USB_TETHERING));
        arrayGroup.add(new Group("Connectivity", items));

        items = new ArrayList<>();
        items.add(new ToggleEntity(ToggleType.SOUND_SILENT));
        items.add(new ToggleEntity(ToggleType.SOUND_SILENT_VIBRATE));
        items.add(new ToggleEntity(ToggleType.SOUND_MENU));
        arrayGroup.add(new Group("Sound", items));

        items = new ArrayList<>();
        items.add(new ToggleEntity(ToggleType.BRIGHTNESS));
        items.add(new ToggleEntity(ToggleType.WAKE_LOCK));
        items.add(new ToggleEntity(ToggleType.ROTATION_LOCK));
        arrayGroup.add(new Group("Display", items));

        items = new ArrayList<>();
        items.add(new ToggleEntity(ToggleType.GPS));
        items.add(new ToggleEntity(ToggleType.BATTERY));
        items.add(new ToggleEntity(ToggleType.DATA_USAGE));
        items.add(new ToggleEntity(ToggleType.LOCK_NOW));
        arrayGroup.add(new Group("System", items));

        items = new ArrayList<>();
        items.add(new ToggleEntity(ToggleType.FLASH_LIGHT));
        items.add(new ToggleEntity(ToggleType.CAMERA));
        items.add(new ToggleEntity(ToggleType.ALARM));
        items.add(new ToggleEntity(ToggleType.WALLPAPER));
        items.add(new ToggleEntity(ToggleType.RECENT_APP));
        items.add(new ToggleEntity(ToggleType.HOME_SCREEN));
        arrayGroup.add(new Group("Other", items));

    }


    // toggle item
    public class ToggleEntity implements Parcelable {
        /**
         * The only field the adapter reads: onBindChildViewHolder maps this id back to a
         * ToggleType and takes the name and id from that constant.
         */
        private int toggleTypeId;
        private String name;
        private boolean isOnOff;
        private int iconDrawable;

        /**
         * Copies the id, name, on/off flag and icon from the enum constant, so the entity carries
         * no reference to the enum itself.
         */
        public ToggleEntity(ToggleType toggleType) {
            this.toggleTypeId = toggleType.getId();
            this.name = toggleType.getName();
            this.isOnOff = toggleType.isOnOff();
            this.iconDrawable = toggleType.getIconDrawable();
        }


        /**
         * Reads the fields in exactly the order writeToParcel writes them. The boolean travels as
         * an int, and any value other than 1 reads back as false.
         */
        protected ToggleEntity(Parcel in) {
            toggleTypeId = in.readInt();
            name = in.readString();
            isOnOff = in.readInt() == 1;
            iconDrawable = in.readInt();
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Write order here must stay in step with the Parcel constructor; reordering either
            // side would shift every field that follows.
            parcel.writeInt(toggleTypeId);
            parcel.writeString(name);
            parcel.writeInt(isOnOff ? 1 : 0);
            parcel.writeInt(iconDrawable);
        }


        public final Creator<ToggleEntity> CREATOR = new Creator<ToggleEntity>() {
            @Override
            public ToggleEntity createFromParcel(Parcel in) {
                return new ToggleEntity(in);
            }

            @Override
            public ToggleEntity[] newArray(int size) {
                return new ToggleEntity[size];
            }
        };


    }


    // toggle group item
    public class Group extends ExpandableGroup<ToggleEntity> {


        /**
         * The title becomes the header text shown by onBindGroupViewHolder, and the items become
         * the child rows, in the order given.
         */
        public Group(String title, List<ToggleEntity> items) {
            super(title, items);
        }
    }


    // HEADER
    public class HeaderVH extends GroupViewHolder {
        public TextView tv_header;
        public ImageView imv_icon;

        /**
         * Looks up the header text and the plus/minus icon once, so binding does not search the
         * view tree each time.
         */
        public HeaderVH(View itemView) {
            super(itemView);
            tv_header = (TextView) itemView.findViewById(R.id.tv_header);
            imv_icon = (ImageView) itemView.findViewById(R.id.imv_icon);
        }

        /**
         * expandablerecyclerview 1.0 calls this on the tap that closes the group (toggleGroup
         * returns the earlier, open state), so the header icon turns back to plus.
         */
        @Override
        public void expand() {
            super.expand();
            imv_icon.setImageResource(R.drawable.icon_plus);
        }

        /**
         * Called on the tap that opens the group, so the header icon turns to minus.
         */
        @Override
        public void collapse() {
            super.collapse();
            imv_icon.setImageResource(R.drawable.icon_minus);
        }
    }


    // ITEM
    private class ToggleViewHolder extends ChildViewHolder {
        public ImageView imv_icon;
        public TextView tv_name;
        public AppCompatCheckBox cb_1st;
        public AppCompatCheckBox cb_2nd;

        /**
         * Finds the icon, the name and both checkboxes once per inflated row; the adapter rebinds
         * them for whichever toggle the recycled row shows next.
         */
        public ToggleViewHolder(View itemView) {
            super(itemView);
            imv_icon = (ImageView) itemView.findViewById(R.id.imv_icon);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            cb_1st = (AppCompatCheckBox) itemView.findViewById(R.id.cb_1st);
            cb_2nd = (AppCompatCheckBox) itemView.findViewById(R.id.cb_2nd);
        }
    }

    // adapter
    private class ToggleAdapter extends ExpandableRecyclerViewAdapter<HeaderVH, ToggleViewHolder> {


        /**
         * The library flattens these groups into rows, and group order follows arrayGroup as built
         * by initData.
         */
        public ToggleAdapter(List<? extends ExpandableGroup> groups) {
            super(groups);
        }

        @Override
        public HeaderVH onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, because RecyclerView attaches the holder's view
            // itself.
            return new HeaderVH(LayoutInflater.from(getContext()).inflate(R.layout.item_header_toggle_layout, parent, false));
        }

        @Override
        public ToggleViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            return new ToggleViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_toggle_layout, parent, false));
        }

        @Override
        public void onBindChildViewHolder(ToggleViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
            // childIndex is the row's index inside its group. The cast holds because every group
            // built in initData contains only ToggleEntity items.
            final ToggleEntity toggleEntity = (ToggleEntity) group.getItems().get(childIndex);
            ToggleType toggleType = ToggleType.getToggleType(toggleEntity.toggleTypeId);
            holder.tv_name.setText(toggleType.getName());

            // Listeners are cleared before the setChecked calls below because a recycled holder
            // still carries the listeners from its earlier bind. Otherwise setChecked would fire
            // them, read the tag set just below, and add or remove this row's toggle in the
            // session lists, then post an event, even though the user touched nothing.
            holder.cb_1st.setOnCheckedChangeListener(null);
            holder.cb_2nd.setOnCheckedChangeListener(null);

            // The id is stored as the tag so each listener reads it from the button it fires on,
            // not from the entity captured at bind time.
            holder.cb_1st.setTag(toggleType.getId());
            holder.cb_2nd.setTag(toggleType.getId());

            // Checked when the toggle's id appears anywhere in usedToggleType1. Matching uses
            // getId, so one or more matching entries both give true.
            boolean aCheck = false;
            for (int i = 0; i < ContextSessionData.getInstance(getContext()).usedToggleType1.size(); i++) {
                if (ContextSessionData.getInstance(getContext()).usedToggleType1.get(i).getId() == toggleType.getId()) {
                    aCheck = true;
                    break;
                }
            }

            // Same lookup against usedToggleType2 for the second checkbox.
            boolean bCheck = false;
            for (int i = 0; i < ContextSessionData.getInstance(getContext()).usedToggleType2.size(); i++) {
                if (ContextSessionData.getInstance(getContext()).usedToggleType2.get(i).getId() == toggleType.getId()) {
                    bCheck = true;
                    break;
                }
            }
            holder.cb_1st.setChecked(aCheck);
            holder.cb_2nd.setChecked(bCheck);
            holder.cb_1st.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The tag was set to this row's id before the listener was attached, so the
                    // cast to int always finds an Integer here.
                    int clicktypeID = (int) compoundButton.getTag();

                    // b is the new checked state: true adds the toggle to the first list, and
                    // false removes it.
                    if (b) {
                        //add
                        if (ContextSessionData.getInstance(getContext()).usedToggleType1.size() >= ToggleService.MAX_TOGGLES) {
                            // Once the first list already holds ToggleService.MAX_TOGGLES entries,
                            // the tick is undone. setChecked(false) fires this listener again with
                            // b false; that call finds no matching id in the list, because the id
                            // was never added, so nothing is saved, but it still posts the event.
                            // The outer call then returns without posting a second one.
                            Toast.makeText(getActivity(), "Can not add more than 8 toggles in a notification", Toast.LENGTH_LONG).show();
                            compoundButton.setChecked(false);
                            return;
                        }
                        // Prevents a duplicate entry if the id is already present. In that case
                        // nothing is saved, but the event below is still posted.
                        boolean check = false;
                        for (int i = 0; i < ContextSessionData.getInstance(getContext()).usedToggleType1.size(); i++) {
                            if (ContextSessionData.getInstance(getContext()).usedToggleType1.get(i).getId() == clicktypeID) {
                                check = true;
                                break;
                            }
                        }
                        if (!check) {
                            // The type and an empty package name are added together, so
                            // usedToggleType1 and appPackageName1 stay the same length and index i
                            // in one matches index i in the other. Saving right after each change
                            // keeps preferences in step with the lists.
                            ContextSessionData.getInstance(getContext()).usedToggleType1.add(ToggleType.getToggleType(clicktypeID));
                            ContextSessionData.getInstance(getContext()).appPackageName1.add("");
                            ContextSessionData.getInstance(getContext()).overwriteDataToPreferences();
                        }
                    } else {
                        //remove
                        for (int i = 0; i < ContextSessionData.getInstance(getContext()).usedToggleType1.size(); i++) {
                            // Removes the first matching entry from both parallel lists at the
                            // same index, then stops. The break right after makes removing inside
                            // the loop safe, since no index after the removed one is visited.
                            if (ContextSessionData.getInstance(getContext()).usedToggleType1.get(i).getId() == clicktypeID) {
                                ContextSessionData.getInstance(getContext()).usedToggleType1.remove(i);
                                ContextSessionData.getInstance(getContext()).appPackageName1.remove(i);
                                ContextSessionData.getInstance(getContext()).overwriteDataToPreferences();

                                break;
                            }
                        }
                    }

                    // Posted after every change attempt, whether or not a list changed, so any
                    // AddRemoveToggleMessageEvent subscriber can reread the session lists.
                    EventBus.getDefault().post(new ToggleService.AddRemoveToggleMessageEvent());
                }
            });

            // Same flow as the first checkbox, but it works on usedToggleType2 and appPackageName2
            // and applies its own MAX_TOGGLES check to that list.
            holder.cb_2nd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    int clicktypeID = (int) compoundButton.getTag();

                    if (b) {
                        //add
                        if (ContextSessionData.getInstance(getContext()).usedToggleType2.size() >= ToggleService.MAX_TOGGLES) {
                            Toast.makeText(getActivity(), "Can not add more than 8 toggles in a notification", Toast.LENGTH_LONG).show();
                            compoundButton.setChecked(false);
                            return;
                        }
                        boolean check = false;
                        for (int i = 0; i < ContextSessionData.getInstance(getContext()).usedToggleType2.size(); i++) {
                            if (ContextSessionData.getInstance(getContext()).usedToggleType2.get(i).getId() == clicktypeID) {
                                check = true;
                                break;
                            }
                        }
                        if (!check) {
                            ContextSessionData.getInstance(getContext()).usedToggleType2.add(ToggleType.getToggleType(clicktypeID));
                            ContextSessionData.getInstance(getContext()).appPackageName2.add("");
                            ContextSessionData.getInstance(getContext()).overwriteDataToPreferences();
                        }
                    } else {
                        //remove
                        for (int i = 0; i < ContextSessionData.getInstance(getContext()).usedToggleType2.size(); i++) {
                            if (ContextSessionData.getInstance(getContext()).usedToggleType2.get(i).getId() == clicktypeID) {
                                ContextSessionData.getInstance(getContext()).usedToggleType2.remove(i);
                                ContextSessionData.getInstance(getContext()).appPackageName2.remove(i);
                                ContextSessionData.getInstance(getContext()).overwriteDataToPreferences();

                                break;
                            }
                        }
                    }


                    EventBus.getDefault().post(new ToggleService.AddRemoveToggleMessageEvent());
                }
            });


            // Sets the row icon from the toggle type. A type with no case here leaves the image
            // view showing whatever it held before this bind.
            switch (toggleType) {
                case WIFI_ON_OFF:
                    holder.imv_icon.setImageResource(R.drawable.toggle_wifi);
                    break;
                case WIFI_NETWORK:
                    holder.imv_icon.setImageResource(R.drawable.toggle_wifinetwork);
                    break;
                case WIFI_ADVANCE_SETTING:
                    holder.imv_icon.setImageResource(R.drawable.toggle_wifisettings);

                    break;
                case WIFI_TETHERING:
                    holder.imv_icon.setImageResource(R.drawable.toggle_wifi_tether);
                    break;
                case BLUE_TOOTH_ON_OFF:
                    holder.imv_icon.setImageResource(R.drawable.toggle_btonoff);
                    break;
                case BLUE_TOOTH_SETTING:
                    holder.imv_icon.setImageResource(R.drawable.toggle_btsettings);
                    break;
                case BLUE_TOOTH_VISIBILITY:
                    holder.imv_icon.setImageResource(R.drawable.toggle_btvisibility);

                    break;
                case BLUE_TOOTH_TETHERING:
                    holder.imv_icon.setImageResource(R.drawable.toggle_btthethering);
                    break;
                case AIR_PLANE_ON_OFF:
                    holder.imv_icon.setImageResource(R.drawable.toggle_airplane);

                    break;
                case MOBILE_DATA_ON_OFF:
                    // Mobile data on/off uses the same drawable as the DATA_USAGE row further
                    // down.
                    holder.imv_icon.setImageResource(R.drawable.toggle_datausage);
                    break;
                case MOBILE_DATA_SETTING:
                    holder.imv_icon.setImageResource(R.drawable.toggle_mobile_data_settings);


                    break;
                case USB_TETHERING:
                    holder.imv_icon.setImageResource(R.drawable.toggle_tethering);
                    break;
                case SOUND_SILENT:
                    // All three sound entries share the toggle_sound_on drawable, so these rows
                    // differ only by their name text.
                    holder.imv_icon.setImageResource(R.drawable.toggle_sound_on);

                    break;
                case SOUND_SILENT_VIBRATE:
                    holder.imv_icon.setImageResource(R.drawable.toggle_sound_on);

                    break;
                case SOUND_MENU:
                    holder.imv_icon.setImageResource(R.drawable.toggle_sound_on);
                    break;
                case BRIGHTNESS:
                    holder.imv_icon.setImageResource(R.drawable.toggle_brightness);
                    break;
                case WAKE_LOCK:
                    holder.imv_icon.setImageResource(R.drawable.toggle_wakelock);
                    break;
                case ROTATION_LOCK:
                    holder.imv_icon.setImageResource(R.drawable.toggle_rotation);
                    break;
                case GPS:
                    holder.imv_icon.setImageResource(R.drawable.toggle_gps);
                    break;
                case BATTERY:
                    holder.imv_icon.setImageResource(R.drawable.toggle_battery);
                    break;
                case DATA_USAGE:
                    holder.imv_icon.setImageResource(R.drawable.toggle_datausage);
                    break;
                case LOCK_NOW:
                    holder.imv_icon.setImageResource(R.drawable.toggle_lock);
                    break;
                case FLASH_LIGHT:
                    holder.imv_icon.setImageResource(R.drawable.toggle_flashlight);
                    break;
                case CAMERA:
                    holder.imv_icon.setImageResource(R.drawable.toggle_camera);
                    break;
                case ALARM:
                    holder.imv_icon.setImageResource(R.drawable.toggle_alarm);
                    break;
                case WALLPAPER:
                    holder.imv_icon.setImageResource(R.drawable.toggle_wallpaper);
                    break;
                case RECENT_APP:
                    holder.imv_icon.setImageResource(R.drawable.toggle_recent);
                    break;
                case HOME_SCREEN:
                    holder.imv_icon.setImageResource(R.drawable.toggle_home);
                    break;
            }
        }

        @Override
        public void onBindGroupViewHolder(HeaderVH holder, int flatPosition, ExpandableGroup group) {
            // The icon is chosen from the current expanded state, using the flat position the
            // adapter passes in: minus when the group is open, plus when it is closed. It must
            // agree with HeaderVH's expand and collapse, so that a rebound header shows the same
            // icon as one that was just tapped.
            if (isGroupExpanded(flatPosition)) {
                holder.imv_icon.setImageResource(R.drawable.icon_minus);
            } else {
                holder.imv_icon.setImageResource(R.drawable.icon_plus);
            }
            holder.tv_header.setText(group.getTitle());
        }
    }


}

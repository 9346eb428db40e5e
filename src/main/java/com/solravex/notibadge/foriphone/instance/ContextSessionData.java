/*
 * Keeps the app's user settings in memory as public fields and mirrors them to a private
 * SharedPreferences file. The constructor loads every stored value, callers change the fields
 * directly, and overwriteDataToPreferences writes them all back. One shared instance is created by
 * getInstance(Context); the no-argument getInstance only returns that instance, so it yields null
 * until the Context version has run once. Each of the two toggle lists is paired with a
 * package-name list of the same length, and each pair is flattened into one comma-separated
 * string.
 */
package com.solravex.notibadge.foriphone.instance;

import android.content.Context;
import android.content.SharedPreferences;

import com.solravex.notibadge.foriphone.ToggleType;
import com.solravex.notibadge.foriphone.model.ApplicationInfoToShow;
import com.solravex.notibadge.foriphone.ultil.Ultility;

import java.util.ArrayList;

public class ContextSessionData {

    public boolean chooseOptionFirstTime = false;
    public static final String PREF_NAME = "PREF_NAME.IOS_NOTIFICATION_PREF";

    private static ContextSessionData instance = null;
    private Context context;
    private SharedPreferences preferences;

    public boolean isEnable;
    public boolean isShowSignal;
    public boolean isShowBatteryPercentage;
    public TIME_FORMAT time_format;
    public String customizeCarrierName;
    public boolean weatherToggleOn;
    public boolean askLike;

    public boolean usedHeadUp = false;
    public boolean showToggleTutorial = false;

    public ArrayList<ToggleType> usedToggleType1;
    public ArrayList<ToggleType> usedToggleType2;
    public ArrayList<String> appPackageName1;
    public ArrayList<String> appPackageName2;

    public ArrayList<ApplicationInfoToShow> arrApp;

    /**
     * The lists are created before getDataFromPreferences runs because the loader appends to them
     * rather than assigning new ones.
     */
    public ContextSessionData(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.usedToggleType1 = new ArrayList<>();
        this.usedToggleType2 = new ArrayList<>();
        this.appPackageName1 = new ArrayList<>();
        this.appPackageName2 = new ArrayList<>();
        this.arrApp = new ArrayList<>();
        getDataFromPreferences();
    }

    /**
     * Each key gets its own edit and apply, so the values are queued one by one rather than in a
     * single commit. time_format must be non-null here, since its id is read.
     */
    public void overwriteDataToPreferences() {
        preferences.edit().putBoolean("isEnable", isEnable).apply();
        preferences.edit().putBoolean("isShowSignal", isShowSignal).apply();
        preferences.edit().putBoolean("isShowBatteryPercentage", isShowBatteryPercentage).apply();
        preferences.edit().putInt("time_format", time_format.getId()).apply();
        preferences.edit().putString("customizeCarrierName", customizeCarrierName).apply();

        // Toggles are saved as "id,"; toggle 29 also carries its package as "id|package,"
        StringBuilder builder = new StringBuilder();
        int i;
        // appPackageName1 is read at the same index as usedToggleType1, so the two lists must stay
        // aligned; a toggle with id 2 followed by an APP toggle with package x.y is stored as
        // "2,<APP id>|x.y,".
        for (i = 0; i < usedToggleType1.size(); i++) {
            if (usedToggleType1.get(i).getId() != ToggleType.APP.getId()) {
                builder.append(usedToggleType1.get(i).getId()).append(",");
            } else {
                builder.append(usedToggleType1.get(i).getId() + "|" + appPackageName1.get(i)).append(",");
            }
        }
        preferences.edit().putString("usedToggleType1", builder.toString()).apply();

        // The second list is encoded the same way into its own key, paired with appPackageName2.
        builder = new StringBuilder();
        for (i = 0; i < usedToggleType2.size(); i++) {
            if (usedToggleType2.get(i).getId() != ToggleType.APP.getId()) {
                builder.append(usedToggleType2.get(i).getId()).append(",");
            } else {
                builder.append(usedToggleType2.get(i).getId() + "|" + appPackageName2.get(i)).append(",");
            }
        }
        preferences.edit().putString("usedToggleType2", builder.toString()).apply();

        preferences.edit().putBoolean("weatherToggleOn", weatherToggleOn).apply();
        preferences.edit().putBoolean("askLike", askLike).apply();
        preferences.edit().putBoolean("chooseOptionFirstTime", chooseOptionFirstTime).apply();
        preferences.edit().putBoolean("usedHeadUp", usedHeadUp).apply();
        preferences.edit().putBoolean("showToggleTutorial", showToggleTutorial).apply();
    }

    /**
     * Reads each key with its default, so a fresh install gets isEnable false, signal and battery
     * percentage shown, time format id 0 and an empty carrier name. The toggle lists are appended
     * to, not cleared, so they are expected to be empty on entry, as the constructor leaves them.
     */
    public void getDataFromPreferences() {
        isEnable = preferences.getBoolean("isEnable", false);
        isShowSignal = preferences.getBoolean("isShowSignal", true);
        isShowBatteryPercentage = preferences.getBoolean("isShowBatteryPercentage", true);
        // fromId gives null for an id that matches none of the TIME_FORMAT constants.
        time_format = TIME_FORMAT.fromId(preferences.getInt("time_format", 0));
        customizeCarrierName = preferences.getString("customizeCarrierName", "");

        String value = preferences.getString("usedToggleType1", "");
        // An empty string means no toggles were saved; skipping it avoids parsing the single empty
        // piece that split would return for it.
        if (!value.equals("")) {
            // Java's split drops the trailing empty piece, so "2,9|a.b," yields "2" and "9|a.b":
            // toggle 2 with package "" and toggle 9 with package "a.b".
            String[] temp = value.split(",");
            String[] special;
            int id;
            String packageName;

            for (int i = 0; i < temp.length; i++) {

                if (temp[i].contains("|")) {
                    special = temp[i].split("\\|");
                    Ultility.log("special length = " + special.length);
                    id = Integer.parseInt(special[0]);
                    // An entry saved as "9|" splits to just "9" because the empty tail is dropped,
                    // so the package falls back to "".
                    packageName = special.length > 1 ? special[1] : "";
                    usedToggleType1.add(ToggleType.getToggleType(id));
                    appPackageName1.add(packageName);

                } else {
                    usedToggleType1.add(ToggleType.getToggleType(Integer.parseInt(temp[i])));
                    // An empty package keeps appPackageName1 the same length as usedToggleType1.
                    appPackageName1.add("");
                }
            }
        }

        // Same decoding as above for the second toggle list and its package names.
        value = preferences.getString("usedToggleType2", "");
        if (!value.equals("")) {
            String[] temp = value.split(",");
            String[] special;
            int id;
            String packageName;

            for (int i = 0; i < temp.length; i++) {
                if (temp[i].contains("|")) {
                    special = temp[i].split("\\|");
                    id = Integer.parseInt(special[0]);
                    packageName = special.length > 1 ? special[1] : "";
                    usedToggleType2.add(ToggleType.getToggleType(id));
                    appPackageName2.add(packageName);

                } else {
                    usedToggleType2.add(ToggleType.getToggleType(Integer.parseInt(temp[i])));
                    appPackageName2.add("");
                }

            }
        }

        weatherToggleOn = preferences.getBoolean("weatherToggleOn", false);
        askLike = preferences.getBoolean("askLike", false);
        chooseOptionFirstTime = preferences.getBoolean("chooseOptionFirstTime", false);
        usedHeadUp = preferences.getBoolean("usedHeadUp", false);
        // The toggle tutorial defaults to shown, unlike the other flags read here, which default
        // to false.
        showToggleTutorial = preferences.getBoolean("showToggleTutorial", true);
    }

    /**
     * Lazily creates the one shared instance; once it exists, the Context passed on later calls is
     * ignored.
     */
    public static ContextSessionData getInstance(Context context) {
        if(instance == null)
            instance = new ContextSessionData(context);
        return instance;
    }

    public static ContextSessionData getInstance() {
        return instance;
    }

    /**
     * Each time format carries the int id under which it is stored in preferences.
     */
    public enum TIME_FORMAT {
        TIME_24H(0),
        TIME_AM(1),
        AM_TIME(2);

        private int id;

        TIME_FORMAT(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Linear search over the constants: fromId(1) returns TIME_AM, while an unknown id such as
         * 5 returns null.
         */
        public static TIME_FORMAT fromId(int id) {
            for (TIME_FORMAT type : values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            return null;
        }
    }
}

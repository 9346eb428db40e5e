/*
 * Lists the available toggles, each carrying a numeric id, a display label, an on/off flag and an
 * icon drawable resource. The constructor fixes these values per constant and the getters only
 * read them. getToggleType turns a stored integer id back into its constant, and falls back to
 * WIFI_ON_OFF when no constant matches.
 */
package com.solravex.notibadge.foriphone;

public enum ToggleType {

    WIFI_ON_OFF(0, "WiFi", true, R.drawable.toggle_wifi),
    WIFI_NETWORK(1, "WiFi Networks", false, R.drawable.toggle_wifinetwork),
    WIFI_ADVANCE_SETTING(2, "WiFi advanced settings", false, R.drawable.toggle_wifisettings),
    WIFI_TETHERING(3, "WiFi - Tethering", true, R.drawable.toggle_wifi_tether),

    BLUE_TOOTH_ON_OFF(4, "Bluetooth", true, R.drawable.toggle_btonoff),
    BLUE_TOOTH_SETTING(5, "Bluetooth Settings", false, R.drawable.toggle_btsettings),
    BLUE_TOOTH_VISIBILITY(6, "Bluetooth visibility", true, R.drawable.toggle_btvisibility),
    BLUE_TOOTH_TETHERING(7, "Bluetooth - Tethering", true, R.drawable.toggle_btthethering),

    AIR_PLANE_ON_OFF(8, "Flight mode", true, R.drawable.toggle_airplane),

    MOBILE_DATA_ON_OFF(9, "Mobile data", true, R.drawable.toggle_mobile_data),
    MOBILE_DATA_SETTING(10, "Mobile data settings", false, R.drawable.toggle_mobile_data_settings),

    USB_TETHERING(11, "USB - Tethering", false, R.drawable.toggle_usb),

    /**
     * Ids jump from 11 to 13 here, so no constant has id 12. A lookup of 12 therefore returns the
     * fallback. Both silent sound entries and the sound menu share the same icon.
     */
    SOUND_SILENT(13, "Sound - Silent", true, R.drawable.toggle_sound_on),
    SOUND_SILENT_VIBRATE(14, "Sound - Silent - Vibrate", true, R.drawable.toggle_sound_on),

    SOUND_MENU(15, "Sound menu", false, R.drawable.toggle_sound_on),
    BRIGHTNESS(16, "Brightness menu", false, R.drawable.toggle_brightness),
    WAKE_LOCK(17, "Wake lock", true, R.drawable.toggle_wakelock),
    ROTATION_LOCK(18, "Rotation lock", true, R.drawable.toggle_rotation),
    GPS(19, "GPS", true, R.drawable.toggle_gps),
    BATTERY(20, "Battery", false, R.drawable.toggle_battery),
    DATA_USAGE(21, "Data usage", false, R.drawable.toggle_datausage),
    LOCK_NOW(22, "Lock now", false, R.drawable.toggle_lock),
    FLASH_LIGHT(23, "Flash light", true, R.drawable.toggle_flashlight),

    CAMERA(24, "Camera", false, R.drawable.toggle_camera),
    ALARM(25, "Alarm", false, R.drawable.toggle_alarm),
    WALLPAPER(26, "Wallpaper", false, R.drawable.toggle_wallpaper),
    RECENT_APP(27, "Recent Apps", false, R.drawable.toggle_recent),
    HOME_SCREEN(28, "Home screen", false, R.drawable.toggle_home),

    /**
     * APP carries an empty name and an icon value of zero, unlike every other constant.
     */
    APP(29, "", false, 0),

    ;
    /**
     * The id, not the ordinal, is the value getToggleType matches. Each shown constant has a
     * distinct id.
     */
    int id;
    String name;
    boolean isOnOff;
    int iconDrawable;

    ToggleType(int id, String name, boolean isOnOff, int iconDrawable) {
        this.id = id;
        this.name = name;
        this.isOnOff = isOnOff;
        this.iconDrawable = iconDrawable;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOnOff() {
        return isOnOff;
    }

    public int getIconDrawable() {
        return iconDrawable;
    }

    /**
     * Scans values() in declaration order and returns the first id match. An unknown value such as
     * 12 or -1 yields WIFI_ON_OFF rather than null, so callers cannot tell id 0 apart from an
     * unmatched id.
     */
    public static ToggleType getToggleType(int value) {
        for(ToggleType type : ToggleType.values()) {
            if(type.getId() == value) {
                return type;
            }
        }
        return WIFI_ON_OFF;
    }
}

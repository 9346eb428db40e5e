/*
 * Shared constants: three integer notification identifiers and the action string used for
 * notification clicks.
 */
package com.solravex.notibadge.foriphone;

public class ToggleConfig {

    public static final int NOTIFICATION_ID1 = 1321;
    public static final int NOTIFICATION_ID2 = 21521;
    public static final int NOTIFICATION_WEATHER_ID = 12876;

    public static final String NOTIFICATION_CLICK = "NOTIFICATION_CLICK";
}

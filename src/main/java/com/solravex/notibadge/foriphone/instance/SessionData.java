/*
 * Holds three runtime on/off flags in one lazily created shared instance; nothing here saves them,
 * so they start false whenever the instance is first created.
 */
package com.solravex.notibadge.foriphone.instance;

public class SessionData {
    private static SessionData instance = null;

    public boolean isNightShiftOn = false;
    public boolean isWakelockOn = false;
    public boolean isFlashLightTurnOn = false;

    public static SessionData getInstance() {
        if (instance == null)
            instance = new SessionData();
        return instance;
    }

}

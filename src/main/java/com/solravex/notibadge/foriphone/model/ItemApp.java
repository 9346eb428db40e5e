/*
 * Holds a launcher app's name and package name, both fixed at construction, together with its icon
 * as a Bitmap, the only field that can be replaced later through setIcon.
 */
package com.solravex.notibadge.foriphone.model;

import android.graphics.Bitmap;

/**
 * A launcher app found by the panel's search.
 */
public class ItemApp {
    private String name;
    private String packageName;
    private Bitmap icon;

    public ItemApp(String name, String packageName, Bitmap icon) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }
}

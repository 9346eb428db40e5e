package com.solravex.notibadge.foriphone.model;

/**
 * A launcher app listed in the toggle settings; the icon is kept as PNG bytes.
 */
public class ApplicationInfoToShow {
    private String name;
    private String packageName;
    private byte[] icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }
}

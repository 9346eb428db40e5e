// Stand-in for the maker's rate prompt, which no registry serves: a plain "rate this app" dialog
// shown at most once per run.
package com.google.firebase.driver;

import android.app.Activity;
import android.app.AlertDialog;

public class RateDialog {
    private static boolean shown = false;
    private final Activity activity;

    private RateDialog(Activity activity) {
        this.activity = activity;
    }

    public static RateDialog build(Activity activity) {
        return new RateDialog(activity);
    }

    /**
     * Returns true when it showed the prompt, so the caller keeps the back press.
     */
    public boolean showRate() {
        if (shown) {
            return false;
        }
        shown = true;
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("Do you like this app? Please rate it.")
                .setPositiveButton("Rate", null)
                .setNegativeButton("Later", null)
                .show();
        return true;
    }
}

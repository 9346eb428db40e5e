package com.solravex.notibadge.foriphone;

import android.content.Context;

import com.solravex.notibadge.foriphone.ultil.Ultility;

/**
 * Screen values that the overlay windows need. The constructor reads them from the device.
 */
public class Config {
    public static int STATUS_BAR_DEFAULT_HEIGHT;

    public Config(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        STATUS_BAR_DEFAULT_HEIGHT = resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
        if (STATUS_BAR_DEFAULT_HEIGHT <= 0) {
            STATUS_BAR_DEFAULT_HEIGHT = Ultility.dpToPx(context, 24);
        }
    }
}

// Stand-in for the maker's own SDK start-up call, which no registry serves. Nothing in the app
// reads what it would set up, so it does nothing.
package com.google.firebase.driver;

import android.content.Context;

public class Phoenix {
    public static void Init(Context context) {
    }
}

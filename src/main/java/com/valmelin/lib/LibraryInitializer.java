package com.valmelin.lib;

import android.content.Context;

/** Set-up of the library, run once per start of the app: counts the start for the rate prompt. */
public class LibraryInitializer {

    public static void initialize(Context context) {
        RateManager.countStart(context);
    }
}

package com.dorsalio.mdfsdas.sarewe;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad service: it shows no ad and leaves the ad layout empty. */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}

package com.google.android.gms.common;

/** The one id that Firebase Analytics takes from its own R, which AARs don't carry: an id of "android". */
public final class R {
    public static final class string {
        public static final int common_google_play_services_unknown_issue = android.R.string.ok;
    }
}

package com.lorvovik;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * One Firebase Analytics handle for the app, with the naming rules that Firebase Analytics puts on
 * event names, parameter names and parameter values.
 */
public class Firebase {
    private static Firebase instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private Firebase(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    public static synchronized Firebase getInstance(Context context) {
        if (instance == null) {
            instance = new Firebase(context);
        }
        return instance;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    // Event and parameter names take letters, digits and '_' only, 40 characters at most.
    public String validateKey(String key) {
        String valid = key.replaceAll("[^A-Za-z0-9_]", "_");
        return valid.length() > 40 ? valid.substring(0, 40) : valid;
    }

    // Parameter values are 100 characters at most.
    public String cutStringIfNecessary(String value) {
        return value.length() > 100 ? value.substring(0, 100) : value;
    }
}

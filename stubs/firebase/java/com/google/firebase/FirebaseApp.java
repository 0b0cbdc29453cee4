/*
 * Stand-in for Firebase's FirebaseApp, not the real SDK: Firebase's client gets push tokens only
 * from Google's servers, which no machine here reaches. It holds just what PushRegistrar calls.
 */
package com.google.firebase;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** This install counts as configured: the first call registers its one app. */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        if (instance == null) instance = new FirebaseApp(context.getApplicationContext());
        List<FirebaseApp> apps = new ArrayList<>();
        apps.add(instance);
        return apps;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}

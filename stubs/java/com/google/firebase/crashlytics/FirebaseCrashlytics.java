package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics, a crash reporting service whose servers can't be had here.
 * Only what the app calls: getInstance() and recordException(Throwable), which reports nothing.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
    }
}

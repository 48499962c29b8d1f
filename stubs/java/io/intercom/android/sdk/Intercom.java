package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

/**
 * Stand-in for the Intercom Android SDK, a customer-messaging service whose SDK can't be built
 * here (it needs Compose, Kotlin and resources newer than Debian's aapt builds). Only what the app
 * calls; every call is accepted and does nothing, with no network.
 */
public class Intercom {
    public enum Visibility { VISIBLE, GONE }

    public static final Visibility VISIBLE = Visibility.VISIBLE;
    public static final Visibility GONE = Visibility.GONE;

    private static final Intercom CLIENT = new Intercom();

    public static void initialize(Application application, String apiKey, String appId) {
    }

    public static Intercom client() {
        return CLIENT;
    }

    public void registerIdentifiedUser(Registration registration) {
    }

    public void updateUser(UserAttributes userAttributes) {
    }

    public void logout() {
    }

    public void logEvent(String eventName) {
    }

    public void setLauncherVisibility(Visibility visibility) {
    }
}

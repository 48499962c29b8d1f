package io.intercom.android.sdk.identity;

/**
 * Stand-in for Intercom's user registration (see io.intercom.android.sdk.Intercom), whose SDK
 * can't be built here. Only what the app calls: create() and withUserId(String).
 */
public class Registration {
    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        return this;
    }
}

package io.intercom.android.sdk;

import java.util.Map;

/**
 * Stand-in for Intercom's user attributes (see Intercom), whose SDK can't be built here. Only
 * what the app calls: new Builder().withCustomAttributes(Map).build().
 */
public class UserAttributes {
    public static class Builder {
        public Builder withCustomAttributes(Map<String, ?> attributes) {
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes();
        }
    }
}

package com.amazonaws.mobile.client;

import com.amazonaws.mobile.config.AWSConfiguration;

/**
 * Stand-in for AWS's sign-in client (aws-android-sdk-mobile-client), which is not used here: the
 * app signs S3 requests with its own keys. Only getInstance().getConfiguration() is called, and
 * nothing calls initialize(), so there is no configuration: it returns null, which
 * TransferUtility.Builder.awsConfiguration(...) accepts (build() then skips the configuration).
 */
public class AWSMobileClient {
    private static final AWSMobileClient INSTANCE = new AWSMobileClient();

    public static AWSMobileClient getInstance() {
        return INSTANCE;
    }

    public AWSConfiguration getConfiguration() {
        return null;
    }
}

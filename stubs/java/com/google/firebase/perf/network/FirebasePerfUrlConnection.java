package com.google.firebase.perf.network;

import java.net.URLConnection;

/**
 * Stand-in for Firebase Performance's URLConnection instrumentation, a performance reporting
 * service whose servers can't be had here. instrument hands the connection back unchanged.
 */
public class FirebasePerfUrlConnection {
    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}

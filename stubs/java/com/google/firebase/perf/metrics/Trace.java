package com.google.firebase.perf.metrics;

/**
 * Stand-in for a Firebase Performance trace (see FirebasePerformance), whose servers can't be had
 * here. Only what the app calls: putAttribute(String, String), which reports nothing.
 */
public class Trace {
    public void putAttribute(String attribute, String value) {
    }
}

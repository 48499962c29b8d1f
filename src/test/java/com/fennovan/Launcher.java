package com.fennovan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app from its launcher under Robolectric (the host) and
 * prints the screen it lands on. Not a test: surefire runs it only when named with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        Host.boot();
        Host.start(SplashActivity.class);
        Host.waitFor(() -> !(Host.current() instanceof SplashActivity), 10000);
        System.out.println("Screen shown: " + (Host.current() == null ? "none" : Host.current().getClass().getSimpleName()));
    }
}

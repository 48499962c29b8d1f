package com.fennovan;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account and navigation jobs (J1–J11), run from the app's start against the stubs. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Before
    public void boot() {
        Host.boot();
    }

    @Test
    public void freshInstallStartsAtLogin() {
        Host.start(SplashActivity.class);
        assertTrue(Host.waitForScreen(LoginActivity.class, 10000) != null);
    }

    @Test
    public void logInShowsTheUsersProjects() {
        WelcomeActivity home = Host.logIn("anna", "anna-pass");
        assertTrue(home != null);
        assertTrue(Host.waitFor(() -> NVContext.projects != null && NVContext.projects.size() == 3, 10000));
    }
}

/*
 * Drives the app through Robolectric from the splash screen onward, checking login, terms
 * acceptance, the project list with its recents and search, history preferences that purge
 * uploaded notes on the next start, help mail, log out and the server-status screen. Each test
 * begins with Host.boot and uses Host to start activities, wait for screens or conditions, and
 * follow clicks before asserting. Private helpers fill the login form, tap the drawer's log-out
 * item, open a project card, read row texts and dialogs, and seed uploaded notes into NoteStore so
 * the purge can be checked by file id.
 */
package com.fennovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fennovan.adapter.ProjectAdapter;
import com.fennovan.model.Note;
import com.fennovan.storage.DataStore;
import com.fennovan.storage.NoteStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Account and navigation jobs, run from the app's start against the stubs. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h1000dp")
public class AccountJobsTest {
    /**
     * Millisecond durations that match System.currentTimeMillis, used to back-date notes for the
     * history purge.
     */
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    @Before
    public void boot() {
        Host.boot();
    }

    @Test
    public void freshInstallStartsAtLogin() {
        // Location permission is granted first so the splash screen can listen for a location fix;
        // the later assertion checks that the listener was removed once the app moved on to login.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Host.start(SplashActivity.class);
        assertTrue(Host.waitForScreen(LoginActivity.class, 10000) != null);
        // The start screen, gone before a location fix came, no longer listens for one.
        assertTrue(shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void startRestoresTheLoginOrLogsInAgain() {
        // Logging in once stores the login reply, which the following start restores without going
        // online.
        Host.logIn("anna", "anna-pass");
        // a new start restores the stored login reply offline
        Host.boot();
        Host.start(SplashActivity.class);
        assertNotNull(Host.waitForScreen(WelcomeActivity.class, 10000));
        // The three projects come from the restored reply.
        assertEquals(3, NVContext.projects.size());
        // without the stored reply it logs in online while the pager shows; its login button leads on
        NVContext.deleteLoginInfo();
        Host.boot();
        SplashActivity splash = (SplashActivity) Host.start(SplashActivity.class);
        assertTrue(Host.waitFor(() -> splash.login != null && splash.login.isShown(), 10000));
        // Item 3 is the pager page that holds the login button waited for above.
        assertEquals(3, splash.pager.getCurrentItem());
        splash.login.performClick();
        assertNotNull(Host.waitForScreen(WelcomeActivity.class, 10000));
        // the password changed on the server: the home screen's re-login is refused and stored,
        // and the next start goes to the login screen
        DataStore.saveData(NVContext.PASSWORD, "old-pass");
        Host.boot();
        Host.start(SplashActivity.class);
        assertTrue(Host.waitFor(() -> NVContext.projects.isEmpty(), 10000));
        // A second start after the stored refusal must not restore the login.
        Host.boot();
        Host.start(SplashActivity.class);
        assertNotNull(Host.waitForScreen(LoginActivity.class, 10000));
    }

    @Test
    public void logInShowsTheUsersProjects() {
        WelcomeActivity home = Host.logIn("anna", "anna-pass");
        assertTrue(home != null);
        assertTrue(Host.waitFor(() -> NVContext.projects != null && NVContext.projects.size() == 3, 10000));
        // Rows are listed in name order here. rows() reads only laid-out RecyclerView children, so
        // the class's h1000dp qualifier must give a screen tall enough to lay out every row.
        assertEquals(List.of("Depot Inspection", "Harbour Bridge Repair", "Riverside Offices"), rows(home));
        assertEquals("Version 2.8.39 (332)", ((TextView) home.findViewById(R.id.tvVersionNumber)).getText().toString());
        // pull to refresh empties the list, logs in again and rebuilds it
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeContainer);
        // setRefreshing does not call the refresh listener, so the test takes the private
        // mListener field through reflection and calls onRefresh itself, as a pull gesture would.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        Host.follow();
        // Refreshing must end with the list rebuilt to the same three rows.
        assertTrue(Host.waitFor(() -> !swipe.isRefreshing() && rows(home).size() == 3, 10000));
    }

    @Test
    public void loginRefusalsShowTheirMessages() {
        Host.start(SplashActivity.class);
        LoginActivity login = Host.waitForScreen(LoginActivity.class, 10000);
        // Each case holds a username, a password and the exact dialog message expected; the last
        // case uses a single-space password and gets the prompt for a valid username and password.
        String[][] cases = {
                {"anna", "wrong", "Username or password is invalid, please log in again with correct credentials."},
                {"carl", "carl-pass", "Your user account is disabled, please contact your account administrator."},
                {"dora", "dora-pass", "Your account is disabled, please contact your account administrator."},
                {"anna", " ", "Please Enter a valid username and password."}};
        for (String[] c : cases) {
            ((EditText) login.findViewById(R.id.etUsername)).setText(c[0]);
            ((EditText) login.findViewById(R.id.etPassword)).setText(c[1]);
            login.findViewById(R.id.btnLogin).performClick();
            assertTrue(c[2], Host.waitFor(() -> dialogSays(c[2]), 10000));
            // The neutral button dismisses the dialog. The activity must still be the login screen
            // so that the next case reuses the same form.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            Host.follow();
            assertTrue(Host.current() instanceof LoginActivity);
        }
    }

    @Test
    public void requestADemoOpensTheDemoPage() {
        Host.start(SplashActivity.class);
        Host.waitForScreen(LoginActivity.class, 10000).findViewById(R.id.tvRequestDemo).performClick();
        Host.follow();
        // The most recent entry in Host.outside is the intent the tap sent out of the app.
        Intent web = Host.outside.get(Host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(NVContext.requestDemoUrl, web.getDataString());
    }

    @Test
    public void forgotPasswordAsksTheServer() {
        Host.start(SplashActivity.class);
        Host.waitForScreen(LoginActivity.class, 10000).findViewById(R.id.tvForgotPassword).performClick();
        ForgetPasswordActivity forgot = Host.waitForScreen(ForgetPasswordActivity.class, 5000);
        // An empty username gets a prompt, an unknown one gets an error, and a known one gets the
        // address the reset link went to.
        String[][] cases = {{"", "Please enter your username."},
                {"nobody", "No account was found for that username."},
                {"anna", "A reset link has been sent to anna.berg@example.com"}};
        for (String[] c : cases) {
            ((EditText) forgot.findViewById(R.id.etForgotUsername)).setText(c[0]);
            forgot.findViewById(R.id.btnForgotSend).performClick();
            assertTrue(c[1], Host.waitFor(() -> dialogSays(c[1]), 10000));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            Host.follow();
        }
        // After the last dialog closes, the forgot-password screen gives way to login.
        assertNotNull(Host.waitForScreen(LoginActivity.class, 5000));
    }

    @Test
    public void termsAreAcceptedOnceOrDeclined() {
        // ben has not accepted the terms: declining logs out
        Host.start(SplashActivity.class);
        logInAs(Host.waitForScreen(LoginActivity.class, 10000), "ben", "ben-pass");
        Host.waitForScreen(TosActivity.class, 10000).findViewById(R.id.tosDecline).performClick();
        assertNotNull(Host.waitForScreen(LoginActivity.class, 5000));
        // Declining also turns automatic login off, which is stored as the string "0".
        assertEquals("0", DataStore.getData(NVContext.AUTOLOGIN));
        // accepting reaches the server and leads home
        logInAs((LoginActivity) Host.current(), "ben", "ben-pass");
        Host.waitForScreen(TosActivity.class, 10000).findViewById(R.id.tosAccept).performClick();
        assertNotNull(Host.waitForScreen(WelcomeActivity.class, 10000));
        // This user sees two projects once the terms are accepted.
        assertTrue(Host.waitFor(() -> NVContext.projects != null && NVContext.projects.size() == 2, 10000));
        // the server keeps it: the next login goes straight home
        Host.boot();
        Host.start(SplashActivity.class);
        Host.waitForScreen(WelcomeActivity.class, 10000);
        // Logging out and back in through the form, rather than through a restored login, must
        // still skip the terms screen.
        logOut();
        logInAs(Host.waitForScreen(LoginActivity.class, 5000), "ben", "ben-pass");
        assertNotNull(Host.waitForScreen(WelcomeActivity.class, 10000));
    }

    @Test
    public void recentProjectsAndSearchKeepEveryProjectOpen() {
        WelcomeActivity home = Host.logIn("anna", "anna-pass");
        for (String name : new String[]{"Harbour Bridge Repair", "Riverside Offices", "Depot Inspection"})
            open(home, name);
        // Opening the three projects adds a Recent Projects section that lists them in the order
        // opened. It sits above the Projects section in name order, so each name appears twice.
        assertEquals(List.of("Recent Projects", "Harbour Bridge Repair", "Riverside Offices", "Depot Inspection",
                "Projects", "Depot Inspection", "Harbour Bridge Repair", "Riverside Offices"), rows(home));
        home.findViewById(R.id.action_search).performClick();
        Host.follow();
        // search_src_text and search_close_btn are the query field and close button inside the
        // expanded SearchView.
        EditText query = home.findViewById(R.id.search_src_text);
        query.setText("depot");
        Host.follow();
        assertFalse(rows(home).contains("Riverside Offices"));
        assertTrue(rows(home).contains("Depot Inspection"));
        query.setText("tunnel");
        Host.follow();
        // A query that matches no project shows the no-results text.
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvNoResults).getVisibility());
        home.findViewById(R.id.search_close_btn).performClick();
        Host.follow();
        // Closing the search brings back the full list.
        assertEquals(View.VISIBLE, home.findViewById(R.id.projectsRecyclerView).getVisibility());
        assertTrue(rows(home).containsAll(List.of("Depot Inspection", "Harbour Bridge Repair", "Riverside Offices")));
        // Opening each project again checks that the cards still lead to the right project after a
        // search.
        for (String name : new String[]{"Harbour Bridge Repair", "Riverside Offices", "Depot Inspection"})
            open(home, name);
    }

    @Test
    public void preferencesChangeTheHistoryThatStartPurges() {
        WelcomeActivity home = Host.logIn("anna", "anna-pass");
        // The two uploaded notes, one two days old and one an hour old, fall on either side of the
        // one-day cutoff that setting "2" selects.
        long twoDaysAgo = uploadedNote(11, System.currentTimeMillis() - 2 * DAY);
        long hourAgo = uploadedNote(12, System.currentTimeMillis() - HOUR);
        ((ListView) home.findViewById(R.id.navDrawer)).performItemClick(null, 0, 0);
        Host.follow();
        assertFalse(home.getSupportActionBar().isShowing());
        PrefsActivity prefs = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof PrefsActivity)
                prefs = (PrefsActivity) f;
        ListPreference history = prefs.findPreference("historySetting");
        history.performClick();
        Host.follow();
        // The list preference shows its choices in a dialog fragment under the androidx tag;
        // picking index 1 stores "2".
        DialogFragment picker = (DialogFragment) prefs.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((androidx.appcompat.app.AlertDialog) picker.getDialog()).getListView().performItemClick(null, 1, 1);
        Host.follow();
        assertEquals("2", NVContext.historySetting());
        // Back closes the preferences and shows the action bar again.
        home.onBackPressed();
        Host.follow();
        assertTrue(home.getSupportActionBar().isShowing());
        // the next start keeps uploaded notes for one day only
        Host.boot();
        Host.start(SplashActivity.class);
        Host.waitForScreen(WelcomeActivity.class, 10000);
        // The purge runs during this start, so only notes newer than one day remain.
        List<Long> left = fileIds();
        assertFalse(left.contains(twoDaysAgo));
        assertTrue(left.contains(hourAgo));
    }

    @Test
    public void historySettingSetsThePurgeCutoff() {
        // Ages fall on either side of each cutoff: one hour, 36 hours, and 3, 10 and 40 days.
        long[] ages = {HOUR, 36 * HOUR, 3 * DAY, 10 * DAY, 40 * DAY};
        String[] settings = {"5", "4", "3", "2", "1"};
        for (int s = 0; s < settings.length; s++) {
            List<Long> mine = new ArrayList<>();
            for (int i = 0; i < ages.length; i++)
                mine.add(uploadedNote(100 * (s + 1) + i, System.currentTimeMillis() - ages[i]));
            // commit writes the setting synchronously, so the next start reads it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("historySetting", settings[s]).commit();
            Host.boot();
            Host.start(SplashActivity.class);
            // retainAll keeps only this round's ids that are still stored. With setting "3" (two
            // days), ids 300 and 301, aged one hour and 36 hours, survive, giving 2, which is 4 -
            // s for s = 2.
            mine.retainAll(fileIds());
            // 30, 7, 2 and 1 days keep 4, 3, 2 and 1 of the notes; "1" keeps none
            assertEquals(settings[s], 4 - s, mine.size());
        }
    }

    @Test
    public void helpOffersEmailToSupport() {
        WelcomeActivity home = Host.logIn("anna", "anna-pass");
        ((ListView) home.findViewById(R.id.navDrawer)).performItemClick(null, 1, 1);
        HelpActivity help = Host.waitForScreen(HelpActivity.class, 5000);
        help.findViewById(R.id.tvEmail).performClick();
        Host.follow();
        Intent chooser = Host.outside.get(Host.outside.size() - 1);
        // The mail intent is wrapped in a chooser, so it is read from the chooser's EXTRA_INTENT
        // extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body carries the same app version the home screen shows.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("2.8.39"));
    }

    @Test
    public void logOutForgetsTheStoredLogin() {
        Host.logIn("anna", "anna-pass");
        logOut();
        LoginActivity login = Host.waitForScreen(LoginActivity.class, 5000);
        // Logging out keeps the username in the form but clears the project list and, as the
        // restart shows, the stored login.
        assertEquals("anna", ((EditText) login.findViewById(R.id.etUsername)).getText().toString());
        assertEquals(null, NVContext.projects);
        Host.boot();
        Host.start(SplashActivity.class);
        assertNotNull(Host.waitForScreen(LoginActivity.class, 10000));
    }

    @Test
    public void serverStatusExplainsTheCode() {
        Host.logIn("anna", "anna-pass");
        // 403: the project's access changed; confirm leads home
        NetworkStatusActivity status = status(403, 302);
        assertTrue(text(status, R.id.tvNetworkStatusMessage).startsWith("Your access to Riverside Offices has changed"));
        status.findViewById(R.id.btnConfirmNetworkStatus).performClick();
        assertNotNull(Host.waitForScreen(WelcomeActivity.class, 5000));
        // another code shows the code and closes
        status = status(500, 301);
        // A code without its own text shows the generic message with the code appended.
        assertEquals("Sorry, an error happened: Status code: 500", text(status, R.id.tvNetworkStatusMessage));
        status.findViewById(R.id.btnConfirmNetworkStatus).performClick();
        assertNotNull(Host.waitForScreen(WelcomeActivity.class, 5000));
        // 162 logs out
        status = status(162, 301);
        assertTrue(text(status, R.id.tvNetworkStatusMessage).startsWith("Username or password is invalid"));
        status.findViewById(R.id.btnConfirmNetworkStatus).performClick();
        assertNotNull(Host.waitForScreen(LoginActivity.class, 5000));
        // Code 162 logs out: automatic login is turned off and the access token is cleared.
        assertEquals("0", DataStore.getData(NVContext.AUTOLOGIN));
        assertEquals(null, NVContext.getAccessToken());
    }

    /** Started as S3StartRequest starts it when the server refuses an upload. */
    private static NetworkStatusActivity status(int statusId, int projectId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetworkStatusActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("statusid", statusId);
        intent.putExtra("projectid", projectId);
        // serverResponse repeats the status id in the JSON shape of an upload-start reply.
        intent.putExtra("serverResponse", "{\"upstartresponse\":{\"statusid\":" + statusId + "}}");
        RuntimeEnvironment.getApplication().startActivity(intent);
        return Host.waitForScreen(NetworkStatusActivity.class, 5000);
    }

    /**
     * Fills the login form and taps login without waiting; callers wait for the screen that should
     * follow.
     */
    private static void logInAs(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Drawer item 2 is log out. It is tapped on whatever screen Host.current() returns, which must
     * hold the drawer.
     */
    private static void logOut() {
        ((ListView) Host.current().findViewById(R.id.navDrawer)).performItemClick(null, 2, 2);
        Host.follow();
    }

    /** Taps the first card of the project and comes back from its screen. */
    private static void open(WelcomeActivity home, String name) {
        RecyclerView list = home.findViewById(R.id.projectsRecyclerView);
        View card = null;
        // Rows are scanned from last to first, and each match overwrites card, so the match
        // nearest the top wins. Header rows are skipped by their view type. When a project is in
        // both recents and the full list, its recents card is tapped.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View row = list.getChildAt(i);
            if (list.getChildViewHolder(row).getItemViewType() == ProjectAdapter.NORNAL && name.equals(text(row, R.id.tvProjectName)))
                card = row.findViewById(R.id.card_view);
        }
        card.performClick();
        ProjectDetailActivity detail = Host.waitForScreen(ProjectDetailActivity.class, 10000);
        // NVContext.selected holds the project that the detail screen opened.
        assertEquals(name, NVContext.selected.name);
        detail.onBackPressed();
        // Back must return to the same home activity instance, not a new one.
        assertTrue(Host.waitForScreen(WelcomeActivity.class, 10000) == home);
    }

    private static List<String> rows(WelcomeActivity home) {
        // Reads tvProjectName from every laid-out child, section headers included, which is why
        // header titles appear in the lists compared above.
        RecyclerView list = home.findViewById(R.id.projectsRecyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(text(list.getChildAt(i), R.id.tvProjectName));
        return names;
    }

    private static String text(Object in, int id) {
        // Accepts a View or an Activity; anything else fails the cast.
        View v = in instanceof View ? ((View) in).findViewById(id) : ((android.app.Activity) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static boolean dialogSays(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing counts, so a dismissed dialog from an earlier case
        // cannot satisfy the wait; the message must match exactly.
        return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
    }

    /** A note of anna's that was uploaded at the given time; returns its file id. */
    private static long uploadedNote(long fileId, long created) {
        // The uploaded status and the back-dated creation time are what the purge tests rely on;
        // fileID is the value that fileIds() reports back.
        Note n = new Note();
        n.fileID = fileId;
        n.type = Note.TYPE_TEXT;
        n.status = Note.STATUS_UPLOADED;
        n.projectID = 301;
        n.subscriberID = "7001";
        n.created = created;
        NoteStore.instance(RuntimeEnvironment.getApplication()).saveNote(n);
        return fileId;
    }

    private static List<Long> fileIds() {
        // Lists the file id of each note NoteStore still holds, read fresh after each start.
        List<Long> ids = new ArrayList<>();
        for (Note n : NoteStore.instance(RuntimeEnvironment.getApplication()).getRecords())
            ids.add(n.fileID);
        return ids;
    }
}

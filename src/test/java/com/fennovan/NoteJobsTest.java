/*
 * Drives note work on one project screen under Robolectric, from the app's start through login,
 * and checks both the list the user sees and what the stub server later reports for each note.
 * Each test calls Host.boot() through the @Before method, then open() grants permissions, logs in,
 * opens the project, waits for its notes and clears the recorded outgoing intents. The helpers
 * row, text and button find a note's row by scanning the adapter's cursor for its note_id. The
 * helpers call and server ask the stub server directly over HTTP with a fresh token, and
 * serverShows polls that answer until the app's upload has landed.
 */
package com.fennovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.view.ViewGroup;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A project's note jobs, run from the app's start against the stubs. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest {
    /**
     * Server note ids of the stub project, as the tests expect them: N1's text holds "hairline"
     * and it has a location and two images, N2 has audio but no location, N3 has one video, N5 is
     * deleted, and N6 only appears after older notes are loaded.
     */
    static final long N1 = 1000000001L, N2 = 1000000002L, N3 = 1000000003L, N4 = 1000000004L,
            N5 = 1000000005L, N6 = 1000000006L;

    @Before
    public void boot() {
        Host.boot();
    }

    /**
     * anna, who allowed the app's permissions, logs in and taps the card of project 301; returns once
     * its notes came from the server.
     */
    static ProjectDetailActivity open() {
        // Granted before login, so every screen reached later already finds these permissions
        // held; single tests deny one again where they need to.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A null answer from logIn counts as a failed login here.
        assertTrue(Host.logIn("anna", "anna-pass") != null);
        ProjectDetailActivity pda = Host.openProject("Harbour Bridge Repair");
        // Both conditions must hold within 15 seconds: the loading dialog is closed and N1's row
        // shows server text, so rows exist before any test reads them.
        assertTrue(Host.waitFor(() -> !pda.dialog.isShowing() && text(pda, N1).contains("hairline"), 15000));
        // Intents recorded while starting up are dropped, so tests can read Host.outside from
        // index 0 for their own actions.
        Host.outside.clear();
        return pda;
    }

    /** The note's row as the list shows it, or null when the list doesn't show it. */
    static View row(ProjectDetailActivity pda, long noteId) {
        // The adapter's items are cursors moved to each position, so note_id is read from the row
        // at that position.
        ListAdapter a = pda.getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Cursor c = (Cursor) a.getItem(i);
            // The first match wins; the view is built with no convertView, so it carries no state
            // from a row shown before.
            if (c.getLong(c.getColumnIndex("note_id")) == noteId)
                return a.getView(i, null, pda.getListView());
        }
        // Null when the note is absent, which deleteANote uses to prove a row was removed.
        return null;
    }

    static String text(ProjectDetailActivity pda, long noteId) {
        View r = row(pda, noteId);
        // An empty string instead of null lets polling conditions that use contains() simply stay
        // false until the row appears.
        return r == null ? "" : ((TextView) r.findViewById(R.id.content)).getText().toString();
    }

    static String button(ProjectDetailActivity pda, long noteId, int id) {
        // Expects the row to exist; the label is compared as the user reads it, e.g. "1 Category"
        // or "Comment".
        return ((Button) row(pda, noteId).findViewById(id)).getText().toString();
    }


    /** The stub server's answer to a call with anna's token, as a plain client would see it. */
    static String server(String path, String body) {
        // Each call logs in again, so the token is always current for the stub server.
        try {
            // The (?s) flag lets the pattern span line breaks in the reply; only the AccessToken
            // value is kept through $1.
            String token = call("/api/login", "Username=anna&Password=anna-pass", null)
                    .replaceAll("(?s).*\"AccessToken\"\\s*:\\s*\"([^\"]+)\".*", "$1");
            return call(path, body, token);
        } catch (Exception e) {
            // Failures come back as text, so contains() checks fail instead of throwing, and
            // serverShows shows the text as its message.
            return e.toString();
        }
    }

    static String call(String path, String body, String token) throws Exception {
        // The base address is the same server_url resource the app reads.
        HttpURLConnection c = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.server_url) + path).openConnection();
        // Writing to the output stream with output enabled sends the request as a POST.
        c.setDoOutput(true);
        if (token != null)
            c.setRequestProperty("Authorization", "Bearer " + token);
        // The body is form-style key=value pairs, e.g. "NoteId=1000000001".
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // An error status makes getInputStream throw, which server() turns into the exception's
        // text.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String note(long id) {
        return server("/api/note", "NoteId=" + id);
    }

    /** Runs the app (UploadService sends what is pending) until the server's note shows the change. */
    static void serverShows(long id, String part) {
        // The message is evaluated once before the wait begins, so on failure it shows the
        // server's reply from before polling started; the condition itself asks the server again
        // on each poll for up to 20 seconds.
        assertTrue(note(id), Host.waitFor(() -> note(id).contains(part), 20000));
    }

    static PopupMenu menu(ProjectDetailActivity pda, long noteId) {
        // Clicking the row's menu button shows a popup, which the shadow hands back as the latest
        // one.
        row(pda, noteId).findViewById(R.id.menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void pick(ProjectDetailActivity pda, PopupMenu m, int item) {
        // The item must be enabled, because the activity's handler is called directly and would
        // otherwise skip the check the popup does.
        assertTrue(m.getMenu().findItem(item).isEnabled());
        pda.onMenuItemClick(m.getMenu().findItem(item));
        // Host.follow() lets whatever the choice started run before the test reads the result.
        Host.follow();
    }

    static void clickItem(ListView lv, int pos) {
        // performItemClick also changes the checked state in a list with a choice mode, which the
        // category tests then read with isItemChecked.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        Host.follow();
    }

    @Test
    public void openProjectShowsNoteCards() {
        // N1 shows its author and company, N2 shows the comment and category buttons, and N3 shows
        // the video button.
        ProjectDetailActivity pda = open();
        View r = row(pda, N1);
        assertEquals("Anna Berg", ((TextView) r.findViewById(R.id.name)).getText().toString());
        assertEquals("Fennovan Demo Builders", ((TextView) r.findViewById(R.id.company)).getText().toString());
        assertEquals("Comment", button(pda, N2, R.id.comment));
        assertEquals("1 Category", button(pda, N2, R.id.category));
        assertEquals(View.VISIBLE, r.findViewById(R.id.frame).getVisibility());
        // "+1" means one more photo besides the one in the frame, so N1 has two images.
        assertEquals("+1", ((TextView) r.findViewById(R.id.more_photos)).getText().toString());
        // The pattern accepts both "1 Video" and "2 Videos".
        assertTrue(button(pda, N3, R.id.video).matches("\\d+ Videos?"));
        assertEquals(View.GONE, r.findViewById(R.id.video).getVisibility());
    }

    @Test
    public void approveAndUnapprove() {
        ProjectDetailActivity pda = open();
        // the edits go also when no user name is stored under the user's id
        NVContext.data.edit().remove("user_" + NVContext.getUserId()).commit();
        // The starting label is read rather than assumed, so the test holds whichever state the
        // stub gives N4.
        String before = button(pda, N4, R.id.approve);
        row(pda, N4).findViewById(R.id.approve).performClick();
        Host.follow();
        boolean approving = before.equals("Approve");
        assertEquals(approving ? "Unapprove" : "Approve", button(pda, N4, R.id.approve));
        // Worked case: a start at "Approve" gives the label "Unapprove" and server state 2, and
        // the second tap returns to "Approve" and state 1.
        serverShows(N4, "\"NoteStateID\":" + (approving ? 2 : 1));
        row(pda, N4).findViewById(R.id.approve).performClick();
        Host.follow();
        assertEquals(before, button(pda, N4, R.id.approve));
        serverShows(N4, "\"NoteStateID\":" + (approving ? 1 : 2));
    }

    @Test
    public void deleteANote() {
        ProjectDetailActivity pda = open();
        pick(pda, menu(pda, N5), R.id.delete);
        // The row leaves the list at once, before the server is asked.
        assertTrue(row(pda, N5) == null);
        // The stub server answers "Unknown note" for an id it no longer holds.
        serverShows(N5, "Unknown note");

        // Rule: a note that is deleted on the server leaves the device's list at the next sync.
        com.fennovan.model.Note copy = new com.fennovan.model.Note();
        copy.noteId = N5;
        copy.projectID = 301;
        copy.confirmID = String.valueOf(N5);
        // A stale local copy of N5 with its confirm id is put back into the view store, as if the
        // earlier sync had not removed it.
        com.fennovan.storage.NoteViewStore.instance().saveNote(copy);
        pda.onBackPressed();
        // Back from the project screen lands on WelcomeActivity, and the project is then opened
        // again to sync.
        assertTrue(Host.follow() instanceof WelcomeActivity);
        ProjectDetailActivity again = Host.openProject("Harbour Bridge Repair");
        // Only the loading dialog is awaited here, because N5 must be absent rather than present.
        assertTrue(Host.waitFor(() -> !again.dialog.isShowing(), 10000));
        Cursor all = com.fennovan.storage.NoteViewStore.instance().getList(301);
        // Every row the store keeps for project 301 is checked, not only what the list shows.
        while (all.moveToNext())
            assertTrue(all.getLong(all.getColumnIndex("note_id")) != N5);

        // Rule: saving a note whose server id equals another note's local row id keeps that note.
        android.database.sqlite.SQLiteDatabase db = com.fennovan.storage.NoteViewStore.instance().getReadableDatabase();
        com.fennovan.model.Note other = new com.fennovan.model.Note();
        // The new note's server id is set to the local _id of N1's row, so a save that matched on
        // _id would overwrite N1.
        other.noteId = android.database.DatabaseUtils.longForQuery(db, "select _id from note_view where note_id = ?", new String[]{"" + N1});
        other.projectID = 301;
        com.fennovan.storage.NoteViewStore.instance().saveNote(other);
        // Exactly one row for N1 proves it was neither replaced nor duplicated.
        assertEquals(1, android.database.DatabaseUtils.longForQuery(db, "select count(*) from note_view where note_id = ?", new String[]{"" + N1}));
    }

    @Test
    public void editANotesText() {
        ProjectDetailActivity pda = open();
        row(pda, N3).findViewById(R.id.content).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The edit dialog's view is the EditText itself.
        EditText et = (EditText) shadowOf(d).getView();
        et.setText("East span walkthrough, edited");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving restarts the project screen, so a new instance is awaited and checked to differ
        // from the old one.
        ProjectDetailActivity again = (ProjectDetailActivity) Host.follow();
        assertTrue(again != pda);
        // The new text is awaited on the new instance, since the old one no longer updates.
        assertTrue(Host.waitFor(() -> text(again, N3).contains("edited"), 10000));
        serverShows(N3, "East span walkthrough, edited");
    }

    @Test
    public void readAndAddComments() {
        ProjectDetailActivity pda = open();
        row(pda, N1).findViewById(R.id.comment).performClick();
        CommentActivity ca = Host.waitForScreen(CommentActivity.class, 5000);
        // The stub server holds at least one comment for N1, so the list is not empty on arrival.
        assertTrue(ca.getListView().getAdapter().getCount() >= 1);
        // The project screen, left without a location fix, no longer listens for one.
        assertFalse(shadowOf((android.location.LocationManager) pda.getSystemService(android.content.Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().contains(pda));
        EditText et = ca.findViewById(R.id.comment);
        // The save button is taken as the second child of the EditText's parent, so this depends
        // on the layout's child order.
        View save = ((ViewGroup) et.getParent()).getChildAt(1);
        save.performClick();
        // Saving an empty comment adds nothing and only shows this toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nothing to save here"));
        int count = ca.getListView().getAdapter().getCount();
        et.setText("Sealant applied today");
        save.performClick();
        Host.follow();
        assertEquals(count + 1, ca.getListView().getAdapter().getCount());
        // The user leaves the app and comes back: the comments are still listed.
        Host.toBackground();
        Host.toForeground();
        assertEquals(count + 1, ca.getListView().getAdapter().getCount());
        ca.onBackPressed();
        assertTrue(Host.follow() == pda);
        // Worked case: with one comment before, the button reads "2 Comments" after the save.
        assertEquals((count + 1) + " Comments", button(pda, N1, R.id.comment));
        serverShows(N1, "Sealant applied today");
    }

    @Test
    public void tagCategoriesAndIssues() {
        ProjectDetailActivity pda = open();
        row(pda, N1).findViewById(R.id.category).performClick();
        CatIssueActivity cats = Host.waitForScreen(CatIssueActivity.class, 5000);
        ListView lv = cats.getListView();
        // The stub project has three categories.
        assertEquals(3, lv.getAdapter().getCount());
        // Positions come from cat_ids because the list's order is not fixed; the index of id 13 is
        // the row to tap.
        int electrical = NVContext.selected.cat_ids.indexOf(13);
        clickItem(lv, electrical);
        assertTrue(lv.isItemChecked(electrical));
        // The server then holds only category 13, so the tap on 11 removed a category that was
        // checked before.
        clickItem(lv, NVContext.selected.cat_ids.indexOf(11));
        cats.onBackPressed();
        assertTrue(Host.follow() == pda);
        assertEquals("1 Category", button(pda, N1, R.id.category));
        // Leaving the picker sends the change, and serverShows waits for it.
        serverShows(N1, "\"categories\":{\"13\":\"Electrical\"}");

        pick(pda, menu(pda, N1), R.id.issue);
        CatIssueActivity issues = Host.waitForScreen(CatIssueActivity.class, 5000);
        int crack = NVContext.selected.issue_ids.indexOf(21);
        // Issue 21 starts checked, so the tap below unchecks it, and the tap on 23 checks that
        // one.
        assertTrue(issues.getListView().isItemChecked(crack));
        clickItem(issues.getListView(), crack);
        clickItem(issues.getListView(), NVContext.selected.issue_ids.indexOf(23));
        issues.onBackPressed();
        Host.follow();
        serverShows(N1, "\"issues\":{\"23\":\"Missing part\"}");
    }

    @Test
    public void showANotesLocation() {
        ProjectDetailActivity pda = open();
        pick(pda, menu(pda, N2), R.id.location);
        // N2 has no location, so only a toast appears and no intent is sent.
        assertEquals("Location is not set for this note", ShadowToast.getTextOfLatestToast());
        pick(pda, menu(pda, N1), R.id.location);
        // N1's location goes out as a single geo intent with its coordinates, and the project
        // screen stays current.
        assertEquals(1, Host.outside.size());
        assertTrue(Host.outside.get(0).getData().toString().startsWith("geo:59.329323,18.068581"));
        assertTrue(Host.current() == pda);
    }

    @Test
    public void playANotesAudio() {
        ProjectDetailActivity pda = open();
        // The play item is hidden for notes without audio, N1 here, and shown for N2.
        assertFalse(menu(pda, N1).getMenu().findItem(R.id.play_audio).isVisible());
        PopupMenu m = menu(pda, N2);
        assertTrue(m.getMenu().findItem(R.id.play_audio).isVisible());
        pick(pda, m, R.id.play_audio);
        // The audio is sent as an outgoing intent once it is ready, so the test polls for up to 10
        // seconds.
        assertTrue(Host.waitFor(() -> !Host.outside.isEmpty(), 10000));
        assertEquals("audio/mp4", Host.outside.get(0).getType());
        assertTrue(Host.outside.get(0).getData().toString().contains("0c1d2e3f4a5b6c7d8e9f0a1b2c3d4e5f"));
    }

    @Test
    public void crewTabOpensTheAppOrItsListing() {
        ProjectDetailActivity pda = open();
        pda.tabHost.getTabWidget().getChildTabViewAt(1).performClick();
        Host.follow();
        // Without the crew app installed, the tab opens its store listing.
        assertEquals("market://details?id=com.fennovan.crew", Host.outside.get(0).getDataString());
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName("com.fennovan.crew", "com.fennovan.crew.Main");
        // Registering a launcher activity for the crew package makes it appear installed, so the
        // next tap launches it instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launch.getComponent());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launch.getComponent(),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        pda.tabHost.getTabWidget().getChildTabViewAt(1).performClick();
        Host.follow();
        assertEquals(2, Host.outside.size());
        assertEquals("com.fennovan.crew", Host.outside.get(1).getComponent().getPackageName());
    }

    @Test
    public void refreshAndLoadOlderNotes() {
        ProjectDetailActivity pda = open();
        // N4's local text is made stale so that only a refresh from the server can bring "Safety
        // rail" back.
        com.fennovan.storage.NoteViewStore.instance().updateNoteText(N4, "stale");
        pda.swipeRefreshLayout.setRefreshing(true);
        pda.onRefresh();
        assertTrue(Host.waitFor(() -> !pda.swipeRefreshLayout.isRefreshing() && text(pda, N4).contains("Safety rail"), 10000));

        // Rule: at the end of the list the store is read first, then the server is asked for five
        // older notes, once at a time; an empty answer says "No more notes".
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        // The memory reading is 500,000,000 bytes available against a 100,000,000 threshold, set
        // before the list is laid out at its end.
        mi.availMem = 500_000_000L;
        mi.threshold = 100_000_000L;
        shadowOf((android.app.ActivityManager) pda.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        // Each poll lays the list out again, so its end keeps coming into view and more notes are
        // requested, until N6 appears.
        assertTrue(Host.waitFor(() -> { layOut(pda.getListView()); return row(pda, N6) != null; }, 15000));
        assertTrue(Host.waitFor(() -> { layOut(pda.getListView());
            return "No more notes".equals(ShadowToast.getTextOfLatestToast()); }, 15000));
    }

    static void layOut(View v) {
        // A 20000-pixel-tall exact size lets the list lay out all its rows at once, so its last
        // row is reached.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 20000);
    }

    @Test
    public void searchNotes() {
        ProjectDetailActivity pda = open();
        // a search with no hits limits none after it
        pda.searchView.setQuery("no such words", true);
        // A query with no hits empties the list, and the next query must search all notes again
        // rather than this empty result.
        assertEquals(0, pda.getListView().getAdapter().getCount());
        pda.searchView.setQuery("crack", true);
        Host.follow();
        // Only N1 contains "crack".
        assertEquals(1, pda.getListView().getAdapter().getCount());
        assertTrue(row(pda, N1) != null);
        // The close button is looked up by its framework resource name.
        int close = pda.getResources().getIdentifier("android:id/search_close_btn", null, null);
        pda.searchView.findViewById(close).performClick();
        // Closing the search brings back the whole list, four notes or more.
        assertTrue(pda.getListView().getAdapter().getCount() >= 4);
    }

    @Test
    public void seeAndDeleteImages() {
        ProjectDetailActivity pda = open();
        // The image's click listener is awaited, since the tap does nothing before it is set.
        assertTrue(Host.waitFor(() -> row(pda, N1).findViewById(R.id.image).hasOnClickListeners(), 10000));
        row(pda, N1).findViewById(R.id.image).performClick();
        ImageListViewActivity images = Host.waitForScreen(ImageListViewActivity.class, 5000);
        ListView lv = images.getListView();
        assertEquals(2, lv.getAdapter().getCount());
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.imageListDelete).performClick();
        // The delete is confirmed in an alert dialog before the image is removed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.follow();
        assertEquals(1, lv.getAdapter().getCount());
        images.onBackPressed();
        assertTrue(Host.follow() == pda);
        // With one image left, the "+N" badge is hidden.
        assertEquals(View.GONE, row(pda, N1).findViewById(R.id.more_photos).getVisibility());
        // Request code 11 also serves video capture: deleting an image stores no video.
        for (com.fennovan.model.Note n : com.fennovan.storage.NoteStore.instance().getRecords())
            assertTrue(n.type != 3);
    }

    @Test
    public void watchVideos() throws Exception {
        // N3 starts with one video, which plays as a video/mp4 intent.
        ProjectDetailActivity pda = open();
        row(pda, N3).findViewById(R.id.video).performClick();
        VideosActivity va = Host.waitForScreen(VideosActivity.class, 5000);
        assertEquals(1, va.getListView().getAdapter().getCount());
        clickItem(va.getListView(), 0);
        assertTrue(Host.waitFor(() -> !Host.outside.isEmpty(), 10000));
        assertEquals("video/mp4", Host.outside.get(0).getType());
        assertTrue(Host.outside.get(0).getDataString().contains("9e8d7c6b5a4f3e2d1c0b9a8f7e6d5c4b"));
        va.onBackPressed();
        Host.follow();

        // A video picked from the device is added to the note and plays from its local file.
        java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "walk.mp4");
        // A small file named walk.mp4 is written on external storage to be picked as an existing
        // video.
        java.nio.file.Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        pick(pda, menu(pda, N3), R.id.add_photo);
        android.app.Dialog prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.existing_video).performClick();
        Host.follow();
        Intent get = Host.outside.get(Host.outside.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        // The picker's result is delivered straight to the project screen as RESULT_OK carrying
        // the file's URI.
        shadowOf(pda).receiveResult(get, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        prompt.findViewById(R.id.done).performClick();
        Host.follow();
        // The picked video joins N3's single one, so the label reads "2 Videos".
        assertEquals("2 Videos", button(pda, N3, R.id.video));
        row(pda, N3).findViewById(R.id.video).performClick();
        va = Host.waitForScreen(VideosActivity.class, 5000);
        Host.outside.clear();
        for (int i = 0; i < 2; i++) {
            Cursor c = (Cursor) va.getListView().getAdapter().getItem(i);
            // Only the video with a local file path is played; String.valueOf turns a null path
            // into "null", so it does not throw.
            if (String.valueOf(c.getString(c.getColumnIndex("path"))).startsWith("file"))
                clickItem(va.getListView(), i);
        }
        // The local file is played through a content URI of the app's provider with read
        // permission granted, not through its file URI.
        assertEquals("content", Host.outside.get(0).getData().getScheme());
        assertEquals("com.fennovan.provider", Host.outside.get(0).getData().getAuthority());
        assertTrue((Host.outside.get(0).getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Two "GuID" occurrences split the reply into three parts, so the server holds both
        // videos.
        assertTrue(Host.waitFor(() -> note(N3).split("GuID").length == 3, 30000));
    }

    @Test
    public void editRightsFollowRoleAndAuthor() {
        ProjectDetailActivity pda = open();
        // With the logged-in user's own rights, N2 can be approved.
        assertTrue(row(pda, N2).findViewById(R.id.approve).isEnabled());
        // ben (roleid 3 in 301, same company) may edit only his own notes.
        NVContext.userinfo.subscriberid = "7002";
        NVContext.selected.roleid = "3";
        assertFalse(row(pda, N1).findViewById(R.id.approve).isEnabled());
        assertFalse(row(pda, N1).findViewById(R.id.category).isEnabled());
        assertFalse(menu(pda, N1).getMenu().findItem(R.id.delete).isEnabled());
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        row(pda, N1).findViewById(R.id.content).performClick();
        // Tapping N1's text opens no edit dialog, so the latest alert dialog is still the one from
        // before.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == last);
        assertTrue(row(pda, N2).findViewById(R.id.approve).isEnabled());
        assertTrue(menu(pda, N2).getMenu().findItem(R.id.delete).isEnabled());
        // A row view that showed N1 and is reused for N2 (as the list recycles them) is enabled again.
        ListAdapter a = pda.getListView().getAdapter();
        // A view built for N1, which is disabled, is handed back as convertView for N2 and must
        // come back enabled.
        View recycled = row(pda, N1);
        for (int i = 0; i < a.getCount(); i++)
            if (((Cursor) a.getItem(i)).getLong(((Cursor) a.getItem(i)).getColumnIndex("note_id")) == N2)
                assertTrue(a.getView(i, recycled, pda.getListView()).findViewById(R.id.approve).isEnabled());
    }

    @Test
    public void categoriesFirstThenTheSummary() {
        ProjectDetailActivity pda = open();
        // The project's list reply, the first one included, tells that categories come first.
        View summary = pda.findViewById(R.id.categoryCountBtnLayout);
        // The categories button shows once the project's list reply says categories come first.
        assertTrue(Host.waitFor(() -> summary.getVisibility() == View.VISIBLE, 10000));
        summary.performClick();
        CategorySummaryActivity cs = Host.waitForScreen(CategorySummaryActivity.class, 5000);
        // The summary lists the project's three categories.
        assertEquals(3, cs.getListView().getAdapter().getCount());
        cs.onBackPressed();
        assertTrue(Host.follow() == pda);

        // The lower text button, tapped while a permission is missing, starts a text note once it is granted.
        shadowOf(pda.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With the camera denied, the tap only asks for the permission.
        pda.findViewById(R.id.addTextBtn).performClick();
        shadowOf(pda.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Request code 1 with result 0, which is PERMISSION_GRANTED, lets the pending text note
        // start.
        pda.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        PriorCategoryActivity typed = Host.waitForScreen(PriorCategoryActivity.class, 5000);
        // Note type 4 is the one the text button starts.
        assertEquals(4, typed.getIntent().getIntExtra(NVContext.NOTE_TYPE, 0));
        // Back after the process was gone, the screen lists the categories from its saved state.
        android.os.Bundle state = new android.os.Bundle();
        // The state is saved before the shared selection is cleared, so the rebuilt screen can
        // only use that state.
        typed.onSaveInstanceState(state);
        NVContext.selected = null;
        PriorCategoryActivity again = org.robolectric.Robolectric.buildActivity(PriorCategoryActivity.class, typed.getIntent()).setup(state).get();
        assertEquals(3, again.getListView().getAdapter().getCount());
        typed.onBackPressed();
        assertTrue(Host.follow() == pda);

        pda.findViewById(R.id.new_note_text).performClick();
        PriorCategoryActivity prior = Host.waitForScreen(PriorCategoryActivity.class, 5000);
        // Category 13 is picked before the note exists.
        clickItem(prior.getListView(), NVContext.selected.cat_ids.indexOf(13));
        prior.findViewById(R.id.addCatsBtn).performClick();
        RecordActivity rec = Host.waitForScreen(RecordActivity.class, 5000);
        ((EditText) rec.findViewById(R.id.edit)).setText("Panel labels checked");
        rec.findViewById(R.id.stop_btn).performClick();
        Host.follow();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        // Finishing the recording returns to the same project screen instance.
        assertTrue(Host.waitForScreen(ProjectDetailActivity.class, 5000) == pda);
        // The category picked first reaches the note once the upload gave it its server id.
        assertTrue(Host.waitFor(() -> {
            // The local note is found by the recording's file id; status 3 with a confirm id is
            // what the poll waits for before it asks the server for that note.
            Cursor c = com.fennovan.storage.NoteStore.instance().getList(301, "7001");
            while (c.moveToNext())
                if (c.getInt(c.getColumnIndex("file_id")) == rec.fileId && c.getInt(c.getColumnIndex("status")) == 3)
                    return note(c.getLong(c.getColumnIndex("confirm_id"))).contains("\"categories\":{\"13\":\"Electrical\"}");
            // Until such a row exists the poll continues, for up to 30 seconds.
            return false;
        }, 30000));
    }
}

/*
 * Drives the app end to end under Robolectric through Host, from login to the server's copy of a
 * note. Each test logs in, opens a project, records or types a note, and adds media through the
 * attach prompt. It then polls the app's note table by file id until the rows reach the status it
 * expects, and checks the note's detail fetched over HTTP or the files the S3 stub wrote to disk.
 * The helpers read the note store with raw SQL. They also fake the network state, the media store
 * and the camera's JPEG output. Every test depends on boot having reset the process first.
 */
package com.fennovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovan.http.UploadLogService;
import com.fennovan.http.UploadService;
import com.fennovan.storage.NoteStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/** Capture and upload jobs in projects 302 and 303, run from the app's start against the stubs. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {
    /**
     * Relative to the working directory; inS3 walks the bucket's folder under it.
     */
    static final String S3 = "target/stubs/s3data/";
    Application app;

    @Before
    public void boot() {
        // Must run before anything reads the application or the stores, because it drops the
        // previous test's singletons and statics.
        Host.boot();
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the app's permission checks pass without a request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void pkNameIsOneMoreThanTheFilesUploadedRows() {
        // The same Note object is saved three times under one fileID, and pkName is read back
        // through the id of the first save.
        NoteStore store = NoteStore.instance(app);
        com.fennovan.model.Note n = new com.fennovan.model.Note();
        n.fileID = 424242;
        n.status = 1;
        long pending = store.saveNote(n);
        // With one save at status 1 and none at 3, pkName is "1". After two saves at status 3 it
        // is "3", which is one more than those two rows.
        assertEquals("1", store.getNote(pending, null).pkName);
        n.status = 3;
        store.saveNote(n);
        store.saveNote(n);
        assertEquals("3", store.getNote(pending, null).pkName);
    }

    @Test
    public void voiceNoteInTwoSegmentsAndAtTheTimeLimit() throws Exception {
        ProjectDetailActivity project = open("Riverside Offices");
        project.findViewById(R.id.addVoiceBtn).performClick();
        RecordActivity rec = Host.waitForScreen(RecordActivity.class, 5000);
        // The recorder's output file gets real bytes, so the note has content to upload; write
        // appends nanoTime, so the two segments differ.
        write(rec.file, "first segment");
        // Waits for the timer to tick at least twice before pausing, so the first segment is not
        // empty in time.
        assertTrue(Host.waitFor(() -> rec.time >= 2, 5000));
        rec.findViewById(R.id.pause_btn).performClick();
        assertEquals("Resume", ((TextView) rec.findViewById(R.id.pause_btn)).getText().toString());
        // The second click resumes, which is why the second segment is written only after it.
        rec.findViewById(R.id.pause_btn).performClick();
        write(rec.file, "second segment");
        rec.findViewById(R.id.stop_btn).performClick();
        prompt().findViewById(R.id.done).performClick();
        String zip = uploaded(rec.fileId);
        assertTrue(note(zip).contains("AudioElements"));
        // The two-segment note reaches S3 as a .zip named by its md5; the single recording below
        // goes as .mp4.
        assertTrue(inS3("fennovan-notes", md5Of(rec.fileId) + ".zip"));

        // at 03:00 the recording stops on its own and is stored as on Stop
        project = Host.waitForScreen(ProjectDetailActivity.class, 5000);
        project.findViewById(R.id.addVoiceBtn).performClick();
        RecordActivity limit = Host.waitForScreen(RecordActivity.class, 5000);
        write(limit.file, "three minutes");
        // Jumps the timer to two before its limit, so the time limit ends the recording within the
        // five-second wait instead of after the full length.
        limit.time = limit.timeLength - 2;
        // The limit shows the same attach prompt as Stop, so waiting for a showing SnapshotPrompt
        // proves the recording was stored.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SnapshotPrompt
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        prompt().findViewById(R.id.done).performClick();
        String id = uploaded(limit.fileId);
        assertTrue(note(id).contains("AudioElements"));
        assertTrue(inS3("fennovan-notes", md5Of(limit.fileId) + ".mp4"));
    }

    @Test
    public void textNoteRefusesEmptyTextThenUploads() throws Exception {
        RecordActivity rec = newTextNote("Riverside Offices");
        rec.findViewById(R.id.stop_btn).performClick();
        // Stop with an empty text shows an alert and leaves the record screen on top, so no note
        // is saved.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(Host.current() == rec);
        // nanoTime makes the text unique, so finding it on the server proves this upload and not
        // an earlier run's.
        String text = "Lift shaft wall cracked " + System.nanoTime();
        ((EditText) rec.findViewById(R.id.edit)).setText(text);
        rec.findViewById(R.id.stop_btn).performClick();
        prompt().findViewById(R.id.done).performClick();
        assertTrue(note(uploaded(rec.fileId)).contains(text));
    }

    @Test
    public void newPhotoDoneAndMarkedUpPhoto() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera at id 0 for the camera screen to open.
        ShadowCamera.addCameraInfo(0, back);
        RecordActivity rec = savedTextNote("Depot Inspection", "Two photos");

        CameraActivity cam = takePhoto();
        // the user leaves and comes back: one preview, of the camera opened again
        Host.toBackground();
        Host.toForeground();
        // After the stop and restart, exactly one preview view must be left, which is the one for
        // the camera opened again.
        assertEquals(1, ((android.view.ViewGroup) cam.findViewById(R.id.camera_preview)).getChildCount());
        cam.findViewById(R.id.flashButton).performClick();
        assertTrue(((TextView) cam.findViewById(R.id.flashButton)).getText().toString().endsWith("auto"));
        cam.findViewById(R.id.doneBtn).performClick();
        assertTrue(Host.waitForScreen(RecordActivity.class, 5000) == rec);

        cam = takePhoto();
        cam.findViewById(R.id.retakeBtn).performClick();
        shoot(cam);
        // Retake discards the first shot, so the file at the screen's filePath is written again
        // before the markup opens it.
        jpeg(cam.getIntent().getStringExtra("filePath"));
        cam.findViewById(R.id.editBtn).performClick();
        PhotoMarkupActivity markup = Host.waitForScreen(PhotoMarkupActivity.class, 5000);
        // One stroke for each pen type, then a red one; undo removes that last stroke before Done.
        for (com.fennovan.model.DrawingView.PenTypes pen : com.fennovan.model.DrawingView.PenTypes.values()) {
            markup.onPenPickerFragmentInteraction(pen);
            stroke(markup.dv);
        }
        markup.onColorPickerFragmentInteraction(0xffff0000);
        stroke(markup.dv);
        markup.findViewById(R.id.undoBtn).performClick();
        shadowOf(markup).clickMenuItem(R.id.action_done);
        assertTrue(Host.waitForScreen(RecordActivity.class, 5000) == rec);

        prompt().findViewById(R.id.done).performClick();
        // Three rows at status 3: the text note and the two photos.
        assertTrue(Host.waitFor(() -> count(rec.fileId, 3) == 3, 60000));
        String detail = note(confirmId(rec.fileId));
        // Counts occurrences by splitting: for example "aXbXc" split on X gives three parts, which
        // is two thumbnails for the two photos.
        assertEquals(2, detail.split("ThumbnailImagePath").length - 1);
    }

    @Test
    public void videoExistingImagesAndExistingVideo() throws Exception {
        RecordActivity rec = savedTextNote("Depot Inspection", "Videos and images");
        String video = fileIn(Environment.DIRECTORY_MOVIES, "capture.mp4", "video bytes " + System.nanoTime());
        prompt().findViewById(R.id.video).performClick();
        Host.follow();
        // The capture intent went to Host.outside because no screen of the app handles it, so the
        // test answers it as the device's camera app would.
        Host.answer(Host.outside.get(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(video))));

        String a = picture("a.jpg"), b = picture("b.jpg");
        pickExistingImages(2);
        // Four rows in any status: the text, the video and the two picked images.
        assertTrue(Host.waitFor(() -> count(rec.fileId, -1) == 4, 10000));

        String existing = fileIn(Environment.DIRECTORY_DOWNLOADS, "site.mp4", "old video " + System.nanoTime());
        prompt().findViewById(R.id.existing_video).performClick();
        Host.follow();
        Intent pick = Host.outside.get(0);
        // Picking an existing video must go out as ACTION_GET_CONTENT, and it is answered with the
        // Downloads file.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Host.answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(existing))));

        prompt().findViewById(R.id.done).performClick();
        // Five rows uploaded, with the second video added to the four before.
        assertTrue(Host.waitFor(() -> count(rec.fileId, 3) == 5, 60000));
        String detail = note(confirmId(rec.fileId));
        assertEquals(2, detail.split("ThumbnailImagePath").length - 1);
        // Each video is identified on the server by the md5 of its file's bytes.
        assertTrue(detail.contains(Util.md5(new File(video))) && detail.contains(Util.md5(new File(existing))));
        // the note's videos move with it from its local id to its server id
        long server = Long.parseLong(confirmId(rec.fileId));
        // The note's videos are read by the local file id and by the server id returned as
        // confirm_id; all of them must move to the server id.
        assertTrue(Host.waitFor(() -> videos(rec.fileId) == 0 && videos(server) == 2, 10000));
    }

    @Test
    public void existingPhotoThatIsGoneClosesTheMarkupWithAMessage() throws Exception {
        RecordActivity rec = savedTextNote("Depot Inspection", "Photo gone");
        // still listed in the media store, but its file was deleted since
        new File(picture("gone.jpg")).delete();
        pickExistingImages(1);
        assertTrue(Host.waitForScreen(RecordActivity.class, 5000) == rec);
        assertEquals("The photo could not be opened.", ShadowToast.getTextOfLatestToast());
        prompt().findViewById(R.id.done).performClick();
        // The unusable photo does not block the note: its text still uploads.
        assertTrue(note(uploaded(rec.fileId)).contains("Photo gone"));
    }

    @Test
    public void wifiOnlyWaitsForWifiThenThePeriodicJobUploadsAndHistoryOneForgets() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("networkSetting", "2").putString("historySetting", "1").commit();
        network(ConnectivityManager.TYPE_MOBILE);
        RecordActivity rec = savedTextNote("Riverside Offices", "Wi-Fi only");
        File txt = new File(rec.file);
        prompt().findViewById(R.id.done).performClick();
        // A condition that never holds just runs the app for 1.5 s, long enough for an upload to
        // have started if it were allowed.
        Host.waitFor(() -> false, 1500);
        assertEquals(1, count(rec.fileId, 1));

        // the app goes to the background with the note unsent
        Host.toBackground();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the warning that is shown once the app is in the background
        // with a note unsent.
        assertEquals("Your Notes and Photos have NOT uploaded completely",
                shadowOf(shadowOf(nm).getNotification(1)).getContentTitle().toString());

        network(ConnectivityManager.TYPE_WIFI);
        UploadService job = Robolectric.buildService(UploadService.class).create().get();
        // Calls the periodic job directly, as the scheduler would, now that Wi-Fi is active.
        job.onStartJob(null);

        // a comment made while the note's file is on its way to S3 waits until the upload is done
        String key = md5Of(rec.fileId) + ".txt";
        // Polls up to 300 times at 50 ms, about 15 s, for the note's file in the notes bucket.
        for (int i = 0; i < 300 && !inS3("fennovan-notes", key); i++)
            Thread.sleep(50);
        assertTrue(inS3("fennovan-notes", key));
        String id = confirmId(rec.fileId);
        // A comment stored as a pending edit against the note's server id, for the upload worker
        // to send.
        long edit = com.fennovan.storage.NoteViewStore.instance().savePendingEdit(NVContext.getUserId(), "anna",
                "anna-pass", NVContext.selected.id, Integer.parseInt(id), NVContext.COMMENT, "Sent after", 0);
        Intent queueEdit = new Intent(app, UploadService.class).putExtra(UploadService.SOURCE,
                UploadService.SOURCE_NOTE_EDIT).putExtra("_id", edit);
        job.onStartCommand(queueEdit, 0, 1);
        Thread.sleep(2000);
        // Two seconds after the edit is queued, the comment is still not on the server.
        assertTrue(!note(id).contains("Sent after"));

        // with history "1" the uploaded text note leaves the device, its file too
        assertTrue(Host.waitFor(() -> count(rec.fileId, -1) == 0 && !txt.exists(), 30000));
        // Queues the same edit again with a new start id; once the rows are gone it must reach the
        // server.
        job.onStartCommand(queueEdit, 0, 2);
        // note() throws while the server refuses the request, so an exception counts as not yet
        // and polling goes on.
        assertTrue(Host.waitFor(() -> { try { return note(id).contains("Sent after"); }
                catch (Exception e) { return false; } }, 10000));
    }

    @Test
    public void staleLoginIsRefusedAndTheNoteRetriesAfterTheBackOff() throws Exception {
        RecordActivity rec = savedTextNote("Depot Inspection", "Refused then sent");
        // A token the server refuses, so the upload fails as an invalid login.
        NVContext.setAccessToken("stale-token");
        prompt().findViewById(R.id.done).performClick();
        NetworkStatusActivity status = Host.waitForScreen(NetworkStatusActivity.class, 15000);
        assertEquals("Username or password is invalid, please log in again with correct credentials.",
                ((TextView) status.findViewById(R.id.tvNetworkStatusMessage)).getText().toString());
        status.findViewById(R.id.btnConfirmNetworkStatus).performClick();
        assertNotNull(Host.waitForScreen(LoginActivity.class, 5000));
        // The refused note stays in the table at status 4 rather than being dropped.
        assertEquals(1, count(rec.fileId, 4));

        Host.logIn("anna", "anna-pass");
        Host.waitFor(() -> false, 1500);
        // Logging in again does not resend the note within 1.5 s.
        assertEquals(1, count(rec.fileId, 4));
        // Moves the row's updated time 61 000 ms into the past, so the service started next treats
        // the back-off as over and sends the note again.
        NoteStore.instance().getWritableDatabase().execSQL(
                "update note set updated = updated - 61000 where file_id = ?", new Object[]{rec.fileId});
        app.startService(new Intent(app, UploadService.class));
        assertTrue(note(uploaded(rec.fileId)).contains("Refused then sent"));
    }

    @Test
    public void aPhotoOfANoteGoneFromTheServerFailsAndTheNextNoteStillUploads() throws Exception {
        RecordActivity rec = savedTextNote("Depot Inspection", "After the gone one");
        com.fennovan.model.Note gone = new com.fennovan.model.Note();
        gone.fileID = 4343;
        gone.type = 2;
        gone.status = 1;
        gone.projectID = NVContext.selected.id;
        // A confirm id the server does not know, so uploading this row must fail.
        gone.confirmID = "999999";
        long goneId = NoteStore.instance().saveNote(gone);
        app.startService(new Intent(app, UploadService.class).putExtra("note_id", (int) goneId));
        // The unknown note ends at status 4. The real note is then uploaded by the same worker, so
        // one failure does not stop the queue.
        assertTrue(Host.waitFor(() -> count(4343, 4) == 1, 15000));
        prompt().findViewById(R.id.done).performClick();
        assertTrue(note(uploaded(rec.fileId)).contains("After the gone one"));
    }

    @Test
    public void uploadQueueOpensTheNotePageSendsReportAndLogs() throws Exception {
        RecordActivity rec = savedTextNote("Depot Inspection", "For the queue");
        prompt().findViewById(R.id.done).performClick();
        String id = uploaded(rec.fileId);
        String log = fileIn("log4j", "app.log", "log line " + System.nanoTime());
        // on mobile data first, so the upload worker's next look at the queue doesn't send the note again
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("networkSetting", "2").commit();
        network(ConnectivityManager.TYPE_MOBILE);
        // Marks the uploaded note as failed, zeroes its updated time and moves its creation 18 000
        // 000 ms (five hours) back before the queue screen reads it.
        NoteStore.instance().getWritableDatabase().execSQL("update note set status = 4, updated = 0,"
                + " created = created - 18000000 where file_id = ?", new Object[]{rec.fileId});

        ProjectDetailActivity project = Host.waitForScreen(ProjectDetailActivity.class, 5000);
        project.upload_queue(null);
        UploadQueueActivity queue = Host.waitForScreen(UploadQueueActivity.class, 5000);
        // Opening the queue starts the log upload service; the log file must reach the logs
        // bucket.
        assertTrue(Host.waitFor(() -> Host.service(UploadLogService.class) != null, 5000));
        assertTrue(Host.waitFor(() -> inS3("fennovan-logs", "_notes_android.txt"), 20000));
        // Ends the log upload through the service's binder interface, so later steps are not
        // racing it.
        com.fennovan.remote.UploadCallback.Stub.asInterface(Host.service(UploadLogService.class).onBind(null)).stopUpload(0);
        ListView list = queue.getListView();
        // A list that is never laid out has no children, so it is measured and laid out first to
        // get the row to click.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.performItemClick(list.getChildAt(0), 0, 0);
        WebActivity web = Host.waitForScreen(WebActivity.class, 5000);
        // Tapping a queued note opens its page on the server, at the server URL with /note/ and
        // the confirm id.
        assertEquals(NVContext.getServerURL() + "/note/" + id, web.getIntent().getDataString());
        web.finish();
        Host.follow();

        queue.findViewById(R.id.sendReportButton).performClick();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> "Your request has been successfully submitted".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Once the session has ended, the server refuses the report and the screen says so.
        NVContext.resetAccessToken();
        queue.findViewById(R.id.sendReportButton).performClick();
        // String.valueOf turns a missing toast into "null", so the check fails instead of
        // throwing.
        assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("An error occurred while sending the report"), 15000));
    }

    // ---------------------------------------------------------------- helpers

    /** From the attach prompt, ticks the gallery's first count pictures and taps Done. */
    static void pickExistingImages(int count) {
        prompt().findViewById(R.id.existing_image).performClick();
        CustomPhotoGalleryActivity gallery = Host.waitForScreen(CustomPhotoGalleryActivity.class, 5000);
        GridView grid = gallery.findViewById(R.id.galleryGrid);
        grid.measure(0, 0);
        // Lays the grid out so its adapter creates child views. The gallery must hold at least
        // count pictures, or getChildAt returns null.
        grid.layout(0, 0, 1080, 1920);
        for (int i = 0; i < count; i++)
            grid.performItemClick(grid.getChildAt(i), i, i);
        gallery.findViewById(R.id.galleryDone).performClick();
    }

    ProjectDetailActivity open(String project) {
        // Every open goes through the login from the app's start.
        Host.logIn("anna", "anna-pass");
        return Host.openProject(project);
    }

    RecordActivity newTextNote(String project) {
        open(project).findViewById(R.id.addTextBtn).performClick();
        return Host.waitForScreen(RecordActivity.class, 5000);
    }

    RecordActivity savedTextNote(String project, String text) {
        RecordActivity rec = newTextNote(project);
        ((EditText) rec.findViewById(R.id.edit)).setText(text);
        rec.findViewById(R.id.stop_btn).performClick();
        // Runs the app until the attach prompt that Stop shows is up, so callers can call
        // prompt().
        Host.follow();
        return rec;
    }

    CameraActivity takePhoto() throws Exception {
        prompt().findViewById(R.id.image).performClick();
        CameraActivity cam = Host.waitForScreen(CameraActivity.class, 5000);
        shoot(cam);
        // Puts a real JPEG at the path the camera screen was given, for the steps that open the
        // photo later.
        jpeg(cam.getIntent().getStringExtra("filePath"));
        return cam;
    }

    /** The shutter: a device delivers the picture on the thread that opened the camera (main), so only this task runs there. */
    static void shoot(CameraActivity cam) {
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(
                r -> new android.os.Handler(android.os.Looper.getMainLooper()).post(r));
        try {
            cam.findViewById(R.id.takePhotoButton).performClick();
            // The Done button gets its listener once the shot has been handled, which is the sign
            // that shooting is finished.
            assertTrue(Host.waitFor(() -> cam.findViewById(R.id.doneBtn).hasOnClickListeners(), 5000));
        } finally {
            // The reset in finally restores the executor even when the wait fails, so later tasks
            // run normally.
            org.robolectric.shadows.ShadowPausedAsyncTask.reset();
        }
    }

    static void stroke(android.view.View v) {
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP})
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 10 + action * 20, 10 + action * 15, 0));
    }

    static SnapshotPrompt prompt() {
        // Runs the app first, so a prompt posted to the looper is already shown.
        Host.follow();
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog backwards. With no SnapshotPrompt the index
        // reaches -1 and get throws.
        for (int i = shown.size() - 1; ; i--)
            if (shown.get(i) instanceof SnapshotPrompt)
                return (SnapshotPrompt) shown.get(i);
    }

    void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is connected only when asked for; mobile data is always connected, and any type
        // other than Wi-Fi makes mobile the active network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(type == ConnectivityManager.TYPE_WIFI
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, type == ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, true);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(type == ConnectivityManager.TYPE_WIFI ? wifi : mobile);
    }

    /** Rows of the note's file with this status (-1: any). */
    static int count(int fileId, int status) {
        // A negative status drops the status clause. For example count(7, 3) runs "... where
        // file_id = ? and status = 3" with 7 bound.
        return Integer.parseInt(first("select count(*) from note where file_id = ?"
                + (status < 0 ? "" : " and status = " + status), fileId));
    }

    /** Video rows the project screen's note keeps under this note id. */
    static int videos(long noteId) {
        try (Cursor c = com.fennovan.storage.NoteViewStore.instance().getVideosCursor(noteId)) {
            // The try closes the cursor after the count is read.
            return c.getCount();
        }
    }

    static String confirmId(int fileId) {
        // Ordering by _id takes the oldest row's value, which is the note's first item; the result
        // is null when no row matches.
        return first("select confirm_id from note where file_id = ? order by _id", fileId);
    }

    static String md5Of(int fileId) {
        return first("select md5 from note where file_id = ? order by _id", fileId);
    }

    /** The first value the app's note store answers (again if an app thread closed it meanwhile). */
    static String first(String sql, int fileId) {
        for (int i = 0; ; i++) {
            // Reopens the database each try. Six attempts (i from 0 to 5) are made before the
            // IllegalStateException is rethrown; no row gives null.
            try (Cursor c = NoteStore.instance().getReadableDatabase().rawQuery(sql, new String[]{"" + fileId})) {
                return c.moveToFirst() ? c.getString(0) : null;
            } catch (IllegalStateException closed) {
                if (i == 5)
                    throw closed;
            }
        }
    }

    /** Waits until the note's first item is uploaded; returns its server id. */
    static String uploaded(int fileId) {
        // Status 3 on any row of the file counts as uploaded; the wait is up to 30 s.
        assertTrue(Host.waitFor(() -> count(fileId, 3) > 0, 30000));
        return confirmId(fileId);
    }

    static String note(String id) throws Exception {
        // POSTs the form field NoteId with the current bearer token and returns the response body.
        // A reply with an error status makes getInputStream throw.
        HttpURLConnection c = (HttpURLConnection) new URL(NVContext.getServerURL() + NVContext.noteUrl).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + NVContext.getAccessToken());
        try (OutputStream out = c.getOutputStream()) {
            out.write(("NoteId=" + URLEncoder.encode(id, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static boolean inS3(String bucket, String suffix) {
        try (Stream<java.nio.file.Path> files = Files.walk(Paths.get(S3 + bucket))) {
            // Matches any path under the bucket that contains the suffix. A missing bucket folder
            // makes walk throw, which is answered false.
            return files.anyMatch(p -> p.toString().contains(suffix));
        } catch (Exception e) {
            return false;
        }
    }

    static void write(String path, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The appended nanoTime gives each file different bytes, so md5s and S3 keys never
            // repeat.
            out.write((text + " " + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
        }
    }

    static String fileIn(String dir, String name, String text) throws Exception {
        File d = new File(Environment.getExternalStorageDirectory(), dir);
        d.mkdirs();
        // The nanoTime prefix keeps names unique. A null text creates only the folder and returns
        // the path of a file that does not exist.
        File f = new File(d, System.nanoTime() + name);
        if (text != null)
            write(f.getPath(), text);
        return f.getPath();
    }

    static String jpeg(String path) throws Exception {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // One white pixel at x = nanoTime % 64 on row 1; for example a nanoTime ending in 130
        // gives x = 2, so successive images differ.
        img.setRGB((int) (System.nanoTime() % 64), 1, 0xffffff);
        ImageIO.write(img, "jpg", new File(path));
        return path;
    }

    /** A photo the device's camera app took: listed in the media store, written where it says. */
    String picture(String name) throws Exception {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, System.nanoTime() + name);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The media store decides the file's path from DCIM and the display name, so the path is
        // read back from the DATA column before writing.
        v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            // Creates the folder the store named, since the JPEG is written there directly.
            new File(c.getString(0)).getParentFile().mkdirs();
            return jpeg(c.getString(0));
        }
    }
}

/*
 * Uploads pending notes and sends pending note edits one item at a time, gated on the connection
 * type, a mobile-data setting and a set of allowed project IDs. onStartCommand, onStartJob and the
 * connectivity receiver all lead into queueItem, which looks for an audio item, then an
 * attachment, then a pending edit, and hands the result to handleUpload or handleEdit. A note
 * upload runs as a chain of callbacks: a start request when no valid confirmation id exists, an
 * info request for keys, bucket and path, an S3 transfer of the file and any .meta sidecar, and a
 * complete request that calls queueItem again. The inProgress flag and one partial wake lock are
 * shared by all these steps, so a new item is refused while one is running and the result
 * callbacks clear the flag. When the connection does not allow work, a connectivity receiver is
 * registered once and restarts the service when wifi, or permitted mobile data, connects.
 */
package com.fennovan.http;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.fennovan.NVContext;
import com.fennovan.Util;
import com.fennovan.model.Note;
import com.fennovan.model.PendingNote;
import com.fennovan.remote.UploadCallback;
import com.fennovan.remote.UploadListener;
import com.fennovan.storage.DataStore;
import com.fennovan.storage.NoteStore;
import com.fennovan.storage.NoteViewStore;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs both as a started service through onStartCommand and as a scheduled job through onStartJob;
 * the actual work continues in request and transfer callbacks after either entry method returns.
 */
public class UploadService extends JobService{

    /**
     * Intent extra key that onStartCommand switches on; the network receiver writes the literal
     * "source", which has the same value.
     */
    public static final String SOURCE = "source";
    public static final String TAG = "UploadService";
    /**
     * Sent by NetworkBroadcastReceiver for both a wifi connection and a permitted mobile
     * connection; handled like the boot source by a plain queueItem scan.
     */
    public static final int SOURCE_WIFI_BROADCAST = 1;
    public static final int SOURCE_BOOT_BROADCAST = 2;
    /**
     * Marks an intent that carries a pending edit row id in the "_id" extra.
     */
    public static final int SOURCE_NOTE_EDIT = 3;

    /**
     * Cancelled by the binder stopUpload call when it is non-null.
     */
    MultipartRequest                        mCurrentUpload;
    /**
     * Holds the most recent NoteEditRequest built by handleEdit.
     */
    NoteEditRequest mCurrentEdit;
    /**
     * Created lazily by acquireWakeLockIfNecessary and reused for every later item.
     */
    private PowerManager.WakeLock           mWakeLock;
    /**
     * Single-item guard: handleUpload and handleEdit return at once while it is true, and the
     * canceling, finished and error callbacks set it back to false.
     */
    boolean inProgress;
    /**
     * Set and cleared only through the binder stub mEndpoint.
     */
    UploadListener mListener;
    /**
     * Non-null means the receiver is registered; registerForNetworkBroadcast uses this to register
     * at most once, and onDestroy to decide whether to unregister.
     */
    private NetworkBroadcastReceiver mWifiReceiver;

    /**
     * Project IDs stored as decimal strings, reloaded from preferences on every onStartCommand
     * and onStartJob. When null, every candidate item is skipped.
     */
    private Set<String> projectsPool;


    /*
     * Start point of service after the service is started by intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without external-storage write permission nothing is queued; START_STICKY still leaves
        // the service eligible for a restart by the system.
        if (!checkWritingPermissions()) {
            return START_STICKY;
        }
        // A missing key yields an empty set, which, like null, makes every project check below
        // fail, so no item would be processed.
        projectsPool = NVContext.data.getStringSet("projectsPool", new HashSet<>());
        //If null is called nextUploadable item should be checked
        if(intent == null) {
            // A sticky restart delivers no intent, so the whole queue is scanned from the start.
            return queueItem();
        }
        // getIntExtra returns -1 when no source is given, which falls to the default branch.
        switch(intent.getIntExtra(SOURCE, -1)) {
            case SOURCE_NOTE_EDIT: {
                // While another item is running the edit is left as it is in the store, where a
                // later queueItem scan can find it.
                if(inProgress) return START_STICKY;
                long pendingID = intent.getLongExtra("_id", -1);
                // -1 is the default when the "_id" extra is absent.
                if(pendingID == -1) {
                    //Item is null or completed, get next item in database
                    return queueItem();
                }
                else {
                    // The value "1" is what every network check in this class treats as permission
                    // to use mobile data.
                    boolean canMobileUpload = NVContext.networkSetting().equals("1");
                    boolean onWifi = isWifi(), isMobileData = isMobile();

                    // Work goes ahead only on connected wifi, or on connected mobile data with the
                    // setting at "1". Example: wifi off, mobile on, setting "0" gives false or
                    // true, so the receiver is registered and the method waits.
                    if(!onWifi && !isMobileData || (!canMobileUpload && !onWifi)) {
                        //nothing to do right now, register broadcast receiver and get out of here
                        registerForNetworkBroadcast();
                        // The break leads to the final return START_STICKY with nothing started.
                        break;
                    }

                    PendingNote item = null;
                    // Columns are read by position: 0 row id, 1 user id, 2 user name, 3 password,
                    // 4 project id, 5 note id, 6 edit type, 7 edit value, 8 status.
                    Cursor editCursor = NoteViewStore.instance(getApplicationContext()).nextPendingEdit(pendingID, true);
                    try {
                        if (editCursor != null && editCursor.getCount() > 0) {
                            editCursor.moveToFirst();
                            do {
                                // The project id is cast to int and turned into a decimal string
                                // to match the pool entries; with a pool of {"7"}, a row for
                                // project 9 is skipped. Inside the do-while, continue goes
                                // straight to moveToNext.
                                if (projectsPool == null || !projectsPool.contains(String.valueOf((int) editCursor.getLong(4)))){
                                    continue;
                                }
                                item = new PendingNote();
                                item._id = editCursor.getInt(0);
                                item.userID = editCursor.getInt(1);
                                item.user = editCursor.getString(2);
                                item.password = editCursor.getString(3);
                                item.projectID = editCursor.getLong(4);
                                item.noteID = editCursor.getLong(5);
                                item.editType = editCursor.getInt(6);
                                item.editValue = editCursor.getString(7);
                                item.status = editCursor.getInt(8);
                                // The first row in an allowed project wins; the cursor is closed
                                // here and again in finally, where a second close is caught and
                                // ignored.
                                editCursor.close();
                                break;
                            } while (editCursor.moveToNext());
                        }
                    } catch (Throwable e) {
                        // The cursor is closed before the error is rethrown, so a failing read
                        // does not leave it open.
                        if(editCursor != null) {
                            try { editCursor.close(); } catch(Exception dbe){}
                        }
                        throw e;
                    }
                    finally {
                        if(editCursor != null) {
                            try { editCursor.close(); } catch(Exception dbe){}
                        }
                    }
                    // item stays null when no row was in an allowed project, and handleEdit does
                    // nothing for null.
                    handleEdit(item);
                }
                return START_STICKY;

            }
            // Boot and network broadcasts carry no item, so they only rescan the queue.
            case SOURCE_BOOT_BROADCAST:
                return queueItem();
            case SOURCE_WIFI_BROADCAST:
                return queueItem();
            default: {
                // A specific note can be asked for through the "note_id" extra; without it the
                // general queue is used.
                int uploadNowId = intent.getIntExtra("note_id", -1);
                if(uploadNowId == -1) {
                    return queueItem();
                }
                boolean canMobileUpload = NVContext.networkSetting().equals("1");
                boolean onWifi = isWifi(), isMobileData = isMobile();

                if(!onWifi && !isMobileData || (!canMobileUpload && !onWifi)) {
                    //nothing to do right now, register broadcast receiver and get out of here
                    registerForNetworkBroadcast();
                    break;
                }
                Note item = NoteStore.instance(
                        getApplicationContext()).getNote(uploadNowId,null
                );
                // Here the long projectID is converted without an int cast; a note that is missing
                // or outside the pool falls back to the general queue.
                if( item != null && projectsPool !=null && projectsPool.contains(String.valueOf(item.projectID))){
                    handleUpload(item);
                }else {
                    return queueItem();
                }
            }
        }


        // Reached after handing the note to handleUpload or after registering for network changes.
        return START_STICKY;
    }


    /*
     * Fetch the next pending audio item, attachment or edit and start processing it
     */
    int queueItem() {

        // id stays -1 until a row has a first column other than -1 and a project in the pool; the
        // sections below use -1 to mean nothing found so far.
        int id = -1;
        Cursor indexCursor;
        // The query runs with false first and again with true only when the first result is null
        // or empty.
        Cursor cursor = NoteStore.instance(getApplicationContext()).nextUploadableAudioItem(false);
        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null) cursor.close();
            cursor = NoteStore.instance(getApplicationContext()).nextUploadableAudioItem(true);
        }
        try {

            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // Column 0 is the item id and column 1 the project id, which is cast to int
                    // before the pool lookup.
                    if(cursor.getInt(0) != -1) {
                        if (projectsPool == null || !projectsPool.contains(String.valueOf((int) cursor.getLong(1)))){
                            continue;
                        }
                        id = cursor.getInt(0);
                        break;
                    }
                } while(cursor.moveToNext());
            }

        } finally {
            if(cursor != null) {
                try { cursor.close(); } catch(Exception dbe){}
            }
        }
        // Attachments are looked at only when no audio item qualified.
        if(id == -1) {
            //loop through upload able attachments
            indexCursor = NoteStore.instance(getApplicationContext()).nextUploadableAttachment(false);
            if(indexCursor == null || indexCursor.getCount() == 0) {
                if(indexCursor != null) indexCursor.close();
                indexCursor = NoteStore.instance(getApplicationContext()).nextUploadableAttachment(true);
            }
            try {

                if(indexCursor != null && indexCursor.getCount() > 0) {
                    indexCursor.moveToFirst();
                    do {
                        if(indexCursor.getInt(0) != -1) {
                            // For attachments the project column is read directly as an int.
                            if (projectsPool == null || !projectsPool.contains(String.valueOf(indexCursor.getInt(1)))){
                                continue;
                            }
                            id = indexCursor.getInt(0);
                            break;
                        }
                    } while(indexCursor.moveToNext());
                }

            } finally {
                if(indexCursor != null) {
                    try { indexCursor.close(); } catch(Exception dbe){}
                }
            }


        } else {
            // Same gate as in onStartCommand, written another way. Example: wifi off, setting "1",
            // mobile on gives true and (false or false), so the note is loaded and uploaded.
            if (!isWifi() && (!NVContext.networkSetting().equals("1") || !isMobile())){
                //nothing to do right now, register broadcast receiver and get out of here
                registerForNetworkBroadcast();
            }else {
                Note item = NoteStore.instance(
                        getApplicationContext()
                ).getNote(id,null);
                if (item != null &&  projectsPool !=null && projectsPool.contains(String.valueOf(item.projectID))){
                    handleUpload(item);
                }
            }
            // Returning here keeps the attachment and edit sections from running once an audio
            // item was chosen.
            return START_STICKY;
        }

        // Pending edits are looked at only when neither an audio item nor an attachment qualified.
        if(id == -1) {
            PendingNote item = null;
            // -1L asks for any pending edit rather than a specific row.
            Cursor editCursor = NoteViewStore.instance(getApplicationContext()).nextPendingEdit(-1L, false);
            if(editCursor == null || editCursor.getCount() == 0) {
                if(editCursor != null) editCursor.close();
                editCursor = NoteViewStore.instance(getApplicationContext()).nextPendingEdit(-1L, true);
            }
            try {
                if(editCursor != null && editCursor.getCount() > 0) {
                    editCursor.moveToFirst();
                    do {
                        if(projectsPool == null || !projectsPool.contains(String.valueOf((int) editCursor.getLong(4)))){
                            continue;
                        }
                        item = new PendingNote();
                        item._id        =   editCursor.getInt(0);
                        item.userID     =   editCursor.getInt(1);
                        item.user       =   editCursor.getString(2);
                        item.password   =   editCursor.getString(3);
                        item.projectID  =   editCursor.getLong(4);
                        item.noteID     =   editCursor.getLong(5);
                        item.editType   =   editCursor.getInt(6);
                        item.editValue  =   editCursor.getString(7);
                        item.status     =   editCursor.getInt(8);
                        editCursor.close();
                        break;
                    } while(editCursor.moveToNext());
                }
            } finally {
                if(editCursor != null) {
                    try { editCursor.close(); } catch(Exception dbe){}
                }
            }

            // Nothing qualifies anywhere, so the service stops itself, and START_NOT_STICKY keeps
            // the system from restarting it for this start.
            if(item == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Unlike the upload branches, an edit found here is sent without checking the
            // connection type.
            handleEdit(item);

        }
        else {
            // This branch handles an attachment id found by the second scan.
            if(!isWifi() && (!NVContext.networkSetting().equals("1") || !isMobile())) {
                //nothing to do right now, register broadcast receiver and get out of here
                registerForNetworkBroadcast();
            }
            else {
                Note item = NoteStore.instance(
                        getApplicationContext()
                ).getNote(id,null);

                if (item != null && projectsPool !=null && projectsPool.contains(String.valueOf(item.projectID))){
                    handleUpload(item);
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Starts the upload chain for one note: without a valid confirmation id it runs the start
     * request first, whose finished callback stores the new id and goes on to s3InfoRequest; with
     * one it goes to s3InfoRequest at once.
     */
    public void handleUpload(final Note item) {
        // Notes already marked uploaded return before the guard is touched, so they never block
        // another item.
        if(item.status == Note.STATUS_UPLOADED) {
            return;
        }
        if(inProgress) return;
        if(item != null) {

            // The flag is set before any request is built, so a second start arriving meanwhile
            // returns at the check above.
            inProgress = true;
            acquireWakeLockIfNecessary();

            // An id counts as valid only if it parses to a positive int: "0", "-3" or "abc" all
            // leave hasConfirmId false.
            boolean hasConfirmId = false;
            try {
                if(item.confirmID != null) {
                    int confirmID = Integer.parseInt(item.confirmID);
                    hasConfirmId = confirmID > 0;
                }
            }
            catch( Exception ex) {
                hasConfirmId = false;
            }

            if(item.confirmID != null && hasConfirmId) {
                s3InfoRequest(item);
            }

            else {
                // An unusable id is cleared so the start request gets null and its finished
                // callback stores the new id.
                item.confirmID = null;
                // Preferences may still be unset here if onCreate could not load them.
                if (NVContext.data == null) {
                    NVContext.data = NVContext.getEncryptedSharedPreferences();
                }
                String un = NVContext.data.getString(NVContext.USERNAME, "");
                String pw = NVContext.data.getString(NVContext.PASSWORD, "");
                // A start request is built only when both the stored user name and password are
                // non-empty.
                if (un != null && pw != null &&
                        !un.isEmpty() && !pw.isEmpty()) {
                    new S3StartRequest(item.subscriberID, un,
                            pw, item.projectID, item.confirmID, item.pkName, item.created, this) {
                        @Override
                        public void canceling(Throwable cause) {

                            // A cancellation clears the guard, releases the wake lock and marks
                            // the note as an error; when an exception caused it, the network
                            // receiver is registered so a later connection restarts the queue.
                            inProgress = false;
                            releaseWakeLockIfNecessary();
                            if (cause != null) {
                                registerForNetworkBroadcast();
                                NoteStore.instance(getApplicationContext()).updateErrorStatus(item.id, Note.STATUS_ERROR);
                                // Handle the cancellation caused by the exception
                            } else {
                                // Handle the general cancellation scenario
                                NoteStore.instance(getApplicationContext()).updateErrorStatus(item.id, Note.STATUS_ERROR);

                            }
                        }

                        @Override
                        public void finished(int status, String path, String bucket, int confirmId, String message) {
                            // Status 0 is success; any other value is treated as a server error
                            // and broadcast.
                            if (status == 0) {
                                // The returned confirmation id also becomes the note id under
                                // which categories are stored below.
                                item.noteId = confirmId;
                                // confirmID was cleared before this request, so the new id is
                                // written against item.fileID here.
                                if (item.confirmID == null) {
                                    NoteStore.instance().updateConfirmationIdByFileId(item.fileID, String.valueOf(confirmId));
                                }
                                item.confirmID = String.valueOf(confirmId);
                                // Categories recorded for the file before it had a server id are
                                // copied to the new note id and each is saved as an ADD_CATEGORY
                                // pending edit and passed to Util.queueEdit; the prior rows are
                                // then deleted so they are not copied again.
                                for (Integer category: NoteViewStore.instance().getPriorCategory(item.fileID)) {
                                    NoteViewStore.instance().addCategory(item.noteId , category);
                                    long pendingEditId = NoteViewStore.instance().savePendingEdit(item.subscriberID,
                                            DataStore.getData(NVContext.USERNAME),
                                            DataStore.getData(NVContext.PASSWORD),
                                            item.projectID, confirmId,
                                            NVContext.ADD_CATEGORY, String.valueOf(category), PendingNote.PENDING);
                                    Util.queueEdit(context,pendingEditId);
                                }
                                NoteViewStore.instance().deletePriorCategory(item.fileID);

                                // With confirmID now set, the chain continues with the info
                                // request.
                                s3InfoRequest(item);

                            } else {
                                // Server errors are broadcast as "com.fennovan.SERVER_RESPONSE"
                                // with error_code and error_message.
                                inProgress = false;
                                releaseWakeLockIfNecessary();
                                NoteStore.instance(getApplicationContext()).updateErrorStatus(item.id, Note.STATUS_ERROR);
                                //Send the server error as a broadcast
                                Intent intent = new Intent("com.fennovan.SERVER_RESPONSE");
                                intent.putExtra("error_code", status);
                                intent.putExtra("error_message", message);
                                sendBroadcast(intent);
                            }
                        }

                    };
                }

            }

        }

    }

    /**
     * Asks for upload keys for item.confirmID using the stored user id, user name and password; on
     * success it uploads the note file to the returned bucket under "path/<md5 of the file>.<ext>"
     * and, when that transfer completes, goes on to s3CompleteRequest.
     */
    void s3InfoRequest(final Note item) {
        new S3InfoRequest(DataStore.getData(NVContext.USERID),
                DataStore.getData(NVContext.USERNAME),
                DataStore.getData(NVContext.PASSWORD),
                item.confirmID) {

            @Override
            public void canceling(Throwable cause) {
                // Same cancellation handling as for the start request: guard cleared, lock
                // released, note marked as an error, and the receiver registered when an exception
                // caused it.
                inProgress = false;
                releaseWakeLockIfNecessary();
                if (cause != null) {
                    registerForNetworkBroadcast();
                    NoteStore.instance(getApplicationContext()).updateErrorStatus(item.id, Note.STATUS_ERROR);
                    // Handle the cancellation caused by the exception

                } else {
                    // Handle the general cancellation scenario
                    NoteStore.instance(getApplicationContext()).updateErrorStatus(item.id, Note.STATUS_ERROR);

                }
            }

            @Override
            public void finished(int status, String accessKey, String secretKey, final String bucket, final String path, String message) {
                if (status == 0) {
                    try {
                        // The key pair returned by the server builds an S3 client fixed to the
                        // US_EAST_1 region.
                        BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);
                        AmazonS3Client s3Client = new AmazonS3Client(awsCreds, Region.getRegion(Regions.US_EAST_1));
                        // TransferUtility in this SDK expects the network-loss handler to exist
                        // before transfers start, so the handler is obtained first.
                        TransferNetworkLossHandler.getInstance(getApplicationContext());

                        final TransferUtility transferUtility =
                                TransferUtility.builder()
                                        .context(getApplicationContext())
                                        .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                                        .s3Client(s3Client)
                                        .build();

                        File f = new File(item.file);
                        // The extension is the text after the last dot, so "/a/b/rec.m4a" gives
                        // "m4a".
                        String ext = item.file.substring(
                                item.file.lastIndexOf('.')+1
                        );

                        // When the recorded file is gone, type 2 notes and jpg/jpeg files are
                        // looked for under the same base name in Pictures/Fennovan/tmp, or in
                        // Pictures if that folder cannot be made. For example, "/a/b/IMG_1.jpg"
                        // becomes "<Pictures>/Fennovan/tmp/IMG_1.jpg". Other types keep the
                        // original path.
                        if(!f.exists()) {
                            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                    + "/Fennovan/tmp");

                            if(!dir.exists()) {
                                if(!dir.mkdirs()) {
                                    dir = Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_PICTURES
                                    );
                                }
                            }

                            String fn = item.file.substring(0, item.file.lastIndexOf('.'));
                            fn = fn.substring(fn.lastIndexOf('/') +1);

                            if(item.type == Note.TYPE_IMAGE || ext.equals("jpg") || ext.equals("jpeg")) {
                                f = new File(dir, fn+"."+ext);
                            } else {
                                f = new File(item.file);
                            }

                        }

                        // The extension is normalized after the local file was located, so a local
                        // "photo.jpeg" is still found but is stored with a ".jpg" key.
                        if(ext.equals("jpeg")) ext = "jpg";

                        final File file = f;
                        // The object name comes from the file content's MD5, so the same bytes
                        // always get the same key under the returned path.
                        final String md5sumCheck = Util.md5(file);


                        // The transfer runs asynchronously; all further work happens in the
                        // listener below.
                        TransferObserver observer = transferUtility.upload(bucket, path + "/" + md5sumCheck + "." + ext, file);
                        observer.setTransferListener(new TransferListener() {
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                // Only the COMPLETED state is acted on; other state changes are
                                // ignored here.
                                if (TransferState.COMPLETED == state) {

                                    // The sidecar lives in the app storage dir under the file id
                                    // and is sent beside the main file with the same MD5 base name
                                    // and a ".meta" suffix; its transfer is not observed.
                                    File f = new File(metaFilePath(item));

                                    if (f.exists()) {
                                        transferUtility.upload(bucket, path + "/" + md5sumCheck + ".meta", f);
                                    }
                                    // The note is read again from the store; if it is already
                                    // marked uploaded, the complete request is skipped and only
                                    // the guard and lock are cleared.
                                    Note item2 = NoteStore.instance(NVContext.context).getNote(item.id,null);
                                    if (item2.status != Note.STATUS_UPLOADED){
                                        s3CompleteRequest(item);
                                    } else {
                                        inProgress = false;
                                        releaseWakeLockIfNecessary();
                                    }

                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {}

                            @Override
                            public void onError(int id, Exception ex) {
                                // A failed transfer clears the guard, releases the lock and marks
                                // the note as an error.
                                Log.e(TAG, "onError: " + ex.getMessage());
                                inProgress = false;
                                releaseWakeLockIfNecessary();
                                NoteStore.instance(getApplicationContext()).updateErrorStatus(item.id, Note.STATUS_ERROR);
                            }
                        });
                    }
                    catch(Exception ex) {
                        // When setup throws, a note whose file still exists is marked as an error,
                        // while one whose file is gone is marked uploaded with its confirmation
                        // id, which takes it off the queue.
                        if(new File(item.file).exists()) {
                            inProgress = false;
                            NoteStore.instance(getApplicationContext()).updateErrorStatus(item.id, Note.STATUS_ERROR);
                        }else{
                                inProgress = false;
                                NoteStore.instance(getApplicationContext()).updateStatus(item.id, Note.STATUS_UPLOADED, item.confirmID);
                        }

                    }
                }
                else {
                    // A non-zero status from the info request is stored as an error and broadcast
                    // as a server response.
                    inProgress = false;
                    releaseWakeLockIfNecessary();
                    NoteStore.instance(getApplicationContext()).updateErrorStatus(item.id, Note.STATUS_ERROR);
                    //Send the server error as a broadcast
                    Intent intent = new Intent("com.fennovan.SERVER_RESPONSE");
                    intent.putExtra("error_code", status);
                    intent.putExtra("error_message", message);
                    sendBroadcast(intent);
                }
            }
        };
    }


    /**
     * Builds the sidecar path by appending the file id and ".meta" to the storage dir string; with
     * fileID 17 this gives "<storage dir>17.meta".
     */
    String metaFilePath(Note item){
        return Util.getStorageDir(NVContext.context) + item.fileID + ".meta";
    }

    /**
     * Builds the matching text path the same way, for example "<storage dir>17.txt".
     */
    String textFilePath(Note item){
        return Util.getStorageDir(NVContext.context) + item.fileID + ".txt";
    }

    /**
     * Reports the finished transfer for the note; on success it marks the note uploaded, and in
     * every outcome of finished it clears the guard and calls queueItem for the next item.
     */
    void s3CompleteRequest(final Note item) {
        new S3CompleteRequest(DataStore.getData(NVContext.USERID),
                DataStore.getData(NVContext.USERNAME),
                DataStore.getData(NVContext.PASSWORD),
                item, this) {

            @Override
            public void canceling(Throwable cause) {
                // Same cancellation handling as the other requests; the queue is not resumed from
                // here.
                inProgress = false;
                releaseWakeLockIfNecessary();
                if (cause != null) {
                    registerForNetworkBroadcast();
                    NoteStore.instance(getApplicationContext()).updateErrorStatus(item.id, Note.STATUS_ERROR);
                    // Handle the cancellation caused by the exception
                } else {
                    // Handle the general cancellation scenario
                    NoteStore.instance(getApplicationContext()).updateErrorStatus(item.id, Note.STATUS_ERROR);
                }
            }
            @Override
            public void finished(int status, String message) {
                try {
                    if (status == 0) {
                        // The note is marked uploaded together with its confirmation id before any
                        // cleanup.
                        NoteStore.instance(getApplicationContext()).updateStatus(item.id, Note.STATUS_UPLOADED, String.valueOf(item.confirmID));
                        // Read before the history setting may delete the row.
                        Note item2 = NoteStore.instance(getApplicationContext()).getNote(item.id,null);
                        // With the history setting at "1", the uploaded note row is deleted right
                        // away.
                        if (NVContext.historySetting().equalsIgnoreCase("1")) {
                            NoteStore.instance(getApplicationContext()).delete(item.id);
                        }
                        // Note view rows for this file are switched to the server note id;
                        // confirmID came from an int, so it parses as a long.
                        NoteViewStore.instance().updateNoteIdAfterUpload(item.fileID,Long.parseLong(item.confirmID));
                        // Only text notes have their local file deleted after upload; a failed
                        // delete is just logged.
                        if (item2.status == Note.STATUS_UPLOADED && item2.type == Note.TYPE_TEXT){
                            if (!Util.deleteLocalFile(item2)){
                                Log.d(TAG, "finished: Unable to delete file");
                            }
                        }
                    }
                    else {
                        // A non-zero status is stored as an error and broadcast as a server
                        // response.
                        NoteStore.instance(getApplicationContext()).updateErrorStatus(item.id, Note.STATUS_ERROR);
                        inProgress = false;
                        Intent intent = new Intent("com.fennovan.SERVER_RESPONSE");
                        intent.putExtra("error_code", status);
                        intent.putExtra("error_message", message);
                        sendBroadcast(intent);
                    }
                }
                catch(Exception ex) {
                    // A parse error or a missing reloaded note lands here, and the note is marked
                    // as an error.
                    Log.e(TAG, "finished: s3 complete exception: "+ ex.getMessage() );
                    ex.printStackTrace();
                    NoteStore.instance(getApplicationContext()).updateErrorStatus(item.id, Note.STATUS_ERROR);
                }
                finally {

                    // Runs for success and failure alike, so each complete response leads to the
                    // next queue scan.
                    inProgress = false;
                    queueItem();
                }
            }
        };
    }
    /**
     * Edits with DONE or LOCAL status are not sent. Credentials are looked up as "user_<userID>"
     * and then "pass_<lower-cased user name>", else the stored login's. The blank-credential check
     * runs only when the access token is present but empty.
     */
    public void handleEdit(final PendingNote pendingNoteEdit) {

        // A null edit, as passed from onStartCommand when no row was in an allowed project, is
        // ignored.
        if(pendingNoteEdit != null) {
            if(pendingNoteEdit.status == PendingNote.DONE || pendingNoteEdit.status == PendingNote.LOCAL) {
                return;
            }
            // The guard is checked before the wake lock is taken, so a refused edit does not
            // acquire it.
            if(inProgress) return;
            acquireWakeLockIfNecessary();

            inProgress = true;
            // Per-user credentials are keyed by the numeric user id; the password key uses the
            // lower-cased name, so user "Ana" is looked up as "pass_ana".
            String tempUserName = DataStore.getData("user_" + pendingNoteEdit.userID);
            String tempPassword = tempUserName == null ? null : DataStore.getData("pass_" + tempUserName.toLowerCase());
            if(NVContext.getAccessToken() != null) {
                if(NVContext.getAccessToken().isEmpty()) {
                    if(tempUserName == null || tempPassword == null) {
                        tempUserName = DataStore.getData(NVContext.USERNAME);
                        tempPassword = DataStore.getData(NVContext.PASSWORD);
                    }
                    try {
                        // trim also rejects names or passwords of only spaces; a null value makes
                        // trim throw, which the catch turns into the same early return.
                        if (tempUserName.trim().isEmpty() || tempPassword.trim().isEmpty()) {
                            inProgress = false;
                            return;
                        }

                    } catch (Exception e) {
                        inProgress = false;
                        Log.e("UploadService", "handleEdit: exception : " + e.getMessage());
                        return;
                    }
                }
            }

            // The project and note ids are narrowed to int for the request.
            mCurrentEdit = new NoteEditRequest(String.valueOf(pendingNoteEdit.userID),
                    tempUserName,
                    tempPassword,
                    (int)pendingNoteEdit.projectID,
                    (int)pendingNoteEdit.noteID,
                    pendingNoteEdit.editType,
                    pendingNoteEdit.editValue
            ) {
                long last_uploaded;

                @Override
                public void canceling(Throwable cause) {
                    // A cancellation without a cause leaves the edit's stored status unchanged.
                    inProgress = false;
                    releaseWakeLockIfNecessary();
                    if (cause != null) {
                        Log.e(TAG, "canceling: "+ cause.getMessage());
                        registerForNetworkBroadcast();

                        NoteViewStore.instance(UploadService.this.getApplicationContext()).updatePendingStatus(pendingNoteEdit._id, PendingNote.ERROR);
                        // Handle the cancellation caused by the exception
                    }
                }

                @Override
                public void finished(int status) {
                    // The guard is cleared before queueItem below, so that scan can start the next
                    // item.
                    inProgress  = false;
                    releaseWakeLockIfNecessary();
                    if(status == 0) {
                        try {
                            // DONE is one of the two statuses handleEdit skips, so this edit is
                            // not sent again.
                            NoteViewStore.instance(getApplicationContext()).updatePendingStatus(pendingNoteEdit._id, PendingNote.DONE);
                        } catch(Exception ex){
                            try {
                                ex.printStackTrace();
                            }
                            catch(Exception ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    }
                    else {
                        // ERROR is not among the statuses handleEdit skips.
                        NoteViewStore.instance(getApplicationContext()).updatePendingStatus(pendingNoteEdit._id, PendingNote.ERROR);
                    }
                    // Each finished edit, whether it succeeded or not, leads to another queue
                    // scan.
                    queueItem();
                }
            };
        }

    }


    /**
     * Binder endpoint through which a client sets or clears the listener and stops the current
     * upload.
     */
    private final UploadCallback.Stub mEndpoint = new UploadCallback.Stub() {

        @Override
        public void setListener(UploadListener listener) throws RemoteException {
            mListener = listener;
        }

        @Override
        public void removeListener(UploadListener listener) throws RemoteException {
            // The listener is cleared whatever argument is passed.
            mListener = null;
        }

        @Override
        public void stopUpload(long uploadID) throws RemoteException {

            // uploadID is not used; any current upload request is cancelled and the guard cleared
            // so a new item can start.
            if (mCurrentUpload != null)
                mCurrentUpload.cancel();
            inProgress = false;
        }
    };


    /*
     * Allocate wake lock for network task must take effect
     */
    void acquireWakeLockIfNecessary() {

        // The lock is created once; a partial wake lock keeps the CPU running while the screen is
        // off.
        if (mWakeLock == null) {
            final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "appName:FennoVan");
            }
        }

        // The 10-minute timeout makes the lock release itself if no callback releases it, and the
        // isHeld check stops repeated acquires from stacking.
        if(!mWakeLock.isHeld())
            mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);

    }

    /*
     * Release wake lock once task completes
     */
    void releaseWakeLockIfNecessary() {
        // Calling this when the lock was never created, or is no longer held, does nothing.
        if (mWakeLock == null)
            return;

        if (mWakeLock.isHeld())
            mWakeLock.release();

    }



    /*
     * @return  - true if connected to wifi
     */
    boolean isWifi() {
        NetworkInfo networkInfo  = null;
        ConnectivityManager connMgr = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connMgr != null)
            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // True only for a wifi network that is connected; a missing manager or network gives
        // false.
        if(networkInfo != null) {
            return networkInfo.isConnected();
        }

        return false;
    }

    boolean isMobile() {
        NetworkInfo networkInfo  = null;
        ConnectivityManager connMgr = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connMgr != null)
            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Same rule as isWifi for the mobile network type.
        return networkInfo != null && networkInfo.isConnected();
    }

    /*
     * Set up the shared context, preferences and HTTP workers
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Stores the application context in the shared NVContext used elsewhere in this class,
            // for example by metaFilePath; failures are logged and startup carries on.
            NVContext.context = getApplicationContext();

            if(NVContext.data == null) {
                NVContext.data = NVContext.getEncryptedSharedPreferences();
            }

        }
        catch(Exception ex) {
            Log.e("UploadService", "onCreate: unable to set applicationContext - "+ex.getMessage());
        }

        HttpManager.setWorkerCount(1);
        HttpManager.instance().init();

    }

    /*
     * Release the wake lock and unregister BroadcastReceiver; the HttpManager's workers stay, as the
     * app's screens share them
     */
    @Override
    public void onDestroy() {
        releaseWakeLockIfNecessary();
        if (mWifiReceiver != null) {
            // The field marks registration, so only a receiver that was registered is
            // unregistered.
            unregisterReceiver(mWifiReceiver);
        }

        super.onDestroy();
    }


    /**
     * Restarts the service with SOURCE_WIFI_BROADCAST when the active network is connected wifi,
     * or connected mobile data with the setting at "1"; any other change is ignored, and the
     * receiver stays registered afterwards.
     */
    private class NetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                NetworkInfo networkInfo = null;
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connMgr != null)
                    networkInfo = connMgr.getActiveNetworkInfo();

                if (networkInfo != null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                        Intent i = new Intent(UploadService.this, UploadService.class);
                        i.putExtra("source", SOURCE_WIFI_BROADCAST);
                        context.startService(i);
                    }
                    else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isConnected() && NVContext.networkSetting().equals("1")) {
                        Intent i = new Intent(UploadService.this, UploadService.class);
                        i.putExtra("source", SOURCE_WIFI_BROADCAST);
                        context.startService(i);
                    }
                }
            }
            catch(Exception ex) {
                // Errors from the lookup or the service start are printed, so onReceive does not
                // throw.
                ex.printStackTrace();
            }
        }
    }



    /*
     * Upload the next item related to the given file, or fall back to the general queue
     */
    int queueDCItem(Note dcfileItem) {
        // -1 means no related item; the general queue is used then.
        int id = -1;

        if(dcfileItem != null) {
            id = NoteStore.instance(getApplicationContext()).nextUploadableRelatedItem(dcfileItem.fileID);
        }

        if(id != -1) {
            boolean canMobileUpload = NVContext.networkSetting().equals("1");
            boolean onWifi = isWifi(), isMobileData = isMobile();

            // Same gate as the other upload paths: connected wifi, or connected mobile data with
            // the setting at "1".
            if(!onWifi && !isMobileData || (!canMobileUpload && !onWifi)) {
                //nothing to do right now, register broadcast receiver and get out of here
                registerForNetworkBroadcast();
            }
            else {
                Note item = NoteStore.instance(
                        getApplicationContext()
                ).getNote(id,null);
                if (item != null && projectsPool !=null && projectsPool.contains(String.valueOf(item.projectID))){
                    handleUpload(item);
                }
            }

            // START_STICKY is returned whether the related note was handed off, skipped or left
            // waiting for the network.
            return START_STICKY;
        }
        else {
            return queueItem();
        }
    }
    /**
     * Registers for connectivity changes at most once per service instance; the receiver lives
     * until onDestroy unregisters it.
     */
    void registerForNetworkBroadcast() {
        if (mWifiReceiver != null)
            return;

        mWifiReceiver = new NetworkBroadcastReceiver();
        registerReceiver(mWifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Reloads the project pool and scans the queue only when write permission is granted;
     * returning false tells the system no job work is pending, while any upload goes on in its
     * callbacks.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        if (checkWritingPermissions()) {
            projectsPool = NVContext.data.getStringSet("projectsPool", new HashSet<>());
            queueItem();
        }
        return false;
    }
    /**
     * True only when WRITE_EXTERNAL_STORAGE is granted to this app.
     */
    private boolean checkWritingPermissions(){
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returning false asks the system not to reschedule the job when it is stopped.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}

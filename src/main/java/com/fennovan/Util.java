package com.fennovan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.fennovan.http.UploadService;
import com.fennovan.model.Note;
import com.fennovan.storage.NoteStore;
import com.fennovan.storage.NoteViewStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers shared by the screens and the upload service: permissions, the stored login,
 * local files, images, and handing notes and edits to UploadService.
 */
public class Util {

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses the login reply kept by NVContext.storeSecuredLoginInfo again, which fills
     * NVContext.userinfo and NVContext.projects. Without a stored reply nothing changes; a stored
     * refusal (a status other than "0", as the login path accepts) restores no userinfo.
     */
    public static void parseSecuredLogin(Context context) {
        byte[] info = NVContext.getSecuredLoginInfo();
        if (info == null) {
            return;
        }
        JSONParser parser = new JSONParser();
        parser.resetUserInfo();
        parser.handleData(new String(info));
        if (NVContext.userinfo != null && !"0".equals(NVContext.userinfo.status)) {
            NVContext.userinfo = null;
        }
    }

    /**
     * The folder the recordings and text notes are written to, ending with a separator, or null
     * when external storage is not available.
     */
    public static String getStorageDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            return null;
        }
        return dir.getAbsolutePath() + File.separator;
    }

    public static String md5(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static boolean deleteLocalFile(Note note) {
        return new File(note.file).delete();
    }

    /**
     * Asks UploadService to send the pending edit with this pending_edits _id now.
     */
    public static void queueEdit(Context context, long pendingEditId) {
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra(UploadService.SOURCE, UploadService.SOURCE_NOTE_EDIT);
        intent.putExtra("_id", pendingEditId);
        context.startService(intent);
    }

    /**
     * Asks UploadService to upload the note stored under this file id now. The service takes a
     * NoteStore _id, so the first row of the file that is not uploaded yet is passed: the base
     * note of a new note, which must get its server id before its attachments. Without such a
     * row the service just works through its queue.
     */
    public static void uploadNote(int fileId, Context context) {
        long id = -1;
        Cursor c = NoteStore.instance(context).getReadableDatabase().rawQuery(
                "select _id from note where file_id = ? and status != 3 order by _id",
                new String[]{String.valueOf(fileId)});
        try {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
        } finally {
            c.close();
        }
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra("note_id", (int) id);
        context.startService(intent);
    }

    /**
     * Queues a file for upload in NoteStore and shows it in the project's list (NoteViewStore).
     * fileId is the local id of a new note, or the server id of an existing note (existNote),
     * which the upload then uses as is. A new voice or text note gets a local list row; photos and
     * videos are added to their note's row. text, when given, becomes the note's text.
     */
    public static void store(String path, int type, int width, int height, int duration, int fileId,
                             int pkName, String text, boolean existNote) throws Exception {
        File file = new File(path);
        Note note = new Note();
        note.fileID = fileId;
        note.type = type;
        note.status = Note.STATUS_PENDING;
        note.file = path;
        note.projectID = NVContext.selected.id;
        note.duration = duration;
        note.fileSize = (int) file.length();
        note.latitude = NVContext.lat;
        note.longitude = NVContext.lon;
        note.md5 = md5(file);
        note.created = System.currentTimeMillis();
        note.transcribe = 1;
        note.subscriberID = NVContext.userinfo.subscriberid;
        note.pkName = String.valueOf(pkName);
        note.imageWidth = width;
        note.imageHeight = height;
        if (existNote) {
            note.confirmID = String.valueOf(fileId);
        }
        NoteStore.instance().saveNote(note);

        NoteViewStore view = NoteViewStore.instance();
        String location = Uri.fromFile(file).toString();
        if (type == Note.TYPE_IMAGE) {
            view.addAttachment(pkName, location, fileId);
        } else if (type == Note.TYPE_VIDEO) {
            view.addVideo(pkName, Integer.parseInt(note.subscriberID), location, fileId);
        } else if (!existNote) {
            note.is_local = 1;
            note.updated = note.created;
            note.firstName = NVContext.userinfo.firstname;
            note.lastName = NVContext.userinfo.lastname;
            view.saveNote(note);
        }
        if (text != null) {
            view.updateNoteText(fileId, text);
        }
    }

    /**
     * Stores a photo just taken with CameraActivity without markup.
     */
    public static void handleNewImage(String imagePath, Context context, int time, int fileId, int pkName,
                                      String text, boolean existNote) {
        try {
            storeImage(imagePath, time, fileId, pkName, text, existNote);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a photo picked from the device without markup; called off the main thread.
     */
    public static void handleExistingImage(Uri uri, Context context, int time, int fileId, int pkName,
                                           String text, boolean existNote) {
        try {
            storeImage(getPath(context, uri), time, fileId, pkName, text, existNote);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like DrawingView.save, keeps a copy under the same name in Pictures/Fennovan/tmp, where
     * UploadService looks when the original is gone.
     */
    private static void storeImage(String path, int time, int fileId, int pkName, String text,
                                   boolean existNote) throws Exception {
        File file = new File(path);
        copy(file, new File(tmpDir(), file.getName()));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        store(path, Note.TYPE_IMAGE, options.outWidth, options.outHeight, time, fileId, pkName, text, existNote);
    }

    /**
     * Moves a photo just taken into Pictures/Fennovan/tmp before markup, so that only the marked
     * up copy that DrawingView saves stays in Pictures/Fennovan. Returns the path to edit.
     */
    public static String prepareNewImageForEditing(String path, Context context) {
        File file = new File(path);
        File moved = new File(tmpDir(), file.getName());
        if (file.renameTo(moved)) {
            return moved.getAbsolutePath();
        }
        return path;
    }

    private static File tmpDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Fennovan/tmp");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            }
        }
        return dir;
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The file system path of a file Uri, or of a media item (also when it comes from the
     * documents picker); null when the provider has none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String selection = null;
        String[] selectionArgs = null;
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // document ids look like "video:42"
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("image".equals(split[0])) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            selection = "_id=?";
            selectionArgs = new String[]{split[1]};
        }
        Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, selectionArgs, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The rotation the media store records for an image, in degrees; 0 when it has none.
     */
    public static int getOrientation(Context context, Uri uri) {
        Cursor c = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public static int getExifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * The largest power of two that keeps both sides at least as large as requested.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}

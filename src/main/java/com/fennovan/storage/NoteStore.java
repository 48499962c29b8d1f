/*
 * Keeps a SQLite table of notes, one row per file entry, with its type, status, size, location,
 * hash, creation and update times, and the confirmation id, bucket and path set later. A single
 * helper is created by instance() on first call and reused. saveNote inserts rows, and the update
 * methods change status or confirmation data by _id or by file_id. The nextUploadable queries pick
 * rows by type and status whose updated time is more than 60 seconds old, and updateStatus and
 * updateErrorStatus reset that time. getNote and the list methods copy cursor values into Note
 * objects by position, so the column arrays and the indexes read must stay aligned.
 */
package com.fennovan.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.fennovan.NVContext;
import com.fennovan.model.Note;

import java.util.ArrayList;
import java.util.List;

public final class NoteStore extends SQLiteOpenHelper {
    String classtag = NoteStore.class.getName();
    private static NoteStore mInstance = null;
    /**
     * Creates the full current schema on new installs. onUpgrade adds bucket, path, meta_file,
     * image_width and image_height to older tables, so any column added here also needs an ALTER
     * step there and a higher VERSION.
     */
    private static final String CREATE = "create table note(_id INTEGER PRIMARY KEY AUTOINCREMENT,file_id INTEGER,type INTEGER,status INTEGER,file_path TEXT,project_id INTEGER,duration INTEGER,file_size INTEGER,lat INTEGER,lon INTEGER," +
            "md5 TEXT,created INTEGER,transcribe INTEGER default 1,subscriber_id TEXT,confirm_id TEXT,bucket TEXT,path TEXT,updated INTEGER default 0,meta_file TEXT,image_width INTEGER,image_height INTEGER);";

    private static final String UPDATE_BUCKET = "update note set bucket=?, path=? where file_id=?";
    private static final String UPDATE_CONFIRM = "update note set confirm_id=?, bucket=?, path=? where file_id=?";
    public static String TABLE = "note";
    /**
     * getNote reads these by position: index 15 is updated and 16 is bucket, which is the reverse
     * of their order in CREATE. Reordering this array shifts every field getNote fills.
     */
    private static final String[] COLUMNS = new String[]{"_id", "file_id", "type", "status", "file_path", "project_id", "duration", "file_size", "lat", "lon", "md5", "created", "transcribe", "subscriber_id", "confirm_id", "updated", "bucket", "path", "meta_file", "image_width", "image_height"};
    /**
     * Reduced projection returned by getList.
     */
    private static final String[] COLUMNS_STATUS = new String[]{"_id", "file_id", "type", "status", "created", "subscriber_id", "confirm_id"};
    /**
     * Its 17 placeholders are bound by position in saveNote. Here created is 13th, after
     * subscriber_id, although the table stores it before transcribe.
     */
    static public String INSERT =
            "insert into " + TABLE + "(file_id, type, status, file_path, project_id, duration, file_size, lat, lon, md5, transcribe, subscriber_id, created, confirm_id, meta_file, image_width, image_height) " +
                    "values(?, ?, ?, ?," +
                    "?, ?, ?, ?, ?, ?," +
                    "?, ?, ?, ?, ?, ?, ?)";

    private static final String DELETE = "delete from note where _id=?";
    /**
     * Removes status 3 rows whose created time is earlier than the bound value. deleteOlderThan
     * supplies that value.
     */
    private static final String DELETE_TIME = "delete from note where status = 3 and created < ?";
    /**
     * Stamping updated here holds the row out of the nextUploadable queries for the next 60
     * seconds.
     */
    private static final String UPDATE = "update note set status = ?, confirm_id=?, updated = ? where _id=?";
    private static final String UPDATE_ERROR = "update note set status = ?, updated = ? where _id=?";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, passing their
     * stored version.
     */
    private static final int VERSION = 4;

    private NoteStore(Context context) {
        super(context, NVContext.DATABASE, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so existing installs never pass
        // through here.
        db.execSQL(CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative. A version 1 database receives all five columns in order, while
        // a version 3 database only gets the two image size columns.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN bucket TEXT");
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN path TEXT");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN meta_file TEXT");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN image_width INTEGER");
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN image_height INTEGER");
        }
    }

    /**
     * Creates the shared helper with NVContext.context, so that context must be set before the
     * first call.
     */
    public synchronized static NoteStore instance() {
        if (mInstance == null) {
            mInstance = new NoteStore(NVContext.context);
        }
        return mInstance;
    }

    /**
     * The context is used only if no instance exists yet. Later calls return the first instance
     * whatever c is.
     */
    public synchronized static NoteStore instance(Context c) {
        if (mInstance == null) {
            mInstance = new NoteStore(c);
        }
        return mInstance;
    }


    /**
     * Returns the new row's _id, or -1 when note is null or the insert throws; errors are logged
     * and not rethrown. A created value of 0 is replaced by the current time. updated takes its
     * column default of 0, and 0 + 60000 is below any current time, so a new row qualifies for the
     * nextUploadable queries at once.
     */
    public synchronized long saveNote(Note note) {
        if (note == null) {
            return -1;
        }
        long r = -1;
        SQLiteDatabase db = getWritableDatabase();
        // The statement is compiled on each call and closed in finally, whether or not the insert
        // succeeds.
        SQLiteStatement ins = db.compileStatement(INSERT);
        try {
            ins.bindLong(1, note.fileID);
            ins.bindLong(2, note.type);
            ins.bindLong(3, note.status);
            bindStringOrNull(ins, 4, note.file);
            ins.bindLong(5, note.projectID);
            ins.bindLong(6, note.duration);
            ins.bindLong(7, note.fileSize);
            ins.bindLong(8, note.latitude);
            ins.bindLong(9, note.longitude);
            bindStringOrNull(ins, 10, note.md5);
            ins.bindLong(11, note.transcribe);
            bindStringOrNull(ins, 12, note.subscriberID);
            if (note.created != 0) {
                ins.bindLong(13, note.created);
            } else {
                ins.bindLong(13, System.currentTimeMillis());
            }
            bindStringOrNull(ins, 14, note.confirmID);
            bindStringOrNull(ins, 15, note.meta);
            ins.bindLong(16, note.imageWidth);
            ins.bindLong(17, note.imageHeight);
            r = ins.executeInsert();
        } catch (Exception e) {
            Log.d("NoteStore", "saveNote error: "+e.getMessage());
        } finally {
            ins.close();
        }
        return r;
    }

    /**
     * Sets status and confirmation id on the row with this _id and stamps updated with now, which
     * keeps the row out of the nextUploadable queries for the following 60 seconds.
     */
    public void updateStatus(long _id, int status, String confirmationID) {
        SQLiteStatement ins = getWritableDatabase().compileStatement(UPDATE);
        try {
            ins.bindLong(1, status);
            bindStringOrNull(ins, 2, confirmationID);
            ins.bindLong(3, System.currentTimeMillis());
            ins.bindLong(4, _id);
            ins.execute();
        } finally {
            if (ins != null) {
                ins.close();
            }
        }
    }

    /**
     * Works like updateStatus but leaves confirm_id unchanged.
     */
    public void updateErrorStatus(long _id, int status) {
        SQLiteStatement ins = getWritableDatabase().compileStatement(UPDATE_ERROR);
        try {
            ins.bindLong(1, status);
            ins.bindLong(2, System.currentTimeMillis());
            ins.bindLong(3, _id);
            ins.execute();
        } finally {
            if (ins != null) {
                ins.close();
            }
        }
    }

    public void updateConfirmationId(long _id, String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("update note set confirm_id = ? where _id = ?", new Object[]{id, _id});
    }

    /**
     * Matches on file_id, so every row sharing that file receives the same confirmation id, bucket
     * and path. The updated time is left as it is.
     */
    public void updateConfirmBucket(long fileId, String confirmationId, String bucket, String path) {
        SQLiteStatement ins = getWritableDatabase().compileStatement(UPDATE_CONFIRM);

        try {
            bindStringOrNull(ins, 1, confirmationId);
            bindStringOrNull(ins, 2, bucket);
            bindStringOrNull(ins, 3, path);
            ins.bindLong(4, fileId);
            ins.executeUpdateDelete();
        } finally {
            if (ins != null) {
                ins.close();
            }
        }
    }

    /**
     * Keyed by file_id, despite the parameter name, so all rows of that file change.
     */
    public void updateConfirmationIdByFileId(long _id, String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("update note set confirm_id = ? where file_id = ?", new Object[]{id, _id});
    }

    /**
     * Only rows with confirm_id set are read. The helper's shared database stays open.
     */
    public String getConfirmationId(long _id) {
        String CONF = null;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            // Only rows with a non-null confirm_id for this file_id are returned. When none match,
            // the count check skips the loop and null is returned.
            String selectQuery = "select confirm_id from note where file_id = " + _id + " and confirm_id is not null";
            cursor = db.rawQuery(selectQuery, null);
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                int i = 0;
                while (CONF == null) {
                    if ((cursor.getString(i) != null) && (i < cursor.getCount())) {
                        CONF = cursor.getString(i);
                    }
                    i++;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return CONF;
    }

    /**
     * Reads confirm_id from the row with this _id. Because _id is the primary key, there is at
     * most one row. If the row is missing, or its confirm_id is null, the loop ends once i reaches
     * the count of 1, and null is returned.
     */
    public String getConfirmationIdByNoteId(long _id) {
        String CONF = null;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectQuery = "select confirm_id from note where _id = " + _id;
            cursor = db.rawQuery(selectQuery, null);
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                int i = 0;
                while (CONF == null && i < cursor.getCount()) {
                    if (cursor.getString(i) != null) {
                        CONF = cursor.getString(i);
                    }
                    i++;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return CONF;
    }

    /**
     * Deletes one row by primary key. A missing _id changes nothing.
     */
    public synchronized void delete(long _id) {
        SQLiteStatement ins = getWritableDatabase().compileStatement(DELETE);
        try {
            ins.bindLong(1, _id);
            ins.execute();
        } finally {
            if (ins != null) {
                ins.close();
            }
        }
    }

    /**
     * The cutoff is compared with created, which uses the same milliseconds as
     * System.currentTimeMillis in saveNote. For example, now minus 86400000 drops status 3 rows
     * created more than a day ago.
     */
    public void deleteOlderThan(long time) {
        SQLiteStatement ins = getWritableDatabase().compileStatement(DELETE_TIME);
        try {
            ins.bindLong(1, time);
            ins.execute();
        } finally {
            if (ins != null) {
                ins.close();
            }
        }
    }

    /**
     * Returns true when the table has no rows. Only the type column is fetched, just to count
     * rows.
     */
    public boolean isStoreEmpty() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            String columns[] = {"type"};
            cursor = db.query(TABLE, columns, null, null, null,
                    null, null);
            cursor.moveToFirst();
            return (cursor.getCount() <= 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Fills the given Note, or a new one when note is null, from the row with this _id. If no row
     * matches, the argument is returned untouched, so a null argument returns null. pkName comes
     * from a second query through findPkName.
     */
    public Note getNote(long _id, Note note) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // The indexes read below follow COLUMNS, not the table's CREATE order.
            cursor = db.query(TABLE, COLUMNS, "_id=" + _id, null, null, null, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                if (note == null) {
                    note = new Note();
                }
                note.id = _id;
                note.fileID = cursor.getLong(1);
                note.type = cursor.getInt(2);
                note.status = cursor.getInt(3);
                note.file = cursor.getString(4);
                note.projectID = cursor.getInt(5);
                note.duration = cursor.getInt(6);
                note.fileSize = cursor.getInt(7);
                note.latitude = cursor.getInt(8);
                note.longitude = cursor.getInt(9);
                note.md5 = cursor.getString(10);
                note.created = cursor.getLong(11);
                note.transcribe = cursor.getInt(12);
                note.subscriberID = cursor.getString(13);
                note.confirmID = cursor.getString(14);
                note.updated = cursor.getLong(15);
                note.bucket = cursor.getString(16);
                note.path = cursor.getString(17);
                note.meta = cursor.getString(18);
                note.pkName = findPkName(note.fileID);
                note.imageWidth = cursor.getInt(19);
                note.imageHeight = cursor.getInt(20);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return note;
    }

    // Audio notes (type 1 or 4) not yet done, last touched more than a minute ago
    public Cursor nextUploadableAudioItem(boolean containsError) {
        // The caller receives the open cursor and must close it, and it is null if the query
        // throws. When containsError is true, status 4 rows are included; when it is false, they
        // are excluded along with statuses 2 and 3.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            if (containsError) {
                cursor = db.rawQuery("select _id, project_id from note where status != 3 and status != 2 and (type=1 or type=4 ) and (updated + 60000) <"
                        + System.currentTimeMillis(), null);
            } else {
                cursor = db.rawQuery("select _id, project_id from note where status != 3 and status != 2 and status != 4 and (type=1 or type=4 ) and (updated + 60000) <"
                        + System.currentTimeMillis(), null);
            }
        } catch (Exception e) {
            System.out.println("exception: " + e.getMessage());
        }
        return cursor;
    }

    /**
     * Picks a row of the same file that is neither type 1 nor 4, under the same status and 60
     * second rules. Returns its _id narrowed to int, or -1 when none qualifies.
     */
    public int nextUploadableRelatedItem(long fileId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // Only the first matching row is used. The query sets no order, so when several rows
            // qualify, SQLite decides which one comes first.
            cursor = db.rawQuery("select  _id  from  note where   status != 3 and status != 2 and file_id="
                    + fileId + " and type !=1 and type !=4 and updated + 60000 <" + System.currentTimeMillis(), null);
            cursor.moveToFirst();
            if (cursor.getCount() <= 0) {
                return -1;
            }
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Attachments (type 2 or 3) not yet done, last touched more than a minute ago
    public Cursor nextUploadableAttachment(boolean containsError) {
        // Cursor ownership and the containsError rule are the same as in nextUploadableAudioItem.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            if (containsError) {
                cursor = db.rawQuery("select _id, project_id from note where status != 3 and status != 2 and (type=3 or type=2 ) and updated + 60000 <"
                        + System.currentTimeMillis(), null);
            } else {
                cursor = db.rawQuery("select _id, project_id from note where status != 3 and status != 2 and status != 4 and (type=3 or type=2 ) and updated + 60000 <"
                        + System.currentTimeMillis(), null);
            }
        } catch (Exception e) {
            System.out.println("exception: " + e.getMessage());
        }
        return cursor;
    }

    /**
     * Returns an open cursor that the caller must close, with rows ordered by updated, newest
     * first.
     */
    public Cursor getList(int projectId, String subscriberId) {
        SQLiteDatabase db = getReadableDatabase();
        String[] args = {String.valueOf(projectId), subscriberId};
        return db.query(TABLE, COLUMNS_STATUS, "project_id = ? AND subscriber_id = ?", args, null, null,
                " updated DESC");
    }

    /**
     * Returns the same rows as getList, copied into Note objects. Only fields up to confirmID are
     * set, so id, updated, bucket, path, meta and the image sizes keep their Note defaults.
     */
    public List<Note> getList2(int projectId, String subscriberId) {
        List<Note> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] args = {String.valueOf(projectId), subscriberId};
        Cursor cursor = db.query(TABLE, COLUMNS, "project_id = ? AND subscriber_id = ?", args, null, null,
                " updated DESC");
        try {
            if (cursor.moveToFirst()) {
                do {
                    Note note = new Note();
                    note.fileID = cursor.getLong(1);
                    note.type = cursor.getInt(2);
                    note.status = cursor.getInt(3);
                    note.file = cursor.getString(4);
                    note.projectID = cursor.getInt(5);
                    note.duration = cursor.getInt(6);
                    note.fileSize = cursor.getInt(7);
                    note.latitude = cursor.getInt(8);
                    note.longitude = cursor.getInt(9);
                    note.md5 = cursor.getString(10);
                    note.created = cursor.getLong(11);
                    note.transcribe = cursor.getInt(12);
                    note.subscriberID = cursor.getString(13);
                    note.confirmID = cursor.getString(14);
                    list.add(note);
                } while (cursor.moveToNext());
            }
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        return list;
    }

    /**
     * Returns rows for the subscriber whose status is not 3. Results are limited to one project
     * only when projectId is positive; 0 or a negative value searches all projects. args is
     * rebuilt so its order matches the placeholders in the selection that was chosen.
     */
    public List<Note> getPendingItems(String subscriberId, int projectId) {
        List<Note> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] args = {subscriberId};
        String selection;
        if (projectId > 0) {
            args = new String[]{String.valueOf(projectId), subscriberId};
            selection = "project_id = ? AND subscriber_id = ? AND status != 3";
        } else {
            selection = "subscriber_id = ? AND status != 3";
        }
        Cursor cursor = db.query(TABLE, COLUMNS, selection, args, null, null, " updated DESC");
        try {
            if (cursor.moveToFirst()) {
                do {
                    Note note = new Note();
                    note.fileID = cursor.getLong(1);
                    note.type = cursor.getInt(2);
                    note.status = cursor.getInt(3);
                    note.file = cursor.getString(4);
                    note.projectID = cursor.getInt(5);
                    note.duration = cursor.getInt(6);
                    note.fileSize = cursor.getInt(7);
                    note.latitude = cursor.getInt(8);
                    note.longitude = cursor.getInt(9);
                    note.md5 = cursor.getString(10);
                    note.created = cursor.getLong(11);
                    note.transcribe = cursor.getInt(12);
                    note.subscriberID = cursor.getString(13);
                    note.confirmID = cursor.getString(14);
                    list.add(note);
                } while (cursor.moveToNext());
            }
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        return list;
    }

    /**
     * SELECT * yields table order; only indexes 1 to 14 are read, which in CREATE match COLUMNS.
     */
    public ArrayList<Note> getRecords() {
        ArrayList<Note> list = new ArrayList<>();
        // Returns every row, in no stated order. Note.id is not set on the results.
        String selectQuery = "SELECT  * FROM " + TABLE;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Note note = new Note();
                    note.fileID = cursor.getLong(1);
                    note.type = cursor.getInt(2);
                    note.status = cursor.getInt(3);
                    note.file = cursor.getString(4);
                    note.projectID = cursor.getInt(5);
                    note.duration = cursor.getInt(6);
                    note.fileSize = cursor.getInt(7);
                    note.latitude = cursor.getInt(8);
                    note.longitude = cursor.getInt(9);
                    note.md5 = cursor.getString(10);
                    note.created = cursor.getLong(11);
                    note.transcribe = cursor.getInt(12);
                    note.subscriberID = cursor.getString(13);
                    note.confirmID = cursor.getString(14);
                    list.add(note);
                } while (cursor.moveToNext());
            }
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        return list;
    }

   /**
    * SQLiteStatement.bindString rejects null, so null values go through bindNull and are stored as
    * SQL NULL.
    */
   public static void bindStringOrNull(SQLiteStatement stmt, int sqlIdx, String value) {
    if (value == null) {
        stmt.bindNull(sqlIdx);
    } else {
        stmt.bindString(sqlIdx, value);
    }
}

    // One more than the number of finished (status 3) notes of the given file
    public String findPkName(long fileID) {
        // SELECT * positions from CREATE: file_id is 1 and status 3. A file with two status 3 rows
        // gives "3", none gives "1".
        String selectQuery = "SELECT * FROM " + TABLE + " WHERE file_id = " + fileID;
        SQLiteDatabase db = getReadableDatabase();
        int count = 1;
        Cursor cursor = db.rawQuery(selectQuery, null);
        // One scratch Note is reused for every row, only to hold that row's status for the
        // comparison. It is never returned.
        Note note = new Note();
        try {
            if (cursor.moveToFirst()) {
                do {
                    note.status = cursor.getInt(3);
                    note.fileID = cursor.getLong(1);
                    if (note.status == Note.STATUS_UPLOADED) {
                        count++;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        return String.valueOf(count);
    }
}

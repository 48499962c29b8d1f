/*
 * Keeps a local SQLite cache of notes per project: one note_view row per note, with child tables
 * for comments, issues, categories, attachments, videos, audio and image sizes, plus queued edits
 * (pending_edits) and categories picked before a file id is known (pending_categories). Callers
 * get the single helper from instance(), and most writing methods are synchronized on it and run
 * one compiled statement after another, without a transaction. Child rows point to a note by
 * note_id. The add and delete methods keep note_view's cached counters in step with those child
 * rows. A note saved before it has a server id is keyed by its file id until
 * updateNoteIdAfterUpload moves that key to the server id in note_view and the child tables.
 * Several calls only forward to NoteStore, which owns the note table in its own database.
 */
package com.fennovan.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.fennovan.NVContext;
import com.fennovan.http.NoteRequest;
import com.fennovan.model.Comment;
import com.fennovan.model.Element;
import com.fennovan.model.Note;
import com.fennovan.model.PendingNote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SQLiteOpenHelper for the note view database; its schema comes from onCreate on a fresh install
 * and from onUpgrade otherwise.
 */
public final class NoteViewStore extends SQLiteOpenHelper {

	  /**
	   * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so each raise
	   * needs a matching "oldVersion < N" step there.
	   */
	  private static final int VERSION = 6;
	  
	  /**
	   * Shared by both instance overloads, so whichever overload runs first fixes the Context for
	   * the life of the process.
	   */
	  private static NoteViewStore mInstance = null;
	  public static final String TAG = NoteViewStore.class.getName();

	  String classtag = this.getClass().getName();
	  public static String TABLE = "note_view";
	  

/**
 * UNIQUE (note_id) ON CONFLICT REPLACE makes an insert with an existing note_id drop the old row
 * and add a new one with a new _id, so one note never has two rows here.
 */
private static final String CREATE =
		"create table note_view (" +
		"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		"status INTEGER default 0," +
		"project_id INTEGER," +
		"lat INTEGER," +
		"lon INTEGER," +
		"created INTEGER," +
		"transcribe INTEGER default 1," +
		"note_id INTEGER," +
					"issue_count INTEGER," +
					"cat_count INTEGER default 0," +
					"comment_count INTEGER default 0," +
					"attach_count INTEGER default 0," +
					"video_count INTEGER default 0," +
					"is_local INTEGER default 0," +
		"note_text TEXT, " +
		"profile_icon TEXT," +
		"bucket TEXT," +
		"path TEXT," +
		"first_name TEXT," +
		"last_name TEXT," +
		"updated INTEGER default 0," +
		"company TEXT," +
		"user_id INTEGER," +	
		"account_id INTEGER," +	
		"UNIQUE (note_id) ON CONFLICT REPLACE);";

/**
 * Its 18 placeholders follow the column list in order, and saveNote binds them by that position. A
 * placeholder left unbound is stored as NULL.
 */
public static String INSERT = "insert into "
		+ TABLE + "( status, project_id,  lat, lon, transcribe, created, note_id, is_local, note_text, profile_icon, bucket, path, first_name, last_name, updated, company, user_id, account_id ) values(?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";


private static final String DELETE = "delete from "
		+ TABLE + " where _id=?";






private static final String UPDATE_CONFIRM = "update "
		+ "note" + " set confirm_id=? where _id=?";

public static String DELETE_PENDING_NOTES = " delete from "
		+ "pending_edits"
		+ " where updated = ?";


private static final String UPDATE_PENDING_STATUS = "update "
		+ "pending_edits"+ " set status=?, updated = ? where _id=?";



private static final String UPDATE = "update "
		+ "note" + " set status = ?, note_id=?, updated = ? where _id=?";


/**
 * Keyed by note_id, not _id. Placeholders 1 to 15 are the new values and 16 is the note_id to
 * match, in the order updateNote binds them.
 */
private static final String UPDATE_DETAILS = "update "
		+ TABLE + " set bucket = ?, path=?, note_text = ?, lat = ?, lon = ?, transcribe = ?, status = ?, issue_count=?, cat_count=?, comment_count=?, attach_count=?, video_count=?, company =?, user_id=?, account_id=? where note_id=?";

private static final String UPDATE_TEXT = "update "
		+ TABLE + " set note_text = ?, updated = ? where note_id=?";

private static final String UPDATE_TEXT_ID = "update "
		+ TABLE + " set note_text = ?, updated = ? where _id=?";

	
/**
 * Its column order matches COLUMNS_PENDING_NOTES, apart from status, which that array adds at the
 * end.
 */
public static String SELECT_PENDING_NOTES = "select  "
		+ "_id, user_id, user, password, project_id, note_id, edit_type, edit_value"
		+ " from pending_edits";

private static final String COLUMNS_STATUS[] = new String[] {"_id", "status", "project_id", "lat", "lon", "created", "transcribe", "note_id", "note_text", "profile_icon", 
		"bucket", "path", "first_name", "last_name", "updated", "issue_count", "cat_count", "comment_count", "attach_count", "profile_icon", "is_local", "video_count", "company"};

private static final String COLUMNS_PENDING_NOTES[] = new String[]{
	"_id", "user_id", "user", "password", "project_id", "note_id", "edit_type", "edit_value", "status"
};
	
	private static final String COLUMNS_CATS[] = new String[]{
		"cat_id"};
	
	private static final String COLUMNS_ISSUES[] = new String[]{
		"issue_id"};
	/**
	 * getComments reads this by position: 0 comment, 1 id, 2 author, 3 actor_id, 4 created, 5 _id.
	 * Reordering it changes what each Comment field gets.
	 */
	private static final String COLUMNS_COMMENTS[] = new String[]{
		"comment", "id", "author", "actor_id", "created", "_id"};
	private static final String COLUMNS_ATTACHS[] = new String[]{
		"attach_id", "path"};
	/**
	 * Same layout as COLUMNS_AUDIOS. getAudio reads index 1 as element_id, 2 as version_id, 3 as
	 * actor_id and 5 as guid.
	 */
	private static final String COLUMNS_VIDEOS[] = new String[]{
		"_id", "element_id", "version_id", "actor_id", "created", "guid", "path"};
	private static final String COLUMNS_AUDIOS[] = new String[]{
		"_id", "element_id", "version_id", "actor_id", "created", "guid", "path"};

	
	
	/**
	 * getImageUrls reads index 1 thumb_path, 2 large_path and 3 element_id from this order.
	 */
	private static final String COLUMNS_IMAGESIZES[] = new String[]{
		"note_id", "thumb_path", "large_path", "element_id", "version_id"};
	
	public static String INSERT_PENDING_NOTES = "insert into "
			+ "pending_edits" + "( user_id, user, password, project_id, note_id, edit_type, edit_value, status, created) values(?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String CREATE_PENDING_NOTES =
			"create table pending_edits (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"   status INTEGER default 0," +
					"  project_id INTEGER, " +
					"note_id INTEGER, " +
					"edit_type INTEGER, " +
					" user_id INTEGER, " +
					"created INTEGER, " +
					"updated INTEGER default 0, " +
					" user TEXT, " +
					"password TEXT, " +
					"edit_value TEXT  )";

	private static final String DELETE_ISSUES = "delete from "
			+ "issues"+ " where note_id=?";
	
	private static final String DELETE_ISSUE = "delete from "
			+ "issues"+ " where note_id=? and issue_id=?";

	private static final String DELETE_COMMENTS = "delete from "
			+ "comments"+ " where note_id=?";

	private static final String INSERT_PENDING_CAT = "insert into "
			+ "pending_categories(cat_id, created)"+ " values (?, ?)";

	private static final String DELETE_PENDING_CATS = "delete from "
			+ "pending_categories where file_id = ?";

	private static final String DELETE_CATS = "delete from "
			+ "cats where note_id=?";
	
	private static final String DELETE_CAT = "delete from "
			+ "cats where note_id=? and cat_id=?";

	
	private static final String DELETE_ATTACHMENTS = "delete from "
			+ "attachs"+ " where note_id=?";

	private static final String DELETE_VIDEOS = "delete from "
			+ "videos"+ " where note_id=?";

	private static final String DELETE_AUDIOS = "delete from "
			+ "audios"+ " where note_id=?";
	
	private static final String UPDATE_ATTACH_PATH = "update "
			+ "attachs" + " set path=? where note_id = ? and attach_id=?";

	
	public static String INSERT_ISSUES = "insert into "
			+ "issues" + "( note_id, issue_id) values(?, ?)";
	
	private static final String CREATE_ISSUES = 
			"create table issues (" +
					"id INTEGER," +
					"   " +
					" note_id INTEGER, " +
					"issue_id INTEGER)";
	
	public static String INSERT_COMMENTS = "insert into "
			+ "comments" + "( note_id, comment, id, author, actor_id, created) " +
					"values(?, ?, ?, ?, ?, ?)";
	
	private static final String CREATE_COMMENTS =
			"create table comments" +
					" (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"   " +
					" note_id INTEGER, " +
					"comment TEXT, " +
					"id INTEGER, " +
					"author TEXT, " +
					"actor_id INTEGER, " +
					"created INTEGER)";

	
	
	public static String INSERT_CATS = "insert into "
			+ "cats" + "( note_id, cat_id) values(?, ?)";
	
	private static final String CREATE_CATS =
			"create table cats (" +
					"id INTEGER," +
					"   " +
					" note_id INTEGER, " +
					"cat_id INTEGER)";

	
	
	public static String INSERT_ATTACHMENTS = "insert into "
			+ "attachs" + "( note_id, attach_id, path) values(?, ?, ?)";
	
	private static final String CREATE_ATTACHMENTS = 
			"create table attachs (" +
					"id INTEGER," +
					"   " +
					" note_id INTEGER, " +
					"attach_id INTEGER, " +
					"path TEXT)";

	
	public static String INSERT_VIDEOS = "insert into "
			+ "videos" + "( note_id, element_id, version_id, actor_id, created, guid, path) values(?, ?, ?, ?, ?, ?, ?)";
	
	private static final String CREATE_VIDEOS =
			"create table videos" +
					" (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"   " +
					" note_id INTEGER, " +
					"element_id INTEGER, " +
					"version_id INTEGER, " +
					"actor_id INTEGER, " +
					"created INTEGER, " +
					"guid TEXT, " +
					"path TEXT)";

	
	public static String INSERT_AUDIOS = "insert into "
			+ "audios" + "( note_id, element_id, version_id, actor_id, created, guid, path) values(?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * Unlike the videos table, this uses "if not exists", so running it again during an upgrade
	 * leaves an existing audios table alone.
	 */
	private static final String CREATE_AUDIOS =
			"create table if not exists audios" +
					" (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"   " +
					" note_id INTEGER, " +
					"element_id INTEGER, " +
					"version_id INTEGER, " +
					"actor_id INTEGER, " +
					"created INTEGER, " +
					"guid TEXT, " +
					"path TEXT)";

	public static String INSERT_IMAGESIZES = "insert into "
			+ "imagesizes" + "( note_id, element_id, thumb_path, large_path, thumb_width, " +
		"thumb_height, large_width, large_height, version_id, type1, type2, created) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	private static final String CREATE_IMAGESIZES =
			"create table if not exists imagesizes" +
					" (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" note_id INTEGER NOT NULL, " +
					"element_id INTEGER NOT NULL, " +
					"thumb_path TEXT, " +
					"large_path TEXT, " +
					"thumb_width INTEGER, " +
					"thumb_height INTEGER, " +
					"large_width INTEGER, " +
					"large_height INTEGER, " +
					"version_id INTEGER, " +
					"type1 TEXT, " +
					"type2 TEXT, " +
					"created INTEGER)";

	
	/**
	 * The fresh-install form already has file_id. That is why the version 5 ALTER in onUpgrade can
	 * fail on a table made by the version 4 step, and its error is swallowed.
	 */
	private static final String CREATE_PENDING_CATEGORIES =
			"create table if not exists pending_categories" +
					" (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" cat_id INTEGER NOT NULL, " +
					"created TEXT NOT NULL, " +
					"file_id INTEGER)";
	
	private final static String DELETE_IMAGESIZES = "delete from "
			+ "imagesizes"+ " where note_id=?";
	
	private static final String ALTER_PENDING_CATEGORIES = "ALTER TABLE pending_categories ADD COLUMN file_id INTEGER";

	private NoteViewStore(Context context) {
	    super(context, NVContext.DATABASE_VIEW, null, VERSION);
	  }

	  /**
	   * Builds every table of the current schema at once. A new table has to be added both here
	   * and as an onUpgrade step, or only one of fresh installs and upgraded installs will have
	   * it.
	   */
	  @Override
	  public void onCreate(SQLiteDatabase db) {
	    db.execSQL(CREATE);
		db.execSQL(CREATE_COMMENTS);
	    db.execSQL(CREATE_ISSUES);
	    db.execSQL(CREATE_CATS);
	    db.execSQL(CREATE_ATTACHMENTS);
		db.execSQL(CREATE_PENDING_NOTES);
		db.execSQL(CREATE_VIDEOS);
		db.execSQL(CREATE_AUDIOS);
		db.execSQL(CREATE_IMAGESIZES);
		db.execSQL(CREATE_PENDING_CATEGORIES);
	  }

	  /**
	   * Steps are cumulative, not exclusive. For example, oldVersion 3 runs the "< 4", "< 5" and
	   * "< 6" blocks in that order, and oldVersion 1 runs all five.
	   */
	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		  if(oldVersion < 2)
			  upgradeTo2From1(db);
		  
		  // Besides creating imagesizes, this stores the upgrade time in the shared preferences
		  // under upgradeNoteViewStoreTime for other code to read.
		  if(oldVersion < 3){
			  db.execSQL(CREATE_IMAGESIZES);
			  NVContext.data.edit().putLong("upgradeNoteViewStoreTime", System.currentTimeMillis()).apply();
		  }
		  
		  // The later steps catch and drop their errors, so a table or column that already exists
		  // does not stop the remaining upgrade steps.
		  if(oldVersion < 4){
			  try{
				  db.execSQL(CREATE_PENDING_CATEGORIES);
			  }catch(Exception e){
				  
			  }
		  }

		  if(oldVersion < 5){
			  try{
				  db.execSQL(ALTER_PENDING_CATEGORIES);
			  }catch(Exception e){

			  }
		  }

		  // Two separate try blocks, so a failure adding user_id does not keep account_id from
		  // being added.
		  if(oldVersion < 6){
			  try{
				  db.execSQL("ALTER TABLE "+ TABLE + " ADD COLUMN user_id INTEGER");
			  }catch(Exception e){
				  System.out.println("Exception: "+  e.getMessage());
			  }

			  try{
				  db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN account_id INTEGER");
			  }catch(Exception e){
				  System.out.println("Exception: "+  e.getMessage());
			  }
		  }

	  }

	  /**
	   * Brings a version 1 database to the version 2 layout: four comment columns, the videos and
	   * audios tables, and two note_view columns. Unlike the later steps, any failure here is
	   * thrown out of onUpgrade.
	   */
	  void upgradeTo2From1(SQLiteDatabase db){
		  db.execSQL("ALTER TABLE " + "comments" + " ADD COLUMN id INTEGER");
		  
		  db.execSQL("ALTER TABLE " + "comments" + " ADD COLUMN author TEXT");
		  
		  db.execSQL("ALTER TABLE " + "comments" + " ADD COLUMN actor_id INTEGER");
		  
		  db.execSQL("ALTER TABLE " + "comments" + " ADD COLUMN created INTEGER");
		  
		  db.execSQL(CREATE_VIDEOS);
		  
		  db.execSQL(CREATE_AUDIOS);
				  
		  db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN video_count INTEGER");
		  
		  db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN company TEXT");
		  
			}

	  /**
	   * Lazily builds the singleton with the application-wide NVContext.context. Being static
	   * synchronized keeps two threads from each building a helper.
	   */
	  public static synchronized NoteViewStore instance() {
		    if (mInstance == null) {
		      mInstance = new NoteViewStore(NVContext.context);
		    }
		    return mInstance;
		  }
	
	
	/**
	 * Uses the given context only if no instance exists yet. After that the argument is ignored.
	 */
	public static synchronized NoteViewStore instance(Context context) {
	    if (mInstance == null) {
	      mInstance = new NoteViewStore(context);
	    }
	    return mInstance;
	  }
	
/**
 * Replaces a note's row, returning the new _id from executeInsert, or -1 when cur is null. The
 * explicit delete by note_id runs before the insert. Status is always written as 2.
 */
public synchronized long saveNote(Note cur){
		
		if(cur == null)
			return -1;
		
		SQLiteDatabase db = getWritableDatabase();
		// Deletes by the server note id, while the insert below may key the row by fileID. So a
		// local note saved twice is replaced by the UNIQUE conflict rule, not by this delete.
		SQLiteStatement st = db.compileStatement("delete from " + TABLE + " where note_id=?");
		
		try{
			st.bindLong(1, cur.noteId);
			st.executeUpdateDelete();

			st.close();
			// The delete statement is closed before st is reassigned. The finally block then
			// closes only the insert statement.
			st = db.compileStatement(INSERT);
			st.bindLong(1, 2);
			st.bindLong(2, cur.projectID);
			st.bindLong(3, cur.latitude);
			st.bindLong(4, cur.longitude);
			st.bindLong(5, cur.transcribe);
			st.bindLong(6, cur.created);
					// notes without a server id are keyed by their file id
					if(cur.noteId > 0)
						st.bindLong(7, cur.noteId);
					else
						st.bindLong(7, cur.fileID);
					st.bindLong(8, cur.is_local);

			bindStringOrNull(st, 9, cur.noteText);
			bindStringOrNull(st, 10, cur.profileIcon);
			bindStringOrNull(st, 11, cur.bucket);
			bindStringOrNull(st, 12, cur.path);
			bindStringOrNull(st, 13, cur.firstName);
			bindStringOrNull(st, 14, cur.lastName);
			st.bindLong(15, cur.updated);

			bindStringOrNull(st, 17, cur.subscriberID);

			// With no positive accountId, placeholder 18 stays unbound and account_id is stored as
			// NULL. For example, accountId 0 leaves it NULL.
			if(cur.accountId > 0)
{
	st.bindLong(18, cur.accountId);
}


return st.executeInsert();
		}
		finally{
			st.close();
		}
	}

/**
 * Removes the note_view row by server note id only. Child rows and _id-keyed rows are not touched
 * here. Errors are printed, not thrown.
 */
public synchronized void deleteNote(long note_id){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement("delete from " + TABLE + " where note_id=?");
	
	try{
		st.bindLong(1, note_id);
		st.executeUpdateDelete();
	}
	catch(Exception e){
		System.out.println("delete note exception: " + e.getMessage());
	}
	finally{
		st.close();
	}
}





/**
 * Overwrites the detail columns of the row whose note_id matches. user_id arrives as text and is
 * parsed to a number.
 */
public synchronized void updateNote(long note_id, String bucket, String path, String content,
		int lat, int lon, int transcribed, int status,
		int issue_count, int cat_count, int comment_count, int attach_count, int video_count,
									String company, String user_id, long account_id){
	
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(UPDATE_DETAILS);
	
	try{
		bindStringOrNull(st, 1, bucket);
		bindStringOrNull(st, 2, path);
		bindStringOrNull(st, 3, content);
		st.bindLong(4, lat);
		st.bindLong(5, lon);
		st.bindLong(6, transcribed);
		st.bindLong(7, status);
		st.bindLong(8, issue_count);
		st.bindLong(9, cat_count);
		st.bindLong(10, comment_count);
		st.bindLong(11, attach_count);
		st.bindLong(12, video_count);
			bindStringOrNull(st, 13, company);
		// A non-numeric user_id throws NumberFormatException before executeUpdateDelete runs. The
		// catch below prints it, so the row is left unchanged.
		st.bindLong(14, Integer.parseInt(user_id));
		st.bindLong(15, account_id);
		st.bindLong(16, note_id);
		st.executeUpdateDelete();
		
	}
	catch(Exception e){
		System.out.println("updateNote error: " + e.getMessage());
	}
	finally{
		st.close();
	}
}


/**
 * Sets status by server note_id. Unlike the other status update, it does not touch updated.
 */
public synchronized void updateStatus(long note_id, int status){
	
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement("update note_view set status = ? where note_id= ?");
	
	try{
		st.bindLong(1, status);
		st.bindLong(2, note_id);
		st.executeUpdateDelete();
		
	}
	finally{
		st.close();
	}

}

/**
 * Moves every local reference from the temporary key, such as a file id, to the server id after
 * upload, so later lookups by the new id find the note and its children. Each update runs on its
 * own, so a failure partway leaves some tables on each id.
 */
public synchronized void updateNoteIdAfterUpload(long note_id, long new_note_id){
	
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement("update note_view set note_id = ? where note_id= ?");
	
	try{
		st.bindLong(1, new_note_id);
		st.bindLong(2, note_id);
		st.executeUpdateDelete();
		
		st.close();
		st = db.compileStatement("update attachs set note_id = ? where note_id= ?");
		st.bindLong(1, new_note_id);
		st.bindLong(2, note_id);
		st.executeUpdateDelete();
		
		st.close();
		st = db.compileStatement("update videos set note_id = ? where note_id= ?");
		st.bindLong(1, new_note_id);
		st.bindLong(2, note_id);
		st.executeUpdateDelete();
		
		st.close();
		st = db.compileStatement("update audios set note_id = ? where note_id= ?");
		st.bindLong(1, new_note_id);
		st.bindLong(2, note_id);
		st.executeUpdateDelete();
		
		st.close();
		st = db.compileStatement("update imagesizes set note_id = ? where note_id= ?");
		st.bindLong(1, new_note_id);
		st.bindLong(2, note_id);
		st.executeUpdateDelete();
		
		st.close();
		st = db.compileStatement("update comments set note_id = ? where note_id= ?");
		st.bindLong(1, new_note_id);
		st.bindLong(2, note_id);
		st.executeUpdateDelete();
		
		st.close();
		st = db.compileStatement("update issues set note_id = ? where note_id= ?");
		st.bindLong(1, new_note_id);
		st.bindLong(2, note_id);
		st.executeUpdateDelete();
		
		st.close();
		st = db.compileStatement("update cats set note_id = ? where note_id= ?");
		st.bindLong(1, new_note_id);
		st.bindLong(2, note_id);
		st.executeUpdateDelete();
		
		st.close();
		// Besides taking the new note_id, queued edits for this note are set back to
		// PendingNote.PENDING, so nextPendingEdit offers them again under the server id.
		st = db.compileStatement("update pending_edits set note_id = ?, status = "+PendingNote.PENDING+" where note_id= ?");
		st.bindLong(1, new_note_id);
		st.bindLong(2, note_id);
		st.executeUpdateDelete();
		
	}
	finally{
		st.close();
	}

}

/**
 * Inserts the issue link and then adds one to issue_count. If no note_view row has this note_id,
 * the link is still stored and no counter changes.
 */
public synchronized void addIssue(long note_id, int issue){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(INSERT_ISSUES);
	
	try{
		st.bindLong(1, note_id);
		st.bindLong(2, issue);
		st.executeInsert();
		
		st = db.compileStatement("update note_view set issue_count = issue_count+1 where note_id= ?");
		st.bindLong(1, note_id);
		st.executeUpdateDelete();
	}
	finally{
		st.close();
	}
}

/**
 * Removes the matching issue link, then takes one from issue_count with a separate update.
 */
public synchronized void deleteIssue(long note_id, int issue){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(DELETE_ISSUE);
	
	try{
		st.bindLong(1, note_id);
		st.bindLong(2, issue);
		st.executeUpdateDelete();
		
		st = db.compileStatement("update note_view set issue_count = issue_count-1 where note_id= ?");
		st.bindLong(1, note_id);
		st.executeUpdateDelete();
	}
	finally{
		st.close();
	}
}

/**
 * Stores a comment written on this device. id -1 marks it as not yet from the server, author is
 * the current user's first and last name, and created is now in milliseconds.
 */
public synchronized void addComment(long note_id, String comment){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(INSERT_COMMENTS);
	
	try{
		st.bindLong(1, note_id);
		bindStringOrNull(st, 2, comment);
		st.bindLong(3, -1);
		bindStringOrNull(st, 4, NVContext.userinfo.firstname+" "+NVContext.userinfo.lastname);
		// subscriberid must parse as a long. Otherwise NumberFormatException leaves this method
		// after the statement is closed, and no row is inserted.
		st.bindLong(5, Long.parseLong(NVContext.userinfo.subscriberid));
		st.bindLong(6, System.currentTimeMillis());
		st.executeInsert();
		
		st = db.compileStatement("update note_view set comment_count = comment_count+1 where note_id= ?");
		st.bindLong(1, note_id);
		st.executeUpdateDelete();
	}
	finally{
		st.close();
	}
}

/**
 * Same pattern as addIssue: link row first, then one more in cat_count.
 */
public synchronized void addCategory(long note_id, int cat){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(INSERT_CATS);
	
	try{
		st.bindLong(1, note_id);
		st.bindLong(2, cat);
		st.executeInsert();
		
		st = db.compileStatement("update note_view set cat_count = cat_count+1 where note_id= ?");
		st.bindLong(1, note_id);
		st.executeUpdateDelete();
	}
	finally{
		st.close();
	}
}

/**
 * Records categories chosen before the file exists, all sharing the created text as a key. A
 * failing row is printed and the loop goes on, so the other categories are still stored.
 */
public synchronized void addPriorCategory(List<Integer> cats, String created){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(INSERT_PENDING_CAT);
	for(Integer cat : cats){
		try{
			st.bindLong(1, cat);
			st.bindString(2, created);
			st.executeInsert();
		}catch(Exception e){
		System.out.println("addPriorCategory exception: "+  e.getMessage());
		}
	}
	st.close();
}

	/**
	 * Links the categories saved by addPriorCategory with the same created text to the file, so
	 * getPriorCategory can find them by file_id.
	 */
	public synchronized void updatePriorCategory(String created, long file_id){
		SQLiteDatabase db = getWritableDatabase();
		SQLiteStatement st = db.compileStatement("update pending_categories set file_id = ? where created = ?");
		try {
			st.bindLong(1, file_id);
			st.bindString(2, created);
			st.executeUpdateDelete();
		} catch (Exception e) {
			System.out.println("updatePriorCategory exception: " + e.getMessage());
		} finally {
			st.close();
		}
	}

/**
 * Returns the cat_id values for a file, in table order. Any error is printed and yields the values
 * read so far, often an empty list.
 */
public synchronized List<Integer> getPriorCategory(long file_id){
	SQLiteDatabase db = getReadableDatabase();
	List<Integer> lst = new ArrayList<Integer>();
	Cursor c = null;
	
	try {
		
		c = db.rawQuery("select cat_id from pending_categories where file_id = " + file_id, null);
		c.moveToFirst();
		// moveToFirst's result is not checked, so the count test is what stops getInt on an empty
		// cursor.
		if(c.getCount() > 0){
			do{
				lst.add(c.getInt(0));
			}while (c.moveToNext());
		}
		
	} catch (Exception e) {
	System.out.println("getPriorCategory exception: "+  e.getMessage());
	}

	finally {
		if (c != null)
			c.close();
	}
	
	return lst;
	}

	public synchronized void deletePriorCategory(long file_id){
		SQLiteDatabase db = getWritableDatabase();

		SQLiteStatement st = db.compileStatement(DELETE_PENDING_CATS);
		try {

			st.bindLong(1, file_id);

			st.executeUpdateDelete();
		} finally {
			st.close();
		}

	}

	/**
	 * Removes prior categories by the created key, for those never linked to a file.
	 */
	public synchronized void deletePriorCategoryByTime(String created){
		SQLiteDatabase db = getWritableDatabase();

		SQLiteStatement st = db.compileStatement("delete from pending_categories where created = ?");
		try {

			st.bindString(1, created);

			st.executeUpdateDelete();
		} finally {
			st.close();
		}

	}

/**
 * Removes one category link, then takes one from cat_count.
 */
public synchronized void deleteCategory(long note_id, int cat){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(DELETE_CAT);
	
	try{
		st.bindLong(1, note_id);
		st.bindLong(2, cat);
		st.executeUpdateDelete();
		
		st = db.compileStatement("update note_view set cat_count = cat_count-1 where note_id= ?");
		st.bindLong(1, note_id);
		st.executeUpdateDelete();
	}
	finally{
		st.close();
	}
}



/**
 * Writes the text by server note_id and stamps updated with now. That moves the note to the top of
 * the lists ordered by n.updated DESC.
 */
public synchronized void updateNoteText(long note_id, String text){
	
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(UPDATE_TEXT);
	
	try{
		bindStringOrNull(st, 1, text);
		st.bindLong(2, System.currentTimeMillis());
		st.bindLong(3, note_id);
		st.executeUpdateDelete();
		
	}
	finally{
		st.close();
	}
}

/**
 * Same as updateNoteText, but matches the local _id for rows that have no usable note_id.
 */
public synchronized void updateNoteTextByDatabaseId(long id, String text){
	
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(UPDATE_TEXT_ID);
	
	try{
		bindStringOrNull(st, 1, text);
		st.bindLong(2, System.currentTimeMillis());
		st.bindLong(3, id);
		st.executeUpdateDelete();
		
	}
	finally{
		st.close();
	}
}

/**
 * Replaces all comments of a note with the given list: delete first, then one insert per entry. An
 * empty list just clears them. comment_count is not changed here.
 */
public synchronized void saveComments(List<Comment> comments, long note_id){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement("delete from comments where note_id=?");
	try{
		st.bindLong(1, note_id);
		st.executeUpdateDelete();
		
		st = db.compileStatement(INSERT_COMMENTS);
		
		for(Comment comment:comments){
			// Bound values stay on the statement between runs, and every placeholder is rebound on
			// each pass, so no value from the previous comment carries over.
			st.bindLong(1, note_id);
			bindStringOrNull(st, 2, comment.content);
			st.bindLong(3, comment.id);
			bindStringOrNull(st, 4, comment.author);
			st.bindLong(5, comment.actor_id);
			st.bindLong(6, comment.creation_time);
			
				st.execute();
		}
	}
	finally{
		st.close();
	}
}

/**
 * Replaces the note's issue links with the list. issue_count is left for updateNote to set.
 */
public synchronized void saveIssues(List<Integer> issues, long note_id){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement("delete from issues where note_id=?");
	try{
		st.bindLong(1, note_id);
		st.executeUpdateDelete();
		
		st = db.compileStatement(INSERT_ISSUES);
		
		for(int issue:issues){
			st.bindLong(1, note_id);
			st.bindLong(2, issue);
			st.execute();
		}
	}
	finally{
		st.close();
	}
}


/**
 * Replaces the note's category links with the list, the same way saveIssues does.
 */
public synchronized void saveCats(List<Integer> cats, long note_id){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement("delete from cats where note_id=?");
	try{
		st.bindLong(1, note_id);
		st.executeUpdateDelete();
		
		st = db.compileStatement(INSERT_CATS);
		
		for(int cat:cats){
			st.bindLong(1, note_id);
			st.bindLong(2, cat);
			st.execute();
		}
	}
	finally{
		st.close();
	}
}



/**
 * Replaces the note's attachments with the map, one row per key: attach id to path. The order
 * follows the map's iteration.
 */
public synchronized void saveAttachments(Map<Integer, String> attachs, long note_id){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement("delete from attachs where note_id=?");
	try{
		st.bindLong(1, note_id);
		st.executeUpdateDelete();
		
		st = db.compileStatement(INSERT_ATTACHMENTS);
		
		for(Map.Entry<Integer, String> attach:attachs.entrySet()){
			st.bindLong(1, note_id);
			st.bindLong(2, attach.getKey());
			bindStringOrNull(st, 3, attach.getValue());
			
			st.executeInsert();
		}
	}
	finally{
		st.close();
	}
}

/**
 * Sets the stored path of one attachment, matched by note and attach id. Unlike its neighbours it
 * is not synchronized.
 */
public void updateAttachmentPath(long note_id, int attach_id, String path){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(UPDATE_ATTACH_PATH);
	try{
		bindStringOrNull(st, 1, path);
		st.bindLong(2, note_id);
		st.bindLong(3, attach_id);
		st.executeUpdateDelete();
	}
	finally{
		st.close();
	}
}


/**
 * Adds one attachment row and one to attach_count. _id is the attach id and location the stored
 * path.
 */
public synchronized void addAttachment(int _id, String location, long note_id){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(INSERT_ATTACHMENTS);
	
	try{
		st.bindLong(1, note_id);
		st.bindLong(2, _id);
		bindStringOrNull(st, 3, location);
		st.executeInsert();
		
		st = db.compileStatement("update note_view set attach_count = attach_count+1 where note_id= ?");
		st.bindLong(1, note_id);
		st.executeUpdateDelete();
		
	}
	finally{
		st.close();
	}
}



/**
 * Replaces the note's videos with the list's elements. Element.id goes to element_id and
 * Element.version to version_id.
 */
public synchronized void saveVideos(List<Element> videos, long note_id){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(DELETE_VIDEOS);
	try{
		st.bindLong(1, note_id);
		st.executeUpdateDelete();
		st = db.compileStatement(INSERT_VIDEOS);
		
		for(Element video:videos){
			st.bindLong(1, note_id);
			st.bindLong(2, video.id);
			st.bindLong(3, video.version);
			st.bindLong(4, video.actor);
			st.bindLong(5, video.created);
			bindStringOrNull(st, 6, video.guid);
			bindStringOrNull(st, 7, video.path);
			
			st.execute();
		}
	}
	finally{
		st.close();
	}
}

/**
 * Adds a video recorded here. version_id is -1, created is now, the guid column holds _id as
 * decimal text and the path column holds the guid argument. Then video_count goes up by one.
 */
public synchronized void addVideo(int _id, int user_id, String guid, long note_id){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(INSERT_VIDEOS);
	
	try{
		st.bindLong(1, note_id);
		st.bindLong(2, _id);
		st.bindLong(3, -1);
		st.bindLong(4, user_id);
		st.bindLong(5, System.currentTimeMillis());
		bindStringOrNull(st, 6, String.valueOf(_id));
		bindStringOrNull(st, 7, guid);
		st.executeInsert();
		
		st = db.compileStatement("update note_view set video_count = video_count+1 where note_id= ?");
		st.bindLong(1, note_id);
		st.executeUpdateDelete();
		
	}
	finally{
		st.close();
	}
}

/**
 * Keeps at most one audio row per note: any existing audio for note_id is deleted before the
 * single insert.
 */
public synchronized void saveAudio(Element audio, long note_id){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(DELETE_AUDIOS);
	try{
		st.bindLong(1, note_id);
		st.executeUpdateDelete();
		st = db.compileStatement(INSERT_AUDIOS);
		
			st.bindLong(1, note_id);
			st.bindLong(2, audio.id);
			st.bindLong(3, audio.version);
			st.bindLong(4, audio.actor);
			st.bindLong(5, audio.created);
			bindStringOrNull(st, 6, audio.guid);
			bindStringOrNull(st, 7, audio.path);
			
			st.execute();
		}
	finally{
		st.close();
	}
}

/**
 * Category ids linked to a note. An empty list means none. The cursor is closed even when reading
 * throws.
 */
public ArrayList<Integer> getCats(long note_id)
{
	ArrayList<Integer> cats = new ArrayList<Integer>();
	SQLiteDatabase db = getReadableDatabase();
	String[] values = {String.valueOf(note_id)};
	String where = "note_id = ? ";
	Cursor c = db.query("cats", COLUMNS_CATS, where, values, null, null, null);
	try{
		if(c.moveToFirst()){
			do{
				cats.add(c.getInt(0));
			}while(c.moveToNext());
		}
	}
	finally{
		try{
			c.close();
		}
		catch(Exception e){}
	}	
	return cats;
}

public ArrayList<Integer> getIssues(long note_id)
{
	ArrayList<Integer> issues = new ArrayList<Integer>();
	SQLiteDatabase db = getReadableDatabase();
	String[] values = {String.valueOf(note_id)};
	String where = "note_id = ? ";
	Cursor c = db.query("issues", COLUMNS_ISSUES, where, values, null, null, null);
	try{
		if(c.moveToFirst()){
			do{
				issues.add(c.getInt(0));
			}while(c.moveToNext());
		}
		
	}
	finally{
		try{
			c.close();
		}
		catch(Exception e){}
	}
	return issues;
}

/**
 * Comments of a note, newest row first, since higher _id means inserted later.
 */
public ArrayList<Comment> getComments(long note_id)
{
	ArrayList<Comment> comments = new ArrayList<Comment>();
	SQLiteDatabase db = getReadableDatabase();
	String[] values = {String.valueOf(note_id)};
	String where = "note_id = ? ";
	Cursor c = db.query("comments", COLUMNS_COMMENTS, where, values, null, null, "_id DESC");
	
	try{
		if(c.moveToFirst()){
			do{
				// Comment gets id, content, author, actor_id and created, taken from
				// COLUMNS_COMMENTS positions 1, 0, 2, 3 and 4.
				comments.add(new Comment(c.getInt(1), c.getString(0), c.getString(2), c.getInt(3), c.getLong(4)));
			}while(c.moveToNext());
		}
	}
	finally{
		try{
			c.close();
		}
		catch(Exception e){}
	}
	
	return comments;
}

/**
 * Same rows and order as getComments, but the caller owns the returned cursor and must close it.
 */
public Cursor getCommentsCursor(long note_id)
{
	
	SQLiteDatabase db = getReadableDatabase();
	String[] values = {String.valueOf(note_id)};
	String where = "note_id = ? ";
	return db.query("comments", COLUMNS_COMMENTS, where, values, null, null, "_id DESC");
}


/**
 * Videos of a note, newest row first. The caller must close the cursor.
 */
public Cursor getVideosCursor(long note_id)
{
	
	SQLiteDatabase db = getReadableDatabase();
	String[] values = {String.valueOf(note_id)};
	String where = "note_id = ? ";
	return db.query("videos", COLUMNS_VIDEOS, where, values, null, null, "_id DESC");
}


/**
 * Each attachment becomes an Element of attach id, path, this note_id and -1.
 */
public List<Element> getAttachments(long note_id)
{
	List<Element> attachs = new ArrayList<Element>();
	SQLiteDatabase db = getReadableDatabase();
	String[] values = {String.valueOf(note_id)};
	String where = "note_id = ? ";
	Cursor c = db.query("attachs", COLUMNS_ATTACHS, where, values, null, null, null);
	try{
		if(c.moveToFirst()){
			do{
				attachs.add(new Element(c.getInt(0), c.getString(1), note_id, -1));
			}while(c.moveToNext());
		}
		
	}
	finally{
		try{
			c.close();
		}
		catch(Exception e){}
	}
	return attachs;
}

/**
 * Deletes one attachment. attach_count goes down only if a row was really removed, so a repeated
 * call does not push the count down twice. It returns true whether or not anything was deleted.
 */
public boolean deleteAttachment(Element to_del){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement("delete from attachs where note_id = ? and attach_id = ?");
	
	try{
		st.bindLong(1, to_del.note_id);
		st.bindLong(2, to_del.id);
		if (st.executeUpdateDelete() > 0) {
			st.close();
			st = db.compileStatement("update note_view set attach_count = attach_count-1 where note_id= ?");
			st.bindLong(1, to_del.note_id);
			st.executeUpdateDelete();
		}
		
		return true;
		
	}
	catch(Exception e){}
	finally{
		st.close();
	}
	return true;
}



/**
 * One Element per image-size row: built from element_id and thumb_path, then its path is set to
 * large_path.
 */
public List<Element> getImageUrls(long note_id)
{
	List<Element> imageUrls = new ArrayList<Element>();
	SQLiteDatabase db = getReadableDatabase();

	String[] values = {String.valueOf(note_id)};
	String where = "note_id = ? ";
	
	Cursor c = db.query("imagesizes", COLUMNS_IMAGESIZES, where, values, null, null, null);
	
	try{
		if(c.moveToFirst()){
			do{
				Element e = new Element(c.getInt(3), c.getString(1), note_id, -1);
				e.path = c.getString(2);
				imageUrls.add(e);
			}while(c.moveToNext());
		}
		
	}
	finally{
		try{
			c.close();
		}
		catch(Exception e){}
	}
	return imageUrls;
}

/**
 * Queues an edit for later upload and returns its new _id. created is now. updated keeps its
 * default 0, which nextPendingEdit treats as long since touched.
 */
public synchronized long savePendingEdit(String user_id, String user, String password, int project_id, int note_id, int edit_type, String edit_value, int status)
{
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(INSERT_PENDING_NOTES);
	
	
	try{
		// A non-numeric user_id throws NumberFormatException here, after the statement is compiled
		// but before anything is inserted.
		st.bindLong(1, Integer.parseInt(user_id));
		// user name and password are not stored
		bindStringOrNull(st, 2, null);
		bindStringOrNull(st, 3, null);
		st.bindLong(4, project_id);
		st.bindLong(5, note_id);
		st.bindLong(6, edit_type);
		bindStringOrNull(st, 7, edit_value);
		st.bindLong(8, status);
		st.bindLong(9, System.currentTimeMillis());
		
		return st.executeInsert();

	}
	finally{
		st.close();
	}
}


/**
 * Stamping updated with now keeps nextPendingEdit's queue scan from returning this edit again for
 * 20 seconds.
 */
public synchronized void updatePendingStatus(int _id, int status){
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(UPDATE_PENDING_STATUS);
	try{
		st.bindLong(1, status);
		st.bindLong(2, System.currentTimeMillis());
		st.bindLong(3, _id);
		st.executeUpdateDelete();
	}
	finally{
		st.close();
	}
}

/**
 * With id -1, scans the queue for edits idle at least 20 seconds. With getError, both PENDING and
 * ERROR rows qualify. Any other id selects that one edit if it is PENDING or ERROR. A query error
 * is printed and null is returned.
 */
public Cursor nextPendingEdit( long id, boolean getError)
{
	SQLiteDatabase db = getReadableDatabase();
	
	String selectStr;
	String[] arguments;
	
		// Example: a row with updated 1000 qualifies once now passes 21000, since 1000 + 20000 <
		// now.
		if(id == -1)
		{
			// only edits that have not been touched for 20 seconds
			selectStr = " updated + 20000 <"+System.currentTimeMillis() + 
					" and "+
					"(status = ? or status = ? ) ";
			
			
			if(getError)
				arguments =  new String[] {String.valueOf(PendingNote.PENDING), String.valueOf(PendingNote.ERROR)};
			else
				arguments =  new String[] {String.valueOf(PendingNote.PENDING)};
			
		}
		else
		{
			arguments = new String[] {String.valueOf(id),
					String.valueOf(PendingNote.PENDING), String.valueOf(PendingNote.ERROR)};
			
			selectStr = "_id = ? and " +
					"(status = ? or status = ? )";
		}

	Cursor c = null;
	try{
		c = db.query("pending_edits", COLUMNS_PENDING_NOTES, selectStr, arguments, null, null, null);
	}catch (Exception e){
		System.out.println("exception: "+  e.getMessage());
	}

	return c;
}

/**
 * Runs UPDATE with status, confirm_id in the note_id place, now and the row id, in that order.
 */
public void updateStatus(long id, int status, String confirm_id) {
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(UPDATE);
	try {
		st.bindLong(1, status);
		bindStringOrNull(st, 2, confirm_id);
		st.bindLong(3, System.currentTimeMillis());
		st.bindLong(4, id);
		st.execute();
	} finally {
		if (st != null) {
			st.close();
		}
	}
}


/**
 * Forwards to NoteStore, which keeps error status in its note table.
 */
public void updateErrorStatus(long id, int status) {
	NoteStore.instance().updateErrorStatus(id, status);
}

public void updateConfirmationId(long id, String confirm_id){
	NoteStore.instance().updateConfirmationId(id, confirm_id);
}

/**
 * Despite the name, returns the note_id of the note_view row with this _id. It returns -1 when
 * there is no such row or its note_id is NULL.
 */
public long getConfirmationIdByDatabaseId(long _id){
	SQLiteDatabase db = getReadableDatabase();
	Cursor c = null;
	long confirmation_id;

	try{
		c = db.rawQuery("select note_id from note_view where _id = " + _id, null);
		c.moveToFirst();
		if(c.getCount() > 0){
			if(c.getString(0) != null){
				if(c.getCount() > 0)
					confirmation_id = c.getLong(0);
				else
					confirmation_id = -1l;
			}else{
				confirmation_id = -1l;
			}
		}else{
			confirmation_id = -1l;
		}

	}finally {
		if(c != null)
			c.close();
	}

	return confirmation_id;
}

public String getConfirmationId(long fileId){
	return NoteStore.instance().getConfirmationId(fileId);
}

public String getConfirmationIdByNoteId(long _id){
	return NoteStore.instance().getConfirmationIdByNoteId(_id);
}

/**
 * Deletes by local _id. deleteNote deletes by server note_id.
 */
public synchronized void delete(long _id)
{
	SQLiteDatabase db = getWritableDatabase();
	SQLiteStatement st = db.compileStatement(DELETE);
	try{
		st.bindLong(1, _id);
		st.executeUpdateDelete();
	}finally{
		if(st != null)
			st.close();
	}
}

/**
 * Removes rows from the note table (NoteStore's database) with status 3 and created before time.
 */
public void deleteOlderThan(long time)
{
	NoteStore.instance().deleteOlderThan(time);
}

/**
 * True when the project has no note_view rows at all, for example before the first sync.
 */
public boolean  isStoreEmpty(int projectID) {
  SQLiteDatabase db = getReadableDatabase();
  Cursor c = null;
  boolean isEmpty;
  try {

	c = db.rawQuery("select _id from note_view where project_id = " + projectID, null);
	c.moveToFirst();
	if(c.getCount() > 0)
		isEmpty = false;
	else
		isEmpty = true;
  }
	  finally {
		if(c != null)
		  c.close();
	  }
	return isEmpty;
}

/**
 * The note table is NoteStore's: read by its getNote, which fills note in place when given, else a
 * new Note. When nothing matches, note is returned as passed, which may be null.
 */
public Note getNote(long id, Note note) {
	return NoteStore.instance().getNote(id, note);
}

	/**
	 * All notes of a project, most recently updated first, each joined to its imagesizes rows with
	 * element_id 2. The left join keeps notes without such a row and gives NULL image columns. The
	 * caller must close the cursor.
	 */
	public Cursor getList(int project_id) {

		 String findListQuery ="select n.*, i.element_id, i.thumb_path, i.large_path, thumb_width, thumb_height, large_width, large_height " +
				"from note_view as n left join imagesizes as i on n.note_id = i.note_id and i.element_id = 2 where n.project_id = " + project_id
		 + " order by n.updated DESC";

		SQLiteDatabase db = getReadableDatabase();
		return db.rawQuery(findListQuery, null);
	}

	/**
	 * One page of getList's rows: at most number rows, with updated strictly between laterThan and
	 * earlierThan. Either bound is ignored when -1. For example, earlierThan 500, laterThan -1 and
	 * number 20 returns the 20 newest notes updated before 500. It returns null if the query
	 * fails.
	 */
	public Cursor getListByBatch(int project_id, int number, long earlierThan, long laterThan){

		String findListQuery ="select n.*, i.element_id, i.thumb_path, i.large_path, thumb_width, thumb_height, large_width, large_height " +
				"from note_view as n left join imagesizes as i on n.note_id = i.note_id and i.element_id = 2 where n.project_id = " + project_id;

		if(earlierThan != -1)
			findListQuery += " and n.updated < "+ earlierThan;

		if(laterThan != -1)
			findListQuery += " and n.updated > "+ laterThan;

		findListQuery += " order by n.updated DESC limit "+ number;

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;
		try{
			c = db.rawQuery(findListQuery, null);
		}catch(Exception e){
			Log.d(TAG, "getListByBatch error: "+e.getMessage());}
		return c;
	}

	/**
	 * Like getList, but only notes whose text contains text anywhere, via LIKE with % on both
	 * sides, capped at number rows. It returns null if the query fails.
	 */
	public Cursor getSearchResult(String text, int project_id, int number){

		String findListQuery ="select n.*, i.element_id, i.thumb_path, i.large_path, thumb_width, thumb_height, large_width, large_height " +
				"from note_view as n left join imagesizes as i on n.note_id = i.note_id and i.element_id = 2 where n.project_id = " + project_id
				+ " and n.note_text like ? order by n.updated DESC limit " + number;

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;
		try{
			// The search text is bound as a parameter, so quotes in it do not break the SQL. % and
			// _ typed by the user still act as LIKE wildcards.
			c = db.rawQuery(findListQuery, new String[]{"%" + text + "%"});
		}catch (Exception e) { Log.d(TAG, "getSearchResult: exception: "+e.getMessage());}
		return c;
	}

  /**
   * Plain Note objects for every note_view row of a project, in table order. No image join, and
   * the counters and company are not copied.
   */
  public ArrayList<Note> getRecords(int pId) {
	  String query;
	  ArrayList<Note> notes = new ArrayList<Note>();
	  query = "SELECT  * FROM " + TABLE
			  + " WHERE project_id = " + pId;
	  SQLiteDatabase db = this.getReadableDatabase();
	  Cursor cursor = db.rawQuery(query, null);
	  try {
		  if (cursor.moveToFirst()) {
			  do {
				  // By name: upgraded databases hold the later columns in another order.
				  Note note = new Note();
				  note.id = cursor.getLong(cursor.getColumnIndex("_id"));
				  note.status = cursor.getInt(cursor.getColumnIndex("status"));
				  note.projectID = cursor.getInt(cursor.getColumnIndex("project_id"));
				  note.latitude = cursor.getInt(cursor.getColumnIndex("lat"));
				  note.longitude = cursor.getInt(cursor.getColumnIndex("lon"));
				  note.created = cursor.getLong(cursor.getColumnIndex("created"));
				  note.transcribe = cursor.getInt(cursor.getColumnIndex("transcribe"));
				  note.noteId = cursor.getLong(cursor.getColumnIndex("note_id"));
				  note.is_local = cursor.getInt(cursor.getColumnIndex("is_local"));
				  note.noteText = cursor.getString(cursor.getColumnIndex("note_text"));
				  note.profileIcon = cursor.getString(cursor.getColumnIndex("profile_icon"));
				  note.bucket = cursor.getString(cursor.getColumnIndex("bucket"));
				  note.path = cursor.getString(cursor.getColumnIndex("path"));
				  note.firstName = cursor.getString(cursor.getColumnIndex("first_name"));
				  note.lastName = cursor.getString(cursor.getColumnIndex("last_name"));
				  note.updated = cursor.getLong(cursor.getColumnIndex("updated"));
				  note.subscriberID = cursor.getString(cursor.getColumnIndex("user_id"));
				  note.accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
				  notes.add(note);
			  } while (cursor.moveToNext());
		  }
	  }
	  finally {
		  try {
			  cursor.close();
		  } catch (Exception ignore) {
		  }
	  }
	  return notes;
  }
	
	/**
	 * Android's bindString throws on null, so every nullable text column goes through here.
	 */
	public static void bindStringOrNull(SQLiteStatement stmt, int index, String val)
	{
		if(val == null)
			stmt.bindNull(index);
		else
			stmt.bindString(index, val);
	}
	
	/**
	 * Returns one plus the number of rows of the note table (NoteStore's database) for fileID with
	 * status 3, as a string. For example, two such rows give "3" and none give "1".
	 */
	public String findPkName(long fileID) {
		return NoteStore.instance().findPkName(fileID);
	}

	/**
	 * Returns the note's audio as an Element, or a blank Element when none exists. The stored path
	 * is not copied.
	 */
	public Element getAudio(int note_id){
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;
		Element e = new Element();
		try{
			c = db.query("audios", COLUMNS_AUDIOS, "note_id=" + note_id, null, null, null, null);
			c.moveToFirst();
			if(c.getCount() > 0){
				e.id = c.getInt(1);
				e.note_id = note_id;
				e.actor = c.getInt(3);
				e.version = c.getInt(2);
				e.guid = c.getString(5);
			}
		}catch(Exception ex){
			Log.d("noteviewstore", "getAudio exception: "+ex.getMessage());
		}finally {
			if(c != null)
				c.close();
		}
		return e;
	}

	/**
	 * Replaces the note's image-size rows with the list. Empty URLs and blank type or date strings
	 * are stored as NULL. An error is logged, and rows inserted before it stay, while the old rows
	 * are already gone.
	 */
	public synchronized void saveImageSizes(List<NoteRequest.ImageWrap> sizesFile, long note_id){
		SQLiteDatabase db = getWritableDatabase();

		SQLiteStatement st = db.compileStatement(DELETE_IMAGESIZES);
		try {
			st.bindLong(1, note_id);
			st.executeUpdateDelete();

			st.close();
			st = db.compileStatement(INSERT_IMAGESIZES);

			for (NoteRequest.ImageWrap image : sizesFile) {
				st.bindLong(1, note_id);
				st.bindLong(2, image.elementId);
				if (image.thumbUrl != null && !image.thumbUrl.equals(""))
					st.bindString(3, image.thumbUrl);
				else
					st.bindNull(3);

				if (image.largeUrl != null && !image.largeUrl.equals(""))
					st.bindString(4, image.largeUrl);
				else
					st.bindNull(4);

				st.bindLong(5, image.thumbWidth);

				st.bindLong(6, image.thumbHeight);
				st.bindLong(7, image.largeWidth);

				st.bindLong(8, image.largeHeight);
				st.bindLong(9, image.versionId);
				if (image.type1 != null && !image.type1.trim().isEmpty())
					st.bindString(10, image.type1);
				else
					st.bindNull(10);

				if (image.type2 != null && !image.type2.trim().isEmpty())
					st.bindString(11, image.type2);
				else
					st.bindNull(11);

				if (image.date != null && !image.date.trim().isEmpty())
					st.bindString(12, image.date);
				else
					st.bindNull(12);

				st.execute();
			}
		} catch (Exception e) {
		Log.d(TAG, "saveImageSizes: "+ e.getMessage());
		} finally {
			st.close();
		}
	}


}

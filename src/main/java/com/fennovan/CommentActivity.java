/*
 * Lists the comments of one note and lets the user add a new one. onCreate restores the shared
 * NVContext values, converts the database id from the intent extra into the note's confirmation
 * id, and binds that note's comment cursor through CommentsCursorAdapter. add_comment writes the
 * comment to the local store, records a pending edit that it queues through Util.queueEdit, and
 * then re-queries the list. The cursor is closed in onStop and onDestroy and queried again in
 * onRestart.
 */
package com.fennovan;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.fennovan.model.Comment;
import com.fennovan.model.PendingNote;
import com.fennovan.model.Project;
import com.fennovan.model.UserInfo;
import com.fennovan.storage.DataStore;
import com.fennovan.storage.NoteViewStore;

import java.util.ArrayList;

public class CommentActivity extends ListActivity {
    String classtag = CommentActivity.class.getName();
    /**
     * This is the database id taken from the intent extra, or -1 when the extra is absent.
     */
    long _id;
    /**
     * The confirmation id mapped from _id. Every comment query and the pending edit use this id,
     * never _id.
     */
    long note_id;	
    /**
     * mCursor is replaced after each added comment and on restart. Only the current cursor is
     * closed here; changeCursor closes the previous one.
     */
    Cursor mCursor;
    CommentsCursorAdapter mAdapter;
    ArrayList<Comment> comments;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null)
        {
            // The framework calls onRestoreInstanceState only after onCreate. Calling it here as
            // well fills the NVContext fields before the rest of onCreate and later handlers read
            // them. The framework then calls it again with the same bundle.
            onRestoreInstanceState(savedInstanceState);
        }
        NVContext.context = this;
        // Encrypted preferences are loaded only when NVContext.data is still null, so a value that
        // is already loaded is kept.
        if(NVContext.data == null)
        {
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        }
        setContentView(R.layout.comment_list);
        Intent intent = getIntent();
        _id = intent.getLongExtra(getString(R.string.note_id), -1);
        note_id = NoteViewStore.instance().getConfirmationIdByDatabaseId(_id);
        // Set the cursor column name array
        String [] COLUMNS = new String [] {
            "comment",
            "id",
            "author",
            "actor_id",
            "created",  
            "_id",
        };
        // array of the resource view text fields
        int [] ITEM_TEXT_FIELDS = new int [] {                                  
            R.id.content,
            R.id.author,
            R.id.created
        };  		
        // The adapter overrides bindView and fills the content, author and created views by column
        // name. Therefore the column and view arrays passed here do not decide what each row
        // shows.
        mCursor = NoteViewStore.instance().getCommentsCursor(note_id);
        mAdapter =
            new CommentsCursorAdapter( 
                     this,     
                     R.layout.comment_item,   
                     mCursor,                                           
                     COLUMNS,                               
                     ITEM_TEXT_FIELDS
               );
         setListAdapter(mAdapter);
         // getActionBar() returns null when the theme has no action bar, and then the custom
         // comments bar is skipped.
         if(getActionBar() != null)
         {         
             getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
             getActionBar().setCustomView(R.layout.comments_bar);
         }
   }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    }
    public void add_comment(View v)
    {
        // The text is trimmed before the check, so a comment made only of whitespace counts as
        // empty: a toast is shown and nothing is saved or queued.
        EditText comment = (EditText)findViewById(R.id.comment);
        String content = comment.getEditableText().toString().trim();
        if("".equalsIgnoreCase(content))
        {
            Toast.makeText(this, "Nothing to save here! Please type your comment before saving.", 
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            // RESULT_OK tells the calling activity that at least one comment was added during this
            // visit.
            setResult(RESULT_OK);
            EditText ex = (EditText)findViewById(R.id.comment);
            ex.setText("");
            // The comment is stored locally first, so it appears in the refreshed list at once.
            // Separately, savePendingEdit records it with the user's credentials, the selected
            // project and the note id narrowed to int. The id it returns is what queueEdit
            // schedules.
            NoteViewStore.instance().addComment(note_id, content);
            long pending = NoteViewStore.instance().savePendingEdit(NVContext.userinfo.subscriberid, 
                    DataStore.getData(NVContext.USERNAME), DataStore.getData(NVContext.PASSWORD), NVContext.selected.id, 
                    (int)note_id, NVContext.COMMENT, content, PendingNote.PENDING);
            Util.queueEdit(this, pending);
            // changeCursor swaps the new query into the adapter and closes the previous cursor.
            mCursor = NoteViewStore.instance().getCommentsCursor(note_id);
            mAdapter.changeCursor(mCursor);
        }
    } 
    public void cancel_comment(View v)
    {
        onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        super.onSaveInstanceState(savedInstanceState);
        // Only these four NVContext values survive recreation, and onRestoreInstanceState reads
        // them back under the same keys.
        savedInstanceState.putInt("lat", NVContext.lat);
        savedInstanceState.putInt("lon", NVContext.lon);
        savedInstanceState.putParcelable("userinfo", NVContext.userinfo);
        savedInstanceState.putParcelable("selected", NVContext.selected);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
        NVContext.lat = savedInstanceState.getInt("lat");
        NVContext.lon = savedInstanceState.getInt("lon");
        NVContext.userinfo = (UserInfo)savedInstanceState.getParcelable("userinfo");
        NVContext.selected = (Project)savedInstanceState.getParcelable("selected");
    }
    
    @Override
    public void onDestroy()
    {
        if(mCursor != null)
        {
            mCursor.close();
        }
        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        // The cursor is closed while the activity is not visible. onRestart opens a new one before
        // the list is shown again.
        if(mCursor != null)
        {
            mCursor.close();
        }
        super.onStop();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        // onStop closed the cursor, so the comments are queried again.
        mCursor = NoteViewStore.instance().getCommentsCursor(note_id);
        mAdapter.changeCursor(mCursor);
    }
}

/*
 * Shows the selected project's issues (list type 0) or categories (any other type) as a
 * multi-choice list for one note. Each tap immediately adds or removes that id in NoteViewStore
 * and queues the same change as a pending edit through Util.queueEdit. The project and user come
 * from the static NVContext fields, which are saved and restored across recreation. The result
 * stays RESULT_CANCELED until the first tap sets RESULT_OK.
 */
package com.fennovan;

import android.app.ActionBar;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovan.model.PendingNote;
import com.fennovan.model.Project;
import com.fennovan.model.UserInfo;
import com.fennovan.storage.DataStore;
import com.fennovan.storage.NoteViewStore;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class CatIssueActivity extends ListActivity {
    public static final String TAG = CatIssueActivity.class.getName();

    /**
     * 0 means issues and any other value means categories; only type 1 pre-checks categories from
     * list_data.
     */
    int type;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State is restored here, ahead of the framework's later call, because NVContext.selected
        // is read a few lines below.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        setResult(RESULT_CANCELED);
        NVContext.context = this;
        // Preferences are loaded only if no earlier screen has loaded them yet.
        if (NVContext.data == null) {
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        }
        setContentView(R.layout.cat_issue_list);
        TextView textView = findViewById(R.id.name);
        textView.setText(NVContext.selected.name);

        type = getIntent().getIntExtra(getString(R.string.list_type),0);

        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        //to add a title and DONE button to the action bar
        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(R.layout.cat_issue_bar);
        }

        TextView tvTitle = (TextView) findViewById(R.id.tvCatIssueBarTitle);
        if (type == 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_multiple_choice, NVContext.selected.issue_names);
            setListAdapter(adapter);
            tvTitle.setText(getResources().getString(R.string.issues));

        } else {
            // A project with no category names gets an empty list, not a missing adapter.
            if (NVContext.selected.cat_names != null) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_multiple_choice, NVContext.selected.cat_names);
                setListAdapter(adapter);
            } else {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
                setListAdapter(adapter);
            }
            tvTitle.setText(getResources().getString(R.string.categories));

        }

        // Row i is checked when the id at index i of issue_ids or cat_ids appears in list_data, so
        // the name and id lists must line up. For example, list_data [7] with issue_ids [3, 7]
        // checks row 1.
        ArrayList<Integer> catIssueList = this.getIntent().getIntegerArrayListExtra(getString(R.string.list_data));
        if (catIssueList != null) {
            int counter = getListAdapter().getCount();
            for (int i = 0; i < counter; i++) {
                if (type == 0 && catIssueList.contains(NVContext.selected.issue_ids.get(i))) {
                    getListView().setItemChecked(i, true);
                } else if (type == 1 && catIssueList.contains(NVContext.selected.cat_ids.get(i))) {
                    getListView().setItemChecked(i, true);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("lat", NVContext.lat);
        state.putInt("lon", NVContext.lon);
        state.putParcelable("userinfo", NVContext.userinfo);
        state.putParcelable("selected", NVContext.selected);
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        NVContext.lat = state.getInt("lat");
        NVContext.lon = state.getInt("lon");
        NVContext.userinfo = state.getParcelable("userinfo");
        NVContext.selected = state.getParcelable("selected");
    }

    /**
     * Layout click handler; leaving through back keeps whatever result has been set so far.
     */
    public void done_category(View view) {
        onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * In multi-choice mode, isItemChecked already reflects the tap, so a checked row means add and
     * an unchecked row means remove. The note is found from its database id (-1 when the extra is
     * missing) and converted to a confirmation id. Each edit is written locally first and then
     * queued with the stored credentials and the project id; the confirmation id is cast to int
     * for the pending edit.
     */
    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {

        //add the category/issue to the Note/SitePhoto
        long noteDatabaseId = getIntent().getLongExtra(getString(R.string.note_id), -1);
        long confirmationId = NoteViewStore.instance().getConfirmationIdByDatabaseId(noteDatabaseId);

        setResult(RESULT_OK);

        if (getListView().isItemChecked(position)) {
            if (type == 0) {
                NoteViewStore.instance().addIssue(confirmationId, NVContext.selected.issue_ids.get(position));
                Util.queueEdit(this, NoteViewStore.instance().savePendingEdit(NVContext.userinfo.subscriberid, DataStore.getData(NVContext.USERNAME), DataStore.getData(NVContext.PASSWORD), NVContext.selected.id, (int) confirmationId, NVContext.ADD_ISSUE, String.valueOf(NVContext.selected.issue_ids.get(position)), PendingNote.PENDING));
            } else {
                NoteViewStore.instance().addCategory(confirmationId, NVContext.selected.cat_ids.get(position));
                Util.queueEdit(this, NoteViewStore.instance().savePendingEdit(NVContext.userinfo.subscriberid,  DataStore.getData(NVContext.USERNAME),  DataStore.getData(NVContext.PASSWORD), NVContext.selected.id, (int) confirmationId, NVContext.ADD_CATEGORY, String.valueOf(NVContext.selected.cat_ids.get(position)), PendingNote.PENDING));
            }
        } else {
            if (type == 0) {
                NoteViewStore.instance().deleteIssue(confirmationId, NVContext.selected.issue_ids.get(position));
                Util.queueEdit(this, NoteViewStore.instance().savePendingEdit(NVContext.userinfo.subscriberid,  DataStore.getData(NVContext.USERNAME),  DataStore.getData(NVContext.PASSWORD), NVContext.selected.id, (int) confirmationId, NVContext.REMOVE_ISSUE, String.valueOf(NVContext.selected.issue_ids.get(position)), PendingNote.PENDING));
            } else {
                NoteViewStore.instance().deleteCategory(confirmationId, NVContext.selected.cat_ids.get(position));
                Util.queueEdit(this, NoteViewStore.instance().savePendingEdit(NVContext.userinfo.subscriberid,  DataStore.getData(NVContext.USERNAME),  DataStore.getData(NVContext.PASSWORD), NVContext.selected.id, (int) confirmationId, NVContext.REMOVE_CATEGORY, String.valueOf(NVContext.selected.cat_ids.get(position)), PendingNote.PENDING));
            }
        }
    }
}

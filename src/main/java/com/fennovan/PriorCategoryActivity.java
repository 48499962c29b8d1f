/*
 * Shows the prior categories of NVContext.selected as a multi-select list and lets the user tag a
 * note with the ones checked. Taps keep toAdd (checked positions) and toAddMap (position to index
 * in toAdd) in step and set each category's isChecked flag. The add button maps the positions to
 * category ids, stores them with one timestamp in NoteViewStore, clears the flags and opens
 * RecordActivity. That activity's result code becomes this screen's result. NVContext's static
 * fields are saved and restored across recreation because this screen reads them throughout.
 */
package com.fennovan;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennovan.adapter.PriorCategoryAdapter;
import com.fennovan.model.PriorCategory;
import com.fennovan.model.Project;
import com.fennovan.model.UserInfo;
import com.fennovan.storage.NoteViewStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PriorCategoryActivity extends ListActivity{


    public static final String TAG = "PriorCategoryActivity";
    /**
     * Same list object as NVContext.selected.priorCategories, so isChecked changes made here are
     * visible outside this screen.
     */
    private List<PriorCategory> catList;
    private List<Integer> toAdd;
    /**
     * Maps a position to its index in toAdd, so an unchecked position is removed without searching
     * toAdd.
     */
    private Map<Integer, Integer> toAddMap;
    private RelativeLayout addCatsBtnLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the rest of onCreate, which reads NVContext.selected.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        setContentView(R.layout.activity_prior_category);
        // Stays the result if the user leaves before a RecordActivity result replaces it.
        setResult(RESULT_CANCELED);

        NVContext.context = this;
        if (NVContext.data == null) {
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        }
        if (NVContext.selected != null && NVContext.selected.name != null) {
            ((TextView) findViewById(R.id.name)).setText(NVContext.selected.name);
        }
        int noteType = getIntent().getIntExtra(NVContext.NOTE_TYPE, 1);
        ListView listView = getListView();
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(R.layout.cat_issue_bar);
        }

        TextView title = (TextView) findViewById(R.id.tvCatIssueBarTitle);
        // Any exception here, such as selected being null, is swallowed and leaves the list
        // without an adapter. The adapter is also set only when cat_names is present.
        try {

            if ( NVContext.selected.priorCategories  != null) {
                catList = NVContext.selected.priorCategories;
                PriorCategoryAdapter adapter = new PriorCategoryAdapter(this, catList);
                if (NVContext.selected.cat_names != null) {
                    setListAdapter(adapter);
                }
            }
        } catch(Exception e) {

        }

        title.setText(getResources().getString(R.string.categories));
        toAdd = new ArrayList<Integer>();
        toAddMap = new HashMap<Integer, Integer>();

        Button addCatsBtn = (Button) findViewById(R.id.addCatsBtn);
        addCatsBtnLayout = (RelativeLayout) findViewById(R.id.addCatsBtnLayout);

        addCatsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTagCategory();
            }
        });


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // NVContext keeps these in static fields, which are lost if the process is recreated, so
        // they are carried in the bundle.
        outState.putInt("lat", NVContext.lat);
        outState.putInt("lon", NVContext.lon);
        outState.putParcelable("userinfo", NVContext.userinfo);
        outState.putParcelable("selected", NVContext.selected);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        NVContext.lat = inState.getInt("lat");
        NVContext.lon = inState.getInt("lon");
        NVContext.userinfo = inState.getParcelable("userinfo");
        NVContext.selected = inState.getParcelable("selected");
    }

    @Override
    public void onDestroy() {

        // Clears isChecked on the shared list so the next visit starts with nothing checked.
        if(NVContext.selected!=null && NVContext.selected.priorCategories!=null){
            for(int i=0; i<NVContext.selected.priorCategories.size(); i++){
                PriorCategory cat = NVContext.selected.priorCategories.get(i);
                cat.isChecked= false;
                NVContext.selected.priorCategories.set(i, cat);
            }
        }

        super.onDestroy();
    }



    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position >= 0) {
            ListView listview = getListView();
            // In multiple-choice mode the ListView has already toggled the item before this
            // callback, so isItemChecked gives the new state.
            if (listview.isItemChecked(position)) {
                listview.setItemChecked(position, true);
                toAdd.add(position);
                toAddMap.put(position, toAdd.size() - 1);
                PriorCategory cat = catList.get(position);
                cat.isChecked = true;
                catList.set(position, cat);
            }else {
                try {
                    listview.setItemChecked(position, false);
                    // If the position is missing from toAddMap, this unboxing throws and the catch
                    // skips the rest of the branch.
                    int index = toAddMap.get(position);
                    if(index==toAdd.size()-1) {
                        toAdd.remove(index);
                        toAddMap.remove(position);

                    } else {
                        // Swap-remove: the last entry moves into the freed slot. Example: toAdd
                        // [4,7,9] with map {4:0,7:1,9:2}; unchecking 4 gives [9,7] and {9:0,7:1}.
                        // As a result, toAdd does not keep tap order.
                        int swap = toAdd.get(toAdd.size() - 1);
                        toAdd.set(index, swap);
                        toAdd.remove(toAdd.size() - 1);
                        toAddMap.put(swap, index);
                        toAddMap.remove(position);
                    }

                    PriorCategory cat = catList.get(position);
                    cat.isChecked = false;
                    catList.set(position, cat);
                } catch(Exception e) {

                }
            }
            // The add button shows only while at least one category is checked.
            if(toAdd.size() > 0) {
                addCatsBtnLayout.setVisibility(View.VISIBLE);
            } else {
                addCatsBtnLayout.setVisibility(View.GONE);
            }
            listview.invalidateViews();
        }
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Whatever the request code, the returning result code becomes this screen's result and
        // the screen closes.
        setResult(resultCode);
        finish();
        return;
    }

    private void handleTagCategory() {
        // hh is the 12-hour hour with no AM/PM marker. The same string goes to the store and to
        // RecordActivity, which links the two.
        String cat_timestamp = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss",  Locale.getDefault()).format(new Date());
        List<Integer> catIds = new ArrayList<Integer>();
        for (int catPosition : toAdd) {
            // cat_ids is indexed by list position, so it must follow the same order as
            // priorCategories.
            int catId = NVContext.selected.cat_ids.get(catPosition);
            catIds.add(catId);
        }

        NoteViewStore.instance().addPriorCategory(catIds, cat_timestamp);

        for(int i=0; i<NVContext.selected.priorCategories.size(); i++){
            PriorCategory cat = NVContext.selected.priorCategories.get(i);
            cat.isChecked= false;
            NVContext.selected.priorCategories.set(i, cat);
        }
        Log.d(TAG, "done_category: catSize: " + catIds.size());
        int noteType = getIntent().getIntExtra(NVContext.NOTE_TYPE, 1);
        // With nothing selected, the store call still runs with an empty list, but no screen
        // opens.
        if (catIds.size() > 0) {
            Intent i = new Intent(this, RecordActivity.class);
            i.putExtra(NVContext.NOTE_TYPE, noteType);
            i.putExtra("category_timestamp", cat_timestamp);
            startActivityForResult(i, 25);
        }
    }

    /**
     * Takes a View so it can act as a click handler, and follows the same path as the add button.
     */
    public void done_category(View item) {
        Log.d(TAG, "done_category: ");
        handleTagCategory();
        return;
    }


}

/*
 * Shows the selected project's prior categories in a read-only list built by
 * CategorySummaryAdapter, under the same title bar that CatIssueActivity uses. The list and its
 * title are filled in only when getActionBar() returns a bar. NVContext location, user and project
 * are saved and restored across recreation, and the Done button simply goes back.
 */
package com.fennovan;

import android.app.ActionBar;
import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fennovan.adapter.CategorySummaryAdapter;
import com.fennovan.model.Project;
import com.fennovan.model.UserInfo;

import java.util.List;

@SuppressWarnings("deprecation")
public class CategorySummaryActivity extends ListActivity {

    /**
     * Never assigned or read anywhere in this class.
     */
    private List<Integer> toAdd;

    private static final String TAG = CategorySummaryActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_summary);
        // The preferences are loaded here only when no other screen has loaded them already.
        NVContext.context = this;
        if (NVContext.data == null) {
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        }
        TextView textView = findViewById(R.id.name);

        textView.setText(NVContext.selected.name);

        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(R.layout.cat_issue_bar);

            TextView tvTitle = findViewById(R.id.tvCatIssueBarTitle);

            CategorySummaryAdapter listAdapter = new CategorySummaryAdapter(this, NVContext.selected.priorCategories );
            if (NVContext.selected != null) {
                setListAdapter(listAdapter);
            }
            tvTitle.setText(getResources().getString(R.string.categories));
        }
    }

    /**
     * Stores the static NVContext fields so that a recreated activity can put them back through
     * onRestoreInstanceState.
     */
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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Layout click handler that leaves the screen the same way the back key does.
     */
    public void done_category(View view) {
        Log.d(TAG, "done_category: ");
        onBackPressed();
    }
}

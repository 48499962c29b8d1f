/*
 * Lists the videos of one note, named by the note_id intent extra, and plays the one tapped.
 * onStart opens a fresh cursor from NoteViewStore and swaps it into the adapter; onStop and
 * onDestroy close it. A path beginning with "file" is played from local storage through the app's
 * FileProvider; any other row asks S3FreshURLRequest for a URL, shows a progress dialog, and opens
 * the decoded URL in a video player when the request's finished callback runs.
 */
package com.fennovan;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fennovan.http.S3FreshURLRequest;
import com.fennovan.storage.DataStore;
import com.fennovan.storage.NoteViewStore;

import java.io.File;
import java.net.URLDecoder;

public class VideosActivity extends ListActivity implements AdapterView.OnItemClickListener {

    VideoCursorAdapter mAdapter;

    Cursor mCursor;

    String classtag = VideosActivity.class.getName();

    int note_id;

    int _id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        NVContext.context = this;

        if (NVContext.data == null) {
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        }

        setContentView(R.layout.video_list);

        Intent intent = getIntent();

        // Without the extra this is -1, and the store is then queried with -1.
        note_id = intent.getIntExtra(getString(R.string.note_id), -1);

        // Seven columns against three views; the adapter's own binding sets the row text, so these
        // arrays do not decide it.
        String[] from = {
                "_id",
                "element_id",
                "version_id",
                "actor_id",
                "created",
                "guid",
                "path"
        };

        int[] to = {
                R.id.author,
                R.id.company,
                R.id.created
        };

        // onStart, which runs right after onCreate, replaces this cursor, and changeCursor closes
        // this one.
        mCursor = NoteViewStore.instance().getVideosCursor(note_id);

        // Author name and company come from the intent and are shown the same on every row.
        String company = intent.getStringExtra(getString(R.string.company));
        String name = intent.getStringExtra(getString(R.string.name));

        mAdapter = new VideoCursorAdapter(this, R.layout.video_item, mCursor, from, to, company, name);
        setListAdapter(mAdapter);

        ListView lv = getListView();
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("lat", NVContext.lat);
        savedInstanceState.putInt("lon", NVContext.lon);
        savedInstanceState.putParcelable("userinfo", NVContext.userinfo);
        savedInstanceState.putParcelable("selected", NVContext.selected);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        NVContext.lat = savedInstanceState.getInt("lat");
        NVContext.lon = savedInstanceState.getInt("lon");
        NVContext.userinfo = savedInstanceState.getParcelable("userinfo");
        NVContext.selected = savedInstanceState.getParcelable("selected");
    }

    @Override
    public void onDestroy() {

        if (mCursor != null) {
            mCursor.close();
        }

        super.onDestroy();
    }

    @Override
    public void onStop() {

        // Closed whenever the screen is hidden; onStart opens a new cursor before the list is
        // shown again.
        if (mCursor != null) {
            mCursor.close();
        }

        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        mCursor = NoteViewStore.instance().getVideosCursor(note_id);
        mAdapter.changeCursor(mCursor);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {

        Cursor videoRow = (Cursor)mAdapter.getItem(position);
        // The path column decides the branch below; a null path takes the remote branch.
        String actualSizeFilePath = videoRow.getString(videoRow.getColumnIndex("path"));
        if (actualSizeFilePath != null && actualSizeFilePath.startsWith("file")) {
            try {
                File videoFile = new File(Uri.parse(actualSizeFilePath).getPath());
                // The authority string must match the provider declared for the app, or this
                // throws and the catch below shows the toast.
                Uri uri = FileProvider.getUriForFile(this, "com.fennovan.provider", videoFile);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                intent.setDataAndType(uri, "video/mp4");
                // The provider is not exported: the player reads the video by this grant.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(intent);
            }
            catch (Exception e) {
                // Outside the provider's paths, or no player: the user is told.
                Toast.makeText(this, "The video could not be opened.", Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Stays on screen until the request's finished callback cancels it.
            final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading video. Please wait...", true);
            dialog.show();

            // Ids come from the shared statics and from the tapped row's element_id and
            // version_id, and the format asked for is mp4.
            S3FreshURLRequest request = new S3FreshURLRequest(NVContext.userinfo.subscriberid,
                    DataStore.getData(NVContext.USERNAME),
                    DataStore.getData(NVContext.PASSWORD),
                    NVContext.selected.id,
                    note_id,
                    videoRow.getInt(videoRow.getColumnIndex("element_id")),
                    videoRow.getInt(videoRow.getColumnIndex("version_id")),
                    "mp4",
                    false) {
                @Override
                public void finished(int result, String url) {

                    // Cancelled before anything else, so the dialog goes away even when decoding
                    // or starting the player fails.
                    dialog.cancel();

                    try {
                        // The URL arrives encoded and is decoded once as UTF-8; if that or
                        // starting the player fails, the error is printed and nothing is shown to
                        // the user.
                        String decodedUrl = URLDecoder.decode(url, "UTF8");

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(decodedUrl));

                        intent.setDataAndType(Uri.parse(decodedUrl), "video/mp4");

                        startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
    }

}

/*
 * Shows the selected project's notes as a list, starts the upload service on each resume, and
 * sends a two-step daily report. onCreate reads the project and user from the NVContext statics,
 * binds a NoteStore cursor to the list, and starts the log upload service at most once if an old
 * note still has status 1, 2 or 4. mListener turns upload callbacks into progress bar changes and
 * a list reload on the main thread. The report button posts with CheckData 1, the server's message
 * opens a dialog, and confirming it in onFinishNVDialog posts again with CheckData 0.
 */
package com.fennovan;

import android.app.ListActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fennovan.http.UploadBootReceiver;
import com.fennovan.http.UploadLogService;
import com.fennovan.http.UploadService;
import com.fennovan.model.Note;
import com.fennovan.network.DataService;
import com.fennovan.remote.UploadCallback;
import com.fennovan.remote.UploadListener;
import com.fennovan.storage.DataStore;
import com.fennovan.storage.NoteStore;
import com.fennovan.util.FontManager;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadQueueActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SendReportDialogFragment.OnFinishNVDialogListener {

    static final int REQUEST_RECORD = 5;

    static final int REQUEST_TYPE = 6;

    public static final String TAG = UploadQueueActivity.class.getName();

    /**
     * Shown as a long toast when the first report step's reply cannot be read or shown, and on any
     * Volley error in either step.
     */
    static final String REPORT_ERROR = "An error occurred while sending the report. Please try again later.";

    /**
     * Both stay null when no project was selected at creation, so each later use must check for
     * that case or run only when a project is set.
     */
    NoteCursorAdapter mAdapter;

    Cursor mCursor;

    ProgressBar mProgress;

    /**
     * Written by uploadStarted and uploadUpdate, then read by runnables on the UI thread, which
     * see the value current when they run, not when they were posted.
     */
    boolean showProgress = true;

    UploadBootReceiver uploadBootReceiver;

    UploadCallback uploadCallback;
    SendReportDialogFragment sendReportDialogFragment;

    /**
     * Per instance, so a recreated activity starts with false and may start the log service again.
     */
    boolean logsUploaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called here by hand so the NVContext statics are filled before the code below reads
        // them; the framework calls it again after onStart with the same bundle.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        NVContext.context = this;

        // The encrypted preferences are opened only when no earlier screen has already set them.
        if (NVContext.data == null) {
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        }

        setContentView(R.layout.upload_queue);

        // The custom bar layout replaces the title; it is skipped when the theme gives no action
        // bar.
        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(R.layout.upload_bar);
        }

        if (NVContext.selected != null) {
            ((TextView) findViewById(R.id.tvUpload)).setText(NVContext.selected.name);
        }

        Typeface fontAwesomeFont = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");

        // The back view's text is drawn with the icon font, so its characters appear as glyphs.
        FontManager.markAsIconContainer(findViewById(R.id.tvUploadBack), fontAwesomeFont);

        ((TextView) findViewById(R.id.tvUploadBack)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

        mProgress = (ProgressBar) findViewById(R.id.progress);

        mProgress.setMax(100);

        mProgress.setVisibility(View.GONE);

        // Paired by index with the views below: type to note_icon, status to status, created to
        // date, confirm_id to id.
        String[] from = {
                "type",
                "status",
                "created",
                "confirm_id"
        };

        int[] to = {
                R.id.note_icon,
                R.id.status,
                R.id.date,
                R.id.id
        };

        if (NVContext.selected != null) {
            // Needs NVContext.userinfo whenever a project is selected, since it is read without a
            // check.
            mCursor = NoteStore.instance().getList(NVContext.selected.id, NVContext.userinfo.subscriberid);

            mAdapter = new NoteCursorAdapter(this, R.layout.note_item, mCursor, from, to);
            setListAdapter(mAdapter);
            getListView().setOnItemClickListener(this);
        }
        if (NVContext.selected != null) {
           // A second query over the same project and subscriber that yields Note objects for the
           // age check, apart from the cursor that feeds the list.
           List<Note> notes = NoteStore.instance().getList2(NVContext.selected.id, NVContext.userinfo.subscriberid);
            // Example: a note created 16,200,000 ms (4.5 h) ago gives a difference above
            // 14,400,000, so it qualifies if its status is 1, 2 or 4; one created 3 h ago
            // (10,800,000) does not.
            long currentTime = new Date().getTime();
            // The loop runs over every note, but once the flag is set no further note can start
            // the service again.
            for (Note note : notes) {
                // Upload logs once when a note older than four hours is still pending
                if(!logsUploaded && (currentTime - note.created > 14400000L && (note.status == 1 || note.status == 4 || note.status == 2))) {
                    Intent serviceIntent = new Intent(this, UploadLogService.class);
                    startService(serviceIntent);
                    logsUploaded = true;
                }
            }
        }
        // The first step asks the server to check the data; the real send happens only from the
        // dialog callback.
        Button sendReport = (Button) findViewById(R.id.sendReportButton);
        sendReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReportRequest(DataStore.getData(NVContext.USERNAME), DataStore.getData(NVContext.PASSWORD), true);
            }
        });
        this.registerWithService();
    }

    void registerWithService() {
    }

    /**
     * Saves the shared statics so they can be put back when the activity is recreated from this
     * bundle.
     */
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
    public void onResume() {
        super.onResume();

        // A new receiver is made on each resume and unregistered in onPause, so at most one is
        // registered at a time.
        uploadBootReceiver = new UploadBootReceiver();
        registerReceiver(uploadBootReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        // Called on every resume; when the service is already running, startService hands it
        // another start request rather than making a second instance.
        this.startUploadService();
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(uploadBootReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the list whatever the request or result code; mCursor is non-null only when a
        // project was selected in onCreate.
        mCursor.requery();
    }

    @Override
    public void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {

        // The adapter returns its cursor moved to the tapped row, so the reads below come from
        // that row.
        Cursor c = (Cursor)mAdapter.getItem(position);

        int index = c.getColumnIndex("confirm_id");

        Long confirmId = c.getLong(index);
        Uri noteUri = null;
        // The primitive from getLong is boxed, so the value is never null; rows whose confirm_id
        // reads 0 open nothing.
        if(confirmId != null && confirmId != 0) {
             noteUri = Uri.parse(NVContext.getNoteURL(c.getLong(index)));
            Intent intent = new Intent(this, WebActivity.class);
            // An existing WebActivity is brought to the front with the new URI instead of a new
            // one being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setData(noteUri);
            startActivity(intent);
        }

    }

    void startUploadService() {
        Intent intent = new Intent(this, UploadService.class);

        startService(intent);
    }

    /**
     * Binder callbacks may arrive off the main thread, so every view change below is posted with
     * runOnUiThread.
     */
    private final UploadListener mListener = new UploadListener.Stub() {
        @Override
        public void uploadFinished(long note_id) throws RemoteException {

            if (mCursor != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UploadQueueActivity.this.mProgress.setVisibility(View.GONE);

                        // changeCursor closes the previous cursor, so swapping in a fresh query
                        // here does not leave the old one open.
                        mCursor = NoteStore.instance().getList(NVContext.selected.id, NVContext.userinfo.subscriberid);
                        mAdapter.changeCursor(mCursor);
                    }
                });
            }
        }

        @Override
        public void uploadStarted(long note_id) throws RemoteException {

            Note n = new Note();
            // Fills n from the store by id, giving the note's subscriber and project for the check
            // below.
            NoteStore.instance().getNote(note_id, n);

            String subscriberId = n.subscriberID;
            int projectId = n.projectID;

            // The bar shows only for notes of the current subscriber and project; for any other
            // note it is made INVISIBLE, which keeps its space in the layout, unlike GONE.
            showProgress = subscriberId.equals(NVContext.userinfo.subscriberid) && projectId == NVContext.selected.id? true: false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (showProgress) {
                        mProgress.setVisibility(View.VISIBLE);
                    }
                    else {
                        mProgress.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        @Override
        public void uploadUpdate(long note_id, final float completed_extent) throws RemoteException {

            Note n = new Note();
            NoteStore.instance().getNote(note_id, n);

            String subscriberId = n.subscriberID;
            int projectId = n.projectID;

            showProgress = subscriberId.equals(NVContext.userinfo.subscriberid) && projectId == NVContext.selected.id ? true: false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (showProgress) {
                        mProgress.setVisibility(View.VISIBLE);
                    }
                    else {
                        mProgress.setVisibility(View.INVISIBLE);
                    }

                    // The extent is a fraction scaled to the bar's max of 100; 0.375 gives 37.5,
                    // and the cast truncates it to 37.
                    mProgress.setProgress((int) (completed_extent * 100));
                }
            });
        }

        @Override
        public void networkError(long note_id) {

        }

        @Override
        public void fileError(long note_id) {

        }
    };

    /**
     * Builds one form POST to the report task URL; shouldCheckData picks both the CheckData field
     * sent and how the reply is read.
     */
    private void sendReportRequest(final String user, final String pass, final boolean shouldCheckData) {

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, NVContext.getServerURL() + NVContext.s3TaskUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The check step expects a JSON object with a message field; a parse
                        // failure or a missing field falls to the catch and shows REPORT_ERROR.
                        if (shouldCheckData) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String message = jsonObject.getString("message");
                                // A new dialog is built only when none exists or the old one is
                                // not attached; otherwise the existing instance is shown again.
                                if (sendReportDialogFragment == null || (sendReportDialogFragment != null && !sendReportDialogFragment.isAdded())) {
                                    sendReportDialogFragment = SendReportDialogFragment.newInstance(message);

                                }
                                sendReportDialogFragment.show(getFragmentManager(), "tag");
                            } catch (Exception e) {
                                Log.d(TAG, "exception: " + e.getMessage());
                                Toast.makeText(UploadQueueActivity.this, REPORT_ERROR, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            try {
                                // The send step treats an empty JSON array as success; a non-empty
                                // array shows nothing, and a parse error is only logged.
                                JSONArray jsonArray = new JSONArray(response);

                                if (jsonArray.length() == 0){
                                    Toast toast = Toast.makeText(UploadQueueActivity.this, "Your request has been successfully submitted", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            } catch (JSONException e) {
                                Log.d(TAG, "exception: " + e.getMessage());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(UploadQueueActivity.this, REPORT_ERROR, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // The token is read each time Volley asks for headers, so a retry uses the current
                // value.
                String creds = "Bearer " + NVContext.getAccessToken();
                headers.put("Authorization", creds);

                return headers;
            }



            @Override
            public byte[] getBody() throws AuthFailureError {

                Map<String, String> postData = new HashMap<>();
                // The day is the device's current time in its local zone, written as eight digits:
                // year, month, day.
                postData.put("ProjectId", String.valueOf(NVContext.selected.id));
                postData.put("ProjectDay", formatProjectDay(Calendar.getInstance().getTime()));
                postData.put("Action", "SendReport");
                if (shouldCheckData) {
                    postData.put("CheckData", "1");
                } else {
                    postData.put("CheckData", "0");
                }

                // Volley's default body type for this request is form-urlencoded with UTF-8, which
                // matches what setPostData builds.
                return setPostData(postData);
            }

            @Override
            public String getBodyContentType() {
                return super.getBodyContentType();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                return super.parseNetworkResponse(response);
            }
        };

        // Each attempt waits 5000 ms before timing out; retry count and backoff use Volley's
        // defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        DataService.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Joins the entries as key=value pairs, each part URL-encoded, with '&' between them, in
     * HashMap order, which is not fixed. Example: Action=SendReport and CheckData=1 give
     * "Action=SendReport&CheckData=1" or the reverse. Entries with null values are skipped.
     */
    public byte[] setPostData(Map<String, String> params) {
        StringBuffer encodedParams = new StringBuffer();
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (p.getValue() == null) {
                continue;
            }
            encodedParams.append(URLEncoder.encode(p.getKey()));
            encodedParams.append('=');
            encodedParams.append(URLEncoder.encode(p.getValue()));
            encodedParams.append('&');
        }
        // Drops the trailing '&'; the caller here always passes four non-null values, so there is
        // one to remove.
        encodedParams.deleteCharAt(encodedParams.length() - 1);
        // The string is converted with the platform's default charset.
        return encodedParams.toString().getBytes();
    }

    @Override
    public void onFinishNVDialog(Boolean shouldSendReport) {

        if (shouldSendReport) {
            sendReportRequest(DataStore.getData(NVContext.USERNAME), DataStore.getData(NVContext.PASSWORD), false);
            Toast toast = Toast.makeText(this, "Sending Report ...", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            this.onBackPressed();
        }
    }

    public String formatProjectDay(Date date) {
        // A new formatter on each call, using the device's default time zone and locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        return dateFormat.format(date);
    }

    @Override
    public void onClick(View v) {

    }
}

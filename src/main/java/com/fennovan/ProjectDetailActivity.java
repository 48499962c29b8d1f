/*
 * Shows the notes of the project in NVContext.selected as a list backed by NoteViewStore cursors,
 * and opens the screens that add notes and attachments to them. onCreate loads the list and,
 * unless the need_refresh extra is false, fetches it from the server. Scrolling to the end grows
 * the cursor five rows at a time and, once the local store has no more rows, asks the server for
 * more. Server replies come back through NoteListRequest callbacks and NoteListRequestEvent on
 * EventBus, and update the list on the main thread. Fields such as _id, imageFile, CLICKED_VIEW
 * and searchQuery carry a user action over to a result that arrives later, while project, user and
 * location live in static NVContext fields.
 */
package com.fennovan;

import android.Manifest;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.fennovan.event.NoteListRequestEvent;
import com.fennovan.http.NoteListRequest;
import com.fennovan.http.S3FreshURLRequest;
import com.fennovan.http.UploadBootReceiver;
import com.fennovan.http.UploadService;
import com.fennovan.model.DrawingView;
import com.fennovan.model.Element;
import com.fennovan.model.Note;
import com.fennovan.model.PendingNote;
import com.fennovan.model.Project;
import com.fennovan.storage.DataStore;
import com.fennovan.storage.NoteStore;
import com.fennovan.storage.NoteViewStore;
import com.fennovan.util.FontManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as its own listener for location fixes, button clicks, list rows, the snapshot dialog,
 * pull-to-refresh and popup menu items, so each of those callbacks below is wired up by passing
 * this.
 */
public class ProjectDetailActivity extends ListActivity implements LocationListener, View.OnClickListener,
        AdapterView.OnItemClickListener, SnapshotPrompt.SnapshotCallback, SwipeRefreshLayout.OnRefreshListener,
        PopupMenu.OnMenuItemClickListener {

    public static final String TAG = ProjectDetailActivity.class.getName();
    /**
     * Cursor behind the list. Scroll paging, search, refresh, changeCursor and the load-more reply
     * each replace it, and onDestroy closes whichever one is current at that point.
     */
    Cursor mCursor;
    NoteViewCursorAdapter mAdapter;
    /**
     * Id of the note a pending action targets. add_photo stores the row's database id here, and
     * onActivityResult and attachDone turn it into a confirmation id; comment stores its view tag.
     * Saved with the instance state so that a result arriving after recreation still finds the
     * note.
     */
    long _id;
    /**
     * Which note button was tapped last: 1 for voice, 2 for text. onClick sets it, and
     * onRequestPermissionsResult reads it to replay that tap once permissions are granted.
     */
    int CLICKED_VIEW = 1;
    Runtime runtime;
    /**
     * alert is built on the first showError call and then reused; lowMemoryAlert is built in
     * onCreate and shown by the scroll listener.
     */
    AlertDialog alert, lowMemoryAlert;
    ProgressBar mProgress;
    boolean showProgress = true;
    /**
     * Dialog id that onCreateDialog and onPrepareDialog handle for the SnapshotPrompt shown by
     * add_photo.
     */
    int SNAPSHOT =  11;
    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them together with
     * codes from RecordActivity and NoteViewCursorAdapter.
     */
    static final int REQUEST_RECORD = 25;
    static final int REQUEST_TYPE = 26;
    static final int REQUEST_COMMENT = 20;
    static final int REQUEST_ISSUE = 29;
    static final int REQUEST_CAT = 30;
    private static final int REQUEST_SPEECH_RECOGNIZER = 3000;
    /**
     * Path of the image being captured. SnapshotPrompt hands it over through setImageFile, and it
     * is read when the CAPTURE_IMAGE result comes back. It is kept in the instance state for the
     * same reason as _id.
     */
    volatile String imageFile;
    /**
     * dialog belongs to RefreshNotes and addingImageDialog to the existing-image import; onDestroy
     * dismisses each one that exists.
     */
    ProgressDialog dialog, addingImageDialog;
    /**
     * Counter passed to the Util attachment calls and post-incremented there, so successive
     * attachments made from this screen get 1, 2, 3 and so on.
     */
    int pkName = 1;
    LocationManager mLocationManager;
    /**
     * Best enabled provider for fine accuracy, picked once in onCreate. It can be null, which
     * onResume checks before asking for updates.
     */
    String provider;

    /**
     * Request code of the permission request made from a note button (onClick).
     */
    static final int PERMISSION_ALL = 1;
    Button addVoiceBtn, addTextBtn;
    UploadBootReceiver uploadBootReceiver;
    /**
     * Cursor columns and target view ids, handed together to each NoteViewCursorAdapter this
     * activity builds; onCreate assigns the same values again.
     */
    String[] columns = { "profile_icon", "status", "updated", "note_id", "first_name",
            "last_name", "lat", "lon", "note_text", "issue_count", "cat_count", "comment_count", "attach_count", "_id", "video_count", "company"};
    int[] to = { R.id.profile_icon, R.id.status, R.id.date, R.id.id, R.id.name, R.id.content, R.id.issue, R.id.category, R.id.comment, R.id.video, R.id.company };
    TextView tvProjectDetailBack,tvMenuBar;
    int flags = 0;
    /**
     * Launching screen named by the parentOfProjectDetail extra, or null when the extra is absent;
     * onBackPressed picks its route from it.
     */
    private String parent = "";
    /**
     * Last location read in onResume. It keeps its value across resumes, since only onCreate
     * resets it.
     */
    Location l;
    SearchView searchView;
    TabHost tabHost;
    LinearLayout noNotesLayout;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Empty when no search is active. A non-empty value makes refresh and onResume show search
     * results instead of the batched list, and stops onScroll from paging.
     */
    private String searchQuery;
    /**
     * Scroll position saved by onScroll just before a batch load. Both load paths use it to put
     * the list back where it was; it holds -1 until the first load.
     */
    int firstVisibleRow = -1, oldcount = -1, pos = -1;
    /**
     * loadmore lets only one server request for more notes start until the type 3 event sets it
     * again. alertViewed keeps the low-memory alert from reopening while the list stays scrolled
     * to its end.
     */
    boolean loadmore = true, alertViewed = false;
    ProgressBar loadingNotes;
    /**
     * True when the project enforces categories, which sends new voice and text notes through
     * PriorCategoryActivity first.
     */
    boolean catfirst = false;
    /**
     * Multiplies the platform's scroll friction in onCreate, so a fling on the note list travels a
     * shorter distance.
     */
    private static final float FRICTION_SCALE_FACTOR = 8.0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform calls onRestoreInstanceState only after onStart, so it is also called here.
        // The code below reads NVContext.selected, which the saved state restores when the process
        // has been recreated.
        if(savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        // Static context that openCrew also uses to start the other app.
        NVContext.context = this;
        // The encrypted preferences are created here when no earlier code has set NVContext.data,
        // for example after the process was recreated.
        if (NVContext.data == null) {
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        }
        try {
            setContentView(R.layout.project_detail);
        } catch (Exception e) {
        }
        // Marks the open project as the one being viewed; onBackPressed clears it.
        NVContext.viewing = NVContext.selected;
        parent = getIntent().getStringExtra("parentOfProjectDetail");
        try{
            // May leave swipeRefreshLayout null, which is checked before the refresh listener is
            // set.
            swipeRefreshLayout = findViewById(R.id.swipe_to_refresh);
        }catch (Exception e){

        }

        noNotesLayout = (LinearLayout) findViewById(R.id.noNotesLayout);
        // When a TabHost is found by id rather than used in a TabActivity, setup must run before
        // any tab is added.
        tabHost=findViewById(R.id.tab_host);
        tabHost.setup();
        // The first tab holds the note list. Its indicator shows a newspaper icon from the Iconify
        // FontAwesome set, sized for the action bar.
        try {
            TabHost.TabSpec tab1;
            tab1 = tabHost.newTabSpec("Tab One");
            tab1.setContent(R.id.tab_project_detail);
            LayoutInflater inflater=LayoutInflater.from(this);
            View view=inflater.inflate(R.layout.project_detail_tab1, tabHost.getTabWidget(),false);
            ImageView imageView=view.findViewById(R.id.tab1_icon);
            IconDrawable icon = new IconDrawable(this, FontAwesomeIcons.fa_newspaper_o).actionBarSize();
            imageView.setImageDrawable(icon);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tab1.setIndicator(view);
            tabHost.addTab(tab1);
        } catch (Exception e) {
        }

        // The second tab's indicator shows the crew drawable; just below, it gets its own click
        // listener that calls openCrew.
        try {
            TabHost.TabSpec tab2;
            tab2 = tabHost.newTabSpec("Tab Two");
            tab2.setContent(R.id.tab_crew);
            LayoutInflater inflater=LayoutInflater.from(this);
            View view=inflater.inflate(R.layout.project_detail_tab2, tabHost.getTabWidget(),false);
            ImageView imageView=view.findViewById(R.id.tab2_icon);
            imageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.crew_icon_2_black_360));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tab2.setIndicator(view);
            tabHost.addTab(tab2);
        } catch (Exception e) {
        }
        tabHost.getTabWidget().getChildTabViewAt(0).setEnabled(true);
        tabHost.getTabWidget().getChildTabViewAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCrew();
            }
        });
        // Both the new_note buttons and the add buttons go to onClick, which treats new_note_audio
        // like addVoiceBtn and new_note_text like addTextBtn.
        Button btn = (Button) findViewById(R.id.new_note_audio);
        btn.setOnClickListener(this);
        Button btnPhoto = (Button) findViewById(R.id.new_note_text);
        btnPhoto.setOnClickListener(this);
        addVoiceBtn = (Button) findViewById(R.id.addVoiceBtn);
        addVoiceBtn.setOnClickListener(this);
        addTextBtn = (Button) findViewById(R.id.addTextBtn);
        addTextBtn.setOnClickListener(this);
        loadingNotes = findViewById(R.id.loadingNotes);

        // The FontAwesome typeface makes the button labels draw as icon glyphs. The same typeface
        // is later applied to the action bar's back and menu views.
        Typeface typeface = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        btn.setTypeface(typeface);
        btnPhoto.setTypeface(typeface);
        String name = "";
        if (NVContext.selected != null)
            name = NVContext.selected.name;

        // Caps the title at 25 characters: a 30-character name keeps its first 22 characters and
        // gains "...", giving 25.
        if (name.length() > 25)
            name = name.substring(0, 22).concat("...");
        Typeface latoTypeface = FontManager.getTypeface(getApplicationContext(), "fonts/Lato-Regular.ttf");
        TextView nameView = (TextView) findViewById(R.id.name);
        nameView.setTypeface(latoTypeface);

        nameView.setText(name);
        LinearLayout catCountBtnLayout = (LinearLayout) findViewById(R.id.categoryCountBtnLayout);

        // When the project enforces categories, a summary button appears. Its icon is a check mark
        // if allCategoryChecked is 1 and an exclamation mark otherwise. onNoteListRequestEvent
        // repeats this after each list reply.
        if (NVContext.selected !=null && NVContext.selected.enforceCategory == 1) {
            catfirst = true;
            catCountBtnLayout.setVisibility(View.VISIBLE);
            ImageView catCountIcon = (ImageView) findViewById(R.id.categoryCountBtnIcon);
            if (NVContext.selected.allCategoryChecked == 1 ) {
                catCountIcon.setImageResource(R.drawable.white_heavy_check_mark);
            }
            else {
                catCountIcon.setImageResource(R.drawable.exclamation);
            }
            catCountBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ProjectDetailActivity.this, CategorySummaryActivity.class);
                    startActivity(i);
                }
            });
        }
        else {
            catfirst = false;
            catCountBtnLayout.setVisibility(View.GONE);
        }

        runtime = Runtime.getRuntime();

        // Adds the id of every loaded project, as a string, to the stored projectsPool set. The
        // set holds each id once, so ids already there stay unchanged. Nothing is written when
        // NVContext.projects is null or empty, and any exception is swallowed.
        try {
            Set<String> projectsPool = NVContext.data.getStringSet("projectsPool", new HashSet<String>());
            if (NVContext.projects != null && !NVContext.projects.isEmpty()) {
                for (Project project : NVContext.projects) {
                    projectsPool.add(String.valueOf(project.id));
                }
                NVContext.data.edit().putStringSet("projectsPool", projectsPool).apply();
            }
        }
        catch (Exception e) {
        }

        // Runs on every creation of this screen; starting a service that is already running only
        // delivers another start request to it.
        startUploadService();
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
        }
        // The need_refresh extra defaults to true, so a caller must pass false to skip the server
        // fetch and its progress dialog.
        boolean needRefresh = getIntent().getBooleanExtra(getString(R.string.need_refresh), true);
        if(needRefresh) {
            // Listens before the first list request, so that its reply can't come before the screen does.
            EventBus.getDefault().register(this);
            new RefreshNotes(this).execute();
        }
        columns = new String[] { "profile_icon", "status", "updated", "note_id", "first_name",
                "last_name", "lat", "lon", "note_text", "issue_count", "cat_count", "comment_count", "attach_count", "_id", "video_count", "company" };
        to = new int[] { R.id.profile_icon, R.id.status, R.id.date, R.id.id, R.id.name, R.id.content, R.id.issue, R.id.category, R.id.comment, R.id.video, R.id.company };
        // Without a selected project no adapter is set, and the list stays empty.
        if (NVContext.selected != null) {
            mCursor = NoteViewStore.instance().getList(NVContext.selected.id);
            mAdapter = new NoteViewCursorAdapter(this, R.layout.note_view_item, mCursor, columns,to);
            setListAdapter(mAdapter);
            getListView().setOnItemClickListener(this);
        }
        // Final so that the anonymous scroll listener below can read memory figures through it.
        final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // Low-memory alert. Its OK button sets alertViewed, which keeps the alert from showing
        // again until the list leaves its end.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("There's not available memory to load more notes. Please clear cache or switch to another project.")
                .setCancelable(false)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int id) {
                        dlg.dismiss();
                        alertViewed = true;
                    }
                });
        lowMemoryAlert = builder.create();

        // Loads the next batch of notes when the list is scrolled to the end
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(),
                false, true) {

            // Paging starts only when the last row is visible, the list is not empty and no search
            // is active. For example, firstVisibleItem 15, visibleCount 5 and total 20 meet the
            // first test.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleCount, int total) {
                if (firstVisibleItem + visibleCount == total && total != 0 && searchQuery.equals("")) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    // MemoryInfo values are in bytes, so paging needs more than 40,000,000 bytes
                    // above the low-memory threshold. With availMem 300,000,000 and threshold
                    // 200,000,000, the 100,000,000 left over allows paging; with availMem
                    // 220,000,000 only 20,000,000 is left, and the alert shows instead.
                    if (mi.availMem - mi.threshold > 40000000) {
                        if (NVContext.selected != null) {
                            // Records where the view stands: the index of the first visible row
                            // and the pixel bottom of the first child, or 0 if there is none.
                            // After reloading, setSelectionFromTop places row firstVisibleRow + 1
                            // at that offset, where the first row's bottom edge was, so the rows
                            // do not jump. For example, row 10 with its bottom at 120 puts row 11
                            // at 120 pixels from the top.
                            firstVisibleRow = firstVisibleItem;
                            oldcount = mCursor.getCount();
                            View vi = getListView().getChildAt(0);
                            pos = (vi == null) ? 0 : vi.getBottom();
                            // Asks the store for five more rows than are shown, for example 25
                            // when 20 are listed.
                            mCursor = NoteViewStore.instance().getListByBatch(NVContext.selected.id, mCursor.getCount() + 5, -1, -1);
                            // A higher count means the local store had more rows, so a new adapter
                            // shows them. The same count means the store is exhausted, so the
                            // server is asked once, and loadmore stays cleared until the reply's
                            // event sets it again.
                            if (mCursor.getCount() > oldcount) {
                                mAdapter = new NoteViewCursorAdapter(ProjectDetailActivity.this, R.layout.note_view_item, mCursor, columns, to);
                                setListAdapter(mAdapter);
                                getListView().setOnItemClickListener(ProjectDetailActivity.this);
                                getListView().setSelectionFromTop(firstVisibleRow + 1, pos);

                            } else if (loadmore) {
                                loadmore = false;
                                new NoteListRequestTask().execute();
                            }
                        }
                    } else {
                        if (!alertViewed)
                            lowMemoryAlert.show();
                    }
                } else {
                    // Leaving the end of the list re-arms the low-memory alert for the next time
                    // the end is reached.
                    alertViewed = false;
                }

                // The superclass was built with pauseOnScroll false and pauseOnFling true, so
                // image loading pauses only during flings.
                super.onScroll(view, firstVisibleItem, visibleCount, total);
            }
        };
        getListView().setFriction(ViewConfiguration.getScrollFriction() * FRICTION_SCALE_FACTOR);
        getListView().setOnScrollListener(listener);

        // Only enabled providers are considered, so provider may be null when location is off.
        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_FINE);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        provider = mLocationManager.getBestProvider(c, true);
        l = null;


        // Replaces the action bar content with the project_detail_bar layout.
        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            // Set the action bar view to the custom view
            getActionBar().setCustomView(R.layout.project_detail_bar);
        }
        // markAsIconContainer is given the FontAwesome typeface, so these two views draw their
        // labels as icons.
        FontManager.markAsIconContainer(findViewById(R.id.tvProjectDetailBack), typeface);
        FontManager.markAsIconContainer(findViewById(R.id.tvMenuBar), typeface);
        tvProjectDetailBack = (TextView) findViewById(R.id.tvProjectDetailBack);
        tvMenuBar = (TextView) findViewById(R.id.tvMenuBar);

        // The back view takes the same route as the system back button.
        tvProjectDetailBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The menu view opens the upload queue screen.
        tvMenuBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload_queue(v);
            }
        });

        searchView = (SearchView) findViewById(R.id.search_project_detail);
        searchView.setQueryHint("Search");
        searchQuery = "";

        // Submitting runs a store search limited to the project's list count and remembers the
        // query, so refresh and onResume can repeat it. Returning false lets the SearchView run
        // its default submit handling. Typing alone changes nothing, because onQueryTextChange
        // does no work.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                if (NVContext.selected != null) {
                    mCursor = NoteViewStore.instance().getSearchResult(s, NVContext.selected.id, listCount());
                    mAdapter = new NoteViewCursorAdapter(ProjectDetailActivity.this, R.layout.note_view_item, mCursor, columns, to);
                    setListAdapter(mAdapter);
                    getListView().setOnItemClickListener(ProjectDetailActivity.this);
                }
                searchQuery = s;
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        // The close button has no public accessor, so its id is looked up by the platform name
        // search_close_btn. Tapping it empties the query, drops focus and reloads the project
        // list, so paging works again.
        int closeButtonId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButtonImage = (ImageView) searchView.findViewById(closeButtonId);
        closeButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setQuery("", false);
                searchView.clearFocus();
                if (NVContext.selected != null) {
                    mCursor = NoteViewStore.instance().getList(NVContext.selected.id);
                    mAdapter = new NoteViewCursorAdapter(ProjectDetailActivity.this, R.layout.note_view_item, mCursor, columns, to);
                    setListAdapter(mAdapter);
                    getListView().setOnItemClickListener(ProjectDetailActivity.this);
                }
                searchQuery = "";
            }
        });
        // The stuck-note check runs only when online and only when more than 3,600,000 ms (one
        // hour) have passed since lastStuckNoteAlertSentTime. That time is written only when
        // checkStuckNotes throws, so a failure pauses the check for an hour. The exception is also
        // recorded to Crashlytics.
        long current = new Date().getTime();
        if(current - NVContext.data.getLong("lastStuckNoteAlertSentTime", 0) > 3600000L) {
            if(isOnline()) {
                try {
                    checkStuckNotes();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    NVContext.data.edit().putLong("lastStuckNoteAlertSentTime", current).apply();
                }
            }
        }
        // Keeps the display awake while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Counts notes whose status is not 3 and that were created more than an hour ago, comparing
     * created with the current time in milliseconds; for example, a status 1 note created 90
     * minutes ago counts. When the count is above zero, a Firebase Performance trace named
     * PendingNotes gets the subscriber id and the count as attributes. NVContext.userinfo is read
     * even when the count is zero.
     */
    private void checkStuckNotes() throws Exception {
        List<Note> records = NoteStore.instance().getRecords();
        long currentTimeMillis = new Date().getTime();
        int count = 0;
        for (Note rec : records) {
            int status = rec.status;
            long created = rec.created;
            long diff = currentTimeMillis - created;

            if (status != 3 && diff > 3600000L) {
                count++;
            }
        }
        String id = NVContext.userinfo.subscriberid;

        if (count > 0) {
            Trace notesTrace = FirebasePerformance.getInstance().newTrace("PendingNotes");
            notesTrace.putAttribute("User", id);
            notesTrace.putAttribute("Notes", String.valueOf(count));
        }
    }

    /**
     * Returns true when an active network is connected or connecting, and false when there is no
     * active network.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location is read only when fine location has been granted; otherwise NVContext.lat and
        // lon keep their earlier values.
        int check = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (check == PackageManager.PERMISSION_GRANTED) {
            if (provider != null) {
                // Zero minimum time and distance asks for a fix as soon as possible, and
                // onLocationChanged removes the listener after the first one (onPause before it).
                mLocationManager.requestLocationUpdates(provider, 0, 0, this);
                // The last known fix supplies coordinates right away while the fresh update is
                // still pending.
                l = mLocationManager.getLastKnownLocation(provider);
            }
            if (l != null) {
                // Coordinates are stored as ints in millionths of a degree, truncated toward zero.
                NVContext.lat = (int) (l.getLatitude() * 1E6);
                NVContext.lon = (int) (l.getLongitude() * 1E6);
            }
        }

        // Repeats an active search, for example one restored from the instance state, so the list
        // matches the query shown.
        if (!searchQuery.isEmpty()) {
            mCursor = NoteViewStore.instance().getSearchResult(searchQuery, NVContext.selected.id, listCount());
            mAdapter = new NoteViewCursorAdapter(this, R.layout.note_view_item, mCursor, columns, to);
            setListAdapter(mAdapter);
            getListView().setOnItemClickListener(this);
        }
        // A new receiver for connectivity changes is registered on each resume, and onPause
        // unregisters it, so registration and removal stay paired.
        uploadBootReceiver = new UploadBootReceiver();
        registerReceiver(uploadBootReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onBackPressed() {
        NVContext.viewing = null;
        if (parent != null && parent.equals("")) {
            super.onBackPressed();
        } else if (parent != null && !parent.equals("NetworkStatusActivity")) {
            super.onBackPressed();

        } else {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        // Scales degrees to millionths and truncates: a latitude of 51.5074 becomes 51507400.
        NVContext.lat = (int) (location.getLatitude() * 1E6);
        NVContext.lon = (int) (location.getLongitude() * 1E6);
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }


    /**
     * Opens the upload queue screen; the action bar's menu view calls it.
     */
    public void upload_queue(View view) {
        Intent intent = new Intent(this, UploadQueueActivity.class);
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("lat", NVContext.lat);
        savedInstanceState.putInt("lon", NVContext.lon);
        savedInstanceState.putParcelable("userinfo", NVContext.userinfo);
        savedInstanceState.putParcelable("selected", NVContext.selected);
        savedInstanceState.putString("imageFile", imageFile);
        savedInstanceState.putLong("_ID", _id);
        savedInstanceState.putString("searchQuery", searchQuery);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        NVContext.lat = savedInstanceState.getInt("lat");
        NVContext.lon = savedInstanceState.getInt("lon");
        NVContext.userinfo = savedInstanceState.getParcelable("userinfo");
        NVContext.selected = savedInstanceState.getParcelable("selected");
        imageFile = savedInstanceState.getString("imageFile");
        _id = savedInstanceState.getLong("_ID");
        searchQuery = savedInstanceState.getString("searchQuery", "");
    }

    /**
     * Closes the current cursor and dismisses any progress dialog that exists, so neither outlives
     * the activity.
     */
    public void onDestroy() {
        if (mCursor != null)
            mCursor.close();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (addingImageDialog != null) {
            addingImageDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // A note button needs all five permissions. If any is missing, all of them are requested,
        // and nothing starts until onRequestPermissionsResult.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        boolean hasPermissions = Util.hasPermissions(this, permissions);

        if (!hasPermissions) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_ALL);

        } else {

            // Voice buttons start a note with NOTE_TYPE 1 under REQUEST_RECORD, and text buttons
            // one with NOTE_TYPE 4 under REQUEST_TYPE. With catfirst, the same extras go to
            // PriorCategoryActivity instead of RecordActivity.
            switch (view.getId()) {
                case R.id.new_note_audio:
                case R.id.addVoiceBtn:
                    if(catfirst) {
                        Intent intent = new Intent(this, PriorCategoryActivity.class);
                        intent.putExtra(NVContext.NOTE_TYPE, 1);
                        startActivityForResult(intent, REQUEST_RECORD);
                    }
                    else {
                        Intent intent = new Intent(this, RecordActivity.class);
                        intent.putExtra(NVContext.NOTE_TYPE, 1);
                        startActivityForResult(intent, REQUEST_RECORD);
                    }
                    break;
                case R.id.new_note_text:
                case R.id.addTextBtn:
                    if(catfirst) {
                        Intent i = new Intent(this, PriorCategoryActivity.class);
                        i.putExtra(NVContext.NOTE_TYPE, 4);
                        startActivityForResult(i, REQUEST_TYPE);
                    }
                    else {
                        Intent i = new Intent(this, RecordActivity.class);
                        i.putExtra(NVContext.NOTE_TYPE, 4);
                        startActivityForResult(i, REQUEST_TYPE);
                    }
                    break;

            }
        }
        // Runs whether or not permission was granted, so a granted request replays the voice or
        // text note that was tapped.
        switch (view.getId()) {
            case R.id.new_note_audio:
            case R.id.addVoiceBtn:
                CLICKED_VIEW = 1;
                break;
            case R.id.new_note_text:
            case R.id.addTextBtn:
                CLICKED_VIEW = 2;
                break;
            default:
        }
    }

    /**
     * Each case counts the request as granted only when results are present and none of them is
     * PERMISSION_DENIED. An empty result array, which the platform delivers when a request is
     * interrupted, shows the permission message just as a denial does.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ALL:
                if (grantResults.length > 0) {
                    boolean allgranted = true;
                    for (int grant : grantResults) {
                        if (grant == PackageManager.PERMISSION_DENIED) {
                            allgranted = false;
                            break;
                        }
                    }
                    if (allgranted) {
                        // Replays the tap recorded in CLICKED_VIEW with the same targets, extras
                        // and request codes as onClick.
                        switch (CLICKED_VIEW) {
                            case 1:
                                if(catfirst) {
                                    Intent intent = new Intent(this, PriorCategoryActivity.class);
                                    intent.putExtra(NVContext.NOTE_TYPE, 1);
                                    startActivityForResult(intent, REQUEST_RECORD);
                                }
                                else {
                                    Intent intent = new Intent(this, RecordActivity.class);
                                    intent.putExtra(NVContext.NOTE_TYPE, 1);
                                    startActivityForResult(intent, REQUEST_RECORD);
                                }
                                break;
                            case 2:
                                if(catfirst) {
                                    Intent intent = new Intent(this, PriorCategoryActivity.class);
                                    intent.putExtra(NVContext.NOTE_TYPE, 4);
                                    startActivityForResult(intent, REQUEST_TYPE);
                                }
                                else {
                                    Intent i = new Intent(this, RecordActivity.class);
                                    i.putExtra(NVContext.NOTE_TYPE, 4);
                                    startActivityForResult(i, REQUEST_TYPE);
                                }
                                break;
                            default:

                        }
                    } else {
                        showError(NVContext.permission_message);
                    }
                } else {
                    showError(NVContext.permission_message);
                }
                return;
            // The four SnapshotPrompt codes apply the same test, then run the matching
            // SnapshotPrompt action for a new or existing image or video.
            case SnapshotPrompt.PERMISSION_ALL_FROM_DIALOG_NEW_IMAGE:
                if (grantResults.length > 0) {
                    boolean allgranted = true;
                    for (int grant : grantResults) {
                        if (grant == PackageManager.PERMISSION_DENIED) {
                            allgranted = false;
                            break;
                        }
                    }
                    if (allgranted) {
                        SnapshotPrompt.addNewImage();
                    } else {
                        showError(NVContext.permission_message);
                    }
                } else {
                    showError(NVContext.permission_message);
                }
                break;
            case SnapshotPrompt.PERMISSION_ALL_FROM_DIALOG_NEW_VIDEO:
                if (grantResults.length > 0) {
                    boolean allgranted = true;
                    for (int grant : grantResults) {
                        if (grant == PackageManager.PERMISSION_DENIED) {
                            allgranted = false;
                            break;
                        }
                    }
                    if (allgranted) {
                        SnapshotPrompt.addNewVideo();
                    } else {
                        showError(NVContext.permission_message);
                    }
                } else {
                    showError(NVContext.permission_message);
                }
                break;
            case SnapshotPrompt.PERMISSION_ALL_FROM_DIALOG_EXISTING_IMAGE:
                if (grantResults.length > 0) {
                    boolean allgranted = true;
                    for (int grant : grantResults) {
                        if (grant == PackageManager.PERMISSION_DENIED) {
                            allgranted = false;
                            break;
                        }
                    }
                    if (allgranted) {
                        SnapshotPrompt.addExistingImage();
                    } else {
                        showError(NVContext.permission_message);
                    }
                } else {
                    showError(NVContext.permission_message);
                }
                break;
            case SnapshotPrompt.PERMISSION_ALL_FROM_DIALOG_EXISTING_VIDEO:
                if (grantResults.length > 0) {
                    boolean allgranted = true;
                    for (int grant : grantResults) {
                        if (grant == PackageManager.PERMISSION_DENIED) {
                            allgranted = false;
                            break;
                        }
                    }
                    if (allgranted) {
                        SnapshotPrompt.addExistingVideo();
                    } else {
                        showError(NVContext.permission_message);
                    }
                } else {
                    showError(NVContext.permission_message);
                }
                break;
            default:
        }
    }

    /**
     * The dialog is built on the first call and then reused, so it keeps that first message; every
     * caller here passes NVContext.permission_message.
     */
    protected void showError(String msg) {
        if (alert == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg)
                    .setCancelable(false)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {
                            dlg.cancel();
                        }
                    });
            alert = builder.create();
        }
        alert.show();
    }

    void startUploadService() {
        Intent i = new Intent(this, UploadService.class);
        Log.d(TAG, "startUploadService: ");
        startService(i);
    }

    /**
     * The view tag holds the note id. A button reading "Approve" means the note is not yet
     * approved, so approved becomes 1 and status 2; any other text gives approved 0 and status 1.
     * The status is changed locally first. The change is then saved with the credentials as a
     * pending APPROVE edit and queued for upload, and changeCursor reloads the first five rows.
     */
    public void toggle_approve(View view) {
        int _id = (int) view.getTag();
        boolean not_approved = "Approve".contentEquals(((Button) view).getText());
        int approved = not_approved ? 1 : 0;
        int status = not_approved ? 2 : 1;
        NoteViewStore.instance().updateStatus(_id, status);
        long id = NoteViewStore.instance().savePendingEdit(
                NVContext.userinfo.subscriberid,
                DataStore.getData(NVContext.USERNAME),
                DataStore.getData(NVContext.PASSWORD),
                NVContext.selected.id, _id, NVContext.APPROVE,
                String.valueOf(approved), PendingNote.PENDING);
        Util.queueEdit(this, id);
        changeCursor();
    }

    /**
     * The tag is an int array whose index 1 is the row's position in the adapter. A zero in either
     * coordinate counts as not set and shows a toast instead of opening the map.
     */
    public void location(View view) {
        Intent i = new Intent(this, MapActivity.class);
        Cursor cursor = (Cursor) mAdapter.getItem(((int[]) view.getTag())[1]);
        int lat = cursor.getInt(cursor.getColumnIndex("lat"));
        int lon = cursor.getInt(cursor.getColumnIndex("lon"));
        if (lat == 0 || lon == 0) {
            Toast.makeText(this, "Location is not set for this note", Toast.LENGTH_SHORT).show();
        } else {
            i.putExtra(getString(R.string.lat), lat);
            i.putExtra(getString(R.string.lon), lon);
            startActivity(i);
        }
    }

    /**
     * The view tag is a Long here. It is kept in _id and passed as the note id, and a RESULT_OK
     * from the comment screen reloads the list.
     */
    public void comment(View view) {
        _id = (long) (view.getTag());
        Intent i = new Intent(this, CommentActivity.class);
        i.putExtra(getString(R.string.note_id), _id);
        startActivityForResult(i, REQUEST_COMMENT);
    }

    /**
     * The tag is an int array whose index 2 is the note's database id, and that id is sent as the
     * note id. The issue ids already set are looked up under the matching confirmation id and
     * passed along, so CatIssueActivity opens with them marked. List type 0 selects issues.
     */
    public void edit_issue(View view) {
        if (NVContext.selected.issue_ids == null) {
            Toast.makeText(this, "Issues are not setup for this project", Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(this, CatIssueActivity.class);
        int[] ids = (int[])view.getTag();
        long _databaseId = ids[2];
        i.putExtra(getString(R.string.list_type), 0);
        i.putExtra(getString(R.string.note_id), _databaseId);
        long _id = NoteViewStore.instance().getConfirmationIdByDatabaseId(_databaseId);
        ArrayList<Integer> iids = NoteViewStore.instance().getIssues(_id);
        i.putIntegerArrayListExtra(getString(R.string.list_data), iids);
        startActivityForResult(i, REQUEST_ISSUE);
    }

    /**
     * Same flow as edit_issue, with list type 1 and category ids. Here the tag is a Long database
     * id, and a missing project is also reported.
     */
    public void edit_category(View view) {
        if ( NVContext.selected == null || NVContext.selected.cat_ids == null) {
            Toast.makeText(this, "Categories are not setup for this project", Toast.LENGTH_LONG).show();
            return;
        }
        long _databaseId = (long) view.getTag();
        Intent i = new Intent(this, CatIssueActivity.class);
        i.putExtra(getString(R.string.list_type), 1);
        i.putExtra(getString(R.string.note_id), _databaseId);
        long _id = NoteViewStore.instance().getConfirmationIdByDatabaseId(_databaseId);
        ArrayList<Integer> cids = NoteViewStore.instance().getCats(_id);
        i.putIntegerArrayListExtra(getString(R.string.list_data), cids);
        startActivityForResult(i, REQUEST_CAT);
    }

    /**
     * Reads the note id from the plain tag, and company and name from keyed tags on the same view.
     */
    public void video(View view) {
        Intent i = new Intent(this, VideosActivity.class);
        i.putExtra(getString(R.string.note_id), (int)view.getTag());
        i.putExtra(getString(R.string.company), (String)view.getTag(R.string.company));
        i.putExtra(getString(R.string.name), (String)view.getTag(R.string.name));
        startActivity(i);
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The action view's tag is an int array: index 0 is the server note id and index 2 the
        // local database id.
        int[] tag = (int[]) item.getActionView().getTag();
        int note_id = tag[0];
        switch (item.getItemId()) {
            // Delete removes the local row by database id at once, then queues a DELETE edit under
            // the server note id so the server follows when the upload runs, and finally refreshes
            // the list.
            case R.id.delete:
                tag = (int[]) item.getActionView().getTag();
                int database_id = tag[2];
                NoteViewStore.instance().delete(database_id);
                long edit_id = NoteViewStore.instance().savePendingEdit(
                        NVContext.userinfo.subscriberid,
                        DataStore.getData(NVContext.USERNAME),
                        DataStore.getData(NVContext.PASSWORD),
                        NVContext.selected.id, note_id, NVContext.DELETE,
                        "1", PendingNote.PENDING);
                Util.queueEdit(this, edit_id);
                refresh();
                return true;
            case R.id.issue:
                edit_issue(item.getActionView());
                return true;
            case R.id.location:
                location(item.getActionView());
                return true;
            case R.id.add_photo:
                add_photo(item.getActionView());
                return true;
            // Plays the note's audio only if the store has an audio element for it.
            case R.id.play_audio:
                Element audio = NoteViewStore.instance().getAudio(note_id);
                if (audio != null) {
                    playAudio(note_id, audio);
                }
                return true;
        }
        // Any other item is reported as not handled.
        return false;
    }

    /**
     * Stores the row's database id in _id, so the capture result and attachDone know which note
     * gets the attachment, then shows the snapshot dialog.
     */
    public void add_photo(View view) {
        int[] tag = (int[]) view.getTag();
        _id = tag[2];
        showDialog(SNAPSHOT);
    }
    /**
     * showDialog calls this once per id and keeps the returned dialog for later shows, so setup
     * needed on every show lives in onPrepareDialog. Unknown ids return null.
     */
    public Dialog onCreateDialog(int id) {
        if (id == SNAPSHOT) {
            SnapshotPrompt prompt = new SnapshotPrompt(this);
            prompt.setCallBack(this);
            return prompt;
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from the image deletion screen refreshes the list. This check does not
        // return, so the tests after it still run.
        if (requestCode == NoteViewCursorAdapter.DELETE_IMAGE && resultCode == RESULT_OK) {
            refresh();
        }

        // A finished voice or text note reloads the first batch. Category and comment results
        // reload only on RESULT_OK but return either way.
        if(resultCode == RESULT_OK && (requestCode == REQUEST_RECORD || requestCode == REQUEST_TYPE)) {
            changeCursor();
            return;
        }
        else if (requestCode == REQUEST_CAT || requestCode == REQUEST_COMMENT) {
            if (resultCode == RESULT_OK) {
                changeCursor();
            }
            return;
        }
        else if (requestCode == RecordActivity.CAPTURE_IMAGE) {
            long _id = NoteViewStore.instance().getConfirmationIdByDatabaseId(this._id);
            if(resultCode == RESULT_OK && data.getData() != null) {
                if(data.getData().toString().equals("edit")) {
                    Intent intent = new Intent(this, PhotoMarkupActivity.class);
                    intent.putExtra("existing", DrawingView.NEW_PHOTO);
                    intent.putExtra("existingNote", DrawingView.EXISTING_NOTE);
                    intent.putExtra("bitmapUri", "file://" + Util.prepareNewImageForEditing(NVContext.tmp_file_path, this));
                    intent.putExtra("time", 0);
                    intent.putExtra("fileId", (int)_id);
                    intent.putExtra("pkName", pkName++);
                    startActivity(intent);
                } else {
                    Util.handleNewImage(imageFile, this, 0, (int) _id, pkName++, null, true);
                }
            } else {
                attachDone();
            }
        }
        if (data != null && resultCode == RESULT_OK) {
            // handle result here.
            Bundle extras = data.getExtras();
            final Uri selectedImage = data.getData();
            if(requestCode == RecordActivity.CAPTURE_EXISTING_IMAGE) {
                long _id = NoteViewStore.instance().getConfirmationIdByDatabaseId(this._id);
                // The data extra lists the chosen file paths separated by "|", escaped because
                // split takes a regex. "a.jpg|b.jpg" gives two paths, which are imported in the
                // background behind a progress dialog; a single path opens the markup screen on
                // that file.
                String[] dataArray = data.getStringExtra("data").split("\\|");
                addingImageDialog = new ProgressDialog(this);
                addingImageDialog.setMessage("Please wait...");
                if(dataArray.length > 1) {
                    new CaptureExistingImage(addingImageDialog, dataArray, _id).execute();
                } else {
                    Intent intent = new Intent(this, PhotoMarkupActivity.class);
                    intent.putExtra("existing", DrawingView.EXISTING_PHOTO);
                    intent.putExtra("existingNote", DrawingView.EXISTING_NOTE);
                    intent.putExtra("bitmapUri", "file://"+dataArray[0]);
                    intent.putExtra("time", 0);
                    intent.putExtra("fileId", (int)_id);
                    intent.putExtra("pkName", pkName++);
                    startActivity(intent);
                }
            }
            else if( requestCode == RecordActivity.CAPTURE_VIDEO || requestCode == RecordActivity.CAPTURE_EXISTING_VIDEO) {
                Uri selectedImageUri = data.getData();
                if (selectedImageUri != null) {
                    try {
                        long _id = NoteViewStore.instance().getConfirmationIdByDatabaseId(this._id);
                        Util.store(Util.getPath(this, selectedImageUri), 3, 0, 0, 0, (int) _id, pkName++, null, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "The video could not be added to the note", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    void refresh()
    {
        // Posts to the main thread because it is also called from request callbacks. With a search
        // active, the search is rerun. Otherwise the list shrinks back to the first five rows, so
        // a list paged out to 25 rows shows 5 again, and the empty layout replaces the list when
        // no rows come back.
        runOnUiThread(new Runnable() {
            public void run() {
                if(NVContext.selected != null) {
                    if (!searchQuery.isEmpty()) {
                        mCursor = NoteViewStore.instance().getSearchResult(searchQuery, NVContext.selected.id, listCount());
                        mAdapter = new NoteViewCursorAdapter(ProjectDetailActivity.this, R.layout.note_view_item, mCursor, columns, to);
                        setListAdapter(mAdapter);
                        getListView().setOnItemClickListener(ProjectDetailActivity.this);
                    } else {
                        mCursor = NoteViewStore.instance().getListByBatch(NVContext.selected.id, 5, -1, -1);
                        mAdapter.changeCursor(mCursor);
                        mAdapter.notifyDataSetInvalidated();
                        setListAdapter(mAdapter);
                        getListView().setOnItemClickListener(ProjectDetailActivity.this);
                        if (mCursor.getCount() == 0) {
                            swipeRefreshLayout.setVisibility(View.GONE);
                            noNotesLayout.setVisibility(View.VISIBLE);
                        } else {
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            noNotesLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }
    /**
     * The limit of a search: the count of the project's list, not of the cursor shown, which may
     * hold an earlier search's result.
     */
    private int listCount() {
        // Opens and closes its own cursor, so mCursor and the adapter are left untouched.
        Cursor list = NoteViewStore.instance().getList(NVContext.selected.id);
        int count = list.getCount();
        list.close();
        return count;
    }

    /**
     * Reloads the first five rows into the existing adapter and shows the empty layout when there
     * are none. Unlike refresh, it ignores searchQuery and runs on the calling thread, so it must
     * be called on the main thread, as onRefresh ensures with runOnUiThread.
     */
    void changeCursor() {
        if(NVContext.selected != null) {
            mCursor = NoteViewStore.instance().getListByBatch(NVContext.selected.id, 5, -1, -1);
            if(mCursor.getCount() == 0) {
                noNotesLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.GONE);
            }else {
                noNotesLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.changeCursor(mCursor);
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog d) {
        if (id == SNAPSHOT) {
            SnapshotPrompt prompt = (SnapshotPrompt) d;
            prompt.enableCancel();
            prompt.setmContext(this);
            prompt.setCallBack(this);

        }
    }


    @Override
    public void attachDone() {
        Set<String> projectsPool = NVContext.data.getStringSet("projectsPool", new HashSet<String>());
        if(projectsPool.size() == 0 && NVContext.projects != null && !NVContext.projects.isEmpty()) {
            for(Project project : NVContext.projects) {
                projectsPool.add(String.valueOf(project.id));
            }
            NVContext.data.edit().putStringSet("projectsPool", projectsPool).apply();
        }
        Util.uploadNote((int) NoteViewStore.instance().getConfirmationIdByDatabaseId(_id), this);
        refresh();
    }

    @Override
    public void attachCancel() {
    }

    @Override
    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh: pulled to refresh");
        if(NVContext.selected != null) {
            new NoteListRequest(DataStore.getData(NVContext.USERNAME),
                    DataStore.getData(NVContext.PASSWORD),
                    DataStore.getData(NVContext.USERID),
                    NVContext.selected.id,
                    2) {
                @Override
                public synchronized boolean processResponse(HttpURLConnection conn, boolean ignorePayload) throws Exception{
                    return super.processResponse(conn, ignorePayload);
                }

                @Override
                public void notifyUpdate() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeCursor();
                            ((SwipeRefreshLayout)findViewById(R.id.swipe_to_refresh)).setRefreshing(false);
                        }
                    });
                }

            };
        }else {
            ((SwipeRefreshLayout)findViewById(R.id.swipe_to_refresh)).setRefreshing(false);
        }

    }

    /**
     * Shows a progress dialog while a type 1 list request for the selected project is built off
     * the main thread. The dialog is dismissed by whichever comes first: a prepare or response
     * error, the request's notifyUpdate, the missing-project case, or onPostExecute once
     * doInBackground returns. The context is held in a WeakReference and used only to build the
     * dialog.
     */
    private class RefreshNotes extends AsyncTask<Void, Void, Void> {

        private final WeakReference<Context> weakReference;

        public RefreshNotes(Context context) {
            weakReference = new WeakReference<>(context);
        }

        protected void onPreExecute() {
            dialog = new ProgressDialog(weakReference.get());
            dialog.setMessage("Loading notes. Please wait...");

            dialog.show();
            Log.d(TAG, "onPreExecute: ");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "doInBackground: ");
            if(NVContext.selected != null) {
                new NoteListRequest(DataStore.getData(NVContext.USERNAME),
                        DataStore.getData(NVContext.PASSWORD),
                        DataStore.getData(NVContext.USERID),
                        NVContext.selected.id,
                        1) {
                    @Override
                    public boolean prepareRequest(HttpURLConnection conn, String appkey) throws IOException {
                        try {
                            return super.prepareRequest(conn, appkey);
                        } catch (Exception e) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            return false;
                        }
                    }

                    @Override
                    public synchronized boolean processResponse(HttpURLConnection conn, boolean ignorePayload) {
                        boolean response = false;
                        try {
                            response = super.processResponse(conn, ignorePayload);
                        } catch (Exception e) {
                            Log.d("projectdetail", "processresponse e: " + e.getMessage());
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        return response;
                    }

                    @Override
                    public void notifyUpdate() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // refresh posts its work to the main thread, so it can be called from this
                        // callback.
                        refresh();
                    }

                };
            } else {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            Log.d(TAG, "onPostExecute: ");
            // Skips the dismissal while the activity is finishing; onDestroy dismisses the dialog
            // in that case.
            if (!isFinishing() && dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Starts the app whose package name is in the crew_package_name resource.
     * getLaunchIntentForPackage returns null when that package is not installed or has no launcher
     * entry, and then the crew_store_listing address is opened instead.
     */
    public void openCrew() {
        PackageManager appManager;
        appManager = getApplicationContext().getPackageManager();
        Intent LaunchIntent = appManager.getLaunchIntentForPackage(getResources().getString(R.string.crew_package_name));

        if (LaunchIntent == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getResources().getString(R.string.crew_store_listing)));
            startActivity(intent);
        } else {
            LaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            NVContext.context.startActivity(LaunchIntent);
        }
    }


    /**
     * Requests a fresh URL for the note's audio element by id and version. finished decodes the
     * URL-encoded result and opens it with an app that plays audio/mp4. setDataAndType sets the
     * Uri and the type together, because setting either one alone clears the other. A decode
     * failure or a missing player is caught and printed.
     */
    public void playAudio(final int note_id, final Element audio) {
        new S3FreshURLRequest(NVContext.userinfo.subscriberid,
                DataStore.getData(NVContext.USERNAME),
                DataStore.getData(NVContext.PASSWORD),
                NVContext.selected.id,
                note_id,
                audio.id,
                audio.version,
                "mp4",
                false) {

            @Override
            public void finished(int status, String url) {
                try {
                    String decoded = URLDecoder.decode(url, "UTF8");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(decoded));
                    intent.setDataAndType(Uri.parse(decoded), "audio/mp4");
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Fetches more notes from the server with a type 3 list request while the loading spinner
     * shows. The spinner is hidden by the request callbacks, not by onPostExecute.
     */
    private class NoteListRequestTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            loadingNotes.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if(NVContext.selected != null) {
                new NoteListRequest(DataStore.getData(NVContext.USERNAME),
                        DataStore.getData(NVContext.PASSWORD),
                        DataStore.getData(NVContext.USERID),
                        NVContext.selected.id,
                        3) {
                    @Override
                    public boolean prepareRequest(HttpURLConnection conn, String appkey) throws IOException {
                        try {
                            return super.prepareRequest(conn, appkey);
                        } catch (Exception e) {
                            loadingNotes.setVisibility(View.GONE);
                            Log.e("ProjectDetailActivity", "prepareRequest error: "+e.getMessage());
                            return false;
                        }
                    }

                    @Override
                    public synchronized boolean processResponse(HttpURLConnection conn, boolean ignorePayload) {
                        boolean response = false;
                        try {
                            response = super.processResponse(conn, ignorePayload);
                        } catch (Exception e) {
                            Log.e("projectDetail", "processResponse e: " + e.getMessage());
                            loadingNotes.setVisibility(View.GONE);
                        }
                        return response;
                    }

                    @Override
                    public void notifyUpdate() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(NVContext.selected != null) {
                                    // Grows the cursor by five from its current count, for example
                                    // from 20 to 25 rows, and rebuilds the adapter on it.
                                    mCursor = NoteViewStore.instance().getListByBatch(NVContext.selected.id, mCursor.getCount() + 5, -1, -1);
                                    mAdapter = new NoteViewCursorAdapter(ProjectDetailActivity.this, R.layout.note_view_item, mCursor, columns, to);
                                    mAdapter.changeCursor(mCursor);
                                    mAdapter.notifyDataSetInvalidated();
                                    setListAdapter(mAdapter);
                                    getListView().setOnItemClickListener(ProjectDetailActivity.this);
                                    // Uses the position onScroll saved before the request, so the
                                    // view returns to the row the user was reading.
                                    getListView().setSelectionFromTop(firstVisibleRow + 1, pos);
                                    loadingNotes.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                };
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingNotes.setVisibility(View.GONE);
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoteListRequestEvent(NoteListRequestEvent event){
        if(event.type == 3){
            if(event.noteCount == 0){
                loadmore = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ProjectDetailActivity.this, "No more notes", Toast.LENGTH_LONG).show();
                    }
                });
            }else{
                loadmore = true;
            }
        }
        if(NVContext.selected.enforceCategory == 1) {
            catfirst = true;
            LinearLayout catCountBtnLayout = (LinearLayout) findViewById(R.id.categoryCountBtnLayout);
            catCountBtnLayout.setVisibility(View.VISIBLE);
            ImageView catCountIcon = (ImageView) findViewById(R.id.categoryCountBtnIcon);
            if (NVContext.selected.allCategoryChecked == 1 ) {
                catCountIcon.setImageResource(R.drawable.white_heavy_check_mark);
            }
            else {
                catCountIcon.setImageResource(R.drawable.exclamation);
            }
            catCountBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ProjectDetailActivity.this, CategorySummaryActivity.class);
                    startActivity(i);
                }
            });
        }
        else {
            catfirst = false;
            LinearLayout catCountBtnLayout = (LinearLayout) findViewById(R.id.categoryCountBtnLayout);
            catCountBtnLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws an IllegalArgumentException.
        unregisterReceiver(uploadBootReceiver);
        // onResume asks for location updates again.
        mLocationManager.removeUpdates(this);
    }

    /**
     * Registered while started (and from the first list request in onCreate), so list events
     * arriving while stopped are not delivered.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Balances the registration made in onStart or in onCreate.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Imports several existing images in the background behind the dialog passed in. Each path
     * becomes a file Uri handed to Util.handleExistingImage with the next pkName, and the dialog
     * is dismissed afterwards unless the activity is finishing.
     */
    private class CaptureExistingImage extends AsyncTask<Void, Void, Void> {

        final String[] imagesPath;
        final long note_id;
        /**
         * Shadows the activity field of the same name; it holds the dialog that onActivityResult
         * passes in.
         */
        ProgressDialog addingImageDialog;

        public CaptureExistingImage(ProgressDialog addingImageDialog, String[] imagesPath, long note_id) {
            this.addingImageDialog = addingImageDialog;
            this.imagesPath = imagesPath;
            this.note_id = note_id;
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "onPreExecute: ");
            addingImageDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "doInBackground: ");
            for(int i = 0; i<imagesPath.length; i++) {
                Uri uri = Uri.parse("file://"+imagesPath[i]);
                Util.handleExistingImage(uri, ProjectDetailActivity.this, 0, (int) note_id, pkName++, null, true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            Log.d(TAG, "onPostExecute: ");
            if (!isFinishing()) {
                if (addingImageDialog != null) {
                    addingImageDialog.dismiss();
                }
            }
        }
    }

}

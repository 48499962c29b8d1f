/*
 * Shows the user's projects, with a "Recent Projects" section built from up to three stored
 * project ids, a search filter, pull-to-refresh and a navigation drawer for preferences, help and
 * logout. It reads and writes the static session state in NVContext (projects, userinfo, the data
 * preferences) and in DataStore, and sends a LoginRequest to refresh. A LoginEvent received on the
 * main thread rebuilds the list, but only while the activity is started, because EventBus
 * registration is tied to onStart and onStop. onResume rebuilds the list through
 * getRecentProjects, which also drops stale recent ids from preferences. The upload service starts
 * only once storage permissions are held, either at once in onCreate or later in
 * onRequestPermissionsResult.
 */
package com.fennovan;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.fennovan.adapter.NavOptionsAdapter;
import com.fennovan.adapter.ProjectAdapter;
import com.fennovan.event.LoginEvent;
import com.fennovan.http.LoginRequest;
import com.fennovan.http.UploadBootReceiver;
import com.fennovan.http.UploadService;
import com.fennovan.model.Project;
import com.fennovan.model.UserInfo;
import com.fennovan.storage.DataStore;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Used to add PrefsActivity over the content with a back stack entry, which onBackPressed pops
     * again.
     */
    FragmentManager fragmentManager;
    private RecyclerView projectView;
    private TextView tvNoResults;
    private TextView tvLoading;
    private RecyclerView.LayoutManager layoutManager;
    private ProjectAdapter projectAdapter;
    private RelativeLayout noProjectLayout;
    private SwipeRefreshLayout swipeContainer;
    private ListView navDrawer;
    private RelativeLayout navDrawerLayout;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * A new instance is created and registered in each onResume and unregistered in onPause, so
     * the two calls must stay paired.
     */
    UploadBootReceiver uploadBootReceiver;

    // Storage Permissions
    static final int PERMISSION_ALL = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores lat, lon and userinfo into NVContext before they are used; the framework calls
        // onRestoreInstanceState again after onStart, which writes the same values a second time.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        NVContext.context = this;
        // NVContext.data is static, so the encrypted preferences are loaded once and then reused
        // by later creations of this activity.
        if (NVContext.data == null) {
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        }
        // The layout is inflated only inside this check, so the view lookups below depend on the
        // theme providing a support action bar.
        if(getSupportActionBar() != null) {
            setContentView(R.layout.welcome);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getResources().getString(R.string.projects));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        fragmentManager = getSupportFragmentManager();
        projectView = (RecyclerView) findViewById(R.id.projectsRecyclerView);
        tvNoResults = (TextView) findViewById(R.id.tvNoResults);
        tvLoading = (TextView) findViewById(R.id.tvLoading);
        noProjectLayout = (RelativeLayout) findViewById(R.id.noProjectLayout);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        navDrawer = (ListView) findViewById(R.id.navDrawer);
        navDrawerLayout = (RelativeLayout) findViewById(R.id.navDrawerLayout);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        projectView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        projectView.setLayoutManager(layoutManager);

        // Handle data stored without a version number
        if(!DataStore.isStoreEmpty()){
            // Save the version and parse the login data again if projects have no cat_ids
            if(DataStore.getData("version") == null || "".equalsIgnoreCase(DataStore.getData("version"))){
                // Data saved without a version gets the current version stamped. If the first
                // project has no cat_ids (null or empty), the login data is parsed again so that
                // projects carry them.
                DataStore.saveData("version", NVContext.getVersion());
                if(NVContext.projects != null && NVContext.projects.size() > 0 && (NVContext.projects.get(0).cat_ids == null || NVContext.projects.get(0).cat_ids.size() == 0)) {
                    Util.parseSecuredLogin(this);
                }
            }
        }

        // The state is chosen from whatever projects are already cached in NVContext; a null or
        // empty list shows the no-project layout until a LoginEvent arrives.
        if (NVContext.projects != null && !NVContext.projects.isEmpty()) {
            // Projects are available
            tvNoResults.setVisibility(View.GONE);
            tvLoading.setVisibility(View.GONE);
            projectView.setVisibility(View.VISIBLE);
            noProjectLayout.setVisibility(View.GONE);
            // Add project ids to the projects pool
            Set<String> set = new HashSet<>();
            for (Project p: NVContext.projects) {
                set.add(String.valueOf(p.id));
            }
            // Ids are stored as strings because putStringSet takes strings, and the HashSet drops
            // duplicates; projects with ids 7, 12 and 7 give {"7","12"}.
            NVContext.data.edit().putStringSet("projectsPool" , set).apply();
            // Set adapter
            if (!getRecentProjects(NVContext.projects)) {
                projectAdapter = new ProjectAdapter(this, NVContext.projects);
                projectAdapter.setProjects(NVContext.projects);
                projectView.setAdapter(projectAdapter);
            }
        } else {
            // No project is available
            tvNoResults.setVisibility(View.GONE);
            tvLoading.setVisibility(View.GONE);
            projectView.setVisibility(View.GONE);
            noProjectLayout.setVisibility(View.VISIBLE);
        }

        // Log in again unless coming from LoginActivity
        if (!getIntent().getBooleanExtra("from_login", false)) {
            // The request object is not kept; the list is refreshed when onLoginEvent receives the
            // result.
            new LoginRequest(DataStore.getData(NVContext.USERNAME), DataStore.getData(NVContext.PASSWORD), "0");
        }

        // Deal with errors
        String error = DataStore.getData(NVContext.ERROR);
        // A stored error is shown once and then cleared by saving null, so it does not appear
        // again on the next start.
        if(error != null && !error.isEmpty()){
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            DataStore.saveData(NVContext.ERROR, null);
        }

        // Check permissions and start Upload Service
        String[] PERMISSIONS = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        // When a permission is missing, the service start moves to onRequestPermissionsResult
        // under request code PERMISSION_ALL.
        if (!Util.hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }
        else {
            try {
                // A failure to start the service is only printed, and the screen keeps working
                // without uploads.
                startService(new Intent(this, UploadService.class));
            }
            catch (Exception e) {
                System.out.println("WelcomeActivity start UploadService exception 2");
            }
        }

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing empties the list while the reload runs; the adapter is null when no
                // projects were shown. The refresh spinner is stopped only in onLoginEvent.
                if (projectAdapter != null) {
                    projectAdapter.clear();
                }
                new LoginRequest(DataStore.getData(NVContext.USERNAME), DataStore.getData(NVContext.PASSWORD), "0");
            }
        });

        // To make it better to look
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Setup drawer view
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the search item
                // is hidden or shown to match the drawer state.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        //load slide-out list content
        navDrawer.setAdapter(new NavOptionsAdapter(this, R.layout.nav_drawer_list_item, getResources().getStringArray(R.array.nav_options)));
        navDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //decide what to do in this activity, depending on what list item was clicked
                switch(position) {
                    // Positions are indexes into the nav_options string array given to the adapter
                    // above.
                    case 0: //preferences
                    {
                    // Preferences open as a fragment over android.R.id.content; the back stack
                    // entry lets onBackPressed remove it.
                    fragmentManager.beginTransaction().add(android.R.id.content, new PrefsActivity()).addToBackStack(null).commit();
                    break;
                    }
                    case 1: //help
                    {
                        Intent i = new Intent(WelcomeActivity.this, HelpActivity.class);
                        startActivity(i);
                        break;
                    }
                    case 2: //logout
                        logout();
                        break;

                }
                // The drawer closes after every click, including positions no case handles.
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        TextView version = (TextView) findViewById(R.id.tvVersionNumber);
        String versionName, text;
        int versionCode;
        try {
            // Builds the footer label, for example versionName "2.1" and versionCode 34 give
            // "Version 2.1 (34)"; if the package lookup fails, the label reads "Version N/A (0)".
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "N/A";
            versionCode = 0;
        }
        text = "Version " + versionName + " ("+ versionCode +")";
        version.setText(text);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The static session values are saved into the bundle so they can be put back into
        // NVContext when the activity is recreated.
        savedInstanceState.putInt("lat", NVContext.lat);
        savedInstanceState.putInt("lon", NVContext.lon);

        savedInstanceState.putParcelable("userinfo", NVContext.userinfo);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        NVContext.lat = savedInstanceState.getInt("lat");
        NVContext.lon = savedInstanceState.getInt("lon");

        NVContext.userinfo = (UserInfo) savedInstanceState.getParcelable("userinfo");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Starts as true and turns false on the first denial. An empty grantResults array, as when
        // the request is cancelled, is treated as a refusal as well.
        boolean granted = true;
        switch (requestCode) {
            case PERMISSION_ALL: {
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            granted = false;
                            break;
                        }
                    }
                    if(granted) {
                        try {
                            startService(new Intent(this, UploadService.class));
                        }
                        catch (Exception e) {
                            System.out.println("WelcomeActivity start UploadService exception 1");
                        }
                    }
                    else {
                        // Without both storage permissions the upload service is not started, and
                        // the user sees the permission message instead.
                        showError(NVContext.permission_message);
                    }
                } else {
                    showError(NVContext.permission_message);
                }
            }
        }
    }

    protected void showError(String msg) {
        // The dialog cannot be dismissed by back or an outside tap; only the OK button closes it.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(msg)
                .setCancelable(false)
                .setNeutralButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int id){
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the toggle icon match whether the drawer was left open or
        // closed.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides search while the drawer is open; this runs again after each invalidateOptionsMenu
        // from the drawer listener.
        boolean drawerOpen = drawerLayout.isDrawerOpen(navDrawerLayout);
        menu.findItem(R.id.action_search).setVisible(!drawerOpen);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);

        // The search icon is drawn from the Font Awesome glyph at action bar size, not taken from
        // a drawable resource.
        Drawable searchIcon = new IconDrawable(this, FontAwesomeIcons.fa_search).actionBarSize();
        searchItem.setIcon(searchIcon);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getResources().getString(R.string.Search_Projects));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String searchStr) {
                // Each keystroke builds a new adapter from the filtered list. getRecentProjects
                // then replaces it when recent ids are stored, looking those ids up only in the
                // filtered list. An empty query matches every name, so clearing the text shows all
                // projects.
                List<Project> filteredList = filter(NVContext.projects, searchStr);
                if (filteredList.size() > 0) {
                    projectView.setVisibility(View.VISIBLE);
                    tvNoResults.setVisibility(View.GONE);
                    projectAdapter = new ProjectAdapter(WelcomeActivity.this, filteredList);
                    projectAdapter.setProjects(filteredList);
                    projectView.setAdapter(projectAdapter);
                    getRecentProjects(filteredList);
                } else {
                    // No match hides the list and shows the no-results text, but the last adapter
                    // stays set.
                    projectView.setVisibility(View.GONE);
                    tvNoResults.setVisibility(View.VISIBLE);
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });

        // Besides clearing and collapsing the search view, the close button also rebuilds the full
        // list, since the filtered adapter would otherwise stay visible.
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Remove query
                EditText et = (EditText) findViewById(R.id.search_src_text);
                et.setText("");
                //Collapse the action view
                searchView.setQuery("",false);
                searchView.onActionViewCollapsed();
                searchItem.collapseActionView();
                //Show previous list
                getRecentProjects(NVContext.projects);
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning true lets the collapse go ahead after the full list, with its recent
                // section, has been rebuilt.
                getRecentProjects(NVContext.projects);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private List<Project> filter(List<Project> projectList, String query) {
        // Case-insensitive substring match on the project name; for example the query "bri" keeps
        // "Bridge Repair". A null list gives an empty result.
        query = query.toLowerCase();
        final List<Project> filteredProjList = new ArrayList<>();
        if (projectList != null) {
            for (Project project : projectList) {
                final String text = project.name.toLowerCase();
                if (text.contains(query))
                    filteredProjList.add(project);
            }
        }
        return filteredProjList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button and opens or closes the drawer; other items go to the
        // default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the main thread because it touches views. It rebuilds the project-id pool and the
     * list from NVContext.projects, then stops the pull-to-refresh spinner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        // Add project ids to the projects pool
        Set<String> set = new HashSet<>();
        for (Project p: NVContext.projects) {
            set.add(String.valueOf(p.id));
        }
        NVContext.data.edit().putStringSet("projectsPool" , set).apply();
        if (!getRecentProjects(NVContext.projects)) {
            projectAdapter = new ProjectAdapter(this, NVContext.projects);
            projectAdapter.setProjects(NVContext.projects);
            projectView.setAdapter(projectAdapter);
        }
        swipeContainer.setRefreshing(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only from here to onStop, so LoginEvents are handled only while the
        // activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        uploadBootReceiver = new UploadBootReceiver();
        // The connectivity-change receiver is registered only while the activity is resumed.
        registerReceiver(uploadBootReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The list is rebuilt on every resume, so recent-project changes made in other screens
        // show up on return.
        getRecentProjects(NVContext.projects);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(uploadBootReceiver);
    }

    /**
     * Recent projects are kept in preferences as Recent_Project_Number (a count) and
     * Recent_Project_1..3 (ids, with 0 meaning empty). Each stored id is looked up in projectList.
     * Ids that are not found are removed, later slots move up and the count goes down. The list
     * then gets a "Recent Projects" header item, the found projects, a "Projects" header and all
     * of projectList. It returns true only when the count is positive and NVContext.projects is
     * non-null, after setting the adapter; otherwise it returns false and leaves the adapter as it
     * was.
     */
    private boolean getRecentProjects(List<Project> projectList) {
        int totalRecent = NVContext.data.getInt("Recent_Project_Number", 0);
        if (totalRecent > 0 && NVContext.projects != null) {
            int recent1 = NVContext.data.getInt("Recent_Project_1", 0);
            int recent2 = NVContext.data.getInt("Recent_Project_2", 0);
            int recent3 = NVContext.data.getInt("Recent_Project_3", 0);
            ArrayList<Project> fullRecentList = new ArrayList<>();
            Project recentHeader = new Project();
            recentHeader.name = "Recent Projects";
            fullRecentList.add(recentHeader);
            // Add the real recent projects
            // 1
            boolean noOne = false;
            if (recent1 != 0) {
                for (Project p: projectList) {
                    if (p.id == recent1) {
                        fullRecentList.add(p);
                        break;
                    }
                }
                // Only the header is in the list, so the slot 1 id was not found.
                if (fullRecentList.size() == 1) {
                    noOne = true;
                }
            }
            // 2
            boolean noTwo = false;
            if (recent2 != 0) {
                for (Project p: projectList) {
                    if (p.id == recent2) {
                        fullRecentList.add(p);
                        break;
                    }
                }
                // The expected size is 1 with slot 1 missing and 2 with slot 1 found; no growth
                // means slot 2 was not found.
                if ((noOne && fullRecentList.size() == 1) || (!noOne && fullRecentList.size() == 2)) {
                    noTwo = true;
                }
            }
            // 3
            boolean noThree = false;
            if (recent3 != 0) {
                for (Project p: projectList) {
                    if (p.id == recent3) {
                        fullRecentList.add(p);
                        break;
                    }
                }
                // Slot 3 counts as not found when the size is still 1 plus the number of earlier
                // slots that were found.
                if ((noOne && noTwo && fullRecentList.size() == 1) ||
                        (noOne && !noTwo && fullRecentList.size() == 2) ||
                        (!noOne && noTwo && fullRecentList.size() == 2) ||
                        (!noOne && !noTwo && fullRecentList.size() == 3)) {
                    noThree = true;
                }
            }
            // Count used when the first recent project is dropped
            int remainingTotal = -1;
            // A missing slot 3 is removed and the count drops by one.
            if (noThree) {
                NVContext.data.edit().remove("Recent_Project_3").apply();
                totalRecent--;
                NVContext.data.edit().putInt("Recent_Project_Number", totalRecent).apply();
                recent3 = 0;
            }
            // A missing slot 2 is filled by slot 3 when one exists. For example, stored [5, 9, 11]
            // with 9 gone become Recent_Project_2 = 11, slot 3 removed and the count going from 3
            // to 2.
            if (noTwo) {
                recent2 = recent3;
                if (recent3 == 0) {
                    NVContext.data.edit().remove("Recent_Project_2").apply();
                    totalRecent--;
                    NVContext.data.edit().putInt("Recent_Project_Number", totalRecent).apply();
                } else {
                    NVContext.data.edit().putInt("Recent_Project_2", recent3).apply();
                    NVContext.data.edit().remove("Recent_Project_3").apply();
                    totalRecent--;
                    NVContext.data.edit().putInt("Recent_Project_Number", totalRecent).apply();
                    recent3 = 0;
                }
            }
            // The count left after the slot 2 and slot 3 updates, which the slot 1 update
            // decrements.
            remainingTotal = totalRecent;
            // A missing slot 1 takes the remaining slots shifted up. For example, stored [5, 9,
            // 11] with 5 gone become 1 = 9, 2 = 11, slot 3 removed and the count going from 3 to
            // 2.
            if (noOne) {
                if (recent2 == 0) {
                    NVContext.data.edit().remove("Recent_Project_1").apply();
                    NVContext.data.edit().putInt("Recent_Project_Number", remainingTotal - 1).apply();
                } else {
                    NVContext.data.edit().putInt("Recent_Project_1", recent2).apply();
                    if (recent3 == 0) {
                        NVContext.data.edit().remove("Recent_Project_2").apply();
                        NVContext.data.edit().putInt("Recent_Project_Number", remainingTotal - 1).apply();
                    } else {
                        NVContext.data.edit().putInt("Recent_Project_1", recent2).apply();
                        NVContext.data.edit().putInt("Recent_Project_2", recent3).apply();
                        NVContext.data.edit().remove("Recent_Project_3").apply();
                        NVContext.data.edit().putInt("Recent_Project_Number", remainingTotal - 1).apply();
                    }
                }
            }
            // A list holding only the header means no stored id was found, so the header goes and
            // the list shows the projects without any section titles.
            if (fullRecentList.size() == 1) {
                // No recent or available recent, remove Recent title
                fullRecentList.remove(0);
            } else {
                // Add normal list title
                Project p = new Project();
                p.name = "Projects";
                fullRecentList.add(p);
            }
            // Add normal list
            for(Project p: projectList) {
                fullRecentList.add(p);
            }
            projectAdapter = new ProjectAdapter(this, fullRecentList);
            projectAdapter.setProjects(fullRecentList);
            projectView.setAdapter(projectAdapter);
            return true;
        }
        return false;
    }

    private void logout() {
        // Turns off auto-login and clears the session state, saved login, terms flag,
        // recent-project keys, access token and Intercom user. finish() keeps back from returning
        // to this screen.
        DataStore.updateData(NVContext.AUTOLOGIN, "0");
        NVContext.userinfo = null;
        NVContext.projects = null;
        NVContext.selected = null;
        NVContext.noteList = null;
        NVContext.deleteLoginInfo();
        NVContext.data.edit().remove("TermsCheck").apply();
        NVContext.data.edit().remove("Recent_Project_Number").apply();
        NVContext.data.edit().remove("Recent_Project_1").apply();
        NVContext.data.edit().remove("Recent_Project_2").apply();
        NVContext.data.edit().remove("Recent_Project_3").apply();
        NVContext.resetAccessToken();
        Intercom.client().logout();
        // Fly to login activity
        Intent i = new Intent(WelcomeActivity.this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back only pops the preferences fragment and shows the action bar again; with an empty
        // back stack it does nothing, so back never leaves this screen.
        if(fragmentManager.getBackStackEntryCount() != 0){
            getSupportActionBar().show();
            fragmentManager.popBackStack();
        }
    }
}

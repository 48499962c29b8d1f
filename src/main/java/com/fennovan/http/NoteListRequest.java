/*
 * Builds and queues a POST for a project's note list, choosing paging or sync parameters from
 * stored times, then turns the JSON reply into saved notes. The constructor reads the per-project
 * LastSyncDate and EarlierThan values from DataStore and fills the request map. It then registers
 * itself as HttpManager's mark listener and queues itself. When the reply arrives, processResponse
 * deletes or saves each note and queues a NoteRequest for each saved note's details. It also
 * advances both stored times, updates category settings on NVContext.selected and posts a
 * NoteListRequestEvent.
 */
package com.fennovan.http;

import com.fennovan.NVContext;
import com.fennovan.event.NoteListRequestEvent;
import com.fennovan.model.Note;
import com.fennovan.model.PriorCategory;
import com.fennovan.storage.DataStore;
import com.fennovan.storage.NoteViewStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NoteListRequest extends HttpRequest implements HttpManager.MarkListener{

    public static final String TAG = "com.fennovan.http.NoteListRequest";
    protected String data;
    /**
     * Request kind: 3 and 2 pick their own parameter sets in the constructor, and any other value
     * goes through the sync logic; it is also echoed in the posted event.
     */
    int type;
    String user;
    String password;
    int projectID;
    String userId;
    /**
     * Parses and formats server timestamps in UTC, set in the constructor, so stored epoch times
     * round-trip without the device zone shifting them.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    SimpleDateFormat out = new SimpleDateFormat("MM/dd/yy hh:mm a", Locale.getDefault());

    public NoteListRequest(String user, String password, String userId,
                           int projectID, boolean addNotes,  int type) {
        super();
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.type = type;


        setURL(NVContext.getServerURL() + NVContext.noteListUrl);
        Map<String, String> map = new HashMap<>();
        map.put("ProjectId", String.valueOf(projectID));
        map.put("UserId", userId);
        // DataStore keys carry the project id as a suffix, so each project keeps its own times;
        // the code treats -1 as no stored value.
        long lastSyncDate = DataStore.getDataLong("LastSyncDate" + projectID);

        // Type 3 always pages back five notes at a time, from the stored EarlierThan or from now
        // when none is stored.
        if (type == 3) {
            long earlierDate = DataStore.getDataLong("EarlierThan" + projectID);
            if ( earlierDate == -1 ) {
                map.put("EarlierThan", sdf.format(new Date(System.currentTimeMillis())));
                map.put("ResultCount", "5");
            } else {
                map.put("EarlierThan", sdf.format(new Date(earlierDate)));
                map.put("ResultCount", "5");
            }

        } else if ( type == 2 ) {
            // no date parameters
        } else if ( lastSyncDate == -1 || addNotes ) {
            long earlierDate = DataStore.getDataLong("EarlierThan" + projectID);
            if ( earlierDate != -1 ) {
                // An upgrade time at or after the last sync restarts paging from now. With no sync
                // yet, an upgrade time of 0 beats a lastSyncDate of -1, so the stored EarlierThan
                // is used only when a sync time exists, addNotes is true and the upgrade came
                // earlier.
                long upgradeNoteViewTime = NVContext.data.getLong("upgradeNoteViewStoreTime", 0);
                if ( upgradeNoteViewTime >= lastSyncDate ) {
                    map.put("EarlierThan", sdf.format(new Date(System.currentTimeMillis())));
                } else {
                    map.put("EarlierThan", sdf.format(new Date(earlierDate)));
                }
            } else {
                map.put("EarlierThan", sdf.format(new Date(System.currentTimeMillis())));
            }
            // fetch notes earlier than last note fetched - paginate get
            map.put("ResultCount", "5");
        } else {
            long earlierDate = DataStore.getDataLong("EarlierThan" + projectID);
            long upgradeNoteViewTime = NVContext.data.getLong("upgradeNoteViewStoreTime", 0);
            // Reached only with a stored LastSyncDate and addNotes false. An upgrade at or after
            // that sync, e.g. upgrade 1000 against sync 900, falls back to a five-note page from
            // now; otherwise the request asks for changes since the last sync.
            if ( upgradeNoteViewTime >= lastSyncDate ) {
                map.put("EarlierThan", sdf.format(new Date(System.currentTimeMillis())));
                map.put("ResultCount", "5");
            } else {
                if (lastSyncDate != -1) {
                    map.put("LastSyncDate", sdf.format(new Date(lastSyncDate)));
                } else {
                    // The 30L keeps the product in long: 30 days is 2,592,000,000 ms, which is
                    // beyond int's 2,147,483,647.
                    map.put("LastSyncDate", sdf.format(new Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000)));
                }
                if (lastSyncDate == -1 && earlierDate != -1) {
                    map.put("LaterThan", sdf.format(new Date(earlierDate)));
                } else {
                    map.put("LaterThan", sdf.format(new Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000)));
                }
            }

        }
        map.put("Version", NVContext.getVersion());
        map.put("UniqueId", NVContext.getDeviceId());
        // Unlike sdf, this formatter uses the device's default zone, so ProjectDay is the local
        // calendar day as eight digits: year, month, then day.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date date = Calendar.getInstance().getTime();
        String now = dateFormatter.format(date);
        map.put("ProjectDay", now);
        setPostData(map);
        cancelled = false;
        this.user = user;
        this.password = password;
        this.projectID = projectID;
        this.userId = userId;
        // Queuing comes last so the request already carries its complete post data, credentials
        // and listener.
        HttpManager.instance().setMarkListener(this);
        HttpManager.instance().queue(this);
    }
    public NoteListRequest(String user, String password, String userId,
                           int projectID, int type) {
        this(user, password, userId, projectID, false, type);
    }
    @Override
    public synchronized boolean processResponse(HttpURLConnection request, boolean ignorePayload) throws Exception {
        if ( !ignorePayload ) {
            super.processResponse( request, ignorePayload );
            InputStream input = request.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            while (-1 != (bytesRead = input.read(buffer))) {
                bytes.write(buffer, 0, bytesRead);
            }
            bytes.close();
            byte[] body = bytes.toByteArray();
            String serverData = new String(body);
            JSONObject jsonObject = new JSONObject(serverData);
            JSONArray jArray = jsonObject.optJSONArray("notes");
            int totalCount = 0;
            if (jArray != null) {
                if (jArray.length() > 0) {
                    totalCount = jArray.length();
                    // The shared list is replaced only when the reply has at least one note; an
                    // empty or missing array leaves the previous NVContext.noteList and the stored
                    // times as they were.
                    NVContext.noteList = new ArrayList<>();
                    // The i <= 100 bound processes at most 101 entries, indices 0 through 100; any
                    // later entries are not read.
                    for (int i = 0; i < totalCount && i <= 100; i++) {
                        JSONObject json_data = jArray.getJSONObject(i);
                        int changetype = json_data.optInt("changetype");
                        Note note = new Note();
                        note.noteId = json_data.getLong("confirmationid");
                        // A changetype of 1 deletes the note locally and does not add it to the
                        // list. Other values save the summary and create a NoteRequest, whose
                        // constructor queues the details fetch.
                        if (changetype == 1) {
                            NoteViewStore.instance().deleteNote(note.noteId);
                        } else {
                            note.projectID = projectID;
                            note.firstName = json_data.getString("firstname");
                            note.lastName = json_data.getString("lastname");
                            note.profileIcon = json_data.getString("profileiconpath");
                            // A creationdate that sdf cannot parse throws ParseException out of
                            // processResponse, which stops the remaining notes.
                            note.updated = sdf.parse(json_data.getString("creationdate")).getTime();
                            note.confirmID = json_data.getString("confirmationid");
                            NoteViewStore.instance().saveNote(note);
                            NVContext.noteList.add(note);
                            new NoteRequest(user, password, userId, projectID, note.noteId);
                        }
                    }
                    // Both times advance only if at least one note was saved. LastSyncDate becomes
                    // now, and EarlierThan becomes the updated time of the last saved note in
                    // reply order, for the next paging request. A reply with only deletions
                    // changes neither.
                    if (NVContext.noteList != null && NVContext.noteList.size() > 0) {
                        DataStore.saveData("LastSyncDate" + projectID, System.currentTimeMillis());
                        DataStore.saveData("EarlierThan" + projectID, NVContext.noteList.get(NVContext.noteList.size() - 1).updated);
                    }

                }
            }
            String enforceCategorySelection = jsonObject.optString("enforceCategorySelection");
            // Only the exact string "1" turns enforcement on; a missing key yields an empty string
            // and sets enforceCategory to 0 when a note is selected.
            if( enforceCategorySelection != null && !enforceCategorySelection.equals("") && enforceCategorySelection.equals("1") ) {

                if( NVContext.selected != null ) {
                    NVContext.selected.enforceCategory = 1;
                    JSONObject jCats = jsonObject.optJSONObject("categories");
                    if( jCats != null ) {
                        if (jCats.length() > 0) {
                            // The list is rebuilt only when the reply has at least one category;
                            // otherwise the previous priorCategories stays.
                            NVContext.selected.priorCategories = new ArrayList<>();
                            boolean allCat = true;
                            Iterator<String> keys = jCats.keys();
                            while (keys.hasNext()) {
                                String catID = keys.next();
                                int intID = Integer.parseInt(catID);
                                JSONObject jCat = jCats.getJSONObject(catID);
                                String catName = jCat.getString("CategoryName");
                                int noteCount = jCat.getInt("NoteCount");
                                int imageCount = jCat.getInt("ImagesCount");
                                // allCategoryChecked ends up 1 only if every category has a
                                // non-zero NoteCount; for example, counts 3 and 0 give 0.
                                if( noteCount == 0 ) {
                                    allCat = false;
                                }
                                PriorCategory priorCategory = new PriorCategory(catName, noteCount, imageCount > 0, false);
                                NVContext.selected.priorCategories.add(priorCategory);
                            }
                            NVContext.selected.allCategoryChecked = allCat ? 1 : 0;
                        }
                    }
                }
            } else if( NVContext.selected != null ) {
                NVContext.selected.enforceCategory = 0;
            }
            // Posted for every response that is read, including empty ones, where totalCount is
            // 0.
            EventBus.getDefault().post(new NoteListRequestEvent(type, totalCount));
        }
        return true;
    }

    @Override
    public void markReached() {
        notifyUpdate();
    }
    public abstract void notifyUpdate();

}

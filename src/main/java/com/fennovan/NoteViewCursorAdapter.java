/*
 * Binds each note row of a database cursor into a list item: author, company, date, counters,
 * approval state, an editable note body, the first attachment thumbnail, a video count and a
 * profile icon. newView and bindView both go through bindValues, which reads columns by name and
 * sets tags on buttons so that click handlers can recover note ids later. Editing the body saves
 * the text locally, records a pending edit and queues it through Util. displayImage loads the
 * thumbnail with Picasso off the main thread and starts a fresh-URL request when the load fails.
 * The fields project_id, attachFrame and moreButton are shared by all rows and hold whatever the
 * latest bind set.
 */
package com.fennovan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannedString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fennovan.http.S3FreshURLRequest;
import com.fennovan.model.Element;
import com.fennovan.model.PendingNote;
import com.fennovan.model.UserInfo;
import com.fennovan.storage.DataStore;
import com.fennovan.storage.NoteViewStore;
import com.fennovan.util.FontManager;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * The adapter is also the click listener for thumbnails; it opens the image list for the row whose
 * local store id is in the image's tag.
 */
public class NoteViewCursorAdapter extends SimpleCursorAdapter implements View.OnClickListener {
    static final String TAG = "NoteViewCursorAdapter";
    private final Context context;
    private final int layout;
    private static final SimpleDateFormat
            format = new SimpleDateFormat("MM.d.yy|h:mm a", Locale.getDefault());
    /**
     * Request code for startActivityForResult when the image list is opened, from both the
     * thumbnail and the more-photos button.
     */
    public static int DELETE_IMAGE = 11;
    /**
     * Pattern for the updated column, which is read as epoch milliseconds; the default locale
     * supplies the AM/PM marker.
     */
    SimpleDateFormat out = new SimpleDateFormat("MM/dd/yy hh:mm a", Locale.getDefault());
    AlertDialog.Builder alert;
    /**
     * Overwritten on every bind and read only when a click happens, so both image-list launches
     * pass the project of the most recently bound row.
     */
    private int project_id;
    /**
     * attachFrame and moreButton point at the views of the latest bound row; displayImage hides
     * them when an attachment has no thumbnail.
     */
    FrameLayout attachFrame;
    Button moreButton;
    DisplayImageOptions options;

    Picasso picasso;

    public NoteViewCursorAdapter(Context context, int layout, Cursor c, String[] from,
                                 int[] to) {
        super(context, layout, c, from, to);
        this.context = context;
        this.layout = layout;

        // RGB_565 drops alpha and uses two bytes per pixel instead of four; the second downloader
        // argument is the disk cache size limit in bytes.
        picasso = new Picasso.Builder(context)
                .defaultBitmapConfig(Bitmap.Config.RGB_565)
                .downloader(new OkHttp3Downloader(context, Integer.MAX_VALUE)).build();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Binds from the adapter's own cursor, not the parameter, and only when one is set; the
        // adapter's getView then calls bindView, which binds the row again.
        Cursor adapterCursor = this.getCursor();
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(this.layout, parent, false);
        if (adapterCursor != null) {
            bindValues(v, adapterCursor);
        }
        return v;
    }

    /**
     * Rows are recycled, so every branch below sets or resets each view it touches; otherwise a
     * row would keep values from a note shown earlier.
     */
    void bindValues(View view, final Cursor cursor) {
        final int id = cursor.getInt(cursor.getColumnIndex("note_id"));
        final long _db_id = cursor.getLong(cursor.getColumnIndex("_id"));
        ImageView imgView = (ImageView) view.findViewById(R.id.image);
        // onClick reads this tag back to find which note's images to open.
        imgView.setTag(R.string.note_view_store_id, _db_id);
        final int status = cursor.getInt(cursor.getColumnIndex("status"));
        // Stored in the shared field rather than a local, so the listeners below see the value
        // from the latest bind, not from this row.
        project_id = cursor.getInt(cursor.getColumnIndex("project_id"));
        // Computed once per bind and captured by the menu and body listeners, so a change of role
        // takes effect only after the row is bound again.
        boolean allowedToEdit = canEdit(cursor.getInt(cursor.getColumnIndex("account_id")), cursor.getInt(cursor.getColumnIndex("user_id")));

        TextView tv = (TextView) view.findViewById(R.id.date);
        int col_idx = cursor.getColumnIndex("updated");
        // The date view is optional in the layout; the updated column is read only when the view
        // exists.
        if (tv != null) {
            long updated = cursor.getLong(col_idx);
            Date d = new Date(updated);
            tv.setText(out.format(d));
        }
        TextView tv_id = (TextView) view.findViewById(R.id.id);
        TextView tv_name = (TextView) view.findViewById(R.id.name);
        String fn = cursor.getString(cursor.getColumnIndex("first_name"));
        String ln = cursor.getString(cursor.getColumnIndex("last_name"));
        tv_name.setText(fn + " " + ln);
        final TextView tv_company = (TextView) view.findViewById(R.id.company);
        col_idx = cursor.getColumnIndex("company");
        String cname = null;
        // A null or empty company falls back to a fixed default name; otherwise the value is
        // trimmed, so a company of only spaces ends up blank.
        if(cursor.getString(col_idx) != null && !cursor.getString(col_idx).isEmpty()) {
            cname = cursor.getString(col_idx).trim();
        } else {
            cname = "Example Co.";
        }
        tv_company.setText(cname);

        Button b_comment = (Button) view.findViewById(R.id.comment);
        b_comment.setTag(_db_id);

        // A count of 0 gives "Comment", 1 gives "1 Comment" and 4 gives "4 Comments"; a negative
        // count also gives "Comment".
        int comment_count = cursor.getInt(cursor.getColumnIndex("comment_count"));
        String txt = "Comment";
        if (comment_count == 1) {
            txt = "1 Comment";
        } else if (comment_count > 1) {
            txt = comment_count + " Comments";
        }
        b_comment.setText(txt);

        Button b_category = (Button) view.findViewById(R.id.category);
        b_category.setTag(_db_id);

        // The same rule as for comments: 0 gives "Tag Category", 1 gives "1 Category", 3 gives "3
        // Categories".
        int cat_count = cursor.getInt(cursor.getColumnIndex("cat_count"));
        txt = "Tag Category";
        if (cat_count == 1) {
            txt = "1 Category";
        } else if (cat_count > 1) {
            txt = cat_count + " Categories";
        }
        b_category.setText(txt);
        b_category.setEnabled(allowedToEdit);
        Button b_approve = (Button) view.findViewById(R.id.approve);
        // The approve button carries the server note id, while the comment and category buttons
        // carry the local _id.
        b_approve.setTag(id);

        // Status 2 counts as approved, so the button then offers to undo the approval.
        final String status_text = status == 2 ? "Unapprove" : "Approve";
        b_approve.setText(status_text);
        b_approve.setEnabled(allowedToEdit);

        Button b_menu = (Button) view.findViewById(R.id.menu);
        FontManager.markAsIconContainer(b_menu, FontManager.getTypeface(context, "fonts/fontawesome-webfont.ttf"));
        // The tag holds the note id, the row position and the local _id narrowed to int, for
        // example {57, 3, 12}.
        b_menu.setTag(new int[]{id, cursor.getPosition(), (int)_db_id});
        b_menu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View view1){
                PopupMenu popupMenu = new PopupMenu(context, view1);
                popupMenu.getMenuInflater().inflate(R.menu.note_menu, popupMenu.getMenu());
                // The context must be a ProjectDetailActivity, which handles the item clicks; any
                // other host throws ClassCastException on the first tap.
                popupMenu.setOnMenuItemClickListener((ProjectDetailActivity)context);
                // Each item gets the tapped button as its action view, so the button and its tag
                // array can be reached from the clicked item.
                popupMenu.getMenu().findItem(R.id.add_photo).setActionView(view1);
                popupMenu.getMenu().findItem(R.id.location).setActionView(view1);
                popupMenu.getMenu().findItem(R.id.issue).setActionView(view1);
                popupMenu.getMenu().findItem(R.id.delete).setActionView(view1);
                if(!allowedToEdit) {
                    popupMenu.getMenu().findItem(R.id.add_photo).setEnabled(false);
                    popupMenu.getMenu().findItem(R.id.issue).setEnabled(false);
                    popupMenu.getMenu().findItem(R.id.delete).setEnabled(false);
                }
                // An audio record with a positive id means the note has audio; only then is the
                // play item shown.
                if(NoteViewStore.instance().getAudio(id).id > 0){
                    popupMenu.getMenu().findItem(R.id.play_audio).setActionView(view1);
                    popupMenu.getMenu().findItem(R.id.play_audio).setVisible(true);
                }else{
                    popupMenu.getMenu().findItem(R.id.play_audio).setVisible(false);
                }

                popupMenu.show();
            }
        });

        final Button contentView = (Button) view.findViewById(R.id.content);
        final int isLocal = cursor.getInt(cursor.getColumnIndex("is_local"));
        final String note_text = cursor.getString(cursor.getColumnIndex("note_text"));
        // Reset on every bind because a recycled row may still have the grey background set for
        // pending notes below.
        contentView.setBackgroundColor(Color.TRANSPARENT);
        View.OnClickListener ocl = new View.OnClickListener() {
            public void onClick(View v) {

                // Users who may not edit get no dialog at all.
                if(!allowedToEdit) {
                    return;
                }
                alert = new AlertDialog.Builder(context);
                final EditText edittext= new EditText(context);
                if(contentView.getText() == null) {
                    edittext.setText(null);
                } else {
                    edittext.setText(contentView.getText());
                }


                alert.setView(edittext);

                alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Save pending edit to the db.
                        String note_text = Html.toHtml(edittext.getEditableText());
                        if(note_text.isEmpty()) {
                            return;
                        }
                        // The pending edit names the note by its server confirmation id, while the
                        // local row is updated by _db_id.
                        long note_id = NoteViewStore.instance().getConfirmationIdByDatabaseId(_db_id);
                        // The local text changes even when no user or project is selected; in that
                        // case no pending edit is queued and the activity is not restarted.
                        NoteViewStore.instance().updateNoteTextByDatabaseId(_db_id, note_text);
                        if(NVContext.userinfo != null && NVContext.selected != null) {
                            long edit_pkey = NoteViewStore.instance().savePendingEdit(NVContext.userinfo.subscriberid,
                                    DataStore.getData(NVContext.USERNAME),
                                    DataStore.getData(NVContext.PASSWORD),
                                    NVContext.selected.id,
                                    (int) note_id, NVContext.EDIT, note_text, PendingNote.PENDING);
                            // Queues the stored edit by its primary key; ProjectDetailActivity is
                            // then started again after the dialog closes.
                            Util.queueEdit(context, edit_pkey);
                            contentView.setText(edittext.getEditableText());
                            dialog.dismiss();
                            Intent intent = new Intent(context, ProjectDetailActivity.class);
                            context.startActivity(intent);
                        }
                    }
                });

                alert.setNegativeButton("Cancel",null);

                alert.show();
            }
        };
        contentView.setOnClickListener(ocl);
        // Stored text is HTML; it is parsed and copied into a SpannedString for display.
        if(note_text != null) {
            CharSequence csq = new SpannedString( Html.fromHtml(note_text) );
            contentView.setText(csq);
        } else if(isLocal == 1 || status == 2) {
            if(NoteViewStore.instance().getAudio(id).id > 0){
                contentView.setText("<Transcription Pending>");
            }else{
                contentView.setText("Syncing");
            }
            contentView.setBackgroundColor(Color.LTGRAY);
            contentView.setOnClickListener(null);
        } else {
            // Cleared so that a recycled row does not keep another note's text.
            contentView.setText(null);
        }

	String thumbpath = cursor.getString(cursor.getColumnIndex("thumb_path"));
    final int thumb_width = cursor.getInt(cursor.getColumnIndex("thumb_width"));
    final int thumb_height = cursor.getInt(cursor.getColumnIndex("thumb_height"));

    DisplayMetrics metrics = new DisplayMetrics();
    ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int w = metrics.widthPixels;
    moreButton = (Button) view.findViewById(R.id.more_photos);
    attachFrame = (FrameLayout) view.findViewById(R.id.frame);

	// An empty string and the literal text "null" both count as no thumbnail.
	if(thumbpath == null || thumbpath.equals("") || thumbpath.equals("null")) {
        attachFrame.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
    } else if (imgView.getDrawable() == null){
		imgView.setImageResource(R.drawable.placeholder);
		ViewGroup.LayoutParams params = imgView.getLayoutParams();
                float scale = NVContext.context.getResources().getDisplayMetrics().density;
                params.width = w;
                imgView.setLayoutParams(params);
	}

        // attach_count decides the frame's final visibility and overrides the thumb_path check
        // above.
        int attach_count = cursor.getInt(cursor.getColumnIndex("attach_count"));
        if (attach_count > 0) {
            attachFrame.setVisibility(View.VISIBLE);
            // Only the first attachment is drawn here; the others are reached through the more
            // button.
            List<Element> attachments = NoteViewStore.instance().getAttachments(id);
            if (attachments.size() > 0) {
                displayImage(attachments.get(0), view, attach_count, w, imgView);
            }
            moreButton.setTag(_db_id);
            if (attach_count > 1) {

                moreButton.setVisibility(View.VISIBLE);
                String more_photo_text;
                // Counts the extras not drawn: 4 attachments show "+3".
                more_photo_text = "+"+(attach_count - 1);
                moreButton.setText(more_photo_text);
                moreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ImageListViewActivity.class);
                        // The tag is the boxed local _id set above; it is turned into the server
                        // id and passed as the note_id extra.
                        long id = NoteViewStore.instance().getConfirmationIdByDatabaseId((long) v.getTag());
                        intent.putExtra(context.getString(R.string.note_id), id);
                        intent.putExtra("project_id", project_id);
                        ((Activity) context).startActivityForResult(intent, DELETE_IMAGE);
                    }
                });
            } else {
                moreButton.setVisibility(View.GONE);
            }
        } else {
            attachFrame.setVisibility(View.GONE);
        }

        // The video button's tags carry the note id, company and author name for whatever handles
        // its click.
        int video_count = cursor.getInt(cursor.getColumnIndex("video_count"));
        Button video_button = (Button) view.findViewById(R.id.video);
        video_button.setTag(id);
        video_button.setTag(R.string.company, cname);
        video_button.setTag(R.string.name, fn + " " + ln);
        String video_text = "";
        // A count of 0 hides the button, 1 gives "1 Video" and 3 gives "3 Videos".
        if(video_count == 1) {
            video_button.setVisibility(View.VISIBLE);
            video_text = "1 Video";
        } else if(video_count > 1) {
            video_button.setVisibility(View.VISIBLE);
            video_text = video_count + " Videos";
        } else {
            video_button.setVisibility(View.GONE);
        }

        video_button.setText(video_text);
        String profileUrl = cursor.getString(cursor.getColumnIndex("profile_icon"));
        final ImageView profileIcon = (ImageView) view.findViewById(R.id.profile_icon);
        // Both null and the text "null", in any case, mean no icon; loader errors are only logged.
        if(profileUrl != null && !"null".equalsIgnoreCase(profileUrl)) {
            if (profileIcon != null) {
                try {
                    ImageLoader.getInstance().displayImage(profileUrl, profileIcon);
                }catch (Exception e) {
                    Log.i(TAG, "bindValues: ImageLoader error: " + e.getMessage());
                }
            }
        } else {
            profileIcon.setImageResource(R.drawable.person_half_2);
        }

    }

    public void toggle_approve(View v) {

        System.out.println("toggle approve");

    }
    /**
     * Any exception from bindValues, such as a non-numeric role id in canEdit, is printed and the
     * row is left partly bound instead of failing the list.
     */
    public void bindView(View view, Context context, Cursor cursor) {
        if(view != null && cursor != null) {
            try {
                bindValues(view, cursor);
            } catch (Exception e) {
                System.out.println("*** bindValues(v, c):: Exception ***");
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * Shows the element's thumbnail in imgView; an element without one hides the frame and more
     * button of the latest bound row instead.
     */
    void displayImage(final Element elem, View v,  int attach_count, final int window_width, final ImageView imgView) {
        if (elem.thumbnail != null && !elem.thumbnail.equals("null")) {
            imgView.setOnClickListener(this);
            // Pairs the element with the count; onPostExecute compares the element to decide
            // whether this view still wants the result.
            imgView.setTag(R.string.note_element, new Object[]{elem, attach_count});
            final ProgressBar spinner = (ProgressBar) v.findViewById(R.id.loading);
            // The version is forced to 1 before the fresh-URL request below reads it.
            elem.version = 1;
            // The constructor already sets the field, so this builder runs only when it has been
            // set to null.
            if (picasso == null) {
                picasso = new Picasso.Builder(context)
                        .defaultBitmapConfig(Bitmap.Config.RGB_565)
                        .downloader(new OkHttp3Downloader(context, Integer.MAX_VALUE))
                        .executor(Executors.newSingleThreadExecutor()).build();
            }
            // Picasso's get() blocks, so the load runs on the AsyncTask background thread and the
            // bitmap is applied in onPostExecute.
            new AsyncTask<Void, Void, Void>() {
                Bitmap bitmap;
                final int wwidth = window_width;
                protected void onPreExecute() {
                    spinner.setVisibility(View.VISIBLE);
                }

                protected Void doInBackground(Void... params) {
                    try {
                        // Online loads skip the memory cache for both reading and writing;
                        // resize(wwidth, 0) scales to the screen width and keeps the aspect ratio,
                        // so a 2000x1500 thumbnail on a 1080-pixel screen becomes 1080x810.
                        if (isOnline()) {
                            RequestCreator req = picasso.load(elem.thumbnail)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                    .resize(wwidth, 0);
                            bitmap = req.get();
                        } else {
                            // When offline, NetworkPolicy.OFFLINE limits Picasso to its disk
                            // cache, so only thumbnails fetched before can appear.
                            bitmap = picasso
                                    .load(elem.thumbnail)
                                    .networkPolicy(NetworkPolicy.OFFLINE)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                    .resize(wwidth, 0)
                                    .get();
                        }

                    } catch (Exception e) {
                        Log.d("noteviewcursor", "e: " + e.getMessage());
                        // The stored URL may have expired; request a fresh one for the attachment.
                        if (NVContext.userinfo != null) {
                            try {
                                // The request uses the stored credentials and the jpg type; its
                                // callback only changes the URL for later binds, and the bitmap of
                                // this load stays null.
                                new S3FreshURLRequest(NVContext.userinfo.subscriberid,
                                        DataStore.getData(NVContext.USERNAME),
                                        DataStore.getData(NVContext.PASSWORD),
                                        elem.project_id,
                                        (int) elem.note_id, elem.id, elem.version, "jpg", true) {
                                    @Override
                                    public void finished(int status, final String newurl) {
                                        if (newurl != null && !newurl.equals("") && !newurl.equals("null")) {
                                            // Only a usable URL replaces the thumbnail, in memory
                                            // and in the stored path.
                                            elem.thumbnail = newurl;
                                            NoteViewStore.instance().updateAttachmentPath(elem.note_id, elem.id, newurl);
                                        }
                                    }
                                };
                            } catch (Exception e1) {
                                Log.d("noteviewcursor", "note_id: " + elem.note_id + " e1: " + e1.getMessage());
                            }
                        }
                    }
                    return null;
                }

                protected void onPostExecute(Void result) {
                    // Runs on the main thread and sets the result even when it is null, unless the
                    // row was bound again to another element meanwhile.
                    if (((Object[]) imgView.getTag(R.string.note_element))[0] == elem) {
                        imgView.setImageBitmap(bitmap);
                        spinner.setVisibility(View.GONE);
                    }
                }

            }.execute();

        } else {
            if(attachFrame != null) {
                attachFrame.setVisibility(View.GONE);
            }
            if(moreButton != null) {
                moreButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The tag must be the boxed long store id set in bindValues; a view without it fails the
     * unboxing cast.
     */
    public void onClick(View view) {
        Intent intent = new Intent(context, ImageListViewActivity.class);
        intent.putExtra(context.getString(R.string.note_id),
                NoteViewStore.instance().getConfirmationIdByDatabaseId((long)view.getTag(R.string.note_view_store_id)));
        intent.putExtra("project_id", project_id);
        ((Activity) context).startActivityForResult(intent, DELETE_IMAGE);

    }

    /**
     * A network that is still connecting counts as online, so the network load may still fail and
     * fall into the refresh path.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when user, account or selected project data is missing, or when the owner or
     * role id is empty.
     */
    private boolean canEdit(int account_id, int user_id) {
        if(NVContext.userinfo == null || NVContext.userinfo.subscriberid == null || NVContext.userinfo.accountid == null
                || NVContext.selected == null || NVContext.selected.ownerid.equals("") || NVContext.selected.roleid.equals("")) {
            return false;
        }

        boolean allowedToEdit = false;

        // Roles below 3 can edit notes of their own account; the creator can always edit the note
        int role_id = Integer.parseInt(NVContext.selected.roleid);
        int my_id = Integer.parseInt(NVContext.userinfo.subscriberid);
        int my_account_id = Integer.parseInt(NVContext.userinfo.accountid);
        // && binds tighter than ||: role 2 in the same account may edit, role 4 may edit only
        // notes it created, and the creator may edit from any account.
        if(role_id < 3 && my_account_id == account_id || user_id == my_id) {
            allowedToEdit = true;
        }
        return allowedToEdit;
    }

}

/*
 * Binds rows of a note cursor to a list item layout, reading the type, created, status and
 * confirm_id columns. Both newView and bindView go through bindValues, which sets the type icon,
 * the formatted creation time, a colored status label and the confirmation text. Each view lookup
 * is null-checked, so a layout missing any of these views still binds. Every present view is
 * written on each call, including the cases that clear it, so a recycled row never keeps values
 * from an earlier note.
 */
package com.fennovan;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class is a custom cursor adapter to bind cursor values to the Note View
 */
public class NoteCursorAdapter extends SimpleCursorAdapter {

    /**
     * Shared by all instances. The pattern gives a two-digit month, an unpadded day and a
     * two-digit year, then a bar and a 12-hour time with AM/PM marker, in the device locale.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("MM.d.yy|h:mm a",Locale.getDefault());
    private final int layout;
    private final Context context;

    public NoteCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to){
        super (context, layout, c, from, to);
        this.context = context;
        this.layout = layout;
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent){
        // Binds from the adapter's own cursor rather than the parameter c.
        Cursor fromCursor = getCursor();
        LayoutInflater i = LayoutInflater.from(context);
        // attachToRoot is false because the list view attaches the row itself.
        View v = i.inflate(layout, parent, false);
        bindValues(v, fromCursor);
        return v;
    }
    @Override
    public void bindView(View v, Context context, Cursor c){
        bindValues(v, c);
    }

    /**
     * This function binds the cursor values of note to the icon, date, status and confirmation id views
     * @param view the note row view
     * @param cursor the cursor positioned at the note
     */
    void bindValues(View view, Cursor cursor){
        //type
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        ImageView typeV = (ImageView) view.findViewById(R.id.note_icon);
        if (typeV != null){
            switch (type){
                // Type 0 and unknown types show no icon, also on a reused row.
                case 0:
                    typeV.setImageDrawable(null);
                    break;
                case 1:
                    typeV.setImageResource(R.drawable.black_wifi);
                    break;
                case 2:
                    typeV.setImageResource(R.drawable.camera_copy);
                    break;
                case 3:
                    typeV.setImageResource(R.drawable.icon_movie);
                    break;
                case 4:
                    typeV.setImageResource(R.drawable.simpleicons_business_note);
                    break;
                default:
                    typeV.setImageDrawable(null);
                    break;
            }
        }

        //createdDate
        TextView dateTV = (TextView) view.findViewById(R.id.date);
        int createDateIndex = cursor.getColumnIndex("created");
        // Read as milliseconds since the epoch, which is what Date(long) expects.
        long longDate = cursor.getLong(createDateIndex);
        String strDate = format.format(new Date(longDate));
        if (dateTV != null){
            dateTV.setText(strDate);
        }

        //Status (Pending, In Queue, Sent, Being Sent)
        TextView statusTV = (TextView) view.findViewById(R.id.status);
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        if (statusTV != null){
            String strStatus = "";
            // Every branch also sets the right-hand drawable, so a reused row drops its previous
            // color. The drawable is red for In Queue, green for Sent and yellow otherwise.
            switch (status){
                case 4:
                    strStatus = "In Queue";
                    statusTV.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_red,0);
                    break;
                case 3:
                    strStatus = "Sent";
                    statusTV.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_green,0);
                    break;
                case 2:
                    strStatus = "Being Sent";
                    statusTV.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_yellow,0);
                    break;
                // Any code other than 2, 3 or 4 shows Pending, including 0 and unknown values.
                default:
                    strStatus = "Pending";
                    statusTV.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_yellow,0);
                    break;
            }
            statusTV.setText(strStatus);
        }

        //ConfirmationId
        TextView idTV = (TextView) view.findViewById(R.id.id);
        String confirmId = cursor.getString(cursor.getColumnIndex("confirm_id"));
        // Null or whitespace-only ids clear the text, so a reused row shows no stale id.
        if (confirmId == null || confirmId.trim().isEmpty()) {
            confirmId = "";
        }
        else {
            // The untrimmed value is used here, so " 42 " shows as "ID# =  42 ".
            confirmId = "ID# = " + confirmId;
        }
        if (idTV != null){
            idTV.setText(confirmId);
        }
    }

}

/*
 * Binds one comment row per cursor position. It reads the comment, created and author columns by
 * name and writes them into three TextViews, with created shown as a formatted local date and
 * time. newView inflates the row and binds it straight away when a cursor is set, and bindView
 * rebinds rows that are reused.
 */
package com.fennovan;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommentsCursorAdapter extends SimpleCursorAdapter 
{
    private final Context context; 
    private final int layout;  
    /**
     * The pattern gives a two-digit month, day and year, then a 12-hour time with an AM/PM marker,
     * in the device's default locale.
     */
    SimpleDateFormat out = new SimpleDateFormat("MM/dd/yy hh:mm a", Locale.getDefault());
        
    public CommentsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) 
    {
        super(context, layout, c, from, to);
        this.context = context;
        this.layout = layout;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) 
    {
        // The row is filled from the adapter's current cursor, and only when one is set.
        Cursor c = getCursor();
        
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(layout, parent, false);
        if (c != null)
        {
            bindValues(v, c);
        }
        return v;
    }
    
    void bindValues(View v, Cursor c)
    {
        TextView view = (TextView)v.findViewById(R.id.content);
        String comment = c.getString(c.getColumnIndex("comment"));
        view.setText(comment);
        view = (TextView)v.findViewById(R.id.created);
        // created is read as a long, and Date treats it as milliseconds since the epoch before it
        // is formatted in the device's time zone.
        int index = c.getColumnIndex("created");              
        long created = c.getLong(index);
        view.setText(out.format(new Date(created)));
        view = (TextView)v.findViewById(R.id.author);
        String author = c.getString(c.getColumnIndex("author")); 
        view.setText(author);
    }
    
    @Override
    public void bindView(View v, Context context, Cursor c)
    {
        bindValues(v, c);
    }    
}

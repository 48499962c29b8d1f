/*
 * A list adapter for video rows that fills each row's created time from the cursor, plus an author
 * name and company given once at construction and shown the same on every row. newView inflates a
 * row and binds it at once, and bindView rebinds reused rows, both through bindValues, so the from
 * and to arrays passed to the parent do not set the row text.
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

public class VideoCursorAdapter extends SimpleCursorAdapter {

    private final Context context;

    private final int layout;
    String company;
    String name;
    /**
     * Twelve-hour clock with an AM/PM marker, in the default locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy, hh:mm:ss a");

	public VideoCursorAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, String company, String name) {
		super(context, layout, c, from, to);

		this.context = context;
		this.layout = layout;
        this.company = company;
        this.name = name;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

	  // The adapter's own cursor, which the framework has already moved to the row being built.
	  Cursor c = getCursor();

      LayoutInflater inflater = LayoutInflater.from(context);

      View v = inflater.inflate(layout, parent, false);

      bindValues(v, c);

	  return v;
	}

    void bindValues(View v, Cursor c) {
      TextView tv;

        tv = (TextView) v.findViewById(R.id.created);
        int index = c.getColumnIndex("created");
        // Read as epoch milliseconds, as the Date constructor expects.
        long created = c.getLong(index);
        tv.setText(dateFormat.format(new Date(created)));
        tv = (TextView) v.findViewById(R.id.author);

        tv.setText(name);
        tv = (TextView) v.findViewById(R.id.company);

        tv.setText(company);

    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        bindValues(v, cursor);
    }

}

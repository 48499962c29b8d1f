/*
 * Fills navigation-drawer rows from a fixed String array, each row holding an IconTextView and a
 * label. getView reads the text straight from the array and caches both child views in a
 * ViewHolder stored as the row's tag, so recycled rows skip findViewById. The icon depends only on
 * the row's position, not on its text.
 */
package com.fennovan.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.fennovan.R;

public class NavOptionsAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Same array handed to the superclass; getView indexes it directly by position, so it must be
     * at least as long as the adapter's item count.
     */
    private final String[] navOptions;
    private final int layout;

    public NavOptionsAdapter(Context context, int layout, String[] objects) {
        super(context, layout, objects);
        this.context = context;
        this.layout = layout;
        this.navOptions = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        String navOption = navOptions[position];
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // With a null parent, the root's layout params in the row layout are not applied
            // against the list.
            convertView = layoutInflater.inflate(layout, null);
            viewHolder = new ViewHolder();

            viewHolder.icon = convertView.findViewById(R.id.icvNavDrawerListItem);
            viewHolder.option = convertView.findViewById(R.id.tvNavDrawerListItem);

            // The else branch casts this tag back, so every row this adapter inflates carries a
            // ViewHolder.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        IconDrawable icon = null;
        // Only positions 0 to 2 get an icon; for later positions icon stays null and no background
        // is set.
        switch (position) {
            case 0:
                icon = new IconDrawable(context,
                        FontAwesomeIcons.fa_cog).colorRes(android.R.color.darker_gray);
                break;
            case 1:
                icon = new IconDrawable(context,
                        FontAwesomeIcons.fa_life_ring).colorRes(android.R.color.darker_gray);
                break;
            case 2:
                icon = new IconDrawable(context,
                        FontAwesomeIcons.fa_sign_out).colorRes(android.R.color.darker_gray);
                break;
        }
        // setBackground(Drawable) exists only from API 16 (JELLY_BEAN); on older devices no icon
        // is drawn.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            if (icon != null) viewHolder.icon.setBackground(icon);
        }
        viewHolder.option.setText(navOption);
        return convertView;
    }

    /**
     * Inner class holding the two child views, looked up once per inflated row.
     */
    private class ViewHolder {
        IconTextView icon;
        TextView option;
    }
}

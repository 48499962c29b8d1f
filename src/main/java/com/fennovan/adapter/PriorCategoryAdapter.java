/*
 * Binds each PriorCategory to a multiple-choice row: a CheckedTextView showing the name and the
 * category's isChecked flag, and a count coloured red at zero and green otherwise. Recycled rows
 * are refilled on every call.
 */
package com.fennovan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.fennovan.R;
import com.fennovan.model.PriorCategory;

import java.util.List;

public class PriorCategoryAdapter extends ArrayAdapter<PriorCategory> {
    public PriorCategoryAdapter(Context context, List<PriorCategory> pcl) {
        super(context, 0, pcl);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PriorCategory category = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.prior_category_list_item_multiple_choice, parent, false);
        }
        CheckedTextView checkedTextView = (CheckedTextView) convertView.findViewById(R.id.tvCatChecked);
        TextView count = (TextView) convertView.findViewById(R.id.tvAddedCatsNumbers);
        checkedTextView.setText(category.name);
        // Check state comes from the model on each bind, so a reused row shows this item's state,
        // not that of the row it last held.
        checkedTextView.setChecked(category.isChecked);
        count.setText(String.valueOf(category.count));
        // Both branches set a colour, so a recycled row never keeps its former item's colour.
        if (category.count == 0) count.setTextColor(Color.RED);
        else count.setTextColor(Color.GREEN);
        return convertView;
    }
}

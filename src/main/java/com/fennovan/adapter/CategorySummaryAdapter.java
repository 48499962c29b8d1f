/*
 * Binds each PriorCategory to a category_summary_list_item row: its name, its count in red when
 * zero and green otherwise, and an icon-font TextView shown only when the category has an image.
 * Rows come from ArrayAdapter's list, and inflated rows are reused when the list passes one back.
 */
package com.fennovan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennovan.R;
import com.fennovan.model.PriorCategory;
import com.fennovan.util.FontManager;

import java.util.List;

public class CategorySummaryAdapter extends ArrayAdapter<PriorCategory> {
	public CategorySummaryAdapter(Context context, List<PriorCategory> pcl) {
		super(context, 0, pcl);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PriorCategory category = getItem(position);
		// Inflate only when the ListView offers no recycled row; otherwise the old row is
		// refilled, so every field below has to be set on each call.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.category_summary_list_item, parent, false);
		}
		final TextView tvCatName = (TextView) convertView.findViewById(R.id.tvCatName);
		final TextView tvCatCount = (TextView) convertView.findViewById(R.id.tvAddedCatsNumbers);
		tvCatName.setText(category.name);
		tvCatCount.setText(String.valueOf(category.count));
		// Zero is red; any other value, including a negative one, is green.
		if (category.count == 0) tvCatCount.setTextColor(Color.RED);
		else tvCatCount.setTextColor(Color.GREEN);

		TextView hasPicture = (TextView) convertView.findViewById(R.id.hasPicture);
		Typeface typeface = FontManager.getTypeface(getContext(), "fonts/fontawesome-webfont.ttf");
		FontManager.markAsIconContainer(hasPicture, typeface);
		// GONE rather than INVISIBLE, so rows without an image reserve no space for the icon.
		if (category.hasImage) {
			hasPicture.setVisibility(View.VISIBLE);
		} else hasPicture.setVisibility(View.GONE);

		return convertView;
	}
}

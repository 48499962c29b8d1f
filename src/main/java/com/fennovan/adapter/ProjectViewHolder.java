/*
 * Holds one project card or divider row for ProjectAdapter and forwards clicks on card_view to a
 * CardClickListener, together with the position recorded at bind time. The constructor wires the
 * click and sets a building icon on every holder, so both layouts must contain card_view and
 * imgProjectImage.
 */
package com.fennovan.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.fennovan.NVContext;
import com.fennovan.R;
import com.fennovan.model.Project;

public class ProjectViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener {
    public CardClickListener cardClickListener;
    private final CardView cardView;
    private final TextView tvText;
    private final ImageView imgProject;
    public Project project;
    /**
     * Position from the last bind, not the adapter's live position; onClick reports this value.
     */
    private int mPosition;

    public interface CardClickListener {
        void onCardClick(View card, int position);
    }

    public ProjectViewHolder(View itemView, CardClickListener ccl) {
        super(itemView);
        cardView = itemView.findViewById(R.id.card_view);
        tvText = itemView.findViewById(R.id.tvProjectName);
        imgProject = itemView.findViewById(R.id.imgProjectImage);
        cardClickListener = ccl;
        cardView.setOnClickListener(this);

        imgProject.setImageDrawable(new IconDrawable(NVContext.context,
                FontAwesomeIcons.fa_building).colorRes(R.color.blue));
    }

    public void bind(Project p, int pos){
        // Any exception, such as a null p or a layout without tvProjectName, is swallowed, and
        // project and mPosition may already be set while the text is not.
        try {
            this.project = p;
            mPosition = pos;
            tvText.setText(p.name);
        }catch (Exception ignored){
        }
    }

    @Override
    public void onClick(View v) {
        cardClickListener.onCardClick(cardView, mPosition);
    }
}

/*
 * Feeds a RecyclerView of project cards with divider rows mixed in once recently opened projects
 * have been recorded. getItemViewType reads the recent count from the shared NVContext.data
 * preferences to pick divider or card types, and onCreateViewHolder builds either a clickable card
 * or an inert divider. A card click stores the project in NVContext.selected, updates the
 * recent-project slots in the same preferences, then opens ProjectDetailActivity.
 */
package com.fennovan.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fennovan.NVContext;
import com.fennovan.ProjectDetailActivity;
import com.fennovan.R;
import com.fennovan.model.Project;

import java.util.ArrayList;
import java.util.List;

public class ProjectAdapter extends RecyclerView.Adapter<ProjectViewHolder> {
    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder gives NORNAL the card layout
     * and any other type the divider layout.
     */
    public static final int DIVIDER1 = 1;
    public static final int NORNAL = 2;
    public static final int DIVIDER2 = 3;

    private final Context context;
    private final LayoutInflater inflater;
    private List<Project> projectList;

    public ProjectAdapter(Context context, List<Project> projectList) {
        inflater = LayoutInflater.from(context);
        this.projectList = projectList;
        this.context = context;
    }

    @Override
    public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == NORNAL) {
            View itemView = inflater.inflate(R.layout.project_card, parent, false);
            return new ProjectViewHolder(itemView, new ProjectViewHolder.CardClickListener() {
                @Override
                public void onCardClick(View card, int position) {
                    // The position is the one recorded at the holder's last bind and indexes
                    // projectList directly, so the list holds one entry per row, divider rows
                    // included.
                    NVContext.selected = projectList.get(position);

                    // remember up to three recently opened projects
                    int recent = NVContext.data.getInt("Recent_Project_Number", 0);
                    // Slots fill in order 1, 2, 3 while Recent_Project_Number counts them, and an
                    // id already stored is skipped. Example: with ids 5 and 8 stored (number 2),
                    // opening 8 changes nothing, while opening 9 writes slot 3 and sets the number
                    // to 3.
                    if (recent == 0) {
                        NVContext.data.edit().putInt("Recent_Project_1", NVContext.selected.id).apply();
                        NVContext.data.edit().putInt("Recent_Project_Number", 1).apply();
                    } else if (recent == 1) {
                        if (NVContext.selected.id != NVContext.data.getInt("Recent_Project_1", 0)) {
                            NVContext.data.edit().putInt("Recent_Project_2", NVContext.selected.id).apply();
                            NVContext.data.edit().putInt("Recent_Project_Number", 2).apply();
                        }
                    } else if (recent == 2) {
                        if (NVContext.selected.id != NVContext.data.getInt("Recent_Project_2", 0) && NVContext.selected.id != NVContext.data.getInt("Recent_Project_1", 0)) {
                            NVContext.data.edit().putInt("Recent_Project_3", NVContext.selected.id).apply();
                            NVContext.data.edit().putInt("Recent_Project_Number", 3).apply();
                        }
                    } else if (recent == 3) {
                        // With all three slots full, a new id shifts the slots left: 5, 8, 9 and
                        // then opening 4 gives 8, 9, 4, with the number staying 3. Slot 2 is read
                        // before it is overwritten and slot 3 before it is overwritten, so the
                        // three writes must run in this order.
                        if (NVContext.selected.id != NVContext.data.getInt("Recent_Project_3", 0) && NVContext.selected.id != NVContext.data.getInt("Recent_Project_2", 0) && NVContext.selected.id != NVContext.data.getInt("Recent_Project_1", 0)) {
                            NVContext.data.edit().putInt("Recent_Project_1", NVContext.data.getInt("Recent_Project_2", 0)).apply();
                            NVContext.data.edit().putInt("Recent_Project_2", NVContext.data.getInt("Recent_Project_3", 0)).apply();
                            NVContext.data.edit().putInt("Recent_Project_3", NVContext.selected.id).apply();
                        }
                    }
                    Intent intent = new Intent(context, ProjectDetailActivity.class);
                    // Names this adapter as the launcher; the project itself reaches the next
                    // screen through NVContext.selected, not through the Intent.
                    intent.putExtra("parentOfProjectDetail", "ProjectAdapter");
                    context.startActivity(intent);
                }
            });
        } else {
            View dividerView = inflater.inflate(R.layout.projectlist_divider, parent, false);
            // Divider holders still need a listener, because ProjectViewHolder calls it on every
            // card click; this one does nothing.
            return new ProjectViewHolder(dividerView, new ProjectViewHolder.CardClickListener() {
                @Override
                public void onCardClick(View card, int position) {

                }
            });
        }
    }

    @Override
    public void onBindViewHolder(ProjectViewHolder holder, int position) {
        // Runs for divider rows too, so each position needs a Project in the list.
        Project current = projectList.get(position);
        holder.bind(current, position);
    }

    @Override
    public int getItemCount() {
        return projectList.size();
    }

    public void setProjects(List<Project> projects) {
        // Keeps a copy of the given list; unlike clear(), no notify call is made here.
        projectList = new ArrayList<>(projects);
    }

    public void clear() {
        // Before any setProjects call this is the caller's own list from the constructor, so
        // clearing it empties that list as well.
        projectList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with recent = 2, position 0 is DIVIDER1, positions 1 and 2 are cards, position
        // 3 is DIVIDER2 and every later position is a card; with recent = 0 every row is a card.
        int recent = NVContext.data.getInt("Recent_Project_Number", 0);
        if (recent == 0) {
            return NORNAL;
        }
        if (position == 0) {
            return DIVIDER1;
        } else if (position == recent + 1) {
            return DIVIDER2;
        } else {
            return NORNAL;
        }
    }
}

package com.fennovan;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.fennovan.model.Element;
import com.fennovan.storage.NoteViewStore;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Lists the images attached to one note (the long confirmation id in the R.string.note_id extra)
 * and lets the user delete one from the device's copy of the note. The server has no edit for
 * removing an image, so the delete stays local. After a delete the result is RESULT_OK with no
 * data, which makes ProjectDetailActivity refresh its list.
 */
public class ImageListViewActivity extends ListActivity {

    long note_id;
    List<Element> images;
    ArrayAdapter<Element> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NVContext.context = this;
        setContentView(R.layout.activity_image_list_view);
        note_id = getIntent().getLongExtra(getString(R.string.note_id), -1);
        images = NoteViewStore.instance().getAttachments(note_id);
        mAdapter = new ArrayAdapter<Element>(this, R.layout.image_list_item, images) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.image_list_item, parent, false);
                Element image = getItem(position);
                ImageView imageView = (ImageView) row.findViewById(R.id.imageListImage);
                imageView.setImageDrawable(null);
                if (image.thumbnail != null && !image.thumbnail.equals("null"))
                    ImageLoader.getInstance().displayImage(image.thumbnail, imageView);
                View delete = row.findViewById(R.id.imageListDelete);
                delete.setTag(image);
                delete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        confirmDelete((Element) v.getTag());
                    }
                });
                return row;
            }
        };
        setListAdapter(mAdapter);
    }

    void confirmDelete(final Element image) {
        new AlertDialog.Builder(this)
                .setMessage("Do you really want to delete this image?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        NoteViewStore.instance().deleteAttachment(image);
                        mAdapter.remove(image);
                        setResult(RESULT_OK);
                    }
                })
                .setNegativeButton("NO", null)
                .create().show();
    }
}

/*
 * Loads every image path from the media store once in onCreate into imagePaths, which the grid
 * adapter shows. The adapter and the click handlers share imagePaths and the insertion-ordered
 * selected set: a tap toggles a path in selected, each bound cell takes its check from selected,
 * and Done turns selected into the result.
 */
package com.fennovan;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Picks one or more of the device's images, newest first. Done returns RESULT_OK with the String
 * extra "data": the absolute paths of the picked images joined by '|', for example
 * "/sdcard/DCIM/a.jpg|/sdcard/DCIM/b.jpg". Back returns RESULT_CANCELED. Needs
 * READ_EXTERNAL_STORAGE, which the caller asks for first.
 */
public class CustomPhotoGalleryActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * onItemClick looks up grid positions here directly, so this list must stay the same one the
     * adapter was built on.
     */
    ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * In the order the images were picked.
     */
    Set<String> selected = new LinkedHashSet<String>();
    ArrayAdapter<String> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_photo_gallery);

        // Only the DATA column (the file path) is read, and DATE_ADDED descending puts the newest
        // image at position 0.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    if (cursor.getString(0) != null)
                        imagePaths.add(cursor.getString(0));
                }
            } finally {
                // Closed in finally, so the cursor is freed even when reading a row throws.
                cursor.close();
            }
        }

        mAdapter = new ArrayAdapter<String>(this, R.layout.gallery_item, imagePaths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused, so the image and the checkbox are set on every bind,
                // both on and off; otherwise a reused cell would keep the previous image's check.
                View item = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.gallery_item, parent, false);
                String path = getItem(position);
                ImageLoader.getInstance().displayImage("file://" + path, (ImageView) item.findViewById(R.id.galleryImage));
                ((CheckBox) item.findViewById(R.id.galleryCheck)).setChecked(selected.contains(path));
                return item;
            }
        };
        GridView grid = (GridView) findViewById(R.id.galleryGrid);
        // With no images on the device, the galleryEmpty view shows in place of the grid.
        grid.setEmptyView(findViewById(R.id.galleryEmpty));
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);
        findViewById(R.id.galleryDone).setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = imagePaths.get(position);
        // remove returns false when the path was not picked, so this one call both unpicks a
        // picked image and tells when to add a new one, which then goes to the end of the pick
        // order.
        if (!selected.remove(path))
            selected.add(path);
        ((CheckBox) view.findViewById(R.id.galleryCheck)).setChecked(selected.contains(path));
    }

    @Override
    public void onClick(View v) {
        // Done with nothing picked keeps the screen open rather than returning an empty "data".
        if (selected.isEmpty()) {
            Toast.makeText(this, "Please select at least one image", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent result = new Intent();
        // The join follows the pick order: picking b, then a, then unpicking and repicking b gives
        // "a|b", because b is removed and added again at the end.
        result.putExtra("data", TextUtils.join("|", selected));
        setResult(RESULT_OK, result);
        finish();
    }
}

/*
 * Loads a photo from the URI passed in the launching intent and turns it upright, using its EXIF
 * orientation or the content provider's. It scales the photo down when it is large and shows it in
 * a DrawingView sized to fit the screen. The undo, colour and pen controls act on that view, and
 * the colour and pen choices come back through the two picker-fragment callbacks. Done asks the
 * view to save and closes only on success. For a new photo, both Done and Back delete the file at
 * the URI's path.
 */
package com.fennovan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.fennovan.model.DrawingView;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class PhotoMarkupActivity extends AppCompatActivity implements PenPickerFragment.OnPenPickerFragmentInteractionListener,
        ColorPickerFragment.OnColorPickerFragmentInteractionListener {

    public static String TAG = PhotoMarkupActivity.class.getSimpleName();

    /**
     * Created by getDv. It stays null only when onCreate returned early, and by then the activity
     * is already finishing.
     */
    DrawingView dv;
    Button undoBtn, colorBtn, penBtn;
    RelativeLayout drawingViewContainer;
    Bitmap bitmap;
    Uri bitmapUri;
    /**
     * Holds the "existing" extra. It is compared with DrawingView.NEW_PHOTO to decide whether the
     * photo file is deleted when leaving.
     */
    int existing;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras() is called for every value, so the launching intent must carry an extras
        // bundle. Int keys that are absent read as 0.
        existing = getIntent().getExtras().getInt("existing");
        int existingNote = getIntent().getExtras().getInt("existingNote");
        String bitmapUriString = getIntent().getExtras().getString("bitmapUri");
        bitmapUri = Uri.parse(bitmapUriString);

        int time = getIntent().getExtras().getInt("time");
        int fileId = getIntent().getExtras().getInt("fileId");
        int pkName = getIntent().getExtras().getInt("pkName");
        // The five values are put in one map and handed to DrawingView together with the bitmap.
        Map<String, Integer> coordinates = new HashMap<>();
        coordinates.put("time", time);
        coordinates.put("fileId", fileId);
        coordinates.put("pkName", pkName);
        coordinates.put("existing", existing);
        coordinates.put("existingNote", existingNote);

        setContentView(R.layout.activity_photo_markup);

        drawingViewContainer = findViewById(R.id.drawingViewContainer);
        dv = getDv(bitmapUri, coordinates);
        // getDv has already closed the screen when the photo could not be read.
        if (dv == null)
            return;

        drawingViewContainer.addView(dv);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        undoBtn = findViewById(R.id.undoBtn);
        colorBtn = findViewById(R.id.colorBtn);
        penBtn = findViewById(R.id.penBtn);

        // Every button acts on dv, so they are wired only after getDv has succeeded.
        undoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dv.undo();
            }
        });

        colorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker reports the chosen colour back through
                // onColorPickerFragmentInteraction.
                ColorPickerFragment.newInstance().show(PhotoMarkupActivity.this.getSupportFragmentManager(), "color");
            }
        });

        penBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker reports the chosen pen back through onPenPickerFragmentInteraction.
                PenPickerFragment.newInstance().show(PhotoMarkupActivity.this.getSupportFragmentManager(), "penType");
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_markup_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_done) {


            // If the save fails, the screen stays open and the photo file is kept.
            if (dv.save( )) {
                // Only a new photo's copy is removed; an existing photo is the user's own.
                if (existing == DrawingView.NEW_PHOTO)
                    new File(bitmapUri.getPath()).delete();
                finish();
            }


        }

        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    /**
     * Reads the orientation, decodes a possibly subsampled bitmap and rotates it. It then sizes
     * the view to fill the screen height for portrait images or the screen width for landscape
     * ones.
     */
    private DrawingView getDv(Uri bitmapUri,Map<String, Integer> coordinates) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = 0;
        int width = 0;
        // If the photo cannot be read, the screen closes with a message and null is returned.
        try {
            String path = Util.getPath(getApplicationContext(), bitmapUri);
            ExifInterface exifInterface;
            exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            int rotation = 0;

            if (orientation == ExifInterface.ORIENTATION_UNDEFINED) { //fallback on the content provider method

                rotation = Util.getOrientation(getApplicationContext(), bitmapUri);
            } else {    //use the exif interface method
                rotation = Util.getExifToDegrees(orientation);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;

            InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(bitmapUri);
            // The first decode reads only the dimensions; the pixels are read from a new stream.
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            inputStream = getApplicationContext().getContentResolver().openInputStream(bitmapUri);

            // Decodes at full size unless either side is over 2640 pixels. In that case
            // Util.calculateInSampleSize is asked for half the original dimensions: 3000x2000
            // requests 1500x1000, while 2000x2000 keeps inSampleSize at 1.
            options.inSampleSize = 1;

            if (options.outWidth > 2640 || options.outHeight > 2640) {
                options.inSampleSize = Util.calculateInSampleSize(options, (options.outWidth / 2), (options.outHeight / 2));
            }

            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            width = bitmap.getWidth();
            height = bitmap.getHeight();

            String fennovanFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Fennovan";
            File fennovanFolder = new File(fennovanFolderPath);

            if (!fennovanFolder.exists()) {

                if (!fennovanFolder.mkdirs()) {

                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                }
            }

            Matrix m = new Matrix();
            m.postRotate(rotation);
            // Rotating by 90 or 270 degrees swaps width and height, so the sizing below reads them
            // from the rotated copy.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

            dv = new DrawingView(this, bitmap,coordinates);

            int originalWidth = bitmap.getWidth(); //width
            int originalHeight = bitmap.getHeight(); //height

            float heightToWidthRatio = ((float) originalHeight) / ((float) originalWidth);


            // Example on a 1080x1920 screen: a 1000x2000 bitmap has ratio 2.0, so width =
            // 1000*1920/2000 = 960 and height = 1920. A 2000x1000 bitmap has ratio 0.5, so width =
            // 1080 and height = 1000*1080/2000 = 540. Integer division truncates.
            if (heightToWidthRatio >= 1.00f) { //heightToWidthRatio of >= 1.00f means height is at least the width

                width = (originalWidth * displayMetrics.heightPixels) / originalHeight;
                height = displayMetrics.heightPixels;

            } else {
                width = displayMetrics.widthPixels;
                height = (originalHeight * width) / originalWidth;
            }

        }catch(Exception e){
            Toast.makeText(this, "The photo could not be opened.", Toast.LENGTH_LONG).show();
            finish();
            return null;
        }

        // The params carry the computed size, and FIT_CENTER with adjusted bounds keeps the whole
        // image inside it.
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(width, height);
        // Centres the view in the container.
        rp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        dv.setLayoutParams(rp);
        dv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        dv.setAdjustViewBounds(true);
        dv.setBackgroundColor(ContextCompat.getColor(this, R.color.white));

        return dv;
    }

    /**
     * Applies the pen type chosen in PenPickerFragment to the drawing view.
     */
    @Override
    public void onPenPickerFragmentInteraction(DrawingView.PenTypes penType) {
        dv.changePenType(penType);
    }

    /**
     * Applies the colour chosen in ColorPickerFragment to the drawing view.
     */
    @Override
    public void onColorPickerFragmentInteraction(int color) {
        dv.changeColor(color);
    }

    /**
     * Back deletes a new photo's copy, as Done does after a successful save.
     */
    @Override
    public void onBackPressed() {
        // The delete runs before super, so the file is already gone when the activity finishes.
        if (existing == DrawingView.NEW_PHOTO)
            new File(bitmapUri.getPath()).delete();
        super.onBackPressed();
    }
}

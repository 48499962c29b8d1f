package com.fennovan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Shows a note's location in the device's maps app and finishes. The extras keyed
 * R.string.lat and R.string.lon hold the coordinates in microdegrees.
 */
public class MapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For example 37422000 and -122084000 give "geo:37.422,-122.084?q=37.422,-122.084", a
        // pin at that place.
        double lat = getIntent().getIntExtra(getString(R.string.lat), 0) / 1e6;
        double lon = getIntent().getIntExtra(getString(R.string.lon), 0) / 1e6;
        Uri geo = Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, geo));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No maps app is installed", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}

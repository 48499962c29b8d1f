/*
 * Acts as the launch screen: it sets up shared app state and the HTTP workers, trims stored notes
 * by the history setting, shows a swipeable pager of three marketing images plus a home page, and
 * then routes the user. With a saved username and autologin "1" it tries the stored login and goes
 * to WelcomeActivity, or falls back to a fresh LoginRequest whose response picks LoginActivity or
 * the home page; otherwise it goes straight to LoginActivity. Location comes from a single fix
 * requested in onResume and removed after the first update or in onPause, and is stored in
 * NVContext as integer microdegrees. A connectivity receiver is registered in onResume and
 * unregistered in onPause.
 */
package com.fennovan;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fennovan.http.HttpManager;
import com.fennovan.http.LoginRequest;
import com.fennovan.http.UploadBootReceiver;
import com.fennovan.http.UploadService;
import com.fennovan.model.Note;
import com.fennovan.storage.DataStore;
import com.fennovan.storage.NoteStore;
import com.fennovan.storage.NoteViewStore;

import java.io.File;
import java.net.HttpURLConnection;

public class SplashActivity extends AppCompatActivity implements LocationListener, View.OnClickListener {
    public static final String TAG = "com.fennovan.SplashActivity";
    /**
     * Chooses the login button's target in onClick: true opens LoginActivity, false opens
     * WelcomeActivity.
     */
    boolean showLogin = false;
    /**
     * Set only when the pager builds its last page, so it may still be null when onCreate or the
     * login callbacks reach it; every use checks for null first.
     */
    Button login;
    AlertDialog alert;
    JSONParser JParser;
    int screenHeight;
    int screenWidth;
    boolean destroyed;
    Thread launcher;
    UploadBootReceiver uploadBootReceiver;
    ViewPager pager;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NVContext.context is set first, ahead of every NVContext and store call below; the
        // preferences object is created only when none exists yet.
        NVContext.context = this;
        if (NVContext.data == null)
            NVContext.data = NVContext.getEncryptedSharedPreferences();
        HttpManager.setWorkerCount(NVContext.workerCount);
        HttpManager.instance().init();
        // Runs before the pager and the login routing, so notes outside the history window are
        // gone before any later screen reads them.
        purgeOldRecords();
        Criteria criteria = new Criteria(); // obtain horizontal accuracy
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // With enabledOnly true, only an enabled provider can be returned; null means none fits,
        // and onResume then skips location updates.
        provider = mLocationManager.getBestProvider(criteria, true);

        lastLocation = null;
        pager = new ViewPager(this);
        pager.setAdapter(new ImageAdapter(this));
        setContentView(pager);
        // Autologin needs a non-empty stored username and AUTOLOGIN exactly "1";
        // TosActivity.logout sets it to "0", which sends the next launch to the else branch.
        if (!DataStore.isStoreEmpty() && DataStore.getData(NVContext.USERNAME) != null
                && !DataStore.getData(NVContext.USERNAME).equals("")
                && "1".equals(DataStore.getData(NVContext.AUTOLOGIN))) {
            try {
                // If the stored login yields userinfo, the user goes straight to WelcomeActivity;
                // otherwise, or if parsing throws, the login button is hidden and a network login
                // is started.
                Util.parseSecuredLogin(this);
                if (NVContext.userinfo != null) {
                    Intent intent = new Intent(this, WelcomeActivity.class);
                    startActivity(intent);
                    finish();
                }
                else{
                    if (login != null) 
                        login.setVisibility(View.GONE);
                    login();
                }
            } catch (Exception e) {
                if (login != null) 
                    login.setVisibility(View.GONE);
                login();
            }
        }else{
            // finish does not end onCreate, so the screen metrics and temporary-picture cleanup
            // below still run on every path.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        // Published in NVContext as well as kept in the fields used by resizeImageInMain.
        NVContext.screenHeight = screenHeight;
        NVContext.screenWidth = screenWidth;
        if (Util.hasPermissions(this, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // temporary pictures are only cleared once every note has status 3
            boolean done = true;
            for (Note n : NoteStore.instance().getRecords()) {
                if (n.status != 3) 
                    done = false;
            }
            if (done) {
                // Only entries directly inside Pictures/Fennovan/tmp are deleted; a non-empty
                // subfolder stays, because File.delete removes a directory only when it is empty.
                File d = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES) + "/Fennovan/tmp");

                if (d.isDirectory()) {
                    String[] lstChld = d.list();
                    for (int i = 0; i < lstChld.length; i++) {
                        new File(d, lstChld[i]).delete();
                    }
                }
            }
        }
    }
    
    public void  onResume() {
        super.onResume();
        if (ActivityCompat.checkSelfPermission(NVContext.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (provider != null) {
                // Zero time and distance deliver the first fix at once; onLocationChanged removes
                // the updates after it, onPause before it.
                mLocationManager.requestLocationUpdates(provider, 0, 0, this);
                // The cached fix gives NVContext a position at once, before any update arrives; it
                // is null when the provider has none.
                lastLocation = mLocationManager.getLastKnownLocation(provider);
            }
        }
        if (lastLocation != null) {
            // Degrees become integer microdegrees, truncated toward zero: 12.5 gives 12500000 and
            // -0.25 gives -250000.
            NVContext.lat = (int)(lastLocation.getLatitude()* 1000000);
            NVContext.lon = (int)(lastLocation.getLongitude()* 1000000);
        }
        // A new receiver is made on each resume and unregistered in onPause, so every registration
        // is paired with exactly one removal.
        uploadBootReceiver = new UploadBootReceiver();
        IntentFilter filterNetworkStateChange = new IntentFilter();
        filterNetworkStateChange.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(uploadBootReceiver, filterNetworkStateChange);
    }

    public void onDestroy() {
        super.onDestroy();
        // Marks the activity as gone; a launcher thread, if one was assigned, is interrupted so it
        // can stop.
        destroyed = true;
        if (launcher != null)
            launcher.interrupt();
    }
    public void onStart() {
        super.onStart();
    }

    void login() {
        new LoginRequest(DataStore.getData(NVContext.USERNAME), DataStore.getData(NVContext.PASSWORD), "0") {
            // The base call decides success; this override then routes the user based on the
            // returned status.
            public synchronized boolean processResponse(final HttpURLConnection conn, boolean ignorePayload) throws Exception {
                final boolean result = super.processResponse(conn, ignorePayload);
                if (result) {
                    // This relies on userinfo being set whenever the base call returns true;
                    // status "0" turns the pager to the home page, whose login button leads on.
                    if (!NVContext.userinfo.status.equals("0")) {
                        // Any status other than "0" opens LoginActivity through launch and
                        // finishes this screen.
                        launch();
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The last index is the home page (count 4, index 3), which is the
                                // only page with the login button.
                                pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                                if (login != null)
                                    login.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showError("An error occurred while logging in. Please try again later.");
                        }
                    });
                }
                return result;
            }
            // A null throwable means a cancel with no error and shows nothing; any other cause
            // shows the same error as a failed login.
            public void canceling(Throwable t) {
                if(t != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showError("An error occurred while logging in. Please try again later.");
                        }
                    });
                }
            }
        };
    }
    protected void showError(final String s) {
        // The dialog is built once and reused, so later calls show the message from the first
        // call; its only button cancels it and ends the activity.
        if (alert == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(s)
                    .setCancelable(false)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            alert = builder.create();
        }
        alert.show();
    }
    void launch() {
        Intent activityIntent = new Intent(this, LoginActivity.class);
        startActivity(activityIntent);
        finish();
    }

    void purgeOldRecords() {
        // historySetting is parsed as an int, and a non-numeric value throws NumberFormatException
        // out of onCreate. Values 2 to 5 keep one day, two days, a week or 30 days of notes; any
        // other value leaves the cutoff at the current time.
        int history = Integer.parseInt(NVContext.historySetting());
        long curTimeMillis = System.currentTimeMillis();
        switch(history) {
            case 2: curTimeMillis -= 1000*60*60*24; break;
            case 3: curTimeMillis -= 1000*60*60*24*2; break;
            case 4: curTimeMillis -= 1000*60*60*24*7; break;
            // Thirty days is 2,592,000,000 ms, which is past the int maximum of 2,147,483,647, so
            // this product starts from 1000L; the shorter periods fit in an int (a week is
            // 604,800,000).
            case 5: curTimeMillis -= 1000L*60*60*24*30; break;
        }
        NoteStore.instance().deleteOlderThan(curTimeMillis);
        NoteViewStore.instance().getWritableDatabase();
    }
    LocationManager mLocationManager;
    String provider;
    Location lastLocation;

    @Override
    public void onLocationChanged(Location loc) {
        NVContext.lat = (int)(loc.getLatitude()* 1000000);
        NVContext.lon = (int)(loc.getLongitude()* 1000000);
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }
    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    public void onClick(View v) { 
        // Only the home page's login button is handled; clicks from any other view are ignored.
        if (v.getId() == R.id.login_button) {
            if (showLogin) {
                Intent activityIntent = new Intent(this, LoginActivity.class);
                startActivity(activityIntent);
                finish();
            } else {
                Intent activityIntent = new Intent(this, WelcomeActivity.class);
                startActivity(activityIntent);
                finish();
            }
        }
    }
    public void signup(View view) {
        
    }

    void startUploadService() {
        Intent intent = new Intent(this, UploadService.class);
        startService(intent);                                           
    }

    void resizeImageInMain(int id, int imageResourceID, double scaleFactor) {
        ImageView marketingImg = (ImageView) findViewById(id);
        final Bitmap image = BitmapFactory.decodeResource(getResources(), imageResourceID);
        int imageHeight = image.getHeight();
        int imageWidth = image.getWidth();
        // Scales the width to scaleFactor of the screen and keeps the aspect ratio: a 1080-pixel
        // screen, factor 0.5 and a 270x180 image give a factor of 2 and a 540x360 bitmap.
        float imageScaleFactor = ((float)screenWidth*(float)scaleFactor) / (float)imageWidth;
        marketingImg.setImageBitmap(Bitmap.createScaledBitmap(image, (int)(imageWidth * imageScaleFactor),
                (int)(imageHeight * imageScaleFactor), true));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registerReceiver in onResume.
        unregisterReceiver(uploadBootReceiver);
        // onResume asks for location updates again.
        mLocationManager.removeUpdates(this);
    }

    /**
     * Supplies four pages: the three marketing drawables, then the inflated home screen that holds
     * the login button.
     */
    public class ImageAdapter extends PagerAdapter{
        // Reference to Parent Component.
        Context context;
        private final int[] GalImages = new int[]{
                R.drawable.mktg_1,
                R.drawable.mktg_2,
                R.drawable.mktg_3
        };
        // Constructor to get the context.
        ImageAdapter(Context context) {
            this.context = context;
        }
        @Override
        public int getCount() {
            // One page beyond the images holds the home screen.
            return GalImages.length + 1;
        }
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // Each page's key object is its view, because instantiateItem returns the view it
            // added.
            return view.equals(o);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Positions 0 to 2 index straight into GalImages; position 3 is the home screen.
            if (position<3){
                ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(
                        R.layout.image_view, container, false);
                imageView.setImageResource(GalImages[position]);
                container.addView(imageView, 0);
                return imageView;
            }else {
                ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(
                        R.layout.homescreen, container, false);
                // Each time the home page is inflated, the login field is pointed at its new
                // button, and this activity becomes the button's click listener.
                login = viewGroup.findViewById(R.id.login_button);
                login.setOnClickListener(SplashActivity.this);
                container.addView(viewGroup, 0);
                return viewGroup;
            }

        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View)object);
        }
    }


}

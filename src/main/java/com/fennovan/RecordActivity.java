/*
 * Records a voice note of up to three minutes, or takes a typed text note, then stores it and
 * offers to attach photos and videos before uploading. A voice recording is a list of audio
 * segments: each pause stops and releases the recorder, and each resume starts a new file that is
 * appended to fileList. Meanwhile a once-a-second timer task counts time, samples the amplitude
 * and refreshes the label on the UI thread. Stop, or the timer reaching its limit, calls
 * zipAndSave, which zips multiple segments, stores the base note through Util and sets baseSaved.
 * The snapshot prompt's callbacks then lead to attachDone or attachCancel, and capture results are
 * stored with the current fileId and time, with pkName bumped for each item.
 */
package com.fennovan;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.fennovan.model.DrawingView;
import com.fennovan.model.Note;
import com.fennovan.model.Project;
import com.fennovan.storage.NoteViewStore;
import com.fennovan.util.FontManager;

import io.intercom.android.sdk.Intercom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RecordActivity extends Activity implements View.OnClickListener, SnapshotPrompt.SnapshotCallback
{
    /**
     * Dialog id of the snapshot prompt. onCreateDialog and onPrepareDialog match the literal 11,
     * so changing this value means changing those cases too. It shares the number with
     * CAPTURE_VIDEO, but dialog ids and request codes are separate.
     */
    int SNAPSHOT = 11;
    ExtAudioRecorder recorder;
    /**
     * Paths of the audio segments in recording order. The first path is inserted in onCreate and
     * each resume appends one, so more than one entry means the note must be zipped.
     */
    ArrayList fileList;
    /**
     * Latest recorder amplitude. The timer task refreshes it every third tick and labelUpdater
     * reads it to size the volume bar.
     */
    int mMaxAmplitude;
    ClipDrawable volume;
    public static final int CAPTURE_IMAGE = 10;
    public static final int CAPTURE_VIDEO = 11;
    public static final int CAPTURE_EXISTING_IMAGE = 12;
    public static final int CAPTURE_EXISTING_VIDEO = 13;

    /**
     * Set once the base note has been handed to Util.store. It stops zipAndSave from storing twice
     * and lets attachDone delete the raw segments.
     */
    boolean baseSaved = false;
    StringBuilder buffer =new StringBuilder();
    Formatter formatter =new Formatter(buffer);
    AlertDialog alert;
    PowerManager.WakeLock mWakeLock;
    public static String TAG = "RecordActivity";
    /**
     * Raised once for each successful activity result that carries data.
     */
    int counter = 1;
    int noteType;
    TextView tvVolume;
    int fileId;
    String file;
    String imageFile;
    float volumeFactor = 0.30517578F;
    TextView timeLabel;
    /**
     * Seconds recorded so far, raised by each timer tick. Pausing does not reset it, so the count
     * carries across segments.
     */
    int time;
    Timer timer;
    String classtag = RecordActivity.class.getName();
    MyTimerTask task;
    String zipFile;
    ProgressDialog addingImageDialog;
    AlertDialog cancelDialog;
    boolean paused = false;
    boolean pauseClicked = false;
    int confirmationId = -1;
    /**
     * Tick count at which the timer task ends the recording on its own.
     */
    int timeLength = 60 * 3; //3 minutes
    String category_timestamp;
    /**
     * Per-note item counter passed to each Util.store or markup call and post-incremented there,
     * so every stored piece gets the next value.
     */
    int pkName = 0;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {        
        super.onCreate(savedInstanceState);
        // NVContext.context is set before anything else, because getStorageDir and the permission
        // check in onResume read it.
        NVContext.context = this;
        if (NVContext.data == null) NVContext.data = NVContext.getEncryptedSharedPreferences();
        // On recreation, the fields come back from the bundle instead of the intent. In that case
        // no new recorder or timer is started further down.
        if (savedInstanceState != null) {
        	onRestoreInstanceState(savedInstanceState);
        } else
            noteType = getIntent().getIntExtra(NVContext.NOTE_TYPE, 1);
        category_timestamp = getIntent().getStringExtra("category_timestamp");
        // An empty string means "no prior category". closeDeleteAndFinish and saveBaseNote test
        // for it before touching NoteViewStore.
        if (category_timestamp == null) category_timestamp = "";
        
        Typeface myTypeface = FontManager.getTypeface(getApplicationContext(), "fonts/Lato-Regular.ttf");

        // The voice layout is locked to portrait, and its action bar carries the pause and stop
        // buttons plus the selected project's name.
        if (noteType == 1)
        {
            setContentView(R.layout.record);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (getActionBar() != null) {
                getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                getActionBar().setCustomView(R.layout.recording_bar);

                View button = findViewById(R.id.pause_btn);
                button.setOnClickListener(this);

                if(NVContext.selected!=null) {
                    TextView nameLabel = (TextView) findViewById(R.id.name);
                    nameLabel.setText(NVContext.selected.name);
                }

                button = findViewById(R.id.stop_btn);
                button.setOnClickListener(this);

                Typeface font = FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
                View tvAwesome = findViewById(R.id.tvVolumeIcon);
                FontManager.markAsIconContainer(tvAwesome, font);
            }
        }
        else
        {
            // The text layout follows the sensor and keeps the soft keyboard open, and its bar has
            // cancel and stop buttons.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            setContentView(R.layout.text_entry);
            if (getActionBar() != null) {
                getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                getActionBar().setCustomView(R.layout.note_entry_bar);
                Button button = (Button) findViewById(R.id.cancel_btn);
                button.setOnClickListener(this);
                Button stopButton = (Button) findViewById(R.id.stop_btn);
                stopButton.setOnClickListener(this);
                TextView tv = (TextView) findViewById(R.id.tvMakeNote);

                button.setTypeface(myTypeface);
                stopButton.setTypeface(myTypeface);
                tv.setTypeface(myTypeface);
            }
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }  
        if (savedInstanceState == null) {
            fileList = new ArrayList();
            // Drops the first four digits of the millisecond clock so the rest fits an int. For
            // example, 1234567890123 becomes "567890123", which parses to 567890123.
            this.fileId = Integer.parseInt(String.valueOf(System.currentTimeMillis()).substring(4));
            if (noteType == 1)
            {
                recorder = ExtAudioRecorder.getInstance(true);
                try {
                    // If getStorageDir throws, an error dialog is shown, and file stays null when
                    // it reaches setOutputFile below.
                    file = getStorageDir() + this.fileId + ".mp4";
                    fileList.add(0, file);
                } catch(Exception e) {
                    showError("Error opening file. Please make sure that your SD card is in write mode.");
                }
                recorder.setOutputFile(file);
                recorder.prepare();
                recorder.start();
                volume = (ClipDrawable)((ImageView)this.findViewById(R.id.volume_bar)).getDrawable();
                timeLabel = (TextView)findViewById(R.id.time);
                timer = new Timer();
                task = new MyTimerTask();
                // The first tick runs at once, so time is 1 almost as soon as recording starts.
                timer.scheduleAtFixedRate(task, 0, 1000);
        
                tvVolume = (TextView) findViewById(R.id.tvVolume);
                tvVolume.setTypeface(myTypeface);
            }
        }
        // Only the manager is fetched here; updates are requested in onResume and removed in
        // onPause.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Coordinates are saved together with the note state, because NVContext is static and may
        // be empty when the activity is recreated.
        savedInstanceState.putInt("lat", NVContext.lat);
        savedInstanceState.putInt("lon", NVContext.lon);
        savedInstanceState.putInt("fileId", fileId);
        savedInstanceState.putInt("noteType", noteType);
        savedInstanceState.putInt("time", time);
        savedInstanceState.putString("file", file);
        savedInstanceState.putString("imageFile", imageFile);
        savedInstanceState.putBoolean("baseSaved", baseSaved);

        savedInstanceState.putParcelable("selected", NVContext.selected);
        savedInstanceState.putParcelable("userinfo", NVContext.userinfo);
        savedInstanceState.putParcelableArrayList("fileList", fileList);
        savedInstanceState.putInt("pkName", pkName);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        NVContext.lat = savedInstanceState.getInt("lat");
        NVContext.lon = savedInstanceState.getInt("lon");;
        fileId = savedInstanceState.getInt("fileId");;
        noteType = savedInstanceState.getInt("noteType");;
        time = savedInstanceState.getInt("time");;
        file = savedInstanceState.getString("file");;
        imageFile = savedInstanceState.getString("imageFile");;
        baseSaved = savedInstanceState.getBoolean("baseSaved");;

        NVContext.selected = savedInstanceState.getParcelable("selected");;
        NVContext.userinfo = savedInstanceState.getParcelable("userinfo");;
        fileList = savedInstanceState.getParcelableArrayList("fileList");;
        pkName = savedInstanceState.getInt("pkName");;
    }


    @Override
    public void onClick(View v) {
        // Cancel deletes everything and finishes. Pause toggles pauseClicked before switching the
        // recorder, so that onResume can tell a user pause from a lifecycle pause.
        switch(v.getId()) {
            case R.id.cancel:
            case R.id.cancel_btn:
                closeDeleteAndFinish();
                break;

            case R.id.pause_btn:
                pauseClicked = !pauseClicked;
                try {
                    onPausePressed();
                }catch (Exception e){
                    Log.e(classtag, "RecordActivity pause exception: " + e.getMessage());
                }
                break;
            case R.id.stop_btn:
                // For voice, only a running recorder is stopped; a paused one already released its
                // segment. For text, whitespace-only input is rejected before anything is stored.
                if (noteType == 1)
                {
                    if (recorder != null && recorder.getState() == ExtAudioRecorder.State.RECORDING)
                        stopRecording();
                } else {
                    if (((EditText)findViewById(R.id.edit)).getEditableText().toString().trim().length() <= 0) {
                        showError("Please enter some text before it can be saved");
                        return;
                    }
                }
                // The note is stored first, so that snapshots attached from the prompt, or the
                // upload in attachDone, refer to a saved base note.
                zipAndSave();
                if (NVContext.attachSnapshots())
                    showDialog(SNAPSHOT);
                else
                    attachDone();
                break;
        }
    }    

    @Override
    public Dialog onCreateDialog(int id) {  
        switch(id) {  
            case 11:
                // The prompt reports back through setImageFile, attachCancel and attachDone on
                // this activity.
                SnapshotPrompt prompt = new SnapshotPrompt(this);
                prompt.setCallBack(this);
                return prompt;
            default:  
                return null;  
        }  
    }  

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {  
        switch(id) {  
            case 11:
                ((SnapshotPrompt) dialog).enableCancel();
        }  
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // A camera result whose URI text is "edit" opens the markup screen on a copy of imageFile.
        // Any other successful result stores the image directly, and a failed or cancelled capture
        // ends the flow through attachDone.
        if (requestCode == CAPTURE_IMAGE) {

            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                String dataUri = data.getData().toString();
                if(dataUri.equals("edit")){ // edit photo
                    Intent intent = new Intent(RecordActivity.this, PhotoMarkupActivity.class);
                    intent.putExtra("existing", DrawingView.NEW_PHOTO);
                    intent.putExtra("existingNote", DrawingView.NEW_NOTE);

                    intent.putExtra("bitmapUri", "file://" + Util.prepareNewImageForEditing(imageFile, RecordActivity.this));
                    intent.putExtra("time", time);
                    intent.putExtra("fileId", fileId);
                    intent.putExtra("pkName", pkName++);
                    startActivity(intent);
                }else{// doesn't edit photo
                    Util.handleNewImage(imageFile, RecordActivity.this, time, fileId, pkName++, null, false);
                }
            }
            else {
                attachDone();
            }
        }
        // Every request code passes through this check, including CAPTURE_IMAGE after the branch
        // above.
        if (data == null || resultCode != Activity.RESULT_OK)
        {
            return;  
        }
        else
            counter += 1;
        final Bundle extras = data.getExtras();  
        Uri dataUri = data.getData();  
        if (requestCode == CAPTURE_EXISTING_IMAGE)
        {
            // The picker returns one or more paths joined by '|'. Several paths are stored in the
            // background without markup; a single path opens the markup screen.
            final String[] imagesPath = data.getStringExtra("data").split("\\|");
            addingImageDialog = new ProgressDialog(this);
            addingImageDialog.setMessage("Please wait...");

            if(imagesPath.length > 1){
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        addingImageDialog.show();
                        super.onPreExecute();
                    }

                    protected Void doInBackground(Void... args) {
                        // pkName++ runs on the worker thread, so each image in the batch still
                        // receives its own value.
                        for(int i=0; i < imagesPath.length; i++){
                            Uri dataUri = Uri.parse("file://" + imagesPath[i]);
                            Util.handleExistingImage(dataUri, RecordActivity.this, time, fileId, pkName++, null, false);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v){
                        // The dialog is dismissed only while the activity is alive; onDestroy
                        // dismisses it otherwise.
                        if(!RecordActivity.this.isFinishing() && addingImageDialog != null)
                            addingImageDialog.dismiss();
                    }
                }.execute();
            }else{
                Intent intent = new Intent(RecordActivity.this, PhotoMarkupActivity.class);
                intent.putExtra("existing", DrawingView.EXISTING_PHOTO);
                intent.putExtra("existingNote", DrawingView.NEW_NOTE);

                intent.putExtra("bitmapUri", "file://" + imagesPath[0]);
                intent.putExtra("time", time);
                intent.putExtra("fileId", fileId);
                intent.putExtra("pkName", pkName++);
                startActivity(intent);
            }
        }
        else if (requestCode == CAPTURE_VIDEO || requestCode == CAPTURE_EXISTING_VIDEO)
        {
            // Gallery and camera videos both resolve their URI to a file path and are stored as
            // video items at the current time.
            if (dataUri != null)
            {
                try
                {  
                    Uri path = data.getData();
                    String filename = Util.getPath(this, path);
                    Util.store(filename, Note.TYPE_VIDEO, 0, 0, time, fileId, pkName++, null, false);
                }
                catch(Exception e)
                {  
                    e.printStackTrace();
                }     
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A lifecycle pause ends the current segment just as the pause button would. paused is set
        // so that onResume can start a new segment.
        if (recorder != null && recorder.getState() == ExtAudioRecorder.State.RECORDING) {
            try {
                pauseRecording();
            }catch(RuntimeException e)
            {
                e.printStackTrace();
            }
            paused = true;
        }
        // Both listeners are removed so that no updates arrive while the activity is in the
        // background.
        locationManager.removeUpdates(networkLocationListener);
        locationManager.removeUpdates(gpsLocationListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The recording resumes automatically only if the user had not pressed pause themselves.
        if (paused && !pauseClicked)
        {
            resumeRecording();
            paused = false;
        }

        if (ActivityCompat.checkSelfPermission(NVContext.context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Network updates come every 5000 ms and GPS every 3000 ms, at any distance. Without
            // the permission each call throws SecurityException, which is ignored.
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, networkLocationListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, gpsLocationListener);
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null)
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }catch (Exception e){}

            // Coordinates are kept as integer microdegrees; a latitude of 51.5 becomes 51500000.
            if (location != null) {
                NVContext.lat = (int) (location.getLatitude() * 1e6);
                NVContext.lon = (int) (location.getLongitude() * 1e6);
            }
        } else {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, networkLocationListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, gpsLocationListener);
            }catch (Exception e){}
            // A GPS fix is preferred, and the network fix is used only when GPS has none.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                NVContext.lat = (int) (location.getLatitude() * 1e6);
                NVContext.lon = (int) (location.getLongitude() * 1e6);
            }
        }
    }

    @Override
    public void onDestroy(){
        // This closes the progress dialog if the activity goes away while a batch import is
        // running.
        if(addingImageDialog != null)
            addingImageDialog.dismiss();
        super.onDestroy();
    }
    
    void saveTextFile() throws Exception
    {
        // The text note is saved as HTML built from the editor's styled text, under the current
        // fileId.
        file = getStorageDir() + fileId + ".txt";
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Html.toHtml(((EditText)findViewById(R.id.edit)).getEditableText()).getBytes());
        }
    }
    
    private class MyTimerTask extends TimerTask
    {
        public void run() 
        {
            // The tick runs on the Timer thread, so UI work is posted with runOnUiThread.
            time ++;
            // At timeLength ticks (180 s) recording stops on its own, the note is stored as on
            // Stop and the snapshot prompt opens. The task may cancel its own timer.
            if (time >= timeLength) {
                stopRecording();
                runOnUiThread(new Runnable() {
                            public void run() {
                                zipAndSave();
                                showDialog(SNAPSHOT);
                            }
                        });
            } else {
                // The amplitude is sampled on every third tick. With time at 3, 6, 9 and so on,
                // the bar changes every three seconds.
                if (time % 3 == 0) {
                    mMaxAmplitude = recorder.getAmplitude();
                }
                runOnUiThread(labelUpdater);
            }
        }
    }
    
    /**
     * Flips between pausing and resuming the recorder, and relabels the button to name the next
     * action.
     */
    public void onPausePressed() {
        String text;
        if(!paused){
            paused = true;
            pauseRecording();
            text = "Resume";
        } else {
            paused = false;
            resumeRecording();
            text = "Pause";
        }
        ((Button)findViewById(R.id.pause_btn)).setText(text);
    }
    
    /**
     * Cancelling the timer stops the ticks, and a cancelled Timer cannot be reused, so
     * resumeRecording creates a new one. The recorder is released here, and the state change is
     * made on the released instance.
     */
    public void pauseRecording() {
        timer.cancel();
        recorder.stop();
        recorder.release();
        recorder.changeState(1);
    }
    
    public void resumeRecording() {
        recorder.changeState(2);
        // Each resumed segment gets a new fileId, and that id also names its file.
        this.fileId = Integer.parseInt(String.valueOf(System.currentTimeMillis()).substring(4));
        if (noteType == 1)
        {
            recorder = ExtAudioRecorder.getInstance(true);
            try {
                file = getStorageDir() + this.fileId + ".mp4";
                // The new segment goes at the end so the zip keeps the recording order.
                fileList.add(fileList.size(), file);
            } catch(Exception e) {
                showError("Error opening file. Please make sure that your SD card is in write mode.");
            }   
            recorder.setOutputFile(file);
            recorder.prepare();
            recorder.start();
            volume = (ClipDrawable)((ImageView)this.findViewById(R.id.volume_bar)).getDrawable();
            timeLabel = (TextView)findViewById(R.id.time);

            timer = new Timer();
            task = new MyTimerTask();
            timer.scheduleAtFixedRate(task, 0, 1000);
        }
    }
    
    void stopRecording() {
        // The total duration is published before the stop, so later store and upload steps can
        // read it.
        NVContext.duration = time;
        timer.cancel();
	    try
	    {
        // release runs in finally, so the recorder is freed even when stop throws.
        recorder.stop();
	    }
	    catch (Exception e)
	    {
		    e.printStackTrace();
	    }
	    finally
	    {
		    recorder.release();
	    }
    }
    
    /**
     * Shows the storage error and throws when Util returns no directory, so callers skip file work
     * in their catch blocks.
     */
    String getStorageDir() throws Exception {
        String path = Util.getStorageDir(NVContext.context);
        if (path == null) {
            showError("Please make sure that there is an SD card in the slot and that it is not in mass storage mode.");
            throw new Exception("no storage directory");
        }
        return path;
    }

    void closeDeleteAndFinish() {
        if (noteType == 1)
        {
            // A recorder that is not recording was already released by a pause, so only a running
            // one is stopped here.
            if (recorder != null && recorder.getState() == ExtAudioRecorder.State.RECORDING) {
                timer.cancel();
                recorder.stop();
                recorder.release();
            }
            deleteFile();
        }
        // This drops the category entry that was prepared for this note, if there was one.
        if(!category_timestamp.equals(""))
            NoteViewStore.instance().deletePriorCategoryByTime(category_timestamp);
        this.setResult(RESULT_CANCELED);
        this.finish();
    }
    
    /**
     * Removes every segment file and clears the list, but only when there are at least two
     * segments. With zero or one segment, nothing is deleted and the list keeps its entry.
     */
    void deleteFile() {
        int count = fileList.size(); 
        if (count > 1)
        {
            for (int i = 0; i < count; i++)
            {
                String fileName = (String) fileList.get(i);
                File f = new File(fileName);
                f.delete();
            }
            fileList.clear();
        }
    }
    
    /**
     * Writes the bitmap as a JPEG at quality 95. An error while closing the stream is ignored once
     * compression has been attempted.
     */
    void savePicture(Bitmap bmp, String filename) {
    	FileOutputStream out = null;
    	try {
    	       out = new FileOutputStream(new File(filename));
    	       bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
    	       out.flush();
    	} catch (Exception e) {
    	       e.printStackTrace();
    	} finally {
    	       try{
    	           if (out != null)
    	           {
    	               out.close();
    	           }
    	       } catch(IOException e) {
    	       }
    	}
    } 
    
 	@Override
 	public void attachCancel() 
 	{  
 		// The confirmation dialog is built once and then reused on later cancels.
 		if (cancelDialog == null) {
 			AlertDialog.Builder builder = new AlertDialog.Builder(this);
 			builder.setMessage("Do you really want to delete this Note?")  
 		    .setTitle("Please Confirm!")
 			.setCancelable(false)  
 	        .setPositiveButton("YES", new DialogInterface.OnClickListener() {  
 	            public void onClick(DialogInterface dialog, int id) {  
 	            	if (noteType == 1)
 	            		deleteFile();
 	            	dialog.cancel();
 	            	RecordActivity.this.setResult(RESULT_CANCELED);
 	            	RecordActivity.this.finish();
 	            }  
 	        })  
 	        .setNegativeButton("NO", new DialogInterface.OnClickListener() {  
 	            public void onClick(DialogInterface dialog, int id) {  
 	            	// Declining the delete reopens the snapshot prompt, so the user gets back to
 	            	// attaching.
 	            	RecordActivity.this.showDialog(SNAPSHOT);  
 	            } 
 	        });  
 			cancelDialog = builder.create();
 		}
        cancelDialog.show();
 	}

	@SuppressWarnings("deprecation")
	@Override
 	public void attachDone() { 
 		 // Logs an analytics event that names the kind of note that was taken.
 		 if(noteType == 1)
			Intercom.client().logEvent("Voice Note Taken");
		 else 
			 Intercom.client().logEvent("Text Note Taken");

		// The segments are kept when the note was not stored, as when zipping them failed.
		if (baseSaved)
			deleteFile();
        // If no project pool is stored yet, it is seeded with the ids of all loaded projects, so
        // reminders have a default set to work from.
        Set<String> defaultProjectsOnReminder = new HashSet<String>();
        defaultProjectsOnReminder = NVContext.data.getStringSet("projectsPool", defaultProjectsOnReminder);
        if(defaultProjectsOnReminder.size() == 0 && NVContext.projects != null && !NVContext.projects.isEmpty()){
            for (Project project: NVContext.projects) {
                defaultProjectsOnReminder.add(String.valueOf(project.id));
            }
            NVContext.data.edit().putStringSet("projectsPool", defaultProjectsOnReminder).apply();
        }

		// Starts the upload for the current fileId, which is the id the base note was stored
		// under.
		Util.uploadNote(fileId, this);
 		this.finish();
 	}
    
    public void zipAndSave() {
        // A voice note with fewer than 2 ticks and no extra segments is stored as a text note
        // reading "No Audio" instead of an audio file. This counts as the base note for
        // attachDone.
        if (noteType == 1 && time < 2 && fileList.size() <= 1) //empty files
        {
            fileId = Integer.parseInt(String.valueOf(System.currentTimeMillis()).substring(4));
            try {
                file = getStorageDir() + this.fileId + ".txt";
                FileOutputStream out = new FileOutputStream(file);
                out.write("No Audio".getBytes());
                out.flush();
                out.close();
                Util.store(file, Note.TYPE_TEXT, 0, 0, time, fileId, pkName++, "No Audio", false);
                baseSaved = true;
            } catch(Exception e) {
                e.printStackTrace();
            } 
            this.setResult(RESULT_OK);
            return;
        }
        // Every store gets a new fileId, separate from the ids in the segment file names.
        fileId = Integer.parseInt(String.valueOf(System.currentTimeMillis()).substring(4));
        if (!baseSaved) {
            // Several segments are packed into one zip, which saveBaseNote stores in place of the
            // single file.
            if (fileList.size() > 1) {
                try {
                    zipFile = getStorageDir() + this.fileId + ".zip";
                    zipFiles(fileList, zipFile);
                } catch (Exception e) {
                    // Nothing is stored, and attachDone keeps the segments of an unstored note.
                    e.printStackTrace();
                    showError("Error saving file. Please make sure that your SD card is in write mode.");
                    return;
                }
            }
            saveBaseNote();
        }
        this.setResult(RESULT_OK);
    }

    /**
     * Each segment becomes an entry named by its position, so the first three are 0.mp4, 1.mp4 and
     * 2.mp4, in list order. Data is copied through a 2048-byte buffer. Each input is closed after
     * its entry, and the zip stream is closed even if a read fails.
     */
    public void zipFiles(ArrayList filesToZip, String zipFile) throws IOException 
    {
        final int BUFFER = 2048;
        BufferedInputStream origin = null;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(zipFile)));

        try 
        {
            byte data[] = new byte[BUFFER];
            String file;

            for (int i = 0, size = filesToZip.size(); i < size; i++) 
            {
                file = (String) filesToZip.get(i);
                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, BUFFER);
                try 
                {
                    ZipEntry entry = new ZipEntry(i+".mp4");
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) 
                    {
                       out.write(data, 0, count);
                    }
                } finally 
                {
                    origin.close();
                }
            }
        } finally 
        {
            out.close();
        }

    }

    @Override
    public void setImageFile(String f)
    {
        // The snapshot prompt calls this with the target path before the camera starts;
        // onActivityResult later reads it for CAPTURE_IMAGE.
        imageFile = f;
    }
    
    /**
     * A voice note stores the zip when there are several segments and the single file otherwise. A
     * text note writes its HTML file and stores the same HTML as the note text. baseSaved becomes
     * true only if no exception escapes.
     */
    void saveBaseNote() {
        try {
            if (noteType == 1) {
                if (fileList.size() > 1)
                    Util.store(zipFile, Note.TYPE_AUDIO, 0, 0, time, fileId, pkName++, null, false);
                else
                    Util.store(file, Note.TYPE_AUDIO, 0, 0, time, fileId, pkName++, null, false);
                if(!category_timestamp.equals("")){
                	// The prior category entry is linked to the stored note's fileId.
                	NoteViewStore.instance().updatePriorCategory(category_timestamp, fileId);
                }
            } else {
                try {
                    saveTextFile();
                } catch(Exception e) {
                    showError("Error saving file. Please make sure that your SD card is in write mode.");
                }
                Util.store(file, Note.TYPE_TEXT, 0, 0, time, fileId, pkName++, Html.toHtml(((EditText)findViewById(R.id.edit)).getEditableText()), false);
                if(!category_timestamp.equals("")){
                	NoteViewStore.instance().updatePriorCategory(category_timestamp, fileId);
                }
            }
            baseSaved = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    protected void showError(String message) {
        if (alert == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
            .setCancelable(false)
            .setNeutralButton("OK",  new DialogInterface.OnClickListener() {
                   @Override
                public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
            });
            alert = builder.create();
        }
        alert.show();
    }
    
    /**
     * Uses a partial wake lock with a ten-minute timeout. It is created on the first call and
     * acquired again only if it is not already held.
     */
    void acquireWakeLockIfNecessary() {
        if (mWakeLock == null) {
          PowerManager pm = 
              (PowerManager) getSystemService(Context.POWER_SERVICE);
          mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "appName:FennoVan");
        }
        if (!mWakeLock.isHeld()) {
          mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }
    }
    
    void releaseWakeLockIfNecessary() {
        if (mWakeLock == null) return;
        if (mWakeLock.isHeld()) {
          mWakeLock.release();
        }
    }
    
    Runnable labelUpdater = new Runnable(){  
        @Override
        public void run() 
        { 
            buffer.setLength(0);
            formatter.format("%02d:%02d / 03:00", time / 60, time%60);
            timeLabel.setText(buffer);
            volume.setLevel((int)(mMaxAmplitude * volumeFactor));
        }  
    };


    private Handler handler;
    private Location location;
    private LocationManager locationManager;

    private final LocationListener gpsLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // The first GPS fix stops the network updates, so the GPS provider alone keeps
            // running.
            locationManager.removeUpdates(networkLocationListener);
            // we have gps stop now.
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * This listener does nothing with updates; it exists so that network updates can be requested
     * and removed.
     */
    private final LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    };

}

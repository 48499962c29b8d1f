/*
 * A dialog for attaching media to a note: capture a new photo or video, or pick an existing one.
 * Each of the four media buttons first checks PERMISSIONS. If the check fails, it requests them
 * with a code naming that button. Otherwise it starts the matching activity for a result on the
 * host Activity and retitles the dialog to offer another attachment. The launch methods are static
 * and use the static mContext and mCallback, which hold whatever was assigned last. Cancel and
 * done notify the callback and dismiss the dialog.
 */
package com.fennovan;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.io.File;

public class SnapshotPrompt extends Dialog implements  android.view.View.OnClickListener {

	String classtag = SnapshotPrompt.class.getName();
	/**
	 * Cast to Activity to start screens and request permissions, so it must be an Activity.
	 */
	static Context mContext;
	String storageDir;
	static SnapshotCallback mCallback;
	public static String TAG = SnapshotPrompt.class.getSimpleName();


	// Permission request codes
	static final int PERMISSION_ALL_FROM_DIALOG_NEW_IMAGE = 2;
	/**
	 * Each media button has its own request code, so a permission result can be matched to the
	 * button that was pressed.
	 */
	static final int PERMISSION_ALL_FROM_DIALOG_NEW_VIDEO = 3;
	static final int PERMISSION_ALL_FROM_DIALOG_EXISTING_IMAGE = 4;
	static final int PERMISSION_ALL_FROM_DIALOG_EXISTING_VIDEO = 5;
	/**
	 * The whole array goes to both the check and the request, so every media action needs all
	 * five.
	 */
	static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION
	, Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };


	public SnapshotPrompt(Context context) {
		super(context);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			mContext = context;
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View main = inflater.inflate(R.layout.snapshot_prompt, null);
			setContentView(main);
			Button cancel = ((Button)main.findViewById(R.id.cancel));
			cancel.setOnClickListener(this);
			main.findViewById(R.id.done).setOnClickListener(this);
			main.findViewById(R.id.image).setOnClickListener(this);
			main.findViewById(R.id.video).setOnClickListener(this);
			main.findViewById(R.id.existing_image).setOnClickListener(this);
			main.findViewById(R.id.existing_video).setOnClickListener(this);
			this.setCanceledOnTouchOutside(false);
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {

		switch(v.getId()) {

			case R.id.cancel:
				if(mCallback!=null)mCallback.attachCancel();
				this.dismiss();
				return;
			case R.id.done:
				if(mCallback!=null)mCallback.attachDone();
				this.dismiss();
				return;
			case R.id.image:

				if(!Util.hasPermissions(mContext,PERMISSIONS))
					ActivityCompat.requestPermissions((Activity) mContext, PERMISSIONS, PERMISSION_ALL_FROM_DIALOG_NEW_IMAGE);
				else
				{
					addNewImage();
					setupAnother();
				}
				return;

			case R.id.video:
				if(!Util.hasPermissions(mContext,PERMISSIONS))
					ActivityCompat.requestPermissions((Activity) mContext, PERMISSIONS, PERMISSION_ALL_FROM_DIALOG_NEW_VIDEO);
				else
				{
					addNewVideo();
					setupAnother();
				}
				return;

			case R.id.existing_image: {
				if(!Util.hasPermissions(mContext,PERMISSIONS))
					ActivityCompat.requestPermissions((Activity) mContext, PERMISSIONS, PERMISSION_ALL_FROM_DIALOG_EXISTING_IMAGE);
				else
				{
					addExistingImage();
					setupAnother();
				}
				break;
			}
			case R.id.existing_video:
				if(!Util.hasPermissions(mContext,PERMISSIONS))
					ActivityCompat.requestPermissions((Activity) mContext, PERMISSIONS, PERMISSION_ALL_FROM_DIALOG_EXISTING_VIDEO);
				else
				{
					addExistingVideo();
					setupAnother();
				}
				return;
			default:
				return;
		}
	}

	public static void addNewImage() {

		String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Fennovan";
		File folder = new File(dirPath);


		// If the Fennovan folder can't be created, the file goes in the Pictures root.
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			}
		}

		// The file is named by the current time in milliseconds. The callback and
		// NVContext.tmp_file_path both get this path before the camera screen opens.
		File file = new File(folder, System.currentTimeMillis() + ".jpg");

		if (mCallback != null) {
			mCallback.setImageFile(file.getAbsolutePath());
		}

		NVContext.tmp_file_path = file.getAbsolutePath();
		Intent intent = new Intent(mContext, CameraActivity.class);
		intent.putExtra("filePath", file.getAbsolutePath());
		((Activity) mContext).startActivityForResult(intent, RecordActivity.CAPTURE_IMAGE);
	}

	public static void addNewVideo() {
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Quality 0 asks the capture intent for its low-quality setting.
		takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,0);
		takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,180);//3 mins
		((Activity)mContext).startActivityForResult(takeVideoIntent, RecordActivity.CAPTURE_VIDEO);
	}

	public static void addExistingImage() {
		Intent intent = new Intent(mContext, CustomPhotoGalleryActivity.class);
		((Activity)mContext).startActivityForResult(intent, RecordActivity.CAPTURE_EXISTING_IMAGE);
	}

	public static void addExistingVideo() {
		// Lets the user choose any video offered by the available content providers.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		((Activity)mContext).startActivityForResult(intent, RecordActivity.CAPTURE_EXISTING_VIDEO);
	}

	/**
	 * Undoes the hiding of cancel done by setupAnother.
	 */
	public void enableCancel() {
		findViewById(R.id.cancel).setVisibility(View.VISIBLE);
	}

	/**
	 * Runs after each launched attachment, so from then on only done remains for closing.
	 */
	void setupAnother() {
		((TextView)findViewById(R.id.title)).setText("ATTACH ANOTHER?");
		findViewById(R.id.cancel).setVisibility(View.GONE);
	}

	public void setCallBack(SnapshotCallback cb) {
		mCallback = cb;
	}

	/**
	 * mContext is static, so this replaces the context for every SnapshotPrompt.
	 */
	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public void setStorageDir(String dir) {
		this.storageDir = dir;
	}

	/**
	 * setImageFile receives the planned photo path before the camera opens. attachCancel and
	 * attachDone come from the cancel and done buttons.
	 */
	public interface SnapshotCallback {
		void setImageFile(String absolutePath);
		void attachCancel();
		void attachDone();
	}

}

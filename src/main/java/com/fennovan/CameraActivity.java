/*
 * Takes one photo with the back camera, saves it as a JPEG at the path given in the launching
 * intent's "filePath" extra, and returns "edit" or "done" as the result data. onResume calls
 * setUpCamera, which opens a back camera and places a fresh CameraPreview in the layout; onPause
 * stops and releases that camera, so each resume starts with a new one. The shutter runs
 * TakePhotoTask, which calls takePicture with mPicture. That callback decodes the JPEG, rotates it
 * by deltaAngle, writes the file and then wires Done, Edit and Retake. OrientationListener keeps
 * deltaAngle current between onStart and onStop, and Back returns RESULT_CANCELED.
 */
package com.fennovan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * Deprecation warnings are suppressed because the class is built on android.hardware.Camera and
 * AsyncTask, both deprecated platform APIs.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends AppCompatActivity {
    public final static String TAG = CameraActivity.class.getName();

    private Camera mCamera;
    private CameraPreview mCameraPreview;
    private RelativeLayout preview;
    private Button doneBtn;
    private Button editBtn;
    private Button retakeBtn;
    private RelativeLayout menuLayout;
    private Button takePhotoBtn;
    private Button flashBtn;
    /**
     * The output path; every saved photo overwrites this one file.
     */
    private String filePath;
    private OrientationListener orientationListener;
    /**
     * Index of the opened camera, handed to CameraPreview together with mCamera.
     */
    private int cameraId;
    /**
     * Extra rotation in degrees (0, 90, 180 or 270) that OrientationListener writes and mPicture
     * reads when it rotates a shot.
     */
    private int deltaAngle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        orientationListener = new OrientationListener(this);
        deltaAngle = 0;
        // requireNonNull makes the activity fail at once when it is started with no extras at all.
        filePath = Objects.requireNonNull(getIntent().getExtras()).getString("filePath");

        preview = findViewById(R.id.camera_preview);
        doneBtn = findViewById(R.id.doneBtn);
        editBtn = findViewById(R.id.editBtn);
        retakeBtn = findViewById(R.id.retakeBtn);
        menuLayout = findViewById(R.id.menuLayout);
        takePhotoBtn = findViewById(R.id.takePhotoButton);
        flashBtn = findViewById(R.id.flashButton);


    }

    /**
     * Tries the cameras in index order and keeps the first back-facing one that opens;
     * getCameraInstance returns null instead of throwing, so the loop moves on to the next camera.
     * Because onResume calls this method every time, the two click listeners are attached again on
     * each resume.
     */
    public void setUpCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int cameraCount = Camera.getNumberOfCameras();

        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    mCamera = getCameraInstance(i);
                    if (mCamera == null)
                        continue;
                    cameraId = i;
                    break;
                } catch (RuntimeException e) {
                    Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }


        // If no back camera opened, mCamera is null here and cameraId keeps its previous value (0
        // on first run). The preview of the camera released in onPause gives way to the new one.
        preview.removeView(mCameraPreview);
        mCameraPreview = new CameraPreview(this, mCamera, cameraId);
        preview.addView(mCameraPreview);

        takePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task per click, since an AsyncTask instance can be executed only once.
                new TakePhotoTask().execute("take photo");
            }
        });

        flashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the three known mode names change the label; any other returned value
                // leaves the old text in place.
                String val = mCameraPreview.changeFlashMode();
                if (val.equals("auto")) {
                    flashBtn.setText("{fa-bolt} auto");
                } else if (val.equals("on")) {
                    flashBtn.setText("{fa-bolt} on");
                } else if (val.equals("off")) {
                    flashBtn.setText("{fa-bolt} off");
                }
            }
        });
    }

    @Override
    protected void onStart() {
        // Orientation updates run only while the activity is visible; onStop turns them off again.
        orientationListener.enable();
        super.onStart();
    }

    @Override
    protected void onStop() {
        orientationListener.disable();
        super.onStop();
    }

    /**
     * Swallows any exception from Camera.open and returns null, which is the case setUpCamera
     * checks for.
     */
    private Camera getCameraInstance(int id) {
        Camera c = null;
        try {
            c = Camera.open(id); // attempt to get a Camera instance
        } catch (Exception e) {

        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Runs after takePicture delivers the JPEG bytes; pictureFile is kept in a field because the
     * Done listener later reads its path.
     */
    Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        File pictureFile;

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            menuLayout.setVisibility(View.VISIBLE);
            mCamera.stopPreview();

            pictureFile = new File(filePath);

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass reads only the image dimensions, without allocating pixel memory.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // Calculate inSampleSize
                options.inSampleSize = 1;
                // Only images with a side over 2640 pixels are downsampled, toward half of each
                // side; for a 4000x3000 shot the targets are 2000x1500, and
                // Util.calculateInSampleSize picks the factor.
                if (options.outWidth > 2640 || options.outHeight > 2640) {
                    options.inSampleSize = Util.calculateInSampleSize(options, options.outWidth / 2, options.outHeight / 2);
                }
                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length,
                        options);
                Matrix matrix = new Matrix();
                int rotateAngle = deltaAngle;
                // A landscape bitmap gets another 90 degrees, so a 4000x3000 shot taken with
                // deltaAngle 270 is rotated by 360, which leaves it unchanged.
                if (bmp.getWidth() > bmp.getHeight()) {
                    rotateAngle += 90;
                }
                matrix.postRotate(rotateAngle);
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                // Overwrites whatever is at filePath, at JPEG quality 95. compress returns false
                // when it cannot write.
                try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                    if (!rotated.compress(Bitmap.CompressFormat.JPEG, 95, fos))
                        throw new IOException("the photo could not be written");
                    fos.flush();
                }
                // Both bitmaps are recycled once the file is written, to free their pixel memory
                // right away.
                bmp.recycle();
                rotated.recycle();
            } catch (Exception | OutOfMemoryError e) {
                // No photo was saved: the shutter comes back, so Done and Edit report nothing.
                Log.e(TAG, "onPictureTaken: " + e.getMessage());
                Toast.makeText(CameraActivity.this, "The photo could not be saved.", Toast.LENGTH_LONG).show();
                menuLayout.setVisibility(View.GONE);
                takePhotoBtn.setVisibility(View.VISIBLE);
                mCamera.startPreview();
                return;
            }

            // The buttons are wired only after a successful save, so they always refer to a file
            // that was written.
            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intentReturn = new Intent();
                    // The caller tells Edit from Done by the data URI string, "edit" or "done".
                    intentReturn.setData(Uri.parse("edit"));
                    setResult(RESULT_OK, intentReturn);
                    CameraActivity.this.finish();
                }
            });
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks the media scanner to index the new file; the activity finishes without
                    // waiting for the scan to complete.
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[]{pictureFile.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                    Intent intentReturn = new Intent();
                    intentReturn.setData(Uri.parse("done"));
                    setResult(RESULT_OK, intentReturn);
                    CameraActivity.this.finish();
                }
            });
            // Restarts the preview and shows the shutter again; the saved file stays at filePath
            // until the next shot overwrites it.
            retakeBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    if (mCamera != null) {
                        try {
                            mCamera.startPreview();
                            menuLayout.setVisibility(View.GONE);
                            takePhotoBtn.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                    }

                }
            });
        }
    };

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }


    @Override
    public void onResume() {
        super.onResume();
        setUpCamera();
    }

    /**
     * The preview is detached as a surface callback before the camera is released. Clearing
     * mCamera lets setUpCamera open a new camera on resume and makes Retake do nothing in the
     * meantime.
     */
    @Override
    public void onPause() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCameraPreview.getHolder().removeCallback(mCameraPreview);
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    /**
     * Sorts the device orientation into four rotations. A new rotation is taken only inside the
     * windows 55–125, 145–215 and 235–305; readings between windows keep the last value, and
     * readings below 35 or above 325, including -1 (unknown), return to upright. For example, 90
     * sets deltaAngle to 90, and a following 130 changes nothing.
     */
    private class OrientationListener extends OrientationEventListener {
        final int ROTATION_O = 1;
        final int ROTATION_90 = 2;
        final int ROTATION_180 = 3;
        final int ROTATION_270 = 4;

        /**
         * Starts at 0, which matches none of the four constants, so the first qualifying reading
         * always sets a rotation.
         */
        private int rotation = 0;

        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {

            if (((orientation >= 35) && (orientation <= 325)) || (rotation == ROTATION_O)) {
                if (((orientation > 145) && (orientation < 215)) && (rotation != ROTATION_180)) { // 下
                    rotation = ROTATION_180;
                    deltaAngle = 180;

                } else if (((orientation > 55) && (orientation < 125)) && (rotation != ROTATION_270)) { // 左
                    rotation = ROTATION_270;
                    deltaAngle = 90;

                } else if (((orientation > 235) && (orientation < 305)) && (rotation != ROTATION_90)) { // 右
                    rotation = ROTATION_90;
                    deltaAngle = 270;

                }
            } else { // 上
                rotation = ROTATION_O;
                deltaAngle = 0;
            }

        }
    }

    /**
     * Hides the shutter and shows the spinner on the UI thread, then calls takePicture off it.
     * After a successful capture the shutter stays hidden until Retake or a failed save brings it
     * back.
     */
    private class TakePhotoTask extends AsyncTask<String, Integer, String> {
        private ProgressBar spinner;

        @Override
        protected void onPreExecute() {
            takePhotoBtn.setVisibility(View.GONE);
            spinner = findViewById(R.id.progressBar);
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                mCamera.takePicture(null, null, mPicture);
            } catch (Exception e) {
                System.out.println("error when take picture: " + e.getMessage());
                // "error" is the only result that onPostExecute treats specially.
                return "error";
            }
            for (int i = 0; i < 1000; i++) {
                publishProgress(i);
            }
            return "result";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            spinner.setVisibility(View.GONE);
            // No picture comes when takePicture failed, so the shutter is shown again.
            if (result.equals("error"))
                takePhotoBtn.setVisibility(View.VISIBLE);
        }
    }

}

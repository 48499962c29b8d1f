package com.fennovan;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.List;

/**
 * Shows the live picture of CameraActivity's camera, which may be null when no back camera
 * opened. The preview starts when the surface exists and restarts, turned to the display, when it
 * changes. CameraActivity stops it and releases the camera in onPause, after removing this
 * callback.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    public static final String TAG = CameraPreview.class.getName();

    /**
     * The order the flash button steps through.
     */
    private static final String[] FLASH_MODES = {
            Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF};

    private final Camera mCamera;
    private final int mCameraId;
    /**
     * A camera opens with its flash off, so the first press selects "auto".
     */
    private int mFlashIndex = FLASH_MODES.length - 1;

    public CameraPreview(Context context, Camera camera, int cameraId) {
        super(context);
        mCamera = camera;
        mCameraId = cameraId;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null)
            return;
        try {
            Camera.Parameters params = mCamera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(params);
            }
            mCamera.setDisplayOrientation(displayOrientation());
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "could not start the preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || holder.getSurface() == null)
            return;
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // the preview was not running
        }
        try {
            mCamera.setDisplayOrientation(displayOrientation());
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "could not restart the preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // CameraActivity stops the preview and releases the camera itself.
    }

    /**
     * Steps the flash to the next of auto, on and off and returns the new mode. The camera gets
     * the mode when it supports it.
     */
    public String changeFlashMode() {
        mFlashIndex = (mFlashIndex + 1) % FLASH_MODES.length;
        String mode = FLASH_MODES[mFlashIndex];
        if (mCamera != null) {
            try {
                Camera.Parameters params = mCamera.getParameters();
                List<String> supported = params.getSupportedFlashModes();
                if (supported != null && supported.contains(mode)) {
                    params.setFlashMode(mode);
                    mCamera.setParameters(params);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "could not set the flash mode: " + e.getMessage());
            }
        }
        return mode;
    }

    /**
     * The clockwise turn that shows the back camera's image upright on the current display.
     */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}

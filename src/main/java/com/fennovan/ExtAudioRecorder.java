package com.fennovan;

import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records one segment of a voice note from the microphone. Only the compressed recorder exists:
 * it drives MediaRecorder and writes AAC in an MPEG-4 file, which is what the ".mp4" segment files
 * of RecordActivity hold.
 *
 * The state moves INITIALIZING → READY (setOutputFile, prepare) → RECORDING (start) → STOPPED
 * (stop), or to ERROR when a step fails or comes out of order. A pause stops and releases the
 * segment and then marks it PAUSED with changeState(1); resuming calls changeState(2) on it before
 * a new recorder takes the next segment, so it is STOPPED for good.
 */
public class ExtAudioRecorder {

    public enum State { INITIALIZING, READY, RECORDING, PAUSED, STOPPED, ERROR }

    public static final String TAG = ExtAudioRecorder.class.getName();

    private MediaRecorder mRecorder;
    private String mFilePath;
    private volatile State mState;

    /**
     * Returns a new recorder. Every caller asks for a compressed one, the only kind there is.
     */
    public static ExtAudioRecorder getInstance(boolean compressed) {
        return new ExtAudioRecorder();
    }

    private ExtAudioRecorder() {
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mState = State.INITIALIZING;
        } catch (Exception e) {
            Log.e(TAG, "could not set up the recorder: " + e.getMessage());
            mState = State.ERROR;
        }
    }

    public State getState() {
        return mState;
    }

    public void setOutputFile(String path) {
        if (mState == State.INITIALIZING && path != null) {
            mFilePath = path;
            mRecorder.setOutputFile(path);
        } else {
            Log.e(TAG, "setOutputFile called in state " + mState + " with " + path);
            mState = State.ERROR;
        }
    }

    public void prepare() {
        if (mState == State.INITIALIZING && mFilePath != null) {
            try {
                mRecorder.prepare();
                mState = State.READY;
            } catch (Exception e) {
                Log.e(TAG, "prepare failed: " + e.getMessage());
                mState = State.ERROR;
            }
        } else {
            Log.e(TAG, "prepare called in state " + mState);
            mState = State.ERROR;
        }
    }

    public void start() {
        if (mState == State.READY) {
            try {
                mRecorder.start();
                mState = State.RECORDING;
            } catch (Exception e) {
                Log.e(TAG, "start failed: " + e.getMessage());
                mState = State.ERROR;
            }
        } else {
            Log.e(TAG, "start called in state " + mState);
            mState = State.ERROR;
        }
    }

    /**
     * Ends the segment. MediaRecorder throws a RuntimeException when nothing was recorded; that
     * reaches the caller, and the state is STOPPED either way.
     */
    public void stop() {
        if (mState == State.RECORDING) {
            mState = State.STOPPED;
            mRecorder.stop();
        } else {
            Log.e(TAG, "stop called in state " + mState);
        }
    }

    /**
     * Frees the MediaRecorder, stopping it first when it still records. Safe to call twice.
     */
    public void release() {
        if (mState == State.RECORDING) {
            try {
                stop();
            } catch (Exception e) {
                Log.e(TAG, "stop on release failed: " + e.getMessage());
            }
        }
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * 1 marks the released segment PAUSED; 2 marks it STOPPED when recording resumes in a new
     * segment.
     */
    public void changeState(int change) {
        mState = change == 1 ? State.PAUSED : State.STOPPED;
    }

    /**
     * The largest amplitude (0..32767) since the last call while recording, else 0. Called from
     * RecordActivity's timer thread.
     */
    public int getAmplitude() {
        MediaRecorder recorder = mRecorder;
        if (mState != State.RECORDING || recorder == null)
            return 0;
        try {
            return recorder.getMaxAmplitude();
        } catch (Exception e) {
            return 0;
        }
    }
}

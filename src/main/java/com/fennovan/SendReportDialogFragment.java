/*
 * newInstance stores the message in the fragment's arguments, and onCreateDialog reads it back
 * from there, so the text is still there when the system recreates the fragment. Each button looks
 * up the current host activity when pressed and casts it to the listener.
 */
package com.fennovan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks whether to send the project report, showing the server's check message. The answer goes
 * to the hosting activity, which implements OnFinishNVDialogListener: true sends, false declines.
 */
@SuppressWarnings("deprecation")
public class SendReportDialogFragment extends DialogFragment {

    /**
     * This class calls it only with true or false, from the button handlers.
     */
    public interface OnFinishNVDialogListener {
        void onFinishNVDialog(Boolean send);
    }

    static final String MESSAGE = "message";

    public static SendReportDialogFragment newInstance(String message) {
        SendReportDialogFragment fragment = new SendReportDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must implement OnFinishNVDialogListener: the cast runs on each press, so a host
        // without it fails with a ClassCastException only then. Back or a touch outside closes the
        // dialog without calling the listener at all.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Send Report")
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((OnFinishNVDialogListener) getActivity()).onFinishNVDialog(true);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((OnFinishNVDialogListener) getActivity()).onFinishNVDialog(false);
                    }
                })
                .create();
    }
}

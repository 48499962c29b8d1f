/*
 * onClick checks the username, shows a progress dialog that cannot be cancelled, and queues a POST
 * through HttpManager. Both the reply and a failure come back through runOnUiThread to
 * showMessage. showMessage closes the progress dialog and shows a modal alert. The progress field
 * is the only state shared by the two paths.
 */
package com.fennovan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fennovan.http.HttpManager;
import com.fennovan.http.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the server to send a password reset link for a username. The server answers
 * {"statusid":0|n,"message":"..."}; the message is shown, and OK after a success (statusid 0)
 * returns to the login screen.
 */
public class ForgetPasswordActivity extends Activity implements View.OnClickListener {

    public static final String TAG = ForgetPasswordActivity.class.getName();
    /**
     * Null until the first send; showMessage can run before it is set, because a missing username
     * is reported without any request.
     */
    ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        findViewById(R.id.btnForgotSend).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Input made only of spaces counts as empty once trimmed.
        String username = ((EditText) findViewById(R.id.etForgotUsername)).getEditableText().toString().trim();
        if (username.isEmpty()) {
            showMessage("Please enter your username.", false);
            return;
        }
        // Passing false for cancelable keeps the dialog up until showMessage closes it, so no
        // second request can start meanwhile.
        progress = ProgressDialog.show(this, null, "Please wait...", true, false);

        HttpRequest request = new HttpRequest() {
            @Override
            public boolean processResponse(HttpURLConnection conn, boolean ignorePayload) throws Exception {
                // Returns at once without reading a body when the payload is to be ignored.
                if (ignorePayload)
                    return true;
                super.processResponse(conn, ignorePayload);
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[4096];
                int read;
                // Reads the whole body in 4096-byte chunks to the end of the stream, because the
                // JSON is parsed only as complete text.
                while (-1 != (read = is.read(data))) {
                    buffer.write(data, 0, read);
                }
                JSONObject answer = new JSONObject(new String(buffer.toByteArray()));
                // Only statusid 0 counts as sent; any other value shows the server's message but
                // keeps this screen open. optString gives "" when message is missing.
                final boolean sent = answer.getInt("statusid") == 0;
                final String message = answer.optString("message");
                runOnUiThread(new Runnable() {
                    public void run() {
                        showMessage(message, sent);
                    }
                });
                return true;
            }

            @Override
            public void canceling(Throwable ex) {
                super.canceling(ex);
                runOnUiThread(new Runnable() {
                    public void run() {
                        showMessage(getString(R.string.an_error_occurred_please_try_again), false);
                    }
                });
            }
        };
        // getServerURL reads the static NVContext.context, which must be non-null when the button
        // is pressed.
        request.setURL(NVContext.getServerURL() + NVContext.forgotPasswordUrl);
        Map<String, String> params = new HashMap<String, String>();
        params.put("Username", username);
        request.setPostData(params);
        HttpManager.instance().queue(request);
    }

    /**
     * Shows the message once the request is over; with done, OK also closes this screen.
     */
    void showMessage(String message, final boolean done) {
        // A reply that arrives after the activity began finishing is dropped, so no dialog is
        // built on a closing screen.
        if (isFinishing())
            return;
        // The isShowing check keeps a second message from dismissing a dialog that is already
        // gone.
        if (progress != null && progress.isShowing())
            progress.dismiss();
        // Not cancelable, so OK is the only way out, and done decides there whether the screen
        // closes.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (done)
                            finish();
                    }
                })
                .create().show();
    }
}

/*
 * Shows a screen for a failed server request that turns the status code passed in the intent into
 * a message and decides where the confirm button leads. Codes 162, 164 and 165 log the user out by
 * clearing the shared NVContext state and stored preferences, then open LoginActivity. Code 403
 * names the affected project from NVContext.projects when it can, and on confirm opens the viewed
 * project or the welcome screen. Any other code just closes the screen. Each creation also starts
 * UploadLogService, and touching outside or pressing back cannot dismiss the screen.
 */
package com.fennovan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fennovan.http.UploadLogService;
import com.fennovan.model.Project;
import com.fennovan.storage.DataStore;

import io.intercom.android.sdk.Intercom;

public class NetworkStatusActivity extends AppCompatActivity {

    final public static  String TAG = "com.fennovan.NetworkStatusActivity";

    /**
     * Project id from the projectid extra, 0 when absent. Both the 403 message and the confirm
     * handler compare it against project ids.
     */
    int projectId = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, since they cannot be changed
        // once content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_network_status);
        // Together with the empty onBackPressed, this leaves the confirm button as the only way
        // off the screen.
        setFinishOnTouchOutside(false);
        TextView messageView =  (TextView) findViewById(R.id.tvNetworkStatusMessage);

        //Extract information from the intent
        int statusId = getIntent().getIntExtra("statusid", 0);
        getIntent().getStringExtra("serverResponse");
        projectId = getIntent().getIntExtra("projectid", 0);

        //Compose the message
        String message = "";
        // The chosen code decides only the text here. The confirm handler branches on the same
        // statusId again.
        switch(statusId) {
            case 164:
                message = "Your account is disabled, please contact your account administrator.";
                break;
            case 165:
                message =  "Your user account is disabled, please contact your account administrator.";
                break;
            case 403:
                String projectName = "";
                // The if has no braces, so it guards the whole loop. With projectId 0 or no loaded
                // projects the name stays empty. If several projects share the id, the last match
                // wins.
                if (projectId != 0 && NVContext.projects != null && !NVContext.projects.isEmpty())
                for (Project project : NVContext.projects) {
                    if (project.id == projectId) {
                        projectName = project.name;
                    }
                }
                // For example, projectId 7 matching a project named North Yard gives "Your access
                // to North Yard has changed, notes cannot be uploaded, please contact your
                // administrator."
                if (!projectName.equals("")) {
                    message = "Your access to " + projectName + " has changed, notes cannot be uploaded, please contact your administrator.";
                } else
                message = "You don't have permission to this project, please contact your administrator.";
                break;
            case 162:
                message = "Username or password is invalid, please log in again with correct credentials.";
                break;
            default:
                message =  "Sorry, an error happened: Status code: " + statusId;
                break;
        }

        messageView.setText(message);
        //Start the log upload service
        Intent intent = new Intent(this,UploadLogService.class);
        // Started on every onCreate, including when the activity is recreated.
        startService(intent);

        Button btnConfirm = (Button) findViewById(R.id.btnConfirmNetworkStatus);
        btnConfirm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // These three codes need new credentials, so the session is cleared before the
                // login screen opens.
                if (statusId == 162 || statusId == 164 || statusId == 165) {
                    logout();
                    Intent intent = new Intent(NetworkStatusActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    if (statusId == 403) {
                        //Open the currently viewed project if it is another one, otherwise go back to the welcome screen
                        if (NVContext.viewing != null && NVContext.viewing.id != projectId) {
                            // Makes the viewed project the selected one before opening its detail
                            // screen, and passes this activity's name as the parent extra.
                            NVContext.selected = NVContext.viewing;
                            Intent intent = new Intent(NetworkStatusActivity.this, ProjectDetailActivity.class);
                            intent.putExtra("parentOfProjectDetail", "NetworkStatusActivity");
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(NetworkStatusActivity.this, WelcomeActivity.class);
                            // NEW_TASK starts the welcome screen in a task of its own rather than
                            // on top of this screen's stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                    else{
                            // Other codes need no navigation, so closing returns to whatever
                            // screen lies beneath.
                            finish();
                    }
                }
            }
        });
    }
    /**
     * Clears the saved auto-login flag, the in-memory user, project and note state, stored login
     * info, recent-project preferences, the access token and the stored user id, then logs out of
     * the Intercom client. Each preference removal opens its own editor and applies it
     * asynchronously.
     */
    private void logout() {
        DataStore.updateData(NVContext.AUTOLOGIN, "0");
        NVContext.userinfo = null;
        NVContext.projects = null;
        NVContext.selected = null;
        NVContext.noteList = null;
        NVContext.deleteLoginInfo();
        NVContext.data.edit().remove("TermsCheck").apply();
        NVContext.data.edit().remove("Recent_Project_Number").apply();
        NVContext.data.edit().remove("Recent_Project_1").apply();
        NVContext.data.edit().remove("Recent_Project_2").apply();
        NVContext.data.edit().remove("Recent_Project_3").apply();
        NVContext.resetAccessToken();
        NVContext.data.edit().remove(NVContext.USERID).apply();

        Intercom.client().logout();
    }

    /**
     * Left empty so the back button does nothing while this screen is shown.
     */
    @Override
    public void onBackPressed(){

    }

}

/*
 * Shows the terms of service and records the user's answer. The text is five string resources
 * joined and rendered as HTML. Accepting, when the intent carries extras, POSTs TermsCheck=1 with
 * the bearer token through the shared Volley queue and, on a success flag, starts WelcomeActivity
 * as a fresh task. Back, decline, an error response or an unparsable reply all run logout, which
 * clears the stored session and returns to LoginActivity as a fresh task.
 */
package com.fennovan;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fennovan.network.DataService;
import com.fennovan.storage.DataStore;

import io.intercom.android.sdk.Intercom;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TosActivity extends AppCompatActivity {

    public static final String TAG = "TosActivity";

    private TextView tosText;
    Button tosBack;
    Button tosAccept;
    Button tosDecline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos);

        tosText = findViewById(R.id.tosText);

        // The pieces are joined before parsing, so HTML markup can span resource boundaries.
        String tosData = getString(R.string.tos_text_1) + getString(R.string.tos_text_2) + getString(R.string.tos_text_3)
                + getString(R.string.tos_text_4) + getString(R.string.tos_text_5);
        tosText.setText(Html.fromHtml(tosData));


        if (getSupportActionBar() != null) {

            ActionBar actionBar=getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);

            LayoutInflater inflator = LayoutInflater.from(this);
            View customActionBar = inflator.inflate(R.layout.tos_menu,null);
            actionBar.setCustomView(customActionBar);
            actionBar.setDisplayShowCustomEnabled(true);
        }


        tosBack = findViewById(R.id.tos_menu_back);
        tosAccept = findViewById(R.id.tosAccept);
        tosDecline = findViewById(R.id.tosDecline);

        tosAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               // Without extras the tap does nothing; the username and password come from the
               // launching intent's extras.
               Bundle bundle  = getIntent().getExtras();
               if (bundle != null){
                   String username = bundle.getString("username");
                   String password = bundle.getString("password");
                   tosRequst(username,password);
               }

            }
        });
        tosBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });
        tosDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

    }

    private void tosRequst(final String username, final String password) {

        Log.d(TAG, "tosRequst: ");
        StringRequest tos_request = new StringRequest(Request.Method.POST,
                NVContext.getServerURL() + NVContext.tosUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try{
                            JSONObject tosJSONObject = new JSONObject(response);
                            // A missing or false success flag leaves the user on this screen; only
                            // true moves on.
                            if (tosJSONObject.optBoolean("success")){
                                Intent intent = new Intent(TosActivity.this,WelcomeActivity.class);
                                // CLEAR_TASK together with NEW_TASK drops this screen and
                                // everything under it, so Back cannot return to the terms.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }catch (JSONException e){
                            // A reply that is not valid JSON is treated like a refusal and logs
                            // the user out.
                            logout();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d(TAG, "onErrorResponse: "+error.getMessage());
                // Any network or HTTP error logs the user out rather than retrying.
                logout();
            }
        }) {
            // Headers for the request
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept","application/json");
                // Volley calls getHeaders when it sends the request, so the token used is the one
                // current at that moment.
                headers.put("Authorization", "Bearer " + NVContext.getAccessToken());
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Map<String, String> requestbody = new HashMap<>();
                // setPostData encodes this map to the body TermsCheck=1.
                requestbody.put("TermsCheck", "1");

                return setPostData(requestbody);
            }

            @Override
            public String getBodyContentType() {
                // Keeps Volley's default form-urlencoded content type, which matches the body that
                // setPostData builds.
                return super.getBodyContentType();
            }
        };
        DataService.getInstance().addToRequestQueue(tos_request);
    }

    private void logout() {
        // AUTOLOGIN "0" stops SplashActivity from logging in automatically on the next launch.
        DataStore.updateData(NVContext.AUTOLOGIN, "0");
        NVContext.userinfo = null;
        NVContext.projects = null;
        NVContext.selected = null;
        NVContext.noteList = null;
        NVContext.deleteLoginInfo();
        // Each removal uses its own editor and apply call, so each is written asynchronously.
        NVContext.data.edit().remove("TermsCheck").apply();
        NVContext.data.edit().remove("Recent_Project_Number").apply();
        NVContext.data.edit().remove("Recent_Project_1").apply();
        NVContext.data.edit().remove("Recent_Project_2").apply();
        NVContext.data.edit().remove("Recent_Project_3").apply();
        NVContext.resetAccessToken();
        // Also ends the user's Intercom session.
        Intercom.client().logout();

        Intent intent = new Intent(TosActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * This will return the body data in bytes
     * @param postParams the form fields; entries with a null value are skipped
     * @return the url-encoded body
     */
    public byte[] setPostData(Map<String, String> postParams) {

        // Builds key=value pairs joined by &, with each side URL-encoded in the map's iteration
        // order: TermsCheck=1 and a=x y give TermsCheck=1&a=x+y.
        StringBuffer bodyContent = new StringBuffer();
        for(Map.Entry<String, String> post : postParams.entrySet()){
            // Null values are skipped, but at least one non-null entry must remain; with none, the
            // trailing-& removal calls deleteCharAt(-1) and throws
            // StringIndexOutOfBoundsException.
            if(post.getValue() == null)
                continue;

            bodyContent.append(URLEncoder.encode(post.getKey()));
            bodyContent.append("=");
            bodyContent.append(URLEncoder.encode(post.getValue()));
            bodyContent.append("&");
        }

        // Remove the extra  & from end of body.
        bodyContent.deleteCharAt(bodyContent.length() -1);
        // getBytes and the one-argument URLEncoder.encode both use the platform default charset.
        return bodyContent.toString().getBytes();
    }

}

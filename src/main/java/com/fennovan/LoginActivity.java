/*
 * Shows the login form, checks that the entered credentials are non-empty, and sends them through
 * a LoginRequest whose response override branches on the parsed status. Status "0" stores the
 * credentials and registers the user with Intercom, along with profile attributes read from the
 * encrypted preferences. It then opens the terms screen or the welcome screen, depending on
 * TermsCheck. Any other status clears the stored password and shows a message chosen by status
 * code, while a failed request shows a generic error. The activity also carries NVContext.lat and
 * lon across instance-state saves and shows the app version.
 */
package com.fennovan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennovan.http.LoginRequest;
import com.fennovan.storage.DataStore;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity implements View.OnClickListener {

	public static final String TAG = LoginActivity.class.getName();
	// Android Stuff
	Button btnLogin;
	TextView tvForgetPassword, tvRequestDemo, tvHiddenSwitch;

	/**
	 * A single dialog, built on the first showError and reused afterwards; only its message
	 * changes.
	 */
	AlertDialog alert;;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState); 
		// Calls the restore hook directly so that NVContext.lat and lon are set before the layout
		// is built.
		if(savedInstanceState != null)
			this.onRestoreInstanceState(savedInstanceState);
		// Publishes this activity as the app-wide context, then opens the preferences if nothing
		// has yet, since the login response reads them.
		NVContext.context = this;

		if(NVContext.data == null)
			NVContext.data = NVContext.getEncryptedSharedPreferences();
		setContentView(R.layout.loginscreen);

		btnLogin = (Button)this.findViewById(R.id.btnLogin);
		tvRequestDemo = (TextView)this.findViewById(R.id.tvRequestDemo);
		tvForgetPassword = (TextView)this.findViewById(R.id.tvForgotPassword);
		tvHiddenSwitch = (TextView)this.findViewById(R.id.tvHiddenSwitch);
		
		btnLogin.setOnClickListener(this);
		tvRequestDemo.setOnClickListener(this);
		tvForgetPassword.setOnClickListener(this);
		
		EditText etUsername = (EditText)this.findViewById(R.id.etUsername);
		EditText etPassword = (EditText)this.findViewById(R.id.etPassword);
		// Prefills saved values. After a good login the lowercased username and its password
		// reappear; after a rejected one only the username does, because the password entry is
		// cleared.
		etUsername.setText(DataStore.getData(NVContext.USERNAME));
		etPassword.setText(DataStore.getData(NVContext.PASSWORD));

		//login submit button
		final LoginActivity self = this;
		((EditText)findViewById(R.id.etPassword)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter calls this on key down and again on key up; it logs in once.
				if(event == null || event.getAction() == KeyEvent.ACTION_DOWN)
					self.login(v);
				return true;}
		});
		updateVersionText();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("lat", NVContext.lat);
		outState.putInt("lon", NVContext.lon);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// getInt returns 0 for a missing key, so a bundle without these entries resets both
		// coordinates to 0.
		NVContext.lat = savedInstanceState.getInt("lat");
		NVContext.lon = savedInstanceState.getInt("lon");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btnLogin:
				login(v);
				break;
			case R.id.tvForgotPassword:
				forgot(v);
				break;
			case R.id.tvRequestDemo:
				// The launch is wrapped because the platform throws when no app can open the link;
				// the error is only printed.
				final Uri webpage = Uri.parse(NVContext.requestDemoUrl);
				try{
					startActivity(new Intent(Intent.ACTION_VIEW, webpage));
				} catch(Exception e){
					System.out.println("Request a demo: " + e.getMessage());
				}
			break;
		}
	}

	public void forgot(View v){
		final Intent intent = new Intent(this, ForgetPasswordActivity.class);
		startActivity(intent);
	}

	public void login(View v){

		// Both fields are trimmed, so input made only of spaces counts as empty, and a password
		// with edge spaces is sent without them.
		String un = ((EditText)this.findViewById(R.id.etUsername)).getEditableText().toString().trim();
		String pw = ((EditText)this.findViewById(R.id.etPassword)).getEditableText().toString().trim();

		if(un.isEmpty() || pw.isEmpty()) {
			showError("Please Enter a valid username and password.");
			return;
			}

		// The spinner stays up until a response arrives; processResponse dismisses it before
		// anything else, so it closes on success and on failure.
		final ProgressDialog dialog = ProgressDialog.show(this, "", "Logging in. Please wait...", true);
        dialog.show();
		LoginRequest loginRequest = new LoginRequest(un, pw, "0") {

			@Override
			public synchronized boolean processResponse(HttpURLConnection urlConnection, boolean ignorePayload) throws Exception {
				dialog.dismiss();
				boolean success = super.processResponse(urlConnection, ignorePayload);;
				// Read only after super.processResponse returns, with "0" as the default, so a
				// missing TermsCheck sends the user to the terms screen.
				String processTerms = NVContext.data.getString("TermsCheck", "0");
				if (success) {
					// Only status "0" is a good login; a completed request with any other status
					// takes the rejection branch.
					if (NVContext.userinfo.status != null && NVContext.userinfo.status.equals("0")) {
						// The username is stored lowercased, both as the remembered login and in
						// the per-user password key (Alice gives pass_alice); the password is
						// stored as trimmed.
						DataStore.saveData(NVContext.USERNAME, un.toLowerCase());
						DataStore.saveData(NVContext.PASSWORD, pw);

						DataStore.saveData("pass_" + un.toLowerCase(), pw);
						DataStore.saveData(NVContext.AUTOLOGIN, "1");

						Registration registration = Registration.create().withUserId(NVContext.userinfo.subscriberid);
						Intercom.client().registerIdentifiedUser(registration);

						Map<String,  String> customAttributes = new HashMap<>();

						String email = NVContext.data.getString("email", "");
						String phoneNumber = NVContext.data.getString("phoneNumber", "");
						String companyId = NVContext.data.getString("companyId", "");
						String companyName = NVContext.data.getString("companyName", "");
						String planName = NVContext.data.getString("planName", "");

						// isAdmin 0 maps to "False" and any other value, e.g. 1, to "True". The
						// optional fields below are added only when non-blank, so an email of
						// spaces is left out.
						customAttributes.put("Admin", NVContext.data.getInt("isAdmin", 0) == 0 ? "False" : "True");
						customAttributes.put("First Name", NVContext.userinfo.firstname);
						customAttributes.put("Last Name", NVContext.userinfo.lastname);
						customAttributes.put("User ID", NVContext.userinfo.subscriberid);

						if(email != null && !email.trim().isEmpty())
							customAttributes.put("Email address", email);
						if(phoneNumber != null && !phoneNumber.trim().isEmpty())
							customAttributes.put("Phone number", phoneNumber);
						if(companyId != null && !companyId.trim().isEmpty())
							customAttributes.put("Account ID", companyId);
						if(companyName != null && !companyName.trim().isEmpty())
							customAttributes.put("Account Name", companyName);
						if(planName != null && !planName.trim().isEmpty())
							customAttributes.put("Plan Type", planName);

						UserAttributes userAttributes = new UserAttributes.Builder().withCustomAttributes(customAttributes)
								.build();

						Intercom.client().updateUser(userAttributes);


						// The terms screen receives the credentials in its extras and this
						// activity finishes; the welcome path leaves it on the back stack.
						if(processTerms != null && processTerms.equals("0")) {
							Bundle basket = new Bundle();
							basket.putString("username", un);
							basket.putString("password", pw);
							Intent intent = new Intent(LoginActivity.this, TosActivity.class);
							intent.putExtras(basket);
							LoginActivity.this.startActivity(intent);
							LoginActivity.this.finish();
						} else {
							Intent intent = new Intent(LoginActivity.this, WelcomeActivity.class);
                            intent.putExtra("from_login",true);
							LoginActivity.this.startActivity(intent);
						}
					} else {
						// Clears both stored copies of the rejected password so it is neither
						// prefilled nor reused; the username is kept.
						DataStore.saveData(NVContext.PASSWORD, null);
						DataStore.saveData("pass_" + un.toLowerCase(), null);

						// The dialog must be shown on the UI thread, so the message is chosen and
						// shown inside runOnUiThread.
						LoginActivity.this.runOnUiThread(new Runnable(){
							@Override
							public void run(){

								String message;
								if (NVContext.userinfo.status != null) {
									switch (NVContext.userinfo.status) {
										// 201 and 162 both mean bad credentials; 412-4004 and
										// 412-4005 show the server's own message text.
										case "201": case "162":
											message = "Username or password is invalid, please log in again with correct credentials.";
											break;
										
										case "165":
											message = "Your user account is disabled, please contact your account administrator.";
											break;
										case "164":
											message = "Your account is disabled, please contact your account administrator.";
											break;
										case "412-4004": case "412-4005":
											message = NVContext.userinfo.message;
											break;
										default:
											message = "Please Enter a valid username and password.";
											break;
									}
								}
								else {
									message = "Please Enter a valid username and password.";
								}
								LoginActivity.this.showError(message);
							}
						});
					}
				}
				else{
					// A false result from the base handler gets the generic resource string rather
					// than a status-specific message.
					LoginActivity.this.runOnUiThread(new Runnable(){
						@Override
						public void run(){
							LoginActivity.this.showError(LoginActivity.this.getResources().getString(R.string.an_error_occurred_please_try_again));
						}});

				}
				return success;
			}};
	}
	
	/**
	 * The dialog can only be closed with OK; later calls only swap the message and show it again.
	 */
	protected void showError(final String errMsg) {
		if (alert == null){
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(errMsg).setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					builder.setMessage("");
					dialog.cancel();}});
			alert = builder.create();
		}
		alert.setMessage(errMsg);
		alert.show();
	}

	private void updateVersionText() {
		String versionName = "";
		int versionCode = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
			versionCode = pInfo.versionCode; 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		final StringBuilder version = new StringBuilder();
		// Formats as name (code), so version name 2.4 with code 57 gives "2.4 (57)"; if the
		// package lookup fails the text is " (0)".
		version.append(versionName).append(" (").append(versionCode).append(")");
		tvHiddenSwitch.setText(version.toString());
	}
}

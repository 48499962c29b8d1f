/*
 * Shows a help screen with support contact details and an underlined, tappable support email
 * address. Tapping the address opens an email-client chooser with a message prefilled with the app
 * version, OS release, carrier and device model. onCreate sets up the action bar, fonts and click
 * handler and shows the Intercom launcher. onStop hides the launcher, and the home button acts as
 * back.
 */
package com.fennovan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fennovan.util.FontManager;

import io.intercom.android.sdk.Intercom;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        // getSupportActionBar returns null unless the activity theme provides an action bar, so
        // these calls need such a theme.
        getSupportActionBar().setTitle(getResources().getString(R.string.app_full_name));
        getSupportActionBar().setSubtitle(getResources().getString(R.string.help));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));

        // Both font files are loaded by asset path and must exist under the app's assets/fonts
        // folder.
        Typeface typefaceRegular = FontManager.getTypeface(getApplicationContext(), "fonts/Lato-Regular.ttf");
        Typeface typefaceBold = FontManager.getTypeface(getApplicationContext(), "fonts/Lato-Bold.ttf");

        TextView tvVisitSupportCenter = (TextView) findViewById(R.id.tvVisitSupportCenter);
        TextView tvSupportCenterLink = (TextView) findViewById(R.id.tvSupportCenterLink);
        TextView tvContactFennoVan = (TextView) findViewById(R.id.tvContactFennoVan);
        TextView tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
        final TextView tvEmail = (TextView) findViewById(R.id.tvEmail);
        TextView tvBusinessHours = (TextView) findViewById(R.id.tvBusinessHours);

        tvVisitSupportCenter.setTypeface(typefaceBold);
        tvSupportCenterLink.setTypeface(typefaceRegular);
        tvContactFennoVan.setTypeface(typefaceBold);
        tvPhoneNumber.setTypeface(typefaceRegular);
        tvEmail.setTypeface(typefaceRegular);
        tvBusinessHours.setTypeface(typefaceRegular);

        SpannableString content = new SpannableString(getResources().getString(R.string.support_email));
        // The span runs from 0 to the full length, so the whole address is underlined to look like
        // a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        tvEmail.setText(content);
        tvEmail.setClickable(true);
        tvEmail.setTextColor(getResources().getColor(R.color.blue));

        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.support_email)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.support_email_title));

                // Defaults used if the package lookup fails: versionName becomes "N/A" and
                // versionCode stays 0.
                int versionCode = 0;
                String versionName = "";
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    versionName = packageInfo.versionName;
                    versionCode = packageInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    versionName = "N/A";
                }

                String osVersion = Build.VERSION.RELEASE;

                String carrierName = "";
                TelephonyManager telephonyManager = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
                // The operator name is an empty string when there is no mobile network, as on a
                // Wi-Fi-only device, and it is then reported as "N/A".
                carrierName = telephonyManager.getNetworkOperatorName();
                if(carrierName.isEmpty()) {
                    carrierName = "N/A";
                }

                String mobileModel = Build.MODEL;

                // The format resource must take five arguments in this order: version name,
                // version code as an integer, OS release, carrier and model.
                emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.support_email_content), versionName, versionCode, osVersion, carrierName, mobileModel));

                try {
                    // The chooser lets the user pick an email app. If no app can handle the send,
                    // ActivityNotFoundException is caught and a short toast is shown instead.
                    startActivity(Intent.createChooser(emailIntent, "Choose email client"));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), "There are no email client installed", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Makes the Intercom launcher visible for as long as this screen is shown; onStop hides it
        // again.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow goes through onBackPressed, so it returns to whatever screen
        // opened help.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStop() {
        // Hides the launcher before the base class stops the activity, so it does not stay visible
        // on the next screen.
        Intercom.client().setLauncherVisibility(Intercom.GONE);
        super.onStop();
    }
}

package com.fennovan;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import androidx.preference.PreferenceManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.fennovan.model.Note;
import com.fennovan.model.Project;
import com.fennovan.model.UserInfo;

import java.util.List;

/**
 * Application-wide state shared by the screens and the upload service, the server paths and the
 * stored settings. context and data are set by each screen's onCreate before anything else reads
 * them.
 */
public class NVContext {

    public static Context context;
    /**
     * The encrypted preferences; DataStore and the screens open them with
     * getEncryptedSharedPreferences() on first use.
     */
    public static SharedPreferences data;

    public static Project selected;
    public static Project viewing;
    public static UserInfo userinfo;
    public static List<Project> projects;
    public static List<Note> noteList;

    // microdegrees
    public static int lat;
    public static int lon;
    public static int duration;
    public static int confirmationId;
    public static String tmp_file_path;
    public static int screenHeight;
    public static int screenWidth;

    public static final int workerCount = 2;

    // preference keys
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String USERID = "userid";
    public static final String AUTOLOGIN = "autologin";
    public static final String ERROR = "error";
    static final String ACCESS_TOKEN = "AccessToken";
    static final String LOGIN_INFO = "loginInfo";

    // intent extra: 1 voice, 4 text
    public static final String NOTE_TYPE = "note_type";

    // NoteStore and NoteViewStore have different schemas and versions, so two files
    public static final String DATABASE = "notes.db";
    public static final String DATABASE_VIEW = "note_view.db";

    public static final String ACCESS_KEY = "S3RVER";
    public static final String SECRET_KEY = "S3RVER";
    public static final String LOGS_BUCKET = "fennovan-logs";

    // paths appended to getServerURL()
    public static final String loginUrl = "/api/login";
    public static final String noteListUrl = "/api/notelist";
    public static final String noteUrl = "/api/note";
    public static final String noteEditUrl = "/api/noteedit";
    public static final String s3_startUrl = "/api/s3start";
    public static final String s3_infoUrl = "/api/s3info";
    public static final String s3_completeUrl = "/api/s3complete";
    public static final String s3FreshUrl = "/api/s3fresh";
    public static final String s3TaskUrl = "/api/s3task";
    public static final String tosUrl = "/api/tos";
    public static final String uploadUrl_chunk = "/api/uploadchunk";
    public static final String forgotPasswordUrl = "/api/forgotpassword";

    /**
     * Read as a field when no Context may be at hand, so the host of R.string.server_url is
     * written here as well.
     */
    public static final String requestDemoUrl = "http://127.0.0.1:8088/demo";

    public static final String permission_message =
            "Please grant the requested permissions to use this feature.";

    // edit types, as NoteEditRequest sends them
    public static final int DELETE = 1;
    public static final int EDIT = 2;
    public static final int APPROVE = 3;
    public static final int COMMENT = 4;
    public static final int ADD_ISSUE = 5;
    public static final int REMOVE_ISSUE = 6;
    public static final int ADD_CATEGORY = 7;
    public static final int REMOVE_CATEGORY = 8;

    public static String getServerURL() {
        return context.getString(R.string.server_url);
    }

    public static String getNoteURL(long confirmId) {
        return getServerURL() + "/note/" + confirmId;
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static String getAccessToken() {
        return prefs().getString(ACCESS_TOKEN, null);
    }

    public static void setAccessToken(String token) {
        prefs().edit().putString(ACCESS_TOKEN, token).apply();
    }

    public static void resetAccessToken() {
        prefs().edit().remove(ACCESS_TOKEN).apply();
    }

    /**
     * The subscriber id of the last login, or "" before any.
     */
    public static String getUserId() {
        return prefs().getString(USERID, "");
    }

    /**
     * Keeps the raw login reply so that a later start can parse it again without the network
     * (Util.parseSecuredLogin).
     */
    public static void storeSecuredLoginInfo(byte[] info) {
        prefs().edit().putString(LOGIN_INFO, Base64.encodeToString(info, Base64.NO_WRAP)).apply();
    }

    static byte[] getSecuredLoginInfo() {
        String info = prefs().getString(LOGIN_INFO, null);
        return info == null ? null : Base64.decode(info, Base64.NO_WRAP);
    }

    public static void deleteLoginInfo() {
        prefs().edit().remove(LOGIN_INFO).apply();
    }

    public static SharedPreferences getEncryptedSharedPreferences() {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            return EncryptedSharedPreferences.create(context, "secure_prefs", masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            throw new RuntimeException("Unable to open the encrypted preferences", e);
        }
    }

    private static SharedPreferences prefs() {
        if (data == null) {
            data = getEncryptedSharedPreferences();
        }
        return data;
    }

    // Settings written by PrefsActivity into the default preferences.

    /**
     * "1" uploads on any network, "2" on Wi-Fi only.
     */
    public static String networkSetting() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("networkSetting", "1");
    }

    /**
     * How long uploaded notes stay on the device: "1" not at all, then 1, 2, 7 or 30 days for
     * "2" to "5".
     */
    public static String historySetting() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("historySetting", "5");
    }

    /**
     * "2" adds photos taken in the app to the gallery, "1" does not.
     */
    public static String storeInGallery() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("storeInGallery", "1");
    }

    /**
     * Whether the photo/video prompt follows a saved note.
     */
    public static boolean attachSnapshots() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("attachSnapshots", true);
    }
}

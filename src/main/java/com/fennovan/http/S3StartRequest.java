/*
 * Starts a note upload on the server. The constructor posts the project, the optional note and
 * foreign-key ids, the creation time in UTC, and the device and user ids, then queues itself with
 * HttpManager. processResponse unwraps the upstartresponse object. A non-zero status goes to
 * finished and also opens NetworkStatusActivity with the raw reply, while status 0 yields bucket,
 * path and note id. Unlike its sibling requests, it does not call finished when parsing fails or
 * the wrapper object is missing.
 */
package com.fennovan.http;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fennovan.NVContext;
import com.fennovan.NetworkStatusActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public abstract class S3StartRequest extends  HttpRequest {
	protected String  data;
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-d HH:mm:ss");
	Context context;
	Handler handler;
	String noteID;
	int projectId = 0;

	public S3StartRequest(String userid, String username, String password, 
			int projectid, String noteid, String uuid, long createdtime, Context context)
	{
		this.context = context;
		handler = new Handler(Looper.getMainLooper());

		projectId = projectid;

		// The shared static formatter is set to UTC before it is used, so DateCreated does not
		// depend on the device time zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));;

		setURL(NVContext.getServerURL() + NVContext.s3_startUrl);
		Map data = new HashMap<String, String>();
		data.put("ProjectId", String.valueOf(projectid));
		// A null id and the string "0" both mean none, and in either case the key is left out of
		// the post.
		if (noteid != null && !noteid.equals("0"))
			data.put("NoteId", noteid);
		this.noteID = noteid;
		if (uuid != null && !uuid.equals("0"))
			data.put("ForKeyId", uuid);
		// createdtime is taken as milliseconds since the epoch.
		data.put("DateCreated", format.format(new Date(createdtime)));
		data.put("UniqueId", NVContext.getDeviceId());
		data.put("UserId", userid);

		setPostData(data);

		cancelled = false;
		HttpManager.instance().queue(this);

	}
	public synchronized boolean processResponse(HttpURLConnection c, boolean ignorePayload) throws Exception
	{
		if (ignorePayload)
			return true;

		String path = null;
		String bucket = null;
		int noteid = -1;

		try {
			super.processResponse(c, ignorePayload);
			InputStream is = c.getInputStream();
			ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
			byte readbytes[] = new byte[8192];
			int n = 0;

			while ((n = is.read(readbytes))!=  -1)
				responseStream.write(readbytes, 0, n);
			responseStream.close();
			byte[] bytes = responseStream.toByteArray();

			String str = new String(bytes);

			JSONObject allobj = new JSONObject(str);
			JSONObject obj = allobj.optJSONObject("upstartresponse");
			if (obj != null) {
				int status = obj.getInt("statusid");
				if (status != 0) {
					// finished gets the initial values here: null path, bucket and message, and
					// note id -1.
					finished(status, path, bucket, noteid, null);

					final Intent intent = new Intent(context, NetworkStatusActivity.class);
					// NEW_TASK is needed because the stored context need not be an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("statusid", status);
					intent.putExtra("projectid", projectId);
					intent.putExtra("serverResponse", str);
					context.startActivity(intent);

					return true;
				}

				String err = obj.getString("message");

				// From here on, a missing message, content object or content field throws, so
				// canceling runs and finished is skipped.
				JSONObject content = obj.optJSONObject("content");

				bucket = content.getString("bucketName");

				path = content.getString("notePath");

				noteid = content.getInt("noteId");

				finished(status, path, bucket, noteid, err);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "processResponse: " + e.getMessage());
			canceling(e);
		}

		return true;
	}
	abstract public void finished(int status, String  path, String  bucket, int noteid, String message);

}

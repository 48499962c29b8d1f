/*
 * Asks the server for upload settings. The constructor posts user, device and app version, plus a
 * note id when one is given, and queues itself. processResponse parses the JSON reply and, for
 * every payload it reads, ends by passing status, keys, bucket, note path and message to the
 * subclass's finished, with nulls for whatever could not be read.
 */
package com.fennovan.http;

import android.util.Log;

import com.fennovan.NVContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class S3InfoRequest extends  HttpRequest {
	protected String data;

	public S3InfoRequest(String userid, String username, String password, String noteid)
	{
		setURL(NVContext.getServerURL() + NVContext.s3_infoUrl);
		Map data = new HashMap<String, String>();

		// Without a note id, a fixed key field is posted in place of NoteId.
		if (noteid != null)
			data.put("NoteId", noteid);
		else data.put("nv_secret_key", "YOUR_NV_SECRET_KEY");
		data.put("UniqueId", NVContext.getDeviceId());
		data.put("UserId", userid);
		data.put("AppVersion", NVContext.getVersion());

		setPostData(data);

		cancelled = false;
		HttpManager.instance().queue(this);
	}
	public synchronized boolean processResponse(HttpURLConnection c, boolean ignorePayload) throws Exception
	{
		if (ignorePayload)
			return true;

		int status = 1;
		String accessKey = null; 
		String secretKey = null; 
		String bucketName = null; 
		String notePath = null;
		String err = null;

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

			JSONObject obj = new JSONObject(str);
			status = obj.getInt("statusid");

			// message is required, so a reply lacking it keeps the parsed status but leaves every
			// other argument null.
			err = obj.getString("message");

			JSONObject content = obj.optJSONObject("content");
			if (content != null)
			{
				// The keys come from NVContext constants, not from the reply. Only bucketName and
				// notePath are read from content, and optString yields an empty string when either
				// is absent.
				accessKey = NVContext.ACCESS_KEY; 
				secretKey = NVContext.SECRET_KEY;
				bucketName = content.optString("bucketName");
				notePath = content.optString("notePath");
			}
		}
		catch (Exception e) {
			Log.e(TAG, "processResponse: " + e.getMessage());
			canceling(e);
		}

		finished(status, accessKey, secretKey, bucketName, notePath, err);

		return true;
	}
	abstract public void finished(int status, String accessKey, String secretKey, String bucketName, String notePath, String message);
}

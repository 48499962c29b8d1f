/*
 * Asks the server for an S3 path for one element version. The constructor posts project, note,
 * element, version, device and user ids and the file extension, then queues the request with
 * HttpManager. processResponse reads the whole JSON reply and passes its statusid and s3path to
 * the subclass's finished.
 */
package com.fennovan.http;

import com.fennovan.NVContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class S3FreshURLRequest extends HttpRequest {
	protected String  data;

	public S3FreshURLRequest(String userid, String username, String password,
							 int projectid, int noteid, int pkid, int version, String extension,
							 Boolean  islogo)
	{

		setURL(NVContext.getServerURL() + NVContext.s3FreshUrl);
		Map<String,String> postData = new HashMap<String, String>();
		postData.put("ElementId", String.valueOf(pkid));
		postData.put("ProjectId", String.valueOf(projectid));
		postData.put("NoteId", String.valueOf(noteid));
		postData.put("VersionId", String.valueOf(version));
		postData.put("UniqueId", NVContext.getDeviceId());
		postData.put("UserId", userid);
		postData.put("Ext", extension);
		// Thumb is sent as 1 only when islogo is true; otherwise the key is left out rather than
		// sent as 0.
		if (islogo) {
			postData.put("Thumb", "1");
		}
		setPostData(postData);

		cancelled = false;
		// Queueing comes last so the URL, post data and cancelled flag are already set when the
		// manager is handed the request.
		HttpManager.instance().queue(this);
	}
	public synchronized boolean processResponse(HttpURLConnection c, boolean ignorePayload) throws Exception
	{
		// An ignored payload returns at once, so finished is never called for it.
		if (ignorePayload)
			return true;

		String signedurl = null;
		// These defaults (status 1, null URL) reach finished whenever reading or parsing fails, so
		// finished runs on every response whose payload is not ignored.
		int status = 1;
		try {
			super.processResponse(c, ignorePayload);
			InputStream is = c.getInputStream();
			ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
			byte readbytes[] = new byte[8192];
			int n = 0;

			// The body is read in 8 KB chunks until end of stream, so a reply of any length is
			// gathered before it is parsed.
			while ((n = is.read(readbytes))!=  -1)
				responseStream.write(readbytes, 0, n);
			responseStream.close();
			byte[] bytes = responseStream.toByteArray();

			String str = new String(bytes);

			JSONObject obj = new JSONObject(str);
			// Both keys are required. For a body of {"statusid":0}, status becomes 0, then
			// getString throws, so canceling runs and finished gets (0, null).
			status = obj.getInt("statusid");
			signedurl = obj.getString("s3path");
		}
		catch (Exception e) {
			canceling(e);
		}

		finished(status, signedurl);

		return true;
	}
	abstract public void finished(int status, String signedurl);
}

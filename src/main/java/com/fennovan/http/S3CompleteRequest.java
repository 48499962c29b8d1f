/*
 * Reports a finished upload of a note's file to the server and passes the server's answer on. The
 * constructor builds the post map from the Note, deriving Extension and ContentType from note.type
 * and the file name, and queues itself. processResponse reads the upcompleteresponse object and
 * calls the subclass's finished with its status and message. Any non-zero status other than 230
 * also opens NetworkStatusActivity with the raw reply.
 */
package com.fennovan.http;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fennovan.NVContext;
import com.fennovan.NetworkStatusActivity;
import com.fennovan.model.Note;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class S3CompleteRequest extends HttpRequest {
	protected String data;
	private final Context context;
	private final Note note;
	public S3CompleteRequest( String userId, String user, String password, Note entry, Context context) {
		super();
		this.context = context;
		note = entry;
		setURL(NVContext.getServerURL() + NVContext.s3_completeUrl );
		Map<String,String> map = new HashMap<>();
		map.put("AppClient", "Android");
		map.put("ProjectId", String.valueOf(entry.projectID));
		map.put("NoteId", entry.confirmID );
		map.put("Duration", String.valueOf(entry.duration));
		map.put("Size", String.valueOf(entry.fileSize));
		// Height and Width are sent only when they are positive.
		if (entry.imageHeight > 0)
		{
			map.put("Height", String.valueOf(entry.imageHeight));
		}
		if (entry.imageWidth > 0)
		{
			map.put("Width", String.valueOf(entry.imageWidth));
		}
		String dotExt = "mp4";
		String contentType = null;
		// Type 1 sends zip or mp4 and type 2 the file's own extension, with jpeg mapped to jpg.
		// Type 3 sends the file's extension as video/mpeg, and type 4 sends txt. Any other type
		// sends a null Extension and ContentType.
		switch (note.type) {
			case 1: // audio
				boolean isZip = entry.file.endsWith("zip");
				if (isZip)
				{
					dotExt = "zip";
					contentType = "application/zip";
				}
				else
				{
					contentType = "audio/mp4";
				}
				break;
			case 2: // image
				dotExt = "jpg";
				try
				{
					// For example, photo.png gives Extension png and ContentType image/png; a null
					// file name throws, the exception is caught, and jpg stays.
					int extPos = entry.file.lastIndexOf('.');
					String ext = entry.file.substring(extPos + 1);
					if (!ext.equals("jpeg"))
					{
						dotExt = ext;
					}
					else
					{
						dotExt = "jpg";
					}
				} catch (Exception e)
				{
					// use default
				}
				contentType = "image/" + dotExt;
				break;
			case 3: // video
				try
				{
					int extPos = entry.file.lastIndexOf('.');
					dotExt = entry.file.substring(extPos + 1);
				} catch (Exception e)
				{
					// use default
				}
				contentType = "video/mpeg";
				break;
			case 4: // text
				dotExt = "txt";
				contentType = "text/plain";
				break;
			default:
				dotExt = null;
				break;
		}
		map.put("Extension", dotExt);
		// Coordinates are held as micro-degrees and sent as float degrees, so 45123456 becomes
		// about 45.123456.
		map.put("Latitude", String.valueOf(entry.latitude / 1000000f));
		map.put("Longitude", String.valueOf(entry.longitude / 1000000f));
		map.put("Altitude", "0.000000");
		map.put("AppVersion", NVContext.getVersion());
		map.put("Guid", String.valueOf(entry.md5));
		map.put("ContentType", contentType);
		map.put("UniqueId", NVContext.getDeviceId());
		map.put("UserId", userId);
		setPostData(map);
		cancelled = false;
		HttpManager.instance().queue(this);
	}

	public abstract void finished(int statusId, String message);
	@Override
	public synchronized boolean processResponse(HttpURLConnection request, boolean ignorePayload) throws Exception {
		if ( !ignorePayload ) {
			// Any exception while reading or parsing is logged and passed to canceling, and the
			// method still returns true. A reply without upcompleteresponse calls neither finished
			// nor canceling.
			try {
				super.processResponse(request, ignorePayload);
				InputStream input = request.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int bytesRead;
				while (-1 != (bytesRead = input.read(buffer))) {
					bytes.write(buffer, 0, bytesRead);
				}
				bytes.close();
				byte[] body = bytes.toByteArray();
				String serverResponse = new String(body);
				JSONObject jsonObject = new JSONObject(serverResponse);
				JSONObject jsonResponse = jsonObject.optJSONObject("upcompleteresponse");
				if (jsonResponse != null) {
					int statusid = jsonResponse.getInt("statusid");
					String message = jsonResponse.getString("message");
					if (statusid != 0) {
						// Status 230 goes to finished like success instead of opening the status
						// screen; any other status is reported first, then the screen opens.
						if( statusid == 230 ) {
							finished( statusid, jsonResponse.getString("message") );
							return true;
						}
						finished( statusid, message );

						Intent intent = new Intent(context, NetworkStatusActivity.class);
						// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Context
						// that may not be an Activity.
						intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
						intent.putExtra("statusid", statusid );
						intent.putExtra("projectid", note.projectID);
						intent.putExtra("serverResponse", serverResponse);
						context.startActivity(intent);
						return true;
					}
					finished( statusid, jsonResponse.getString("message") );
				}
			} catch (Exception any) {
				Log.e(TAG, "processResponse: " + any.getMessage());
				canceling(any);
			}
		}
		return true;
	}

}

/*
 * Sends one edit of a note as a form POST and reports the server's statusid through finished. The
 * constructor maps the edit type to an EditType field plus the field that carries the text. It
 * queues the request only when noteId is positive. processResponse reads the JSON reply and calls
 * finished once, with 1 if anything fails.
 */
package com.fennovan.http;

import com.fennovan.NVContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class NoteEditRequest extends HttpRequest {
	protected String data;

	
	public NoteEditRequest(String subscriberID, String username, String password, final int projectId, final int noteId, int type, String text ){
		setURL(NVContext.getServerURL()+NVContext.noteEditUrl);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("ContentType", "text/plain");
		params.put("ProjectId", String.valueOf(projectId));
		params.put("NoteId", String.valueOf(noteId));
		params.put("Version", NVContext.getVersion());
		params.put("UniqueId", NVContext.getDeviceId());
		params.put("UserId", subscriberID);
		// Type 1 sends no text; types 5 and 6 both use Issue, and types 7 and 8 both use Category.
		// Any other type sends no EditType field.
		switch (type) {
		case 1:
			params.put("EditType", "1");
			break;
		case 2:
			params.put("EditType", "2");
			params.put("Text", text);
			break;
		case 3:
			params.put("EditType", "3");
			params.put("Approved", text);
			break;
		case 4:
			params.put("EditType", "4");
			params.put("Comment", text);
			break;
		case 5:
			params.put("EditType", "5");
			params.put("Issue", text);
			break;
		case 6:
			params.put("EditType", "6");
			params.put("Issue", text);
			break;
		case 7:
			params.put("EditType", "7");
			params.put("Category", text);
			break;
		case 8:
			params.put("EditType", "8");
			params.put("Category", text);
			break;
		}

		setPostData(params);

		cancelled = false;
		// With a noteId of 0 or less, the request is built but not queued here.
		if(noteId>0)
			HttpManager.instance().queue(this);
	}

	@Override
	public synchronized boolean processResponse(HttpURLConnection conn, boolean ignorePayload) throws Exception{
		// Stays 1 whenever the body cannot be read or has no statusid.
		int statusid = 1;

		// An ignored payload returns without calling finished.
		if(ignorePayload)
			return true;

		try{
			super.processResponse(conn, ignorePayload);

			InputStream is = conn.getInputStream();
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int read;
			byte[] data = new byte[8*1024];

			while (-1 != (read = is.read(data))) {
				buffer.write(data, 0, read);
			}
			
			buffer.close();
			
			byte[] datacoded = buffer.toByteArray();
			
			String data_ =  new String(datacoded);

			JSONObject jdata = new JSONObject(data_);
			statusid = jdata.getInt("statusid");
		}catch(Exception e){
			// A 500 response reports 1, through the one call below.
			if(conn.getResponseCode() == 500)
				statusid = 1;
			canceling(e);
		}
		
        finished(statusid);
		return true;
	}

	public abstract void finished(int statusid);

}

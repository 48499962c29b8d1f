/*
 * Sends a login as a form POST and turns the reply into stored session data. The constructor
 * builds the parameters and queues the request. processResponse then reads the whole body, saves
 * the raw bytes through NVContext, parses them into user info and posts a LoginEvent.
 */
package com.fennovan.http;

import android.os.Build;

import com.fennovan.JSONParser;
import com.fennovan.NVContext;
import com.fennovan.event.LoginEvent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LoginRequest extends HttpRequest{

	protected String data;
	protected JSONParser JParser;

	public LoginRequest(String user, String password, String subscribersig){
		setURL(NVContext.getServerURL()+NVContext.loginUrl);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("ProjectSig", "0");
		params.put("Password", password);
		params.put("Username",user);
		params.put("SubscriberSig", subscribersig);
		params.put("Version", NVContext.getVersion());
		params.put("UniqueId", NVContext.getDeviceId());
		// setPostData later overwrites DeviceOs and AppVersion, so the AppVersion that is sent is
		// NVContext.getVersion() rather than the OS release set here.
		params.put("DeviceOs",Build.VERSION.RELEASE);
		params.put("AppVersion",Build.VERSION.RELEASE);

		if(NVContext.getAccessToken() != null && !NVContext.getAccessToken().isEmpty())
			params.put("AccessToken",NVContext.getAccessToken());
		if(!NVContext.getUserId().isEmpty())
			params.put("UserId",NVContext.getUserId());
		
		setPostData(params);
	
		cancelled = false;
		// The request is queued from the constructor, so creating the object is enough to send it.
		HttpManager.instance().queue(this);
	}
	
	@Override
	public synchronized boolean processResponse(HttpURLConnection conn, boolean ignorePayload) throws Exception{
		if(!ignorePayload){
			super.processResponse(conn, ignorePayload);

			InputStream is = conn.getInputStream();
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int read;
			byte[] data = new byte[4096];

			while (-1 != (read = is.read(data))) {
				buffer.write(data, 0, read);
			}
			is.close();
			buffer.close();
			
			byte[] datacoded = buffer.toByteArray();
			// The raw bytes are stored before parsing, so they are kept even if handleData throws.
			NVContext.storeSecuredLoginInfo(datacoded);

			this.data = new String(datacoded);
			
			JParser = new JSONParser();
			JParser.resetUserInfo();
			JParser.handleData(this.data);

			EventBus.getDefault().post(new LoginEvent("logged in"));
			
			return true;
		}
		return true;
	}

}

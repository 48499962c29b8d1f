/*
 * Represents one queued HTTP call and the steps a queue runs on it. prepareRequest adds the bearer
 * token and the shared headers, and for a POST it writes the form body. processConnect follows
 * redirects and sorts the status code. processResponse copies response headers into resHeaders and
 * passes any Set-Cookie value to HttpManager. Whether the call is a GET or a POST depends only on
 * whether postData is null.
 */
package com.fennovan.http;

import android.os.Build;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.fennovan.NVContext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One request to be queued. A null postData means GET, otherwise a form-encoded POST. duplicates
 * collects requests that equal this one by URL and body.
 */
public class HttpRequest {
	String url;
	byte[] postData;
	/**
	 * Filled by processHeaders with lower-cased header names; stays null until headers have been
	 * processed.
	 */
	HashMap<String,String> resHeaders;
	/**
	 * Created on the first setHeader call. These headers are applied after Cookie and
	 * Cache-Control, so an entry with the same name replaces those.
	 */
	HashMap<String,String> reqHeaders;
	ArrayList<HttpRequest> duplicates;
	public static String TAG = "HttpRequest";
	boolean cancelled;
	boolean ignoreServerErrors;
	boolean needHeaders;
	/**
	 * Counts redirects across every processConnect call on this object and is not reset here, so
	 * the limit of 20 covers the whole life of the request.
	 */
	int redirects;
    
	public HttpRequest(){
		
	}
	
	public HttpRequest(String url, byte[] postData){
		this(url,postData,false,true);
	}
	
	public HttpRequest(String url, byte[] postData, boolean ignoreServerErrors, boolean needHeaders) {
		this.setURL(url);
		this.postData = postData;
		this.ignoreServerErrors = ignoreServerErrors;
		this.needHeaders = needHeaders;
	}

	/**
	 * Leaves url null, and equals returns false while it stays null.
	 */
	public HttpRequest(byte[] postData, boolean ignoreServerErrors, boolean needHeaders){
		this.postData = postData;
		this.ignoreServerErrors = ignoreServerErrors;
		this.needHeaders = needHeaders;
	}
	
	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}
	
	public void setPostData(byte[] postData){
		this.postData = postData;
	}

	/**
	 * Adds DeviceOs and AppVersion to the caller's own map, overwriting any values already under
	 * those keys. An empty map returns at once and leaves postData unchanged, so a request whose
	 * postData was null stays a GET. Entries with null values are skipped. Each pair is written as
	 * key=value& in HashMap order, so a Username of "a b" becomes Username=a+b&.
	 */
	public void setPostData(Map<String,String> extraParams){
		if(extraParams.isEmpty())
			return;
		
		extraParams.put("DeviceOs",Build.VERSION.RELEASE);
		extraParams.put("AppVersion", NVContext.getVersion());

		StringBuffer query = new StringBuffer();
		
		for(Map.Entry<String, String> e : extraParams.entrySet()){
			if(e.getValue()==null)
				continue;
			query.append(URLEncoder.encode(e.getKey()));
			query.append("=");
			query.append(URLEncoder.encode(e.getValue()));
			query.append("&");
		}
		// Drops the trailing & left by the last pair.
		query.deleteCharAt(query.length()-1);
		postData = query.toString().getBytes();
	}

	public void setNeedHeaders(boolean needHeaders) {
		this.needHeaders = needHeaders;
	}
	
	/**
	 * The Authorization header is added to GET and POST alike. For a POST, all request properties
	 * are set before getOutputStream, because the connection is made once that stream is opened.
	 * Any failure in that block is rethrown as an IOException that keeps the original message.
	 */
	public boolean prepareRequest(HttpURLConnection conn, String cookie) throws IOException{
		conn.addRequestProperty("Authorization", "Bearer " + NVContext.getAccessToken());
		if(this.postData==null){
			conn.setRequestMethod("GET");
			setHeaders(conn, cookie);
			return true;
		}else{
			try{
				conn.setRequestMethod("POST");
				setHeaders(conn, cookie);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-length", ""+this.postData.length );
				conn.setDoOutput(true);
				conn.setDoInput(true);
				OutputStream out = conn.getOutputStream();
				out.write(postData);
				out.flush();
				return true;
			}catch(Exception e){
				throw new IOException("couldn't connect to the server: "+e.getMessage());
			}
		}			
	}

	/**
	 * 302 and 307 are followed, up to 20 in a row, 304 and 401 are handed back for the caller to
	 * handle, and any other non-200 code throws.
	 */
	public HttpURLConnection processConnect(HttpURLConnection conn, String cookie) throws IOException{
        // A redirect opens a fresh GET to the Location value, carrying only what setHeaders adds,
        // so the POST body and the Authorization header are not sent again. The recursive call
        // returns the final connection, which callers must use in place of the one they passed in.
        if(conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ||  conn.getResponseCode() == 307) {
        	String newLoc = conn.getHeaderField("Location");
        	if(newLoc==null)
        		throw new IOException("server didn't return redirected location");
        	if(++redirects > 20)
        		throw new IOException("too many redirects");
        	// Copies this redirect response's headers first, so a Set-Cookie sent with the
        	// redirect still reaches HttpManager.
        	if(needHeaders)
        		processHeaders(conn);
        	conn.disconnect();
        	conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(newLoc).openConnection());
        	conn.setRequestMethod("GET");
			setHeaders(conn, cookie);
        	conn = processConnect(conn, cookie);
        }else if(conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED){
        	return conn;
        }else if(conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
	        return conn;
        }else if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
        	throw new IOException("server didn't return success"+conn.getResponseCode()+":"+conn.getResponseMessage());
        
		return conn;
	}

	/**
	 * Multi-value headers are joined with a trailing separator: the values a=1 and b=2 become
	 * "a=1; b=2; ". The map entry is rewritten for each value and ends up holding the full string.
	 */
	protected void processHeaders(HttpURLConnection conn) throws IOException{
		resHeaders = new HashMap<String,String>();
        Map<String,List<String>> headers = conn.getHeaderFields() ;
		Set<String> keys = headers.keySet();
        for(String key : keys) 
        {
           if(key==null)
        	   continue;
            List<String> val = headers.get(key); 
    		if(val.size()==1)
       			resHeaders.put(key.toLowerCase(), val.get(0));
			else{
				StringBuilder sb = new StringBuilder();
				for (String v : val){
					sb.append(v);
					sb.append("; ");
		        	resHeaders.put(key.toLowerCase(), sb.toString());					
				}
			}
        }
        // Looks up the lower-cased name, so a Set-Cookie header in any letter case is found; an
        // empty value is not forwarded.
        String setc = resHeaders.get("set-cookie");
        if(setc!=null  && setc.length()>0){
        	HttpManager.getInstance().setCookie(setc);
        }

	}

	/**
	 * Headers are read when needHeaders is set or when the response carries a cookie. With
	 * ignorePayload set, nothing is read.
	 */
	public boolean processResponse(HttpURLConnection conn, boolean ignorePayload) throws Exception {
		if(!ignorePayload && (needHeaders || conn.getHeaderField("Set-Cookie")!=null))
			processHeaders(conn);
		return true;
	}

	public void endingCall(HttpURLConnection conn, String cookie) throws IOException{

	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * Logs the exception message unless ignoreServerErrors is set. A null exception logs nothing,
	 * and any exception thrown while logging is swallowed.
	 */
	public void canceling(Throwable ex) {
		try {
			if(!ignoreServerErrors){
				if(ex!=null)
					Log.e(getClass().getName(), "exception:"+ex.getMessage());
			}
		}catch(Exception e){
		}
	}
	
	protected void setHeaders(HttpURLConnection conn, String cookie) throws IOException {
		conn.setRequestProperty("Cache-Control", "no-transform");
		if(cookie!=null)
			conn.setRequestProperty("Cookie", cookie);
		if(reqHeaders!=null){
			for( String k : reqHeaders.keySet()){
				conn.setRequestProperty(k, reqHeaders.get(k));
			}
		}
	}

	public void setHeader(String key, String value){
		if(reqHeaders==null)
			reqHeaders = new HashMap<String,String>();
		reqHeaders.put(key, value);
	}
	
	public void addDuplicate(HttpRequest r){
		if(duplicates==null)
			duplicates = new ArrayList<HttpRequest>();
		duplicates.add(r);
	}
	
	/**
	 * Two requests with null bodies compare equal on URL alone, because Arrays.equals treats two
	 * nulls as equal. A request with a null URL equals nothing.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof HttpRequest){
			// Requests count as equal when their URLs match, ignoring case, and so do their bodies.
			return url != null && url.equalsIgnoreCase(((HttpRequest)o).getURL())
					&& Arrays.equals(postData, ((HttpRequest)o).postData);
		}
		return false;
	}
	
	public HashMap<String,String> getHeaders(){
		return resHeaders;
	}
}

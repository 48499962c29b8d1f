/*
 * Uploads a note's file to the server as a series of multipart/form-data POSTs, with
 * processResponse acting as a state machine. upload() fills the form fields and queues the first
 * request. The start reply (type 0) gives a confirmation id, and chunk replies (type 1) move
 * offset forward. A final request without file data (type 2) completes the upload. Its result goes
 * to uploadFinished, and subclasses supply the progress and result callbacks.
 */
package com.fennovan.http;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.fennovan.NVContext;
import com.fennovan.model.Note;
import com.fennovan.storage.DataStore;
import com.fennovan.storage.NoteStore;
import com.fennovan.storage.NoteViewStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public abstract class MultipartRequest extends HttpRequest {
	/**
	 * Bytes of file data per chunk request; offset advances by this amount after each accepted
	 * chunk.
	 */
	private static final int CHUNK_SIZE = 20000;
	private static final String BOUNDARY = "----------------314159265358979323846";
	private static final String BOUNDARY_BREAK = "--"+BOUNDARY + "\r\n";
	/**
	 * Formats DateCreated; the static block below sets it to UTC.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-d HH:mm:ss", Locale.getDefault());
	public int confirmationId;
	int offset;
	boolean finalized;
	/**
	 * Set by the first uploadChunk call. Nested calls from processResponse then return at once,
	 * and the outer loop sends the next request instead of recursing deeper.
	 */
	boolean loopStarted;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    String classtag = MultipartRequest.class.getName();
	Map<String,String> postParams ;
	Note note;
	String contentType;
	/**
	 * The reply processResponse expects next: 0 start, 1 chunk, 2 complete.
	 */
	private int type = 0;
	/**
	 * Types 2 and 3 clear this, which skips the server's start step.
	 */
	boolean requestConfirmation = true;

	static{
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public MultipartRequest(){
		setURL(NVContext.getServerURL() + NVContext.s3_startUrl);
		postParams = new HashMap<String,String>();
		postParams.put("Password", DataStore.getData(NVContext.PASSWORD));
		postParams.put("Username",DataStore.getData(NVContext.USERNAME));
		postParams.put("UniqueId", NVContext.getDeviceId());
		cancelled = false;
	}
	
	/**
	 * Resets offset and finalized for this note and sets the fields sent with every request. For
	 * types 2 and 3, the first request goes straight to the chunk URL and already carries file
	 * data.
	 */
	public void upload(Note note){
		offset = 0;
		finalized = false;
		this.note = note;
		postParams.put("DateCreated", format.format(new Date(note.created)));
		postParams.put("UserId", note.subscriberID);
		postParams.put("ProjectId", String.valueOf(note.projectID));
		postParams.put("MD5", note.md5);
		postParams.put("PkName", note.pkName);
		postParams.put("FileSize", String.valueOf(note.fileSize));
		
		switch (note.type) {
		case 1 :
			postParams.put("FileExt", "zip");
			contentType = "application/zip";
			break;
			
		case 2 :
			postParams.put("FileExt", "jpg");
			contentType = "image/jpg";
			requestConfirmation = false;
			setURL(NVContext.getServerURL() + NVContext.uploadUrl_chunk);
			break;
			
		case 3 :
			postParams.put("FileExt", "mp4");
			contentType = "video/mpeg";
			requestConfirmation = false;
			setURL(NVContext.getServerURL() + NVContext.uploadUrl_chunk);
			break;

		case 4 :
			postParams.put("FileExt", "txt");
			contentType = "text/plain";
			break;
		}
		
		postParams.put("ContentType", contentType);

		HttpManager.instance().queue(this);
	}
	

	/**
	 * Sends one request per chunk until finalParams sets finalized. processResponse then either
	 * calls uploadChunk again, which returns at once so this loop sends the next chunk, or runs
	 * finalUpload itself, after which finalized ends the loop.
	 */
	void uploadChunk() throws Exception{
		if(loopStarted)
			return;
		loopStarted = true;
    	do {
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(getURL()).openConnection());
        	uploadChunkInternal(conn, null);
        	processResponse(conn, false);
        	conn.disconnect();
    	}while(!finalized);
	}

	/**
	 * finalized is already true here, so the body carries only form fields. type becomes 2 after
	 * sending and before reading, so the reply is parsed as the completion response.
	 */
	void finalUpload() throws Exception{
        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(getURL()).openConnection());
    	uploadChunkInternal(conn, null);
    	type = 2;
    	processResponse(conn, false);
    	conn.disconnect();
	}

	
	/**
	 * Builds the whole body in baos first, so Content-Length can be set from its size before the
	 * output stream is opened. The order is each form field, then the file part unless finalized,
	 * then the closing boundary.
	 */
	void uploadChunkInternal(HttpURLConnection conn, String cookie) throws IOException{
    	
        conn.setRequestMethod("POST");
		setHeaders(conn, cookie);
		baos.reset();
		writeFormData(baos);
		if (!finalized)			
			writeAudio(baos);
		baos.write(BOUNDARY_BREAK.getBytes());
		baos.write("--".getBytes());
		baos.write("\r\n".getBytes());
		baos.write("\r\n".getBytes());
		baos.flush();			
		conn.setRequestProperty("Content-Length", String.valueOf(baos.size()));
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        
    	conn.setDoOutput(true);
    	conn.setDoInput(true);
    	OutputStream out = conn.getOutputStream(); 
    	out.write(baos.toByteArray());
    	out.flush();
		
	}
	
	@Override
	public boolean prepareRequest(HttpURLConnection conn, String cookie) throws IOException{
        // Only the queued first request gets these 15-second timeouts; connections opened by
        // uploadChunk and finalUpload keep their defaults.
        conn.setReadTimeout(15000); //milliseconds 
		conn.setConnectTimeout(15000); //milliseconds
		uploadChunkInternal(conn, cookie);
		return true;
	}


    void writeFormData(OutputStream baos) throws IOException{
    	for  (Map.Entry<String,String>  e : postParams.entrySet()){
    		baos.write(BOUNDARY_BREAK.getBytes());
			baos.write(("Content-Disposition: form-data; name=\""+e.getKey()+"\"").getBytes());
			baos.write("\r\n\r\n".getBytes());
			baos.write(e.getValue().getBytes());
			baos.write("\r\n".getBytes());
    	}
	}
	
	/**
	 * Copies file bytes into the part, starting at offset and stopping once CHUNK_SIZE bytes have
	 * been counted or the file ends.
	 */
	void writeAudio(OutputStream baos) throws IOException{
		baos.write(BOUNDARY_BREAK.getBytes());
		baos.write((
				"Content-Disposition: form-data; name=\"ChunkMobileNote\"; filename=\""+note.file+"\"")
				.getBytes());
		baos.write("\r\n".getBytes());
		baos.write(("Content-Type: " + contentType).getBytes());
		baos.write("\r\n\r\n".getBytes());

		FileInputStream fis = new FileInputStream(note.file);
		if(offset!=0) 
			while(fis.skip(offset)<offset){}
		byte b[] = new byte[CHUNK_SIZE];
		for(int i=0; i< CHUNK_SIZE; ){
			int len = fis.read(b, 0, CHUNK_SIZE);
			if(len==-1)
				break;
			baos.write(b, 0, len);
			i+=len;
		}
		fis.close();
		
		baos.write("\r\n".getBytes());
	}
	
	/**
	 * Switches to the completion step. It sets finalized so no file part is written, adds the
	 * metadata fields, drops MD5 and FileSize, and points the request at the completion URL.
	 * Latitude and Longitude are divided by 1,000,000, and both are left out when latitude is 0.
	 */
	void finalParams(){
		finalized = true;
		postParams.put("Duration", String.valueOf(note.duration));
		if(note.latitude!=0){
			postParams.put("Latitude", String.valueOf(note.latitude/1000000f));
			postParams.put("Longitude", String.valueOf(note.longitude/1000000f));
		}
		postParams.put("Altitude", "0.000000");
		postParams.put("Version", NVContext.getVersion());
		postParams.remove("MD5");
		postParams.remove("FileSize");
		setURL(NVContext.getServerURL() + NVContext.s3_completeUrl);
	}

	
	@Override
	public synchronized boolean processResponse(HttpURLConnection conn, boolean ignorePayload) throws Exception{
		if(!ignorePayload){
			super.processResponse(conn, ignorePayload);

			InputStream is =  conn.getInputStream();
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int read;
			byte[] data = new byte[4096];

			while (-1 != (read = is.read(data))) {
				buffer.write(data, 0, read);
			}
			is.close();
			buffer.close();
			
			byte[] body = buffer.toByteArray();
			String data_ = new String(body);
			// Parse failures, such as a missing field, throw out of this method rather than
			// setting act.
			int act = -1; //0 start, 1 chunk, 2 complete, 3 finished, -1 fail
			int statusId = -1;
			switch (type) {
			case 0:
				// Start step for types 1 and 4. Status 0 carries the confirmation id, which is
				// stored on the note and its view before chunks begin; any other status ends the
				// upload as failed.
				if(requestConfirmation){
					data_ = new JSONObject(data_).getString("upstartresponse");
					JSONObject jdata = new JSONObject(data_);
					statusId = jdata.getInt("statusid");
					if(statusId==0){
						confirmationId = jdata.getInt("confirmationid");
						NVContext.confirmationId = confirmationId;
						type = 1;
						act = 0;
						NoteStore.instance().updateConfirmationId(note.id, String.valueOf(confirmationId));
						NoteViewStore.instance().updateNoteIdAfterUpload(note.fileID, confirmationId);
					}else
						act = -1;
				}else{			
					// Without a start step, the id comes from the note's stored confirmation id,
					// then the file's, then fileID itself. The body of this first reply is not
					// parsed.
					String cId = NoteStore.instance().getConfirmationIdByNoteId(note.id);
					if(cId == null){
						cId = NoteStore.instance().getConfirmationId(note.fileID);
						if(cId!=null)
							confirmationId = Integer.valueOf(cId);
						else if (note.fileID!=0)
							confirmationId = (int) note.fileID;
						NoteStore.instance().updateConfirmationId(note.id, String.valueOf(confirmationId));
						NoteViewStore.instance().updateNoteIdAfterUpload(note.fileID, confirmationId);
					}else
						confirmationId = Integer.valueOf(cId);
					NVContext.confirmationId = confirmationId;
					type = 1;
					act = 0;//upload directly first the chunk
				}
				break;
			case 1:
				data_ = new JSONObject(data_).getString("upchunkresponse");
				JSONObject jdata = new JSONObject(data_);
				statusId = jdata.getInt("statusid");
				// Statuses 7 and 8 accept the chunk, and 0 goes straight to completion. Anything
				// else resends the same chunk, because act 0 leaves offset unchanged.
				if (statusId==7 || statusId==8) 
					act = 1;//upload next chunk
				else if(statusId==0) 
					act = 2;//upload final
				else
					act = 0;//restart the chunk upload
				break;
			case 2:
				data_ = new JSONObject(data_).getString("upcompleteresponse");
				jdata = new JSONObject(data_);
				statusId = jdata.getInt("statusid");
				// A non-zero status ends the upload as failed. This case then falls into default,
				// which does nothing.
				if(statusId == 0) 
					act = 3; //upload complete
				else
					act = -1;
			default:
				break;
			}
			
			switch(act){
            case -1:
            	uploadFinished(statusId);
            	break;
            case 0: //upload start
            		setURL(NVContext.getServerURL() + NVContext.uploadUrl_chunk);
            		// NoteId is added from here on; the first request was sent without it.
            		postParams.put("NoteId", String.valueOf(NVContext.confirmationId));
            		uploadChunk();
                    break;
            case 1: //upload chunk
                        // For a 45000-byte file, accepted chunks move offset to 20000 and then
                        // 40000, and each following chunk is sent with that Offset. A third
                        // accepted chunk makes offset 60000, which triggers completion. The first
                        // chunk carries no Offset field.
                        offset+=CHUNK_SIZE;
                        if (offset >= note.fileSize){
                               finalParams();
                               finalUpload();
                        }else{
                            	updateProgress(offset, note.fileSize);
                               postParams.put("Offset", String.valueOf(offset));
                               uploadChunk();
                        }
	                    break;
            case 2: // upload final
            		finalParams();
                    finalUpload();
                    break;
            case 3: //notify
            		uploadFinished(0);
                    break;
            default:
            		uploadFinished(act);
                    break;
			}

			return true;
		}
		return true;
	}
	


	/**
	 * Called with the next offset and the file size before each chunk after the first.
	 */
	public abstract void updateProgress(long offset, int fileSize); 
	/**
	 * Receives 0 on success, or the failing statusid from the start or completion reply.
	 */
	public abstract void uploadFinished(int statusCode); 
	public abstract void fileError();
	public abstract void networkError();

	
	void deleteFile(){
		new File(note.file).delete();
	}
	
}

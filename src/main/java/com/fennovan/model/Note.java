/*
 * Holds one note's file, type, status, project, location, checksum, author and image details, plus
 * lists of categories, comments and issues. Integer constants give the type and status codes. It
 * is passed between components as a Parcelable, whose write method and private Parcel constructor
 * must keep the same field order. toString builds a colon-separated summary of identifying fields.
 */
package com.fennovan.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

public class Note implements Parcelable{
	
	/**
	 * Type codes. DrawingView.save passes TYPE_IMAGE to Util.store.
	 */
	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_VIDEO = 3;
	public static final int TYPE_TEXT  = 4;
	
	/**
	 * Status codes from 1 to 4. A new Note starts with STATUS_PENDING and TYPE_AUDIO.
	 */
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_SENDING = 2;
	public static final int STATUS_UPLOADED = 3;
	public static final int STATUS_ERROR = 4;
	
	//local id
	public long id;
	public String file;
	public String noteText;
	public int type = TYPE_AUDIO;
	public int status = STATUS_PENDING;
	public long noteId;
	public long updated;
	
	
	public int is_local = 0;
	
	//external id
	public long fileID;
	public int projectID;
	public int duration;
	public int fileSize;
	public int latitude;
	public int longitude;
	public String md5;
	public long created;
	public int transcribe;
	public String subscriberID;
	public long accountId;
	public String pkName;
	public String confirmID;
	public List<Integer> categories;
	public List<String> comments;
	public List<Integer> issues;
	public Map<String, String> images;
	
	public String bucket;
	public String path;
	public int imageWidth;
	public int imageHeight;
	public String firstName;
	public String lastName;
	public String profileIcon;
	public String meta;

	
	public Note(){
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * noteText, noteId, updated and is_local are not written. A Note rebuilt from a Parcel
	 * therefore has them as null or 0, which toString then shows for noteId and is_local.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(file);
		out.writeInt(type);
		out.writeInt(status);
		
		out.writeLong(fileID);
		out.writeInt(projectID);
		out.writeInt(duration);
		out.writeInt(fileSize);
		out.writeInt(latitude);
		out.writeInt(longitude);
		out.writeString(md5);
		out.writeLong(created);
		out.writeInt(transcribe);
		out.writeString(subscriberID);
		out.writeLong(accountId);
		out.writeString(pkName);
		out.writeString(confirmID);
		// Lists and the image map go through the generic Parcel writers. A null list or map is
		// written as a null marker.
		out.writeList(categories);
		out.writeList(comments);
		out.writeList(issues);
		out.writeMap(images);
		
		out.writeString(bucket);
		out.writeString(path);
		out.writeInt(imageWidth);
		out.writeInt(imageHeight);
		out.writeString(firstName);
		out.writeString(lastName);
		out.writeString(profileIcon);
		out.writeString(meta);
		
	}
		
	/**
	 * Reads in exactly the order writeToParcel writes. Lists come back as ArrayList and the map as
	 * HashMap, or null where null was written.
	 */
	private Note(Parcel in) {
		id = in.readLong();
		file = in.readString();
		type = in.readInt();
		status = in.readInt();
		
		fileID = in.readLong();
		projectID = in.readInt();
		duration = in.readInt();
		fileSize = in.readInt();
		latitude = in.readInt();
		longitude = in.readInt();
		md5 = in.readString();
		created = in.readLong();
		transcribe = in.readInt();
		subscriberID = in.readString();
		accountId = in.readLong();
		pkName = in.readString();
		confirmID = in.readString();
		categories = in.readArrayList(null);
		comments = in.readArrayList(null);
		issues = in.readArrayList(null);
		images = in.readHashMap(null);
		
		bucket = in.readString();
		path = in.readString();
		imageWidth = in.readInt();
		imageHeight = in.readInt();
		firstName = in.readString();
		lastName = in.readString();
		profileIcon = in.readString();
		meta = in.readString();
		
	}
	
	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
		public Note createFromParcel(Parcel pc) {
	        return new Note(pc);
	    }
	
	    public Note[] newArray(int size) {
	    	return new Note[size];
	    }
	};
	
    @Override
    public String toString(){
    	return ("id:" + id + ":file:" + file + ":fileID:" + fileID + ":" +
    			"pkName:" + pkName + ":confirmID:" + confirmID + ":note id:" + noteId + ":" +
    			"is local:" + is_local + ":" + "file:" + file);
    }
    

}

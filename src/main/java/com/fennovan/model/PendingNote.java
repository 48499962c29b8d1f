/*
 * Holds one queued edit to a note: the edit type and value, the project and note ids, the user's
 * id, name and password, and a status. It is passed as a Parcelable with matching field order in
 * both directions. toString leaves out the user fields and projectID.
 */
package com.fennovan.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PendingNote implements Parcelable {
	
	/**
	 * Public, non-final codes: LOCAL, SENDING and ERROR are negative, PENDING is 0 and DONE is 1.
	 */
	public static int LOCAL = -1, ERROR = -3, SENDING = -2, DONE = 1, PENDING = 0;	
	
	public int _id;
	public int status;
	public int editType;
	public long projectID;
	public long noteID;
	
	public int userID;
	public String user;
	public String password;
	
	public String editValue;
	
	public PendingNote(){
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Order written: _id, status, projectID, noteID, editType, userID, user, password, editValue.
	 * The private constructor reads in the same order.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(_id);
		out.writeInt(status);
		out.writeLong(projectID);
		out.writeLong(noteID);
		out.writeInt(editType);
		
		out.writeInt(userID);
		out.writeString(user);
		out.writeString(password);
		out.writeString(editValue);
	}
	
	public static final Parcelable.Creator<PendingNote> CREATOR = new Parcelable.Creator<PendingNote>() {
		public PendingNote createFromParcel(Parcel pc) {
	        return new PendingNote(pc);
	    }
	
	    public PendingNote[] newArray(int size) {
	    	return new PendingNote[size];
	    }
	};

	private PendingNote(Parcel in) {
		_id = in.readInt();
		status = in.readInt();
		projectID = in.readLong();
		noteID = in.readLong();
		editType = in.readInt();
		
		userID = in.readInt();
		user = in.readString();
		password = in.readString();
		editValue = in.readString();
		
	}
	
    @Override
    public String toString(){
    	return ("id:" + _id + ":status:" + status + ":noteID:" + noteID + ":editType:" + editType + ":editValue:" + editValue);
    }
    

}

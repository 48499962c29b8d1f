/*
 * Holds one element record: ids, version, owning note and project, thumbnail and path strings,
 * actor, creation time and guid. It is passed between components as a Parcelable, with
 * writeToParcel and the private Parcel constructor handling the fields in the same order.
 */
package com.fennovan.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Element implements Parcelable {
	public int id;
	public int version;
	public long note_id;
	public int project_id;
	public String thumbnail;
	public String path;
	public int actor;
	public long created;
	public String guid;
	
	public Element(){
	}
	
	/**
	 * Leaves project_id and path at their defaults.
	 */
	public Element(int _id, String _thumbnail, long _note_id, int _version_id, int _actor_id, long _created, String _guid){
		id = _id;
		thumbnail = _thumbnail;
		note_id = _note_id;
		actor = _actor_id;
		version = _version_id;
		created = _created;
		guid = _guid;
	}
	
	/**
	 * Leaves version, actor, created, guid and path at their defaults.
	 */
	public Element(int _id, String _thumbnail, long _note_id, int _project_id){
		id = _id;
		thumbnail = _thumbnail;
		note_id = _note_id;
		project_id = _project_id;
	}
	

	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes every field, including path, which no public constructor sets, so it may travel as
	 * null.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(thumbnail);
		out.writeString(path);
		out.writeInt(id);
		out.writeInt(version);
		out.writeLong(note_id);
		out.writeInt(project_id);
		out.writeInt(actor);
		out.writeLong(created);
		out.writeString(guid);
	}

	public static final Parcelable.Creator<Element> CREATOR = new Parcelable.Creator<Element>() {
		public Element createFromParcel(Parcel pc) {
	        return new Element(pc);
	    }
	
	    public Element[] newArray(int size) {
	    	return new Element[size];
	    }
	};

	private Element(Parcel in) {
		thumbnail = in.readString();
		path = in.readString();
		id = in.readInt();
		version = in.readInt();
		note_id = in.readLong();
		project_id = in.readInt();
		actor = in.readInt();
		created = in.readLong();
		guid = in.readString();
	}
}

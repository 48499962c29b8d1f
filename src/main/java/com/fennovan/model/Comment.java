/*
 * Holds one comment's id, text, author name, actor id and creation time, and passes it between
 * Android components as a Parcelable. writeToParcel and the private Parcel constructor must handle
 * the fields in the same order.
 */
package com.fennovan.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Comment implements Parcelable {

	public int id, actor_id;
	public long creation_time;
	public String content, author;
	
	public Comment(){
		
	}
	
	public Comment(int _id, String _content, String _author, int _actor_id, long _creation_time){
		id = _id;
		content = _content;
		author = _author;
		actor_id = _actor_id;
		creation_time = _creation_time;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(content);
		out.writeString(author);
		out.writeInt(id);
		out.writeInt(actor_id);
		out.writeLong(creation_time);
	}
	
	/**
	 * Android uses this to rebuild comments from a Parcel. newArray returns an array of null slots
	 * of the given size.
	 */
	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel pc) {
            return new Comment(pc);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

	/**
	 * Reads content, author, id, actor_id, creation_time. This is exactly the order writeToParcel
	 * writes them, so any new field must be added at the same position in both.
	 */
	private Comment(Parcel in) {
		content = in.readString();
		author = in.readString();
		id = in.readInt();
		actor_id = in.readInt();
		creation_time = in.readLong();
	}
}

/*
 * Carries the login reply's user fields between Android components as a Parcelable. writeToParcel
 * writes the nine strings in field order, and the private Parcel constructor reads them back in
 * that same order, so adding or moving a field means changing both together.
 */
package com.fennovan.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The logged-in user as the login reply gives it (JSONParser). Write and read order must match.
 */
public class UserInfo implements Parcelable {

	public String status;
	public String message;
	public String subscriberid;
	public String firstname;
	public String lastname;
	public String username;
	public String subscribersig;
	public String projectssig;
	public String accountid;

	public UserInfo(){
	}

	/**
	 * Returns 0 because none of the fields is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(status);
		out.writeString(message);
		out.writeString(subscriberid);
		out.writeString(firstname);
		out.writeString(lastname);
		out.writeString(username);
		out.writeString(subscribersig);
		out.writeString(projectssig);
		out.writeString(accountid);
	}

	private UserInfo(Parcel in) {
		status = in.readString();
		message = in.readString();
		subscriberid = in.readString();
		firstname = in.readString();
		lastname = in.readString();
		username = in.readString();
		subscribersig = in.readString();
		projectssig = in.readString();
		accountid = in.readString();
	}

	/**
	 * Android's unparceling looks up this static CREATOR field; newArray only allocates an empty
	 * array of the given size.
	 */
	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		public UserInfo createFromParcel(Parcel pc) {
			return new UserInfo(pc);
		}

		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};
}

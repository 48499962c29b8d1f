/*
 * Holds a project's id, names, company, owner and role, its category and issue lists, and two
 * integer flags. It is passed as a Parcelable, writing and reading fields in one fixed order.
 * PriorCategory entries travel as serialized objects inside the list.
 */
package com.fennovan.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Project implements Parcelable {
	
	public int id;
	public int enforceCategory;
	public int allCategoryChecked;
	public String name;
	public String shortname;
	public String company;
	public String ownerid;
	public String roleid;
	public List<String> cat_names;
	public List<Integer> cat_ids;
	public List<String> issue_names;
	public List<Integer> issue_ids;
	public List<PriorCategory> priorCategories;
	
	
	public Project(){
		
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes cat_ids before cat_names and issue_ids before issue_names, unlike the declaration
	 * order. The constructor below depends on this write order, not on the declarations.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeString(shortname);
		out.writeString(company);
		out.writeString(ownerid);
		out.writeString(roleid);
		out.writeList(cat_ids);
		out.writeList(cat_names);
		out.writeList(issue_ids);
		out.writeList(issue_names);
		out.writeList(priorCategories);
		out.writeInt(enforceCategory);
		out.writeInt(allCategoryChecked);
	}
	
	public static final Parcelable.Creator<Project> CREATOR = new Parcelable.Creator<Project>() {
		public Project createFromParcel(Parcel pc) {
	        return new Project(pc);
	    }
	
	    public Project[] newArray(int size) {
	    	return new Project[size];
	    }
	};

	//reconstruct to a project object from parcel
	private Project(Parcel in) {
		// Same order as writeToParcel. Lists come back as ArrayList, or null where null was
		// written, and the two flags are read last.
		id = in.readInt();
		name = in.readString();
		shortname = in.readString();
		company = in.readString();
		ownerid = in.readString();
		roleid = in.readString();
		cat_ids = in.readArrayList(null);
		cat_names = in.readArrayList(null);
		issue_ids = in.readArrayList(null);
		issue_names = in.readArrayList(null);
		priorCategories = in.readArrayList(null);
		enforceCategory = in.readInt();
		allCategoryChecked = in.readInt();
	}
	

}

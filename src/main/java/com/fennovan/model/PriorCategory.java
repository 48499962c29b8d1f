/*
 * Holds a category's name, count and image and checked flags. It is Serializable so Project can
 * write a list of these into a Parcel.
 */
package com.fennovan.model;

import java.io.Serializable;

public class PriorCategory implements Serializable {
	
	public String name;
	public int count;
	public boolean hasImage;
	public boolean isChecked;
	
	public PriorCategory(String _name, int _count, boolean _hasImage, boolean _isChecked){
		name = _name;
		count = _count;
		hasImage = _hasImage;
		isChecked = _isChecked;
	}

}

/*
 * Holds an int ret and a list of filter items, with no setters; getFilterItems stores an empty
 * list when its field is null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class JobIndexFilterData {
	
	private int ret;
	private List<FilterItem> filterItems;

	public int getRet() {
		return ret;
	}

	public List<FilterItem> getFilterItems() {
		if(filterItems == null)
			filterItems = new ArrayList<>();
		return filterItems;
	}
}

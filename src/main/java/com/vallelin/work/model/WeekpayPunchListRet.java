/*
 * Carries an int result code alongside a list of WeekpayPunch entries.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class WeekpayPunchListRet {

	private int ret;
	private List<WeekpayPunch> weekpayPunchList;
	
	public int getRet() {
		return ret;
	}
	
	public void setRet(int ret) {
		this.ret = ret;
	}

	public List<WeekpayPunch> getWeekpayPunchList() {
		// Creates and keeps an empty list when unset, so callers never get null and can add to it
		// directly.
		if(weekpayPunchList==null)
			weekpayPunchList = new ArrayList<>();
		
		return weekpayPunchList;
	}

	public void setWeekpayPunchList(List<WeekpayPunch> weekpayPunchList) {
		this.weekpayPunchList = weekpayPunchList;
	}
}

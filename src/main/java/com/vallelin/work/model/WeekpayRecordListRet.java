/*
 * Pairs an int result code with a list of WeekpayRecord entries.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class WeekpayRecordListRet {
	private int ret;
	private List<WeekpayRecord> weekpayRecordList;	

	public int getRet() {
		return ret;
	}
	
	public void setRet(int ret) {
		this.ret = ret;
	}

	public List<WeekpayRecord> getWeekpayRecordList() {
		// A null list, whether never set or set to null, is replaced by a stored empty ArrayList.
		if(weekpayRecordList==null)
			weekpayRecordList = new ArrayList<>();
		
		return weekpayRecordList;
	}
	
	public void setWeekpayRecordList(List<WeekpayRecord> weekpayRecordList) {	
		this.weekpayRecordList = weekpayRecordList;
	}	
}

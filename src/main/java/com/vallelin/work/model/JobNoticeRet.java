/*
 * Holds an int ret, a notice list and a total kept as a String. getNoticeList creates and keeps an
 * empty ArrayList when its field is null, so callers can add to it directly.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class JobNoticeRet {
	private int ret;
	private List<JobNotice> noticeList;
	private String total;

	public int getRet() {
		return ret;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public List<JobNotice> getNoticeList() {
		if (noticeList == null)
			noticeList = new ArrayList<>();
		return noticeList;
	}

	public void setNoticeList(List<JobNotice> noticeList) {
		this.noticeList = noticeList;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}
}

/*
 * Holds an int ret, a list of job fees and a total kept as a String. getFeeList never returns
 * null, because it creates and stores an empty ArrayList when the field is null.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class JobFeeListRet {
	private int ret;
	private List<JobFee> feeList;
	private String total;

	public int getRet() {
		return ret;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public List<JobFee> getFeeList() {
		if (feeList == null)
			feeList = new ArrayList<>();
		return feeList;
	}

	public void setFeeList(List<JobFee> feeList) {
		this.feeList = feeList;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}
}

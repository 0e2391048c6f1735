/*
 * Result holder that pairs an integer ret code with a list of PrizeDate entries, which toString
 * prints together.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

public class MyPrizeListRet {


	private int ret;
	public int getRet() {
		return ret;
	}
	public void setRet(int ret) {
		this.ret = ret;
	}
	/**
	 * The list starts empty, so getPrizeList returns non-null unless setPrizeList has been given
	 * null.
	 */
	private List<PrizeDate> prizeList=new ArrayList<PrizeDate>();
	public List<PrizeDate> getPrizeList() {
		return prizeList;
	}
	public void setPrizeList(List<PrizeDate> prizeList) {
		this.prizeList = prizeList;
	}
	@Override
	public String toString() {
		return "MyPrizeListRet{" +
				"ret=" + ret +
				", prizeList=" + prizeList +
				'}';
	}
}

/*
 * Holds one order record as a mutable bean of ids, money amounts, status codes, punch-in counters
 * and nested apply, photo, punch and job objects, with a getter and setter per field. The getters
 * for the four apply slots and the three lists create an empty object on first read and keep it.
 * Through those getters callers never get null, and changes to a returned list stay on the order.
 * equals decides equality from the ids and a chosen set of status and money fields, not from every
 * field. Reaching the apply slots inside equals fills empty slots on both orders.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Because the class is Serializable, writing an instance with Java serialization needs every
 * non-null object it references to be serializable too, or the write throws
 * NotSerializableException. That covers the Apply, Job, Photo and Punch objects and the lists.
 */
public class Order implements Serializable {
    /**
     * ordid and jobid are the first two keys equals checks, using TextUtils.equals; two orders
     * with the same ordid but different jobid are not equal.
     */
    private String ordid;
    private String jobid;
    private String workerid;
    private String rworkerid;
    private int baseprice; //雇佣价格
    /**
     * Starts at 0 explicitly, unlike the other amounts, which take the default 0.0; equals
     * compares it exactly, as it does prepay and the three other prepay amounts.
     */
    private double money = 0; //工资金额
    private double pprepay; //工资预付金额
    private double prepay;
    private double bprepay; //头像审核预付金额
    private double rprepay; //引荐奖励预付金额
    private int servicefee; //服务费
    private int subsidy; //补助
    private String subsidymemo; //补贴备注
    private String hiddensubsidy; //一定能拿到的补贴以及备注
    private int advpay; //是否提前结算 0=不提前 1=申请提前 2=己提前
    private String jobpay; //工资结算方式
    private int agencyfee; //中介费
    private double returnfee; //返点
    private String subsidydesc; //本职位付款说明
    private String collectfeedesc; //中介代收款说明
    private int feeresult; //申请中介代收款结果 0=未申请 1=待审核 2=审核通过 3=不通过
    private int returnfeeresult; //申请返点结果 0=未申请 1=待审核 2=审核通过 3=不通过
    private double feemoney; //中介费代保管金额
    private int roster; //是否在册
    private int ldroster; //是否已录奖
    private int ldpay; //是否已录工资
    private int ldpaid; //工资是否已打
    private String ctime; //申请时间
    /**
     * The listed codes are documented only here; setState stores any int, and nothing in this
     * class keeps state within 0 to 5.
     */
    private int state; //状态 0工作中 1己完成 2未结算 3拒付 4己结算 5退单
    private String statestr; //状态文字
    private int remark; //是否评价 0=待评价 1=被评价 2=己评价 3=评价
    private String name; //职位名称
    private String stime; //结算时间
    private int apply; //申请转正 0=未申请 1=待审核 2=审核通过 3=不通过
    private int rapply; //申请离职 0=未申请 1=待审核 2=审核通过
    private int end; //0=未结束,1=结束
    private int proxy; //代工资申请状态 0=不需要申请 1=申请中，2=申请通过，3=申请不通过
    private double proxyfee; //代工资费用
    private boolean lottery; //是否中奖
    private String companyid; //公司id
    private String iconurl; //公司头像
    private String companyname; //公司名称
    private String mobile; //公司电话
    /**
     * Each apply slot stays null until read or set. Its getter swaps null for a new Apply and
     * keeps it, so a slot set to null reads back as an empty Apply.
     */
    private Apply applyInfo1;
    private Apply applyInfo2;
    private Apply applyInfo3;
    private Apply applyInfo4;
    private String feephotoids; //申请中介费凭证
    /**
     * equals compares feephotoids and rfeephotoids but neither photo list, so two orders whose
     * photoList or rphotoList differ can still be equal.
     */
    private List<Photo> photoList; //申请中介费凭证
    private String rfeephotoids; //申请返点凭证
    private List<Photo> rphotoList; //申请返点凭证

    private String idcard;

    /**
     * day, punchday and punch take part in equals, while interval, punchList and info do not.
     */
    private int day = 0; //打卡天数
    private int punchday = 0; //应打卡天数
    private boolean punch = false; //是否能打卡
    private long interval; //间隔天数
    private List<Punch> punchList;
    private String info; //打卡描述

    private Job jobInfo;

    /**
     * equals compares wophotoid but not wophotourl, so two orders with the same id and different
     * URLs are equal.
     */
    private int wophotoid; //我的工作照
    private String wophotourl;

    public String getOrdid() {
        return ordid;
    }

    public void setOrdid(String ordid) {
        this.ordid = ordid;
    }

    public String getIdcard() {
        return idcard;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    public String getJobid() {
        return jobid;
    }

    public void setJobid(String jobid) {
        this.jobid = jobid;
    }

    public int getAgencyfee() {
        return agencyfee;
    }

    public void setAgencyfee(int agencyfee) {
        this.agencyfee = agencyfee;
    }

    public int getServicefee() {
        return servicefee;
    }

    public void setServicefee(int servicefee) {
        this.servicefee = servicefee;
    }

    public int getSubsidy() {
        return subsidy;
    }

    public void setSubsidy(int subsidy) {
        this.subsidy = subsidy;
    }

    public double getReturnfee() {
        return returnfee;
    }

    public void setReturnfee(double returnfee) {
        this.returnfee = returnfee;
    }

    public String getSubsidydesc() {
        return subsidydesc;
    }

    public void setSubsidydesc(String subsidydesc) {
        this.subsidydesc = subsidydesc;
    }

    public String getCollectfeedesc() {
        return collectfeedesc;
    }

    public void setCollectfeedesc(String collectfeedesc) {
        this.collectfeedesc = collectfeedesc;
    }

    public int getBaseprice() {
        return baseprice;
    }

    public void setBaseprice(int baseprice) {
        this.baseprice = baseprice;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getStatestr() {
        return statestr;
    }

    public void setStatestr(String statestr) {
        this.statestr = statestr;
    }

    public String getJobpay() {
        return jobpay;
    }

    public void setJobpay(String jobpay) {
        this.jobpay = jobpay;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStime() {
        return stime;
    }

    public void setStime(String stime) {
        this.stime = stime;
    }

    public int getApply() {
        return apply;
    }

    public void setApply(int apply) {
        this.apply = apply;
    }

    public int getRapply() {
        return rapply;
    }

    public void setRapply(int rapply) {
        this.rapply = rapply;
    }

    public int getFeeresult() {
        return feeresult;
    }

    public void setFeeresult(int feeresult) {
        this.feeresult = feeresult;
    }

    public int getLdroster() {
        return ldroster;
    }

    public void setLdroster(int ldroster) {
        this.ldroster = ldroster;
    }

    public int getReturnfeeresult() {
        return returnfeeresult;
    }

    public void setReturnfeeresult(int returnfeeresult) {
        this.returnfeeresult = returnfeeresult;
    }

    public int getRemark() {
        return remark;
    }

    public void setRemark(int remark) {
        this.remark = remark;
    }

    public int getAdvpay() {
        return advpay;
    }

    public void setAdvpay(int advpay) {
        this.advpay = advpay;
    }

    public String getSubsidymemo() {
        return subsidymemo;
    }

    public void setSubsidymemo(String subsidymemo) {
        this.subsidymemo = subsidymemo;
    }

    public String getHiddensubsidy() {
        return hiddensubsidy;
    }

    public void setHiddensubsidy(String hiddensubsidy) {
        this.hiddensubsidy = hiddensubsidy;
    }

    public String getWorkerid() {
        return workerid;
    }

    public void setWorkerid(String workerid) {
        this.workerid = workerid;
    }

    public String getRworkerid() {
        return rworkerid;
    }

    public void setRworkerid(String rworkerid) {
        this.rworkerid = rworkerid;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getPunchday() {
        return punchday;
    }

    public void setPunchday(int punchday) {
        this.punchday = punchday;
    }

    public boolean isPunch() {
        return punch;
    }

    public void setPunch(boolean punch) {
        this.punch = punch;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * Replaces a null punchList with a new ArrayList and keeps it, so the first read after
     * construction or after setPunchList(null) returns an empty list. Later reads return that same
     * list, so callers can add to it in place.
     */
    public List<Punch> getPunchList() {
        if (punchList == null) {
            punchList = new ArrayList<>();
        }
        return punchList;
    }

    /**
     * Stores the given list reference itself; getPunchList then hands back that same instance, or
     * a new empty list if null was passed.
     */
    public void setPunchList(List<Punch> punchList) {
        this.punchList = punchList;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Job getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(Job jobInfo) {
        this.jobInfo = jobInfo;
    }

    public int getWophotoid() {
        return wophotoid;
    }

    public void setWophotoid(int wophotoid) {
        this.wophotoid = wophotoid;
    }

    public String getWophotourl() {
        return wophotourl;
    }

    public void setWophotourl(String wophotourl) {
        this.wophotourl = wophotourl;
    }

    public int getRoster() {
        return roster;
    }

    public void setRoster(int roster) {
        this.roster = roster;
    }

    public int getLdpay() {
        return ldpay;
    }

    public void setLdpay(int ldpay) {
        this.ldpay = ldpay;
    }

    public int getLdpaid() {
        return ldpaid;
    }

    public void setLdpaid(int ldpaid) {
        this.ldpaid = ldpaid;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public double getFeemoney() {
        return feemoney;
    }

    public void setFeemoney(double feemoney) {
        this.feemoney = feemoney;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public double getPrepay() {
        return prepay;
    }

    public void setPrepay(double prepay) {
        this.prepay = prepay;
    }

    public double getRprepay() {
        return rprepay;
    }

    public void setRprepay(double rprepay) {
        this.rprepay = rprepay;
    }

    public double getBprepay() {
        return bprepay;
    }

    public void setBprepay(double bprepay) {
        this.bprepay = bprepay;
    }

    public double getPprepay() {
        return pprepay;
    }

    public void setPprepay(double pprepay) {
        this.pprepay = pprepay;
    }

    public int getProxy() {
        return proxy;
    }

    public void setProxy(int proxy) {
        this.proxy = proxy;
    }

    public double getProxyfee() {
        return proxyfee;
    }

    public void setProxyfee(double proxyfee) {
        this.proxyfee = proxyfee;
    }

    public boolean isLottery() {
        return lottery;
    }

    public void setLottery(boolean lottery) {
        this.lottery = lottery;
    }

    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }

    public String getIconurl() {
        return iconurl;
    }

    public void setIconurl(String iconurl) {
        this.iconurl = iconurl;
    }

    public String getCompanyname() {
        return companyname;
    }

    public void setCompanyname(String companyname) {
        this.companyname = companyname;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * If the slot is null, puts in a fresh Apply and keeps it, so repeated calls return the same
     * object; getApplyInfo2 to 4 work the same way on their own slots.
     */
    public Apply getApplyInfo1() {
        if (applyInfo1 == null) {
            applyInfo1 = new Apply();
        }
        return applyInfo1;
    }

    public void setApplyInfo1(Apply applyInfo1) {
        this.applyInfo1 = applyInfo1;
    }

    public Apply getApplyInfo2() {
        if (applyInfo2 == null) {
            applyInfo2 = new Apply();
        }
        return applyInfo2;
    }

    public void setApplyInfo2(Apply applyInfo2) {
        this.applyInfo2 = applyInfo2;
    }

    public Apply getApplyInfo3() {
        if (applyInfo3 == null) {
            applyInfo3 = new Apply();
        }
        return applyInfo3;
    }

    public void setApplyInfo3(Apply applyInfo3) {
        this.applyInfo3 = applyInfo3;
    }

    public Apply getApplyInfo4() {
        if (applyInfo4 == null) {
            applyInfo4 = new Apply();
        }
        return applyInfo4;
    }

    public void setApplyInfo4(Apply applyInfo4) {
        this.applyInfo4 = applyInfo4;
    }

    public String getFeephotoids() {
        return feephotoids;
    }

    public void setFeephotoids(String feephotoids) {
        this.feephotoids = feephotoids;
    }

    /**
     * Same lazy pattern as getPunchList: a null photoList becomes a kept empty ArrayList, so the
     * fee photos can be appended to the returned list directly.
     */
    public List<Photo> getPhotoList() {
        if (photoList == null) {
            photoList = new ArrayList<>();
        }
        return photoList;
    }

    public void setPhotoList(List<Photo> photoList) {
        this.photoList = photoList;
    }

    public String getRfeephotoids() {
        return rfeephotoids;
    }

    public void setRfeephotoids(String rfeephotoids) {
        this.rfeephotoids = rfeephotoids;
    }

    /**
     * Same lazy pattern for the return-fee photo list, which is separate from photoList even
     * though both fields carry the same note.
     */
    public List<Photo> getRphotoList() {
        if (rphotoList == null) {
            rphotoList = new ArrayList<>();
        }
        return rphotoList;
    }

    public void setRphotoList(List<Photo> rphotoList) {
        this.rphotoList = rphotoList;
    }

    /**
     * Two orders are equal when ordid, jobid, feephotoids and rfeephotoids match under
     * TextUtils.equals, where two nulls match and one null does not. Every listed int, boolean and
     * double field must also match, and the four apply slots must pass Apply.equals. baseprice,
     * servicefee, name, statestr, the company fields, the photo and punch lists and jobInfo are
     * not compared, so orders that differ only there are equal.
     */
    @Override
    public boolean equals(Object o) {
        // The same-reference check returns before any getter runs, so comparing an order with
        // itself never fills its empty apply slots.
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain Order; null gives false.
        if (o == null || getClass() != o.getClass()) return false;
        Order order = (Order) o;
        // The negated chain of ORs is true only when no difference is found, and it stops at the
        // first one. For example, orders with equal ids and state 1 versus 4 return false before
        // the money and apply checks run. Doubles such as money, proxyfee and the prepay amounts
        // use exact !=, so 10.0 and 10.000001 differ. If evaluation reaches the getApplyInfo
        // calls, they swap null slots for new Apply objects on both orders.
        return !(!TextUtils.equals(ordid, order.ordid) ||
                !TextUtils.equals(jobid, order.jobid) ||
                state != order.state ||
                remark != order.remark ||
                money != order.money ||
                subsidy != order.subsidy ||
                feeresult != order.feeresult ||
                day != order.day ||
                proxy != order.proxy ||
                proxyfee != order.proxyfee ||
                advpay != order.advpay ||
                punch != order.punch ||
                punchday != order.punchday ||
                wophotoid != order.wophotoid ||

                roster != order.roster ||
                ldroster != order.ldroster ||
                ldpay != order.ldpay ||
                ldpaid != order.ldpaid ||
                prepay != order.prepay ||
                rprepay != order.rprepay ||
                bprepay != order.bprepay ||
                pprepay != order.pprepay ||

                lottery != order.lottery ||
                end != order.end ||
                !TextUtils.equals(feephotoids, order.feephotoids) ||
                !TextUtils.equals(rfeephotoids,order.rfeephotoids) ||

                !getApplyInfo1().equals(order.getApplyInfo1()) ||
                !getApplyInfo2().equals(order.getApplyInfo2()) ||
                !getApplyInfo3().equals(order.getApplyInfo3()) ||
                !getApplyInfo4().equals(order.getApplyInfo4()));
    }
}

/*
 * Holds one job posting: ids, name, pay and payment terms, location, counts, company details,
 * tags, subsidies, fee figures and description texts, almost all kept as strings. Nested objects
 * and lists are created lazily by their getters and stored, so reads never return null, but those
 * reads change the object's state. getKey joins a chosen subset of fields, plus company display
 * fields when a Company is present, into one string that changes when any of them changes.
 * getJobcateinfo builds a Jobcate from the job's own category id and name when none was supplied.
 */
package com.vallelin.work.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Job implements IKey, Serializable {

    /**
     * Identifiers, counts and amounts are held as strings rather than numbers, so comparing or
     * summing them needs parsing by the caller.
     */
    private String jobid;
    private String companyid;
    private String companyname;
    private String agencyid;
    private String name;
    private String salary;
    private String degree;
    private String workyear;
    private String welfare;
    private String num;
    private String cityid;
    private String distid;
    private String address;
    private String pos;
    private String deliverynum;
    /**
     * ctime, mtime and rtime sit beside separate display strings mtimestr and rtimestr; nothing in
     * this class derives one from the other.
     */
    private String ctime;
    private String mtime;
    private String jobcateid;
    private String jobcatename;
    /**
     * pay and payunit are separate strings; both enter getKey in that order, right after
     * companyid.
     */
    private String pay;
    private String payunit;
    private String paycycle;
    private String age;
    private String tag;
    /**
     * del and stop start at 0 and stay 0 unless a setter or a direct field write changes them.
     */
    private int del = 0;
    /**
     * advpay and canadvpay are ints that also feed getKey, so changing either one changes the key.
     */
    private int advpay;
    private int canadvpay;
    private String company;
    private String expenses;
    /**
     * labels is a long and enters getKey as its decimal text, so a value of 12 adds "12".
     */
    private long labels;
    private String collectnum;
    private int stop = 0;
    private String mtimestr;
    private String citystr;
    /**
     * Stays null until set or until getCompanyinfo is first called; getKey checks this field
     * directly.
     */
    private Company companyinfo;
    private String diststr;
    private List<Jobtag> jobtagList;
    private String returnfeedate;
    private String type;
    private String typedesc;
    private String typeinfo;
    private String rtime;
    private String rtimestr;
    private String hire;
    private int choose;
    private int allow;
    private String subsidy;
    private String subsidymemo;
    private String subsidycycle;
    private String recommendfee;
    private String shortintro;
    private String typeintro;
    private String leavedesc; //离职理由
    private String share;
    private boolean temp;

    /**
     * These four lists stay null until set or read through their getters, which replace null with
     * a stored empty ArrayList.
     */
    private List<String> subsidyList;
    private List<String> subsidymemoList;
    private List<String> tagsList; //职位标签
    private List<SearchItem> labelList;

    //详情页的费用和说明
    private String servicefee; //会员服务费
    private String agencyfee; //会员中介费
    /**
     * Unlike servicefee and agencyfee, which are strings, these two fees are ints and read 0 when
     * never filled.
     */
    private int nservicefee; //非会员服务费
    private int nagencyfee; //非会员中介费
    private String nreturnfee; //非会员返费
    private String jobdesc; //职位介绍
    private String paydesc; //薪资说明
    private String roomdesc; //住宿说明
    private String welfaredesc; //福利说明
    private String hiredesc; //招聘要求
    private String expensesdesc; //费用说明
    private Jobcate jobcateinfo; //工种

    public String getJobid() {
        return jobid;
    }

    public void setJobid(String jobid) {
        this.jobid = jobid;
    }

    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }

    public String getCompanyname() {
        return companyname;
    }

    public void setCompanyname(String companyname) {
        this.companyname = companyname;
    }

    public String getAgencyid() {
        return agencyid;
    }

    public void setAgencyid(String agencyid) {
        this.agencyid = agencyid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSalary() {
        return salary;
    }

    public void setSalary(String salary) {
        this.salary = salary;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getWorkyear() {
        return workyear;
    }

    public void setWorkyear(String workyear) {
        this.workyear = workyear;
    }

    public String getWelfare() {
        return welfare;
    }

    public void setWelfare(String welfare) {
        this.welfare = welfare;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getCityid() {
        return cityid;
    }

    public void setCityid(String cityid) {
        this.cityid = cityid;
    }

    public String getDistid() {
        return distid;
    }

    public void setDistid(String distid) {
        this.distid = distid;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getDeliverynum() {
        return deliverynum;
    }

    public void setDeliverynum(String deliverynum) {
        this.deliverynum = deliverynum;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public String getMtime() {
        return mtime;
    }

    public void setMtime(String mtime) {
        this.mtime = mtime;
    }

    public String getJobcateid() {
        return jobcateid;
    }

    public void setJobcateid(String jobcateid) {
        this.jobcateid = jobcateid;
    }

    public String getJobcatename() {
        return jobcatename;
    }

    public void setJobcatename(String jobcatename) {
        this.jobcatename = jobcatename;
    }

    public String getPay() {
        return pay;
    }

    public void setPay(String pay) {
        this.pay = pay;
    }

    public String getPayunit() {
        return payunit;
    }

    public void setPayunit(String payunit) {
        this.payunit = payunit;
    }

    public String getPaycycle() {
        return paycycle;
    }

    public void setPaycycle(String paycycle) {
        this.paycycle = paycycle;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getDel() {
        return del;
    }

    public void setDel(int del) {
        this.del = del;
    }

    public int getAdvpay() {
        return advpay;
    }

    public void setAdvpay(int advpay) {
        this.advpay = advpay;
    }

    public int getCanadvpay() {
        return canadvpay;
    }

    public void setCanadvpay(int canadvpay) {
        this.canadvpay = canadvpay;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getLeavedesc() {
        return leavedesc;
    }

    public void setLeavedesc(String leavedesc) {
        this.leavedesc = leavedesc;
    }

    public String getCollectnum() {
        return collectnum;
    }

    public void setCollectnum(String collectnum) {
        this.collectnum = collectnum;
    }

    public int getStop() {
        return stop;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }

    public long getLabels() {
        return labels;
    }

    public void setLabels(long labels) {
        this.labels = labels;
    }

    public String getMtimestr() {
        return mtimestr;
    }

    public void setMtimestr(String mtimestr) {
        this.mtimestr = mtimestr;
    }

    public String getCitystr() {
        return citystr;
    }

    public void setCitystr(String citystr) {
        this.citystr = citystr;
    }

    /**
     * Returns a stored empty Company when none was set, so callers can chain calls without a null
     * check. After this first call companyinfo is no longer null, so getKey starts appending the
     * empty company's values, which can change the key even though no data changed.
     */
    public Company getCompanyinfo() {
        if (companyinfo == null) {
            companyinfo = new Company();
        }
        return companyinfo;
    }

    public void setCompanyinfo(Company companyinfo) {
        this.companyinfo = companyinfo;
    }

    public String getDiststr() {
        return diststr;
    }

    public void setDiststr(String diststr) {
        this.diststr = diststr;
    }

    /**
     * Creates and keeps an empty list on first read; from then on toString prints [] instead of
     * null.
     */
    public List<Jobtag> getJobtagList() {
        if (jobtagList == null) {
            jobtagList = new ArrayList<>();
        }
        return jobtagList;
    }

    public void setJobtagList(List<Jobtag> jobtagList) {
        this.jobtagList = jobtagList;
    }

    public String getExpenses() {
        return expenses;
    }

    public void setExpenses(String expenses) {
        this.expenses = expenses;
    }

    public String getRecommendfee() {
        return recommendfee;
    }

    public void setRecommendfee(String recommendfee) {
        this.recommendfee = recommendfee;
    }

    public String getSubsidy() {
        return subsidy;
    }

    public void setSubsidy(String subsidy) {
        this.subsidy = subsidy;
    }

    public String getSubsidymemo() {
        return subsidymemo;
    }

    public void setSubsidymemo(String subsidymemo) {
        this.subsidymemo = subsidymemo;
    }

    public String getSubsidycycle() {
        return subsidycycle;
    }

    public void setSubsidycycle(String subsidycycle) {
        this.subsidycycle = subsidycycle;
    }

    public String getShare() {
        return share;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public String getReturnfeedate() {
        return returnfeedate;
    }

    public void setReturnfeedate(String returnfeedate) {
        this.returnfeedate = returnfeedate;
    }

    public String getShortintro() {
        return shortintro;
    }

    public void setShortintro(String shortintro) {
        this.shortintro = shortintro;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypedesc() {
        return typedesc;
    }

    public void setTypedesc(String typedesc) {
        this.typedesc = typedesc;
    }

    public String getTypeinfo() {
        return typeinfo;
    }

    public void setTypeinfo(String typeinfo) {
        this.typeinfo = typeinfo;
    }

    public String getTypeintro() {
        return typeintro;
    }

    public void setTypeintro(String typeintro) {
        this.typeintro = typeintro;
    }

    public String getRtime() {
        return rtime;
    }

    public void setRtime(String rtime) {
        this.rtime = rtime;
    }

    public String getRtimestr() {
        return rtimestr;
    }

    public void setRtimestr(String rtimestr) {
        this.rtimestr = rtimestr;
    }

    public String getHire() {
        return hire;
    }

    public void setHire(String hire) {
        this.hire = hire;
    }

    public int getChoose() {
        return choose;
    }

    public void setChoose(int choose) {
        this.choose = choose;
    }

    public int getAllow() {
        return allow;
    }

    public void setAllow(int allow) {
        this.allow = allow;
    }

    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    /**
     * Same lazy pattern: an empty list made here is stored, so items added to the returned list
     * stay on this job.
     */
    public List<String> getSubsidyList() {
        if (subsidyList == null) {
            subsidyList = new ArrayList<>();
        }
        return subsidyList;
    }

    public void setSubsidyList(List<String> subsidyList) {
        this.subsidyList = subsidyList;
    }

    /**
     * The list and the single subsidymemo string are separate fields, and this class never fills
     * one from the other.
     */
    public List<String> getSubsidymemoList() {
        if (subsidymemoList == null) {
            subsidymemoList = new ArrayList<>();
        }
        return subsidymemoList;
    }

    public void setSubsidymemoList(List<String> subsidymemoList) {
        this.subsidymemoList = subsidymemoList;
    }

    /**
     * tagsList holds plain strings and is independent of jobtagList, which holds Jobtag objects;
     * neither getter fills one from the other.
     */
    public List<String> getTagsList() {
        if (tagsList == null) {
            tagsList = new ArrayList<>();
        }
        return tagsList;
    }

    public void setTagsList(List<String> tagsList) {
        this.tagsList = tagsList;
    }

    /**
     * These detail getters have no matching setters in this class, so the fields get values only
     * through direct field writes such as reflection; until then the strings read null and the two
     * int fees read 0.
     */
    public String getServicefee() {
        return servicefee;
    }

    public String getAgencyfee() {
        return agencyfee;
    }

    public int getNservicefee() {
        return nservicefee;
    }

    public int getNagencyfee() {
        return nagencyfee;
    }

    public String getNreturnfee() {
        return nreturnfee;
    }

    public String getJobdesc() {
        return jobdesc;
    }

    public String getPaydesc() {
        return paydesc;
    }

    public String getRoomdesc() {
        return roomdesc;
    }

    public String getWelfaredesc() {
        return welfaredesc;
    }

    public String getHiredesc() {
        return hiredesc;
    }

    public String getExpensesdesc() {
        return expensesdesc;
    }

    /**
     * Never returns null. Without a jobcateinfo object from the back end, the job's own jobcateid
     * and jobcatename make it up, kept in the field.
     */
    public Jobcate getJobcateinfo() {
        // Checked on each call, so the Jobcate is built once per Job and the same instance is
        // returned afterwards, which lets callers' edits to it persist.
        if (jobcateinfo == null) {
            jobcateinfo = new Jobcate();
            // Copying happens only when the object is first created; later setJobcateid or
            // setJobcatename calls do not update the kept Jobcate, so they must come before the
            // first read to show up.
            jobcateinfo.setJobcateid(jobcateid);
            jobcateinfo.setName(jobcatename);
        }
        return jobcateinfo;
    }

    /**
     * Lazily made like the other lists; labelList is not part of getKey, so editing it leaves the
     * key unchanged.
     */
    public List<SearchItem> getLabelList() {
        if (labelList == null) {
            labelList = new ArrayList<>();
        }
        return labelList;
    }

    public void setLabelList(List<SearchItem> labelList) {
        this.labelList = labelList;
    }

    /**
     * Builds a change marker from jobid, companyid, pay, payunit, advpay, canadvpay, jobcatename
     * and labels, joined with no separator; null strings append as "null" and numbers as decimal
     * text. With jobid "7", companyid "3", pay "20", payunit "h", advpay 1, canadvpay 0,
     * jobcatename "Weld" and labels 5 the base is "7320h10Weld5". Fields such as name, address or
     * the fee texts are not included, so changing them keeps the same key.
     */
    @Override
    public String getKey() {
        StringBuilder builder = new StringBuilder();
        builder.append(jobid)
                .append(companyid)
                .append(pay)
                .append(payunit)
                .append(advpay)
                .append(canadvpay)
                .append(jobcatename)
                .append(labels);
        // Reads the field, not getCompanyinfo, so building a key never creates a Company; when one
        // exists, its getIcon, getShortname, getOrdernum and getRemarknum values are appended in
        // that order.
        if (companyinfo != null) {
            builder.append(companyinfo.getIcon()).append(companyinfo.getShortname())
                    .append(companyinfo.getOrdernum()).append(companyinfo.getRemarknum());
        }
        return builder.toString();
    }

    /**
     * Lists only part of the fields, leaving out payunit, advpay, labels, the subsidy, fee and
     * description fields and others; companyinfo and jobtagList show as null until they are set or
     * first read through their getters.
     */
    @Override
    public String toString() {
        return "Job{" +
                "jobid='" + jobid + '\'' +
                ", companyid='" + companyid + '\'' +
                ", companyname='" + companyname + '\'' +
                ", agencyid='" + agencyid + '\'' +
                ", name='" + name + '\'' +
                ", salary='" + salary + '\'' +
                ", degree='" + degree + '\'' +
                ", workyear='" + workyear + '\'' +
                ", welfare='" + welfare + '\'' +
                ", num='" + num + '\'' +
                ", cityid='" + cityid + '\'' +
                ", distid='" + distid + '\'' +
                ", address='" + address + '\'' +
                ", pos='" + pos + '\'' +
                ", deliverynum='" + deliverynum + '\'' +
                ", ctime='" + ctime + '\'' +
                ", mtime='" + mtime + '\'' +
                ", jobcateid='" + jobcateid + '\'' +
                ", jobcatename='" + jobcatename + '\'' +
                ", pay='" + pay + '\'' +
                ", age='" + age + '\'' +
                ", tag='" + tag + '\'' +
                ", del='" + del + '\'' +
                ", company='" + company + '\'' +
                ", expenses='" + expenses + '\'' +
                ", collectnum='" + collectnum + '\'' +
                ", stop='" + stop + '\'' +
                ", mtimestr='" + mtimestr + '\'' +
                ", citystr='" + citystr + '\'' +
                ", companyinfo=" + companyinfo +
                ", diststr='" + diststr + '\'' +
                ", jobtagList=" + jobtagList +
                '}';
    }

}

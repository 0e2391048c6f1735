/*
 * Holds one company's profile as plain fields: names and descriptions, location data, icon data,
 * counters, related district and industry objects, and a list of job postings. Each value is set
 * and read on its own, and no setter updates a related field. Ids such as distid or industryid can
 * therefore drift from the matching distInfo or industryInfo objects unless callers keep them in
 * step. Only getJobList adds behaviour, returning an empty list instead of null, and equality is
 * the identity check inherited from Object.
 */
package com.vallelin.work.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Company implements Serializable {

    /**
     * This is the only company identifier here, but equals ignores it, so two instances with the
     * same id are still different objects to equals.
     */
    private String companyid;
    private String shortname; //名称简写
    /**
     * name and shortname are independent, and neither falls back to the other when one is empty.
     */
    private String name; //全称
    private String shortintro; //简短介绍
    /**
     * district, districtcode, distid, town and distInfo are five separate stores of location data,
     * and changing one leaves the others unchanged.
     */
    private String district; //区域
    private String town; //乡镇级区域
    private String address; //地址
    private String cityid;
    /**
     * Coordinates are kept as a single string, so callers must split them into parts themselves.
     */
    private String pos; //坐标
    private String website; //官网
    /**
     * intro, shortintro and brief are three separate text fields, and nothing here checks their
     * length.
     */
    private String intro; //长介绍
    /**
     * Creation and modification times are strings kept exactly as given, and nothing here parses
     * or orders them.
     */
    private String ctime;
    private String mtime;
    private String distid;
    private String districtcode;
    private String industryid;
    private String photoid;
    /**
     * icon is an int while iconurl and icon300url are strings. They are set separately, and
     * nothing here chooses between them.
     */
    private int icon;
    private String del;
    /**
     * scale and prop are stored apart from scalename and propname, so a caller that updates one
     * field of a pair must update the other itself.
     */
    private String scale;
    private String prop;
    private String invest;
    private String area;
    private String crn;
    private String brief;
    /**
     * These four counters are strings, unlike paybillnum, ordernum and remarknum, which are ints.
     * Parse them before comparing or adding.
     */
    private String photonum;
    private String jobnum;
    private String follownum;
    private String commentnum;
    private String scalename;//规模
    private String propname;//性质
    private int iconflag; //企业图标标识
    /**
     * Kept as a string rather than a boolean, so callers must compare its text instead of testing
     * it as a flag.
     */
    private String isverify; //是否认证
    private String color; //图标颜色
    private String iconurl; //图标地址
    private String icon300url; //图标300x300尺寸地址
    /**
     * Nested objects are not created on demand, so getDistInfo and getIndustryInfo return null
     * until they are set.
     */
    private Dist distInfo; //区域信息
    private Industry industryInfo; //行业信息

    /**
     * Stays null until it is set or first fetched, and getJobList fills it with an empty list.
     */
    private List<Job> jobList; //招聘职位列表

    /**
     * A plain string, not a reference to another Company.
     */
    private String agent; //代招公司

    private String postchannel;

    private String questiontag; //认证题目标识
    /**
     * These int counters default to 0 when never set, so an unset count cannot be told apart from
     * a real zero.
     */
    private int paybillnum; //借款数量
    private int ordernum; //兼职工单数量
    private int remarknum; //评价数量



    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortintro() {
        return shortintro;
    }

    public void setShortintro(String shortintro) {
        this.shortintro = shortintro;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getCityid() {
        return cityid;
    }

    public void setCityid(String cityid) {
        this.cityid = cityid;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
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

    public String getDistid() {
        return distid;
    }

    public void setDistid(String distid) {
        this.distid = distid;
    }

    public String getShortname() {
        return shortname;
    }

    public void setShortname(String shortname) {
        this.shortname = shortname;
    }

    public String getIndustryid() {
        return industryid;
    }

    public void setIndustryid(String industryid) {
        this.industryid = industryid;
    }

    public String getPhotoid() {
        return photoid;
    }

    public void setPhotoid(String photoid) {
        this.photoid = photoid;
    }

    public String getDel() {
        return del;
    }

    public void setDel(String del) {
        this.del = del;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getProp() {
        return prop;
    }

    public void setProp(String prop) {
        this.prop = prop;
    }

    public String getInvest() {
        return invest;
    }

    public void setInvest(String invest) {
        this.invest = invest;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCrn() {
        return crn;
    }

    public void setCrn(String crn) {
        this.crn = crn;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getPhotonum() {
        return photonum;
    }

    public void setPhotonum(String photonum) {
        this.photonum = photonum;
    }

    public String getJobnum() {
        return jobnum;
    }

    public void setJobnum(String jobnum) {
        this.jobnum = jobnum;
    }

    public String getFollownum() {
        return follownum;
    }

    public void setFollownum(String follownum) {
        this.follownum = follownum;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getIconflag() {
        return iconflag;
    }

    public void setIconflag(int iconflag) {
        this.iconflag = iconflag;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIconurl() {
        return iconurl;
    }

    public void setIconurl(String iconurl) {
        this.iconurl = iconurl;
    }

    public String getIcon300url() {
        return icon300url;
    }

    public void setIcon300url(String icon300url) {
        this.icon300url = icon300url;
    }

    public String getCommentnum() {
        return commentnum;
    }

    public void setCommentnum(String commentnum) {
        this.commentnum = commentnum;
    }

    public String getScalename() {
        return scalename;
    }

    public void setScalename(String scalename) {
        this.scalename = scalename;
    }

    public String getPropname() {
        return propname;
    }

    public void setPropname(String propname) {
        this.propname = propname;
    }

    public Dist getDistInfo() {
        return distInfo;
    }

    public void setDistInfo(Dist distInfo) {
        this.distInfo = distInfo;
    }

    public Industry getIndustryInfo() {
        return industryInfo;
    }

    public void setIndustryInfo(Industry industryInfo) {
        this.industryInfo = industryInfo;
    }

    public String getIsverify() {
        return isverify;
    }

    public void setIsverify(String isverify) {
        this.isverify = isverify;
    }

    public List<Job> getJobList() {
        // Stores the new empty list back in the field, so jobs added to the returned list remain
        // part of this company and later calls see them.
        if (jobList == null) {
            jobList = new ArrayList<Job>();
        }
        return jobList;
    }

    public void setJobList(List<Job> jobList) {
        this.jobList = jobList;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getPostchannel() {
        return postchannel;
    }

    public void setPostchannel(String postchannel) {
        this.postchannel = postchannel;
    }

    public String getQuestiontag() {
        return questiontag;
    }

    public void setQuestiontag(String questiontag) {
        this.questiontag = questiontag;
    }

    public int getPaybillnum() {
        return paybillnum;
    }

    public void setPaybillnum(int paybillnum) {
        this.paybillnum = paybillnum;
    }

    public int getOrdernum() {
        return ordernum;
    }

    public void setOrdernum(int ordernum) {
        this.ordernum = ordernum;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getDistrictcode() {
        return districtcode;
    }

    public void setDistrictcode(String districtcode) {
        this.districtcode = districtcode;
    }

    public int getRemarknum() {
        return remarknum;
    }

    public void setRemarknum(int remarknum) {
        this.remarknum = remarknum;
    }


}

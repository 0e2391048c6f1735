/*
 * Holds one response's worth of job-related data: an int ret, single job, company, worker,
 * question, answer, remark and user objects, String flags for the current user, and lists of
 * users, photos, pay bills, remarks, questions, posts, stores and dispatch records. Every list
 * getter checks its field and, if it is null, creates and stores an empty ArrayList. Callers can
 * therefore iterate or add without null checks, even after a setter was given null. The int count
 * fields are stored apart from the lists, and nothing here keeps any count equal to a list size.
 */
package com.vallelin.work.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain mutable holder with no validation. Setters keep the reference they are given and getters
 * hand back that same reference, so a caller that changes a returned list changes this object's
 * data.
 */
public class JobDetailRet {
    /**
     * ret is 0 until setRet is called; this class attaches no meaning to any value.
     */
    private int ret;
    private Job jobInfo;//职位信息
    private Company companyInfo;//企业信息
    private Worker workerInfo;//工种信息
    private Question questionInfo;//工作问答分类信息

    //我的信息
    private String deliver;//是否投递
    private String collect;//是否收藏
    private String remind;//提醒
    private List<User> deliveryUserList;

    private User userInfo;//我的信息
    private User agentInfo;//经纪人信息
    private String work;
    private int commentNum;

    private List<Store> storeList;//商家信息
    private List<CompanyPhoto> photoList;//照片列表

    private List<CompanyPhoto> photo1List;
    /**
     * Each photoNTotal is an independent int stored as given. For example, a total of 40 may sit
     * beside a list holding 10 items, and nothing here checks or adjusts either.
     */
    private int photo1Total;
    private List<CompanyPhoto> photo2List;
    private int photo2Total;
    private List<CompanyPhoto> photo3List;
    private int photo3Total;
    private List<Paybill> paybillList;
    private int paybillTotal;

    private Answer answerInfo;
    private int questionNum;

    private CompanyRemark remarkInfo;
    private int remarkNum;
    private int postNum;//职位广场帖子数
    private List<CompanyRemark> remarkList;
    private List<Question> questionList;
    private List<Post> postList;

    private List<Dispatch> dispatchList;

    private String qunKey;

    public String getQunKey() {
        return qunKey;
    }

    public void setQunKey(String qunKey) {
        this.qunKey = qunKey;
    }

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public Job getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(Job jobInfo) {
        this.jobInfo = jobInfo;
    }

    public Company getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(Company companyInfo) {
        this.companyInfo = companyInfo;
    }

    public Worker getWorkerInfo() {
        return workerInfo;
    }

    public void setWorkerInfo(Worker workerInfo) {
        this.workerInfo = workerInfo;
    }

    public String getDeliver() {
        return deliver;
    }

    public void setDeliver(String deliver) {
        this.deliver = deliver;
    }

    public String getCollect() {
        return collect;
    }

    public void setCollect(String collect) {
        this.collect = collect;
    }

    public String getRemind() {
        return remind;
    }

    public void setRemind(String remind) {
        this.remind = remind;
    }

    /**
     * Returns the stored list, first creating an empty ArrayList if the field is null. Because
     * that new list is kept in the field, items a caller adds to it are still there on the next
     * call.
     */
    public List<User> getDeliveryUserList() {
        if (deliveryUserList == null) {
            deliveryUserList = new ArrayList<>();
        }
        return deliveryUserList;
    }

    /**
     * Null is accepted here; the next getDeliveryUserList call then replaces it with a fresh empty
     * list.
     */
    public void setDeliveryUserList(List<User> deliveryUserList) {
        this.deliveryUserList = deliveryUserList;
    }

    /**
     * photoList is kept separate from the three numbered photo lists; none of the four is filled
     * from another.
     */
    public List<CompanyPhoto> getPhotoList() {
        if (photoList == null) {
            photoList = new ArrayList<>();
        }
        return photoList;
    }

    public void setPhotoList(List<CompanyPhoto> photoList) {
        this.photoList = photoList;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(User userInfo) {
        this.userInfo = userInfo;
    }

    public User getAgentInfo() {
        return agentInfo;
    }

    public void setAgentInfo(User agentInfo) {
        this.agentInfo = agentInfo;
    }

    public String getWork() {
        return work;
    }

    public void setWork(String work) {
        this.work = work;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    /**
     * Created lazily in the same way as photoList; its count lives in photo1Total, not in this
     * list's size.
     */
    public List<CompanyPhoto> getPhoto1List() {
        if (photo1List == null) {
            photo1List = new ArrayList<>();
        }
        return photo1List;
    }

    public void setPhoto1List(List<CompanyPhoto> photo1List) {
        this.photo1List = photo1List;
    }

    public int getPhoto1Total() {
        return photo1Total;
    }

    public void setPhoto1Total(int photo1Total) {
        this.photo1Total = photo1Total;
    }

    public List<CompanyPhoto> getPhoto2List() {
        if (photo2List == null) {
            photo2List = new ArrayList<>();
        }
        return photo2List;
    }

    public void setPhoto2List(List<CompanyPhoto> photo2List) {
        this.photo2List = photo2List;
    }

    public int getPhoto2Total() {
        return photo2Total;
    }

    public void setPhoto2Total(int photo2Total) {
        this.photo2Total = photo2Total;
    }

    public List<CompanyPhoto> getPhoto3List() {
        if (photo3List == null) {
            photo3List = new ArrayList<>();
        }
        return photo3List;
    }

    public void setPhoto3List(List<CompanyPhoto> photo3List) {
        this.photo3List = photo3List;
    }

    public int getPhoto3Total() {
        return photo3Total;
    }

    public void setPhoto3Total(int photo3Total) {
        this.photo3Total = photo3Total;
    }

    /**
     * The paired count is paybillTotal, which is set on its own and may differ from this list's
     * size.
     */
    public List<Paybill> getPaybillList() {
        if (paybillList == null) {
            paybillList = new ArrayList<>();
        }
        return paybillList;
    }

    public void setPaybillList(List<Paybill> paybillList) {
        this.paybillList = paybillList;
    }

    public int getPaybillTotal() {
        return paybillTotal;
    }

    public void setPaybillTotal(int paybillTotal) {
        this.paybillTotal = paybillTotal;
    }

    public Question getQuestionInfo() {
        return questionInfo;
    }

    public void setQuestionInfo(Question questionInfo) {
        this.questionInfo = questionInfo;
    }

    public Answer getAnswerInfo() {
        return answerInfo;
    }

    public void setAnswerInfo(Answer answerInfo) {
        this.answerInfo = answerInfo;
    }

    public int getQuestionNum() {
        return questionNum;
    }

    public void setQuestionNum(int questionNum) {
        this.questionNum = questionNum;
    }

    public CompanyRemark getRemarkInfo() {
        return remarkInfo;
    }

    public void setRemarkInfo(CompanyRemark remarkInfo) {
        this.remarkInfo = remarkInfo;
    }

    public int getRemarkNum() {
        return remarkNum;
    }

    public void setRemarkNum(int remarkNum) {
        this.remarkNum = remarkNum;
    }

    public int getPostNum() {
        return postNum;
    }

    public void setPostNum(int postNum) {
        this.postNum = postNum;
    }

    /**
     * remarkInfo and remarkNum are set separately; this list is never filled from remarkInfo.
     */
    public List<CompanyRemark> getRemarkList() {
        if (remarkList == null) {
            remarkList = new ArrayList<>();
        }
        return remarkList;
    }

    public void setRemarkList(List<CompanyRemark> remarkList) {
        this.remarkList = remarkList;
    }

    /**
     * postNum is the separate count for this list and is not derived from its size.
     */
    public List<Post> getPostList() {
        if (postList == null) {
            postList = new ArrayList<>();
        }
        return postList;
    }

    public void setPostList(List<Post> postList) {
        this.postList = postList;
    }

    public List<Question> getQuestionList() {
        if (questionList == null) {
            questionList = new ArrayList<>();
        }
        return questionList;
    }

    public void setQuestionList(List<Question> questionList) {
        this.questionList = questionList;
    }

    /**
     * Created lazily like the other lists, so a response without dispatch records yields an empty
     * list rather than null.
     */
    public List<Dispatch> getDispatchList() {
        if (dispatchList == null) {
            dispatchList = new ArrayList<>();
        }
        return dispatchList;
    }

    public void setDispatchList(List<Dispatch> dispatchList) {
        this.dispatchList = dispatchList;
    }

    /**
     * Same lazy creation; an empty store list and a never-set one look alike to callers.
     */
    public List<Store> getStoreList() {
        if (storeList == null) {
            storeList = new ArrayList<>();
        }
        return storeList;
    }

    public void setStoreList(List<Store> storeList) {
        this.storeList = storeList;
    }
}

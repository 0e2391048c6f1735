/*
 * Names each back-end endpoint as a relative path string, grouped by feature area, and turns a
 * path into a full URL when it is passed with a query string to api(). Every constant except
 * SHARE_QRCODE is a host-less path beginning with "/", so it needs api() before use, while
 * SHARE_QRCODE already carries its host. The three uppercase methods hand back hosts from ApiUrls
 * for code that builds URLs of its own.
 */
package com.vallelin.work.conf;

import com.vallelin.work.api.ApiUrls;

/**
 * API paths by name, for the screens that pass a path to api(). The URLs themselves come from
 * ApiUrls, so both name one path the same way and build it from the one api_host setting.
 */
public class ApiConf {

    // 职位
    public static final String JOB_INDEX = "/job/index.php";
    public static final String JOB_LIST = "/job/list.php";
    public static final String JOB_TODAY = "/job/today.php";
    public static final String JOB_RANK = "/job/rank.php";
    public static final String JOB_SEARCH = "/job/search.php";
    public static final String JOB_SUGGEST = "/job/suggest.php";
    public static final String JOB_SELECTOR = "/job/selector.php";
    public static final String JOB_DELIVER = "/job/deliver.php";
    public static final String JOB_DELIVER_CANCEL = "/job/deliver_cancel.php";
    public static final String JOB_REMIND_AGAIN = "/job/remind_again.php";
    public static final String JOB_REMIND_CANCEL = "/job/remind_cancel.php";
    /**
     * Lives under /notice/ rather than /job/, like the other notice lists FORUM_NOTICE_LIST and
     * SYSTEM_NOTICE_LIST.
     */
    public static final String JOB_NOTICE_LIST = "/notice/job_list.php";
    /**
     * A separate endpoint from JOB_SUGGEST, under /search/ instead of /job/.
     */
    public static final String SEARCH_JOB_SUGGEST = "/search/job_suggest.php";
    /**
     * Store and agent lists have their own directories outside /job/.
     */
    public static final String STORE_LIST = "/store/list.php";
    public static final String AGENT_LIST = "/agent/list.php";

    // 公司点评
    public static final String JOB_REMARK = "/remark/list.php";
    /**
     * Distinct from USER_REMARK and USER_ORDER_REMARK, which sit under /user/.
     */
    public static final String JOB_USER_REMARK = "/remark/user.php";
    public static final String JOB_ADD_REMARK = "/remark/add.php";

    // 评论、点赞
    public static final String COMMENT = "/comment/comment.php";
    public static final String COMMENT_DELETE = "/comment/delete.php";
    public static final String DETAIL_COMMENT = "/comment/detail_comment.php";
    public static final String LIKE = "/like/like.php";
    public static final String UNLIKE = "/like/unlike.php";
    public static final String LIKE_LIST = "/like/like_list.php";

    // 论坛
    public static final String CHANNEL_LIST = "/forum/channel_list.php";
    public static final String FORUM_CHANNEL_DETAIL = "/forum/channel_detail.php";
    public static final String FORUM_CHANNEL_FOLLOW = "/forum/channel_follow.php";
    public static final String FORUM_CHANNEL_UNFOLLOW = "/forum/channel_unfollow.php";
    public static final String FORUM_GOOD = "/forum/good.php";
    public static final String FORUM_FRIEND = "/forum/friend.php";
    public static final String FORUM_NEARBY = "/forum/nearby.php";
    public static final String FORUM_DELETE = "/forum/delete.php";
    public static final String FORUM_REPORT = "/forum/report.php";
    public static final String FORUM_IMG_UPLOAD = "/forum/img_upload.php";
    public static final String FORUM_NOTICE_LIST = "/notice/forum_list.php";
    public static final String QUESTION_LIST = "/ask/list.php";

    // 好友、消息
    public static final String PROFILE = "/user/profile.php";
    public static final String FRIEND_REQUEST = "/friend/friend_request.php";
    public static final String DEL_FRIEND = "/friend/friend_del.php";
    /**
     * Under /user/ although grouped with the friend paths.
     */
    public static final String FELLOW_LIST = "/user/fellow.php";
    /**
     * The inbox is also a notice path under /notice/.
     */
    public static final String MESSAGE_INBOX = "/notice/inbox.php";
    public static final String SYSTEM_NOTICE_LIST = "/notice/system_list.php";
    public static final String IM_LOGIN = "/im/login.php";
    public static final String IM_LOGOUT = "/im/logout.php";

    // 用户
    public static final String USER_INFO_UPDATE = "/user/userinfo_update.php";
    public static final String USER_INFO_LIST = "/user/info_list.php";
    public static final String USER_DELIVERY = "/user/delivery.php";
    public static final String USER_ORDER = "/user/order.php";
    public static final String USER_ORDER_REMARK = "/user/order_remark.php";
    public static final String USER_REMARK = "/user/remark.php";
    public static final String USER_REMIND = "/user/remind.php";
    public static final String USER_QUESTION = "/user/question.php";
    public static final String USER_ANSWER = "/user/answer.php";
    public static final String USER_PACKAGE = "/user/package.php";
    public static final String USER_SUBSIDY = "/user/subsidy.php";
    public static final String USER_REPORT = "/user/report.php";
    public static final String USER_BANK = "/user/bank.php";
    public static final String USER_BANK_EDIT = "/user/bank_edit.php";
    /**
     * Under /user/ even though the name has no USER_ prefix.
     */
    public static final String RECOMMEND = "/user/recommend.php";

    // 地区
    public static final String PROVINCE_LIST = "/city/province_list.php";
    public static final String CITY_LIST = "/city/city_list.php";
    public static final String DISTRICT_LIST = "/city/district_list.php";

    // 打卡、加班
    public static final String PUNCH = "/order/punch.php";
    /**
     * Cancelling a punch lives under /order/, like PUNCH, not under /overtime/.
     */
    public static final String PUNCH_CANCEL = "/order/punch_cancel.php";
    /**
     * Overtime and time-off entries share the /overtime/ directory, and each has its own add and
     * delete path.
     */
    public static final String OVERTIME_ADD = "/overtime/overtime_add.php";
    public static final String OVERTIME_DEL = "/overtime/overtime_del.php";
    public static final String TIMEOFF_ADD = "/overtime/timeoff_add.php";
    public static final String TIMEOFF_DEL = "/overtime/timeoff_del.php";

    /**
     * Image of a QR code for the url given as "?url=", drawn by the back end.
     */
    public static final String SHARE_QRCODE = ApiUrls.host() + "/share/qrcode.php";

    /**
     * The URL of the API path with the query, see ApiUrls.buildApiUrl.
     */
    public static String api(String path, String query) {
        // Pure delegation, so any change to how URLs are built belongs in ApiUrls.buildApiUrl. The
        // path constants here never call it themselves.
        return ApiUrls.buildApiUrl(path, query);
    }

    /**
     * Unlike SHARE_QRCODE, which is computed once when the class initializes, these methods ask
     * ApiUrls on every call. They return the host as ApiUrls gives it at that moment.
     */
    public static String IM_DOMAIN() {
        return ApiUrls.imHost();
    }

    /**
     * The same host that ShareUrls builds its page URLs on.
     */
    public static String M_DOMAIN() {
        return ApiUrls.webHost();
    }

    public static String STATIC_DOMAIN() {
        return ApiUrls.staticHost();
    }
}

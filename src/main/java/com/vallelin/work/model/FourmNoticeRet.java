package com.vallelin.work.model;

/**
 * The forum notice list under the name NoticeForumActivity reads; it is ForumNoticeRet.
 */
public class FourmNoticeRet extends ForumNoticeRet {
}

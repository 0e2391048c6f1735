package com.vallelin.work.api;

/**
 * Web pages that shares point to, on the web host built from api_host.
 */
public class ShareUrls {

    /**
     * The app's home page on the web.
     */
    public static final String indexUrl = ApiUrls.webHost() + "/index.php";

    /**
     * The invite page; callers add "?inviteruid=" and the inviting user's uid.
     */
    public static final String inviteUrl = ApiUrls.webHost() + "/invite/index.php";
}

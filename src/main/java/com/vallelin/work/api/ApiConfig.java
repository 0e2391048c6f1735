package com.vallelin.work.api;

/**
 * The weekly-pay and sign-up screens' name for ApiUrls: the same URLs from the same api_host.
 */
public class ApiConfig {

    public static String buildApiUrl(String path, String query) {
        return ApiUrls.buildApiUrl(path, query);
    }

    public static String buildUrl(String path, String query) {
        return ApiUrls.buildApiUrl(path, query);
    }

    public static String getUrl(String path, String query) {
        return ApiUrls.buildApiUrl(path, query);
    }
}

package com.vallelin.work.util;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.vallelin.work.R;

import java.io.File;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Small helpers shared by many screens: input checks, text spans, file URIs and device facts.
 */
public class CommonUtils {

    /**
     * A mainland mobile number: 11 digits starting with 1 and a second digit from 3 to 9.
     */
    public static boolean isValidPhone(String mobile) {
        return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
    }

    public static boolean isMobileNumber(String mobile) {
        return isValidPhone(mobile);
    }

    /**
     * 6 to 20 letters or digits, the rule the screens show as pass_format.
     */
    public static boolean isValidUsername(String text) {
        return text != null && text.matches("^[A-Za-z0-9]{6,20}$");
    }

    public static boolean isValidPassword(String pass) {
        return isValidUsername(pass);
    }

    /**
     * The lowercase hex MD5 of the UTF-8 password, the form the back end returns as pwdmd5.
     */
    public static String hashPassword(String pass) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(pass.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Two decimals, e.g. 12.5 gives "12.50".
     */
    public static String formatDecimal(double value) {
        return new DecimalFormat("0.00").format(value);
    }

    /**
     * Text with "&lt;b&gt;...&lt;/b&gt;" marks: the marks are removed and what they enclose is
     * shown bold and black. An unclosed mark runs to the end.
     */
    public static SpannableStringBuilder applyBoldTags(Context context, String text) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (text == null) {
            return sb;
        }
        int color = ContextCompat.getColor(context, R.color.black);
        int index = 0;
        while (index < text.length()) {
            int open = text.indexOf("<b>", index);
            if (open < 0) {
                sb.append(text.substring(index));
                break;
            }
            sb.append(text.substring(index, open));
            int close = text.indexOf("</b>", open + 3);
            String bold = close < 0 ? text.substring(open + 3) : text.substring(open + 3, close);
            int start = sb.length();
            sb.append(bold);
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = close < 0 ? text.length() : close + 4;
        }
        return sb;
    }

    /**
     * The bundled terms and privacy texts: line marks "&lt;br&gt;" become line breaks and bold
     * marks are applied as in applyBoldTags.
     */
    public static SpannableStringBuilder formatText(Context context, String text) {
        return applyBoldTags(context, text == null ? null : text.replace("<br>", "\n"));
    }

    /**
     * Every occurrence of keyword, ignoring case, in the main color. An empty keyword marks
     * nothing.
     */
    public static SpannableStringBuilder highlightText(Context context, String text, String keyword) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)) {
            return sb;
        }
        int color = ContextCompat.getColor(context, R.color.main);
        String lower = text.toLowerCase(Locale.getDefault());
        String key = keyword.toLowerCase(Locale.getDefault());
        int index = lower.indexOf(key);
        while (index >= 0) {
            sb.setSpan(new ForegroundColorSpan(color), index, index + key.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = lower.indexOf(key, index + key.length());
        }
        return sb;
    }

    /**
     * A place string "province_type_cityid_city_districtid_district" as its names, "province
     * city district"; a name equal to the one before it is left out. Empty input gives
     * defaultStr.
     */
    public static String extractDisplayName(String placeStr, String defaultStr) {
        return StrUtil.getPlaceStr(placeStr, defaultStr);
    }

    public static Map<String, String> parseQuery(String query) {
        return UrlUtils.parseQuery(query);
    }

    /**
     * A Uri another app may write or read the file through: from Android N on, a content Uri of
     * the app's FileProvider (authority package name + ".fileprovider"), the caller adding
     * FLAG_GRANT_*_URI_PERMISSION where it hands it over; before N a file Uri.
     */
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    public static Uri getUriForFile(Context context, File file) {
        return getFileUri(context, file);
    }

    /**
     * The file path behind a picked Uri: a file Uri's path, a media document's or a content Uri's
     * DATA column. Null when it has none.
     */
    @SuppressLint("NewApi")
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.providers.media.documents".equals(authority)) {
                // "image:42" is row 42 of the images table.
                String[] split = docId.split(":");
                Uri contentUri;
                if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                return queryDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?",
                        new String[]{split.length > 1 ? split[1] : docId});
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return queryDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    // "raw:/storage/..." ids carry the path itself.
                    return docId.startsWith("raw:") ? docId.substring(4) : null;
                }
            } else if ("com.android.externalstorage.documents".equals(authority)) {
                // "primary:DCIM/a.jpg" is under the primary external storage.
                String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return android.os.Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The Wi-Fi MAC address as "aa:bb:cc:dd:ee:ff", read from the wlan0 interface and else from
     * WifiManager. Empty when neither gives one.
     */
    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    break;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format(Locale.US, "%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null && info.getMacAddress() != null) {
                    return info.getMacAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The app's versionName, or "" when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}

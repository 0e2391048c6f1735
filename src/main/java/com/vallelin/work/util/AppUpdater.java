/*
 * Offers an app update and, if the user accepts, downloads the new APK and hands it to the system
 * installer. Tapping update checks the active network. On Wi-Fi the download starts at once;
 * otherwise a warning dialog asks the user before continuing. The download runs on a background
 * thread into a fixed file on external storage and updates a progress dialog. The installer is
 * launched only when the file's package name and signature set match the installed app. Static
 * helpers read the version name, test connectivity, probe writable storage and show a storage
 * error dialog.
 */
package com.vallelin.work.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.custom.HintDialog;
import com.vallelin.work.custom.UpdateDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

public class AppUpdater {

    private String apkSize;
    private String downloadUrl;
    private String updateNotes;
    private Context context;

    /**
     * The notes and size strings are shown in the update dialog as given, and downloadUrl is the
     * only download source used.
     */
    public AppUpdater(Context context, String downloadUrl, String updateNotes, String apkSize) {
        this.context = context;
        this.downloadUrl = downloadUrl;
        this.updateNotes = updateNotes;
        this.apkSize = apkSize;
    }

    /**
     * Reads versionName from the app's own PackageInfo; flags 0 is enough because only the version
     * is needed.
     */
    public static String getVersionName(Context context) throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        return packInfo.versionName;
    }

    /**
     * The update notes go to setContent and the apk size to setSize. Tapping update starts the
     * check before the dialog is dismissed.
     */
    public void showUpdateDialog() {
        final UpdateDialog dialog = new UpdateDialog(context);
        dialog.setContent(updateNotes);
        dialog.setSize(apkSize);
        dialog.setUpdateClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndUpdate();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void checkAndUpdate() {
        // getNetworkType returns -1 when there is no active network, so being offline also leads
        // to the Wi-Fi warning instead of a download.
        if (getNetworkType() == ConnectivityManager.TYPE_WIFI) {
            downloadApk(downloadUrl);
        } else {
            showWifiWarning();
        }
    }

    private void showWifiWarning() {
        String message = context.getString(R.string.no_wifi_message);
        String btnText = context.getString(R.string.go_on);
        HintDialog hintDialog = new HintDialog(context, message, btnText);
        hintDialog.setListener(new HintDialog.HintListener() {
            @Override
            public void onEnsure() {
                // Confirming the warning downloads over the current non-Wi-Fi connection.
                downloadApk(downloadUrl);
            }
        });
        hintDialog.show();
    }

    /**
     * Returns a ConnectivityManager type constant for the active network, or -1 when none is
     * active.
     */
    private int getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.getType();
        }
        return -1;
    }

    /**
     * True as soon as any network reports CONNECTED; false when there is no ConnectivityManager or
     * the list is null or empty.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null && info.length > 0) {
                for (NetworkInfo anInfo : info) {
                    if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void downloadApk(final String url) {

        // Storage is checked before any dialog or thread is created; if it is not writable, only
        // the storage error dialog is shown.
        if (isSdCardAvailable()) {
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage("正在下载更新");
            // A null number format hides the byte count text, leaving only the bar and percentage.
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            Thread updateThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // downloadFile sets the dialog's maximum and progress from this worker
                        // thread as bytes arrive.
                        File apkFile = downloadFile(url, progressDialog);

                        progressDialog.dismiss();
                        // A null file means the server gave no content length or storage was
                        // unavailable. The signature check keeps an APK with a different package
                        // name or signer set from reaching the installer.
                        if (apkFile != null && isSignedAsInstalledApp(apkFile)) {
                            installApk(apkFile);
                        } else {
                            // Toast needs a Looper on the calling thread, so the worker prepares
                            // one before showing the message and then runs it.
                            Looper.prepare();
                            Toast.makeText(context, "下载新版本失败", Toast.LENGTH_SHORT).show();
                            Looper.loop();
                        }

                    } catch (Exception e) {
                        Looper.prepare();
                        Toast.makeText(context, "下载新版本失败", Toast.LENGTH_SHORT).show();
                        Looper.loop();
                        e.printStackTrace();
                    }
                }
            };
            updateThread.start();
        } else {
            showStorageError(context);
        }

    }

    /**
     * Returns false if the archive cannot be parsed, has no signatures, or declares a different
     * package. Signatures are compared as sets, so order does not matter: installed {A} and
     * archive {A, B} do not match.
     */
    private boolean isSignedAsInstalledApp(File apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null
                || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * NEW_TASK is needed when the context is not an Activity. From Android N the installer is
     * granted read access to the file Uri.
     */
    private void installApk(File apkFile) {
        Uri fileUri = CommonUtils.getFileUri(context, apkFile);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        context.startActivity(installIntent);
    }

    /**
     * Identity encoding keeps the content length equal to the raw bytes read. A length of 0 or
     * less returns null without reading. For a 3000-byte file read in full buffers, progress goes
     * 1024, 2048, 3000.
     */
    private File downloadFile(String url, ProgressDialog progressDialog) throws Exception {
        if (isSdCardAvailable()) {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.setConnectTimeout(5000);

            int length = urlConnection.getContentLength();
            if (length > 0) {
                progressDialog.setMax(length);
                InputStream inputStream = urlConnection.getInputStream();
                // The name is fixed, so each download overwrites the previous file.
                File file = new File(android.os.Environment.getExternalStorageDirectory(),
                        "xiaobao.apk");
                file.setWritable(true);
                FileOutputStream outputStream = new FileOutputStream(file);
                BufferedInputStream bis = new BufferedInputStream(inputStream);
                byte[] buffer = new byte[1024];
                int total = 0;
                int bytesRead;
                try {
                    while ((bytesRead = bis.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        total += bytesRead;
                        progressDialog.setProgress(total);
                    }
                } finally {
                    // The streams are closed even when a read fails, and the exception then
                    // reaches the catch block in the download thread.
                    outputStream.close();
                    bis.close();
                    inputStream.close();
                }
                return file;
            }
        }
        return null;
    }

    /**
     * 判断sd卡是否能用（是否可写）
     */
    public static boolean isSdCardAvailable() {

        // A mounted state is not enough, so the check creates a probe file named after the current
        // milliseconds. createNewFile returns false if it cannot create the file, and the probe is
        // deleted right away.
        boolean sdCardExist = android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);

        boolean sdStatOK = false;

        if (sdCardExist) {
            try {
                Date date = new Date();
                long nowTime = date.getTime();
                File location = new File(android.os.Environment.getExternalStorageDirectory(),
                        nowTime + ".test");
                sdStatOK = location.createNewFile();
                location.delete();
            } catch (IOException e) {
                e.printStackTrace();
                sdStatOK = false;
            }
        }
        return sdStatOK;
    }

    /**
     * 没有存储空间 或 没有写入权限的提示
     */
    public static void showStorageError(Context ctx) {
        // The dialog can be dismissed with its button, the back key, or a tap outside it.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(null)
                .setMessage("没有权限或者SD卡出错，下载图片、版本更新等部分功能将不能正常使用！")
                .setPositiveButton(ctx.getString(R.string.ensure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

}

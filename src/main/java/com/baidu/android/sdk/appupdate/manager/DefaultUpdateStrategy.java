/*
 * Runs one update from the server check to the installer, moving between worker threads and the
 * main thread. update tells AppUpdateCenter it has started and spawns a thread that builds the
 * query from the configuration and the installed package, fetches the JSON and parses it. The
 * result goes to onChecked on the main looper. If an update is available, a dialog opens, and its
 * Update button starts a second thread that streams the APK into the file AppUpdateCenter names
 * while hashing it, then posts install back. Dialogs, toasts, the install and every finish run on
 * the main thread through mainHandler.
 */
package com.baidu.android.sdk.appupdate.manager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.baidu.android.sdk.appupdate.base.BaseTool;
import com.baidu.android.sdk.appupdate.base.DialogBuilder;
import com.baidu.android.sdk.appupdate.bean.AppUpdateErrorInfo;
import com.baidu.android.sdk.appupdate.bean.AppUpdateInfo;
import com.baidu.android.sdk.appupdate.core.AppUpdateCenter;
import com.baidu.android.sdk.appupdate.core.AppUpdateConfiguration;
import com.baidu.wolf.sdk.pri.common.repository.ResourcProxyPri;
import com.baidu.wolf.sdk.pubinter.appupdate.OnUpdateCompleteListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the update server of the manifest meta-data "sdk_appupdate_url", shows the update dialog,
 * downloads the APK, checks it and starts its installation. Network work runs on threads of its
 * own, the rest on the main thread. Every path ends in exactly one AppUpdateCenter.finishUpdate.
 */
public class DefaultUpdateStrategy implements IUpdateStrategy {
    /**
     * Key of the manifest meta-data that holds the server's base URL; check appends its query
     * parameters to whatever that URL already contains.
     */
    public static final String URL_META_VALUE = "sdk_appupdate_url";
    /**
     * Tag of the failure warnings and of the request and answer lines, which are logged only while
     * AppUpdateCenter is in debug mode.
     */
    private static final String TAG = "AppUpdate";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private static final String NOTIFICATION_CHANNEL = "sdk_appupdate";
    /**
     * A single id, so each progress step replaces the previous notification and the cancel after
     * the download removes it.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Used as both the connect and the read timeout, so a download that stops sending data fails
     * after 15 seconds instead of blocking the worker thread.
     */
    private static final int TIMEOUT_MS = 15000;

    private final AppUpdateConfiguration config;
    private final Context context;
    /**
     * Bound to the main looper so results from the worker threads reach the dialog, toasts and
     * AppUpdateCenter on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    DefaultUpdateStrategy(AppUpdateConfiguration config) {
        this.config = config;
        this.context = config.context;
    }

    @Override
    public void update(final boolean auto, final boolean showToast) {
        // Called on the caller's thread before the worker starts, so AppUpdateCenter hears of the
        // start before any result can be posted back.
        AppUpdateCenter.getInstance().startUpdate();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // check turns failures into an AppUpdateErrorInfo instead of throwing, so the
                // posted onChecked still runs and ends the update.
                final Object answer = check(auto);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onChecked(answer, showToast);
                    }
                });
            }
        }).start();
    }

    /**
     * The server's AppUpdateInfo, or an AppUpdateErrorInfo for its error or a failed request.
     */
    private Object check(boolean auto) {
        boolean debug = AppUpdateCenter.getInstance().isDebug();
        try {
            PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // LinkedHashMap keeps insertion order, so the query lists these keys in this order. A
            // filter with the same key as a fixed parameter replaces that value but keeps its
            // place, and other filters follow at the end.
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("appkey", config.appKey);
            params.put("packageName", context.getPackageName());
            params.put("versionCode", String.valueOf(installed.versionCode));
            params.put("versionName", installed.versionName);
            params.put("channel", config.channel);
            params.put("productId", String.valueOf(config.productId));
            params.put("updateType", String.valueOf(config.updateCheckType));
            params.put("auto", String.valueOf(auto));
            params.putAll(config.filterMap);
            // If the meta-data value is missing, Uri.parse gets null and throws, which the catch
            // below turns into a check error.
            Uri.Builder request = Uri.parse(BaseTool.getMetaValue(context, URL_META_VALUE)).buildUpon();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Null values are left out rather than sent as the text null; for example, a
                // package without a versionName sends no versionName key at all.
                if (param.getValue() != null) {
                    request.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
            String url = request.build().toString();
            if (debug) {
                Log.d(TAG, "request: " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // No notification for the small JSON answer; only the APK download shows progress.
            fetch(url, body, null);
            String answer = body.toString("UTF-8");
            if (debug) {
                Log.d(TAG, "answer: " + answer);
            }
            // parse throws JSONException when the body is not JSON or lacks a required field; like
            // any network failure, that ends in the -1 error below.
            return parse(new JSONObject(answer));
        } catch (Exception e) {
            Log.w(TAG, "update check failed", e);
            // The code -1 and the localized check-failed text cover every local failure: a network
            // error, an unparsable answer or a missing URL.
            return error(-1, getString("sdk_appupdate_check_failed"));
        }
    }

    private static AppUpdateErrorInfo error(int code, String msg) {
        AppUpdateErrorInfo error = new AppUpdateErrorInfo();
        error.code = code;
        error.msg = msg;
        return error;
    }

    private static Object parse(JSONObject json) throws Exception {
        // Any non-zero code is a server error. For example, {"code":1,"msg":"unknown app key:
        // demo"} becomes AppUpdateErrorInfo 1 with that msg, which onChecked toasts. A missing
        // code reads as 0.
        if (json.optInt("code") != 0) {
            return error(json.optInt("code"), json.optString("msg"));
        }
        AppUpdateInfo info = new AppUpdateInfo();
        info.hasUpdate = json.optBoolean("hasUpdate");
        // Version and file details are read only when hasUpdate is true. The fields read with getX
        // are then required, while description and isForce default to empty and false.
        if (info.hasUpdate) {
            JSONObject version = json.getJSONObject("versionInfo");
            info.versionInfo.versionCode = version.getInt("versionCode");
            info.versionInfo.versionName = version.getString("versionName");
            info.versionInfo.description = version.optString("description");
            info.versionInfo.isForce = version.optBoolean("isForce");
            JSONObject app = json.getJSONObject("appInfo");
            // md5, size and updateUrl are what download uses to fetch the APK and decide whether
            // to keep the file.
            info.appInfo.md5 = app.getString("md5");
            info.appInfo.size = app.getLong("size");
            info.appInfo.updateUrl = app.getString("updateUrl");
        }
        return info;
    }

    private void onChecked(Object answer, boolean showToast) {
        // answer is always one of the two types check returns. An error and no-update both end
        // here; only an available update goes on to the dialog.
        if (answer instanceof AppUpdateErrorInfo) {
            toast(showToast, ((AppUpdateErrorInfo) answer).msg);
            finish(OnUpdateCompleteListener.RESULT_ERROR);
        } else if (!((AppUpdateInfo) answer).hasUpdate) {
            toast(showToast, getString("sdk_appupdate_no_update"));
            finish(OnUpdateCompleteListener.RESULT_NO_UPDATE);
        } else {
            showDialog((AppUpdateInfo) answer, showToast);
        }
    }

    /**
     * A normal update can be put off with "Later" or the back key; a forced one only left with
     * "Exit", which closes the app.
     */
    private void showDialog(final AppUpdateInfo info, final boolean showToast) {
        // Without a controller, or with a null Activity, no dialog can show, so the update ends as
        // cancelled right away.
        Activity activity = config.dialogController == null ? null
                : config.dialogController.getDialogActivity();
        if (activity == null) {
            finish(OnUpdateCompleteListener.RESULT_CANCELLED);
            return;
        }
        // force decides three things below: whether the back key cancels, the label of the
        // negative button, and whether leaving closes the app.
        final boolean force = info.versionInfo.isForce;
        new DialogBuilder(activity)
                .setTitle(getString("sdk_appupdate_new_version", info.versionInfo.versionName))
                .setMessage(info.versionInfo.description)
                .setCancelable(!force)
                .setPositiveButton(getString("sdk_appupdate_update"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No finish here; the download thread's posted install call ends the
                        // update as install-started or as an error.
                        download(info, showToast);
                    }
                })
                .setNegativeButton(getString(force ? "sdk_appupdate_exit" : "sdk_appupdate_later"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // finish runs before exitApp, so the listener hears the cancel
                                // while the app is still running.
                                finish(OnUpdateCompleteListener.RESULT_CANCELLED);
                                if (force && config.appController != null) {
                                    config.appController.exitApp();
                                }
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reached only for a normal update, since a forced dialog is made
                        // non-cancelable.
                        finish(OnUpdateCompleteListener.RESULT_CANCELLED);
                    }
                })
                .show();
    }

    private void download(final AppUpdateInfo info, final boolean showToast) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The target path comes from AppUpdateCenter; with the default configuration,
                // UpdateTest shows versionName 2.0 becoming filesDir/download/2.0.apk.
                final File apk = AppUpdateCenter.getInstance().getUpdateApk(info);
                Notification.Builder progress = progressNotification();
                boolean checked = false;
                try {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    // Bytes pass through the digest on their way to the file, so the MD5 covers
                    // exactly what was written without reading the file back.
                    OutputStream out = new DigestOutputStream(new FileOutputStream(apk), md5);
                    try {
                        fetch(info.appInfo.updateUrl, out, progress);
                    } finally {
                        // Closed in finally, so a failed fetch still releases the file before it
                        // is deleted below.
                        out.close();
                    }
                    // Both the length and the hash must match. %032x pads the digest to 32 hex
                    // digits, so a hash whose first byte is 0x00 still compares equal to the
                    // server's text. equalsIgnoreCase also accepts upper-case hex from the server.
                    checked = apk.length() == info.appInfo.size && info.appInfo.md5.equalsIgnoreCase(
                            String.format("%032x", new BigInteger(1, md5.digest())));
                } catch (Exception e) {
                    // Any failure leaves checked false, so the file is removed and install reports
                    // the error.
                    Log.w(TAG, "download failed", e);
                }
                // The notification is cancelled only when one was posted; progressNotification
                // returns null when it is hidden.
                if (progress != null) {
                    notificationManager().cancel(NOTIFICATION_ID);
                }
                if (!checked) {
                    // A partial or mismatched file is never left at the update path.
                    apk.delete();
                }
                final boolean installable = checked;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        install(apk, installable, showToast);
                    }
                });
            }
        }).start();
    }

    private void install(File apk, boolean checked, boolean showToast) {
        // Network errors, a wrong length and a wrong hash all end here with the same
        // download-failed text.
        if (!checked) {
            toast(showToast, getString("sdk_appupdate_download_failed"));
            finish(OnUpdateCompleteListener.RESULT_ERROR);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), APK_MIME_TYPE);
        // Needed because context need not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // The result is reported once the installer has started, not after the package is actually
        // installed.
        finish(OnUpdateCompleteListener.RESULT_INSTALL_STARTED);
    }

    /**
     * Copies the body of url into out; a failed request throws. With a notification, shows the
     * download's progress in it.
     */
    private void fetch(String url, OutputStream out, Notification.Builder progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // HttpURLConnection throws here for error statuses, which is how a failed request
            // reaches the caller as an IOException.
            InputStream in = connection.getInputStream();
            // This is -1 when the server sends no length; the total > 0 test below then skips
            // progress updates.
            long total = connection.getContentLength();
            byte[] buffer = new byte[8192];
            long done = 0;
            int percent = -1;
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
                done += n;
                // Notifies only when the whole percent grows, so a download posts at most about
                // 101 updates. For example, total 20000 and a first read of 8192 bytes gives
                // 8192*100/20000 = 40. done*100 is a long, so files over about 21 MB do not
                // overflow an int.
                if (progress != null && total > 0 && done * 100 / total > percent) {
                    percent = (int) (done * 100 / total);
                    notificationManager().notify(NOTIFICATION_ID, progress.setProgress(100, percent, false).build());
                }
            }
        } finally {
            // Disconnected in finally, so a failed read also releases the connection.
            connection.disconnect();
        }
    }

    /**
     * The download's notification, or null when the app's INotificationController hides it.
     */
    private Notification.Builder progressNotification() {
        // Without a controller, the notification shows by default.
        if (config.notificationController != null && !config.notificationController.isShowNotification()) {
            return null;
        }
        Notification.Builder builder;
        // Android 8.0 and later need a channel before posting, so the channel is created on each
        // download under the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager().createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString("sdk_appupdate_downloading"), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // Without an INotificationRes, the platform's download icon is used. setOngoing keeps the
        // notification from being swiped away mid-download.
        return builder.setSmallIcon(config.notiRes != null ? config.notiRes.getNotificationIcon()
                        : android.R.drawable.stat_sys_download)
                .setContentTitle(getString("sdk_appupdate_downloading"))
                .setOngoing(true);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Every toast goes through here, so showToast false silences both the error texts and the
     * no-update notice.
     */
    private void toast(boolean showToast, String text) {
        if (showToast) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes the RESULT_ code to AppUpdateCenter.finishUpdate; each caller stops its path right
     * after this call.
     */
    private void finish(int result) {
        AppUpdateCenter.getInstance().finishUpdate(result);
    }

    private String getString(String name, Object... formatArgs) {
        // Strings are looked up by name in the app's package, and an unknown name gives id 0, for
        // which getString throws Resources.NotFoundException. formatArgs fill placeholders; for
        // example, sdk_appupdate_new_version with 2.0 reads New version 2.0 in UpdateTest.
        return context.getString(ResourcProxyPri.getIdentifier(context, "string", name), formatArgs);
    }
}

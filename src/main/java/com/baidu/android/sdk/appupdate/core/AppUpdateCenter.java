/*
 * Process-wide singleton that keeps the configuration and starts an update through the strategy
 * chosen by UpdateStrategyFactory. It records whether an update is running through startUpdate and
 * finishUpdate, which also notify the configured listener. A new request made while an update runs
 * only triggers a throttled toast. init must be called first: update silently does nothing without
 * a configuration, and startUpdate, finishUpdate and getUpdateApk dereference it.
 */
package com.baidu.android.sdk.appupdate.core;

import android.widget.Toast;

import com.baidu.android.sdk.appupdate.base.DialogBuilder;
import com.baidu.android.sdk.appupdate.bean.AppUpdateInfo;
import com.baidu.android.sdk.appupdate.manager.UpdateStrategyFactory;
import com.baidu.wolf.sdk.pri.common.repository.ResourcProxyPri;
import com.baidu.wolf.sdk.pubinter.appupdate.CIAppUpdateCenter;
import com.baidu.wolf.sdk.pubinter.appupdate.CIAppUpdateConfiguration;

import java.io.File;

public class AppUpdateCenter implements CIAppUpdateCenter {
    private AppUpdateConfiguration config;
    private static AppUpdateCenter instance = new AppUpdateCenter();
    private long recentCheckTime;
    private boolean isUpdating;
    private boolean debug;

    private AppUpdateCenter() {
    }

    public static AppUpdateCenter getInstance() {
        if (instance == null) {
            instance = new AppUpdateCenter();
        }
        return instance;
    }

    @Override
    public void init(CIAppUpdateConfiguration configuration) {
        // The configuration must be an AppUpdateConfiguration, because other types fail this cast;
        // init also passes the style provider on to every DialogBuilder built afterwards.
        this.config = (AppUpdateConfiguration) configuration;
        DialogBuilder.setDialogStyleProvider(config.dialogStyleProvider);
    }

    @Override
    public void update(boolean auto, boolean showToast) {
        if (config != null) {
            if (!isUpdating) {
                config.showToast = showToast;
                // The strategy is picked with an empty key and the whole configuration; showToast
                // is also stored on the configuration for code that reads it there.
                UpdateStrategyFactory.getUpdateStrategy("", config).update(auto, showToast);
            } else {
                // The "already updating" toast is shown at most once per 5000 ms. With
                // recentCheckTime starting at 0, a request at 0 s shows it, one at 2 s is
                // suppressed, and one at 6 s shows it again.
                if (System.currentTimeMillis() - recentCheckTime >= 5000) {
                    if (showToast) {
                        Toast.makeText(config.context, ResourcProxyPri.getIdentifier(config.context, "string", "sdk_appupdate_is_updating_tip"),
                                Toast.LENGTH_SHORT).show();
                    }
                    recentCheckTime = System.currentTimeMillis();
                }
            }
        }
    }

    public void startUpdate() {
        // The flag is raised before the listener runs, so the listener sees isUpdating() as true.
        isUpdating = true;
        if (config.listener != null) {
            config.listener.onUpdateStart();
        }
    }

    public void finishUpdate(int result) {
        if (config.listener != null) {
            config.listener.onUpdateComplete(result);
        }
        // The flag is cleared only after the listener returns, so inside onUpdateComplete
        // isUpdating() is still true.
        isUpdating = false;
    }

    public boolean isUpdating() {
        return isUpdating;
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public boolean isDebug() {
        return debug;
    }

    public File getUpdateApk(AppUpdateInfo updateInfo) {
        // apkFileDir is concatenated directly and must end with a separator. The version name
        // "x/1.2" keeps only "1.2", giving "<dir>1.2.apk"; a null name concatenates as "null.apk".
        return new File(config.apkFileDir + lastNameSegment(updateInfo.versionInfo.versionName) + ".apk");
    }

    private static String lastNameSegment(String name) {
        return name == null ? null : new File(name).getName();
    }

}

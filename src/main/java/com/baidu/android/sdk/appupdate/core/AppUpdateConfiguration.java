/*
 * Immutable-by-convention update configuration assembled by its Builder, which applies defaults in
 * build and copies its settings into public fields. AppUpdateModule hands out the builder, and
 * AppUpdateCenter.init receives the result. The fields stay public and writable after
 * construction.
 */
package com.baidu.android.sdk.appupdate.core;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.sdk.appupdate.base.BaseTool;
import com.baidu.wolf.sdk.pubinter.appupdate.CIAppUpdateConfiguration;
import com.baidu.wolf.sdk.pubinter.appupdate.CIBuilder;
import com.baidu.wolf.sdk.pubinter.appupdate.IAppController;
import com.baidu.wolf.sdk.pubinter.appupdate.IDialogController;
import com.baidu.wolf.sdk.pubinter.appupdate.IDialogStyleProvider;
import com.baidu.wolf.sdk.pubinter.appupdate.INotificationController;
import com.baidu.wolf.sdk.pubinter.appupdate.INotificationRes;
import com.baidu.wolf.sdk.pubinter.appupdate.OnUpdateCompleteListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AppUpdateConfiguration implements CIAppUpdateConfiguration {
    public Context context;
    public String apkFileDir;
    public String channel;
    public int productId;
    public IAppController appController;
    public INotificationController notificationController;
    public INotificationRes notiRes;
    public Map<String, String> filterMap;
    public OnUpdateCompleteListener listener;
    public IDialogStyleProvider dialogStyleProvider;
    public int updateCheckType;
    public IDialogController dialogController;
    /**
     * The builder never sets this; AppUpdateCenter.update overwrites it on every request.
     */
    public boolean showToast;
    public String appKey;
    /**
     * Meta-data key used to look up the app key when the builder was given none.
     */
    public static final String UPDATE_META_VALUE = "wolf_key";

    /**
     * References are copied, not cloned, so filterMap is the builder's own map, and filters added
     * to the builder later also appear here.
     */
    private AppUpdateConfiguration(Builder builder) {
        context = builder.context;
        apkFileDir = builder.apkFilePath;
        channel = builder.channel;
        productId = builder.productId;
        appController = builder.appController;
        notiRes = builder.notiRes;
        filterMap = builder.filterMap;
        updateCheckType = builder.updateCheckType;
        dialogStyleProvider = builder.dialogStyleProvider;
        listener = builder.listener;
        dialogController = builder.dialogController;
        notificationController = builder.notificationController;
        appKey = builder.appKey;
    }

    public static class Builder implements CIBuilder {
        private Context context;
        private String apkFilePath;
        private String channel;
        private int productId;
        private IAppController appController;
        private INotificationController notificationController;
        private String appKey;
        private INotificationRes notiRes;
        private Map<String, String> filterMap;
        private int updateCheckType;
        private IDialogStyleProvider dialogStyleProvider;
        private OnUpdateCompleteListener listener;
        private IDialogController dialogController;

        /**
         * The application context is kept so the configuration does not hold on to an Activity;
         * the defaults are an empty filter map and check type 1.
         */
        public Builder(Context context) {
            this.filterMap = new HashMap<String, String>();
            this.updateCheckType = 1;
            this.context = context.getApplicationContext();
        }

        @Override
        public void setApkFilePath(String path) {
            this.apkFilePath = path;
        }

        @Override
        public void setChannelKey(String channelKey) {
            this.channel = channelKey;
        }

        @Override
        public void setProductId(int productId) {
            this.productId = productId;
        }

        @Override
        public void setAppController(IAppController appController) {
            this.appController = appController;
        }

        /**
         * Not part of CIBuilder, so it can be called only through the concrete Builder type.
         */
        public void setNotificationController(INotificationController notificationController) {
            this.notificationController = notificationController;
        }

        @Override
        public void setNotificationResource(INotificationRes notiRes) {
            this.notiRes = notiRes;
        }

        @Override
        public void addFilter(String key, String value) {
            // A repeated key replaces the earlier value.
            filterMap.put(key, value);
        }

        @Override
        public void addFilterSet(Map<String, String> filterMap) {
            // Entries are merged into the existing map, and a null argument makes HashMap.putAll
            // throw.
            this.filterMap.putAll(filterMap);
        }

        @Override
        public void setUpdateType(int updateType) {
            // only types 1 and 2 are accepted, anything else falls back to 1
            if (updateType > 0 && updateType < 3) {
                this.updateCheckType = updateType;
            } else {
                this.updateCheckType = 1;
            }
        }

        @Override
        public void setDialogStyleProvider(IDialogStyleProvider dialogStyleProvider) {
            this.dialogStyleProvider = dialogStyleProvider;
        }

        @Override
        public void setOnUpdateCompleteListener(OnUpdateCompleteListener listener) {
            this.listener = listener;

        }

        @Override
        public void setDialogController(IDialogController dialogController) {
            this.dialogController = dialogController;
        }

        @Override
        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }

        @Override
        public CIAppUpdateConfiguration build() {
            // Calling build again reuses the defaults that are already filled in, and every
            // configuration it returns shares the same filter map.
            initEmptyFieldsWithDefaultValues();
            return new AppUpdateConfiguration(this);
        }

        private void initEmptyFieldsWithDefaultValues() {
            // A caller-supplied path is used as given, so it must end with a separator too for
            // getUpdateApk to build a correct file path.
            if (apkFilePath == null) {
                // The default ends with a separator, for example "<filesDir>/download/".
                // getUpdateApk relies on that when it appends the file name.
                apkFilePath = context.getFilesDir().getAbsolutePath() + File.separator + "download" + File.separator;
            }
            // mkdirs returns false both when the directory already exists and when it cannot be
            // made, and the result is not checked, so a failure is not reported here.
            new File(apkFilePath).mkdirs();
            // TextUtils.isEmpty treats null and "" alike, so either one leads to the meta-data
            // lookup.
            if (TextUtils.isEmpty(appKey)) {
                appKey = BaseTool.getMetaValue(context, UPDATE_META_VALUE);
            }
        }
    }

}

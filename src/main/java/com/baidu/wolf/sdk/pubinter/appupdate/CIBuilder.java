/*
 * Setters fill in one configuration piece by piece, and build turns it into the object that
 * CIAppUpdateCenter.init takes.
 */
package com.baidu.wolf.sdk.pubinter.appupdate;

import java.util.Map;

/**
 * Collects the settings of an update configuration.
 */
public interface CIBuilder {
    void setApkFilePath(String path);

    void setChannelKey(String channelKey);

    void setProductId(int productId);

    void setAppController(IAppController appController);

    void setNotificationResource(INotificationRes notiRes);

    /**
     * For the same key, the later call wins: addFilter city=paris followed by addFilterSet
     * city=rome leaves city=rome.
     */
    void addFilter(String key, String value);

    void addFilterSet(Map<String, String> filterMap);

    void setUpdateType(int updateType);

    void setDialogStyleProvider(IDialogStyleProvider dialogStyleProvider);

    void setOnUpdateCompleteListener(OnUpdateCompleteListener listener);

    void setDialogController(IDialogController dialogController);

    /**
     * If no key is set, build takes the manifest meta-data wolf_key.
     */
    void setAppKey(String appKey);

    CIAppUpdateConfiguration build();
}

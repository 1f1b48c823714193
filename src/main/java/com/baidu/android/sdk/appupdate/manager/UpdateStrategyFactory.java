package com.baidu.android.sdk.appupdate.manager;

import com.baidu.android.sdk.appupdate.core.AppUpdateConfiguration;

public class UpdateStrategyFactory {

    /**
     * There is one strategy, so the name is not read yet.
     */
    public static IUpdateStrategy getUpdateStrategy(String name, AppUpdateConfiguration config) {
        return new DefaultUpdateStrategy(config);
    }
}

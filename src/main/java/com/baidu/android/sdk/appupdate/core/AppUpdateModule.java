/*
 * Module entry point that returns the shared AppUpdateCenter and creates a fresh configuration
 * Builder on each request.
 */
package com.baidu.android.sdk.appupdate.core;

import android.content.Context;

import com.baidu.wolf.sdk.pubinter.appupdate.CIAppUpdateCenter;
import com.baidu.wolf.sdk.pubinter.appupdate.CIBuilder;
import com.baidu.wolf.sdk.pubinter.appupdate.IAppupdateModule;

public class AppUpdateModule implements IAppupdateModule {

    @Override
    public CIAppUpdateCenter getAppUpdateCenter() {
        return AppUpdateCenter.getInstance();
    }

    @Override
    public CIBuilder getBuilder(Context context) {
        // Each call starts from empty filters and default settings.
        return new AppUpdateConfiguration.Builder(context);
    }

}

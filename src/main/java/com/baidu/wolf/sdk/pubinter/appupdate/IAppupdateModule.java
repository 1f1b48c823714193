package com.baidu.wolf.sdk.pubinter.appupdate;

import android.content.Context;

/**
 * The module's entry point: the update center and a builder for its configuration.
 */
public interface IAppupdateModule {
    CIAppUpdateCenter getAppUpdateCenter();

    CIBuilder getBuilder(Context context);
}

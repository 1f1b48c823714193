package com.baidu.wolf.sdk.pubinter.appupdate;

/**
 * The app's side: called when the user leaves a forced update.
 */
public interface IAppController {
    void exitApp();
}

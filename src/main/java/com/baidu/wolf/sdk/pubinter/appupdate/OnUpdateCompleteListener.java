package com.baidu.wolf.sdk.pubinter.appupdate;

/**
 * Told when an update starts and how it ended, as one of the RESULT_ codes.
 */
public interface OnUpdateCompleteListener {
    int RESULT_NO_UPDATE = 0;
    int RESULT_CANCELLED = 1;
    int RESULT_INSTALL_STARTED = 2;
    int RESULT_ERROR = 3;

    void onUpdateStart();

    void onUpdateComplete(int result);
}

package com.baidu.wolf.sdk.pubinter.appupdate;

/**
 * Checks for an update and applies it with the configuration given to init.
 */
public interface CIAppUpdateCenter {
    void init(CIAppUpdateConfiguration configuration);

    void update(boolean auto, boolean showToast);

    void setDebug(boolean debug);

    boolean isDebug();
}

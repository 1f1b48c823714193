package com.baidu.android.sdk.appupdate.manager;

/**
 * One way of checking for an update and applying it.
 */
public interface IUpdateStrategy {
    void update(boolean auto, boolean showToast);
}

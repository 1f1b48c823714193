package com.baidu.wolf.sdk.pubinter.appupdate;

/**
 * The small icon of the download notification, a drawable resource id.
 */
public interface INotificationRes {
    int getNotificationIcon();
}

package com.baidu.wolf.sdk.pubinter.appupdate;

/**
 * Says whether the download shows its progress notification.
 */
public interface INotificationController {
    boolean isShowNotification();
}

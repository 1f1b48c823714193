package com.baidu.wolf.sdk.pubinter.appupdate;

import android.app.Activity;

/**
 * Hands over the Activity the update dialog shows on, or null when none may show it.
 */
public interface IDialogController {
    Activity getDialogActivity();
}

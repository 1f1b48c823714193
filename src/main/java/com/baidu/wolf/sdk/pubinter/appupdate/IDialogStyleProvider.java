package com.baidu.wolf.sdk.pubinter.appupdate;

/**
 * Styles of the update dialog: resource ids and colours. A value of 0 or less keeps the layout's
 * look.
 */
public interface IDialogStyleProvider {
    int getTitleStyle();

    int getTitleBackgroundColor();

    int getContentStyle();

    int getContentBackgroundColor();

    int getButtonStyle();

    int getButtonBackgroundColor();

    int getDividerColor();

    int getIconRes();
}

/*
 * Style provider whose every value is 0, which DialogBuilder treats as "keep the layout's look". A
 * subclass overrides only the values it wants to change.
 */
package com.baidu.android.sdk.appupdate.core;

import com.baidu.wolf.sdk.pubinter.appupdate.IDialogStyleProvider;

public class DialogStyleProviderAdapter implements IDialogStyleProvider {

    @Override
    public int getTitleStyle() {
        return 0;
    }

    @Override
    public int getTitleBackgroundColor() {
        return 0;
    }

    @Override
    public int getContentStyle() {
        return 0;
    }

    @Override
    public int getContentBackgroundColor() {
        return 0;
    }

    @Override
    public int getButtonStyle() {
        return 0;
    }

    @Override
    public int getButtonBackgroundColor() {
        return 0;
    }

    /**
     * Not part of the interface, and DialogBuilder never calls it, so overriding it changes
     * nothing there.
     */
    public int getButtonBackgroudDrawable() {
        return 0;
    }

    @Override
    public int getDividerColor() {
        return 0;
    }
    
	@Override
	public int getIconRes() {
		return 0;
	}
}

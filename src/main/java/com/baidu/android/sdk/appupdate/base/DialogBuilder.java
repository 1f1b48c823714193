/*
 * Builds one modal dialog from a layout resource looked up by name, with a title, a scrollable
 * message and up to three buttons. The static style provider is read once, in the constructor, to
 * restyle those views, so it has to be set through setDialogStyleProvider (as AppUpdateCenter.init
 * does) before a builder is created. The setters return the builder for chaining. Each button
 * handler runs the caller's listener and then dismisses the dialog. show displays the dialog at
 * most once per builder.
 */
package com.baidu.android.sdk.appupdate.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.wolf.sdk.pri.common.repository.ResourcProxyPri;
import com.baidu.wolf.sdk.pubinter.appupdate.IDialogStyleProvider;

public class DialogBuilder {
    /**
     * Set by the first call to show, so any later call on the same builder does nothing.
     */
    private boolean shown;
    private Dialog dialog;
    private TextView title;
    private TextView content;
    private Button positive, neutral, negative;
    private View midDivider, rightDivider;
    /**
     * Shared by every builder and read only in the constructor, so replacing it changes dialogs
     * built afterwards, not ones that already exist.
     */
    private static IDialogStyleProvider provider;

    public DialogBuilder(Activity activity) {
        // The theme is looked up by name and falls back to a second name when the first resolves
        // to 0; if both are missing, Dialog gets 0 and uses the context's default dialog theme.
        int style = ResourcProxyPri.getIdentifier(activity, "style", "sdk_appupdate_dialog");
        if (style == 0){
        	style = ResourcProxyPri.getIdentifier(activity, "style", "sdk_appupdate_dialog_style");
        }
        dialog = new Dialog(activity, style);
        LayoutInflater inflater = LayoutInflater.from(activity);
        int layoutId = ResourcProxyPri.getIdentifier(activity, "layout", "sdk_appupdate_dialog");
        View view = inflater.inflate(layoutId, null);
        dialog.setContentView(view);

        title = view.findViewById(ResourcProxyPri
                .getIdentifier(activity, "id", "dialog_title"));
        content = view.findViewById(ResourcProxyPri.getIdentifier(activity, "id", "dialog_content"));
        // Lets a long update description scroll inside the TextView instead of stretching the
        // dialog.
        content.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The positive button is the left one and the negative button the right one; the neutral
        // button sits in the middle.
        positive = view.findViewById(ResourcProxyPri.getIdentifier(activity, "id", "dialog_left_btn"));
        neutral = view.findViewById(ResourcProxyPri.getIdentifier(activity, "id", "dialog_mid_btn"));
        negative = view.findViewById(ResourcProxyPri.getIdentifier(activity, "id", "dialog_right_btn"));
        // The top divider is kept only in a local variable because it is needed just for
        // recolouring below; the two button separators are fields because the setters show them.
        View divider = view.findViewById(ResourcProxyPri.getIdentifier(activity, "id", "divider"));
        midDivider = view.findViewById(ResourcProxyPri.getIdentifier(activity, "id", "dialog_mid_btn_line"));
        rightDivider = view.findViewById(ResourcProxyPri.getIdentifier(activity, "id", "dialog_right_btn_line"));
        // A provider value of 0 or less means "keep the layout's look". DialogStyleProviderAdapter
        // returns 0 everywhere, so none of these checks changes anything for it.
        if (provider != null) {
            if (provider.getTitleStyle() > 0) {
                title.setTextAppearance(activity, provider.getTitleStyle());
            }
            if (provider.getTitleBackgroundColor() > 0) {
                title.setBackgroundColor(provider.getTitleBackgroundColor());
            }
            if (provider.getIconRes() > 0) {
                // Without setBounds, setCompoundDrawables would draw nothing, so the icon is sized
                // to its intrinsic width and height and placed to the left of the title.
                Drawable drawable = activity.getResources().getDrawable(provider.getIconRes());
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                title.setCompoundDrawables(drawable, null, null, null);
            }
            if (provider.getContentStyle() > 0) {
                content.setTextAppearance(activity, provider.getContentStyle());
            }
            if (provider.getContentBackgroundColor() > 0) {
                content.setBackgroundColor(provider.getContentBackgroundColor());
            }
            if (provider.getButtonStyle() > 0) {
                positive.setTextAppearance(activity, provider.getButtonStyle());
                neutral.setTextAppearance(activity, provider.getButtonStyle());
                negative.setTextAppearance(activity, provider.getButtonStyle());
            }
            if (provider.getButtonBackgroundColor() > 0) {
                positive.setBackgroundColor(provider.getButtonBackgroundColor());
                neutral.setBackgroundColor(provider.getButtonBackgroundColor());
                negative.setBackgroundColor(provider.getButtonBackgroundColor());
            }
            if (provider.getDividerColor() > 0) {
                divider.setBackgroundColor(provider.getDividerColor());
                midDivider.setBackgroundColor(provider.getDividerColor());
                rightDivider.setBackgroundColor(provider.getDividerColor());
            }
        }
    }

    public DialogBuilder setTitle(CharSequence text) {
        title.setText(text);
        return this;
    }

    public DialogBuilder setMessage(CharSequence text) {
        content.setText(text);
        return this;
    }

    public DialogBuilder setPositiveButton(CharSequence text, final View.OnClickListener listener) {
        // A button becomes visible only when it is given a label here; a button that is never set
        // keeps the visibility the layout gives it.
        positive.setVisibility(View.VISIBLE);
        positive.setText(text);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be non-null, and it runs before the dismiss, so it still sees
                // the dialog showing.
                listener.onClick(v);
                // Dismissing can throw, for example when the owning activity is already gone, so
                // the exception is printed and swallowed instead of escaping the click.
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return this;
    }

    public DialogBuilder setNegativeButton(CharSequence text, final View.OnClickListener listener) {
        // Unlike the left button, the right button also reveals the separator in front of it.
        rightDivider.setVisibility(View.VISIBLE);
        negative.setVisibility(View.VISIBLE);
        negative.setText(text);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return this;
    }

    public DialogBuilder setNeutralButton(CharSequence text, final View.OnClickListener listener) {
        // The middle button brings its own separator, just as the right button does.
        midDivider.setVisibility(View.VISIBLE);
        neutral.setVisibility(View.VISIBLE);
        neutral.setText(text);
        neutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	listener.onClick(v);
            	try{
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }}
            	catch(Exception e){
            		e.printStackTrace();
            	}
            }
        });
        return this;
    }

    public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
        return this;
    }

    public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public void show() {
        // The flag is set before dialog.show, so a show that throws is still counted and is not
        // retried by a later call.
        if (!shown) {
            shown = true;
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null provider leaves every later dialog with the layout's own look.
     */
    public static void setDialogStyleProvider(IDialogStyleProvider provider) {
        DialogBuilder.provider = provider;
    }

}

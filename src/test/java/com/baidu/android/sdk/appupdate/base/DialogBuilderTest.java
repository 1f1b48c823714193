/*
 * Robolectric tests of DialogBuilder. One test checks that a second show opens nothing new, that
 * buttons appear together with their divider lines as they are added to an already showing dialog,
 * and that a click runs the listener before dismissing. The other checks that a style provider,
 * whether set directly or handed over through CIBuilder and init, styles only the dialogs built
 * afterwards.
 */
package com.baidu.android.sdk.appupdate.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.android.sdk.appupdate.core.AppUpdateModule;
import com.baidu.android.sdk.appupdate.core.DialogStyleProviderAdapter;
import com.baidu.wolf.sdk.pubinter.appupdate.CIBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogBuilderTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        // The provider is static state on DialogBuilder, so it is reset after every test to keep
        // it from leaking into the next one.
        DialogBuilder.setDialogStyleProvider(null);
    }

    /**
     * View ids are looked up by name at run time because they belong to the app's package.
     */
    private View view(Dialog dialog, String name) {
        return dialog.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private int color(Dialog dialog, String name) {
        return ((ColorDrawable) view(dialog, name).getBackground()).getColor();
    }

    @Test
    public void buttonsShowWithTheirDividersAndDismissAfterTheirListener() {
        List<String> calls = new ArrayList<>();
        DialogBuilder builder = new DialogBuilder(activity).setTitle("Title").setMessage("Message")
                .setCancelable(false)
                .setPositiveButton("Yes", v -> calls.add("yes, showing " + ShadowDialog.getLatestDialog().isShowing()))
                .setOnDismissListener(d -> calls.add("dismissed"));
        builder.show();
        builder.show();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Title", ((TextView) view(dialog, "dialog_title")).getText().toString());
        // With only the positive button set, the middle and right buttons and their lines stay
        // hidden.
        String[] hidden = {"dialog_mid_btn", "dialog_mid_btn_line", "dialog_right_btn", "dialog_right_btn_line"};
        for (String name : hidden) {
            assertEquals(name, View.GONE, view(dialog, name).getVisibility());
        }
        // Adding buttons to a dialog that is already showing makes them and their lines visible at
        // once.
        builder.setNeutralButton("Maybe", v -> calls.add("maybe")).setNegativeButton("No", v -> calls.add("no"));
        for (String name : hidden) {
            assertEquals(name, View.VISIBLE, view(dialog, name).getVisibility());
        }
        view(dialog, "dialog_left_btn").performClick();
        // Dismiss listeners are delivered through the main looper, so it must be idled before the
        // dismissed call is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // The listener sees the dialog still showing, so the dismiss comes after it.
        assertEquals("[yes, showing true, dismissed]", calls.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void providerOfInitStylesLaterDialogsAndTheAdapterKeepsTheLayout() {
        // The adapter returns values that keep the layout's look, so the first dialog stays plain.
        DialogBuilder.setDialogStyleProvider(new DialogStyleProviderAdapter());
        new DialogBuilder(activity).show();
        Dialog plain = ShadowDialog.getLatestDialog();
        CIBuilder builder = new AppUpdateModule().getBuilder(activity);
        builder.setDialogStyleProvider(new DialogStyleProviderAdapter() {
            @Override
            public int getTitleBackgroundColor() {
                return 0x7f0000ff;
            }

            @Override
            public int getDividerColor() {
                return 0x7f00ff00;
            }
        });
        // A provider passed through CIBuilder reaches DialogBuilder through init and affects the
        // next dialog.
        new AppUpdateModule().getAppUpdateCenter().init(builder.build());
        new DialogBuilder(activity).show();
        Dialog styled = ShadowDialog.getLatestDialog();
        // The plain dialog keeps the layout's divider colour; the styled one takes the provider's
        // colour on both the divider and the button line.
        assertEquals(0xffbdbdbd, color(plain, "divider"));
        assertEquals(0x7f00ff00, color(styled, "divider"));
        assertEquals(0x7f00ff00, color(styled, "dialog_right_btn_line"));
        assertEquals(0x7f0000ff, color(styled, "dialog_title"));
        // With the adapter, the title gets no background at all.
        assertNull(view(plain, "dialog_title").getBackground());
    }
}

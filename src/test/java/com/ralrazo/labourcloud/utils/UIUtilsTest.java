/*
 * Checks UIUtils' shared loading dialog and its toasts on a plain activity.
 * showLoadingProgressDialog takes the tip as text or as a resource id, with an optional cancelable
 * flag. It keeps one dialog at a time, so calls made while it shows change nothing.
 * cancelProgressDialog takes no argument and closes that held dialog, after which the next call
 * builds a new one.
 */
package com.ralrazo.labourcloud.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.ralrazo.labourcloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UIUtilsTest {

    private static String tip(Dialog dialog) {
        // The tip text sits in the dialog's tipTextView.
        return ((TextView) dialog.findViewById(R.id.tipTextView)).getText().toString();
    }

    @Test
    public void loadingDialogShowsOnceAndCancels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UIUtils.showLoadingProgressDialog(activity, "上传中", false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("上传中", tip(dialog));
        // The img view is given an animation while the dialog shows.
        assertNotNull(dialog.findViewById(R.id.img).getAnimation());
        // Passing false makes the dialog not cancelable.
        assertFalse(shadowOf(dialog).isCancelable());

        // No second dialog while one shows.
        UIUtils.showLoadingProgressDialog(activity, R.string.app_name);
        UIUtils.showLoadingProgressDialog(activity, R.string.app_name, true);
        // Neither the two-argument nor the three-argument form replaced the showing dialog, even
        // with a different cancelable flag.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        UIUtils.cancelProgressDialog();
        assertFalse(dialog.isShowing());
        // After cancel, a fresh dialog is built, this time cancelable and with the app name read
        // from resources.
        UIUtils.showLoadingProgressDialog(activity, R.string.app_name, true);
        Dialog next = ShadowDialog.getLatestDialog();
        assertEquals("劳务云", tip(next));
        assertTrue(shadowOf(next).isCancelable());
        // Closed so the held dialog does not carry over into another test.
        UIUtils.cancelProgressDialog();
    }

    @Test
    public void toasts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UIUtils.showToast(activity, "已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // The resource-id form resolves the string before showing it.
        UIUtils.showToast(activity, R.string.app_name);
        assertEquals("劳务云", ShadowToast.getTextOfLatestToast());
    }
}

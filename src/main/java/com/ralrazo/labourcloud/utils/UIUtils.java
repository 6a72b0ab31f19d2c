/*
 * Shows short toasts and manages one loading dialog kept in a static field, shared across
 * activities. Each showLoadingProgressDialog variant cancels the previous dialog, returns when the
 * activity is finishing, records the cancelable flag in a second static field, and builds the
 * dialog through createLoadingDialog, which reads that flag. cancelProgressDialog closes the
 * tracked dialog and forgets it, so the next show builds a new one.
 */
package com.ralrazo.labourcloud.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrazo.labourcloud.R;

public class UIUtils {

    private static Dialog dialog;
    private static boolean isCancelable;

    public static void showToast(Context context, int res) {
        Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Dropping the static reference after cancel lets a later show call build a new dialog.
     */
    public static void cancelProgressDialog() {
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }

    public static void showLoadingProgressDialog(Activity activity, int res) {
        // A dialog already on screen is left as it is, so the new message is not shown; the String
        // overload without a flag lacks this check and replaces the dialog.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        cancelProgressDialog();
        // A finishing activity can't reliably host a new dialog window, so nothing is created in
        // that case.
        if (activity.isFinishing()) {
            return;
        }
        // Must be set before createLoadingDialog, which reads the static isCancelable rather than
        // taking a parameter.
        isCancelable = true;
        dialog = createLoadingDialog(activity, activity.getString(res));
        dialog.show();
    }

    public static void showLoadingProgressDialog(Activity activity, String msg) {
        cancelProgressDialog();
        if (activity.isFinishing()) {
            return;
        }
        isCancelable = true;
        dialog = createLoadingDialog(activity, msg);
        dialog.show();
    }

    public static void showLoadingProgressDialog(Activity activity, int res, boolean cancelable) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        cancelProgressDialog();
        if (activity.isFinishing()) {
            return;
        }
        // The caller's flag decides whether Back or an outside touch can dismiss this dialog.
        isCancelable = cancelable;
        dialog = createLoadingDialog(activity, activity.getString(res));
        dialog.show();
    }

    public static void showLoadingProgressDialog(Activity activity, String msg, boolean cancelable) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        cancelProgressDialog();
        if (activity.isFinishing()) {
            return;
        }
        isCancelable = cancelable;
        dialog = createLoadingDialog(activity, msg);
        dialog.show();
    }

    /**
     * Inflates the custom layout, starts the loading animation on its image, sets the text, and
     * wraps it in a Dialog with the loading_dialog style; the caller must call show. Back and
     * outside touches cancel it only when isCancelable, the value left by the last show call, is
     * true.
     */
    public static Dialog createLoadingDialog(Activity context, String loadingString) {
        // 首先得到整个View
        View view = LayoutInflater.from(context).inflate(R.layout.roj_progress_dialog, null);

        LinearLayout layout = view.findViewById(R.id.dialog_view);

        ImageView image = view.findViewById(R.id.img);

        TextView loadingTextView = view.findViewById(R.id.tipTextView);

        // 加载动画
        Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);

        // 使用ImageView显示动画
        image.startAnimation(loadingAnimation);

        // 提示文字
        loadingTextView.setText(loadingString);

        // 创建自定义样式的Dialog
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);

        // 背景透明
        if (loadingDialog.getWindow() != null) {
            // An empty ColorDrawable is transparent, so only the layout's own background appears.
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        }

        // 是否可以按BACK取消
        loadingDialog.setCancelable(isCancelable);

        // 是否可以按外面取消
        loadingDialog.setCanceledOnTouchOutside(isCancelable);

        // 设置布局
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        return loadingDialog;

    }
}

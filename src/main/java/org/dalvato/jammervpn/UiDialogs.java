/*
 * Builds and shows a confirm dialog from plain views: a vertical panel with a heading, a message
 * and a right-aligned row of Cancel and confirm buttons, styled through UiTheme. Cancel, a touch
 * outside or back closes it without action, while the confirm button closes it and then runs the
 * callback. The dialog is returned already shown, with its width set after showing and focus moved
 * to the confirm button.
 */
package org.dalvato.jammervpn;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** App-drawn confirmation dialogs. */
final class UiDialogs {
    private static final int MAX_WIDTH_DP = 520;

    private UiDialogs() {}

    static Dialog confirm(Activity activity,
                          String title,
                          String message,
                          String confirmLabel,
                          Runnable onConfirm) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Lets the panel's children draw past their own bounds; the button row does the same.
        content.setClipChildren(false);
        content.setBackground(UiTheme.dialogPanel(activity));
        int pad = UiTheme.dp(activity, 24);
        content.setPadding(pad, pad, pad, pad);

        TextView heading = new TextView(activity);
        heading.setText(title);
        UiTheme.styleHeading(activity, heading);
        content.addView(heading, matchWrap());

        TextView body = new TextView(activity);
        body.setText(message);
        UiTheme.styleBody(activity, body);
        LinearLayout.LayoutParams bodyParams = matchWrap();
        bodyParams.topMargin = UiTheme.dp(activity, 8);
        content.addView(body, bodyParams);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        actions.setClipChildren(false);
        LinearLayout.LayoutParams actionParams = matchWrap();
        actionParams.topMargin = UiTheme.dp(activity, 24);
        content.addView(actions, actionParams);

        Button cancel = new Button(activity);
        cancel.setText("Cancel");
        // The platform ids give the two buttons the standard negative and positive button ids.
        cancel.setId(android.R.id.button2);
        UiTheme.styleSecondaryButton(activity, cancel);
        cancel.setOnClickListener(v -> dialog.dismiss());
        actions.addView(cancel, wrapWrap());
        ((LinearLayout.LayoutParams) cancel.getLayoutParams()).rightMargin =
                UiTheme.dp(activity, 12);

        Button confirm = new Button(activity);
        confirm.setText(confirmLabel);
        confirm.setId(android.R.id.button1);
        UiTheme.styleDestructiveConfirmButton(activity, confirm);
        confirm.setOnClickListener(v -> {
            // Dismissing first means the callback runs with the dialog already closing, and a
            // throwing callback still leaves it closed.
            dialog.dismiss();
            onConfirm.run();
        });
        actions.addView(confirm, wrapWrap());

        dialog.setContentView(content);
        Window window = dialog.getWindow();
        // A transparent window background lets the panel drawable set the visible shape, while the
        // dim darkens the activity behind.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.32f);
        dialog.show();

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is the smaller of the MAX_WIDTH_DP cap and the display width minus a side
        // allowance, so narrow displays keep space at the edges. It is applied once the dialog is
        // shown.
        params.width = Math.min(UiTheme.dp(activity, MAX_WIDTH_DP),
                metrics.widthPixels - UiTheme.dp(activity, 96));
        window.setAttributes(params);
        // Focus is requested on a later pass of the message queue, and only if the button is still
        // attached and visible, since the dialog may have been dismissed by then.
        confirm.post(() -> {
            if (confirm.isAttachedToWindow() && confirm.isShown()) {
                confirm.requestFocus();
            }
        });
        return dialog;
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static LinearLayout.LayoutParams wrapWrap() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centres each button vertically within the row.
        params.gravity = Gravity.CENTER_VERTICAL;
        return params;
    }
}

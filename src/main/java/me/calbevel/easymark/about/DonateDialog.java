/*
 * Presents a donation chooser dialog whose three buttons each try an external route and fall back
 * to showing the details in-app. The chooser is shown first and its inflated view is kept, so the
 * click listeners are attached to views already on screen. The wechat button closes the chooser
 * and opens a second dialog with its own layout.
 */
package me.calbevel.easymark.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.LinearLayout;

import moe.feng.alipay.zerosdk.AlipayZeroSdk;

import me.calbevel.easymark.R;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.widget.CustomAlertDialogBuilder;

public class DonateDialog {

    // ---------------------------------------------------------------------------------------------

    public static void showDonateDialog(final Activity activity) {

        LinearLayout contentView = (LinearLayout) activity.getLayoutInflater()
                .inflate(R.layout.donate_layout, null);

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
        builder.setTitle(R.string.settings_donate);
        builder.setView(contentView);
        // The returned dialog is captured so the wechat listener can dismiss it; the other two
        // buttons leave it open so the user can try another option.
        final AlertDialog dialog = builder.show();

        contentView.findViewById(R.id.donate_alipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the Alipay client is missing, the account string is copied to the clipboard
                // and a toast explains, so the user can pay by hand.
                if (AlipayZeroSdk.hasInstalledAlipayClient(activity)) {
                    AlipayZeroSdk.startAlipayClient(activity,
                            activity.getString(R.string.donate_alipay_url_code));
                } else {
                    // 复制到剪切板上
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(activity.getString(R.string.donate_alipay_account));
                    Toaster.showLongRes(activity, R.string.donate_aliplay_not_install_msg);
                }
            }
        });
        contentView.findViewById(R.id.donate_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showWechatDonate(activity);
            }
        });
        contentView.findViewById(R.id.donate_paypal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(activity.getString(R.string.donate_paypal_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Any failure to open the link, such as having no browser, shows the link and the
                // contact address as a long toast instead.
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toaster.showLong(activity, activity.getString(R.string.donate_paypal_url) + "\n"
                            + activity.getString(R.string.about_author_calbevel_email));
                }
            }
        });
    }

    private static void showWechatDonate(Activity activity) {
        final View contentView = activity.getLayoutInflater().inflate(R.layout.donate_wechat_layout, null);
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
        builder.setView(contentView);
        builder.setTitle(R.string.donate_wechat);
        // This dialog only displays the layout, so a single accept button is enough to close it.
        builder.setAcceptButton();
        builder.show();
    }
}

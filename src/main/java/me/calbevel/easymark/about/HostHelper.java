/*
 * Shows a trust prompt for a HostSession's host unless the activity is finishing or the host is
 * already trusted. Only the positive button changes state, by adding the host to
 * TrustedHostManager's shared instance.
 */
package me.calbevel.easymark.about;

import android.app.Activity;
import android.content.DialogInterface;

import me.calbevel.easymark.R;
import me.calbevel.easymark.model.HostSession;
import me.calbevel.easymark.widget.CustomAlertDialogBuilder;

/**
 * Asks the user about a host whose certificate failed the host-name check (a HostSession posted by
 * the HTTP client's verifier). Trusting it adds it to TrustedHostManager; the refused request is
 * not retried, the user tries again.
 */
public class HostHelper {

    public static void handleHost(final Activity activity, HostSession hostSession) {
        final String host = hostSession.getHost();
        // A finishing activity cannot show a dialog, and a host trusted through an earlier prompt
        // is not asked about again.
        if (activity.isFinishing() || TrustedHostManager.getInstance().isTrusted(host)) {
            return;
        }

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
        builder.setTitle(R.string.host_untrusted_title);
        builder.setMessage(activity.getString(R.string.host_untrusted_msg, host));
        // Cancelling leaves the host untrusted, so the next failure for it prompts again.
        builder.setCancelButton();
        builder.setPositiveText(R.string.host_untrusted_trust, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrustedHostManager.getInstance().addTrustedHost(host);
                dialog.dismiss();
            }
        });
        builder.show();
    }
}

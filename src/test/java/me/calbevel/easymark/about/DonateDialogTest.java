/*
 * Drives the donate dialog shown over a SettingsActivity. Clicking Alipay copies the account to
 * the clipboard and shows a toast. Clicking PayPal starts an ACTION_VIEW intent for its URL.
 * Clicking WeChat closes the dialog and opens another one whose image has a drawable. Clicks are
 * re-enabled before each test, because an earlier test can leave ButterKnife's debounce flag off.
 */
package me.calbevel.easymark.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import me.calbevel.easymark.R;
import me.calbevel.easymark.activity.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DonateDialogTest {

    @org.junit.Before
    public void enableClicks() {
        me.calbevel.easymark.ButterKnifeClicks.enable();
    }

    @Test
    public void alipayCopiesTheAccountWechatShowsItsQrAndPaypalOpensItsUrl() {
        // setup() takes the activity through create, start and resume, so a dialog can be shown
        // over it.
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        DonateDialog.showDonateDialog(activity);
        // The donate dialog is the latest one shown, since none was opened before it.
        Dialog donate = ShadowDialog.getLatestDialog();

        // the payment app is absent: the account goes to the clipboard and a message says so
        donate.findViewById(R.id.donate_alipay).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(activity.getString(R.string.donate_alipay_account), clipboard.getText().toString());
        assertEquals(activity.getString(R.string.donate_aliplay_not_install_msg), ShadowToast.getTextOfLatestToast());

        donate.findViewById(R.id.donate_paypal).performClick();
        // getNextStartedActivity returns the intent that the PayPal click started.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.donate_paypal_url)), view.getData());

        donate.findViewById(R.id.donate_wechat).performClick();
        // Runs work that the WeChat click queued on the main looper, so the checks see the dialogs
        // as they are after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(donate.isShowing());
        Dialog wechat = ShadowDialog.getLatestDialog();
        assertNotNull(findImage(wechat).getDrawable());
    }

    /**
     * Finds the view whose content description equals the WeChat message string. found.get(0)
     * throws if no view matches, and a match that is not an ImageView fails the cast.
     */
    private static ImageView findImage(Dialog dialog) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found,
                dialog.getContext().getString(R.string.donate_wechat_msg),
                android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (ImageView) found.get(0);
    }
}

// Stand-in for AlipayZeroSdk (moe.feng.alipay.zerosdk, not served by a package registry). The
// Alipay app is a payment app on the device: here it is not installed, so the caller takes its
// "not installed" branch.
package moe.feng.alipay.zerosdk;

import android.app.Activity;
import android.content.Context;

/**
 * Opens a transfer in the Alipay app, when that app is installed.
 */
public class AlipayZeroSdk {

    // the payment app is not on this device
    private static final boolean ALIPAY_INSTALLED = false;

    public static boolean hasInstalledAlipayClient(Context context) {
        return ALIPAY_INSTALLED;
    }

    /**
     * Hands the payment code to the Alipay app. Returns false, opening nothing, when the app is
     * not installed.
     */
    public static boolean startAlipayClient(Activity activity, String urlCode) {
        return hasInstalledAlipayClient(activity);
    }
}

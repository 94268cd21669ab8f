/*
 * Contract for showing a progress dialog by string resource and dismissing it.
 */
package me.calbevel.easymark.progress;

import android.app.ProgressDialog;

public interface ProgressHandler {
    ProgressDialog showProgressDialog(int message,boolean isCancelable);
    void dismissProgressDialog();
}

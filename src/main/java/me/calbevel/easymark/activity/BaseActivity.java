/*
 * Base activity that fills shared context fields before a subclass builds its content, and runs an
 * app-lock check across the lifecycle. On resume, if the lock is enabled and has timed out, it
 * starts the password screen; otherwise it stores Long.MAX_VALUE as the last unlock time. On stop,
 * when no process of this package is in the foreground any more and the lock has not timed out, it
 * records the current time as the last unlock time. It also keeps a single progress dialog that is
 * reused across show and hide calls.
 */
package me.calbevel.easymark.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.settings.AppPreferences;

public abstract class BaseActivity extends AppCompatActivity {

    protected Context context;
    protected LayoutInflater layoutInflater;
    protected Application application;
    Toolbar toolbar;
    private ProgressDialog progressDialog;
    private InputMethodManager inputMethodManager;

    int animDuration = 300;

    @Override
    @Deprecated
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fields are filled before setupContent, so subclasses can use context and layoutInflater
        // while building their views.
        initFields();
        setupContent(savedInstanceState);
    }

    protected abstract void setupContent(Bundle savedInstanceState);

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        // Show the password screen when the app lock is on and has timed out
        if(AppPreferences.isLockApp() && AppPreferences.isLockTimedOut()) {
            // The password screen is started before super.onResume, while the lock state is
            // checked on every resume of any subclass.
            Intent i = PasswordActivity.newIntent(this, 3);
            startActivity(i);
        }else if(!AppPreferences.isLockTimedOut()){
            AppPreferences.setLastUnlockTime(Long.MAX_VALUE, false);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Moving to another activity of this app keeps the process in the foreground, so only
        // leaving the app records a time.
        if (!isAppForeground() && !AppPreferences.isLockTimedOut()) {
            AppPreferences.setLastUnlockTime(System.currentTimeMillis(), false);
        }
    }

    protected void initFields() {
        layoutInflater = getLayoutInflater();
        context = getApplicationContext();
        application = getApplication();

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }


    public void hideProgressDialog() {
        // Does nothing if no dialog has been created yet or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public ProgressDialog showProgressDialog(int resId, boolean cancelable) {
        return showProgressDialog(getString(resId), cancelable);
    }

    public ProgressDialog showProgressDialog(String message, boolean cancelable) {
        // One dialog is created lazily and reused; a visible one is dismissed first, then shown
        // again with the new message and cancel setting.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        } else if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        // A failing show() is reported instead of thrown, and the dialog is returned either way.
        try{
            progressDialog.show();
        }catch(Exception ex) {
            ErrorHelper.reportError(ex);
        }
        return progressDialog;
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Keeps the toolbar so subclasses can reach it directly.
        this.toolbar = toolbar;
    }

    public boolean isAppForeground() {
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processes = am
                .getRunningAppProcesses();
        // A null process list counts as background, so onStop may then record the unlock time.
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName.equals(packageName)
                    && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }
        return false;
    }
}

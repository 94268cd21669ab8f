/*
 * Shows a four-digit PIN pad that either checks the stored passcode or records a new one,
 * depending on the "passcode_mode" extra from newIntent. In checking modes it also offers
 * fingerprint unlock. A finished PIN goes through pinListener to verifyPasscode or
 * confirmPasscode, and a fingerprint match arrives through the IdentifyListener callbacks. A
 * correct PIN and a fingerprint match both end in finishWithSuccess. Fingerprint identification
 * starts or resumes in onResume and is cancelled in onPause.
 */
package me.calbevel.easymark.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.util.PrefWriter;
import me.calbevel.easymark.util.Toaster;

public class PasswordActivity extends AppCompatActivity implements BaseFingerprint.IdentifyListener {

    public static Intent newIntent(Context context, int passcodeMode) {
        Intent intent = new Intent(context, PasswordActivity.class);
        intent.putExtra("passcode_mode", passcodeMode);
        return intent;
    }

    @BindView(R.id.indicator_dots) IndicatorDots mIndicatorDots;
    @BindView(R.id.pin_lock_view) PinLockView mPinLockView;
    @BindView(R.id.msg) TextView mMessage;
    @BindView(R.id.info) View mInfo;

    private FingerprintIdentify fingerprintIdentify;
    /**
     * Holds the first entry while a new passcode is being set; while it is empty, the next entry
     * is taken as the first one.
     */
    private String firstPasscode;
    private String privacyPrompt;
    private int passcodeMode;
    /**
     * Makes sure FingerprintIdentify is created and started only once; later resumes call only
     * resumeIdentify.
     */
    private boolean fingerprintStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        ButterKnife.bind(this);

        mPinLockView.attachIndicatorDots(mIndicatorDots);
        mPinLockView.setPinLockListener(pinListener);
        mPinLockView.setPinLength(4);
        mPinLockView.setTextColor(ContextCompat.getColor(this, R.color.white));
        mIndicatorDots.setIndicatorType(0);

        // modes 0 and 3 check the stored passcode, modes 1 and 2 set a new one
        passcodeMode = getIntent().getIntExtra("passcode_mode", -1);
        // Any other mode, including the -1 default, calls finish, but the rest of onCreate still
        // runs.
        if (passcodeMode == 0) {
            mMessage.setText(R.string.lock_msg_enter_passcode);
        } else if (passcodeMode == 1) {
            mMessage.setText(R.string.lock_msg_choose_passcode);
        } else if (passcodeMode == 2){
            mMessage.setText(R.string.lock_msg_choose_passcode);
        } else if (passcodeMode == 3){
            mMessage.setText(R.string.lock_msg_enter_passcode);
        }  else {
            finish();
        }

        // The finger button is hidden when fingerprint unlock is off and in both modes that set a
        // new passcode.
        if (!AppPreferences.isFingerprintEnabled() || passcodeMode == 2
                    || passcodeMode == 1) {
            mPinLockView.setShowFingerButton(false);
        }

        // A null or blank privacy prompt hides the info icon; INVISIBLE still keeps its space in
        // the layout.
        privacyPrompt = PrefWriter.getPrefString(R.string.pref_privacy_prompt_key);
        if(privacyPrompt==null) privacyPrompt ="";
        privacyPrompt = privacyPrompt.trim();
        if(TextUtils.isEmpty(privacyPrompt)){
            mInfo.setVisibility(View.INVISIBLE);
        }
    }

    @OnClick(R.id.info)
    public void showInfo(){
        View contentView = LayoutInflater.from(PasswordActivity.this).inflate(R.layout.passcode_info_layout, null);
        TextView titleTextview = (TextView) contentView.findViewById(R.id.msg);
        titleTextview.setText(privacyPrompt);
        PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(mInfo);
    }

    /**
     * Clears the failed-try counters and the retry delay before returning RESULT_OK, so a later
     * lock starts fresh. It also stores the last unlock time as Long.MAX_VALUE with the flag true.
     */
    private void finishWithSuccess(){
        AppPreferences.resetPrivacyTryCount();
        AppPreferences.setNextRetryTime(0);
        AppPreferences.resetPrivacyTryCountSaved();
        setResult(RESULT_OK, new Intent());
        AppPreferences.setLastUnlockTime(Long.MAX_VALUE, true);
        finish();
    }

    /**
     * The pad is cleared first, so the next attempt starts empty whatever the outcome. During a
     * lockout the entry is not compared at all, and the wait is shown in whole seconds; for
     * example, 30500 ms left gives 30. A wrong PIN is recorded through recordFailedPasscodeTry.
     */
    private void verifyPasscode(String passcode){
        mPinLockView.resetPinLockView();
        if (AppPreferences.getNextRetryTime() > System.currentTimeMillis()) {
            long seconds = (AppPreferences.getNextRetryTime() - System.currentTimeMillis()) / 1000;
            Toaster.showLong(PasswordActivity.this, String.format(getString(R.string.toast_privacy_retry_wait), seconds, 100));
        } else if (AppPreferences.getPasscode().equals(passcode)) {
            finishWithSuccess();
        } else {
            Toaster.showShortRes(PasswordActivity.this, R.string.toast_incorrect_passcode);
            AppPreferences.recordFailedPasscodeTry();
        }
    }

    /**
     * A mismatch keeps firstPasscode, so the next entry is compared with the same first entry. For
     * example, 1234 then 1243 shows a toast; another 1234 then saves the passcode and finishes.
     */
    private void confirmPasscode(String passcode){
        if (TextUtils.isEmpty(firstPasscode)) {
            firstPasscode = passcode;
            mMessage.setText(R.string.lock_msg_confirm_passcode);
            mPinLockView.resetPinLockView();
        } else if (firstPasscode.equals(passcode)){
            AppPreferences.setPasscode(passcode);
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            Toaster.showLongRes(PasswordActivity.this, R.string.toast_passcode_confirm_not_match);
            mPinLockView.resetPinLockView();
        }
    }

    /**
     * In mode 3, back sends the whole task to the background instead of closing the lock screen.
     */
    @Override
    public void onBackPressed() {
        if(passcodeMode == 3) {
            this.moveTaskToBack(true);
        }else super.onBackPressed();
    }

    /**
     * The pad is cleared on every resume. Fingerprint runs only in the checking modes 0 and 3. The
     * first resume creates the identifier and calls startIdentify, and later resumes call
     * resumeIdentify, pairing with cancelIdentify in onPause. Library exceptions go to
     * ErrorHelper.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mPinLockView.resetPinLockView();

        if(!AppPreferences.isFingerprintEnabled()) return;
        if (AppPreferences.isFingerprintEnabled() &&
                (passcodeMode == 0 || passcodeMode == 3)) {
            if(fingerprintStarted){
                fingerprintIdentify.resumeIdentify();
                return;
            }
            fingerprintStarted = true;
            fingerprintIdentify = new FingerprintIdentify(this, new BaseFingerprint.ExceptionListener() {
                @Override
                public void onCatchException(Throwable exception) {
                    ErrorHelper.reportError(exception);
                }
            });
            fingerprintIdentify.resumeIdentify();
            fingerprintIdentify.startIdentify(999, PasswordActivity.this);

            // The delete and finger buttons are shown once fingerprint identification is running.
            mPinLockView.setShowDeleteButton(true);
            mPinLockView.setShowFingerButton(true);
            mPinLockView.setAlwaysShowDeleteButton(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fingerprintIdentify != null){
            fingerprintIdentify.cancelIdentify();
        }
    }

    /**
     * Called when a full PIN is entered, four digits given setPinLength(4). Modes 0 and 3 check
     * it, modes 1 and 2 go through the two-step confirmation, and any other mode ignores it.
     */
    private PinLockListener pinListener = new PinLockListener() {

        @Override
        public void onComplete(String pin) {
            if(passcodeMode == 3) {
                verifyPasscode(pin);
            } else if (passcodeMode == 0) {
                verifyPasscode(pin);
            } else if (passcodeMode == 2 || passcodeMode == 1) {
                confirmPasscode(pin);
            }
        }

        @Override
        public void onEmpty() {}

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {}
    };

    /**
     * A fingerprint match counts the same as a correct PIN, including the counter reset.
     */
    @Override
    public void onSucceed() {
        finishWithSuccess();
    }

    @Override
    public void onNotMatch(int availableTimes) {
        Toaster.showShortRes(PasswordActivity.this, R.string.toast_finger_not_match);
    }

    @Override
    public void onFailed(boolean isDeviceLocked) {
        Toaster.showShortRes(PasswordActivity.this, R.string.toast_finger_failed);
    }

    @Override
    public void onStartFailedByDeviceLocked() {
        Toaster.showShortRes(PasswordActivity.this, R.string.toast_finger_failed);
    }
}

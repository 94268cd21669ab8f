/*
 * Routes a request for the accounts permission from AddRepositorieActivity. If the permission is
 * already held, the account picker opens at once. Otherwise a request object is parked in a static
 * slot, and either the rationale dialog or the system prompt is shown. The activity must pass its
 * permission result to handlePermissionResult, which grants the parked request or reports the
 * denial and then empties the slot.
 */
package me.calbevel.easymark.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Accounts permission flow for adding a Google Drive repository: once granted, the account picker
 * opens. Only one request can be pending at a time.
 */
final class PermissionHelper {

    /**
     * The system echoes this request code back with the result; results with any other code are
     * ignored.
     */
    private static final int REQUEST_ACCOUNTS = 0;

    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.GET_ACCOUNTS
    };

    /**
     * A single static slot, so a newer request replaces an older one. It is cleared after any
     * result with REQUEST_ACCOUNTS.
     */
    private static GrantableRequest pendingRequest = null;

    static void requestAccountPermission(AddRepositorieActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSIONS)) {
            activity.chooseGoogleAccount();
        } else {
            pendingRequest = new AccountPermissionRequest(activity);
            // The rationale dialog comes first when the system advises one; the request follows
            // only after Allow.
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS)) {
                activity.showPermissionRationale(pendingRequest);
            } else {
                ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_ACCOUNTS);
            }
        }
    }

    static void handlePermissionResult(AddRepositorieActivity activity, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_ACCOUNTS) {
            // On success, the parked request's grant opens the account picker, as long as its
            // activity still exists.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                if (pendingRequest != null) pendingRequest.grant();
            } else {
                // After a refusal, if no rationale is advised any more, the user has chosen not to
                // be asked again and only the settings path remains. Otherwise it was a plain
                // denial.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS)) {
                    activity.showPermissionNeverAsk();
                } else {
                    activity.showPermissionDenied();
                }
            }
            pendingRequest = null;
        }
    }

    private static final class AccountPermissionRequest implements GrantableRequest {
        /**
         * Weak, so the static slot doesn't keep a finished activity alive. If the activity is gone,
         * every callback does nothing.
         */
        private final WeakReference<AddRepositorieActivity> activity;

        private AccountPermissionRequest(AddRepositorieActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        /**
         * Asks the system for the permission. The result comes back through handlePermissionResult
         * under the same request code.
         */
        @Override
        public void proceed() {
            AddRepositorieActivity activity = this.activity.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_ACCOUNTS);
        }

        /**
         * cancel shows the denial message without asking the system. The static slot keeps this
         * request until a later request or result replaces or clears it.
         */
        @Override
        public void cancel() {
            AddRepositorieActivity activity = this.activity.get();
            if (activity == null) {
                return;
            }
            activity.showPermissionDenied();
        }

        @Override
        public void grant() {
            AddRepositorieActivity activity = this.activity.get();
            if (activity == null) {
                return;
            }
            activity.chooseGoogleAccount();
        }
    }
}

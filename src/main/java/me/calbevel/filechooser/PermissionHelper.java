/*
 * Gates local listings behind read and write external storage permission. loadWithPermission loads
 * at once when permission is already held. Otherwise it keeps one pending callback in a static
 * field, then shows the fragment's rationale dialog or requests permission with code 0.
 * onPermissionResult, fed from the fragment's onRequestPermissionsResult, either grants the
 * callback to reload the saved path or reports the denial, then clears the callback.
 */
package me.calbevel.filechooser;

import android.Manifest;

import java.lang.ref.WeakReference;

final class PermissionHelper {

    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Static, so only one request is pending at a time; a new loadWithPermission replaces an
     * earlier callback.
     */
    private static permissions.dispatcher.GrantableRequest pendingCallback = null;

    static void loadWithPermission(FileChooserFragment fragment, String path) {
        if (permissions.dispatcher.PermissionUtils.hasSelfPermissions(fragment.getActivity(), PERMISSIONS)) {
            fragment.reload(path);
        } else {
            pendingCallback = new PermissionCallback(fragment, path);
            if (permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(fragment, PERMISSIONS)) {
                fragment.showPermissionRationale(pendingCallback);
            } else {
                // Request code 0 must match the check in onPermissionResult.
                fragment.requestPermissions(PERMISSIONS, 0);
            }
        }
    }

    static void onPermissionResult(FileChooserFragment fragment, int requestCode, int[] result) {
        if (requestCode == 0) {
            if (permissions.dispatcher.PermissionUtils.verifyPermissions(result)) {
                if (pendingCallback != null) pendingCallback.grant();
            } else {
                // If no rationale would be shown after a denial, the user has chosen not to be
                // asked again.
                if (!permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(fragment, PERMISSIONS)) {
                    fragment.onPermissionNeverAsk();
                } else {
                    fragment.onPermissionDenied();
                }
            }
            // Cleared for any result with code 0, whether granted or not.
            pendingCallback = null;
        }
    }

    private static final class PermissionCallback implements permissions.dispatcher.GrantableRequest {
        /**
         * Weak, so a pending callback does not keep a destroyed fragment alive; each action is
         * skipped once the fragment is collected.
         */
        private final WeakReference<FileChooserFragment> fragment;
        private final String path;

        private PermissionCallback(FileChooserFragment fragment, String path) {
            this.fragment = new WeakReference<>(fragment);
            this.path = path;
        }

        @Override
        public void proceed() {
            FileChooserFragment fragment = this.fragment.get();
            if (fragment == null) {
                return;
            }

            fragment.requestPermissions(PERMISSIONS, 0);
        }

        @Override
        public void cancel() {
            FileChooserFragment fragment = this.fragment.get();
            if (fragment == null) {
                return;
            }

            fragment.onPermissionDenied();
        }

        @Override
        public void grant() {
            FileChooserFragment fragment = this.fragment.get();
            if (fragment == null) {
                return;
            }

            fragment.reload(this.path);
        }
    }
}

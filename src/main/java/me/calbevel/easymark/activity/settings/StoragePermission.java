/*
 * Asks for read access to external storage on behalf of SettingsActivity and reports the outcome
 * back through the activity's callbacks. requestStoragePermission either proceeds at once, shows
 * the activity's rationale with a PermissionCallback, or asks the system directly. Both request
 * paths use request code 1. The activity must then pass its permission result to
 * onRequestPermissionsResult here, which maps the answer to granted, denied or refused.
 */
package me.calbevel.easymark.activity.settings;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class StoragePermission {

    private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * There are three outcomes. If access is already granted, onGalleryPermissionGranted runs at
     * once. If Android suggests a rationale after an earlier denial, the rationale is shown first.
     * Otherwise the system dialog opens.
     */
    static void requestStoragePermission(SettingsActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            // We already have permission, so handle as normal
            activity.onGalleryPermissionGranted();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
                activity.showStoragePermissionRationale(new PermissionCallback(activity));
            } else {
                // Storage permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(activity, storagePermissions,
                        1);
            }
        }
    }

    /**
     * Results for any other request code are ignored. After a denial, a false rationale check
     * means the user chose not to be asked again, so refused is reported; otherwise a plain denial
     * is reported.
     */
    static void onRequestPermissionsResult(SettingsActivity activity, int requestCode, int[] grantResults) {
        if (requestCode != 1) {
            return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
            // Permission has been granted
            activity.onGalleryPermissionGranted();
        } else {
            if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
                activity.onStoragePermissionRefused();
            } else {
                activity.onStoragePermissionDenied();
            }
        }
    }

    private static final class PermissionCallback implements PermissionRequest {
        /**
         * A weak reference, so a rationale dialog that outlives the activity does not keep it
         * alive; the callbacks then do nothing.
         */
        private final WeakReference<SettingsActivity> activityRef;

        private PermissionCallback(SettingsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Runs when the user accepts the rationale, and issues the same code-1 request as the
         * direct path.
         */
        @Override
        public void proceed() {
            SettingsActivity activity = activityRef.get();
            if (activity == null) {
                // Ignore callbacks if the Activity isn't available.
                return;
            }

            ActivityCompat.requestPermissions(activity, storagePermissions,
                    1);
        }

        @Override
        public void cancel() {
            SettingsActivity activity = activityRef.get();
            if (activity == null) {
                // Ignore callbacks if the Activity isn't available.
                return;
            }

            activity.onStoragePermissionDenied();
        }
    }

}

/*
 * Startup screen that prepares note storage, copies the bundled guide note on first use and then
 * moves on to NotesActivity. onCreate and onRequestPermissionsResult pass the storage-permission
 * flow to SplashPermissionsDispatcher, while setupStorage and both permission outcomes end in
 * copyGuideAndEnter. Whether permission is granted or denied, the root path is set to the app's
 * external files directory before the guide is copied.
 */
package me.calbevel.easymark.activity.splash;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.calbevel.easymark.R;
import me.calbevel.easymark.activity.notes.NotesActivity;
import me.calbevel.easymark.utils.GuidePrefs;
import me.calbevel.easymark.storage.AppStorage;
import me.calbevel.easymark.io.StreamUtils;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashPermissionsDispatcher.setupStorageWithCheck(this);
    }

    /**
     * Create MarkDown dir and copy guid note
     */
    void setupStorage() {
        AppStorage.createMarkdownDir();
        copyGuideAndEnter();
    }

    void copyGuideAndEnter() {
        // Copy the guid note
        if(!AppStorage.isGuideCopied()) {
            GuidePrefs.setShowGuide(this,true);
            try (InputStream from = getResources().openRawResource(R.raw.guide)) {
                // The guide is written as its localized name plus ".MD" in the markdown directory,
                // replacing any file already there.
                File markDownDir = new File(AppStorage.getMarkdownDir(),getString(R.string.guide_note_name)+ ".MD");
                try (FileOutputStream to = new FileOutputStream(markDownDir)) {
                    StreamUtils.copy(from,to);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            AppStorage.setGuideCopied();
        }

        // Posting with a zero delay starts NotesActivity on a later pass of the main loop instead
        // of inside the current call; overridePendingTransition(0,0) removes the switch animation
        // before the splash finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, NotesActivity.class);
                startActivity(intent);
                overridePendingTransition(0,0);
                finish();
            }
        },0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SplashPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    void showPermissionRationale(final d.a.a_2 request){
        new AlertDialog.Builder(this).
                b(R.string.permission_external_storage_rationale).
                a(R.string.str_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.a();
                    }
                }).
                b(R.string.str_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.b();
                    }
                }).
                c();
    }

    void onStoragePermissionDenied() {
        Toast.makeText(this, R.string.permission_external_storage_denied, Toast.LENGTH_LONG).show();
        // The app's own external files directory needs no storage permission on Android 4.4 and
        // later, so the app still gets a working root path after a denial.
        AppStorage.setRootPath(getExternalFilesDir(null).getAbsolutePath());
        copyGuideAndEnter();
    }

    void onStoragePermissionGranted() {
        AppStorage.setRootPath(getExternalFilesDir(null).getAbsolutePath());
        copyGuideAndEnter();
    }
}

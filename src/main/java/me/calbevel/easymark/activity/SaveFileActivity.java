/*
 * Reads the source, the target and the option flags from the intent and runs save on an IO thread.
 * Back on the main thread it shows an optional toast and finishes in either case. save creates the
 * target folder if asked, picks a free name unless overwriting, copies the file, and for a move
 * deletes the source afterwards.
 */
package me.calbevel.easymark.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.Toaster;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Copies (or moves) a file to a target path without a screen of its own, tells the result in a
 * toast and closes.
 */
public class SaveFileActivity extends Activity {
    private static final String EXTRA_SOURCE = "save_source";
    private static final String EXTRA_TARGET = "save_target";
    private static final String EXTRA_MOVE = "save_move";
    private static final String EXTRA_OVERWRITE = "save_overwrite";
    private static final String EXTRA_CREATE_DIRS = "save_create_dirs";
    private static final String EXTRA_NOTIFY = "save_notify";

    /**
     * @param move       delete the source once it is copied
     * @param overwrite  replace an existing target; otherwise a free name "name (n).ext" is used
     * @param createDirs create the target's folder when it is missing
     * @param notify     show the saved path (or the failure) in a toast
     */
    public static Intent newIntent(Context context, File source, File target, boolean move,
                                   boolean overwrite, boolean createDirs, boolean notify) {
        Intent intent = new Intent(context, SaveFileActivity.class);
        // Neither source nor target may be null; both travel as absolute paths.
        intent.putExtra(EXTRA_SOURCE, source.getAbsolutePath());
        intent.putExtra(EXTRA_TARGET, target.getAbsolutePath());
        intent.putExtra(EXTRA_MOVE, move);
        intent.putExtra(EXTRA_OVERWRITE, overwrite);
        intent.putExtra(EXTRA_CREATE_DIRS, createDirs);
        intent.putExtra(EXTRA_NOTIFY, notify);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final File source = new File(intent.getStringExtra(EXTRA_SOURCE));
        final File requested = new File(intent.getStringExtra(EXTRA_TARGET));
        // When extras are missing, notify is on, move is off, overwrite is off and createDirs is
        // on.
        final boolean notify = intent.getBooleanExtra(EXTRA_NOTIFY, true);
        Observable.fromCallable(() -> save(source, requested,
                intent.getBooleanExtra(EXTRA_MOVE, false),
                intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                intent.getBooleanExtra(EXTRA_CREATE_DIRS, true)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File saved) {
                        if (notify) {
                            Toaster.showLong(SaveFileActivity.this,
                                    getString(R.string.edit_save_file_done, saved.getAbsolutePath()));
                        }
                        finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        // Any failure, including an IOException thrown by save, is reported, and
                        // the activity still finishes.
                        ErrorHelper.reportError(e);
                        if (notify) {
                            Toaster.showLongRes(SaveFileActivity.this, R.string.edit_save_file_failed);
                        }
                        finish();
                    }
                });
    }

    static File save(File source, File target, boolean move, boolean overwrite, boolean createDirs)
            throws IOException {
        File parent = target.getParentFile();
        // If the folder is absent and can't be made, the save fails before anything is copied. An
        // existing folder, or a target without a parent, skips this step.
        if (createDirs && parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("can't create " + parent);
        }
        if (!overwrite && target.exists()) {
            String name = target.getName();
            // The extension is the part from the last dot, unless that dot is the first character.
            // So "a.txt" becomes "a (1).txt", then "a (2).txt" if that exists too, while ".bashrc"
            // and "README" just get " (1)" at the end.
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            int n = 1;
            do {
                target = new File(parent, base + " (" + n++ + ")" + ext);
            } while (target.exists());
        }
        FileUtils.copyFile(source, target);
        // The source is deleted only after a successful copy. If deleting fails, it is marked for
        // deletion when the VM exits, and the copy still counts as saved.
        if (move && !source.delete()) {
            source.deleteOnExit();
        }
        // The returned file may differ from the requested one when a free name was chosen.
        return target;
    }
}

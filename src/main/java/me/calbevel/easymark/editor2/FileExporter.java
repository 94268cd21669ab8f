/*
 * Copies a FileSource's file into the app's storage cache on an IO thread. Back on the main
 * thread, it either opens the copy in a viewer or passes it to SaveFileActivity with a target in
 * the external Download folder. Both methods build the same stream: show a progress dialog on the
 * main thread, copy on Schedulers.io(), then deliver on the main thread. A missing source file or
 * a failed copy becomes a null result, which the subscriber reports with an unknown-error toast.
 * Dismissing the dialog for any reason unsubscribes the stream.
 */
package me.calbevel.easymark.editor2;

import rx.schedulers.Schedulers;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.IOException;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.activity.SaveFileActivity;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.Toaster;

public class FileExporter {

    /**
     * Copies the file to one fixed temporary name and opens that copy. The MIME type is taken from
     * the original file rather than from the .tmp copy.
     */
    static void previewFile(Context context, FileSource source) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.str_wait));
        // When called on the main thread, observeOn posts the show step, so it runs after this
        // method returns and after the dismiss listener below is attached.
        final Subscription subscriber = Observable.just(source)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1() {
                    @Override
                    public Object call(Object beans) {
                        progressDialog.show();
                        return beans;
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        FileSource fileSource = (FileSource) o;
                        File file = fileSource.getFile();
                        // A missing file returns null instead of throwing, so onNext shows the
                        // toast and onCompleted still closes the dialog.
                        if (file == null || !file.exists()) {
                            return null;
                        }
                        // Every preview reuses this one cache name, so any earlier copy is deleted
                        // before copying.
                        File temp = new File(AppPreferences.getStorageCachePath(),
                                "easymarkpreview.tmp");
                        if (temp.exists()) {
                            temp.delete();
                        }
                        try {
                            FileUtils.copyFile(file, temp);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed copy is reported as an unknown error, like a missing file.
                            return null;
                        }
                        // The pair's first element is the original, used for its MIME type; the
                        // second is the copy that gets opened.
                        return new Pair<>(file, temp);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Exceptions thrown inside either map step arrive here and skip onNext, so
                        // the dialog is dismissed here.
                        progressDialog.dismiss();
                        ErrorHelper.reportError(e);
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public void onNext(Object o) {
                        Pair<File, File> fileFilePair = (Pair<File, File>) o;
                        if (fileFilePair == null) {
                            Toaster.showShortRes(context, R.string.error_msg_unknow_error);
                            return;
                        }
                        String mimeType = FileUtils.getMimeType(fileFilePair.first);
                        FileUtils.openFile(context, fileFilePair.second, mimeType);
                    }
                });
        // onCompleted, onError or a user cancel all dismiss the dialog, and each of these
        // unsubscribes. After a cancel, nothing is delivered to the subscriber.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                subscriber.unsubscribe();
            }
        });
    }

    /**
     * Copies the file into the cache under the source's own name, or under a generated name when
     * that is empty. It then opens SaveFileActivity to save the copy into the external Download
     * folder under the same name.
     */
    static void saveFile(Context context, FileSource source) {
        // Show progress dialog.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.str_wait));
        final Subscription subscriber = Observable.just(source)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1() {
                    @Override
                    public Object call(Object fileSource) {
                        progressDialog.show();
                        return fileSource;
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        FileSource noteBean = (FileSource) o;
                        File file = noteBean.getFile();
                        if (file == null || !file.exists()) {
                            return null;
                        }
                        String path = file.getAbsolutePath();
                        String fileName = noteBean.getFileName();
                        // An empty name becomes a generated base name followed by the extension
                        // that FileUtils.getExtension returns for the source path, appended as
                        // returned.
                        if (TextUtils.isEmpty(fileName)) {
                            String ext = FileUtils.getExtension(path);
                            fileName = FileUtils.generateFileName() + ext;
                        }
                        // Unlike the preview path, no existing cache file with this name is
                        // deleted first.
                        File fileCopy = new File(AppPreferences.getStorageCachePath(), fileName);
                        try {
                            FileUtils.copyFile(file, fileCopy);
                        } catch (IOException e) {
                            // A copy failure is reported here and also turned into null, so the
                            // user sees the unknown-error toast as well.
                            ErrorHelper.reportError(e);
                            return null;
                        }
                        return fileCopy;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        ErrorHelper.reportError(e);
                    }

                    @Override
                    public void onNext(Object o) {
                        File file = (File) o;
                        if (file == null) {
                            Toaster.showShortRes(context, R.string.error_msg_unknow_error);
                            return;
                        }
                        // The target file keeps the cache copy's name inside the Download folder
                        // of primary external storage.
                        String rootPath = Environment.getExternalStorageDirectory()
                                .getAbsolutePath() + "/Download";
                        File targetFile = new File(rootPath, file.getName());
                        Intent intent = SaveFileActivity.newIntent(context, file, targetFile,
                                true, false, true, true);
                        context.startActivity(intent);
                    }
                });
        // As in previewFile, any dismissal cancels the subscription, including the one made by
        // onCompleted.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                subscriber.unsubscribe();
            }
        });
    }
}

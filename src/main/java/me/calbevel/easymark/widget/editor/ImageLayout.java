/*
 * Renders one image block at the draft's content width and opens a full-screen viewer when tapped.
 * initViews reads the device's largest texture size once, into a static field that every instance
 * shares. bind, reached through init and setEditorBean, then sizes the view and loads the image
 * with Glide; local files are scaled so their height stays within that limit. A tap runs
 * openPhotoView, which gets the file off the main thread through getFile, downloading remote
 * images with Glide, and then starts PhotoViewActivity.
 */
package me.calbevel.easymark.widget.editor;

import rx.schedulers.Schedulers;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;
import rx.android.schedulers.AndroidSchedulers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.elvishew.xlog.XLog;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.concurrent.ExecutionException;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.about.ThemeHelper;
import me.calbevel.easymark.activity.PhotoViewActivity;
import me.calbevel.easymark.markup.ImageBlock;
import me.calbevel.easymark.util.DisplayUtils;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.util.UrlUtils;
import me.calbevel.easymark.widget.DataImageView;
import me.calbevel.easymark.widget.IconImageView;

/**
 * Editor widget for one image block
 */
public class ImageLayout extends BaseFileLayout<ImageBlock> {
    /**
     * largest image side the device can render, read once
     */
    private static int maxImageSize;

    private DataImageView imageView;

    private IconImageView dragView;

    public ImageLayout(Context context) {
        super(context);
    }

    public ImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        // Zero means the limit has not been read yet, so only the first instance to inflate
        // queries it and later ones reuse the value.
        if (maxImageSize == 0) {
            maxImageSize = DisplayUtils.getMaxTextureSize();
        }

        imageView = (DataImageView) findViewById(R.id.edit_imageView);
        dragView = (IconImageView) findViewById(R.id.image_drag);
        dragView.setIcon(R.string.icon_editor_image_drag);
    }

    @Override
    protected void bind(ImageBlock bean, String url) {
        // bind can run through setEditorBean before init has set style. In that case nothing is
        // loaded and no click listener is set.
        if (style == null) {
            XLog.w("call init first pls");
            return;
        }

        int w = style.contentWidth;

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = w;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        imageView.setLayoutParams(params);

        imageView.setMaxWidth(w);
        // The height cap is fifty widths, so a 1000 px wide column lets the view grow to 50000 px
        // tall.
        imageView.setMaxHeight(w * 50);
        DrawableRequestBuilder request;
        if (UrlUtils.isUrl(url)) {
            request = Glide.with(getContext()).load(url);
        } else {
            File file = new File(url);
            // When the file is missing, h stays 1, so the override size is still positive and
            // Glide can show its error image.
            int h = 1;
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only the image dimensions are read and no bitmap is
                // allocated.
                BitmapFactory.decodeFile(url, options);
                // Keeps the aspect ratio at the column width: a 2000x3000 image in a 1000 px
                // column gives h = 1000*3000/2000 = 1500.
                h = (int) ((float) (w * options.outHeight) / options.outWidth);
            }
            // Shrinks both sides by the same factor when the height passes the texture limit: with
            // a limit of 4096, h = 8192 and w = 1000, the factor 0.5 gives h = 4096 and w = 500.
            if (h > maxImageSize) {
                float value1 = (float) maxImageSize / h;
                h = maxImageSize;
                w = (int) (w * value1);
            }

            // A non-positive size, for example from a zero content width, shows an error toast and
            // returns before any request or click listener is set.
            if (w <= 0 || h <= 0) {
                Toaster.showLongRes(getContext(), R.string.error_msg_unknow_error);
                return;
            }
            request = Glide.with(getContext()).load(file).override(w, h);
        }
        // Local and remote requests both get the error image and fitCenter scaling.
        request.error(R.mipmap.image_load_failed).fitCenter();

        if (ThemeHelper.isNightMode()) {
            // In night mode the loaded bitmap is darkened by a brightness offset of -0.2.
            request.bitmapTransform(new Transformation[]{new jp.filter.transform.BrightnessFilterTransformation(getContext(), -0.2f)});
        }
        request.into(imageView);

        // The listener is only reached after a request was issued, so the early returns leave any
        // earlier listener in place.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoView();
            }
        });
    }

    @Override
    public View getDragView() {
        return dragView;
    }

    private void openPhotoView() {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getString(R.string.str_wait));

        // The chain shows the dialog on the main thread, passes a null item that only triggers the
        // next step, moves to the io scheduler for getFile (which can block on a download), and
        // returns to the main thread to use the result.
        final Subscription thisSubscription = Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String s) {
                        progressDialog.show();
                        return null;
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Func1<String, File>() {
                    @Override
                    public File call(String s) {
                        return getFile();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<File>() {
                    @Override
                    public void onNext(File file) {
                        // getFile gives null when the download fails or is interrupted.
                        if (file == null) {
                            Toaster.showShortRes(getContext(), R.string.error_msg_unknow_error);
                            return;
                        }
                        PhotoViewActivity.start(getContext(), file);
                    }

                    @Override
                    public void onCompleted() {
                        // onCompleted arrives after onNext, so the dialog closes once the viewer
                        // has started or the toast has shown.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        ErrorHelper.reportError(e);
                    }
                });

        // Closing the dialog, including by backing out of it, unsubscribes so that a pending
        // result is dropped. The listener is attached after subscribe, but before the dialog
        // shows, because the first step is posted to the main thread rather than run inline.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                thisSubscription.unsubscribe();
            }
        });
    }

    @Override
    public File getFile() {
        String url = getRealURL();
        if (UrlUtils.isUrl(url)) {
            // Integer.MIN_VALUE is Glide's value for the original size. future.get() blocks until
            // the download ends, which is why openPhotoView calls this on the io scheduler.
            FutureTarget<File> future = Glide.with(getContext())
                    .load(url)
                    .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
            try {
                return future.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            // Reached after an interrupt or a failed download; the caller turns this null into an
            // error toast.
            return null;
        } else {
            // A local path is wrapped as a File without checking that it exists.
            return new File(getRealURL());
        }
    }

    @Override
    public String getFileName() {
        String temp = editorBean.getName();
        // A block without a name gets a generated name plus the extension taken from its path.
        if (TextUtils.isEmpty(temp)) {
            return FileUtils.generateName() + FileUtils.getExtension(editorBean.getPath());
        }
        return temp;
    }
}

/*
 * Static helpers the editor uses to build and launch intents and to configure markdown rendering.
 * Text sharing builds its chooser intent inside an RxJava chain, while image sharing and preview
 * build their intents directly. The renderer configuration reads colors from resources, night mode
 * from ThemeHelper and the auto-hide flag from AppPreferences, so it reflects the settings at the
 * moment it is built. The two file chooser methods form a chain: the resource variant resolves the
 * title string and hands off to the path variant, which always asks for local storage.
 */
package me.calbevel.easymark.editor;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

import java.io.File;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.about.ThemeHelper;
import me.calbevel.easymark.activity.FileChooserActivity;
import me.calbevel.easymark.activity.PreviewActivity;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.filechooser.StorageType;

public class EditorUtils {
    /**
     * 分享文本数据
     * @param text 需要分享的文本数据
     */
    public static void shareText(Context context, String text) {
        // The intent is built on the io scheduler and delivered on the main thread, where
        // startActivity runs; an exception thrown inside map reaches onError and is passed to
        // ErrorHelper rather than escaping to the caller.
        Observable
                .just(text)
                .map(o -> createTextShareIntent(context, o))
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Intent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHelper.reportError(e);
                    }

                    @Override
                    public void onNext(Intent intent) {
                        context.startActivity(intent);
                    }
                });
    }

    @NonNull
    public static Intent createImageShareIntent(Context context, String file, String title) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // The intent is handed to getShareUri before the stream extra and type are set, so
        // whatever that call changes on the intent is carried into the chooser.
        Uri uri = FileUtils.getShareUri(context, sharingIntent, new File(file));
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The MIME type is always PNG, whatever the file's extension is.
        sharingIntent.setType("image/png");
        // Wrapping in a chooser makes the system show its app picker each time instead of using a
        // saved default app; the null title leaves the picker's heading to the system.
        return Intent.createChooser(sharingIntent, null);
    }

    /**
     * 打开预览
     * @param text          预览的文本
     * @param title         标题
     * @param cssFileName   css文件名
     */
    public static void openPreview(Context context, String text, String title, String cssFileName) {
        // PreviewActivity builds the intent from the text, title and CSS name; this method only
        // starts it with the given context.
        Intent intent = PreviewActivity.createIntent(context, text, title, cssFileName);
        context.startActivity(intent);
    }

    public static Intent createTextShareIntent(Context context, String text) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        sharingIntent.setType("text/plain");

        return Intent.createChooser(sharingIntent, null);
    }

    /**
     * 创建一个 markdown render
     *
     * @return MarkdownRender
     */
    public static RxMDConfiguration createDefaultRenderer() {
        // Uses the application context held by AppPreferences, so callers without a Context get
        // the same configuration as createMarkdownRenderer.
        return createMarkdownRenderer(AppPreferences.getAppContext());
    }

    public static RxMDConfiguration createMarkdownRenderer(Context context) {
        // This one color is used for setCodeBgColor, the inline code background and the code block
        // background, so all three always match.
        int edit_background_color = ContextCompat.getColor(context, R.color.edit_font_background);
        int edit_blockquote_color = ContextCompat.getColor(context, R.color.edit_blockquotes_color);

        // Header 1 to 3 scale down in 0.1 steps from 1.3 to 1.1 times the body size, and headers 4
        // to 6 stay at 1.1.
        return new  RxMDConfiguration.Builder(context)
                .setDefaultImageSize(100, 100)
                .setBlockQuotesLineColor(edit_blockquote_color)
                .setHeader1RelativeSize(1.3f)                                                        //一级标题比例
                .setHeader2RelativeSize(1.2f)
                .setHeader3RelativeSize(1.1f)
                .setHeader4RelativeSize(1.1f)
                .setHeader5RelativeSize(1.1f)
                .setHeader6RelativeSize(1.1f)
                .setCodeBgColor(edit_background_color)                                       //背景色
                .setInlineCodeColor(ContextCompat.getColor(context, R.color.edit_inlinecode_font_color))                      //字体颜色
                /* 代码块 (要各各配套好) */
                .setTheme(ThemeHelper.isNightMode() ? new com.yydcdut.rxmarkdown.theme.DarkTheme() : new com.yydcdut.rxmarkdown.theme.LightTheme())
                .setInlineCodeBgColor(edit_background_color)
                .setCodeBlockBgColor(edit_background_color)
                .setListBulletColor(Color.BLACK)
                .setHorizontalRulesColor(Color.RED)
                /* link part */
                .setLinkUnderline(true)
                .setRxMDImageLoader(new com.yydcdut.rxmarkdown.loader.DefaultLoader(context))
                .setOnLinkClickCallback(new com.yydcdut.rxmarkdown.callback.OnLinkClickCallback() {
                    @Override
                    public void onLinkClicked(View textView, String content) {
                        // A link click only shows the link content in a short toast; nothing is
                        // opened.
                        Toaster.showShort(textView.getContext(), content);
                    }
                })
                .setAutoHideMarkdownSymbol(AppPreferences.isAutoHideMarkdownSymbol())
                .setCodeColor(ContextCompat.getColor(context, R.color.edit_code_font_color))
                .build();
    }

    /**
     * 打开一个文件选择器
     */
    public static void openFileChooserByResource(Activity activity, @StringRes int titleResId,
                                         boolean folderChooser, boolean multipleChoice, boolean createFolder,
                                         String [] oldSel, int requestCode){
        // The title is resolved through the activity's resources, so both chooser methods end in
        // the same intent.
        String title = activity.getString(titleResId);
        openFileChooserByPath(activity, title, folderChooser, multipleChoice, createFolder, oldSel, requestCode);
    }

    /**
     * 打开一个文件选择器
     */
    public static void openFileChooserByPath(Activity activity, String title,
                                                 boolean folderChooser, boolean multipleChoice, boolean createFolder,
                                                 String [] oldSel, int requestCode){
        Intent intent = FileChooserActivity.newIntent(activity, title, null,
                folderChooser, multipleChoice, createFolder, null, oldSel);
        Bundle bundle = new Bundle();
        // The "mode" extra pins the chooser to StorageType.Local; putExtras adds it to whatever
        // extras newIntent has already set.
        bundle.putSerializable("mode", StorageType.Local);
        intent.putExtras(bundle);
        // The chosen paths come back to the activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }
}

package me.calbevel.easymark.editor;

import OO.ad;
import OO.ae;
import OO.o.O.l1;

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

import com.yydcdut.rxmarkdown.o_2;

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

/**
 * Static helpers with no state.
 */
public class EditorUtils {
    /**
     * 分享文本数据
     * @param text 需要分享的文本数据
     */
    public static void shareText(Context context, String text) {
        // Errors are reported through ErrorHelper and onCompleted does nothing, because onNext has
        // already started the chooser.
        ad
                .ʻ(text)
                .ʼ(o -> createTextShareIntent(context, o))
                .ʼ(OO.O0.oo_2.ʼ())
                .ʻ(l1.ʻ())
                .ʻ(new ae<Intent>() {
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
        Uri uri = FileUtils.getShareUri(context, sharingIntent, new File(file));
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sharingIntent.setType("image/png");
        // A null title leaves the system's default chooser title.
        return Intent.createChooser(sharingIntent, null);
    }

    /**
     * 打开预览
     * @param text          预览的文本
     * @param title         标题
     * @param cssFileName   css文件名
     */
    public static void openPreview(Context context, String text, String title, String cssFileName) {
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
    public static o_2 createDefaultRenderer() {
        // Colors are resolved against the application context, not an activity, so activity theme
        // overrides do not apply.
        return createMarkdownRenderer(AppPreferences.getAppContext());
    }

    public static o_2 createMarkdownRenderer(Context context) {
        // Colors, night mode and render style are read once here. A renderer built before a theme
        // or setting change keeps the old values until it is created again.
        int edit_background_color = ContextCompat.getColor(context, R.color.edit_font_background);
        int edit_blockquote_color = ContextCompat.getColor(context, R.color.edit_blockquotes_color);

        return new  o_2.o_3(context)
                .ʻ(100, 100)
                .ʻ(edit_blockquote_color)
                .ʻ(1.3f)                                                        //一级标题比例
                .ʼ(1.2f)
                .ʽ(1.1f)
                .ʾ(1.1f)
                .ʿ(1.1f)
                .ˆ(1.1f)
                .ʼ(edit_background_color)                                       //背景色
                .ʽ(ContextCompat.getColor(context, R.color.edit_inlinecode_font_color))                      //字体颜色
                /* 代码块 (要各各配套好) */
                .ʻ(ThemeHelper.isNightMode() ? new com.yydcdut.rxmarkdown.O0.oo0() : new com.yydcdut.rxmarkdown.O0.ooo())
                .ʿ(edit_background_color)
                .ʾ(edit_background_color)
                .ˆ(Color.BLACK)
                .ˈ(Color.RED)
                /* link part */
                .ʻ(true)
                .ʻ(new com.yydcdut.rxmarkdown.o0.o_2(context))
                .ʻ(new com.yydcdut.rxmarkdown.o.oo_2() {
                    @Override
                    public void ʻ(View textView, String content) {
                        // Clicks only show the content as a short toast.
                        Toaster.showShort(textView.getContext(), content);
                    }
                })
                .ʽ(AppPreferences.getRenderStyle())
                .ˉ(ContextCompat.getColor(context, R.color.edit_code_font_color))
                .ʻ();
    }

    /**
     * 打开一个文件选择器
     */
    public static void openFileChooserByResource(Activity activity, @StringRes int titleResId,
                                         boolean folderChooser, boolean multipleChoice, boolean createFolder,
                                         String [] oldSel, int requestCode){
        // The title is resolved with the activity's resources, then the path variant opens the
        // chooser.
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
        // putExtras merges into the intent, so any "mode" already set by newIntent is overwritten
        // with Local.
        bundle.putSerializable("mode", StorageType.Local);
        intent.putExtras(bundle);
        // The result arrives in this activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }
}

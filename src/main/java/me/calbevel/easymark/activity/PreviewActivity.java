/*
 * Builds the preview layout in code: a white, padded page holding the title and a Markdown text
 * view, inside a scroll view, with a share button underneath. The raw text shows at once and is
 * then replaced by the rendered spans that RxMarkdown produces on a computation thread. The page
 * view and the title are kept in fields so that shareAsImage can capture the page and label the
 * shared image.
 */
package me.calbevel.easymark.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.yydcdut.rxmarkdown.RxMDTextView;
import com.yydcdut.rxmarkdown.RxMarkdown;
import com.yydcdut.rxmarkdown.factory.TextFactory;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.about.ImageHelper;
import me.calbevel.easymark.editor.EditorUtils;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.util.Toaster;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Shows a note rendered from its Markdown (title above the text) and shares it as an image: the
 * rendered page is captured (ImageHelper), saved as a PNG in the cache and sent with ACTION_SEND.
 */
public class PreviewActivity extends AppCompatActivity {
    private static final String EXTRA_TITLE = "preview_title";
    private static final String EXTRA_CONTENT = "preview_content";
    private static final String EXTRA_ROOT = "preview_root";

    /**
     * This is the inner page layout, not the scroll view, so a capture holds the whole note and
     * not only the part on screen.
     */
    private View page;
    private String title;

    /**
     * rootDir is the note's folder, against which the note's relative asset paths resolve.
     */
    public static Intent createIntent(Context context, String title, String content, String rootDir) {
        Intent intent = new Intent(context, PreviewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_CONTENT, content);
        intent.putExtra(EXTRA_ROOT, rootDir);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getIntent().getStringExtra(EXTRA_TITLE);
        String content = getIntent().getStringExtra(EXTRA_CONTENT);
        String rootDir = getIntent().getStringExtra(EXTRA_ROOT);
        setTitle(R.string.edit_preview_title);

        // 16dp converted to pixels for the current screen density, e.g. 32 at a density of 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout pageLayout = new LinearLayout(this);
        pageLayout.setOrientation(LinearLayout.VERTICAL);
        pageLayout.setBackgroundColor(Color.WHITE);
        pageLayout.setPadding(padding, padding, padding, padding);
        page = pageLayout;

        TextView titleView = new TextView(this);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setTextColor(Color.BLACK);
        titleView.setText(title);
        // An empty or null title is hidden, so the page starts directly with the text.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        pageLayout.addView(titleView);

        final RxMDTextView contentView = new RxMDTextView(this);
        contentView.setTextColor(Color.BLACK);
        // The stored edit font size is applied as a pixel value.
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppPreferences.getEditFontSize());
        contentView.setTypeface(AppPreferences.getEditFontStyle().getTypeface());
        // The unrendered text stays visible until the rendered version arrives, and it stays if
        // rendering fails.
        contentView.setText(content);
        pageLayout.addView(contentView);
        scrollView.addView(pageLayout);
        // A height of zero with weight 1 gives the scroll view all the height the button leaves
        // over, which keeps the button at the bottom.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button share = new Button(this);
        share.setId(R.id.action_share_as_image);
        share.setText(R.string.edit_share_as_image);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAsImage();
            }
        });
        root.addView(share);
        setContentView(root);

        // An image's relative path reaches the loader resolved against the note's folder.
        RxMarkdown.with(content == null ? "" : content.replaceAll("(!\\[[^\\]\\n]*\\]\\()(?![\\w+.-]+:|/)",
                "$1" + java.util.regex.Matcher.quoteReplacement(rootDir + "/")), this)
                .config(EditorUtils.createMarkdownRenderer(this))
                .factory(TextFactory.create())
                .intoObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CharSequence>() {
                    @Override
                    public void call(CharSequence text) {
                        // observeOn delivers this on the main thread, so the view can be updated
                        // here.
                        contentView.setText(text, TextView.BufferType.SPANNABLE);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        // A rendering error is only reported; the raw text already shown remains.
                        ErrorHelper.reportError(e);
                    }
                });
    }

    /**
     * Captures the rendered page and shares the PNG; a page too large for a bitmap shows a toast.
     */
    void shareAsImage() {
        // The bitmap is saved under the app's cache path, and the returned file path and the title
        // go into the share intent.
        try {
            Bitmap bitmap = ImageHelper.captureView(page);
            String path = ImageHelper.saveBitmap(bitmap, AppPreferences.getStorageCachePath(this));
            startActivity(EditorUtils.createImageShareIntent(this, path, title));
        } catch (RuntimeException e) {
            Toaster.showLong(this, e.getMessage());
        }
    }
}

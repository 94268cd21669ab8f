// Stand-in for RxMarkdown's entry point (RxMarkdown is not served by Maven Central).
package com.yydcdut.rxmarkdown;

import android.content.Context;

import com.yydcdut.rxmarkdown.factory.MarkdownFactory;
import com.yydcdut.rxmarkdown.factory.TextFactory;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Renders Markdown: {@link #with(String, Context)} renders a text for a TextView, {@link
 * #live(RxMDEditText)} styles an editor and keeps it styled while it is edited.
 */
public class RxMarkdown {
    private final String content;
    private final Context context;
    private final RxMDEditText editText;
    private RxMDConfiguration config;
    private MarkdownFactory factory = TextFactory.create();

    private RxMarkdown(String content, Context context, RxMDEditText editText) {
        this.content = content;
        this.context = context;
        this.editText = editText;
    }

    public static RxMarkdown with(String content, Context context) {
        return new RxMarkdown(content, context, null);
    }

    public static RxMarkdown live(RxMDEditText editText) {
        return new RxMarkdown(null, editText.getContext(), editText);
    }

    public RxMarkdown config(RxMDConfiguration config) {
        this.config = config;
        return this;
    }

    public RxMarkdown factory(MarkdownFactory factory) {
        this.factory = factory;
        return this;
    }

    /**
     * Emits the rendered text once and completes. For live() the editor is styled (on the thread
     * that subscribes, which must be the main thread) and then emits its text.
     */
    public Observable<CharSequence> intoObservable() {
        final RxMDConfiguration configuration = config != null ? config
                : new RxMDConfiguration.Builder(context).build();
        return Observable.fromCallable(new Callable<CharSequence>() {
            @Override
            public CharSequence call() {
                if (editText != null) {
                    editText.startLive(configuration);
                    return editText.getText();
                }
                String text = content == null ? "" : content;
                if (factory != null && factory.isEditable()) {
                    android.text.SpannableStringBuilder builder = new android.text.SpannableStringBuilder(text);
                    MarkdownRenderer.renderInPlace(builder, configuration, false, -1);
                    return builder;
                }
                return MarkdownRenderer.renderForReading(text, configuration);
            }
        });
    }
}

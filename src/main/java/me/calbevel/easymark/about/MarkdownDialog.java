/*
 * Shows a dialog whose message first reads a loading text, then replaces it with Markdown rendered
 * on a computation thread. The shorter entry points resolve string resources and add a single
 * close button before delegating to the full method. The render subscription is tied to the dialog
 * and unsubscribed when the dialog is dismissed.
 */
package me.calbevel.easymark.about;

import rx.Subscriber;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.TextView;

import com.yydcdut.rxmarkdown.factory.TextFactory;

import me.calbevel.easymark.R;
import me.calbevel.easymark.widget.CustomAlertDialogBuilder;

public class MarkdownDialog {

    public static void showMarkdownDialogWithTitleRes(Context context, int titleRes, String content, com.yydcdut.rxmarkdown.RxMDConfiguration config) {
        showMarkdownDialogWithClose(context, context.getString(titleRes), content, config);
    }

    public static void showMarkdownDialogWithResIds(Context context, int titleRes, int contentRes, com.yydcdut.rxmarkdown.RxMDConfiguration config) {
        showMarkdownDialogWithClose(context, context.getString(titleRes), context.getString(contentRes), config);
    }

    public static void showMarkdownDialogWithClose(Context context, String title, String content, com.yydcdut.rxmarkdown.RxMDConfiguration config) {
        // The close button has no listener; clicking an AlertDialog button dismisses it, which
        // also triggers the unsubscribe.
        showMarkdownDialog(context, title, content, config, context.getString(R.string.str_close), null, null, null, null, null);
    }

    public static void showMarkdownDialog(Context context, String title, String content, com.yydcdut.rxmarkdown.RxMDConfiguration config, String buttonOneTitle, DialogInterface.OnClickListener buttonOneListener,
                                          String buttonTwoTitle, DialogInterface.OnClickListener buttonTwoListener, String buttonThreeTitle, DialogInterface.OnClickListener buttonThreeListener) {
        // Null or empty content shows nothing, not even the loading dialog.
        if (TextUtils.isEmpty(content)) {
            return;
        }

        // 创建一个Loading界面
        AlertDialog.Builder builder = new CustomAlertDialogBuilder(context).setTitle(title).setMessage(R.string.str_loading);
        if (buttonOneTitle != null) {
            builder.setPositiveButton(buttonOneTitle, buttonOneListener);
        }
        if (buttonTwoTitle != null) {
            builder.setNegativeButton(buttonTwoTitle, buttonTwoListener);
        }
        if (buttonThreeTitle != null) {
            builder.setNeutralButton(buttonThreeTitle, buttonThreeListener);
        }
        AlertDialog dialog = builder.show();
        dialog.show();

        // Without a window there is no message view to fill, so the dialog is closed and no
        // rendering starts.
        if (dialog.getWindow() == null) {
            dialog.dismiss();
            return;
        }
        // 获取对话框默认的TextView
        final TextView message = (TextView) dialog.getWindow().findViewById(android.R.id.message);
        // The platform message TextView exists because setMessage was called on the builder.
        message.setTextSize(14f);
        message.setLineSpacing(0, 1.3f);

        // 创建订阅者
        Subscriber subscriber = new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onNext(Object object) {
                // Each emitted item is the rendered text, set as spannable so its Markdown styling
                // spans apply. Errors are ignored, which leaves the loading text showing.
                setText((CharSequence) object);
            }

            public void setText(CharSequence charSequence) {
                // 设置文本
                message.setText(charSequence, TextView.BufferType.SPANNABLE);
            }
        };

        // 根据上下文创建配置信息
        if (config == null) {
            // A default configuration is built only when the caller passes null, with level-one
            // headers at 1.2 times normal size.
            config = new com.yydcdut.rxmarkdown.RxMDConfiguration.Builder(context).setHeader1RelativeSize(1.2f).setDebug(false).build();
        }

        // 后台加载
        com.yydcdut.rxmarkdown.RxMarkdown.with(content, context)
                .config(config) // 配置信息
                .factory(TextFactory.create())
                .intoObservable().subscribeOn(rx.schedulers.Schedulers.computation())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        // 对话框关闭时取消订阅
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops a late result from writing into the dismissed dialog's TextView.
                subscriber.unsubscribe();
            }
        });
    }
}

/*
 * Fetches a remote JSON description of the latest version and, if it is newer than the installed
 * app, shows a persistent snackbar whose button opens a store page. checkForUpdate runs only for
 * Chinese locales and at most once a day. The download runs on an IO thread and the result arrives
 * on the main thread. Each version name is announced once; this is tracked in the "updatecheck"
 * preferences next to the last check time.
 */
package me.calbevel.easymark.about;

import rx.Observable;
import rx.Subscriber;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.util.Toaster;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    /**
     * 更新信息
     */
    public static class UpdateInfo {
        private int versionCode;
        private String versionName;
        private String content;

        /**
         * versionCode, versionName and content are all required. A missing field throws
         * JSONException, and any fields read before it stay set.
         */
        UpdateInfo parseJson(String content) throws JSONException {
            JSONObject jsonObject = new JSONObject(content);
            versionCode = jsonObject.getInt("versionCode");
            versionName = jsonObject.getString("versionName");
            this.content = jsonObject.getString("content");
            return this;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public String getContent() {
            return content;
        }
    }

    /**
     * 获取版本更新信息
     */
    public static Observable<UpdateInfo> fetchUpdateInfo() {
        // A stored update_check_url preference overrides the built-in resource URL. For Chinese
        // locales _zh_rCN is appended, so a URL ending in /info becomes /info_zh_rCN.
        String url = android.preference.PreferenceManager.getDefaultSharedPreferences(AppPreferences.getAppContext()).getString("update_check_url", AppPreferences.getString(R.string.update_check_url));
        if (AppPreferences.isChineseLocale()) {
            url += "_zh_rCN";
        }
        // Nothing is fetched until something subscribes. An IOException is wrapped so RxJava
        // delivers it to onError, while a JSON parse failure emits null instead.
        return Observable.just(url)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .map(new rx.functions.Func1<String, UpdateInfo>() {
                    @Override
                    public UpdateInfo call(String s) {
                        try {
                            return downloadUpdateInfo(s);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    public static void checkForUpdate(final Context context, final View view) {
        // 只有中文才能获取更新
        if (!AppPreferences.isChineseLocale()) {
            return;
        }

        // 一天内已经检查过，则跳过
        final SharedPreferences prefs = context.getSharedPreferences("updatecheck", Context.MODE_PRIVATE);
        // 0 means never checked. check_date is written only on
        // completion, so a failed fetch is retried on the next call.
        Long lastUpdateCheckTime = prefs.getLong("check_date", 0L);
        if (lastUpdateCheckTime != 0L) {
            // With DAY_IN_MILLIS at 86,400,000, a check completed at time T is skipped until T +
            // 86,400,000.
            if (System.currentTimeMillis() < lastUpdateCheckTime + DateUtils.DAY_IN_MILLIS) {
                return;
            }
        }

        // 加载更新
        fetchUpdateInfo().subscribe(new Subscriber<UpdateInfo>() {
            @Override
            public void onCompleted() {
                // Completion follows onNext even when the info was null, already seen or not
                // newer, so those cases also count as that day's check.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("check_date", System.currentTimeMillis());
                editor.apply();
            }

            @Override
            public void onError(Throwable throwable) {
                // A throwable with a message is reported without a toast, and check_date stays
                // unchanged.
                ErrorHelper.reportErrorOptionalToast(throwable, false);
            }

            @Override
            public void onNext(UpdateInfo updateInfo) {
                if (updateInfo != null) {
                    // 检测是否已经显示过这条信息
                    if (prefs.contains(updateInfo.getVersionName())) {
                        return;
                    }
                    // 将此版本信息标记为已经查看过
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(updateInfo.getVersionName(), true);
                    editor.apply();

                    int versionCode;
                    int newVersionCode;
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        // 第一步检测版本名字是否相同
                        if (packageInfo.versionName.equals(updateInfo.getVersionName())) {
                            return;
                        }
                        versionCode = packageInfo.versionCode;
                        newVersionCode = updateInfo.getVersionCode();
                    } catch (Exception e) {
                        // A failure reading the package info is reported without a toast, and no
                        // snackbar appears.
                        ErrorHelper.reportErrorOptionalToast(e, false);
                        return;
                    }
                    // 检测版本号是否更老
                    if (versionCode >= newVersionCode) {
                        return;
                    }
                    // 显示更新信息
                    showUpdateSnackbar(view, updateInfo);
                }
            }
        });
    }

    /**
     * 显示新版本信息
     */
    private static void showUpdateSnackbar(View view, final UpdateInfo updateInfo) {
        // Each # in the remote content becomes a line break. The format takes the version name
        // first and the content second.
        String content = String.format(view.getContext().getString(R.string.msg_update_checker_newversion),
                updateInfo.getVersionName(), updateInfo.getContent().replace("#", "\n"));
        // Integer.MAX_VALUE as the duration keeps the snackbar up until it is dismissed or
        // replaced.
        Snackbar snackbar = Snackbar.make(view, content, Integer.MAX_VALUE)
                .setAction(R.string.str_update, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMarketPage(v.getContext());
                    }
                });
        // 为Snackbar添加最大行数，使得Snackbar能拥有多行显示
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        // Allows up to five lines of release notes; longer text is cut off.
        textView.setMaxLines(5);
        snackbar.show();
    }

    private static void openMarketPage(Context context) {
        // 构造打开GooglePlay的activity信息
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // 如果是GooglePlay渠道，构造网页访问样式
            if ("GooglePlay".equalsIgnoreCase(AppPreferences.getChannel())) {
                try {
                    // Without a store app, the build channel decides which web page to open. If no
                    // app handles that either, the URL is shown in a toast so the user can open it
                    // by hand.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                } catch (Exception e2) {
                    Toaster.showLong(context, "http://play.google.com/store/apps/details?id=" + context.getPackageName());
                }
            } else {
                // 访问酷安
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.coolapk.com/apk/" + context.getPackageName())));
                } catch (Exception ex) {
                    Toaster.showLong(context, "http://www.coolapk.com/apk/" + context.getPackageName());
                }
            }
        }
    }

    /**
     * Network failures propagate as IOException, and the connection is disconnected even when
     * reading fails. A body that is not valid update JSON returns null.
     */
    private static UpdateInfo downloadUpdateInfo(String url) throws IOException {
        URL realUrl = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) realUrl.openConnection();
        String content;
        try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
            content = readStream(in);
        } finally {
            urlConnection.disconnect();
        }
        UpdateInfo updateInfo = new UpdateInfo();
        try {
            return updateInfo.parseJson(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads one byte at a time until end of stream, relying on the buffered wrapper to keep this
     * cheap. The bytes are decoded with the platform default charset, which is UTF-8 on Android.
     */
    private static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i = is.read();
        while (i != -1) {
            bo.write(i);
            i = is.read();
        }
        return bo.toString();
    }
}

package me.calbevel.easymark.about;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.IOException;

import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.util.DateUtils;

//==================================================================================================
public class LogUtils {

    public static void initLogger(final Application application) {
        com.O.o.ii.ʻ(new com.O.o.oo0.o_2().ʻ(4).ʻ("EMTAG").ˆ(),
                new com.O.o.o0.oo_2() {
                    // Every message sent to this printer is dropped.
                    final com.O.o.o0.oo_2 printer = new com.O.o.o0.o_2();

                    @Override
                    public void ʻ(int logLevel, String tag, String msg) {
                        // 不输出
                    }
                },
                new com.O.o.o0.oo_2() {
                    com.O.o.o0.oo_2 filePrinter;
                    com.O.o.o.o0o formatter = new com.O.o.o.o0o() {
                        @Override
                        public CharSequence ʻ(int lvl, String tag, String msg) {
                            String date = DateUtils.formatDateWithPattern(
                                    System.currentTimeMillis(), "MM-dd HH:mm:ss.SSS");
                            // Each line is the timestamp, level, tag and message, joined by "|".
                            return date + "|" + com.O.o.o00.ʻ(lvl) + "|" + tag + "|" + msg;
                        }
                    };

                    {
                        // Built once per printer instance; files go to "emlog" under the storage
                        // cache path.
                        filePrinter = new com.O.o.o0.o.o_2.o_3(getLogDir(application).getAbsolutePath())
                                .ʻ(new com.O.o.o0.o.O.o0_2("log"))
                                .ʻ(formatter)
                                .ʻ();
                    }

                    @Override
                    public void ʻ(int logLevel, String tag, String msg) {
                        // The preference is checked on every message, so switching it applies
                        // without a restart.
                        if (AppPreferences.isFileLogEnabled()) {
                            filePrinter.ʻ(logLevel, tag, msg);
                        }
                    }
                });
    }

    // ---------------------------------------------------------------------------------------------

    private static File getLogDir(Context application) {
        return new File(AppPreferences.getStorageCachePath(application), "emlog");
    }

    /**
     * 导出Logger日志
     * @return 压缩文件，压缩失败时返回日志文件
     */
    public static File exportLogZip(Context context) {
        File file = new File(AppPreferences.getStorageCachePath(context), "log.zip");
        try {
            // Zips the whole "emlog" directory into "log.zip" in the cache path.
            com.O.o.i.ʻ(getLogDir(context).getAbsolutePath(), file.getAbsolutePath());
        } catch (IOException e) {
            // If zipping fails, the raw "log" file is returned instead; it may not exist.
            file = new File(getLogDir(context), "log");
        }
        return file;
    }

    /**
     * 提供简单的Tag构造方法。
     * @param simpleTag 子标签
     * @return 完整TAG
     */
    public static String tag(String simpleTag) {
        // Prefix matches the "EMTAG" tag given to the logger in initLogger.
        return "EMTAG-" + simpleTag;
    }
}

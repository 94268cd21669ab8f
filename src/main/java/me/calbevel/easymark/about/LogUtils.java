/*
 * Sets up the xlog logger for the app and provides helpers for log tags and for exporting the log
 * file. initLogger installs two printers: one drops every message, and the other appends formatted
 * lines to a single file under the storage cache directory, but only while the file-log preference
 * is on. exportLogZip packs that directory into a zip.
 */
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
        // Messages below INFO are filtered by this configuration before any printer sees them, and
        // the default tag EMTAG matches the prefix built by tag().
        com.elvishew.xlog.XLog.init(new com.elvishew.xlog.LogConfiguration.Builder().logLevel(com.elvishew.xlog.LogLevel.INFO).tag("EMTAG").build(),
                new com.elvishew.xlog.printer.Printer() {
                    final com.elvishew.xlog.printer.Printer printer = new com.elvishew.xlog.printer.AndroidPrinter();

                    @Override
                    public void println(int logLevel, String tag, String msg) {
                        // 不输出
                    }
                },
                new com.elvishew.xlog.printer.Printer() {
                    com.elvishew.xlog.printer.Printer filePrinter;
                    com.elvishew.xlog.flattener.Flattener formatter = new com.elvishew.xlog.flattener.Flattener() {
                        @Override
                        public CharSequence flatten(int lvl, String tag, String msg) {
                            String date = DateUtils.formatDateWithPattern(
                                    System.currentTimeMillis(), "MM-dd HH:mm:ss.SSS");
                            // Each line is the date, short level name, tag and message joined by
                            // pipes, with the date in month-day hour:minute:second.millis form.
                            return date + "|" + com.elvishew.xlog.LogLevel.getShortLevelName(lvl) + "|" + tag + "|" + msg;
                        }
                    };

                    {
                        // Runs when this printer is constructed, after the formatter field above
                        // is set, because Java runs field initialisers and instance blocks in
                        // textual order; moving this block above that field would pass a null
                        // flattener.
                        filePrinter = new com.elvishew.xlog.printer.file.FilePrinter.Builder(getLogDir(application).getAbsolutePath())
                                .fileNameGenerator(new com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator("log"))
                                .logFlattener(formatter)
                                .build();
                    }

                    @Override
                    public void println(int logLevel, String tag, String msg) {
                        // The preference is checked on every message, so toggling it takes effect
                        // without reinitialising the logger.
                        if (AppPreferences.isFileLogEnabled()) {
                            filePrinter.println(logLevel, tag, msg);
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
            com.elvishew.xlog.LogUtils.compress(getLogDir(context).getAbsolutePath(), file.getAbsolutePath());
        } catch (IOException e) {
            // If compression fails, the single log file is returned instead; its name matches the
            // fixed name given to the file printer.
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
        // For example, tag("Sync") gives EMTAG-Sync.
        return "EMTAG-" + simpleTag;
    }
}

/*
 * Turns failures into user-facing text and sends them to a toast, a log, a confirmation dialog or
 * the crash reporter. Task errors are built from a string template chosen by the task's mode,
 * filled with the repository name and the task name. WebDav errors map HTTP status 401 to a
 * localized message. The reporting methods take the application context from AppPreferences, so it
 * must be set before they run.
 */
package me.calbevel.easymark.about;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.repository.CloudRepository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.cloud.task.CloudSyncManager;
import me.calbevel.easymark.cloud.task.CloudSyncManager.TaskInfo;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.widget.CustomAlertDialogBuilder;

public class ErrorHelper {
    /**
     * Returns null in four cases: taskId is -1, no task matches, the mode gives no template, or
     * the repository is not found. Modes 1 and 4 share the modify template and modes 3 and 5 share
     * the delete template.
     */
    public static String getTaskErrorMessage(long taskId) {
        String messagetpl = null;
        if (taskId != -1L) {
            // 找出对应的task，然后获取错误提示
            TaskInfo task = CloudSyncManager.getTask(taskId);
            if (task != null) {
                switch (task.getMode()) {
                    case 1:
                        messagetpl = AppPreferences.getString(R.string.error_msg_cloud_storage_service_task_error_modify);
                        break;
                    case 2:
                        messagetpl = AppPreferences.getString(R.string.error_msg_cloud_storage_service_task_error_rename);
                        break;
                    case 3:
                        messagetpl = AppPreferences.getString(R.string.error_msg_cloud_storage_service_task_error_delete);
                        break;
                    case 4:
                        messagetpl = AppPreferences.getString(R.string.error_msg_cloud_storage_service_task_error_modify);
                        break;
                    case 5:
                        messagetpl = AppPreferences.getString(R.string.error_msg_cloud_storage_service_task_error_delete);
                        break;
                }
            }
            // 获取服务名称
            if (!TextUtils.isEmpty(messagetpl)) {
                // task cannot be null here, because a non-empty template is only set inside the
                // task != null branch.
                CloudRepository repository = (CloudRepository) RepositoryDbMigrator.findRepositoryById(task.getRepoid());
                if (repository != null) {
                    // The template takes the repository name first and the task name second.
                    return String.format(messagetpl, repository.getName(), task.getName());
                }
            }
        }
        return null;
    }

    public static void reportError(Throwable throwable) {
        reportErrorOptionalToast(throwable, true);
    }

    /**
     * A null throwable, or one whose message is null, shows the generic unknown-error toast even
     * when showToast is false, and nothing is sent to the crash reporter. Otherwise the message is
     * toasted only when asked, and the exception is posted as a caught exception.
     */
    public static void reportErrorOptionalToast(Throwable throwable, boolean showToast) {
        if (throwable == null || throwable.getMessage() == null) {
            Toaster.showLongRes(AppPreferences.getAppContext(), R.string.error_msg_unknow_error);
            return;
        }
        if (showToast) {
            Toaster.showLong(AppPreferences.getAppContext(), throwable.getMessage());
        }
        CrashReport.postCatchedException(throwable);
    }

    /**
     * 输出错误日志
     *
     * @param tag     日志的Tag
     * @param message 日志
     */
    public static void logError(String tag, String message) {
        logErrorWithDialog(tag, message, null, false, null);
    }


    /**
     * 输出日志，同时显示对话框
     */
    public static void logErrorWithDialog(final String tag, final String message, Activity activity, boolean isShowDialog, String title) {
        // 输出Log
        com.elvishew.xlog.XLog.tag(tag).e(message);

        // 不需要显示对话框，或者activity不可用时，只写日志
        if (!isShowDialog || activity == null || !(activity instanceof AppCompatActivity)) {
            // Any activity that is not an AppCompatActivity, including null, skips the dialog and
            // writes straight to the crash reporter's log.
            BuglyLog.e(tag, message);
            return;
        }

        // 显示对话框，确认后写日志
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
        // With a dialog, the crash-reporter entry is written only if the user accepts; cancelling
        // leaves only the XLog entry written above.
        builder.setTitle(title);
        builder.setCancelableOnTouchOutside(true);
        builder.setCancelable(true);
        builder.setAcceptButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BuglyLog.e(tag, message);
                dialog.dismiss();
            }
        });
        builder.setCancelButton();
        builder.show();
    }

    /**
     * 获取错误提示信息
     */
    public static String getErrorMessage(Throwable throwable) {
        // Throwables other than a WebDav SardineException yield their raw message, which may be
        // null.
        if (throwable instanceof com.github.sardine.impl.SardineException) {
            return getWebDavErrorMessage((com.github.sardine.impl.SardineException) throwable);
        } else {
            return throwable.getMessage();
        }
    }

    /**
     * 获取WebDav错误信息
     */
    private static String getWebDavErrorMessage(com.github.sardine.impl.SardineException exception) {
        Context context = AppPreferences.getAppContext();
        // Only status 401 gets a localized text; any other code, for example 404, falls through to
        // the exception's own message.
        switch (exception.getStatusCode()) {
            case 401:
                return context.getString(R.string.err_webdav_unauthorized);
        }
        return exception.getMessage();
    }
}

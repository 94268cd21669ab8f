package me.calbevel.easymark.ui.notes;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;

/**
 * Details of a failed sync task: what the task was doing (from its task index, while the task is
 * still known) and the error text it reported.
 */
public class ServiceTaskErrorDialog extends DialogFragment {
    private static final String ARG_TASK_INDEX = "task_index";
    private static final String ARG_MESSAGE = "message";

    public static ServiceTaskErrorDialog newInstance(long taskIndex, String message) {
        ServiceTaskErrorDialog dialog = new ServiceTaskErrorDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_TASK_INDEX, taskIndex);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        long taskIndex = args == null ? -1L : args.getLong(ARG_TASK_INDEX, -1L);
        String message = args == null ? null : args.getString(ARG_MESSAGE);

        StringBuilder text = new StringBuilder();
        String task = ErrorHelper.getTaskErrorMessage(taskIndex);
        if (!TextUtils.isEmpty(task)) {
            text.append(task);
        }
        if (!TextUtils.isEmpty(message)) {
            if (text.length() > 0) {
                text.append("\n\n");
            }
            text.append(message);
        }
        if (text.length() == 0) {
            text.append(getString(R.string.error_msg_cloud_storage_sync_failed));
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.service_task_error_title)
                .setMessage(text.toString())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

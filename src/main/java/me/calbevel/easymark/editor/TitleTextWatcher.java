/*
 * Warns with toasts as a title is typed: on each change that leaves the title longer than 200 as
 * counted by DescriptionFormatter.getLength, and on each change whose trimmed text fails
 * FileUtils.isValidFileName. It only warns and never edits or blocks the text.
 */
package me.calbevel.easymark.editor;

import android.text.Editable;
import android.text.TextWatcher;

import me.calbevel.easymark.util.DescriptionFormatter;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.AppPreferences;

/**
 * 标题文本监听
 */

public class TitleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        String title =  charSequence.toString();
        // Empty text is skipped, so clearing the field shows no warning.
        if (title.length() < 1)return;
        // The two checks run independently, so one keystroke can show both toasts; the same 200 is
        // formatted into the message.
        if (DescriptionFormatter.getLength(title) > 200) {
            Toaster.showShort(AppPreferences.getAppContext
                    (), String.format(AppPreferences.getAppContext().getString(R.string
                    .toast_edit_title_so_long), 200));
        }
        if (!FileUtils.isValidFileName(title.trim())) {
            Toaster.showShortRes(AppPreferences.getAppContext(), R.string
                    .toast_edit_title_illegal_character);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}

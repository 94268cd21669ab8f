/*
 * An RxMDEditText that, from Lollipop on, reapplies its line spacing after every text change. It
 * first resets the spacing to the defaults, then restores the saved extra and multiplier.
 */
package me.calbevel.easymark.editor2;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.yydcdut.rxmarkdown.RxMDEditText;

class LineSpacingEditText extends RxMDEditText {

    LineSpacingEditText(Context context) {
        super(context);
        fixLineSpacing(this);
    }

    void fixLineSpacing(final EditText editText) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                float extra = editText.getLineSpacingExtra();
                float multiplier = editText.getLineSpacingMultiplier();
                // TextView ignores setLineSpacing when the values are unchanged, so resetting to 0
                // and 1 first makes the second call take effect.
                editText.setLineSpacing(0.0f, 1.0f);
                editText.setLineSpacing(extra, multiplier);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

}

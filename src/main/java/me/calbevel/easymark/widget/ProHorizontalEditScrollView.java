/*
 * Frame layout holding ten key views; tapping a key inserts that key's own text at the cursor of
 * the EditText in the attached EditTextHolder. The keys are wired up once inflation finishes, and
 * the editor field must be set before any key is tapped.
 */
package me.calbevel.easymark.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.calbevel.easymark.R;
import me.calbevel.easymark.editor2.EditTextHolder;

public class ProHorizontalEditScrollView extends FrameLayout implements View.OnClickListener {

    /**
     * Package-private and assigned from outside; onClick reads it on every tap.
     */
    EditTextHolder editor;

    public ProHorizontalEditScrollView(Context context) {
        super(context);
    }

    public ProHorizontalEditScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProHorizontalEditScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // All ten ids must exist among the inflated children, because the result of findViewById
        // is used without a check.
        findViewById(R.id.action_code_0).setOnClickListener(this);
        findViewById(R.id.action_code_1).setOnClickListener(this);
        findViewById(R.id.action_code_2).setOnClickListener(this);
        findViewById(R.id.action_code_3).setOnClickListener(this);
        findViewById(R.id.action_code_4).setOnClickListener(this);
        findViewById(R.id.action_code_5).setOnClickListener(this);
        findViewById(R.id.action_code_6).setOnClickListener(this);
        findViewById(R.id.action_code_7).setOnClickListener(this);
        findViewById(R.id.action_code_8).setOnClickListener(this);
        findViewById(R.id.action_code_9).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (!(v instanceof TextView)) return;

        // Insert the tapped key's text at the cursor
        TextView text = (TextView) v;
        // Selection start is -1 when the field has no cursor, and then nothing is inserted. The
        // text goes in before any selected range rather than replacing it: "ab" with the cursor at
        // 1 and key "#" becomes "a#b".
        int start = editor.getEditText().getSelectionStart();
        if (start == -1) return;
        Editable editable = editor.getEditText().getText();
        editable.insert(start, text.getText().toString());
    }
}

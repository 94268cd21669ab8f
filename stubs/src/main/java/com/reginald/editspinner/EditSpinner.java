// Stand-in for EditSpinner (com.reginald.editspinner.EditSpinner): an editable text field that also
// offers a drop-down list of preset values. Only the members the app calls (constructors,
// setAdapter) are here; a tap on the field opens the list and a picked row fills the field.
package com.reginald.editspinner;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class EditSpinner extends AppCompatEditText {

    private ListAdapter adapter;
    private ListPopupWindow popup;

    public EditSpinner(Context context) {
        super(context);
        init();
    }

    public EditSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (popup != null) {
            popup.setAdapter(adapter);
        }
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void showDropDown() {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        if (popup == null) {
            popup = new ListPopupWindow(getContext());
            popup.setAnchorView(this);
            popup.setModal(true);
            popup.setAdapter(adapter);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Object item = adapter.getItem(position);
                    setText(item == null ? null : item.toString());
                    setSelection(length());
                    popup.dismiss();
                }
            });
        }
        popup.show();
    }

    public void dismissDropDown() {
        if (popup != null) {
            popup.dismiss();
        }
    }
}

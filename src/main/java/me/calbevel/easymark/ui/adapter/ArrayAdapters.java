package me.calbevel.easymark.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Builds list adapters from array resources.
 */
public class ArrayAdapters {

    /**
     * One row per entry of the string array arrayRes, each inflated from rowLayout (a layout whose
     * root, or android.R.id.text1, is a TextView).
     */
    public static ArrayAdapter<CharSequence> createAdapter(Context context, int arrayRes, int rowLayout) {
        return ArrayAdapter.createFromResource(context, arrayRes, rowLayout);
    }
}

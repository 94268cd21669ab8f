// Stand-in for BottomSheetBuilder (not served by Maven Central); hands on to design's BottomSheetDialog.
package com.github.rubensousa.bottomsheetbuilder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a bottom sheet dialog listing the visible items of a menu (icon and title); a tap tells
 * the listener and closes the sheet.
 */
public class BottomSheetBuilder {
    public static final int MODE_LIST = 0;

    private final Context context;
    private int mode = MODE_LIST;
    private Menu menu;
    private BottomSheetItemClickListener itemClickListener;

    public BottomSheetBuilder(Context context) {
        this.context = context;
    }

    /** Only the list mode (0) is drawn. */
    public BottomSheetBuilder setMode(int mode) {
        // The mode is stored but never read, so every mode is drawn as a plain list. The library
        // also lays out grid and sheet modes.
        this.mode = mode;
        return this;
    }

    public BottomSheetBuilder setMenu(Menu menu) {
        this.menu = menu;
        return this;
    }

    public BottomSheetBuilder setItemClickListener(BottomSheetItemClickListener listener) {
        this.itemClickListener = listener;
        return this;
    }

    public BottomSheetMenuDialog createDialog() {
        final BottomSheetMenuDialog dialog = new BottomSheetMenuDialog(context);
        LinearLayout list = new LinearLayout(dialog.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                if (!item.isVisible()) {
                    continue;
                }
                TextView row = new TextView(dialog.getContext());
                row.setText(item.getTitle());
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(padding, padding, padding, padding);
                row.setCompoundDrawablePadding(padding);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (itemClickListener != null) {
                            itemClickListener.onBottomSheetItemClick(item);
                        }
                    }
                });
                list.addView(row);
            }
        }
        dialog.setContentView(list);
        return dialog;
    }
}

// Stand-in for NavigationTabStrip (com.gigamole.navigationtabstrip), a tab strip library not served
// by Maven Central. Written from the app's calls: titles, selecting a tab, and the selection listener.
package com.gigamole.navigationtabstrip;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of equally wide titles; the selected one is bold and fully opaque. A tap on a title (or
 * setTabIndex) selects it and tells the listener: start, then end of the selection.
 */
public class NavigationTabStrip extends LinearLayout {

    public interface OnTabStripSelectedIndexListener {
        void onStartTabSelected(String title, int index);

        void onEndTabSelected(String title, int index);
    }

    private String[] titles = new String[0];
    private int tabIndex = 0;
    private OnTabStripSelectedIndexListener listener;

    public NavigationTabStrip(Context context) {
        this(context, null);
    }

    public NavigationTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTitles(String... titles) {
        this.titles = titles == null ? new String[0] : titles;
        removeAllViews();
        for (int i = 0; i < this.titles.length; i++) {
            final int index = i;
            TextView title = new TextView(getContext());
            title.setText(this.titles[i]);
            title.setGravity(Gravity.CENTER);
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            title.setPadding(0, padding, 0, padding);
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTabIndex(index, false);
                }
            });
            addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        if (tabIndex >= this.titles.length) {
            tabIndex = 0;
        }
        updateTitles();
    }

    public String[] getTitles() {
        return titles;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public void setTabIndex(int index) {
        setTabIndex(index, false);
    }

    /**
     * force also reports a tab that is already selected.
     */
    public void setTabIndex(int index, boolean force) {
        if (index < 0 || index >= titles.length) {
            return;
        }
        if (index == tabIndex && !force) {
            return;
        }
        tabIndex = index;
        updateTitles();
        if (listener != null) {
            // Both callbacks fire at once, one right after the other. The library's strip calls
            // onStartTabSelected when its indicator animation begins and onEndTabSelected when
            // that animation ends.
            listener.onStartTabSelected(titles[index], index);
            listener.onEndTabSelected(titles[index], index);
        }
    }

    public void setOnTabStripSelectedIndexListener(OnTabStripSelectedIndexListener listener) {
        this.listener = listener;
    }

    private void updateTitles() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView title = (TextView) getChildAt(i);
            boolean selected = i == tabIndex;
            title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            title.setAlpha(selected ? 1f : 0.6f);
            title.setSelected(selected);
        }
    }
}

/*
 * IconicsDrawable built from an icon name held in a string resource and optionally tinted from a
 * colour resource; actionBar() sizes it to 24dp with 3dp padding.
 */
package me.calbevel.easymark.widget;

import android.content.Context;

import com.mikepenz.iconics.IconicsDrawable;

public class StandardIconDrawable extends IconicsDrawable {

    public StandardIconDrawable(Context context, int icon) {
        super(context, context.getString(icon));
    }

    public StandardIconDrawable(Context context, int icon, int colorRes) {
        super(context, context.getString(icon));
        super.colorRes(colorRes);
    }

    @Override public IconicsDrawable actionBar() {
        sizeDp(24);
        paddingDp(3);
        return this;
    }
}

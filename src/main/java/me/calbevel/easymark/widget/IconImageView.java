/*
 * Image view whose icon can be set from a string resource, an icon name, an IIcon or a ready
 * IconicsDrawable. Every path ends in the drawable overload, which copies the current icon's
 * colours and pixel size onto the new one.
 */
package me.calbevel.easymark.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.mikepenz.easymark_icons_library_typeface_library.EasymarkIcons;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.view.IconicsImageView;

public class IconImageView extends IconicsImageView {
    public IconImageView(Context context) {
        super(context);
    }

    public IconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The resource holds an icon name, which EasymarkIcons resolves to an icon.
     */
    public void setIcon(int res) {
        setIcon(getContext().getString(res));
    }

    public void setIcon(String name) {
        setIcon(new IconicsDrawable(getContext()).icon(EasymarkIcons.getIcon(name)));
    }

    public void setIcon(IIcon icon) {
        setIcon(new IconicsDrawable(getContext()).icon(icon));
    }

    @Override
    public void setIcon(IconicsDrawable icon) {
        // A null icon skips the copying and goes straight to the base class. With no previous
        // icon, the new one keeps its own colour and size.
        if (icon != null) {
            // Carry the previous icon's settings and size over to the new one
            IconicsDrawable previous = getIcon();
            if (previous != null) {
                icon.color(previous.getColorList());
                icon.sizePxX(previous.getIntrinsicWidth());
                icon.sizePxY(previous.getIntrinsicHeight());
            }
        }
        super.setIcon(icon);
    }
}

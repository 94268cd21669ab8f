/*
 * Reads an icon name from a string resource and resolves it through EasymarkIcons; a name matching
 * no icon throws.
 */
package com.mikepenz.easymark_icons_library_typeface_library;

import android.content.Context;

import com.mikepenz.iconics.typeface.IIcon;

/**
 * Icons named by a string resource (the icon_* strings).
 */
public class IconFactory {

    public static IIcon getIcon(Context context, int nameRes) {
        return EasymarkIcons.getIcon(context.getString(nameRes));
    }
}

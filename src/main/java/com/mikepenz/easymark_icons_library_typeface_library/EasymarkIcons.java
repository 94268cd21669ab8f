/*
 * Resolves an icon name through the shared EasymarkFont instance, which registers the font with
 * Iconics on first use.
 */
package com.mikepenz.easymark_icons_library_typeface_library;

import com.mikepenz.iconics.typeface.IIcon;

/**
 * Looks up the app's icons by name ("ema-..." or "ema_..."); the names come from the icon_* strings.
 */
public class EasymarkIcons {

    public static IIcon getIcon(String name) {
        return EasymarkFont.getInstance().getIcon(name);
    }
}

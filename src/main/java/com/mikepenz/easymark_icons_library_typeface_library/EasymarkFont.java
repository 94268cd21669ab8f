/*
 * Supplies Iconics with the app's icon font. getInstance creates one shared instance and registers
 * it with Iconics on its first call. The Icon enum holds each icon's name and character, and
 * getCharacters, getIcons and getIconCount are all derived from it. Names resolve to icons through
 * getIcon, and each Icon points back to the singleton through its own getTypeface. The Typeface is
 * loaded from the app's assets the first time a Context asks for it and is then shared by all
 * callers.
 */
package com.mikepenz.easymark_icons_library_typeface_library;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The app's icon font for Iconics (registered through the define_font_easymark_icons string). Icon names carry the mapping prefix "ema", written
 * {@code ema-editor-done} in strings (Iconics turns '-' into '_') or {@code ema_editor_done}.
 * Each icon is one character of the font file in assets/fonts.
 */
public class EasymarkFont implements ITypeface {
    /**
     * Path inside the assets directory.
     */
    private static final String TTF_FILE = "fonts/easymark-icons.ttf";
    private static final String MAPPING_PREFIX = "ema";

    /**
     * Static cache filled by the first successful getTypeface call; later calls return it whatever
     * context they pass.
     */
    private static Typeface typeface = null;
    /**
     * Built lazily from Icon.values() by getCharacters.
     */
    private static HashMap<String, Character> chars;
    private static EasymarkFont instance;

    /**
     * Synchronized so two first callers cannot both create an instance and register it twice.
     */
    public static synchronized EasymarkFont getInstance() {
        if (instance == null) {
            instance = new EasymarkFont();
            Iconics.registerFont(instance);
        }
        return instance;
    }

    @Override
    public IIcon getIcon(String key) {
        // Dashes become underscores, then Enum.valueOf needs an exact, case-sensitive constant
        // name. "ema-editor-done" resolves to ema_editor_done, while an unknown name throws
        // IllegalArgumentException.
        return Icon.valueOf(key.replace("-", "_"));
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        // Filled once; later calls return the same map object.
        if (chars == null) {
            HashMap<String, Character> aChars = new HashMap<>();
            for (Icon v : Icon.values()) {
                aChars.put(v.name(), v.character);
            }
            chars = aChars;
        }
        return chars;
    }

    @Override
    public String getMappingPrefix() {
        return MAPPING_PREFIX;
    }

    @Override
    public String getFontName() {
        return "EasyMark Icons";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public int getIconCount() {
        // One entry per enum constant, since the constant names are distinct keys.
        return getCharacters().size();
    }

    @Override
    public Collection<String> getIcons() {
        // A new list is built on each call, in declaration order.
        Collection<String> icons = new LinkedList<>();
        for (Icon value : Icon.values()) {
            icons.add(value.name());
        }
        return icons;
    }

    @Override
    public String getAuthor() {
        return "EasyMark";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String getDescription() {
        return "EasyMark icons";
    }

    @Override
    public String getLicense() {
        return "";
    }

    @Override
    public String getLicenseUrl() {
        return "";
    }

    @Override
    public Typeface getTypeface(Context context) {
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), TTF_FILE);
            } catch (Exception e) {
                // A failed load is not cached, so the next call tries again.
                return null;
            }
        }
        return typeface;
    }

    /**
     * Each constant's name is the full icon name, with the "ema" prefix, and its character is the
     * glyph's code in the font file.
     */
    public enum Icon implements IIcon {
        ema_editor_done('\u2714'),
        ema_editor_image('\u25a3'),
        ema_editor_share('\u27a6'),
        ema_editor_menu('\u2630'),
        ema_editor_attach_file('\u2295'),
        ema_editor_tag('\u266f'),
        ema_editor_markdown('\u270d'),
        ema_editor_image_drag('\u2261'),
        ema_editor_sound_play('\u25b6'),
        ema_editor_sound_stop('\u25a0'),
        ema_editor_url_open('\u2197'),
        ema_editor_url_copy('\u2750'),
        ema_preview_style('\u2131'),
        ema_share_menu_text('\u2709'),
        ema_share_menu_image('\u25a3'),
        ema_move('\u2794'),
        ema_delete('\u2716'),
        ema_search('\u26b2'),
        ema_pack('\u25a4'),
        ema_weather_sunny('\u2600'),
        ema_weather_rain('\u2614'),
        ema_weather_overcast('\u2601'),
        ema_weather_cloudy('\u25d2'),
        ema_weather_snow('\u2744'),
        ema_weather_unknow('\u2047'),
        ema_tagmanager_create_tag('\u271a'),
        ema_tagmanager_reload_tag('\u21bb'),
        ema_local_repo('\u2302'),
        ema_webdav_repo('\u2601'),
        ema_dropbox_repo('\u25c8'),
        ema_googledrive_repo('\u25b3'),
        ema_all_repo('\u2637'),
        ema_notes_list_meta_folder('\u25eb'),
        ema_notes_list_meta_tag('\u266f'),
        ema_drawer_repo_lock('\u22a0'),
        ema_drawer_item_tag('\u2691'),
        ema_drawer_footer_daynight_day('\u263c'),
        ema_drawer_footer_daynight_night('\u263e'),
        ema_pack_sort('\u21c5'),
        ema_pack_sort_null('\u21f5'),
        ema_filechooser_file('\u25af'),
        ema_filechooser_folder('\u25eb'),
        ema_filechooser_parent('\u21b0'),
        ema_notes_list_float_camera('\u25c9'),
        ema_notes_list_float_attachment('\u2295'),
        ema_notes_list_float_time_memory('\u25f7');

        char character;

        Icon(char character) {
            this.character = character;
        }

        public String getFormattedName() {
            // For example "{ema_editor_done}".
            return "{" + name() + "}";
        }

        public char getCharacter() {
            return character;
        }

        public String getName() {
            return name();
        }

        // remember the typeface so we can use it later
        private static ITypeface typeface;

        /**
         * The first call goes through getInstance, which also registers the font with Iconics.
         */
        public ITypeface getTypeface() {
            if (typeface == null) {
                typeface = getInstance();
            }
            return typeface;
        }
    }
}

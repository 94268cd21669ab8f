/*
 * Binds a Spinner to a list of font choices and reports the user's pick to a FontStyleListener.
 * create builds two parallel lists indexed by spinner position, display labels and typefaces,
 * where the positions below the number of FontType values match FontType ordinals. The constructor
 * attaches the adapter to the spinner, preselects the given style and installs the selection
 * listener. Positions at or past the number of FontType values do not select a font but ask the
 * listener to load one, and applyCustomFont then stores the file and switches the spinner to the
 * Custom entry.
 */
package me.calbevel.easymark.editor;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.FontConfig;
import me.calbevel.easymark.settings.AppPreferences;

/**
 * 字体选择适配器
 */

public class FontStyleSpinnerAdapter extends ArrayAdapter {
    private Context context;
    private List<String> labels;
    private Spinner spinner;
    private FontStyleListener styleListener;
    private List<FontConfig.FontType> fontStyles;
    /**
     * Swallows the first font-entry selection callback, treating it as the one caused by the
     * preselection in the constructor rather than as a user choice.
     */
    private boolean isInitialSelection = true;
    /**
     * Spinner position of the current font, equal to its FontType ordinal because fontStyles
     * starts with values() in enum order; the spinner is sent back here after the loader entry is
     * tapped.
     */
    private int selectedIndex;

    private FontStyleSpinnerAdapter(Context context,Spinner spinner,List<String> labels,List<FontConfig.FontType> fontStyles, FontConfig.FontType fontStyle,FontStyleListener styleListener){
        super(context,android.R.layout.simple_spinner_item,labels);
        this.context = context;
        this.labels = labels;
        this.fontStyles = fontStyles;
        this.spinner = spinner;
        this.styleListener = styleListener;
        this.selectedIndex = fontStyle.ordinal();
        // setAdapter must come before setSelection, or the spinner has no entries to select.
        this.spinner.setAdapter(this);
        this.spinner.setSelection(selectedIndex);
        spinner.setOnItemSelectedListener(new OnStyleItemSelectedListener());
    }

    /**
     * Labels are the resource array followed by Custom's name and the load action; fontStyles is
     * every FontType in ordinal order followed by one extra Default.
     */
    public static FontStyleSpinnerAdapter create(Context context,Spinner spinner, FontConfig.FontType fontStyle,FontStyleListener styleListener){
        FontConfig.FontType[] values = FontConfig.FontType.values();
        List<FontConfig.FontType> fontStyles = new ArrayList<>();
        Collections.addAll(fontStyles,values);
        // The extra Default gives fontStyles an entry at position values().length, so getView and
        // getDropDownView, which index fontStyles by the same position as labels, have a typeface
        // for the first position past the enum.
        fontStyles.add(FontConfig.FontType.Default);

        String[] labelArray = context.getResources().getStringArray(R.array.fontstylelist);
        List<String> labels = new ArrayList<>();
        Collections.addAll(labels,labelArray);
        labels.add(FontConfig.FontType.Custom.getName(context));
        labels.add(context.getString(R.string.font_custom_load));

        return new FontStyleSpinnerAdapter(context,spinner,labels,fontStyles,fontStyle,styleListener);
    }

    /**
     * Reuses convertView when given. Each row shows its label with underscores as spaces, so
     * Sans_Serif reads Sans Serif, in its own typeface at the fontstyleselect_fontsize dimension,
     * which is read in pixels and hence set with COMPLEX_UNIT_PX.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        TextView label = (TextView) convertView.findViewById(android.R.id.text1);
        label.setText(labels.get(position).replace("_", " "));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.fontstyleselect_fontsize));
        label.setTypeface(fontStyles.get(position).getTypeface());
        // The colour is set in both branches because a recycled view may still carry the accent
        // colour from a Custom row.
        if(fontStyles.get(position) == FontConfig.FontType.Custom){
            label.setTextColor(ContextCompat.getColor(context,R.color.accent));
        }else{
            label.setTextColor(ContextCompat.getColor(context,R.color.colorPrimaryText));

        }
        return convertView;
    }

    /**
     * Draws the closed spinner the same way as the dropdown rows, so the selected entry shows in
     * its own typeface.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
        }
        TextView label = (TextView)convertView.findViewById(android.R.id.text1);
        label.setText(labels.get(position).replace("_"," "));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimensionPixelSize(R.dimen.fontstyleselect_fontsize));
        label.setTypeface(fontStyles.get(position).getTypeface());
        if(fontStyles.get(position) == FontConfig.FontType.Custom){
            label.setTextColor(ContextCompat.getColor(context,R.color.accent));
        }else{
            label.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryText));
        }
        return convertView;
    }

    /**
     * Saves the path in AppPreferences, selects the Custom position, resets its label to Custom's
     * name and calls notifyDataSetChanged so visible rows are redrawn, then reports Custom to the
     * listener directly.
     */
    public void applyCustomFont(String fontPath){
        AppPreferences.setCustomTtfPath(fontPath);
        selectedIndex = FontConfig.FontType.Custom.ordinal();
        spinner.setSelection(selectedIndex);
        labels.set(selectedIndex, FontConfig.FontType.Custom.getName(context));
        notifyDataSetChanged();
        styleListener.onFontStyleSelected(FontConfig.FontType.values()[selectedIndex]);
    }

    private class OnStyleItemSelectedListener implements AdapterView.OnItemSelectedListener{

        /**
         * With N FontType values, a tap on position N or later is the loader entry: the listener
         * is asked for a custom font and the spinner returns to selectedIndex.
         */
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Entries past the font types open the custom font loader
            if(i >= FontConfig.FontType.values().length){
                styleListener.onCustomFontRequested();
                // Puts the spinner back on the last font so the loader entry never stays selected;
                // for example, if Custom was selected, its ordinal is still in selectedIndex and
                // is restored.
                spinner.setSelection(selectedIndex);
                return;
            }
            // Recorded before the initial-call check, so even the swallowed callback keeps
            // selectedIndex current.
            selectedIndex = i;
            if(isInitialSelection){
                isInitialSelection = false;
                return;
            }
            FontConfig.FontType fontStyle = FontConfig.FontType.values()[i];
            styleListener.onFontStyleSelected(fontStyle);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
    /**
     * onFontStyleSelected receives a font choice; onCustomFontRequested is raised when the loader
     * entry is tapped, and applyCustomFont is the adapter's entry point for a loaded file.
     */
    public interface FontStyleListener{
        void onFontStyleSelected(FontConfig.FontType fontStyle);

        void onCustomFontRequested();
    }
}

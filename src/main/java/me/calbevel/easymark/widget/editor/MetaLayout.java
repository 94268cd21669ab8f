/*
 * Shows and edits a note's date and weather, and writes each change straight back into the wrapped
 * block. setData must come after inflation: it stores the ParsedBlock, renders the date and
 * weather, and wires the click listeners. Tapping the date opens a date picker and then a time
 * picker; both fill the shared Calendar field before setDate commits the result. Tapping the
 * weather icon offers choices from a string array. setEnable turns the listeners and clickability
 * on or off.
 */
package me.calbevel.easymark.widget.editor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.calbevel.easymark.R;
import me.calbevel.easymark.markup.ParsedBlock;
import me.calbevel.easymark.storage.base.NoteMetaBlock;
import me.calbevel.easymark.widget.CustomAlertDialogBuilder;
import me.calbevel.easymark.widget.IconImageView;

/**
 * This View displays document META:
 * document date, document weather
 */
public class MetaLayout extends RelativeLayout implements
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    ParsedBlock meta;
    /**
     * This scratch calendar is shared by setDate, the date click handler, onDateSet and onTimeSet.
     * The first three reload it before use, but onTimeSet relies on the day that onDateSet just
     * set.
     */
    Calendar calendar = Calendar.getInstance();
    View dateLayout;
    TextView dayView;
    TextView weekView;
    TextView dateView;
    IconImageView weatherView;

    public MetaLayout(Context context) {
        super(context);
    }

    public MetaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MetaLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) return;
        dateLayout = findViewById(R.id.datelayout);
        dayView = (TextView) findViewById(R.id.day);
        weekView = (TextView) findViewById(R.id.week);
        dateView = (TextView) findViewById(R.id.date);
        weatherView = (IconImageView) findViewById(R.id.weather);
    }

    private void setListeners() {
        dateLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.setTimeInMillis(meta.getBlock().getDate());
                // The picker opens on the stored date. Casting the context to Activity means this
                // view must live in an Activity, because the dialogs need its fragment manager.
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                    MetaLayout.this,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                );

                datePickerDialog.show(((Activity) getContext()).getFragmentManager(), "date picker");
            }
        });

        weatherView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new CustomAlertDialogBuilder(getContext())
                    .setItems(R.array.weather, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The weather and weather_value arrays line up by index: the label
                            // chosen at position which maps to the stored value at the same
                            // position.
                            String[] array = getContext().getResources().getStringArray(R.array.weather_value);
                            setWeather(array[which]);
                        }
                    }).show();
            }
        });
    }

    public void setData(ParsedBlock bean) {
        meta = bean;
        setDate(meta.getBlock().getDate());


        setWeather(meta.getBlock().getWeather());


        // setData always installs the listeners, so a view that was disabled before setData
        // becomes editable again unless setEnable(false) follows it.
        setListeners();
    }

    public void setData(NoteMetaBlock bean) {
        setData(new ParsedBlock(bean));
    }

    public void setEnable(boolean enabled) {
        if (enabled) {
            setListeners();
            // Clickability is set explicitly because removing a click listener with null does not
            // make the view unclickable again.
            dateLayout.setClickable(true);
            weatherView.setClickable(true);
        } else {
            dateLayout.setOnClickListener(null);
            weatherView.setOnClickListener(null);
            dateLayout.setClickable(false);
            weatherView.setClickable(false);
        }
    }

    public void setWeatherVisible(boolean visible) {
        if (visible) {
            // The visibility is only changed when it differs from the current value.
            if (weatherView.getVisibility() != VISIBLE)
                weatherView.setVisibility(VISIBLE);
        } else {
            if (weatherView.getVisibility() != GONE)
                weatherView.setVisibility(GONE);
        }
    }

    private void setDate(long date) {
        calendar.setTimeInMillis(date);
        dayView.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

        String[] weekDays = getContext().getResources().getStringArray(R.array.editor_week);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes an array
        // that starts at Sunday: Wednesday = 4 gives index 3.
        weekView.setText(weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1]);

        // The pattern shows year, month and 24-hour time; the day is left out because dayView
        // already shows it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM  HH:mm", Locale.getDefault());
        dateView.setText(sdf.format(date));

        // Writes the date back into the block; when called from setData, this stores the same
        // value again.
        meta.getBlock().setDate(date);
    }

    public ParsedBlock getMeta() {
        return meta;
    }

    private void setWeather(String value) {
        // The block keeps the raw value, including null or empty; only the icon choice falls back
        // to "Unknown".
        meta.getBlock().setWeather(value);
        if (TextUtils.isEmpty(value)) {
            value = "Unknown";
        }
        // Matching ignores case, and any value not listed gets the same unknown icon as "Unknown".
        if ("Sunny".equalsIgnoreCase(value)) {
            weatherView.setIcon(R.string.icon_weather_sunny);
        } else if ("Rain".equalsIgnoreCase(value)) {
            weatherView.setIcon(R.string.icon_weather_rain);
        } else if ("Overcast".equalsIgnoreCase(value)) {
            weatherView.setIcon(R.string.icon_weather_overcast);
        } else if ("Cloudy".equalsIgnoreCase(value)) {
            weatherView.setIcon(R.string.icon_weather_cloudy);
        } else if ("Snow".equalsIgnoreCase(value)) {
            weatherView.setIcon(R.string.icon_weather_snow);
        } else if ("Unknown".equalsIgnoreCase(value)) {
            weatherView.setIcon(R.string.icon_weather_unknow);
        } else {
            weatherView.setIcon(R.string.icon_weather_unknow);
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        calendar.setTimeInMillis(meta.getBlock().getDate());
        // Setting only year, month and day keeps the stored hour and minute, so the time picker
        // opens on the existing time; monthOfYear is zero-based, as Calendar expects.
        calendar.set(year, monthOfYear, dayOfMonth);
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
            this,
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            true
        );

        timePickerDialog.show(((Activity) getContext()).getFragmentManager(), "time picker");
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        // The calendar already holds the date picked in onDateSet; milliseconds are carried over
        // from the old timestamp.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        setDate(calendar.getTimeInMillis());
    }

    public void setTypeface(Typeface typeface) {
        dayView.setTypeface(typeface);
        weekView.setTypeface(typeface);
        dateView.setTypeface(typeface);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }
}

/*
 * Holds the fields of a "```meta" fenced block and converts it both ways. toString writes one
 * "NAME = value" line for each non-empty field between the fences, and parse reads such lines
 * back. The type, "Normal" by default, decides whether a date is written, and NoteEntry sorts
 * "Chronicle" notes by this date.
 */
package me.calbevel.easymark.storage.base;

import android.text.TextUtils;

import com.elvishew.xlog.XLog;

import me.calbevel.easymark.util.DateUtils;

public class NoteMetaBlock {
    private long date;
    private String weather;
    private String location;
    private String locationName;
    private String type = "Normal";

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * If parsing throws, the date falls back to the current time and a warning is logged.
     */
    public void setDate(String date) {
        try {
            this.date = DateUtils.parseDate(date).getTime();
        } catch (Exception e) {
            XLog.w("date %s not valid us currenttime", date);
            this.date = System.currentTimeMillis();
        }
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    private void assignWeather(String weather) {
        this.weather = weather;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    private void assignType(String type) {
        this.type = type;
    }


    @Override
    public String toString() {
        String date = null;
        StringBuilder builder = new StringBuilder();
        builder.append("```meta");
        // Only Chronicle blocks write a date, and a date of -1 is written as the current time. An
        // empty weather is set to "Unknown" on this object, so calling toString changes it.
        if (getType().equalsIgnoreCase("Chronicle")) {
            date = getDate() == -1 ? DateUtils.formatDate(System.currentTimeMillis()) : DateUtils.formatDate(getDate());
            if (TextUtils.isEmpty(getWeather())) {
                setWeather("Unknown");
            }
        }
        // Example: a Chronicle block with only a date set gives "```meta", "DATE = <formatted
        // date>", "TYPE = Chronicle", "WEATHER = Unknown" and "```", each on its own line.
        appendField(builder, "DATE", date);
        appendField(builder, "TYPE", getType());
        appendField(builder, "WEATHER", getWeather());
        appendField(builder, "LOCATION NAME", getLocationName());
        appendField(builder, "LOCATION", getLocation());
        builder.append("\n").append("```");
        return builder.toString();
    }

    /**
     * A field whose name or value is empty is skipped. The builder already holds the opening
     * fence, so each field starts on a new line.
     */
    public void appendField(StringBuilder builder, String name, String value) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
            return;
        }
        if (builder.length() != 0) {
            builder.append("\n");
        }
        builder.append(name);
        builder.append(" ");
        builder.append("=");
        builder.append(" ");
        builder.append(value);
    }

    public static NoteMetaBlock ofDate(long date) {
        NoteMetaBlock meta = new NoteMetaBlock();
        meta.setDate(date);
        return meta;
    }

    /**
     * Returns null unless the text begins with the opening fence and has a closing fence somewhere
     * after it.
     */
    public static NoteMetaBlock parse(String content) {
        if (TextUtils.isEmpty(content) || !content.startsWith("```meta")) {
            return null;
        }
        String meta = "```meta";
        int bottom = content.indexOf("```", meta.length());
        if (bottom == -1) {
            return null;
        }
        NoteMetaBlock result = new NoteMetaBlock();
        String[] lines = content.split("\n");
        int index = 0;
        // Scans at most eleven lines and stops before a line that is exactly "```". The opening
        // line has no "=", so parseLine skips it, and unknown keys are ignored.
        while (index <= 10 && index < lines.length) {
            parseLine(result, lines[index]);
            if (index + 1 >= lines.length) {
                break;
            }
            String nextLine = lines[index+1];
            if (nextLine.equalsIgnoreCase("```")) {
                break;
            }
            index += 1;
        }
        return result;
    }


    private static void parseLine(NoteMetaBlock meta, String line) {
        String[] nameAndValue = splitKeyValue(line);
        if (nameAndValue == null) {
            return;
        }
        String name = nameAndValue[0].toUpperCase();
        if (name.equalsIgnoreCase("DATE")) {
            meta.setDate(nameAndValue[1]);
        } else if (name.equalsIgnoreCase("WEATHER")) {
            meta.assignWeather(nameAndValue[1]);
        } else if (name.equalsIgnoreCase("LOCATION")) {
            meta.setLocation(nameAndValue[1]);
        } else if (name.equalsIgnoreCase("LOCATION NAME")) {
            meta.setLocationName(nameAndValue[1]);
        } else if (name.equalsIgnoreCase("TYPE")) {
            meta.assignType(nameAndValue[1]);
        }
    }

    /**
     * Only lines with exactly one "=" are accepted. A value containing "=" is skipped, and so is
     * an empty value, because split drops the trailing empty part. Example: "WEATHER = Sunny"
     * gives [WEATHER, Sunny].
     */
    private static String[] splitKeyValue(String line) {
        String[] result = line.split("=");
        if (result.length != 2) {
            return null;
        }
        result[0] = result[0].trim();
        result[1] = result[1].trim();
        return result;
    }
}

/*
 * Pairs a text with a long timestamp; both are set in the constructor and have getters but no
 * setters.
 */
package me.calbevel.easymark.model;

/**
 * Represents a String value with timestamp.
 */
public class TimedString {

    private long timestamp;
    private String text;

    public TimedString(long timestamp, String text) {
        this.timestamp = timestamp;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }

}

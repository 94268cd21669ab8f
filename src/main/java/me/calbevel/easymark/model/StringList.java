/*
 * Holds a String array; the varargs array is stored and returned by reference, not copied.
 */
package me.calbevel.easymark.model;

/**
 * Represents an String array list.
 */
public class StringList {

    private String[] values;

    public String[] getValues() {
        return values;
    }

    public StringList(String... values) {
        this.values = values;
    }

}

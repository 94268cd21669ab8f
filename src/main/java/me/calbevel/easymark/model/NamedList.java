package me.calbevel.easymark.model;

import java.util.List;

/**
 * A NamedList entity holds a string list with a name.
 */
public class NamedList {

    private String name;
    private List<String> items;

    public List<String> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    /**
     * Keeps the given list reference, so changes made through getItems affect this instance.
     */
    public NamedList(String name, List<String> items) {
        this.name = name;
        this.items = items;
    }

}

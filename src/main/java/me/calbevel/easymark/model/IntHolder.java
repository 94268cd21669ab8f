package me.calbevel.easymark.model;

/**
 * Represents a int value holder.
 */
public class IntHolder {

    /**
     * Set only by the constructor; there is no setter.
     */
    private int value;

    public int getValue() {
        return value;
    }

    public IntHolder(int value) {
        this.value = value;
    }

}

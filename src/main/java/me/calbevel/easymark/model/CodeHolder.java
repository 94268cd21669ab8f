package me.calbevel.easymark.model;

/**
 * Represents an entity that holds a int code.
 */
public class CodeHolder {

    /**
     * Set only by the constructor; there is no setter.
     */
    private int code;

    public int getCode() {
        return code;
    }

    public CodeHolder(int code) {
        this.code = code;
    }

}

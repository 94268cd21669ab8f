package me.calbevel.easymark.model;

/**
 * This class is for empty placeholder entry.
 */
public class EmptyEntry {

}

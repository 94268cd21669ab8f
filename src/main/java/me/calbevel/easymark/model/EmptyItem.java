package me.calbevel.easymark.model;

/**
 * This class is for empty placeholder item.
 */
public class EmptyItem {

}

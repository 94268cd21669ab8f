package me.calbevel.easymark.model;

/**
 * This class is for empty placeholder record.
 */
public class EmptyRecord {

}

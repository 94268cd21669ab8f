/*
 * A searchable drawer item that adds nothing to its base class.
 */
package me.calbevel.easymark.widget.drawer;

public class SimpleSearchableItem extends SearchableDrawerItem<SimpleSearchableItem> {
}

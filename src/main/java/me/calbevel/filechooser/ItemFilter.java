/*
 * Predicate on listing entries, handed to each backend the fragment builds.
 */
package me.calbevel.filechooser;

public interface ItemFilter {
    boolean accept(FileItem item);
}

/*
 * Signals markup that could not yield a resource name and path; the message is that markup.
 */
package me.calbevel.easymark.markup;

public class ResourceException extends Exception {
    public ResourceException(String text) {
        super(text);
    }
}

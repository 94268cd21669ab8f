/*
 * Marks a cancelled repository sync in the error result cancelRepo posts.
 */
package me.calbevel.easymark.cloud.task;

public class SyncException extends Exception {
}

/*
 * Selects which backend onResume builds; stored under the mode argument.
 */
package me.calbevel.filechooser;

public enum StorageType {
    Local,
    DropBox,
    WebDAV,
    GoogleDrive
}

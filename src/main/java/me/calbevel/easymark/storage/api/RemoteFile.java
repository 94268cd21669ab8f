/*
 * Holds a remote file's name and modification time, readable by field or by getter.
 */
package me.calbevel.easymark.storage.api;

public class RemoteFile {
    public String name;
    public long modifiedTime;

    public String getName() {
        return name;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }
}

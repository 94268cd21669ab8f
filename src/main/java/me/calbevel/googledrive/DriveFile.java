/*
 * Pairs a Drive metadata entry with the id of the folder it was listed under, exposing its name,
 * id, modification time and a folder check. Two instances are equal when parent id and name match,
 * and hashCode mixes the same two fields, so a set or map holds each name once per folder.
 */
package me.calbevel.googledrive;

import com.google.api.services.drive.model.File;

/**
 * Wraps one Drive metadata entry with the id of the folder it was listed under.
 */
public class DriveFile {

    private File file;
    private String parentId;

    public DriveFile(File file, String parentId) {
        this.file = file;
        this.parentId = parentId;
    }

    public boolean isFolder() {
        // Drive marks folders by this MIME type rather than by a flag; a null MIME type gives
        // false.
        return "application/vnd.google-apps.folder".equalsIgnoreCase(file.getMimeType());
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        return file.getName();
    }

    public long getModifiedTime() {
        return file.getModifiedTime().getValue();
    }

    public String getId() { return file.getId(); }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof DriveFile)) return false;

        DriveFile other = (DriveFile) obj;
        if (other.getParentId().equals(getParentId())
                && other.getName().equals(getName())) {
            return true;
        }
        return super.equals(obj);

    }

    @Override
    public int hashCode() {
        return (getParentId() == null ? 0 : getParentId().hashCode())
                ^ (getName() != null ? getName().hashCode() : 0);
    }
}

package me.calbevel.googledrive;

import com.google.api.services.drive.model.File;

/**
 * Wraps one Drive metadata entry with the id it was listed under. Callers here pass a folder id as
 * parentPath.
 */
public class DriveFile {

    private File file;
    private String parentPath;

    public DriveFile(File file, String parentPath) {
        this.file = file;
        this.parentPath = parentPath;
    }

    public boolean isFolder() {
        return "application/vnd.google-apps.folder".equalsIgnoreCase(file.getMimeType());
    }

    public String getParentPath() {
        return parentPath;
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
        // Files with the same parent and name are equal even when their ids differ, and hashCode
        // uses the same two fields.
        if (other.getParentPath().equals(getParentPath())
                && other.getName().equals(getName())) {
            return true;
        }
        return super.equals(obj);

    }

    @Override
    public int hashCode() {
        return (getParentPath() == null ? 0 : getParentPath().hashCode())
                ^ (getName() != null ? getName().hashCode() : 0);
    }
}

package me.calbevel.easymark.storage;

import me.calbevel.easymark.settings.IdGenerator;
import me.calbevel.easymark.storage.base.NoteBase;
import me.calbevel.easymark.storage.repo.GoogleDriveRepository;

/**
 * The id is made once, on first request, from the repo id, "_drive_" and a fresh generated number,
 * then kept. setId replaces it.
 */
public class DriveNote extends NoteBase<GoogleDriveRepository> {

    public DriveNote(GoogleDriveRepository source, String rawName) {
        super(source, rawName);
    }

    protected String cachedId;

    @Override
    public String getId() {
        if (cachedId == null) {
            cachedId = getSource().getRepoId() + "_drive_" + IdGenerator.nextId();
        }
        return cachedId;
    }

    @Override
    public void setId(String id) {
        cachedId = id;
    }

}

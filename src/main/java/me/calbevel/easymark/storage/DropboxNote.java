package me.calbevel.easymark.storage;

import me.calbevel.easymark.settings.IdGenerator;
import me.calbevel.easymark.storage.base.NoteBase;
import me.calbevel.easymark.storage.repo.DropboxRepository;

/**
 * The id is made once, on first request, from the repo id, "_dropbox_" and a fresh generated
 * number, then kept. setName replaces it.
 */
public class DropboxNote extends NoteBase<DropboxRepository> {

    public DropboxNote(DropboxRepository source, String rawName) {
        super(source, rawName);
    }

    protected String cachedName;

    @Override
    public String getId() {
        if (cachedName == null) {
            cachedName = getSource().getRepoId() + "_dropbox_" + IdGenerator.nextId();
        }
        return cachedName;
    }

    @Override
    public void setName(String name) {
        cachedName = name;
    }
}

package me.calbevel.easymark.storage;

import me.calbevel.easymark.settings.IdGenerator;
import me.calbevel.easymark.storage.base.NoteBase;
import me.calbevel.easymark.storage.repo.WebDavRepository;

/**
 * The id is made once, on first request, from the repo id, "_webdav_" and a fresh generated
 * number, then kept. setId replaces it.
 */
public class WebDavNote extends NoteBase<WebDavRepository> {
    public WebDavNote(WebDavRepository source, String rawName) {
        super(source, rawName);
    }

    protected String cachedId;

    @Override
    public String getId() {
        if (cachedId == null) {
            cachedId = getSource().getRepoId() + "_webdav_" + IdGenerator.nextId();
        }
        return cachedId;
    }

    @Override
    public void setId(String id) {
        cachedId = id;
    }

}

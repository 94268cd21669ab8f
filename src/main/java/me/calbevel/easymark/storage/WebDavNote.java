package me.calbevel.easymark.storage;

import me.calbevel.easymark.settings.IdGenerator;
import me.calbevel.easymark.storage.base.NoteBase;
import me.calbevel.easymark.storage.repo.WebDavRepository;

/**
 * The id is made once, on first request, from the repo id, "_webdav_" and a fresh generated
 * number, then kept. setName replaces it.
 */
public class WebDavNote extends NoteBase<WebDavRepository> {
    public WebDavNote(WebDavRepository source, String rawName) {
        super(source, rawName);
    }

    protected String cachedName;

    @Override
    public String getId() {
        if (cachedName == null) {
            cachedName = getSource().getRepoId() + "_webdav_" + IdGenerator.nextId();
        }
        return cachedName;
    }

    @Override
    public void setName(String name) {
        cachedName = name;
    }

}

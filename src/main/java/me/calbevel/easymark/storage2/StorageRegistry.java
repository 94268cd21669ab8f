/*
 * Keeps one RemoteStorage per identifier for the life of the process and creates it on first
 * request from the repository type. Each public method is synchronized on the single instance, so
 * lookups and creation never interleave.
 */
package me.calbevel.easymark.storage2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.storage.api.RemoteStorage;

public class StorageRegistry {

    private static final StorageRegistry INSTANCE = new StorageRegistry();

    /**
     * Keyed by identifier. Entries are added and never removed.
     */
    private HashMap<String, AtomicReference<RemoteStorage>> storages = new HashMap<>();

    public static StorageRegistry getInstance() {
        return INSTANCE;
    }


    private StorageRegistry() {
    }

    /**
     * The type only matters on the first call for an identifier. Later calls return the stored
     * instance whatever type they pass.
     */
    public synchronized RemoteStorage getStorage(String identifier, Repository.RepoType type) {
        AtomicReference<RemoteStorage> ref = storages.get(identifier);
        if (ref == null) {
            create(identifier, type);
            ref = storages.get(identifier);
        }
        return ref.get();
    }

    /**
     * The order follows HashMap iteration and is unspecified. The same holds for the WebDAV list.
     */
    public synchronized List<DropboxStorage> getDropboxStorages() {
        List<DropboxStorage> result = new ArrayList<>();
        for (AtomicReference<RemoteStorage> value : storages.values()) {
            if (value.get() instanceof DropboxStorage) {
                result.add((DropboxStorage) value.get());
            }
        }
        return result;
    }

    public synchronized List<WebDavStorage> getWebDavStorages() {
        List<WebDavStorage> result = new ArrayList<>();
        for (AtomicReference<RemoteStorage> value : storages.values()) {
            if (value.get() instanceof WebDavStorage) {
                result.add((WebDavStorage) value.get());
            }
        }
        return result;
    }

    private void create(String identifier, Repository.RepoType type) {
        if (storages.containsKey(identifier)) return;
        RemoteStorage store;
        if (type == Repository.RepoType.Dropbox) {
            store = new DropboxStorage(identifier);
        } else if (type == Repository.RepoType.WebDAV) {
            store = new WebDavStorage(identifier);
        } else if (type == Repository.RepoType.Internal || type == Repository.RepoType.INBOX) {
            store = new LocalStorage();
        } else if (type == Repository.RepoType.GoogleDrive) {
            store = new GoogleDriveStorage(identifier);
        } else {
            // Any other type fails with an unchecked exception, and nothing is stored.
            throw new RuntimeException("unknow service type" + type.name());
        }
        AtomicReference<RemoteStorage> ref = new AtomicReference<>(store);
        storages.put(identifier, ref);
    }
}

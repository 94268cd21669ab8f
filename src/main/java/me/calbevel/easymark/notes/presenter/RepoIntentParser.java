package me.calbevel.easymark.notes.presenter;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.repository.CloudRepository;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.storage.repo.DropboxRepository;
import me.calbevel.easymark.storage.repo.GoogleDriveRepository;
import me.calbevel.easymark.storage.repo.LocalRepository;
import me.calbevel.easymark.storage.repo.WebDavRepository;

/**
 * Turns AddRepositorieActivity's result into repositories, one per chosen folder. The result
 * carries its kind under "add_repo_type": 2000 local folders (a path list under "add_repo_local"),
 * 2001 a normal repository (a File under "add_repo_local", created here when missing), 2002
 * Dropbox, 2003 WebDAV and 2004 Google Drive (a path list and the account's persist string).
 * A null entry in the list stands for a repository that could not be made.
 */
public class RepoIntentParser {

    public static final int ADD_REPO_LOCAL = 2000;
    public static final int ADD_REPO_NORMAL = 2001;
    public static final int ADD_REPO_DROPBOX = 2002;
    public static final int ADD_REPO_WEBDAV = 2003;
    public static final int ADD_REPO_GOOGLE = 2004;

    public static List<Repository> parseIntent(Intent intent) {
        List<Repository> repos = new ArrayList<>();
        int type = intent.getIntExtra("add_repo_type", -1);

        switch (type) {
            case ADD_REPO_LOCAL: {
                List<String> paths = intent.getStringArrayListExtra("add_repo_local");
                if (paths != null) {
                    for (String path : paths) {
                        repos.add(new LocalRepository(path));
                    }
                }
                break;
            }
            case ADD_REPO_NORMAL: {
                File dir = (File) intent.getSerializableExtra("add_repo_local");
                if (dir != null && !dir.exists()) dir.mkdirs();
                repos.add(dir != null && dir.isDirectory() ? new LocalRepository(dir.getAbsolutePath()) : null);
                break;
            }
            case ADD_REPO_DROPBOX: {
                String persist = intent.getStringExtra("add_repo_dropbox_persist");
                for (String path : paths(intent, "add_repo_dropbox_path")) {
                    repos.add(prepared(new DropboxRepository(persist, path)));
                }
                break;
            }
            case ADD_REPO_WEBDAV: {
                String persist = intent.getStringExtra("add_repo_webdav_persist");
                for (String path : paths(intent, "add_repo_webdav_path")) {
                    repos.add(new WebDavRepository(persist, path));
                }
                break;
            }
            case ADD_REPO_GOOGLE: {
                String persist = intent.getStringExtra("add_repo_gdrive_persist");
                for (String path : paths(intent, "add_repo_gdrive_path")) {
                    repos.add(new GoogleDriveRepository(persist, path));
                }
                break;
            }
            default:
                break;
        }
        return repos;
    }

    // The storage loads its account (label and account name) before the repository is added
    private static Repository prepared(CloudRepository repo) {
        try {
            return repo.getCloudStorage().prepare() ? repo : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static List<String> paths(Intent intent, String key) {
        List<String> paths = intent.getStringArrayListExtra(key);
        return paths == null ? new ArrayList<String>() : paths;
    }
}

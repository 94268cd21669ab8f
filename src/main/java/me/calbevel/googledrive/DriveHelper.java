/*
 * Wraps one Drive client for one account and turns folder-id and file-id operations into single
 * API calls. The constructor builds an OAuth2 credential with the drive scope and a client aimed
 * at a configurable root URL, and every later method uses that client. Listing follows all result
 * pages, lookup by name escapes its values and fails on more than one match, and deletion moves a
 * file to trash; API errors surface as IOException.
 */
package me.calbevel.googledrive;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Drive Helper.
 *
 */

public class DriveHelper {

    //NOTICE: Define what operations you need, because it will need to have authorization
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/drive"};

    private GoogleAccountCredential credential;
    private Drive driveService = null;

    /**
     * 创建访问Drive所用的账号凭据
     *
     * @param context 上下文
     * @return Credential
     */
    public static GoogleAccountCredential createCredential(Context context) {
        // Exponential back-off lets the credential retry token requests instead of failing on the
        // first transient error.
        return GoogleAccountCredential
                .usingOAuth2(context.getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
    }

    /** The Drive client's root URL: a "drive_root_url" default-preferences value, else the resource. */
    public static String rootUrl(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("drive_root_url", context.getString(me.calbevel.easymark.R.string.drive_root_url));
    }

    DriveHelper(Context context, String driveAccount) {
        this.credential = createCredential(context);
        credential.setSelectedAccountName(driveAccount);
        // The transport and JSON factory come from the Android client library; the root URL is
        // read from preferences so the client can be pointed at another endpoint.
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory factory = JacksonFactory.getDefaultInstance();
        driveService = new Drive.Builder(transport, factory, credential)
                .setApplicationName("Easymark")
                .setRootUrl(rootUrl(context))
                .build();
    }

    public List<DriveFile> listFiles(String folderId) throws IOException {
        // A null or empty id means the top of My Drive, which the API addresses by the alias
        // "root".
        if (TextUtils.isEmpty(folderId)) {
            folderId = "root";
        }
        List<DriveFile> results = new ArrayList<>();
        String pageToken = null;
        // Each request returns one page, and the loop follows nextPageToken until none comes back,
        // so the result holds every non-trashed child; each entry keeps folderId, possibly "root",
        // as its parent.
        do {
            FileList list = driveService.files().list()
                    .setSpaces("drive")
                    .setQ(String.format("'%s' in parents and trashed = false", folderId))
                    .setFields("nextPageToken, files(id, name, modifiedTime, mimeType)")
                    .setPageToken(pageToken)
                    .execute();
            List<File> files = list.getFiles();
            if (files != null) {
                for (File file : files) {
                    results.add(new DriveFile(file, folderId));
                }
            }
            pageToken = list.getNextPageToken();
        } while (pageToken != null);
        return results;
    }

    public boolean createFolder(String folderId, String name) throws IOException {
        File file = new File();
        file.setName(name);
        file.setMimeType("application/vnd.google-apps.folder");
        file.setParents(Collections.singletonList(folderId));
        // Only the id is requested and then discarded; the true result just means no exception was
        // thrown.
        driveService.files().create(file)
                .setFields("id")
                .execute();
        return true;
    }

    public boolean uploadFile(String folderId, String filename, InputStream content) throws IOException {
        File file = new File();
        file.setName(filename);
        file.setParents(Collections.singletonList(folderId));
        driveService.files().create(file, new InputStreamContent(null, content))
                .execute();
        return true;
    }

    public boolean updateFile(String fileId, InputStream content) throws IOException {
        // Passing null metadata replaces only the content, leaving name and parents as they were.
        driveService.files().update(fileId, null, new InputStreamContent(null, content))
                .execute();
        return true;
    }

    public InputStream downloadFile(String fileId) throws IOException {
        return driveService.files().get(fileId)
                .executeMediaAsInputStream();
    }

    public void deleteFile(String fileId) throws IOException {
        // Deletion sets the trashed flag instead of removing the file, so it drops out of the
        // trashed = false queries but stays recoverable.
        try {
            File file = new File();
            file.setTrashed(true);
            driveService.files().update(fileId, file)
                    .execute();
        } catch (Exception ex) {
            String message = ex.getMessage();
            // An error whose message mentions "not found" is ignored, so deleting a file that is
            // already gone succeeds quietly; any other error is rethrown unchanged.
            if (message == null || !message.contains("not found")) {
                throw ex;
            }
        }
    }

    public String findFileId(String folderId, String filename) throws IOException {
        FileList list = driveService.files().list()
                .setFields("files(id)")
                .setQ(String.format("'%s' in parents and name = '%s' and trashed = false",
                        escapeQuery(folderId), escapeQuery(filename)))
                .execute();
        List<File> files = list.getFiles();
        if (files == null || files.size() == 0) {
            return null;
        }
        // Drive allows several entries with one name in a folder, so instead of picking one, more
        // than one match raises DuplicateFileException.
        if (files.size() > 1) {
            throw new DuplicateFileException(filename);
        }
        return files.get(0).getId();
    }

    // Values in a Drive query are quoted with ', so \ and ' inside them must be escaped
    private static String escapeQuery(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, since the other order would double
        // the backslash just added before each quote; for example it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public boolean renameFile(String fileId, String newName) throws IOException {
        File file = new File();
        file.setName(newName);
        driveService.files().update(fileId, file).execute();
        return true;
    }

    public File getFileMetadata(String fileId) throws IOException {
        return driveService.files().get(fileId)
                .setFields("id, name, modifiedTime, mimeType")
                .execute();
    }

}

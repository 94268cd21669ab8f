package me.calbevel.googledrive;

import android.content.Context;
import android.text.TextUtils;

import com.google.o.O.o.o.oo0;
import com.google.o.O.o.o.ooo;
import com.google.o.o.Oo.u;
import com.google.o.o.oO.o.il;
import com.google.o.o.oo.i11;
import com.google.o.o.oo.i1i;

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

    /**
     * Every request this helper sends runs under SCOPES as driveAccount, through a service built
     * once in the constructor and reused.
     */
    private com.google.o.o.O.o.o.O.o.o_2 credential;
    private com.google.o.O.o.o0_2 driveService = null;

    /**
     * 创建访问Drive所用的账号凭据
     *
     * @param context 上下文
     * @return Credential
     */
    public static com.google.o.o.O.o.o.O.o.o_2 createCredential(Context context) {
        // Built from the application context so the credential does not hold on to an Activity.
        return com.google.o.o.O.o.o.O.o.o_2
                .ʻ(context.getApplicationContext(), Arrays.asList(SCOPES))
                .ʻ(new u());
    }

    DriveHelper(Context context, String driveAccount) {
        this.credential = createCredential(context);
        credential.ʻ(driveAccount);
        i1i transport = com.google.o.o.o.o.o.o_2.ʻ();
        il factory = il.ʻ();
        driveService = new com.google.o.O.o.o0_2.o_2(transport, factory, credential)
                .ˊ("Easymark")
                .ʻ();
    }

    public List<DriveFile> listFiles(String folderId) throws IOException {
        if (TextUtils.isEmpty(folderId)) {
            // An empty id lists the top level; "root" is the Drive alias for the root folder.
            folderId = "root";
        }
        List<DriveFile> results = new ArrayList<>();
        String npt = null;
        do {
            // Only direct children that are not in the trash match, and the response keeps just
            // the page token and four metadata fields.
            oo0 list = driveService.ˋ().ʻ()
                    .ʿ("drive")
                    .ʾ(String.format("'%s' in parents and trashed = false", folderId))
                    .ʻ("nextPageToken, files(id, name, modifiedTime, mimeType)")
                    .ʽ(npt)
                    .ˊ();
            List<ooo> files = list.ʻ();
            if (files != null) {
                for (ooo file : files) {
                    results.add(new DriveFile(file, folderId));
                }
            }
            // A null token marks the last page, so the whole folder is gathered in memory before
            // this returns.
            npt = list.ʿ();
        } while (npt != null);
        return results;
    }

    public boolean createFolder(String folderId, String name) throws IOException {
        ooo file = new ooo();
        file.ʼ(name);
        // Drive marks folders by this MIME type, and DriveFile.isFolder compares against the same
        // string.
        file.ʻ("application/vnd.google-apps.folder");
        file.ʻ(Collections.singletonList(folderId));
        ooo result = driveService.ˋ().ʻ(file)
                .ʻ("id")
                .ˊ();
        return true;
    }

    public boolean uploadFile(String folderId, String filename, InputStream content) throws IOException {
        ooo file = new ooo();
        file.ʼ(filename);
        file.ʻ(Collections.singletonList(folderId));
        ooo result = driveService.ˋ().ʻ(file, new i11(null, content))
                .ˊ();
        return true;
    }

    public boolean updateFile(String fileId, InputStream content) throws IOException {
        driveService.ˋ().ʻ(fileId, null, new i11(null, content))
                .ˊ();
        return true;
    }

    public InputStream downloadFile(String fileId) throws IOException {
        return driveService.ˋ().ʻ(fileId)
                .ˋ();
    }

    public void deleteFile(String fileId) throws IOException {
        try {
            ooo file = new ooo();
            file.ʻ(true);
            driveService.ˋ().ʻ(fileId, file)
                    .ˊ();
        } catch (Exception ex) {
            String message = ex.getMessage();
            // A message containing "not found" is swallowed, so deleting a file that is already
            // gone counts as success. Any other failure is rethrown.
            if (message == null || !message.contains("not found")) {
                throw ex;
            }
        }
    }

    public String findFileId(String folderId, String filename) throws IOException {
        oo0 list = driveService.ˋ().ʻ()
                .ʻ("files(id)")
                .ʾ(String.format("'%s' in parents and name = '%s' and trashed = false",
                        escapeQuery(folderId), escapeQuery(filename)))
                .ˊ();
        List<ooo> files = list.ʻ();
        if (files == null || files.size() == 0) {
            return null;
        }
        // Drive allows several items with one name in a folder, so such a path cannot map to a
        // single id.
        if (files.size() > 1) {
            throw new DuplicateFileException(filename);
        }
        return files.get(0).ʻ();
    }

    // Values in a Drive query are quoted with ', so \ and ' inside them must be escaped
    private static String escapeQuery(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public boolean renameFile(String fileId, String newName) throws IOException {
        ooo file = new ooo();
        file.ʼ(newName);
        driveService.ˋ().ʻ(fileId, file).ˊ();
        return true;
    }

    public ooo getFileMetadata(String fileId) throws IOException {
        return driveService.ˋ().ʻ(fileId)
                .ʻ("id, name, modifiedTime, mimeType")
                .ˊ();
    }

}

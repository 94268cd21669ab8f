/*
 * Keeps one draft file per note under the app's files directory. init sets the shared draftDir,
 * createAction names a file without writing it, and applyAction writes it. findDrafts scans every
 * repository folder for a note id, so findAction, removeAction and removeItem work without knowing
 * the repository. init must run before any other method, since draftDir is null until then.
 */
package me.calbevel.easymark.about;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Draft journal of the editor. While a note is edited, its text is written to a draft file
 * drafts/&lt;repository id&gt;/&lt;note id&gt; under the app's files directory; a finished edit
 * removes the draft. Drafts left behind (the app was stopped while editing) are pending: the notes
 * screen offers them for re-editing.
 */
public class ItemActions {

    private static File draftDir;

    public static void init(Context context) {
        draftDir = new File(context.getFilesDir(), "drafts");
        // The result of mkdirs is not checked; it is false also when the directory already exists.
        draftDir.mkdirs();
    }

    /**
     * The draft of a note; nothing is written until applyAction.
     */
    public static ItemAction createAction(String noteId, String repoId) {
        // For example, repository "r1" and note "n42" name the file files/drafts/r1/n42.
        return new ItemAction(new File(new File(draftDir, repoId), noteId));
    }

    /**
     * The draft of a note in any repository, or null when there is none.
     */
    public static ItemAction findAction(String noteId) {
        List<File> drafts = findDrafts(noteId);
        // When several repositories hold the same note id, the first directory listFiles returns
        // wins, and that order is not defined.
        return drafts.isEmpty() ? null : new ItemAction(drafts.get(0));
    }

    /**
     * Writes the text as the draft's content, replacing what it held.
     */
    public static void applyAction(ItemAction action, String content) throws IOException {
        File file = new File(action.getPath());
        // The repository folder is created on the first write.
        file.getParentFile().mkdirs();
        // FileOutputStream truncates the file, so the draft holds exactly the last content
        // written, in UTF-8.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content);
        }
    }

    public static void removeAction(String noteId) {
        for (File file : findDrafts(noteId)) {
            // Deletes the note's draft in every repository; the result of delete is not checked.
            file.delete();
        }
    }

    /**
     * Every draft on disk.
     */
    public static List<ItemActionKind> getPending() {
        List<ItemActionKind> result = new ArrayList<>();
        File[] repoDirs = draftDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, which gives an empty
        // list.
        if (repoDirs == null) {
            return result;
        }
        for (File repoDir : repoDirs) {
            File[] files = repoDir.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // Only regular files count; nested directories are skipped.
                if (file.isFile()) {
                    // The repository id is the folder name and the note id is the file name.
                    result.add(new ItemActionKind(repoDir.getName(), file));
                }
            }
        }
        return result;
    }

    /**
     * Removes the drafts whose file name (the note id) is given.
     */
    public static void removeItem(String fileName) {
        // The file name is the note id, so this removes that note's drafts in all repositories.
        removeAction(fileName);
    }

    private static List<File> findDrafts(String noteId) {
        List<File> result = new ArrayList<>();
        File[] repoDirs = draftDir.listFiles();
        // A null note id finds nothing.
        if (repoDirs == null || noteId == null) {
            return result;
        }
        for (File repoDir : repoDirs) {
            File file = new File(repoDir, noteId);
            if (file.isFile()) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * The draft of one note being edited.
     */
    public static class ItemAction {
        private final File file;

        ItemAction(File file) {
            this.file = file;
        }

        public String getPath() {
            return file.getAbsolutePath();
        }

        /**
         * True once the draft has been written.
         */
        public boolean isFile() {
            // False for an action from createAction until applyAction writes it.
            return file.isFile();
        }
    }

    /**
     * A draft found on disk: its repository, and its file, named by the note id.
     */
    public static class ItemActionKind {
        private final String repoId;
        private final File file;

        ItemActionKind(String repoId, File file) {
            this.repoId = repoId;
            this.file = file;
        }

        public String getRepoId() {
            return repoId;
        }

        public String getFileName() {
            return file.getName();
        }

        public String getPath() {
            return file.getAbsolutePath();
        }

        /**
         * Returns the same value as getPath.
         */
        public String getFilePath() {
            return file.getAbsolutePath();
        }
    }
}

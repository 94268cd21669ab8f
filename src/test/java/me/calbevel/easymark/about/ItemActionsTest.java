/*
 * Exercises the draft lifecycle of ItemActions against the current repository's first note. An
 * action is created for the note, written twice, found again by note id, reported through
 * getPending with its repository id, file name and path, and then dropped. The steps must run in
 * this order, because findAction and getPending see only what applyAction has written and what
 * removeItem and removeAction have not yet cleared.
 */
package me.calbevel.easymark.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.storage.base.NoteEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest {

    @Test
    public void draftIsWrittenFoundPendingAndRemoved() throws Exception {
        Repository repo = RepositoryDbMigrator.getCurrentRepository();
        NoteEntry note = (NoteEntry) repo.listNotes().get(0);
        ItemActions.ItemAction action = ItemActions.createAction(note.getId(), repo.getRepoId());
        assertFalse(action.isFile());
        // Before any write nothing is stored for the note, so the lookup gives null and the
        // pending list is empty.
        assertNull(ItemActions.findAction(note.getId()));
        assertTrue(ItemActions.getPending().isEmpty());

        ItemActions.applyAction(action, "first");
        // The second write replaces the first, so the file is expected to hold only the last text.
        ItemActions.applyAction(action, "draft text");
        ItemActions.ItemAction found = ItemActions.findAction(note.getId());
        assertEquals(action.getPath(), found.getPath());
        assertEquals("draft text", new String(Files.readAllBytes(Paths.get(found.getPath())), StandardCharsets.UTF_8));

        // what the notes screen does with a pending draft: find its repository and note
        List<ItemActions.ItemActionKind> pending = ItemActions.getPending();
        assertEquals(1, pending.size());
        assertEquals(repo.getRepoId(), pending.get(0).getRepoId());
        assertEquals(note.getId(), ((NoteEntry) repo.findNote(pending.get(0).getFileName())).getId());
        assertEquals(action.getPath(), pending.get(0).getFilePath());

        // Removing by file name empties the pending list; the later write followed by removeAction
        // then leaves no action findable by note id.
        ItemActions.removeItem(pending.get(0).getFileName());
        assertTrue(ItemActions.getPending().isEmpty());
        ItemActions.applyAction(action, "again");
        ItemActions.removeAction(note.getId());
        assertNull(ItemActions.findAction(note.getId()));
    }
}

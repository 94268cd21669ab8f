package me.calbevel.easymark.editor2;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ScrollView;

import java.util.List;

import me.calbevel.easymark.markup.Block;

/**
 * Contract for the markdown editor view: text content, links and tags, undo and redo, state
 * saving, keyboard control, scroll and text styling.
 */
public interface EditorView {

    /**
     * Insert an image at the cursor.
     *
     * @param path image path
     */
    void insertImage(String path);

    void search(String text);

    void insertFile(String path);

    /**
     *
     * Show a note.
     *
     * @param baseDir the repository folder that asset paths resolve against
     * @param isNew new note or not
     * @param title title
     * @param content markdown content
     * @param tags tags
     */
    void loadNote(String baseDir, boolean isNew, String title, String content,
                    List<String> tags);

    /**
     *
     * Get the tags.
     *
     * @return tags
     */
    List<String> getTags();

    /**
     *
     * Set tags.
     *
     * @param tags tags
     */
    void setTags(List<String> tags);

    /**
     * Get the title.
     *
     * @return title
     */
    String getTitle();

    /**
     *
     * Get the search position, "N" or "i/N".
     *
     * @return search position
     */
    String getSearchPosition();

    /**
     * Move to the previous search match.
     */
    void searchPrevious();

    /**
     *
     * Insert a block at an editor-wide offset.
     *
     * @param index offset
     * @param block block
     */
    void insertBlock(int index, Block block);

    /**
     * Save variable values to bundle.
     *
     * @param bundle bundle
     * @return bundle
     */
    Bundle saveState(Bundle bundle);

    /**
     *
     * Restore values from bundle.
     *
     * @param bundle bundle
     */
    void restoreState(Bundle bundle);

    /**
     * Text change listener.
     *
     * @param textChangeListener callback
     */
    void addTextChangeListener(TextChangeListener textChangeListener);

    void select(int start, int end);

    void startAutoSave();

    void stopAutoSave();

    void disableFocusScroll();

    EditText getEditText();

    void deleteRange(int start, int end);

    void setOnInteractionListener(OnInteractionListener listener);

    /**
     * Callbacks for saving, cleared and ready content, and a click on the tags.
     */
    interface  OnInteractionListener {
        void onSave(String content);
        void onContentCleared();
        void onContentReady();
        void onTagsClicked(List<String> tags);
    }

    void setTitleWatcher(TextWatcher watcher);

    /**
     * Move to the next search match.
     */
    void searchNext();

    /**
     * Save the content now if it changed.
     */
    void saveContent();

    /**
     * The listener receives the new scroll offsets followed by the old ones.
     */
    void addScrollListener(ScrollChangeListener listener);

    void setTextStyle(TextStyle style);

    ScrollView getScrollView();

    void setTypeface(Typeface typeface);

    /**
     * The size is given in sp.
     */
    void setTextSize(float sizeSp);

    void moveCursor(int offset);

    String getText();
}

/*
 * Hosts a note editor inside a vertical scroll view that stacks a top spacer, the title, an
 * optional meta layout, an editor container and a tag row. The editor container holds text views
 * mixed with image, file and sound views. loadNote, which needs setTextStyle called first, parses
 * the note into blocks and places them as views in order. getText and saveContent turn the views
 * back into blocks and join them. External positions use one flat offset where every text view
 * counts its text length and every other view counts one; insertBlock, deleteRange, select,
 * getCursorOffset and all listener notifications share this scheme. Edits set a dirty flag that
 * saveContent and a two-second autosave loop consume, and removing an asset merges the texts
 * around it once its removal animation ends.
 */
package me.calbevel.easymark.editor2;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.donkingliang.labels.LabelsView;
import com.yydcdut.rxmarkdown.RxMDEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.calbevel.common.util.KeyboardUtils;
import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.markup.Block;
import me.calbevel.easymark.markup.ImageBlock;
import me.calbevel.easymark.markup.LinkBlock;
import me.calbevel.easymark.markup.Note;
import me.calbevel.easymark.markup.ParsedBlock;
import me.calbevel.easymark.markup.PlainText;
import me.calbevel.easymark.markup.ResourceBlock;
import me.calbevel.easymark.editor.text.util.LineUtils;
import me.calbevel.easymark.util.DisplayUtils;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.widget.CustomAlertDialogBuilder;
import me.calbevel.easymark.widget.SearchCurrentSpan;
import me.calbevel.easymark.widget.SearchSpan;
import me.calbevel.easymark.widget.editor.BaseFileLayout;
import me.calbevel.easymark.widget.editor.FileLayout;
import me.calbevel.easymark.widget.editor.ImageLayout;
import me.calbevel.easymark.widget.editor.MetaLayout;
import me.calbevel.easymark.widget.editor.SoundLayout;
import me.calbevel.easymark.widget.editor.TitleEditText;

public class NoteEditor extends ScrollView implements LabelsView.OnLabelClickListener, EditorView {

    /**
     * Inflates the title, tag row, meta layout and asset layouts.
     */
    private LayoutInflater inflater;

    /**
     * Time of last unsaved edit
     */
    private long lastEditTime;

    /**
     * Set by markEdited on text changes and asset inserts or removals, cleared by clearEdited;
     * saveContent and the autosave loop only act while it is true.
     */
    private boolean dirty;

    /**
     * Auto saving subscription
     */
    private Subscription autoSaveSubscription;

    /**
     * True if saving is working
     */
    private boolean saving = false;

    /**
     * Source of the Integer tags given to each new text view and asset layout; it is incremented
     * on every creation, so tags differ within one editor.
     */
    private int viewIdCounter = 1;

    /**
     * Index of the last removed editor view
     */
    private int focusedIndex = 0;

    /**
     * Shared transition for the editor container. Code that adds or removes children without
     * animation detaches it and then reattaches this same instance, and its end callback drives
     * the merge that follows an asset removal.
     */
    private LayoutTransition layoutTransition;

    /**
     * Directory passed to every asset layout's init together with its block; set by loadNote.
     */
    private String baseDir;

    /**
     * Meta block from the parsed note; collectEditorBeans puts it first, so it is kept on save
     * even though it is shown outside the editor container.
     */
    private ParsedBlock metaBean;

    /**
     * Title field above the body; getTitle reads it, and its text is not part of getText.
     */
    private TitleEditText titleView;

    /**
     * Created only for a meta block of type Chronicle, so it may stay null.
     */
    private MetaLayout metaLayout;

    /**
     * Label row below the body; label clicks arrive in onLabelClick.
     */
    private LabelsView tagsView;

    /**
     * Holds the body children in document order; every offset calculation walks its children by
     * index.
     */
    private EditorContainer editorContainer;

    /**
     * The scroll view's single child, holding in order the top spacer, title, meta layout when
     * present, editor container and tag row.
     */
    private LinearLayout contentLayout;

    /**
     * Kept so a later setTitleWatcher call can remove it before adding the new one.
     */
    private TextWatcher externalTextWatcher;

    /**
     * Called from onScrollChanged unless scrollListening is false.
     */
    private List<ScrollChangeListener> scrollListeners = new ArrayList<>();

    /**
     * Turned off only while loadNote scrolls past the top spacer, so that this programmatic scroll
     * is not reported.
     */
    private boolean scrollListening = true;

    /**
     * The list given to loadNote, or a new one when that is null; setTags refills this same list,
     * so a caller holding it sees the changes.
     */
    private List<String> tags;

    /**
     * true if can scroll when focus change
     */
    boolean scrollAllowed = false;

    /**
     * Text view that last gained focus, updated by focusListener and by the merge code. Asset
     * insertion, saveState and the watcher's offsets all act on it.
     */
    private EditText currentEditText;

    /**
     * List of text change listeners
     */
    private List<TextChangeListener> textChangeListeners = new ArrayList<>();

    /**
     * Receives the content-ready, cleared, save and tag-click callbacks; saveContent's delivery
     * and onLabelClick call it without a null check.
     */
    private OnInteractionListener interactionListener;

    /**
     * Enable watchers or not
     */
    private boolean watchEnabled = true;

    /**
     * One holder per keyword hit across all text views, ordered by container position and then by
     * text position; filled by search.
     */
    private List<EditTextHolder> searchMatches;

    /**
     * Lower-cased keyword of the last search; its length sets the width of each highlight span.
     */
    private String searchKeyword;

    /**
     * Index into searchMatches of the highlighted hit; it only matters once searchStarted is true.
     */
    private int searchIndex;

    /**
     * False after a new search until searchNext or searchPrevious first runs, so the first step
     * shows a hit without moving past it.
     */
    private boolean searchStarted;

    /**
     * Color of the SearchSpan on every hit.
     */
    private int searchColor;

    /**
     * Color of the SearchCurrentSpan on the highlighted hit only.
     */
    private int searchCurrentColor;

    /**
     * Text view holding the current-hit span, so highlightMatch can strip that span before moving
     * on.
     */
    private EditText searchCurrentEditText;

    /**
     * 编辑时的样式
     */
    private TextStyle editorStyle;

    /**
     * TextView的监听
     */
    private TextWatcher contentWatcher;

    /**
     * 监听退格键
     */
    private View.OnKeyListener backspaceListener;

    /**
     * Points currentEditText at whichever text view gains focus; losing focus changes nothing.
     */
    private View.OnFocusChangeListener focusListener;

    /**
     * Builds the fixed view tree and the shared listeners. Styling is not applied here, so
     * setTextStyle must be called before any text view is created, because createEditText reads
     * editorStyle.
     */
    NoteEditor(Context context) {
        super(context);
        // Resolved once here; search and highlightMatch reuse these color ints.
        searchColor = ContextCompat.getColor(context, R.color.edit_search_keyword_color);
        searchCurrentColor = ContextCompat.getColor(context, R.color.edit_search_current_keyword_color);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setFillViewport(true);
        inflater = LayoutInflater.from(context);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Spacer one pixel wide and one action bar high that puts the title below an overlaying
        // bar; loadNote scrolls past it when the title is empty.
        View topSpace = new View(getContext());
        topSpace.setId(R.id.viewid_editor_topspace);

        View titleLayout = inflater.inflate(R.layout.editor_title, editorContainer, false);
        titleLayout.setId(R.id.viewid_editor_title);
        titleView = (TitleEditText) titleLayout.findViewById(R.id.note_title);

        editorContainer = new EditorContainer(context);
        editorContainer.setId(R.id.viewid_editor);
        editorContainer.setOrientation(LinearLayout.VERTICAL);
        editorContainer.setBackgroundColor(Color.TRANSPARENT);
        // The container must exist before setupLayoutTransition, which installs the transition on
        // it.
        editorContainer.attachTo(this);
        setupLayoutTransition();

        tagsView = (LabelsView) inflater.inflate(R.layout.editor_tags_layout, contentLayout, false);

        LinearLayout.LayoutParams topSpaceParams = new LinearLayout.LayoutParams(1, DisplayUtils.getActionBarHeight(getContext()));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams editorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams tagsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The order of these adds fixes the child indexes that addMetaLayout relies on when it
        // inserts at index 2, right after the title.
        contentLayout.addView(topSpace, topSpaceParams);
        contentLayout.addView(titleLayout, titleParams);
        contentLayout.addView(editorContainer, editorParams);
        contentLayout.addView(tagsView, tagsParams);

        editorContainer.setChildListener(new EditorContainer.ChildListener() {
            @Override
            public void onContentReady() {
                // Joins runs of consecutive text views first, then adds an empty text view when
                // the last child is not one, so there is always somewhere to type after the last
                // asset.
                mergeAdjacentTexts();
                if (!(editorContainer.getChildAt(editorContainer.getChildCount() - 1) instanceof EditText)) {
                    insertTextAt(editorContainer.getChildCount(), "");
                }
                if (interactionListener != null) {
                    interactionListener.onContentReady();
                }
            }

            @Override
            public void onContentCleared() {
                // Hides the keyboard of the last focused text view before reporting the clear.
                KeyboardUtils.hideKeyboard(currentEditText);
                if (interactionListener != null) {
                    interactionListener.onContentCleared();
                }
            }
        });

        // Attached to every text view. It handles delete with the caret at the start and returns
        // false, so the key event still reaches the view.
        backspaceListener = new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any key press re-enables focus-driven scrolling, which disableFocusScroll and
                // highlightMatch turn off.
                scrollAllowed = true;
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    // Only the key-down half of the delete key is handled, so one press merges at
                    // most once.
                    handleBackspace((EditText) v);
                }
                return false;
            }
        };

        // Watcher shared by all text views. It turns view-local change positions into editor-wide
        // offsets by adding getCursorOffset, the position where currentEditText starts.
        contentWatcher = new TextWatcher() {

            // Start offset of currentEditText, recomputed at each reported change.
            int cursorOffset = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs even when watchEnabled is false, so programmatic edits made by the merge
                // helpers still mark the note dirty.
                scrollAllowed = true;
                markEdited();

                if (watchEnabled && textChangeListeners.size() > 0) {
                    // Holds only when count is positive and the range fits inside s, which is when
                    // text is being removed or replaced.
                    if (start + count > start && start + count <= s.length()) {
                        CharSequence oldTextRemoved = s.subSequence(start, start + count);
                        if (oldTextRemoved.length() > 0) {
                            // Example: with "abc", an image and then the focused view,
                            // cursorOffset is 3 + 1 = 4, so a removal at local start 2 is reported
                            // at 6.
                            cursorOffset = getCursorOffset();
                            // -1 means currentEditText is not in the container, and nothing is
                            // reported.
                            if (cursorOffset == -1) {
                                return;
                            }
                            PlainText plainText = new PlainText(oldTextRemoved.toString());
                            for (TextChangeListener listener : textChangeListeners) {
                                // Passes the removed text, its absolute start, the removed count
                                // and the new length shifted by the view offset.
                                listener.onBeforeChange(plainText, cursorOffset + start, count, cursorOffset + after);
                            }
                        }

                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!watchEnabled) return;
                if (textChangeListeners.size() > 0) {
                    // Same guard as above, applied to the inserted range; typing one character
                    // gives count 1.
                    if (start + count > start && start + count <= s.length()) {
                        CharSequence textInserted = s.subSequence(start, start + count);
                        if (textInserted.length() > 0) {
                            cursorOffset = getCursorOffset();
                            if (cursorOffset != -1) {
                                PlainText plainText = new PlainText(textInserted.toString());
                                for (TextChangeListener listener : textChangeListeners) {
                                    // The third argument is the replaced length shifted by the
                                    // view offset, or 0 when nothing was replaced.
                                    listener.onAfterChange(plainText, cursorOffset + start,
                                            before > 0 ? cursorOffset + before : 0, count);
                                }
                            }
                        }
                        // Auto-indent sits inside the listener-count check, so it runs only while
                        // at least one text change listener is registered.
                        if (AppPreferences.isAutoIndent()) {
                            try {
                                // carry the leading spaces of the previous line over to the new line
                                if ("\n".equals(textInserted.toString())) {
                                    // Scans from one past the position that
                                    // LineUtils.findLineStart gives for the newline. It collects
                                    // the line's leading ASCII spaces and ideographic spaces
                                    // (U+3000) and stops at the first other character.
                                    int index = LineUtils.findLineStart(s, start) + 1;
                                    StringBuilder space = new StringBuilder();
                                    while (index < s.length()) {
                                        char c = s.charAt(index);
                                        if (c == ' ' || c == '\u3000') {
                                            if (c == '\u3000') {
                                                space.append("\u3000");
                                            } else {
                                                space.append(" ");
                                            }
                                        } else {
                                            break;
                                        }
                                        index++;
                                    }
                                    if (space.length() > 0) {
                                        // The spaces go right after the new newline. This insert
                                        // re-enters the watcher, but its text is not a lone
                                        // newline, so it does not indent again.
                                        currentEditText.getText().insert(start + 1, space.toString());
                                    }
                                }
                            } catch (Exception e) {
                                // On failure the error is reported and the newline stays without
                                // indent.
                                ErrorHelper.reportError(e);
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        };
        focusListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    currentEditText = (EditText) v;
                }
            }
        };
        // A click on empty container space, outside any child, puts the caret at the end of the
        // last text view and opens the keyboard.
        editorContainer.setClickable(true);
        editorContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                EditText lastEditText = getLastEditText();
                lastEditText.setSelection(lastEditText.getText().length());
                lastEditText.setFocusable(true);
                lastEditText.requestFocus();
                KeyboardUtils.showKeyboard(lastEditText);
            }
        });
        setVerticalScrollBarEnabled(false);
        // Label clicks come back through onLabelClick.
        tagsView.setOnLabelClickListener(this);
    }

    /**
     * Handle press Backspace
     *
     * @param v EditText view
     */
    private void handleBackspace(EditText v) {
        EditText editText = v;
        int sst = editText.getSelectionStart();
        // Only a delete with the caret at offset 0 crosses into the previous child; anywhere else
        // the view handles the delete itself.
        if (sst == 0) {
            int index = editorContainer.indexOfChild(editText);
            // At index 0, getChildAt(-1) yields null, so the first view gets no extra handling.
            View prev = editorContainer.getChildAt(index - 1);
            if (prev != null) {
                // A previous asset view is focused, not deleted. This happens when its tag is
                // null, an empty String or any non-String, such as the Integer from viewIdCounter.
                // A non-empty String tag leaves focus where it is.
                if (!(prev instanceof EditText)) {
                    Object tag = prev.getTag();
                    if (tag == null) {
                        prev.requestFocusFromTouch();
                    } else if (tag instanceof String) {
                        if (TextUtils.isEmpty((CharSequence) tag)) {
                            prev.requestFocusFromTouch();
                        }
                    } else {
                        prev.requestFocusFromTouch();
                    }
                    return;
                }
                Editable editable = editText.getText();
                EditText prevEdit = (EditText) prev;
                CharSequence text = prevEdit.getText();
                // When the previous view has auto link off and holds text, its last character is
                // dropped before the join. Example: "ab" and "cd" become "acd" with the caret at
                // 1; with auto link on they become "abcd" with the caret at 2.
                if (prevEdit instanceof AutoLinkEditText) {
                    if (!((AutoLinkEditText) prevEdit).isAutoLinkEnabled()
                            && text.length() > 0) {
                        text = text.subSequence(0, text.length() - 1);
                    }
                }
                // The transition is detached so the removal happens at once and its end callback
                // does not start mergeWithNextEditText.
                editorContainer.setLayoutTransition(null);
                editorContainer.removeChildView(editText);
                editorContainer.setLayoutTransition(layoutTransition);
                prevEdit.setText(text);
                prevEdit.append(editable);
                prevEdit.requestFocus();
                int selIndex = text.length();
                prevEdit.setSelection(selIndex, selIndex);
                // Set directly as well as through focusListener, so later calls act on the merged
                // view.
                currentEditText = prevEdit;
            }
        }
    }

    /**
     * Remove editor view {@code v}
     */
    private void removeEditorView(View v) {
        // A request made while a transition runs is dropped, so a second removal cannot overwrite
        // focusedIndex before the pending merge reads it.
        if (layoutTransition.isRunning()) {
            return;
        }
        // Only DraggableEditor views are removed; any other view is ignored.
        if (v instanceof DraggableEditor) {
            Block bean = ((DraggableEditor) v).getEditorBean();

            // Notify listeners about the removed block
            focusedIndex = editorContainer.indexOfChild(v);
            if (watchEnabled && textChangeListeners.size() > 0) {
                // Offset of the asset in the flat scheme: the text lengths plus one for each other
                // view before it. Example: "ab" and then an image give 3 for an asset at index 2.
                int cursorIndex = 0;
                for (int i = 0; i < focusedIndex; i++) {
                    View view = editorContainer.getChildAt(i);
                    if (view instanceof TextView) {
                        cursorIndex += ((TextView) view).getText().length();
                    } else {
                        cursorIndex += 1;
                    }
                }
                for (TextChangeListener listener : textChangeListeners) {
                    // Reported as one unit removed at that offset, with the block itself passed as
                    // the text.
                    listener.onBeforeChange(bean, cursorIndex, 1, 1);
                }
            }

            // Removed with the transition attached, so the end of its CHANGE_DISAPPEARING
            // animation triggers mergeWithNextEditText at focusedIndex.
            editorContainer.removeChildView(v);
            markEdited();
        }
    }

    /**
     * Gives the user a place to type before the asset at index id. It adds a new empty view at the
     * top, a trailing newline to a text view already before the asset, or a new empty view between
     * two assets.
     */
    private void ensureEditTextBefore(int id) {
        if (id == 0) {// first position
            insertTextAt(0, "");// create a new empty edittext
            return;
        }
        View viewbefore = editorContainer.getChildAt(id - 1);
        if (viewbefore instanceof EditText) {
            ((EditText) viewbefore).getText().append("\n");
        } else {
            insertTextAt(id, "");
        }
    }

    /**
     * Adds an empty text view after the asset at id only when a next child exists and is not a
     * text view; at the end of the container, or before a text view, it does nothing.
     */
    private void ensureEditTextAfter(int id) {
        int next = id + 1;
        if (next >= editorContainer.getChildCount()
                || editorContainer.getChildAt(next) instanceof EditText) {
            return;
        }
        insertTextAt(next, "");
    }

    /**
     * Create a new edittext
     *
     * @param initText hint shown while empty
     */
    private TextView createEditText(String initText, int spaceSize) {

        // Each body text view is an AutoLinkEditText; other methods cast it to that type, and
        // insertTextAt casts it to RxMDEditText.
        TextView tv = new AutoLinkEditText(getContext());
        EditText et = (EditText) tv;
        DisplayUtils.setCursorColorRes(et, R.color.colorAccent);
        tv.setBackground(null);
        tv.setIncludeFontPadding(false);
        // spaceSize is used both as extra line spacing and as bottom padding, so the gap between
        // views matches the gap between lines.
        tv.setLineSpacing(spaceSize, 1.0f);
        // Hint and text colours come from editorStyle.hintColor and editorStyle.textColor.
        tv.setHintTextColor(editorStyle.hintColor);
        tv.setTextColor(editorStyle.textColor);
        tv.setOnKeyListener(backspaceListener);
        tv.setTag(viewIdCounter++);
        tv.setPadding(editorStyle.horizontalMargin, 0, editorStyle.horizontalMargin, spaceSize);
        // initText is only shown as a hint; callers put real content in with setText.
        tv.setHint(initText);

        tv.setOnFocusChangeListener(focusListener);
        tv.setTypeface(editorStyle.typeface);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, editorStyle.textSize);
        return tv;
    }

    /**
     * Create a ImageView with {@code imagePath}.
     *
     * @param imagePath imagePath
     */
    @Override
    public void insertImage(String imagePath) {
        // An empty resolved path shows a generic error toast and inserts nothing.
        String sdPath = FileUtils.resolvePath(imagePath);
        if (TextUtils.isEmpty(sdPath)) {
            Toaster.showLongRes(getContext(), R.string.error_msg_unknow_error);
            return;
        }

        // The block wraps the resolved file, and insertAssetAtCursor splits the focused text
        // around it with animation.
        ResourceBlock assets = new ImageBlock(new File(sdPath));

        insertAssetAtCursor(assets, true);
    }

    /**
     * Create and insert a new file element.
     *
     * @param path File full path
     */
    @Override
    public void insertFile(String path) {
        // Same path check as insertImage; createAssetLayout later turns this LinkBlock into a
        // sound or file view, depending on its extension.
        String filePath = FileUtils.resolvePath(path);
        if (TextUtils.isEmpty(filePath)) {
            Toaster.showLongRes(getContext(), R.string.error_msg_unknow_error);
            return;
        }

        ResourceBlock assets = new LinkBlock(new File(filePath));
        insertAssetAtCursor(assets, true);
    }

    /**
     * Insert a {@link DraggableEditor} at current cursor position
     *
     * @param assets    resource entry
     * @param animation show animation or not
     */
    private void insertAssetAtCursor(final ResourceBlock assets, boolean animation) {
        // A local copy, so the view that was focused at the start is the one used throughout.
        EditText currentEditText = this.currentEditText;
        String input = currentEditText.getText().toString();
        int pos = currentEditText.getSelectionStart();
        String prevText = input.substring(0, pos);
        // The text before the caret is trimmed, so whitespace there is dropped.
        prevText = prevText.trim();
        int index = editorContainer.indexOfChild(currentEditText);
        // When the view is empty or only blank text comes before the caret, the asset goes before
        // the focused view and that view's text is left as it is.
        if (input.length() == 0 || prevText.length() == 0) {
            insertAssetView(index, animation, assets);
        } else {
            // Otherwise the view keeps the text before the caret, and the text after the caret
            // moves into a new view. Example: "hello world" with the caret at 5 gives "hello",
            // then the asset, then "world". The new view at index + 1 is pushed down when the
            // asset is inserted at that same index.
            currentEditText.setText(prevText);
            String nextText = input.substring(pos).trim();
            // A new view is made when there is text after the caret, or when the focused view is
            // last, so that a text view still follows the asset; blank text after the caret is
            // otherwise dropped.
            if ((editorContainer.getChildCount() - 1 == index) || nextText.length() > 0) {
                insertTextAt(index + 1, nextText);
            }
            insertAssetView(index + 1, animation, assets);
            // The caret goes back to the end of the kept text in the original view.
            currentEditText.requestFocus();
            currentEditText.setSelection(prevText.length(), prevText.length());
        }
        markEdited();
    }

    /**
     * Add long-press menu to {@link BaseFileLayout}
     *
     * @param layout layout itself
     */
    private void attachLongPressMenu(final BaseFileLayout layout) {
        // A long press opens a list dialog built from R.array.editor_longpress_menu_items, and the
        // chosen position goes to onLayoutMenuAction.
        layout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new CustomAlertDialogBuilder(getContext())
                        .setItems(R.array.editor_longpress_menu_items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onLayoutMenuAction(layout, which);
                            }
                        }).show();
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    /**
     * Action code corresponding to long-press menu R.array.editor_longpress_menu_items
     */
    private void onLayoutMenuAction(BaseFileLayout layout, int actionId) {

        // Menu positions map as follows: 0 is FileExporter.previewFile, 1 removes the view, 2 is
        // FileExporter.saveFile, 3 adds text before and 4 adds text after; any other position does
        // nothing.
        switch (actionId) {
            case 0:
                FileExporter.previewFile(getContext(), layout);
                break;
            case 1:
                removeEditorView(layout);
                break;
            case 2:
                FileExporter.saveFile(getContext(), layout);
                break;
            case 3:
                int index = editorContainer.indexOfChild(layout);
                ensureEditTextBefore(index);
                break;
            case 4:
                int index2 = editorContainer.indexOfChild(layout);
                ensureEditTextAfter(index2);
                break;
            default:
                break;
        }
    }

    private void insertTextAt(int index, String content) {
        // New views get an empty hint; only the first view that loadNote creates for empty content
        // gets editorStyle.hint.
        final TextView tv = createEditText("", editorStyle.lineSpacing);

        // Detached for the add so the new view appears without animation, then put back.
        editorContainer.setLayoutTransition(null);
        editorContainer.addChildView(tv, null, index);
        editorContainer.setLayoutTransition(layoutTransition);

        // The text is set before the watcher is attached, so the initial content is not reported
        // to listeners as an edit.
        tv.setText(content);

        // RxMarkdown renders the view live with the style's config and factory. The shared watcher
        // is attached on the main thread once this stream completes or fails.
        com.yydcdut.rxmarkdown.RxMarkdown.live((RxMDEditText) tv)
                .config(editorStyle.styleConfig)
                .factory(editorStyle.factory)
                .intoObservable()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        tv.addTextChangedListener(contentWatcher);
                    }

                    @Override
                    public void onError(Throwable e) {
                        tv.addTextChangedListener(contentWatcher);
                        ErrorHelper.reportError(e);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });

    }

    /**
     * Insert an asset view at index
     *
     * @param index     target position
     * @param animation show openning animation or not
     */
    private void insertAssetView(final int index, boolean animation, final ResourceBlock assets) {
        // createAssetLayout returns null for unknown block types, and then nothing is inserted and
        // no listener is notified.
        final DraggableEditor editorView = createAssetLayout(assets);
        if (editorView == null) {
            return;
        }

        final View view = (View) editorView;

        LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Asset margins reuse the values used for text padding: editorStyle.horizontalMargin on
        // both sides and editorStyle.lineSpacing below.
        imgLayoutParams.setMargins(editorStyle.horizontalMargin, 0, editorStyle.horizontalMargin, editorStyle.lineSpacing);

        // With animation, the add is posted 200 ms later, so the container is still unchanged when
        // this method returns; index is the position computed now.
        if (animation) {
            editorContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    editorContainer.addChildView(view,
                            editorView.getDragView(),
                            index,
                            imgLayoutParams);
                }
            }, 200);
        } else {
            editorContainer.addChildView(view,
                    editorView.getDragView(),
                    index,
                    imgLayoutParams);
        }

        // Listeners are notified at once, even when the add is delayed. The offset comes from the
        // views now before index, and the asset counts as one. Example: "ab" at index 0 and an
        // insert at index 1 report offset 2.
        if (watchEnabled && textChangeListeners.size() > 0) {
            int cursorIndex = 0;
            for (int i = 0; i < index; i++) {
                View view2 = editorContainer.getChildAt(i);
                if (view2 instanceof TextView) {
                    cursorIndex += ((TextView) view2).getText().length();
                } else {
                    cursorIndex += 1;
                }
            }
            for (TextChangeListener listener : textChangeListeners) {
                listener.onAfterChange(assets, cursorIndex, 0, 1);
            }
        }
    }

    /**
     * Create view by type
     *
     * @return create as DraggableEditor
     */
    private DraggableEditor createAssetLayout(ResourceBlock assets) {
        BaseFileLayout layout;
        // Images become ImageLayout. Links ending in .mp3 or .wav, compared case-insensitively,
        // become SoundLayout, and all other links become FileLayout.
        if (assets instanceof ImageBlock) {
            layout = createImageLayout((ImageBlock) assets);
        } else if (assets instanceof LinkBlock) {
            String name = assets.getName();
            name = name.toLowerCase();
            if (name.endsWith(".mp3") || name.endsWith(".wav")) {
                layout = createSoundLayout((LinkBlock) assets);
            } else {
                layout = createFileLayout((LinkBlock) assets);
            }
        } else {
            XLog.w("unknow type of editorassets");
            return null;
        }
        // Tagged from the shared counter and given the long-press menu before it is returned.
        layout.setTag(viewIdCounter++);

        attachLongPressMenu(layout);

        return layout;
    }

    private BaseFileLayout createImageLayout(ImageBlock assets) {
        // Inflated without attaching; init supplies the style, baseDir and block, as in the two
        // methods below.
        ImageLayout layout = (ImageLayout) inflater.inflate(R.layout.editor_imageview, editorContainer, false);
        layout.init(editorStyle, baseDir, assets);
        return layout;
    }

    private BaseFileLayout createFileLayout(LinkBlock assets) {

        FileLayout layout = (FileLayout) inflater.inflate(R.layout.editor_fileview, editorContainer, false);
        layout.init(editorStyle, baseDir, assets);
        return layout;
    }

    private BaseFileLayout createSoundLayout(LinkBlock assets) {

        SoundLayout layout = (SoundLayout) inflater.inflate(R.layout.editor_sound, editorContainer, false);
        layout.init(editorStyle, baseDir, assets);
        return layout;
    }

    private void setupLayoutTransition() {
        layoutTransition = new LayoutTransition();
        editorContainer.setLayoutTransition(layoutTransition);
        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition,
                                        ViewGroup container, View view, int transitionType) {
            }

            @Override
            public void endTransition(LayoutTransition transition,
                                      ViewGroup container, View view, int transitionType) {
                // Acts only after a removal has finished and no other transition is still running,
                // when the child order that removeEditorView's pending merge reads is final.
                if (!transition.isRunning()
                        && transitionType == LayoutTransition.CHANGE_DISAPPEARING) {
                    // transition 执行结束
                    mergeWithNextEditText();
                }
            }
        });

        // 300 ms for every animation type of this transition.
        layoutTransition.setDuration(300);
    }

    /**
     * Merge the edit texts around the last removed view
     */
    private void mergeWithNextEditText() {
        // Watchers are muted so the moved text is not reported as user edits; beforeTextChanged
        // still calls markEdited.
        watchEnabled = false;
        // focusedIndex is the removed asset's old index, so the views now at focusedIndex - 1 and
        // focusedIndex were its neighbours.
        View pre = editorContainer.getChildAt(focusedIndex - 1);
        View post = editorContainer.getChildAt(focusedIndex);
        if (null != pre && pre instanceof EditText && null != post
                && post instanceof EditText) {
            final EditText preEdit = (EditText) pre;
            EditText postEdit = (EditText) post;
            int preLen = preEdit.length();
            Editable editable = postEdit.getText();
            // A newline separates the two texts only when the second one is non-empty. Example:
            // "ab" and "cd" give "ab\ncd" with the caret at 2, while "ab" and "" give "ab".
            if (TextUtils.isEmpty(editable)) {
                // empty view,do nothing
            } else {
                preEdit.append("\n");
            }
            preEdit.append(editable);
            editorContainer.setLayoutTransition(null);
            editorContainer.removeChildView(postEdit);
            preEdit.requestFocus();
            preEdit.setSelection(preLen, preLen);
            editorContainer.setLayoutTransition(layoutTransition);
        }
        watchEnabled = true;
    }

    /**
     * Searches from the end for a text view, falling back to currentEditText when the container
     * holds none.
     */
    private EditText getLastEditText() {
        for (int i = editorContainer.getChildCount() - 1; i >= 0; i--) {
            View v = editorContainer.getChildAt(i);
            if (v instanceof EditText)
                return (EditText) v;
        }
        return currentEditText;
    }

    /**
     * Searches from the start, with the same fallback as getLastEditText.
     */
    private EditText getFirstEditText() {
        for (int i = 0, len = editorContainer.getChildCount(); i < len; i++) {
            View v = editorContainer.getChildAt(i);
            if (v instanceof EditText)
                return (EditText) v;
        }
        return currentEditText;
    }

    @Override
    public EditText getEditText() {
        return currentEditText;
    }

    /**
     * Rebuilds the note as blocks in container order, for getText and for saveContent.
     */
    private List<Block> collectEditorBeans() {
        List<Block> beans = new ArrayList<>();
        if (metaBean != null) {
            beans.add(metaBean);
        }

        int count = editorContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = editorContainer.getChildAt(i);
            if (view instanceof AutoLinkEditText) {
                AutoLinkEditText text = (AutoLinkEditText) view;
                String value = text.getText().toString();
                // An empty last text view is left out, so the trailing view kept for typing adds
                // nothing to the output.
                if (i != count - 1 || !TextUtils.isEmpty(value)) {
                    PlainText plainText = new PlainText(value);
                    // The block's newline flag copies the view's auto link state.
                    plainText.setNewline(text.isAutoLinkEnabled());
                    beans.add(plainText);
                }
            } else if (view instanceof DraggableEditor) {
                DraggableEditor editor = (DraggableEditor) view;
                Block bean = editor.getEditorBean();
                beans.add(bean);
            }
        }
        return beans;
    }

    @Override
    public String getText() {
        // Collects and joins synchronously on the caller's thread, unlike saveContent.
        List<Block> beans = collectEditorBeans();
        return Note.joinBlocks(beans);
    }

    @Override
    public void setTextSize(float textSize) {
        // Focus is cleared first. The size is also stored in editorStyle, so views created later
        // match it.
        currentEditText.clearFocus();
        editorStyle.textSize = textSize;
        int count = editorContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = editorContainer.getChildAt(i);
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, editorStyle.textSize);
            }
        }
    }

    @Override
    public void setTypeface(Typeface typeface) {
        // The typeface is stored in editorStyle, then applied to every body text view, the title
        // and the meta layout when there is one.
        currentEditText.clearFocus();
        editorStyle.typeface = typeface;
        int count = editorContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = editorContainer.getChildAt(i);
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                text.setTypeface(editorStyle.typeface);
            }
        }
        titleView.setTypeface(editorStyle.typeface);

        if (metaLayout != null) {
            metaLayout.setTypeface(editorStyle.typeface);
        }
    }

    @Override
    public void disableFocusScroll() {
        // Stays off until the next key press or text change sets scrollAllowed back to true.
        scrollAllowed = false;
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // ScrollView calls this to bring a focused child into view; returning 0 keeps the scroll
        // position while scrollAllowed is false.
        return scrollAllowed ? super.computeScrollDeltaToGetChildRectOnScreen(rect) : 0;
    }

    public void setContentPadding(int start, int end) {
        // Only the container's top and bottom padding change; horizontal spacing comes from each
        // child's own padding or margins.
        editorContainer.setPadding(0, start, 0, end);
    }

    @Override
    public void setTitleWatcher(TextWatcher watcher) {
        // The title keeps at most one watcher from here: the previous one is removed first.
        if (externalTextWatcher != null) {
            titleView.removeTextChangedListener(externalTextWatcher);
        }
        externalTextWatcher = watcher;
        titleView.addTextChangedListener(externalTextWatcher);
    }

    /**
     * Merge tail of list views.
     */
    private void mergeTextViews(List<View> views) {
        // An empty run does nothing.
        if (views.size() < 1) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        int index = 0;
        for (View view : views) {
            index++;
            TextLine tv = (TextLine) view;
            builder.append(tv.getText());
            // A newline goes after a view only when its newline flag is set and it is not the last
            // one in the run. Example: "a" flagged, "b" unflagged and "c" give "a\nbc".
            if (index != views.size() && tv.newline) {
                builder.append("\n");
            }
        }
        // The run is replaced by one new text view at the run's first index, which goes through
        // insertTextAt and gets the watcher from there.
        int start = editorContainer.indexOfChild(views.get(0));
        editorContainer.removeChildrenRange(start, views.size());
        insertTextAt(start, builder.toString());
    }

    /**
     * 合并两端的文字
     */
    private void mergeAdjacentTexts() {
        // Muted so the rebuilt views are not reported to listeners as edits.
        watchEnabled = false;
        List<View> tailViews = new ArrayList<>();
        int count = editorContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = editorContainer.getChildAt(i);
            if (view instanceof TextLine) {
                tailViews.add(view);
            } else {
                // reach the end of edittext chain
                mergeTextViews(tailViews);
                if (tailViews.size() > 0) {
                    // A run of n views shrank to one, so both the index and the count move back by
                    // n - 1. Example: for text, text, text, image, at i = 3 the three texts merge,
                    // i becomes 1 and count 2, and the loop ends without visiting the image again.
                    i -= tailViews.size() - 1;
                    count -= tailViews.size() - 1;
                    tailViews.clear();
                }
            }
        }
        // Merges a run that reaches the end of the container.
        mergeTextViews(tailViews);
        watchEnabled = true;
    }

    /**
     * 记录刚刚编辑过笔记
     */
    private void markEdited() {
        // The timestamp lets autosave wait until no edit has happened for two seconds.
        lastEditTime = System.currentTimeMillis();
        dirty = true;
    }

    /**
     * 编辑有更新了笔记
     */
    private void clearEdited() {
        dirty = false;
    }


    /**
     * <p>Start automatic saving.</p>
     * <p>
     * <p>If already started, do nothing.</p>
     */
    @Override
    public void startAutoSave() {
        // A call while the loop runs is ignored; stopAutoSave resets the field, so a later call
        // can start it again.
        if (autoSaveSubscription != null) {
            return;
        }

        // Ticks every 2000 ms on RxJava's computation scheduler. A tick saves only when no save is
        // running, the note is dirty and the last edit is more than 2000 ms old, so an edit made
        // just before a tick is saved about two ticks later.
        autoSaveSubscription = Observable.interval(2000L, TimeUnit.MILLISECONDS)
                .subscribe(new Observer<Long>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (!saving && dirty) {
                            if (System.currentTimeMillis() - lastEditTime > 2000L) {
                                saveContent();
                                clearEdited();
                            }
                        }
                    }
                });
        XLog.i("Start Auto Save");
    }

    /**
     * <p>Stop automatic saving.</p>
     * <p>
     * <p>If already stopped, do nothing.</p>
     */
    @Override
    public void stopAutoSave() {
        // Unsubscribing stops the ticks; a pending save already started still finishes.
        if (autoSaveSubscription != null) {
            autoSaveSubscription.unsubscribe();
            XLog.i("Stop Auto Save");
        }
        autoSaveSubscription = null;
    }

    @Override
    public void saveContent() {
        // Returns at once while a save is in progress or when nothing has changed.
        if (saving) {
            // saving... please wait
            return;
        }
        if (!dirty) {
            // unchanged...do nothing
            return;
        }
        saving = true;
        // Cleared before the text is collected, so edits made during the save set dirty again and
        // are caught by the next call.
        clearEdited();

        // Collects the blocks, joins them into one string, and hands it to onSave. Saving
        // is reset both on delivery and on error, so a failed run does not block later saves.
        // interactionListener must be set by the time delivery happens.
        Observable.just("")
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .map(new rx.functions.Func1() {
                    @Override
                    public Object call(Object o) {
                        // Runs on the main thread, because it reads the views.
                        return collectEditorBeans();
                    }
                })
                .observeOn(rx.schedulers.Schedulers.computation())
                .map(new rx.functions.Func1() {
                    @Override
                    public Object call(Object o) {
                        // Joining runs on the computation scheduler, off the main thread.
                        return Note.joinBlocks((List<Block>) o);
                    }
                })
                .observeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        saving = false;
                    }

                    @Override
                    public void onNext(Object o) {
                        String fullText = (String) o;
                        XLog.i("Auto save content");
                        XLog.v("content\n========\n%s\n========", fullText);
                        // onSave is called on an io scheduler thread, not on the main thread.
                        interactionListener.onSave(fullText);
                        saving = false;
                        XLog.i("Auto saved");
                    }
                });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Ends the autosave subscription if the object is finalized while it still runs.
        stopAutoSave();
    }

    @Override
    public void setOnInteractionListener(OnInteractionListener listener) {
        this.interactionListener = listener;
    }

    @Override
    public void setTags(List<String> cats) {
        // Null is treated as an empty list.
        if (null == cats)
            cats = new ArrayList<>();
        // tags must already have been set by loadNote. The list is refilled in place.
        tags.clear();
        tags.addAll(cats);
        refreshTags(tags);
    }

    @Override
    public List<String> getTags() {
        // Returns a copy, so callers cannot change the editor's list through it.
        List<String> cats = new ArrayList<>();
        cats.addAll(tags);
        return cats;
    }

    @Override
    public Bundle saveState(Bundle bundle) {
        // Stores the focused view's index, its caret start and the scroll offset; restoreState
        // reads back only scroll_y.
        int index = editorContainer.indexOfChild(currentEditText);
        int pos = currentEditText.getSelectionStart();
        int scrollY = getScrollY();
        bundle.putInt("view_index", index);
        bundle.putInt("view_selection", pos);
        bundle.putInt("scroll_y", scrollY);
        return bundle;
    }

    @Override
    public void restoreState(Bundle data) {
        if (null != data) {
            final int scrollY = data.getInt("scroll_y");
            // Posted so the scroll runs after the pending layout pass.
            this.post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(0, scrollY);
                }
            });
        }
    }

    @Override
    public void addScrollListener(ScrollChangeListener listener) {
        scrollListeners.add(listener);
    }

    @Override
    public void insertBlock(int index, Block block) {
        // Walks the children with the flat offset scheme to find the view that holds index, and
        // inserts there.
        int count = editorContainer.getChildCount();
        int current = 0;
        for (int i = 0; i < count; i++) {
            View view = editorContainer.getChildAt(i);
            int inc = 1;
            if (view instanceof EditText) {
                EditText text = (EditText) view;
                inc = text.getText().length();
                // A text view matches when index is at most its end, so an offset on a view
                // boundary goes into the earlier text. Example: with "abc", an image and "de",
                // index 3 inserts at the end of "abc"; index 4 skips the image, because 3 + 1 > 4
                // is false, and inserts at the start of "de".
                if (current + inc >= index) {
                    if (block instanceof PlainText) {
                        text.getEditableText().insert(index - current, block.getText());
                        break;
                    } else if (block instanceof ResourceBlock) {
                        // The caret is moved to the offset first, because insertAssetAtCursor
                        // splits currentEditText at its caret; the focus request updates
                        // currentEditText through focusListener.
                        text.requestFocusFromTouch();
                        text.setSelection(index - current);
                        insertAssetAtCursor((ResourceBlock) block, false);
                        break;
                    }
                }
            } else if (view instanceof DraggableEditor) {
                // An asset matches only when index falls strictly inside its one unit. The block
                // then goes right after it, without animation.
                if (current + inc > index) {
                    if (block instanceof PlainText) {
                        insertTextAt(i + 1, block.getText());
                        break;
                    } else if (block instanceof ResourceBlock) {
                        insertAssetView(i + 1, false, (ResourceBlock) block);
                        break;
                    }
                }
            }
            current += inc;
        }
    }

    @Override
    public void deleteRange(int start, int end) {
        // Acts only on the first view whose span passes start. A text view deletes start to end in
        // local positions, while an image, file or sound layout is removed whole through
        // removeEditorView.
        int count = editorContainer.getChildCount();
        int current = 0;
        for (int i = 0; i < count; i++) {
            View view = editorContainer.getChildAt(i);
            int inc = 1;
            if (view instanceof EditText) {
                EditText text = (EditText) view;
                inc = text.getText().length();
                // The compare is strict, so a start at a text view's end moves on to the next
                // view. Example: with "abc" and then an image, start 3 reaches the image and
                // removes it.
                if (current + inc > start) {
                    text.getEditableText().delete(start - current, end - current);
                    break;
                }
            } else if (view instanceof ImageLayout
                    || view instanceof FileLayout
                    || view instanceof SoundLayout) {
                if (current + inc > start) {
                    removeEditorView(view);
                    break;
                }
            }
            current += inc;
        }
    }

    @Override
    public void select(int start, int end) {
        // Same walk as insertBlock, with >= for both kinds of view: a text view gets focus and the
        // local selection, and an asset view gets focus from touch.
        int count = editorContainer.getChildCount();
        int current = 0;
        for (int i = 0; i < count; i++) {
            View view = editorContainer.getChildAt(i);
            int inc = 1;
            if (view instanceof EditText) {
                EditText text = (EditText) view;
                inc = text.getText().length();
                if (current + inc >= start) {
                    text.requestFocus();
                    text.setSelection(start - current, end - current);
                    break;
                }
            } else if (view instanceof DraggableEditor) {
                if (current + inc >= start) {
                    view.requestFocusFromTouch();
                    break;
                }
            }
            current += inc;
        }
    }

    @Override
    public void moveCursor(int offset) {
        // Puts the caret at the editor-wide offset by selecting an empty range there.
        select(offset, offset);
    }

    @Override
    public void search(String content) {
        XLog.d("search: %s", content);
        // Matching ignores case by lower-casing both keyword and text; null counts as empty, and
        // an empty keyword only clears old spans and hits.
        if (searchMatches == null) {
            searchMatches = new ArrayList<>();
        }
        content = content == null ? "" : content;
        content = content.toLowerCase();
        searchKeyword = content;
        // Each search restarts navigation with index 0, no current highlight and searchStarted
        // false.
        searchMatches.clear();
        searchIndex = 0;
        searchCurrentEditText = null;
        searchStarted = false;
        // search string
        int count = editorContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = editorContainer.getChildAt(i);
            if (view instanceof EditText) {
                EditText text = (EditText) view;
                Editable editable = text.getEditableText();
                // Old SearchSpans are removed from every text view before the new hits are marked.
                SearchSpan[] spans = editable.getSpans(0, editable.length(), SearchSpan.class);
                for (SearchSpan span : spans) {
                    editable.removeSpan(span);
                }
                if (!TextUtils.isEmpty(searchKeyword)) {
                    String input = text.getText().toString();
                    input = input.toLowerCase();
                    int pos = 0;
                    while (true) {
                        int nextPos = input.indexOf(searchKeyword, pos);
                        if (nextPos == -1) {
                            break;
                        }
                        editable.setSpan(new SearchSpan(searchColor), nextPos, nextPos + searchKeyword.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        // The holder keeps the view and the local start of the hit.
                        searchMatches.add(new EditTextHolder(text, nextPos));
                        // Moving on by one position lets hits overlap. Example: "aa" in "aaa"
                        // gives hits at 0 and 1.
                        pos = nextPos + 1;
                    }
                }
            }
        }
    }

    @Override
    public void searchNext() {
        if (searchMatches == null || searchMatches.size() < 1) {
            return;
        }
        // The first call after a search highlights hit 0 without advancing; later calls advance
        // and wrap. Example with 3 hits: 0, 1, 2, 0.
        if (!searchStarted) {
            searchStarted = true;
        } else {
            searchIndex++;
        }
        if (searchIndex >= searchMatches.size()) {
            searchIndex = 0;
        }
        highlightMatch(searchIndex);
    }

    @Override
    public void searchPrevious() {
        if (searchMatches == null || searchMatches.size() < 1) {
            return;
        }
        // The first call jumps from hit 0 to the last hit; later calls step back and wrap. Example
        // with 3 hits: 2, 1, 0, 2.
        if (!searchStarted) {
            searchStarted = true;
            if (searchIndex == 0) {
                searchIndex = searchMatches.size() - 1;
            }
        } else {
            searchIndex--;
        }
        if (searchIndex < 0) {
            searchIndex = searchMatches.size() - 1;
        }
        highlightMatch(searchIndex);
    }

    @Override
    public String getTitle() {
        return titleView.getText().toString();
    }

    @Override
    public String getSearchPosition() {
        if (searchMatches == null || searchMatches.size() < 1) {
            return "";
        }
        // Before navigation the text is just the hit count, such as "3"; after it, the one-based
        // position over the count, such as "2/3"; with no hits it is empty.
        if (!searchStarted) {
            return searchMatches.size() + "";
        } else {
            return (searchIndex + 1) + "/" + searchMatches.size();
        }
    }

    private void highlightMatch(int searchIndex) {
        if (searchMatches == null || searchMatches.size() < 1) {
            return;
        }
        EditTextHolder holder = searchMatches.get(searchIndex);
        int pos = holder.getPosition();
        EditText et = holder.getEditText();
        // Only the previous view's current-hit span is removed; the plain SearchSpans stay.
        if (searchCurrentEditText != null) {
            Editable editable = searchCurrentEditText.getEditableText();
            SearchCurrentSpan[] spans = editable.getSpans(0,
                    searchCurrentEditText.getEditableText().length(), SearchCurrentSpan.class);
            for (SearchCurrentSpan span : spans) {
                searchCurrentEditText.getEditableText().removeSpan(span);
            }
        }
        searchCurrentEditText = et;
        // Focus scrolling is switched off so that requestFocus does not move the scroll view; this
        // method scrolls by itself below.
        scrollAllowed = false;
        AutoLinkEditText tv = (AutoLinkEditText) et;
        // Markdown symbol hiding is turned off while the caret is placed, then set back to the
        // view's link state.
        boolean linkState = tv.getLinkState();
        tv.setAutoHideMDSymbol(false);
        if (!et.hasFocus()) {
            et.requestFocus();
        }
        et.setSelection(pos, pos);
        tv.setAutoHideMDSymbol(linkState);
        // Covers the hit from its start through the keyword length.
        et.getText().setSpan(new SearchCurrentSpan(searchCurrentColor), pos, pos + searchKeyword.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        Layout layout = et.getLayout();
        // Without a layout the view has not been laid out yet, and no scroll is attempted.
        if (layout == null) {
            return;
        }
        Rect scrollBounds = new Rect();
        // The scroll view's visible area, narrowed by two lines at the top and half a line at the
        // bottom so that hits near the edges still cause a scroll.
        getLocalVisibleRect(scrollBounds);
        scrollBounds.top += et.getLineHeight() * 2;
        scrollBounds.bottom -= et.getLineHeight() * 0.5;
        int line = layout.getLineForOffset(et.getSelectionStart());
        int baseLine = layout.getLineBaseline(line);
        int ascent = layout.getLineAscent(line);
        // Top of the caret's line: the baseline plus the negative ascent, shifted by the view's Y
        // position.
        int y = (int) (baseLine + ascent + et.getY());
        if (!scrollBounds.contains(0, y)) {
            // The target puts the line holding the end of the hit about two lines plus one action
            // bar height below the top of the scroll view.
            smoothScrollTo(0,
                    et.getTop()
                            + editorContainer.getTop()
                            + layout.getLineTop(layout.getLineForOffset(pos + searchKeyword.length()))
                            - DisplayUtils.getActionBarHeight(getContext())
                            - et.getLineHeight() * 2);
        }
        return;
    }

    @Override
    public void setTextStyle(TextStyle style) {
        // Must run before loadNote and before any view is created, because they all read
        // editorStyle.
        editorStyle = style;
    }

    @Override
    public void loadNote(String baseDir, boolean isNew, String title, String content, List<String> tags) {
        this.baseDir = baseDir;
        // Keeps the caller's list itself, not a copy.
        this.tags = tags;
        if (this.tags == null)
            this.tags = new ArrayList<>();

        //修改布局的背景颜色
        setBackgroundColor(editorStyle.backgroundColor);
        titleView.setTypeface(editorStyle.typeface);
        titleView.setText(title);
        titleView.setOnInteractionListener(new TitleEditText.OnInteractionListener() {
            @Override
            public void onInteraction() {
                getFirstEditText().requestFocus();
            }
        });
        // Empty content gives one text view that shows editorStyle.hint as its hint, and the note
        // starts clean.
        if (TextUtils.isEmpty(content)) {
            final TextView textView = createEditText(editorStyle.hint, editorStyle.lineSpacing);
            editorContainer.addChildView(textView, null, 0);
            com.yydcdut.rxmarkdown.RxMarkdown.live((RxMDEditText) textView)
                    .config(editorStyle.styleConfig)
                    .factory(editorStyle.factory)
                    .intoObservable()
                    .subscribe(new Action1() {
                        @Override
                        public void call(Object o) {
                            textView.addTextChangedListener(contentWatcher);
                        }
                    });
            currentEditText = (EditText) textView;
            currentEditText.requestFocus();
            // An empty note starts clean, whether or not it is new.
            clearEdited();
        } else {
            int index = 0;
            // Blocks become views in order: the meta block goes outside the container, while
            // assets and text go into it at a running index.
            List<Block> editorBeans = Note.parseBlocks(content);
            for (Block editorBean : editorBeans) {
                if (editorBean instanceof ParsedBlock) {
                    metaBean = (ParsedBlock) editorBean;
                    addMetaLayout(metaBean);
                } else if (editorBean instanceof ResourceBlock) {
                    insertAssetView(index, false, (ResourceBlock) editorBean);
                    index++;
                } else {
                    insertTextAt(index, editorBean.getText());
                    ++index;
                }
            }
            // A trailing text view is added when the last child is not a text view, such as for a
            // note that ends with an image.
            View end = editorContainer.getChildAt(editorContainer.getChildCount() - 1);
            if (!(end instanceof TextView)) {
                insertTextAt(index, "");
            }
            currentEditText = getFirstEditText();
            // A new note starts dirty, so autosave stores it even if nothing is typed; an existing
            // note starts clean.
            if (isNew) {
                markEdited();
            } else {
                clearEdited();
            }
        }
        if (this.tags != null) {
            refreshTags(this.tags);
        }
        // Runs once after the first layout pass, then removes itself.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The extra height is the free space below the container minus the tag row's
                // height; setting it as the container's minimum height stretches the body down to
                // the bottom.
                int extraHeight = getBottom() - editorContainer.getBottom() - tagsView.getMeasuredHeight();
                // With an empty title, the spacer's height is added as well, and the view scrolls
                // past the spacer with scroll listeners muted for that scroll.
                if (TextUtils.isEmpty(title)) {
                    extraHeight += DisplayUtils.getActionBarHeight(getContext());
                    post(new Runnable() {
                        @Override
                        public void run() {
                            scrollListening = false;
                            scrollTo(0, DisplayUtils.getActionBarHeight(getContext()));
                            scrollListening = true;
                        }
                    });
                }
                editorContainer.setMinimumHeight(editorContainer.getHeight() + extraHeight);
            }
        });
    }

    private void addMetaLayout(ParsedBlock metaBean) {
        String text = metaBean.getBlock().getType();
        // Only a block of type Chronicle, compared case-insensitively, gets a meta layout; other
        // types get none but stay in metaBean for saving.
        if (text.equalsIgnoreCase("Chronicle")) {
            metaLayout = (MetaLayout) inflater.inflate(R.layout.editor_meta, editorContainer, false);
            metaLayout.setId(R.id.viewid_editor_meta);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(editorStyle.horizontalMargin, 0, editorStyle.horizontalMargin, editorStyle.lineSpacing);
            // Index 2 places it after the top spacer and title and before the editor container.
            contentLayout.addView(metaLayout, 2, params);
            metaLayout.setData(metaBean);
            metaLayout.setTypeface(editorStyle.typeface);
        }
    }

    private void refreshTags(List<String> datas) {
        // While no labels are shown, the container's minimum height is lowered by 12 sp plus 4 dp
        // before labels are set; this happens again on any call made while the label list is
        // empty.
        if (tagsView.getLabels().size() == 0) {
            int height = editorContainer.getMinimumHeight();
            height = height - DisplayUtils.spToPixels(getContext(), 12.0f);
            height = height - DisplayUtils.dpToPixelsInt(4.0f, getContext());
            editorContainer.setMinimumHeight(height);
        }
        // Each label shows its string unchanged.
        tagsView.setLabels(datas, new LabelsView.LabelTextProvider<String>() {
            @Override
            public CharSequence getLabelText(TextView label, int position, String data) {
                return data;
            }
        });
    }

    @Override
    public void addTextChangeListener(TextChangeListener listener) {
        // Duplicates are kept and called once per entry.
        textChangeListeners.add(listener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Muted only during loadNote's programmatic scroll past the spacer.
        if (scrollListening) {
            for (ScrollChangeListener listener : scrollListeners) {
                listener.onScrollChanged(this, l, t, oldl, oldt);
            }
        }
    }

    /**
     * Offset at which currentEditText starts: the text lengths plus one for each other view before
     * it, or -1 when currentEditText is not a child. Example: "hi" and then currentEditText give
     * 2.
     */
    private int getCursorOffset() {
        int count = editorContainer.getChildCount();
        int current = 0;
        for (int i = 0; i < count; i++) {
            View view = editorContainer.getChildAt(i);
            if (view == currentEditText) {
                return current;
            }
            if (view instanceof TextView) {
                current += ((TextView) view).getText().length();
            } else {
                current += 1;
            }
        }
        return -1;
    }

    @Override
    public void onLabelClick(TextView label, Object data, int position) {
        // Passes the editor's own tag list, not a copy, whichever label was clicked.
        interactionListener.onTagsClicked(tags);
    }

    @Override
    public ScrollView getScrollView() {
        return this;
    }
}

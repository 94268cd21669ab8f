/*
 * A vertical layout of a LabelsView above a single-line EditText, with tagList as the one source
 * of the labels. Done or Enter in the field calls submitInput, which asks tagAddCallback and then
 * calls addTag. A tap on a label calls removeTags and then tagDeletedCallback. Every change to
 * tagList ends in refresh, which rebuilds all labels from the list. addTag keeps duplicates out,
 * while setTagList takes the given list as it is, duplicates included.
 */
package me.calbevel.tageditview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.donkingliang.labels.LabelsView;

import java.util.ArrayList;
import java.util.List;

/**
 * Tag input: the tags are shown as labels above a text field. Enter (or the IME action) in the
 * field adds the typed tag when the add callback accepts it; a tap on a label removes that tag.
 */
public class TagEditView extends LinearLayout {

    /** Asked before a typed tag is added; false refuses it. */
    public interface TagAddCallback {
        boolean onTagAdded(String tag);
    }

    /** Told after a tag was removed. */
    public interface TagDeletedCallback {
        void onTagDeleted(String tag);
    }

    /**
     * Labels are shown in this order, and refresh hands each label its entry as data, so a tapped
     * label yields the exact string stored here.
     */
    private final List<String> tagList = new ArrayList<>();
    private final LabelsView labelsView;
    private final EditText inputView;
    private TagAddCallback tagAddCallback;
    private TagDeletedCallback tagDeletedCallback;

    public TagEditView(Context context) {
        this(context, null);
    }

    public TagEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        labelsView = new LabelsView(context);
        inputView = new EditText(context);
        // Single line, so Enter is delivered as an editor action instead of inserting a newline.
        // IME_ACTION_DONE is one of the action ids the listener below accepts.
        inputView.setSingleLine(true);
        inputView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        addView(labelsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(inputView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft keyboards send IME_ACTION_DONE, while a hardware Enter on a single-line
                // field arrives as IME_NULL or as an Enter key-down event. Returning true consumes
                // the action.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitInput();
                    return true;
                }
                return false;
            }
        });
        labelsView.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView label, Object data, int position) {
                // data is the bare tag string that refresh passed to setLabels, not the shown text
                // with its trailing ×.
                String tag = (String) data;
                // The tag is removed and the labels rebuilt before the callback runs, so
                // getTagList inside onTagDeleted no longer holds the tag.
                removeTags(new String[]{tag});
                if (tagDeletedCallback != null) {
                    tagDeletedCallback.onTagDeleted(tag);
                }
            }
        });
    }

    /**
     * Adds the typed text as a tag (trimmed; empty text is ignored) and clears the field once it
     * is accepted.
     */
    public void submitInput() {
        String tag = inputView.getText().toString().trim();
        if (tag.length() == 0) {
            return;
        }
        // With no callback every non-empty tag is accepted. The field is cleared only on
        // acceptance, so a refused tag stays for editing. An accepted duplicate also clears the
        // field, although addTag shows nothing new.
        if (tagAddCallback == null || tagAddCallback.onTagAdded(tag)) {
            addTag(tag);
            inputView.setText("");
        }
    }

    public EditText getTextInputView() {
        return inputView;
    }

    public List<String> getTagList() {
        // A copy, so changing the returned list does not change the labels.
        return new ArrayList<>(tagList);
    }

    public void setTagList(List<String> tags) {
        // A null list clears all tags.
        tagList.clear();
        if (tags != null) {
            tagList.addAll(tags);
        }
        refresh();
    }

    public void setTagAddCallBack(TagAddCallback callback) {
        this.tagAddCallback = callback;
    }

    public void setTagDeletedCallback(TagDeletedCallback callback) {
        this.tagDeletedCallback = callback;
    }

    /** Shows the tag unless it is already shown. */
    public void addTag(String tag) {
        // contains uses equals and is case-sensitive, so "a" and "A" are both shown.
        if (!tagList.contains(tag)) {
            tagList.add(tag);
            refresh();
        }
    }

    public void removeTags(String[] tags) {
        // List.remove(Object) drops only the first equal entry per name, and names not present are
        // ignored. refresh runs even when nothing was removed.
        for (String tag : tags) {
            tagList.remove(tag);
        }
        refresh();
    }

    private void refresh() {
        // Rebuilds every label from tagList. The provider appends two spaces and a multiplication
        // sign to the shown text, while each label's data stays the bare tag.
        labelsView.setLabels(tagList, new LabelsView.LabelTextProvider<String>() {
            @Override
            public CharSequence getLabelText(TextView label, int position, String data) {
                return data + "  \u00d7";
            }
        });
    }
}

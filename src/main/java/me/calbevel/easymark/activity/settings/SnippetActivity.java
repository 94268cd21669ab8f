/*
 * Loads the snippet list once in setupContent, shows it through a FastItemAdapter, and ties the
 * form (name, offset, text) to one list index held in current. Tapping an item or the create
 * button fills the form through fill(), which sets filling so the cursor listener leaves the
 * offset alone. Save and delete first change the in-memory list and then call store(). store()
 * writes the list, reloads it and rebuilds the adapter's items, so after any save or delete the
 * list on screen is the reloaded one, not the edited copy.
 */
package me.calbevel.easymark.activity.settings;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter.listeners.OnClickListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.activity.BaseActivity;
import me.calbevel.easymark.snippet.Snippet;
import me.calbevel.easymark.snippet.SnippetUtils;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.widget.CustomAlertDialogBuilder;
import me.calbevel.easymark.widget.CursorWatcherEditText;
import me.calbevel.easymark.widget.listItems.SnippetItem;

import org.json.JSONException;

/**
 * Edits the snippets of the editor's snippet bar: pick one from the list (or create one), change
 * its name, cursor offset and text, save or delete it. The list is read and written through
 * SnippetUtils, so the next snippet bar shows the change. Moving the cursor in the text sets the
 * offset.
 */
public class SnippetActivity extends BaseActivity {

    @BindView(R.id.list) RecyclerView mRecyclerView;
    @BindView(R.id.name) EditText mName;
    @BindView(R.id.offset) EditText mOffset;
    @BindView(R.id.text) CursorWatcherEditText mText;
    @BindView(R.id.form) View mForm;
    @BindView(R.id.save) View mSave;
    @BindView(R.id.delete) View mDelete;
    @BindView(R.id.tips) View mTips;

    /**
     * Replaced by the reloaded list in store(), so current and the adapter positions index
     * whatever loadSnippets returned last.
     */
    private List<Snippet> snippets = new ArrayList<>();
    private FastItemAdapter<SnippetItem> adapter;
    // index of the snippet in the form; -1 while a new one is being created
    private int current = -1;
    // true while the form is filled from a snippet, so the text's cursor does not set the offset
    private boolean filling = false;

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_snippet);
        ButterKnife.bind(this);

        // The list and the adapter start from the same loaded snippets. Later refreshes go through
        // store(), which replaces the items with adapter.set instead of building a new adapter.
        snippets = SnippetUtils.loadSnippets();
        adapter = SnippetUtils.toItemAdapter(snippets);
        // position is the adapter position, and edit() uses it as an index into snippets; store()
        // builds one item per snippet in list order, so after it the two match. Returning true
        // marks the click as handled.
        adapter.withOnClickListener(new OnClickListener<SnippetItem>() {
            @Override
            public boolean onClick(View v, IAdapter<SnippetItem> itemAdapter, SnippetItem item, int position) {
                edit(position);
                return true;
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(adapter);

        // Only a cursor move made while filling is false copies the selection start into the
        // offset field. selEnd is ignored, so with a selection the offset is its start.
        mText.setOnCursorChangedListener(new CursorWatcherEditText.OnCursorChangedListener() {
            @Override
            public void onCursorChanged(int selStart, int selEnd) {
                if (!filling) {
                    mOffset.setText(String.valueOf(selStart));
                }
            }
        });

        // Nothing is selected at start, so the tips are shown in place of the form.
        showForm(false);
    }

    /**
     * The form and the tips are never visible together.
     */
    private void showForm(boolean shown) {
        mForm.setVisibility(shown ? View.VISIBLE : View.GONE);
        mTips.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    private void edit(int position) {
        // Guards against a position outside the current list, so snippets.get cannot throw.
        if (position < 0 || position >= snippets.size()) {
            return;
        }
        current = position;
        Snippet snippet = snippets.get(position);
        fill(snippet.getName(), snippet.getText(), snippet.getOffset());
        // Delete is offered only for a snippet that already exists in the list.
        mDelete.setVisibility(View.VISIBLE);
    }

    private void fill(String name, String text, int offset) {
        // Any cursor change caused by these setText calls is ignored while filling is true. The
        // offset is written last, so the field shows the stored value (for example 5), not the
        // cursor's position.
        filling = true;
        mName.setText(name);
        mText.setText(text);
        mOffset.setText(String.valueOf(offset));
        filling = false;
        showForm(true);
    }

    /** Starts a new snippet. */
    @OnClick(R.id.create)
    public void onCreate() {
        // -1 makes the next onSave append a snippet instead of overwriting one.
        current = -1;
        fill("", "", 0);
        mDelete.setVisibility(View.GONE);
    }

    @OnClick(R.id.save)
    public void onSave() {
        String name = mName.getText().toString();
        String text = mText.getText().toString();
        // A name made only of spaces is rejected, but an accepted name is stored untrimmed.
        if (TextUtils.isEmpty(name.trim())) {
            Toaster.showShortRes(this, R.string.snippet_toast_name_empty);
            return;
        }
        int offset;
        try {
            // Surrounding spaces are trimmed, so " 12 " gives 12. An empty or non-numeric field
            // stops the save before the list is touched.
            offset = Integer.parseInt(mOffset.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toaster.showShortRes(this, R.string.snippet_toast_offset_invalid);
            return;
        }

        // A new snippet is appended and current moves to it: with 3 snippets it becomes 2. Saving
        // again then updates that snippet instead of adding a duplicate.
        if (current < 0) {
            snippets.add(new Snippet(name, text, offset));
            current = snippets.size() - 1;
        } else {
            Snippet snippet = snippets.get(current);
            snippet.setName(name);
            snippet.setText(text);
            snippet.setOffset(offset);
        }
        // The delete button and the saved toast appear only when store() wrote the list; on
        // failure store() has already shown its own toast.
        if (store()) {
            mDelete.setVisibility(View.VISIBLE);
            Toaster.showShortRes(this, R.string.snippet_toast_saved);
        }
    }

    @OnClick(R.id.delete)
    public void onDelete() {
        if (current < 0 || current >= snippets.size()) {
            return;
        }
        // current is reset so the form no longer points at a removed index. If writing fails the
        // form stays shown, and a save from it would append.
        snippets.remove(current);
        current = -1;
        if (store()) {
            showForm(false);
            Toaster.showShortRes(this, R.string.snippet_toast_deleted);
        }
    }

    /**
     * Writes the list and shows it again as read back from storage.
     */
    private boolean store() {
        // The list is reloaded and the adapter rebuilt even when writing failed, so the screen
        // shows what loadSnippets returns rather than the unsaved edit.
        boolean ok = true;
        try {
            SnippetUtils.saveSnippets(snippets);
        } catch (IOException | JSONException e) {
            ErrorHelper.reportError(e);
            Toaster.showShortRes(this, R.string.snippet_toast_save_failed);
            ok = false;
        }
        snippets = SnippetUtils.loadSnippets();
        List<SnippetItem> items = new ArrayList<>();
        for (Snippet snippet : snippets) {
            items.add(new SnippetItem(snippet));
        }
        adapter.set(items);
        return ok;
    }

    @OnClick(R.id.tips_name)
    public void onTipsName() {
        showTips(R.string.snippet_name, R.string.snippet_tips_name);
    }

    @OnClick(R.id.tips_offset)
    public void onTipsOffset() {
        showTips(R.string.snippet_offset, R.string.snippet_tips_offset);
    }

    @OnClick(R.id.tips_text)
    public void onTipsText() {
        showTips(R.string.snippet_text, R.string.snippet_tips_text);
    }

    /**
     * Shared by the three tips buttons: the field's label is the title, its tip is the message,
     * and the accept button closes the dialog.
     */
    private void showTips(int title, int message) {
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setAcceptButton();
        builder.show();
    }
}

/*
 * Shows the stored repos as an editable list, one RepoEditItem per Repo, and writes every change
 * back through RepoStore. The notes list and the adapter's items are built in the same order, and
 * a reorder swaps both at the same positions so they stay index-aligned. Renames are saved in the
 * item callback and deletions go through a confirmation dialog. Every save goes through saveRepos,
 * which sets the modified flag, and finish() then reports RESULT_OK to the caller only if at least
 * one save happened.
 */
package me.calbevel.easymark.activity.repoedit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mikepenz.fastadapter.c_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.utils.NoteFiles;
import me.calbevel.easymark.utils.DialogUtils;
import me.calbevel.easymark.storage.repo.RepoStore;
import me.calbevel.easymark.storage.repo.Repo;
import me.calbevel.easymark.widget.listItems.RepoEditItem;

import org.json.JSONException;

public class RepoEditActivity extends AppCompatActivity implements com.mikepenz.a.a.a_2 {

    @BindView(R.id.apptoolbar) Toolbar mToolbar;
    @BindView(R.id.list) RecyclerView mRecyclerView;

    private com.mikepenz.fastadapter.commons.a.a_2<RepoEditItem> adapter;
    /**
     * Repos in display order; its indices match the adapter's items, so any change to one list has
     * to be mirrored in the other.
     */
    List<Repo> notes;
    /**
     * Set only by saveRepos and read only in finish to decide whether to return RESULT_OK.
     */
    boolean modified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Iconics layout inflater
        LayoutInflaterCompat.a(getLayoutInflater(), new com.mikepenz.iconics.a.b_2(
                getDelegate()));
        // The inflater factory above has to be installed before this call, because a
        // LayoutInflater accepts a factory only once and AppCompat sets its own during
        // super.onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repo_edit);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        if(getSupportActionBar() != null) { getSupportActionBar().b(true); }

        // Create FastAdapter
        adapter = new com.mikepenz.fastadapter.commons.a.a_2<>();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);

        try {
            // On a JSONException the screen falls back to an empty list instead of failing to
            // open.
            notes = RepoStore.loadRepos(this,false);
        } catch (JSONException e) {
            e.printStackTrace();
            notes = new ArrayList<>();
        }

        // One item per repo in the same order, which is what lets one position index both lists.
        List<RepoEditItem> list = new ArrayList<>();
        for(Repo r : notes) {
            list.add(new RepoEditItem(r));
        }

        adapter.a(list);
        adapter.e(true);

        adapter.a(new com.mikepenz.fastadapter.j<RepoEditItem>() {
            @Override
            public void a(RepoEditItem item, boolean selected) {
                // When the flag is false and the item's name was edited, the whole notes list is
                // saved and the item's name is then reset from its repo.
                if(!selected) {
                    if(item.isNameChanged()) {
                        saveRepos(notes);
                        item.setName(item.getRepo().getName());
                    }
                }
                adapter.f();
            }
        });

        adapter.a(new RepoEditItem.DeleteClickEvent(new RepoEditItem.OnDeleteListener() {
            @Override
            public void onDelete(final int pos, final RepoEditItem item) {

                // Delete confirmation: an unchecked checkbox under a message naming the repo, with
                // no listener on the negative button.
                final com.orhanobut.dialogplus.a_2 dialog = DialogUtils.createDialog(RepoEditActivity.this);

                final CheckBox checkBox = new CheckBox(RepoEditActivity.this);
                checkBox.setChecked(false);
                checkBox.setText(R.string.repo_edit_delete_msg_delete_notes);

                DialogUtils.setCustomView(dialog, checkBox);

                DialogUtils.setMessage(dialog, String.format(getString(R.string.repo_edit_delete_msg),item.getRepo().getName()));
                DialogUtils.setNegativeListener(dialog, null);

                DialogUtils.setPositiveListener(dialog, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(adapter.e_() > 0) adapter.q(pos);

                        // Order matters: the repo is disabled and removed from notes before
                        // saveRepos, so the saved list no longer holds it, and Repo.delete runs
                        // last with the checkbox state.
                        item.getRepo().setEnabled(false);

                        notes.remove(item.getRepo());
                        NoteFiles.removeRepo(item.getRepo().getPath());
                        saveRepos(notes);

                        item.getRepo().delete(checkBox.isChecked());

                        // When the collection from adapter.g() is empty, the soft keyboard is
                        // hidden from whichever view has focus.
                        if(adapter.g().size() < 1) {
                            // Hide IME
                            if(getCurrentFocus() != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }

                        dialog.c();
                    }
                });

                dialog.a();
            }
        }));

        adapter.a(new com.mikepenz.fastadapter.b_2.c_2<RepoEditItem>() {
            @Override
            public boolean a(View view, c_2<RepoEditItem> itemAdapter, RepoEditItem repoEditItem, int i) {
                if(adapter.g().size() < 1) {
                    // Hide IME
                    if(getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                return false;
            }
        });

        adapter.a(new com.mikepenz.fastadapter.b_2.f<RepoEditItem>() {
            @Override
            public boolean a(View view, c_2<RepoEditItem> itemAdapter, RepoEditItem repoEditItem, int i) {
                // A 70 ms vibration as feedback; getSystemService may return null, hence the
                // check.
                Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                if (null != vibrator){
                    vibrator.vibrate(70);
                }
                return false;
            }
        });

        com.mikepenz.a.a.b_2 itemTouchCallback = new com.mikepenz.a.a.b_2(this);
        new ItemTouchHelper(itemTouchCallback).attachToRecyclerView(mRecyclerView);

        adapter.a(savedInstanceState);
    }

    /**
     * Every persistent change passes through here; it writes the whole list, not only the changed
     * repo, and marks the screen as modified.
     */
    private void saveRepos(List<Repo> notes) {
        RepoStore.saveRepos(this,notes);
        modified = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the adapter to the bundle
        outState = adapter.b(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Swaps the entries at fromPosition and toPosition in the adapter's item list and in notes
     * together, so both keep the same order, then saves. Example: from 1 to 2 on [A, B, C] leaves
     * [A, C, B] in both lists.
     */
    @Override
    public boolean a(int fromPosition, int toPosition) {
        // Swap the two adapter items.
        Collections.swap(adapter.n(), fromPosition, toPosition);
        // Swap the two repos.
        Collections.swap(notes,fromPosition,toPosition);
        adapter.g(fromPosition,toPosition);
        saveRepos(notes);
        return true;
    }

    @Override
    public void finish() {
        // Without a save the result stays Android's default RESULT_CANCELED; the home button also
        // ends here, so both ways out report the same result.
        if(modified) {
            setResult(RESULT_OK, new Intent());
        }
        super.finish();
    }
}

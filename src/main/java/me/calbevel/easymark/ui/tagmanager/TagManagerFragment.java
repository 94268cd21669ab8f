/*
 * Shows the user's tags in a reorderable list and turns user actions into presenter calls; the
 * presenter pushes results back through the TagManagerView methods. Tapping a row opens a name
 * editor followed by a checkbox-gated rename confirmation. The row's delete button opens a
 * checkbox-gated delete confirmation, and the menu offers create and reload. Dragging reorders the
 * adapter's list at once and reports the move to the presenter on drop. The scroll offset is
 * copied into TagManagerViewState while the list scrolls, so it can be saved and reapplied.
 */
package me.calbevel.easymark.ui.tagmanager;

import android.app.Service;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.mikepenz.fastadapter.listeners.OnClickListener;
import com.mikepenz.fastadapter.listeners.OnLongClickListener;

import java.util.ArrayList;
import java.util.Collections;

import me.calbevel.common.util.KeyboardUtils;
import me.calbevel.easymark.R;
import me.calbevel.easymark.about.TagHelper;
import me.calbevel.easymark.progress.BaseProgressView;
import me.calbevel.easymark.util.DisplayUtils;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.widget.CustomAlertDialogBuilder;
import me.calbevel.easymark.widget.StandardIconDrawable;
import me.calbevel.easymark.widget.listItems.TagManagerItem;

public class TagManagerFragment extends BaseProgressView
        implements com.mikepenz.fastadapter_extensions.drag.ItemTouchCallback, TagManagerView {

    /**
     * Its item order is what the user sees. Drag moves change it directly, before the presenter is
     * told.
     */
    private com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<TagManagerItem> itemAdapter;
    private RecyclerView recyclerView;

    @Override
    public MvpPresenter createPresenter() {
        return newPresenter();
    }

    @Override
    public com.hannesdorfmann.mosby3.mvp.viewstate.ViewState createViewState() {
        return newViewState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu is not invoked, and the add and
        // reload actions never appear.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.tagmanager_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // Records the offset on every scroll so that TagManagerViewState already holds the latest
        // value whenever state is saved.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                ((TagManagerViewState)viewState).setScrollTop(recyclerView.computeVerticalScrollOffset());
            }
        });
        itemAdapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter();
        // Attaches the click hook only to each TagManagerItem.ViewHolder's delete button.
        // Returning null for any other holder leaves it without the hook.
        itemAdapter.withEventHook(new com.mikepenz.fastadapter.listeners.ClickEventHook<TagManagerItem>() {
            @Override
            public View onBind(RecyclerView.ViewHolder viewHolder) {
                if(viewHolder instanceof TagManagerItem.ViewHolder){
                    return ((TagManagerItem.ViewHolder)viewHolder).mDeleteButton;
                }else {
                    return null;
                }
            }

            @Override
            public void onClick(View v, int position, com.mikepenz.fastadapter.FastAdapter<TagManagerItem> fastAdapter, TagManagerItem item) {
                showDeleteTagDialog(item);
            }
        });

        // A plain tap on a row starts the rename flow for that tag.
        itemAdapter.withOnClickListener(new OnClickListener<TagManagerItem>() {
            @Override
            public boolean onClick(View v, com.mikepenz.fastadapter.IAdapter<TagManagerItem> adapter, TagManagerItem item, int position) {
                showEditTagDialog(item);
                return true;
            }
        });

        // Vibrates for 70 ms when a vibrator exists.
        itemAdapter.withOnLongClickListener(new OnLongClickListener<TagManagerItem>() {
            @Override
            public boolean onLongClick(View v, com.mikepenz.fastadapter.IAdapter<TagManagerItem> adapter, TagManagerItem item, int position) {
                Vibrator vi = (Vibrator)getActivity().getSystemService(Service.VIBRATOR_SERVICE);
                if(vi != null) {
                    vi.vibrate(70);
                }
                // Returns false, so the long press is not marked as handled by this listener.
                return false;
            }
        });

        // Passes this fragment as the ItemTouchCallback, which routes drag events to
        // itemTouchOnMove and itemTouchDropped below.
        com.mikepenz.fastadapter_extensions.drag.SimpleDragCallback simpleItemTouchCallback =
                new com.mikepenz.fastadapter_extensions.drag.SimpleDragCallback(this);

        android.support.v7.widget.helper.ItemTouchHelper mItemTouchHelper
                = new android.support.v7.widget.helper.ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(itemAdapter);
        recyclerView.addItemDecoration(new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(getContext())
                .colorResId(R.color.colorDivider)
                .margin(getContext().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin))
                .size(DisplayUtils.dpToPixelsInt(1.0F, getContext()))
                .build()
        );

        // Restores the adapter's own saved state, as opposed to the scroll offset, which the view
        // state restores.
        if(savedInstanceState != null){
            itemAdapter.withSavedInstanceState(savedInstanceState);
        }
    }

    public TagManagerViewState newViewState() {
        return new TagManagerViewState();
    }

    /**
     * Called when no saved view state exists, so the tags are loaded from the presenter instead of
     * restored.
     */
    @Override
    public void onNewViewStateInstance() {
        ((TagManagerPresenter) presenter).loadTags();
    }

    public TagManagerPresenter newPresenter() {
        return new TagManagerPresenter();
    }

    @Override
    public void showTags(ArrayList<TagHelper.Tag> tags) {
        // Replaces the whole list, so calling it twice with the same tags does not duplicate rows.
        itemAdapter.clear(); // clear
        for(TagHelper.Tag tag : tags){
            itemAdapter.add(new TagManagerItem(tag));
        }
    }

    @Override
    public void scrollTo(int scrollTop) {
        recyclerView.scrollTo(0, scrollTop);
    }

    @Override
    public void addTag(TagHelper.Tag tag) {
        itemAdapter.add(new TagManagerItem(tag));
    }

    @Override
    public void removeTag(TagHelper.Tag tag) {
        // Finds the row with indexOf and a fresh item that wraps the tag, so matching depends on
        // TagManagerItem's equality. If no row matches, the list is left untouched.
        int index = itemAdapter.getAdapterItems().indexOf(new TagManagerItem(tag));
        if(index != -1){
            itemAdapter.remove(index);
        }
    }

    @Override
    public void renameTag(TagHelper.Tag oldTag, TagHelper.Tag newTag) {
        // Uses the same lookup as removeTag, then swaps the tag inside the existing row and
        // refreshes only that position.
        int index = itemAdapter.getAdapterItems().indexOf(new TagManagerItem(oldTag));
        if(index != -1){
            itemAdapter.getAdapterItem(index).setTag(newTag);
            itemAdapter.notifyAdapterItemChanged(index);
        }
    }

    @Override
    public void showDuplicateTagToast() {
        Toaster.showShortRes(getActivity(), R.string.toast_tagmanager_has_same_tag);
    }

    @Override
    public void showRemoveTagSuccess() {
        Toaster.showShortRes(getActivity(), R.string.toast_tagmanager_removetag_ok);
    }

    @Override
    public void showAddTagSuccess() {
        Toaster.showShortRes(getActivity(), R.string.toast_tagmanager_addtag_ok);
    }

    @Override
    public void showRenameTagSuccess() {
        Toaster.showShortRes(getActivity(), R.string.toast_tagmangaer_renametag_ok);
    }

    @Override
    public void showReloadSuccess() {
        Toaster.showShortRes(getActivity(), R.string.toast_tagmanager_reload_ok);
    }

    @Override
    public void showReloadFailed() {
        Toaster.showShortRes(getActivity(), R.string.toast_tagmanager_reload_failed);
    }

    /**
     * Each move swaps the two positions in the backing list and notifies the adapter. The
     * presenter hears nothing until the drop.
     */
    @Override
    public boolean itemTouchOnMove(int srcPosi, int destPosi) {
        Collections.swap(itemAdapter.getAdapterItems(), srcPosi, destPosi);
        itemAdapter.notifyAdapterItemMoved(srcPosi, destPosi);
        return true;
    }

    /**
     * Hands the start and end positions from the drag callback to the presenter, which performs
     * the lasting reorder.
     */
    @Override
    public void itemTouchDropped(int srcPosi, int destPosi) {
        ((TagManagerPresenter) presenter).moveTag(srcPosi, destPosi);
    }

    /**
     * Builds a confirmation whose message is filled with the tag's name and count. A checkbox must
     * be ticked before the accept button works.
     */
    private void showDeleteTagDialog(final TagManagerItem item){
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
        builder.setMessage(String.format(getString(R.string.tagmanager_delete_tag_msg),
                item.getTag().getName(),
                item.getTag().getCount()));
        AppCompatCheckBox checkBox = new AppCompatCheckBox(getActivity());
        checkBox.setText(R.string.tagmanager_deleta_tag_check);
        builder.setView(checkBox);
        builder.setCancelButton();
        builder.setAcceptButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TagManagerPresenter) presenter).deleteTag(item.getTag());
            }
        });

        // getButton is only usable once the dialog is shown, so the OK button is disabled and
        // wired to the checkbox after show().
        final View okButton = builder.show().getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                okButton.setEnabled(isChecked);
            }
        });
    }

    /**
     * Shows an editor prefilled with the current name and the caret at its end. A valid, changed
     * name leads to the rename confirmation rather than an immediate rename.
     */
    private void showEditTagDialog(final TagManagerItem item){
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.tagmanager_edit_tag_title);

        final EditText editText = new EditText(getActivity());
        editText.setText(item.getTag().getName());
        editText.setMaxLines(1);
        editText.setSingleLine();
        editText.setHintTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(),
                R.color.colorSecondaryText));
        editText.setSelection(item.getTag().getName().length());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(editText);
        builder.setCancelButton();
        builder.setAcceptButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = editText.getText().toString();
                // An empty name only shows a toast and returns without calling dismiss.
                if(TextUtils.isEmpty(newName)){
                    Toaster.showShortRes(getActivity(), R.string.toast_can_not_be_empty);
                    return;
                }
                else if(item.getTag().getName().equals(newName)){
                    // An unchanged name is treated as nothing to do: the dialog closes without
                    // asking the presenter for anything.
                    Toaster.showShortRes(getActivity(), R.string.toast_unchange);
                    dialog.dismiss();
                    return;
                }

                // Names must pass FileUtils.isValidFileName. A failing name shows a toast and
                // returns without calling dismiss, as in the empty case.
                if(!FileUtils.isValidFileName(newName)){
                    Toaster.showShortRes(getActivity(), R.string.taost_tagmanager_tag_name_illegal);
                    return;
                }

                dialog.dismiss();
                showRenameTagDialog(item, editText.getText().toString());
            }
        });

        // On any dismissal, focus is cleared and the soft keyboard is toggled closed, but only if
        // it is currently shown.
        builder.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
                editText.clearFocus();
                if(KeyboardUtils.isKeyboardShown(getActivity())){
                    KeyboardUtils.toggleKeyboard();
                }
            }
        });

        // Brings the keyboard up on the text field as soon as the dialog appears.
        builder.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                KeyboardUtils.showKeyboard(editText);
            }
        });

        builder.show();
    }

    /**
     * Second step of a rename. The message shows the old name, the new name and the tag's count,
     * and the presenter is called only after the checkbox is ticked and accept is pressed.
     */
    private void showRenameTagDialog(final TagManagerItem item, final String newName){
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
        builder.setMessage(String.format(getString(R.string.tagmanager_rename_tag_msg),
                item.getTag().getName(),
                newName,
                item.getTag().getCount()));
        AppCompatCheckBox checkBox = new AppCompatCheckBox(getActivity());
        checkBox.setText(R.string.tagmanager_rename_tag_check);
        builder.setView(checkBox);
        builder.setCancelButton();
        builder.setAcceptButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TagManagerPresenter) presenter).renameTag(item.getTag(), newName);
            }
        });

        // As in the delete dialog, the button can only be fetched after show(), so it starts
        // disabled until the checkbox is ticked.
        final View okButton = builder.show().getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                okButton.setEnabled(isChecked);
            }
        });
    }

    /**
     * Shows an empty field with a hint. The keyboard is handled as in the edit dialog.
     */
    private void showCreateTagDialog(){
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.tagmanager_create_tag_dialog_title);
        final EditText editText = new EditText(getActivity());
        editText.setText("");
        editText.setHint(R.string.tagmanager_create_tag_hint);
        editText.setHintTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(),
                R.color.colorSecondaryText));
        editText.setMaxLines(1);
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(editText);
        builder.setCancelButton();
        // Applies the same checks as the edit dialog except the unchanged-name case. Only a
        // non-empty, valid name reaches the presenter.
        builder.setAcceptButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = editText.getText().toString();
                if(TextUtils.isEmpty(newName)){
                    Toaster.showShortRes(getActivity(), R.string.toast_can_not_be_empty);
                    return;
                }

                if(!FileUtils.isValidFileName(newName)){
                    Toaster.showShortRes(getActivity(), R.string.taost_tagmanager_tag_name_illegal);
                    return;
                }

                dialog.dismiss();
                ((TagManagerPresenter) presenter).addTag(editText.getText().toString());
            }
        });
        builder.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
                editText.clearFocus();
                if(KeyboardUtils.isKeyboardShown(getActivity())){
                    KeyboardUtils.toggleKeyboard();
                }
            }
        });

        builder.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                KeyboardUtils.showKeyboard(editText);
            }
        });
        builder.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_tagmanager, menu);

        // Both action icons are drawn from icon-font string resources through StandardIconDrawable
        // instead of the menu XML.
        menu.findItem(R.id.add_tag).setIcon(new StandardIconDrawable(getActivity(),
                R.string.icon_tagmanager_create_tag,
                R.color.icons).actionBar());

        menu.findItem(R.id.reload_tag).setIcon(new StandardIconDrawable(getActivity(),
                R.string.icon_tagmanager_reload_tag,
                R.color.icons).actionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Only add_tag and reload_tag are consumed here. Every other item falls through to the
        // superclass.
        if(id == R.id.add_tag){
            showCreateTagDialog();
            return true;
        }else if(id == R.id.reload_tag){
            showReloadTagDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation before telling the presenter to reload the tags.
     */
    private void showReloadTagDialog(){
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.tagmanager_reload_tag);
        builder.setMessage(R.string.tagmanager_reload_tag_msg);
        builder.setCancelButton();
        builder.setAcceptButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TagManagerPresenter) presenter).reloadTags();
            }
        });
        builder.show();
    }
}

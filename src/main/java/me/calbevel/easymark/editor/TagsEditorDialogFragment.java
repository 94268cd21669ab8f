/*
 * Dialog for editing a list of tag names that keeps a free-text TagEditView and a multi-select
 * list of the tags known to TagHelper in step. The starting list comes from the arguments built by
 * newInstance, or from saved state after recreation. It is kept in the tags field, which
 * onTagAdded and onTagDeleted update. Ticking a list row adds or removes that name in the tag view
 * through onSelectionChanged, and tags typed or deleted in the tag view select or deselect the
 * matching row through updateTagItemSelection. Confirm hands the tag view's current list to the
 * listener set with setOnConfirmListener; both buttons hide the keyboard and dismiss.
 */
package me.calbevel.easymark.editor;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.mikepenz.fastadapter.ISelectionListener;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter.select.SelectExtension;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.calbevel.common.callback.ValueCallback;
import me.calbevel.common.util.KeyboardUtils;
import me.calbevel.easymark.R;
import me.calbevel.easymark.about.TagHelper;
import me.calbevel.easymark.util.DisplayUtils;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.widget.listItems.TagsEditorTagListItem;
import me.calbevel.tageditview.TagEditView;

/**
 * 标签编辑
 */

public class TagsEditorDialogFragment extends AppCompatDialogFragment
        implements ISelectionListener<TagsEditorTagListItem>,
        com.mikepenz.fastadapter.listeners.OnClickListener<TagsEditorTagListItem>,
        TagEditView.TagAddCallback,
        TagEditView.TagDeletedCallback {

    /**
     * Argument key for the starting tags and state key for the edited tags; when both exist, the
     * saved state wins.
     */
    private static final String INTENT_TAGS = "tags";
    private static final String BUNDLE_TAGS  = "tagseditor_sate_tags";

    private FastItemAdapter<TagsEditorTagListItem> tagAdapter;
    private ArrayList<String> tags;
    /**
     * Maps a known tag's name to its list item identifier so that a name typed in the tag view can
     * be found in the list; names not from TagHelper have no entry.
     */
    private HashMap<String,Long> tagIdMap;
    private ValueCallback<List<String>> confirmListener;

    TagEditView tagEditView;

    RecyclerView tagListView;

    /**
     * Copies the given names into a new ArrayList, so later changes to the caller's list do not
     * reach the arguments; a null list throws at addAll.
     */
    public static TagsEditorDialogFragment newInstance(ArrayList<String> tags){
        TagsEditorDialogFragment instance = new TagsEditorDialogFragment();
        Bundle bundle = new Bundle();
        List<String> tagList = new ArrayList<>();
        tagList.addAll(tags);
        bundle.putStringArrayList(INTENT_TAGS, (ArrayList<String>) tagList);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tagseditor_layout,container);
        tagEditView = (TagEditView) view.findViewById(R.id.edit_tag_view);
        tagListView = (RecyclerView)view.findViewById(R.id.tag_list);
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(tagEditView.getTextInputView());
                dismiss();
            }
        });
        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(confirmListener != null){
                    confirmListener.call(tagEditView.getTagList());
                }
                KeyboardUtils.hideKeyboard(tagEditView.getTextInputView());
                dismiss();
            }
        });
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(getArguments() != null){
            tags = getArguments().getStringArrayList(INTENT_TAGS);
        }
        // Saved state is read after the arguments so that it overrides them and keeps edits made
        // before recreation.
        if(savedInstanceState != null){
            tags = savedInstanceState.getStringArrayList(BUNDLE_TAGS);
        }
        tagEditView.setTagList(tags);
        tagEditView.setTagAddCallBack(this);
        tagEditView.setTagDeletedCallback(this);
        // The hint depends on tags, so it is set only after tags is loaded.
        updateInputHint();

        tagIdMap = new HashMap<>();
        tagAdapter = new FastItemAdapter<>();
        tagAdapter.withSelectable(true);
        tagAdapter.withMultiSelect(true);
        tagAdapter.withEventHook(new TagsEditorTagListItem.TagCheckBoxClickHook());

        // The casts pick the listener overloads for the interfaces this class implements.
        tagAdapter.withSelectionListener((ISelectionListener<TagsEditorTagListItem>) this);
        tagAdapter.withOnClickListener((com.mikepenz.fastadapter.listeners.OnClickListener<TagsEditorTagListItem>) this);

        tagListView.setLayoutManager(new LinearLayoutManager(getContext()));
        tagListView.setItemAnimator(new DefaultItemAnimator());
        tagListView.setAdapter(tagAdapter);
        tagListView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getContext()).colorResId(R.color.colorDivider)
                    .size(DisplayUtils.dpToPixelsInt(1, getContext())).build());

        // Item ids start at 1000 so tags can be looked up by name when selecting
        long currentTime = 1000;
        List<TagsEditorTagListItem> items = new ArrayList<>();
        for(TagHelper.Tag tag:TagHelper.getTags()){
            // Each row starts selected if its name is already in tags and gets the next
            // identifier: the first tag gets 1000, the second 1001, and so on.
            items.add((TagsEditorTagListItem) new TagsEditorTagListItem(tag).withSetSelected(tags.contains(tag.getName())).withIdentifier(currentTime));
            // A repeated tag name overwrites its earlier map entry, so only the later row can be
            // reached by name.
            tagIdMap.put(tag.getName(),currentTime);
            currentTime += 1;
        }
        tagAdapter.add(items);

        // Selection is restored after add because it applies to items already in the adapter.
        if(savedInstanceState != null) {
            tagAdapter.withSavedInstanceState(savedInstanceState);
        }

        return view;
    }

    /**
     * Sizes the window here, once the dialog exists, so it fills the screen; the transparent
     * drawable replaces the default window background.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Stores tags so that onCreateView can prefer them over the arguments after recreation; row
     * selection is rebuilt from them there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(BUNDLE_TAGS,tags);

    }

    /**
     * Returns this, so it can be chained after newInstance.
     */
    public TagsEditorDialogFragment setOnConfirmListener(ValueCallback<List<String>> listener){
        this.confirmListener = listener;
        return this;
    }

    /**
     * Mirrors a row's tick into the tag view, adding the name when selected and removing it when
     * not; a null item is ignored.
     */
    @Override
    public void onSelectionChanged(TagsEditorTagListItem item, boolean selected) {
        if(item != null ) {
            if(selected){
                tagEditView.addTag(item.getTag().getName());
            }else {
                tagEditView.removeTags(new String[]{item.getTag().getName()});
            }
        }
    }

    /**
     * Returning false rejects the tag. A name that fails FileUtils.isValidFileName is refused with
     * a toast, and a name already in tags is refused silently. An accepted name is appended, its
     * list row is ticked if TagHelper knows it, and the hint is refreshed.
     */
    @Override
    public boolean onTagAdded(String tag) {
        if(!FileUtils.isValidFileName(tag)) {
            Toaster.showShortRes(getActivity(),R.string.taost_tagmanager_tag_name_illegal);
            return false;
        }
        boolean result = !tags.contains(tag);
        if(result) {
            tags.add(tag);
            updateTagItemSelection(tag,true);
            updateInputHint();
        }
        return  result;
    }

    /**
     * Unticks the row first, then drops the name; a name that is not in tags leaves the list
     * unchanged.
     */
    @Override
    public void onTagDeleted(String tag) {
        updateTagItemSelection(tag,false);
        tags.remove(tag);
        updateInputHint();
    }

    /**
     * Does nothing for names without an identifier, such as typed tags that TagHelper does not
     * list.
     */
    private void updateTagItemSelection(String tagName,boolean selected){
        Long id = tagIdMap.get(tagName);
        if(id != null){
            SelectExtension selectExtension = (SelectExtension) tagAdapter.getExtension(SelectExtension.class);
            if(selectExtension!= null ){
                // Detach the listener so the list change is not mirrored back into the tag view
                selectExtension.withSelectionListener((ISelectionListener) null);
                if(!selected) {
                    selectExtension.deselectByIdentifier(id.longValue());
                }else {
                    selectExtension.selectByIdentifier(id.longValue(),false,false);
                }
                // Reattaching restores the mirroring from list to tag view for later taps.
                selectExtension.withSelectionListener(this);
            }
        }
    }

    @Override
    public boolean onClick(View v, com.mikepenz.fastadapter.IAdapter<TagsEditorTagListItem> adapter, TagsEditorTagListItem item, int position) {
        // The select extension has already toggled the tapped row; redrawing it shows that in its check box.
        tagAdapter.notifyAdapterItemChanged(position);
        // Returning false leaves the click unconsumed.
        return false;
    }

    /**
     * Chooses the empty-list hint when tags has no entries and the normal hint otherwise; it runs
     * after every change to tags.
     */
    private void updateInputHint(){
        if(tags.size() <= 0){
            tagEditView.getTextInputView().setHint(R.string.edit_tagseditor_tag_empty_input_hint);
        }else{
            tagEditView.getTextInputView().setHint(R.string.edit_tagseditor_input_hint);
        }
    }

}

/*
 * Hosts the editor for a single markdown note and passes every user action to a NoteEditPresenter,
 * while implementing the presenter's view interface so the presenter can drive dialogs, pickers,
 * drawer text and search feedback. setupContent builds the views and then chooses a start-up path:
 * an intent mode (open, create or restore from a temp file), a saved-state bundle after
 * recreation, or a launcher shortcut action. A right-hand drawer built in showNoteDrawer holds
 * numbered items that onItemClick and onCheckedChanged dispatch by identifier. finish() is routed
 * to the presenter's saveNote, so the activity closes without saving only through
 * closeWithoutSaving, which calls the base finish directly.
 */
package me.calbevel.easymark.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elvishew.xlog.XLog;
import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.mikepenz.easymark_icons_library_typeface_library.IconFactory;
import com.mikepenz.fastadapter.ISelectionListener;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.yydcdut.rxmarkdown.RxMDEditText;

import java.util.ArrayList;
import java.util.List;

import me.calbevel.common.callback.Callback;
import me.calbevel.common.callback.ValueCallback;
import me.calbevel.easymark.R;
import me.calbevel.easymark.about.AppRater;
import me.calbevel.easymark.about.BugReporter;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.markup.Note;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.storage.base.NoteMetaBlock;
import me.calbevel.easymark.editor.EditViewHelper;
import me.calbevel.easymark.editor.EditorUtils;
import me.calbevel.easymark.editor.EditorView;
import me.calbevel.easymark.editor.FontStyleSpinnerAdapter;
import me.calbevel.easymark.editor.KeyboardPaddingHelper;
import me.calbevel.easymark.editor.NoteEditPresenter;
import me.calbevel.easymark.editor.TagsEditorDialogFragment;
import me.calbevel.easymark.snippet.SnippetUtils;
import me.calbevel.easymark.editor.ui.scroll.FastScrollController;
import me.calbevel.easymark.editor2.EditorViewFactory;
import me.calbevel.easymark.editor2.ScrollChangeListener;
import me.calbevel.easymark.editor2.TextStyle;
import me.calbevel.easymark.util.DateUtils;
import me.calbevel.easymark.util.DescriptionFormatter;
import me.calbevel.easymark.util.DisplayUtils;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.widget.AutoResizeTextView;
import me.calbevel.easymark.widget.CustomAlertDialogBuilder;
import me.calbevel.easymark.widget.StandardIconDrawable;
import me.calbevel.easymark.widget.listItems.RepoDialogListItem;

/**
 * Activity for editing a single note.
 */
public class EditActivity extends BaseMvpActivity
        implements Drawer.OnDrawerItemClickListener, Drawer.OnDrawerListener
        , OnCheckedChangeListener, EditorView, ScrollChangeListener

{

    // intent extra默认名称
    private final static String EDIT_EXTRA_MODE = "edit_intent_mode";
    /**
     * The factory methods below write each of these keys and setupContent reads them back, so a
     * key's value must stay the same on both sides.
     */
    private final static String EDIT_NOTEID = "edit_noteid";
    private final static String EDIT_REPO = "edit_repo";
    private final static String EDIT_SEARCH = "edit_search";
    private final static String EDIT_TITLE = "edit_title";
    private final static String EDIT_CONTENT = "edit_contemt";
    private final static String EDIT_TAGS = "edit_tags";
    /**
     * newTempFileIntent stores its path argument under this key, and setupContent reads it back
     * as the path passed to restoreFromTemp.
     */
    private final static String TEMP_FILE_PATH = "temp_file_path";

    /**
     * setupContent reads the mode with -1 as its default, and -1 is none of these three values, so
     * a bad mode can be told apart from a valid one.
     */
    private final static int MODE_EDIT = 1;// intent extra 默认模式:编辑
    private final static int MODE_CREATE = 2;// 创建笔记
    private final static int MODE_RESTORETEMP = 3;// 从某个缓存中恢复编辑
    /**
     * This instance is used only for scrollToCursor when the keyboard opens; the other helper
     * calls in this class are static.
     */
    private EditViewHelper editorUiHelper = new EditViewHelper();
    /**
     * Fully qualified because the activity itself implements the editor package's EditorView
     * interface, which has the same simple name. Created in setupViews, so it is null until
     * setupContent has started.
     */
    private me.calbevel.easymark.editor2.EditorView editor;
    /**
     * Assigned only in showFontSettings, and applyCustomFont dereferences it, so a custom font can
     * be applied only after the font sheet has been opened once.
     */
    private FontStyleSpinnerAdapter fontSpinnerHelper;

    /**
     * Null until the presenter calls showNoteDrawer. onBackPressed checks for null, but the menu
     * button, setRepoName and the footer buttons use it directly.
     */
    private Drawer drawer;
    @BindView(R.id.markdowntollbar)
    LinearLayout mMarkdownToolbar;//快捷工具栏
    @BindView(R.id.md_layout)
    RelativeLayout mEditorLayout;//编辑主布局
    @BindView(R.id.app_bar)
    AppBarLayout mAppBarLayout;
    @BindView(R.id.searchlayout)
    View mSearchLayout;
    @BindView(R.id.search_box)
    EditText mSearchBox;
    @BindView(R.id.searchcount)
    TextView mSearchCount;

    @BindView(R.id.float_undo)
    View mUndoFloatButton;
    @BindView(R.id.float_redo)
    View mRedoFloatButton;
    /**
     * These footer buttons are separate from the floating undo and redo buttons, and
     * setUndoRedoEnabled keeps both pairs in step.
     */
    private View undoButton;
    private View redoButton;
    @BindView(R.id.reundo_float_layou)
    View mReUnDoLayout;

    /**
     * Filled in from the drawer footer in showNoteDrawer, and updated by showTextCounts.
     */
    private AutoResizeTextView wordCountView;
    private AutoResizeTextView characterCountView;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    /**
     * The search extra is always put, even when search is null. hasExtra(EDIT_SEARCH) is then
     * still true, so setSearchKeyword can receive null.
     */
    public static Intent newEditIntent(Context context, String noteId, String repoId, String search) {
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra(EDIT_EXTRA_MODE, MODE_EDIT);
        intent.putExtra(EDIT_NOTEID, noteId);
        intent.putExtra(EDIT_REPO, repoId);
        intent.putExtra(EDIT_SEARCH, search);
        return intent;
    }

    /**
     * Tags are stored with putStringArrayListExtra, so the list passed in must be an ArrayList or
     * null; any other List type throws ClassCastException at the cast.
     */
    public static Intent newCreateIntent(Context context, String repoId, String title, String content, List<String> tags) {
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra(EDIT_EXTRA_MODE, MODE_CREATE);
        intent.putExtra(EDIT_REPO, repoId);
        intent.putExtra(EDIT_TITLE, title);
        intent.putExtra(EDIT_CONTENT, content);
        intent.putStringArrayListExtra(EDIT_TAGS, (ArrayList<String>) tags);
        return intent;
    }

    /**
     * No search extra is put here, so a restored temp file opens with no search keyword.
     */
    public static Intent newTempFileIntent(Context context, String noteId, String repoId, String path) {
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra(EDIT_EXTRA_MODE, MODE_RESTORETEMP);
        intent.putExtra(EDIT_NOTEID, noteId);
        intent.putExtra(EDIT_REPO, repoId);
        intent.putExtra(TEMP_FILE_PATH, path);
        return intent;
    }

    /**
     * Delegates to newPresenter, so the presenter type can be swapped by overriding that one
     * public method.
     */
    @Override
    public MvpPresenter createPresenter() {
        return newPresenter();
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        // This must come first, because it creates the editor that the saved-state branch and
        // addSnippetBar below both use.
        setupViews();

        // Intent extras are read only on a fresh start; when a saved bundle exists it takes
        // precedence and the intent's mode is ignored.
        if (savedInstanceState == null && getIntent() != null &&
                getIntent().hasExtra(EDIT_EXTRA_MODE)) {

            //Dispatch the status of the intent based on whether there are any extra
            int mode = getIntent().getIntExtra(EDIT_EXTRA_MODE, -1);
            // hasExtra was already true here, so -1 means the stored value was not an int or was
            // -1 itself. The base finish skips the save in this class's finish(). A mode other
            // than 1, 2 or 3 passes every branch without opening a note.
            if (mode == -1) {
                Toaster.showLong(this, "intent mode undefine");
                super.finish();
                return;
            } else if (MODE_EDIT == mode) {
                //编辑的模式
                String noteId = getIntent().getStringExtra(EDIT_NOTEID);
                // Both IDs are passed as read; a missing extra gives null, and the presenter
                // receives it unchanged.
                String repoId = getIntent().getStringExtra(EDIT_REPO);
                ((NoteEditPresenter) presenter).openNote(noteId, repoId);
            } else if (MODE_CREATE == mode) {
                //创建笔记的模式
                String repoId = getIntent().getStringExtra(EDIT_REPO);
                String title = getIntent().getStringExtra(EDIT_TITLE);
                String content = getIntent().getStringExtra(EDIT_CONTENT);
                ArrayList<String> tags = getIntent().getStringArrayListExtra(EDIT_TAGS);
                ((NoteEditPresenter) presenter).createNote(repoId, title, content, tags);
            } else if (MODE_RESTORETEMP == mode) {
                // The note and repository IDs identify the note, and the path points to the temp
                // copy that the presenter restores from.
                String noteId = getIntent().getStringExtra(EDIT_NOTEID);
                String repoId = getIntent().getStringExtra(EDIT_REPO);
                String path = getIntent().getStringExtra(TEMP_FILE_PATH);
                ((NoteEditPresenter) presenter).restoreFromTemp(noteId, repoId, path);
            }
            // This applies after any of the three modes, so the keyword is set after the note has
            // been opened or created.
            if (getIntent().hasExtra(EDIT_SEARCH)) {
                String s = getIntent().getStringExtra(EDIT_SEARCH);
                ((NoteEditPresenter) presenter).setSearchKeyword(s);
            }
        } else if (savedInstanceState != null) {

            //从暂存的缓存内恢复状态
            String noteId = savedInstanceState.getString("save_noteid");
            // These keys match the ones that onSaveInstanceState writes.
            String repoId = savedInstanceState.getString("save_repoid");
            String curRepoId = savedInstanceState.getString("save_cur_repoid");
            long modify = savedInstanceState.getLong("save_modify");
            boolean isNewNote = savedInstanceState.getBoolean("save_is_new");
            String title = savedInstanceState.getString("save_title");
            ArrayList<String> tags = savedInstanceState.getStringArrayList("save_tags");

            // onSaveInstanceState writes these keys only when the presenter has a note, so a
            // bundle saved without one arrives here with null IDs and closes the screen with an
            // error toast.
            if (noteId == null || repoId == null || curRepoId == null) {
                Toaster.showLongRes(this, R.string.error_msg_unknow_error);
                super.finish();
                return;
            }
            ((NoteEditPresenter) presenter).restoreFromState(noteId, repoId, curRepoId, title, modify, isNewNote, tags);
            // The editor restores its own state after the presenter, from the same bundle that
            // editor.saveState filled.
            editor.restoreState(savedInstanceState);
        } else if (!TextUtils.isEmpty(getIntent().getAction())) {
            //launcher shortcut actions
            String[] action = {getIntent().getAction()};
            // The flag defaults to true when the shortcut leaves it out, so the screen closes
            // after saving unless the shortcut sends false.
            boolean autoSave = getIntent().getBooleanExtra("exit_activity", true);
            Repository repository = RepositoryDbMigrator.getCurrentRepository();
            // Every shortcut creates an empty note in the current repository. The chronicle
            // shortcut seeds the content with a date meta block typed Chronicle, the camera
            // shortcut also starts a photo capture, and an unknown action is treated like the
            // normal one.
            if ("shortcutsid_normal".equals(action[0])) {
                ((NoteEditPresenter) presenter).createNote(repository.getRepoId(), "", "", null);
                ((NoteEditPresenter) presenter).setFinishAfterSave(autoSave);
            } else if ("shortcutsid_chronicle".equals(action[0])) {
                // The meta block is built from the current time and its string form becomes the
                // note's initial content.
                NoteMetaBlock metaBlock = NoteMetaBlock.ofDate(System.currentTimeMillis());
                metaBlock.setType("Chronicle");
                ((NoteEditPresenter) presenter).createNote(repository.getRepoId(), "", metaBlock.toString(), null);
                ((NoteEditPresenter) presenter).setFinishAfterSave(autoSave);
            } else if ("shortcutsid_camera".equals(action[0])) {
                ((NoteEditPresenter) presenter).createNote(repository.getRepoId(), "", "", null);
                ((NoteEditPresenter) presenter).setFinishAfterSave(autoSave);
                ((NoteEditPresenter) presenter).takePhoto();
            } else {
                ((NoteEditPresenter) presenter).createNote(repository.getRepoId(), "", "", null);
                ((NoteEditPresenter) presenter).setFinishAfterSave(autoSave);
            }

        } else {
            // Reached only with no saved state, no mode extra and an empty action, so there is
            // nothing to open.
            Toaster.showLongRes(this, R.string.error_msg_unknow_error);
            super.finish();
        }
        // Reached on every path except the two early returns, including the error branch just
        // above. It reads the presenter's history, so it runs after the note has been opened or
        // created.
        SnippetUtils.addSnippetBar(mMarkdownToolbar, editor, ((NoteEditPresenter) presenter).getHistory(), layoutInflater);
    }

    /**
     * Inflates the layout, binds views, creates and styles the editor, and hooks up the
     * fast-scroll bar, keyboard watching and the search box.
     */
    private void setupViews() {
        setContentView(R.layout.activity_edit);
        // ButterKnife binds the annotated fields from the inflated layout, so it must follow
        // setContentView.
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The up arrow is replaced with a done icon; pressing it reaches onOptionsItemSelected
            // as android.R.id.home, which calls finish() and saves the note.
            mToolbar.setNavigationIcon(new StandardIconDrawable(this,
                    R.string.icon_editor_done, R.color.colorAccent).actionBar());
        }

        // The editor is placed inside mEditorLayout with extra top and bottom space taken from
        // dimension resources.
        editor = EditorViewFactory.createEditor(this, mEditorLayout
                , getResources().getDimensionPixelSize(R.dimen.edit_top_space)
                , getResources().getDimensionPixelSize(R.dimen.edit_bottom_space));
        // Scroll events come back through onScrollChanged, which shows or hides the action bar
        // depending on scroll direction.
        editor.addScrollListener(this);

        TextStyle textStyle = new TextStyle();
        textStyle.hint = getStringById(R.string.edit_content_hint);
        // The usable text width is the screen width minus a horizontal margin on each side; for
        // example, a 1080 px screen with 32 px margins gives 1016 px.
        textStyle.contentWidth = getContentWidth() -
                (getDimenPixelSize(R.dimen.activity_horizontal_margin) * 2);
        textStyle.lineSpacing =
                getDimenPixelSize(R.dimen.edit_line_space);

        // Size and typeface are read from preferences, so changes made in the font sheet carry
        // over to the next editing session.
        textStyle.textSize = AppPreferences.getEditFontSize();
        textStyle.typeface = AppPreferences.getEditFontStyle().getTypeface();

        textStyle.styleConfig = EditorUtils.createDefaultRenderer();
        textStyle.factory = com.yydcdut.rxmarkdown.factory.EditFactory.create();
        textStyle.hintColor = getColorCompat(R.color.edit_content_hint_color);
        textStyle.textColor = getColorCompat(R.color.edit_content_font_color);
        textStyle.horizontalMargin = getDimenPixelSize(R.dimen.activity_horizontal_margin);
        textStyle.backgroundColor = getColorCompat(R.color.edit_background);
        editor.setTextStyle(textStyle);

        // The SeekBar acts as a fast-scroll thumb tied to the editor's scroll view.
        SeekBar scrollThumb = (SeekBar) findViewById(R.id.seekBar_main_scrollThumb);
        FastScrollController.bind(scrollThumb, editor.getScrollView(), editor);
        scrollThumb.setThumb(getResources().getDrawable(R.drawable.editor_seekbar_thumb));

        // The base class reports keyboard changes on this root view through
        // onKeyboardVisibilityChanged.
        watchKeyboard(mEditorLayout.getRootView());
        // Two of the watcher's three callbacks are left empty; only the completed text is used.
        mSearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // This fires on every change to the search box. That includes the setText("") in
            // searchClear and the setText in setSearchText, so both re-run search.
            @Override
            public void afterTextChanged(Editable editable) {
                //search the note for the entered text
                ((NoteEditPresenter) presenter).search(editable.toString());
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is saved only when a note is loaded, which is why the restore branch in
        // setupContent treats missing IDs as an error.
        if (((NoteEditPresenter) presenter).hasNote()) {

            // The presenter's repository ID is written as save_repoid, and its origin repository
            // ID as save_cur_repoid.
            outState.putString("save_noteid", ((NoteEditPresenter) presenter).getNoteId());
            outState.putString("save_repoid", ((NoteEditPresenter) presenter).getRepoId());
            outState.putString("save_cur_repoid", ((NoteEditPresenter) presenter).getOriginRepoId());
            outState.putLong("save_modify", ((NoteEditPresenter) presenter).getModifyTime());
            outState.putBoolean("save_is_new", ((NoteEditPresenter) presenter).isNewNote());
            outState.putString("save_title", editor.getTitle());
            // getTags must return an ArrayList or null, or this cast throws ClassCastException.
            outState.putStringArrayList("save_tags", (ArrayList<String>) editor.getTags());
            // saveState returns the bundle that holds the editor's own state, and that bundle is
            // what reaches the base class.
            outState = editor.saveState(outState);
            XLog.i("onSaveInstanceState");
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The markdown toolbar follows the keyboard, and is shown only when the preference allows it.
     */
    @Override
    protected void onKeyboardVisibilityChanged(boolean isKeyboardVisible) {
        super.onKeyboardVisibilityChanged(isKeyboardVisible);
        setMarkdownToolbarVisible(isKeyboardVisible);
        View currentFocus = getCurrentFocus();
        // Only focus in the markdown editor counts; when the search box has focus, for example,
        // the else branch hides the toolbar again.
        if (isKeyboardVisible
                && currentFocus != null
                && currentFocus instanceof RxMDEditText) {

            // The editor's own focus scrolling is turned off before the helper scrolls so that the
            // cursor stays visible.
            editor.disableFocusScroll();
            // The toolbar and markdown toolbar views are passed along with the scroll view, so the
            // helper can use them when placing the cursor.
            editorUiHelper.scrollToCursor(mToolbar,
                    editor.getEditText(),
                    editor.getScrollView(),
                    mMarkdownToolbar);
        }
        //如果没有菜单 显示了 我们也要关掉
        else {

            setMarkdownToolbarVisible(false);
        }

        // The action bar can be hidden by scrolling; closing the keyboard brings it back.
        if (!isKeyboardVisible && getSupportActionBar() != null) {
            if (!getSupportActionBar().isShowing()) {
                expandToolbar();
            }
        }
    }


    /**
     * The presenter calls this once a note is known. It builds the footer with the modified date,
     * counters and undo/redo buttons, then the drawer items that onItemClick dispatches by
     * identifier.
     */
    @Override
    public void showNoteDrawer(NoteEntry note, String repoId) {
        LinearLayout footer = (LinearLayout) layoutInflater.inflate(R.layout.edit_drawer_footer, null);
        ((TextView) footer.findViewById(R.id.modify)).setText(DateUtils.formatDate(note.getModifiedTime()));
        wordCountView = (AutoResizeTextView) footer.findViewById(R.id.words);
        characterCountView = (AutoResizeTextView) footer.findViewById(R.id.characters);
        wordCountView.setMaxTextSize(DisplayUtils.spToPixels(this, 14));
        characterCountView.setMaxTextSize(DisplayUtils.spToPixels(this, 14));
        // If the repository ID matches no repository, the current repository is shown instead.
        Repository currentRepo = RepositoryDbMigrator.findRepositoryById(repoId);
        if (currentRepo == null) {
            currentRepo = RepositoryDbMigrator.getCurrentRepository();
        }
        // The drawer opens from the end edge and takes 0.618 of the screen width; on a 1080 px
        // screen that is 667 px after the int cast.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withDrawerWidthPx((int) (DisplayUtils.getScreenWidth(this) * 0.618F))
                .withTranslucentStatusBar(true)
                .withStickyFooter(footer)
                .withOnDrawerListener(this)
                .withDrawerGravity(Gravity.END)
                .addDrawerItems(new DividerDrawerItem())
                .build();

        // The builder was given a single divider, which is removed here so that the list holds
        // only the items added next.
        drawer.removeAllItems();

        // Identifiers 1, 3, 4, 5 and 7 are click items handled in onItemClick, and identifier 2 is
        // the toolbar switch handled in onCheckedChanged. Item 1 shows the repository name, which
        // setRepoName later replaces.
        drawer.addItems(new PrimaryDrawerItem().withName(currentRepo.getName()).withIdentifier(1L).withSelectable(false).withOnDrawerItemClickListener(this).withIcon(IconFactory.getIcon(this, R.string.icon_move)),
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withName(R.string.edit_action_delete).withIdentifier(4L).withSelectable(false).withOnDrawerItemClickListener(this).withIcon(IconFactory.getIcon(this, R.string.icon_delete)),
                new PrimaryDrawerItem().withName(R.string.edit_action_search).withIdentifier(5L).withSelectable(false).withOnDrawerItemClickListener(this).withIcon(IconFactory.getIcon(this, R.string.icon_search)),
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withName(R.string.edit_action_tags).withIdentifier(7L).withSelectable(false).withOnDrawerItemClickListener(this).withIcon(IconFactory.getIcon(this, R.string.icon_editor_tag)),
                new DividerDrawerItem(),
                new SwitchDrawerItem().withName(R.string.edit_action_toolbar).withIdentifier(2L).withSelectable(false).withSelectable(false).withChecked(AppPreferences.isMarkdownToolbarShown())
                        .withOnCheckedChangeListener(this).withIcon(IconFactory.getIcon(this, R.string.icon_editor_markdown)),
                new PrimaryDrawerItem().withName(R.string.edit_action_font).withIdentifier(3L).withSelectable(false).withOnDrawerItemClickListener(this).withIcon(IconFactory.getIcon(this, R.string.icon_preview_style))
        );
        // undoButton and redoButton are assigned only here. setUndoRedoEnabled and
        // showTextCounts use fields set in this method, so it must run before either of them.
        undoButton = footer.findViewById(R.id.undo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer();
                showUndoRedo();
            }
        });
        // Both footer buttons do the same thing: close the drawer and show the floating undo/redo
        // buttons, where the actual step is taken.
        redoButton = footer.findViewById(R.id.redo);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer();
                showUndoRedo();
            }
        });
        // Attaches keyboard padding handling to the drawer's slider view.
        new KeyboardPaddingHelper(EditActivity.this, drawer.getSlider());
    }


    @Override
    public void showAppRater() {
        AppRater.show(this);
    }

    /**
     * While the activity stays alive, each pause saves the current content through the presenter.
     */
    @Override
    protected void onPause() {
        // a screen that closes after a save or discard keeps no draft
        if (!isFinishing()) ((NoteEditPresenter) presenter).saveContent();
        super.onPause();
    }


    /**
     * Called by createPresenter; every later cast to NoteEditPresenter relies on this returning
     * that type.
     */
    public NoteEditPresenter newPresenter() {
        return new NoteEditPresenter();
    }

    /**
     * Back closes, in order of precedence: an open drawer, then the search bar. Otherwise it
     * leaves the screen, after first asking about unsaved changes if auto-save on back is off.
     */
    @Override
    public void onBackPressed() {
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (mSearchBox.isShown()) {
            searchClose();
        } else if (AppPreferences.isAutoSaveOnBackPressed()) {
            // The framework's back handling ends in finish(), which this class routes to saveNote,
            // so the note is saved automatically.
            super.onBackPressed();
        } else if (((NoteEditPresenter) presenter).hasChanges()) {
            // Only unsaved changes raise the dialog; with no changes the back press goes to the
            // framework, and finish() still saves.
            showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Accepting the dialog hands over to the presenter's finishEdit; cancelling only closes the
     * dialog and editing goes on.
     */
    private void showDiscardDialog() {
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
        builder.setTitle(R.string.str_warning);
        builder.setMessage(R.string.edit_backpressed_warning);
        builder.setAcceptButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The toast is shown before finishEdit runs.
                Toaster.showShortRes(EditActivity.this, R.string.toast_note_edit_changes_discarded);
                ((NoteEditPresenter) presenter).finishEdit();
            }
        });
        builder.setCancelButton();
        builder.show();
    }

    /**
     * Any finish() call, including ones from back handling and the home button, asks the presenter
     * to save instead of closing. The view method that really closes the activity is
     * closeWithoutSaving.
     */
    @Override
    public void finish() {

        ((NoteEditPresenter) presenter).saveNote();
    }

    @Override
    protected void onDestroy() {
        // Auto-save is stopped before the views are torn down.
        editor.stopAutoSave();
        super.onDestroy();
    }

    /**
     * Each menu icon is replaced with a drawable built from an icon string resource and the edit
     * icon colour.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        menu.findItem(R.id.action_iamge).setIcon(new StandardIconDrawable(this,
                R.string.icon_editor_image, R.color.edit_icon).actionBar());
        menu.findItem(R.id.action_share).setIcon(new StandardIconDrawable(this,
                R.string.icon_editor_share, R.color.edit_icon).actionBar());

        MenuItem item = menu.findItem(R.id.action_menu);
        item.setIcon(new StandardIconDrawable(this,
                R.string.icon_editor_menu, R.color.edit_icon).actionBar());
        menu.findItem(R.id.action_attach_file).setIcon(new StandardIconDrawable(this,
                R.string.icon_editor_attach_file, R.color.edit_icon).actionBar());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home goes through finish(), so it saves the note as well.
        if (id == android.R.id.home) {
            // Every branch, including ones with no match, then falls through to the base handler.
            finish();
        } else if (id == R.id.action_share) {
            ((NoteEditPresenter) presenter).showNoteInfo();
        } else if (id == R.id.action_iamge) {//在光标处插入图片
            ((NoteEditPresenter) presenter).pickImage();
        } else if (id == R.id.action_menu) {
            drawer.openDrawer();
        } else if (id == R.id.action_attach_file) {
            ((NoteEditPresenter) presenter).pickFile();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * All results go to the presenter, which matches them against the request codes it passed to
     * the image, file, picker and camera methods.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((NoteEditPresenter) presenter).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lists every repository. The first selection change passes the chosen repository to the
     * callback and closes the dialog.
     */
    @Override
    public void showRepoChooser(final ValueCallback<Repository> callback) {
        FastItemAdapter<RepoDialogListItem> adapter = new FastItemAdapter<>();
        List<Repository> repositoryList = RepositoryDbMigrator.getRepositories();
        for (Repository repository : repositoryList) {
            adapter.add(new RepoDialogListItem(repository));
        }
        adapter.withSelectable(true);

        RecyclerView recyclerView = (RecyclerView) layoutInflater.inflate(R.layout.repo_dialog_list, null);
        recyclerView.setAdapter(adapter);
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
        builder.setTitle(R.string.repo_dialog_title);
        builder.setView(recyclerView);
        // The dialog reference is made final so that the selection listener can dismiss it.
        final android.support.v7.app.AlertDialog dialog = builder.show();
        adapter.withSelectionListener(new ISelectionListener<RepoDialogListItem>() {
            @Override
            public void onSelectionChanged(RepoDialogListItem item, boolean b) {
                // The callback runs before the dismiss.
                callback.call(item.getRepo());
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens a bottom sheet with a font-style spinner and plus/minus buttons, each changing the
     * stored size by 10 percent.
     */
    private void showFontSettings() {
        View view = layoutInflater.inflate(R.layout.edit_fontsetting, null);
        view.setPadding(DisplayUtils.dpToPixelsInt(20, this), DisplayUtils.dpToPixelsInt(20, this),
                DisplayUtils.dpToPixelsInt(20, this), DisplayUtils.dpToPixelsInt(20, this));
        // The spinner starts at the saved style and reports changes to a listener supplied by the
        // presenter.
        fontSpinnerHelper = FontStyleSpinnerAdapter.create(this,
                (Spinner) view.findViewById(R.id.spinner),
                AppPreferences.getEditFontStyle(),
                ((NoteEditPresenter) presenter).getEditListener());
        view.findViewById(R.id.plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press adds 10 percent of the current stored size; for example, 16 becomes
                // 17.6.
                float fontSize = AppPreferences.getEditFontSize() +
                        (AppPreferences.getEditFontSize() * 0.1f);
                setFontSize(fontSize);
            }
        });
        view.findViewById(R.id.minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press removes 10 percent of the current size, so the steps are not
                // symmetric: 17.6 becomes 15.84, not 16.
                float fontSize = AppPreferences.getEditFontSize() -
                        (AppPreferences.getEditFontSize() * 0.1f);
                setFontSize(fontSize);
            }
        });
        com.github.rubensousa.bottomsheetbuilder.BottomSheetMenuDialog dialog = new com.github.rubensousa.bottomsheetbuilder.BottomSheetMenuDialog(this);
        dialog.setContentView(view);
        dialog.setDimAmount(0.2f);
        dialog.show();
    }

    /**
     * Saves the size first, so the next press reads the new value, and then applies it to the open
     * editor.
     */
    private void setFontSize(float size) {
        AppPreferences.setEditFontSize(this, size);
        editor.setTextSize(size);
    }

    /**
     * A request to show is ignored while the preference is off, but a request to hide always
     * applies.
     */
    private void setMarkdownToolbarVisible(boolean isShown) {
        if (isShown && !AppPreferences.isMarkdownToolbarShown()) {
            return;
        }
        int visibility = isShown ? View.VISIBLE : View.GONE;
        mMarkdownToolbar.setVisibility(visibility);
    }

    /**
     * Handles clicks on the drawer items.
     */
    @Override
    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
        // Identifiers match those given to the items in showNoteDrawer; returning false leaves the
        // event to the drawer's default handling.
        long identifier = drawerItem.getIdentifier();
        // Each identifier here matches an item added in showNoteDrawer.
        if (identifier == 3) {
            // Identifier 3 is the font item.
            showFontSettings();
        } else if (identifier == 1) {
            ((NoteEditPresenter) presenter).loadRepoInfo();
        } else if (identifier == 4) {
            ((NoteEditPresenter) presenter).deleteNote();
        } else if (identifier == 5) {
            // Opening search shows the bar, brings up the keyboard on the search box and puts the
            // cursor after any existing text.
            mSearchLayout.setVisibility(View.VISIBLE);
            showSoftKeyboard(mSearchBox);
            mSearchBox.setSelection(mSearchBox.getText().length());

        } else if (identifier == 6) {
            ////Unimplemented yet
        } else if (identifier == 7) {
            showTagsEditor(editor.getTags());
        }
        return false;
    }

    @Override
    public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked) {
        // Only the markdown toolbar switch has identifier 2.
        if (drawerItem.getIdentifier() == 2) {
            // Deal with the drawer check event
            AppPreferences.setMarkdownToolbarShown(isChecked);
            // With the keyboard hidden the toolbar stays hidden, even right after the switch is
            // turned on.
            setMarkdownToolbarVisible(AppPreferences.isMarkdownToolbarShown() && keyboardVisible);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    /**
     * Each time the drawer opens, the presenter is asked to render a preview.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        ((NoteEditPresenter) presenter).renderPreview();
    }

    /**
     * The floating buttons take the undo or redo step; the drawer footer buttons only bring them
     * into view.
     */
    @OnClick({R.id.float_redo})
    void Redo() {
        ((NoteEditPresenter) presenter).onRedo();
    }

    @OnClick({R.id.float_undo})
    void Undo() {
        ((NoteEditPresenter) presenter).onUndo();
    }

    /**
     * Shows the undo/redo buttons and hides them again after a delay.
     */
    @Override
    public void showUndoRedo() {
        // The layout is shown, the enabled state is refreshed from the presenter, and the layout
        // is hidden again after 4000 ms.
        if (mReUnDoLayout.getVisibility() != View.VISIBLE) {
            mReUnDoLayout.setVisibility(View.VISIBLE);
        }
        ((NoteEditPresenter) presenter).updateUndoRedoState();
        EditViewHelper.hideView(mReUnDoLayout, 4000);
    }

    /**
     * Steps to the next search match; searchPre below steps back. The presenter tracks the current
     * match.
     */
    @OnClick({R.id.search_next})
    public void searchNext() {
        ((NoteEditPresenter) presenter).searchNext();
    }

    @OnClick({R.id.search_pre})
    public void searchPre() {
        ((NoteEditPresenter) presenter).searchPrevious();
    }

    @OnClick({R.id.search_clear})
    public void searchClear() {
        // Clearing the text also triggers the search box watcher with an empty string, before
        // clearSearch runs.
        mSearchBox.setText("");
        ((NoteEditPresenter) presenter).clearSearch();
        // Focus goes back to the search box so the user can type a new term.
        mSearchBox.requestFocus();
    }

    /**
     * Also called from onBackPressed while the search bar is visible.
     */
    @OnClick({R.id.search_close})
    public void searchClose() {
        // Hides the bar, tells the presenter search has ended, and closes the keyboard.
        mSearchLayout.setVisibility(View.GONE);
        ((NoteEditPresenter) presenter).onCleared();
        hideSoftKeyboard();
    }


    @Override
    public void closeWithoutSaving() {
        // This closes the activity without the save that this class's finish() performs. The bug
        // report callback in reportBug ends here.
        editor.stopAutoSave();
        super.finish();
    }

    /**
     * Asks any content provider for one or more images; if the chooser cannot start, the error is
     * reported instead of being thrown.
     */
    @Override
    public void openImageChooser(int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);

        } catch (Exception ex) {
            ErrorHelper.reportError(ex);
        }
    }

    /**
     * A null list becomes an empty one, so the dialog always gets a list. The cast requires an
     * ArrayList, and the confirmed tags reach the editor through TagsCallback.
     */
    @Override
    public void showTagsEditor(List<String> files) {
        if (files == null) {
            files = new ArrayList<>();
        }
        TagsEditorDialogFragment
                .newInstance((ArrayList<String>) files)
                .setOnConfirmListener(new TagsCallback())
                .show(getSupportFragmentManager(), "tageditor_dialog_fragment");
    }

    /**
     * Enables or disables the undo and redo buttons.
     */
    @Override
    public void setUndoRedoEnabled(boolean undo, boolean redo) {
        // The floating buttons are bound with the layout, but the footer buttons used just after
        // need showNoteDrawer to have run.
        mUndoFloatButton.setEnabled(undo);
        mRedoFloatButton.setEnabled(redo);
        // These two footer buttons exist only after showNoteDrawer has run.
        undoButton.setEnabled(undo);
        redoButton.setEnabled(redo);
    }

    @Override
    public void applyCustomFont(String fontPath) {
        // Needs showFontSettings to have run first, since that is where fontSpinnerHelper is
        // created.
        fontSpinnerHelper.applyCustomFont(fontPath);
    }

    @Override
    public void showTextCounts(DescriptionFormatter.TextCounts textCounts) {
        // The word count adds the Chinese and English counts; for example, 3 and 5 display as "8".
        // The character count is shown as given.
        wordCountView.setText(String.valueOf(textCounts.chineseCount + textCounts.englishCount));
        characterCountView.setText(String.valueOf(textCounts.characterCount));
    }

    /**
     * The callback runs only if the user accepts, and after the dialog is dismissed; cancel does
     * nothing.
     */
    @Override
    public void confirmDelete(final Callback callback) {
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
        builder.setMessage(R.string.edit_delete_note_msg);
        builder.setAcceptButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.call();
            }
        });
        builder.setCancelButton();
        builder.show();
    }

    /**
     * Needs the drawer from showNoteDrawer.
     */
    @Override
    public void setRepoName(String title) {
        // This replaces the drawer item with identifier 1, the repository entry added in
        // showNoteDrawer.
        drawer.updateName(1L, new com.mikepenz.materialdrawer.holder.StringHolder(title));
    }

    @Override
    public void showSearchPosition(String position) {
        // Shows the match position text exactly as the presenter formats it.
        mSearchCount.setText(position);
    }

    @Override
    public void setSearchText(String text) {
        // Setting the text fires the search box watcher, so the presenter searches again for this
        // text.
        mSearchBox.setText(text);
    }

    @Override
    public void openFileChooser(int requestCode, boolean showFolder, boolean showFiles, boolean singleMode, String[] filter, int selectionMode) {
        // Forwards all chooser options as given; the result comes back through onActivityResult
        // with this request code.
        EditorUtils.openFileChooserByResource(this, requestCode, showFolder, showFiles, singleMode, filter, selectionMode);
    }

    @Override
    public void openImagePicker(int requestCode) {
        // Opens a multi-select picker grouped by folder, with a camera option, returning through
        // onActivityResult.
        com.nguyenhoanglam.imagepicker.activity.ImagePicker.create(this)
                .folderMode(true)
                .folderTitle(getString(R.string.imagepicker_folder_title))
                .imageTitle(getString(R.string.imagepicker_image_title))
                .multipleMode()
                .showCamera(true)
                .start(requestCode);
    }

    @Override
    public void showShareMenu(me.calbevel.easymark.editor2.EditorView view, Note note) {
        // Passes both the editor and the note to the shared share-menu helper.
        EditViewHelper.showShareMenu(this, view, note);
    }


    @Override
    public void showToast(int resId) {
        // Each resource toast uses the long duration.
        Toaster.showLongRes(this, resId);
    }

    /**
     * Shows the message first, then offers a bug report whose completion closes the screen without
     * saving.
     */
    @Override
    public void reportBug(String msg) {
        Toaster.showLong(this, msg);
        // After the toast, a bug report is offered. Its callback closes the activity through
        // closeWithoutSaving.
        BugReporter.report(this, "[Bug Report][EDIT]",
                msg, new Callback() {
                    @Override
                    public void call() {
                        closeWithoutSaving();
                    }
                });
    }

    /**
     * This and the small helpers below supply resource values to setupViews when it builds the
     * TextStyle.
     */
    public int getDimenPixelSize(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    /**
     * The content width is the full screen width; setupViews subtracts the margins.
     */
    public int getContentWidth() {
        return DisplayUtils.getScreenWidth(this);
    }

    public int getColorCompat(int resId) {
        return ContextCompat.getColor(this, resId);
    }

    /**
     * Opens the picker in camera-only mode, with the result returned through onActivityResult.
     */
    @Override
    public void openCamera(int requestCode) {
        com.nguyenhoanglam.imagepicker.activity.ImagePicker.create(this)
                .cameraOnly(true)
                .start(requestCode);
    }

    public String getStringById(int resId) {
        return getResources().getString(resId);
    }

    @Override
    public void onScrollChanged(final ScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Only the new vertical position is used; the helper decides whether to show or hide the
        // action bar.
        EditViewHelper.handleScrollDirection(y, getSupportActionBar(), this);
    }

    @Override
    public me.calbevel.easymark.editor2.EditorView getDocument() {
        return editor;
    }

    @Override
    public void showKeyboard() {
        // Targets the editor's text field, not the search box.
        showSoftKeyboard(editor.getEditText());
    }


    /**
     * 标签的回调
     */
    private class TagsCallback implements ValueCallback<List<String>> {

        /**
         * Called when the tags dialog is confirmed; the confirmed list replaces the editor's tags
         * in full.
         */
        @Override
        public void call(List<String> value) {
            editor.setTags(value);
        }
    }

}

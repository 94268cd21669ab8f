/*
 * Acts as the view side of an MVP pair with NotesPresenter: it shows notes in a NoteListFragment,
 * offers a navigation drawer with three tabs (repositories, tags, search), a floating action menu
 * for creating notes, and pull-to-refresh that starts a cloud sync. The presenter drives the view
 * by calling resetDrawer, addRepoDrawerItem, addTagDrawerItem and updateDrawerItem to build the
 * drawer, and showPackEntries to fill the list. User actions in the drawer, list, menu and FAB are
 * forwarded back to the presenter. The drawer keeps one flat item list and shows a tab's subset
 * through a filter predicate keyed on currentTab, so every tab switch re-runs the filter.
 */
package me.calbevel.easymark.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gigamole.navigationtabstrip.NavigationTabStrip;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.mikepenz.fastadapter.IItemAdapter;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;

import java.io.File;
import java.util.List;

import me.calbevel.common.callback.Callback;
import me.calbevel.common.util.KeyboardUtils;
import me.calbevel.common.util.ShowHideAnimator;
import me.calbevel.easymark.R;
import me.calbevel.easymark.about.AppRater;
import me.calbevel.easymark.about.ChangelogHelper;
import me.calbevel.easymark.about.ItemActions;
import me.calbevel.easymark.about.RateHelper;
import me.calbevel.easymark.about.ThemeHelper;
import me.calbevel.easymark.about.UpdateChecker;
import me.calbevel.easymark.activity.settings.SettingsActivity;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.cloud.task.CloudSyncManager;
import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.model.EmptyEntry;
import me.calbevel.easymark.model.NamedList;
import me.calbevel.easymark.model.TimedString;
import me.calbevel.easymark.editor.EditorUtils;
import me.calbevel.easymark.ui.notes.FabMenuBinder;
import me.calbevel.easymark.notes.presenter.NotesPresenter;
import me.calbevel.easymark.notes.presenter.PackSortView;
import me.calbevel.easymark.ui.notes.ServiceTaskErrorDialog;
import me.calbevel.easymark.notelist.NoteListFragment;
import me.calbevel.easymark.util.DisplayUtils;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.FragmentUtils;
import me.calbevel.easymark.util.LifecycleListener;
import me.calbevel.easymark.util.SnackbarHelper;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.widget.CustomAlertDialogBuilder;
import me.calbevel.easymark.widget.FIBDrawableEditText;
import me.calbevel.easymark.widget.IconImageView;
import me.calbevel.easymark.widget.StandardIconDrawable;
import me.calbevel.easymark.widget.drawer.RepoDrawerItem;
import me.calbevel.easymark.widget.drawer.SearchableDrawerItem;
import me.calbevel.easymark.widget.drawer.SimpleSearchableItem;
import me.calbevel.easymark.widget.listItems.NoteListItem;
import me.calbevel.easymark.widget.refreshLayout.SwipeRefreshLayout;

/**
 * Implements the presenter's PackSortView callbacks plus drawer, list-fragment, refresh and click
 * listeners, so this one instance is registered as the listener for all of them.
 */
public class NotesActivity extends BaseMvpActivity implements Drawer.OnDrawerListener, Drawer.OnDrawerItemClickListener, NoteListFragment.OnInteractionListener, PackSortView, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Maps a tab slot to its position in the tab strip; the values equal the indexes, so
     * tabIds[repoTabIndex] is simply the strip position of the repository tab.
     */
    private static final int[] tabIds = new int[]{0, 1, 2};
    @BindView(R.id.apptoolbar)
    Toolbar mToolbar;
    @BindView(R.id.swipe_container)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.syncprogressbar)
    View mSyncProgressBar;

    @BindView(R.id.floatingmenu)
    FloatingActionMenu mFloatingActionMenu;
    @BindView(R.id.create_caemra)
    FloatingActionButton mCameraButton;
    @BindView(R.id.create_attachment)
    FloatingActionButton mAttachmentButton;
    @BindView(R.id.create_time_memory)
    FloatingActionButton mTimeMemoryButton;

    private NoteListFragment notesListView;
    private View createRepoButton;
    private NavigationTabStrip tabStrip;
    private FIBDrawableEditText queryEditText;
    private View searchLayout;
    /**
     * Identifier of the "all repositories" item that resetDrawer creates; the filter shows it on
     * the repository and tag tabs but hides it on the search tab.
     */
    private long allRepoItemId;
    /**
     * Maps each drawer item identifier to the item and the badge count last shown for it; only
     * resetDrawer clears it, so its size also drives the next identifier handed out.
     */
    private LongSparseArray<Pair<SearchableDrawerItem, Integer>> itemPairs;
    /**
     * The pack whose notes the list shows now, while selectedItemId is the pack last tapped in the
     * drawer; -1 in either means none, and when they differ on drawer close the presenter is asked
     * to load the new one.
     */
    private long currentItemId;
    private long selectedItemId;
    /**
     * Slot positions in the tab strip; setupDrawer swaps the repository and tag values when the
     * preference to list tags first is set.
     */
    private int repoTabIndex = 0;
    private int tagTabIndex = 1;
    private int searchTabIndex = 2;
    /**
     * Converts a strip position into the tab number passed to the presenter: with tags first it is
     * {1, 0, 2}, so position 0 (tags) is still reported as 1 and the presenter sees the same
     * numbering in both layouts.
     */
    private int[] tabOrder = {0, 1, 2};
    /**
     * Strip position of the visible drawer tab; the filter predicate, the footer button and the
     * search text watcher all read it, and it is saved and restored across recreation.
     */
    private int currentTab = 0;
    private Drawer drawer;
    private com.mikepenz.materialdrawer.holder.BadgeStyle badgeStyle;

    /**
     * Guards onNoteAction so a second dialog is not stacked on top while one is visible; the
     * dismiss listener clears it.
     */
    private boolean dialogShowing = false;

    /**
     * Both pack identifiers start at -1 so showPackEntries skips deselecting a previous item on
     * the first load.
     */
    public NotesActivity() {
        super();

        itemPairs = new LongSparseArray<>();
        currentItemId = -1;
        selectedItemId = -1;
    }

    public NotesPresenter newPresenter() {
        return new NotesPresenter();
    }

    @Override
    public MvpPresenter createPresenter() {
        return newPresenter();
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);

        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

        setupDrawer(savedInstanceState);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        int screenHeight = DisplayUtils.getScreenHeight(this);
        int actionBarHeight = DisplayUtils.getActionBarHeight(this);
        int statusBarHeight = DisplayUtils.getStatusBarHeight(this);
        int navBarHeight = DisplayUtils.getNavigationBarHeight(this);
        // The refresh spinner's travel range is derived from the usable screen height: for example
        // a 1920 px screen with a 112 px action bar, 48 px status bar and 96 px navigation bar
        // gives 1664, so the spinner starts at -112 and rests at 554.
        int syncProgressLayoutHeight = screenHeight - actionBarHeight - statusBarHeight - navBarHeight;
        int syncProgressOffsetTop = -DisplayUtils.getActionBarHeight(this);
        int syncProgressOffsetBottom = syncProgressLayoutHeight / 3;
        mSwipeRefreshLayout.setProgressViewOffset(false, syncProgressOffsetTop, syncProgressOffsetBottom);
        // The pull distance needed to start a sync equals the spinner's end offset, so the spinner
        // reaches its resting place just as the sync triggers.
        mSwipeRefreshLayout.setDistanceToTriggerSync(syncProgressOffsetBottom);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setNestedScrollingEnabled(true);
        mSwipeRefreshLayout.setTextColorRes(R.color.colorSecondaryText);

        // On a fresh start a new fragment is created; after recreation the fragment manager has
        // already restored it into content_main, so it is looked up there instead and only the
        // listener and empty view are rewired.
        notesListView = savedInstanceState == null ? NoteListFragment.newInstance(1) : (NoteListFragment) getSupportFragmentManager().findFragmentById(R.id.content_main);
        notesListView.setOnInteractionListener(this);
        notesListView.setEmptyView(findViewById(R.id.listemptylayout));

        ((NotesPresenter) presenter).restoreState(savedInstanceState);

        // Adding the fragment only on a fresh start avoids a second copy, since a restored
        // fragment is already attached.
        if (savedInstanceState == null) FragmentUtils.addFragment(getSupportFragmentManager(), notesListView, R.id.content_main);

        // Starts the cloud sync service whenever the screen is set up; the snackbar retry in
        // showSyncError uses the same call.
        CloudSyncManager.wakeService();

        FabMenuBinder.bind(this, mFloatingActionMenu, (NotesPresenter) presenter);
        mCameraButton.setOnClickListener(this);
        mAttachmentButton.setOnClickListener(this);
        mTimeMemoryButton.setOnClickListener(this);
        mCameraButton.setImageDrawable(new StandardIconDrawable(this, R.string.icon_notes_list_float_camera, R.color.icons).actionBar());
        mAttachmentButton.setImageDrawable(new StandardIconDrawable(this, R.string.icon_notes_list_float_attachment, R.color.icons).actionBar());
        mTimeMemoryButton.setImageDrawable(new StandardIconDrawable(this, R.string.icon_notes_list_float_time_memory, R.color.icons).actionBar());

        ChangelogHelper.showChangelogIfUpdated(this);
    }

    @Override
    protected void onDestroy() {
        ((NotesPresenter) presenter).onRefresh();
        super.onDestroy();
    }

    @Override
    public void showPackInfo(NamedList packInfo) {
        // Joins the pack's item names one per line, adding the separator only between items, so a
        // list of one item has no newline and an empty list gives an empty string.
        StringBuilder builder = new StringBuilder();
        List<String> items = packInfo.getItems();
        for (String item : items) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(item);
        }

        CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(this);
        dialog.setTitle(R.string.str_warning);
        // The format string takes the pack name first and the joined item list second.
        String message = String.format(getString(R.string.msg_fresh_failed_gd_same_name), packInfo.getName(), builder.toString());
        dialog.setMessage(message);
        dialog.setAcceptButton();
        dialog.show();
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            mSyncProgressBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the progress bar's space in the layout, so hiding
            // it does not shift the views around it.
            mSyncProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets onResume, which runs after this, hand the newest intent to
        // the presenter through getIntent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A sticky EmptyEntry event on the bus makes the app restart instead of continuing to
        // resume this screen.
        EmptyEntry entry = RxBus.getInstance().getStickyEvent(EmptyEntry.class);
        if (entry != null) {
            AppPreferences.restartApp(this);
        }

        RateHelper.maybeShowRatePrompt(this, mFloatingActionMenu);

        if (AppPreferences.isAutoCheckUpdate()) {
            UpdateChecker.checkForUpdate(this, mFloatingActionMenu);
        }

        NotesPresenter p = (NotesPresenter) presenter;
        // Runs on every resume with whatever intent is current; clearIntent sets it to null so a
        // handled intent is not replayed on a later resume.
        p.handleIntent(getIntent());
    }

    /**
     * When the app goes to the background the presenter is asked to sync.
     */
    @Override
    protected void onAppBackgrounded() {
        ((NotesPresenter) presenter).requestSync();
    }

    /**
     * Builds the drawer: a sticky footer with settings, theme and create buttons, a header holding
     * the tab strip and search box, and a filter predicate that picks which items each tab shows.
     * It must run before any drawer item is added, since the add and update methods use the drawer
     * built here.
     */
    private void setupDrawer(Bundle savedInstanceState) {
        // The footer icon shows the mode the toggle will switch to: the day icon in night mode and
        // the night icon otherwise.
        LinearLayout drawerFooter = (LinearLayout) View.inflate(NotesActivity.this, R.layout.notes_drawer_footer, null);
        ((IconImageView) drawerFooter.findViewById(R.id.daynighticon)).setIcon(ThemeHelper.isNightMode() ?
                R.string.icon_drawer_footer_daynight_day : R.string.icon_drawer_footer_daynight_night);
        View.OnClickListener footerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.settings:
                        Intent intent = new Intent(NotesActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.daynight:
                        ThemeHelper.toggleTheme(NotesActivity.this);
                        break;
                    case R.id.createrepo:
                        // The same footer button adds a repository on the repository tab and
                        // opens the tag manager on the tag tab. On the search tab it does nothing,
                        // and it is also disabled there.
                        if (currentTab == tabIds[repoTabIndex]) {
                            ((NotesPresenter) presenter).addRepository();
                        } else if (currentTab == tabIds[tagTabIndex]) {
                            ((NotesPresenter) presenter).openTagManager();
                        }
                        break;
                }
            }
        };

        drawerFooter.findViewById(R.id.settings).setOnClickListener(footerClickListener);
        drawerFooter.findViewById(R.id.daynight).setOnClickListener(footerClickListener);
        createRepoButton = drawerFooter.findViewById(R.id.createrepo);
        createRepoButton.setOnClickListener(footerClickListener);

        badgeStyle = new com.mikepenz.materialdrawer.holder.BadgeStyle()
                .withTextColorRes(R.color.drawer_badge_text)
                .withColorRes(R.color.drawer_badge);

        // The drawer starts with a single divider item; the pack items are added later through
        // resetDrawer and the add methods.
        com.mikepenz.materialdrawer.DrawerBuilder drawerpre = new com.mikepenz.materialdrawer.DrawerBuilder()
                .withActivity(this)
                .withSavedInstance(savedInstanceState)
                .withToolbar(mToolbar)
                .withOnDrawerListener(this)
                .withActionBarDrawerToggle(true)
                .withOnDrawerItemClickListener(this)
                .withStickyFooter(drawerFooter)
                .withStickyFooterDivider(false)
                .withStickyFooterShadow(false)
                .addDrawerItems(new DividerDrawerItem());

        LinearLayout drawerHeader = (LinearLayout) View.inflate(NotesActivity.this, R.layout.drawer_header, null);
        tabStrip = (NavigationTabStrip) drawerHeader.findViewById(R.id.drawer_tab);
        // Swapping the slot indexes, tabOrder and the titles together keeps the strip labels, the
        // filter and the presenter's tab numbers consistent when tags are listed first.
        if (AppPreferences.isSwitchRepoTagsList()) {
            repoTabIndex = 1;
            tagTabIndex = 0;
            tabOrder = new int[]{1, 0, 2};
            tabStrip.setTitles(new String[]{getString(R.string.drawer_tab_tags), getString(R.string.drawer_tab_repo), getString(R.string.drawer_tab_search)});
        } else {
            tabStrip.setTitles(new String[]{getString(R.string.drawer_tab_repo), getString(R.string.drawer_tab_tags), getString(R.string.drawer_tab_search)});
        }

        // Only the end of a tab selection is handled, so the drawer content switches once the
        // strip has finished moving.
        tabStrip.setOnTabStripSelectedIndexListener(new NavigationTabStrip.OnTabStripSelectedIndexListener() {
            @Override
            public void onEndTabSelected(String s, int i) {
                switchDrawerTab(i);
            }

            @Override
            public void onStartTabSelected(String s, int i) {

            }
        });

        searchLayout = drawerHeader.findViewById(R.id.searchlayout);
        searchLayout.setVisibility(View.GONE);
        queryEditText = (FIBDrawableEditText) drawerHeader.findViewById(R.id.query);
        // Typing filters drawer items only on the search tab; on the other tabs the text is
        // ignored because their filters depend only on the tab.
        queryEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (currentTab == tabIds[searchTabIndex]) {
                    drawer.getItemAdapter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        queryEditText.setDrawableClickListener(new FIBDrawableEditText.DrawableClickListener() {
            @Override
            public void onDrawableClick(Side target) {
                // Tapping the right-hand drawable clears the query, which through the text watcher
                // re-runs the search filter with an empty string.
                if (target == Side.RIGHT) {
                    queryEditText.setText("");
                }
            }
        });

        com.mikepenz.materialdrawer.DrawerBuilder builder = drawerpre.withHeaderDivider(false).withHeader(drawerHeader).withHeaderPadding(true);
        // The initial click on a restored selection is not fired, so building the drawer does not
        // trigger a pack load on its own.
        builder.withFireOnInitialOnClick(false);
        drawer = builder.build();
        // Decides visibility from currentTab and the item type: repository items on the repository
        // tab, tag items plus the all-repositories item on the tag tab, and on the search tab any
        // searchable item that matches the text. The text only matters on the search tab, so the
        // other tabs can pass any string to filter just to re-run this.
        drawer.getItemAdapter().getItemFilter().withFilterPredicate(new IItemAdapter.Predicate<com.mikepenz.materialdrawer.model.interfaces.IDrawerItem>() {
            @Override
            public boolean filter(com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem, CharSequence charSequence) {
                // repo filter
                if (currentTab == tabIds[repoTabIndex] && (drawerItem instanceof RepoDrawerItem)) {
                    return true;
                }

                // tag filter
                if (currentTab == tabIds[tagTabIndex] && (drawerItem instanceof SimpleSearchableItem || (drawerItem.getIdentifier() == allRepoItemId))) {
                    return true;
                }

                // search filter
                if (currentTab == tabIds[searchTabIndex] && drawerItem instanceof SearchableDrawerItem) {
                    // The all-repositories item is a RepoDrawerItem and would otherwise match
                    // searches, so it is excluded on the search tab explicitly.
                    if (drawerItem.getIdentifier() == allRepoItemId) {
                        return false;
                    }
                    if (((SearchableDrawerItem) drawerItem).matches(charSequence.toString())) {
                        return true;
                    }
                }

                return false;
            }
        });

        // The saved tab is restored after the drawer is built so the filter below applies to the
        // tab the user left.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("NOTESACTIVITY_SAVESTATE_CURTAB", currentTab);
        }
        // The argument only triggers a filter pass; the predicate ignores it except on the search
        // tab.
        drawer.getItemAdapter().filter("initFilter");
    }

    @Override
    public long resetDrawer() {
        drawer.removeAllItems();
        drawer.getItemAdapter().getItemFilter().clear();
        itemPairs.clear();
        allRepoItemId = addDrawerItem(getString(R.string.action_all_repositories), null, getString(R.string.icon_all_repo), -1, new RepoDrawerItem());
        return allRepoItemId;
    }

    @Override
    public long addRepoDrawerItem(String packName, String packComment, String icon, int count) {
        return addDrawerItem(packName, packComment, icon, count, new RepoDrawerItem());
    }

    @Override
    public long addTagDrawerItem(String packName, String packComment, String icon, int count) {
        return addDrawerItem(packName, packComment, icon, count, new SimpleSearchableItem());
    }

    /**
     * Configures one drawer item, records it with its count and hands it to the item filter, whose
     * predicate decides which tab shows it. Synchronized so concurrent adds cannot read the same
     * map size and reuse an id.
     */
    private synchronized <T extends SearchableDrawerItem> long addDrawerItem(String packName, String packComment, String icon, int count, T item) {
        // Ids are 100 plus the number of items already recorded, e.g. with the all-repositories
        // item and two repositories present the next item gets 103.
        long id = 100 + itemPairs.size();
        item.withName(packName);
        // Items are not selectable by the drawer itself; the highlight is set by hand in
        // setItemSelected so it follows the pack actually shown.
        item.withSelectable(false);
        item.withIcon(com.mikepenz.easymark_icons_library_typeface_library.EasymarkIcons.getIcon(icon));
        item.withBadgeStyle(badgeStyle);
        item.withIdentifier(id);
        item.withBadge(new StringHolder(String.valueOf(count)));
        // A null or empty comment leaves the item without a description line.
        if (!TextUtils.isEmpty(packComment)) {
            item.withDescription(packComment);
        }
        itemPairs.put(id, new Pair<SearchableDrawerItem, Integer>(item, count));
        drawer.getItemAdapter().getItemFilter().add(new com.mikepenz.materialdrawer.model.interfaces.IDrawerItem[]{item});

        return id;
    }

    /**
     * Returns null for an id that was never added or was dropped by resetDrawer, and logs a
     * warning; callers must check for null.
     */
    private Pair<SearchableDrawerItem, Integer> getItemPair(long itemId) {
        Pair<SearchableDrawerItem, Integer> pair = itemPairs.get(itemId);
        if (pair == null) {
            com.elvishew.xlog.XLog.w("getItemPair failed with [%d] maybe something wrong", itemId);
        }
        return pair;
    }

    @Override
    public boolean updateDrawerItem(long packId, String icon, String title, int entryCount) {
        boolean countHasChanged = false;
        boolean titleHasChanged = false;
        boolean iconHasChanged = false;

        Pair<SearchableDrawerItem, Integer> pair = getItemPair(packId);
        if (pair == null) {
            return false;
        }

        // badage number
        if (entryCount >= 0 && pair.second != entryCount) {
            // A negative count means leave the badge alone; for example a stored 5 with a new 7
            // updates the badge to "7", while -1 keeps 5.
            countHasChanged = true;
        }
        if (countHasChanged) {
            // Pair is immutable, so a new one with the updated count replaces the old entry in the
            // map.
            pair = new Pair<>(pair.first, entryCount);
            itemPairs.put(packId, pair);
            pair.first.withBadge(String.valueOf(entryCount));
        }

        // 标题变化
        if (title != null && !title.equals(pair.first.getName().getText())) {
            titleHasChanged = true;
        }
        if (titleHasChanged) {
            pair.first.withName(title);
        }

        // 图标变化
        if (icon != null && (pair.first.getIcon() == null || pair.first.getIcon().getIIcon() == null
                || !pair.first.getIcon().getIIcon().getName().equals(icon))) {
            // The icon is replaced when the item has none yet or its current icon's name differs
            // from the requested name; a null request leaves it unchanged.
            iconHasChanged = true;
        }
        if (iconHasChanged) {
            pair.first.withIcon(com.mikepenz.easymark_icons_library_typeface_library.EasymarkIcons.getIcon(icon));
        }

        // One refresh covers all three changes, and none happens when nothing changed.
        if (countHasChanged || titleHasChanged || iconHasChanged) {
            refreshItem(packId);
        }

        return countHasChanged;
    }

    @Override
    public void showUnknownError() {
        Toaster.showLongRes(this, R.string.error_msg_unknow_error);
    }

    @Override
    public void openTagManager() {
        TagManagerActivity.start(this);
    }

    /**
     * Changes the highlight only when it differs, so repeated calls with the same state cause no
     * redraw.
     */
    private void setItemSelected(long itemId, boolean selected) {
        Pair<SearchableDrawerItem, Integer> pair = getItemPair(itemId);
        if (pair != null && pair.first.isSelected() != selected) {
            pair.first.withSetSelected(selected);
            refreshItem(itemId);
        }
    }

    private void refreshItem(long itemId) {
        // An item hidden by the current tab's filter has no adapter position and is skipped; it is
        // drawn with the new state once the filter shows it again.
        int position = drawer.getAdapter().getPosition(itemId);
        if (position != -1) {
            drawer.getAdapter().notifyAdapterItemChanged(position);
        }
    }

    @Override
    public void selectDrawerTab(int index, boolean selected) {
        int cur = 0;
        if (index == 0) {
            cur = tabIds[repoTabIndex];
        } else if (index == 1) {
            cur = tabIds[tagTabIndex];
        } else if (index == 2) {
            cur = tabIds[searchTabIndex];
        }

        tabStrip.setTabIndex(cur, true);
        if (selected) {
            switchDrawerTab(cur);
        }
    }

    @Override
    public void showPackEntries(long packId, String packName, List<NoteEntry> entries) {
        notesListView.setNotes(entries);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(packName);
        }

        if (currentItemId != -1) {
            setItemSelected(currentItemId, false);
        }

        currentItemId = packId;
        selectedItemId = packId;

        setItemSelected(currentItemId, true);
    }


    @Override
    public void createNote(String repoId, String title, String content, int requestCode, List<String> tags) {
        Intent intent = EditActivity.newCreateIntent(this, repoId, title, content, tags);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void openNote(NoteEntry entry, int requestCode, String action) {
        Intent intent = EditActivity.newEditIntent(this, entry.getId(), entry.getSource().getRepoId(), action);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void openCamera(int requestCode) {
        com.nguyenhoanglam.imagepicker.activity.ImagePicker.create(this).showCamera(true).start(requestCode);
    }

    @Override
    public void openFileChooser(int requestCode) {
        EditorUtils.openFileChooserByResource(this, R.string.edit_title_file_select, false, true, true, null, requestCode);
    }

    @Override
    public void onNoteAction(final NoteEntry noteEntry, final ItemActions.ItemActionKind kind, final int requestCode) {
        if (dialogShowing) {
            return;
        }

        final CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(this);
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setMessage(R.string.edit_reedit_msg);
        dialog.setAcceptButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The editor opens on the file path held by the action kind and reports back under
                // the given request code.
                Intent intent = EditActivity.newTempFileIntent(NotesActivity.this, noteEntry.getId(), noteEntry.getSource().getRepoId(), kind.getFilePath());
                NotesActivity.this.startActivityForResult(intent, requestCode);
                dialogInterface.dismiss();
            }
        });
        dialog.setNeutralText(R.string.str_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final File source = new File(kind.getFilePath());
                String name = noteEntry.getTitle();
                if (TextUtils.isEmpty(name)) {
                    // An untitled note is exported under a default name; ".md" is appended in both
                    // cases.
                    name = FileUtils.defaultName();
                }
                FileUtils.exportFile(NotesActivity.this, source, name + ".md", new LifecycleListener() {
                    @Override
                    public void onStart() {
                        // The progress dialog is shown while the export runs and hidden when it
                        // stops.
                        NotesActivity.this.showProgress(getString(R.string.str_wait), false);
                    }

                    @Override
                    public void onStop() {
                        NotesActivity.this.hideProgress();
                    }
                }, true, false);
            }
        });
        dialog.setNegativeText(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogShowing = false;
            }
        });
        dialog.show();
        // Set after show so that onDismiss, which clears it, always follows it.
        dialogShowing = true;
    }

    @Override
    public void openAddRepository(int requestCode) {
        Intent intent = new Intent(this, AddRepositorieActivity.class);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void setSyncing(boolean syncing) {
        if (mSwipeRefreshLayout.isRefreshing() != syncing) {
            mSwipeRefreshLayout.setRefreshing(syncing);
        }

        if (!syncing) {
            mSwipeRefreshLayout.setProgress(-1);
        }
    }

    @Override
    public void updateSyncProgress(int progress, int total) {
        mSwipeRefreshLayout.updateSyncProgress(progress, total);
    }

    @Override
    public void refreshNotes() {
        // Posted to the UI thread so the list can be refreshed from a callback on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notesListView.refreshList();
            }
        });
    }

    @Override
    public void showRefreshFailed(String title, String errMsg) {
        Toaster.showLong(NotesActivity.this, String.format(getString(R.string.notelist_refresh_failed), title, errMsg));
    }

    @Override
    public void addNote(NoteEntry entry) {
        notesListView.addNote(entry);
    }

    @Override
    public void updateNote(NoteEntry entry) {
        notesListView.updateNote(entry);
    }

    @Override
    public void removeNote(String noteId) {
        notesListView.removeNote(noteId);
    }

    @Override
    public boolean hasNote(String noteId) {
        return notesListView.hasNote(noteId);
    }

    @Override
    public void clearIntent() {
        // A null intent makes the next onResume pass null to the presenter instead of repeating
        // the last intent.
        setIntent(null);
    }

    @Override
    public void requestPasscode(int requestCode) {
        startActivityForResult(PasswordActivity.newIntent(this, 0), requestCode);
    }

    @Override
    public void showLockScreen() {
        startActivity(PasswordActivity.newIntent(this, 3));
    }

    @Override
    public void showProgress(String message, boolean cancelable) {
        showProgressDialog(message, cancelable);
    }

    @Override
    public void hideProgress() {
        hideProgressDialog();
    }

    @Override
    public void closeDrawer() {
        drawer.closeDrawer();
    }

    @Override
    public void showRateDialog() {
        AppRater.showRateDialog(NotesActivity.this);
    }

    @Override
    public void moveToBack() {
        moveTaskToBack(true);
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen()) { // 抽屉栏打开则关闭
            drawer.closeDrawer();
        } else if (mFloatingActionMenu.isOpened()) {
            mFloatingActionMenu.close(true);
        } else {
            moveToBack();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Search
        MenuItem searchItem = menu.findItem(R.id.search);
        searchItem.setIcon(new StandardIconDrawable(this, R.string.icon_search, R.color.icons).actionBar());
        ((SearchView) searchItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both submitting and each change of the query filter the note list, so results
                // follow the typing.
                notesListView.filterNotes(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                notesListView.filterNotes(query);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The drawer writes its state into the bundle and returns it; the presenter and the
        // current tab are added to that same bundle.
        outState = drawer.saveInstanceState(outState);
        ((NotesPresenter) presenter).saveState(outState);
        // This key is read back in setupDrawer to restore the visible tab.
        outState.putInt("NOTESACTIVITY_SAVESTATE_CURTAB", currentTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, including ones for the editor, camera, file chooser and passcode screens,
        // is forwarded to the presenter, which tells them apart by request code.
        super.onActivityResult(requestCode, resultCode, data);
        ((NotesPresenter) presenter).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNoteOpened(NoteEntry item) {
        ((NotesPresenter) presenter).openNote(item);
    }

    @Override
    public void onDeleteNotes(List<NoteEntry> entries) {
        ((NotesPresenter) presenter).deleteNotes(entries);
    }

    @Override
    public void onMoveNotes(List<NoteEntry> items) {
        ((NotesPresenter) presenter).showRepoChooser(items);
    }

    @Override
    public void onPackNotes(List<NoteListItem> items) {
        ((NotesPresenter) presenter).packNotes(items);
    }

    @Override
    public void onItemSelected(NoteListItem item, com.mikepenz.fastadapter.FastAdapter fastAdapter) {
        ((NotesPresenter) presenter).onItemLongClick(item, fastAdapter);
    }

    @Override
    public void onRefresh() {
        ((NotesPresenter) presenter).syncAll();
    }

    @Override
    public void showSyncError(final TimedString error) {
        // The snackbar gets Integer.MAX_VALUE as its duration, so it stays until it is dismissed;
        // retry wakes the sync service and the detail action shows the error with its timestamp.
        SnackbarHelper.make(mFloatingActionMenu, getString(R.string.error_msg_cloud_storage_sync_failed), Integer.MAX_VALUE)
                .setAction(R.string.str_retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CloudSyncManager.wakeService();
                    }
                })
                .setActionTextColor(this.getResources().getColor(R.color.colorPrimaryLight))
                .setDetailAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ServiceTaskErrorDialog serviceTaskErrorDialog = ServiceTaskErrorDialog.newInstance(error.getTimestamp(), error.getText());
                        serviceTaskErrorDialog.show(getSupportFragmentManager(), "servicetaskerrmsgdailog");
                    }
                })
                .setMaxLines(5).show();
    }

    @Override
    public void onDrawerSlide(View view, float v) {

    }

    @Override
    public void onDrawerOpened(View view) {
        // Each drawer opening is recorded for the rating prompt.
        AppRater.recordOpen(this);
    }

    @Override
    public void onDrawerClosed(View view) {
        // 当有一个新的条目被选中，则刷新显示
        if (currentItemId != selectedItemId) {
            ((NotesPresenter) presenter).onItemClicked(selectedItemId);
        }
        // The keyboard is hidden on close in case the search box still had focus.
        KeyboardUtils.hideKeyboard(queryEditText);
    }

    @Override
    public boolean onItemClick(View view, int i, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem item) {
        // The tap is only recorded here; the pack loads in onDrawerClosed. The presenter's lock
        // check is returned to the drawer library, which treats true as a consumed click.
        selectedItemId = item.getIdentifier();
        return ((NotesPresenter) presenter).isItemLocked(item.getIdentifier());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each FAB action closes the menu at once without animation, since the presenter then
            // opens another screen or adds a note.
            case R.id.create_caemra:
                ((NotesPresenter) presenter).pickImage();
                mFloatingActionMenu.close(false);
                break;
            case R.id.create_time_memory:
                ((NotesPresenter) presenter).addChronicleNote();
                mFloatingActionMenu.close(false);
                break;
            case R.id.create_attachment:
                ((NotesPresenter) presenter).pickFile();
                mFloatingActionMenu.close(false);
                break;
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Switches the drawer to the tab at the given strip position, showing the search box and
     * focusing it for the search tab or collapsing it when leaving search, re-running the item
     * filter, and finally reporting tabOrder[itemPosition] to the presenter.
     */
    private void switchDrawerTab(int itemPosition) {
        com.elvishew.xlog.XLog.d("Drawer tab swtich to %d", itemPosition);

        if (tabIds[searchTabIndex] == itemPosition) {
            // Focus and keyboard wait for the expand animation to finish, so the keyboard appears
            // on a visible field.
            ShowHideAnimator.expandOrCollapse(this, searchLayout, true, 400, new Callback() {
                @Override
                public void call() {
                    queryEditText.requestFocus();
                    KeyboardUtils.showKeyboard(queryEditText);
                }
            });
            // currentTab is set before the text is cleared, so the text watcher treats the reset
            // as a search and re-filters the drawer.
            currentTab = tabIds[searchTabIndex];
            queryEditText.setText("");

            // The footer create button has no action on the search tab, so it is disabled there.
            createRepoButton.setEnabled(false);
        } else {
            // Keyboard and search box are hidden only when leaving the search tab, not when moving
            // between the repository and tag tabs.
            if (currentTab == tabIds[searchTabIndex]) {
                KeyboardUtils.hideSoftKeyboard(this);
                ShowHideAnimator.animateExpandOrCollapse(this, searchLayout, false, 400);
            }
            if (tabIds[repoTabIndex] == itemPosition) {
                currentTab = tabIds[repoTabIndex];
                // The string is only a trigger; the predicate shows repository items because
                // currentTab was just set.
                drawer.getItemAdapter().filter("repo");

                createRepoButton.setEnabled(true);
            } else if (tabIds[tagTabIndex] == itemPosition) {
                currentTab = tabIds[tagTabIndex];

                createRepoButton.setEnabled(true);

                drawer.getItemAdapter().filter("tag");

            }
        }

        ((NotesPresenter) presenter).setTab(tabOrder[itemPosition]);
    }
}

/*
 * Runs the main notes screen: the note list fragment under a toolbar, a side drawer of
 * repositories, a pull-to-refresh layout and a floating button that asks for a new note. The
 * activity is the passive view of the NotesPresenter it builds in onCreate. Drawer picks, refresh
 * pulls, button taps, activity results and adapter events are forwarded to that presenter, and the
 * view methods below let the presenter rebuild the drawer, toggle refresh state and open editors.
 * Drawer items are tied to repositories through itemIds, so a Repo can be turned back into its
 * drawer ID. Sync failures from the cloud storage service arrive as a broadcast while the activity
 * is resumed and are shown as a snackbar whose dismissal can restart the service.
 */
package me.calbevel.easymark.activity.notes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mikepenz.easymark_icons_library_typeface_library.a_2;
import com.mikepenz.materialdrawer.a.e_2;
import com.mikepenz.materialdrawer.d.g;
import com.mikepenz.materialdrawer.d.h;

import java.util.HashMap;
import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.activity.addrepo.AddRepositorieActivity;
import me.calbevel.easymark.activity.edit.EditActivity;
import me.calbevel.easymark.activity.notes.list.NoteAdapter;
import me.calbevel.easymark.activity.notes.list.NoteListFragment;
import me.calbevel.easymark.activity.repoedit.RepoEditActivity;
import me.calbevel.easymark.activity.settings.SettingsActivity;
import me.calbevel.easymark.helper.ExitHelper;
import me.calbevel.easymark.helper.GuidePrefs;
import me.calbevel.easymark.helper.LastError;
import me.calbevel.easymark.helper.NoteFiles;
import me.calbevel.easymark.core.AppStorage;
import me.calbevel.easymark.core.repository.InboxRepo;
import me.calbevel.easymark.core.repository.Repo;
import me.calbevel.easymark.core.repository.RepoRoot;
import me.calbevel.easymark.core.note.EditChange;
import me.calbevel.easymark.util.FragmentUtils;
import me.calbevel.easymark.util.ScreenUtils;
import me.calbevel.easymark.util.ShareUtils;
import me.calbevel.easymark.database.CloudTask;
import me.calbevel.easymark.service.CloudStorageService;
import me.calbevel.easymark.widget.IconDrawableBuilder;
import me.calbevel.easymark.widget.drawer.LabelItem;
import me.calbevel.easymark.widget.drawer.RepoItem;
import me.calbevel.easymark.widget.listItems.NoteListItem;
import me.calbevel.easymark.widget.refreshLayout.SwipeRefreshLayout;

/**
 * One instance receives drawer item clicks (method a below), adapter callbacks, the presenter's
 * view calls and refresh pulls.
 */
public class NotesActivity extends AppCompatActivity implements com.mikepenz.materialdrawer.c_2.a_2,
        NoteAdapter.Listener,
        NotesContract.NotesView,
        SwipeRefreshLayout.OnRefreshListener{

    @BindView(R.id.apptoolbar) Toolbar mToolbar;
    @BindView(R.id.floatingActionButton) FloatingActionButton mFloatingActionButton;
    @BindView(R.id.swipe_container) SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.tv_refreshmsg) TextView mRefreshMsg;
    @BindView(R.id.tv_emptymsg) TextView mEmptyMsg;
    @BindView(R.id.tv_pulldown_refresh) TextView mPullDownRefreshMsg;

    /**
     * Set once in onCreate before any other use; nearly every callback below dereferences it,
     * including onPause.
     */
    private NotesContract.Presenter presenter;

    private NoteAdapter adapter;

    @Override
    public void setPresenter(NotesContract.Presenter presenter) {
        this.presenter=presenter;
    }

    // 侧边菜单
    private com.mikepenz.materialdrawer.c_2 drawer = null;
    private com.mikepenz.materialdrawer.a.a_2 badgeStyle;
    private LabelItem repositoriesLabel = null;
    /**
     * Maps each repository in the drawer to its item ID: 100 for the root, 101 for the inbox, and
     * size()+102 for each further repository. showRepositories clears and rebuilds it.
     */
    private HashMap<Repo, Integer> itemIds=new HashMap<>();

    private Handler handler = new Handler();


    /**
     * Drawer selection deferred by the click handler; the drawer listener's b callback runs it
     * once and sets it back to null, so a later callback does not repeat it.
     */
    Runnable pendingAction=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        mFloatingActionButton.setImageDrawable(new IconDrawableBuilder(this, R.string.icon_create_note, R.color.icons));
        // Must come before presenter.start and any showRepositories or addRepositoryItem call,
        // because those use drawer and badgeStyle, which are set here.
        setupDrawer(savedInstanceState);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        mSwipeRefreshLayout.setSize(0);
        // height left for the content once the system bars and the toolbar are taken off
        int contentHeight = ScreenUtils.getScreenHeight(this) - ScreenUtils.getStatusBarHeight(this)
                - ScreenUtils.getToolbarHeight(this) - ScreenUtils.getNavigationBarHeight(this);
        // Example: screen 1920, status bar 72, toolbar 168 and navigation bar 144 give
        // contentHeight 1536, so the spinner rests at 512 px and a 512 px pull starts a refresh.
        mSwipeRefreshLayout.setProgressViewOffset(false, -ScreenUtils.getStatusBarHeight(this), contentHeight / 3);
        mSwipeRefreshLayout.setDistanceToTriggerSync(contentHeight / 3);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setNestedScrollingEnabled(true);

        NoteListFragment fragment = NoteListFragment.newInstance(1);
        // The presenter is created and started before the adapter, so getCurrentRepository is
        // ready for both the refresh toggle and the adapter's starting repository.
        setPresenter(new NotesPresenter(this));
        presenter.start();
        // Pull-to-refresh is off while the root of all repositories is shown and on for a single
        // repository.
        setRefreshEnabled(!(presenter.getCurrentRepository() instanceof RepoRoot));
        adapter = new NoteAdapter(presenter.getCurrentRepository(), fragment, this);
        FragmentUtils.addFragment(e(), fragment, R.id.content_main);

        // The service is started on every creation and started again when a sync error snackbar is
        // swiped away or its action is tapped.
        startService(new Intent(this, CloudStorageService.class));
        GuidePrefs.showIfNeeded(this);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Rebuilds the repository part of the drawer from root: the all-notes entry with ID 100, the
     * inbox with ID 101, one item per child repository, and then every badge.
     */
    @Override
    public void showRepositories(RepoRoot root) {
        drawer.h();

        InboxRepo inboxFolder = root.getInbox();
        // All items
        g allNotes = new g()
                .a(R.string.action_all_repositories)
                .c(true)
                .a(a_2.a(getString(root.getIconRes())))
                .a(root)
                .a(badgeStyle)
                .a(100L);

        // Inbox Item;
        g inboxNote = new g()
                .a(R.string.action_inbox)
                .c(true)
                .a(a_2.a(getString(inboxFolder.getIconRes())))
                .a(inboxFolder)
                .a(badgeStyle)
                .a(101L);

        drawer.a(allNotes, inboxNote);

        // Reset so the first addRepositoryItem call after this rebuild adds a fresh repositories
        // label ahead of its item.
        repositoriesLabel = null;

        itemIds.clear();
        itemIds.put(root,100);
        itemIds.put(inboxFolder, 101);

        if (root.getRepositoryCount()>0){
            for(int i=0;i<root.getRepositoryCount();i++){
                this.addRepositoryItem(root.getRepository(i));
            }
        }

        // Badges are set only after all items exist, because updateRepositoryItem skips any
        // repository not yet in itemIds.
        this.updateRepositoryItem(root);
        this.updateRepositoryItem(inboxFolder);

        for (Repo repo : root.getRepositories()){
            this.updateRepositoryItem(repo);
        }
    }

    @Override
    public void addRepositoryItem(Repo repo) {
        if (repo==null){
            return;
        }
        // The label is added once per rebuild, just before the first repository item. Its edit
        // listener calls drawer.a() and then asks the presenter to edit repositories.
        if (repositoriesLabel==null) {
            this.repositoriesLabel = new LabelItem().a(R.string.action_label_repositories);
            repositoriesLabel.setOnEditClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.a();
                    presenter.editRepositories();
                }
            });
            drawer.c(this.repositoriesLabel);
        }

        // Example: after showRepositories, itemIds holds root and inbox, so the first repository
        // gets 2+102=104 and the next 105. These stay clear of 1 and 2 (settings, add repository)
        // and of 100 and 101.
        int itemID=itemIds.size()+102;
        RepoItem node=(RepoItem)new RepoItem()
                .a(repo.getName())
                .a(repo)
                .c(true)
                .a(a_2.a(getString(repo.getIconRes())))
                .a(badgeStyle)
                .a((long)itemID);
        if (!TextUtils.isEmpty(repo.getDescription())){
            node.b(repo.getDescription()).b(R.color.colorSecondaryText);
        }

        // 添加记录
        drawer.c(node);
        // Recorded after the item is added, so updateRepositoryItem and selectItem can find it by
        // repository.
        itemIds.put(repo, itemID);
    }

    @Override
    public void selectItem(Repo repository) {
        // The repository must already be in itemIds; for any other, unboxing the null lookup
        // throws NullPointerException.
        drawer.a((long)(itemIds.get(repository)), false);
    }


    @Override
    public void applyRepositoryFilter(Repo repo, boolean show) {
        adapter.applyRepositoryFilter(repo, show);
    }

    @Override
    public void updateRepositoryItem(Repo repo) {
        // Repositories without a drawer item are skipped. The description is pushed onto the item
        // only when non-empty, while the badge text is always the note count.
        Integer id = this.itemIds.get(repo);
        if (id != null) {
            if (!TextUtils.isEmpty(repo.getDescription())) {
                com.mikepenz.materialdrawer.d.a.c_2 item = drawer.b(id);
                if (item instanceof RepoItem) {
                    ((RepoItem) item).b(repo.getDescription()).b(R.color.colorSecondaryText);
                }
            }

            drawer.a(id, new e_2(String.valueOf(repo.getNoteCount())));
        }
    }



    @Override
    public void openEditorForRepository(Repo repository, int requestCode) {
        // Opens EditActivity with no extras; its result returns through onActivityResult under
        // requestCode.
        Intent intent = new Intent(this, EditActivity.class);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void openNoteEditor(EditChange change, int requestCode) {
        Intent intent = new Intent(this, EditActivity.class);
        // The note's title and content go to EditActivity as the edit_title and edit_contemt
        // extras, and the result comes back to the presenter through onActivityResult.
        intent.putExtra("edit_title", change.getTitle());
        intent.putExtra("edit_contemt", change.getContent());
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void openRepoEditor(int requestCode) {
        startActivityForResult(new Intent(this, RepoEditActivity.class), requestCode);
    }

    @Override
    public void openAddRepository(int requestCode) {
        startActivityForResult(new Intent(this, AddRepositorieActivity.class), requestCode);
    }


    @Override
    public void setRefreshEnabled(boolean enabled){
        mSwipeRefreshLayout.setEnabled(enabled);
    }

    @Override
    public void setRefreshing(final boolean refreshing){
        // Compares with the current state first, so an unchanged value posts nothing. The change
        // itself runs on the UI thread, so callers may be on a background thread.
        if (mSwipeRefreshLayout.isRefreshing() != refreshing){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(refreshing);
                }
            });
        }
    }

    @Override
    public void showRefreshProgress(final int currentIndex, final int count){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // currentIndex is the first format argument of notelist_refresh_msg and count the
                // second; the text is set on the UI thread.
                String s = String.format(getString(R.string.notelist_refresh_msg),currentIndex, count);
                mRefreshMsg.setText(s);
            }
        });

    }

    @Override
    public void reloadNotes(){
        adapter.reload();
    }

    @Override
    public void setTitle(String title) {
        // Does nothing when f() returns null.
        if (f() != null) {
            f().a(title);
        }
    }

    @Override
    public void showRefreshError(final String message){
        ShareUtils.showMessage(this,String.format(getString(R.string.notelist_refresh_failed),message));
    }


    @Override
    protected void onResume(){
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // screen is in front. The pair must stay balanced, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        registerReceiver(errorReceiver, errorReceiver.createErrorFilter());
        // Also shows any error that was stored while the receiver was not listening.
        showSyncError();
    }
    @Override
    protected void onPause(){
        super.onPause();
        presenter.pause();
        unregisterReceiver(errorReceiver);
    }

    @OnClick(R.id.floatingActionButton)
    public void onFloatingButtonClick(){
        presenter.createNote();
    }

    private void setupDrawer(Bundle savedInstanceState) {



        // One style object is shared by every drawer item, so all badges use the same text and
        // background colours.
        this.badgeStyle = new com.mikepenz.materialdrawer.a.a_2().b(R.color.drawer_badge_text).a(R.color.drawer_badge);

        // The two fixed entries get IDs 2 (add repository) and 1 (settings). The click handler
        // switches on these IDs, so they must stay distinct from 100, 101 and the repository IDs
        // from 104 up.
        this.drawer = new com.mikepenz.materialdrawer.d_2()
                .a((Activity) this)
                .a(savedInstanceState)
                .a(mToolbar)
                .a((com.mikepenz.materialdrawer.c_2.a_2) this)
                .a(false)
                .a(new com.mikepenz.materialdrawer.c_2.c_3() {
                    @Override
                    public void a(View drawerView) {
                    }

                    @Override
                    public void b(View drawerView) {
                        // Runs the repository selection deferred by the click handler, then clears
                        // it so it runs only once.
                        if (pendingAction!=null){
                            pendingAction.run();
                            pendingAction=null;
                        }
                    }

                    @Override
                    public void a(View drawerView, float slideOffset) {
                    }
                })
                .a(new h()
                        .a(R.string.action_add_repository)
                        .a(a_2.a(getString(R.string.icon_add_repo)))
                        .a(2L)
                        .c(false),
                        new h()
                        .a(R.string.action_settings)
                        .a(a_2.a(getString(R.string.icon_settings)))
                        .a(1L)
                        .c(false))
                .e();

        new NotesDrawerHelper(this);

    }

    @Override
    public void onBackPressed() {
        if (drawer.b()) {
            drawer.a();
        } else {
            // After confirmation the task is only moved to the back; the activity is not finished.
            ExitHelper.confirmExit(this, new ExitHelper.Callback() {
                @Override
                public void onConfirmed() {
                    minimizeAfterDelay();
                }
            });
        }
    }

    /**
     * Moves the task behind others at once. 200 ms later the adapter is reset, and, unless
     * AppStorage.shouldKeepRepository() is true, a single repository is replaced by the root, so a
     * return to the app starts from the root list.
     */
    private void minimizeAfterDelay(){
        moveTaskToBack(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!AppStorage.shouldKeepRepository() && !(presenter.getCurrentRepository() instanceof RepoRoot)) {
                    presenter.resetToRoot();
                }
                adapter.reset();
            }
        }, 200L);
    }

    /**
     * Relays the cloud storage task error broadcast to an optional listener. Built with the
     * no-argument constructor, it has no listener and ignores broadcasts.
     */
    public static class ServiceErrorReceiver extends BroadcastReceiver {

        public interface ErrorListener{
            void onErrorReceived();
        }

        ErrorListener listener;

        public ServiceErrorReceiver(){
        }

        public ServiceErrorReceiver(ErrorListener l) {
            listener = l;
        }

        public IntentFilter createErrorFilter(){
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.cloudstorage_task_error");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (listener!=null)
                listener.onErrorReceived();
        }
    }

    /**
     * Built when the activity is constructed, so it exists before onResume registers it; each
     * error broadcast runs showSyncError again.
     */
    ServiceErrorReceiver errorReceiver = new ServiceErrorReceiver(new ServiceErrorReceiver.ErrorListener() {
        @Override
        public void onErrorReceived() {
            showSyncError();
        }
    });




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.search).setIcon(new IconDrawableBuilder(this, R.string.icon_search, R.color.icons).a());

        // The search action view is used only on API 11 and above; below that the search item is
        // hidden.
        if (Build.VERSION.SDK_INT >= 11) {
            SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            // Both listener methods pass their string to adapter.filter and return true, so the
            // list is filtered the same way whichever one fires.
            searchView.setOnQueryTextListener(new SearchView.c_2() {
                @Override
                public boolean a(String query) {
                    adapter.filter(query);
                    return true;
                }

                @Override
                public boolean b(String newText) {
                    adapter.filter(newText);
                    return true;
                }
            });
        } else {
            menu.findItem(R.id.search).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(drawer.a(outState));
    }

    /**
     * Drawer clicks are switched on item ID. ID 1 opens settings and is the only case that returns
     * true. ID 2 asks the presenter to add a repository. Any other item whose l() value is a Repo
     * stores a pending selection instead of selecting at once, and other items do nothing.
     */
    @Override
    public boolean a(View view, int position, final com.mikepenz.materialdrawer.d.a.c_2 drawerItem) {
        boolean result=false;
        if (drawerItem != null) {
            switch((int)drawerItem.d()){
                case 1:{
                    startActivity(new Intent(this, SettingsActivity.class));
                    result = true;
                    break;
                }
                case 2:{
                    presenter.addRepository();
                    break;
                }
                default:{
                    if (drawerItem.l() != null && drawerItem.l() instanceof Repo) {
                        // run once the drawer has closed
                        pendingAction=new Runnable() {
                            @Override
                            public void run() {
                                presenter.selectRepository((Repo)drawerItem.l());
                            }
                        };
                    }
                }
            }
        }
        return result;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, from the editors and the repository screens alike, goes to the presenter;
        // super is not called.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    public com.mikepenz.materialdrawer.c_2 getDrawer() {
        return drawer;
    }

    public void notifyItemRange(int startIndex, int size){
        presenter.notifyItemRange(startIndex, size);
    }

    @Override
    public void onNoteUpdated(EditChange change) {
        presenter.onNoteUpdated(change);
    }

    @Override
    public void onNotesLoaded(List<EditChange> notes) {
        presenter.onNotesLoaded(notes);
    }

    @Override
    public void onNotesRemoved(List<EditChange> notes) {
        presenter.onNotesRemoved(notes);
    }

    @Override
    public void updateEmptyState(List<NoteListItem> items) {

        // The spinner follows the current repository's syncing flag.
        if (presenter.getCurrentRepository().isSyncing()){
            setRefreshing(presenter.getCurrentRepository().isSyncing());
        }
        else{
            setRefreshing(false);
        }


        // A null list counts as empty. The empty message shows only for an empty list outside a
        // sync, and the pull-down hint appears only for a single repository, because refresh is
        // off on the root.
        if ((items==null || items.size()==0) && !presenter.getCurrentRepository().isSyncing()){
            mEmptyMsg.setVisibility(View.VISIBLE);

            if (presenter.getCurrentRepository() instanceof RepoRoot) {
                mPullDownRefreshMsg.setVisibility(View.GONE);
            }
            else {
                mPullDownRefreshMsg.setVisibility(View.VISIBLE);
            }
        }
        else{
            mEmptyMsg.setVisibility(View.GONE);
            mPullDownRefreshMsg.setVisibility(View.GONE);
        }

        // With an empty list the progress line stays visible but blank, so a later
        // showRefreshProgress text can be seen.
        if (items!=null && items.size()!=0){
            mRefreshMsg.setVisibility(View.GONE);
        }
        else{
            mRefreshMsg.setVisibility(View.VISIBLE);
            mRefreshMsg.setText("");
        }
    }

    @Override
    public void showLoading() {
        // Both empty-state messages are hidden before the presenter refreshes, so they do not show
        // during the load.
        this.mEmptyMsg.setVisibility(View.GONE);
        this.mPullDownRefreshMsg.setVisibility(View.GONE);
        presenter.refresh();
    }

    Snackbar snackbar;

    /**
     * Shows the stored last error as a snackbar whose duration of Integer.MAX_VALUE ms keeps it
     * open until dismissed. Nothing happens while snackbar.d() is true, and an empty message
     * clears the stored error instead of showing one.
     */
    public void showSyncError() {
        if (snackbar!=null && snackbar.d()){
            return;
        }

        String lastErr = LastError.getMessage();
        if (TextUtils.isEmpty(lastErr)){
            AppStorage.clearLastError();
            return;
        }

        // the retry itself is handled when the snackbar is dismissed
        snackbar = Snackbar.make(mFloatingActionButton, lastErr, Integer.MAX_VALUE).setAction(R.string.str_retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        snackbar.a(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
            }

            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // swiping the error away drops the failed task
                if (event == DISMISS_EVENT_SWIPE) {
                    // The task is looked up by the stored error task ID; only a task that is found
                    // and isSaved() is deleted.
                    CloudTask task = NoteFiles.findTask(AppStorage.getLastErrorTaskId());
                    if (task != null && task.isSaved()) {
                        task.delete();
                    }
                }

                // Only a swipe or the action restarts CloudStorageService and clears the error.
                // Other dismiss events keep the error stored, so the next onResume or error
                // broadcast shows it again.
                if (event==DISMISS_EVENT_SWIPE || event==DISMISS_EVENT_ACTION) {
                    Intent intent = new Intent(NotesActivity.this, CloudStorageService.class);
                    startService(intent);
                    AppStorage.clearLastError();
                }
            }
        });

        // At most five lines of the error are shown; tapping the text opens the full detail from
        // AppStorage.getLastErrorDetail().
        TextView tv = (TextView) snackbar.b().findViewById(R.id.snackbar_text);
        tv.setMaxLines(5);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String textInfo = AppStorage.getLastErrorDetail();
                ShareUtils.showMessage(NotesActivity.this, textInfo);
            }
        });
        snackbar.c();
    }
}

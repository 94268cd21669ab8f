/*
 * Shows a folder listing from one of four storage backends in a RecyclerView and reports load
 * progress, errors and clicks to an OnInteractionListener. newInstance packs the storage type and
 * backend settings into arguments, onCreate unpacks them, and onResume builds a fresh FileSource
 * and opens its root. Each load runs the backend call on the io scheduler, sorts with
 * FileComparator, wraps each entry as a FileListItem and replaces the adapter contents on the main
 * thread. Local storage goes through PermissionHelper first, which calls reload once storage
 * permission is granted. Clicks on directory rows open them and keep currentDir in step.
 */
package me.calbevel.filechooser;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.calbevel.filechooser.source.DropboxSource;
import me.calbevel.filechooser.source.FileSource;
import me.calbevel.filechooser.source.GoogleDriveSource;
import me.calbevel.filechooser.source.LocalSource;
import me.calbevel.filechooser.source.WebDavSource;
import okhttp3.OkHttpClient;

public class FileChooserFragment extends Fragment {

    /**
     * Passed to each backend when onResume creates it, so set it before the fragment resumes; the
     * calls made here check it for null first.
     */
    private OnInteractionListener listener;
    /**
     * Null until the first onResume, then replaced by a new instance on every resume.
     */
    private FileSource backend;
    /**
     * Copied into the backend only when onResume builds it, so a later setFilter takes effect on
     * the next resume.
     */
    private ItemFilter filter;

    protected StorageType storageType;
    private String dropboxToken;
    boolean dropboxAuthStarted = false;
    private String webdavRoot;
    private String webdavUsername;
    private String webdavPassword;
    /**
     * Set only by newInstance and not kept in the arguments.
     */
    private OkHttpClient webdavClient;
    private String googleDriveUsername;

    private com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<FileListItem> adapter;
    private RecyclerView recyclerView;
    private RecyclerView.OnScrollListener scrollListener;
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * Shared by every FileListItem built in loadFiles; set only through newInstance.
     */
    private ItemStateProvider provider;

    /**
     * Starts at "/" and changes on row clicks and on navigateUp, so a folder reopened by
     * validatePath doesn't move it.
     */
    private File currentDir = new File("/");

    public FileChooserFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the folder through the backend off the main thread. On success it reloads the
     * backend's current path, not path itself. An empty or null path fails without calling the
     * backend. On success the reload can report its own onLoadStarted before this call's
     * onPathChecked and onLoadFinished, so the listener may see nested start and finish calls. An
     * exception reaches only onLoadError.
     */
    public void validatePath(final String path) {
        rx.functions.Func1<String, Boolean> checkTask = new rx.functions.Func1<String, Boolean>() {
            @Override
            public Boolean call(String newPath) {
                return checkPath(newPath);
            }

            public Boolean checkPath(String newPath) {
                return !TextUtils.isEmpty(newPath)
                        && backend.createFolder(newPath);
            }
        };
        rx.functions.Action1<Boolean> resultTask = new rx.functions.Action1<Boolean>() {
            @Override
            public void call(Boolean success) {
                handleCheck(success);
            }

            public void handleCheck(Boolean result) {
                if (result) {
                    openFolder(backend.getCurrentPath());
                }
                if (listener != null) {
                    listener.onPathChecked(path, result);
                }
                if (listener != null) {
                    listener.onLoadFinished();
                }
            }
        };

        if (listener != null) {
            listener.onLoadStarted();
        }
        // just emits path once on subscribe; map runs on the io scheduler and the result callbacks
        // run on the main thread, where the listener and openFolder are called.
        Observable.just(path)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .map(checkTask)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultTask, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        handleError(error);
                    }

                    public void handleError(Throwable error) {
                        if (listener != null) listener.onLoadError(error);
                    }
                });
    }

    /**
     * Local storage needs read and write external storage permission, so the load goes through
     * PermissionHelper, which may defer it until the user answers. Other backends load at once. A
     * null path, as onResume passes, reaches the backend unchanged.
     */
    public void openFolder(String path) {
        if (storageType == StorageType.Local) {
            PermissionHelper.loadWithPermission(this, path);
        } else {
            loadFiles(path);
        }
    }

    /**
     * Lists folder on the io scheduler and replaces the adapter contents on the main thread. A
     * null backend or a null listing clears the list and still reports onLoadFinished. An
     * exception from listFiles or the sort goes only to onLoadError and leaves the previous rows
     * in place.
     */
    public void loadFiles(String path) {
        rx.functions.Func1<String, List<FileListItem>> loadTask = new rx.functions.Func1<String, List<FileListItem>>() {
            @Override
            public List<FileListItem> call(String folder) {
                return loadItems(folder);
            }

            public List<FileListItem> loadItems(String folder) {
                if (backend == null) return null;

                List<FileItem> files = backend.listFiles(folder);
                if (files == null) return null;

                // Sorting is done in place, so listFiles must return a modifiable list. Otherwise
                // Collections.sort throws UnsupportedOperationException.
                Collections.sort(files, new FileComparator());
                List<FileListItem> list = new ArrayList<>();
                for (FileItem item : files) {
                    list.add(new FileListItem(item, provider));
                }

                return list;
            }
        };
        rx.functions.Action1<List<FileListItem>> resultTask = new rx.functions.Action1<List<FileListItem>>() {
            @Override
            public void call(List<FileListItem> list) {
                handleList(list);
            }

            public void handleList(List<FileListItem> list) {
                // Leaves the adapter alone when the fragment was detached during the load; the
                // listener is still told the load finished.
                if (isAdded()) {
                    adapter.clear();
                    if (list != null) {
                        adapter.add(list);
                    }
                }
                if (listener != null) listener.onLoadFinished();
            }
        };

        if (listener != null) {
            listener.onLoadStarted();
        }
        Observable.just(path)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .map(loadTask)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultTask, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        handleError(error);
                    }

                    public void handleError(Throwable error) {
                        if (listener != null) listener.onLoadError(error);
                    }
                });
    }

    /**
     * Called by PermissionHelper once permission is in place; it loads directly without another
     * permission check.
     */
    public void reload(String path) {
        loadFiles(path);
    }

    /**
     * Allow continues to the system prompt through callback.proceed. Deny calls callback.cancel,
     * which ends in onPermissionDenied.
     */
    void showPermissionRationale(final permissions.dispatcher.PermissionRequest callback) {
        new android.support.v7.app.AlertDialog.Builder(getContext())
                .setMessage(R.string.permission_external_storage_rationale)
                .setPositiveButton(R.string.str_allow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.proceed();
                    }
                })
                .setNegativeButton(R.string.str_deny, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.cancel();
                    }
                })
                .show();
    }

    /**
     * Both denial paths finish the host activity, so the chooser does not stay open without
     * storage access.
     */
    void onPermissionDenied() {
        Toast.makeText(getContext(), R.string.permission_external_storage_denied, Toast.LENGTH_LONG).show();
        getActivity().finish();
    }

    /**
     * Reached when the system will no longer prompt for the permission.
     */
    void onPermissionNeverAsk() {
        Toast.makeText(getContext(), R.string.permission_external_storage_neverask, Toast.LENGTH_LONG).show();
        getActivity().finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper either resumes the deferred load or reports the denial.
        PermissionHelper.onPermissionResult(this, requestCode, grantResults);
    }

    /**
     * Each call adds to a live view without removing an earlier listener. If the view doesn't
     * exist yet, onCreateView attaches the stored listener.
     */
    public void setScrollListener(RecyclerView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    /**
     * Like setScrollListener, safe to call before the view exists.
     */
    public void setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        this.itemDecoration = itemDecoration;
        if (recyclerView != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    public void setOnInteractionListener(OnInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Relies on FileComparator putting the back entry in row 0. Returns false when the list is
     * empty or has no back entry, so the caller can handle the press itself.
     */
    public boolean navigateUp() {
        if (adapter.getAdapterItemCount() > 0 && adapter.getAdapterItem(0).getItem().isBack()) {
            openFolder(adapter.getAdapterItem(0).getItem().getPath());
            currentDir = currentDir.getParentFile();
            return true;
        }
        return false;
    }

    /**
     * Delegates to the backend, so onResume must have run first.
     */
    public boolean isPathAllowed(String currentItemName) {
        return backend.isValidName(currentItemName);
    }

    /**
     * Backend position, which can differ from currentDir, the path tracked here from row clicks.
     */
    public String getCurrentPath() {
        return backend.getCurrentPath();
    }

    /**
     * Built from the display names of clicked rows, so it reads like a local path even for remote
     * storage.
     */
    public String getCurrentDirPath() {
        return currentDir.getAbsolutePath();
    }

    /**
     * Only for Dropbox storage: the cast throws ClassCastException for any other backend, and
     * backend is null before onResume.
     */
    public String getAccessToken() {
        return ((DropboxSource) backend).getAccessToken();
    }

    /**
     * Returns the Dropbox backend's account email and has the same cast requirement.
     */
    public String getUsername() {
        return ((DropboxSource) backend).getAccountEmail();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_chooser_list, container, false);
        // When this view is not a RecyclerView, no adapter or listeners are set up.
        View listView = view.findViewById(R.id.list);
        if (listView instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) listView;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            adapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();
            // Sends checkbox clicks to CheckClickEvent, which toggles selection in the provider,
            // apart from row clicks.
            adapter.withEventHook(new FileListItem.CheckClickEvent());
            recyclerView.setAdapter(adapter);
            // Applies listeners that were set before the view existed.
            if (scrollListener != null) recyclerView.addOnScrollListener(scrollListener);
            if (itemDecoration != null) recyclerView.addItemDecoration(itemDecoration);
            adapter.withOnClickListener(new com.mikepenz.fastadapter.listeners.OnClickListener<FileListItem>() {
                @Override
                public boolean onClick(View v, com.mikepenz.fastadapter.IAdapter<FileListItem> adapter, FileListItem item, int position) {
                    // A listener that returns true takes over the click. Otherwise directory rows
                    // navigate and file rows do nothing here.
                    if (listener == null
                            || !listener.onItemClicked(item.getItem())) {
                        if (item.getItem().isDirectory()) {
                            openFolder(item.getItem().getPath());
                            // Track the opened folder as a local directory path
                            if (item.getItem() instanceof BackItem) {
                                currentDir = currentDir.getParentFile();
                            } else {
                                // Example: with currentDir /Music, a click on Rock gives
                                // /Music/Rock, and the back row then returns to /Music.
                                currentDir = new File(currentDir, item.getItem().getDisplayName());
                            }
                        }
                    }
                    // Returning false leaves the click unconsumed for FastAdapter.
                    return false;
                }
            });
        }
        return view;
    }

    /**
     * The storage type is written under "mode" first and args are merged after it. A "mode" inside
     * args, as set by webdavArgs and googleDriveArgs, therefore wins. Provider and WebDAV client
     * are plain fields rather than arguments, so they are lost if the system recreates the
     * fragment.
     */
    public static FileChooserFragment newInstance(StorageType storageType,
                                                  ItemStateProvider stateProvider,
                                                  Bundle args,
                                                  OkHttpClient httpClient) {
        FileChooserFragment fragment = new FileChooserFragment();
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putSerializable("mode", storageType);
        if (args != null) {
            fragmentArgs.putAll(args);
        }
        fragment.setArguments(fragmentArgs);
        fragment.setProvider(stateProvider);
        fragment.webdavClient = httpClient;
        return fragment;
    }

    /**
     * Sets no mode, so the storage type passed to newInstance decides.
     */
    public static Bundle dropboxArgs(String token) {
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putString("dropbox_token", token);
        return fragmentArgs;
    }

    /**
     * Keys must match those onCreate reads back.
     */
    public static Bundle webdavArgs(String url, String username, String password) {
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putString("webdav_root", url);
        fragmentArgs.putString("webdav_username", username);
        fragmentArgs.putString("webdav_password", password);
        fragmentArgs.putSerializable("mode", StorageType.WebDAV);
        return fragmentArgs;
    }

    public static Bundle googleDriveArgs(String username) {
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putString("googledrive_username", username);
        fragmentArgs.putSerializable("mode", StorageType.GoogleDrive);
        return fragmentArgs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments come from newInstance, which always writes mode; a key missing from args
        // leaves its field null.
        if (getArguments() != null) {
            Bundle args = getArguments();
            storageType = (StorageType) args.getSerializable("mode");
            if (args.containsKey("dropbox_token")) {
                dropboxToken = args.getString("dropbox_token");
            }
            if (args.containsKey("webdav_root")) {
                webdavRoot = args.getString("webdav_root");
            }
            if (args.containsKey("webdav_username")) {
                webdavUsername = args.getString("webdav_username");
            }
            if (args.containsKey("webdav_password")) {
                webdavPassword = args.getString("webdav_password");
            }
            if (args.containsKey("googledrive_username")) {
                googleDriveUsername = args.getString("googledrive_username");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the adapter's state into the same bundle before the superclass saves the rest;
        // adapter must have been built by onCreateView.
        super.onSaveInstanceState(adapter.saveInstanceState(outState));
    }

    private void setProvider(ItemStateProvider stateProvider) {
        this.provider = stateProvider;
    }

    /**
     * Runs on every resume, so coming back builds a new backend and reloads from its root,
     * dropping the folder shown before; currentDir is not reset here.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (storageType == StorageType.Local) {
            backend = new LocalSource(getContext(), listener);
            backend.filter = filter;
            openFolder(null);
        }

        if (storageType == StorageType.WebDAV) {
            backend = new WebDavSource(webdavRoot, webdavUsername, webdavPassword, webdavClient, listener);
            backend.filter = filter;
            openFolder(null);
        }

        if (storageType == StorageType.DropBox) {
            // A token from the arguments skips authentication. Without one, the first run starts
            // authentication and sets the flag. A later run asks com.dropbox.core.android.Auth.getOAuth2Token()
            // for the token and reports SourceError if it returns null. The flag is not saved with
            // the instance state.
            if (!TextUtils.isEmpty(dropboxToken)) {
                dropboxAuthStarted = true;
            }
            if (dropboxAuthStarted) {
                final String accessToken = TextUtils.isEmpty(dropboxToken)
                        ? com.dropbox.core.android.Auth.getOAuth2Token() : dropboxToken;
                if (accessToken == null) {
                    if (listener != null) {
                        listener.onLoadError(new DropboxSource.SourceError());
                    }
                } else {
                    backend = new DropboxSource(accessToken, listener);
                    backend.filter = filter;
                    openFolder(null);
                }
            } else {
                dropboxAuthStarted = true;
                com.dropbox.core.android.Auth.startOAuth2Authentication(getActivity(), "YOUR_DROPBOX_APP_KEY");
            }
        }

        if (storageType == StorageType.GoogleDrive) {
            backend = new GoogleDriveSource(getContext(), googleDriveUsername, listener);
            backend.filter = filter;
            openFolder(null);
        }
    }

    public String getWebdavRoot() {
        return webdavRoot;
    }

    public String getWebdavUsername() {
        return webdavUsername;
    }

    public String getWebdavPassword() {
        return webdavPassword;
    }

    public void setFilter(ItemFilter filter) {
        this.filter = filter;
    }

    public String getGoogleDriveUsername() {
        return googleDriveUsername;
    }

    /**
     * onItemClicked lets the host intercept row clicks; the load callbacks bracket each
     * validatePath and loadFiles call.
     */
    public interface OnInteractionListener {

        void onLoadStarted();

        void onLoadFinished();

        void onLoadError(Throwable throwable);

        /**
         * path is the value given to validatePath; success is also false when that value was
         * empty.
         */
        void onPathChecked(String path, boolean success);

        /**
         * Return true to consume the click and skip the fragment's directory navigation.
         */
        boolean onItemClicked(FileItem item);
    }
}

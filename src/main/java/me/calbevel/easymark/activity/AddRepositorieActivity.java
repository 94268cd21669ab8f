/*
 * Lets the user add a repository from one of several sources (a named folder in the app directory,
 * a local folder, Dropbox, a WebDAV server or Google Drive) and hands the choice back to the
 * caller through setResult. Each button handler runs optional warning dialogs, may pick or log
 * into an account, then starts FileChooserActivity with storage-specific extras under its own
 * request code. Before launching, the handler writes requestType. The per-storage handlers called
 * from onActivityResult copy that value into the result Intent along with the chosen paths and a
 * persistable token, and the activity then finishes. Google Drive adds a chain of Play services
 * checks, account permission, account picking and a background Drive probe. WebDAV logins are
 * checked off the main thread before the chooser opens.
 */
package me.calbevel.easymark.activity;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.http.HttpTransport;
import com.mikepenz.fastadapter.listeners.OnClickListener;
import com.reginald.editspinner.EditSpinner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.common.callback.Callback;
import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.about.HostHelper;
import me.calbevel.easymark.model.HostSession;
import me.calbevel.easymark.rx.bus.BusSubscriber;
import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.bus.SubscriptionHelper;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage2.DropboxStorage;
import me.calbevel.easymark.storage2.StorageRegistry;
import me.calbevel.easymark.storage2.WebDavStorage;
import me.calbevel.easymark.ui.adapter.ArrayAdapters;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.widget.CustomAlertDialogBuilder;
import me.calbevel.easymark.widget.listItems.DropboxAccountListItem;
import me.calbevel.easymark.widget.listItems.WebDAVAccountListItem;
import me.calbevel.filechooser.FileChooserFragment;
import me.calbevel.filechooser.StorageType;
import me.calbevel.googledrive.DriveHelper;

/**
 * Keeps requestType and the Google credential across dialogs and launched activities; both are
 * read again after control returns through onActivityResult.
 */
public class AddRepositorieActivity extends BaseActivity {

    /**
     * Repository type for the pending add, one of the ADD_REPO_* codes, and -1 until a handler
     * sets it. It must be written before a chooser or the name dialog opens, because the result
     * Intent copies whatever value it holds at that moment.
     */
    private int requestType = -1;
    /**
     * Bus subscription created in setupContent and handed back to SubscriptionHelper in onDestroy.
     */
    private Subscription subscription;

    @BindView(R.id.apptoolbar)
    Toolbar mToolbar;

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_repositorie);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.add_repo_title);
            getSupportActionBar().setSubtitle(R.string.add_repo_subtitle);
            getSupportActionBar().setElevation(0);
        }

        // HostSession events from the bus are moved to the main thread before HostHelper handles
        // them, so the handler always runs on the UI thread with this activity as its context.
        subscription = RxBus.getInstance().toObservable(HostSession.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new BusSubscriber<HostSession>(){
            @Override
            protected void onEvent(HostSession hostSession) {
                HostHelper.handleHost(AddRepositorieActivity.this, hostSession);
            }
        });
        // Registration here pairs with the removal in onDestroy, so each subscription created in
        // setupContent is handed back exactly once.
        SubscriptionHelper.addSubscription(subscription);
    }

    @Override
    protected void onDestroy() {
        // Hands back the subscription registered in setupContent before the base class tears the
        // activity down.
        SubscriptionHelper.removeSubscription(subscription);
        super.onDestroy();
    }

    @OnClick({R.id.googledrive})
    public void Repo_GoogleDrive() {
        // The Google Drive path runs two gates in order. First comes the beta warning, which has
        // no opt-out and appears on every tap. Then comes the Drive guide, which can be skipped
        // for good. connectGoogleDrive starts only after both.
        showBetaWarning(new Callback() {
            @Override
            public void call() {
                showGoogleDriveWarning(new Callback() {
                    @Override
                    public void call() {
                        connectGoogleDrive();
                    }
                });
            }
        });
    }

    /**
     * The positive button runs onContinue and then dismisses, so the flow goes on only through
     * that button. This warning has no "don't ask again" option.
     */
    private void showBetaWarning(final Callback onContinue) {
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
        builder.setMessage(R.string.beta_warning);
        builder.setTitle(R.string.str_warning);
        builder.setCancelButton();
        builder.setPositiveText(R.string.beta_warning_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onContinue != null)
                    onContinue.call();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showGoogleDriveWarning(final Callback onContinue) {
        // The guide appears only while the preference flag is set; otherwise onContinue runs at
        // once with no dialog.
        if (AppPreferences.isGoogleDriveRepoWarning()) {
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
            builder.setTitle(R.string.str_guide);
            builder.setMessage(R.string.add_repo_googledrive_warning);
            builder.setCancelButton();
            builder.setPositiveText(R.string.str_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onContinue != null)
                        onContinue.call();
                    dialog.dismiss();
                }
            });
            final CheckBox checkbox = new CheckBox(this);
            checkbox.setText(R.string.add_repo_localrepo_warning_dont_ask);
            builder.setView(checkbox);
            // The checkbox is read when the dialog is dismissed, so ticking it clears the
            // preference whichever button closes the dialog.
            builder.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (checkbox.isChecked()) {
                        AppPreferences.dismissGoogleDriveRepoWarning();
                    }
                }
            });
            builder.show();
        } else {
            if (onContinue != null)
                onContinue.call();
        }
    }

    /**
     * Builds the credential lazily, so repeated taps reuse the same object and the account chosen
     * earlier. When Play services are unavailable, only the resolution path runs and the flow
     * stops there; otherwise account permission is requested through PermissionHelper.
     */
    private void connectGoogleDrive() {
        if (credential == null) {
            credential = DriveHelper.createCredential(this);
        }

        if (!isGooglePlayAvailable()) {
            resolveGooglePlayServices();
        } else {
            PermissionHelper.requestAccountPermission(this);
        }

    }

    /**
     * Opens the system account picker; the chosen name comes back in onActivityResult under
     * REQUEST_ACCOUNT_PICKER. credential must already be set, as connectGoogleDrive does first.
     */
    public void chooseGoogleAccount() {
        startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Explains the account permission. Allow resumes the pending permission request through
     * proceed, and Deny abandons it through cancel; each button also dismisses the dialog.
     */
    void showPermissionRationale(final permissions.dispatcher.PermissionRequest request) {
        new CustomAlertDialogBuilder(this)
                .setMessage(R.string.permission_account_rationale)
                .setPositiveButton(R.string.str_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.str_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Only a toast; neither this nor showPermissionNeverAsk continues the Drive flow.
     */
    void showPermissionDenied() {
        Toaster.showLongRes(this, R.string.permission_account_denied);
    }

    void showPermissionNeverAsk() {
        Toaster.showLongRes(this, R.string.permission_account_neverask);
    }

    /**
     * Stores the picked account on the shared credential, then probes Drive in the background;
     * that task either opens the folder chooser or reports the failure.
     */
    public void onAccountSelected(String accountName) {
        credential.setSelectedAccountName(accountName);
        new GoogleDriveFilesTask(credential).execute();
    }

    /**
     * One-shot background probe that lists at most one Drive file with the selected account, so
     * that Play services or authorization problems show up before the folder chooser opens.
     * Success goes to onPostExecute and any exception to onCancelled.
     */
    private class GoogleDriveFilesTask extends AsyncTask<Void, Void, List<String>> {
        private com.google.api.services.drive.Drive driveService = null;
        private Exception exception = null;
        private com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential accountCredential;

        /**
         * The Drive client is built here on the calling thread, with the Android-compatible HTTP
         * transport, the default Jackson factory and a root URL from DriveHelper, so
         * doInBackground only has to send the request.
         */
        GoogleDriveFilesTask(com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential) {
            accountCredential = credential;
            HttpTransport transport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            driveService = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential)
                    .setApplicationName("Drive API Android Quickstart")
                    .setRootUrl(DriveHelper.rootUrl(AddRepositorieActivity.this))
                    .build();
        }

        /**
         * Background task to call Drive API.
         * @param params no parameters needed for this task.
         */
        @Override
        protected List<String> doInBackground(Void... params) {
            try {
                return queryFileNames();
            } catch (Exception e) {
                exception = e;
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, and that
                // is where the error is examined. The exception is stored first so onCancelled can
                // read it.
                cancel(true);
                return null;
            }
        }

        /**
         * Fetch a list of at most one file name.
         * @return List of Strings describing files, or an empty list if no files
         *         found.
         * @throws IOException
         */
        private List<String> queryFileNames() throws IOException {
            List<String> result = new ArrayList<>();
            // A page size of 1 and a field mask of id and name keep the response small, while the
            // request still goes through the credential.
            com.google.api.services.drive.model.FileList files = driveService.files().list()
                    .setPageSize(1)
                    .setFields("nextPageToken, files(id, name)")
                    .execute();

            // Describe each file by its name and ID.
            List<com.google.api.services.drive.model.File> items = files.getFiles();
            if (items != null) {
                for (com.google.api.services.drive.model.File file : items) {
                    // Each entry is the name, a space and the id in parentheses, then a newline; a
                    // file named Notes with id a1 gives Notes (a1) followed by a newline.
                    result.add(String.format("%s (%s)\n", file.getName(), file.getId()));
                }
            }

            return result;
        }


        @Override
        protected void onPreExecute() {
            // Both onPostExecute and onCancelled hide this dialog, so each outcome closes it.
            showProgressDialog(R.string.str_wait, false);
        }

        /**
         * Once the Drive API answered, open the folder chooser for the
         * selected account.
         * @param output the fetched file descriptions.
         */
        @Override
        protected void onPostExecute(List<String> output) {
            hideProgressDialog();
            // Reads the account from the activity's credential, the same object handed to this
            // task's constructor, and opens the chooser for it.
            openFolderChooserAt(credential.getSelectedAccountName());
        }

        /**
         * The task was canceled.
         */
        @Override
        protected void onCancelled() {
            hideProgressDialog();
            // Play services problems reopen the resolution dialog with the reported status.
            // User-recoverable auth errors launch the consent screen, and an OK result from it
            // reopens the folder chooser in onActivityResult. Any other error is toasted with its
            // message, or with a placeholder when the message is null.
            if (exception != null) {
                if (exception instanceof com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayErrorDialog(((com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException)exception).getConnectionStatusCode());
                } else if (exception instanceof com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) {
                    startActivityForResult(((com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) exception).getIntent(), REQUEST_AUTHORIZATION);
                } else {
                    Toaster.showLong(AddRepositorieActivity.this, exception.getMessage() == null ? "unknow" : exception.getMessage());
                }
            } else {
                // Reached when the task was cancelled with no stored exception.
                Toaster.showLongRes(AddRepositorieActivity.this, R.string.error_msg_unknow_error);
            }
        }
    }

    /**
     * Marks the pending add as Google Drive, then opens the chooser with the account-specific
     * arguments from FileChooserFragment; the picked folder comes back under REQUEST_GOOGLE_DRIVE.
     */
    public void openFolderChooserAt(String accountName) {
        requestType = ADD_REPO_GOOGLE;
        Bundle extras = FileChooserFragment.googleDriveArgs(accountName);
        Intent intent = FileChooserActivity.newIntent(this,
                null,
                getString(R.string.add_repo_folderchooser_subtitle),
                true,
                true,
                true,
                new String[]{"assets"},
                null);
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_GOOGLE_DRIVE);
    }

    @OnClick({R.id.jianguoyun})
    public void Repo_JianGuoYun() {
        // Keeps only saved WebDAV accounts whose URL equals the preset URL, ignoring case. For
        // example, with two saved accounts of which one uses the preset URL, the list shows that
        // one plus the new-account row. With no match, the login dialog opens with the URL fixed.
        List<WebDavStorage> storages = StorageRegistry.getInstance().getWebDavStorages();
        List<WebDavStorage> jianguoyuns = new ArrayList<>();
        String url = getString(R.string.webdav_url_jianguoyun);
        for (WebDavStorage storage : storages) {
            if (storage.getUrl().equalsIgnoreCase(url))
                jianguoyuns.add(storage);
        }
        if (jianguoyuns.size() > 0) {
            showWebDavAccounts(jianguoyuns,
                    url,
                    getString(R.string.msg_jianguoyun_tips));
        } else {
            showWebDavLoginDialog(url, getString(R.string.msg_jianguoyun_tips));
        }
    }

    @OnClick({R.id.repo_webdav})
    public void Repo_WebDAV() {
        // Every saved WebDAV account is offered and no URL is preset, so a later login dialog
        // keeps its URL field visible.
        List<WebDavStorage> storages = StorageRegistry.getInstance().getWebDavStorages();
        if (storages.size() > 0) {
            showWebDavAccounts(storages, null, null);
        } else {
            showWebDavLoginDialog(null, null);
        }
    }

    /**
     * Lists the given accounts plus a final new-account row whose URL is empty. Tapping a saved
     * account re-validates its stored values. Tapping the row with the empty URL opens the login
     * dialog with the same preset URL and tips. The click handler dismisses the picker first, so
     * validation runs with no picker open.
     */
    private void showWebDavAccounts(final List<WebDavStorage> storages, final String url, final CharSequence tips) {
        List items = new ArrayList<>();

        for (WebDavStorage storage : storages) {
            items.add(new WebDAVAccountListItem(storage.getUrl(), storage.getLabel(), storage.getPassword()));
        }
        // The empty URL is the marker the click handler tests for with TextUtils.isEmpty.
        items.add(new WebDAVAccountListItem("", getString(R.string.add_repo_dropbox_new_account), ""));
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
        builder.setTitle(R.string.add_repo_dropbox_select_account_title);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        builder.setView(recyclerView);
        final android.support.v7.app.AlertDialog dialog = builder.show();

        com.mikepenz.fastadapter.commons.adapters.FastItemAdapter adapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();
        adapter.add(items);
        adapter.withOnClickListener(new OnClickListener<WebDAVAccountListItem>() {
            @Override
            public boolean onClick(View view, com.mikepenz.fastadapter.IAdapter<WebDAVAccountListItem> holder, WebDAVAccountListItem item, int position) {
                String cbUrl = item.getUrl();
                String cbUsername = item.getUserName();
                String cbPassword = item.getPassword();
                dialog.dismiss();

                if (TextUtils.isEmpty(cbUrl)) {
                    showWebDavLoginDialog(url, tips);
                } else {
                    // No onSuccess is passed, because the picker has already been dismissed and
                    // there is no login dialog to close.
                    validateWebDavLogin(cbUrl, cbUsername, cbPassword, null);
                }
                return true;
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds the login form. A non-empty url is written into the URL field and the field is
     * hidden, so the user types only name and password. Tips, when given, are set on the tips
     * view, whose links stay clickable through LinkMovementMethod.
     */
    private void showWebDavLoginDialog(String url, CharSequence tips) {
        View layout = getLayoutInflater().inflate(R.layout.webdav_login_layout, null);
        final EditSpinner tvUrl = (EditSpinner) layout.findViewById(R.id.tv_webdav_url);
        final TextView tvUsername = (TextView) layout.findViewById(R.id.tv_username);
        final TextView tvPassword = (TextView) layout.findViewById(R.id.tv_password);
        TextView tvTips = (TextView) layout.findViewById(R.id.tips);
        tvTips.setMovementMethod(LinkMovementMethod.getInstance());

        tvUrl.setAdapter(ArrayAdapters.createAdapter(this, R.array.webdav_url_list, android.R.layout.simple_list_item_1));

        if (!TextUtils.isEmpty(url)) {
            tvUrl.setText(url);
            tvUrl.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(tips)) {
            tvTips.setText(tips);
        }

        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
        builder.setView(layout);
        builder.setAcceptButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // URL and username are trimmed, but the password is passed exactly as typed.
                // Dismissing this dialog is left to onSuccess, so it happens only once the path is
                // confirmed to exist.
                validateWebDavLogin(tvUrl.getText().toString().trim(),
                        tvUsername.getText().toString().trim(),
                        tvPassword.getText().toString(),
                        new Runnable(){
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
            }
        });
        builder.show();
    }

    /**
     * When any of the three values is empty, shows a toast and makes no network call. Otherwise it
     * checks on the IO scheduler that the URL exists with the given credentials. True runs
     * onSuccess and opens the WebDAV chooser, false shows a path-missing toast, and an IOException
     * becomes an error whose message comes from ErrorHelper and is toasted by onError.
     */
    private void validateWebDavLogin(final String url, final String username, final String password, final Runnable onSuccess) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(username) ||TextUtils.isEmpty(password)) {
            Toaster.showLongRes(this, R.string.webdav_login_illegal_input);
            return;
        }

        // Checks with the given credentials that the WebDAV path exists
        Observable<Boolean> observable = Observable.<String[]>just(new String[]{url, username, password})
                .subscribeOn(rx.schedulers.Schedulers.io())
                .map(new Func1<String[], Boolean>() {

                    @Override
                    public Boolean call(String[] s) {
                        // A new Sardine client is made for each check, built on the HTTP client
                        // that AppPreferences creates.
                        com.github.sardine.impl.OkHttpSardine client = new com.github.sardine.impl.OkHttpSardine(AppPreferences.createHttpClient());
                        client.setCredentials(s[1], s[2]);
                        try {
                            return client.exists(s[0]);
                        } catch (IOException e) {
                            // Wrapping turns the checked exception into an Rx error, so it reaches
                            // onError on the main thread instead of escaping the map function.
                            throw new RuntimeException(ErrorHelper.getErrorMessage(e));
                        }
                    }
                });

        Subscriber<Boolean> subscriber = new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                // Runs after onNext, so the wait dialog stays up until the result has been
                // handled.
                hideProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                Toaster.showLong(AddRepositorieActivity.this, e.getMessage());
                hideProgressDialog();
            }

            @Override
            public void onNext(Boolean success) {
                if (success) {
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                    openWebDavChooser(url, username, password);
                } else {
                    Toaster.showLongRes(AddRepositorieActivity.this, R.string.err_webdav_path_does_not_exist);
                }
            }
        };

        // Shown before subscribing; onCompleted and onError are the two places that hide it.
        showProgressDialog(R.string.str_wait, false);
        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Marks the add as WebDAV and passes URL and credentials to the chooser through
     * FileChooserFragment.webdavArgs.
     */
    private void openWebDavChooser(String url, String username, String password) {
        requestType = ADD_REPO_WEBDAV;
        Bundle extras = FileChooserFragment.webdavArgs(url, username, password);
        Intent intent = FileChooserActivity.newIntent(this,
                null,
                getString(R.string.add_repo_folderchooser_subtitle),
                true,
                true,
                true,
                new String[]{"assets"},
                null);
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_WEBDAV);
    }

    @OnClick({R.id.repo_dropbox})
    public void Repo_DropBox() {
        // Set here and not in the Dropbox launchers. confirmDropboxAccess, openDropboxChooser and
        // the account list are all reached from this handler, and none of them writes requestType.
        requestType = ADD_REPO_DROPBOX;

        List<DropboxStorage> storages = StorageRegistry.getInstance().getDropboxStorages();
        // A null or empty account list skips the picker and goes straight to the access
        // confirmation.
        if (storages == null || storages.size() == 0) {
            confirmDropboxAccess();
        } else {
            showDropboxAccounts(storages);
        }
    }

    private void confirmDropboxAccess() {
        // The warning appears only when the locale check and the preference flag both pass; in
        // every other case the chooser opens directly.
        if (AppPreferences.isChineseLocale() && AppPreferences.isDropboxRepoWarning()) {
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
            builder.setMessage(R.string.add_repo_dropbox_warning_msg);
            builder.setTitle(R.string.str_warning);
            final CheckBox checkbox = new CheckBox(this);
            checkbox.setText(R.string.str_warning_dont_ask_again);
            builder.setView(checkbox);

            builder.setCancelButton();
            builder.setPositiveText(R.string.str_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openDropboxChooser();
                    dialog.dismiss();
                }
            });
            builder.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (checkbox.isChecked()) {
                        AppPreferences.dismissDropboxRepoWarning();
                    }
                }
            });
            builder.show();
        } else {
            openDropboxChooser();
        }
    }

    /**
     * Opens the chooser in Dropbox mode without account arguments.
     */
    private void openDropboxChooser() {
        Bundle extras = new Bundle();
        extras.putSerializable("mode", StorageType.DropBox);
        Intent intent = FileChooserActivity.newIntent(AddRepositorieActivity.this,
                null,
                getString(R.string.add_repo_folderchooser_subtitle),
                true,
                true,
                true,
                new String[]{"assets"},
                null);
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_DROPBOX);
    }

    /**
     * Shows saved Dropbox accounts plus a trailing new-account entry built with a null key. A
     * tapped item with an empty name goes back through confirmDropboxAccess. Any other name is
     * passed to dropboxArgs with Dropbox mode added, so the chooser opens for that account. The
     * picker is dismissed after either branch.
     */
    public void showDropboxAccounts(List<DropboxStorage> storages) {
        List items = new ArrayList<>();

        for(DropboxStorage storage : storages) {
            items.add(new DropboxAccountListItem(storage.getLabel(), storage.getKey()));
        }
        items.add(new DropboxAccountListItem(getString(R.string.add_repo_dropbox_new_account), null));
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(AddRepositorieActivity.this);
        builder.setTitle(R.string.add_repo_dropbox_select_account_title);
        RecyclerView recyclerView = new RecyclerView(this);
        builder.setView(recyclerView);
        final android.support.v7.app.AlertDialog dialog = builder.show();

        com.mikepenz.fastadapter.commons.adapters.FastItemAdapter adapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();
        adapter.add(items);
        adapter.withOnClickListener(new OnClickListener<DropboxAccountListItem>() {
            @Override
            public boolean onClick(View view, com.mikepenz.fastadapter.IAdapter<DropboxAccountListItem> holder, DropboxAccountListItem item, int position) {
                String itemName = item.getName();
                if (TextUtils.isEmpty(itemName)) {
                    confirmDropboxAccess();
                } else {
                    Bundle data = FileChooserFragment.dropboxArgs(itemName);
                    data.putSerializable("mode", StorageType.DropBox);
                    Intent intent = FileChooserActivity.newIntent(AddRepositorieActivity.this,
                            null,
                            getString(R.string.add_repo_folderchooser_subtitle),
                            true,
                            true,
                            true,
                            new String[]{"assets"},
                            null);
                    intent.putExtras(data);
                    startActivityForResult(intent, REQUEST_DROPBOX);
                }
                dialog.dismiss();
                return true;
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @OnClick({R.id.repo_local})
    public void Repo_Local() {
        // Local folders pass through their own warning gate, then open the chooser.
        showLocalRepoWarning(new Callback() {
            @Override
            public void call() {
                openLocalChooser();
            }
        });
    }

    /**
     * Marks the add as local and opens the chooser in Local mode; the picked paths come back under
     * REQUEST_LOCAL.
     */
    void openLocalChooser() {
        requestType = ADD_REPO_LOCAL;
        Bundle extras = new Bundle();
        extras.putSerializable("mode", StorageType.Local);
        Intent intent = FileChooserActivity.newIntent(AddRepositorieActivity.this,
                null,
                getString(R.string.add_repo_folderchooser_subtitle),
                true,
                true,
                true,
                new String[]{"assets"},
                null);
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_LOCAL);
    }

    @OnClick({R.id.repo_normal})
    public void Repo_Normal() {
        showNormalRepoWarning(new Callback() {
            @Override
            public void call() {
                promptNormalRepoName();
            }
        });
    }

    /**
     * Creates no chooser: the typed name becomes a folder under the app directory and is returned
     * at once. Empty or whitespace-only input shows the hint as a toast and returns before the
     * dismiss call, so the user can try again.
     */
    private void promptNormalRepoName() {
        requestType = ADD_REPO_NORMAL;
        final EditText input = new EditText(this);
        input.setHint(R.string.add_repo_normal_name_hint);
        input.setHintTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorSecondaryText));
        input.setSingleLine();
        input.setText(null);
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
        builder.setTitle(R.string.add_repo_normal_title);
        builder.setView(input);
        builder.setCancelButton();
        builder.setAcceptButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (input.getText() == null || TextUtils.isEmpty(input.getText().toString().trim())) {
                    Toaster.showShortRes(AddRepositorieActivity.this, R.string.add_repo_normal_name_hint);
                    return;
                }
                // The name is used untrimmed, so spaces typed around it stay in the folder name.
                // With an app directory A and the name notes, the File is A/notes.
                String name = input.getText().toString();
                File file = new File(AppPreferences.getAppDir() + "/" + name);
                Intent data = new Intent();
                data.putExtra(KEY_ADD_REPO_TYPE, requestType);
                // The File goes under KEY_ADD_REPO_LOCAL, the same key that handleLocalResult
                // fills with a String list, so readers must check KEY_ADD_REPO_TYPE before reading
                // it.
                data.putExtra(KEY_ADD_REPO_LOCAL, file);
                setResult(RESULT_OK, data);
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
        // Focus is requested after show, so the field is active as soon as the dialog appears.
        input.requestFocusFromTouch();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes without setting a result.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Chooser results set the activity result and finish, while account-picker and
        // authorization results continue the Google flow instead. Results that are not OK finish
        // nothing, and only a refused authorization gets a toast.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_LOCAL:
                    handleLocalResult(data);
                    finish();
                    break;
                case REQUEST_DROPBOX:
                    handleDropboxResult(data);
                    finish();
                    break;
                case REQUEST_WEBDAV:
                    handleWebDavResult(data);
                    finish();
                    break;
                case REQUEST_GOOGLE_DRIVE:
                    handleGoogleDriveResult(data);
                    finish();
                    break;
                case REQUEST_ACCOUNT_PICKER:
                    // A picker result without extras or without an account name leaves the Drive
                    // flow stopped.
                    if (data != null && data.getExtras() != null) {
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            onAccountSelected(accountName);
                        }
                    }
                    break;
                case REQUEST_AUTHORIZATION:
                    // After consent, the folder chooser opens for the account already stored on
                    // the credential, without repeating the Drive probe.
                    openFolderChooserAt(credential.getSelectedAccountName());
                    break;
                default:
                    break;
            }
        } else {
            if (requestCode == REQUEST_AUTHORIZATION) {
                Toaster.showLong(this, "google drive in need permission access");
            }
        }
        // The base class receives every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results, with this activity, to PermissionHelper.
        PermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * Copies the chooser's file_path list into the result under the pending type.
     */
    private void handleLocalResult(Intent data) {
        ArrayList<String> files = data.getStringArrayListExtra("file_path");

        Intent result = new Intent();
        result.putExtra(KEY_ADD_REPO_TYPE, requestType);
        result.putStringArrayListExtra(KEY_ADD_REPO_LOCAL, files);
        setResult(RESULT_OK, result);
    }

    private void handleDropboxResult(Intent data) {
        ArrayList<String> files = data.getStringArrayListExtra("file_path");
        String persistable = data.getStringExtra("persistable");

        String userLogin = data.getStringExtra("userlogin");
        // The chooser's persistable token is kept unless a saved account's label equals the
        // returned userlogin; in that case that account's stored key replaces it. A null userlogin
        // matches no account, because equals with null is false.
        List<DropboxStorage> storages = StorageRegistry.getInstance().getDropboxStorages();
        for (DropboxStorage storage : storages) {
            if (storage.getLabel().equals(userLogin)) {
                persistable = storage.getKey();
                break;
            }
        }

        Intent result = new Intent();
        result.putExtra(KEY_ADD_REPO_TYPE, requestType);
        result.putStringArrayListExtra(KEY_ADD_REPO_DROPBOX_PATH, files);
        result.putExtra(KEY_ADD_REPO_DROPBOX_PERSIST, persistable);
        setResult(RESULT_OK, result);
    }

    /**
     * Same shape as the Dropbox result without the account lookup: paths and the chooser's
     * persistable token go under the WebDAV keys.
     */
    private void handleWebDavResult(Intent data) {
        ArrayList<String> files = data.getStringArrayListExtra("file_path");
        String persistable = data.getStringExtra("persistable");

        Intent result = new Intent();
        result.putExtra(KEY_ADD_REPO_TYPE, requestType);
        result.putStringArrayListExtra(KEY_ADD_REPO_WEBDAV_PATH, files);
        result.putExtra(KEY_ADD_REPO_WEBDAV_PERSIST, persistable);
        setResult(RESULT_OK, result);
    }

    /**
     * Google Drive counterpart, writing the gdrive path and persist keys.
     */
    private void handleGoogleDriveResult(Intent data) {
        ArrayList<String> files = data.getStringArrayListExtra("file_path");
        String persistable = data.getStringExtra("persistable");

        Intent result = new Intent();
        result.putExtra(KEY_ADD_REPO_TYPE, requestType);
        result.putStringArrayListExtra(KEY_ADD_REPO_GOOGLE_PATH, files);
        result.putExtra(KEY_ADD_REPO_GOOGLE_PERSIST, persistable);
        setResult(RESULT_OK, result);
    }

    /**
     * Same gate as the Drive guide: the dialog appears only while the preference is set, the
     * opt-out checkbox is read on dismiss, and onContinue runs directly when the warning is off.
     */
    private void showLocalRepoWarning(final Callback onContinue) {
        if (AppPreferences.isLocalRepoCreateWarning()) {
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
            builder.setMessage(R.string.add_repo_localrepo_warning_msg);
            builder.setTitle(R.string.str_warning);
            final CheckBox checkbox = new CheckBox(this);
            checkbox.setText(R.string.add_repo_localrepo_warning_dont_ask);
            builder.setView(checkbox);
            builder.setCancelButton();
            builder.setPositiveText(R.string.str_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onContinue != null)
                        onContinue.call();
                    dialog.dismiss();
                }
            });
            builder.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (checkbox.isChecked()) {
                        AppPreferences.dismissLocalRepoCreateWarning();
                    }
                }
            });
            builder.show();
        } else {
            if (onContinue != null) {
                onContinue.call();
            }
        }
    }

    /**
     * Named-folder gate with the same structure, controlled by its own preference flag.
     */
    private void showNormalRepoWarning(final Callback onContinue) {
        if (AppPreferences.isShowNormalRepoCreateWarning()) {
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
            builder.setMessage(R.string.add_repo_normalrepo_warning_msg);
            builder.setTitle(R.string.str_warning);
            final CheckBox checkbox = new CheckBox(this);
            checkbox.setText(R.string.str_warning_dont_ask_again);
            builder.setView(checkbox);
            builder.setCancelButton();
            builder.setPositiveText(R.string.str_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onContinue != null)
                        onContinue.call();
                    dialog.dismiss();
                }
            });
            builder.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (checkbox.isChecked()) {
                        AppPreferences.dismissNormalRepoCreateWarning();
                    }
                }
            });
            builder.show();
        } else {
            if (onContinue != null) {
                onContinue.call();
            }
        }
    }

    /**
     * True only for ConnectionResult.SUCCESS; any other status, including one the user could fix,
     * counts as unavailable.
     */
    private boolean isGooglePlayAvailable() {
        return com.google.android.gms.common.GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    private void resolveGooglePlayServices() {
        com.google.android.gms.common.GoogleApiAvailability googleManager = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int statusCode = googleManager.isGooglePlayServicesAvailable(this);

        // Statuses the user cannot resolve show nothing, so the tap ends without feedback.
        if (googleManager.isUserResolvableError(statusCode)) {
            showGooglePlayErrorDialog(statusCode);
        }
    }

    /**
     * Used both by the pre-check and by the Drive task's failure path; the dialog reports back
     * under REQUEST_GOOGLE_PLAY_SERVICES, which falls into the default case of onActivityResult.
     */
    void showGooglePlayErrorDialog(int statusCode) {
        com.google.android.gms.common.GoogleApiAvailability googleManager = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        Dialog errorDialog = googleManager.getErrorDialog(this,
                statusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        errorDialog.show();
    }

    /**
     * Created once in connectGoogleDrive and reused afterwards; it carries the selected account
     * name between the picker, the Drive task and the authorization result.
     */
    private com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential;

    /**
     * Type codes written into the result under KEY_ADD_REPO_TYPE, telling the caller which result
     * keys to read.
     */
    private static final int ADD_REPO_LOCAL = 2000;
    private static final int ADD_REPO_NORMAL = 2001;
    private static final int ADD_REPO_DROPBOX = 2002;
    private static final int ADD_REPO_WEBDAV = 2003;
    private static final int ADD_REPO_GOOGLE = 2004;

    /**
     * Request codes for the four chooser launches; onActivityResult maps each one to its result
     * handler.
     */
    private static final int REQUEST_LOCAL = 3000;
    private static final int REQUEST_DROPBOX = 3001;
    private static final int REQUEST_WEBDAV = 3002;
    private static final int REQUEST_GOOGLE_DRIVE = 3003;
    /**
     * Request codes for account picking, authorization consent and the Play services dialog, kept
     * apart from the chooser codes.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 4000;
    private static final int REQUEST_AUTHORIZATION = 4001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 4002;

    /**
     * Result Intent keys. Each remote storage has its own path and persist pair, while local and
     * named folders share KEY_ADD_REPO_LOCAL.
     */
    private static final String KEY_ADD_REPO_TYPE = "add_repo_type";
    private static final String KEY_ADD_REPO_LOCAL = "add_repo_local";
    private static final String KEY_ADD_REPO_DROPBOX_PATH = "add_repo_dropbox_path";
    private static final String KEY_ADD_REPO_DROPBOX_PERSIST = "add_repo_dropbox_persist";
    private static final String KEY_ADD_REPO_WEBDAV_PATH = "add_repo_webdav_path";
    private static final String KEY_ADD_REPO_WEBDAV_PERSIST = "add_repo_webdav_persist";
    private static final String KEY_ADD_REPO_GOOGLE_PATH = "add_repo_gdrive_path";
    private static final String KEY_ADD_REPO_GOOGLE_PERSIST = "add_repo_gdrive_persist";
}

/*
 * Lets the user choose a kind of repository to add (WebDAV, Dropbox, a local folder, or a new
 * named folder under the app root) and returns that choice to the caller as a RESULT_OK intent.
 * Each click handler sets repoType. It then either opens FileChooserActivity with a request code
 * (3000 local, 3001 Dropbox, 3002 WebDAV) or, for a named folder, builds the result itself.
 * onActivityResult sends the chooser's reply, by request code, to a handler that packs the path
 * and credential extras together with repoType. The activity then finishes. The single dialog
 * field is shared by the WebDAV, Dropbox-account and named-folder flows and is checked by
 * onBackPressed.
 */
package me.calbevel.easymark.activity.addrepo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.activity.filechooser.FileChooserActivity;
import me.calbevel.easymark.helper.DialogUtils;
import me.calbevel.easymark.data.AppStorage;
import me.calbevel.easymark.data.dropbox.DropboxAccount;
import me.calbevel.easymark.data.dropbox.DropboxAccountManager;
import me.calbevel.easymark.util.ShareUtils;
import me.calbevel.easymark.widget.listItems.DropboxAccountListItem;
import me.calbevel.filechooser.FileChooserArgs;
import me.calbevel.filechooser.FileChooserMode;
import me.calbevel.webdav.WebDavLoginTask;
import me.calbevel.webdav.WebDavUtils;

public class AddRepositorieActivity extends AppCompatActivity {

    @BindView(R.id.apptoolbar)
    Toolbar mToolbar;

    /**
     * Kind of repository sent back as add_repo_type; -1 until a click handler sets it. Values used
     * are 2000 local, 2001 named folder, 2002 Dropbox and 2003 WebDAV.
     */
    private int repoType = -1;
    /**
     * Most recent dialog built by a click handler; each flow overwrites it, and onBackPressed and
     * the inner listeners work on whichever one is current.
     */
    com.orhanobut.dialogplus.a_2 dialog;
    EditText repoNameInput;
    /**
     * Created on first use by showProgress or hideProgress and reused for later login attempts.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_repositorie);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().d(true);
            getSupportActionBar().b(true);
            getSupportActionBar().a(true);
            getSupportActionBar().a(R.string.add_repo_title);
            getSupportActionBar().b(R.string.add_repo_subtitle);
            getSupportActionBar().setElevation(0f);
        }
    }

    @OnClick(R.id.repo_webdav)
    public void Repo_WebDAV() {
        View view = getLayoutInflater().inflate(R.layout.webdav_login_layout, null);
        final TextView urlField = (TextView) view.findViewById(R.id.tv_webdav_url);
        final TextView usernameField = (TextView) view.findViewById(R.id.tv_username);
        final TextView passwordField = (TextView) view.findViewById(R.id.tv_password);
        // Each DialogUtils call's return value is stored back into the field, so the listener
        // below works on the instance those calls return.
        dialog = DialogUtils.create(this);
        dialog = DialogUtils.setContent(dialog, view);
        dialog = DialogUtils.setPositiveClick(dialog, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String url = urlField.getText().toString();
                final String username = usernameField.getText().toString();
                final String password = passwordField.getText().toString();
                // Any empty field, or a URL that WebDavUtils rejects, stops here with an error and
                // no login is started.
                if (TextUtils.isEmpty(url)
                        || TextUtils.isEmpty(username)
                        || TextUtils.isEmpty(password)
                        || !WebDavUtils.isValidUrl(url)) {
                    ShareUtils.showError(AddRepositorieActivity.this, R.string.webdav_login_illegal_input);
                    return;
                }
                // This must run before the cancel listener is attached below, because showProgress
                // is what creates progressDialog on first use.
                showProgress();
                final WebDavLoginTask loginTask = new WebDavLoginTask(new WebDavLoginTask.LoginCallback() {
                    @Override
                    public void onLoginComplete(boolean success) {
                        hideProgress();
                        if (success) {
                            dialog.c();
                            startWebDavChooser(url, username, password);
                        } else {
                            ShareUtils.showError(AddRepositorieActivity.this, R.string.webdav_login_failed);
                        }
                    }
                });
                // Cancelling the progress dialog asks the running login task to cancel, so no
                // chooser is opened for an abandoned attempt.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        loginTask.cancel(true);
                    }
                });
                loginTask.execute(url, username, password);

            }
        });
        dialog.a();
    }

    /**
     * Reached only after a successful login; the chooser gets the WebDAV url and credentials, and
     * its reply comes back under request code 3002.
     */
    private void startWebDavChooser(String url, String username, String password) {
        repoType = 2003;
        Bundle args = FileChooserArgs.createWithWebDav(true, false, null, url, username, password);
        Intent intent = new Intent(this, FileChooserActivity.class);
        intent.putExtras(args);
        startActivityForResult(intent, 3002);
    }

    /**
     * With no stored accounts (a null or empty list) the chooser opens directly; otherwise the
     * user first picks an account or the new-account row.
     */
    @OnClick(R.id.repo_dropbox)
    public void Repo_DropBox() {
        repoType = 2002;
        List<DropboxAccount> accounts = DropboxAccountManager.getInstance().getAccounts();
        if (accounts == null || accounts.size() == 0) {
            startDropBoxChooser();
        } else {
            showDropboxAccounts(accounts);
        }
    }

    /**
     * Unlike the account-specific launch in showDropboxAccounts, no persisted credential is passed
     * here; the reply arrives as 3001.
     */
    private void startDropBoxChooser() {
        Bundle args = FileChooserArgs.create(true, false, null);
        args.putSerializable("mode", FileChooserMode.DropBox);
        Intent intent = new Intent(this, FileChooserActivity.class);
        intent.putExtras(args);
        startActivityForResult(intent, 3001);
    }

    /**
     * Lists each stored account, plus a trailing new-account row; the click listener tells the
     * rows apart by their persist value alone.
     */
    public void showDropboxAccounts(List<DropboxAccount> accounts) {
        dialog = DialogUtils.create(this);
        List<DropboxAccountListItem> items = new ArrayList<>();
        for (DropboxAccount account : accounts) {
            items.add(new DropboxAccountListItem(account.getUserLogin(), account.getPersist()));
        }
        // A null persist value marks this row as the new-account choice.
        items.add(new DropboxAccountListItem(getString(R.string.add_repo_dropbox_new_account), null));
        com.mikepenz.fastadapter.commons.a.a_2<DropboxAccountListItem> adapter = new com.mikepenz.fastadapter.commons.a.a_2<>();
        adapter.a(items);
        adapter.a(new com.mikepenz.fastadapter.b_2.c_2<DropboxAccountListItem>() {
            @Override
            public boolean a(View view, com.mikepenz.fastadapter.c_2<DropboxAccountListItem> clickedAdapter, DropboxAccountListItem item, int position) {
                String persist = item.getPersist();
                // TextUtils.isEmpty treats null and "" alike, so the new-account row, and any
                // stored account with an empty credential, opens the plain chooser.
                if (TextUtils.isEmpty(persist)) {
                    startDropBoxChooser();
                } else {
                    // A stored account's persisted credential goes to the chooser, so the reply
                    // for this account also returns under 3001.
                    Bundle args = FileChooserArgs.createWithAccount(persist, true, false, null);
                    args.putSerializable("mode", FileChooserMode.DropBox);
                    Intent intent = new Intent(AddRepositorieActivity.this, FileChooserActivity.class);
                    intent.putExtras(args);
                    startActivityForResult(intent, 3001);
                    dialog.c();
                }
                return true;
            }
        });
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        DialogUtils.setContent(dialog, recyclerView);
        DialogUtils.setTitle(dialog, R.string.add_repo_dropbox_select_account_title);
        dialog.a();
    }

    @OnClick(R.id.repo_local)
    public void Repo_Local() {
        repoType = 2000;
        // The chooser is restricted to AppStorage's root path and reports back under 3000.
        Bundle args = FileChooserArgs.create(true, false, new String[]{AppStorage.getRootPath()});
        args.putSerializable("mode", FileChooserMode.Local);
        Intent intent = new Intent(this, FileChooserActivity.class);
        intent.putExtras(args);
        startActivityForResult(intent, 3000);
    }

    @OnClick(R.id.repo_normal)
    public void Repo_Normal() {
        repoType = 2001;

        // A fresh EditText is made on each click and kept in a field so the positive-click
        // listener can read it.
        repoNameInput = new EditText(this);
        repoNameInput.setHint(R.string.add_repo_normal_name_hint);
        repoNameInput.setSingleLine();

        dialog = DialogUtils.create(this);
        DialogUtils.setContent(dialog, repoNameInput);
        DialogUtils.setTitle(dialog, R.string.add_repo_normal_title);
        DialogUtils.setNegativeClick(dialog, null);
        DialogUtils.setPositiveClick(dialog, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name that is blank after trimming, such as "   ", is rejected with the hint
                // text and no result is set.
                if (repoNameInput.getText() == null ||
                        TextUtils.isEmpty(repoNameInput.getText().toString().trim())) {
                    ShareUtils.showInfo(AddRepositorieActivity.this, R.string.add_repo_normal_name_hint);
                    return;
                }

                // The untrimmed text is used: "notes" gives root + "/notes". Unlike
                // handleLocalResult, this puts a File, not a String, under add_repo_local, and no
                // chooser is involved.
                String name = repoNameInput.getText().toString();
                File f = new File(AppStorage.getRootPath() + "/" + name);
                Intent intent = new Intent();
                intent.putExtra("add_repo_type", repoType);
                intent.putExtra("add_repo_local", f);
                setResult(Activity.RESULT_OK, intent);
                dialog.c();
                finish();
            }
        });
        repoNameInput.setText(null);
        dialog.a();
        repoNameInput.requestFocusFromTouch();
    }

    @Override
    public void onBackPressed() {
        // When a dialog exists and its b() check holds, back goes to that dialog instead of
        // leaving the activity.
        if (dialog != null && dialog.b()) {
            dialog.c();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // The toolbar's home arrow finishes without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK replies are handled, so a cancelled chooser leaves this activity open for
        // another choice. Each handler sets the result before finish so the caller receives it.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3000:
                    handleLocalResult(data);
                    finish();
                    break;
                case 3001:
                    handleDropBoxResult(data);
                    finish();
                    break;
                case 3002:
                    handleWebDavResult(data);
                    finish();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleLocalResult(Intent data) {
        // The chooser's selected path is returned as a String under the same key the named-folder
        // flow uses.
        String path = data.getStringExtra("file_path");

        Intent intent = new Intent();
        intent.putExtra("add_repo_type", repoType);
        intent.putExtra("add_repo_local", path);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Reads the path, credential and login from the chooser reply and returns the path and
     * credential under Dropbox-specific keys.
     */
    private void handleDropBoxResult(Intent data) {
        String path = data.getStringExtra("file_path");
        String persist = data.getStringExtra("persistable");
        String account = data.getStringExtra("userlogin");
        List<DropboxAccount> accounts = DropboxAccountManager.getInstance().getAccounts();
        // an already stored account keeps its stored credential
        for (DropboxAccount storedAccount : accounts) {
            // The comparison calls equals on the stored login, so a null login from the chooser
            // matches nothing; the first match ends the search.
            if (storedAccount.getUserLogin().equals(account)) {
                persist = storedAccount.getPersist();
                break;
            }
        }

        Intent intent = new Intent();
        intent.putExtra("add_repo_type", repoType);
        intent.putExtra("add_repo_dropbox_path", path);
        intent.putExtra("add_repo_dropbox_persist", persist);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * The chooser's persistable value is passed straight through, with no lookup against stored
     * accounts as in the Dropbox case.
     */
    private void handleWebDavResult(Intent data) {
        String path = data.getStringExtra("file_path");
        String persist = data.getStringExtra("persistable");

        Intent intent = new Intent();
        intent.putExtra("add_repo_type", repoType);
        intent.putExtra("add_repo_webdav_path", path);
        intent.putExtra("add_repo_webdav_persist", persist);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Shows at most once; a call while the dialog is already showing does nothing.
     */
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Dismisses only if showing, so repeated calls are harmless.
     */
    public void hideProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}

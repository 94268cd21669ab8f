/*
 * Lets the user pick one file, several files or a folder from a local or remote storage backend,
 * and hands the choice back to the caller as an activity result. A caller builds the launch intent
 * with newIntent. setupContent reads those extras, plus a required "mode" extra that names the
 * storage type, and wires a FileChooserIcons selection model into a FileChooserFragment, which
 * lists and navigates the storage. The fragment calls back through an ItemFilter and an
 * OnInteractionListener, which refresh the progress bar, path line and create button after each
 * load. A result leaves either from a single tap on a file or from the select button, which adds
 * backend credentials for remote storage.
 */
package me.calbevel.easymark.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mikepenz.iconics.view.IconicsTextView;

import java.util.ArrayList;

import me.calbevel.common.util.KeyboardUtils;
import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage2.GoogleDriveStorage;
import me.calbevel.easymark.storage2.WebDavStorage;
import me.calbevel.easymark.filechooser.FileChooserIcons;
import me.calbevel.easymark.util.DescriptionFormatter;
import me.calbevel.easymark.util.FragmentUtils;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.widget.CustomAlertDialogBuilder;
import me.calbevel.filechooser.FileChooserFragment;
import me.calbevel.filechooser.FileItem;
import me.calbevel.filechooser.ItemFilter;
import me.calbevel.filechooser.StorageType;
import me.calbevel.filechooser.source.DropboxSource;
import me.calbevel.filechooser.source.LocalSource;

public class FileChooserActivity extends BaseActivity {

    /**
     * Every key written here must match a key read in setupContent. The storage type under "mode"
     * is not added here, so the caller must put it in as well; without it setupContent shows a
     * toast and finishes.
     */
    public static Intent newIntent(Context context, String title, String subTitle,
                                   boolean folderPick, boolean multipleChoice, boolean needFooter, String []excepts, String []ext) {
        Intent intent = new Intent(context, FileChooserActivity.class);
        intent.putExtra("custom_title", title);
        intent.putExtra("custom_subtitle", subTitle);
        intent.putExtra("folder_pick", folderPick);
        intent.putExtra("excepts", excepts);
        intent.putExtra("need_footer", needFooter);
        intent.putExtra("ext", ext);
        intent.putExtra("multiplechoice", multipleChoice);
        return intent;
    }

    /**
     * These fields are filled by ButterKnife.bind in setupContent, through
     * FileChooserActivity_ViewBinding, and stay null until then.
     */
    @BindView(R.id.progressBar) ProgressBar mProgressBar;
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.tv_path) IconicsTextView mPathTextView;
    @BindView(R.id.bt_create)
    Button mButtonCreate;
    @BindView(R.id.bt_select) Button mButtonSelect;
    @BindView(R.id.footer)  View mFooterBar;


    /**
     * Shared with the fragment as its selection model; setButtonSelect reads the chosen paths back
     * from it in multi-choice mode.
     */
    private FileChooserIcons selection;
    /**
     * Taken from the "mode" extra. It decides which credentials setButtonSelect attaches and which
     * icon getPathTitle puts before the path.
     */
    private StorageType repoType;
    private FileChooserFragment chooser;
    /**
     * These empty defaults are overwritten in setupContent by intent extras that may be null,
     * which is why the filter checks both arrays for null.
     */
    private String[] excepts = new String[0];
    private String[] extensions = new String[0];
    private boolean folderPick;
    private boolean multipleChoice;

    /**
     * When "mode" is missing the method returns before the layout is inflated, so no views are
     * bound and no chooser is created.
     */
    @Override
    protected void setupContent(Bundle savedInstanceState) {
        Bundle extraBundle = getIntent().getExtras();
        if(extraBundle !=null && extraBundle.containsKey("mode")) {
            this.repoType = (StorageType) extraBundle.getSerializable("mode");
        } else{
            Toaster.showLong(this, "Error: no mode");
            finish();
            return;
        }

        String title = getIntent().getStringExtra("custom_title");
        String subTitle = getIntent().getStringExtra("custom_subtitle");
        this.folderPick = getIntent().getBooleanExtra("folder_pick", false);
        boolean needFooter = getIntent().getBooleanExtra("need_footer", false);
        this.excepts = getIntent().getStringArrayExtra("excepts");
        this.extensions = getIntent().getStringArrayExtra("ext");
        this.multipleChoice = getIntent().getBooleanExtra("multiplechoice", false);
        // With no caller title, the default title depends on folderPick: a choose-folder string or
        // a choose-file string.
        if (TextUtils.isEmpty(title)) {
            title = getString(folderPick ? R.string.file_chooser_title_choose_folder : R.string.file_chooser_title_choose_file);
        }


        // The layout must be inflated before ButterKnife.bind, because binding looks up each view
        // by id inside it and fails on a required view that is missing.
        setContentView(R.layout.activity_filechooser);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(title);
            if (!TextUtils.isEmpty(subTitle)) {
                getSupportActionBar().setSubtitle(subTitle);
            }
        }

        if (!needFooter) {
            mFooterBar.setVisibility(View.GONE);
        }

        // The selection model is configured before it is given to the fragment, so the fragment
        // sees directory selectability and multi-select from the start.
        selection = new FileChooserIcons(this);
        selection.setDirectorySelectable(folderPick);
        selection.setMultiSelect(multipleChoice);
        chooser = FileChooserFragment.newInstance(repoType, selection, extraBundle, AppPreferences.createHttpClient());
        // Items are rejected in this order: non-directories in folder-pick mode, names starting
        // with a dot, names listed in excepts, and files whose extension
        // DescriptionFormatter.matchesAny rejects. Directories skip the extension test. For
        // example, with extensions {"md"} a folder named "docs" is accepted, while a file passes
        // only if matchesAny accepts its extension against "md".
        chooser.setFilter(new ItemFilter() {
            @Override
            public boolean accept(final FileItem item) {
                if (folderPick && !item.isDirectory()) return false;
                if (item.getDisplayName().startsWith(".")) return false;
                if (excepts != null && DescriptionFormatter.contains(excepts, item.getDisplayName())){
                    return false;
                }
                if(extensions!=null && extensions.length>0 && !item.isDirectory()){
                    return DescriptionFormatter.matchesAny(extensions, item.getExtension());
                }else{
                    return true;
                }
            }
        });
        chooser.setItemDecoration(new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.colorDivider)
                .size(1)
                .build());
        // Only a single-choice file tap ends the activity here: it returns the path as a String
        // under "file_path" and returns true. Folders, folder-pick mode and multi-choice mode
        // return false, leaving the click to the fragment.
        chooser.setOnInteractionListener(new FileChooserFragment.OnInteractionListener() {
            @Override
            public boolean onItemClicked(final FileItem item) {
                if (folderPick) {
                    return false;
                } else if (item.isDirectory()) {
                    return false;
                } else {
                    if(multipleChoice) return false;
                    Intent intent = new Intent();
                    intent.putExtra("file_path", item.getPath());
                    setResult(RESULT_OK, intent);
                    finish();
                    return true;
                }
            }

            @Override
            public void onLoadStarted() {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            // The create button is enabled only when the fragment allows the current path, and the
            // path line is rebuilt from getPathTitle after every load.
            @Override
            public void onLoadFinished() {
                boolean currentFolderAccessible = chooser.isPathAllowed(chooser.getCurrentPath());
                mButtonCreate.setEnabled(currentFolderAccessible);
                mPathTextView.setText(getPathTitle());
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            // The work is posted with runOnUiThread, so the toasts and finish run on the main
            // thread whichever thread reports the error. Any load error closes the chooser.
            // Missing storage and Dropbox errors get their own toast, and every other error is
            // passed to ErrorHelper.
            @Override
            public void onLoadError(final Throwable error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error instanceof LocalSource.NoStorageException) {
                            Toaster.showLongRes(FileChooserActivity.this, R.string.toast_no_sdcard);
                        } else if (error instanceof DropboxSource.SourceError) {
                            Toaster.showLongRes(FileChooserActivity.this, R.string.toast_dropbox_login_failed);
                        } else {
                            ErrorHelper.reportError(error);
                        }
                        finish();
                    }
                });
            }

            // Receives the outcome of chooser.validatePath started from setButtonCreate. On
            // failure the rejected path is put into the format string of the toast.
            @Override
            public void onPathChecked(String path, boolean valid) {
                if (!valid) {
                    Toaster.showLong(FileChooserActivity.this, String.format(getString(R.string.toast_filechooser_create_folder_failed), path));
                }
            }
        });

        // The fragment is added only after its filter, divider and listener are set, so it already
        // has them before it starts loading.
        FragmentUtils.addFragment(getSupportFragmentManager(), chooser, R.id.content);
    }

    /**
     * In multi-choice mode the paths are confirmed in a dialog and returned as an ArrayList under
     * "file_path". In single-choice mode chooser.getCurrentPath() is returned as a plain String
     * under the same key. A caller must therefore read "file_path" according to the mode it asked
     * for.
     */
    @OnClick(R.id.bt_select)
    public void setButtonSelect() {
        if(multipleChoice){
            final ArrayList<String> selectedPaths = selection.getSelectedPaths();
            if(selectedPaths.size() == 0){
                Toaster.showLongRes(this, R.string.toast_not_chosen);
                return;
            }

            // Numbers each path on its own line; for example, "/a.md" and "/b.md" give "1.
            // /a.md\n2. /b.md\n".
            StringBuilder info = new StringBuilder();
            int index = 1;
            for(String path : selectedPaths){
                info.append(index++);
                info.append(". ");
                info.append(path);
                info.append("\n");
            }

            CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(FileChooserActivity.this);
            dialog.setTitle(R.string.file_chooser_select_sure_dialog_title);
            dialog.setMessage(info.toString());
            dialog.setCancelButton();
            dialog.setAcceptButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("file_path", selectedPaths);
                    // For remote backends the result also carries "persistable" and "userlogin".
                    // Dropbox gives the access token and username. WebDAV gives
                    // WebDavStorage.serialize of root, username and password. Google Drive gives a
                    // value GoogleDriveStorage.normalizePath derives from the account name. Local
                    // adds neither key.
                    if (repoType == StorageType.DropBox) {
                        intent.putExtra("persistable", chooser.getAccessToken());
                        intent.putExtra("userlogin", chooser.getUsername());
                    } else if (repoType == StorageType.WebDAV) {
                        intent.putExtra("persistable", WebDavStorage.serialize(chooser.getWebdavRoot(), chooser.getWebdavUsername(), chooser.getWebdavPassword()));
                        intent.putExtra("userlogin", chooser.getWebdavUsername());
                    } else if (repoType == StorageType.GoogleDrive) {
                        intent.putExtra("persistable", GoogleDriveStorage.normalizePath(chooser.getGoogleDriveUsername()));
                        intent.putExtra("userlogin", chooser.getGoogleDriveUsername());
                    }

                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            dialog.show();
        }else{
            Intent intent = new Intent();
            intent.putExtra("file_path", chooser.getCurrentPath());
            // The same credential extras as in the multi-choice branch are attached here, keyed on
            // repoType.
            if (repoType == StorageType.DropBox) {
                intent.putExtra("persistable", chooser.getAccessToken());
                intent.putExtra("userlogin", chooser.getUsername());
            } else if (repoType == StorageType.WebDAV) {
                intent.putExtra("persistable", WebDavStorage.serialize(chooser.getWebdavRoot(), chooser.getWebdavUsername(), chooser.getWebdavPassword()));
                intent.putExtra("userlogin", chooser.getWebdavUsername());
            } else if (repoType == StorageType.GoogleDrive) {
                intent.putExtra("persistable", GoogleDriveStorage.normalizePath(chooser.getGoogleDriveUsername()));
                intent.putExtra("userlogin", chooser.getGoogleDriveUsername());
            }

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * An empty name does nothing, and the dialog's own behaviour decides whether it stays open.
     * Otherwise the name goes to chooser.validatePath, the dialog is dismissed and the keyboard
     * hidden; the result arrives later in onPathChecked.
     */
    @OnClick(R.id.bt_create)
    public void setButtonCreate() {
        View contentView = getLayoutInflater().inflate(R.layout.filechooser_create_folder, null);
        final TextView folderName = (TextView) contentView.findViewById(R.id.tv_folder_name);

        CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(FileChooserActivity.this);
        dialog.setView(contentView);
        dialog.setCancelButton();
        dialog.setAcceptButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!TextUtils.isEmpty(folderName.getText())) {
                    chooser.validatePath(folderName.getText().toString());
                    dialog.dismiss();
                    KeyboardUtils.hideKeyboard(FileChooserActivity.this);
                }
            }
        });
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back first tries to move up one folder in the chooser, and leaves the activity only when
     * chooser.navigateUp reports it did nothing.
     */
    @Override
    public void onBackPressed() {
        boolean handled = chooser.navigateUp();
        if (!handled) super.onBackPressed();
    }

    /**
     * A null path becomes "". Local paths go through DescriptionFormatter.formatPath, while remote
     * paths get an "{icon} " prefix for the IconicsTextView to render. Every slash then becomes "
     * > ". For example, a Dropbox path "/notes/work" becomes "{icon}  > notes > work".
     */
    private String getPathTitle() {
        String path = chooser.getCurrentDirPath();
        if (path == null) path = "";
        if (repoType == StorageType.Local) {
            path = DescriptionFormatter.formatPath(path);
        } else if (repoType == StorageType.DropBox) {
            path = "{" + getString(R.string.icon_dropbox_repo) + "} " + path;
        } else if (repoType == StorageType.WebDAV) {
            path = "{" + getString(R.string.icon_webdav_repo) + "} " + path;
        } else if (repoType == StorageType.GoogleDrive) {
            path = "{" + getString(R.string.icon_googledrive_repo) + "} " + path;
        }
        return path.replace("/", " > ");
    }
}

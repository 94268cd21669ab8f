/*
 * Hosts a file-chooser fragment in a mode taken from the launching intent's "mode" extra, such as
 * Local, DropBox or WebDAV, and hands the chosen folder back to the caller through setResult.
 * onCreate builds the fragment from the intent extras and registers a listener that shows the
 * progress bar while loading. After each load the listener enables the create and select buttons
 * only when the current path is selectable, and refreshes the breadcrumb text. The select button
 * puts the current path plus mode-specific credentials into the result intent. The create button
 * opens a dialog whose confirm action asks the fragment to make a folder, and back presses go to
 * the fragment first.
 */
package me.calbevel.easymark.activity.filechooser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mikepenz.iconics.view.IconicsTextView;
import com.orhanobut.dialogplus.DialogPlus;

import me.calbevel.easymark.R;
import me.calbevel.easymark.data.security.CredentialEncryptor;
import me.calbevel.easymark.dialog.DialogHelper;
import me.calbevel.easymark.util.FragmentUtils;
import me.calbevel.easymark.util.PathFormatter;
import me.calbevel.easymark.util.ShareUtils;
import me.calbevel.filechooser.FileChooserArgs;
import me.calbevel.filechooser.FileChooserMode;
import me.calbevel.filechooser.FileItem;

/**
 * 文件选取类
 */
public class FileChooserActivity extends AppCompatActivity {

    /**
     * Set once in onCreate; it decides which extras setButtonSelect returns and how getDisplayPath
     * labels the path.
     */
    FileChooserMode mode;
    /**
     * Every button handler, the back handler and the load callbacks use this fragment, so they all
     * rely on onCreate having assigned it.
     */
    FileChooserArgs chooser;

    @BindView(R.id.progressBar) ProgressBar mProgressBar;
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.tv_path) IconicsTextView mPathTextView;
    @BindView(R.id.bt_create) Button mButtonCreate;
    @BindView(R.id.bt_select) Button mButtonSelect;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getIntent().getExtras();
        // Without a mode the chooser cannot be built, so the activity reports the error and closes
        // before inflating any layout; the return is needed because finish() does not stop the
        // rest of onCreate.
        if (bundle == null || !bundle.containsKey("mode")) {
            ShareUtils.showMessage(this, "Error: no mode");
            finish();
            return;
        }

        mode = (FileChooserMode) bundle.getSerializable("mode");

        setContentView(R.layout.activity_filechooser);
        // Binding must come after setContentView so the annotated views exist, and mToolbar is
        // used right after.
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().d(true);
            getSupportActionBar().b(true);
            getSupportActionBar().a(true);
            getSupportActionBar().a(R.string.file_chooser_title_choose_folder);
        }

        // create fragment
        chooser = FileChooserArgs.newInstance(mode, new FileChooserCallback(this), bundle);
        // The whole extras bundle goes to the fragment so it can read its own arguments, and the
        // divider is added before the fragment is attached at the end of onCreate.
        chooser.addItemDecoration(new com.yqritc.recyclerviewflexibledivider.b_2
                .a_2(this).b(R.color.colorDivider)  // 分割线颜色
                .c(1)
                .b());

        chooser.setOnInteractionListener(new FileChooserArgs.OnInteractionListener() {
            @Override
            public boolean onFileClick(FileItem fileItem) {
                // Returns false for every file click, so the activity adds no handling of its own.
                return false;
            }

            @Override
            public void onLoadStarted() {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadFinished() {
                // Both actions share one condition: a folder can be picked, or created in, only
                // when the fragment reports the current path as selectable.
                boolean enabled = chooser.isPathSelectable(chooser.getCurrentPath());
                mButtonCreate.setEnabled(enabled);
                mButtonSelect.setEnabled(enabled);
                mPathTextView.setText(getDisplayPath());
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(final Exception e) {
                // Moves to the UI thread before showing the message and closing, so this works
                // even if the callback runs on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShareUtils.showMessage(FileChooserActivity.this, e.getMessage());
                        finish();
                    }
                });
            }

            @Override
            public void onFolderCreated(String name, boolean access) {
                // Only failures are reported; a successful creation shows nothing here.
                if (!access)
                    ShareUtils.showMessage(FileChooserActivity.this, "create folder " + name + " failed");
            }
        });

        FragmentUtils.addFragment(getSupportFragmentManager(), chooser, R.id.content);
    }

    @OnClick(R.id.bt_select)
    public void setButtonSelect() {
        String path = chooser.getCurrentPath();

        Intent data = new Intent();
        data.putExtra("file_path", path);

        // Dropbox returns the fragment's persistable token, while WebDAV encrypts the full URL
        // (root URL followed by the current path) with the username and password; Local mode
        // returns only file_path.
        if (mode == FileChooserMode.DropBox) {
            data.putExtra("persistable", chooser.getPersistableToken());
            data.putExtra("userlogin", chooser.getUserLogin());
        } else if (mode == FileChooserMode.WebDAV) {
            data.putExtra("persistable", CredentialEncryptor.encrypt(chooser.getRootUrl() + chooser.getCurrentPath(), chooser.getUsername(), chooser.getPassword()));
            data.putExtra("userlogin", chooser.getUsername());
        }

        setResult(RESULT_OK, data);
        finish();
    }

    @OnClick(R.id.bt_create)
    public void setButtonCreate() {

        final DialogPlus dialog = DialogHelper.create(this);
        View view = getLayoutInflater().inflate(R.layout.filechooser_create_folder, null);
        final TextView folderName = (TextView) view.findViewById(R.id.tv_folder_name);
        DialogHelper.setContent(dialog, view);
        DialogHelper.setOnConfirmClickListener(dialog, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name is ignored and the dialog stays open; otherwise the fragment
                // creates the folder and reports the outcome through onFolderCreated.
                if (!TextUtils.isEmpty(folderName.getText())) {
                    chooser.createFolder(folderName.getText().toString());
                    dialog.c();
                    // Hides the soft keyboard that typing the folder name opened.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        // The dialog is shown only after its content and confirm listener are attached.
        DialogHelper.prepare(dialog);
        dialog.a();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // back button
        if (id == android.R.id.home) {
            // The toolbar up arrow closes the chooser without calling setResult, so the caller
            // gets no path.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to handle back, and the activity closes only when the
        // fragment declines.
        if (!chooser.handleBackPressed())
            super.onBackPressed();
    }

    private String getDisplayPath() {
        String path = chooser.getCurrentPath();

        // A null path becomes empty, so in Dropbox mode the text is just "Dropbox ".
        if (path == null)
            path = "";

        if (mode == FileChooserMode.Local) {
            path = PathFormatter.format(path);
        } else if (mode == FileChooserMode.DropBox) {
            path = "Dropbox " + path;
        }
        // With DropBox mode and path "/docs/notes", the text becomes "Dropbox /docs/notes" and
        // then "Dropbox  > docs > notes"; WebDAV paths go through only this replacement.
        return path.replace("/", " > ");
    }
}

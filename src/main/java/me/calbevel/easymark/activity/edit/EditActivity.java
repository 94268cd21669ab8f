/*
 * Hosts a Markdown editor screen. It reads a title and body from the launching Intent, shows them
 * in a filename field and an RxMarkdown edit text, and on finish returns both as a result when
 * either differs from what was received. onCreate builds the RxMarkdown config once and shares it
 * with both the content render and the horizontal Markdown bar, so the config has to exist before
 * either uses it. A global layout listener tracks keyboard visibility in keyboardShown, and that
 * flag together with AppStorage settings decides whether the Markdown bar and the top toolbar are
 * shown. A bottom dialog changes typeface and text size, saving them to AppStorage and applying
 * them at once.
 */
package me.calbevel.easymark.activity.edit;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.orhanobut.dialogplus.p;
import com.yydcdut.rxmarkdown.RxMDEditText;

import me.calbevel.easymark.R;
import me.calbevel.easymark.config.AppStorage;
import me.calbevel.easymark.config.FontStyles.FontStyle;
import me.calbevel.easymark.config.model.EditChange.ChangeType;
import me.calbevel.easymark.util.ShareUtils;
import me.calbevel.easymark.widget.EditScrollView;
import me.calbevel.easymark.widget.HorizontalEditScrollView;
import me.calbevel.easymark.widget.IconDrawableBuilder;

public class EditActivity extends AppCompatActivity {
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.edit_md)
    RxMDEditText mRxMDEditText;
    @BindView(R.id.app_bar)
    AppBarLayout mAppBarLayout;
    @BindView(R.id.md_layout)
    RelativeLayout mRelativeLayout;
    @BindView(R.id.edit_scrolllayout)
    EditScrollView mEditScrollView;
    @BindView(R.id.filename)
    EditText mFileNameEditText;
    @BindView(R.id.markdowntollbar)
    View mMarkdownToolbar;

    @BindView(R.id.scroll_edit)
    HorizontalEditScrollView mHorizontalEditScrollView;
    @BindView(R.id.toolbar_shadow)
    View mToolbarShadow;

    /**
     * Last keyboard state seen by the layout listener. Only a change from this value triggers
     * toolbar updates, and the Markdown menu toggle reads it so the bar can appear only while the
     * keyboard is up.
     */
    boolean keyboardShown = false;

    com.yydcdut.rxmarkdown.a_2 rxMDConfig;
    com.yydcdut.rxmarkdown.b_2 markdownRender;

    /**
     * Title and body as received from the Intent, never null after onCreate; getChangeType
     * compares the current text against them to decide whether finish returns a result.
     */
    private String originalTitle;
    private String originalContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);

        if (f() != null) {
            f().g(false);
            f().c(false);
            f().b(true);
            // The navigation button acts as "done": its press reaches onOptionsItemSelected as
            // android.R.id.home, which calls finish and so hands the edits back.
            mToolbar.setNavigationIcon(new IconDrawableBuilder(this, R.string.icon_edit_done
                    , R.color.edit_icon).build());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mToolbarShadow.setVisibility(View.GONE);
        }

        EditLayoutHelper.setupEditText(mRxMDEditText);

        listenKeyboardVisibility();

        // initRxMarkdown must run before loadContent and attachEditText, since both pass
        // rxMDConfig on and it stays null until this call.
        initRxMarkdown();
        mRxMDEditText.setTypeface(AppStorage.getFontStyle().getTypeface());
        mRxMDEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppStorage.getTextSize());

        // Missing extras become empty strings, so later equals checks and setText never see null.
        originalTitle = getIntent().getStringExtra("edit_title");
        originalContent = getIntent().getStringExtra("edit_contemt");
        if (originalTitle == null) {
            originalTitle = "";
        }
        if (originalContent == null) {
            originalContent = "";
        }
        mFileNameEditText.setText(originalTitle);
        loadContent(originalContent);
        // An empty body takes focus at once so typing can start; existing content is left
        // unfocused.
        if (TextUtils.isEmpty(originalContent)) {
            mRxMDEditText.requestFocus();
        }


        mHorizontalEditScrollView.attachEditText(mRxMDEditText, rxMDConfig);
    }

    private void loadContent(String content) {
        // Raw text goes in first; the chain that follows uses the shared rxMDConfig, so this
        // method relies on initRxMarkdown having run.
        mRxMDEditText.setText(content);
        markdownRender = com.yydcdut.rxmarkdown.b_2
                .a(mRxMDEditText)
                .a(rxMDConfig)
                .a(com.yydcdut.rxmarkdown.e.b_2.a());
        markdownRender.a().b();
    }

    private void initRxMarkdown() {
        rxMDConfig = new com.yydcdut.rxmarkdown.a_2
                .a_3(this)
                .a(100, 100)
                .a(Color.LTGRAY)
                .a(1.3f).b(1.25f).c(1.2f).d(1.15f).e(1.1f).f(1.05f)
                .b(Color.LTGRAY)
                .c(Color.LTGRAY)
                .d(Color.LTGRAY)
                .f(Color.DKGRAY).e(Color.DKGRAY)
                .g(Color.BLACK)
                .h(Color.RED)
                .a(true)
                .a(new com.yydcdut.rxmarkdown.g.a_2(this))
                .a(new com.yydcdut.rxmarkdown.a.b_2() {
                    // Link clicks in rendered Markdown pass the URL to ShareUtils.openLink with
                    // the clicked view's context.
                    @Override
                    public void a(View view, String url) {
                        ShareUtils.openLink(view.getContext(), url);
                    }
                })
                .a();
    }

    /**
     * A title change wins over a content change: editing both gives TITLE, editing only the body
     * gives CONTENT, and untouched fields give NONE. A null getText counts as empty, so a field
     * received empty and still empty counts as unchanged.
     */
    private ChangeType getChangeType() {
        String title = "";
        String content = "";
        if (mFileNameEditText.getText() != null) {
            title = mFileNameEditText.getText().toString();
        }
        if (mRxMDEditText.getText() != null) {
            content = mRxMDEditText.getText().toString();
        }
        boolean titleChange = !(title.equals(originalTitle));
        boolean contentChange = !(content.equals(originalContent));
        return titleChange ? ChangeType.TITLE : contentChange ? ChangeType.CONTENT : ChangeType.NONE;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_font:
                showFontDialog();
                break;
            case R.id.action_markdown:
                // The stored flag is flipped from the checkbox state, then the checkbox is re-read
                // from storage so the two cannot drift. The bar is shown only if it is enabled and
                // the keyboard is up at that moment.
                AppStorage.setMarkdownBarEnabled(!item.isChecked());
                item.setChecked(AppStorage.isMarkdownBarEnabled());
                setMarkdownToolbarVisible(AppStorage.isMarkdownBarEnabled() && keyboardShown);
                // falls through: the result comes from the superclass

            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        MenuItem md = menu.findItem(R.id.action_markdown);
        // The check state starts from the stored flag, so the toggle in onOptionsItemSelected
        // flips the persisted value.
        md.setChecked(AppStorage.isMarkdownBarEnabled());
        return true;
    }

    @Override
    public void finish() {
        // setResult is called only when something changed. Otherwise the caller gets the Activity
        // default, RESULT_CANCELED with no data.
        if (getChangeType() != ChangeType.NONE) {
            Intent intent = new Intent();
            String title = "";
            String content = "";
            if (mFileNameEditText.getText() != null) {
                title = mFileNameEditText.getText().toString();
            }
            if (mRxMDEditText.getText() != null) {
                content = mRxMDEditText.getText().toString();
            }
            // The extras reuse the keys that onCreate reads.
            intent.putExtra("edit_title", title);
            intent.putExtra("edit_contemt", content);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    private void showFontDialog() {
        // The soft keyboard is hidden before the bottom dialog opens. The resulting layout change
        // lets the layout listener record the keyboard as hidden.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService
                    (INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        com.orhanobut.dialogplus.a_2 dialog = com.orhanobut.dialogplus.a_2
                .a(this)
                .a(new p(R.layout.edit_fontsetting))
                .a(R.drawable.edit_fontstyleselect_bg)
                .b(Gravity.BOTTOM)
                .a(true)
                .a();

        Spinner spinner = (Spinner) dialog.d().findViewById(R.id.spinner);
        String[] font = getResources().getStringArray(R.array.fontstylelist);
        spinner.setAdapter(new FontStyleAdapter(this, font));
        spinner.setOnItemSelectedListener(new FontSpinnerListener());
        // The spinner position is the FontStyle ordinal, and FontSpinnerListener maps it back with
        // values()[position]. The fontstylelist array therefore has to list styles in the same
        // order as the enum.
        spinner.setSelection(FontStyle.valueOf(AppStorage.getFontStyle().name()).ordinal());

        dialog.d().findViewById(R.id.plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press moves the stored size by 5 px and then re-reads it from AppStorage,
                // so the editor shows whatever value storage kept; for example, 40 px becomes 45
                // px.
                float sizePX = AppStorage.getTextSize() + 5.0f;
                AppStorage.setTextSize(EditActivity.this, sizePX);
                mRxMDEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppStorage.getTextSize());
            }
        });
        dialog.d().findViewById(R.id.minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float sizePX = AppStorage.getTextSize() - 5.0f;
                AppStorage.setTextSize(EditActivity.this, sizePX);
                mRxMDEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppStorage.getTextSize());
            }
        });
        dialog.a();
    }

    private class FontSpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position is used directly as an index into FontStyle.values(), so list entries
            // and enum constants line up one to one.
            FontStyle font = FontStyle.values()[position];
            mRxMDEditText.setTypeface(font.getTypeface());
            AppStorage.setFontStyle(EditActivity.this, font);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    private void listenKeyboardVisibility() {
        final View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        // This runs on every layout pass of the content view. Comparing against keyboardShown
        // makes it act only when visibility flips.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean keyboardSwitch = isKeyboardShown(mRxMDEditText.getRootView());
                if (keyboardSwitch != keyboardShown) {
                    keyboardShown = keyboardSwitch;

                    // The toolbars react to the keyboard only when the Markdown edit text has
                    // focus. If the filename field or nothing holds focus, the top toolbar is
                    // forced visible and the Markdown bar is hidden.
                    if (contentView.findFocus() != null
                            && contentView.findFocus().getId() == R.id.edit_md) {
                        setMarkdownToolbarVisible(keyboardShown);
                        mEditScrollView.setEditTextAutoScroll(!keyboardShown);
                        // With auto-hide on, the top toolbar hides while typing and comes back
                        // when the keyboard closes. With auto-hide off, the layout is re-adjusted
                        // around the visible toolbar instead.
                        if (AppStorage.isToolbarAutoHide()) {
                            setToolbarVisible(!keyboardShown);
                        } else {
                            EditLayoutHelper.adjustEditLayout(mToolbar, mRxMDEditText, mEditScrollView,
                                    mMarkdownToolbar);
                        }
                    } else {
                        setToolbarVisible(true);
                        setMarkdownToolbarVisible(false);
                    }
                }
            }
        });
    }

    // The keyboard counts as shown when it covers more than 100dp of the window
    private boolean isKeyboardShown(View rootView) {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        // heightDiff is how far the bottom of the visible frame sits above the bottom of the root
        // view. On a density 2.0 screen the threshold is 200 px, so a 600 px gap counts as shown
        // and a 48 px gap does not.
        int heightDiff = rootView.getBottom() - r.bottom;

        return heightDiff > 100 * dm.density;
    }

    void setMarkdownToolbarVisible(boolean show) {
        // Hiding is always allowed, but a request to show is ignored while the bar is disabled in
        // settings. Callers can therefore pass keyboardShown without checking the setting.
        if (show && !AppStorage.isMarkdownBarEnabled()) return;
        mMarkdownToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Showing and hiding both delegate to EditLayoutHelper; only the hide call also passes
     * mMarkdownToolbar.
     */
    void setToolbarVisible(boolean show) {
        if (show) {
            if (f() != null && !f().d()) {
                EditLayoutHelper.showToolbar(mToolbar, f(), mRxMDEditText, 400, mEditScrollView);
            }
        } else {
            if (f() != null && f().d()) {
                EditLayoutHelper.hideToolbar(mToolbar, f(), mRxMDEditText, 400, mEditScrollView,
                        mMarkdownToolbar);
            }
        }
    }
}

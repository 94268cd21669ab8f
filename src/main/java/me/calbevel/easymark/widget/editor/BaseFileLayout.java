package me.calbevel.easymark.widget.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.io.File;

import me.calbevel.easymark.EasyMarkApplication;
import me.calbevel.easymark.editor2.DraggableEditor;
import me.calbevel.easymark.editor2.FileSource;
import me.calbevel.easymark.editor2.TextStyle;
import me.calbevel.easymark.markup.ResourceBlock;

/**
 * Base for editor widgets that show one resource block. Subclasses find their child views in
 * initViews and fill them in bind.
 */
public abstract class BaseFileLayout<T extends ResourceBlock> extends RelativeLayout implements
        DraggableEditor<T>, FileSource {

    /***
     * style config of the draft
     */
    protected TextStyle style;

    /**
     * resource root path
     */
    protected String baseDir;

    /**
     * the markup unit this editor manage
     */
    protected T editorBean;

    public BaseFileLayout(Context context) {
        super(context);
    }

    public BaseFileLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseFileLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * init params and data
     *
     * @param style   style config of the draft
     * @param baseDir resource root path
     * @param bean    see {@link #getEditorBean()}
     */
    public void init(TextStyle style, String baseDir, T bean) {
        // style and baseDir must be set before setEditorBean, because bind resolves the path
        // through getRealURL, which throws while baseDir is null.
        this.style = style;
        this.baseDir = baseDir;
        setEditorBean(bean);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor initViews is skipped, so subclass view fields stay null there.
        if (isInEditMode()) return;
        initViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hands this view to the leak watcher once it leaves the window.
        EasyMarkApplication.getRefWatcher(getContext()).watch(this);
    }

    /**
     * real path, resolved against baseDir if url starts with "assets/"
     *
     * @return The real url
     */
    protected String getRealURL() {
        String url = editorBean.getPath();
        // Only http and https URLs are returned as they are. With baseDir "/d", "assets/a.png"
        // becomes "/d/assets/a.png"; other local paths come back unchanged, but a null baseDir
        // still throws.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (baseDir == null) {
                throw new RuntimeException("call init() first pls");
            }
            return url.startsWith("assets/") ? new File(baseDir, url).getAbsolutePath() : url;
        }
        return url;
    }

    protected abstract void initViews();

    protected abstract void bind(T bean, String realUrl);

    /**
     * Rebinds the views at once, so init data and the inflated child views must already be there.
     */
    public void setEditorBean(T bean) {
        editorBean = bean;
        bind(editorBean, getRealURL());
    }

    @Override
    public T getEditorBean() {
        return editorBean;
    }

    @Override
    public File getFile() {
        return new File(getRealURL());
    }

    @Override
    public String getFileName() {
        return editorBean.getName();
    }
}

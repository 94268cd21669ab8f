/*
 * Shows a linked file's name and size as a draggable editor block. After inflation, BaseFileLayout
 * calls initViews to look up the child views and set the drag icon. init then leads to bind, which
 * fills in the name from getFileName and the size from the resolved path, so init must come after
 * inflation.
 */
package me.calbevel.easymark.widget.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.R;
import me.calbevel.easymark.markup.LinkBlock;
import me.calbevel.easymark.widget.IconImageView;

/**
 * widget for edit a normal file, for images see {@link ImageLayout}
 */
public class FileLayout extends BaseFileLayout<LinkBlock> {

    private IconImageView dragView;

    private TextView fileNameView;

    private TextView sizeView;

    public FileLayout(Context context) {
        this(context, null);
    }

    public FileLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        dragView = (IconImageView) findViewById(R.id.drag);
        fileNameView = (TextView) findViewById(R.id.filename);
        sizeView = (TextView) findViewById(R.id.size);
        dragView.setIcon(R.string.icon_editor_image_drag);
    }

    @Override
    protected void bind(LinkBlock bean, String realUrl) {
        fileNameView.setText(getFileName());

        // The size comes from the resolved path, so a path starting with "assets/" has already
        // been joined to baseDir here.
        sizeView.setText(FileUtils.getFileSize(realUrl));
    }

    @Override
    public IconImageView getDragView() {
        return dragView;
    }
}

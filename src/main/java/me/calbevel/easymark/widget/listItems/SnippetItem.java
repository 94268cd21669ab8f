/*
 * Shows a snippet as a draggable row whose text is the snippet's name parsed as HTML. On the first
 * bind the name is converted to a Spanned. Each image source is decoded from Base64 into a bitmap
 * and tinted with the edit_markdown_bar_font colour. The result is cached on the Snippet, so later
 * binds and any other item holding the same Snippet reuse it. The row layout's root view must be a
 * TextView, because newViewHolder casts it directly.
 */
package me.calbevel.easymark.widget.listItems;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.IItem;

import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.snippet.Snippet;
import me.calbevel.easymark.util.DisplayUtils;

public class SnippetItem extends AbstractItem implements com.mikepenz.fastadapter_extensions.drag.IDraggable<SnippetItem, IItem> {

    private boolean draggable = true;
    private Snippet snippet;

    // Adapter callbacks forwarded to the typed implementations below
    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return newViewHolder(view);
    }

    @Override
    public void unbindView(RecyclerView.ViewHolder holder) {
        unbindView((SnippetViewHolder) holder);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, List payloads) {
        bindView((SnippetViewHolder) holder, payloads);
    }

    public Snippet getSnippet() {
        return snippet;
    }

    public SnippetItem(Snippet snippet) {
        this.snippet = snippet;
    }

    public void bindView(SnippetViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        // Parsing and image decoding run only while the Snippet has no cached text, so their cost
        // is paid once per Snippet.
        if(snippet.getCachedText() == null) {
            // The getter captures the application context rather than the row view's context.
            final Context context = holder.textView.getContext().getApplicationContext();
            // Image sources in the snippet HTML are Base64-encoded bitmaps
            Html.ImageGetter imgGetter = new Html.ImageGetter(){
                @Override
                public Drawable getDrawable(String source) {
                    try{
                        byte[] bytes = Base64.decode(source, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        Drawable d = new BitmapDrawable(context.getResources(), bitmap);
                        // Bounds set to the bitmap's own size give the image its space in the
                        // text.
                        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                        return DisplayUtils.tintDrawable(d, ColorStateList.valueOf(ContextCompat.getColor(
                                context,
                                R.color.edit_markdown_bar_font
                        )));
                    }
                    catch(Exception ex) {
                        XLog.w("create snippet drawable failed" + '\n' + "%s", source);
                        return null;
                    }
                }
            };
            // The name holds the HTML; the null third argument means no custom tag handler.
            Spanned text = Html.fromHtml(snippet.getName(), imgGetter, null);
            snippet.setCachedText(text);
        }
        // The text is taken from the cache on every bind, including the one that just filled it.
        holder.textView.setText(snippet.getCachedText());
    }

    public void unbindView(SnippetViewHolder holder) {
        super.unbindView(holder);
        // Cleared so a recycled view shows no stale snippet.
        holder.textView.setText(null);
    }

    public SnippetViewHolder newViewHolder(View view) {
        // Throws ClassCastException if the layout's root is not a TextView.
        return new SnippetViewHolder((TextView) view);
    }

    @Override
    public boolean isDraggable() {
        return draggable;
    }

    @Override
    public SnippetItem withIsDraggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    @Override
    public int getType() {
        return R.id.fastadapter_mdbar_item_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.snippet_item;
    }

    protected static class SnippetViewHolder extends RecyclerView.ViewHolder{

        TextView textView;

        public SnippetViewHolder(TextView view) {
            super(view);
            this.textView = view;
        }
    }
}

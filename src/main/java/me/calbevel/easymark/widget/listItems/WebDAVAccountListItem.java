/*
 * Holds one WebDAV account's URL, user name and password, and shows the first two in a list row.
 * The adapter callbacks cast to ViewHolder and forward to the typed bindView and unbindView.
 * bindView hides the URL view when the URL is null or empty and fills both text views; unbindView
 * clears them. The password is never written to a view; it is only returned by getPassword.
 */
package me.calbevel.easymark.widget.listItems;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

import me.calbevel.easymark.R;

public class WebDAVAccountListItem extends AbstractItem {

    private String url;
    private String userName;
    private String password;

    // Adapter callbacks forwarded to the typed implementations below
    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return newViewHolder(view);
    }

    @Override
    public void unbindView(RecyclerView.ViewHolder holder) {
        unbindView((ViewHolder) holder);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, List payloads) {
        bindView((ViewHolder) holder, payloads);
    }

    public WebDAVAccountListItem(String url, String userName, String pwd) {
        this.url = url;
        this.userName = userName;
        this.password = pwd;
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        // TextUtils.isEmpty is true for null and zero-length text. Visibility is set on every
        // bind, so a recycled holder whose URL was hidden shows it again for a non-empty URL.
        holder.mUrl.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
        holder.mUserName.setText(userName);
        holder.mUrl.setText(url);
    }

    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        holder.mUserName.setText(null);
        // Both views are cleared, so a recycled row shows no stale account.
        holder.mUrl.setText(null);
    }

    public ViewHolder newViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public int getType() {
        return R.id.fastadapter_webdav_account_list_item_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.webdav_account_item;
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_username)
        TextView mUserName;

        @BindView(R.id.tv_url)
        TextView mUrl;

        public ViewHolder(View view) {
            super(view);
            // Fills both @BindView fields from the row view.
            ButterKnife.bind(this, view);
        }
    }
}

/*
 * Describes one Dropbox account as a FastAdapter list item. It keeps a login and a display name.
 * When the adapter binds a row, it writes the login into the holder's single TextView, or the name
 * if the login is empty, and it clears that text again on unbind.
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

/**
 * List item showing a Dropbox account.
 */
public class DropboxAccountListItem extends AbstractItem<DropboxAccountListItem, DropboxAccountListItem.ViewHolder> {

    private String login;
    private String name;

    public DropboxAccountListItem(String login, String name) {
        this.login = login;
        this.name = name;
    }

    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        // TextUtils.isEmpty treats null and "" alike, so an account with no login still shows its
        // name; if both are empty the row is blank.
        String userLogin = TextUtils.isEmpty(login) ? name : login;
        holder.mUserLogin.setText(userLogin);
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        holder.mUserLogin.setText(null);
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    public String getName() {
        return name;
    }

    @Override
    public int getType() {
        // Identifies this item's view type to the adapter, keeping its holders apart from the
        // other row kinds.
        return R.id.fastadapter_dropbox_account_list_item_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dropbox_account_item;
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.userlogin)
        TextView mUserLogin;
        View rootView;

        public ViewHolder(View view) {
            super(view);
            this.rootView = view;
            ButterKnife.bind(this, rootView);
        }
    }
}

/*
 * Runs an action mode that offers to open or copy a single URL. The owner sets the URL through
 * setUrl. Open launches an ACTION_VIEW intent for it, copy puts it on the clipboard, and ending
 * the mode clears it, so it has to be set again for each new mode.
 */
package me.calbevel.easymark.editor2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.view.ActionMode;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import me.calbevel.easymark.R;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.widget.StandardIconDrawable;

class UrlActionModeCallback implements ActionMode.Callback {

    private String url;
    private Context context;

    UrlActionModeCallback(Context context) {
        this.context = context;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_url_action, menu);
        menu.findItem(R.id.open).setIcon(new StandardIconDrawable(context,
                R.string.icon_editor_url_open,
                R.color.edit_action_icon_color).actionBar());
        menu.findItem(R.id.copy).setIcon(new StandardIconDrawable(context,
                R.string.icon_editor_url_copy,
                R.color.edit_action_icon_color).actionBar());
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed, so it is not refreshed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.open) {
            // With no URL, no intent is built, and returning false leaves the click unhandled.
            if (url == null) {
                Toaster.showLongRes(context, R.string.error_msg_unknow_error);
                return false;
            }
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // startActivity throws when no app can handle the URI; any exception is turned into a
            // toast instead of propagating.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Toaster.showShortRes(context, R.string.toast_can_not_open_url);
            }
        } else if (item.getItemId() == R.id.copy) {
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(url);
            Toaster.showShortRes(context, R.string.toast_url_copied);
        } else {
            return false;
        }
        // The mode is never finished here, so it stays open after either action until the user
        // dismisses it.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the URL stops a later mode that was not given one from reusing this URL.
        url = null;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

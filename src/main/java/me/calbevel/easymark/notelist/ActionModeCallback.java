/*
 * Connects a support-library contextual action mode to an ActionListener. onCreateActionMode gives
 * the delete, move and pack items their icons and hides move when RepositoryDbMigrator counts no
 * repositories. Clicks on those three items go to the matching listener method, and its result
 * decides whether the mode finishes. isActive reports whether the mode is currently between
 * creation and destruction.
 */
package me.calbevel.easymark.notelist;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import me.calbevel.easymark.R;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.widget.StandardIconDrawable;

class ActionModeCallback implements android.support.v7.view.ActionMode.Callback
{
    private boolean menuActive = false;

    private ActionListener listener;
    private Context context;

    /**
     * The context is used only to build the item icons in onCreateActionMode. The listener may be
     * null, in which case clicks on the three known items are consumed without effect.
     */
    public ActionModeCallback(Context context, ActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public boolean onActionItemClicked(android.support.v7.view.ActionMode actionMode, MenuItem menuItem) {
        
        // Known items return true even when there is no listener. actionMode.finish() is called only
        // when the listener returns true.
        switch (menuItem.getItemId()) {
            case R.id.delete:

                if (listener != null && listener.onDelete())
                    actionMode.finish();

                return true;
            
            case R.id.pack:

                if (listener != null && listener.onPack())
                    actionMode.finish();

                return true;
            
            case R.id.move:

                if (listener != null && listener.onMove())
                    actionMode.finish();

                return true;
                
            // Unknown ids return false, so this callback does not report the click as handled.
            default:
                return false;
        }
    }

    /**
     * Returning false tells the action mode that the menu was not changed here; all menu setup
     * happens once, in onCreateActionMode.
     */
    @Override
    public boolean onPrepareActionMode(android.support.v7.view.ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onCreateActionMode(android.support.v7.view.ActionMode actionMode, Menu menu) {
        // The findItem results are used without a null check, so the menu given to the mode must
        // already contain delete, move and pack.
        menu.findItem(R.id.delete).setIcon(new StandardIconDrawable(context, R.string.icon_delete, R.color.icons).actionBar());
        menu.findItem(R.id.move).setIcon(new StandardIconDrawable(context, R.string.icon_move, R.color.icons).actionBar());
        menu.findItem(R.id.pack).setIcon(new StandardIconDrawable(context, R.string.icon_pack, R.color.icons).actionBar());

        if (RepositoryDbMigrator.getRepositoryCount() < 1)
            menu.findItem(R.id.move).setVisible(false);
        
        // Set here and cleared in onDestroyActionMode, so isActive is true only between the two.
        menuActive = true;
        // Returning true lets the action mode start; returning false would abort it.
        return true; 
    }

    @Override
    public void onDestroyActionMode(android.support.v7.view.ActionMode actionMode) {
        menuActive = false;
    }

    public boolean isActive() {
        return menuActive;
    }

    /**
     * Returning true makes the callback call actionMode.finish(), and false leaves the mode untouched.
     */
    public interface ActionListener {

        boolean onDelete();

        boolean onPack();

        boolean onMove();
    }
}

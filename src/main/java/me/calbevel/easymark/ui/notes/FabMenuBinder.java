package me.calbevel.easymark.ui.notes;

import android.app.Activity;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;

import me.calbevel.easymark.notes.presenter.NotesPresenter;

/**
 * Wires the floating menu's main button: a tap opens the menu, and a tap on the open menu's button
 * starts a new plain note. A tap outside closes the menu.
 */
public class FabMenuBinder {

    public static void bind(Activity activity, final FloatingActionMenu menu, final NotesPresenter presenter) {
        menu.setClosedOnTouchOutside(true);
        menu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menu.isOpened()) {
                    menu.close(true);
                    presenter.createNote("", "");
                } else {
                    menu.open(true);
                }
            }
        });
    }
}

package me.calbevel.easymark.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Provide a static utility to add fragment.
 */
public class FragmentUtils {

    /**
     * Add fragment into the given container.
     */
    public static void addFragment(FragmentManager fm, Fragment fragment, int containerId) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(containerId, fragment);
        // commit() schedules the transaction; it throws IllegalStateException if the manager's
        // state is already saved.
        ft.commit();
    }

}

/*
 * Keeps the tag list's vertical scroll offset across state saves. The fragment updates it on each
 * scroll, it is written to and read from a Bundle under one key, and apply hands it back to the
 * view.
 */
package me.calbevel.easymark.ui.tagmanager;

import android.os.Bundle;

import com.hannesdorfmann.mosby3.mvp.viewstate.RestorableViewState;

public class TagManagerViewState implements RestorableViewState<TagManagerView>
{
    private int scrollTop = 0;

    public void setScrollTop(int scrollTop) {
        this.scrollTop = scrollTop;
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        outState.putInt("TagManagerViewState-SCROLLTOP", scrollTop);
    }

    /**
     * A null bundle yields null instead of this, and a missing key restores 0.
     */
    @Override
    public RestorableViewState<TagManagerView> restoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState == null){
            return null;
        }

        scrollTop = savedInstanceState.getInt("TagManagerViewState-SCROLLTOP", 0);
        return this;
    }

    @Override
    public void apply(TagManagerView view, boolean retained) {
        view.scrollTo(scrollTop);
    }
}

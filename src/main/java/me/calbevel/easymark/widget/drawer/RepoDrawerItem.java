/*
 * A searchable drawer item that uses its own repo layout and, after the base binding, ellipsizes
 * the description text in the middle so both ends of a long value stay visible.
 */
package me.calbevel.easymark.widget.drawer;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import me.calbevel.easymark.R;

public class RepoDrawerItem extends SearchableDrawerItem<RepoDrawerItem> {
    @Override
    public int getLayoutRes() {
        return R.layout.repo_draweritem_layout;
    }

    @Override
    public void onPostBindView(com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem, View view) {
        super.onPostBindView(drawerItem, view);
        TextView description = (TextView)view.findViewById(R.id.material_drawer_description);
        description.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }
}

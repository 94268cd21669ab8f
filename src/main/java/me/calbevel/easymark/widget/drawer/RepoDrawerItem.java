package me.calbevel.easymark.widget.drawer;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import me.calbevel.easymark.R;

public class RepoDrawerItem extends SearchableDrawerItem<RepoDrawerItem> {
    @Override
    public int ˊ() {
        return R.layout.repo_draweritem_layout;
    }

    @Override
    public void ʻ(com.mikepenz.materialdrawer.oO.o.o_2 viewHolder, View view) {
        super.ʻ(viewHolder, view);
        TextView description = (TextView)view.findViewById(R.id.material_drawer_description);
        // A middle ellipsis keeps both the start and the end of a long description visible.
        description.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }
}

/*
 * Sets the layout, installs the toolbar as the action bar with its title and up arrow, and adds
 * TagManagerFragment to the content container unless one is already there. The up arrow simply
 * finishes the activity, which returns to whatever screen started it.
 */
package me.calbevel.easymark.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import me.calbevel.easymark.R;
import me.calbevel.easymark.ui.tagmanager.TagManagerFragment;
import me.calbevel.easymark.util.FragmentUtils;

/**
 * Screen of the tag manager: a toolbar with the way back, and TagManagerFragment below it.
 */
public class TagManagerActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TagManagerActivity.class));
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tagmanager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.tagmanager_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A recreated activity gets its fragment back from the fragment manager.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tagmanager_content);
        // Adding the fragment every time would stack a second one on top of the restored one after
        // a rotation.
        if (fragment == null) {
            FragmentUtils.addFragment(getSupportFragmentManager(), new TagManagerFragment(), R.id.tagmanager_content);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

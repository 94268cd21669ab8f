/*
 * Helpers for the note editor screen. scrollToCursor animates a ScrollView so the cursor's line
 * stays inside the area between the toolbar and the optional markdown bar. hideView fades a view
 * out and then removes it from layout. showShareMenu offers text or image sharing in a bottom
 * sheet. handleScrollDirection collapses or expands the action bar once the scroll has moved far
 * enough. Its scroll tracking lives in static fields, so every caller in the process shares one
 * threshold and one last position.
 */
package me.calbevel.easymark.editor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.app.ActionBar;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ScrollView;

import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder;
import com.github.rubensousa.bottomsheetbuilder.BottomSheetItemClickListener;

import me.calbevel.easymark.R;
import me.calbevel.easymark.activity.BaseMvpActivity;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.markup.Note;
import me.calbevel.easymark.editor2.EditorView;
import me.calbevel.easymark.widget.StandardIconDrawable;

public class EditViewHelper {

    /**
     * Lazily set to the action bar height on the first call that sees it as 0, then kept for the
     * life of the process.
     */
    private static int scrollThreshold;
    /**
     * Scroll position at the last toolbar toggle; 0 counts as "not yet recorded".
     */
    private static int lastScrollY;
    private static boolean firstRun = true;

    /**
     * Kept so a new scroll is not started while the previous one is still running.
     */
    private ObjectAnimator scrollAnimator;

    /**
     * @param header   Toolbar
     * @param bodyText Edit text field
     * @param scroller Document scroller
     * @param menubar  Markdown menu bar
     */
    public void scrollToCursor(Toolbar header, final EditText bodyText,
                               ScrollView scroller, View menubar) {
        // Skipping here keeps cursor moves during an animation from stacking animators on the same
        // scroller.
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            return;
        }
        int cursor = bodyText.getSelectionStart();
        // layout can be null if text is not yet laid out
        Layout layout = bodyText.getLayout();
        if (layout == null) {
            return;
        }
        // ascent is negative in a Layout, so baseline + ascent is the top edge of the cursor's
        // line; adding the EditText's and its parent's Y moves it into the scroller's content
        // coordinates.
        int line = layout.getLineForOffset(cursor);
        int ascent = layout.getLineAscent(line);
        int baseline = layout.getLineBaseline(line);
        int lineCenter = (int) (baseline + ascent + bodyText.getY() + ((View) bodyText.getParent()).getY());
        Rect bounds = new Rect();
        scroller.getLocalVisibleRect(bounds);
        if (AppPreferences.isMarkdownToolbarShown()) {
            int bottomBarHeight = menubar.getHeight();
            // A height below 1 means the bar has not been measured yet, so the dimension resource
            // stands in for it.
            if (bottomBarHeight < 1) {
                bottomBarHeight = (int) menubar.getContext().getResources().getDimension(R.dimen.edit_markdownbar_height);
            }
            bounds.bottom -= bottomBarHeight;
        }
        // The visible area is pulled up by the toolbar height, or only by its own top if that is
        // smaller; e.g. header 56 and top 30 gives top 0, while top 100 gives top 44.
        if (bounds.top >= header.getHeight()) {
            bounds.offset(0, -header.getHeight());
        } else {
            bounds.offset(0, -bounds.top);
        }
        if (!bounds.contains(0, lineCenter)) {
            // distance is negative when the line sits above the area. Example: bounds 0..800, line
            // at 900, topSpace 48 gives distance 100 and a target scrollY of 148.
            int distance = lineCenter - bounds.bottom;
            float topSpace = header.getContext().getResources().getDimension(R.dimen.edit_autoscroll_bottom_space);
            scrollAnimator = ObjectAnimator.ofInt(scroller, "scrollY",
                    new int[]{(int) (bounds.top + distance + topSpace)});
            // Focus is taken off the text while scrolling and given back when the animation ends.
            scrollAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    bodyText.clearFocus();
                    super.onAnimationStart(animator);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    bodyText.requestFocus();
                    super.onAnimationEnd(animator);
                }
            });
            scrollAnimator.setDuration(400);
            scrollAnimator.start();
        }
    }

    /**
     * Does nothing for a null view or a negative duration. An earlier hide animation on the same
     * view is cancelled first, so only one runs at a time.
     */
    public static void hideView(final View v, int duration) {
        if (v == null || duration < 0) {
            return;
        }
        Object tagObj = v.getTag(R.id.TAG_HideAnimation);
        if (tagObj != null && tagObj instanceof AlphaAnimation) {
            ((AlphaAnimation) tagObj).cancel();
            v.setTag(R.id.TAG_HideAnimation, null);
        }
        AlphaAnimation anim = new AlphaAnimation(2f, 0f);
        anim.setDuration(duration);
        // Fill-after keeps the final frame applied until the view is set to GONE.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the tag marks the view as having no hide in progress.
                v.setVisibility(View.GONE);
                v.setTag(R.id.TAG_HideAnimation, null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        v.setTag(R.id.TAG_HideAnimation, anim);
        v.startAnimation(anim);
    }

    /**
     * The share menu is inflated into a detached MenuBuilder only to feed the bottom sheet items.
     * Text sharing sends getText, while image sharing opens the preview with the markdown text
     * and the note root.
     */
    public static void showShareMenu(final Context context, final EditorView content, final Note note) {
        final MenuBuilder menu = new MenuBuilder(context);
        SupportMenuInflater inflater = new SupportMenuInflater(context);
        inflater.inflate(R.menu.menu_share, menu);

        // Both items get icons drawn from string resources, tinted with the editor icon color.
        menu.findItem(R.id.action_share_as_text).setIcon(new StandardIconDrawable(context, R.string.icon_share_menu_text, R.color.edit_icon).actionBar());
        menu.findItem(R.id.action_share_as_image).setIcon(new StandardIconDrawable(context, R.string.icon_share_menu_image, R.color.edit_icon).actionBar());

        new BottomSheetBuilder(context)
                .setMode(0)
                .setMenu(menu)
                .setItemClickListener(new BottomSheetItemClickListener() {
                    @Override
                    public void onBottomSheetItemClick(MenuItem menuItem) {
                        // Items are matched by id; any other id does nothing.
                        if (menuItem.getItemId() == R.id.action_share_as_text) {
                            EditorUtils.shareText(context, content.getText());
                        } else if (menuItem.getItemId() == R.id.action_share_as_image) {
                            EditorUtils.openPreview(context, content.getTitle(),
                                    content.getText(), note.getRoot());
                        }
                    }
                })
                .createDialog()
                .show();
    }

    /**
     * Does nothing without an action bar. The first call with no recorded position only stores
     * newY.
     */
    public static void handleScrollDirection(int newY, ActionBar inside, BaseMvpActivity activity) {
        if (inside == null) {
            return;
        }
        if (scrollThreshold == 0) {
            scrollThreshold = inside.getHeight();
        }
        if (lastScrollY == 0) {
            lastScrollY = newY;
            return;
        }
        int deltaY = newY - lastScrollY;
        // Moves smaller than the threshold leave lastScrollY alone, so small steps add up. With
        // threshold 56 and last 100, newY 170 gives delta 70 and collapses the bar; newY 130 gives
        // -40 and does nothing.
        if (Math.abs(deltaY) >= scrollThreshold) {
            if (deltaY > 0) {
                if (inside.isShowing()) {
                    activity.collapseToolbar();
                }
            } else {
                if (!inside.isShowing()) {
                    activity.expandToolbar();
                }
            }
            // If the new position is 0, the next call treats it as unrecorded and only stores its
            // position.
            lastScrollY = newY;
        }
    }
}

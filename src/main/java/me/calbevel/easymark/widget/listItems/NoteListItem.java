/*
 * Turns a NoteEntry into a note card row for FastAdapter, filed under a month taken from the
 * note's sort time. bindView reads the display preferences to decide which info, title and content
 * views show. It then fills the preview text and first image and queries the database to toggle
 * the upload marker. A static search query, shared by every item, is highlighted in the title and
 * preview on the next bind after setSearchQuery. unbindView clears the texts and cancels the image
 * load so a recycled holder carries nothing over.
 */
package me.calbevel.easymark.widget.listItems;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.mikepenz.fastadapter.items.ModelAbstractItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.filter.transform.BrightnessFilterTransformation;
import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.storage.base.TagList;
import me.calbevel.easymark.database.CloudTask;
import me.calbevel.easymark.about.ThemeHelper;

import org.litepal.crud.DataSupport;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Note list item.
 */
public class NoteListItem extends ModelAbstractItem<NoteEntry, NoteListItem, NoteListItem.ViewHolder> {

    /**
     * Month label in yyyy-MM form, set once in the constructor from the note's sort time.
     */
    public String monthTitle;
    /**
     * Year times 100 plus Calendar.MONTH, which counts from 0; for example, a March sort time in
     * year Y gives Y*100 + 2.
     */
    public long monthKey;
    /**
     * Milliseconds of the last selection; deselecting leaves the old value in place, and 0 means
     * the item was never selected.
     */
    public long lastSelectedTime = 0;

    private static PrettyTime prettyTime;
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.getDefault());
    private static final SimpleDateFormat monthFormat = new SimpleDateFormat(
            "yyyy-MM", Locale.getDefault());

    /**
     * Holds one query for all items rather than one per item; null or empty turns highlighting
     * off.
     */
    private static String searchQuery;

    private static PrettyTime getPrettyTime() {
        if (prettyTime == null) {
            prettyTime = new PrettyTime();
        }
        return prettyTime;
    }

    public static void setSearchQuery(String query) {
        searchQuery = query;
    }

    public NoteListItem(NoteEntry noteEntry) {
        super(noteEntry);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getModel().getSortTime());
        setMonthTitle(monthFormat.format(calendar.getTime()));
        setMonthKey(calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH));
    }

    @Override
    public NoteListItem withSetSelected(boolean selected) {
        if (selected) {
            lastSelectedTime = System.currentTimeMillis();
        }
        return super.withSetSelected(selected);
    }

    private NoteListItem setMonthTitle(String monthTitle) {
        this.monthTitle = monthTitle;
        return this;
    }

    private NoteListItem setMonthKey(long monthKey) {
        this.monthKey = monthKey;
        return this;
    }

    /** Highlights the search query in the text and returns a CharSequence **/
    private static CharSequence highlightKeyword(String text) {
        if (TextUtils.isEmpty(searchQuery) || TextUtils.isEmpty(text)) {
            return text;
        }

        // Pattern.quote makes characters such as . or * in the query match literally, and
        // UNICODE_CASE extends case folding beyond ASCII.
        final Matcher matcher = Pattern.compile(Pattern.quote(searchQuery),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
        // Only the first occurrence is coloured. The query is matched ignoring case in the text
        // itself, so the span's indexes are the text's own.
        if (!matcher.find()) {
            return text;
        }
        final SpannableString spannable = new SpannableString(text);
        spannable.setSpan(
                new ForegroundColorSpan(Color.parseColor("#e53935")),
                matcher.start(), matcher.end(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        // Stays true only when the info layout is hidden, and in that case the content view gets
        // one extra line.
        boolean infoHidden = true;
        /* visibility of info_layout. */
        if ( (AppPreferences.isShowRepoInList() || AppPreferences.isShowTagsInList() ||
                AppPreferences.isShowModifyTimeInList()) &&
                ((AppPreferences.isShowModifyTimeInList() || AppPreferences.isShowRepoInList()) ||
                        //When only show tag:
                        //visible the layout when there is tags
                        (getModel().getMeta() != null && getModel().hasTags())
                )
                ) {
            // The info layout shows when modify time or repository display is on, or when only
            // tags are on and the note has meta with tags; with only tags on and an untagged note,
            // it is hidden. Visibility is checked first, so an unchanged view skips the setter.
            if (holder.mInfoLayout.getVisibility() != View.VISIBLE)
                holder.mInfoLayout.setVisibility(View.VISIBLE);
            infoHidden = false;
        }
        else {
            if (holder.mInfoLayout.getVisibility() != View.GONE)
                holder.mInfoLayout.setVisibility(View.GONE);
        }
        if (!infoHidden) {
            if (AppPreferences.isShowModifyTimeInList()) {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(getModel().getModifiedTime());
                boolean validDate =
                        System.currentTimeMillis() - getModel().getModifiedTime() < 7 * 24 * 3600 * 1000;
                if (validDate) {
                    try {
                        // Recent times read as relative phrases from PrettyTime; any exception
                        // from it falls back to the yyyy-MM-dd date.
                        holder.mDateView.setText(
                                getPrettyTime().format(calendar));
                    }
                    catch (Exception ignored) {
                        holder.mDateView.setText(dayFormat.format(calendar.getTime()));
                    }
                }
                else {
                    holder.mDateView.setText(dayFormat.format(calendar.getTime()));
                }
            }

            if (AppPreferences.isShowRepoInList() || AppPreferences.isShowTagsInList()) {
                // The same describe() text serves both the repository and the tags options; when
                // neither is on, the view keeps whatever unbind left.
                holder.mRepoView.setText(getModel().describe());
            }
        }

        // A null name counts as empty, so it takes the titled branch and shows a blank, visible
        // title.
        String noteName = getModel().getName() == null ? "" : getModel().getName();
        // Untitled notes hide the title and show the content in the primary colour with three
        // lines, or four if the info layout is hidden; titled notes get two or three lines in the
        // secondary colour.
        if (noteName.startsWith("untitled-")) {
            if (holder.mTitleView.getVisibility() != View.GONE)
                holder.mTitleView.setVisibility(View.GONE);
            holder.mContentView.setTextColor(
                    ContextCompat.getColor(holder.rootView.getContext(), R.color.colorPrimaryText));
            holder.mContentView.setMaxLines(3 + (infoHidden ? 1 : 0));
        }
        else {
            if (holder.mTitleView.getVisibility() != View.VISIBLE)
                holder.mTitleView.setVisibility(View.VISIBLE);
            holder.mTitleView.setText(highlightKeyword(noteName));
            holder.mContentView.setTextColor(
                    ContextCompat.getColor(holder.rootView.getContext(), R.color.colorSecondaryText));
            holder.mContentView.setMaxLines(2 + (infoHidden ? 1 : 0));
        }

        /* Let subclass to init data. */
        onBindExtra(holder);

        /* clear glide */
        Glide.clear(holder.mImageView);
        // Glide.clear just above cancels any load still pending for this recycled ImageView. A
        // locked repository whose lock has timed out shows a placeholder and no image in place of
        // the note's text.
        if (getModel().getSource().isLocked() && AppPreferences.isLockTimedOut()) {
            holder.mContentView.setText(R.string.notelist_placeholder_lock_note);
            if (holder.mImageView.getVisibility() != View.GONE)
                holder.mImageView.setVisibility(View.GONE);
        }
        else {
            // With no tag list, neither preview text nor image is set here, so both stay as the
            // last unbind left them.
            TagList tags = getModel().getTags();
            if (tags != null) {
                bindPreview(holder, tags);
            }
        }

        // Runs a LitePal query on every bind, fetching only the noteid column of the first
        // CloudTask row for this note; a row shows the upload status view, and no row hides it.
        boolean hasCloudTask = DataSupport.where("noteid = ?", getModel().getId())
                .select("noteid").findFirst(CloudTask.class) != null;
        if (hasCloudTask && holder.mUploadStatus.getVisibility() != View.VISIBLE) {
            holder.mUploadStatus.setVisibility(View.VISIBLE);
        }
        else if (!hasCloudTask && holder.mUploadStatus.getVisibility() != View.GONE) {
            holder.mUploadStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Hook for subclasses, called after the title and line count are set but before the preview
     * text, which may overwrite any content text set here.
     */
    protected void onBindExtra(ViewHolder holder) {
        // empty
    }

    private void bindPreview(ViewHolder holder, TagList list) {
        final CharSequence previewContent = getPreviewText(holder.getContext(), list);
        holder.mContentView.setText(previewContent);

        if (list.items == null || list.items.length <= 0) {
            if (holder.mImageView.getVisibility() != View.GONE)
                holder.mImageView.setVisibility(View.GONE);
            return;
        }

        if (holder.mImageView.getVisibility() != View.VISIBLE)
            holder.mImageView.setVisibility(View.VISIBLE);

        // Only the first item is loaded, as a file inside the repository directory. Night mode
        // adds a brightness filter of -0.2. Both branches show an error image on failure, crop to
        // fill the view, and show a tenth-size thumbnail first.
        if (ThemeHelper.isNightMode()) {
            Glide
                .with(holder.mImageView.getContext())
                .load(new File(getModel().getSource().getRepoDir(), list.items[0]))
                .bitmapTransform(new Transformation[] {
                        new BrightnessFilterTransformation(holder.getContext(), -0.2F),
                })
                .error(R.mipmap.image_load_failed)
                .centerCrop()
                .thumbnail(0.1F)
                .into(holder.mImageView);
        }
        else {
            Glide
                .with(holder.mImageView.getContext())
                .load(new File(getModel().getSource().getRepoDir(), list.items[0]))
                .error(R.mipmap.image_load_failed)
                .centerCrop()
                .thumbnail(0.1F)
                .into(holder.mImageView);
        }
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);

        holder.mTitleView.setText(null);
        holder.mDateView.setText(null);
        holder.mRepoView.setText("");
        holder.mContentView.setText(null);
        holder.mImageView.setImageDrawable(null);

        // Cancels any image request still running so its result cannot land in the holder after
        // the holder is reused.
        Glide.clear(holder.mImageView);
    }

    @Override
    public ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * With no raw text, the preview is a placeholder: the empty-note string when there are no
     * items, or the image-note string when there is at least one. Otherwise the raw text is
     * returned with the search query highlighted.
     */
    private CharSequence getPreviewText(Context context, TagList list) {
        if (TextUtils.isEmpty(list.rawValue)) {
            if (list.items == null || list.items.length < 1) {
                return context.getString(R.string.notelist_placeholder_empty_note);
            }
            else {
                return context.getString(R.string.notelist_placeholder_image_note);
            }
        }
        return highlightKeyword(list.rawValue);
    }

    public static String getSearchQuery() {
        return searchQuery;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        NoteListItem that = (NoteListItem) obj;
        // Items are equal when they wrap notes with equal ids, whatever their month or selection
        // fields; hashCode uses the same id, so the two stay consistent.
        return this.getModel().getId().equals(that.getModel().getId());
    }

    @Override
    public int hashCode() {
        return this.getModel().getId().hashCode();
    }

    @Override
    public int getType() {
        return R.id.fastadapter_note_item_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_note_item;
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.title)
        TextView mTitleView;
        @BindView(R.id.modifydate)
        TextView mDateView;
        @BindView(R.id.repo)
        TextView mRepoView;
        @BindView(R.id.content)
        TextView mContentView;
        @BindView(R.id.imageview)
        ImageView mImageView;
        @BindView(R.id.card_bg)
        LinearLayout mCardBGView;
        @BindView(R.id.upload_status)
        View mUploadStatus;
        @BindView(R.id.info_layout)
        View mInfoLayout;
        @BindView(R.id.info_layout_upshadow)
        View mInfoLayoutShadow;

        View rootView;

        public ViewHolder(View view) {
            super(view);
            this.rootView = view;
            ButterKnife.bind(this, rootView);
        }

        private Context getContext() {
            return rootView.getContext();
        }
    }
}

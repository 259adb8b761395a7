/*
 * Caches the child views of one grid cell so an adapter looks them up once and then fills the cell
 * through chained setters. The constructor probes the inflated layout for a root and four optional
 * children by fixed ids, and records which ones it found. Every setter checks that record first
 * and does nothing when its child is absent, so one holder serves layouts that omit a title,
 * subtitle, thumbnail or checkbox. Setters return the holder, and the selector getters fall back
 * to -1, false or null when there is no checkbox.
 */
package com.galviro.backupmyphoto.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galviro.backupmyphoto.R;

public class GridItemViewHolder {
    /**
     * Each flag is true exactly when the matching view field below was found, so it can stand in
     * for a null check on that field.
     */
    private boolean mHasTitle     = false;
    private boolean mHasSubTitle  = false;
    private boolean mHasThumbnail = false;
    private boolean mHasSelector  = false;

    private View mRoot;
    private TextView mTitle;
    private TextView mSubTitle;
    private ImageView mThumbnail;
    private CheckBox mSelector;

    /**
     * A view found under one of the child ids must be of the type it is cast to, or the cast
     * throws ClassCastException. A missing child leaves its field null and its flag false.
     */
    public GridItemViewHolder(View convert_view) {
        mRoot = convert_view.findViewById(R.id.gridItem_Root);

        View title = convert_view.findViewById(R.id.gridItem_Title);

        if (title != null) {
            mTitle    = (TextView)title;
            mHasTitle = true;
        }

        View sub_title = convert_view.findViewById(R.id.gridItem_SubTitle);

        if (sub_title != null) {
            mSubTitle    = (TextView)sub_title;
            mHasSubTitle = true;
        }

        View thumbnail = convert_view.findViewById(R.id.gridItem_Thumbnail);

        if (thumbnail != null) {
            mThumbnail    = (ImageView)thumbnail;
            mHasThumbnail = true;
        }

        View selector = convert_view.findViewById(R.id.gridItem_Selector);

        if (selector != null) {
            mSelector    = (CheckBox)selector;
            mHasSelector = true;
        }
    }

    public View getRootView() {
        return mRoot;
    }

    public TextView getTitleView() {
        return mTitle;
    }

    public TextView getSubTitleView() {
        return mSubTitle;
    }

    public ImageView getThumbnailView() {
        return mThumbnail;
    }

    public CheckBox getSelectorView() {
        return mSelector;
    }

    public boolean hasTitle() {
        return mHasTitle;
    }

    public boolean hasSubTitle() {
        return mHasSubTitle;
    }

    public boolean hasSelector() {
        return mHasSelector;
    }

    public boolean hasThumbnail() {
        return mHasThumbnail;
    }

    /**
     * Uses the root view directly with no presence check, so the layout must contain gridItem_Root
     * before this is called.
     */
    public GridItemViewHolder setBackgroundRes(int resource) {
        getRootView().setBackgroundResource(resource);

        return this;
    }

    public GridItemViewHolder setTitle(String title) {
        if (hasTitle()) {
            getTitleView().setText(title);
        }

        return this;
    }

    public GridItemViewHolder setTitleVisibility(int visibility) {
        if (hasTitle()) {
            getTitleView().setVisibility(visibility);
        }

        return this;
    }

    public GridItemViewHolder setSubTitle(String sub_title) {
        if (hasSubTitle()) {
            getSubTitleView().setText(sub_title);
        }

        return this;
    }

    public GridItemViewHolder setSubTitleMaxLines(int max_lines) {
        if (hasSubTitle()) {
            getSubTitleView().setMaxLines(max_lines);
        }

        return this;
    }

    public GridItemViewHolder setSelectorVisibility(int visibility) {
        if (hasSelector()) {
            getSelectorView().setVisibility(visibility);
        }

        return this;
    }

    /**
     * Returns -1 when there is no checkbox. That value differs from View.VISIBLE, INVISIBLE and
     * GONE, so callers can tell a missing selector from a hidden one.
     */
    public int getSelectorVisibility() {
        if (hasSelector()) {
            return getSelectorView().getVisibility();
        }

        return -1;
    }

    public GridItemViewHolder setSelectorChecked(boolean checked) {
        if (hasSelector()) {
            getSelectorView().setChecked(checked);
        }

        return this;
    }

    public boolean isSelectorChecked() {
        if (hasSelector()) {
            return getSelectorView().isChecked();
        }

        return false;
    }

    /**
     * The tag is stored on the checkbox itself, so a listener set through
     * setSelectorOnClickListener can read it back from the clicked view.
     */
    public GridItemViewHolder setSelectorTag(Object tag) {
        if (hasSelector()) {
            getSelectorView().setTag(tag);
        }

        return this;
    }

    public Object getSelectorTag() {
        if (hasSelector()) {
            return getSelectorView().getTag();
        }

        return null;
    }

    public GridItemViewHolder setSelectorOnClickListener(View.OnClickListener listener) {
        if (hasSelector()) {
            getSelectorView().setOnClickListener(listener);
        }

        return this;
    }

    public GridItemViewHolder setThumbnailBitmap(Bitmap bitmap) {
        if (hasThumbnail()) {
            getThumbnailView().setImageBitmap(bitmap);
        }

        return this;
    }
}

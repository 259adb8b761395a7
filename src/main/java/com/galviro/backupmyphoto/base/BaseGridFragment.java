/*
 * Builds a grid screen in code, with no layout file. A root frame holds a large progress bar and a
 * container with the grid and its empty text, and only one of the two is visible at a time.
 * setGridShown swaps them, with or without a fade. setGridAdapter and setEmptyText store their
 * values so that a view created later picks them up. onDestroyView drops every view reference,
 * while the adapter and the text stay.
 */
package com.galviro.backupmyphoto.base;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Grid counterpart of ListFragment: a grid with an empty text, and a progress indicator shown in
 * its place until the grid is shown. The adapter is kept, so a retained fragment re-attaches it
 * when its view is created again.
 */
public abstract class BaseGridFragment extends SherlockFragment {

    /**
     * Outlives the views, so onCreateView can attach it again.
     */
    private ListAdapter mAdapter;
    private GridView mGridView;
    private TextView mEmptyView;
    private View mProgressContainer;
    private View mGridContainer;
    private CharSequence mEmptyText;
    /**
     * Records whether the grid or the progress bar is showing, and is reset with each new or
     * destroyed view so that the first setGridShown(true) switches.
     */
    private boolean mGridShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Context context = getActivity();
        final int match = FrameLayout.LayoutParams.MATCH_PARENT;
        final int wrap = FrameLayout.LayoutParams.WRAP_CONTENT;

        FrameLayout root = new FrameLayout(context);

        // Serves as the progress container, centred at its natural size.
        mProgressContainer = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        root.addView(mProgressContainer, new FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER));

        FrameLayout gridContainer = new FrameLayout(context);

        mEmptyView = new TextView(context);
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setText(mEmptyText);
        gridContainer.addView(mEmptyView, new FrameLayout.LayoutParams(match, match));

        mGridView = new GridView(context);
        // The grid hides itself and shows this text whenever its adapter is empty or absent.
        mGridView.setEmptyView(mEmptyView);
        // Forwards clicks to onGridItemClick with the parent cast, since the parent is always this
        // grid.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onGridItemClick((GridView) parent, view, position, id);
            }
        });
        gridContainer.addView(mGridView, new FrameLayout.LayoutParams(match, match));

        mGridContainer = gridContainer;
        // Starts hidden, so the progress bar shows first.
        mGridContainer.setVisibility(View.GONE);
        root.addView(mGridContainer, new FrameLayout.LayoutParams(match, match));

        // The progress shows until the grid is shown; a kept adapter is shown again at once.
        mGridShown = false;

        // A kept adapter is shown at once and without the fade. With no adapter the progress bar
        // stays until a subclass calls setGridShown.
        if (mAdapter != null) {
            mGridView.setAdapter(mAdapter);
            setGridShownNoAnimation(true);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that setters called between views only store their values, and setGridShown
        // does nothing until a new view exists.
        mGridShown = false;
        mGridView = null;
        mEmptyView = null;
        mProgressContainer = null;
        mGridContainer = null;
        super.onDestroyView();
    }

    /**
     * Called when an item of the grid is clicked.
     */
    public void onGridItemClick(GridView grid, View view, int position, long id) {
    }

    public GridView getGridView() {
        return mGridView;
    }

    public void setGridAdapter(ListAdapter adapter) {
        mAdapter = adapter;

        // Without a view the adapter is only stored, and onCreateView attaches it later.
        if (mGridView != null) {
            mGridView.setAdapter(adapter);
        }
    }

    public void setEmptyText(CharSequence text) {
        mEmptyText = text;

        // Before the view exists the text is only stored, and onCreateView applies it.
        if (mEmptyView != null) {
            mEmptyView.setText(text);
        }
    }

    public boolean isGridShown() {
        return mGridShown;
    }

    public void setGridShown(boolean shown) {
        setGridShown(shown, true);
    }

    public void setGridShownNoAnimation(boolean shown) {
        setGridShown(shown, false);
    }

    private void setGridShown(boolean shown, boolean animate) {
        // A repeated call with the same state does nothing, so a fade never restarts. Before a
        // view exists the call is ignored and the state is not recorded.
        if (mGridShown == shown || mGridView == null) {
            return;
        }

        mGridShown = shown;

        // Example: shown true makes the grid container incoming and the progress bar outgoing.
        View incoming = shown ? mGridContainer : mProgressContainer;
        View outgoing = shown ? mProgressContainer : mGridContainer;

        if (animate) {
            outgoing.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            incoming.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        } else {
            // Clears any leftover fade, so a switch made right after an animated one is not still
            // fading.
            outgoing.clearAnimation();
            incoming.clearAnimation();
        }

        // Visibility changes at once in both cases, and the animation only covers the change.
        outgoing.setVisibility(View.GONE);
        incoming.setVisibility(View.VISIBLE);
    }
}

/*
 * Changes the visibility of the bar's button, ad view and container together, and fades in
 * whichever view is being revealed. Each public method makes one such change, and callers pick the
 * one that matches whether an ad should show.
 */
package com.galviro.backupmyphoto.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.galviro.backupmyphoto.R;

/**
 * Swaps the bottom bar between its button and its ad view. Visibility is set at once, so callers
 * can test it right afterwards; the fade only dresses the change.
 */
public class AnimationCollection {

    private final Context mContext;
    private final Button mButton;
    private final AdView mAdView;
    private final FrameLayout mContainer;

    public AnimationCollection(Context context, Button button, AdView adView, FrameLayout container) {
        mContext = context;
        mButton = button;
        mAdView = adView;
        mContainer = container;
    }

    /**
     * The container stays visible to hold the button.
     */
    public void hideAdViewAndShowButton() {
        mAdView.setVisibility(View.GONE);
        mContainer.setVisibility(View.VISIBLE);
        show(mButton);
    }

    /**
     * The container gets the fade instead of the button, so the whole bar fades in.
     */
    public void showButtonAndFlashContainer() {
        mButton.setVisibility(View.VISIBLE);
        show(mContainer);
    }

    /**
     * The container is made visible first, so the ad view fades in inside a visible parent.
     */
    public void hideButtonAndShowAdView() {
        mButton.setVisibility(View.GONE);
        mContainer.setVisibility(View.VISIBLE);
        show(mAdView);
    }

    /**
     * @param hideContainer True to hide the bottom bar too, when no ad is there to fill it.
     */
    public void hideButton(boolean hideContainer) {
        mButton.setVisibility(View.GONE);

        // With false the container keeps its current state, and nothing is faded.
        if (hideContainer) {
            mContainer.setVisibility(View.GONE);
        }
    }

    private void show(View view) {
        view.setVisibility(View.VISIBLE);
        // The view is made visible before the fade starts, because a fade on a gone view would not
        // be drawn.
        view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
    }
}

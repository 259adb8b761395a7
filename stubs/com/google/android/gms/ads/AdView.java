/*
 * Stand-in for the Google Mobile Ads banner view (an ad service, not part of this project).
 * A plain view that never loads an ad, so its listener is never told of one.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends plain View, unlike the real AdView, which is a ViewGroup that hosts the ad content.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /* No ad is ever loaded, so the listener is never called and need not be kept. */
    public void setAdListener(AdListener adListener) {
    }

    /* No ad service here: the request is dropped and no ad is ever loaded. */
    public void loadAd(AdRequest adRequest) {
    }

    /**
     * pause, resume and destroy do nothing here, whereas the library pauses, resumes and releases
     * the loaded ad.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}

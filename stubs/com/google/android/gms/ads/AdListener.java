/*
 * Stand-in for the Google Mobile Ads listener (an ad service, not part of this project).
 * The stand-in AdView never loads an ad, so onAdLoaded is never called by it.
 */
package com.google.android.gms.ads;

/**
 * Only onAdLoaded is declared here, while the real AdListener also has failed, opened and closed
 * callbacks.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}

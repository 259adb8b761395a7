/*
 * Stand-in for the Google Mobile Ads request (an ad service, not part of this project).
 * It carries nothing: the stand-in AdView never loads an ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    /**
     * This Builder offers only build(), while the real one also sets keywords, content URL and
     * extras first.
     */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

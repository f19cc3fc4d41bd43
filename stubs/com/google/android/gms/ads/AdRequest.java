package com.google.android.gms.ads;

/**
 * Stand-in for Google's ads (no ad network here): a request carries nothing.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

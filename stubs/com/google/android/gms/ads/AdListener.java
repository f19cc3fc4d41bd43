package com.google.android.gms.ads;

/**
 * Stand-in for Google's ads (no ad network here): told when an ad has loaded or failed to.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

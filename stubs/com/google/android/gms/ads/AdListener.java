// Stand-in for the Google Mobile Ads SDK (not served by the registry): the banner callbacks the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}

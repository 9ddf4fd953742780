// Stand-in for the Google Mobile Ads SDK (not served by the registry): why a banner did not fill.
package com.google.android.gms.ads;

public class LoadAdError
{
    public LoadAdError(int code, String message) {
    }
}

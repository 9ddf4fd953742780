// Stand-in for the Google Mobile Ads SDK (not served by the registry): a banner size.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize
{
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}

// Stand-in for the Google Mobile Ads SDK (not served by the registry): the initialisation callback.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener
{
    void onInitializationComplete(InitializationStatus status);
}

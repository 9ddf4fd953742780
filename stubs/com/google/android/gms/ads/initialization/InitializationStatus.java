// Stand-in for the Google Mobile Ads SDK (not served by the registry): the status initialisation would report.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus
{
}

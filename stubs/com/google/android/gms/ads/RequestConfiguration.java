// Stand-in for the Google Mobile Ads SDK (not served by the registry): the test-device setting.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration
{
    public static class Builder
    {
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}

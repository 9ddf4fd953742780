package com.alvario.easyview.remote;

import com.alvario.ezlib.CacheType;

/**
 * The cloud account that waits on the permission request 30003; actMain reconnects it when the
 * request returns.
 */
public class DeviceRequest {

    public static CacheType.ScanLevel pendingType = CacheType.ScanLevel.NONE;
}

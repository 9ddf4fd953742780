package com.alvario.easyview.remote;

/**
 * What NetTransfer.resolveEntry tells of a remote path: the label of its device for a list row.
 */
public class DeviceEntry {

    public final String label;

    public DeviceEntry(String label) {
        this.label = label;
    }
}

package com.alvario.easyview.settings;

/**
 * App-wide values the settings layer reads: the plain-file switch for the files the app writes
 * itself, the list position kept across a restart, and the storage mapper for stored paths.
 */
public final class ViewerApp {
    /** The settings file and the device list are written as plain text. */
    public static boolean plainConfig = true;
    /** The list position of tab 0 to restore once, -1 when none. */
    public static int selectedPosition = -1;

    private static final ViewerApp instance = new ViewerApp();
    private final StorageMapper storageMapper = new StorageMapper();

    private ViewerApp() {
    }

    public static ViewerApp getInstance() {
        return instance;
    }

    public StorageMapper getStorageMapper() {
        return storageMapper;
    }

    /** Whether the user may turn images in text off; this edition allows it. */
    public static boolean allowImageToggle() {
        return true;
    }

    /**
     * Maps a stored path whose storage root has gone onto the storage now present. Paths are
     * stored with their #SD / #EXT_SD / #USB tokens (PathHelper), so a stored path needs no remap
     * and this gives "" (keep the entry as it is).
     */
    public static class StorageMapper {
        public String mapPath(String path) {
            return "";
        }
    }
}

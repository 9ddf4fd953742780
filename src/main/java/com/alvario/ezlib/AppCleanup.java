package com.alvario.ezlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a custom file order per folder for the session. The first listing of a folder fixes its
 * order; later listings of the same folder are returned in that order, with new files at the end.
 */
public final class AppCleanup {
    private static final Map<String, List<String>> orders = new HashMap<>();

    private AppCleanup() {
    }

    public static synchronized List<String> applyOrder(String folder, List<String> files) {
        if (files == null) return null;
        List<String> order = orders.get(folder);
        if (order == null) {
            orders.put(folder, new ArrayList<>(files));
            return files;
        }
        List<String> result = new ArrayList<>();
        for (String f : order) {
            if (files.contains(f)) result.add(f);
        }
        for (String f : files) {
            if (!result.contains(f)) result.add(f);
        }
        orders.put(folder, new ArrayList<>(result));
        return result;
    }

    public static synchronized void resetOrder(String folder) {
        orders.remove(folder);
    }

    public static synchronized void cleanUp() {
        orders.clear();
    }
}

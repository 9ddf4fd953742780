package com.alvario.ezlib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a shuffled file order per folder for the session (the image viewer's file shuffle). The
 * first listing of a folder is shuffled once; later listings of the same folder are returned in
 * that order, with new files at the end, so next and previous stay each other's inverse.
 */
public final class AppCleanup {
    private static final Map<String, List<String>> orders = new HashMap<>();

    private AppCleanup() {
    }

    public static synchronized List<String> applyOrder(String folder, List<String> files) {
        if (files == null) return null;
        List<String> order = orders.get(folder);
        if (order == null) {
            order = new ArrayList<>(files);
            Collections.shuffle(order);
            orders.put(folder, order);
            return new ArrayList<>(order);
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

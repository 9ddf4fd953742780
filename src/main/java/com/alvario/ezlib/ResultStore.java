package com.alvario.ezlib;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Search results handed from the search thread to the screen: the worker adds, the reader opens
 * the store, takes the entries and closes it again. Each entry is its own key, so entries come
 * out in key order.
 */
class ResultStore {

    private final ReentrantLock lock = new ReentrantLock();
    private final ImageIndex entries = new ImageIndex();

    public void add(String entry) {
        lock.lock();
        try {
            entries.put(entry, entry);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Waits at most one second for the worker; false when the store could not be taken.
     */
    public boolean open() {
        try {
            return lock.tryLock(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    public ImageIndex getEntries() {
        return entries;
    }

    public void close() {
        lock.unlock();
    }

    public void clear() {
        lock.lock();
        try {
            entries.clear();
        } finally {
            lock.unlock();
        }
    }
}

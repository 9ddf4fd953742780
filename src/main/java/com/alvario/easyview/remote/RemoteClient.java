package com.alvario.easyview.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * One connection to a remote device (FTP, SFTP, SMB, WebDAV or a cloud drive). Paths are the
 * device's own, starting with "/", without the device key that the app's paths start with.
 * Calls come from NetTransfer's single worker thread, one at a time.
 */
public interface RemoteClient {

    /**
     * A row of a remote folder listing.
     */
    class Entry {
        public final String name;
        public final boolean directory;
        public final long size;
        public final long modified;

        public Entry(String name, boolean directory, long size, long modified) {
            this.name = name;
            this.directory = directory;
            this.size = size;
            this.modified = modified;
        }
    }

    /**
     * Told the bytes moved so far; returns false to stop the transfer.
     */
    interface Progress {
        boolean onBytes(long done);
    }

    void connect() throws IOException;

    boolean isConnected();

    List<Entry> list(String dir) throws IOException;

    /**
     * Null when the path does not exist.
     */
    Entry stat(String path) throws IOException;

    void download(String path, OutputStream out, Progress progress) throws IOException;

    void upload(InputStream in, long length, String path, Progress progress) throws IOException;

    void delete(String path, boolean directory) throws IOException;

    void rename(String from, String to) throws IOException;

    void mkdir(String path) throws IOException;

    void close();

    /**
     * Copies in to out in 64 KB steps, telling progress after each step. Throws
     * InterruptedIOException when progress asks to stop.
     */
    static long pipe(InputStream in, OutputStream out, Progress progress) throws IOException {
        byte[] buf = new byte[65536];
        long done = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            done += n;
            if (progress != null && !progress.onBytes(done)) {
                throw new java.io.InterruptedIOException("stopped");
            }
        }
        out.flush();
        return done;
    }

    /**
     * Joins a device folder and a name with one "/".
     */
    static String child(String dir, String name) {
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }
}

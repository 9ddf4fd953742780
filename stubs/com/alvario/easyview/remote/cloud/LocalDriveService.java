/*
 * STAND-IN, not a real cloud service. Google Drive, Dropbox and OneDrive are sign-in services
 * that cannot be had here, so each is replaced by a plain local folder under the app's files
 * folder ("cloud/<service>"). This base class serves that folder through the same RemoteClient
 * calls the real devices answer; signing in is a flag the user's consent sets.
 */
package com.alvario.easyview.remote.cloud;

import android.content.Context;

import com.alvario.easyview.remote.RemoteClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class LocalDriveService implements RemoteClient {

    /** The drives signed in while the app runs: signing in only sets this flag. */
    private static final Set<String> signedIn = new HashSet<>();

    private final File root;
    private final String folder;
    private boolean connected = false;

    protected LocalDriveService(Context context, String folder) {
        this.folder = folder;
        root = new File(new File(context.getFilesDir(), "cloud"), folder);
    }

    /** The local folder that stands for the drive's root. */
    public File getRoot() {
        return root;
    }

    public boolean isSignedIn() {
        return signedIn.contains(folder);
    }

    public void signIn() {
        signedIn.add(folder);
    }

    public void signOut() {
        signedIn.remove(folder);
    }

    private File file(String path) throws IOException {
        File f = new File(root, path.startsWith("/") ? path.substring(1) : path);
        if (!f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            throw new IOException("outside the drive: " + path);
        }
        return f;
    }

    @Override
    public void connect() throws IOException {
        if (!isSignedIn()) throw new IOException("not signed in");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("no drive folder");
        connected = true;
    }

    @Override
    public boolean isConnected() {
        return connected && isSignedIn();
    }

    @Override
    public List<Entry> list(String dir) throws IOException {
        File[] files = file(dir).listFiles();
        if (files == null) throw new IOException("not a folder: " + dir);
        List<Entry> rv = new ArrayList<>();
        for (File f : files) {
            rv.add(new Entry(f.getName(), f.isDirectory(), f.isDirectory() ? 0L : f.length(), f.lastModified()));
        }
        return rv;
    }

    @Override
    public Entry stat(String path) throws IOException {
        File f = file(path);
        if (!f.exists()) return null;
        return new Entry(f.getName(), f.isDirectory(), f.isDirectory() ? 0L : f.length(), f.lastModified());
    }

    @Override
    public void download(String path, OutputStream out, Progress progress) throws IOException {
        try (InputStream in = new FileInputStream(file(path))) {
            RemoteClient.pipe(in, out, progress);
        }
    }

    @Override
    public void upload(InputStream in, long length, String path, Progress progress) throws IOException {
        try (OutputStream out = new FileOutputStream(file(path))) {
            RemoteClient.pipe(in, out, progress);
        }
    }

    @Override
    public void delete(String path, boolean directory) throws IOException {
        if (!file(path).delete()) throw new IOException("cannot delete: " + path);
    }

    @Override
    public void rename(String from, String to) throws IOException {
        if (!file(from).renameTo(file(to))) throw new IOException("cannot rename: " + from);
    }

    @Override
    public void mkdir(String path) throws IOException {
        File f = file(path);
        if (!f.isDirectory() && !f.mkdirs()) throw new IOException("cannot create: " + path);
    }

    @Override
    public void close() {
        connected = false;
    }
}

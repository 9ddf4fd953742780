package com.alvario.easyview.remote;

import com.alvario.ezlib.CacheType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

/**
 * SMB device over jcifs-ng. The device's init path is the share path ("share/folder"), so the
 * app's device root is that share folder. SMB allows SMB1 up to SMB 2.1; SMB2 asks for SMB 2 at
 * least. A user given as "DOMAIN\\user" logs into that domain.
 */
public class SmbSupport implements RemoteClient {

    private final CacheType device;
    /**
     * Null when not connected.
     */
    private CIFSContext context;
    private String baseUrl;

    public SmbSupport(CacheType device) {
        this.device = device;
    }

    public static boolean isSupported() {
        return true;
    }

    @Override
    public void connect() throws IOException {
        // Releases any earlier context before a new one is built.
        close();
        Properties props = new Properties();
        props.setProperty("jcifs.smb.client.minVersion",
                device.getType() == CacheType.ScanLevel.SMB2 ? "SMB202" : "SMB1");
        // Values in milliseconds: 30 s for a response and 15 s to connect.
        props.setProperty("jcifs.smb.client.responseTimeout", "30000");
        props.setProperty("jcifs.smb.client.connTimeout", "15000");
        CIFSContext ctx;
        try {
            ctx = new BaseContext(new PropertyConfiguration(props));
        } catch (CIFSException e) {
            throw new NetTransfer.RemoteException(-1000, String.valueOf(e.getMessage()));
        }
        String user = device.getUserId();
        String domain = "";
        int slash = user.indexOf('\\');
        if (slash > 0) {
            domain = user.substring(0, slash);
            user = user.substring(slash + 1);
        }
        // An empty user name connects as a guest instead of with NTLM credentials.
        if (!user.isEmpty()) {
            ctx = ctx.withCredentials(new NtlmPasswordAuthenticator(domain, user, device.getPassword()));
        } else {
            ctx = ctx.withGuestCrendentials();
        }
        String share = device.getInitPath().replace('\\', '/');
        while (share.startsWith("/")) share = share.substring(1);
        if (!share.isEmpty() && !share.endsWith("/")) share += "/";
        String url = "smb://" + device.getHost() + (device.getPort() > 0 ? ":" + device.getPort() : "") + "/" + share;
        // Set before the existence check so that close() can release the context if the check
        // fails.
        context = ctx;
        baseUrl = url;
        try (SmbFile root = new SmbFile(url, ctx)) {
            // This RemoteException is an IOException, so the catch below closes the context and
            // rethrows it unchanged.
            if (!root.exists()) throw new NetTransfer.RemoteException(-1004, "no share: " + url);
        } catch (SmbAuthException e) {
            close();
            throw new NetTransfer.RemoteException(-1001, String.valueOf(e.getMessage()));
        } catch (IOException e) {
            close();
            // Keeps the code of a RemoteException; other I/O failures become -1000.
            throw e instanceof NetTransfer.RemoteException ? e : new NetTransfer.RemoteException(-1000, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public boolean isConnected() {
        // Only shows that connect ran; no traffic is sent.
        return context != null;
    }

    /**
     * Leading slashes are removed because baseUrl already ends in "/". Folders get a trailing "/",
     * as jcifs expects. For example, "/a/b" as a directory gives baseUrl + "a/b/", and "/" gives
     * baseUrl itself.
     */
    private SmbFile file(String path, boolean directory) throws IOException {
        String rel = path;
        while (rel.startsWith("/")) rel = rel.substring(1);
        if (directory && !rel.isEmpty() && !rel.endsWith("/")) rel += "/";
        return new SmbFile(baseUrl + rel, context);
    }

    @Override
    public List<Entry> list(String dir) throws IOException {
        List<Entry> rv = new ArrayList<>();
        try (SmbFile folder = file(dir, true)) {
            for (SmbFile f : folder.listFiles()) {
                String name = f.getName();
                // jcifs reports folder names with a trailing "/", which is used as the folder flag
                // and then stripped.
                boolean isDir = name.endsWith("/");
                if (isDir) name = name.substring(0, name.length() - 1);
                rv.add(new Entry(name, isDir, isDir ? 0L : f.length(), f.lastModified()));
                // Each child SmbFile is closed once its row has been read.
                f.close();
            }
        } catch (SmbAuthException e) {
            // Authentication failures get -1001; other IOExceptions pass through as they are.
            throw new NetTransfer.RemoteException(-1001, String.valueOf(e.getMessage()));
        }
        return rv;
    }

    @Override
    public Entry stat(String path) throws IOException {
        try (SmbFile f = file(path, false)) {
            // A missing path gives null, as the interface asks.
            if (!f.exists()) return null;
            boolean isDir = f.isDirectory();
            return new Entry(path.substring(path.lastIndexOf('/') + 1), isDir, isDir ? 0L : f.length(), f.lastModified());
        }
    }

    @Override
    public void download(String path, OutputStream out, Progress progress) throws IOException {
        try (SmbFile f = file(path, false); InputStream in = f.getInputStream()) {
            RemoteClient.pipe(in, out, progress);
        }
    }

    @Override
    public void upload(InputStream in, long length, String path, Progress progress) throws IOException {
        try (SmbFile f = file(path, false); OutputStream out = f.getOutputStream()) {
            RemoteClient.pipe(in, out, progress);
        }
    }

    @Override
    public void delete(String path, boolean directory) throws IOException {
        try (SmbFile f = file(path, directory)) {
            // The flag picks the trailing-slash URL form that a folder needs.
            f.delete();
        }
    }

    @Override
    public void rename(String from, String to) throws IOException {
        // Both URLs need the same folder or file form, so the source is checked first; a missing
        // source is treated as a file.
        Entry src = stat(from);
        boolean isDir = src != null && src.directory;
        try (SmbFile f = file(from, isDir); SmbFile t = file(to, isDir)) {
            f.renameTo(t);
        }
    }

    @Override
    public void mkdir(String path) throws IOException {
        try (SmbFile f = file(path, true)) {
            // Only created when absent, so an existing folder is not an error.
            if (!f.exists()) f.mkdir();
        }
    }

    @Override
    public void close() {
        // context is cleared before closing, so isConnected is false even if close fails; close
        // errors are ignored.
        CIFSContext ctx = context;
        context = null;
        if (ctx != null) {
            try {
                ctx.close();
            } catch (Exception ignored) {
            }
        }
    }
}

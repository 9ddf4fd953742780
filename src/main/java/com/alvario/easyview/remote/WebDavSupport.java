package com.alvario.easyview.remote;

import com.alvario.ezlib.CacheType;
import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;
import com.github.sardine.impl.SardineException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * WebDAV device over Sardine. The host is either a bare host name, reached as
 * http://host[:port], or a full http(s) URL (port then ignored) whose path is the server root.
 */
public class WebDavSupport implements RemoteClient {

    private final CacheType device;
    private Sardine dav;
    private String baseUrl;

    public WebDavSupport(CacheType device) {
        this.device = device;
    }

    public static boolean isSupported() {
        return true;
    }

    @Override
    public void connect() throws IOException {
        close();
        String host = device.getHost().trim();
        String url;
        if (host.contains("://")) {
            url = host;
        } else {
            url = "http://" + host + (device.getPort() > 0 && device.getPort() != 80 ? ":" + device.getPort() : "");
        }
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        Sardine s = device.getUserId().isEmpty() ? SardineFactory.begin()
                : SardineFactory.begin(device.getUserId(), device.getPassword());
        try {
            s.list(url + "/", 0);
        } catch (SardineException e) {
            s.shutdown();
            throw new NetTransfer.RemoteException(e.getStatusCode() == 401 || e.getStatusCode() == 403 ? -1001 : -1000,
                    String.valueOf(e.getMessage()));
        } catch (IOException e) {
            s.shutdown();
            throw new NetTransfer.RemoteException(-1000, String.valueOf(e.getMessage()));
        }
        dav = s;
        baseUrl = url;
    }

    @Override
    public boolean isConnected() {
        return dav != null;
    }

    private String url(String path, boolean directory) throws IOException {
        StringBuilder sb = new StringBuilder(baseUrl);
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            sb.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        if (directory || sb.length() == baseUrl.length()) sb.append('/');
        return sb.toString();
    }

    @Override
    public List<Entry> list(String dir) throws IOException {
        String folderUrl = url(dir, true);
        String folderPath = URI.create(folderUrl).getPath();
        List<Entry> rv = new ArrayList<>();
        try {
            for (DavResource r : dav.list(folderUrl, 1)) {
                String p = r.getPath();
                if (p.equals(folderPath) || (p + "/").equals(folderPath)) continue;
                long size = r.getContentLength() != null && r.getContentLength() > 0 ? r.getContentLength() : 0L;
                long time = r.getModified() != null ? r.getModified().getTime() : 0L;
                rv.add(new Entry(r.getName(), r.isDirectory(), size, time));
            }
        } catch (SardineException e) {
            throw new NetTransfer.RemoteException(e.getStatusCode() == 401 ? -1001 : -1004, String.valueOf(e.getMessage()));
        }
        return rv;
    }

    @Override
    public Entry stat(String path) throws IOException {
        try {
            List<DavResource> rows = dav.list(url(path, false), 0);
            if (rows.isEmpty()) return null;
            DavResource r = rows.get(0);
            long size = r.getContentLength() != null && r.getContentLength() > 0 ? r.getContentLength() : 0L;
            return new Entry(path.substring(path.lastIndexOf('/') + 1), r.isDirectory(), size,
                    r.getModified() != null ? r.getModified().getTime() : 0L);
        } catch (SardineException e) {
            if (e.getStatusCode() == 404) return null;
            throw e;
        }
    }

    @Override
    public void download(String path, OutputStream out, Progress progress) throws IOException {
        try (InputStream in = dav.get(url(path, false))) {
            RemoteClient.pipe(in, out, progress);
        }
    }

    @Override
    public void upload(InputStream in, long length, String path, Progress progress) throws IOException {
        InputStream counted = new java.io.FilterInputStream(in) {
            long done = 0;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) {
                    done += n;
                    if (progress != null && !progress.onBytes(done)) {
                        throw new java.io.InterruptedIOException("stopped");
                    }
                }
                return n;
            }
        };
        dav.put(url(path, false), counted, null, true, length);
    }

    @Override
    public void delete(String path, boolean directory) throws IOException {
        dav.delete(url(path, directory));
    }

    @Override
    public void rename(String from, String to) throws IOException {
        Entry src = stat(from);
        boolean isDir = src != null && src.directory;
        dav.move(url(from, isDir), url(to, isDir), false);
    }

    @Override
    public void mkdir(String path) throws IOException {
        if (!dav.exists(url(path, true))) dav.createDirectory(url(path, true));
    }

    @Override
    public void close() {
        Sardine s = dav;
        dav = null;
        if (s != null) {
            try {
                s.shutdown();
            } catch (Exception ignored) {
            }
        }
    }
}

/*
 * Implements RemoteClient for a WebDAV server through Sardine. connect builds the base URL from
 * the device host, probes it with a depth-0 listing, and keeps the client only when the probe
 * succeeds. Every other call turns a device path into a percent-encoded URL under baseUrl with
 * url(), and folder URLs end in "/". For https, a subclass swaps in a socket factory built on
 * javax.net.ssl with host-name checking. close shuts the client down and nulls it, and that field
 * is what isConnected reads.
 */
package com.alvario.easyview.remote;

import android.os.Build;

import com.alvario.ezlib.CacheType;
import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.impl.SardineException;
import com.github.sardine.impl.SardineImpl;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * WebDAV device over Sardine. The host is either a bare host name, reached as
 * http://host[:port], or a full http(s) URL (port then ignored) whose path is the server root.
 */
public class WebDavSupport implements RemoteClient {

    private final CacheType device;
    /**
     * Null when not connected. baseUrl never ends in "/".
     */
    private Sardine dav;
    private String baseUrl;

    public WebDavSupport(CacheType device) {
        this.device = device;
    }

    /**
     * https host checks need SSLParameters' endpoint identification, there from Android 7.0.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    @Override
    public void connect() throws IOException {
        // Shuts down any earlier client before a new one is made.
        close();
        String host = device.getHost().trim();
        String url;
        if (host.contains("://")) {
            url = host;
        } else {
            url = "http://" + host + (device.getPort() > 0 && device.getPort() != 80 ? ":" + device.getPort() : "");
        }
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        // With no user name the client sends no credentials.
        Sardine s = device.getUserId().isEmpty() ? new AndroidSardine()
                : new AndroidSardine(device.getUserId(), device.getPassword());
        try {
            // Depth 0 asks only about the root itself, which is enough to test reach and login.
            s.list(url + "/", 0);
        } catch (SardineException e) {
            s.shutdown();
            // HTTP 401 or 403 gives -1001, and other statuses give -1000. The client is shut down
            // because it is not kept.
            throw new NetTransfer.RemoteException(e.getStatusCode() == 401 || e.getStatusCode() == 403 ? -1001 : -1000,
                    String.valueOf(e.getMessage()));
        } catch (IOException e) {
            s.shutdown();
            throw new NetTransfer.RemoteException(-1000, String.valueOf(e.getMessage()));
        }
        // Stored only after the probe succeeds, so a failed connect leaves the client
        // disconnected.
        dav = s;
        baseUrl = url;
    }

    @Override
    public boolean isConnected() {
        return dav != null;
    }

    /**
     * Empty segments from a leading or doubled "/" are skipped. URLEncoder writes spaces as "+",
     * which a URL path would keep literally, so they become "%20". For example, "/My Docs/a b"
     * gives baseUrl + "/My%20Docs/a%20b".
     */
    private String url(String path, boolean directory) throws IOException {
        StringBuilder sb = new StringBuilder(baseUrl);
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            sb.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        // Folders and the root itself end in "/", so "/" maps to baseUrl + "/".
        if (directory || sb.length() == baseUrl.length()) sb.append('/');
        return sb.toString();
    }

    @Override
    public List<Entry> list(String dir) throws IOException {
        String folderUrl = url(dir, true);
        // Only the path part is compared with the paths of the listed resources.
        String folderPath = URI.create(folderUrl).getPath();
        List<Entry> rv = new ArrayList<>();
        try {
            for (DavResource r : dav.list(folderUrl, 1)) {
                String p = r.getPath();
                // A depth-1 listing includes the folder itself; it is skipped whether the server
                // writes it with or without a trailing "/".
                if (p.equals(folderPath) || (p + "/").equals(folderPath)) continue;
                // A missing or non-positive content length, as folders often have, is stored as 0.
                long size = r.getContentLength() != null && r.getContentLength() > 0 ? r.getContentLength() : 0L;
                long time = r.getModified() != null ? r.getModified().getTime() : 0L;
                rv.add(new Entry(r.getName(), r.isDirectory(), size, time));
            }
        } catch (SardineException e) {
            // 401 gives -1001 and other HTTP errors give -1004; non-HTTP IOExceptions pass
            // through.
            throw new NetTransfer.RemoteException(e.getStatusCode() == 401 ? -1001 : -1004, String.valueOf(e.getMessage()));
        }
        return rv;
    }

    @Override
    public Entry stat(String path) throws IOException {
        try {
            List<DavResource> rows = dav.list(url(path, false), 0);
            // An empty answer means the path does not exist, as does a 404 below.
            if (rows.isEmpty()) return null;
            DavResource r = rows.get(0);
            long size = r.getContentLength() != null && r.getContentLength() > 0 ? r.getContentLength() : 0L;
            return new Entry(path.substring(path.lastIndexOf('/') + 1), r.isDirectory(), size,
                    r.getModified() != null ? r.getModified().getTime() : 0L);
        } catch (SardineException e) {
            if (e.getStatusCode() == 404) return null;
            // Other HTTP errors are rethrown as they are.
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
        // Sardine reads the body from a stream, so bytes are counted as it pulls them. A false
        // from progress aborts the upload mid-body. Only the array form of read is counted.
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
        // No content type is given; the known length is passed on.
        dav.put(url(path, false), counted, null, true, length);
    }

    @Override
    public void delete(String path, boolean directory) throws IOException {
        // Folder URLs get the trailing "/".
        dav.delete(url(path, directory));
    }

    @Override
    public void rename(String from, String to) throws IOException {
        // Both URLs need the same folder or file form, so the source is checked first; a missing
        // source is treated as a file.
        Entry src = stat(from);
        boolean isDir = src != null && src.directory;
        // false: an existing target is not overwritten.
        dav.move(url(from, isDir), url(to, isDir), false);
    }

    @Override
    public void mkdir(String path) throws IOException {
        // Checked first so that an existing folder is not an error.
        if (!dav.exists(url(path, true))) dav.createDirectory(url(path, true));
    }

    /**
     * Sardine with its https sockets made through javax.net.ssl: Android's own
     * org.apache.http.conn.ssl classes shadow the ones Apache HttpClient's SSL socket factory
     * needs, so that factory cannot load there.
     */
    private static class AndroidSardine extends SardineImpl {
        AndroidSardine() {
            super();
        }

        AndroidSardine(String user, String password) {
            super(user, password);
        }

        @Override
        protected ConnectionSocketFactory createDefaultSecureSocketFactory() {
            return new TlsSocketFactory();
        }
    }

    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) {
            // A plain, unconnected socket; TLS is layered on after the TCP connect.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            // Reuses the socket HttpClient passes in, if any.
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) sock.bind(localAddress);
            sock.connect(remoteAddress, connectTimeout);
            // Passes the host name rather than the resolved address, so the certificate is checked
            // against the name the user gave.
            return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose is true, so closing the TLS socket also closes the plain one below it.
            SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
            // The TLS layer checks the host name against the certificate.
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            // Handshakes at once, so certificate and name failures show up as connect errors.
            ssl.startHandshake();
            return ssl;
        }
    }

    @Override
    public void close() {
        Sardine s = dav;
        // The field is cleared before shutdown, so isConnected is false even if shutdown fails;
        // its errors are ignored.
        dav = null;
        if (s != null) {
            try {
                s.shutdown();
            } catch (Exception ignored) {
            }
        }
    }
}

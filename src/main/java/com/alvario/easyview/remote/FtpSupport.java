/*
 * An FTP client for the app's remote devices: connect opens and logs in a session and keeps it in
 * a field, and every other operation works on that session. So connect must succeed before list,
 * stat, transfers or file operations are called. Failures throw NetTransfer.RemoteException with a
 * negative code and the server's last reply. list, stat, delete and mkdir can change the server's
 * working folder, which all operations share. Downloads and uploads stream through
 * RemoteClient.pipe and end by reading the server's closing reply.
 */
package com.alvario.easyview.remote;

import com.alvario.ezlib.CacheType;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * FTP device over Apache Commons Net. The device's encoding (the spinner position of the device
 * form) is the control encoding, its passive flag picks passive data connections, and an
 * anonymous device logs in as "anonymous".
 */
public class FtpSupport implements RemoteClient {

    private final CacheType device;
    private final String encoding;
    /**
     * Null until connect finishes and again after close; isConnected tests it, and the other
     * operations assume it is set.
     */
    private FTPClient ftp;

    public FtpSupport(CacheType device, String encoding) {
        this.device = device;
        this.encoding = encoding;
    }

    public static boolean isSupported() {
        return true;
    }

    @Override
    public void connect() throws IOException {
        // Closing first ends any earlier session, so a reconnect never leaves an old one open.
        close();
        FTPClient client = new FTPClient();
        client.setControlEncoding(encoding);
        client.setConnectTimeout(15000);
        client.setDefaultTimeout(30000);
        // A port of zero or less falls back to the standard FTP port 21.
        client.connect(device.getHost(), device.getPort() > 0 ? device.getPort() : FTP.DEFAULT_PORT);
        // The socket can open even when the server's greeting refuses the session, so the
        // greeting's reply code is checked.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            client.disconnect();
            throw new NetTransfer.RemoteException(-1000, "connect: " + client.getReplyString());
        }
        String user = device.isAnonymous() ? "anonymous" : device.getUserId();
        String pass = device.isAnonymous() ? "" : device.getPassword();
        if (!client.login(user, pass)) {
            client.disconnect();
            throw new NetTransfer.RemoteException(-1001, "login: " + client.getReplyString());
        }
        if (device.isPassive()) {
            client.enterLocalPassiveMode();
        } else {
            client.enterLocalActiveMode();
        }
        // Binary type sends file bytes unchanged, with no line-ending conversion.
        client.setFileType(FTP.BINARY_FILE_TYPE);
        // Stored only after every step has passed, so a failed connect leaves the field null and
        // isConnected false.
        ftp = client;
    }

    @Override
    public boolean isConnected() {
        return ftp != null && ftp.isConnected();
    }

    @Override
    public List<Entry> list(String dir) throws IOException {
        // This leaves the server in dir afterwards, which affects later relative paths.
        if (!ftp.changeWorkingDirectory(dir)) {
            throw new NetTransfer.RemoteException(-1004, "cd: " + ftp.getReplyString());
        }
        List<Entry> rv = new ArrayList<>();
        for (FTPFile f : ftp.listFiles()) {
            if (f == null || f.getName().equals(".") || f.getName().equals("..")) continue;
            // An entry without a timestamp gets 0.
            long time = f.getTimestamp() != null ? f.getTimestamp().getTimeInMillis() : 0L;
            rv.add(new Entry(f.getName(), f.isDirectory(), f.getSize(), time));
        }
        return rv;
    }

    @Override
    public Entry stat(String path) throws IOException {
        // For "/a/b.txt" this gives "b.txt"; a path without a slash stays whole.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // A path the server can enter counts as a folder with size and time 0; otherwise a file
        // must list as exactly one entry, and anything else returns null for not found.
        if (ftp.changeWorkingDirectory(path)) {
            return new Entry(name, true, 0L, 0L);
        }
        FTPFile[] files = ftp.listFiles(path);
        if (files == null || files.length != 1 || files[0] == null) return null;
        long time = files[0].getTimestamp() != null ? files[0].getTimestamp().getTimeInMillis() : 0L;
        return new Entry(name, false, files[0].getSize(), time);
    }

    @Override
    public void download(String path, OutputStream out, Progress progress) throws IOException {
        InputStream in = ftp.retrieveFileStream(path);
        if (in == null) throw new NetTransfer.RemoteException(-1010, "retr: " + ftp.getReplyString());
        try {
            RemoteClient.pipe(in, out, progress);
        } catch (IOException e) {
            // The data connection goes first: the server answers ABOR only once its transfer ends.
            in.close();
            ftp.abort();
            throw e;
        }
        // The data stream is closed before completePendingCommand, which reads the server's final
        // reply to the transfer.
        in.close();
        if (!ftp.completePendingCommand()) throw new NetTransfer.RemoteException(-1010, "retr: " + ftp.getReplyString());
    }

    @Override
    public void upload(InputStream in, long length, String path, Progress progress) throws IOException {
        OutputStream out = ftp.storeFileStream(path);
        if (out == null) throw new NetTransfer.RemoteException(-1020, "stor: " + ftp.getReplyString());
        try {
            RemoteClient.pipe(in, out, progress);
        } catch (IOException e) {
            out.close();
            ftp.abort();
            throw e;
        }
        out.close();
        if (!ftp.completePendingCommand()) throw new NetTransfer.RemoteException(-1020, "stor: " + ftp.getReplyString());
    }

    @Override
    public void delete(String path, boolean directory) throws IOException {
        if (directory) {
            // A server refuses to remove the folder it is in, and list / stat step into folders.
            int slash = path.lastIndexOf('/');
            ftp.changeWorkingDirectory(slash > 0 ? path.substring(0, slash) : "/");
        }
        boolean ok = directory ? ftp.removeDirectory(path) : ftp.deleteFile(path);
        if (!ok) throw new NetTransfer.RemoteException(-1030, "delete: " + ftp.getReplyString());
    }

    @Override
    public void rename(String from, String to) throws IOException {
        if (!ftp.rename(from, to)) throw new NetTransfer.RemoteException(-1006, "rename: " + ftp.getReplyString());
    }

    @Override
    public void mkdir(String path) throws IOException {
        // A folder that already exists counts as created when the server can enter it, which also
        // leaves the server in that folder.
        if (!ftp.makeDirectory(path) && !ftp.changeWorkingDirectory(path)) {
            throw new NetTransfer.RemoteException(-1020, "mkdir: " + ftp.getReplyString());
        }
    }

    @Override
    public void close() {
        // The field is cleared before disconnecting, so the object is closed even when logout or
        // disconnect throws; those errors are ignored.
        FTPClient client = ftp;
        ftp = null;
        if (client == null) return;
        try {
            if (client.isConnected()) {
                client.logout();
            }
        } catch (Exception ignored) {
        }
        try {
            client.disconnect();
        } catch (Exception ignored) {
        }
    }
}

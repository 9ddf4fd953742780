/*
 * Implements RemoteClient for an SFTP server through JSch. connect opens a session and an sftp
 * channel with the device's login, and each file call then runs on that one channel. Most calls
 * turn an SftpException into a NetTransfer.RemoteException carrying a code for that operation.
 * connect must succeed before any other call, because those calls use the sftp field directly.
 * close drops both fields, so isConnected turns false and the next connect starts from nothing.
 */
package com.alvario.easyview.remote;

import com.alvario.ezlib.CacheType;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * SFTP device over JSch. The host key is not checked against a known-hosts file (a device has
 * none); the user name and password of the device log in.
 */
public class SftpSupport implements RemoteClient {

    private final CacheType device;
    /**
     * Set together with sftp only after both have connected, and null otherwise.
     */
    private Session session;
    private ChannelSftp sftp;

    public SftpSupport(CacheType device) {
        this.device = device;
    }

    public static boolean isSupported() {
        return true;
    }

    @Override
    public void connect() throws IOException {
        // Closes any earlier session first so that a reconnect does not leave the old one open.
        close();
        try {
            JSch jsch = new JSch();
            // A port of 0 or below falls back to the SSH default. For example, a port of 0 gives
            // 22, and 2222 stays 2222.
            Session s = jsch.getSession(device.getUserId(), device.getHost(), device.getPort() > 0 ? device.getPort() : 22);
            s.setPassword(device.getPassword());
            s.setConfig("StrictHostKeyChecking", "no");
            // Only password-style methods are offered, since the session is given no key.
            s.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            try {
                // Timeout in milliseconds, so 15 s to finish the handshake and login.
                s.connect(15000);
            } catch (JSchException e) {
                String msg = String.valueOf(e.getMessage());
                // The inner catch sets -1001 when the message mentions "Auth" and -1000 otherwise.
                // A RemoteException is not a JSchException, so the outer catch lets it pass.
                throw new NetTransfer.RemoteException(msg.contains("Auth") ? -1001 : -1000, msg);
            }
            ChannelSftp channel;
            try {
                channel = (ChannelSftp) s.openChannel("sftp");
                channel.connect(15000);
            } catch (JSchException e) {
                // The fields are not set yet, so close would not reach this session; it is dropped
                // here before the error goes to the outer catch (-1000).
                s.disconnect();
                throw e;
            }
            // Assigned only after both connects succeed, so a failed connect leaves the client
            // disconnected.
            session = s;
            sftp = channel;
        } catch (JSchException e) {
            throw new NetTransfer.RemoteException(-1000, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public boolean isConnected() {
        // Both layers are checked, since the channel and the session can drop on their own.
        return sftp != null && sftp.isConnected() && session != null && session.isConnected();
    }

    @Override
    public List<Entry> list(String dir) throws IOException {
        try {
            List<Entry> rv = new ArrayList<>();
            Vector<?> rows = sftp.ls(dir);
            for (Object o : rows) {
                ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) o;
                // The ls listing includes the "." and ".." rows, which are not children.
                if (e.getFilename().equals(".") || e.getFilename().equals("..")) continue;
                SftpATTRS a = e.getAttrs();
                // The mtime is in seconds, while Entry uses milliseconds. For example, 60 becomes
                // 60000.
                rv.add(new Entry(e.getFilename(), a.isDir(), a.getSize(), a.getMTime() * 1000L));
            }
            return rv;
        } catch (SftpException e) {
            throw new NetTransfer.RemoteException(-1004, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public Entry stat(String path) throws IOException {
        try {
            SftpATTRS a = sftp.stat(path);
            // The name is the text after the last "/", so "/a/b.txt" gives "b.txt".
            return new Entry(path.substring(path.lastIndexOf('/') + 1), a.isDir(), a.getSize(), a.getMTime() * 1000L);
        } catch (SftpException e) {
            // A missing path gives null, as the interface asks; any other failure gives -1004.
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) return null;
            throw new NetTransfer.RemoteException(-1004, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void download(String path, OutputStream out, Progress progress) throws IOException {
        // try-with-resources closes the stream even when progress stops the copy.
        try (InputStream in = sftp.get(path)) {
            RemoteClient.pipe(in, out, progress);
        } catch (SftpException e) {
            throw new NetTransfer.RemoteException(-1010, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void upload(InputStream in, long length, String path, Progress progress) throws IOException {
        // The remote stream is closed even when pipe throws on a stop request.
        try (OutputStream out = sftp.put(path)) {
            RemoteClient.pipe(in, out, progress);
        } catch (SftpException e) {
            throw new NetTransfer.RemoteException(-1020, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void delete(String path, boolean directory) throws IOException {
        try {
            // The caller's flag picks the call; there is no recursion into a folder's contents
            // here.
            if (directory) sftp.rmdir(path);
            else sftp.rm(path);
        } catch (SftpException e) {
            throw new NetTransfer.RemoteException(-1030, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void rename(String from, String to) throws IOException {
        try {
            sftp.rename(from, to);
        } catch (SftpException e) {
            throw new NetTransfer.RemoteException(-1006, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void mkdir(String path) throws IOException {
        try {
            sftp.mkdir(path);
        } catch (SftpException e) {
            // The failure is ignored when the path now exists (for example, a folder already
            // there), so mkdir repeats without error. stat itself may throw -1004.
            if (stat(path) == null) throw new NetTransfer.RemoteException(-1020, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void close() {
        // The channel is closed before the session that carries it.
        if (sftp != null) sftp.disconnect();
        if (session != null) session.disconnect();
        sftp = null;
        session = null;
    }
}

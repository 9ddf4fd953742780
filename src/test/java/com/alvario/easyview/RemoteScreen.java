package com.alvario.easyview;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheType;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the remote-device tests share: servers on this machine's loopback address only (Apache
 * FtpServer and Apache SSHD in-process, Debian's smbd and rclone's WebDAV server as child
 * processes with their files in a temp folder), and the taps a person makes on the main screen's
 * device strip and device form. Every server takes the user "user" with the password "pw".
 */
public final class RemoteScreen
{
    static final String HOST = "127.0.0.1";

    private RemoteScreen() { }

    public static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName(HOST))) { return s.getLocalPort(); }
    }

    static File write(File dir, String name, byte[] data) throws Exception
    {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return f;
    }

    /** An FTP server on loopback serving root; bytesPerSecond 0 is unthrottled. */
    public static FtpServer ftp(File root, int port, int bytesPerSecond) throws Exception
    {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress(HOST);
        lf.setPort(port);
        DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
        dc.setPassiveAddress(HOST);
        lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
        sf.addListener("default", lf.createListener());
        UserManager um = new PropertiesUserManagerFactory().createUserManager();
        BaseUser u = new BaseUser();
        u.setName("user");
        u.setPassword("pw");
        u.setHomeDirectory(root.getAbsolutePath());
        u.setAuthorities(Arrays.asList(new WritePermission(), new TransferRatePermission(bytesPerSecond, bytesPerSecond)));
        um.save(u);
        sf.setUserManager(um);
        FtpServer server = sf.createServer();
        server.start();
        return server;
    }

    static SshServer sftp(File root, File keyFile) throws Exception
    {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost(HOST);
        sshd.setPort(0);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(keyFile.toPath());
        keys.setAlgorithm("EC");
        sshd.setKeyPairProvider(keys);
        sshd.setPasswordAuthenticator((user, pw, session) -> "user".equals(user) && "pw".equals(pw));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
        return sshd;
    }

    /**
     * Debian's smbd on its own configuration in tmp, share [share] = tmp/share; the login "user"
     * maps to the Unix user running the test, known to samba with the password "pw".
     */
    static Process smbd(File tmp, int port) throws Exception
    {
        for (String d : new String[] { "private", "lock", "state", "cache", "pid", "ncalrpc", "log", "share" }) new File(tmp, d).mkdirs();
        String t = tmp.getAbsolutePath();
        File conf = new File(tmp, "smb.conf");
        String text = "[global]\nworkgroup = WORKGROUP\nserver role = standalone server\n"
                + "smb ports = " + port + "\ninterfaces = " + HOST + "\nbind interfaces only = yes\ndisable netbios = yes\n"
                + "private dir = " + t + "/private\nlock directory = " + t + "/lock\nstate directory = " + t + "/state\n"
                + "cache directory = " + t + "/cache\npid directory = " + t + "/pid\nncalrpc dir = " + t + "/ncalrpc\n"
                + "log file = " + t + "/log/log.%m\npassdb backend = tdbsam:" + t + "/private/passdb.tdb\n"
                + "server min protocol = SMB2_02\nload printers = no\nprinting = bsd\nprintcap name = /dev/null\n"
                + "disable spoolss = yes\nusername map = " + t + "/users.map\n[share]\npath = " + t + "/share\nread only = no\n";
        Files.write(conf.toPath(), text.getBytes("UTF-8"));
        String user = System.getProperty("user.name");
        Files.write(new File(tmp, "users.map").toPath(), (user + " = user\n").getBytes("UTF-8"));
        Process p = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-a", "-s", user).redirectErrorStream(true)
                .redirectOutput(new File(tmp, "smbpasswd.log")).start();
        p.getOutputStream().write("pw\npw\n".getBytes("UTF-8"));
        p.getOutputStream().close();
        if (p.waitFor() != 0) throw new AssertionError("smbpasswd failed: " + new String(Files.readAllBytes(new File(tmp, "smbpasswd.log").toPath())));
        // Its own session: smbd signals its whole process group, which must not be the build's.
        Process smbd = new ProcessBuilder("setsid", smbdPath(), "-F", "--no-process-group", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(tmp, "smbd.log")).start();
        waitForPort(port, smbd);
        return smbd;
    }

    private static String smbdPath()
    {
        return new File("/usr/sbin/smbd").exists() ? "/usr/sbin/smbd" : "smbd";
    }

    /** rclone's WebDAV server on loopback, serving dir. */
    static Process webdav(File dir, File tmp, int port) throws Exception
    {
        Process p = new ProcessBuilder("rclone", "serve", "webdav", dir.getAbsolutePath(), "--addr", HOST + ":" + port,
                "--user", "user", "--pass", "pw", "--dir-cache-time", "0s", "--config", new File(tmp, "rclone.conf").getPath())
                .redirectErrorStream(true).redirectOutput(new File(tmp, "rclone.log")).start();
        waitForPort(port, p);
        return p;
    }

    private static void waitForPort(int port, Process p) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            if (!p.isAlive()) throw new AssertionError("server ended: " + p.exitValue());
            try (Socket s = new Socket(HOST, port)) { return; }
            catch (java.io.IOException e) { Thread.sleep(50); }
        }
        throw new AssertionError("no server on port " + port);
    }

    /** Ends the server and the processes it started. */
    static void stop(Process p) throws Exception
    {
        if (p == null) return;
        java.util.List<ProcessHandle> children = new ArrayList<>();
        p.descendants().forEach(children::add);
        p.destroy();
        if (!p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
        for (ProcessHandle c : children) c.destroy();
    }

    /**
     * A first start: no devices; the cache root is found again (each test has its own app
     * folders, a process has one).
     */
    static void noDevices()
    {
        com.alvario.easyview.settings.PathHelper.cacheRoot = "";
        for (CacheType d : new ArrayList<>(ViewerFacade.getDevices())) ViewerFacade.removeDevice(org.robolectric.RuntimeEnvironment.getApplication(), d);
    }

    /** Runs the main looper until cond holds (background transfers post to it), at most 20 s. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException
    {
        for (int i = 0; i < 400; i++)
        {
            MainScreen.idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // What the screen last told, for the failure message.
        throw new AssertionError("timed out waiting for " + what + " (toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                + ", folder " + ViewerFacade.currentDirectory + ")");
    }

    /** The device strip's add button, then the entry of the menu (ids 40-46 of actMain). */
    static void tapAddMenu(actMain a, int itemId)
    {
        MainScreen.click(a, R.id.btnMainDevice_Add);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        MainScreen.idle();
    }

    /** Fills the in-screen device form and taps OK. */
    static void fillForm(actMain a, String name, String host, int port, String initPath, boolean passive)
    {
        set(a, R.id.edDeviceName, name);
        set(a, R.id.edDeviceHost, host);
        set(a, R.id.edDevicePort, String.valueOf(port));
        set(a, R.id.edDeviceUserID, "user");
        set(a, R.id.edDeviceUserPW, "pw");
        set(a, R.id.edDeviceInitPath, initPath);
        ((CheckBox) a.findViewById(R.id.chkDevicePassive)).setChecked(passive);
        a.btnDeviceAdd_OkClick(null);
        MainScreen.idle();
    }

    static void set(actMain a, int id, String text)
    {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The device rows of the strip, laid out as on the screen. */
    static View deviceRow(actMain a, String name)
    {
        RecyclerView strip = a.findViewById(R.id.lvDevice);
        strip.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 4000, 200);
        for (int i = 0; i < strip.getChildCount(); i++)
        {
            View row = strip.getChildAt(i);
            TextView t = row.findViewById(R.id.txtDeviceName);
            if (t != null && name.contentEquals(t.getText())) return row;
        }
        throw new AssertionError("no device " + name);
    }

    static CacheType device(String name)
    {
        for (CacheType d : ViewerFacade.getDevices()) if (d.getName().equals(name)) return d;
        throw new AssertionError("no device " + name);
    }

    /** Adds a device through the form, taps it in the strip and waits for its listing. */
    static CacheType addAndBrowse(actMain a, int menuId, String name, int port, String initPath, String expect) throws Exception
    {
        tapAddMenu(a, menuId);
        fillForm(a, name, HOST, port, initPath, true);
        CacheType d = device(name);
        deviceRow(a, name).performClick();
        String row = d.getSeq() + "/" + expect;
        waitFor(row, () -> MainScreen.rows(a, R.id.lvFile_File).contains(row));
        return d;
    }

    /** Taps a remote file row and waits for the viewer it starts; returns its intent. */
    static Intent open(actMain a, String row) throws Exception
    {
        MainScreen.tapRow(a, R.id.lvFile_File, row);
        Intent[] next = new Intent[1];
        waitFor("viewer for " + row, () -> (next[0] = MainScreen.started(a)) != null);
        return next[0];
    }
}

/*
 * Serves a temporary folder over FTP on loopback, registers that server as a device in
 * ViewerFacade, and drives NetTransfer jobs against it. Jobs report through a main-looper Handler
 * that keeps only each message code; waitFor runs the looper and polls until a job's success or
 * failure code arrives, and the test then reads the outcome from the transfer's result intent,
 * error code and string lists. The codes fall in blocks of ten by job (5010 listing, 5030 delete,
 * 5040 open, 5050 download copy, 5060 upload), with x0 meaning done and x9 meaning failed.
 * tearDown undoes the device and Wi-Fi-option changes in ViewerFacade so that the next test starts
 * without them.
 */
package com.alvario.easyview.remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.alvario.easyview.RemoteScreen;
import com.alvario.easyview.settings.ContentKind;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.ezlib.CacheType;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the remote jobs rest on, against an FTP server on loopback: the messages a task
 * posts and in which order, the error code a failure leaves for the screen's message, and the
 * Wi-Fi-only options, which refuse before any connection is made.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteRulesTest
{
    /**
     * The folder is new for each test, so the served tree and the local files start with only what
     * setUp writes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Message codes in arrival order. waitFor locks the list itself while it checks two codes, the
     * same lock the synchronized list uses for its own methods.
     */
    private final List<Integer> posted = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only msg.what is kept; anything else a job reports is read back through the NetTransfer
     * getters.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> posted.add(msg.what));
    private final NetTransfer transfer = new NetTransfer();
    private File root;
    private FtpServer server;
    private CacheType device;

    @Before
    public void setUp() throws Exception
    {
        com.alvario.easyview.settings.PathHelper.cacheRoot = "";
        root = tmp.newFolder("ftp");
        write(new File(root, "books"), "a.txt", "remote a");
        int port = RemoteScreen.freePort();
        server = RemoteScreen.ftp(root, port, 0);
        // failureCodes adds a second record on the same port with a different password to get the
        // login failure.
        device = addDevice(port, "pw");
    }

    @After
    public void tearDown()
    {
        // Walks a copy, so removing a device does not change the list the loop is iterating.
        for (CacheType d : new ArrayList<>(ViewerFacade.getDevices())) ViewerFacade.removeDevice(context, d);
        // wifiOnly turns both options on; they are reset here so a failed assertion cannot leave
        // them set.
        ViewerFacade.setNetworkListWifi(false);
        ViewerFacade.setNetworkDownWifi(false);
        server.stop();
    }

    /**
     * Open: 5041 (size known), 5040 with "file_name" the cache copy. Delete: 5031, 5033 for the
     * entry, 5030 with the deleted entries in "file_list". Upload: 5061 then 5060.
     */
    @Test
    public void messageOrder() throws Exception
    {
        // A remote path is the device's seq followed by the path under the served root.
        String file = device.getSeq() + "/books/a.txt";
        transfer.openWithType(context, handler, file, ContentKind.AUTO, false);
        // waitFor returns whichever end code comes first, so this fails if the open reports
        // failure.
        int end = waitFor(5040, 5049);
        assertEquals(5040, end);
        assertEquals(5041, (int) posted.get(0));
        String local = transfer.getResultIntent().getStringExtra("file_name");
        // The local cache copy's path ends with the device-qualified remote path.
        assertTrue(local, local.endsWith(file));
        assertEquals("remote a", new String(Files.readAllBytes(new File(local).toPath()), "UTF-8"));

        posted.clear();
        File up = write(tmp.newFolder("local"), "up.txt", "local up");
        // A device folder as target and a local file as source make this an upload.
        transfer.copyEntries(context, handler, device.getSeq() + "/books", Collections.singletonList(up.getAbsolutePath()));
        assertEquals(5060, waitFor(5060, 5069));
        assertEquals(5061, (int) posted.get(0));
        assertEquals("local up", new String(Files.readAllBytes(new File(root, "books/up.txt").toPath()), "UTF-8"));

        posted.clear();
        transfer.deleteFiles(context, handler, Collections.singletonList(file));
        assertEquals(5030, waitFor(5030, 5039));
        // Exact list: a started message, one message for the single entry, then done, and nothing
        // else.
        assertEquals(Arrays.asList(5031, 5033, 5030), posted);
        assertEquals(Collections.singletonList(file), transfer.getStringList("file_list"));
        assertFalse(new File(root, "books/a.txt").exists());
    }

    /** A wrong password, a missing file and a refused connection each leave their own code. */
    @Test
    public void failureCodes() throws Exception
    {
        transfer.openWithType(context, handler, device.getSeq() + "/books/none.txt", ContentKind.AUTO, false);
        assertEquals(5049, waitFor(5040, 5049));
        assertEquals(-3, transfer.getErrorCode());

        posted.clear();
        // Same server and port, wrong password: the listing fails at login with its own code.
        CacheType wrong = addDevice(device.getPort(), "bad");
        transfer.openFileEntry(context, handler, wrong.getSeq(), false);
        assertEquals(5019, waitFor(5010, 5019));
        assertEquals(-1001, transfer.getErrorCode());

        int closed;
        // Port 0 makes the system pick a free port; closing the socket right away leaves nothing
        // listening there, so connecting is refused.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        posted.clear();
        CacheType nobody = addDevice(closed, "pw");
        transfer.openFileEntry(context, handler, nobody.getSeq(), false);
        assertEquals(5019, waitFor(5010, 5019));
        assertEquals(-1000, transfer.getErrorCode());
    }

    /**
     * Off Wi-Fi, the list and download options refuse with their own codes and touch no server;
     * on Wi-Fi the same listing goes through.
     */
    @Test
    public void wifiOnly() throws Exception
    {
        // A connected mobile network is active, so the Wi-Fi-only checks must refuse.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        ViewerFacade.setNetworkListWifi(true);
        transfer.openFileEntry(context, handler, device.getSeq(), false);
        assertEquals(5019, waitFor(5010, 5019));
        assertEquals(-901, transfer.getErrorCode());

        ViewerFacade.setNetworkListWifi(false);
        ViewerFacade.setNetworkDownWifi(true);
        File target = new File(tmp.getRoot(), "down");
        posted.clear();
        transfer.openWithType(context, handler, device.getSeq() + "/books/a.txt", ContentKind.AUTO, false);
        assertEquals(5049, waitFor(5040, 5049));
        assertEquals(-1012, transfer.getErrorCode());
        posted.clear();
        // A remote source and a local target make this a download, so the download option applies
        // to it, just as it does to open.
        transfer.copyEntries(context, handler, target.getAbsolutePath(), Collections.singletonList(device.getSeq() + "/books/a.txt"));
        assertEquals(5059, waitFor(5050, 5059));
        assertEquals(-1052, transfer.getErrorCode());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        ViewerFacade.setNetworkListWifi(true);
        posted.clear();
        transfer.openFileEntry(context, handler, device.getSeq(), true);
        assertEquals(5010, waitFor(5010, 5019));
        // The served root holds only the books folder, so the listing has exactly one row.
        assertEquals(Collections.singletonList(device.getSeq() + "/books"), paths(transfer.getStringList("file_list")));
    }

    private CacheType addDevice(int port, String password)
    {
        CacheType d = new CacheType();
        d.setType(CacheType.ScanLevel.FTP);
        d.setSeq(CacheType.nextSeq());
        // Port and password go into the name, so the records that failureCodes adds for one server
        // stay apart.
        d.setName("ftp" + port + password);
        d.setHost("127.0.0.1");
        d.setPort(port);
        d.setUserId("user");
        d.setPassword(password);
        d.setPassive(true);
        ViewerFacade.addDevice(d);
        return d;
    }

    private void setNetwork(int type)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a connected network of the given type as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until one of the two end messages is posted; returns it. */
    private int waitFor(int done, int failed) throws InterruptedException
    {
        // At most 400 rounds of 25 ms each, roughly 10 seconds, before giving up.
        for (int i = 0; i < 400; i++)
        {
            // Running the looper delivers posted messages to the handler, which is what adds their
            // codes to the list.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (posted)
            {
                if (posted.contains(done)) return done;
                if (posted.contains(failed)) return failed;
            }
            Thread.sleep(25);
        }
        // The message shows every code that did arrive, to tell a stalled job from a wrong code.
        throw new AssertionError("no " + done + "/" + failed + " in " + posted);
    }

    private static List<String> paths(List<String> rows)
    {
        List<String> out = new ArrayList<>();
        // Each row is a CacheFileHelper record; only its path is compared.
        for (String r : rows) out.add(com.alvario.ezlib.CacheFileHelper.parse(r).getPath());
        return out;
    }

    private static File write(File dir, String name, String text) throws Exception
    {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(text.getBytes("UTF-8")); }
        return f;
    }
}

package com.alvario.easyview;

import android.content.Intent;
import android.widget.PopupMenu;

import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheType;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote devices from the main screen: the device form, and a device of each protocol added, browsed and a
 * file on it opened, against servers on this machine's loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void noDevices()
    {
        RemoteScreen.noDevices();
    }

    /** Add, edit, reorder and delete devices in the form; the list is saved and read back. */
    @Test
    public void deviceForm() throws Exception
    {
        actMain a = MainScreen.start();
        RemoteScreen.tapAddMenu(a, 40);
        RemoteScreen.fillForm(a, "one", "127.0.0.1", 2121, "", true);
        RemoteScreen.tapAddMenu(a, 41);
        RemoteScreen.fillForm(a, "two", "127.0.0.1", 2222, "/home", false);
        assertEquals("[one, two]", names());

        // Edit: long press, menu entry 12, the form comes filled; a new name.
        longPress(a, "two", 12);
        assertEquals("/home", ((android.widget.EditText) a.findViewById(R.id.edDeviceInitPath)).getText().toString());
        RemoteScreen.set(a, R.id.edDeviceName, "second");
        a.btnDeviceAdd_OkClick(null);
        MainScreen.idle();
        assertEquals("[one, second]", names());

        // Move: menu entry 15, the left arrow moves it before "one"; kept when the screen pauses.
        longPress(a, "second", 15);
        a.findViewById(R.id.imgDeviceMoveLeft).performClick();
        MainScreen.idle();
        assertEquals("[second, one]", names());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        MainScreen.idle();
        assertEquals("[second, one]", reloaded());

        // Delete: menu entry 13, confirmed.
        a = MainScreen.start();
        longPress(a, "one", 13);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle();
        assertEquals("[second]", reloaded());
        CacheType d = RemoteScreen.device("second");
        assertEquals(CacheType.ScanLevel.SFTP, d.getType());
        assertEquals(2222, d.getPort());
    }

    /** The device list as a new process reads it back from the app's files. */
    private static String reloaded()
    {
        List<CacheType> kept = new ArrayList<>(ViewerFacade.getDevices());
        for (CacheType d : kept) ViewerFacade.getDevices().remove(d);
        ViewerFacade.getDeviceIndex().clear();
        ViewerFacade.loadSettings(RuntimeEnvironment.getApplication());
        return names();
    }

    @Test
    public void ftpDevice() throws Exception
    {
        File root = tmp.newFolder("ftp");
        RemoteScreen.write(new File(root, "books"), "a.txt", "ftp text".getBytes("UTF-8"));
        int port = RemoteScreen.freePort();
        FtpServer server = RemoteScreen.ftp(root, port, 0);
        try
        {
            browseAndOpen(40, port, "", "ftp text");
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void sftpDevice() throws Exception
    {
        File root = tmp.newFolder("sftp");
        RemoteScreen.write(new File(root, "books"), "a.txt", "sftp text".getBytes("UTF-8"));
        SshServer server = RemoteScreen.sftp(root, new File(tmp.getRoot(), "hostkey"));
        try
        {
            browseAndOpen(41, server.getPort(), "", "sftp text");
        }
        finally
        {
            server.stop(true);
        }
    }

    @Test
    public void smbDevice() throws Exception
    {
        File dir = tmp.newFolder("smb");
        int port = RemoteScreen.freePort();
        Process server = RemoteScreen.smbd(dir, port);
        try
        {
            RemoteScreen.write(new File(dir, "share/books"), "a.txt", "smb text".getBytes("UTF-8"));
            browseAndOpen(42, port, "share", "smb text");
        }
        finally
        {
            RemoteScreen.stop(server);
        }
    }

    @Test
    public void webDavDevice() throws Exception
    {
        File root = tmp.newFolder("dav");
        RemoteScreen.write(new File(root, "books"), "a.txt", "dav text".getBytes("UTF-8"));
        int port = RemoteScreen.freePort();
        Process server = RemoteScreen.webdav(root, tmp.getRoot(), port);
        try
        {
            browseAndOpen(45, port, "", "dav text");
        }
        finally
        {
            RemoteScreen.stop(server);
        }
    }

    /**
     * The Google Drive, Dropbox and OneDrive entries of the add menu: each adds its drive to the
     * strip, signs in (message 30000) and lists the drive, here the stand-ins' local folders; a
     * file on the drive opens in the viewer.
     */
    @Test
    public void cloudDrives() throws Exception
    {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        String[] folders = { "gdrive", "dropbox", "onedrive" };
        int[] menuIds = { 43, 44, 46 };
        CacheType.ScanLevel[] types = { CacheType.ScanLevel.GDRIVE, CacheType.ScanLevel.DROPBOX, CacheType.ScanLevel.ONEDRIVE };
        for (String f : folders) RemoteScreen.write(new File(files, "cloud/" + f), "notes.txt", (f + " notes").getBytes("UTF-8"));
        actMain a = MainScreen.start();
        for (int i = 0; i < folders.length; i++)
        {
            RemoteScreen.tapAddMenu(a, menuIds[i]);
            CacheType d = null;
            for (CacheType c : ViewerFacade.getDevices()) if (c.getType() == types[i]) d = c;
            assertTrue(types[i] + " in the strip", d != null);
            String row = d.getSeq() + "/notes.txt";
            RemoteScreen.waitFor(row, () -> MainScreen.rows(a, R.id.lvFile_File).contains(row));
            Intent viewer = RemoteScreen.open(a, row);
            assertEquals(folders[i] + " notes", new String(Files.readAllBytes(new File(viewer.getStringExtra("file")).toPath()), "UTF-8"));
        }
        assertEquals(3, ViewerFacade.getDevices().size());
    }

    /**
     * Dropbox, then OneDrive from the add menu, each root holding one folder "docs": OneDrive
     * lists its own root, not Dropbox's rows kept from before.
     */
    @Test
    public void secondCloudDriveListsItsOwnRoot() throws Exception
    {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        new File(files, "cloud/dropbox/docs").mkdirs();
        new File(files, "cloud/onedrive/docs").mkdirs();
        actMain a = MainScreen.start();
        CacheType dropbox = addCloudDrive(a, 44, CacheType.ScanLevel.DROPBOX);
        // A tap on Dropbox in the strip lists its root once more.
        RemoteScreen.deviceRow(a, dropbox.getName()).performClick();
        MainScreen.idle();
        addCloudDrive(a, 46, CacheType.ScanLevel.ONEDRIVE);
    }

    /** Adds the drive from the add menu and waits for its folder "docs" in the list. */
    private static CacheType addCloudDrive(actMain a, int menuId, CacheType.ScanLevel type) throws Exception
    {
        RemoteScreen.tapAddMenu(a, menuId);
        CacheType d = null;
        for (CacheType c : ViewerFacade.getDevices()) if (c.getType() == type) d = c;
        String row = d.getSeq() + "/docs";
        RemoteScreen.waitFor(row, () -> MainScreen.rows(a, R.id.lvFile_File).contains(row));
        return d;
    }

    /**
     * Adds the device, opens it from the strip, opens its folder "books" and taps "a.txt": the
     * file is downloaded to the cache and the text viewer starts on that copy.
     */
    private void browseAndOpen(int menuId, int port, String initPath, String text) throws Exception
    {
        actMain a = MainScreen.start();
        CacheType d = RemoteScreen.addAndBrowse(a, menuId, "dev", port, initPath, "books");
        String folder = d.getSeq() + "/books";
        MainScreen.tapRow(a, R.id.lvFile_File, folder);
        RemoteScreen.waitFor(folder + "/a.txt", () -> MainScreen.rows(a, R.id.lvFile_File).contains(folder + "/a.txt"));
        Intent viewer = RemoteScreen.open(a, folder + "/a.txt");
        assertEquals(actViewText.class.getName(), viewer.getComponent().getClassName());
        File local = new File(viewer.getStringExtra("file"));
        assertTrue(local + " under the cache", local.getPath().contains(RuntimeEnvironment.getApplication().getCacheDir().getPath()) || local.getPath().contains("cache"));
        assertEquals(text, new String(Files.readAllBytes(local.toPath()), "UTF-8"));
        // Clearing the cache of the entry deletes the downloaded copy.
        MainScreen.menu(a, R.id.lvFile_File, folder + "/a.txt", 24);
        assertFalse(local.exists());
    }

    private static String names()
    {
        List<String> n = new ArrayList<>();
        for (CacheType d : ViewerFacade.getDevices()) n.add(d.getName());
        return n.toString();
    }

    private static void longPress(actMain a, String name, int itemId)
    {
        RemoteScreen.deviceRow(a, name).performLongClick();
        MainScreen.idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        MainScreen.idle();
    }
}

package com.alvario.easyview;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.alvario.easyview.settings.FileOperation;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheType;
import com.alvario.ezlib.FileListAdapter;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Transfers from the main screen against an FTP server on loopback: copy, move and delete to
 * and from a device through the delete bar and the folder picker, and the progress panel with
 * its cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTransferTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private FtpServer server;
    private int port;

    @Before
    public void setUp() throws Exception
    {
        RemoteScreen.noDevices();
        root = tmp.newFolder("ftp");
        port = RemoteScreen.freePort();
    }

    @After
    public void tearDown()
    {
        if (server != null) server.stop();
    }

    /** Upload a local file, move a remote one down to local storage, delete one on the device. */
    @Test
    public void copyMoveDelete() throws Exception
    {
        RemoteScreen.write(new File(root, "books"), "a.txt", "remote a".getBytes("UTF-8"));
        server = RemoteScreen.ftp(root, port, 0);
        File docs = new File(MainScreen.storage(), "Documents");
        File up = MainScreen.write(docs, "up.txt", "local up");
        actMain a = MainScreen.start();
        CacheType d = RemoteScreen.addAndBrowse(a, 40, "ftp", port, "", "books");
        String books = d.getSeq() + "/books";

        // Copy: local Documents/up.txt, checked in the delete bar, to the device's books folder.
        a.btnDevice_SD_Click(null);
        MainScreen.idle();
        MainScreen.tapRow(a, R.id.lvFile_File, docs.getAbsolutePath());
        check(a, up.getAbsolutePath());
        a.btnToolBar_CopyClick(null);
        pick(a, FileOperation.COPY, books);
        File uploaded = new File(root, "books/up.txt");
        RemoteScreen.waitFor("upload", () -> uploaded.isFile() && uploaded.length() == 8);
        assertEquals("local up", read(uploaded));
        assertTrue(up.isFile());

        // Move: the device's books/a.txt to local Documents.
        RemoteScreen.deviceRow(a, "ftp").performClick();
        RemoteScreen.waitFor(books, () -> MainScreen.rows(a, R.id.lvFile_File).contains(books));
        MainScreen.tapRow(a, R.id.lvFile_File, books);
        RemoteScreen.waitFor(books + "/up.txt", () -> MainScreen.rows(a, R.id.lvFile_File).contains(books + "/up.txt"));
        check(a, books + "/a.txt");
        a.btnToolBar_MoveClick(null);
        pick(a, FileOperation.MOVE, docs.getAbsolutePath());
        File moved = new File(docs, "a.txt");
        RemoteScreen.waitFor("move", () -> moved.isFile() && !new File(root, "books/a.txt").exists());
        assertEquals("remote a", read(moved));

        // Delete: books/up.txt on the device, confirmed.
        RemoteScreen.waitFor("list after move", () -> MainScreen.rows(a, R.id.lvFile_File).contains(books + "/up.txt"));
        check(a, books + "/up.txt");
        a.btnToolBar_DelClick(null);
        MainScreen.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        RemoteScreen.waitFor("delete", () -> !uploaded.exists() && !MainScreen.rows(a, R.id.lvFile_File).contains(books + "/up.txt"));
    }

    /**
     * Opening a large file on a slow server shows the progress panel; its stop button ends the
     * download: the panel closes, the stop is told, no viewer starts and no cache copy is left.
     */
    @Test
    public void progressPanelAndCancel() throws Exception
    {
        RemoteScreen.write(new File(root, "books"), "big.txt", new byte[2 * 1024 * 1024]);
        server = RemoteScreen.ftp(root, port, 128 * 1024);
        actMain a = MainScreen.start();
        CacheType d = RemoteScreen.addAndBrowse(a, 40, "ftp", port, "", "books");
        String books = d.getSeq() + "/books";
        MainScreen.tapRow(a, R.id.lvFile_File, books);
        RemoteScreen.waitFor(books + "/big.txt", () -> MainScreen.rows(a, R.id.lvFile_File).contains(books + "/big.txt"));
        MainScreen.tapRow(a, R.id.lvFile_File, books + "/big.txt");

        View panel = a.findViewById(R.id.layerFtp_Download);
        RemoteScreen.waitFor("progress", () -> panel.getVisibility() == View.VISIBLE && ViewerFacade.getDownloadState().getDone() > 0);
        String shown = ((android.widget.TextView) a.findViewById(R.id.txtDownProgress)).getText().toString();
        assertTrue(shown, shown.endsWith("%"));
        assertEquals("big.txt", ((android.widget.TextView) a.findViewById(R.id.txtDownFile)).getText().toString());

        a.btnFileDown_CancelClick(null);
        MainScreen.idle();
        assertEquals(View.GONE, panel.getVisibility());
        String stopped = a.getString(R.string.msg_ftp_error_down_stop);
        RemoteScreen.waitFor("stop message", () -> stopped.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(MainScreen.started(a));
        File cacheCopy = new File(com.alvario.easyview.settings.PathHelper.cacheRoot, books + "/big.txt");
        assertFalse(cacheCopy.exists());
        assertFalse(new File(cacheCopy.getPath() + ".part").exists());
    }

    /** Checks the row of the path in the file list, as the delete bar's check boxes do. */
    private static void check(actMain a, String path)
    {
        ExpandableListView lv = a.findViewById(R.id.lvFile_File);
        FileListAdapter ad = (FileListAdapter) lv.getExpandableListAdapter();
        for (int g = 0; g < ad.getGroupCount(); g++)
        {
            if (path.equals(MainScreen.path(ad.getItemAt(g, -1))))
            {
                ad.setSelected(g, -1, true);
                return;
            }
        }
        throw new AssertionError("no row " + path + " in " + MainScreen.rows(a, R.id.lvFile_File));
    }

    /** Answers the folder picker that the screen started with the chosen folder. */
    private static void pick(actMain a, FileOperation op, String folder)
    {
        MainScreen.idle();
        Intent picker = MainScreen.started(a);
        assertEquals(actFileManager.class.getName(), picker.getComponent().getClassName());
        assertEquals(op.getCode(), picker.getIntExtra("select_mode", -1));
        shadowOf(a).receiveResult(picker, op.getCode(), new Intent().putExtra("select_folder", folder));
        MainScreen.idle();
    }

    private static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}

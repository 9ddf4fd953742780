/*
 * Checks that settings changed through ViewerFacade, together with the history, favorites and
 * bookmark lists, are written to easyview.ezvcfg in the app's files folder by saveSettings and
 * read back by initRuntime, and that pausing actMain writes that file on its own. keepValues
 * records the three settings the tests change before each test, and putBackValues restores them
 * and empties the lists afterward.
 */
package com.alvario.easyview.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.alvario.easyview.actMain;
import com.alvario.ezlib.CacheFileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsFileTest
{
    private int lineSpace;
    private boolean shuffle;
    private boolean menuFileTop;

    @Before
    public void keepValues()
    {
        // Loading first means the kept values are the ones a fresh start would produce.
        ViewerFacade.initRuntime(RuntimeEnvironment.getApplication());
        lineSpace = ViewerFacade.getLineSpace();
        shuffle = ViewerFacade.isShuffle();
        menuFileTop = ViewerFacade.isMenuFileTop();
    }

    /** Settings and lists live in static fields that outlive a test: put back what the next test expects. */
    @After
    public void putBackValues()
    {
        Context ctx = RuntimeEnvironment.getApplication();
        ViewerFacade.setLineSpace(lineSpace);
        ViewerFacade.setShuffle(shuffle);
        ViewerFacade.setMenuFileTop(menuFileTop);
        // Not recorded in keepValues; hiddenFilesOptionSurvivesRestart turns it on, so it is
        // always reset to off.
        ViewerFacade.setFileSys(false);
        ViewerFacade.clearBookmarks();
        ViewerFacade.clearFavorites(ctx);
        ViewerFacade.clearHistory(ctx);
    }

    /** Settings changed through the facade and the three lists survive a restart in the settings file. */
    @Test
    public void settingsAndListsSurviveRestart() throws Exception
    {
        Context ctx = RuntimeEnvironment.getApplication();
        File docs = new File(Environment.getExternalStorageDirectory(), "Documents");
        docs.mkdirs();
        File book = new File(docs, "book.txt");
        // A real file with content, so the history entry points at something that exists.
        try (FileOutputStream out = new FileOutputStream(book)) { out.write("text".getBytes("UTF-8")); }
        ViewerFacade.setLineSpace(7);
        ViewerFacade.setShuffle(true);
        ViewerFacade.setMenuFileTop(true);
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        ViewerFacade.saveRecentFile(ctx, new File(download, "old.txt").getPath(), false);
        // book.txt is saved after old.txt, so it is the newest entry and must come first in the
        // history after the reload.
        ViewerFacade.saveRecentFile(ctx, book.getPath(), false);
        // A folder path with a trailing slash, the form the favorite is compared against below.
        ViewerFacade.addFavorite(ctx, docs.getPath() + "/", false, false);
        CacheFileHelper mark = CacheFileHelper.parse(book.getPath());
        // The position and the title given below must both come back from the bookmark.
        mark.setPosition(42);
        ViewerFacade.addBookmark(mark.toString(), "Chapter 1");
        ViewerFacade.saveSettings(ctx);

        File cfg = new File(ctx.getFilesDir(), "easyview.ezvcfg");
        String text = new String(Files.readAllBytes(cfg.toPath()), "UTF-8");
        assertTrue(text, text.contains("[TextView]") && text.contains("LineSpace=7") && text.contains("[@History]"));
        // Written back after the clears, so the reload reads exactly what saveSettings wrote,
        // whatever the clear and set calls do to the file meanwhile.
        byte[] saved = Files.readAllBytes(cfg.toPath());

        // A new process: nothing in memory, the file as the last run left it.
        ViewerFacade.clearHistory(ctx);
        ViewerFacade.clearFavorites(ctx);
        ViewerFacade.clearBookmarks();
        ViewerFacade.setLineSpace(1);
        ViewerFacade.setShuffle(false);
        ViewerFacade.setMenuFileTop(false);
        Files.write(cfg.toPath(), saved);
        // Each value was changed in memory before this reload, so every check below can only pass
        // if the value came from the file.
        ViewerFacade.initRuntime(ctx);

        assertEquals(7, ViewerFacade.getLineSpace());
        assertTrue(ViewerFacade.isShuffle());
        assertTrue(ViewerFacade.isMenuFileTop());
        assertEquals(book.getPath(), CacheFileHelper.parse(ViewerFacade.getHistorySelection(true)[0]).getPath());
        // The folder of a book read before is marked in the file list.
        assertEquals(1, ViewerFacade.getFolderColorIndex(ctx, download.getPath() + "/"));
        assertEquals(docs.getPath() + "/", CacheFileHelper.parse(ViewerFacade.getFavoriteSelection(true)[0]).getPath());
        CacheFileHelper back = CacheFileHelper.parse(ViewerFacade.getBookmarkPaths()[0]);
        // All three fields go into one assertion, so a failure shows every one of them.
        assertArrayEquals(new Object[] { book.getPath(), 42, "Chapter 1" },
                new Object[] { back.getPath(), back.getPosition(), back.getTitle() });
    }

    /** The show-hidden-files option is read back from the file at start, so it must be written there too. */
    @Test
    public void hiddenFilesOptionSurvivesRestart()
    {
        Context ctx = RuntimeEnvironment.getApplication();
        ViewerFacade.setFileSys(true);
        ViewerFacade.saveSettings(ctx);
        // Memory now differs from the file, so a true result can only come from reading the file.
        ViewerFacade.setFileSys(false);
        ViewerFacade.initRuntime(ctx);
        assertTrue(ViewerFacade.isFileSys());
    }

    /** A screen going to the background writes the settings file. */
    @Test
    public void pauseWritesSettingsFile() throws Exception
    {
        Context ctx = RuntimeEnvironment.getApplication();
        // setup runs the activity through create, start and resume, so pause below is a real move
        // to the background.
        org.robolectric.android.controller.ActivityController<actMain> c =
                Robolectric.buildActivity(actMain.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Set after setup, so LineSpace=11 can only be in the file if pause wrote it.
        ViewerFacade.setLineSpace(11);
        // There is no saveSettings call here; the pause alone must write the file.
        c.pause();
        String text = new String(Files.readAllBytes(new File(ctx.getFilesDir(), "easyview.ezvcfg").toPath()), "UTF-8");
        assertTrue(text.contains("LineSpace=11"));
    }
}

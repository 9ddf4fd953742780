/*
 * Drives the History, Favorites and Bookmarks tabs of actMain as a user would, through the
 * MainScreen helpers. storage() resets the static lists and settings, and start() opens a fresh
 * screen. Each test fills a list through ViewerFacade or a file-row menu, switches to the tab,
 * reads the rows back as paths, then empties the list with row menu items picked by id.
 */
package com.alvario.easyview;

import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheFileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainListsTest
{
    /** The History tab lists what was read with its read share; delete one, then clear. */
    @Test
    public void historyTab() throws Exception
    {
        File sd = MainScreen.storage();
        File a1 = MainScreen.write(sd, "one.txt", "1");
        File a2 = MainScreen.write(sd, "two.txt", "2");
        actMain a = MainScreen.start();
        // The entry is the parsed path with page 4 and size 10 set, and addHistory gets its
        // toString, so the read position travels with the path.
        CacheFileHelper read = CacheFileHelper.parse(a1.getAbsolutePath());
        read.setPage(4);
        read.setSize(10);
        ViewerFacade.addHistory(a, read.toString(), false, true);
        ViewerFacade.addHistory(a, a2.getAbsolutePath(), false, true);
        MainScreen.click(a, R.id.btnToolBar_History);
        // rows() strips page and size through MainScreen.path; two.txt was added last and is
        // expected on top.
        assertEquals(Arrays.asList(a2.getAbsolutePath(), a1.getAbsolutePath()), MainScreen.rows(a, R.id.lvFile_His));
        ExpandableListView lv = a.findViewById(R.id.lvFile_His);
        TextView size = lv.getChildAt(1).findViewById(R.id.txtFileSize_Group);
        // Either decimal separator is accepted, so the check holds whatever the default locale's
        // number format uses.
        assertTrue(size.getText().toString(), size.getText().toString().matches("50[.,]0%"));

        MainScreen.menu(a, R.id.lvFile_His, a2.getAbsolutePath(), 4);
        assertEquals(Collections.singletonList(a1.getAbsolutePath()), MainScreen.rows(a, R.id.lvFile_His));
        // Item 5 is picked on the single row left, and afterwards the list is empty.
        MainScreen.menu(a, R.id.lvFile_His, a1.getAbsolutePath(), 5);
        assertEquals(0, MainScreen.rows(a, R.id.lvFile_His).size());
    }

    /** Add from the file list, the All/Folder/File filters, remove, clear and default path. */
    @Test
    public void favoritesTab() throws Exception
    {
        File sd = MainScreen.storage();
        File docs = new File(sd, "Documents");
        File txt = MainScreen.write(sd, "fav.txt", "f");
        actMain a = MainScreen.start();
        // Item 1 of a file-list row menu adds that row to favorites, first for a folder and then
        // for a file.
        MainScreen.menu(a, R.id.lvFile_File, docs.getAbsolutePath(), 1);
        MainScreen.menu(a, R.id.lvFile_File, txt.getAbsolutePath(), 1);
        MainScreen.click(a, R.id.btnToolBar_Favor);
        assertEquals(2, MainScreen.rows(a, R.id.lvFile_Favor).size());
        MainScreen.click(a, R.id.btnFavor_Folder);
        assertEquals(Collections.singletonList(docs.getAbsolutePath()), MainScreen.rows(a, R.id.lvFile_Favor));
        MainScreen.click(a, R.id.btnFavor_File);
        assertEquals(Collections.singletonList(txt.getAbsolutePath()), MainScreen.rows(a, R.id.lvFile_Favor));
        MainScreen.click(a, R.id.btnFavor_All);
        assertEquals(2, MainScreen.rows(a, R.id.lvFile_Favor).size());

        MainScreen.menu(a, R.id.lvFile_Favor, txt.getAbsolutePath(), 2);
        assertEquals(Collections.singletonList(docs.getAbsolutePath()), MainScreen.rows(a, R.id.lvFile_Favor));
        // Item 0 on the folder comes before the clear with item 3, because the restart below
        // expects the file list to open in Documents after the favorites are empty.
        MainScreen.menu(a, R.id.lvFile_Favor, docs.getAbsolutePath(), 0);
        MainScreen.menu(a, R.id.lvFile_Favor, docs.getAbsolutePath(), 3);
        assertEquals(0, MainScreen.rows(a, R.id.lvFile_Favor).size());

        // The default path is where the next start opens.
        MainScreen.write(docs, "in-docs.txt", "d");
        // start() runs fresh(), which empties the current directory but not the default path (only
        // storage() resets that), so the second screen opens where item 0 pointed.
        a.finish();
        actMain b = MainScreen.start();
        assertTrue(MainScreen.rows(b, R.id.lvFile_File).contains(new File(docs, "in-docs.txt").getAbsolutePath()));
    }

    /** The Bookmarks tab groups a file's bookmarks; a tap opens the file at the mark. */
    @Test
    public void bookmarksTab() throws Exception
    {
        File sd = MainScreen.storage();
        File book = MainScreen.write(sd, "book.txt", "0123456789");
        File other = MainScreen.write(sd, "other.txt", "x");
        actMain a = MainScreen.start();
        for (int page : new int[] { 2, 7 })
        {
            CacheFileHelper mark = CacheFileHelper.parse(book.getAbsolutePath());
            mark.setPage(page);
            mark.setPosition(page);
            ViewerFacade.addBookmark(a, mark.toString());
        }
        ViewerFacade.addBookmark(a, other.getAbsolutePath());
        MainScreen.click(a, R.id.btnToolBar_Bookmark);
        ExpandableListView lv = a.findViewById(R.id.lvFile_Bookmark);
        // There are two groups, one per file. Four rows are book.txt's group with its two marks
        // plus other.txt's group alone, which the count of three after the removal confirms.
        assertEquals(2, lv.getExpandableListAdapter().getGroupCount());
        assertEquals(4, MainScreen.rows(a, R.id.lvFile_Bookmark).size());

        int group = MainScreen.rows(a, R.id.lvFile_Bookmark).indexOf(book.getAbsolutePath());
        // Flat position group + 2 is the second child of book.txt's group, the mark at 7, when the
        // group's children follow it in the list.
        lv.performItemClick(null, group + 2, 0);
        MainScreen.idle();
        android.content.Intent started = MainScreen.started(a);
        assertEquals(actViewText.class.getName(), started.getComponent().getClassName());
        // The viewer gets the bookmark entry as its file extra, and parsing it gives back position
        // 7.
        assertEquals(7, CacheFileHelper.parse(started.getStringExtra("file")).getPosition());

        MainScreen.menu(a, R.id.lvFile_Bookmark, other.getAbsolutePath(), 9);
        assertEquals(3, MainScreen.rows(a, R.id.lvFile_Bookmark).size());
        MainScreen.menu(a, R.id.lvFile_Bookmark, book.getAbsolutePath(), 10);
        assertEquals(0, MainScreen.rows(a, R.id.lvFile_Bookmark).size());
    }
}

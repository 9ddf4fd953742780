/*
 * Robolectric tests drive the folder picker activity through the MainScreen helpers, which tap and
 * read list rows by absolute path and click buttons by id. open() starts the picker with
 * select_mode 1 and keeps its controller in a static field, so a test can recreate the activity
 * later. The tests cover climbing folders by button and back key, and returning the picked folder
 * as result code 1 in the select_folder extra. They also cover the history, favorites and
 * bookmarks list modes, sorting by size, and deleting through the confirm dialog, whose effect
 * differs by mode.
 */
package com.alvario.easyview;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest
{
    /**
     * Each open() replaces this, so recreate() acts on the picker opened last.
     */
    private static ActivityController<actFileManager> picker;

    /** The picker as actMain asks for it (move). */
    static actFileManager open()
    {
        MainScreen.fresh();
        // Select mode 1 is the move request; the first test checks that the title then reads as
        // the move title.
        Intent ask = new Intent(RuntimeEnvironment.getApplication(), actFileManager.class).putExtra("select_mode", 1);
        picker = Robolectric.buildActivity(actFileManager.class, ask).setup();
        actFileManager p = picker.get();
        // Runs after setup so that a test reads the list only once the picker has filled it.
        MainScreen.idle();
        return p;
    }

    private static void back(actFileManager p)
    {
        // Both halves of a press are sent, so the back action is reached whichever event the
        // picker handles.
        p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        p.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        MainScreen.idle();
    }

    /** Browse, up and the back key climb folders; select returns the folder, close returns none. */
    @Test
    public void browseSelectAndClose() throws Exception
    {
        File sd = MainScreen.storage();
        File docs = new File(sd, "Documents");
        File inner = new File(docs, "inner");
        MainScreen.write(inner, "x.txt", "x");
        actFileManager p = open();
        assertEquals(p.getString(R.string.file_move_title), ((TextView) p.findViewById(R.id.txtFileManagerTitle)).getText().toString());
        MainScreen.tapRow(p, R.id.lvFile, docs.getAbsolutePath());
        MainScreen.tapRow(p, R.id.lvFile, inner.getAbsolutePath());
        assertEquals(Collections.singletonList(new File(inner, "x.txt").getAbsolutePath()), MainScreen.rows(p, R.id.lvFile));
        // From inner, folder up lists the contents of Documents, which holds only inner.
        MainScreen.click(p, R.id.btnToolBar_FolderUp);
        assertEquals(Collections.singletonList(inner.getAbsolutePath()), MainScreen.rows(p, R.id.lvFile));
        // With back key action 2, back climbs one folder and leaves the picker open, as the next
        // asserts check.
        ViewerFacade.setBackKeyAction(2);
        back(p);
        assertFalse(p.isFinishing());
        assertTrue(MainScreen.rows(p, R.id.lvFile).contains(docs.getAbsolutePath()));

        // Enters Documents first, so the select button returns that folder.
        MainScreen.tapRow(p, R.id.lvFile, docs.getAbsolutePath());
        MainScreen.click(p, R.id.btnSelect);
        assertTrue(p.isFinishing());
        assertEquals(1, shadowOf(p).getResultCode());
        assertEquals(docs.getAbsolutePath(), shadowOf(p).getResultIntent().getStringExtra("select_folder"));

        // A second picker closed by the close button returns either no result intent or one
        // without select_folder.
        actFileManager q = open();
        MainScreen.click(q, R.id.btnClose);
        assertTrue(q.isFinishing());
        Intent none = shadowOf(q).getResultIntent();
        assertTrue(none == null || none.getStringExtra("select_folder") == null);
    }

    /** The history, favorites and bookmarks modes list their entries' folders. */
    @Test
    public void historyFavoritesBookmarksModes() throws Exception
    {
        File sd = MainScreen.storage();
        File read = MainScreen.write(new File(sd, "Documents"), "read.txt", "r");
        File fav = new File(sd, "Pictures");
        File marked = MainScreen.write(new File(sd, "Download"), "marked.txt", "m");
        actFileManager p = open();
        // The entries are added after the picker is open; each mode button then lists them anew.
        ViewerFacade.addHistory(p, read.getAbsolutePath(), false, true);
        ViewerFacade.addFavorite(p, fav.getAbsolutePath(), false, true);
        ViewerFacade.addBookmark(p, marked.getAbsolutePath());
        MainScreen.click(p, R.id.btnToolBar_History);
        assertEquals(Collections.singletonList(read.getAbsolutePath()), MainScreen.rows(p, R.id.lvFile));
        MainScreen.click(p, R.id.btnToolBar_Favor);
        assertEquals(Collections.singletonList(fav.getAbsolutePath()), MainScreen.rows(p, R.id.lvFile));
        MainScreen.click(p, R.id.btnToolBar_Bookmark);
        assertEquals(Collections.singletonList(marked.getAbsolutePath()), MainScreen.rows(p, R.id.lvFile));

        // Deleting in a list mode drops the entry from that list alone.
        delete(p, marked);
        assertEquals(Collections.emptyList(), MainScreen.rows(p, R.id.lvFile));
        MainScreen.click(p, R.id.btnToolBar_Favor);
        delete(p, fav);
        assertEquals(Collections.emptyList(), MainScreen.rows(p, R.id.lvFile));
        // Both files still exist, so the deletes in list mode touched only the lists.
        assertTrue(marked.exists() && fav.exists());
        MainScreen.click(p, R.id.btnToolBar_History);
        assertEquals(Collections.singletonList(read.getAbsolutePath()), MainScreen.rows(p, R.id.lvFile));
        // Turning the screen makes the picker anew; it keeps the history mode.
        MainScreen.write(read.getParentFile(), "unread.txt", "u");
        picker.recreate();
        MainScreen.idle();
        assertEquals(Collections.singletonList(read.getAbsolutePath()), MainScreen.rows(picker.get(), R.id.lvFile));
    }

    /** Checks a row in delete mode and confirms the delete. */
    private static void delete(actFileManager p, File row) throws Exception
    {
        MainScreen.click(p, R.id.btnToolBar_FileDel);
        MainScreen.tapRow(p, R.id.lvFile, row.getAbsolutePath());
        // The delete menu handler is called directly with its view, and the alert it opens is then
        // confirmed.
        p.onFileDelete(p.findViewById(R.id.layoutFileMenu_Del));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.settle();
    }

    /** Sort by size inside the picker, and delete a checked file there. */
    @Test
    public void sortAndDeleteInPicker() throws Exception
    {
        File dir = new File(MainScreen.storage(), "Documents");
        File small = MainScreen.write(dir, "a.txt", "1");
        File big = MainScreen.write(dir, "b.txt", "1234567890");
        actFileManager p = open();
        MainScreen.tapRow(p, R.id.lvFile, dir.getAbsolutePath());
        // Largest first: b.txt holds 10 bytes and a.txt 1, so b.txt comes first.
        MainScreen.sortBySize(p);
        assertEquals(Arrays.asList(big.getAbsolutePath(), small.getAbsolutePath()), MainScreen.rows(p, R.id.lvFile));

        // Unlike the list modes, deleting while browsing removes the file from disk and its row
        // from the list.
        delete(p, small);
        assertFalse(small.exists());
        assertEquals(Collections.singletonList(big.getAbsolutePath()), MainScreen.rows(p, R.id.lvFile));
    }
}

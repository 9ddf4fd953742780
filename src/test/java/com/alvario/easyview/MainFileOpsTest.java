/*
 * Exercises actMain's file operations on the test storage: renaming and deleting from a row's
 * menu, deleting several checked rows, copying and moving through actFileManager used as a folder
 * picker, sorting by size and moving the menu bar. Dialogs are answered by ok, which presses the
 * latest AlertDialog's positive button and then calls MainScreen.settle. Every check on disk or in
 * the list therefore runs after that wait.
 */
package com.alvario.easyview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainFileOpsTest
{
    private static void ok() throws Exception
    {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.settle();
    }

    /** Rename from the row menu. */
    @Test
    public void rename() throws Exception
    {
        File old = MainScreen.write(MainScreen.storage(), "old.txt", "o");
        actMain a = MainScreen.start();
        // Item 11 of the row's menu opens a dialog whose whole view is the name field, which is
        // set here to the new name.
        MainScreen.menu(a, R.id.lvFile_File, old.getAbsolutePath(), 11);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("new.txt");
        ok();
        assertFalse(old.exists());
        // The new name stays in the old file's folder, and its row replaces the old one in the
        // list.
        assertTrue(MainScreen.rows(a, R.id.lvFile_File).contains(new File(old.getParent(), "new.txt").getAbsolutePath()));
    }

    /** Delete one from the row menu, then two checked in the multi-select bar. */
    @Test
    public void deleteOneAndMany() throws Exception
    {
        File sd = MainScreen.storage();
        File one = MainScreen.write(sd, "one.txt", "1");
        File two = MainScreen.write(sd, "two.txt", "2");
        File three = MainScreen.write(sd, "three.txt", "3");
        actMain a = MainScreen.start();
        // Item 6 of the row's menu asks for confirmation; after ok both the file and its row are
        // gone.
        MainScreen.menu(a, R.id.lvFile_File, one.getAbsolutePath(), 6);
        ok();
        assertFalse(one.exists());
        assertFalse(MainScreen.rows(a, R.id.lvFile_File).contains(one.getAbsolutePath()));

        // The delete button opens the multi-select bar, in which a tap checks a row instead of
        // opening the file.
        MainScreen.click(a, R.id.btnToolBar_FileDel);
        MainScreen.tapRow(a, R.id.lvFile_File, two.getAbsolutePath());
        MainScreen.tapRow(a, R.id.lvFile_File, three.getAbsolutePath());
        // The two taps started no activity, which shows they only checked the rows.
        assertTrue(MainScreen.started(a) == null);
        a.btnToolBar_DelClick(a.findViewById(R.id.layoutFileMenu_Del));
        ok();
        assertFalse(two.exists());
        assertFalse(three.exists());
        // A folder that was not checked survives the delete of the checked files.
        assertTrue(new File(sd, "Download").exists());
    }

    /** Checks the row, asks the picker by the bar's button, picks Documents there and selects it. */
    private static void throughPicker(actMain a, File file, File target, boolean copy) throws Exception
    {
        View bar = a.findViewById(R.id.layoutFileMenu_Del);
        // The bar is closed and then reopened, so each call starts from a closed bar before it
        // checks its one row.
        a.onFileDelClose(bar);
        MainScreen.click(a, R.id.btnToolBar_FileDel);
        MainScreen.tapRow(a, R.id.lvFile_File, file.getAbsolutePath());
        if (copy) a.btnToolBar_CopyClick(bar);
        else a.btnToolBar_MoveClick(bar);
        // The copy or move button starts actFileManager for a result; the picker is built from
        // that same intent, so it runs with whatever extras actMain put in it.
        Intent ask = MainScreen.started(a);
        assertEquals(actFileManager.class.getName(), ask.getComponent().getClassName());
        actFileManager picker = Robolectric.buildActivity(actFileManager.class, ask).setup().get();
        MainScreen.idle();
        MainScreen.tapRow(picker, R.id.lvFile, target.getAbsolutePath());
        MainScreen.click(picker, R.id.btnSelect);
        assertTrue(picker.isFinishing());
        // Robolectric does not route a finished activity's result back by itself. The picker's
        // result code and intent are therefore handed to actMain here, as the system would hand
        // them, and settle then waits on the copy or move they trigger.
        shadowOf(a).receiveResult(ask, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        MainScreen.settle();
    }

    /** Copy and move through actFileManager's select_mode / select_folder contract. */
    @Test
    public void copyAndMoveThroughPicker() throws Exception
    {
        File sd = MainScreen.storage();
        File docs = new File(sd, "Documents");
        File c = MainScreen.write(sd, "copy.txt", "c");
        File m = MainScreen.write(sd, "move.txt", "m");
        actMain a = MainScreen.start();
        throughPicker(a, c, docs, true);
        assertTrue(c.exists());
        // After a copy the source stays, and a file of the same name appears in Documents.
        assertTrue(new File(docs, "copy.txt").exists());
        throughPicker(a, m, docs, false);
        assertFalse(m.exists());
        assertTrue(new File(docs, "move.txt").exists());
        // The move removes only move.txt, and the source of the earlier copy is left in place.
        assertTrue(c.exists());
        assertFalse(MainScreen.rows(a, R.id.lvFile_File).contains(m.getAbsolutePath()));
    }

    /** The sort dialog orders by size, largest first; the menu bar moves top and back. */
    @Test
    public void sortAndMenuBarPosition() throws Exception
    {
        File dir = new File(MainScreen.storage(), "Documents");
        File small = MainScreen.write(dir, "a.txt", "1");
        File big = MainScreen.write(dir, "b.txt", "1234567890123");
        File mid = MainScreen.write(dir, "c.txt", "12345");
        actMain a = MainScreen.start();
        MainScreen.tapRow(a, R.id.lvFile_File, dir.getAbsolutePath());
        // The sizes are 1, 13 and 5 bytes, so largest first gives b.txt, c.txt, a.txt, an order
        // that differs from name order.
        MainScreen.sortBySize(a);
        assertEquals(Arrays.asList(big.getAbsolutePath(), mid.getAbsolutePath(), small.getAbsolutePath()),
                MainScreen.rows(a, R.id.lvFile_File));

        // The starting position is read rather than assumed. One click on btnMenuPos must then
        // show the other bar, hide the current one and flip the stored setting.
        boolean top = ViewerFacade.isMenuFileTop();
        MainScreen.click(a, R.id.btnMenuPos);
        assertEquals(!top, a.findViewById(R.id.layoutFileMenu_Top).getVisibility() == View.VISIBLE);
        assertEquals(top, a.findViewById(R.id.layoutFileMenu).getVisibility() == View.VISIBLE);
        assertEquals(!top, ViewerFacade.isMenuFileTop());
    }
}

/*
 * Drives actMain's local file list under Robolectric through one long scenario on a folder tree
 * written to the test storage. It opens folders by tapping rows, then checks where reload, a
 * breadcrumb crumb, the folder-up button, the back key and the storage panel each lead. Every step
 * reads the list back with MainScreen.rows and compares absolute paths, so each assertion depends
 * on the folder the step before it left open.
 */
package com.alvario.easyview;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainBrowseTest
{
    /** Open a folder, reload, the breadcrumb, up, the back key and the storage panel. */
    @Test
    public void browseLocalStorage() throws Exception
    {
        File sd = MainScreen.storage();
        File docs = new File(sd, "Documents");
        // write returns the written file, so inner is Documents/inner/a.txt and inner.getParent()
        // is the folder inner.
        File inner = MainScreen.write(new File(docs, "inner"), "a.txt", "a");
        actMain a = MainScreen.start();

        MainScreen.tapRow(a, R.id.lvFile_File, docs.getAbsolutePath());
        // Documents holds only the folder inner, so the list prints as one path in brackets.
        assertEquals("[" + inner.getParent() + "]", MainScreen.rows(a, R.id.lvFile_File).toString());
        MainScreen.tapRow(a, R.id.lvFile_File, inner.getParent());
        assertEquals("[" + inner + "]", MainScreen.rows(a, R.id.lvFile_File).toString());

        File added = MainScreen.write(inner.getParentFile(), "b.txt", "b");
        Thread.sleep(600);
        MainScreen.click(a, R.id.btnToolBar_Reload);
        assertTrue(MainScreen.rows(a, R.id.lvFile_File).contains(added.getAbsolutePath()));

        // The breadcrumb's crumb of Documents opens it.
        RecyclerView crumbs = a.findViewById(R.id.lvCurPath);
        // RecyclerView creates no child views until it is measured and laid out; without these two
        // calls getChildCount would be zero and no crumb would be found. The 2000 pixel width
        // leaves room for several crumbs.
        crumbs.measure(0, 0);
        crumbs.layout(0, 0, 2000, 200);
        View crumb = null;
        for (int i = 0; i < crumbs.getChildCount(); i++)
        {
            View c = crumbs.getChildAt(i);
            android.widget.TextView t = c.findViewById(R.id.txtPath);
            // A later match overwrites an earlier one, and the click goes to the crumb's
            // layerPathMain view rather than to its text.
            if (t != null && "Documents".contentEquals(t.getText())) crumb = c.findViewById(R.id.layerPathMain);
        }
        assertTrue("crumb of Documents", crumb != null);
        crumb.performClick();
        MainScreen.idle();
        assertEquals("[" + inner.getParent() + "]", MainScreen.rows(a, R.id.lvFile_File).toString());

        MainScreen.click(a, R.id.btnToolBar_FolderUp);
        assertTrue(MainScreen.rows(a, R.id.lvFile_File).contains(docs.getAbsolutePath()));

        MainScreen.tapRow(a, R.id.lvFile_File, docs.getAbsolutePath());
        // Under action 2 a back press in a folder climbs to its parent, which the check below sees
        // as Documents listed again at the storage root.
        ViewerFacade.setBackKeyAction(2);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        MainScreen.idle();
        assertTrue(MainScreen.rows(a, R.id.lvFile_File).contains(docs.getAbsolutePath()));

        // The storage panel: the tab button shows or hides it; its SD row goes back to the last
        // folder seen on that storage.
        View panel = a.findViewById(R.id.id_main_storage);
        boolean shown = panel.getVisibility() == View.VISIBLE;
        MainScreen.click(a, R.id.btnToolBar_SD);
        assertEquals(!shown, panel.getVisibility() == View.VISIBLE);
        MainScreen.tapRow(a, R.id.lvFile_File, docs.getAbsolutePath());
        MainScreen.click(a, R.id.btnToolBar_History);
        // Documents was the last folder opened on this storage, so the SD row shows its contents:
        // only the folder inner.
        MainScreen.click(a, R.id.layerMainDevice_SD);
        assertTrue(a.findViewById(R.id.lvFile_File).isShown());
        assertEquals("[" + inner.getParent() + "]", MainScreen.rows(a, R.id.lvFile_File).toString());
        assertFalse(a.isFinishing());
    }
}

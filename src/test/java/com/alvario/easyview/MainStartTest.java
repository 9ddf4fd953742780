/*
 * Starts actMain on freshly prepared storage, checks that the file list shows the root's file and
 * a system folder, then taps each toolbar tab and checks that only its list is on screen.
 */
package com.alvario.easyview;

import com.alvario.easyview.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest
{
    /** The start lists the shared storage on tab 0, and the other tabs switch. */
    @Test
    public void startListsStorageAndTabsSwitch() throws Exception
    {
        File sd = MainScreen.storage();
        File txt = MainScreen.write(sd, "readme.txt", "hello");
        actMain a = MainScreen.start();
        assertTrue(MainScreen.rows(a, R.id.lvFile_File).toString(),
                MainScreen.rows(a, R.id.lvFile_File).contains(txt.getAbsolutePath()));
        assertTrue(MainScreen.rows(a, R.id.lvFile_File).contains(new File(sd, "Download").getAbsolutePath()));
        // The arrays are parallel, tab i showing list i; SD is last, so the loop ends back on the
        // file list.
        int[] tabs = { R.id.btnToolBar_History, R.id.btnToolBar_Favor, R.id.btnToolBar_Bookmark, R.id.btnToolBar_Find, R.id.btnToolBar_SD };
        int[] lists = { R.id.lvFile_His, R.id.lvFile_Favor, R.id.lvFile_Bookmark, R.id.lvFile_Find, R.id.lvFile_File };
        for (int i = 0; i < tabs.length; i++)
        {
            MainScreen.click(a, tabs[i]);
            assertTrue("tab " + i, a.findViewById(lists[i]).isShown());
            // isShown is true only if the view and all its parents are visible.
            for (int other : lists) if (other != lists[i]) assertEquals(false, a.findViewById(other).isShown());
        }
    }
}

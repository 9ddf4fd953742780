/*
 * Checks actMain's file search over the test storage, first by file name and then by file
 * contents, and that a result row opens its file in the text viewer. The find helper picks the
 * search type, types the text, starts the search and polls until the search has ended. The second
 * test runs code in the middle of a contents search to show that finalizing an unrelated
 * FileSearcher leaves the running search and its results intact.
 */
package com.alvario.easyview;

import android.widget.EditText;

import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheFileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainFindTest
{
    private static void find(actMain a, int type, String text, Runnable during) throws Exception
    {
        MainScreen.click(a, R.id.btnFile_FindType);
        // Type 0 searches names and type 1 searches contents, as the two calls in
        // findByNameAndContents show.
        MainScreen.pick(type);
        ((EditText) a.findViewById(R.id.edFile_FindText)).setText(text);
        MainScreen.click(a, R.id.btnFile_Find);
        if (during != null) during.run();
        // The search has ended when its button reads "find" again (message 80002).
        android.widget.Button button = a.findViewById(R.id.btnFile_Find);
        // The poll gives up after 1200 rounds of 50 ms, about a minute, and returns without
        // failing, so an unfinished search shows up only in the assertions that follow.
        for (int i = 0; i < 1200 && !a.getString(R.string.find).contentEquals(button.getText()); i++)
        {
            Thread.sleep(50);
            MainScreen.idle();
        }
    }

    /** Find by name, then by contents, over the storage; a result opens in its viewer. */
    @Test
    public void findByNameAndContents() throws Exception
    {
        File sd = MainScreen.storage();
        File named = MainScreen.write(new File(sd, "Documents"), "alpha-notes.txt", "nothing here");
        File inside = MainScreen.write(new File(sd, "Download"), "other.txt", "a zebra in the text");
        // Neither a hidden folder nor the apps' own folders are searched.
        MainScreen.write(new File(sd, ".private"), "alpha-hidden.txt", "a zebra");
        MainScreen.write(new File(sd, "Android/media"), "alpha-media.txt", "a zebra");
        actMain a = MainScreen.start();
        MainScreen.click(a, R.id.btnToolBar_Find);

        find(a, 0, "alpha", null);
        // The hidden and media files also have alpha in their names, so a single row shows that
        // both folders were skipped.
        assertEquals(Collections.singletonList(named.getAbsolutePath()), MainScreen.rows(a, R.id.lvFile_Find));
        find(a, 1, "zebra", null);
        assertEquals(Collections.singletonList(inside.getAbsolutePath()), MainScreen.rows(a, R.id.lvFile_Find));

        MainScreen.tapRow(a, R.id.lvFile_Find, inside.getAbsolutePath());
        android.content.Intent started = MainScreen.started(a);
        assertEquals(actViewText.class.getName(), started.getComponent().getClassName());
        assertEquals(inside.getAbsolutePath(), CacheFileHelper.parse(started.getStringExtra("file")).getPath());
    }

    /** A throwaway searcher finalized while a contents search runs leaves the search and its results alone. */
    @Test
    public void contentsSearchOutlivesACollection() throws Exception
    {
        File sd = MainScreen.storage();
        File one = MainScreen.write(new File(sd, "Documents"), "one.txt", "a zebra");
        File two = MainScreen.write(new File(sd, "Download"), "two.txt", "two zebras");
        actMain a = MainScreen.start();
        MainScreen.click(a, R.id.btnToolBar_Find);
        find(a, 1, "zebra", () -> {
            new com.alvario.ezlib.FileSearcher();
            System.gc();
            System.runFinalization();
        });
        List<String> rows = MainScreen.rows(a, R.id.lvFile_Find);
        // Sorting makes the check independent of the order in which the two matches were listed.
        Collections.sort(rows);
        assertEquals(Arrays.asList(one.getAbsolutePath(), two.getAbsolutePath()), rows);
    }
}

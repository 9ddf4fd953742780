package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.charset.CharsetType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Opening a text file in the viewer as a person does: the file handed to actMain by a VIEW
 * intent opens in actViewText, its encoding detected or chosen, its reading position kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TextViewerTest
{
    static final String KO = "대한민국은 민주공화국이다. 오늘은 날씨가 참 좋습니다.";
    static final String JA = "吾輩は猫である。名前はまだ無い。どこで生れたかとんと見当がつかぬ。";
    static final String ZH = "中华人民共和国是工人阶级领导的社会主义国家。我们今天去公园看书，天气很好。";
    static final String TW = "中華民國基於三民主義，為民有民治民享之民主共和國。我們今天去公園看書，天氣很好。";

    private static ActivityController<actViewText> last;

    /** Runs the main looper for about 0.3 s, so messages sent from other threads in that time are handled. */
    static void idle() throws Exception
    {
        for (int i = 0; i < 15; i++)
        {
            // Delayed messages (the redraw's page info, 2500) wait for the looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** A file of 120 numbered lines of the text, in the charset. */
    static File write(String name, String line, String charset) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 120; i++) sb.append(line).append(' ').append(i).append('\n');
        File dir = new File(Environment.getExternalStorageDirectory(), "Documents");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), sb.toString().getBytes(charset));
        return file;
    }

    /** Hands the file to actMain (permissions allowed) and starts the viewer actMain opens. */
    static ActivityController<actViewText> open(File file) throws Exception
    {
        // The viewer an earlier open left in front is closed, as a new process has none.
        if (last != null) try { last.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        last = null;
        return viewerFrom(MainScreen.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))));
    }

    /** Starts the viewer that actMain asked for. */
    static ActivityController<actViewText> viewerFrom(Activity main) throws Exception
    {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++)
        {
            Thread.sleep(20);
            MainScreen.idle();
            next = MainScreen.started(main);
        }
        assertNotNull(next);
        assertEquals(actViewText.class.getName(), next.getComponent().getClassName());
        ActivityController<actViewText> viewer = Robolectric.buildActivity(actViewText.class, next).setup();
        // The file is read on the TaskRunner thread, slowly on a busy machine: wait for its text on the page.
        for (int i = 0; i < 100 && view(viewer).getCount() == 0; i++) idle();
        idle();
        assertFalse(viewer.get().isFinishing());
        last = viewer;
        return viewer;
    }

    static TEzViewText view(ActivityController<actViewText> viewer)
    {
        return viewer.get().findViewById(R.id.EzViewText);
    }

    /** Opens the option panel on the tab, as the option button and a tab tap do. */
    static void optionTab(ActivityController<actViewText> viewer, int tab) throws Exception
    {
        viewer.get().btnTextViewViewOptionClick(null);
        idle();
        ((androidx.viewpager.widget.ViewPager) viewer.get().findViewById(R.id.view_pager_text)).setCurrentItem(tab, false);
        idle();
    }

    /** Taps the item of the list dialog that shows last. */
    static void pickDialogItem(int position) throws Exception
    {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        ListView lv = ((AlertDialog) d).getListView();
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        idle();
    }

    @Test
    public void opensEachEncodingItDetects() throws Exception
    {
        Object[][] cases = {
                {KO, "x-windows-949", CharsetType.ttKS}, {KO, "x-Johab", CharsetType.ttKSSM},
                {JA, "Shift_JIS", CharsetType.ttSJIS}, {JA, "EUC-JP", CharsetType.ttEUCJP},
                {ZH, "GB18030", CharsetType.ttGB18030}, {TW, "Big5", CharsetType.ttBIG5},
                {"\uFEFF" + KO + "\uD83D\uDE00", "UTF-8", CharsetType.ttUTF8}, {"\uFEFF" + KO, "UTF-16LE", CharsetType.ttUNICODE},
                {"\uFEFF" + KO, "UTF-16BE", CharsetType.ttUNICODE_BE}};
        ActivityController<actViewText> viewer = null;
        for (int i = 0; i < cases.length; i++)
        {
            File file = write("enc" + i + ".txt", (String) cases[i][0], (String) cases[i][1]);
            if (viewer == null) viewer = open(file);
            else
            {
                // A file sent while the viewer runs reloads it in place.
                viewer.newIntent(new Intent(viewer.get(), actViewText.class).putExtra("file", file.getAbsolutePath()));
                idle();
            }
            TEzViewText view = view(viewer);
            assertEquals((String) cases[i][1], cases[i][2], view.textEncoding);
            String want = ((String) cases[i][0]).replace("\uFEFF", "").substring(0, 8);
            assertTrue(cases[i][1] + ": " + view.getLineText_Bookmark(), view.getLineText_Bookmark().contains(want));
            // The text ends as the file does (its last line is number 119), after a byte-order mark too,
            // and a character beyond 16 bits stays whole.
            StringBuilder all = new StringBuilder();
            for (int line = 0; line < view.getCount(); line++) all.append(view.getLineText(line, false, false));
            String end = ((String) cases[i][0]).substring(((String) cases[i][0]).length() - 2) + " 119\n";
            assertTrue(cases[i][1] + ": " + all, all.toString().contains(end));
        }
    }

    @Test
    public void chosenEncodingRedecodesTheFile() throws Exception
    {
        ActivityController<actViewText> viewer = open(write("chosen.txt", KO, "x-windows-949"));
        viewer.get().btnTextEncodeClick(null);
        pickDialogItem(CharsetType.ttKSSM.ordinal());
        assertEquals(CharsetType.ttKSSM, view(viewer).textEncoding);
        assertFalse(view(viewer).getLineText_Bookmark().contains(KO.substring(0, 8)));
    }

    /** The reading place is kept: History shows the read share, and its row and the folder-list row reopen there. */
    @Test
    public void readingPositionIsKeptAndRestored() throws Exception
    {
        File file = write("pos.txt", "The quick brown fox jumps over the lazy dog near the river bank", "UTF-8");
        ActivityController<actViewText> viewer = open(file);
        TEzViewText view = view(viewer);
        view.setPage(3);
        idle();
        int row = view.getRow();
        assertTrue(row > 0);
        String share = String.format(java.util.Locale.getDefault(), "%.1f%%",
                (view.getLineStart(row) + 1) * 100f / view.getFileBufLen());
        viewer.pause().stop().destroy();
        idle();
        // Reopened from the folder list, then from the History tab, as a person does.
        actMain main = MainScreen.start();
        MainScreen.tapRow(main, R.id.lvFile_File, file.getAbsolutePath());
        viewer = viewerFrom(main);
        assertEquals(row, view(viewer).getRow());
        viewer.pause().stop().destroy();
        idle();
        MainScreen.click(main, R.id.btnToolBar_History);
        android.widget.ExpandableListView history = main.findViewById(R.id.lvFile_His);
        assertEquals(share, ((android.widget.TextView) history.getChildAt(0).findViewById(R.id.txtFileSize_Group)).getText().toString());
        MainScreen.tapRow(main, R.id.lvFile_His, file.getAbsolutePath());
        viewer = viewerFrom(main);
        assertEquals(ViewerFacade.getLastHistory() + " / " + viewer.get().getIntent().getStringExtra("file"), row, view(viewer).getRow());
    }

    @Test
    public void titleAndToastShowTheNameNotTheRecord() throws Exception
    {
        ActivityController<actViewText> viewer = open(write("first.txt", "One", "UTF-8"));
        java.util.List<String> titles = new java.util.ArrayList<>();
        ((android.widget.TextView) viewer.get().findViewById(R.id.txtFileName_TitleBar)).addTextChangedListener(
                new android.text.TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    public void onTextChanged(CharSequence s, int start, int before, int count) { titles.add(s.toString()); }
                    public void afterTextChanged(android.text.Editable s) { }
                });
        // A second file sent to the viewer reloads it in place; every title and the toast read a name.
        File second = write("second.txt", "Two", "UTF-8");
        viewer.newIntent(new Intent(viewer.get(), actViewText.class).putExtra("file", second.getAbsolutePath()));
        idle();
        assertFalse(titles.isEmpty());
        for (String title : titles) assertFalse(title, title.contains("/") || title.contains("|"));
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.endsWith(".txt") && !toast.contains("/"));
    }

    @Test
    public void unicodeDecimalOptionParsesEntities() throws Exception
    {
        ActivityController<actViewText> viewer = open(write("dec.txt", "&#54620;&#44544; text", "UTF-8"));
        boolean before = view(viewer).getLineText_Bookmark().contains("한글");
        optionTab(viewer, 4);
        viewer.get().findViewById(R.id.chkUnicodeDecimal).performClick();
        idle();
        assertNotEquals(before, view(viewer).getLineText_Bookmark().contains("한글"));
    }
}

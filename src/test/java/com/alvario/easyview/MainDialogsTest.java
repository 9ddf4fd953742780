package com.alvario.easyview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvario.easyview.settings.ConfirmPolicy;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheFileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainDialogsTest
{
    private static void back(Activity a)
    {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        MainScreen.idle();
    }

    private static boolean dialogShown(Activity a)
    {
        return a.findViewById(R.id.layerDialog).getVisibility() == View.VISIBLE;
    }

    /** The back key asks before exit (cancel keeps the app); mode 1 exits at once, mode 3 on a double press. */
    @Test
    public void exitDialogAndBackKeyModes() throws Exception
    {
        MainScreen.storage();
        actMain a = MainScreen.start();
        ViewerFacade.setBackKeyAction(0);
        back(a);
        assertTrue(dialogShown(a));
        assertEquals(a.getString(R.string.dlg_app_exit), ((TextView) a.findViewById(R.id.txtDialog_Msg)).getText().toString());
        back(a);
        assertFalse(dialogShown(a));
        back(a);
        a.onDialog_ButtonExitClick(null);
        assertTrue(a.isFinishing());

        // The banner slot stays empty: the ads stand-in never fills one.
        ViewGroup slot = a.findViewById(R.id.layoutBannerMain_Main);
        for (int i = 0; i < slot.getChildCount(); i++) assertEquals(0, slot.getChildAt(i).getHeight());

        actMain b = MainScreen.start();
        ViewerFacade.setBackKeyAction(1);
        back(b);
        assertTrue(b.isFinishing());

        actMain c = MainScreen.start();
        ViewerFacade.setBackKeyAction(3);
        back(c);
        assertFalse(c.isFinishing());
        back(c);
        assertTrue(c.isFinishing());
    }

    /**
     * What back presses do, a word each: leave, ask (the exit dialog), up (the list shows the
     * parent folder) or stay. Presses go on while they climb, up to two that do not; climbs in a
     * row count as one "up".
     */
    private static String presses(Activity a, int listId)
    {
        String seen = "";
        for (int n = 0, other = 0; n < 9 && other < 2 && !a.isFinishing(); n++)
        {
            String folder = listId == 0 ? null : new File(MainScreen.rows(a, listId).get(0)).getParent();
            back(a);
            String did = a.isFinishing() ? "leave" : dialogShown(a) ? "ask"
                    : folder != null && MainScreen.rows(a, listId).contains(folder) ? "up" : "stay";
            if (!did.equals("up")) other++;
            if (!(did.equals("up") && seen.endsWith("up"))) seen += " " + did;
        }
        return seen.trim();
    }

    /**
     * Opens the settings, picks the row of the list the click shows and leaves the settings, which
     * saves the choice; returns the label the settings showed for it.
     */
    private static String choose(Consumer<actOption> click, int textId, int row)
    {
        ActivityController<actOption> settings = Robolectric.buildActivity(actOption.class).setup();
        click.accept(settings.get());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        String label = ((TextView) settings.get().findViewById(textId)).getText().toString();
        settings.pause().stop().destroy();
        return label;
    }

    /** Hands the file to actMain by a VIEW intent and starts the viewer actMain asks for. */
    private static ActivityController<? extends Activity> viewer(File file) throws Exception
    {
        actMain main = MainScreen.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++)
        {
            Thread.sleep(20);
            MainScreen.idle();
            next = MainScreen.started(main);
        }
        ActivityController<? extends Activity> viewer = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        TextViewerTest.idle();
        return viewer;
    }

    /**
     * Each value of the two back key options, chosen in the settings, does what its label
     * says: "Back key" on the main screen (in a folder, then at the storage root) and in the folder
     * picker, "Back key in the viewers" in the text and the image viewer.
     */
    @Test
    public void backKeyOptionsDoWhatTheirLabelsSay() throws Exception
    {
        File docs = new File(MainScreen.storage(), "Documents");
        File text = MainScreen.write(docs, "a.txt", "text");
        File image = ImageViewerTest.picture(docs, "a.png", Color.RED, Bitmap.CompressFormat.PNG);
        String[][] lists = {{"Ask before leaving the app", "ask stay", "leave"}, {"Leave at once", "leave", "leave"},
                {"Go up a folder, at the top ask before leaving the app", "up ask stay", "up leave"},
                {"Press twice to leave", "stay leave", "stay leave"}};
        String[][] viewers = {{"Close the file", "leave"}, {"Ask before closing", "ask stay"},
                {"Press twice to close", "stay leave"}, {"Do nothing", "stay stay"}};
        for (int i = 0; i < 4; i++)
        {
            assertEquals(lists[i][0], choose(o -> o.txtBackKeyClick(null), R.id.txtBackKey, i));
            actMain a = MainScreen.start();
            MainScreen.tapRow(a, R.id.lvFile_File, docs.getAbsolutePath());
            assertEquals(lists[i][0], lists[i][1], presses(a, R.id.lvFile_File));
            actFileManager p = FileManagerTest.open();
            MainScreen.tapRow(p, R.id.lvFile, docs.getAbsolutePath());
            assertEquals(lists[i][0], lists[i][2], presses(p, R.id.lvFile));
        }
        for (int i = 0; i < 4; i++)
        {
            assertEquals(viewers[i][0], choose(o -> o.txtFileCloseConfirmClick(null), R.id.txtFileCloseConfirm, i));
            for (File file : new File[] { text, image })
            {
                ActivityController<? extends Activity> viewer = viewer(file);
                assertEquals(viewers[i][0], viewers[i][1], presses(viewer.get(), 0));
                viewer.pause().stop().destroy();
            }
        }
    }

    /** "Ask for the last file" shows it at start; a tap on the dialog opens it. */
    @Test
    public void openLastDialog() throws Exception
    {
        File txt = MainScreen.write(MainScreen.storage(), "last.txt", "text");
        actMain b = MainScreen.restartAfterReading(txt, 1);
        assertTrue(dialogShown(b));
        assertEquals("last.txt", ((TextView) b.findViewById(R.id.txtDialog_FileName)).getText().toString());
        MainScreen.click(b, R.id.layerDialog_FileInfo);
        android.content.Intent started = MainScreen.started(b);
        assertEquals(actViewText.class.getName(), started.getComponent().getClassName());
        assertEquals(txt.getAbsolutePath(), CacheFileHelper.parse(started.getStringExtra("file")).getPath());
    }

    /** Asked for the next file (2010) under the confirm policy, the dialog offers it and opens it. */
    @Test
    public void openNextDialog() throws Exception
    {
        File sd = MainScreen.storage();
        File first = MainScreen.write(sd, "a1.txt", "1");
        File next = MainScreen.write(sd, "a2.txt", "2");
        actMain a = MainScreen.start();
        MainScreen.tapRow(a, R.id.lvFile_File, first.getAbsolutePath());
        MainScreen.started(a);
        ViewerFacade.setFileNextAction(ConfirmPolicy.CONFIRM);
        ViewerFacade.postMessage(2010);
        MainScreen.idle();
        assertTrue(dialogShown(a));
        assertEquals(a.getString(R.string.dlg_open_next), ((TextView) a.findViewById(R.id.txtDialog_Msg)).getText().toString());
        MainScreen.click(a, R.id.layerDialog_FileInfo);
        android.content.Intent started = MainScreen.started(a);
        assertEquals(actViewText.class.getName(), started.getComponent().getClassName());
        assertEquals(next.getAbsolutePath(), CacheFileHelper.parse(started.getStringExtra("file")).getPath());
    }
}

package com.alvario.easyview;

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
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainDialogsTest
{
    private static void back(actMain a)
    {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        MainScreen.idle();
    }

    private static boolean dialogShown(actMain a)
    {
        return a.findViewById(R.id.layerDialog).getVisibility() == View.VISIBLE;
    }

    /** J10: the back key asks before exit (cancel keeps the app); mode 1 exits at once, mode 3 on a double press. */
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

    /** J10: "ask for the last file" shows it at start; a tap on the dialog opens it. */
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

    /** J10: asked for the next file (2010) under the confirm policy, the dialog offers it and opens it. */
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

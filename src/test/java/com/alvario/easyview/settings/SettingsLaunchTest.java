/*
 * Checks under Robolectric that ViewerFacade's openers start the text and image viewers with the
 * file's path in the "file" extra. It checks this both from the main screen and from a text viewer
 * built from the intent the main screen sent. Each test file is written to external storage first.
 * Each screen is set up and the main looper idled before anything is opened. Started intents are
 * read from the shadow's queue in order.
 */
package com.alvario.easyview.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.alvario.easyview.ImageViewActivity;
import com.alvario.easyview.actMain;
import com.alvario.easyview.actViewText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsLaunchTest
{
    /** The viewer records what it opened in the history, which outlives the test: empty it. */
    @After
    public void emptyHistory()
    {
        ViewerFacade.clearHistory(RuntimeEnvironment.getApplication());
    }

    /**
     * openAsText and openImageActivity start the viewers through launchers registered while each
     * screen is created: from the started main screen, and from a viewer created after it.
     */
    @Test
    public void openersStartTheViewers() throws Exception
    {
        // Both storage permissions are granted before any screen exists, so permission checks made
        // while the screens start find them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File txt = write(new File(Environment.getExternalStorageDirectory(), "Documents"), "a.txt");
        File png = write(new File(Environment.getExternalStorageDirectory(), "Pictures"), "b.png");
        // setup() drives the activity through create, start and resume; the launchers are
        // registered during creation, so opening must wait until this returns.
        ActivityController<actMain> mainScreen = Robolectric.buildActivity(actMain.class, new Intent(Intent.ACTION_MAIN)).setup();
        Activity main = mainScreen.get();
        // Runs work posted to the main looper while the screen started, so it cannot interleave
        // with the opener calls below.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ViewerFacade.openAsText(main, txt.getPath()));
        // Takes the first started intent that names a component, skipping any queued without one.
        Intent text = next(main);
        assertEquals(actViewText.class.getName(), text.getComponent().getClassName());
        assertEquals(txt.getPath(), text.getStringExtra("file"));
        assertTrue(ViewerFacade.openImageActivity(main, png.getPath()));
        assertEquals(ImageViewActivity.class.getName(), next(main).getComponent().getClassName());

        // Built from the exact intent the main screen sent, so the viewer starts with the same
        // "file" extra it would get at run time.
        ActivityController<actViewText> textScreen = Robolectric.buildActivity(actViewText.class, text).setup();
        Activity viewer = textScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains everything the viewer started during its own setup, so next(viewer) below sees
        // only what openImageActivity starts.
        while (shadowOf(viewer).getNextStartedActivity() != null) { }
        assertTrue(ViewerFacade.openImageActivity(viewer, png.getPath()));
        Intent image = next(viewer);
        assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(png.getPath(), image.getStringExtra("file"));
        textScreen.pause().stop();
        mainScreen.pause().stop();
    }

    /**
     * Returns null once the queue is empty; otherwise the first intent with a component, consuming
     * the ones skipped before it.
     */
    private static Intent next(Activity a)
    {
        Intent i;
        do { i = shadowOf(a).getNextStartedActivity(); } while (i != null && i.getComponent() == null);
        return i;
    }

    private static File write(File dir, String name) throws Exception
    {
        // The mkdirs result is ignored, since the folder may already exist from an earlier call.
        dir.mkdirs();
        File f = new File(dir, name);
        // One byte is enough: the openers only need an existing file at the path.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write('x'); }
        return f;
    }
}

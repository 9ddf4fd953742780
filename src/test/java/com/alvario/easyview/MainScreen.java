package com.alvario.easyview;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CommonUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of the main screen share: the shared storage of the test device, the tap on
 * Allow, the start of actMain and a look at its lists. The app keeps its state in static fields
 * that outlive one test in the same sandbox: each start clears the ones a fresh process would
 * not have.
 */
final class MainScreen
{
    private MainScreen() { }

    /**
     * The emulated shared storage of a new device, with the folders the system makes; the lists
     * an earlier test left in memory are gone.
     */
    static File storage()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The default path an earlier test stored (a folder that is gone now) is dropped from the
        // settings kept in memory, as a new install has none.
        try
        {
            java.lang.reflect.Field f = com.alvario.easyview.settings.ViewerSettings.class.getDeclaredField("store");
            f.setAccessible(true);
            ((com.alvario.ezlib.ConfigStore) f.get(null)).setString("App", "Path.Def", "");
            // The lists cleared below are saved, in the app's folder as the start would set it.
            f = com.alvario.easyview.settings.ViewerSettings.class.getDeclaredField("baseDir");
            f.setAccessible(true);
            f.set(null, app.getFilesDir().getAbsolutePath() + "/");
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        ViewerFacade.clearHistory(app);
        ViewerFacade.clearFavorites(app);
        ViewerFacade.clearBookmarks();
        // The settings a test changes, back to what a new install has.
        com.alvario.easyview.settings.ViewerSettings.defaultPath = "";
        ViewerFacade.lastFilePath = "";
        ViewerFacade.setFileStartup(1);
        ViewerFacade.setBackKeyAction(0);
        ViewerFacade.setBackKeyFile(0);
        ViewerFacade.setFileSort(0);
        ViewerFacade.setMenuFileTop(false);
        ViewerFacade.setStorageVisible(true);
        ViewerFacade.setFileNextAction(com.alvario.easyview.settings.ConfirmPolicy.CONFIRM);
        File sd = Environment.getExternalStorageDirectory();
        for (String name : new String[] { "Download", "Documents", "Pictures" }) new File(sd, name).mkdirs();
        return sd;
    }

    static File write(File dir, String name, String text) throws Exception
    {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(text.getBytes("UTF-8")); }
        return f;
    }

    /** Starts actMain as the launcher does, with every permission it asks for allowed. */
    static actMain start()
    {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static actMain start(Intent intent)
    {
        fresh();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.INTERNET,
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK",
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
                "android.permission.VIBRATE", "com.android.launcher.permission.INSTALL_SHORTCUT");
        intent.setClass(app, actMain.class);
        ActivityController<actMain> c = Robolectric.buildActivity(actMain.class, intent).setup();
        idle();
        return c.get();
    }

    /** A new process: no storage roots found yet, no folder, tab or start gate passed. */
    static void fresh()
    {
        CommonUtils.sdCardRoot = "";
        CommonUtils.extSdRoot = "";
        CommonUtils.usbRoot = "";
        ViewerFacade.currentDirectory = "";
        ViewerFacade.savedSdPath = "";
        ViewerFacade.tabIndex = 0;
        ViewerFacade.initDone = false;
        ViewerFacade.openLastDone = false;
        ViewerFacade.listPosition = -1;
        // No screen of an earlier test is in front.
        ViewerFacade.setActivity(null);
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (copy, delete, search) finish and its messages arrive. */
    static void settle() throws InterruptedException
    {
        for (int i = 0; i < 40; i++)
        {
            Thread.sleep(50);
            idle();
        }
    }

    static void click(android.app.Activity a, int id)
    {
        View v = a.findViewById(id);
        v.performClick();
        idle();
    }

    /** Reads the file, sets what the start does with the last file, and starts the app again. */
    static actMain restartAfterReading(File file, int startup) throws Exception
    {
        actMain a = start();
        ViewerFacade.addHistory(a, file.getAbsolutePath(), false, true);
        ViewerFacade.setFileStartup(startup);
        ViewerFacade.saveSettings(a);
        a.finish();
        return start();
    }

    /** Sorts the list by size, largest first, in the sort dialog of the main screen or the picker. */
    static void sortBySize(android.app.Activity a)
    {
        click(a, com.alvario.easyview.text.R.id.btnToolBar_Sort);
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(2);
        d.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** The paths a list shows, in order (group rows and the rows of open groups). */
    static List<String> rows(android.app.Activity a, int listId)
    {
        ExpandableListView lv = a.findViewById(listId);
        ExpandableListAdapter ad = lv.getExpandableListAdapter();
        List<String> out = new ArrayList<>();
        for (int g = 0; g < ad.getGroupCount(); g++)
        {
            out.add(path((String) ad.getGroup(g)));
            for (int c = 0; c < ad.getChildrenCount(g); c++) out.add(path((String) ad.getChild(g, c)));
        }
        return out;
    }

    static String path(String row)
    {
        CacheFileHelper e = CacheFileHelper.parse(row);
        return e == null ? row : e.getPath();
    }

    /** Taps the row showing the path, as a person taps it. */
    static void tapRow(android.app.Activity a, int listId, String path)
    {
        ExpandableListView lv = a.findViewById(listId);
        ExpandableListAdapter ad = lv.getExpandableListAdapter();
        for (int g = 0; g < ad.getGroupCount(); g++)
        {
            if (path.equals(path((String) ad.getGroup(g))))
            {
                lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + path + " in " + rows(a, listId));
    }

    /** Opens the row's menu by its menu icon and picks the item with the id, as a person does. */
    static void menu(android.app.Activity a, int listId, String path, int itemId)
    {
        ExpandableListView lv = a.findViewById(listId);
        ExpandableListAdapter ad = lv.getExpandableListAdapter();
        for (int g = 0; g < ad.getGroupCount(); g++)
        {
            if (!path.equals(path((String) ad.getGroup(g)))) continue;
            int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
            lv.setSelection(flat);
            lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
            lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
            View row = lv.getChildAt(flat - lv.getFirstVisiblePosition());
            row.findViewById(com.alvario.easyview.text.R.id.imgFileMenu_Group).performClick();
            pick(itemId);
            return;
        }
        throw new AssertionError("no row " + path + " in " + rows(a, listId));
    }

    /** Picks an item of the popup menu that shows last. */
    static void pick(int itemId)
    {
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        android.view.MenuItem item = popup.getMenu().findItem(itemId);
        if (item == null) throw new AssertionError("no menu item " + itemId);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    /** The next activity actMain started, with its component set. */
    static Intent started(android.app.Activity a)
    {
        Intent next;
        do { next = shadowOf(a).getNextStartedActivity(); } while (next != null && next.getComponent() == null);
        return next;
    }
}


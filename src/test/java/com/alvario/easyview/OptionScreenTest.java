/*
 * Drives actOption through its click handlers and dialogs and checks where each choice lands. It
 * looks at ViewerFacade's static settings, at the screen's own labels, and after a restart at
 * actMain, the text and image viewers and the password check. The restart helper closes the
 * screen, puts other values in memory and reads the settings back, so a passing check shows the
 * choice was written and not only held in memory. Dialogs are reached through the latest-dialog
 * and latest-popup shadows. The main looper is drained after each step so posted work has run
 * before the asserts.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.ViewAction;
import com.alvario.easyview.settings.ColorPalette;
import com.alvario.easyview.settings.PasswordHelper;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.FileKind;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The settings screen, driven through its own click handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionScreenTest {

    /**
     * Runs every task queued on the main looper up to the current clock time. Clicks and dialog
     * buttons often post their work there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static actOption open() {
        actOption act = Robolectric.buildActivity(actOption.class).setup().get();
        idle();
        return act;
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        // The cast expects the dialog shown last to be an AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types into the latest password dialog and presses OK. */
    private static void enterPassword(String pass) {
        AlertDialog dlg = latestDialog();
        ((EditText) dlg.findViewById(R.id.edAppPassword)).setText(pass);
        // The OK button is pressed through its view so the dialog's own listener runs, and then
        // the looper is drained.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the picker through its handler and taps the row. */
    private static void pick(Runnable handler, int row) {
        // The handler has to show a list dialog, since clickOnItem taps the row at that index in
        // the latest dialog.
        handler.run();
        shadowOf(latestDialog()).clickOnItem(row);
        idle();
    }

    /**
     * Leaves the screen (which saves the settings file) and starts again as a new process does:
     * what memory holds is not what was chosen (stale puts other values there), the file is read.
     */
    private static void restart(ActivityController<actOption> screen, Runnable stale) {
        screen.pause().stop().destroy();
        // The stale values must differ from the chosen ones; otherwise a save that never happened
        // would still pass after initRuntime reads the settings.
        stale.run();
        ViewerFacade.initRuntime(RuntimeEnvironment.getApplication());
    }

    /** A tap as a finger gives it, at a share of the view's width and height. */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up land on the same point 50 ms apart. For example, x 0.9 is a tenth of the
        // width from the right edge.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * x, v.getHeight() * y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() * x, v.getHeight() * y, 0));
        // Advancing the clock 400 ms lets work the view posts with a delay after the touch run
        // before the page is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    /** The settings are static and outlive a test: the ones chosen here go back to the defaults. */
    @After
    public void defaults() {
        // Runs after each test, pass or fail, so the next test in the sandbox starts from these
        // values.
        ViewerFacade.setScreenOrientation(null, 0);
        ViewerFacade.setKeepScreen(null, 0);
        ViewerFacade.setFileSort(0);
        ViewerFacade.setScreenBrightUse(null, false);
        ViewerFacade.setNaviBarColor(0);
        ViewerFacade.setNetworkListWifi(false);
        ViewerFacade.setPageMove(0);
        ViewerFacade.setImagePageMove(0);
        ViewerFacade.setImageTouchReverse(false);
        ViewerFacade.setProtectUse(false);
    }

    @Test
    public void themeChoiceIsStoredAndSkinsTheScreens() {
        ActivityController<actOption> screen = Robolectric.buildActivity(actOption.class).setup();
        actOption act = screen.get();
        act.findViewById(R.id.txtAppTheme).performClick();
        // Row 5 of the theme list is the one stored as "blue" and shown as "Blue".
        shadowOf(latestDialog()).clickOnItem(5);
        idle();

        assertEquals("blue", ViewerFacade.getAppTheme());
        assertEquals(R.color.skin_blue_back, ColorPalette.colorSlotOne);
        assertEquals(R.color.skin_blue_dialog, ColorPalette.colorSlotTwo);
        // After the theme changes, the screen's result code for its caller is 1011.
        assertEquals(1011, shadowOf(act).getResultCode());
        assertEquals("Blue", text(act, R.id.txtAppTheme));

        // saved to the settings file on leaving: reading the file brings it back over a change
        screen.pause().stop().destroy();
        ViewerFacade.setAppTheme("dark");
        ViewerFacade.loadSettings(act);
        assertEquals("blue", ViewerFacade.getAppTheme());
        // A second screen builds its label from the stored setting, not from the first screen's
        // views.
        assertEquals("Blue", text(open(), R.id.txtAppTheme));
    }

    @Test
    public void touchZoneEditorStoresTheZoneForTheFileKind() {
        actOption act = open();
        // The editor is a layer inside the screen, not a dialog, so it is followed through its
        // visibility.
        act.findViewById(R.id.txtImageView_Touch).performClick();
        View layer = act.findViewById(R.id.layerDialog_Touch);
        assertEquals(View.VISIBLE, layer.getVisibility());

        // top-left zone: "Previous page" by default, one tap steps it to "Next page"
        act.findViewById(R.id.txtTouch_0_0).performClick();
        assertEquals("Next page", text(act, R.id.txtTouch_0_0));
        act.findViewById(R.id.btnTouch_OK).performClick();

        assertEquals(View.GONE, layer.getVisibility());
        // The editor was opened from the image row, so only the IMAGE zone changed; the same zone
        // for TEXT keeps PAGE_PREV.
        assertEquals(ViewAction.PAGE_NEXT.getValue(), ViewerFacade.getTouchActionValue(FileKind.IMAGE, 0, 0));
        assertEquals(ViewAction.PAGE_PREV.getValue(), ViewerFacade.getTouchActionValue(FileKind.TEXT, 0, 0));
    }

    @Test
    public void titleBarDialogStoresStyleAndBattery() {
        actOption act = open();
        act.findViewById(R.id.txtViewTitleBar).performClick();
        RadioGroup styles = act.findViewById(R.id.rgTitleBar_Style);
        // The third radio button is style 2, read back by getTitleMode. The label ends in
        // "(battery)" because the box is checked.
        styles.check(styles.getChildAt(2).getId());
        ((android.widget.CheckBox) act.findViewById(R.id.chkTitleBar_Battery)).setChecked(true);
        act.findViewById(R.id.btnTitleBar_OK).performClick();

        assertEquals(2, ViewerFacade.getTitleMode());
        assertTrue(ViewerFacade.isTitleBatteryShow());
        assertEquals("Time, file name and page(battery)", text(act, R.id.txtViewTitleBar));
        assertEquals(View.GONE, act.findViewById(R.id.layerDialog_TitleBar).getVisibility());
    }

    @Test
    public void restoreBringsBackABackedUpValue() {
        actOption act = open();
        ViewerFacade.setImageKeyVolume(true);
        // The backup holds true, and the value is set to false before the restore, so only the
        // restore can make it true again.
        act.ConfigFile_Backup(null);
        ViewerFacade.setImageKeyVolume(false);

        View anchor = act.findViewById(R.id.txtOption_ConfigBackup);
        // The restore shows a popup anchored on the backup row, and its item 0 is taken.
        act.ConfigFile_Restore(anchor);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        idle();

        assertTrue(ViewerFacade.isImageKeyVolume());
        assertTrue(latestDialog().isShowing());
    }

    /** A file that is no backup is refused, and the settings stay as they were. */
    @Test
    public void restoreFromAFileThatIsNoBackupKeepsTheSettings() throws Exception {
        // fresh() drops the static paths and the activity ViewerFacade kept from earlier tests.
        MainScreen.fresh();
        ActivityController<actOption> screen = Robolectric.buildActivity(actOption.class).setup();
        actOption act = screen.get();
        pick(() -> act.findViewById(R.id.txtAppTheme).performClick(), 5);     // Blue
        // The file has the backup extension but two plain text lines as content, so restoring it
        // must be refused.
        MainScreen.write(Environment.getExternalStorageDirectory(), "notes.ezvcfg", "milk\nbread\n");
        act.ConfigFile_Restore(act.findViewById(R.id.txtOption_ConfigBackup));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        idle();

        assertEquals(act.getString(R.string.msg_cfg_restore_error), shadowOf(latestDialog()).getMessage().toString());
        // Blue, chosen before the refused restore, is still in the file after a restart that put
        // "dark" in memory.
        restart(screen, () -> ViewerFacade.setAppTheme("dark"));
        assertEquals("blue", ViewerFacade.getAppTheme());
    }

    @Test
    public void passwordIsSetCheckedAtStartAndRemoved() {
        actOption act = open();
        act.btnAppPassRegClick(null);
        enterPassword("1234");
        // readPassFile returns what was stored: "1234" here and an empty string after the delete.
        assertEquals("1234", ViewerFacade.readPassFile(act));

        // the lock check: request 1004, a wrong password is refused, the right one answers 2300
        actMain main = MainScreen.start();
        // With a password set, actMain asks for the check at start with request code 1004.
        ShadowActivity.IntentForResult check = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1004, check.requestCode);
        // The lock screen is built from the same intent actMain sent.
        PasswordHelper lock = Robolectric.buildActivity(PasswordHelper.class, check.intent).setup().get();
        idle();
        enterPassword("9999");
        // A wrong password keeps the lock screen open.
        assertFalse(lock.isFinishing());
        enterPassword("1234");
        assertTrue(lock.isFinishing());
        assertEquals(2300, shadowOf(lock).getResultCode());
        // The lock's result 2300 is handed back to actMain, which then keeps running.
        shadowOf(main).receiveResult(check.intent, 2300, null);
        idle();
        assertFalse(main.isFinishing());

        act.btnAppPassDelClick(null);
        // Deleting also asks for the current password.
        enterPassword("1234");
        assertEquals("", ViewerFacade.readPassFile(act));
    }

    @Test
    public void appGroupReachesTheMainScreenAfterARestart() {
        // storage() runs before the screen opens, because it sets the file sort back to 0 and
        // makes Pictures and Download, whose order is checked at the end.
        File sd = MainScreen.storage();
        ActivityController<actOption> screen = Robolectric.buildActivity(actOption.class).setup();
        actOption act = screen.get();
        pick(() -> act.txtScreenRotateClick(null), 2);     // Landscape
        pick(() -> act.txtKeepScreenClick(null), 1);       // Always on
        pick(() -> act.txtViewFileSortClick(null), 1);     // Name, descending
        act.findViewById(R.id.chkBrightUse).performClick();
        SeekBar bright = act.findViewById(R.id.seekScreenBright);
        // Progress 30 becomes a window brightness of 0.3 on actMain.
        shadowOf(bright).getOnSeekBarChangeListener().onProgressChanged(bright, 30, true);
        // The stale values are the defaults, so each check below holds only if the file carries
        // the choice.
        restart(screen, () -> {
            ViewerFacade.setScreenOrientation(null, 0);
            ViewerFacade.setKeepScreen(null, 0);
            ViewerFacade.setFileSort(0);
            ViewerFacade.setScreenBrightUse(null, false);
        });

        actMain main = MainScreen.start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        WindowManager.LayoutParams window = main.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0.3f, window.screenBrightness, 0.001f);
        List<String> rows = MainScreen.rows(main, R.id.lvFile_File);
        // Name descending puts Pictures before Download; ascending would list Download first.
        assertTrue(rows.toString(), rows.indexOf(new File(sd, "Pictures").getPath())
                < rows.indexOf(new File(sd, "Download").getPath()));
    }

    @Test
    public void softKeyColourReachesTheMainScreenAfterARestart() {
        ActivityController<actOption> screen = Robolectric.buildActivity(actOption.class).setup();
        actOption act = screen.get();
        pick(() -> act.txtSoftKeyColorClick(null), 1);     // Black
        restart(screen, () -> ViewerFacade.setNaviBarColor(0));

        // Choice 1 is Black, and it is expected as the navigation bar colour of actMain's window.
        assertEquals(Color.BLACK, MainScreen.start().getWindow().getNavigationBarColor());
    }

    @Test
    public void wifiOnlyListingKeepsRemoteFoldersClosedAfterARestart() throws Exception {
        ActivityController<actOption> screen = Robolectric.buildActivity(actOption.class).setup();
        screen.get().findViewById(R.id.chkNetwork_List_Wifi).performClick();
        restart(screen, () -> ViewerFacade.setNetworkListWifi(false));

        // On mobile data the device is not even tried.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The active network is reported as mobile and connected, so the Wi-Fi-only rule has a
        // case to refuse.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        RemoteScreen.noDevices();
        actMain main = MainScreen.start();
        RemoteScreen.tapAddMenu(main, 40);
        RemoteScreen.fillForm(main, "net", RemoteScreen.HOST, RemoteScreen.freePort(), "", true);
        RemoteScreen.deviceRow(main, "net").performClick();
        // Tapping the device row gives a toast instead of a connection, and waitFor polls until
        // that toast text appears.
        RemoteScreen.waitFor("the Wi-Fi refusal", () -> "No Wi-Fi connection.".equals(ShadowToast.getTextOfLatestToast()));
        RemoteScreen.noDevices();
    }

    @Test
    public void textPageMoveReachesTheTextViewAfterARestart() throws Exception {
        ActivityController<actOption> screen = Robolectric.buildActivity(actOption.class).setup();
        actOption act = screen.get();
        pick(() -> act.txtTextView_PageMoveClick(null), 2);    // Tap left / right
        restart(screen, () -> ViewerFacade.setPageMove(0));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The 3000 NUL characters each become "word ", giving a 15000-character text so there is a
        // page after the first.
        File file = MainScreen.write(host.getFilesDir(), "pages.txt", new String(new char[3000]).replace("\0", "word "));
        TEzViewText view = new TEzViewText(host, null);
        host.setContentView(view);
        view.setTextView(new TextView(host));
        idle();
        assertTrue(view.loadFile(file.getPath()));
        idle();
        // A tap at 90% of the width and half the height is on the right side; with tap left/right
        // paging it turns to page 1.
        tap(view, 0.9f, 0.5f);
        assertEquals(1, view.getPage());
    }

    @Test
    public void imageTouchSettingsReachTheImageViewAfterARestart() throws Exception {
        ActivityController<actOption> screen = Robolectric.buildActivity(actOption.class).setup();
        actOption act = screen.get();
        pick(() -> act.txtImageView_PageMoveClick(null), 2);   // Tap left / right
        act.findViewById(R.id.chkImageView_TouchReverse).performClick();
        restart(screen, () -> {
            ViewerFacade.setImagePageMove(0);
            ViewerFacade.setImageTouchReverse(false);
        });

        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/touch");
        dir.mkdirs();
        for (int i = 1; i <= 3; i++) {
            // Three 20x30 PNG files make a folder of three pages for the image viewer.
            Bitmap b = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(new File(dir, i + ".png"))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        actMain main = MainScreen.start();
        // The file extra names the folder, not a single image.
        Intent intent = new Intent(main, ImageViewActivity.class).putExtra("file", dir.getPath());
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        TEzViewImage v = viewer.findViewById(R.id.EzViewImg);
        // Waits at most 200 rounds of 20 ms, about 4 seconds, for loading to end with all three
        // pages found.
        for (int i = 0; i < 200 && (v.isLoading() || v.getPageMax() < 3); i++) {
            idle();
            Thread.sleep(20);
        }
        // the left side, reversed, turns forward (top / bottom would have turned back)
        tap(v, 0.1f, 0.3f);
        assertEquals(1, v.getPage());
    }

    @Test
    public void protectOptionBlanksTheMainScreenWhenLeftAfterARestart() {
        MainScreen.fresh();
        // Paused before the option is set, the window has no FLAG_SECURE.
        actMain plain = Robolectric.buildActivity(actMain.class).setup().pause().get();
        assertEquals(0, plain.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        ActivityController<actOption> screen = Robolectric.buildActivity(actOption.class).setup();
        screen.get().findViewById(R.id.chkProtectUse).performClick();
        restart(screen, () -> ViewerFacade.setProtectUse(false));

        MainScreen.fresh();
        actMain main = Robolectric.buildActivity(actMain.class).setup().pause().get();
        // After the restart, the same pause sets FLAG_SECURE and hides layoutFileMain, so the main
        // screen is blank once it is left.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(View.GONE, main.findViewById(R.id.layoutFileMain).getVisibility());
    }

    @Test
    public void linksOpenTheBrowserAndTheVersionShows() {
        actOption act = open();
        // Parallel to urls: link n must open a VIEW intent for urls[n].
        Runnable[] links = {() -> act.onGoBoardQAClick(null), () -> act.onGoHomePageClick(null), () -> act.onTermPageClick(null)};
        int[] urls = {R.string.app_url_qa, R.string.app_url_help, R.string.app_url_term_condition};
        for (int n = 0; n < links.length; n++) {
            links[n].run();
            // getNextStartedActivity takes each intent off the queue, so each round reads the one
            // its own link started.
            Intent browse = shadowOf(act).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals(act.getString(urls[n]), browse.getDataString());
        }
        assertEquals("Version 1.0", text(act, R.id.txtAppVer));
    }

    @Test
    public void storageAccessAsksForADocumentTree() {
        actOption act = open();
        act.txtViewPermSDClick(null);
        // A dialog comes first, and only its positive button starts the document-tree request.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(act).getNextStartedActivity().getAction());
    }
}

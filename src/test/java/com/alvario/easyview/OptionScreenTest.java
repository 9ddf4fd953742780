package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvario.easyview.ezview.ViewAction;
import com.alvario.easyview.settings.ColorPalette;
import com.alvario.easyview.settings.PasswordHelper;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.FileKind;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The settings screen (J25-J27), driven through its own click handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionScreenTest {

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
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types into the latest password dialog and presses OK. */
    private static void enterPassword(String pass) {
        AlertDialog dlg = latestDialog();
        ((EditText) dlg.findViewById(R.id.edAppPassword)).setText(pass);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void themeChoiceIsStoredAndSkinsTheScreens() {
        ActivityController<actOption> screen = Robolectric.buildActivity(actOption.class).setup();
        actOption act = screen.get();
        act.findViewById(R.id.txtAppTheme).performClick();
        shadowOf(latestDialog()).clickOnItem(5);
        idle();

        assertEquals("blue", ViewerFacade.getAppTheme());
        assertEquals(R.color.skin_blue_back, ColorPalette.colorSlotOne);
        assertEquals(R.color.skin_blue_dialog, ColorPalette.colorSlotTwo);
        assertEquals(1011, shadowOf(act).getResultCode());
        assertEquals("Blue", text(act, R.id.txtAppTheme));

        // saved to the settings file on leaving: reading the file brings it back over a change
        screen.pause().stop().destroy();
        ViewerFacade.setAppTheme("dark");
        ViewerFacade.loadSettings(act);
        assertEquals("blue", ViewerFacade.getAppTheme());
        assertEquals("Blue", text(open(), R.id.txtAppTheme));
    }

    @Test
    public void touchZoneEditorStoresTheZoneForTheFileKind() {
        actOption act = open();
        act.findViewById(R.id.txtImageView_Touch).performClick();
        View layer = act.findViewById(R.id.layerDialog_Touch);
        assertEquals(View.VISIBLE, layer.getVisibility());

        // top-left zone: "Previous page" by default, one tap steps it to "Next page"
        act.findViewById(R.id.txtTouch_0_0).performClick();
        assertEquals("Next page", text(act, R.id.txtTouch_0_0));
        act.findViewById(R.id.btnTouch_OK).performClick();

        assertEquals(View.GONE, layer.getVisibility());
        assertEquals(ViewAction.PAGE_NEXT.getValue(), ViewerFacade.getTouchActionValue(FileKind.IMAGE, 0, 0));
        assertEquals(ViewAction.PAGE_PREV.getValue(), ViewerFacade.getTouchActionValue(FileKind.TEXT, 0, 0));
    }

    @Test
    public void titleBarDialogStoresStyleAndBattery() {
        actOption act = open();
        act.findViewById(R.id.txtViewTitleBar).performClick();
        RadioGroup styles = act.findViewById(R.id.rgTitleBar_Style);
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
        act.ConfigFile_Backup(null);
        ViewerFacade.setImageKeyVolume(false);

        View anchor = act.findViewById(R.id.txtOption_ConfigBackup);
        act.ConfigFile_Restore(anchor);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        idle();

        assertTrue(ViewerFacade.isImageKeyVolume());
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void passwordIsSetCheckedAtStartAndRemoved() {
        actOption act = open();
        act.btnAppPassRegClick(null);
        enterPassword("1234");
        assertEquals("1234", ViewerFacade.readPassFile(act));

        // the lock check: request 1004, a wrong password is refused, the right one answers 2300
        actMain main = MainScreen.start();
        ShadowActivity.IntentForResult check = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1004, check.requestCode);
        PasswordHelper lock = Robolectric.buildActivity(PasswordHelper.class, check.intent).setup().get();
        idle();
        enterPassword("9999");
        assertFalse(lock.isFinishing());
        enterPassword("1234");
        assertTrue(lock.isFinishing());
        assertEquals(2300, shadowOf(lock).getResultCode());
        shadowOf(main).receiveResult(check.intent, 2300, null);
        idle();
        assertFalse(main.isFinishing());

        act.btnAppPassDelClick(null);
        enterPassword("1234");
        assertEquals("", ViewerFacade.readPassFile(act));
    }
}

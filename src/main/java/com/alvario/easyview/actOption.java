/*
 * Runs the settings screen: onCreate loads the runtime settings, inflates the layout, styles it,
 * fills each row label and switch from ViewerFacade, and sets the result to cancelled until a
 * theme or background-colour change replaces it. Most rows open a picker styled by ButtonStyler.
 * The picker's callback stores the choice, rewrites the row label and dismisses itself. Category
 * rows push a sub-page onto mStack and hide the main list. hideDialogs, reached from the back key
 * and both close buttons, first closes the title-bar and touch layers and then the newest
 * sub-page. Settings are saved on pause, destroy, state save and configuration change, and the
 * banner follows the same lifecycle. Backup writes a timestamped settings file to storage, and
 * restore lists the saved files in a popup menu.
 */
package com.alvario.easyview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.ezview.HanjaMode;
import com.alvario.easyview.ezview.PageTransition;
import com.alvario.easyview.other.TitleBarDialog;
import com.alvario.easyview.other.TouchSettingDialog;
import com.alvario.easyview.settings.AppBootstrap;
import com.alvario.easyview.settings.BannerAdManager;
import com.alvario.easyview.settings.ButtonStyler;
import com.alvario.easyview.settings.ButtonTypeMapper;
import com.alvario.easyview.settings.ColorPalette;
import com.alvario.easyview.settings.ConfirmPolicy;
import com.alvario.easyview.settings.CacheMode;
import com.alvario.easyview.settings.PasswordHelper;
import com.alvario.easyview.settings.PathUtil;
import com.alvario.easyview.settings.ReplayMode;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CacheType;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.EpubFontHelper;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.LangList;
import com.alvario.ezlib.MessageDialogHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Settings screen. Each click handler opens a picker, writes the choice through ViewerFacade,
 * and then rewrites the matching label from the value read back. Sub-pages are shown on top of the
 * main list, and the back key or close button unwinds them before the activity finishes.
 */
public class actOption extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Alias for the activity, used where the code sits inside anonymous listener classes (seek
     * bar, title bar, banner), where a bare this would name the listener object instead of the
     * activity.
     */
    private final Activity mActivity = this;
    /**
     * Sub-pages opened by showOptionPage, with the newest always at index 0. When the list is
     * empty, add(page) and add(0, page) place the page at the same position. hideDialogs only
     * looks at index 0 when it decides whether a page is open.
     */
    private final List<View> mStack = new ArrayList<>();

    /**
     * Built with the activity at field initialisation. The lifecycle drives it: resumeAll in
     * onResume, pauseAll in onPause and destroy in onDestroy, each wrapped so that an ad failure
     * cannot break the lifecycle call.
     */
    private final BannerAdManager mAds =
            new BannerAdManager(this);

    /**
     * Banner container looked up by loadBanner and reused by refreshBanner when it picks the
     * active slot. It stays null until the first loadBanner call succeeds in finding the view.
     */
    private LinearLayout mBanner;
    /**
     * These three fields hold the title-bar values from the last TitleBarDialog confirmation. They
     * are written here only after being pushed to ViewerFacade, so the facade stays the source
     * that updateTitleBarText reads.
     */
    private int mTB_Style = 0;      // 상단바 스타일
    private boolean mTB_KeepScr2 = false;   // 상단바 연속 화면 유지
    private boolean mTB_Battery2 = false;   // 상단바 배터리 표시

    /**
     * Layout click target for close controls inside the overlay layers. It closes at most one
     * layer and ignores the boolean result, so unlike btnOptionCloseClick it never finishes the
     * activity when nothing is open.
     */
    public void onCloseDialog(View view) {
        hideDialogs();
    }

    /**
     * The whole body is wrapped in a try whose catch does nothing, so a failure in the super call,
     * the banner reload or the save is swallowed instead of crashing during a rotation or other
     * configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

            // The banner is loaded again because the configuration change can alter the space
            // available to the banner container.
            loadBanner();

            // Writes only when the facade reports unsaved changes, so a change with no edited
            // settings causes no save.
            if (ViewerFacade.isConfigModified())
                ViewerFacade.saveSettings(this);

        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runtime settings must be in place before setContentView and initViews, because initViews
        // reads every label and switch value back from ViewerFacade.
        ViewerFacade.initRuntime(this);
        ViewerFacade.initRuntime(this);
        ViewerFacade.refreshViewSettings(this);

        // The layout must be inflated before initViews, because each later step looks views up by
        // id and skips a view when it finds null.
        this.setContentView(R.layout.activity_option);

        // AppBootstrap.init runs after the content view exists and before initViews fills and
        // styles it.
        AppBootstrap.init(this);
        initViews();

        // Default outcome for the caller. appThemeSelected and backColorSelected replace it with
        // 1011 when those settings change, and nothing shown here sets it back.
        this.setResult(RESULT_CANCELED);
    }

    /**
     * Saves first, then tears down the ads, then hides the option layout when protection is on,
     * and calls super last.
     */
    @Override
    public void onDestroy() {

        // The save comes before the ad teardown, so the settings are written before anything else
        // in shutdown runs.
        ViewerFacade.saveSettings(this);

        try {
            mAds.destroy();
        } catch (Exception ignore) {
        }

        // Has an effect only when the protection switch is on; see hideOptionLayout.
        hideOptionLayout();

        super.onDestroy();
    }

    /**
     * Opens the help board address held in a string resource, passed to CommonUtils.openUrl.
     */
    public void onGoBoardQAClick(View view) {
        CommonUtils.openUrl(this, CommonUtils.getString(this, R.string.app_url_qa));
    }

    public void onGoHomePageClick(View view) {
        CommonUtils.openUrl(this, CommonUtils.getString(this, R.string.app_url_help));
    }

    /**
     * Only the back key is handled here. For any other key the && skips hideDialogs, so overlays
     * are left alone.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The key event is consumed when a layer or sub-page was closed. When nothing was open,
        // the event falls through to the default handling, which leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && hideDialogs())
            return true;

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Delegates the click on the in-house banner to ViewerFacade.openHomePage.
     */
    public void onMyBannerClick(View view) {
        ViewerFacade.openHomePage(this);
    }

    /**
     * Cancels any pending toast, clears the cache, saves settings, pauses the ads and hides the
     * layout when protection is on. super.onPause comes last.
     */
    @Override
    public void onPause() {

        CommonUtils.cancelToast();

        // Cache clearing runs before the save, so the saved state follows whatever clearCache
        // changes in the facade.
        ViewerFacade.clearCache(this);
        ViewerFacade.saveSettings(this);

        try {
            mAds.pauseAll();
        } catch (Exception ignore) {
        }

        // When protection is on, the option layout stays hidden while the activity is in the
        // background. onRestart and onResume call refreshOptionLayout to show it again.
        hideOptionLayout();

        super.onPause();
    }

    /**
     * Shows the option layout again after onStop, because hideOptionLayout may have hidden it.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        refreshOptionLayout();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * super.onResume runs first. Then the layout is made visible, the stored brightness is applied
     * to the window, and cache and pro checks are refreshed before the banner is touched.
     */
    @Override
    public void onResume() {

        super.onResume();

        // Restores visibility after onPause may have hidden the layout under protection.
        refreshOptionLayout();

        ViewerFacade.applyScreenBright(this);
        ViewerFacade.clearCacheAndCheckPro(this);

        try {
            // loadBanner runs on every resume as well as in initViews and onConfigurationChanged,
            // so the container is attached and a banner is requested again each time.
            loadBanner();
            mAds.resumeAll();
        } catch (Exception ignore) {
        }
    }

    /**
     * Writes settings before the framework saves the instance state, so a process kill after this
     * point keeps the latest choices.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        ViewerFacade.saveSettings(this);

        super.onSaveInstanceState(outState);
    }

    /**
     * Hides the option layout when protection is on, mirroring onPause.
     */
    @Override
    public void onStop() {
        hideOptionLayout();
        super.onStop();
    }

    public void onTermPageClick(View view) {
        CommonUtils.openUrl(this, CommonUtils.getString(this, R.string.app_url_term_condition));
    }

    /**
     * View settings are re-read from the facade on each focus change, whether focus is gained or
     * lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        ViewerFacade.refreshViewSettings(this);

        // The status bar is refreshed only when focus is gained, since hasFocus is false when a
        // dialog or another window takes over.
        if (hasFocus) {
            ViewerFacade.refreshStatusBar(this);
        }
    }

    /**
     * Maps the stored theme name to the picker index, ignoring case: dark 1, light 2, pink 3,
     * brown 4, blue 5. An empty or unknown name gives 0. Example: a stored "Brown" preselects item
     * 4. appThemeSelected holds the reverse table, so the two tables and the order of
     * R.array.arrAppTheme must be kept in step.
     */
    public void txtAppThemeClick(View view) {

        onNoActionClick(view);

        int nSel = 0;
        String sTheme = ViewerFacade.getAppTheme();

        // An empty name skips the comparisons and keeps index 0.
        if (!sTheme.isEmpty()) {

            if (sTheme.equalsIgnoreCase("dark"))
                nSel = 1;

            else if (sTheme.equalsIgnoreCase("light"))
                nSel = 2;

            else if (sTheme.equalsIgnoreCase("pink"))
                nSel = 3;

            else if (sTheme.equalsIgnoreCase("brown"))
                nSel = 4;

            else if (sTheme.equalsIgnoreCase("blue"))
                nSel = 5;
        }

        // Built with the CommonUtils helper. The current index is preselected, and a tap goes
        // straight to appThemeSelected with no confirm button.
        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.option_theme)).setSingleChoiceItems
                (R.array.arrAppTheme, nSel, (d, n) -> appThemeSelected(d, n));

        // Shown through ButtonStyler.showDialog instead of dlg.show(), as the other pickers in
        // this class are.
        ButtonStyler.showDialog(dlg);
    }

    /**
     * Preselects the stored back-key action index. backKeySelected writes the tapped index and
     * rewrites the label from the value read back.
     */
    public void txtBackKeyClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.option_back_key))
                .setSingleChoiceItems(R.array.arrBackKey, ViewerFacade.getBackKeyAction(),
                        (d, n) -> backKeySelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * Deletes cache files but spares the last opened file when it still exists.
     * CommonUtils.keepFileName is static state read during deletion, so it is set just before and
     * cleared in the finally block, and no later delete inherits the exclusion.
     */
    public void txtCacheDeleteClick(View view) {

        try {

            // Cleared before the parse, so a null parse result or a failed exists check leaves
            // nothing excluded.
            CommonUtils.keepFileName = "";

            // 마지막 열람 파일명은 삭제 대상에서 제외
            CacheFileHelper lastFile = CacheFileHelper.parse(ViewerFacade.getLastFilePath());

            // The assignment inside the condition stores the file name first. exists is then
            // checked on that name, and a missing file clears it again. Example: for a last path
            // naming "a.txt", keepFileName stays "a.txt" only when PathUtil.exists reports it.
            if (lastFile != null && !PathUtil.exists(this, CommonUtils.keepFileName = lastFile.getName()))
                CommonUtils.keepFileName = "";

            // Returns the number of bytes removed, which is the running total reported to the
            // user.
            long nSize = CommonUtils.deleteCacheFiles(this, true);

            // The extra cache folder (ScanLevel.NONE) is emptied only when extraCacheEnabled is
            // set. Its errors are swallowed so the first count is still reported.
            if (ViewerFacade.extraCacheEnabled) {

                try {
                    nSize += CommonUtils.deleteFolderFiles(this,
                            CommonUtils.getCachePath(this, CacheType.ScanLevel.NONE), true);
                } catch (Exception ignored) {
                }
            }

            // The message shows the total, formatted by CommonUtils.formatSize, of both deletions.
            CommonUtils.showMessageText(this, CommonUtils.formatSize(nSize) + " of cache files deleted.");

        } finally {
            // Runs even when a deletion throws, so the exclusion never outlives this call.
            CommonUtils.keepFileName = "";
        }
    }

    /**
     * Unlike most pickers this one sets no title. The preselected index is the stored back-key
     * file value.
     */
    public void txtFileCloseConfirmClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        // fileCloseSelected writes the tapped index and rewrites the label from getBackKeyFile.
        dlg.setSingleChoiceItems(R.array.arrFileClose, ViewerFacade.getBackKeyFile(),
                (d, n) -> fileCloseSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * The preselected index comes from the stored CacheMode's getValue. fileIconTypeSelected
     * converts the tapped index back with CacheMode.fromValue.
     */
    public void txtFileIconTypeClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setSingleChoiceItems(R.array.arrFileIconType, ViewerFacade.getFileIconType().getValue(),
                (d, n) -> fileIconTypeSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * The preselected index is the stored overwrite choice used by copy and move.
     * fileOverWriteSelected writes the tapped index.
     */
    public void txtFileOverWriteClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.option_copy_move)).setSingleChoiceItems
                (R.array.arrFileOverWrite, ViewerFacade.getFileOverwrite(), (d, n) -> fileOverWriteSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * The current full-screen mode is preselected. fullScreenSelected applies the pick to the
     * window as it stores it.
     */
    public void txtFullScreenClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.option_full_screen)).setSingleChoiceItems
                (R.array.arrFullScreen, ViewerFacade.getFullScreen(), (d, n) -> fullScreenSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * Empties only the thumbnail cache folder (ScanLevel.ICON). keepFileName is cleared on both
     * sides, so no file is spared here.
     */
    public void txtIconCacheDeleteClick(View view) {

        try {

            CommonUtils.keepFileName = "";

            long nSize = 0;

            // A failure during deletion is swallowed, leaving nSize at 0, and the message is still
            // shown with that total.
            try {
                nSize += CommonUtils.deleteFolderFiles(this,
                        CommonUtils.getCachePath(this, CacheType.ScanLevel.ICON), true);
            } catch (Exception ignored) {
            }

            CommonUtils.showMessageText(this, CommonUtils.formatSize(nSize) + " of Thumbnail cache files deleted.");

        } finally {
            // Cleared again in finally, so the static exclusion is clear whether or not deletion
            // threw.
            CommonUtils.keepFileName = "";
        }
    }

    /**
     * Uses the same arrPageAni list as the text viewer's animation picker, but reads and writes
     * the image viewer's own stored value.
     */
    public void txtImageView_AniClick(View view) {

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.option_page_ani)).setSingleChoiceItems
                (R.array.arrPageAni, ViewerFacade.getImagePageAni(), (d, n) -> imagePageAniSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * The Bluetooth button pickers use setItems, so no entry is preselected. A tap maps the index
     * to a button type with ButtonTypeMapper.fromValue in the callback.
     */
    public void txtImageView_BT_NextClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);
        // The tap index goes to imageBtNextSelected, which stores the mapped type and rewrites the
        // Next label.
        dlg.setItems(R.array.arrBT_ButtonType, (d, i) -> imageBtNextSelected(d, i));
        ButtonStyler.showDialog(dlg);
    }

    public void txtImageView_BT_PlayPauseClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);
        dlg.setItems(R.array.arrBT_ButtonType, (d, i) -> imageBtPlayPauseSelected(d, i));
        ButtonStyler.showDialog(dlg);
    }

    public void txtImageView_BT_PrevClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);
        dlg.setItems(R.array.arrBT_ButtonType, (d, i) -> imageBtPrevSelected(d, i));
        ButtonStyler.showDialog(dlg);
    }

    /**
     * The stored back-colour mode is preselected. backColorSelected also changes the activity
     * result.
     */
    public void txtImageView_BackColorClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.option_image_view_back_color)).setSingleChoiceItems
                (R.array.arrBackColor, ViewerFacade.getColorBackMode(), (d, n) -> backColorSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * Has no action of its own; the row exists only as a click target.
     */
    public void txtImageView_EtcClick(View view) {
        onNoActionClick(view);
    }

    /**
     * The stored horizontal swipe option for the image viewer is preselected. swipeHorzSelected
     * writes the tapped index back.
     */
    public void txtImageView_PageHorzClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setSingleChoiceItems(R.array.arrImageView_Swipe_Horz, ViewerFacade.getImagePageMoveScrollHorz(),
                (d, n) -> swipeHorzSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * Choosing the USER_TOUCH transition in imagePageMoveSelected also opens the touch settings
     * dialog for images.
     */
    public void txtImageView_PageMoveClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.option_image_view_page_move)).setSingleChoiceItems
                (R.array.arrImageView_PageMove, ViewerFacade.getImagePageMove(), (d, n) -> imagePageMoveSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * Opens TouchSettingDialog in image mode; the text viewer row opens it in text mode.
     */
    public void txtImageView_TouchClick(View view) {
        onNoActionClick(view);
        openTouchSettings(FileKind.IMAGE);
    }

    /**
     * keepScreenSelected passes the activity to the setter along with the index.
     */
    public void txtKeepScreenClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.option_keep_screen)).setSingleChoiceItems
                (R.array.arrKeepScreen, ViewerFacade.getKeepScreen(), (d, n) -> keepScreenSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * The stored black-and-white mode index is preselected, and the picker has no title.
     */
    public void txtModeBWClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setSingleChoiceItems(R.array.arrModeBW, ViewerFacade.getModeBw(),
                (d, n) -> modeBWSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * The index is the stored ConfirmPolicy's code. openNextSelected converts the tapped index
     * back with ConfirmPolicy.fromCode.
     */
    public void txtOpenNextClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        // The preselected position is the code of the stored next-file action, so the order of
        // R.array.arrOpenNext must match the ConfirmPolicy codes.
        dlg.setTitle(CommonUtils.getString(this, R.string.option_open_next)).setSingleChoiceItems
                (R.array.arrOpenNext, ViewerFacade.getFileNextAction().getCode(), (d, n) -> openNextSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * The stored startup choice index is preselected.
     */
    public void txtOpenStartClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.option_open_start)).setSingleChoiceItems
                (R.array.arrOpenStart, ViewerFacade.getFileStartup(), (d, n) -> openStartSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * The stored position of the option button is preselected. buttonPositionSelected writes the
     * tapped index back.
     */
    public void txtOptionButton_PositionClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.btn_option_postion)).setSingleChoiceItems
                (R.array.arrButtonPosition, ViewerFacade.getOptionButtonPosition(), (d, n) -> buttonPositionSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * The stored transparency level index is preselected.
     */
    public void txtOptionButton_TransparentClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.btn_option_transparent)).setSingleChoiceItems
                (R.array.arrButtonTransparency, ViewerFacade.getOptionButtonTransparency(), (d, n) -> buttonTransparentSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * The preselected index is the code of the stored finish action. readDoneSelected converts it
     * back with ReplayMode.fromCode.
     */
    public void txtReadDoneClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        // As with the open-next picker, R.array.arrReadDone is indexed by ReplayMode codes.
        dlg.setTitle(CommonUtils.getString(this, R.string.option_read_done)).setSingleChoiceItems
                (R.array.arrReadDone, ViewerFacade.getFileFinishAction().getCode(), (d, n) -> readDoneSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * Uses setItems, so the current orientation is not marked in the list. screenRotateSelected
     * applies the pick to the activity and then rewrites the label from the stored value.
     */
    public void txtScreenRotateClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.option_screen_rotate)).setItems
                (R.array.arrScreenRotate, (d, n) -> screenRotateSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * The stored navigation-bar colour index is preselected. softKeyColorSelected applies it to
     * the bars at once.
     */
    public void txtSoftKeyColorClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setSingleChoiceItems(R.array.arrSoftKeyColor, ViewerFacade.getNaviBarColor(),
                (d, n) -> softKeyColorSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * Uses the same animation list as the image viewer, reading the text viewer's own stored
     * value.
     */
    public void txtTextView_AniClick(View view) {

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.option_page_ani)).setSingleChoiceItems
                (R.array.arrPageAni, ViewerFacade.getPageAni(), (d, n) -> textViewPageAniSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * setItems picker with no preselection. textViewBtNextSelected maps the tapped index to a
     * button type.
     */
    public void txtTextView_BT_NextClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);
        dlg.setItems(R.array.arrBT_ButtonType, (d, i) -> textViewBtNextSelected(d, i));
        ButtonStyler.showDialog(dlg);
    }

    public void txtTextView_BT_PlayPauseClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);
        dlg.setItems(R.array.arrBT_ButtonType, (d, i) -> textViewBtPlayPauseSelected(d, i));
        ButtonStyler.showDialog(dlg);
    }

    public void txtTextView_BT_PrevClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setItems(R.array.arrBT_ButtonType, (d, i) -> textViewBtPrevSelected(d, i));

        ButtonStyler.showDialog(dlg);
    }

    public void txtTextView_PageMoveClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.option_text_view_page_move)).setSingleChoiceItems
                (R.array.arrTextView_PageMove, ViewerFacade.getPageMove(), (d, n) -> textViewPageMoveSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * setItems picker with no preselection. ttsIgnoreCharSelected maps the tapped index through
     * HanjaMode.fromValue.
     */
    public void txtTextView_TTS_IgnoreCharClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setItems(R.array.arrTTS_IgnoreChar, (d, n) -> ttsIgnoreCharSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * Also called with a null view from textViewPageMoveSelected. The view is only passed to
     * onNoActionClick, so the null has no effect.
     */
    public void txtTextView_TouchClick(View view) {
        onNoActionClick(view);
        openTouchSettings(FileKind.TEXT);
    }

    /**
     * The stored sort criterion index is preselected.
     */
    public void txtViewFileSortClick(View view) {

        onNoActionClick(view);

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.option_view_file_sort)).
                setSingleChoiceItems(R.array.arrViewFileSort, ViewerFacade.getFileSort(),
                        (d, n) -> viewFileSortSelected(d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * Builds the language picker from two lists aligned by position: the language codes in
     * R.array.arrLang and their display names. It returns without showing anything when the
     * language helper, the current language or the code list is missing.
     */
    public void txtViewLangClick(View view) {

        onNoActionClick(view);

        // The helper comes from ViewerFacade here, while optionInit builds its own LangList over
        // the same array to fill the label.
        LangList hLang = ViewerFacade.getLanguageHelper(this);

        if (hLang == null)
            return;

        // Any exception from getCurrentLang leaves this null, and the method then returns.
        String defLang = null;

        try {
            defLang = hLang.getCurrentLang();
        } catch (Exception ignored) {
        }

        if (defLang == null)
            return;

        // A null or empty array stops the method before a dialog is built.
        List<String> xList = CommonUtils.getArrayList(this, R.array.arrLang);

        if (xList == null || xList.size() <= 0)
            return;

        // Stays 0 when no code matches the current language, so the first entry is then
        // preselected.
        int dIdx = 0;
        // trgArr holds the display names shown to the user, and xList keeps the codes at the same
        // indexes. langSelected relies on this alignment to turn the tapped position back into a
        // code.
        String[] trgArr = new String[xList.size()];

        for (int n = 0; n < xList.size(); n++) {

            trgArr[n] = ViewerFacade.getLanguageDisplayName(this, xList.get(n));

            // The loop never breaks, so if two entries match the current language the later index
            // wins. Example: a current code equal to the third entry, ignoring case, sets dIdx to
            // 2.
            if (xList.get(n).equalsIgnoreCase(defLang))
                dIdx = n;
        }

        AlertDialog.Builder dlg = CommonUtils.createDialogBuilder(this);

        dlg.setTitle(CommonUtils.getString(this, R.string.language_setting_info)).setSingleChoiceItems
                (trgArr, dIdx, (d, n) -> langSelected(trgArr, xList, d, n));

        ButtonStyler.showDialog(dlg);
    }

    /**
     * Asks ViewerFacade for storage access, passing an empty path string.
     */
    public void txtViewPermSDClick(View view) {
        onNoActionClick(view);
        ViewerFacade.requestStorageAccess(this, "");
    }

    /**
     * Opens the title-bar dialog. Only onSelected changes anything: it copies the three values
     * into the fields, pushes them to the facade, posts 2401 and refreshes the label. Cancelling
     * leaves the stored settings and label as they were.
     */
    public void txtViewTitleBarClick(View view) {

        try {

            // An exception while building or showing the dialog is swallowed, so a failure leaves
            // the screen unchanged.
            new TitleBarDialog(this, new TitleBarDialog.Listener() {

                @Override
                public void onSelected(TitleBarDialog dlg, int nStyle, boolean keepFlag, boolean batteryFlag) {

                    // 설정값 변경 저장
                    mTB_Style = nStyle;
                    mTB_KeepScr2 = keepFlag;
                    mTB_Battery2 = batteryFlag;

                    // The facade is updated before updateTitleBarText runs, because that method
                    // reads the values back from the facade and not from the fields.
                    ViewerFacade.setTitleMode(mTB_Style);
                    ViewerFacade.setTitleBelow(mTB_KeepScr2);
                    ViewerFacade.setTitleBatteryShow(mTB_Battery2);

                    // The post comes after the three setters, so the new title-bar values are
                    // already in the facade when 2401 is sent.
                    ViewerFacade.postToPrimaryDefault(2401);
                    ViewerFacade.postToPrimaryDefault(2401);

                    updateTitleBarText();
                }

                // Cancelling does nothing, so the fields keep the values from the last
                // confirmation.
                @Override
                public void onCancel(TitleBarDialog dlg) {
                }

            }).show();

        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the navigation-bar colour and refreshes the bars right away, so the effect shows on
     * this screen before the label is rewritten.
     */
    private void softKeyColorSelected(DialogInterface dlg, int nSel) {
        // 소프트키 색상

        ViewerFacade.setNaviBarColor(nSel);
        ViewerFacade.refreshStatusBar(mActivity);

        // The label index is read back from the facade rather than taken from nSel, so the label
        // shows what was actually stored.
        CommonUtils.setArrayText(mActivity, R.id.txtSoftKeyColor,
                R.array.arrSoftKeyColor, ViewerFacade.getNaviBarColor());

        dlg.dismiss();
    }

    /**
     * Stores the text viewer's page animation and labels it from the stored value.
     */
    private void textViewPageAniSelected(DialogInterface dlg, int nSel) {

        // 텍스트 뷰어 - 페이지 애니메이션
        ViewerFacade.setPageAni(nSel);

        CommonUtils.setArrayText(mActivity, R.id.txtTextView_Ani,
                R.array.arrPageAni, ViewerFacade.getPageAni());

        dlg.dismiss();
    }

    /**
     * Registered as a click listener, so the switch has already toggled when this runs and
     * isChecked gives the new state. The view argument is not used.
     */
    private void setBrightUse(SwitchCompat swcUse, View view) {

        // The brightness is applied to the window right after the flag changes, so turning the
        // switch off or on takes effect at once.
        ViewerFacade.setScreenBrightUse(mActivity, swcUse.isChecked());
        ViewerFacade.applyScreenBright(mActivity);
    }

    /**
     * The tapped index becomes a button type through ButtonTypeMapper.fromValue. The label index
     * then comes from the stored type's getValue, so the label shows whatever type fromValue
     * produced.
     */
    private void textViewBtNextSelected(DialogInterface dlg, int idx) {

        // 텍스트 뷰어 - 다음 버튼
        ViewerFacade.setTextBtNext(ButtonTypeMapper.fromValue(idx));

        CommonUtils.setArrayText(mActivity,
                R.id.txtTextView_BT_Next, R.array.arrBT_ButtonType,

                ViewerFacade.getTextBtNext().getValue());

        dlg.dismiss();
    }

    /**
     * Same flow as the Next button, for the text viewer's play/pause assignment.
     */
    private void textViewBtPlayPauseSelected(DialogInterface dlg, int idx) {

        // 텍스트 뷰어 - 재생 버튼
        ViewerFacade.setTextBtPlayPause(ButtonTypeMapper.fromValue(idx));

        CommonUtils.setArrayText(mActivity,
                R.id.txtTextView_BT_PlayPause, R.array.arrBT_ButtonType,

                ViewerFacade.getTextBtPlayPause().getValue());

        dlg.dismiss();
    }

    /**
     * Opens the password dialog in delete mode; the helper owns the rest of the flow.
     */
    private void deletePassword() {
        PasswordHelper.showDialog(this, PasswordHelper.Mode.DEL);
    }

    /**
     * Opens the password dialog in new-password mode.
     */
    private void registerPassword() {
        PasswordHelper.showDialog(this, PasswordHelper.Mode.NEW);
    }

    /**
     * Stores the mute flag from the switch. The button argument is not used.
     */
    private void setMuteTouchSound(CompoundButton swc, boolean bSet) {
        ViewerFacade.setTouchSoundMute(bSet);
        // Runs the same cache and pro check that initViews and onResume run, right after the mute
        // flag changes.
        ViewerFacade.clearCacheAndCheckPro(mActivity);
    }

    /**
     * Same flow as the Next button, for the text viewer's previous-page assignment.
     */
    private void textViewBtPrevSelected(DialogInterface dlg, int idx) {

        // 텍스트 뷰어 - 이전 버튼
        ViewerFacade.setTextBtPrev(ButtonTypeMapper.fromValue(idx));

        CommonUtils.setArrayText(mActivity,
                R.id.txtTextView_BT_Prev, R.array.arrBT_ButtonType,

                ViewerFacade.getTextBtPrev().getValue());

        dlg.dismiss();
    }

    /**
     * The reverse of the table in txtAppThemeClick: 1 dark, 2 light, 3 pink, 4 brown, 5 blue.
     * Index 0 and any index outside 1 to 5 give "black". Example: nSel 4 stores "brown", and a
     * later open of the picker preselects 4 again.
     */
    private void appThemeSelected(DialogInterface dlg, int nSel) {

        // 테마 색상 선택
        String nTheme = "black";

        switch (nSel) {
            case 1:
                nTheme = "dark";

                break;

            case 2:
                nTheme = "light";

                break;

            case 3:
                nTheme = "pink";

                break;

            case 4:
                nTheme = "brown";

                break;

            case 5:
                nTheme = "blue";

                break;
        }

        // The theme is stored first so that applyTheme(true) restyles this screen with the new
        // skin.
        try {

            ViewerFacade.setAppTheme(nTheme);
            applyTheme(true);

            // The label uses nSel directly, unlike most handlers, which read the value back from
            // the facade.
            CommonUtils.setArrayText(mActivity, R.id.txtAppTheme, R.array.arrAppTheme, nSel);

            // 1011 replaces the RESULT_CANCELED set in onCreate and is returned when the activity
            // finishes.
            actOption.this.setResult(1011);

            CommonUtils.showMessage(mActivity, R.string.msg_app_restart_req);

        } finally {
            // The dialog is dismissed in finally, so it closes even if applying the theme throws;
            // the exception still propagates.
            dlg.dismiss();
        }
    }

    /**
     * Stores the text page-move mode and rewrites its label. If the pick maps to
     * PageTransition.USER_TOUCH, it opens the touch settings dialog before dismissing the picker.
     */
    private void textViewPageMoveSelected(DialogInterface dlg, int nSel) {

        // 텍스트 뷰어 - 페이지 넘기기
        ViewerFacade.setPageMove(nSel);

        CommonUtils.setArrayText(mActivity, R.id.txtTextView_PageMove,
                R.array.arrTextView_PageMove, ViewerFacade.getPageMove());

        // The index is compared through PageTransition.fromValue, so R.array.arrTextView_PageMove
        // must list entries in PageTransition value order.
        if (PageTransition.fromValue(nSel) == PageTransition.USER_TOUCH)
            txtTextView_TouchClick(null);

        dlg.dismiss();
    }

    /**
     * Stores the back-key action index and labels it from the stored value.
     */
    private void backKeySelected(DialogInterface dlg, int nSel) {

        // 백 키 버튼
        ViewerFacade.setBackKeyAction(nSel);

        CommonUtils.setArrayText(mActivity, R.id.txtBackKey, R.array.arrBackKey, ViewerFacade.getBackKeyAction());

        dlg.dismiss();
    }

    /**
     * Converts the index with HanjaMode.fromValue and labels from the stored mode's getValue, so
     * the label and stored setting agree.
     */
    private void ttsIgnoreCharSelected(DialogInterface dlg, int nSel) {

        // TTS 한자등 불필요 글자 무시
        ViewerFacade.setTtsSpecIgnore(HanjaMode.fromValue(nSel));

        CommonUtils.setArrayText(mActivity, R.id.txtTextView_TTS_IgnoreChar,
                R.array.arrTTS_IgnoreChar, ViewerFacade.getTtsSpecIgnore().getValue());

        dlg.dismiss();
    }

    /**
     * Stores the close-confirm option for files and labels it from the value read back.
     */
    private void fileCloseSelected(DialogInterface dlg, int nSel) {

        // 종료 확인 메시지
        ViewerFacade.setBackKeyFile(nSel);

        CommonUtils.setArrayText(mActivity, R.id.txtFileCloseConfirm,
                R.array.arrFileClose, ViewerFacade.getBackKeyFile());

        dlg.dismiss();
    }

    /**
     * Stores the sort criterion and labels it from the value read back.
     */
    private void viewFileSortSelected(DialogInterface dlg, int nSel) {

        // 파일 정렬 기준
        ViewerFacade.setFileSort(nSel);

        CommonUtils.setArrayText(mActivity, R.id.txtViewFileSort,
                R.array.arrViewFileSort, ViewerFacade.getFileSort());

        dlg.dismiss();
    }

    /**
     * Converts the index to CacheMode, stores it and labels it from the stored mode's getValue.
     */
    private void fileIconTypeSelected(DialogInterface dlg, int idx) {

        // 파일 아이콘 종류
        ViewerFacade.setFileIconType(CacheMode.fromValue(idx));

        CommonUtils.setArrayText(mActivity, R.id.txtFileIconType, R.array.arrFileIconType,

                ViewerFacade.getFileIconType().getValue());

        dlg.dismiss();
    }

    /**
     * Turns the tapped display position back into a language code through xList. It applies the
     * code, shows its display name on this screen only, and asks for a restart. An exception is
     * swallowed, and the dialog is dismissed in finally.
     */
    private void langSelected(String[] trgArr, List<String> xList, DialogInterface dlg, int nSel) {

        String trgLang;

        try {

            // A position at or beyond the display array ends the method early, and finally still
            // dismisses the dialog.
            if (trgArr.length <= nSel)
                return;

            // 1. Settings에 저장
            trgLang = xList.get(nSel);
            // The code, not the display name, goes to applyLanguage.
            ViewerFacade.applyLanguage(this.mActivity, trgLang);

            // The variable is reused: from here on it holds the display name for the label.
            trgLang = ViewerFacade.getLanguageDisplayName(this, trgLang);

            // 2. 옵션 자신 화면만 즉시 변경
            TextView txtLang = this.findViewById(R.id.txtViewLang);

            // Only this screen's label changes now; the restart message tells the user that the
            // rest of the app needs a restart.
            if (txtLang != null)
                txtLang.setText(trgLang);

            // 3. 사용자에게 Refresh 요청 메시지
            CommonUtils.showMessage(this.mActivity, R.string.msg_app_restart_req);

        } catch (Exception ignored) {
        } finally {
            // Runs on the early return and on exceptions too, so the picker never stays open.
            dlg.dismiss();
        }
    }

    /**
     * Opens the image viewer sub-page under its title through showOptionPage.
     */
    public void layout_ImageViewClick(View view) {
        showOptionPage(R.string.option_title_image, this.findViewById(R.id.layoutOption_Image));
    }

    /**
     * Popup dismissal is routed to the empty onNoActionClick.
     */
    private void onMenuDismissed(PopupMenu menu) {
        onNoActionClick(null);
    }

    /**
     * Pushes a sub-page onto mStack, hides the main list, sets the title and shows the page.
     * Example: opening App and then Design from inside it leaves the stack as [Design, App], and
     * the next back key hides Design.
     */
    private void showOptionPage(int nTitle, View layoutPage) {

        // A missing view is ignored before the stack is touched, so mStack never holds null.
        if (layoutPage == null)
            return;

        // Both branches put the new page at index 0; an empty list and add(0, ...) give the same
        // position.
        if (mStack.size() == 0)
            mStack.add(layoutPage);
        else
            mStack.add(0, layoutPage);

        // The main list is hidden so that only the chosen page is visible; hideDialogs shows it
        // again.
        CommonUtils.hideView(this.findViewById(R.id.layoutOption_Main));      // 화면 숨김
        CommonUtils.setTextRes(this.findViewById(R.id.txtOptionTitle), nTitle); // 선택한 옵션

        CommonUtils.showView(layoutPage);
    }

    private void fileOverWriteSelected(DialogInterface dlg, int nSel) {

        // 복사 이동 - 중복 기본 선택
        ViewerFacade.setFileOverwrite(nSel);

        CommonUtils.setArrayText(mActivity, R.id.txtFileOverWrite,
                R.array.arrFileOverWrite, ViewerFacade.getFileOverwrite());

        dlg.dismiss();
    }

    /**
     * Shows the whole option layout, which hideOptionLayout may have hidden under protection.
     */
    private void refreshOptionLayout() {
        CommonUtils.showView(this.findViewById(R.id.layoutOption));
    }

    /**
     * Closes one layer per call, in a fixed order: the title-bar layer, then the touch layer, then
     * the page at index 0 of mStack. It returns true when a hideView call reports that it hid
     * something, and false when nothing was open, which lets the callers leave the screen.
     */
    private boolean hideDialogs() {

        // The title-bar layer is checked first, so it closes before any sub-page behind it.
        if (CommonUtils.hideView(this.findViewById(R.id.layerDialog_TitleBar)))
            return true;

        if (CommonUtils.hideView(this.findViewById(R.id.layerDialog_Touch)))
            return true;

        // When the top page is hidden, the main title and list are restored so the user is back on
        // the category list.
        if (mStack != null && mStack.size() > 0 && CommonUtils.hideView(mStack.get(0))) {

            CommonUtils.setTextRes(this.findViewById(R.id.txtOptionTitle), R.string.option);
            CommonUtils.showView(this.findViewById(R.id.layoutOption_Main));
            return true;
        }

        // false tells onKeyDown to fall through and btnOptionCloseClick to finish the activity.
        return false;
    }

    /**
     * Hides the option layout only when the protection flag is on; otherwise the layout stays
     * visible through pause and stop.
     */
    private void hideOptionLayout() {

        if (!ViewerFacade.isProtectUse())
            return;

        CommonUtils.hideView(this.findViewById(R.id.layoutOption));
    }

    /**
     * Opens the app settings sub-page under its title.
     */
    public void layout_AppClick(View view) {
        showOptionPage(R.string.option_title_app, this.findViewById(R.id.layoutOption_App));
    }

    public void layout_DesignClick(View view) {
        showOptionPage(R.string.option_title_design, this.findViewById(R.id.layoutOption_Design));
    }

    public void layout_NetworkClick(View view) {
        showOptionPage(R.string.option_title_network, this.findViewById(R.id.layoutOption_Network));
    }

    public void layout_PassClick(View view) {
        showOptionPage(R.string.option_title_privacy, this.findViewById(R.id.layoutOption_Pass));
    }

    public void layout_TextViewClick(View view) {
        showOptionPage(R.string.option_title_text, this.findViewById(R.id.layoutOption_Text));
    }

    /**
     * Clears ad suppression, attaches the container and registers a listener whose ready callback
     * calls refreshBanner. It then requests a banner, passing the facade's Japanese-only flag. Any
     * exception is swallowed, so a banner failure never stops the screen from loading.
     */
    private void loadBanner() {

        try {
            // Suppression is cleared before attaching, so the request that follows is not blocked.
            mAds.setAdsSuppressed(false);

            mBanner = this.findViewById(R.id.layoutBannerMain_Main);
            mAds.attachBanner(mBanner);

            // The listener is registered before requestBanner, so a quick ad response is not
            // missed.
            mAds.initializeWithListener(this, new BannerAdManager.BannerListener() {
                @Override
                public void onAdReady(ViewGroup container) {
                    // refreshBanner runs only after the ad reports ready, when getAdLoaded can be
                    // true.
                    refreshBanner();    // 광고 준비 완료 → 현재 활성 배너 결정
                }

                // A failed ad leaves the container as it is; nothing is retried here.
                @Override
                public void onAdFailed(ViewGroup container) {
                }
            });

            // The Japanese-only flag from the facade is passed with the request.
            mAds.requestBanner(this, mBanner, ViewerFacade.isJapaneseOnly());

        } catch (Exception ignored) {
        }
    }

    /**
     * applyFullScreen both stores the mode and applies it to the window, with false as its third
     * argument, and the label is then read back from the stored value.
     */
    private void fullScreenSelected(DialogInterface dlg, int nSel) {

        // 전체 화면
        ViewerFacade.applyFullScreen(mActivity, nSel, false);

        CommonUtils.setArrayText(mActivity, R.id.txtFullScreen,
                R.array.arrFullScreen, ViewerFacade.getFullScreen());

        dlg.dismiss();
    }

    /**
     * Picks how the banner is shown once an ad is ready. When the facade reports PDF support it
     * does nothing; otherwise it refreshes the containers if no ad is loaded, or marks mBanner as
     * the active container. Exceptions are swallowed.
     */
    private void refreshBanner() {

        try {
            // Returns before any container change when the facade's PDF support flag is set.
            if (ViewerFacade.isPdfSupported())
                return;

            // When no ad has loaded, the containers are refreshed instead of a slot being chosen.
            if (!mAds.getAdLoaded()) {
                mAds.refreshContainers();
                return;
            }

            // Select active slot
            mAds.setActiveContainer(mBanner, true);

        } catch (Exception ignored) {
        }
    }

    /**
     * Runs once from onCreate: the cache and pro check, the theme, the banner, the labels and
     * switches, and then hides sections the facade reports as unsupported.
     */
    private void initViews() {

        // The cache and pro check runs before the theme and labels are set up.
        ViewerFacade.clearCacheAndCheckPro(this);

        // UI init
        applyTheme(true);

        loadBanner();
        optionInit();

        // Sections are hidden after optionInit, so their labels are still filled even when they
        // never become visible.
        if (!ViewerFacade.isTextSupported())
            CommonUtils.hideView(this.findViewById(R.id.layout_TextView));

        if (!ViewerFacade.isImageSupported())
            CommonUtils.hideView(this.findViewById(R.id.layout_ImageView));

        // The Bluetooth blocks of both viewers are hidden when the facade's useBluetooth flag is
        // false.
        if (!ViewerFacade.useBluetooth) {
            CommonUtils.hideView(this.findViewById(R.id.layoutOption_Text_BT));
            CommonUtils.hideView(this.findViewById(R.id.layoutOption_Image_BT));
        }
    }

    /**
     * Applies the skin, then restyles the window background, the round title backgrounds, the
     * close icon, the page background colours, text colours and icons. With reset false and the
     * "black" theme it stops after applySkin. Both shown callers pass true, so they always get the
     * full restyle.
     */
    private void applyTheme(boolean reset) {

        ButtonStyler.applySkin(this, reset);

        // Stops early only when reset is false and the skin name equals "black", ignoring case.
        if (!reset && ButtonStyler.getThemeName().equalsIgnoreCase("black"))
            return;

        // 스킨 배경 처리
        this.getWindow().setBackgroundDrawableResource(ColorPalette.colorSlotOne);

        // Gives each section title the named "btn_round_black" background.
        ButtonStyler.setBackground(this, "btn_round_black", false, R.id.txtOptionTitle_Design,
                R.id.txtOptionTitle_App, R.id.txtOptionTitle_Network, R.id.txtOptionTitle_TextView,
                R.id.txtOptionTitle_ImageView, R.id.txtOptionTitle_Pass, R.id.txtTitle_Option_QA,
                R.id.txtTitle_Option_Lic);

        // The close button's image is set by resource name through ButtonStyler.
        ButtonStyler.setImageByName(this, R.id.btnOptionClose, "ic_btn_back_close");

        // The colour string is parsed with Color.parseColor, which accepts forms such as #RRGGBB
        // and #AARRGGBB and throws IllegalArgumentException on other text.
        ButtonStyler.setBackColor(this, true, // 제목줄 처리
                Color.parseColor(CommonUtils.getString(this, ColorPalette.colorSlotOne)),

                R.id.layoutOption_App, R.id.layoutOption_Main, R.id.layoutOption_Design,
                R.id.layoutOption_Network, R.id.layoutOption_Text, R.id.layoutOption_Image);

        // Titles and menu names get the plain white colour, and the next call gives the matching
        // description lines the help colour.
        ButtonStyler.setTextColors(this, R.color.color_white,
                // title 및 메뉴명
                R.id.txtOptionTitle, R.id.txtOption_Design, R.id.txtOption_App,
                R.id.txtOption_Pass, R.id.txtOption_Network, R.id.txtOption_TextView,
                R.id.txtOption_ImageView, R.id.txtOption_ConfigBackup, R.id.txtOption_PermSD,
                R.id.txtOption_QA, R.id.txtOption_Lic);

        // The description lines use color_white_help so they stand apart from the white names
        // above.
        ButtonStyler.setTextColors(this, R.color.color_white_help,
                // 항목 설명
                R.id.txtOption_Design_Info, R.id.txtOption_App_Info, R.id.txtOption_Pass_Info,
                R.id.txtOption_Network_Info, R.id.txtOption_TextView_Info, R.id.txtOption_ImageView_Info,
                R.id.txtOption_ConfigBackup_Info, R.id.txtOption_PermSD_Info);

        // 이미지 리소스 처리 - 아이콘 한묶음
        ButtonStyler.setImageByName(this, R.id.imgOption_Design, "ic_device_sd");
        // Each menu icon is set by resource name, so the names must match drawables that exist.
        ButtonStyler.setImageByName(this, R.id.imgOption_App, "ic_file_folder");
        ButtonStyler.setImageByName(this, R.id.imgOption_Network, "ic_device_ftp");
        ButtonStyler.setImageByName(this, R.id.imgOption_TextView, "ic_file_txt");
        ButtonStyler.setImageByName(this, R.id.imgOption_ImageView, "ic_file_img");
        ButtonStyler.setImageByName(this, R.id.imgOption_PermSD, "ic_btn_sd_usb");
        ButtonStyler.setImageByName(this, R.id.imgOption_QA, "ic_btn_chat");
        ButtonStyler.setImageByName(this, R.id.imgOption_Lic, "ic_btn_lic");

        // 메뉴 항목 및 기본 설정값
        ButtonStyler.setTextColors(this, R.color.color_white, R.id.txtDialogAppName, R.id.txtAppVer, R.id.txtViewLangInfo,
                R.id.txtViewLang, R.id.txtAppTheme_Info, R.id.txtAppTheme, R.id.txtOption_ConfigBackup, R.id.txtCacheDeleteInfo,
                R.id.txtIconCacheDeleteInfo, R.id.txtWorkPathInfo, R.id.txtDefPath, R.id.txtOption_PermSD, R.id.txtScreenRotateInfo,
                R.id.txtScreenRotate, R.id.txtFullScreenInfo, R.id.txtFullScreen, R.id.txtKeepScreenInfo, R.id.txtKeepScreen,
                R.id.txtViewTitleBarInfo, R.id.txtViewTitleBar, R.id.txtBackKeyInfo, R.id.txtBackKey, R.id.txtOpenNextInfo,
                R.id.txtOpenNext, R.id.txtReadDoneInfo, R.id.txtReadDone, R.id.txtOpenStartInfo, R.id.txtOpenStart,
                R.id.txtAppPassword, R.id.txtAppPass, R.id.chkProtectUse, R.id.txtView_Etc, R.id.txtModeBW_Name,
                R.id.txtModeBW, R.id.txtSoftKeyColor_Name, R.id.txtSoftKeyColor, R.id.txtView_OptionButton, R.id.txtOptionButton_Position_Name,
                R.id.txtOptionButton_Position, R.id.txtOptionButton_Transparent_Name, R.id.txtOptionButton_Transparent, R.id.chkQuickMenuUse,
                R.id.txtFileIconTypeInfo, R.id.txtFileIconType, R.id.txtFileCloseConfirmInfo, R.id.txtFileCloseConfirm, R.id.txtView_Gesture,
                R.id.chkView_Gesture_Bright, R.id.txtView_Gesture_Bright_Vert, R.id.txtView_Gesture_Bright_Horz, R.id.txtBrightUse, R.id.chkBrightUse,
                R.id.txtView_FileList, R.id.chkFileHighLight, R.id.chkFileHighLight_Old, R.id.chkFileHighLight_Done,
                R.id.txtViewFileSort_Name, R.id.txtViewFileSort, R.id.chkFileSortAI, R.id.chkShowProcessMsg,
                R.id.txtTextView_PageMove_Name, R.id.txtFileManagerTitle, R.id.txtFileOverWriteInfo, R.id.txtFileOverWrite, R.id.txtView_Network,
                R.id.chkNetworkType, R.id.chkNetwork_List_Wifi, R.id.chkNetwork_Down_Wifi, R.id.chkNetwork_FileDownAll,
                R.id.txtTextView_PageMove, R.id.txtTextView_Touch, R.id.txtTextView_Ani_Name, R.id.txtTextView_Ani,
                R.id.txtTextView_TTS, R.id.chkTextView_TTS_LangSelect, R.id.chkTextView_TTS_TelStop, R.id.txtTextView_TTS_IgnoreChar_Name,
                R.id.txtTextView_TTS_IgnoreChar, R.id.chkTextView_TTS_SpecIgnore,
                R.id.txtTextView_ImgUse_Title, R.id.chkTextView_ImgUse, R.id.txtTextView_EpubFontUse_Title,
                R.id.chkTextView_EpubFontUse, R.id.chkTextView_EpubLinkUse, R.id.txtTextView_BT,
                R.id.chkTextView_BT_Use, R.id.chkTextView_BT_KeepConnect, R.id.txtTextView_BT_PlayPause,
                R.id.txtTextView_BT_PlayPause_info, R.id.txtTextView_BT_Prev, R.id.txtTextView_BT_Prev_info,
                R.id.txtTextView_BT_Next, R.id.txtTextView_BT_Next_info, R.id.txtTextView_Etc,
                R.id.chkTextView_TouchReverse, R.id.chkTextView_ScrollSmooth, R.id.chkTextView_PagePrevLine,
                R.id.chkTextView_VolKey, R.id.chkTextView_DragPage, R.id.chkTextView_PageHorz,
                R.id.chkTextView_ZoomVert, R.id.chkTextView_ZoomHorz,
                R.id.txtImageView_PageMove_Name, R.id.txtImageView_PageMove, R.id.txtView_Gesture_Text_Vert,

                R.id.txtView_Gesture_Text_Horz, R.id.txtImageView_Touch, R.id.txtImageView_Ani_Name,
                R.id.txtImageView_Ani, R.id.txtImageView_BT, R.id.chkImageView_BT_Use,
                R.id.txtImageView_BT_Info, R.id.chkImageView_BT_KeepConnect, R.id.txtImageView_BT_PlayPause,
                R.id.txtImageView_BT_PlayPause_info, R.id.txtImageView_BT_Prev, R.id.txtImageView_BT_Prev_info,
                R.id.txtImageView_BT_Next, R.id.txtImageView_BT_Next_info,
                R.id.txtImageView_Etc, R.id.chkImageView_TouchReverse, R.id.chkImageView_VolKey, R.id.txtImageView_BackColor_Name,
                R.id.txtImageView_BackColor, R.id.chkImageView_DragPage, R.id.txtImageView_PageHorz_Name, R.id.txtImageView_PageHorz,
                R.id.chkImageView_ZoomKeep, R.id.txtImageView_EtcInfo,
                R.id.txtBoardQA, R.id.txtOptionTerm, R.id.chkMuteTouchSound);

        // 메뉴 항목 및 기본 설정값 도움말
        ButtonStyler.setTextColors(this, R.color.color_white_help, R.id.txtAppUpdate_Help, R.id.txtViewLang2, R.id.txtAppTheme_Help,
                R.id.txtOption_ConfigBackup_Info, R.id.txtCacheDelete_help, R.id.txtIconCacheDelete_help, R.id.txtWorkPath,
                R.id.txtOption_PermSD_Info, R.id.txtScreenRotate_help, R.id.txtFullScreen_help, R.id.txtKeepScreen_help,
                R.id.txtViewTitleBar_help, R.id.txtBackKey_help, R.id.txtOpenNext_help, R.id.txtReadDone_help,
                R.id.txtOpenStart_help, R.id.txtAppPass_Help,
                R.id.txtProtectUse_Help, R.id.txtModeBW_Info,
                R.id.txtViewFileSort_Info, R.id.txtFileSortAI_Info, R.id.txtShowProcessMsg_Info,
                R.id.txtView_Gesture_Bright_Info,

                R.id.txtTextView_ImgUse_Info, R.id.txtTextView_BT_Info,
                R.id.txtTextView_TTS_TelStop_Help, R.id.txtTextView_PageMoveInfo, R.id.txtTextView_TouchInfo,
                R.id.txtTextView_AniInfo, R.id.txtImageView_PageMoveInfo,
                R.id.txtImageView_TouchInfo, R.id.txtImageView_AniInfo, R.id.txtTextView_TouchReverse_Info,
                R.id.txtImageView_TouchReverse_Info, R.id.txtOption_ConfigBackup_Info, R.id.txtQuickMenu_Help,
                R.id.txtMuteTouchSound_Info, R.id.txtNetwork_Down_Wifi_Info, R.id.txtNetwork_FileDownAll_Info);
    }

    /**
     * Has an empty body, so calls to it from the pickers and from onMenuDismissed have no effect.
     * Its public signature with a View parameter lets a layout bind it as an onClick handler.
     */
    public void onNoActionClick(View view) {
    }

    /**
     * Restores the settings file picked in the popup. The menu item id is the file's index in the
     * list, set in ConfigFile_Restore. It loads the file, saves it as the current settings and
     * shows a confirmation. The boolean is the PopupMenu click result: true means the click was
     * handled.
     */
    private boolean restoreConfigItem(List<File> ezvCfgFiles, MenuItem menuItem) {

        // Works only because ConfigFile_Restore used the list index as each item's id.
        String trgPath = ezvCfgFiles.get(menuItem.getItemId()).getAbsolutePath();

        // A failed load shows the error message and returns false without saving, so the current
        // settings stay as they were.
        if (!ViewerFacade.loadSettingsFrom(mActivity, trgPath)) {

            CommonUtils.showMessage(mActivity, R.string.msg_cfg_restore_error);
            return false;
        }

        // Saving right after the load makes the restored values the stored settings.
        ViewerFacade.saveSettings(mActivity);

        String title = CommonUtils.getString(mActivity, R.string.option_view_cfg_backup);
        String body = CommonUtils.getString(mActivity, R.string.msg_cfg_restore_ok);

        MessageDialogHelper.show(mActivity, title, body, true);
        return true;
    }

    /**
     * Stores the image viewer's page animation and labels it from the stored value.
     */
    private void imagePageAniSelected(DialogInterface dlg, int sel) {

        ViewerFacade.setImagePageAni(sel);

        CommonUtils.setArrayText(mActivity, R.id.txtImageView_Ani, R.array.arrPageAni, ViewerFacade.getImagePageAni());

        dlg.dismiss();
    }

    /**
     * The index becomes a button type through ButtonTypeMapper.fromValue, and the label comes from
     * the stored type's getValue.
     */
    private void imageBtNextSelected(DialogInterface dlg, int idx) {

        // 이미지 뷰어 - 다음 버튼
        ViewerFacade.setImageBtNext(ButtonTypeMapper.fromValue(idx));

        CommonUtils.setArrayText(mActivity,
                R.id.txtImageView_BT_Next, R.array.arrBT_ButtonType,

                ViewerFacade.getImageBtNext().getValue());

        dlg.dismiss();
    }

    private void imageBtPlayPauseSelected(DialogInterface dlg, int idx) {

        // 이미지 뷰어 - 재생 버튼
        ViewerFacade.setImageBtPlay(ButtonTypeMapper.fromValue(idx));

        CommonUtils.setArrayText(mActivity,
                R.id.txtImageView_BT_PlayPause, R.array.arrBT_ButtonType,

                ViewerFacade.getImageBtPlay().getValue());

        dlg.dismiss();
    }

    private void imageBtPrevSelected(DialogInterface dlg, int idx) {

        // 이미지 뷰어 - 이전 버튼
        ViewerFacade.setImageBtPrev(ButtonTypeMapper.fromValue(idx));

        CommonUtils.setArrayText(mActivity,
                R.id.txtImageView_BT_Prev, R.array.arrBT_ButtonType,

                ViewerFacade.getImageBtPrev().getValue());

        dlg.dismiss();
    }

    /**
     * Stores the image background colour mode and sets result 1011, as appThemeSelected does,
     * before labelling it from the stored value.
     */
    private void backColorSelected(DialogInterface dlg, int nSel) {

        ViewerFacade.setColorBackMode(nSel);

        actOption.this.setResult(1011);

        CommonUtils.setArrayText(mActivity, R.id.txtImageView_BackColor, R.array.arrBackColor, ViewerFacade.getColorBackMode());

        dlg.dismiss();
    }

    /**
     * Stores the horizontal swipe option and labels it from the value read back.
     */
    private void swipeHorzSelected(DialogInterface dlg, int nSel) {

        ViewerFacade.setImagePageMoveScrollHorz(nSel);

        CommonUtils.setArrayText(mActivity, R.id.txtImageView_PageHorz,
                R.array.arrImageView_Swipe_Horz, ViewerFacade.getImagePageMoveScrollHorz());

        dlg.dismiss();
    }

    /**
     * Stores the image page-move mode. If the pick maps to PageTransition.USER_TOUCH, the image
     * touch settings dialog opens before the picker is dismissed.
     */
    private void imagePageMoveSelected(DialogInterface dlg, int nSel) {

        // 이미지 뷰어 - 페이지 넘기기
        ViewerFacade.setImagePageMove(nSel);

        CommonUtils.setArrayText(mActivity, R.id.txtImageView_PageMove,
                R.array.arrImageView_PageMove, ViewerFacade.getImagePageMove());

        // As in the text viewer handler, R.array.arrImageView_PageMove must follow PageTransition
        // value order for this check to pick the right entry.
        if (PageTransition.fromValue(nSel) == PageTransition.USER_TOUCH)
            txtImageView_TouchClick(null);

        dlg.dismiss();
    }

    /**
     * The setter receives the activity along with the index, and the label is then read back from
     * the stored value.
     */
    private void keepScreenSelected(DialogInterface dlg, int nSel) {

        ViewerFacade.setKeepScreen(mActivity, nSel);

        CommonUtils.setArrayText(mActivity, R.id.txtKeepScreen,
                R.array.arrKeepScreen, ViewerFacade.getKeepScreen());

        dlg.dismiss();
    }

    /**
     * Stores the black-and-white mode and labels it from the value read back.
     */
    private void modeBWSelected(DialogInterface dlg, int nSel) {

        ViewerFacade.setModeBw(nSel);

        CommonUtils.setArrayText(mActivity, R.id.txtModeBW,
                R.array.arrModeBW, ViewerFacade.getModeBw());

        dlg.dismiss();
    }

    /**
     * Converts the index with ConfirmPolicy.fromCode and labels from the stored policy's getCode,
     * so the label shows the stored policy.
     */
    private void openNextSelected(DialogInterface dlg, int idx) {

        // 다음열기
        ViewerFacade.setFileNextAction(ConfirmPolicy.fromCode(idx));

        CommonUtils.setArrayText(mActivity, R.id.txtOpenNext, R.array.arrOpenNext,

                ViewerFacade.getFileNextAction().getCode());

        dlg.dismiss();
    }

    /**
     * Stores the startup option and labels it from the value read back.
     */
    private void openStartSelected(DialogInterface dlg, int nSel) {

        ViewerFacade.setFileStartup(nSel);

        CommonUtils.setArrayText(mActivity, R.id.txtOpenStart,
                R.array.arrOpenStart, ViewerFacade.getFileStartup());

        dlg.dismiss();
    }

    /**
     * Stores the option button's position and labels it from the value read back.
     */
    private void buttonPositionSelected(DialogInterface dlg, int nSel) {

        ViewerFacade.setOptionButtonPosition(nSel);

        CommonUtils.setArrayText(mActivity, R.id.txtOptionButton_Position,
                R.array.arrButtonPosition, ViewerFacade.getOptionButtonPosition());

        dlg.dismiss();
    }

    /**
     * Stores the option button's transparency and labels it from the value read back.
     */
    private void buttonTransparentSelected(DialogInterface dlg, int nSel) {

        ViewerFacade.setOptionButtonTransparency(nSel);

        CommonUtils.setArrayText(mActivity, R.id.txtOptionButton_Transparent,
                R.array.arrButtonTransparency, ViewerFacade.getOptionButtonTransparency());

        dlg.dismiss();
    }

    /**
     * Converts the index with ReplayMode.fromCode and labels from the stored mode's getCode.
     */
    private void readDoneSelected(DialogInterface dlg, int idx) {

        // 열람완료시
        ViewerFacade.setFileFinishAction(ReplayMode.fromCode(idx));

        CommonUtils.setArrayText(mActivity, R.id.txtReadDone, R.array.arrReadDone,

                ViewerFacade.getFileFinishAction().getCode());

        dlg.dismiss();
    }

    /**
     * The setter receives the activity along with the index, and the label then shows
     * getScreenOrientation, whatever the setter stored.
     */
    private void screenRotateSelected(DialogInterface dlg, int nSel) {

        ViewerFacade.setScreenOrientation(mActivity, nSel);

        CommonUtils.setArrayText(mActivity, R.id.txtScreenRotate,
                R.array.arrScreenRotate, ViewerFacade.getScreenOrientation());

        dlg.dismiss();
    }

    /**
     * Writes a settings backup to external SD storage when there is a distinct external root, and
     * otherwise to the internal "#SD" root. It reports success or failure with a message.
     */
    public void ConfigFile_Backup(View view) {

        // Both roots are normalised before they are compared, so two spellings of the same path
        // compare equal.
        String bkPath = CommonUtils.normalizePath(CommonUtils.resolvePath(mActivity, "#SD"));
        String rPath = CommonUtils.normalizePath(CommonUtils.resolvePath(mActivity, "#EXT_SD"));

        // When the "external" root resolves to the same path as the internal one, it is treated as
        // absent. Example: equal roots leave rPath empty, and the file goes to bkPath.
        if (rPath.equalsIgnoreCase(bkPath))
            rPath = "";

        // The external path wins whenever it is non-empty.
        String trgPath = rPath.isEmpty() ? bkPath : rPath;      // 외부 SD카드가 있으면 우선
        String now = CommonUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss");

        // normalizePath leaves no trailing separator, so one is added before the name. The file
        // name has the form easyview_<yyyyMMdd_HHmmss>.ezvcfg.
        trgPath = CommonUtils.withTrailingSlash(trgPath) + "easyview_" + now + ".ezvcfg"; // 백업 파일 경로

        // A false result from saveSettingsFile shows the error message and skips the success
        // message.
        if (!ViewerFacade.saveSettingsFile(mActivity, trgPath, true)) {

            CommonUtils.showMessage(mActivity, R.string.msg_cfg_backup_error);
            return;
        }

        CommonUtils.showMessage(mActivity, R.string.msg_cfg_backup_ok);
    }

    /**
     * Lists the settings files that ViewerFacade finds in storage in a popup anchored to the
     * clicked view. Each entry shows the device kind and the file's modification time, and a tap
     * restores that file through restoreConfigItem.
     */
    public void ConfigFile_Restore(View view) {

        List<File> xFiles = ViewerFacade.findStorageFiles(mActivity);

        // With no files found, a message is shown and no popup is built.
        if (xFiles == null || xFiles.size() <= 0) {
            CommonUtils.showMessage(mActivity, R.string.msg_file_not_found);
            return;
        }

        // The popup is anchored to the clicked view, so this handler needs a real view, unlike
        // those called with null.
        PopupMenu popup = new PopupMenu(this, view);
        Menu menu = popup.getMenu();

        // The item id is n, which ties each entry to its position in xFiles for restoreConfigItem.
        for (int n = 0; n < xFiles.size(); n++) {

            File file = xFiles.get(n);
            // The device label is decided from the root path of the file, not from the full path.
            String path = PathUtil.getRootPath(this, file.getAbsolutePath());
            String info = CommonUtils.getString(mActivity, R.string.device_phone_long);

            // A path recognised as external SD is labelled with device_sdcard; every other path
            // keeps device_phone_long.
            if (CommonUtils.isSdCardPath(mActivity, path))
                info = CommonUtils.getString(mActivity, R.string.device_phone_long);
            else if (CommonUtils.isExtSdPath(mActivity, path))
                info = CommonUtils.getString(mActivity, R.string.device_sdcard);

            // File.lastModified returns 0 when the file is gone or the time cannot be read, which
            // would show the epoch as the time.
            long lastModifiedMillis = file.lastModified();
            Date date = new Date();
            date.setTime(lastModifiedMillis);
            // The label takes the form "#", then the device name, "/", and the date and time in
            // the device's default locale format.
            info = "#" + info + "/" + DateFormat.getDateTimeInstance().format(date);

            // All entries share group 1 and order 0, so they appear in the order they were added.
            menu.add(1, n, 0, info);
        }

        // The listener returns the restore result, so a failed restore reports the click as not
        // handled.
        popup.setOnMenuItemClickListener(menuItem -> restoreConfigItem(xFiles, menuItem));
        // Dismissal goes to onMenuDismissed, which has no effect.
        popup.setOnDismissListener(menu2 -> onMenuDismissed(menu2));
        popup.show();
    }

    // 비밀번호 설정
    public void btnAppPassDelClick(View view) {
        // The password helper runs the delete flow in its own dialog.
        deletePassword();
    }

    /**
     * The password helper runs the register flow in its own dialog.
     */
    public void btnAppPassRegClick(View view) {
        registerPassword();
    }

    /**
     * Each tap closes one layer or sub-page. The activity finishes only when hideDialogs reports
     * that nothing was open.
     */
    public void btnOptionCloseClick(View view) {

        if (this.hideDialogs())
            return;

        this.finish();
    }

    /**
     * Hides only the touch layer and ignores whether it was visible; mStack is not touched.
     */
    public void btnTouchCloseClick(View view) {
        CommonUtils.hideView(this.findViewById(R.id.layerDialog_Touch));
    }

    /**
     * Builds the title-bar label from the facade's stored values, not from the mTB fields.
     */
    private void updateTitleBarText() {

        // 제목줄 표시
        TextView txtTitleBar = this.findViewById(R.id.txtViewTitleBar);

        if (txtTitleBar != null) {

            int nStyle = ViewerFacade.getTitleMode();
            boolean showBatt = ViewerFacade.isTitleBatteryShow();

            // nStyle indexes R.array.arrViewTitleBar directly, so the array order must match the
            // style numbers.
            String titleTag = CommonUtils.getArrayItem(this, R.array.arrViewTitleBar, nStyle);

            // The battery suffix is added only when the style is above 0 and battery display is
            // on. Example: style 0 with battery on shows entry 0 alone; style 2 with battery on
            // shows entry 2 followed by "(", the battery string and ")".
            if (nStyle > 0 && showBatt)
                titleTag += "(" + CommonUtils.getString(this, R.string.battery) + ")";

            txtTitleBar.setText(titleTag);
        }
    }

    /**
     * Sets each switch from the facade and then attaches a listener that writes changes back.
     * Because setChecked runs before the listener is attached, filling in the start state writes
     * nothing. A switch missing from the layout is skipped.
     */
    private void loadSwitches() {
        SwitchCompat swcUse;

        swcUse = findViewById(R.id.chkProtectUse);
        // Protection here decides whether hideOptionLayout hides the screen during pause, stop and
        // destroy.
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isProtectUse());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setProtectUse(isChecked));
        }

        swcUse = this.findViewById(R.id.chkQuickMenuUse);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isOptionQuickMenu());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setOptionQuickMenu(isChecked));
        }

        swcUse = this.findViewById(R.id.chkFileHighLight);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isFileHighlight());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setFileHighlight(isChecked));
        }

        swcUse = this.findViewById(R.id.chkFileHighLight_Old);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isFileHighlightOld());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setFileHighlightOld(isChecked));
        }

        swcUse = this.findViewById(R.id.chkFileHighLight_Done);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isFileHighlightDone());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setFileHighlightDone(isChecked));
        }

        swcUse = this.findViewById(R.id.chkView_Gesture_Bright);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isGestureBright());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setGestureBright(isChecked));
        }

        // 화면밝기 사용 선택 스위치
        boolean on = ViewerFacade.isScreenBrightUse();

        // The brightness switch uses a click listener instead of a checked-change listener, so
        // only user taps reach setBrightUse.
        SwitchCompat swcBright = this.findViewById(R.id.chkBrightUse);

        if (swcBright != null) {

            swcBright.setChecked(on);
            // setBrightUse stores the flag and applies brightness at once.
            swcBright.setOnClickListener(view -> setBrightUse(swcBright, view));
        }

        SeekBar seekBar = this.findViewById(R.id.seekScreenBright);

        if (seekBar != null) {

            // The range is fixed at 0 to 100, and the stored brightness is expected in that range.
            seekBar.setMax(100);
            seekBar.setProgress(ViewerFacade.getScreenBright(this));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Progress set by code, including the setProgress above, is ignored, so only a
                    // user drag writes and applies brightness.
                    if (!fromUser)
                        return;

                    ViewerFacade.setScreenBright(mActivity, progress);
                    ViewerFacade.applyScreenBright(mActivity);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        // The same set-then-listen pattern continues for the file list, network, TTS, reading and
        // viewer switches below.
        swcUse = this.findViewById(R.id.chkFileSortAI);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isFileSortAi());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setFileSortAi(isChecked));
        }

        swcUse = this.findViewById(R.id.chkShowProcessMsg);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isMsgProcess());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setMsgProcess(isChecked));
        }

        swcUse = this.findViewById(R.id.chkMuteTouchSound);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isTouchSoundMute());
            // The mute switch goes through setMuteTouchSound, which also reruns the cache and pro
            // check.
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> setMuteTouchSound(buttonView, isChecked));
        }

        swcUse = this.findViewById(R.id.chkNetwork_List_Wifi);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isNetworkListWifi());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setNetworkListWifi(isChecked));
        }

        swcUse = this.findViewById(R.id.chkNetwork_Down_Wifi);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isNetworkDownWifi());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setNetworkDownWifi(isChecked));
        }

        swcUse = this.findViewById(R.id.chkNetwork_FileDownAll);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isNetworkDownAll());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setNetworkDownAll(isChecked));
        }

        swcUse = this.findViewById(R.id.chkTextView_TTS_LangSelect);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isTtsLangSelect());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setTtsLangSelect(isChecked));
        }

        swcUse = this.findViewById(R.id.chkTextView_TTS_TelStop);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isTtsStopTel());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setTtsStopTel(isChecked));
        }

        swcUse = this.findViewById(R.id.chkTextView_ImgUse);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isViewImage());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setViewImage(isChecked));
        }

        swcUse = this.findViewById(R.id.chkTextView_EpubFontUse);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isFontUse());
            // After storing the flag, the EPUB font helper receives the value read back from the
            // facade, so the helper and the stored setting agree.
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> {
                ViewerFacade.setFontUse(isChecked);
                EpubFontHelper.setFontUse(ViewerFacade.isFontUse());
            });
        }

        swcUse = this.findViewById(R.id.chkTextView_EpubLinkUse);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isViewLink());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setViewLink(isChecked));
        }

        swcUse = this.findViewById(R.id.chkTextView_BT_Use);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isTextBtUse());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setTextBtUse(isChecked));
        }

        swcUse = this.findViewById(R.id.chkTextView_BT_KeepConnect);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isTextBtConnectionKeep());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setTextBtConnectionKeep(isChecked));
        }

        swcUse = this.findViewById(R.id.chkTextView_TouchReverse);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isTextTouchReverse());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setTextTouchReverse(isChecked));
        }

        swcUse = this.findViewById(R.id.chkTextView_ScrollSmooth);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isScrollSmooth());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setScrollSmooth(isChecked));
        }

        swcUse = this.findViewById(R.id.chkTextView_PagePrevLine);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isPagePrevLine());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setPagePrevLine(isChecked));
        }

        swcUse = this.findViewById(R.id.chkTextView_VolKey);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isTextKeyVolume());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setTextKeyVolume(isChecked));
        }

        swcUse = this.findViewById(R.id.chkTextView_DragPage);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isPageMoveScroll());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setPageMoveScroll(isChecked));
        }

        swcUse = this.findViewById(R.id.chkTextView_PageHorz);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isPageMoveScrollHorz());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setPageMoveScrollHorz(isChecked));
        }

        swcUse = this.findViewById(R.id.chkTextView_ZoomVert);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isZoomVert());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setZoomVert(isChecked));
        }

        swcUse = this.findViewById(R.id.chkTextView_ZoomHorz);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isZoomHorz());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setZoomHorz(isChecked));
        }

        swcUse = this.findViewById(R.id.chkImageView_TouchReverse);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isImageTouchReverse());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setImageTouchReverse(isChecked));
        }

        swcUse = this.findViewById(R.id.chkImageView_BT_Use);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isImageBtUse());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setImageBtUse(isChecked));
        }

        swcUse = this.findViewById(R.id.chkImageView_BT_KeepConnect);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isImageBtConnectionKeep());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setImageBtConnectionKeep(isChecked));
        }

        swcUse = this.findViewById(R.id.chkImageView_VolKey);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isImageKeyVolume());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setImageKeyVolume(isChecked));
        }

        swcUse = this.findViewById(R.id.chkImageView_DragPage);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isImagePageMoveScroll());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setImagePageMoveScroll(isChecked));
        }

        swcUse = this.findViewById(R.id.chkImageView_ZoomKeep);
        if (swcUse != null) {
            swcUse.setChecked(ViewerFacade.isZoomKeep());
            swcUse.setOnCheckedChangeListener((buttonView, isChecked) -> ViewerFacade.setZoomKeep(isChecked));
        }
    }

    /**
     * Fills the labels that show a value: the version, the language, the theme, the default path
     * and the single-choice settings. It also calls updateTitleBarText and loadSwitches. Each
     * label is filled through setArrayText with the same stored value its picker later preselects.
     */
    private void optionInit() {

        TextView txtFunc;

        try {
            // The version name comes from this package's PackageInfo.
            String appVer = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

            txtFunc = this.findViewById(R.id.txtAppVer);

            if (txtFunc != null)
                txtFunc.setText(CommonUtils.getString(this, R.string.option_ver_app) + " " + appVer);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the trace is printed and the version label keeps its
            // layout text.
            e.printStackTrace();
        }

        // A fresh LangList over R.array.arrLang provides the current language code, which is
        // turned into its display name.
        String sLang = ViewerFacade.getLanguageDisplayName(this,

                new LangList(this, R.array.arrLang).getCurrentLang());

        txtFunc = this.findViewById(R.id.txtViewLang);

        if (txtFunc != null)
            txtFunc.setText(sLang);

        // The theme label index comes from ButtonStyler.getSkinIndex, while the picker computes
        // its own index in txtAppThemeClick.
        CommonUtils.setArrayText(this, R.id.txtAppTheme, R.array.arrAppTheme,

                ButtonStyler.getSkinIndex(ViewerFacade.getAppTheme()));

        txtFunc = this.findViewById(R.id.txtDefPath);

        // The default path is shown in display form through PathUtil.
        if (txtFunc != null)
            txtFunc.setText(PathUtil.getDisplayPath(this, ViewerFacade.getDefaultPath()));

        CommonUtils.setArrayText(this, R.id.txtScreenRotate,

                R.array.arrScreenRotate, ViewerFacade.getScreenOrientation());

        CommonUtils.setArrayText(this, R.id.txtFullScreen,
                R.array.arrFullScreen, ViewerFacade.getFullScreen());

        CommonUtils.setArrayText(this, R.id.txtKeepScreen,
                R.array.arrKeepScreen, ViewerFacade.getKeepScreen());

        CommonUtils.setArrayText(this, R.id.txtBackKey,
                R.array.arrBackKey, ViewerFacade.getBackKeyAction());

        CommonUtils.setArrayText(this, R.id.txtOpenNext,
                R.array.arrOpenNext, ViewerFacade.getFileNextAction().getCode());

        CommonUtils.setArrayText(this, R.id.txtReadDone,
                R.array.arrReadDone, ViewerFacade.getFileFinishAction().getCode());

        CommonUtils.setArrayText(this, R.id.txtOpenStart,
                R.array.arrOpenStart, ViewerFacade.getFileStartup());

        // The title-bar label is filled from the facade values.
        updateTitleBarText();
        // Switches are filled in the middle of the label work, and every label below reads only
        // from the facade.
        loadSwitches(); // BOOL 값

        // 큰 단위 설정
        CommonUtils.setArrayText(this, R.id.txtModeBW,
                R.array.arrModeBW, ViewerFacade.getModeBw());

        CommonUtils.setArrayText(this, R.id.txtSoftKeyColor,
                R.array.arrSoftKeyColor, ViewerFacade.getNaviBarColor());

        CommonUtils.setArrayText(this, R.id.txtFileIconType,
                R.array.arrFileIconType, ViewerFacade.getFileIconType().getValue());

        CommonUtils.setArrayText(this, R.id.txtFileCloseConfirm,
                R.array.arrFileClose, ViewerFacade.getBackKeyFile());

        CommonUtils.setArrayText(this, R.id.txtFileOverWrite,
                R.array.arrFileOverWrite, ViewerFacade.getFileOverwrite());

        CommonUtils.setArrayText(this, R.id.txtViewFileSort,
                R.array.arrViewFileSort, ViewerFacade.getFileSort());

        CommonUtils.setArrayText(this, R.id.txtOptionButton_Position,
                R.array.arrButtonPosition, ViewerFacade.getOptionButtonPosition());

        CommonUtils.setArrayText(this, R.id.txtOptionButton_Transparent,
                R.array.arrButtonTransparency, ViewerFacade.getOptionButtonTransparency());

        CommonUtils.setArrayText(this, R.id.txtTextView_PageMove,
                R.array.arrTextView_PageMove, ViewerFacade.getPageMove());

        CommonUtils.setArrayText(this, R.id.txtTextView_Ani,
                R.array.arrPageAni, ViewerFacade.getPageAni());

        CommonUtils.setArrayText(this, R.id.txtTextView_TTS_IgnoreChar,
                R.array.arrTTS_IgnoreChar, ViewerFacade.getTtsSpecIgnore().getValue());

        CommonUtils.setArrayText(this, R.id.txtTextView_BT_PlayPause, R.array.arrBT_ButtonType,
                ViewerFacade.getTextBtPlayPause().getValue());

        CommonUtils.setArrayText(this, R.id.txtTextView_BT_Prev, R.array.arrBT_ButtonType,
                ViewerFacade.getTextBtPrev().getValue());

        CommonUtils.setArrayText(this, R.id.txtTextView_BT_Next, R.array.arrBT_ButtonType,
                ViewerFacade.getTextBtNext().getValue());

        CommonUtils.setArrayText(this, R.id.txtImageView_BT_PlayPause, R.array.arrBT_ButtonType,
                ViewerFacade.getImageBtPlay().getValue());

        CommonUtils.setArrayText(this, R.id.txtImageView_BT_Prev, R.array.arrBT_ButtonType,
                ViewerFacade.getImageBtPrev().getValue());

        CommonUtils.setArrayText(this, R.id.txtImageView_BT_Next, R.array.arrBT_ButtonType,
                ViewerFacade.getImageBtNext().getValue());

        CommonUtils.setArrayText(this, R.id.txtImageView_BackColor,
                R.array.arrBackColor, ViewerFacade.getColorBackMode());

        CommonUtils.setArrayText(this, R.id.txtImageView_PageMove,
                R.array.arrImageView_PageMove, ViewerFacade.getImagePageMove());

        CommonUtils.setArrayText(this, R.id.txtImageView_PageHorz,
                R.array.arrImageView_Swipe_Horz, ViewerFacade.getImagePageMoveScrollHorz());

        CommonUtils.setArrayText(this, R.id.txtImageView_Ani,
                R.array.arrPageAni, ViewerFacade.getImagePageAni());
    }

    /**
     * Opens the touch settings dialog for the given file kind. Both listener callbacks are empty,
     * so confirming or cancelling changes nothing on this screen.
     */
    private void openTouchSettings(FileKind mode) {

        // The listener is passed to the dialog but reacts to neither outcome.
        TouchSettingDialog.Listener listener = new TouchSettingDialog.Listener() {

            @Override
            public void onConfirm(TouchSettingDialog dlg) { /* nothing */ }

            @Override
            public void onCancel(TouchSettingDialog dlg) { /* nothing */ }
        };

        // An exception while building or showing the dialog is swallowed, so the screen stays
        // usable.
        try {
            // 다이얼로그 표시
            new TouchSettingDialog(this, mode, listener).show();
        } catch (Exception ignored) {
        }
    }
}

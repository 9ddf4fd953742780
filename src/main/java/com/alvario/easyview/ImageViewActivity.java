/*
 * Runs the image viewer screen: it finds the TEzViewImage view, copies stored settings from
 * ViewerFacade into it, opens the file named by saved state or the launching intent, and drives
 * option tabs, a quick menu, an in-app dialog layer and banner containers around it. Deferred work
 * goes through one Handler whose integer codes are routed by handleCommand, and whatever that
 * method does not finish falls through to handleMenuCommand; onCreate, file navigation and menu
 * actions post these codes rather than acting at once. Overlay panels are tracked in panelStack
 * with the newest first, and showing or hiding them also updates the floating option buttons.
 * Settings live in ViewerFacade's static methods, so most handlers write the new value there
 * first, then push it into the viewer and refresh the labels. Call order matters: onCreate builds
 * the views and the handler before posting the first open, onPause hides content and drops
 * receivers, and onResume sets them up again.
 */
package com.alvario.easyview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alvario.easyview.settings.AppBootstrap;
import com.alvario.easyview.settings.BannerAdManager;
import com.alvario.easyview.settings.ButtonStyler;
import com.alvario.easyview.settings.ButtonTypeMapper;
import com.alvario.easyview.settings.ColorPalette;
import com.alvario.easyview.settings.ConfirmPolicy;
import com.alvario.easyview.settings.ContentKind;
import com.alvario.easyview.settings.DialogType;
import com.alvario.easyview.settings.MediaSessionController;
import com.alvario.easyview.settings.PathUtil;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.ezview.AudioFocusMode;
import com.alvario.easyview.ezview.AutoScrollUnit;
import com.alvario.easyview.ezview.OptionSliderDialog;
import com.alvario.easyview.ezview.SearchState;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.ZoomMode;
import com.alvario.easyview.other.BookmarkListDialog;
import com.alvario.easyview.other.ListChoiceDialog;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.AppCleanup;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.FileListAdapter;
import com.alvario.ezlib.TaskKind;
import com.alvario.ezlib.TaskRunner;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageViewActivity extends AppCompatActivity implements Closeable {
    /**
     * Fixed kind handed to MediaSessionController, so registering in registerReceivers and
     * releasing in onDestroy, close and unregisterTimeReceiver name the same image kind.
     */
    private final AudioFocusMode viewType = AudioFocusMode.IMAGE;
    private final Activity activity = this;
    /**
     * Open overlay panels with the newest at index 0. showPanel removes any earlier entry for the
     * same view before inserting at the front, so a view is listed at most once; closePanels takes
     * from the front, while hidePanel and dismissPanel search from the back.
     */
    private final List<View> panelStack = new ArrayList<>();
    /**
     * Drives the banner containers; the methods that use it return early when ViewerFacade reports
     * the pro version, and initBanner tells it to suppress ads in that case.
     */
    private final BannerAdManager bannerAds = new BannerAdManager(this);
    // registered while the activity is being created; registering later is rejected
    private final ActivityResultLauncher<Intent> optionLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> onOptionResult(result)
    );
    ViewPager pager;
    TabLayout tabs;
    /**
     * Quick menu layer, looked up by updateQuickMenuLayout; until that runs it is null and
     * findQuickView returns null for every id.
     */
    private LinearLayout quickMenu;
    private LinearLayout optionBanner;
    private LinearLayout dialogBanner;
    /**
     * Banner container that should be running. setActiveBanner(null) pauses ads but keeps this
     * value, which onPause relies on so onResume can resume the same container.
     */
    private LinearLayout activeBanner;
    /**
     * Split page to restore on the next open; -1 means none. onCreate reads it from the saved
     * bundle before posting the first open, and codes 2020, 2026 and 2027 pass it on.
     */
    private int lastSplitPage = -1;
    /**
     * Last option tab shown, 0 to 3, reused when the floating button, btnOptionViewClick or code
     * 2409 reopens the option layer.
     */
    private int optionPage = 0;
    private final FileListAdapter sortOptions = null;
    /**
     * Time of the first back press in double-press exit mode; 0 means no press is pending.
     */
    private long lastBackTime = 0;
    /**
     * Mode of the in-app dialog layer. While it is APP_EXIT, clicks on the blank area and on the
     * file area of the dialog do nothing.
     */
    private DialogType dialogMode = DialogType.APP_EXIT;
    /**
     * File the in-app dialog acts on. openFileDialog empties it before parsing, so a name that
     * fails to parse leaves it empty rather than stale.
     */
    private String dialogFile = "";
    /**
     * Makes initWindow run once; onSaveInstanceState clears it so the next onResume runs the
     * window setup again.
     */
    private boolean initialized = false;
    /**
     * Last background color string applied to the status bar and banners. Empty means none yet,
     * which makes the first applyBackColor call do its work.
     */
    private String lastBackColor = "";
    /**
     * ARGB value parsed from lastBackColor, reused by onWindowFocusChanged to recolor the status
     * bar when focus returns.
     */
    private int backColorValue = 0;
    private TEzViewImage viewer = null;
    /**
     * Created once by initHandler with a callback into handleCommand; postMessage and
     * postMessageDelayed send through it, and the viewer and download state receive it as well.
     */
    private Handler handler = null;
    /**
     * Receiver for time ticks and battery changes; non-null only between registerReceivers and
     * unregisterTimeReceiver.
     */
    private BroadcastReceiver timeReceiver = null;

    /**
     * Looks the view up only while the cached field is null, so a failed lookup is tried again on
     * the next call and callers still have to check for null.
     */
    private TEzViewImage getViewer() {
        if (viewer == null) {
            try {
                viewer = findViewById(R.id.EzViewImg);
            } catch (Exception e) {
                viewer = null;
            }
        }
        return viewer;
    }

    /**
     * Before any ad has loaded, the containers are refreshed and loading starts; once loaded, the
     * ads are only shown again. Errors are swallowed so a banner failure cannot break the panel
     * code that calls this.
     */
    private void updateBanner() {
        try {
            if (ViewerFacade.isProVersion()) {
                return;
            }
            if (!bannerAds.getAdLoaded()) {
                bannerAds.refreshContainers();
                bannerAds.loadAll(this);
            } else {
                bannerAds.showAll();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Receives the option screen's result. Code 1011 makes the viewer take the stored background
     * mode and is passed on as this activity's own result; every result, cancel included, then
     * reapplies view settings, full-screen mode (stored value above 1), layout, clock, orientation
     * and the floating button, and posts 2502 so applyBackColor(true) runs from the handler after
     * this returns.
     */
    private void onOptionResult(ActivityResult result) {
        try {
            if (result.getResultCode() == 1011) {
                getViewer().setBackColorMode(ViewerFacade.getColorBackMode());
                setResult(1011);
            }
            
            ViewerFacade.applyViewSettings(activity, true);
            CommonUtils.applyScreenMode(getViewer(), ViewerFacade.getFullScreen() > 1);
            
            ViewerFacade.updateScreenLayout(activity);
            ViewerFacade.refreshTimeDisplay(activity);
            ViewerFacade.applyOrientation(activity);
            updateFabVisibility(true);
            
            postMessage(2502);
            getViewer().canRedraw();
        } catch (Exception e) {
        }
    }


    /**
     * A null banner pauses all ads but leaves activeBanner unchanged; a non-null one becomes
     * active and ads resume. In the pro version both checks return, so nothing is paused or
     * resumed.
     */
    private void setActiveBanner(LinearLayout banner) {
        try {
            if (ViewerFacade.isProVersion()) {
                return;
            }
            if (banner == null) {
                bannerAds.pauseAll();
            } else {
                activeBanner = banner;
            }
        } catch (Exception e) {
        }
        if (ViewerFacade.isProVersion()) {
            return;
        }
        if (banner != null) {
            try {
                bannerAds.resumeAll();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Swaps the auto-scroll icon in the option layer and in the quick menu together: pause while
     * scrolling, play otherwise. If either layer or either button is missing it returns before
     * touching both, so the two icons never disagree.
     */
    private void updateAutoScrollIcon(boolean isScrolling) {
        LinearLayout layerOption = findViewById(R.id.layerImageViewOption);
        if (layerOption == null) {
            return;
        }
        LinearLayout layerQuick = findViewById(R.id.layerImageView_QuickMenu);
        if (layerQuick == null) {
            return;
        }
        ImageView btnScrollOption = layerOption.findViewById(R.id.btnAutoScroll);
        if (btnScrollOption == null) {
            return;
        }
        ImageView btnScrollQuick = layerQuick.findViewById(R.id.btnImageView_Side_AutoScroll);
        if (btnScrollQuick == null) {
            return;
        }
        int resId = R.drawable.ic_media_play;
        if (isScrolling) {
            resId = R.drawable.a32_ic_media_pause;
        }
        btnScrollOption.setImageResource(resId);
        btnScrollQuick.setImageResource(resId);
        CommonUtils.showView(btnScrollOption);
    }

    /**
     * Chooses one of two background drawables; a null view is skipped and resource errors are
     * ignored, so callers can pass buttons from pages that are not inflated yet.
     */
    private void setSelectedBackground(View v, int normalBackground, int selectedBackground, boolean isSelected) {
        if (v == null) {
            return;
        }
        try {
            int resId = isSelected ? selectedBackground : normalBackground;
            v.setBackgroundResource(resId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Binds shuffle, page shuffle and brightness on the etc page. Lookups go through the activity
     * rather than the page view, so they find the controls once that page has been inflated into
     * the pager and skip them before.
     */
    private void setupMiscOptions(View v) {
        CheckedTextView chkImageSuffle = findViewById(R.id.chkImageSuffle);
        if (chkImageSuffle != null) {
            chkImageSuffle.setChecked(ViewerFacade.isShuffle());
            // CheckedTextView does not toggle itself on click, so each handler here flips the box
            // first and then stores the state read back from it.
            chkImageSuffle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View p1) {
                    onShuffleClick(chkImageSuffle, p1);
                }
            });
        }
        CheckedTextView chkImageSufflePage = findViewById(R.id.chkImageSufflePage);
        if (chkImageSufflePage != null) {
            chkImageSufflePage.setChecked(ViewerFacade.isShufflePage());
            chkImageSufflePage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View p1) {
                    onShufflePageClick(chkImageSufflePage, p1);
                }
            });
        }
        CheckedTextView chkBrightUse_Image = findViewById(R.id.chkBrightUse_Image);
        if (chkBrightUse_Image != null) {
            chkBrightUse_Image.setChecked(ViewerFacade.isScreenBrightUse());
            chkBrightUse_Image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    chkBrightUse_Image.setChecked(!chkBrightUse_Image.isChecked());
                    ViewerFacade.setScreenBrightUse(view.getContext(), chkBrightUse_Image.isChecked());
                    ViewerFacade.applyScreenBright(view.getContext());
                }
            });
        }
        SeekBar seekScreenBright_Image = findViewById(R.id.seekScreenBright_Image);
        if (seekScreenBright_Image != null) {
            // Brightness runs from 0 to 100. Only moves made by the user are stored, so the
            // setProgress call just before does not write the stored value back.
            seekScreenBright_Image.setMax(100);
            seekScreenBright_Image.setProgress(ViewerFacade.getScreenBright(this));
            seekScreenBright_Image.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seek, int value, boolean fromUser) {
                    if (fromUser) {
                        ViewerFacade.setScreenBright(seek.getContext(), value);
                        ViewerFacade.applyScreenBright(seek.getContext());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar p1) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar p1) {
                }
            });
        }
    }

    private void setupEffectPage(View page) {
    }

    private void setupMarginPage(View page) {
    }

    /**
     * Sets the split tab labels from string arrays indexed by the stored values; the direction
     * array uses index 1 when isViewRight is true and 0 otherwise, the same rule
     * onSplitDirectClick uses to preselect.
     */
    private void setupSplitOptions(View page) {
        CommonUtils.setArrayText(this, R.id.txtSplitMode, R.array.arrImageSplit, ViewerFacade.getSplitType().getValue());
        CommonUtils.setArrayText(this, R.id.txtSplitDirect, R.array.arrViewDirect_Image, (ViewerFacade.isViewRight() ? 1 : 0));
        CommonUtils.setArrayText(this, R.id.txtImageView_BackColor, R.array.arrBackColor, ViewerFacade.getColorBackMode());
        CheckedTextView chkImageAni = findViewById(R.id.chkImageAni);
        if (chkImageAni != null) {
            chkImageAni.setChecked(getViewer().isAnimationAllowed());
            chkImageAni.setOnClickListener(new View.OnClickListener() {
                public void onClick(View p1) {
                    onAniClick(chkImageAni, p1);
                }
            });
        }
        // The two page-mode buttons always get opposite states, so exactly one of them is
        // highlighted.
        setToggleSelected(findViewById(R.id.btnTwoPageMode1), !ViewerFacade.isTwoPageMode());
        setToggleSelected(findViewById(R.id.btnTwoPageMode2), ViewerFacade.isTwoPageMode());
    }

    /**
     * Runs for each page the adapter inflates: the storage path is written back as read,
     * thumbnails are turned off, the keyboard is hidden and updateOptionTabs refreshes tab titles,
     * which also makes sure the handler exists.
     */
    private void setupCommonOptions(View page) {
        try {
            String storagePath = ViewerFacade.getStoragePath();
            FileListHelper.setThumbEnabled(false);
            ViewerFacade.setStoragePath(storagePath);
            CommonUtils.hideKeyboard(this);
            updateOptionTabs();
        } catch (Exception e) {
        }
    }

    /**
     * Binds the textView14 click to the auto-scroll toggle, then updateMarginTexts refreshes
     * margin, rotation and page labels in one pass.
     */
    private void setupNavigation() {
        TextView textView14 = findViewById(R.id.textView14);
        textView14.setOnClickListener(new View.OnClickListener() {
            public void onClick(View p1) {
                onTextView14Click(p1);
            }
        });
        updateMarginTexts();
    }

    /**
     * Maps the stored angle to one highlighted button: 0 is none, 180 is inverse, -90 is left
     * and 90 is right.
     */
    private void updateRotateButtons() {
        // Angles other than the four named ones fall into the sign tests: 270 highlights Right and
        // -180 highlights Left.
        int angle = ViewerFacade.getViewRotate();
        int activeId = R.id.btnRotate_None;
        if (angle == 0) {
            activeId = R.id.btnRotate_None;
        } else if (angle == 180) {
            activeId = R.id.btnRotate_Inverse;
        } else if (angle < 0) {
            activeId = R.id.btnRotate_Left;
        } else {
            activeId = R.id.btnRotate_Right;
        }
        highlightRotateButton(activeId);
    }

    /**
     * The button whose id equals activeId gets the yellow selected background and the other three
     * the plain one; a missing button is skipped by setSelectedBackground.
     */
    private void highlightRotateButton(int activeId) {
        int[] rotateButtons = new int[]{
            R.id.btnRotate_None,
            R.id.btnRotate_Left,
            R.id.btnRotate_Right,
            R.id.btnRotate_Inverse
        };
        for (int id : rotateButtons) {
            View btn = findViewById(id);
            setSelectedBackground(btn, R.drawable.btn_round_trans, R.drawable.btn_round_select_yellow, id == activeId);
        }
    }

    /**
     * Shared on/off look for two-state buttons such as page mode and the image effects.
     */
    private void setToggleSelected(View btn, boolean active) {
        setSelectedBackground(btn, R.drawable.btn_round_trans, R.drawable.btn_round_select, active);
    }

    /**
     * Searches only inside the quick menu layer, so a control with the same id elsewhere is not
     * returned; null while the menu is unknown or when the lookup throws.
     */
    private View findQuickView(int viewId) {
        try {
            if (quickMenu == null) {
                return null;
            }
            return quickMenu.findViewById(viewId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Applies the chosen index of arrImageSplit to settings, viewer and label. With animation on,
     * a toast is shown; if the new mode is TWO_PAGE as well, the current file's resolved path goes
     * to nextFilePath, code 2022 is posted through the primary handler and this viewer closes.
     */
    private void onSplitModeSelected(DialogInterface dlg, int which) {
        ZoomMode mode = ZoomMode.fromValue(which);
        ViewerFacade.setSplitType(mode);
        getViewer().setSplitMode(ViewerFacade.getSplitType());
        CommonUtils.setArrayText(activity, R.id.txtSplitMode, R.array.arrImageSplit, mode.getValue());
        if (ViewerFacade.isAniGif()) {
            CommonUtils.showToast(activity, R.string.msg_error_split_ani);
        }
        if (ViewerFacade.getSplitType() == ZoomMode.TWO_PAGE && ViewerFacade.isAniGif()) {
            ViewerFacade.nextFilePath = PathUtil.resolvePath(activity, getViewer().getFileName());
            ViewerFacade.postToPrimaryDefault(2022);
            finishViewer();
        }
        dlg.dismiss();
    }

    /**
     * Stores index which as the background mode, relabels, pushes the mode to the viewer and
     * redraws its background with errors ignored, then forces the status bar and banners to follow
     * the new color.
     */
    private void onBackColorSelected(DialogInterface dlg, int which) {
        ViewerFacade.setColorBackMode(which);
        CommonUtils.setArrayText(activity, R.id.txtImageView_BackColor, R.array.arrBackColor, ViewerFacade.getColorBackMode());
        try {
            getViewer().setBackColorMode(ViewerFacade.getColorBackMode());
            getViewer().redrawBackground();
        } catch (Exception e) {
        }
        applyBackColor(true);
        dlg.dismiss();
    }

    /**
     * Recolors the status bar and banners from the viewer's current background string. Unless
     * forced, it only works on the first call (lastBackColor empty) or when the string changed, so
     * the call made on each updatePageInfo costs little while the color is steady.
     * Color.parseColor accepts forms such as "#FF202020" and throws IllegalArgumentException
     * otherwise.
     */
    private void applyBackColor(boolean force) {
        String color = getViewer().getBackColor();
        if (force || lastBackColor.isEmpty() || !lastBackColor.equals(color)) {
            lastBackColor = color;
            backColorValue = Color.parseColor(lastBackColor);
            // The contrast color name is derived from the background string and handed to the
            // banners along with it.
            String colorName = CommonUtils.getContrastColor(lastBackColor, true);
            ViewerFacade.applyStatusColor(this, backColorValue);
            ViewerFacade.applyBannerColors(this, colorName, lastBackColor, false);
        }
    }

    /**
     * Flips the animation setting. Turning it off stops playback and then, after the viewer is
     * updated, puts the current file's resolved path in nextFilePath, posts 2022 through the
     * primary handler and closes this viewer; turning it on keeps the viewer and shows the
     * msg_error_split_ani toast.
     */
    private void onAniClick(CheckedTextView chkImageAni, View view) {
        chkImageAni.setChecked(!chkImageAni.isChecked());
        ViewerFacade.setAniGif(chkImageAni.isChecked());
        if (!ViewerFacade.isAniGif()) {
            getViewer().stopAnimation();
        }
        getViewer().clearRenderCache();
        getViewer().setAniGif(ViewerFacade.isAniGif());
        getViewer().canRedraw();
        if (!ViewerFacade.isAniGif()) {
            ViewerFacade.nextFilePath = PathUtil.resolvePath(activity, getViewer().getFileName());
            ViewerFacade.postToPrimaryDefault(2022);
            finishViewer();
        } else {
            CommonUtils.showToast(activity, R.string.msg_error_split_ani);
        }
    }

    /**
     * Any index above 0 sets view-right and 0 clears it; the label is redrawn from the stored
     * value rather than from which.
     */
    private void onViewDirectSelected(DialogInterface dlg, int which) {
        ViewerFacade.setViewRight(which > 0);
        CommonUtils.setArrayText(activity, R.id.txtSplitDirect, R.array.arrViewDirect_Image, (ViewerFacade.isViewRight() ? 1 : 0));
        getViewer().setViewDirect(ViewerFacade.isViewRight());
        dlg.dismiss();
    }

    /**
     * Box first, then the stored setting, then the viewer reads the stored value back, so all
     * three agree after the click; onShufflePageClick follows the same order.
     */
    private void onShuffleClick(CheckedTextView chkImageSuffle, View view) {
        chkImageSuffle.setChecked(!chkImageSuffle.isChecked());
        ViewerFacade.setShuffle(chkImageSuffle.isChecked());
        getViewer().setShuffle(ViewerFacade.isShuffle());
    }

    private void onShufflePageClick(CheckedTextView chkImageSufflePage, View view) {
        chkImageSufflePage.setChecked(!chkImageSufflePage.isChecked());
        ViewerFacade.setShufflePage(chkImageSufflePage.isChecked());
        getViewer().setShufflePage(ViewerFacade.isShufflePage());
    }

    /**
     * Builds a confirmation for deleting the current file. Returns true once the dialog is shown
     * and false when the name does not parse or any step throws; the OK button passes the parsed
     * path to confirmDeleteFile.
     */
    private boolean confirmDeleteDialog() {
        try {
            CacheFileHelper cf = CacheFileHelper.parse(getViewer().getFileName());
            if (cf == null) {
                return false;
            }
            String filePath = cf.getPath();
            String dlgDelText = CommonUtils.getString(this, R.string.dlg_file_del);
            AlertDialog.Builder builder = CommonUtils.createDialogBuilder(this);
            builder.setTitle(CommonUtils.getString(this, R.string.file_del))
                .setMessage(dlgDelText)
                .setPositiveButton(CommonUtils.getString(this, R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        confirmDeleteFile(filePath, dialog, i);
                    }
                })
                .setNegativeButton(CommonUtils.getString(this, R.string.btn_cancel), null);
            // AlertDialog.Builder.setOnDismissListener exists from API 17, hence the version
            // check.
            if (Build.VERSION.SDK_INT >= 17) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface p1) {
                }
            });
            }
            ButtonStyler.showDialog(builder);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Deletion is done by the download state, which also receives this activity's handler.
     */
    private void confirmDeleteFile(String path, DialogInterface dialog, int i) {
        ViewerFacade.getDownloadState().deleteFile(activity, handler, path);
    }

    /**
     * Exit used by back handling, the exit button, codes 2503 and 2504, and the animation and
     * split changes above.
     */
    private void finishViewer() {
        ViewerFacade.closeActivity(this);
    }

    /**
     * Opens the option layer on tab page. The first block resets the navigation space, file list
     * buttons, panels and keyboard and selects the pager page; the second runs in its own try so
     * the layer still appears when the first block fails.
     */
    private void showOptionPage(int page) {
        try {
            ViewerFacade.applyNavigationSpace(findViewById(R.id.spaceNaviBar), true);
            updateFileListButtons();
            closeAllPanels();
            CommonUtils.hideKeyboard(this);
            optionPage = page;
            // Moving to a different page fires the pager's onPageSelected, which selects the tab
            // and calls this method again with the same index.
            pager.setCurrentItem(optionPage);
            // The etc page is bound again so its boxes and seek bar show the current shuffle and
            // brightness values.
            if (optionPage == 3) {
                setupMiscOptions(pager);
            }
        } catch (Exception e) {
        }
        try {
            setupNavigation();
            setActiveBanner(optionBanner);
            showPanel(findViewById(R.id.layerImageViewOption), false);
        } catch (Exception e) {
        }
    }

    /**
     * Hides all four floating option buttons and, when visible is requested, shows one by the
     * stored position: 0 top left, 1 bottom left, 3 bottom right, 2 or any other value top right.
     * Styling is applied again on each call.
     */
    private void updateFabVisibility(boolean isVisible) {
        try {
            FloatingActionButton fabTopRight;
            FloatingActionButton fabBottomLeft;
            FloatingActionButton fabBottomRight;
            FloatingActionButton fabTopLeft;
            
            fabTopRight = findViewById(R.id.fabImageViewOption_TopR);
            fabBottomLeft = findViewById(R.id.fabImageViewOption_BottomL);
            fabBottomRight = findViewById(R.id.fabImageViewOption_BottomR);
            fabTopLeft = findViewById(R.id.fabImageViewOption_TopL);
            ButtonStyler.styleFab(fabTopRight);
            ButtonStyler.styleFab(fabTopLeft);
            ButtonStyler.styleFab(fabBottomLeft);
            ButtonStyler.styleFab(fabBottomRight);
            CommonUtils.hideView(fabTopRight);
            CommonUtils.hideView(fabBottomLeft);
            CommonUtils.hideView(fabBottomRight);
            CommonUtils.hideView(fabTopLeft);
            if (isVisible) {
                switch (ViewerFacade.getOptionButtonPosition()) {
                    case 1:
                        CommonUtils.showView(fabBottomLeft);
                        break;
                    case 2:
                    default:
                        CommonUtils.showView(fabTopRight);
                        break;
                    case 3:
                        CommonUtils.showView(fabBottomRight);
                        break;
                    case 0:
                        CommonUtils.showView(fabTopLeft);
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the margin labels, e.g. a left margin of 5 becomes "<left> (5%)" with the localized
     * word and a margin width of 10 becomes "<label>(10)". It then syncs the rotation buttons and
     * the page info, so any margin change refreshes those too.
     */
    private void updateMarginTexts() {
        TextView txtMarginLeft_Image = findViewById(R.id.txtMarginLeft_Image);
        if (txtMarginLeft_Image != null) {
            txtMarginLeft_Image.setText(String.format(Locale.getDefault(), "%s (%d%%)", CommonUtils.getString(this, R.string.txt_left), getViewer().getMarginLeft()));
        }
        TextView txtMarginRight_Image = findViewById(R.id.txtMarginRight_Image);
        if (txtMarginRight_Image != null) {
            txtMarginRight_Image.setText(String.format(Locale.getDefault(), "%s (%d%%)", CommonUtils.getString(this, R.string.txt_right), getViewer().getMarginRight()));
        }
        TextView txtMarginCenter_Image = findViewById(R.id.txtMarginCenter_Image);
        if (txtMarginCenter_Image != null) {
            txtMarginCenter_Image.setText(String.format(Locale.getDefault(), "%s (%d%%)", CommonUtils.getString(this, R.string.txt_center), getViewer().getMarginCenter()));
        }
        TextView txtMargin = findViewById(R.id.txtMargin);
        if (txtMargin != null) {
            String textMargin = String.valueOf(ViewerFacade.getMarginWidth());
            txtMargin.setText(CommonUtils.getString(this, R.string.option_margin_width) + "(" + textMargin + ")");
        }
        TextView txtMarginTop = findViewById(R.id.txtMarginTop);
        if (txtMarginTop != null) {
            String textMarginTop = String.valueOf(ViewerFacade.getMarginHeight());
            txtMarginTop.setText(CommonUtils.getString(this, R.string.option_margin_height) + "(" + textMarginTop + ")");
        }
        updateRotateButtons();
        updatePageInfo();
    }

    /**
     * Refreshes file name, background color, page counter, page seek bars and page fields, then
     * the effect highlights. Returns early when the viewer is not found.
     */
    private void updatePageInfo() {
        try {
            String textProgress;
            String textMax;
            if (getViewer() == null) {
                return;
            }
            try {
                ViewerFacade.updateFileNameDisplay(this, getViewer().getFileName());
            } catch (Exception ignored) {
            }
            applyBackColor(false);
            // When the file name parses, it is saved as a recent file on each refresh and the
            // display name replaces the raw name set just above.
            CacheFileHelper cf = CacheFileHelper.parse(getViewer().getFileName());
            if (cf != null) {
                ViewerFacade.saveRecentFile(this, cf.toString(), false);
                ViewerFacade.updateFileNameDisplay(this, getViewer().getDisplayName());
            }
            // Progress is 1-based. When an archive opens as a single page, the archive entry index
            // and count are used instead: entry index 2 of 7 gives "3/7".
            int pageProgress = getViewer().getPage() + 1;
            int pageMax = getViewer().getPageMax();
            if (getViewer().hasZipEntries() && pageMax == 1) {
                pageProgress = ViewerFacade.getArchiveState().getIndex() + 1;
                pageMax = ViewerFacade.getArchiveState().getCount();
            }
            ViewerFacade.setPageText(this, pageProgress + "/" + pageMax);
            SeekBar seekPageMove_Image = findViewById(R.id.seekPageMove_Image);
            if (seekPageMove_Image != null) {
                // Seek bars are 0-based, so "3/7" gives max 6 and progress 2.
                seekPageMove_Image.setMax(pageMax - 1);
                seekPageMove_Image.setProgress(pageProgress - 1);
                if (quickMenu != null && CommonUtils.isVisible(quickMenu)) {
                    SeekBar seekQuick = quickMenu.findViewById(R.id.seekPageMove_Image_Quick);
                    if (seekQuick != null) {
                        seekQuick.setMax(pageMax - 1);
                        seekQuick.setProgress(pageProgress - 1);
                    }
                }
            }
            EditText edPageMove_Image = findViewById(R.id.edPageMove_Image);
            TextView txtPageMax_Image = findViewById(R.id.txtPageMax_Image);
            if (edPageMove_Image != null && txtPageMax_Image != null) {
                textProgress = "" + pageProgress;
                textMax = "/" + pageMax;
                // Texts are only rewritten when they differ, so a refresh does not reset the field
                // and its selection while the value is unchanged.
                String textCur = edPageMove_Image.getText().toString();
                if (!textCur.equals(textProgress)) {
                    edPageMove_Image.setText(textProgress);
                    edPageMove_Image.selectAll();
                }
                String textMaxCur = txtPageMax_Image.getText().toString();
                if (!textMaxCur.equals(textMax)) {
                    txtPageMax_Image.setText(textMax);
                }
                try {
                    // The quick menu copies are only updated while it is visible; updateQuickMenu
                    // fills them whenever the menu is opened.
                    if (quickMenu != null && CommonUtils.isVisible(quickMenu)) {
                        EditText edQuick = quickMenu.findViewById(R.id.edPageMove_Image_Quick);
                        TextView txtMaxQuick = quickMenu.findViewById(R.id.txtPageMax_Image_Quick);
                        if (edQuick != null && txtMaxQuick != null) {
                            String curQuick = edQuick.getText().toString();
                            if (!curQuick.equals(textProgress)) {
                                edQuick.setText(textProgress);
                                edQuick.selectAll();
                            }
                            String maxQuick = txtMaxQuick.getText().toString();
                            if (!maxQuick.equals(textMax)) {
                                txtMaxQuick.setText(textMax);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            // Effect buttons mirror the stored effect flags, which lets btnOptEffect_NoneClick
            // reset every highlight by calling this method.
            View btnOptEffect_Reverse = findViewById(R.id.btnOptEffect_Reverse);
            setToggleSelected(btnOptEffect_Reverse, ViewerFacade.isEffectReverse());
            View btnOptEffect_Gray = findViewById(R.id.btnOptEffect_Gray);
            setToggleSelected(btnOptEffect_Gray, ViewerFacade.isEffectGray());
            View btnOptEffect_Sepia = findViewById(R.id.btnOptEffect_Sepia);
            setToggleSelected(btnOptEffect_Sepia, ViewerFacade.isEffectSepia());
            View btnOptEffect_Sharp = findViewById(R.id.btnOptEffect_Sharp);
            setToggleSelected(btnOptEffect_Sharp, ViewerFacade.isEffectSharp());
            View btnOptEffect_Thick = findViewById(R.id.btnOptEffect_Thick);
            setToggleSelected(btnOptEffect_Thick, ViewerFacade.isEffectThick());
            View btnOptEffect_ThickMore = findViewById(R.id.btnOptEffect_ThickMore);
            setToggleSelected(btnOptEffect_ThickMore, ViewerFacade.isEffectThickMore());
            View btnOptEffect_Dark = findViewById(R.id.btnOptEffect_Dark);
            setToggleSelected(btnOptEffect_Dark, ViewerFacade.isEffectDark());
            View btnOptEffect_DarkMore = findViewById(R.id.btnOptEffect_DarkMore);
            setToggleSelected(btnOptEffect_DarkMore, ViewerFacade.isEffectDarkMore());
            View btnOptEffect_Gamma = findViewById(R.id.btnOptEffect_Gamma);
            setToggleSelected(btnOptEffect_Gamma, ViewerFacade.isEffectGamma());
        } catch (Exception e) {
        }
    }

    /**
     * Acts on Enter release: the typed 1-based number becomes a 0-based page, so "12" calls
     * setPage(11). A value that does not parse is ignored but Enter is still consumed; other keys
     * and the Enter press return false and take normal handling.
     */
    private boolean onPageKey(View p1, int p2, KeyEvent p3) {
        if (p2 == KeyEvent.KEYCODE_ENTER && p3.getAction() == KeyEvent.ACTION_UP) {
            try {
                EditText edPageMove_Image = (EditText) p1;
                int page = Integer.parseInt(edPageMove_Image.getText().toString());
                getViewer().setPage(page - 1);
                edPageMove_Image.selectAll();
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

    /**
     * Same rule as onPageKey for the field inside the quick menu.
     */
    private boolean onQuickPageKey(View p1, int p2, KeyEvent p3) {
        if (p2 == KeyEvent.KEYCODE_ENTER && p3.getAction() == KeyEvent.ACTION_UP) {
            try {
                EditText edPageMove_Image_Quick = (EditText) p1;
                int page = Integer.parseInt(edPageMove_Image_Quick.getText().toString());
                getViewer().setPage(page - 1);
                edPageMove_Image_Quick.selectAll();
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

    /**
     * Finds the quick menu layer again. Both orientation branches hide the current menu, which
     * also removes it from panelStack, before looking it up; if it was visible before, it is
     * rebound and shown again.
     */
    private void updateQuickMenuLayout() {
        try {
            Configuration configuration = getResources().getConfiguration();
            boolean wasVisible = CommonUtils.isVisible(quickMenu);
            int orientation = configuration.orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                hidePanel(quickMenu);
                quickMenu = findViewById(R.id.layerImageView_QuickMenu);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                hidePanel(quickMenu);
                quickMenu = findViewById(R.id.layerImageView_QuickMenu);
            }
            // Covers orientation values that are neither landscape nor portrait.
            if (quickMenu == null) {
                quickMenu = findViewById(R.id.layerImageView_QuickMenu);
            }
            updateQuickMenu();
            if (wasVisible) {
                updateFileListButtons();
                showPanel(quickMenu, false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Binds brightness, page seek, page field and previous/next buttons in the quick menu.
     * Listeners are set again on each call and replace earlier ones; the menu is located first
     * when it is still unknown, and thumbnails are turned off.
     */
    private void updateQuickMenu() {
        if (quickMenu == null) {
            updateQuickMenuLayout();
        }
        FileListHelper.setThumbEnabled(false);
        if (quickMenu == null) {
            return;
        }

        try {
            CheckedTextView chkBrightUse_Image = quickMenu.findViewById(R.id.chkBrightUse_Image_Quick);
            if (chkBrightUse_Image != null) {
                chkBrightUse_Image.setChecked(ViewerFacade.isScreenBrightUse());
                chkBrightUse_Image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        chkBrightUse_Image.setChecked(!chkBrightUse_Image.isChecked());
                        ViewerFacade.setScreenBrightUse(view.getContext(), chkBrightUse_Image.isChecked());
                        ViewerFacade.applyScreenBright(view.getContext());
                    }
                });
            }
            SeekBar seekScreenBright_Image_Quick = quickMenu.findViewById(R.id.seekScreenBright_Image_Quick);
            if (seekScreenBright_Image_Quick != null) {
                seekScreenBright_Image_Quick.setMax(100);
                seekScreenBright_Image_Quick.setProgress(ViewerFacade.getScreenBright(this));
                seekScreenBright_Image_Quick.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int value, boolean fromUser) {
                        if (fromUser) {
                            ViewerFacade.setScreenBright(seek.getContext(), value);
                            ViewerFacade.applyScreenBright(seek.getContext());
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar p1) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar p1) {
                    }
                });
            }
            // Same archive rule as updatePageInfo: a single-page archive view counts archive
            // entries instead of pages.
            int pageProgress = getViewer().getPage() + 1;
            int pageMax = getViewer().getPageMax();
            if (getViewer().hasZipEntries() && pageMax == 1) {
                pageProgress = ViewerFacade.getArchiveState().getIndex() + 1;
                pageMax = ViewerFacade.getArchiveState().getCount();
            }
            SeekBar seekPageMove_Image_Quick = quickMenu.findViewById(R.id.seekPageMove_Image_Quick);
            if (seekPageMove_Image_Quick != null) {
                seekPageMove_Image_Quick.setMax(pageMax - 1);
                seekPageMove_Image_Quick.setProgress(pageProgress - 1);
                seekPageMove_Image_Quick.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int value, boolean fromUser) {
                        if (fromUser) {
                            // The quick page seek is 0-based, so its progress goes straight to
                            // setPage.
                            getViewer().setPage(value);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar p1) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar p1) {
                    }
                });
            }
            EditText edPageMove_Image_Quick = quickMenu.findViewById(R.id.edPageMove_Image_Quick);
            TextView txtPageMax_Image_Quick = quickMenu.findViewById(R.id.txtPageMax_Image_Quick);
            if (edPageMove_Image_Quick != null && txtPageMax_Image_Quick != null) {
                String textProgress = "" + pageProgress;
                String textMax = "/" + pageMax;
                String quickText = edPageMove_Image_Quick.getText().toString();
                if (!quickText.equals(textProgress)) {
                    edPageMove_Image_Quick.setText(textProgress);
                    edPageMove_Image_Quick.selectAll();
                }
                String quickMaxText = txtPageMax_Image_Quick.getText().toString();
                if (!quickMaxText.equals(textMax)) {
                    txtPageMax_Image_Quick.setText(textMax);
                }
                edPageMove_Image_Quick.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View p1, int p2, KeyEvent p3) {
                        return onQuickPageKey(p1, p2, p3);
                    }
                });
            }

            ImageButton btnPagePrev_Quick = quickMenu.findViewById(R.id.btnPagePrev_Quick);
            if (btnPagePrev_Quick != null) {
                btnPagePrev_Quick.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onPrevPageQuickClick(v);
                    }
                });
            }
            ImageButton btnPageNext_Quick = quickMenu.findViewById(R.id.btnPageNext_Quick);
            if (btnPageNext_Quick != null) {
                btnPageNext_Quick.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onNextPageQuickClick(v);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves back one page and stays at the first: page 0 is left unchanged.
     */
    private void onPrevPageClick(View v) {
        try {
            if (getViewer() == null) {
                return;
            }
            int pageNum = getViewer().getPage();
            if (pageNum <= 0) {
                return;
            }
            getViewer().setPage(pageNum - 1);
        } catch (Exception e) {
        }
    }

    /**
     * Moves forward one page and stays at the last: with pageMax 10, page 9 is left unchanged.
     */
    private void onNextPageClick(View v) {
        try {
            if (getViewer() == null) {
                return;
            }
            int pageNum = getViewer().getPage();
            if (pageNum >= getViewer().getPageMax() - 1) {
                return;
            }
            getViewer().setPage(pageNum + 1);
        } catch (Exception e) {
        }
    }

    /**
     * Same bounds as onPrevPageClick, bound to the quick menu button.
     */
    private void onPrevPageQuickClick(View v) {
        try {
            if (getViewer() == null) {
                return;
            }
            int pageNum = getViewer().getPage();
            if (pageNum <= 0) {
                return;
            }
            getViewer().setPage(pageNum - 1);
        } catch (Exception e) {
        }
    }

    /**
     * Same bounds as onNextPageClick, bound to the quick menu button.
     */
    private void onNextPageQuickClick(View v) {
        try {
            if (getViewer() == null) {
                return;
            }
            int pageNum = getViewer().getPage();
            if (pageNum >= getViewer().getPageMax() - 1) {
                return;
            }
            getViewer().setPage(pageNum + 1);
        } catch (Exception e) {
        }
    }

    /**
     * Handler callback: the message's what code goes to handleCommand, whose result tells the
     * Handler whether the message was handled.
     */
    private boolean onHandlerMessage(Message msg) {
        return handleCommand(msg.what);
    }

    /**
     * Returns at once when isPdfSupported is true. Otherwise the quick menu opens when it is the
     * chosen style or while auto-scroll runs, and the option layer opens at the last tab in other
     * cases.
     */
    private void onFabClick(View v) {
        if (ViewerFacade.isPdfSupported()) {
            return;
        }
        if (ViewerFacade.isOptionQuickMenu() || getViewer().isAutoScrolling()) {
            showQuickMenu();
        } else {
            showOptionPage(optionPage);
        }
    }

    /**
     * Exit behaviour follows the stored setting: 0 closes, 1 shows the exit dialog, 2 needs two
     * presses within 300 ms. With mode 2, a press at 1000 ms is recorded, a second at 1200 ms (200
     * apart) closes, while one at 1400 ms (400 apart) just becomes the new first press. Other
     * values do nothing.
     */
    private void handleBackPress() {
        int exitMode = ViewerFacade.getBackKeyFile();
        long now = System.currentTimeMillis();
        switch (exitMode) {
            case 0:
                finishViewer();
                return;

            case 1:
                showDialog(DialogType.APP_EXIT);
                return;

            case 2:
                if (now - lastBackTime < 300) {
                    lastBackTime = 0;
                    finishViewer();
                } else {
                    lastBackTime = now;
                }
                return;

            default:
                return;
        }
    }

    /**
     * Looks up the previous file in the folder, honouring shuffle. With none, code 2100 shows a
     * toast; otherwise the name becomes pendingFile and the ConfirmPolicy setting chooses between
     * asking first (2012) and opening directly (2021).
     */
    private void openPrevFile() {
        CacheFileHelper fileName = ViewerFacade.findNextFileInFolder(this, false, ViewerFacade.isShuffle());
        if (fileName == null) {
            postMessage(2100);
            return;
        }
        ViewerFacade.pendingFile = fileName.toString();
        if (ViewerFacade.getFileNextAction() == ConfirmPolicy.CONFIRM) {
            postMessage(2012);
        } else {
            postMessage(2021);
        }
    }

    /**
     * Mirror of openPrevFile for the next file; with none, code 2101 shows a toast.
     */
    private void openNextFile() {
        CacheFileHelper fileName = ViewerFacade.findNextFileInFolder(this, true, ViewerFacade.isShuffle());
        if (fileName == null) {
            postMessage(2101);
            return;
        }
        ViewerFacade.pendingFile = fileName.toString();
        if (ViewerFacade.getFileNextAction() == ConfirmPolicy.CONFIRM) {
            postMessage(2012);
        } else {
            postMessage(2021);
        }
    }

    /**
     * Main dispatcher for handler codes. The handler is published to ViewerFacade on each call.
     * Branches that finish return; unmatched codes, 2410 after its toggle, and any code whose
     * branch throws continue into handleMenuCommand with the same code, while a branch that
     * returns false stops there.
     */
    private boolean handleCommand(int commandId) {
        try {
            ViewerFacade.setWorkerHandler(handler);
            // Codes 2020 and 2026 reset the view and open pendingFile at its parsed page and
            // lastSplitPage; 2020 uses reopenFileAt and 2026 uses openFileAt.
            if (commandId == 2020) {
                ViewerFacade.resetView(activity);
                CacheFileHelper cf = CacheFileHelper.parse(ViewerFacade.pendingFile);
                if (cf == null) {
                    return false;
                }

                ViewerFacade.updateScreenLayout(this);
                getViewer().reopenFileAt(cf.toString(), cf.getPage(), lastSplitPage);
                updateFileListButtons();
                return true;
            }
            // A missing local file on a device path is handed to the download state; any other
            // name, even one that does not exist, goes to openFileAuto, which chooses the viewer
            // type.
            if (commandId == 2021) {
                CacheFileHelper cf = CacheFileHelper.parse(ViewerFacade.pendingFile);
                if (cf == null) {
                    return false;
                }

                if (!new File(cf.getPath()).exists()) {
                    if (PathUtil.isDevicePath(activity, ViewerFacade.pendingFile)) {
                        ViewerFacade.getDownloadState().openWithType(activity, handler, ViewerFacade.pendingFile, ContentKind.IMAGE, false);
                        return true;
                    }
                }

                ViewerFacade.updateScreenLayout(this);
                openFileAuto(ViewerFacade.pendingFile, ContentKind.IMAGE);
                return true;
            }
            if (commandId == 2100) {
                CommonUtils.showToast(activity, R.string.msg_file_open_first);
                return true;
            }
            if (commandId == 2101) {
                CommonUtils.showToast(activity, R.string.msg_file_open_last);
                return true;
            }
            if (commandId == 2120) {
                CommonUtils.showToastText(this, ViewerFacade.formatMessage(this, R.string.msg_capture_ok));
                return true;
            }
            if (commandId == 2121) {
                CommonUtils.showToastText(this, ViewerFacade.formatMessage(this, R.string.msg_capture_error));
                return true;
            }
            if (commandId == 2401) {
                ViewerFacade.refreshTimeDisplay(activity);
                return true;
            }

            // Pending 2402 messages are cancelled after the back press is handled, so queued
            // repeats do not run it again.
            if (commandId == 2402) {
                handleBackPress();
                ViewerFacade.cancelMessages(2402);
                return true;
            }
            if (commandId == 2403) {
                confirmDeleteDialog();
                return true;
            }

            if (commandId == 2404) {
                btnOptionClick(null);
                return true;
            }

            if (commandId == 2405) {
                btnRotate_LeftClick(null);
                return true;
            }

            if (commandId == 2406) {
                btnRotate_RightClick(null);
                return true;
            }

            if (commandId == 2500) {
                try {
                    ViewerFacade.refreshStatusBar(this, true);
                } catch (Exception e) {
                }
                updatePageInfo();
                return true;
            }

            // A non-zero error code from the download state applies the default options tied to
            // that code.
            if (commandId == 5005) {
                int mngResult = ViewerFacade.getDownloadState().getErrorCode();
                if (mngResult != 0) {
                    ViewerFacade.applyDefaultOptionsById(this, mngResult);
                }
                return true;
            }

            if (commandId == 30000) {
                ViewerFacade.getDownloadState().handleWait(this);
                return true;
            }

            if (commandId == 2409) {
                showOptionPage(optionPage);
                return true;
            }

            // after toggling auto scroll this code is also passed on to the menu handler
            if (commandId == 2410) {
                btnImageView_Side_AutoScrollClick(getViewer());
            }

            if (commandId == 2010) {
                openNextFile();
                return true;
            }
            if (commandId == 2011) {
                openPrevFile();
                return true;
            }
            // Asks before opening the next file: the dialog shows the file, and its file area
            // calls openFileInDialog with it.
            if (commandId == 2012) {
                CacheFileHelper cf = CacheFileHelper.parse(ViewerFacade.pendingFile);
                if (cf == null) {
                    return false;
                }
                openFileDialog(DialogType.OPEN_NEXT, cf.toString());
                return true;
            }
            // 2024 opens pendingFile as the two-page partner and 2025 skips it; both refresh the
            // file list buttons.
            if (commandId == 2024) {
                CacheFileHelper cf = CacheFileHelper.parse(ViewerFacade.pendingFile);
                if (cf == null) {
                    return false;
                }
                getViewer().openTwoPageFile(cf.toString());
                updateFileListButtons();
                return true;
            }
            if (commandId == 2025) {
                getViewer().skipTwoPageFile();
                updateFileListButtons();
                return true;
            }
            if (commandId == 2026) {
                ViewerFacade.resetView(activity);
                CacheFileHelper cf = CacheFileHelper.parse(ViewerFacade.pendingFile);
                if (cf == null) {
                    return false;
                }
                ViewerFacade.updateScreenLayout(this);
                getViewer().openFileAt(cf.toString(), cf.getPage(), lastSplitPage);
                updateFileListButtons();
                return true;
            }
            if (commandId == 2030) { // a local file named by openWithType (bookmark list) opens like 2027
                ViewerFacade.pendingFile = ViewerFacade.getSecondaryText();
                commandId = 2027;
            }
            // First open posted by onCreate: like 2021 a missing device file goes to the download
            // state, but other files open straight into this viewer at the parsed page and
            // lastSplitPage.
            if (commandId == 2027) {
                CacheFileHelper cf = CacheFileHelper.parse(ViewerFacade.pendingFile);
                if (cf == null) {
                    return false;
                }

                if (!new File(cf.getPath()).exists()) {
                    if (PathUtil.isDevicePath(activity, ViewerFacade.pendingFile)) {
                        ViewerFacade.getDownloadState().openWithType(activity, handler, ViewerFacade.pendingFile, ContentKind.IMAGE, false);
                        return true;
                    }
                }

                ViewerFacade.updateScreenLayout(this);
                getViewer().openFileAt(cf.toString(), cf.getPage(), lastSplitPage);
                return true;
            }
            // Opens the file described by SearchState through openCurrentFile.
            if (commandId == 2028) {
                openCurrentFile();
                return true;
            }
            if (commandId == 2112) {
                ViewerFacade.applyDefaultOptionsById(this, ViewerFacade.lastOpenResult);
                return true;
            }
            if (commandId == 2113) {
                ViewerFacade.showOpenError(this);
                return true;
            }
            // Also posted by openFileLoaded when afterLoad throws; clears the loading flag and
            // saves settings.
            if (commandId == 2114) {
                if (getViewer() != null) {
                    getViewer().setLoading(false);
                }

                ViewerFacade.saveSettings();
                return true;
            }
            if (commandId == 2502) {
                applyBackColor(true);
                return true;
            }
            if (commandId == 2503 || commandId == 2504) {
                finishViewer();
                return true;
            }
            // 900096 shows the pause icon; 900097 stops scrolling if it runs and shows the play
            // icon.
            if (commandId == 900096) {
                updateAutoScrollIcon(true);
                return true;
            }
            if (commandId == 900097) {
                try {
                    if (getViewer() != null && getViewer().isAutoScrolling()) {
                        getViewer().stopScrolling();
                    }
                } catch (Exception e) {
                }
                updateAutoScrollIcon(false);
                return true;
            }
        } catch (Exception e) {
        }
        // Reached for every code not finished above.
        return handleMenuCommand(commandId);
    }

    /**
     * Second dispatcher for download and list codes. Any code not named here ends at the tail,
     * which updates download progress and closes the download layer; it returns true unless a step
     * throws.
     */
    private boolean handleMenuCommand(int commandId) {
        try {
            if (commandId == 5010) {
                // Shows the downloaded file list, sorted with SORT for device paths and SORT_NAME
                // otherwise, and puts the folder path in the label; nothing happens when no list
                // is stored.
                String path = ViewerFacade.getDownloadState().getStringValue("file_list_path");
                List<String> fileList = ViewerFacade.getDownloadState().getStringList("file_list");
                if (fileList != null) {
                    sortOptions.setShowChecks(false);
                    sortOptions.setCheckable(false);
                    FileListHelper.SortMode sortMode = FileListHelper.SortMode.SORT_NAME;
                    if (PathUtil.isDevicePath(this, path)) {
                        sortMode = FileListHelper.SortMode.SORT;
                    }
                    FileListHelper.openList(this, sortOptions, fileList, sortMode);
                    showFilePath(path);
                }
                return true;
            }

            if (commandId == 5019) {
                return true;
            }

            // When the download was a two-page partner, code 2025 is posted.
            if (commandId == 5049) {
                if (ViewerFacade.getDownloadState().getBoolean("two_page")) {
                    postMessage(2025);
                }
                return true;
            }

            // Removes history for each parsable file in the list, once by name and once with its
            // key; unparsable names are skipped. Runs only for a positive file count, then shows a
            // toast and sets RESULT_CANCELED.
            if (commandId == 5030) {
                List<String> fileList = ViewerFacade.getDownloadState().getStringList("file_list");
                int fileCount = ViewerFacade.getDownloadState().getInt("file_count");
                if (fileCount > 0) {
                    for (String file : fileList) {
                        CacheFileHelper fileHelper = CacheFileHelper.parse(file);
                        if (fileHelper == null) {
                            continue;
                        }
                        ViewerFacade.removeHistory(this, file, false);
                        ViewerFacade.removeHistory(this, file, fileHelper.getKey(), false);
                    }
                    CommonUtils.showToast(this, R.string.msg_file_del);
                    setResult(RESULT_CANCELED);
                }
                return true;
            }

            if (commandId == 5000) {
                return true;
            }

            if (commandId == 5001) {
                CommonUtils.cancelToast();
                return true;
            }

            if (commandId == 5002) {
                CommonUtils.showToast(this, R.string.msg_wait_connect);
                return true;
            }

            if (commandId == 5003) {
                CommonUtils.showToast(this, R.string.msg_alarm_working);
                return true;
            }

            // The download layer closes and the downloaded name becomes pendingFile; a two-page
            // partner goes through code 2024, any other file through openFileAuto with the kind
            // detected.
            if (commandId == 5040) {
                ViewerFacade.closeDownloadLayer(this, true);
                ViewerFacade.pendingFile = ViewerFacade.getDownloadState().getStringValue("file_name");
                if (ViewerFacade.getDownloadState().getBoolean("two_page")) {
                    postMessage(2024);
                } else {
                    openFileAuto(ViewerFacade.pendingFile, ContentKind.AUTO);
                }
                return true;
            }

            if (commandId == 5041) {
                ViewerFacade.startDownloadDisplay(this);
                return true;
            }

            if (commandId == 5043) {
                ViewerFacade.finishDownloadDisplay(this);
                return true;
            }

            // Same confirm-or-open choice as openNextFile, using the downloaded name.
            if (commandId == 5101) {
                ViewerFacade.pendingFile = ViewerFacade.getDownloadState().getStringValue("file_name");
                if (ViewerFacade.getFileNextAction() == ConfirmPolicy.CONFIRM) {
                    postMessage(2012);
                } else {
                    postMessage(2021);
                }
                return true;
            }

            // Default for codes this class does not name.
            ViewerFacade.updateDownloadProgress(this);
            ViewerFacade.closeDownloadLayer(this, true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Closes every panel and any popup.
     */
    private boolean closeAllPanels() {
        return closePanels(true);
    }

    /**
     * A dismissed popup counts as closing something; when closeAll is false and a popup closed,
     * panels stay. Otherwise panels are removed newest first, one when closeAll is false and all
     * when true. The floating button returns only when the stack is empty; the result says whether
     * anything closed, and false when the banner or popup step throws.
     */
    private boolean closePanels(boolean closeAll) {
        boolean closeMenu;
        try {
            updateBanner();
            closeMenu = ViewerFacade.dismissPopup(this);
        } catch (Exception e) {
            return false;
        }
        try {
            if (!closeMenu || closeAll) {
                while (panelStack.size() > 0) {
                    View v = panelStack.get(0);
                    CommonUtils.hideView(v);
                    panelStack.remove(0);
                    closeMenu = true;
                    if (!closeAll) {
                        break;
                    }
                }
            }
            updateFabVisibility(panelStack.size() == 0);
        } catch (Exception e) {
        }
        return closeMenu;
    }

    /**
     * Closing order for the back key: with closeMenu set, running auto-scroll is stopped first and
     * counts as a close; otherwise one popup or the newest panel is closed.
     */
    private boolean closeDialogs(boolean closeMenu) {
        if (closeMenu && getViewer().isAutoScrolling()) {
            getViewer().stopScrolling();
            return true;
        }
        return closePanels(false);
    }

    // hides the given panel and every panel above it in the stack
    private boolean hidePanel(View v) {
        // Walks from the oldest entry toward the newest; entries met before v are skipped, and v
        // and each entry after it are hidden, removed and followed by a banner and floating-button
        // refresh. Returns false when v is not listed, and true early if a refresh throws.
        boolean hideMenu = false;
        try {
            for (int i = panelStack.size() - 1; i >= 0; i--) {
                View v_menu = panelStack.get(i);
                if (v_menu == v) {
                    CommonUtils.hideView(v_menu);
                    panelStack.remove(i);
                } else {
                    if (hideMenu) {
                        CommonUtils.hideView(v_menu);
                        panelStack.remove(i);
                    } else {
                        continue;
                    }
                }
                try {
                    updateBanner();
                    updateFabVisibility(panelStack.size() == 0);
                } catch (Exception e) {
                    return true;
                }
                hideMenu = true;
            }
        } catch (Exception e) {
        }
        return hideMenu;
    }

    /**
     * Removes only v and leaves other panels open. Returns false when v is not listed, which
     * includes the null view hidePanelById passes for a missing id.
     */
    private boolean dismissPanel(View v) {
        try {
            int i = panelStack.size() - 1;
            while (true) {
                if (i < 0) {
                    return false;
                }
                View v_menu = panelStack.get(i);
                if (v_menu == v) {
                    CommonUtils.hideView(v_menu);
                    panelStack.remove(i);
                    break;
                }
                i--;
            }
        } catch (Exception e) {
            return false;
        }
        try {
            updateBanner();
            updateFabVisibility(panelStack.size() == 0);
        } catch (Exception e) {
        }
        return true;
    }

    private boolean hidePanelById(int id) {
        return dismissPanel(findViewById(id));
    }

    /**
     * Puts v on top of the stack and shows it. With closeMenu, one popup or the newest panel is
     * closed first; an existing entry for v is removed so showing it again moves it to the top.
     * Floating buttons are hidden while a panel shows.
     */
    private void showPanel(View v, boolean closeMenu) {
        if (v == null) {
            return;
        }
        try {
            if (closeMenu) {
                closeDialogs(false);
            }
            for (int i = panelStack.size() - 1; i >= 0; i--) {
                View v_menu = panelStack.get(i);
                if (v_menu == v) {
                    panelStack.remove(i);
                    break;
                }
            }
            if (panelStack.size() == 0) {
                panelStack.add(v);
            } else {
                panelStack.add(0, v);
            }
            updateFabVisibility(false);
            CommonUtils.showView(v);
        } catch (Exception e) {
        }
    }

    /**
     * Buttons and menu contents are rebuilt before the other panels close, then the menu is shown
     * alone with current values.
     */
    private void showQuickMenu() {
        updateFileListButtons();
        updateQuickMenu();
        closeAllPanels();
        showPanel(quickMenu, false);
    }

    /**
     * File list controls are enabled when the viewer has a zip list and more than one
     * table-of-contents entry, folder list controls when more than one folder is known. Enabled
     * quick buttons are tinted white, disabled ones gray. The zip reverse button is only active
     * with more than one zip entry.
     */
    private void updateFileListButtons() {
        if (getViewer() != null && getViewer().getZipList() != null && getViewer().getTocList().size() > 1) {
            CommonUtils.showView(findViewById(R.id.layoutFileList_Image));
            CommonUtils.setViewEnabled(findQuickView(R.id.btnImageView_Side_FileList), true);
            CommonUtils.setTint(findQuickView(R.id.btnImageView_Side_FileList), Color.parseColor("#FFFFFFFF"));
        } else {
            CommonUtils.hideView(findViewById(R.id.layoutFileList_Image));
            CommonUtils.setViewEnabled(findQuickView(R.id.btnImageView_Side_FileList), false);
            CommonUtils.setTint(findQuickView(R.id.btnImageView_Side_FileList), Color.parseColor("#FF606060"));
        }
        if (getViewer() != null && getViewer().getFolderListLast() != null && getViewer().getFolderListLast().size() > 1) {
            CommonUtils.showView(findViewById(R.id.layoutFolderList_Image));
            CommonUtils.setViewEnabled(findQuickView(R.id.btnImageView_Side_FolderList), true);
            CommonUtils.setTint(findQuickView(R.id.btnImageView_Side_FolderList), Color.parseColor("#FFFFFFFF"));
        } else {
            CommonUtils.hideView(findViewById(R.id.layoutFolderList_Image));
            CommonUtils.setViewEnabled(findQuickView(R.id.btnImageView_Side_FolderList), false);
            CommonUtils.setTint(findQuickView(R.id.btnImageView_Side_FolderList), Color.parseColor("#FF606060"));
        }
        ImageView btnZip_Reverse_Image = findViewById(R.id.btnOption_Zip_Reverse);
        if (getViewer().getZipList().size() > 1) {
            btnZip_Reverse_Image.setImageResource(getViewer().getZipReverse() ? R.drawable.ic_zip_reverse : R.drawable.ic_zip_reverse_off);
            btnZip_Reverse_Image.setEnabled(true);
        } else {
            btnZip_Reverse_Image.setImageResource(R.drawable.ic_zip_reverse_off);
            btnZip_Reverse_Image.setEnabled(false);
        }
    }

    /**
     * Reverses hideViewer: clears FLAG_SECURE and shows the image layers; called from onResume.
     */
    private void showViewer() {
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            CommonUtils.showView(findViewById(R.id.layoutViewImage));
            CommonUtils.showView(findViewById(R.id.EzViewImg));
        } catch (Exception e) {
        }
    }

    /**
     * An empty name is refused; any other selection opens through the download state with the kind
     * detected.
     */
    private void showBookmarkList() {
        try {
            BookmarkListDialog.Listener listener = new BookmarkListDialog.Listener() {
                @Override
                public boolean onSelected(BookmarkListDialog dialog, String fileName) {
                    try {
                        if (fileName.isEmpty()) {
                            return false;
                        }
                        ViewerFacade.getDownloadState().openWithType(activity, handler, fileName, ContentKind.AUTO, true);
                        return true;
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public void onDismiss(BookmarkListDialog dialog) {

                }
            };
            BookmarkListDialog dialog = new BookmarkListDialog(this, true, true, listener);
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Landscape shows the horizontal side bar, any other orientation the vertical one.
     */
    private void updateSideLayout() {
        try {
            LinearLayout layoutSide_Vert = findViewById(R.id.layout_Side_Vert);
            LinearLayout layoutSide_Horz = findViewById(R.id.layout_Side_Horz);
            Configuration c = getResources().getConfiguration();
            if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                CommonUtils.hideView(layoutSide_Vert);
                CommonUtils.showView(layoutSide_Horz);
            } else {
                CommonUtils.showView(layoutSide_Vert);
                CommonUtils.hideView(layoutSide_Horz);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only when content protection is on: FLAG_SECURE keeps the window out of screenshots and
     * shows it blank in the recent apps list, and the image layers are hidden as well. Called from
     * onPause.
     */
    private void hideViewer() {
        try {
            if (!ViewerFacade.isProtectUse()) {
                return;
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            CommonUtils.hideView(findViewById(R.id.layoutViewImage));
            CommonUtils.hideView(findViewById(R.id.EzViewImg));
        } catch (Exception e) {
        }
    }

    /**
     * Also clears keepScale and makes sure the handler exists. Color -1 is ARGB 0xFFFFFFFF, white,
     * so with a theme set both tab states are white; otherwise the selected tab uses the palette
     * color. Titles are set only for tabs that exist.
     */
    private void updateOptionTabs() {
        try {
            if (getViewer() != null) {
                getViewer().keepScale = false;
            }
            initHandler();
            tabs = (TabLayout) findViewById(R.id.tabOption_image);
            if (tabs == null) {
                return;
            }
            tabs = (TabLayout) findViewById(R.id.tabOption_image);
            if (ViewerFacade.getThemeMode() > 0) {
                tabs.setTabTextColors(-1, -1);
            } else {
                tabs.setTabTextColors(-1, Color.parseColor(ColorPalette.tabSelectColor));
            }
            int count = tabs.getTabCount();
            if (count > 0 && tabs.getTabAt(0) != null) {
                TabLayout.Tab tab = tabs.getTabAt(0);
                tab.setText(R.string.option_split);
            }
            if (count > 1 && tabs.getTabAt(1) != null) {
                TabLayout.Tab tab = tabs.getTabAt(1);
                tab.setText(R.string.option_image_view_margin);
            }
            if (count > 2 && tabs.getTabAt(2) != null) {
                TabLayout.Tab tab = tabs.getTabAt(2);
                tab.setText(R.string.option_image_effect);
            }
            if (count > 3 && tabs.getTabAt(3) != null) {
                TabLayout.Tab tab = tabs.getTabAt(3);
                tab.setText(R.string.option_image_etc);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called through the viewer's color-change callback set in initViewer; a string
     * Color.parseColor rejects is ignored.
     */
    private void setViewBackColor(String colorHex) {
        try {
            View layout = findViewById(R.id.layoutViewImage);
            if (layout == null) {
                return;
            }

            layout.setBackgroundColor(Color.parseColor(colorHex));
        } catch (Exception e) {
        }
    }

    /**
     * Attaches both banner containers with the option container active and starts loading; a ready
     * ad triggers updateBanner. Runs in onCreate and again in onResume.
     */
    private void initBanner() {
        try {
            bannerAds.setAdsSuppressed(ViewerFacade.isProVersion());

            optionBanner = findViewById(R.id.layoutBannerMain_Option);
            dialogBanner = findViewById(R.id.layoutBannerMain_Dialog);

            activeBanner = optionBanner;
            bannerAds.attachBanner(optionBanner);
            bannerAds.attachBanner(dialogBanner);

            bannerAds.initializeWithListener(this, new BannerAdManager.BannerListener() {
                @Override
                public void onAdReady(ViewGroup view) {
                    updateBanner();
                }

                @Override
                public void onAdFailed(ViewGroup view) {
                }
            });
            bannerAds.loadAll(this);
        } catch (Exception e) {
        }
    }

    public void onMyBannerClick(View view) {
        ViewerFacade.openHomePage(this);
    }

    /**
     * Returns the banner to the option container and hides the file-select and dialog layers
     * directly, without changing panelStack.
     */
    private void hideFileDialogs() {
        updateBanner();
        setActiveBanner(optionBanner);
        CommonUtils.setVisible(findViewById(R.id.layerDialog_FileSelect), false);
        CommonUtils.setVisible(findViewById(R.id.layerDialog), false);
    }

    /**
     * Unlike hideFileDialogs this goes through the panel stack, so banners and floating buttons
     * are refreshed.
     */
    private boolean hideFileSelect() {
        setActiveBanner(optionBanner);
        return hidePanelById(R.id.layerDialog_FileSelect);
    }

    /**
     * Turns thumbnails back on, hides the file selector and keyboard, shows the floating button,
     * pauses ads, then closes one popup or the newest panel.
     */
    private void closeOptionPanel() {
        FileListHelper.setThumbEnabled(true);
        hideFileSelect();
        CommonUtils.hideKeyboard(this);
        updateFabVisibility(true);
        setActiveBanner(null);
        closeDialogs(false);
    }

    /**
     * Only acts when the insets carry a display cutout: it is stored, the layout is recomputed and
     * the viewer refreshes its text info and redraws. The insets are returned unchanged.
     */
    private WindowInsets handleWindowInsets(View view, WindowInsets insets) {
        DisplayCutout cutOut = insets.getDisplayCutout();
        if (cutOut != null) {
            CommonUtils.setDisplayCutout(activity, cutOut);
            ViewerFacade.updateScreenLayout(activity);

            try {
                if (getViewer() != null) {
                    getViewer().getTextInfo();
                    getViewer().canRedraw();
                }
            } catch (Exception e) {
            }
        }
        return insets;
    }

    public WindowInsets applyWindowInsets(View view, WindowInsets insets) {
        handleWindowInsets(view, insets);
        return insets;
    }

    /**
     * Runs once per initialized flag. Applies the theme, sets the window up if ViewerFacade says
     * it is not, installs the insets listener on API 28 and later (DisplayCutout exists from API
     * 28), applies view settings, wires all four floating buttons to one listener, and colors the
     * dialog from palette slots when their strings are non-empty.
     */
    private void initWindow() {
        try {
            if (initialized) {
                return;
            }
            initialized = true;
            ViewerFacade.applyTheme(this);
            if (!ViewerFacade.isWindowSetUp()) {
                ViewerFacade.setUpWindow(this);
            }

            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                if (Build.VERSION.SDK_INT >= 28) {
                    decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                            return applyWindowInsets(v, insets);
                        }
                    });
                }
            }

            ViewerFacade.applyViewSettings(this, true);
            CommonUtils.applyScreenMode(getViewer(), ViewerFacade.getFullScreen() > 1);
            ViewerFacade.updateScreenLayout(activity);
            try {
                if (getViewer() != null) {
                    getViewer().getTextInfo();
                }
            } catch (Exception e) {
            }
            try {
                FloatingActionButton fabTopRight =  findViewById(R.id.fabImageViewOption_TopR);
                FloatingActionButton fabBottomLeft =  findViewById(R.id.fabImageViewOption_BottomL);
                FloatingActionButton fabBottomRight =  findViewById(R.id.fabImageViewOption_BottomR);
                FloatingActionButton fabTopLeft =  findViewById(R.id.fabImageViewOption_TopL);
                View.OnClickListener fabListener = new View.OnClickListener() {
                    public void onClick(View p1) {
                        onFabClick(p1);
                    }
                };
                fabTopRight.setOnClickListener(fabListener);
                fabBottomLeft.setOnClickListener(fabListener);
                fabBottomRight.setOnClickListener(fabListener);
                fabTopLeft.setOnClickListener(fabListener);
                updateFabVisibility(true);
            } catch (Exception e) {
            }
            ViewerFacade.onViewerStarted(this);
            String picDlgBack = CommonUtils.getString(this, ColorPalette.colorSlotTwo);
            if (picDlgBack != null && !picDlgBack.isEmpty()) {
                ButtonStyler.setBackColor(this, false, Color.parseColor(picDlgBack), R.id.layerDialog_Main);
            }
            String txtDlgBack = CommonUtils.getString(this, ColorPalette.colorSlotThree);
            if (txtDlgBack != null && !txtDlgBack.isEmpty()) {
                ButtonStyler.setBackColor(this, false, Color.parseColor(txtDlgBack), R.id.txtDialogAppName);
            }

        } catch (Exception e) {
        }

    }

    /**
     * Handler(Callback) binds to the looper of the calling thread; the first call comes from
     * onCreate, so commands run on the main thread. The handler is published to ViewerFacade on
     * each call.
     */
    private void initHandler() {
        if (handler == null) {
            handler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    return onHandlerMessage(msg);
                }
            });
        }
        ViewerFacade.setWorkerHandler(handler);
    }

    /**
     * Focus changes reapply view settings and full-screen mode; the status bar color is restored
     * only when focus is gained.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ViewerFacade.applyViewSettings(this, true);
        CommonUtils.applyScreenMode(getViewer(), ViewerFacade.getFullScreen() > 1);

        ViewerFacade.updateScreenLayout(this);
        try {
            if (getViewer() != null) {
                getViewer().getTextInfo();
            }
        } catch (Exception e) {
        }
        if (hasFocus) {
            ViewerFacade.applyStatusColor(this, backColorValue);
        }
    }

    /**
     * Reads the cached field directly, so it does nothing until getViewer has found the view.
     */
    private void onTextView14Click(View v) {
        if (viewer == null) {
            return;
        }
        if (viewer.isAutoScrolling()) {
            viewer.stopScrollingInternal(true);
        } else {
            viewer.startAutoScrollTimer(true);
        }
    }

    /**
     * Queued through TaskRunner by openCurrentFile. Skipped while the viewer is loading. A
     * successful load posts the second half to the UI thread; a failed load, or a failure to post,
     * calls finishLoad here instead.
     */
    private void openFileAsync(final String fileName, final int showFlag, final int pdfPage) {
        if (getViewer() == null) {
            return;
        }
        if (getViewer().isLoading()) {
            return;
        }
        if (getViewer().loadFileInternal(fileName, showFlag, pdfPage)) {
            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        openFileLoaded(fileName, showFlag, pdfPage);
                    }
                });
            } catch (Exception e) {
                if (getViewer() != null) {
                    getViewer().finishLoad();
                }
            }
        } else {
            if (getViewer() != null) {
                getViewer().finishLoad();
            }
        }
    }

    /**
     * UI-thread half of the open: afterLoad and finishLoad, code 2114 when they throw, and the
     * loading flag cleared in either case.
     */
    private void openFileLoaded(String fileName, int showFlag, int pdfPage) {
        try {
            if (getViewer() != null) {
                getViewer().afterLoad(fileName, showFlag, pdfPage);
                getViewer().finishLoad();
            }
        } catch (Exception e) {
            ViewerFacade.postMessage(2114);
        } finally {
            if (getViewer() != null) {
                getViewer().setLoading(false);
            }
        }
    }

    /**
     * Closes panels, then opens a local file through openFileAuto. A missing file goes to the
     * download state when on a device path; otherwise a not-found toast is shown.
     */
    private void openFile(final String fileName) {
        closeAllPanels();
        CacheFileHelper cf = CacheFileHelper.parse(fileName);
        if (cf == null) {
            return;
        }
        if (!new File(cf.getPath()).exists()) {
            if (PathUtil.isDevicePath(this, fileName)) {
                ViewerFacade.getDownloadState().openWithType(this, handler, fileName, ContentKind.AUTO, false);
            } else {
                CommonUtils.showToast(this, R.string.msg_file_not_found);
            }
            return;
        }
        openFileAuto(fileName, ContentKind.AUTO);
    }

    /**
     * Same checks as openFile but finishes through openFileAlt, which uses openImageViewDirect for
     * images.
     */
    private void openFileInDialog(String fileName) {
        closeAllPanels();
        CacheFileHelper cf = CacheFileHelper.parse(fileName);
        if (cf == null) {
            return;
        }
        if (!new File(cf.getPath()).exists()) {
            if (PathUtil.isDevicePath(this, fileName)) {
                ViewerFacade.getDownloadState().openWithType(activity, handler, fileName, ContentKind.AUTO, false);
            } else {
                CommonUtils.showToast(activity, R.string.msg_file_not_found);
            }
            return;
        }
        openFileAlt(fileName, ContentKind.AUTO);
    }

    
    /**
     * Publishes the handler, closes one popup or panel, then resolves the content kind for the
     * path with fileKind as the hint: image opens the image view, text opens as text, anything
     * else shows the OPEN_TEXT_SELECT dialog. An exception's message is shown as a toast, and
     * nothing when it is empty.
     */
    private void openFileAuto(String fileName, ContentKind fileKind) {
        try {
            ViewerFacade.setWorkerHandler(handler);
        } catch (Exception e) {
        }
        closeDialogs(false);
        String fileInfo = PathUtil.resolvePath(this, fileName);
        try {
            ContentKind kind = ViewerFacade.resolveViewType(this, fileInfo, fileKind);
            if (kind == ContentKind.IMAGE) {
                ViewerFacade.openImageView(this, handler, fileInfo);
            } else if (kind == ContentKind.TEXT) {
                ViewerFacade.openAsText(this, fileInfo);
            } else {
                openFileDialog(DialogType.OPEN_TEXT_SELECT, fileInfo);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && !message.isEmpty()) {
                CommonUtils.showToastText(this, message);
            }
        }
    }

    /**
     * Same routing as openFileAuto except that images open through openImageViewDirect.
     */
    private void openFileAlt(String fileName, ContentKind fileKind) {
        try {
            ViewerFacade.setWorkerHandler(handler);
        } catch (Exception e) {
        }
        closeDialogs(false);
        String fileInfo = PathUtil.resolvePath(this, fileName);
        try {
            ContentKind kind = ViewerFacade.resolveViewType(this, fileInfo, fileKind);
            if (kind == ContentKind.IMAGE) {
                ViewerFacade.openImageViewDirect(this, handler, fileInfo);
            } else if (kind == ContentKind.TEXT) {
                ViewerFacade.openAsText(this, fileInfo);
            } else {
                openFileDialog(DialogType.OPEN_TEXT_SELECT, fileInfo);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && !message.isEmpty()) {
                CommonUtils.showToastText(this, message);
            }
        }
    }

    /**
     * Reads file, flag and page from SearchState and resets it so the same request is not reused,
     * then releases viewer resources and queues an OPEN task. Returns false with no viewer, while
     * loading, or when queuing fails, in which case view message 38318 is sent.
     */
    public boolean openCurrentFile() {
        try {
            final String fileName = SearchState.searchText;
            final int showFlag = SearchState.searchPage;
            final int pdfPage = SearchState.searchOffset;
            SearchState.reset();
            if (getViewer() == null) {
                return false;
            }
            getViewer().releaseResources();
            getViewer().releaseResources();
            if (getViewer().isLoading()) {
                return false;
            }
            try {
                TaskRunner.add(TaskKind.OPEN, new Runnable() {
                    public void run() {
                        openFileAsync(fileName, showFlag, pdfPage);
                    }
                });
                TaskRunner.start();
                return true;
            } catch (Exception e) {
                getViewer().sendViewMessage(38318);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows the in-app dialog layer for dlgMode with "<app name> <versionName>" as its title.
     * APP_EXIT shows only the exit buttons, the two open modes show file info with open buttons,
     * and OPEN_TEXT_SELECT shows file info with the text button; any other mode closes all panels
     * and shows nothing.
     */
    private void showDialog(DialogType dlgMode) {
        dialogMode = dlgMode;
        updateBanner();
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String appName = CommonUtils.getString(this, R.string.app_name) + " " + versionName;
            TextView txtDialogAppName = (findViewById(R.id.txtDialogAppName));
            if (txtDialogAppName != null) {
                txtDialogAppName.setText(appName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LinearLayout layerDialog_FileInfo = findViewById(R.id.layerDialog_FileInfo);
        LinearLayout layerDialog_Button = findViewById(R.id.layerDialog_Button);
        LinearLayout layerDialog_ButtonOpen = findViewById(R.id.layerDialog_ButtonOpen);
        LinearLayout layerDialog_ButtonText = findViewById(R.id.layerDialog_ButtonText);
        TextView txtDialog_Msg = findViewById(R.id.txtDialog_Msg);

        if (dialogMode == DialogType.APP_EXIT) {
            Button btnDialogExit = findViewById(R.id.btnDialogExit);
            if (btnDialogExit != null) {
                btnDialogExit.setText(R.string.close);
            }
            CommonUtils.hideView(layerDialog_FileInfo);
            CommonUtils.showView(layerDialog_Button);
            CommonUtils.hideView(layerDialog_ButtonOpen);
            CommonUtils.hideView(layerDialog_ButtonText);
            txtDialog_Msg.setText(R.string.dlg_file_close);

        } else if (dialogMode == DialogType.OPEN_LAST) {
            CommonUtils.showView(layerDialog_FileInfo);
            CommonUtils.hideView(layerDialog_Button);
            CommonUtils.showView(layerDialog_ButtonOpen);
            CommonUtils.hideView(layerDialog_ButtonText);
            txtDialog_Msg.setText(R.string.dlg_open_last);

        } else if (dialogMode == DialogType.OPEN_NEXT) {
            CommonUtils.showView(layerDialog_FileInfo);
            CommonUtils.hideView(layerDialog_Button);
            CommonUtils.showView(layerDialog_ButtonOpen);
            CommonUtils.hideView(layerDialog_ButtonText);
            txtDialog_Msg.setText(R.string.dlg_open_next);

        } else if (dialogMode == DialogType.OPEN_TEXT_SELECT) {
            CommonUtils.showView(layerDialog_FileInfo);
            CommonUtils.hideView(layerDialog_Button);
            CommonUtils.hideView(layerDialog_ButtonOpen);
            CommonUtils.showView(layerDialog_ButtonText);
            txtDialog_Msg.setText(R.string.dlg_open_text_select);
        } else {
            closeAllPanels();
            return;
        }

        setActiveBanner(dialogBanner);
        showPanel(findViewById(R.id.layerDialog), false);
    }

    /**
     * Fills path and title from the parsed name: the parent folder is shortened for display and
     * the title comes from the decoded short name. A name that does not parse leaves dialogFile
     * empty and no dialog opens.
     */
    private void openFileDialog(DialogType dlgMode, String fileName) {
        dialogFile = "";
        CacheFileHelper cf = CacheFileHelper.parse(fileName);
        if (cf == null) {
            return;
        }
        dialogFile = fileName;
        TextView txtDialog_FilePath = findViewById(R.id.txtDialog_FilePath);
        if (txtDialog_FilePath != null) {
            txtDialog_FilePath.setText(PathUtil.shortenPath(this, PathUtil.getDisplayPath(this, CommonUtils.getParentPath(cf.getPath()))));
        }
        TextView txtDialog_FileName = findViewById(R.id.txtDialog_FileName);
        if (txtDialog_FileName != null) {
            txtDialog_FileName.setText(CommonUtils.getFileTitle(PathUtil.decodeName(PathUtil.getShortPath(cf.getPath()))));
        }
        showDialog(dlgMode);
    }

    /**
     * Stops auto-scroll when running; otherwise shows the quick menu first and then starts
     * scrolling forward. Also reached from code 2410 and the media keys.
     */
    public void btnImageView_Side_AutoScrollClick(View target) {
        if (getViewer() == null) {
            return;
        }
        if (getViewer().isAutoScrolling()) {
            getViewer().stopScrolling();
        } else {
            showQuickMenu();
            getViewer().startAutoScrollForward();
        }
    }

    /**
     * Opens the auto-scroll slider only once the quick menu is known; both callbacks store the
     * value the viewer reports after setting it.
     */
    public void btnImageView_Side_AutoScroll_OptionClick(View view) {
        if (quickMenu != null) {
            try {
                new OptionSliderDialog(this, R.string.option_auto_slide, false, new OptionSliderDialog.Listener() {
                    @Override
                    public boolean onItemChanged(OptionSliderDialog dialog, TextView textView, int index) {
                        ViewerFacade.getAutoScrollType();
                        // A negative index only refreshes the label with the stored type.
                        if (index >= 0) {
                            try {
                                AutoScrollUnit scrollType = AutoScrollUnit.fromValue(index);
                                getViewer().setAutoScrollType(scrollType);
                            } catch (Exception e) {
                            }
                        }
                        ViewerFacade.setAutoScrollType(getViewer().getAutoScrollType());
                        CommonUtils.setArrayLabel(activity, textView, R.array.arrAutoScrollType, ViewerFacade.getAutoScrollType().getValue());
                        return false;
                    }

                    @Override
                    public boolean onValueChanged(OptionSliderDialog dialog, TextView textView, int delta) {
                        if (textView != null) {
                            // The time is in milliseconds: stored 5000 plus a delta of 1000 sends
                            // 6000, and the label shows "6" seconds by integer division, as it
                            // would for 6500.
                            int scrollTime = ViewerFacade.getAutoScrollTime() + delta;
                            getViewer().setAutoScrollTime(scrollTime);
                            ViewerFacade.setAutoScrollTime(getViewer().getAutoScrollTime());
                            CommonUtils.setText(textView, ViewerFacade.getAutoScrollTime() / 1000 + " " + CommonUtils.getString(activity, R.string.time_sec));
                        }
                        return false;
                    }

                    @Override
                    public void onClosed(OptionSliderDialog dialog) {
                    }
                }).show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Passes the current file name to the viewer's openFileWithPdf; errors are swallowed.
     */
    public void btnCaptureClick(View view) {
        try {
            if (getViewer() == null) {
                return;
            }
            getViewer().openFileWithPdf(getViewer().getFileName());
        } catch (Exception e) {
        }
    }

    public void onNoActionClick(View view) {
    }

    public void btnShareClick(View view) {
        ViewerFacade.shareFile(this, getViewer().getFileName());
    }

    /**
     * Pinned shortcuts need API 26. The title drops the last extension: "scan.01.png" becomes
     * "scan.01", while ".cover" keeps the whole name because its dot is at index 0.
     */
    public void btnShortCutClick(View view) {
        if (getViewer() == null ) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CacheFileHelper cf = CacheFileHelper.parse(getViewer().getFileName());
            if (cf == null) {
                return;
            }
            String title = "";
            String fileName = cf.getName();
            int dotPos = fileName.lastIndexOf(".");
            if (dotPos > 0) {
                title = fileName.substring(0, dotPos);
            } else {
                title = fileName;
            }
            ViewerFacade.createShortcut(this, title, PathUtil.toAbsolutePath(this, cf.getPath()));
        }
    }

    /**
     * Releases the window setup if present, lets the superclass apply the change, marks the
     * viewer's layout as changing and done, then switches the side bar for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            if (ViewerFacade.isWindowSetUp()) {
                ViewerFacade.releaseWindow(this);
            }
            super.onConfigurationChanged(newConfig);
            if (getViewer() != null) {
                getViewer().setLayoutChanging(true);
                getViewer().setLayoutChanging(false);
            }
            updateSideLayout();
        } catch (Exception e) {
        }
    }

    /**
     * Theme and ViewerFacade's activity are set before the content view so the layout inflates
     * with the theme. Window, banners, handler, views and viewer are set up in that order, since
     * initViews and initViewer use the handler; the option panel is closed, receivers registered
     * and stale messages cleared before any open is posted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewerFacade.setActivity(this);
        ViewerFacade.applyTheme(this);
        ViewerFacade.resetState();
        setContentView(R.layout.activity_view_image);
        ViewerFacade.setActivity(this);
        try {
            ImageButton fabTopRight = findViewById(R.id.fabImageViewOption_TopR);
            if (fabTopRight != null) {
                fabTopRight.getTop();
            }
        } catch (Exception e) {
        }
        ViewerFacade.updateKeepScreen(this, false);
        AppBootstrap.init(this);
        initWindow();
        initBanner();
        setActiveBanner(optionBanner);
        hideFileDialogs();
        initHandler();
        initViews();
        initViewer();
        onViewOptionCloseClick(null);
        registerReceivers();
        ViewerFacade.clearMessages();
        // When storage is not ready, code 2504 closes the viewer after 100 ms.
        if (!ViewerFacade.isStoreReady()) {
            postMessageDelayed(2504, 100);
            return;
        }
        lastSplitPage = -1;
        String fileName;
        // The saved file wins over the intent; without it, the intent's file and then its path are
        // tried.
        if (savedInstanceState != null) {
            fileName = savedInstanceState.getString("last_file", "");
            lastSplitPage = savedInstanceState.getInt("last_split_page", -1);
        } else {
            fileName = "";
        }
        if (fileName == null || fileName.isEmpty()) {
            fileName = CommonUtils.getIntentFile(this);
        }
        if (fileName == null || fileName.isEmpty()) {
            fileName = CommonUtils.getIntentPath(this, "");
        }
        // A usable name cancels any queued 2504 and posts 2027, which runs after onCreate returns
        // and the handler reaches it.
        if (fileName != null && !fileName.isEmpty() && CacheFileHelper.parse(fileName) != null) {
            ViewerFacade.loadRecent(this);
            ViewerFacade.clearMessages();
            ViewerFacade.pendingFile = fileName;
            ViewerFacade.cancelMessages(2504);
            postMessageDelayed(2027, 0);
            setResult(RESULT_CANCELED);
            return;
        }
        // No usable file: an error code is recorded, progress is updated and code 2504 closes the
        // viewer.
        ViewerFacade.getDownloadState().setErrorCode(-3);
        ViewerFacade.updateDownloadProgress(this);
        postMessage(2504);
        setResult(RESULT_CANCELED);
    }

    /**
     * Thumbnails are turned back on and banners, storage and the media session released before the
     * superclass finishes.
     */
    @Override
    public void onDestroy() {
        FileListHelper.setThumbEnabled(true);
        try {
            bannerAds.destroy();
        } catch (Exception e) {
        }
        ViewerFacade.releaseStorage();
        MediaSessionController.release(viewType);
        AppCleanup.cleanUp();
        super.onDestroy();
    }

    /**
     * setIntent lets the intent helpers read the new intent. A queued 2504 is cancelled, and only
     * a name that parses closes the current file and opens the new one through code 2021.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ViewerFacade.cancelMessages(2504);
        String fileName = CommonUtils.getIntentFile(this);
        if (fileName == null || fileName.isEmpty()) {
            fileName = CommonUtils.getIntentPath(this, "");
        }
        if (fileName != null && !fileName.isEmpty() && CacheFileHelper.parse(fileName) != null) {
            getViewer().closeFile();
            ViewerFacade.pendingFile = fileName;
            postMessageDelayed(2021, 0);
        }
    }

    /**
     * Stops animation and scrolling, closes panels and the option layer, releases the window and
     * receivers, and hides content when protection is on before the superclass pauses.
     */
    @Override
    public void onPause() {
        try {
            if (getViewer() != null) {
                getViewer().stopAnimation();
                getViewer().stopScrolling();
            }
        } catch (Exception e) {
        }
        closeAllPanels();
        onViewOptionCloseClick(null);
        CommonUtils.cancelToast();
        ViewerFacade.releaseWindow(this);
        ViewerFacade.onActivityClosed(this);
        // keep the banner that was active so it can be restored on resume
        LinearLayout banner = activeBanner;
        setActiveBanner(null);
        activeBanner = banner;
        unregisterTimeReceiver();
        hideViewer();
        super.onPause();
    }

    /**
     * The viewer is marked resumed before the superclass call. Banners, window, tabs, viewer
     * settings and receivers are set up again; initWindow only does work when onSaveInstanceState
     * cleared its flag.
     */
    @Override
    public void onResume() {
        if (getViewer() != null) {
            try {
                getViewer().resumed = true;
            } catch (Exception e) {
            }
        }
        super.onResume();
        ViewerFacade.getDownloadState().attach(this);
        showViewer();
        try {
            initBanner();
            setActiveBanner(activeBanner);
        } catch (Exception e) {
        }
        initWindow();
        updateOptionTabs();
        initViewer();
        registerReceivers();
        ViewerFacade.applyScreenBright(this);
        ViewerFacade.onViewerStarted(this);
        try {
            if (getViewer() != null) {
                getViewer().resumeView();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the side bar, page seek, option pager and tabs. The share button is hidden and the
     * shortcut button shown only on API 26 and later.
     */
    private void initViews() {
        updateSideLayout();
        ViewerFacade.updateScreenLayout(this);

        ImageView btnShare = findViewById(R.id.btnShare);
        if (btnShare != null) {
            CommonUtils.hideView(btnShare);
        }

        SeekBar seekPageMove_Image = findViewById(R.id.seekPageMove_Image);
        if (seekPageMove_Image != null) {
            seekPageMove_Image.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // The main page seek is 0-based like the quick one, so its progress goes
                        // straight to setPage.
                        getViewer().setPage(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar p1) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar p1) {
                }
            });
        }
        updateFabVisibility(true);

        pager = (ViewPager) findViewById(R.id.view_pager_image);
        PageAdapter adapter = new PageAdapter(this);
        pager.setAdapter(adapter);

        tabs = (TabLayout) findViewById(R.id.tabOption_image);
        updateOptionTabs();
        // Earlier tab and page listeners are removed before adding new ones, so repeated calls do
        // not stack them.
        tabs.clearOnTabSelectedListeners();

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateOptionTabs();
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPx) {
            }

            @Override
            public void onPageSelected(int pos) {
                try {
                    // Keeps tab and pager in step: a page change selects the matching tab and
                    // opens that option page.
                    if (pos >= 0 && pos < tabs.getTabCount()) {
                        TabLayout.Tab tab = tabs.getTabAt(pos);
                        tab.select();
                        showOptionPage(pos);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CommonUtils.showView(findViewById(R.id.btnShortCut));
        } else {
            CommonUtils.hideView(findViewById(R.id.btnShortCut));
        }
        setupNavigation();
    }

    /**
     * Records the display size, then copies the stored settings into the viewer between lock and
     * unlock; the finally block clears the render cache and unlocks even if a setter throws.
     */
    private void initViewer() {

        WindowManager windowManager = getWindowManager();
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                Point dispSize = new Point();
                display.getSize(dispSize);
                ViewerFacade.setDisplayWidth(dispSize.x);
                ViewerFacade.setDisplayHeight(dispSize.y);
            }
        }
        if (getViewer() != null) {
            try {
                getViewer().setOnColorChange(color -> setViewBackColor(color));
                getViewer().setOnFileOpen(new TEzViewImage.FileOpenListener() {
                    @Override
                    public void onFileOpened(String fileName) {
                        ViewerFacade.updateFileNameDisplay(activity, fileName);
                    }

                    @Override
                    public void onFileClosed(String fileName) {
                        ViewerFacade.updateFileNameDisplay(activity, fileName);
                    }
                });
                getViewer().keepScale = false;
                getViewer().lock();
                getViewer().setRootHandler(handler);
                getViewer().setBackColor("");
                getViewer().setBackColorMode(ViewerFacade.getColorBackMode());
                getViewer().setAniGif(ViewerFacade.isAniGif());
                getViewer().setViewRotateAngle(ViewerFacade.getViewRotate());

                getViewer().setMarginWidth(ViewerFacade.getMarginWidth());
                getViewer().setMarginHeight(ViewerFacade.getMarginHeight());
                getViewer().setViewEffect_Reverse(ViewerFacade.isEffectReverse());
                getViewer().setViewEffect_Gray(ViewerFacade.isEffectGray());
                getViewer().setViewEffect_Sepia(ViewerFacade.isEffectSepia());
                getViewer().setViewEffect_Sharp(ViewerFacade.isEffectSharp());
                getViewer().setViewEffect_Thick(ViewerFacade.isEffectThick());
                getViewer().setViewEffect_ThickMore(ViewerFacade.isEffectThickMore());
                getViewer().setViewEffect_Dark(ViewerFacade.isEffectDark());
                getViewer().setViewEffect_DarkMore(ViewerFacade.isEffectDarkMore());
                getViewer().setViewEffect_Gamma(ViewerFacade.isEffectGamma());
                getViewer().setMarginLeft(ViewerFacade.getMarginLeft());
                getViewer().setMarginRight(ViewerFacade.getMarginRight());
                getViewer().setMarginCenter(ViewerFacade.getMarginCenter());
                getViewer().setViewDirect(ViewerFacade.isViewRight());
                getViewer().setTwoPageMode(ViewerFacade.isTwoPageMode());
                getViewer().setSplitMode(ViewerFacade.getSplitType());
                getViewer().setAutoScrollType(ViewerFacade.getAutoScrollType());
                getViewer().setAutoScrollTime(ViewerFacade.getAutoScrollTime());
            } finally {
                getViewer().clearRenderCache();
                getViewer().unlock();
            }
        }

        applyBackColor(true);

        // A view width of 10 or less is treated as not measured yet, so sizes come from the
        // display; View.getDisplay exists from API 17, and the NoSuchMethodError catch covers
        // devices without it.
        if (ViewerFacade.getViewWidth() <= 10) {
            if (ViewerFacade.displaySize.y <= 10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    if (getViewer().getDisplay() != null) {
                        Point point = new Point();
                        getViewer().getDisplay().getSize(point);
                        ViewerFacade.displaySize.x = point.x;
                        ViewerFacade.displaySize.y = point.y;
                    }
                } catch (NoSuchMethodError e) {
                } catch (Exception e) {
                }
            }

            ViewerFacade.setSlotY(ViewerFacade.displaySize.x);
            ViewerFacade.setSlotWidth(ViewerFacade.displaySize.y);

            // With banners present, the banner height is taken off: a display height of 1920 with
            // a 150-high banner gives 1770.
            if (ViewerFacade.getBannerCount() > 0) {
                LinearLayout layoutMainBanner = ViewerFacade.getBannerLayout(this);
                if (layoutMainBanner != null) {
                    ViewerFacade.setSlotWidth(ViewerFacade.displaySize.y - layoutMainBanner.getHeight());
                }
            }

        }
        EditText edPageMove_Image = findViewById(R.id.edPageMove_Image);
        if (edPageMove_Image != null) {
            edPageMove_Image.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View p1, int p2, KeyEvent p3) {
                    return onPageKey(p1, p2, p3);
                }
            });
        }
        
        ImageButton btnPagePrev = findViewById(R.id.btnPagePrev);
        if (btnPagePrev != null) {
            btnPagePrev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onPrevPageClick(v);
                }
            });
        }
        
        ImageButton btnPageNext = findViewById(R.id.btnPageNext);
        if (btnPageNext != null) {
            btnPageNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onNextPageClick(v);
                }
            });
        }
    }

    /**
     * Unregisters any earlier receiver first so it is never registered twice, then listens for
     * time ticks and, when the title shows battery, battery changes. The clock and battery labels
     * are filled at once, and media keys are routed to handleShortcut.
     */
    private void registerReceivers() {
        try {
            unregisterTimeReceiver();
            timeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        String action = intent.getAction();
                        if (action == null) {
                            return;
                        }
                        // The system sends TIME_TICK each minute, which keeps the clock label
                        // current.
                        if (action.compareTo(Intent.ACTION_TIME_TICK) == 0) {
                            ViewerFacade.refreshTimeDisplay((Activity) context);
                        } else if (action.contains("android.intent.action.BATTERY_CHANGED")) {
                            ViewerFacade.updateBatteryDisplay((Activity) context, intent);
                        }
                    } catch (Exception e) {
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            if (ViewerFacade.isTitleBatteryShow()) {
                filter.addAction("android.intent.action.BATTERY_CHANGED");
            }
            filter.addAction(Intent.ACTION_MEDIA_BUTTON);
            registerReceiver(timeReceiver, filter);
            ViewerFacade.refreshTimeDisplay(this);
            ViewerFacade.updateBatteryDisplay(this, null);
            MediaSessionController.setEnabled(ViewerFacade.isImageBtUse());
            MediaSessionController.register(this, viewType, null);
            // Play and pause both use the play-button setting; volume keys return false and are
            // left to onKeyDown.
            MediaSessionController.setKeyListener(new MediaSessionController.KeyListener() {
                @Override
                public boolean onPlay() {
                    ButtonTypeMapper buttonType = ViewerFacade.getImageBtPlay();
                    handleShortcut(buttonType);
                    return true;
                }

                @Override
                public boolean onNext() {
                    ButtonTypeMapper buttonType = ViewerFacade.getImageBtNext();
                    handleShortcut(buttonType);
                    return true;
                }

                @Override
                public boolean onPrevious() {
                    ButtonTypeMapper buttonType = ViewerFacade.getImageBtPrev();
                    handleShortcut(buttonType);
                    return true;
                }

                @Override
                public boolean onPause() {
                    return onPlay();
                }

                @Override
                public boolean onVolumeUp() {
                    return false;
                }

                @Override
                public boolean onVolumeDown() {
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Runs the action bound to a media key: page keys turn pages through the viewer and file keys
     * open the neighbouring file through it.
     */
    private void handleShortcut(ButtonTypeMapper buttonType) {
        if (buttonType == ButtonTypeMapper.TTS) {
            // text to speech has no action in the image viewer
        } else if (buttonType == ButtonTypeMapper.AUTO_SCROLL) {
            btnImageView_Side_AutoScrollClick(null);
        } else if (buttonType == ButtonTypeMapper.PAGE_PREV) {
            getViewer().turnPage(false);
        } else if (buttonType == ButtonTypeMapper.PAGE_NEXT) {
            getViewer().turnPage(true);
        } else if (buttonType == ButtonTypeMapper.FILE_PREV) {
            getViewer().openNext(false);
        } else if (buttonType == ButtonTypeMapper.FILE_NEXT) {
            getViewer().openNext(true);
        }
    }

    /**
     * Also releases the media session unless the setting keeps the connection across pauses.
     */
    private void unregisterTimeReceiver() {
        try {
            if (timeReceiver != null) {
                unregisterReceiver(timeReceiver);
                timeReceiver = null;
            }
            if (!ViewerFacade.isImageBtConnectionKeep()) {
                MediaSessionController.release(viewType);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Delivers msgCode to handleCommand on the handler's thread.
     */
    private void postMessage(int msgCode) {
        CommonUtils.sendMessage(handler, msgCode);
    }

    /**
     * Same as postMessage but after delayMillis; 0 still waits until the current code returns.
     */
    private void postMessageDelayed(int msgCode, int delayMillis) {
        CommonUtils.sendMessageDelayed(handler, msgCode, delayMillis);
    }

    /**
     * Shows the display form of the path, shortened to fit.
     */
    private void showFilePath(String fileName) {
        String fileInfo = PathUtil.getDisplayPath(this, fileName);
        fileInfo = PathUtil.shortenPath(this, fileInfo);
        CommonUtils.setText(findViewById(R.id.txtFilePath), fileInfo);
    }

    /**
     * Clears the initWindow flag, stores the file and split page that onCreate reads back, saves
     * the recent file and viewer state, and releases the window.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        initialized = false;
        if (getViewer() != null) {
            outState.putString("last_file", getViewer().getFileName());
            outState.putInt("last_split_page", getViewer().getSplitPage());
            ViewerFacade.saveRecentFile(this, getViewer().getFileName(), true);
            getViewer().saveState();
        }
        ViewerFacade.releaseWindow(this);
        super.onSaveInstanceState(outState);
    }

    /**
     * The saved bundle is read in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * In exit mode a tap outside keeps the dialog; in other modes it closes the panels.
     */
    public void onDialog_BlankClick(View view) {
        if (dialogMode == DialogType.APP_EXIT) {
            return;
        }
        closeAllPanels();
    }

    /**
     * Opens the dialog's file, except in exit mode.
     */
    public void onDialog_MainClick(View v) {
        if (dialogMode == DialogType.APP_EXIT) {
            return;
        }
        openFileInDialog(dialogFile);
    }

    public void onDialog_ButtonExitClick(View v) {
        finishViewer();
    }

    /**
     * Closes the dialog and opens its file as text regardless of the detected kind.
     */
    public void onDialog_ButtonTextOpenClick(View v) {
        closeAllPanels();
        openFileAuto(dialogFile, ContentKind.TEXT);
    }

    public void onDialog_ButtonCancelClick(View view) {
        closeAllPanels();
    }

    /**
     * Builds a table-of-contents list for the current archive; needs more than one zip entry. Each
     * item joins the file string and its title with the character of code 5, and entries with
     * empty titles are skipped.
     */
    public void btnFileListClick(View view) {
        try {
            hideFileSelect();
            String fileName = getViewer().getFileName();
            if (fileName == null || fileName.isEmpty()) {
                return;
            }
            List<String> openInfoList = getViewer().getZipListLast();
            List<String> openTocList = getViewer().getTocListLast();
            if (openInfoList.size() <= 1) {
                return;
            }
            String listSplit = String.format(Locale.getDefault(), "%c", 5);
            List<String> list = new ArrayList<>();
            // Runs over the shorter of the two lists, so entries without a matching title are left
            // out.
            for (int i = 0; i < openInfoList.size() && i < openTocList.size(); i++) {
                String toc = CommonUtils.cleanTitle(openTocList.get(i));
                if (toc.isEmpty()) {
                    continue;
                }
                // The current file is parsed again for each entry so each item starts from it, has
                // its entry selected and its page set to -1.
                CacheFileHelper cf = CacheFileHelper.parse(getViewer().getFileName());
                if (cf == null) {
                    continue;
                }
        
                List<String> openInfoListSub = cf.getEntryList();
                ViewerFacade.getArchiveState().selectEntry(activity, openInfoListSub, openInfoList.get(i));
                cf.setPage(-1);
                list.add(cf.toString() + listSplit + toc);
            }
            ListChoiceDialog dialog = new ListChoiceDialog(this, R.string.toc, list, new ListChoiceDialog.ChoiceListener() {
                public boolean onItemSelected(ListChoiceDialog dialog, String item) {
                    try {
                        CacheFileHelper cf = CacheFileHelper.parse(item);
                        if (cf == null) {
                            return false;
                        }
                        // Chosen entries open at page 0 through openFile.
                        cf.setPage(0);
                        openFile(cf.toString());
                        return true;
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public void onDismissed(ListChoiceDialog dialog) {
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Offers the folder list; needs a parsable current file and more than one folder, and opens
     * the choice at page 0.
     */
    public void btnFolderListClick(View view) {
        try {
            hideFileSelect();
            String fileName = getViewer().getFileName();
            if (fileName == null || fileName.isEmpty()) {
                return;
            }
            CacheFileHelper cf = CacheFileHelper.parse(fileName);
            if (cf == null) {
                return;
            }
            List<String> folderList = getViewer().getFolderListLast();
            if (folderList == null || folderList.size() <= 1) {
                return;
            }
            ListChoiceDialog dialog = new ListChoiceDialog(this, R.string.folder, folderList, new ListChoiceDialog.ChoiceListener() {
                public boolean onItemSelected(ListChoiceDialog dialog, String item) {
                    try {
                        CacheFileHelper cf = CacheFileHelper.parse(item);
                        if (cf == null) {
                            return false;
                        }
                        cf.setPage(0);
                        openFile(cf.toString());
                        return true;
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public void onDismissed(ListChoiceDialog dialog) {
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }

    public void btnFileDown_CancelClick(View view) {
        ViewerFacade.closeDownloadLayer(this, false);
    }

    /**
     * Stores the current 0-based page and the page count in the file string before saving it as a
     * bookmark with an empty note.
     */
    public void onBookmark_AddClick(View view) {
        CacheFileHelper cf = CacheFileHelper.parse(getViewer().getFileName());
        if (cf == null) {
            return;
        }
        cf.setPage(getViewer().getPage());
        cf.setSize(getViewer().getPageMax());
        ViewerFacade.addBookmark(cf.toString(), "");
        CommonUtils.showToast(this, R.string.msg_bookmark_add_ok);
    }

    public void onBookmark_ListClick(View view) {
        showBookmarkList();
    }

    public void btnOptionViewClick(View view) {
        showOptionPage(optionPage);
    }

    /**
     * Closes the option layer, pauses ads and launches the option screen; its result returns
     * through onOptionResult.
     */
    public void btnOptionClick(View view) {
        updateFabVisibility(true);
        setActiveBanner(null);
        CommonUtils.setVisible(findViewById(R.id.layerImageViewOption), false);
        ViewerFacade.setOptionOpened(false);
        Intent intent = new Intent(this, actOption.class);

        try {
            if (optionLauncher != null) {
                optionLauncher.launch(intent);
            }
        } catch (Exception e) {
        }
        
    }

    public void onViewOptionCloseClick(View view) {
        closeOptionPanel();
    }

    /**
     * Flips the zip reverse order only with more than one zip entry; otherwise the button is shown
     * off and disabled.
     */
    public void btnOption_Zip_ReverseClick(View view) {
        ImageView btnZip_Reverse_Image = findViewById(R.id.btnOption_Zip_Reverse);
        if (getViewer().getZipList().size() > 1) {
            if (getViewer().getZipReverse()) {
                getViewer().setZipReverse(false);
                btnZip_Reverse_Image.setImageResource(R.drawable.ic_zip_reverse_off);
            } else {
                getViewer().setZipReverse(true);
                btnZip_Reverse_Image.setImageResource(R.drawable.ic_zip_reverse);
            }
            btnZip_Reverse_Image.setEnabled(true);
        } else {
            btnZip_Reverse_Image.setImageResource(R.drawable.ic_zip_reverse_off);
            btnZip_Reverse_Image.setEnabled(false);
        }
    }

    /**
     * Margins move by 1 through the viewer, and the stored setting takes the value the viewer
     * reports, so both match before labels refresh and settings are saved; the other margin
     * buttons below follow this pattern.
     */
    public void btnMarginLeftDec_ImageClick(View view) {
        ImageButton btnMarginLeftDec_Image = findViewById(R.id.btnMarginLeftDec_Image);
        if (btnMarginLeftDec_Image == null) {
            return;
        }
        getViewer().setMarginLeft(getViewer().getMarginLeft() - 1);
        ViewerFacade.setMarginLeft(getViewer().getMarginLeft());
        updateMarginTexts();
        ViewerFacade.saveSettings();
    }

    public void btnMarginLeftInc_ImageClick(View view) {
        ImageButton btnMarginLeftInc_Image = findViewById(R.id.btnMarginLeftInc_Image);
        if (btnMarginLeftInc_Image == null) {
            return;
        }
        getViewer().setMarginLeft(getViewer().getMarginLeft() + 1);
        ViewerFacade.setMarginLeft(getViewer().getMarginLeft());
        updateMarginTexts();
        ViewerFacade.saveSettings();
    }

    public void btnMarginCenterDec_ImageClick(View view) {
        ImageButton btnMarginCenterDec_Image = findViewById(R.id.btnMarginCenterDec_Image);
        if (btnMarginCenterDec_Image == null) {
            return;
        }
        getViewer().setMarginCenter(getViewer().getMarginCenter() - 1);
        ViewerFacade.setMarginCenter(getViewer().getMarginCenter());
        updateMarginTexts();
        ViewerFacade.saveSettings();
    }

    public void btnMarginCenterInc_ImageClick(View view) {
        ImageButton btnMarginCenterInc_Image = findViewById(R.id.btnMarginCenterInc_Image);
        if (btnMarginCenterInc_Image == null) {
            return;
        }
        getViewer().setMarginCenter(getViewer().getMarginCenter() + 1);
        ViewerFacade.setMarginCenter(getViewer().getMarginCenter());
        updateMarginTexts();
        ViewerFacade.saveSettings();
    }

    public void btnMarginRightDec_ImageClick(View view) {
        ImageButton btnMarginRightDec_Image = findViewById(R.id.btnMarginRightDec_Image);
        if (btnMarginRightDec_Image == null) {
            return;
        }
        getViewer().setMarginRight(getViewer().getMarginRight() - 1);
        ViewerFacade.setMarginRight(getViewer().getMarginRight());
        updateMarginTexts();
        ViewerFacade.saveSettings();
    }

    public void btnMarginRightInc_ImageClick(View view) {
        ImageButton btnMarginRightInc_Image = findViewById(R.id.btnMarginRightInc_Image);
        if (btnMarginRightInc_Image == null) {
            return;
        }
        getViewer().setMarginRight(getViewer().getMarginRight() + 1);
        ViewerFacade.setMarginRight(getViewer().getMarginRight());
        updateMarginTexts();
        ViewerFacade.saveSettings();
    }

    /**
     * Resets left and right to 0 and center to 50 inside lock and unlock; the finally block
     * refreshes labels and saves even if a setter throws.
     */
    public void btnMarginReset_ImageClick(View view) {
        try {
            getViewer().lock();
            getViewer().setMarginLeft(0);
            ViewerFacade.setMarginLeft(getViewer().getMarginLeft());
            getViewer().setMarginRight(0);
            ViewerFacade.setMarginRight(getViewer().getMarginRight());
            getViewer().setMarginCenter(50);
            ViewerFacade.setMarginCenter(getViewer().getMarginCenter());
        } finally {
            getViewer().unlock();
            updateMarginTexts();
            ViewerFacade.saveSettings();
        }
    }

    /**
     * Both page-mode buttons store the choice, flip the two highlights and clear the render cache
     * before the viewer takes the new mode.
     */
    public void btnTwoPageMode1Click(View view) {
        ViewerFacade.setTwoPageMode(false);
        View btnTwoPageMode1 = findViewById(R.id.btnTwoPageMode1);
        setToggleSelected(btnTwoPageMode1, !ViewerFacade.isTwoPageMode());
        View btnTwoPageMode2 = findViewById(R.id.btnTwoPageMode2);
        setToggleSelected(btnTwoPageMode2, ViewerFacade.isTwoPageMode());
        getViewer().clearRenderCache();
        getViewer().setTwoPageMode(ViewerFacade.isTwoPageMode());
    }

    public void btnTwoPageMode2Click(View view) {
        ViewerFacade.setTwoPageMode(true);
        View btnTwoPageMode1 = findViewById(R.id.btnTwoPageMode1);
        setToggleSelected(btnTwoPageMode1, !ViewerFacade.isTwoPageMode());
        View btnTwoPageMode2 = findViewById(R.id.btnTwoPageMode2);
        setToggleSelected(btnTwoPageMode2, ViewerFacade.isTwoPageMode());
        getViewer().clearRenderCache();
        getViewer().setTwoPageMode(ViewerFacade.isTwoPageMode());
    }

    public void btnRotate_LeftClick(View view) {
        // Subtracts 90 from the stored angle: 0 becomes -90 and then 180 (setViewRotate).
        ViewerFacade.setViewRotate(ViewerFacade.getViewRotate() - 90);
        updateRotateButtons();
        getViewer().setViewRotateAngle(ViewerFacade.getViewRotate());
    }

    /**
     * Adds 90 to the stored angle and highlights the matching button before the viewer rotates.
     */
    public void btnRotate_RightClick(View view) {
        ViewerFacade.setViewRotate(ViewerFacade.getViewRotate() + 90);
        updateRotateButtons();
        getViewer().setViewRotateAngle(ViewerFacade.getViewRotate());
    }

    public void btnRotate_NoneClick(View view) {
        ViewerFacade.setViewRotate(0);
        updateRotateButtons();
        getViewer().setViewRotateAngle(ViewerFacade.getViewRotate());
    }

    /**
     * Toggles between 180 and 0: from 90 it goes to 180, from 180 to 0.
     */
    public void btnRotate_InverseClick(View view) {
        ViewerFacade.setViewRotate((ViewerFacade.getViewRotate() == 180 ? 0 : 180));
        updateRotateButtons();
        getViewer().setViewRotateAngle(ViewerFacade.getViewRotate());
    }

    /**
     * Single-choice list preselected at the current split mode's value; onSplitModeSelected
     * applies the pick.
     */
    public void onSplitModeClick(View view) {
        AlertDialog.Builder builder = CommonUtils.createDialogBuilder(activity);
        builder.setSingleChoiceItems(R.array.arrImageSplit, ViewerFacade.getSplitType().getValue(),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    onSplitModeSelected(dlg, which);
                }
            });
        ButtonStyler.showDialog(builder);
    }

    /**
     * Background list preselected at the current mode; onBackColorSelected stores it and recolors.
     */
    public void onBackColorClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = CommonUtils.createDialogBuilder(this);
        builder.setTitle(CommonUtils.getString(this, R.string.option_image_view_back_color))
            .setSingleChoiceItems(R.array.arrBackColor, ViewerFacade.getColorBackMode(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onBackColorSelected(dialog, which);
                    }
                });
        ButtonStyler.showDialog(builder);
    }

    /**
     * Preselects index 1 when isViewRight is true and 0 otherwise, matching onViewDirectSelected.
     */
    public void onSplitDirectClick(View view) {
        AlertDialog.Builder builder = CommonUtils.createDialogBuilder(activity);
        builder.setSingleChoiceItems(R.array.arrViewDirect_Image, (ViewerFacade.isViewRight() ? 1 : 0),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    onViewDirectSelected(dlg, which);
                }
            });
        ButtonStyler.showDialog(builder);
    }

    /**
     * Each effect button flips its stored flag, updates its highlight and clears the render cache
     * before the viewer takes the flag; the other effect handlers below work the same way.
     */
    public void btnOptEffect_ReverseClick(View view) {
        ViewerFacade.setEffectReverse(!ViewerFacade.isEffectReverse());
        View btnOptEffect_Reverse = findViewById(R.id.btnOptEffect_Reverse);
        setToggleSelected(btnOptEffect_Reverse, ViewerFacade.isEffectReverse());
        getViewer().clearRenderCache();
        getViewer().setViewEffect_Reverse(ViewerFacade.isEffectReverse());
    }

    public void btnOptEffect_GrayClick(View view) {
        ViewerFacade.setEffectGray(!ViewerFacade.isEffectGray());
        View btnOptEffect_Gray = findViewById(R.id.btnOptEffect_Gray);
        setToggleSelected(btnOptEffect_Gray, ViewerFacade.isEffectGray());
        getViewer().clearRenderCache();
        getViewer().setViewEffect_Gray(ViewerFacade.isEffectGray());
    }

    public void btnOptEffect_SepiaClick(View view) {
        ViewerFacade.setEffectSepia(!ViewerFacade.isEffectSepia());
        View btnOptEffect_Sepia = findViewById(R.id.btnOptEffect_Sepia);
        setToggleSelected(btnOptEffect_Sepia, ViewerFacade.isEffectSepia());
        getViewer().clearRenderCache();
        getViewer().setViewEffect_Sepia(ViewerFacade.isEffectSepia());
    }

    public void btnOptEffect_SharpClick(View view) {
        ViewerFacade.setEffectSharp(!ViewerFacade.isEffectSharp());
        View btnOptEffect_Sharp = findViewById(R.id.btnOptEffect_Sharp);
        setToggleSelected(btnOptEffect_Sharp, ViewerFacade.isEffectSharp());
        getViewer().clearRenderCache();
        getViewer().setViewEffect_Sharp(ViewerFacade.isEffectSharp());
    }

    public void btnOptEffect_ThickClick(View view) {
        ViewerFacade.setEffectThick(!ViewerFacade.isEffectThick());
        View btnOptEffect_Thick = findViewById(R.id.btnOptEffect_Thick);
        setToggleSelected(btnOptEffect_Thick, ViewerFacade.isEffectThick());
        getViewer().clearRenderCache();
        getViewer().setViewEffect_Thick(ViewerFacade.isEffectThick());
    }

    public void btnOptEffect_ThickMoreClick(View view) {
        ViewerFacade.setEffectThickMore(!ViewerFacade.isEffectThickMore());
        View btnOptEffect_ThickMore = findViewById(R.id.btnOptEffect_ThickMore);
        setToggleSelected(btnOptEffect_ThickMore, ViewerFacade.isEffectThickMore());
        getViewer().clearRenderCache();
        getViewer().setViewEffect_ThickMore(ViewerFacade.isEffectThickMore());
    }

    public void btnOptEffect_DarkClick(View view) {
        ViewerFacade.setEffectDark(!ViewerFacade.isEffectDark());
        View btnOptEffect_Dark = findViewById(R.id.btnOptEffect_Dark);
        setToggleSelected(btnOptEffect_Dark, ViewerFacade.isEffectDark());
        getViewer().clearRenderCache();
        getViewer().setViewEffect_Dark(ViewerFacade.isEffectDark());
    }

    public void btnOptEffect_DarkMoreClick(View view) {
        ViewerFacade.setEffectDarkMore(!ViewerFacade.isEffectDarkMore());
        View btnOptEffect_DarkMore = findViewById(R.id.btnOptEffect_DarkMore);
        setToggleSelected(btnOptEffect_DarkMore, ViewerFacade.isEffectDarkMore());
        getViewer().clearRenderCache();
        getViewer().setViewEffect_DarkMore(ViewerFacade.isEffectDarkMore());
    }

    public void btnOptEffect_GammaClick(View view) {
        ViewerFacade.setEffectGamma(!ViewerFacade.isEffectGamma());
        View btnOptEffect_Gamma = findViewById(R.id.btnOptEffect_Gamma);
        setToggleSelected(btnOptEffect_Gamma, ViewerFacade.isEffectGamma());
        getViewer().clearRenderCache();
        getViewer().setViewEffect_Gamma(ViewerFacade.isEffectGamma());
    }

    /**
     * Clears every effect, then updatePageInfo resets all effect highlights from the cleared
     * flags.
     */
    public void btnOptEffect_NoneClick(View view) {
        ViewerFacade.clearEffects();
        getViewer().clearRenderCache();
        getViewer().resetEffects();
        updatePageInfo();
    }

    /**
     * Height margin grows in steps of 5 and stops once it reaches 100: 95 becomes 100, and a
     * further click does nothing.
     */
    public void btnOptMarginTopIncClick(View view) {
        ImageButton btnMarginTopInc = findViewById(R.id.btnMarginTopInc);
        if (btnMarginTopInc == null) {
            return;
        }
        int marginHeight = ViewerFacade.getMarginHeight();
        if (marginHeight >= 100) {
            return;
        }
        marginHeight += 5;
        ViewerFacade.setMarginHeight(marginHeight);
        getViewer().setMarginHeight(marginHeight);
        updateMarginTexts();
    }

    /**
     * Shrinks in steps of 5 and is clamped at 0: 3 becomes 0, and at 0 a click does nothing.
     */
    public void btnOptMarginTopDecClick(View view) {
        ImageButton btnMarginTopDec = findViewById(R.id.btnMarginTopDec);
        if (btnMarginTopDec == null) {
            return;
        }
        int marginHeight = ViewerFacade.getMarginHeight();
        if (marginHeight <= 0) {
            return;
        }
        marginHeight -= 5;
        if (marginHeight < 0) {
            marginHeight = 0;
        }
        ViewerFacade.setMarginHeight(marginHeight);
        getViewer().setMarginHeight(marginHeight);
        updateMarginTexts();
    }

    /**
     * Same steps and limit as the height margin, for width.
     */
    public void btnOptMarginIncClick(View view) {
        ImageButton btnMarginInc = findViewById(R.id.btnMarginInc);
        if (btnMarginInc == null) {
            return;
        }
        int marginWidth = ViewerFacade.getMarginWidth();
        if (marginWidth >= 100) {
            return;
        }
        marginWidth += 5;
        ViewerFacade.setMarginWidth(marginWidth);
        getViewer().setMarginWidth(marginWidth);
        updateMarginTexts();
    }

    /**
     * Same clamping at 0 as the height decrease, for width.
     */
    public void btnOptMarginDecClick(View view) {
        ImageButton btnMarginDec = findViewById(R.id.btnMarginDec);
        if (btnMarginDec == null) {
            return;
        }
        int marginWidth = ViewerFacade.getMarginWidth();
        if (marginWidth <= 0) {
            return;
        }
        marginWidth -= 5;
        if (marginWidth < 0) {
            marginWidth = 0;
        }
        ViewerFacade.setMarginWidth(marginWidth);
        getViewer().setMarginWidth(marginWidth);
        updateMarginTexts();
    }

    /**
     * Media keys go first. Back shows the floating button, then closes scrolling, a popup or a
     * panel, and only when nothing closed runs the exit rule; it is always consumed. Volume keys
     * are consumed even when page turning by volume is off, with up as previous and down as next.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (MediaSessionController.dispatchKey(keyCode, event)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            updateFabVisibility(true);
            if (closeDialogs(true)) {
                return true;
            }
            handleBackPress();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (ViewerFacade.isImageKeyVolume()) {
                getViewer().turnPage(false);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (ViewerFacade.isImageKeyVolume()) {
                getViewer().turnPage(true);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    private enum FontMode {
        ffNone,
        ffFont,
        ffImage
    }

    /**
     * Releases banners, storage and the media session; errors are swallowed.
     */
    @Override
    public void close() {
        try {
            bannerAds.destroy();
            ViewerFacade.releaseStorage();
            MediaSessionController.release(viewType);
        } catch (Exception ex) {

        }
    }

    /**
     * Supplies the four option pages from layoutIds; each page is inflated when the pager asks for
     * it and then bound by the setup methods.
     */
    private class PageAdapter extends PagerAdapter {

        final int[] layoutIds = new int[] {
            R.layout.layout_view_image_option_split,
            R.layout.layout_view_image_option_margin,
            R.layout.layout_view_image_option_effect,
            R.layout.layout_view_image_option_etc
        };
        LayoutInflater inflater;

        private PageAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return layoutIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Added with -1 for width and height, the value of MATCH_PARENT.
            View v = inflater.inflate(layoutIds[position], container, false);
            container.addView(v, -1, -1);
            // Common setup runs before the page-specific one for each inflated page.
            setupCommonOptions(v);
            switch (position) {
                case 0:
                    setupSplitOptions(v);
                    break;
                case 1:
                    setupMarginPage(v);
                    break;
                case 2:
                    setupEffectPage(v);
                    break;
                case 3:
                    setupMiscOptions(v);
                    break;
            }
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }


}

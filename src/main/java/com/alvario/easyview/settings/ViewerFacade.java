/*
 * Holds the viewer app's shared static state and helpers on top of ViewerSettings: the edition
 * flags chosen from the package name, the active language, one delayed progress dialog, the
 * title-bar and transfer-panel widgets, and the three message handlers the screens post to.
 * initFramework or initRuntime has to run first, because it sets appContext and baseDir, loads the
 * settings and registers the activity-result launchers that openAsText, openImageActivity and the
 * storage-folder picker later look up for each activity. Opening a file first checks
 * isFileReadable and the edition flags, then either sends a handler message that reads pendingFile
 * or starts a viewer through a launcher. Neighbour lookups list a folder with FileSearcher and
 * step one entry forward or back from the current record.
 */
package com.alvario.easyview.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.alvario.easyview.FileListHelper;
import com.alvario.easyview.ImageViewActivity;
import com.alvario.easyview.actMain;
import com.alvario.easyview.actOption;
import com.alvario.easyview.actViewText;
import com.alvario.easyview.ezview.HanjaMode;
import com.alvario.easyview.ezview.ImageFitMode;
import com.alvario.easyview.ezview.ReadingDirection;
import com.alvario.easyview.ezview.TextCleanMode;
import com.alvario.easyview.ezview.TextParseMode;
import com.alvario.easyview.ezview.TimerOption;
import com.alvario.easyview.ezview.ViewAction;
import com.alvario.easyview.ezview.ZoomMode;
import com.alvario.easyview.remote.NetTransfer;
import com.alvario.easyview.remote.RemoteFiles;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.AppCleanup;
import com.alvario.ezlib.AppSession;
import com.alvario.ezlib.CacheCleaner;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CacheType;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.DebugMode;
import com.alvario.ezlib.DelayedProgressDialog;
import com.alvario.ezlib.EpubFontHelper;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.FileSearcher;
import com.alvario.ezlib.FileTypes;
import com.alvario.ezlib.ImageCache;
import com.alvario.ezlib.ImageIndex;
import com.alvario.ezlib.LangList;
import com.alvario.ezlib.NameKey;
import com.alvario.ezlib.WritingMode;
import com.alvario.ezlib.archive.ArchiveReader;
import com.alvario.ezlib.charset.CharsetCodec;
import com.alvario.ezlib.crash.CrashHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Every member is static, so callers use the class only through its name. The settings themselves
 * (baseDir, file sort, history, bars, margins) come from ViewerSettings, and many methods near the
 * end only forward to it under other names.
 */
public final class ViewerFacade extends ViewerSettings {
    @SuppressLint("StaticFieldLeak")
    public static final Point displaySize = new Point();
    /**
     * All three slot arrays share tabIndex and must keep the same length.
     */
    public static final String[] slotNames = new String[5];
    public static final String[] slotTexts = new String[5];
    public static final int[] slotValues = new int[5];
    /**
     * The single transfer record for the process: the progress panel reads its path, done and
     * total and its file counters, applyDefaultOptions reads and clears its error code, and
     * closeDownloadLayer, cancelTasks and uninitDrive stop or cancel it.
     */
    private static final NetTransfer downloadState = new NetTransfer();
    /**
     * Taken when the class is loaded; getTimeLabel with clockMode 2 counts the minutes from this
     * moment.
     */
    private static final long launchTime = System.currentTimeMillis();
    /**
     * Read through standardCheck(). While it is false, showProgressWithMessage and showWaitMessage
     * return without showing anything. initSettings sets it false only in the ".n" branch.
     */
    public static boolean standardMode = true;
    /**
     * Once true it stays true, because initSettings reads the application's debuggable flag only
     * while this is still false.
     */
    public static boolean debuggable = false;
    public static boolean trialMode = false;
    public static String pendingText = "";
    public static String pendingPath = "";
    public static String pendingTitle = "";
    public static String pendingMessage = "";
    public static String pendingLabel = "";
    public static String pendingSubtitle = "";
    public static boolean fallbackFlag = false;
    public static String secondaryText = "";
    /**
     * Set by the open methods just before they send 2020 or 2026, so the handler that receives the
     * message can read which file to open. Each later open call overwrites it.
     */
    public static String pendingFile = "";
    public static int exitCounter;
    /**
     * These three back setter and getter pairs: setSlotY and getViewWidth share yLimit,
     * setSlotWidth and getYOffset share yOffset, setSlotHeight and getZOffset share zOffset.
     */
    private static int yLimit = 0;
    private static int yOffset = 0;
    private static int zOffset = 0;
    /**
     * The only progress dialog; null means none is up. The show methods create it, and
     * dismissProgressDialog and hideWaitMessage close it and set it back to null.
     */
    private static DelayedProgressDialog progressDialog = null;
    /**
     * These are the defaults until initSettings picks an edition; a package name that matches none
     * of its branches keeps them.
     */
    private static boolean textSupported = true;
    private static boolean imageSupported = true;
    private static boolean pdfSupported = false;
    private static boolean japaneseOnly = false;
    private static boolean textEdition = false;
    private static boolean imageEdition = false;
    private static boolean proEdition = false;
    /**
     * progressMessage and progressDelay remember the last wait message and its delay, so
     * showPendingProgress can show it later. A negative delay, left by hideWaitMessage, makes
     * showPendingProgress do nothing.
     */
    private static String progressMessage = "";
    private static long progressDelay = 0L;
    /**
     * Kept in a field because the dialog's confirm button runs later than requestStorageAccess
     * returns.
     */
    private static String pendingPermissionPath;
    /**
     * Counts the users of workerHandler; releaseWorker quits its looper when the count reaches
     * zero. secondaryRefCount does the same for secondaryHandler.
     */
    private static int workerRefCount = 0;
    private static int secondaryRefCount = 0;
    /**
     * Lets only the first successful language apply set japaneseLocale; later language changes
     * never clear it.
     */
    private static boolean languageInitialized = false;
    /**
     * frontHandler chooses among these three by the activity in front, and cancelMessages walks
     * all of them.
     */
    private static Handler primaryHandler = null;
    private static Handler secondaryHandler = null;
    private static Handler workerHandler = null;
    public static String lastFilePath = "";
    /**
     * Created on first use by initViewOptions and returned by getImageOptions.
     */
    private static EpubFontHelper viewOptions;
    private static LangList languageHelper;
    /**
     * The two-letter language of the last applied locale; applyLanguageScale reads it.
     */
    private static String languageCode = "";
    public static String lastStatus = "";

    /**
     * FileTypes is initialised before initSettings, which for several editions then empties the
     * custom and extra extension lists. appContext is taken from the application, not from the
     * screen passed in. A null context still initialises FileTypes, while registerLaunchers and
     * initSettings then do nothing.
     */
    public static void initRuntime(Context context) {
        FileTypes.init();
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        // registerLaunchers only acts for an AppCompatActivity that has not started yet; any other
        // context skips it.
        registerLaunchers(context);
        initSettings(context);
    }

    /**
     * Always true here; resolveViewType throws when it is false.
     */
    public static boolean isViewerAvailable() {
        return true;
    }

    private static void initSettings(Context context) {
        if (context == null) {
            return;
        }

        // Any exception from folder creation or settings loading is swallowed, so the edition
        // choice below still runs.
        try {
            if (!debuggable) {
                debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }

            // baseDir is the private files folder with a trailing slash, so file names are
            // appended directly, for example baseDir + "perm.sd". A debuggable build moves it to
            // an "EasyView/" folder under the "#SD" root and sends its log there too.
            baseDir = CommonUtils.withTrailingSlash(context.getFilesDir().getAbsolutePath());
            if (debuggable) {
                baseDir = CommonUtils.withTrailingSlash(CommonUtils.resolvePath(context, "#SD")) + "EasyView/";
                DebugMode.enable();
                CommonUtils.setLogPath(CommonUtils.resolvePath(context, "#SD"));
            }

            // The folder must exist before initConfig and loadSettings read from it.
            CommonUtils.makeDirs(baseDir);

            initConfig(context);
            ViewerSettings.loadSettings(context);
            prepareView(null);
        } catch (Exception ignored) {
        }

        // The edition is chosen from the package name suffix.
        String pkg = context.getPackageName().toLowerCase();
        // contains() matches substrings, so the order of the branches decides. A name with
        // ".easypdf.pro" also contains ".easypdf" and ".pro": the first test excludes it and the
        // second catches it. ".text" and ".image" are tested before the short ".n" and ".o", which
        // match many more names.
        if (pkg.contains(".easypdf") && !pkg.contains(".easypdf.pro")) {
            pdfSupported = false;
            textSupported = false;
            imageSupported = true;
            FileTypes.setCustomExtensions("");
            FileTypes.setExtraExtensions("");

            textEdition = false;
            imageEdition = false;
            proEdition = false;
            standardMode = true;
        } else if (pkg.contains(".easypdf.pro")) {
            // Both pro branches raise the history limit to 200 and the cache-file limit to 500.
            maxHistory = 200;
            maxCacheFiles = 500;
            pdfSupported = true;
            textSupported = false;
            imageSupported = true;
            FileTypes.setCustomExtensions("");
            FileTypes.setExtraExtensions("");

            textEdition = true;
            imageEdition = true;
            proEdition = true;
            standardMode = true;
        } else if (pkg.contains(".pro")) {
            maxHistory = 200;
            maxCacheFiles = 500;
            pdfSupported = true;
            textSupported = true;
            imageSupported = true;

            textEdition = true;
            imageEdition = true;
            proEdition = true;
            standardMode = true;
        } else if (pkg.contains(".text")) {
            // Only the ".text" edition turns on japaneseOnly, which isJapaneseOnly and
            // isJapaneseTextMode report.
            japaneseOnly = true;
            pdfSupported = false;
            textSupported = true;
            imageSupported = false;

            textEdition = true;
            imageEdition = false;
            proEdition = false;
            standardMode = true;
        } else if (pkg.contains(".image")) {
            pdfSupported = false;
            textSupported = false;
            imageSupported = true;
            FileTypes.setCustomExtensions("");
            FileTypes.setExtraExtensions("");

            textEdition = false;
            imageEdition = false;
            proEdition = false;
            standardMode = true;
        } else if (pkg.contains(".n")) {
            pdfSupported = false;
            textSupported = true;
            imageSupported = true;

            textEdition = false;
            imageEdition = false;
            proEdition = false;
            // The only branch that clears standardMode, which suppresses the progress dialog in
            // this edition.
            standardMode = false;
        } else if (pkg.contains(".o")) {
            pdfSupported = false;
            textSupported = true;
            imageSupported = true;

            textEdition = false;
            imageEdition = false;
            proEdition = false;
            standardMode = true;
        }

        // imageDisabled is only ever set here, never reset, so a later call cannot switch images
        // back on.
        if (!imageSupported) {
            imageDisabled = true;
        }

        // Below API 16 all three edition flags are forced on, whatever the package name chose.
        if (!isApiLevel16Plus()) {
            textEdition = true;
            imageEdition = true;
            proEdition = true;
        }

        // initViewOptions reads isImageSupported, so it has to run after the edition flags are
        // final.
        initViewOptions();
        ImageCache.init(context);
        try {
            isPdfSupported();
        } catch (Exception ignored) {}
    }

    /**
     * Both branches show the spacer; only the height differs. When isTitleSpaceNeeded(horizontal)
     * is true the height comes from the bar height, otherwise it is a fixed 10. A spacer without
     * layout params throws and is left as it was.
     */
    public static void updateSpacerHeight(Space spacer, boolean horizontal) {
        if (spacer == null) {
            return;
        }
        try {
            if (isTitleSpaceNeeded(horizontal)) {
                CommonUtils.showView(spacer);
                spacer.getLayoutParams().height = CommonUtils.getBarHeight(
                        spacer.getContext(), isTitleSpaceNeeded(horizontal));
            } else {
                CommonUtils.showView(spacer);
                spacer.getLayoutParams().height = 10;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Applies full screen with the navigation colour from ButtonStyler, then orientation, screen
     * timeout and status bar. applyViewSettings runs the same steps but sets screen brightness in
     * place of the full-screen call.
     */
    public static void applyLayoutSettings(Context context) {
        if (context == null) {
            return;
        }
        CommonUtils.applyScreen(context, getFullScreen(), ButtonStyler.getSoftKeyColor(context, getNaviBarColor()), false);
        applyOrientation(context, getOrientation());
        applyScreenTimeout(context, getScreenTimeout());
        refreshStatusBar(context);
    }

    public static void applyViewSettings(Context context, boolean barMode) {
        if (context == null) {
            return;
        }
        applyScreenBright(context);
        applyOrientation(context, getOrientation());
        applyScreenTimeout(context, getScreenTimeout());
        refreshStatusBar(context);
    }

    public static void refreshViewSettings(Context context) {
        applyViewSettings(context, false);
    }

    /**
     * Replaces the process-wide default handler. initFramework calls this only when the current
     * default is not already a CrashHandler, so repeated starts do not stack handlers.
     */
    public static void setUncaughtHandler(Activity activity) {
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(activity));
    }

    public static void clearCache(Context context) {
        CacheCleaner.clear(context, false);
    }

    /**
     * The normal cache is always cleared; the full clear, with true, follows only when clearOnExit
     * is set.
     */
    public static void clearCacheAndCheckPro(Context context) {
        clearCache(context);
        if (isClearAllCache()) {
            CacheCleaner.clear(context, true);
        }
    }

    /**
     * Applies the language saved in the LangList helper; applyLanguage does the same for an
     * explicit code. Both record languageCode and then re-weight CharsetCodec through
     * applyLanguageScale.
     */
    public static void initLanguage(Context context) {
        try {
            getLanguageHelper(context);
            LangList helper = languageHelper;
            if (helper == null) {
                return;
            }

            // applyLocale gives the locale now in effect, or null; a null leaves languageCode and
            // japaneseLocale as they were.
            Locale currentLocale = helper.applyLocale(context, helper.getCurrentLang());
            if (currentLocale != null) {
                languageCode = currentLocale.getLanguage();
            }

            if (!languageInitialized && currentLocale != null) {
                languageInitialized = true;
                if (currentLocale.getLanguage().equals("ja")) {
                    japaneseLocale = true;
                }
            }

            applyLanguageScale();
        } catch (Exception e) {
        }
    }

    /**
     * The weight is reset to 1.0 first, so switching away from Chinese undoes the 1.2 set for
     * "zh".
     */
    private static void applyLanguageScale() {
        CharsetCodec.setScoreWeight(1.0f);
        if (languageCode != null && !languageCode.isEmpty() && languageCode.equals("zh")) {
            CharsetCodec.setScoreWeight(1.2f);
        }
    }

    /**
     * The helper is built once from R.array.arrLang and then reused. A failed build returns null
     * and leaves the field null, so the next call tries again.
     */
    public static LangList getLanguageHelper(Context context) {
        if (context == null) {
            return null;
        }
        try {
            if (languageHelper == null) {
                languageHelper = new LangList(
                        context, R.array.arrLang);
            }
            return languageHelper;
        } catch (Exception e) {
            return null;
        }
    }

    public static void applyLanguage(Context context, String langCode) {
        try {
            getLanguageHelper(context);
            if (languageHelper == null) {
                return;
            }

            // The code is normalised first, so a language's display name can be passed in place of
            // its code.
            String finalCode = matchLanguageCode(context, langCode);
            Locale currentLocale = languageHelper.applyLocale(context, finalCode);
            if (currentLocale != null) {
                languageCode = currentLocale.getLanguage();
            }

            if (!languageInitialized && currentLocale != null) {
                languageInitialized = true;
                if (currentLocale.getLanguage().equals("ja")) {
                    japaneseLocale = true;
                }
            }

            applyLanguageScale();
        } catch (Exception e) {
        }
    }

    /**
     * Accepts either a code from R.array.arrLang or that code's display name and returns a code.
     * With "de" in the array, "DE" comes back unchanged and "Deutsch" gives "de". Empty or
     * unmatched text is returned as given; a null code reaches the catch and null is returned.
     */
    public static String matchLanguageCode(Context context, String langCode) {
        try {
            if (langCode.isEmpty()) {
                return langCode;
            }

            List<String> langs = CommonUtils.getArrayList(context, R.array.arrLang);
            if (langs == null || langs.size() <= 0) {
                return langCode;
            }

            // Names are built during the scan of codes, so a code match returns before the later
            // names are computed; the second loop runs only when no code matched.
            String[] names = new String[langs.size()];
            for (int i = 0; i < langs.size(); i++) {
                names[i] = getLanguageDisplayName(context, langs.get(i));
                if (langs.get(i).equalsIgnoreCase(langCode)) {
                    return langCode;
                }
            }
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(langCode)) {
                    return langs.get(i);
                }
            }

        } catch (Exception e) {
        }
        return langCode;
    }

    /**
     * Names each language in its own language, because the same Locale is passed to
     * getDisplayLanguage: "fr" gives "français". An empty or null code stands for the
     * system_language string.
     */
    public static String getLanguageDisplayName(Context context, String langCode) {
        try {
            if (langCode == null || langCode.isEmpty()) {
                return CommonUtils.getString(context, R.string.system_language);
            } else {
                try {
                    Locale currentLocale = new Locale(langCode);
                    return currentLocale.getDisplayLanguage(currentLocale);
                } catch (Exception e2) {
                    return CommonUtils.getString(context, R.string.system_language);
                }
            }
        } catch (Exception e) {
            return langCode;
        }
    }

    /**
     * Colour names go through Color.parseColor, which throws on a name it cannot parse; the catch
     * then skips every widget not yet coloured. Only the top bar can be made transparent, and the
     * bottom bar's background is left unchanged while CommonUtils.isImmersive() is true.
     */
    public static void applyBannerColors(Activity activity,
            String txtColorName, String bgColorName, boolean transparent) {
        if (activity == null) {
            return;
        }
        try {
            LinearLayout titleBar = (LinearLayout) activity.findViewById(
                    R.id.layoutViewTitleBar);
            if (titleBar != null) {
                if (transparent) {
                    titleBar.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    titleBar.setBackgroundColor(
                            Color.parseColor(bgColorName));
                }

                TextView txt = (TextView) activity.findViewById(
                        R.id.txtBattery_TitleBar);
                if (txt != null) {
                    txt.setTextColor(
                            Color.parseColor(txtColorName));
                }
                txt = (TextView) activity.findViewById(
                        R.id.txtTime_TitleBar);
                if (txt != null) {
                    txt.setTextColor(
                            Color.parseColor(txtColorName));
                }
                txt = (TextView) activity.findViewById(
                        R.id.txtFileName_TitleBar);
                if (txt != null) {
                    txt.setTextColor(
                            Color.parseColor(txtColorName));
                }
                txt = (TextView) activity.findViewById(
                        R.id.txtPageInfo_TitleBar);
                if (txt != null) {
                    txt.setTextColor(
                            Color.parseColor(txtColorName));
                }
            }

            titleBar = (LinearLayout) activity.findViewById(
                    R.id.layoutViewTitleBar_Bottom);
            if (titleBar != null) {
                if (!CommonUtils.isImmersive()) {
                    titleBar.setBackgroundColor(
                            Color.parseColor(bgColorName));
                }
                TextView txt = (TextView) activity.findViewById(
                        R.id.txtBattery_TitleBar_Bottom);
                if (txt != null) {
                    txt.setTextColor(
                            Color.parseColor(txtColorName));
                }
                txt = (TextView) activity.findViewById(
                        R.id.txtTime_TitleBar_Bottom);
                if (txt != null) {
                    txt.setTextColor(
                            Color.parseColor(txtColorName));
                }
                txt = (TextView) activity.findViewById(
                        R.id.txtFileName_TitleBar_Bottom);
                if (txt != null) {
                    txt.setTextColor(
                            Color.parseColor(txtColorName));
                }
                txt = (TextView) activity.findViewById(
                        R.id.txtPageInfo_TitleBar_Bottom);
                if (txt != null) {
                    txt.setTextColor(
                            Color.parseColor(txtColorName));
                }
            }
        } catch (Exception e) {
        }
    }

    public static boolean isJapaneseOnly() {
        return japaneseOnly;
    }

    public static boolean isTextEdition() {
        return textEdition;
    }

    public static boolean isImageEdition() {
        return imageEdition;
    }

    public static boolean isProVersion() {
        return proEdition;
    }

    public static boolean isTextSupported() {
        return textSupported;
    }

    public static boolean isImageSupported() {
        return imageSupported;
    }

    public static boolean isPdfSupported() {
        return pdfSupported;
    }

    /**
     * includeBz2 picks which extension list FileTypes returns; the test looks at the extension
     * only, never at the content.
     */
    public static boolean isFileImageType(String path, boolean includeBz2) {
        return CommonUtils.hasExtension(path,
                FileTypes.imageExtensions(includeBz2));
    }

    public static boolean isFileTextType(String path, boolean includeBz2) {
        return CommonUtils.hasExtension(path,
                FileTypes.textExtensions(includeBz2));
    }

    public static boolean isArchiveFile(String path) {
        return CommonUtils.hasExtension(path,
                FileTypes.archiveExtensions());
    }

    /**
     * The lists are tried in the order text, image, archive, PDF, extra image, and the first match
     * wins. An archive gets "application/" plus its extension without the dot, lower-cased, so
     * "Book.CBZ" gives "application/cbz". No match gives "", which createShortcut passes on as the
     * intent type.
     */
    public static String getFileMimeType(String path) {
        String fileType = "";

        if (CommonUtils.hasExtension(path, FileTypes.textMimeExtensions())) {
            fileType = "text/*";
        } else if (CommonUtils.hasExtension(path, FileTypes.imageMimeExtensions())) {
            fileType = "image/*";
        } else if (CommonUtils.hasExtension(path, FileTypes.archiveExtensions())) {
            fileType = "application/" + CommonUtils.getExtension(path).substring(1).toLowerCase();
        } else if (CommonUtils.hasExtension(path, FileTypes.pdfExtensions())) {
            fileType = "application/pdf";
        } else if (CommonUtils.hasExtension(path, FileTypes.extraImageExtensions())) {
            fileType = "image/*";
        }

        return fileType;
    }

    /**
     * {save_path} becomes "/Pictures/" followed by the app_save_path string. Any exception, a null
     * text included, returns the text unchanged.
     */
    public static String expandAppPlaceholders(Context context, String text) {
        try {
            String appName = CommonUtils.getString(context, R.string.app_name);
            String downName = "/Pictures/" + CommonUtils.getString(context, R.string.app_save_path);
            text = text.replace("{app_name}", appName);
            return text.replace("{save_path}", downName);
        } catch (Exception ignored) {
            return text;
        }
    }

    public static void showErrorDialog(Activity activity, String message) {
        CrashHandler.showReport(activity, message);
    }

    /**
     * Only paths inside the cache area are touched. CommonUtils.statusText carries the given text
     * while the folder is deleted and is cleared in finally, even when the path cannot be parsed.
     * The toast reports the size deleteFolderFiles returns, formatted by CommonUtils.
     */
    public static void deleteCacheFiles(Context context, String archivePath, String statusText) {
        try {
            if (!PathUtil.isCachePath(context, archivePath)) {
                return;
            }

            CommonUtils.statusText = statusText;
            if (CacheFileHelper.parse(archivePath) == null) {
                return;
            }

            CommonUtils.showToastText(context,
                    CommonUtils.formatSize(CommonUtils.deleteFolderFiles(context, PathUtil.resolvePath(context, archivePath), true) + 0L)
                    + " of cache files deleted.");
        } finally {
            CommonUtils.statusText = "";
        }
    }

    /**
     * Any dialog already up is closed first. A delay of zero or less leaves no dialog at all;
     * otherwise a new DelayedProgressDialog is created with the delay, and the message and delay
     * are kept for showPendingProgress.
     */
    public static void showProgressDialog(Context context, String message, long delayMillis) {
        DelayedProgressDialog dialog;
        try {
            dismissProgressDialog(context);
            if (delayMillis <= 0L) {
                return;
            }

            dialog = progressDialog;
            if (dialog == null) {
                if (context == null) {
                    return;
                }
                progressMessage = message;
                progressDelay = delayMillis;
                progressDialog = DelayedProgressDialog.create(context, "", message, delayMillis);
                return;
            }
        } catch (Exception e) {
            return;
        }
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the existing dialog again; when there is none nothing is created.
     */
    public static void reshowProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A negative progressDelay, left by hideWaitMessage, turns this into a no-op until
     * setProgressMessage stores a new delay.
     */
    public static void showPendingProgress(Context context) {
        if (progressDelay < 0L) {
            return;
        }

        showProgressWithMessage(context, progressMessage);
    }

    /**
     * Does what dismissProgressDialog does and also sets progressDelay to -1, so pending wait
     * messages stay hidden afterwards.
     */
    public static void hideWaitMessage() {
        progressDelay = -1L;
        try {
            dismissProgressDialog(null);
            DelayedProgressDialog.active = false;
            if (progressDialog != null) {
                progressDialog.close();
            }
        } catch (Exception e) {
        }
        progressDialog = null;
    }

    /**
     * DelayedProgressDialog.active is cleared before closing, and the field is set to null even
     * when close throws, so the next show creates a fresh dialog.
     */
    public static void dismissProgressDialog(Context context) {
        try {
            DelayedProgressDialog.active = false;
            if (progressDialog != null) {
                progressDialog.close();
            }
        } catch (Exception e) {
        }
        progressDialog = null;
    }

    /**
     * Only stores the text and delay; context and handler are not used, and nothing is shown until
     * showPendingProgress or showProgressWithMessage runs.
     */
    public static void setProgressMessage(Context context, Handler handler, String message, long delayMillis) {
        progressMessage = message;
        progressDelay = delayMillis;
    }

    /**
     * static synchronized, so this and updateProgressMessage lock the class and cannot interleave.
     * An existing dialog gets the new text and is shown again; otherwise one is created with
     * progressDelay. Nothing happens while standardMode is off.
     */
    public static synchronized void showProgressWithMessage(Context context, String message) {
        if (!standardCheck()) {
            return;
        }

        if (progressDialog != null) {
            try {
                progressMessage = message;
                progressDialog.setMessage(message);
                progressDialog.show();
            } catch (Exception e) {
            }
            return;
        }
        if (context == null) {
            return;
        }

        progressMessage = message;
        try {
            progressDialog = DelayedProgressDialog.create(context, "", message, progressDelay);
        } catch (Exception e) {
        }
    }

    /**
     * Same steps as showProgressWithMessage without the standardMode check, so it also shows in
     * the ".n" edition.
     */
    public static synchronized void updateProgressMessage(Context context, String message) {
        if (progressDialog != null) {
            try {
                progressMessage = message;
                progressDialog.setMessage(message);
                progressDialog.show();
            } catch (Exception e) {
            }
            return;
        }
        if (context == null) {
            return;
        }

        progressMessage = message;
        try {
            progressDialog = DelayedProgressDialog.create(context, "", message, progressDelay);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing while a dialog is already up. It stores the message and delay first and then
     * calls showPendingProgress, so the new delay replaces the -1 left by an earlier
     * hideWaitMessage.
     */
    public static void showWaitMessage(Context context, Handler handler, int messageResId, long delayMillis) {
        try {
            if (!standardCheck()) {
                return;
            }

            if (progressDialog != null) {
                return;
            }
            if (context == null) {
                return;
            }

            showDelayedMessage(context, handler, messageResId, delayMillis);
            showPendingProgress(context);
        } catch (Exception e) {
        }
    }

    public static void showDelayedMessage(Context context, Handler handler, int messageResId, long delayMillis) {
        setProgressMessage(context, handler, CommonUtils.getString(context, messageResId), delayMillis);
    }

    /**
     * A delay of zero or less only closes the current dialog, as in showProgressDialog.
     */
    public static void showMessageDelayed(Context context, int messageResId, long delayMillis) {
        try {
            showProgressDialog(context, CommonUtils.getString(context, messageResId), delayMillis);
        } catch (Exception e) {
        }
    }

    public static boolean hasProgressDialog() {
        return (progressDialog != null);
    }

    /**
     * Shows the transfer panel with the file name only; the percentage text and bar stay hidden.
     * Any toast still up is cancelled first.
     */
    public static void startStatusDisplay(Activity activity) {
        CommonUtils.cancelToast();
        CommonUtils.showView(activity.findViewById(R.id.layerFtp_Download));
        CommonUtils.hideView(activity.findViewById(R.id.txtDownProgress));
        CommonUtils.hideView(activity.findViewById(R.id.DownProgressBar));
        updateDownloadStatus(activity);
    }

    /**
     * The bar's maximum is the transfer total cast to int, and updateDownloadProgress sets
     * progress from done the same way, so both stay on one scale.
     */
    public static void startDownloadDisplay(Activity activity) {
        CommonUtils.cancelToast();
        CommonUtils.showView(activity.findViewById(R.id.layerFtp_Download));
        CommonUtils.showView(activity.findViewById(R.id.txtDownProgress));
        CommonUtils.showView(activity.findViewById(R.id.DownProgressBar));
        ProgressBar dPro = (ProgressBar) activity.findViewById(R.id.DownProgressBar);
        if (dPro != null) {
            dPro.setMax((int) getDownloadState().getTotal());
        }

        updateDownloadProgress(activity);
    }

    public static void finishDownloadDisplay(Activity activity) {
        CommonUtils.cancelToast();
        CommonUtils.showView(activity.findViewById(R.id.layerFtp_Download));
        CommonUtils.showView(activity.findViewById(R.id.txtDownProgress));
        CommonUtils.showView(activity.findViewById(R.id.DownProgressBar));
        ProgressBar dPro = (ProgressBar) activity.findViewById(R.id.DownProgressBar);
        if (dPro != null) {
            dPro.setMax((int) getDownloadState().getTotal());
        }

        updateUploadDisplay(activity);
    }

    /**
     * The label falls back to the msg_alarm_working string when the path has no file name. A total
     * of zero or less leaves the percentage as it was. With done 512 of total 2048 the text reads
     * "25.0%", formatted in the default locale.
     */
    public static void updateDownloadProgress(Activity activity) {
        String msgWorking = CommonUtils.getFileName(getDownloadState().getPath());
        if (msgWorking.isEmpty()) {
            msgWorking = CommonUtils.getString(activity, R.string.msg_alarm_working);
        }
        CommonUtils.setText(activity.findViewById(R.id.txtDownFile), msgWorking);

        if (getDownloadState().getTotal() <= 0L) {
            return;
        }

        float dPer = getDownloadState().getDone() * 100.0f / getDownloadState().getTotal();
        String fileLen = String.format(Locale.getDefault(),
                "%.1f", dPer) + "%";

        // A total of 1, or a percentage above 100, marks an unknown size: the text becomes the
        // connect-wait string while done is zero or less, else the bytes done as a size.
        if (dPer > 100.0f || getDownloadState().getTotal() == 1L) {
            if (getDownloadState().getDone() <= 0L) {
                fileLen = CommonUtils.getString(activity, R.string.msg_wait_connect);
            } else {
                fileLen = String.format(Locale.getDefault(),
                        "%s", CommonUtils.formatSize(getDownloadState().getDone()));
            }
        }

        // With file_count 3 and file_count_all 10 a second line "(3/10)" follows; the line is
        // added only when both counts are above zero.
        int fileAll = getDownloadState().getInt("file_count_all");
        int fileCount = getDownloadState().getInt("file_count");
        if (fileAll > 0 && fileCount > 0) {
            fileLen += String.format(Locale.getDefault(), "\n(%d/%d)",
                    fileCount, fileAll);
        }
        CommonUtils.setText(activity.findViewById(R.id.txtDownProgress), fileLen);
        ProgressBar dPro = (ProgressBar) activity.findViewById(R.id.DownProgressBar);
        if (dPro != null) {
            dPro.setProgress((int) getDownloadState().getDone());
        }
    }

    /**
     * Tries PathUtil's display name for the path first, then the plain file name, then the generic
     * working string.
     */
    public static void updateDownloadStatus(Activity activity) {
        String msgWorking = PathUtil.getDisplayName(activity, getDownloadState().getPath());
        if (msgWorking.isEmpty()) {
            msgWorking = CommonUtils.getFileName(getDownloadState().getPath());
        }
        if (msgWorking.isEmpty()) {
            msgWorking = CommonUtils.getString(activity, R.string.msg_alarm_working);
        }
        CommonUtils.setText(activity.findViewById(R.id.txtDownFile), msgWorking);
    }

    /**
     * Builds the same label, percentage and file count as updateDownloadProgress, without its
     * unknown-size text.
     */
    public static void updateUploadDisplay(Activity activity) {
        String msgWorking = CommonUtils.getFileName(getDownloadState().getPath());
        if (msgWorking.isEmpty()) {
            msgWorking = CommonUtils.getString(activity, R.string.msg_alarm_working);
        }
        CommonUtils.setText(activity.findViewById(R.id.txtDownFile), msgWorking);

        if (getDownloadState().getTotal() <= 0L) {
            return;
        }

        // A negative done with total 1 marks an upload of unknown size: the upload-working string
        // shows with a full bar, max 1 and progress 1, in place of a percentage.
        if (getDownloadState().getDone() < 0L &&
                getDownloadState().getTotal() == 1L) {
            CommonUtils.setText(activity.findViewById(R.id.txtDownProgress),
                    CommonUtils.getString(activity, R.string.msg_alarm_working_upload));
            ProgressBar dPro = (ProgressBar) activity.findViewById(R.id.DownProgressBar);
            if (dPro != null) {
                dPro.setMax(1);
                dPro.setProgress(1);
            }
            return;
        }

        float dPer = getDownloadState().getDone() * 100.0f / getDownloadState().getTotal();
        String fileLen = String.format(Locale.getDefault(),
                "%.1f", dPer) + "%";

        int fileAll = getDownloadState().getInt("file_count_all");
        int fileCount = getDownloadState().getInt("file_count");
        if (fileAll > 0 && fileCount > 0) {
            fileLen += String.format(Locale.getDefault(), "\n(%d/%d)",
                    fileCount, fileAll);
        }
        CommonUtils.setText(activity.findViewById(R.id.txtDownProgress), fileLen);
        ProgressBar dPro = (ProgressBar) activity.findViewById(R.id.DownProgressBar);
        if (dPro != null) {
            dPro.setProgress((int) getDownloadState().getDone());
        }
    }

    /**
     * A path CacheFileHelper cannot parse, or one that resolves to a missing or empty file, is not
     * readable, since the test is a size above zero.
     */
    public static boolean isFileReadable(Context context, String filePath) {
        CacheFileHelper m;
        if ((m = CacheFileHelper.parse(filePath)) == null) {
            return false;
        }

        return CommonUtils.getFileSize(
                PathUtil.resolvePath(context, m.getPath())) > 0L;
    }

    public static void showProgressDialog(Context context) {
        showMessageDelayed(context, R.string.msg_alarm_working, 1500L);
    }

    /**
     * secondaryText is set before message 2030 is sent, so the handler reads the new status; with
     * a null handler neither happens.
     */
    public static void sendStatusMessage(Handler handler, String status) {
        if (handler != null) {
            secondaryText = status;
            handler.sendEmptyMessage(2030);
        }
    }

    public static String getSecondaryText() {
        return secondaryText;
    }

    /**
     * endTime is a deadline in milliseconds. While it still lies ahead the remaining time is
     * appended as minutes and seconds: 125 seconds left gives " (02:05)". A deadline of zero or in
     * the past shows the bare time label.
     */
    public static void updateTimeDisplay(Activity activity, long endTime) {
        if (activity == null) {
            return;
        }
        try {
            refreshStatusBar(activity, false);
            String timeStr = getTimeLabel(activity);
            if (endTime > 0L && endTime >= System.currentTimeMillis()) {
                long dateDiff = Math.abs((int) (System.currentTimeMillis() -
                        endTime) / 1000);
                long min = dateDiff / 60L;
                long sec = dateDiff % 60L;
                timeStr += String.format(Locale.getDefault(), " (%02d:%02d)", min, sec);
            }

            TextView txt = (TextView) activity.findViewById(R.id.txtTime_TitleBar);
            if (txt != null) {
                txt.setText(timeStr);
                txt.invalidate();
            }
            txt = (TextView) activity.findViewById(R.id.txtTime_TitleBar_Bottom);
            if (txt != null) {
                txt.setText(timeStr);
                txt.invalidate();
            }
        } catch (Exception e) {
        }
    }

    public static void refreshTimeDisplay(Activity activity) {
        updateTimeDisplay(activity, 0L);
    }

    public static void updateFileNameDisplay(Activity activity, String filename) {
        if (activity == null) {
            return;
        }

        try {
            // A record (a path, with its reading state) shows as its name; a name shows as given.
            if (filename.startsWith("/")) filename = CacheFileHelper.extractName(filename);
            TextView txt = (TextView) activity.findViewById(R.id.txtFileName_TitleBar);
            TextView txtBottom = (TextView) activity.findViewById(R.id.txtFileName_TitleBar_Bottom);
            if (txt != null) {
                txt.setText(filename);
            }
            if (txtBottom != null) {
                txtBottom.setText(filename);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Passes 0, which only the theme overrides: theme 1 turns it black and theme 2 white.
     */
    public static void applyStatusBarDefault(Context context) {
        applyStatusColor(context, 0);
    }

    public static void applyStatusColor(Context context, int baseColor) {
        if (getThemeMode() == 1) {
            baseColor = Color.BLACK;
        } else if (getThemeMode() == 2) {
            baseColor = Color.WHITE;
        }
        CommonUtils.setStatusBarColor(context, baseColor);
    }

    public static void setPageText(Activity activity, String pageInfo) {
        if (activity == null) {
            return;
        }
        try {
            TextView txt = (TextView) activity.findViewById(R.id.txtPageInfo_TitleBar);
            TextView txtBottom = (TextView) activity.findViewById(R.id.txtPageInfo_TitleBar_Bottom);
            if (txt != null) {
                txt.setText(pageInfo);
            }
            if (txtBottom != null) {
                txtBottom.setText(pageInfo);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The percentage is level * 100 / scale in integer arithmetic: level 45 of scale 50 gives
     * "90%". A null intent leaves dim at -1, which hides both labels, and a scale of zero or less
     * returns without touching them.
     */
    public static void updateBatteryDisplay(Activity activity, Intent batteryIntent) {
        if (activity == null) {
            return;
        }
        int dim = -1;
        try {
            if (batteryIntent != null) {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (scale <= 0) {
                    return;
                }
                dim = level * 100 / scale;
            }

            refreshStatusBar(activity, false);
            TextView txt = (TextView) activity.findViewById(R.id.txtBattery_TitleBar);
            TextView txtBottom = (TextView) activity.findViewById(R.id.txtBattery_TitleBar_Bottom);
            // The labels show only while isJapaneseOnlyCheck() is true, which reads the title-bar
            // battery setting.
            if (dim >= 0 && isJapaneseOnlyCheck()) {
                CommonUtils.showView(txt);
                CommonUtils.showView(txtBottom);
                String strDim = String.format(Locale.getDefault(), "%d%%", dim);
                if (txt != null) {
                    txt.setText(strDim);
                }
                if (txtBottom != null) {
                    txtBottom.setText(strDim);
                }
            } else {
                CommonUtils.hideView(txt);
                CommonUtils.hideView(txtBottom);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows or hides the read-aloud marker in both bars; a null activity throws and is caught.
     */
    public static void setTtsVisibility(Activity activity, boolean visible) {
        try {
            TextView txt = (TextView) activity.findViewById(R.id.txtTTS_TitleBar);
            TextView txtBottom = (TextView) activity.findViewById(R.id.txtTTS_TitleBar_Bottom);
            if (visible) {
                CommonUtils.showView(txt);
                CommonUtils.showView(txtBottom);
            } else {
                CommonUtils.hideView(txt);
                CommonUtils.hideView(txtBottom);
            }
        } catch (Exception e) {
        }
    }

    public static void incrementWorkerRef() {
        workerRefCount++;
    }

    /**
     * Pairs with incrementWorkerRef. The count never goes below zero; when it reaches zero the
     * worker looper is quit and the handler cleared, so postToWorker becomes a no-op until
     * setWorkerHandler installs a new one. Two increments need two releases before the quit.
     */
    public static void releaseWorker() {
        if (--workerRefCount < 0) {
            workerRefCount = 0;
        }

        if (workerRefCount <= 0) {
            try {
                if (workerHandler != null) {
                    workerHandler.getLooper().quit();
                }
            } catch (Exception e) {
            }
            setWorkerHandler(null);
        }
    }

    public static void incrementSecondaryRef() {
        secondaryRefCount++;
    }

    /**
     * The same scheme as releaseWorker, applied to secondaryRefCount and secondaryHandler.
     */
    public static void releaseSecondary() {
        if (--secondaryRefCount < 0) {
            secondaryRefCount = 0;
        }

        if (secondaryRefCount <= 0) {
            try {
                if (secondaryHandler != null) {
                    secondaryHandler.getLooper().quit();
                }
            } catch (Exception e) {
            }
            setSecondaryHandler(null);
        }
    }

    public static void setPrimaryHandler(Handler handler) {
        primaryHandler = handler;
    }

    public static void setWorkerHandler(Handler handler) {
        workerHandler = handler;
    }

    public static void setSecondaryHandler(Handler handler) {
        secondaryHandler = handler;
    }

    public static Handler getWorkerHandler() {
        return workerHandler;
    }

    public static Handler getSecondaryHandler() {
        return secondaryHandler;
    }

    /**
     * Always targets primaryHandler, whichever screen is in front; postMessage goes through
     * frontHandler instead.
     */
    public static boolean postToPrimary(int what, int arg1) {
        return CommonUtils.sendMessageDelayed(primaryHandler, what, arg1);
    }

    public static boolean postToPrimaryDefault(int what) {
        return postToPrimary(what, 0);
    }

    /**
     * A runnable posted while no worker handler is set is dropped, not queued.
     */
    public static void postToWorker(Runnable runnable) {
        if (workerHandler != null && runnable != null) {
            try {
                workerHandler.post(runnable);
            } catch (Exception e) {
            }
        }
    }

    public static void postToSecondary(Runnable runnable) {
        if (secondaryHandler != null && runnable != null) {
            try {
                secondaryHandler.post(runnable);
            } catch (Exception e) {
            }
        }
    }

    public static void sendToWorker(int what) {
        CommonUtils.sendMessage(workerHandler, what);
    }

    public static void sendToSecondary(int what) {
        CommonUtils.sendMessage(secondaryHandler, what);
    }

    public static void setLastFilePath(String path) {
        lastFilePath = path;
    }

    public static String getLastFilePath() {
        return lastFilePath;
    }

    public static NetTransfer getDownloadState() {
        return downloadState;
    }

    /**
     * Runs initViewOptions on every call, so the EpubFontHelper settings follow the current
     * isImageSupported value.
     */
    public static EpubFontHelper getImageOptions() {
        initViewOptions();
        return viewOptions;
    }

    private static void initViewOptions() {
        try {
            if (viewOptions == null) {
                viewOptions = new EpubFontHelper();
            }
            // These are static setters on EpubFontHelper, so they apply to every instance, not
            // only viewOptions.
            EpubFontHelper.setSkipText(R.string.txt_image_skip);
            EpubFontHelper.setListBegin(R.string.list_begin);
            EpubFontHelper.setImageMode(isImageSupported());
        } catch (Exception e) {
        }
    }

    /**
     * Shows the toast for the stored transfer error code, then sets it to 0 so the same error is
     * not shown twice.
     */
    public static void applyDefaultOptions(Context context) {
        applyDefaultOptionsById(context, getDownloadState().getErrorCode());
        getDownloadState().setErrorCode(0);
    }

    /**
     * Maps negative error codes to toast messages; 0 and unknown codes show nothing. Several codes
     * share a message: -3 and -14 both give msg_file_not_found, and -1012, -1022 and -1052 all
     * give msg_ftp_error_down_wifi.
     */
    public static void applyDefaultOptionsById(Context context, int id) {
        if (id == 0) {
            return;
        }
        int rv;
        switch (id) {
            case -1041:
                rv = R.string.msg_file_move_error_stop;
                break;
            case -1040:
                rv = R.string.msg_file_move_error;
                break;
            case -1030:
                rv = R.string.msg_file_del_error;
                break;
            case -90:
                rv = R.string.msg_error_tts_data;
                break;
            case -14:
            case -3:
                rv = R.string.msg_file_not_found;
                break;
            case -1007:
                rv = R.string.msg_file_perm_error;
                break;
            case -1006:
                rv = R.string.msg_ftp_error_rename;
                break;
            case -901:
                rv = R.string.msg_error_wifi;
                break;
            case -900:
                rv = R.string.msg_error_internet;
                break;
            case -1052:
            case -1022:
            case -1012:
                rv = R.string.msg_ftp_error_down_wifi;
                break;
            case -1051:
                rv = R.string.msg_ftp_error_copy_stop;
                break;
            case -1050:
                rv = R.string.msg_ftp_error_copy;
                break;
            case -1021:
                rv = R.string.msg_ftp_error_upload_stop;
                break;
            case -1020:
                rv = R.string.msg_ftp_error_upload;
                break;
            case -1011:
                rv = R.string.msg_ftp_error_down_stop;
                break;
            case -1010:
                rv = R.string.msg_ftp_error_down;
                break;
            case -1004:
                rv = R.string.msg_ftp_error_change_path;
                break;
            case -1003:
            case -1002:
            case -1001:
                rv = R.string.msg_ftp_error_login;
                break;
            case -1000:
                rv = R.string.msg_ftp_error_connect;
                break;
            case -102:
                rv = R.string.msg_error_encoding_max_len;
                break;
            case -101:
                rv = R.string.msg_error_encoding_len;
                break;
            case -100:
                rv = R.string.msg_error_encoding;
                break;
            case -11:
                rv = R.string.msg_file_open_last;
                break;
            case -10:
                rv = R.string.msg_file_open_first;
                break;
            case -9:
                rv = R.string.msg_not_os_support;
                break;
            case -8:
                rv = R.string.msg_zip_no_image;
                break;
            case -7:
                rv = R.string.msg_zip_no_text;
                break;
            case -6:
                rv = R.string.msg_file_size_large;
                break;
            case -5:
                rv = R.string.msg_zip_open_error;
                break;
            default:
                rv = 0;
                break;
        }

        // Resource ids are positive, so 0 marks a code without a message.
        if (rv > 0) {
            try {
                // The permission message has {app_name} replaced by the app name before it is
                // shown; the others are shown as stored.
                if (rv != R.string.msg_file_perm_error && rv != R.string.msg_no_support_gdrive) {
                    CommonUtils.showToast(context, rv);
                } else {
                    String appName = CommonUtils.getString(
                            context, R.string.app_name);
                    CommonUtils.showToastText(context,
                            CommonUtils.getString(context, rv).replace("{app_name}", appName));
                }
            } catch (Exception e) {
            }
        }
    }

    public static String getAppDirectory() {
        return baseDir;
    }

    /**
     * The permission and password files sit directly in baseDir, so in a debuggable build they
     * move with it to the shared folder.
     */
    private static String getPermissionFilePath() {
        return getAppDirectory() + "perm.sd";
    }

    private static String getPasswordFilePath() {
        return baseDir + "app.pass";
    }

    /**
     * Permission records live in perm.sd; this method and the two below read, test and store them
     * through CommonUtils.
     */
    public static String readPermissionValue(Context context, String defaultVal) {
        return CommonUtils.getStoredPermission(context, getPermissionFilePath(), defaultVal);
    }

    public static boolean hasStorageAccess(Context context, String info) {
        return CommonUtils.hasStoredPermission(context, getPermissionFilePath(), info);
    }

    public static boolean grantStorageAccess(Context context, Intent intentData) {
        return CommonUtils.storePermission(context, getPermissionFilePath(), intentData);
    }

    /**
     * Returns false before API 21. requestVolumeAccess is tried first; when it gives false, the
     * path is saved in pendingPermissionPath and an explanation dialog is shown whose confirm
     * button opens the folder picker. true means a picker or the dialog was started, not that
     * access was granted; the grant is stored later by the tree launcher from registerLaunchers.
     */
    public static boolean requestStorageAccess(Context context, String path) {
        if (context == null) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }
            if (requestVolumeAccess(context, path)) {
                return true;
            }
            pendingPermissionPath = path;
            String appName = CommonUtils.getString(context, R.string.app_name);
            String message = CommonUtils.getString(context, R.string.storage_perm_msg)
                    .replace("{app_name}", appName);
            ButtonStyler.showDialog(CommonUtils.createDialogBuilder(context).setTitle(R.string.storage_perm_title)
                    .setMessage(message).setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("\ud655\uc778", (dialog, which) -> openDocumentTree(context, pendingPermissionPath))
                    .setNegativeButton(R.string.btn_cancel, null));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks for read, write and persistable grants on the picked folder. The launcher registered
     * for this activity starts it; a context that is not an AppCompatActivity, or one without a
     * launcher, starts nothing and still gets true.
     */
    private static boolean openDocumentTree(Context context, String path) {
        if (context == null) {
            return false;
        }
        Intent intent;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }
            intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } catch (Exception e) {
            return false;
        }
        try {
            AppCompatActivity activity = (AppCompatActivity) context;
            ActivityResultLauncher<Intent> launcher = treeLaunchers.get(activity);
            if (launcher != null) {
                launcher.launch(intent);
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Above API 28 it returns false, so requestStorageAccess shows its explanation dialog. From
     * API 26 to 28 it opens the folder picker directly.
     */
    private static boolean requestVolumeAccess(Context context, String path) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk > 28) {
            return false;
        }
        if (sdk >= Build.VERSION_CODES.O) {
            try {
                if (openDocumentTree(context, path)) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        if (sdk >= Build.VERSION_CODES.N) {
            List<StorageVolume> storageVolumes;
            int index;
            try {
                StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                if (storageManager == null) {
                    return false;
                }
                storageVolumes = storageManager.getStorageVolumes();
                if (storageVolumes == null) {
                    return false;
                }
                if (storageVolumes.size() <= 1 || sdk < 29) {
                    return false;
                }
                index = 1;
            } catch (Exception e) {
                return false;
            }
            while (true) {
                Intent intent;
                try {
                    if (index > 2 || storageVolumes == null || storageVolumes.size() <= index) {
                        return false;
                    }
                    StorageVolume volume = storageVolumes.get(index);
                    if (volume == null) {
                        return false;
                    }
                    intent = volume.createOpenDocumentTreeIntent();
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    }
                } catch (Exception e) {
                    intent = null;
                }
                if (intent != null) {
                    try {
                        AppCompatActivity activity = (AppCompatActivity) context;
                        ActivityResultLauncher<Intent> launcher = treeLaunchers.get(activity);
                        if (launcher != null) {
                            launcher.launch(intent);
                        }
                    } catch (Exception e) {
                    }
                    return true;
                }
                index++;
            }
        }
        return false;
    }

    /**
     * Returns "" when the path cannot be parsed, when nothing is found, or on any exception.
     */
    public static String findNextNeighbor(Context context, String filePath, boolean useSort) {
        try {
            CacheFileHelper m = CacheFileHelper.parse(filePath);
            if (m == null) {
                return "";
            }

            String parentPath = CommonUtils.getParentPath(m.getPath());
            String fileName = CommonUtils.getFileName(m.getPath());
            // The next neighbour is searched forward and the previous one backward. Both use the
            // same viewable extension list.
            String neighbor = findNeighborByNav(
                    context, parentPath,
                    FileTypes.viewableExtensions(), fileName,
                    true, useSort);
            // When the folder lookup finds nothing, the search moves on to the adjacent sibling
            // folder.
            return neighbor.isEmpty() ? findNeighborInArchive(
                    context, parentPath,
                    FileTypes.viewableExtensions(), fileName,
                    true, useSort) : neighbor;
        } catch (Exception e) {
            return "";
        }
    }

    public static String findPreviousNeighbor(Context context, String filePath, boolean useSort) {
        try {
            CacheFileHelper m = CacheFileHelper.parse(filePath);
            if (m == null) {
                return "";
            }

            String parentPath = CommonUtils.getParentPath(m.getPath());
            String fileName = CommonUtils.getFileName(m.getPath());
            String neighbor = findNeighborByNav(
                    context, parentPath,
                    FileTypes.viewableExtensions(), fileName,
                    false, useSort);
            return neighbor.isEmpty() ? findNeighborInArchive(
                    context, parentPath,
                    FileTypes.viewableExtensions(), fileName,
                    false, useSort) : neighbor;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The neighbour comes from findNextFileInFolder, which works from getLastFilePath(); the
     * result is the neighbour's path, or "" when there is none.
     */
    public static String findNeighborByNav(Context context, String parentDir,
                                           String fileTypes, String fileName,
                                           boolean forward, boolean useSort) {
        CacheFileHelper m = findNextFileInFolder(
                context, forward, useSort);
        if (m == null) {
            return "";
        }
        return m.getPath();
    }

    /**
     * Steps to a sibling folder rather than a file. It lists the folders beside parentDir, finds
     * parentDir's own name among them and moves one entry forward or back: with folders A, B and C
     * and parentDir B, forward gives C and backward A. When B is not found, or the step leaves the
     * list, "" is returned.
     */
    public static String findNeighborInArchive(Context context, String parentDir,
                                               String fileTypes, String fileName,
                                               boolean forward, boolean useSort) {
        try {
            // contentPath is parentDir with a slash and targetPath the folder above it, so for
            // "/books/B" the siblings come from "/books/".
            String contentPath = CommonUtils.withTrailingSlash(parentDir);
            String targetPath = CommonUtils.withTrailingSlash(CommonUtils.getParentPath(contentPath));
            File[] files = new File(targetPath).listFiles();
            // With fewer than two entries there is nothing to move to.
            if (files != null && files.length > 1) {
                ImageIndex lookupMap = new ImageIndex();
                for (File dir : files) {
                    try {
                        if (dir.isDirectory()) {
                            lookupMap.put(NameKey.normalize(dir.getName()),
                                    CommonUtils.withTrailingSlash(dir.getAbsolutePath()));
                        }
                    } catch (Exception e2) {
                    }
                }
                // Entries are keyed by NameKey.normalize, so the current folder is looked up by
                // its normalised, lower-cased name, and the index is in the order ImageIndex
                // keeps.
                int sListIndex = lookupMap.indexOf(
                        NameKey.normalize(CommonUtils.getFileName(
                                CommonUtils.removeTrailingSlash(contentPath))).toLowerCase());
                if (sListIndex >= 0) {
                    if (!forward) {
                        sListIndex--;
                    } else {
                        sListIndex++;
                    }
                }

                if (sListIndex >= 0 && sListIndex < lookupMap.size()) {
                    String nextPath = lookupMap.get(sListIndex);
                    lookupMap.clear();
                    FileSearcher fs = new FileSearcher();
                    // FileSearcher sorts only when the sort mode is above 0; useSort then reorders
                    // the list by the folder's saved custom order.
                    if (getSortMode() > 0) {
                        fs.setSort(getFileSortAscending(),
                                getFileSortOrder(),
                                true, isFileSys());
                    }
                    if (!fs.listFolder(context, nextPath, fileTypes, false)) {
                        return "";
                    }
                    List<String> lstFiles = fs.getFiles();
                    fs.reset();

                    if (lstFiles.size() <= 0) {
                        return "";
                    }
                    if (useSort) {
                        lstFiles = AppCleanup.applyOrder(nextPath, lstFiles);
                    }

                    // When the first file has a history record, that record, with its saved
                    // reading state, is returned in either direction. Otherwise backward gives the
                    // last file and forward the first.
                    CacheFileHelper m = findHistoryByPath(lstFiles.get(0));
                    if (m != null) {
                        return m.toString();
                    }
                    return (!forward ?
                            lstFiles.get(lstFiles.size() - 1) :
                            lstFiles.get(0));
                }
                lookupMap.clear();
            }
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * The viewer starts through the launcher registered for this activity, whose result later
     * posts 1999 to primaryHandler. Message 2504 goes to the worker handler first, as
     * closeOtherViewers does. true means the launch was attempted; with no launcher for the
     * context nothing starts.
     */
    public static boolean openAsText(Context context, String textPath) {
        if (!isFileReadable(context, textPath)) {
            CommonUtils.showToast(context, R.string.msg_file_not_found);
            return false;
        }
        if (CacheFileHelper.parse(textPath) == null) {
            return false;
        }

        if (isTextSupported()) {
            sendToWorker(2504);
            setListMode(false);
            Intent textIntent = new Intent(context,
                    actViewText.class);
            // CLEAR_TOP with SINGLE_TOP lets a viewer instance already in the task receive the new
            // file instead of stacking a second one.
            textIntent.putExtra("file", textPath);
            textIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);

            try {
                ActivityResultLauncher<Intent> res = viewerLaunchers.get(context);
                if (res != null) {
                    res.launch(textIntent);
                }
            } catch (Exception ignored) {
            }
            // onViewerStarted does nothing, so the call has no effect here.
            onViewerStarted(context);
            return true;
        } else {
            CommonUtils.showToast(context, R.string.msg_zip_no_text);
            return false;
        }
    }

    /**
     * A missing or empty file shows msg_file_not_found and returns false before pendingFile
     * changes. Images are handed to the handler with message 2020.
     */
    public static boolean openImageView(Context context, Handler handler, String imagePath) {
        if (!isFileReadable(context, imagePath)) {
            CommonUtils.showToast(context, R.string.msg_file_not_found);
            return false;
        }
        if (isImageSupported()) {
            // pendingFile is set before the message is sent, so the handler receiving 2020 can
            // read it.
            pendingFile = imagePath;
            CommonUtils.sendMessageDelayed(handler, 2020, 0L);
            return true;
        }
        CommonUtils.showToast(context, R.string.msg_zip_no_image);
        return false;
    }

    /**
     * Text is handed to the handler with message 2026 after the same readability check.
     */
    public static boolean requestTextView(Context context, Handler handler, String textPath) {
        if (!isFileReadable(context, textPath)) {
            CommonUtils.showToast(context, R.string.msg_file_not_found);
            return false;
        }
        if (isTextSupported()) {
            // pendingFile is set before 2026 is sent, for the same reason.
            pendingFile = textPath;
            CommonUtils.sendMessageDelayed(handler, 2026, 0L);
            return true;
        }
        CommonUtils.showToast(context, R.string.msg_zip_no_text);
        return false;
    }

    /**
     * With a handler the open runs through message 2020 and pendingFile; with a null handler it
     * falls back to openAsText. pendingFile is set in both cases.
     */
    public static boolean openText(Context context, Handler handler, String textPath) {
        if (!isFileReadable(context, textPath)) {
            CommonUtils.showToast(context, R.string.msg_file_not_found);
            return false;
        }
        if (isTextSupported()) {
            pendingFile = textPath;
            if (handler != null) {
                handler.sendEmptyMessageDelayed(2020, 0L);
                return true;
            } else {
                return openAsText(context, textPath);
            }
        } else {
            CommonUtils.showToast(context, R.string.msg_zip_no_text);
            return false;
        }
    }

    /**
     * The image counterpart of openAsText: 2504 goes to the secondary handler, and
     * ImageViewActivity starts with the file in the "file" extra through this activity's launcher.
     */
    public static boolean openImageActivity(Context context, String imagePath) {
        if (!isFileReadable(context, imagePath)) {
            CommonUtils.showToast(context, R.string.msg_file_not_found);
            return false;
        }
        if (CacheFileHelper.parse(imagePath) == null) {
            return false;
        }
        if (isImageSupported()) {
            sendToSecondary(2504);
            setListMode(false);
            Intent imageIntent = new Intent(
                    context, ImageViewActivity.class);
            imageIntent.putExtra("file",
                    imagePath);
            imageIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);

            try {
                ActivityResultLauncher<Intent> res = viewerLaunchers.get(context);
                if (res != null) {
                    res.launch(imageIntent);
                }
            } catch (Exception ignored) {
            }

            onViewerStarted(context);
            return true;
        } else {
            CommonUtils.showToast(context, R.string.msg_zip_no_image);
            return false;
        }
    }

    /**
     * Like openText but for images: message 2026 with a handler, openImageActivity without one.
     */
    public static boolean openImageViewDirect(Context context, Handler handler, String imagePath) {
        if (!isFileReadable(context, imagePath)) {
            CommonUtils.showToast(context, R.string.msg_file_not_found);
            return false;
        }
        if (isImageSupported()) {
            pendingFile = imagePath;
            if (handler != null) {
                handler.sendEmptyMessageDelayed(2026, 0L);
                return true;
            } else {
                return openImageActivity(context, imagePath);
            }
        } else {
            CommonUtils.showToast(
                    context, R.string.msg_zip_no_image);
            return false;
        }
    }

    /**
     * Starts from getLastFilePath(), not from a parameter; an empty or unparsable path gives null.
     */
    public static CacheFileHelper findNextFileInFolder(Context context, boolean forward, boolean useSort) {
        String filePath = getLastFilePath();
        if (filePath.isEmpty()) {
            return null;
        }
        CacheFileHelper m;
        if ((m = CacheFileHelper.parse(filePath)) == null) {
            return null;
        }

        String fileTypes = FileTypes.viewableExtensions();
        return findAdjacentFile(
                context, CommonUtils.getParentPath(m.getPath()), fileTypes, filePath,
                forward, useSort);
    }

    /**
     * Returns null for an empty or unparsable path, or when the folder cannot be listed. The
     * listing uses the viewable extensions and is sorted only when the sort mode is above 0.
     */
    public static CacheFileHelper findAdjacentFile(Context context, String folderPath,
                                                   String fileTypes, String currPath,
                                                   boolean forward, boolean useSort) {
        if (currPath.isEmpty()) {
            return null;
        }
        CacheFileHelper m;
        if ((m = CacheFileHelper.parse(currPath)) == null) {
            return null;
        }

        FileSearcher fs = new FileSearcher();
        boolean isSortMode = false;
        if (getSortMode() > 0) {
            fs.setSort(getFileSortAscending(),
                    getFileSortOrder(),
                    true,
                    isFileSys());
            isSortMode = true;
        }
        if (!fs.listFiles(context, folderPath, fileTypes, isRecursiveSearch(), false)) {
            return null;
        }
        // The listing holds file records; the lookup below works on their paths.
        List<String> lstFiles = new ArrayList<>();
        for (String entry : fs.getFiles()) {
            lstFiles.add(CacheFileHelper.parse(entry).getPath());
        }
        fs.reset();

        if (lstFiles == null) {
            return null;
        } else if (useSort) {
            // useSort applies the folder's saved custom order; without it the saved order for this
            // folder is reset.
            lstFiles = AppCleanup.applyOrder(
                    folderPath, lstFiles
            );
        } else {
            AppCleanup.resetOrder(folderPath);
        }

        // The current path is matched exactly first, then case-insensitively.
        int lstIndex = CommonUtils.indexOfPath(lstFiles,
                m.getPath(), true, isSortMode);
        if (lstIndex < 0) {
            String path2 = m.getPath().toLowerCase();
            for (int i = 0; i < lstFiles.size(); i++) {
                if (lstFiles.get(i).toLowerCase().equalsIgnoreCase(path2)) {
                    lstIndex = i;
                    break;
                }
            }
        }

        // When the current path is not in the list the index is -1, so forward yields the first
        // file and backward yields null. Stepping past the last entry or before the first also
        // gives null.
        if (!forward) {
            lstIndex--;
        } else {
            lstIndex++;
        }
        if (lstIndex < 0 || lstIndex >= lstFiles.size()) {
            return null;
        }

        // The parsed record is reused as the result: part 0 becomes the neighbour's path, part 1
        // is cleared and the page set to -1.
        m.setPart(0, lstFiles.get(lstIndex));
        m.setPart(1, "");
        m.setPage(-1);
        fs.getFiles().clear();
        return m;
    }

    /**
     * Only when the finish action is ReplayMode.REWIND; otherwise "" is returned. The record's
     * page and offset go to 0, history is saved for its path, and that path is returned.
     */
    public static String readFromStart(Context context, String historyFile) {
        if (getFileFinishAction() != ReplayMode.REWIND) {
            return "";
        }

        CacheFileHelper m = CacheFileHelper.parse(historyFile);
        if (m == null) {
            return "";
        }

        m.setPage(0);
        m.offset = 0;
        historyFile = m.getPath();
        saveHistory(context, historyFile, false);
        return historyFile;
    }

    /**
     * Appends to fileList and returns how many files it added: easyview.ini in rootPath when it
     * exists, plus each entry there whose extension is .ezvcfg. A null or empty root adds nothing.
     */
    public static int collectConfigFiles(Context context,
                                         List<File> fileList, String rootPath) {
        if (rootPath == null || rootPath.isEmpty()) {
            return 0;
        }
        rootPath = CommonUtils.withTrailingSlash(rootPath);

        File fileBackup = new File(rootPath + "easyview.ini");
        int addCount = 0;
        if (fileBackup.exists()) {
            fileList.add(fileBackup);
            addCount++;
        }

        File dir = new File(rootPath);
        if (!dir.exists()) {
            return addCount;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return addCount;
        }

        for (File f : files) {
            if (CommonUtils.hasExtension(f.getAbsolutePath(),
                    ".ezvcfg")) {
                fileList.add(f);
                addCount++;
            }
        }

        return addCount;
    }

    /**
     * Searches the internal and external SD roots; when both resolve to the same folder the second
     * is blanked, so its files are not added twice.
     */
    public static List<File> findStorageFiles(Context context) {
        String sdPath = CommonUtils.withTrailingSlash(CommonUtils.resolvePath(context, "#SD"));
        String extSdPath = CommonUtils.withTrailingSlash(CommonUtils.resolvePath(context, "#EXT_SD"));
        if (extSdPath.equalsIgnoreCase(sdPath)) {
            extSdPath = "";
        }

        List<File> rvList = new ArrayList<>();
        collectConfigFiles(context, rvList, sdPath);
        collectConfigFiles(context, rvList, extSdPath);

        // Newest first, so the entries from index 10 on are the oldest.
        sortFilesByDate(rvList);

        // Keep only the ten newest config files.
        RemoteFiles fileOps = new RemoteFiles();
        // Index 10 always holds the newest surplus file; each successful delete shifts the next
        // one into it. A failed delete or an exception stops the loop, so more than ten can be
        // returned.
        while (rvList.size() > 10) {
            try {
                if (fileOps.delete(context, null,
                        rvList.get(10).getAbsolutePath())) {
                    rvList.remove(10);
                } else {
                    break;
                }
            } catch (Exception e) {
                break;
            }
        }

        return rvList;
    }

    /**
     * An empty list passes highIndex -1, which quickSortByDate ends at once.
     */
    public static void sortFilesByDate(List<File> files) {
        quickSortByDate(files, 0, files.size() - 1);
    }

    // Sorts newest first.
    private static void quickSortByDate(List<File> files, int lowIndex, int highIndex) {
        if (files == null) {
            return;
        }
        if (lowIndex >= highIndex) {
            return;
        }

        // Hoare-style partition around the middle file's date: the left scan stops at a file not
        // newer than the pivot, the right scan at one not older, and the pair is swapped. For
        // dates 3, 9, 5 the pivot is 9, the first swap gives 9, 3, 5, and the right part then
        // sorts to 9, 5, 3.
        File pivot = files.get(lowIndex + (highIndex - lowIndex) / 2);

        int low = lowIndex, high = highIndex;
        while (low <= high) {
            while (files.get(low).lastModified() > pivot.lastModified()) {
                low++;
            }
            while (files.get(high).lastModified() < pivot.lastModified()) {
                high--;
            }
            if (low <= high) {
                File temp = files.get(low);
                files.set(low, files.get(high));
                files.set(high, temp);
                low++;
                high--;
            }
        }

        if (lowIndex < high) {
            quickSortByDate(files, lowIndex, high);
        }
        if (highIndex > low) {
            quickSortByDate(files, low, highIndex);
        }
    }

    /**
     * Each path is parsed, resolved and kept only when the file exists and TypeMapper gives it a
     * MIME type. Returns false when nothing was kept or on any exception; otherwise it opens the
     * system chooser with ACTION_SEND_MULTIPLE and read permission on the URIs.
     */
    public static boolean shareFiles(Context context, List<String> fileList) {
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            List<String> types = new ArrayList<>();
            for (String path : fileList) {
                CacheFileHelper m;
                if ((m = CacheFileHelper.parse(path)) == null) {
                    continue;
                }
                String filePath = PathUtil.resolvePath(context, m.getPath());

                File item = new File(filePath);
                if (!item.exists()) {
                    continue;
                }

                String mimeType = new TypeMapper().getDescription(
                        context, CommonUtils.getExtension(filePath));
                if (mimeType == null || mimeType.isEmpty()) {
                    continue;
                }

                // A content URI is preferred; the plain file URI is only the fallback when none is
                // available.
                Uri uri = CommonUtils.getContentUri(context, filePath);
                if (uri == null) {
                    uri = Uri.fromFile(item);
                }
                // Each MIME type is listed once. Several types share as "*/*", for example
                // "text/plain" and "image/jpeg".
                if (!types.contains(mimeType)) {
                    types.add(mimeType);
                }
                uris.add(uri);
            }

            if (types.size() <= 0 || fileList.size() <= 0) {
                return false;
            }
            StringBuilder mimeBuf = new StringBuilder();
            mimeBuf.append(types.get(0));
            if (types.size() > 1) {
                mimeBuf.replace(0, mimeBuf.length(), "*/*");
            }

            Intent shareIntent = new Intent(
                    Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            shareIntent.setType(mimeBuf.toString());
            shareIntent.setFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(
                    shareIntent, null));

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the arguments into a list and forwards it to shareFiles.
     */
    public static boolean shareFile(Context context, String... filePaths) {
        try {
            return shareFiles(context, new ArrayList<>(Arrays.asList(filePaths)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the stored code only when it decodes to exactly four characters that sanitizeText
     * leaves unchanged. Any other content, a missing file or an exception gives "".
     */
    public static String readPassFile(Context context) {
        String oFile = getPasswordFilePath();
        if (oFile.isEmpty()) {
            return "";
        }

        String pText = "";
        try {
            byte[] pBytes = CommonUtils.readBytes(StorageFiles.openInput(context, oFile));
            if (pBytes == null) {
                return "";
            }

            String inText = CommonUtils.decodeText(new String(pBytes));
            if (!inText.isEmpty()) {
                if (!inText.equals(CommonUtils.sanitizeText(
                        inText, false))) {
                    inText = "";
                }
                if (inText.length() != 4) {
                    return pText;
                }
            }
            pText = inText;
        } catch (Exception ignored) {
        }

        return pText;
    }

    /**
     * The old file is deleted first, so an empty password leaves no file at all. The text is
     * encoded with CommonUtils.encodeText before writing, and write errors, running out of memory
     * included, are ignored.
     */
    public static void savePassword(String password) {
        deletePassFile();
        if (password.isEmpty()) {
            return;
        }

        String oFile = getPasswordFilePath();
        if (oFile.isEmpty()) {
            return;
        }

        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(oFile));
            bw.write(CommonUtils.encodeText(password));
            bw.close();
        } catch (OutOfMemoryError | Exception ignored) {
        }
    }

    /**
     * Returns false when no file existed or the delete failed.
     */
    public static boolean deletePassFile() {
        try {
            File fi = new File(getPasswordFilePath());
            if (fi.exists()) {
                return fi.delete();
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * With clockMode 2 the label is whole minutes since launchTime, so 125 seconds gives "2"
     * followed by the time_min string. Otherwise it is the current time in the "a hh:mm" pattern,
     * AM/PM marker and twelve-hour time.
     */
    public static String getTimeLabel(Context context) {
        if (clockMode != 2) {
            long currTime = System.currentTimeMillis();
            Date date = new Date(currTime);
            return new SimpleDateFormat("a hh:mm").format(date);
        } else {
            long usedTime = (System.currentTimeMillis() - launchTime) / 1000L / 60L;
            return usedTime + CommonUtils.getString(
                    context, R.string.time_min);
        }
    }

    public static String formatMessage(Context context, int resId) {
        try {
            return expandAppPlaceholders(context, CommonUtils.getString(context, resId));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * releaseStorage runs before the finish. A task is removed too only when isRemoveTaskOnExit()
     * is true on API 21 or later; it returns false here, so finish() is used. onActivityClosed
     * does nothing.
     */
    public static void closeActivity(Activity activity) {
        if (activity == null) {
            return;
        }

        try {
            releaseStorage();
            if (isRemoveTaskOnExit()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.finishAndRemoveTask();
                } else {
                    activity.finish();
                }
            } else {
                activity.finish();
            }

            onActivityClosed(activity);
        } catch (Exception e) {
        }
    }

    public static void releaseStorage() {
        AppSession.release();
    }

    public static boolean isStorageActive() {
        return AppSession.isActive();
    }

    private static boolean isHomeOpenEnabled() {
        return false;
    }

    /**
     * Opens the home page only when isHomeOpenEnabled(), which returns false here.
     */
    public static void openHomePage(Context context) {
        if (context == null) {
            return;
        }

        if (isHomeOpenEnabled()) {
            CommonUtils.openUrl(context, CommonUtils.getString(
                    context, R.string.app_home));
        }
    }

    // Returns 1 for text only, 2 for images only, 0 for mixed content and -1 when nothing viewable is found.
    public static int countViewableFiles(String fileName, int threshold) {
        // A record string is first reduced to its path. A non-archive answers from its extension
        // alone: a text extension gives 1, anything else 2.
        CacheFileHelper fi = CacheFileHelper.parse(fileName);
        if (fi != null) {
            fileName = fi.getPath();
        }
        if (!isArchiveFile(fileName)) {
            if (isFileTextType(fileName, false)) {
                return 1;
            }
            return 2;
        }
        ArchiveReader dc = null;
        // threshold is capped at 1, so the first entry alone decides, unless 0 or less is passed,
        // which further down means every entry. The Japanese text mode swaps in the alternative
        // extension lists.
        if (threshold > 1) {
            threshold = 1;
        }

        try {
            // The lists and each entry's extension are wrapped in semicolons, so contains() only
            // matches a whole list item, not part of a longer extension.
            String archiveText = ";" + FileTypes.viewableExtensions().toLowerCase() + ";";
            String archiveImage = ";" + FileTypes.archiveImageExtensions(true).toLowerCase() + ";";
            String ignoreText = ";" + FileTypes.ignoredExtensions() + ";";
            if (isJapaneseTextMode()) {
                archiveText = ";" + FileTypes.viewableExtensionsAlt().toLowerCase() + ";";
                archiveImage = ";" + FileTypes.archiveImageExtensionsAlt(true).toLowerCase() + ";";
            }

            dc = new ArchiveReader();
            if (!dc.open(fileName, false)) {
                return -1;
            }
            if (!dc.scan(archiveText, threshold)) {
                return -1;
            }
            List<String> lstNames = dc.getEntries();
            if (lstNames == null || lstNames.size() <= 0) {
                return -1;
            }

            if (threshold <= 0) {
                threshold = lstNames.size();
            }
            if (threshold >= lstNames.size()) {
                threshold = lstNames.size();
            }
            int fileTexts = 0, fileImages = 0, fileCount = 0;
            for (int i = 0; i < threshold; i++) {
                String fileExt = ";" + CommonUtils.getExtension(
                        lstNames.get(i)).toLowerCase() + ";";
                // Entries outside the viewable list or inside the ignored list are skipped. A
                // non-image entry whose name starts with "Download" or "download" is skipped too
                // and counts as neither kind.
                if (!archiveText.contains(fileExt) || ignoreText.contains(fileExt)) {
                    continue;
                }
                if (!archiveImage.contains(fileExt)) {
                    String tempPath = CommonUtils.getFileName(lstNames.get(i));
                    if (tempPath.startsWith("Download") || tempPath.startsWith("download")) {
                        continue;
                    }
                    fileTexts++;
                } else {
                    fileImages++;
                }
                fileCount++;
            }

            // No counted entry gives -1, all text gives 1 and a mix gives 0. All images give 2,
            // except when images are unsupported and the Japanese text mode is on, where 1 sends
            // them to the text viewer.
            if (fileCount <= 0) {
                return -1;
            }
            if (fileTexts == fileCount) {
                return 1;
            }
            if (fileImages != fileCount) {
                return 0;
            }
            if (isImageSupported() || !isJapaneseTextMode()) {
                return 2;
            }
            return 1;
        } finally {
            // The archive is closed on every path, the early -1 returns included.
            if (dc != null) {
                dc.close();
            }
        }
    }

    /**
     * Resolves the path, checks that it is readable and parsable, and picks TEXT or IMAGE;
     * failures throw with the message to show or with "". With AUTO, an archive goes to IMAGE when
     * images are supported; otherwise FileKind decides: ZIP with image support, IMAGE, PDF and
     * TIFF give IMAGE, anything else TEXT.
     */
    public static ContentKind resolveViewType(Context context, String fileName,
                                               ContentKind vType) throws Exception {
        fileName = PathUtil.resolvePath(context, fileName);
        if (!isViewerAvailable())
            throw new Exception("");
        if (!isFileReadable(
                context, fileName)) {
            throw new Exception(CommonUtils.getString(
                    context, R.string.msg_file_not_found));
        }
        CacheFileHelper f = CacheFileHelper.parse(fileName);
        if (f == null) {
            throw new Exception("");
        }
        String fileExt = f.getName();

        if (vType == ContentKind.AUTO && isImageSupported() && isArchiveFile(fileExt)) {
            vType = ContentKind.IMAGE;
        }

        if (vType == ContentKind.AUTO) {
            FileKind fKind = FileKind.of(fileExt);
            if (fKind == FileKind.ZIP && isImageSupported()) {
                vType = ContentKind.IMAGE;
            } else if (fKind != FileKind.IMAGE && fKind != FileKind.PDF && fKind != FileKind.TIFF) {
                vType = ContentKind.TEXT;
            } else {
                vType = ContentKind.IMAGE;
            }
        }

        if (vType == ContentKind.AUTO) {
            int count = countViewableFiles(f.getPath(), 1);
            if (count < 0) {
                if (!isTextSupported()) {
                    throw new Exception(CommonUtils.getString(context, R.string.msg_zip_no_image));
                }
                if (!isImageSupported()) {
                    throw new Exception(CommonUtils.getString(context, R.string.msg_zip_no_text));
                }
                throw new Exception(CommonUtils.getString(context, R.string.msg_zip_no_file));
            }
            if (count == 1) {
                vType = ContentKind.TEXT;
            } else if (count == 2) {
                vType = ContentKind.IMAGE;
            }

            return vType == ContentKind.IMAGE &&
                    !isImageSupported() && isJapaneseTextMode() ? ContentKind.TEXT : vType;
        }

        try {
            if (CommonUtils.isLegacyOs() && CommonUtils.getExtension(f.getPath()).equals(".pdf")) {
                throw new Exception(CommonUtils.getString(
                        context, R.string.msg_not_os_support));
            }

            // An IMAGE answer becomes TEXT when images are unsupported and the Japanese text mode
            // is on.
            return vType == ContentKind.IMAGE &&
                    !isImageSupported() && isJapaneseTextMode() ? ContentKind.TEXT : vType;
        } catch (Exception e) {
            throw new Exception("");
        }
    }

    public static boolean isApiLevel16Plus() {
        return (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.JELLY_BEAN);
    }

    public static void setSlotValue(int value) {
        try {
            // tabIndex must be 0 to 4, the length of the slot arrays. An out-of-range index is
            // caught, so writes are dropped and reads give 0 or "".
            slotValues[tabIndex] = value;
        } catch (Exception e) {
        }
    }

    public static int getSlotValue() {
        try {
            return slotValues[tabIndex];
        } catch (Exception e) {
            return 0;
        }
    }

    public static void setSlotName(String strKeyValue) {
        try {
            slotNames[tabIndex] = strKeyValue;
        } catch (Exception e) {
        }
    }

    /**
     * A null slot is replaced with "" in the array itself, so later reads see "" as well.
     */
    public static String getSlotName() {
        String rvValue = "";
        try {
            if (slotNames[tabIndex] == null) {
                slotNames[tabIndex] = "";
            }
            rvValue = slotNames[tabIndex];
        } catch (Exception e) {
        }

        return rvValue;
    }

    public static void setSlotText(String strKeyValue) {
        try {
            slotTexts[tabIndex] = strKeyValue;
        } catch (Exception e) {
        }
    }

    public static String getSlotText() {
        String rvValue = "";
        try {
            if (slotTexts[tabIndex] == null) {
                slotTexts[tabIndex] = "";
            }
            rvValue = slotTexts[tabIndex];
        } catch (Exception e) {
        }
        return rvValue;
    }

    public static void setSlotY(int pos) {
        yLimit = pos;
    }

    public static int getViewWidth() {
        return yLimit;
    }

    public static void setSlotWidth(int pos) {
        yOffset = pos;
    }

    public static int getYOffset() {
        return yOffset;
    }

    public static void setSlotHeight(int pos) {
        zOffset = pos;
    }

    public static int getZOffset() {
        return zOffset;
    }

    /**
     * Both this and closeAndStopDownload stop the transfer; cancelDownloadLayer passes false to
     * cancel it instead.
     */
    public static boolean closeDownloadPanel(Activity activity) {
        return closeAndStopDownload(activity);
    }

    public static boolean closeAndStopDownload(Activity activity) {
        return closeDownloadLayer(activity, true);
    }

    /**
     * Acts only when CommonUtils.hideView reports the panel was hidden, and the result tells the
     * caller whether a panel was closed. With stop the transfer is stopped; without it
     * cancelTransfer(true) runs.
     */
    public static boolean closeDownloadLayer(Activity activity, boolean stop) {
        if (CommonUtils.hideView(activity.findViewById(R.id.layerFtp_Download))) {
            if (stop) {
                getDownloadState().stop();
            } else {
                getDownloadState().cancelTransfer(true);
            }
            return true;
        }
        return false;
    }

    public static boolean closeAndStopUpload(Activity activity) {
        return closeUploadLayer(activity, true);
    }

    /**
     * Works on the same panel and the same transfer record as closeDownloadLayer.
     */
    public static boolean closeUploadLayer(Activity activity, boolean stop) {
        if (CommonUtils.hideView(activity.findViewById(R.id.layerFtp_Download))) {
            if (stop) {
                getDownloadState().stop();
            } else {
                getDownloadState().cancelTransfer(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false for a path CacheFileHelper cannot parse. The launched intent opens actMain
     * with ACTION_VIEW, the path in the "file" extra and as data together with its MIME type.
     */
    public static boolean createShortcut(Context context, String shortcutName, String path) {
        CacheFileHelper filePath = CacheFileHelper.parse(path);
        if (filePath == null) {
            return false;
        }

        String fPath = filePath.getPath();
        boolean backupUseFilter = FileListHelper.isThumbEnabled();
        // The thumbnail switch is read before the icon lookup and written back after it, so the
        // lookup cannot leave it changed.
        int resId = FileListHelper.getIconIdForPath(context, fPath, "_sc", true);
        FileListHelper.setThumbEnabled(backupUseFilter);

        Intent splashIntent = new Intent(context, actMain.class);

        splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        splashIntent.setAction(Intent.ACTION_VIEW);
        splashIntent.putExtra("file", fPath);
        splashIntent.setDataAndType(Uri.parse(fPath), getFileMimeType(fPath));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            new Intent(Intent.ACTION_VIEW, Uri.parse(fPath))
                    .putExtra(Intent.EXTRA_SHORTCUT_INTENT, splashIntent);

            // shortcutName is used both as the shortcut id and as its short label.
            ShortcutManager mShortcutMgr = context.getSystemService(ShortcutManager.class);
            ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(context, shortcutName)
                    .setShortLabel(shortcutName)
                    .setLongLabel("Open => " + shortcutName)
                    .setIcon(Icon.createWithResource(context, resId))
                    .setIntent(splashIntent)
                    .build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // On API 26 and later a pin request is made when the launcher supports pinning,
                // with a broadcast PendingIntent built from the shortcut result intent; otherwise
                // false. true only means the request was sent.
                if (mShortcutMgr.isRequestPinShortcutSupported()) {
                    Intent pinnedShortcutCallbackIntent =
                            mShortcutMgr.createShortcutResultIntent(pinShortcutInfo);
                    PendingIntent successCallback = PendingIntent.getBroadcast(
                            context, 1012, pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE);

                    return mShortcutMgr.requestPinShortcut(pinShortcutInfo,
                            successCallback.getIntentSender());
                }
                return false;
            }
            // API 25 cannot pin, so the app's dynamic shortcuts are replaced by this one alone.
            List<ShortcutInfo> shortcutList = mShortcutMgr.getDynamicShortcuts();
            if (shortcutList == null) {
                shortcutList = new ArrayList<ShortcutInfo>();
            }
            shortcutList.clear();
            shortcutList.add(pinShortcutInfo);

            return mShortcutMgr.setDynamicShortcuts(shortcutList);
        }

        // Below API 25 the launcher's install broadcast is sent with the app icon; true only means
        // it was sent.
        Intent addIntent = new Intent("com.android.launcher.permission.INSTALL_SHORTCUT");
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, splashIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        addIntent.putExtra("file", fPath);
        addIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fPath));
        addIntent.setType(getFileMimeType(fPath));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_app));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(addIntent);

        return true;
    }

    /**
     * Returns a drawable name, not an id. SMB and SMB2 share one name, as do FTP and SFTP; any
     * other kind gets the folder icon.
     */
    public static String getDeviceIcon(CacheType.ScanLevel deviceType) {
        if (deviceType == CacheType.ScanLevel.GDRIVE) {
            return "ic_device_gdrive";
        } else if (deviceType == CacheType.ScanLevel.DROPBOX) {
            return "ic_device_dropbox";
        } else if (deviceType == CacheType.ScanLevel.SMB ||
                deviceType == CacheType.ScanLevel.SMB2) {
            return "ic_device_smb";
        } else if (deviceType == CacheType.ScanLevel.WEBDAV) {
            return "ic_device_webdav";
        } else if (deviceType == CacheType.ScanLevel.ONEDRIVE) {
            return "ic_device_onedrive";
        } else if (deviceType == CacheType.ScanLevel.FTP ||
                deviceType == CacheType.ScanLevel.SFTP) {
            return "ic_device_ftp";
        }

        return "ic_file_folder";
    }

    public static void setViewTag(View view, int value) {
        CommonUtils.setTag(view, value);
    }

    /**
     * This method and the six after it have empty bodies, so calls to them change nothing.
     */
    public static void setOptionOpened(boolean value) { }

    public static void setScreenType(int screenType) { }

    public static void prepareView(View view) { }

    public static void applyScreenType(int screenType) { }

    public static void onViewerStarted(Context context) { }

    public static void onActivityClosed(Context context) { }

    public static void resetState() { }

    public static void saveSettings(Context context) {
        ViewerSettings.saveSettings(context);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public static void applyOrientation(Context context, int value) {
        ViewerSettings.setScreenOrientation(context, value);
    }

    public static boolean isVolumeKeyPaging() {
        return ViewerSettings.isTextKeyVolume();
    }

    public static void setFontSize(int value) {
        ViewerSettings.setFontSize(value);
    }

    /**
     * Always passes false as the third argument of addHistory and forwards value as the fourth.
     */
    public static void saveHistory(Context context, String path, boolean value) {
        ViewerSettings.addHistory(context, path, false, value);
    }

    /**
     * Same as isJapaneseOnly(): true only after the ".text" branch of initSettings.
     */
    public static boolean isJapaneseTextMode() {
        return isJapaneseOnly();
    }

    public static void addBookmark(Context context, String path) {
        ViewerSettings.addBookmark(path, "");
    }

    public static int getMarginLeft() {
        return ViewerSettings.getMarginLeft();
    }

    public static void setMarginLeft(int value) {
        ViewerSettings.setMarginLeft(value);
    }

    public static int getMarginRight() {
        return ViewerSettings.getMarginRight();
    }

    public static void setMarginRight(int value) {
        ViewerSettings.setMarginRight(value);
    }

    public static int getScreenTimeout() {
        return ViewerSettings.getKeepScreen();
    }

    public static int getPageAnimation() {
        return ViewerSettings.getPageAni();
    }

    /**
     * clearOnExit decides whether clearCacheAndCheckPro adds the full cache clear.
     */
    public static boolean isClearAllCache() {
        return clearOnExit;
    }

    public static void setTtsSpeed(int value) {
        ViewerSettings.setTtsSpeed(value);
    }

    public static int getTtsSpeed() {
        return ViewerSettings.getTtsSpeed();
    }

    public static boolean getFileSortAscending() {
        return ViewerSettings.isFileSortAscending();
    }

    public static FileSearcher.SortOrder getFileSortOrder() {
        return ViewerSettings.getFileSortKey();
    }

    public static boolean isRecursiveSearch() {
        return false;
    }

    public static void setTtsPitch(int value) {
        ViewerSettings.setTtsPitch(value);
    }

    public static int getTtsPitch() {
        return ViewerSettings.getTtsPitch();
    }

    public static String getTtsEngine() {
        return "";
    }

    public static void setTtsLanguage(String value) {
        ViewerSettings.setTtsLang(value);
    }

    public static String getTtsLanguage() {
        return ViewerSettings.getTtsLang();
    }

    public static int getOrientation() {
        return ViewerSettings.getScreenOrientation();
    }

    public static boolean standardCheck() {
        return standardMode;
    }

    public static void setListMode(boolean value) { }

    public static void setIndentSize(int value) {
        ViewerSettings.setIndentSize(value);
    }

    public static void applyScreenTimeout(Context context, int value) {
        ViewerSettings.setKeepScreen(context, value);
    }

    public static int getIndentSize() {
        return ViewerSettings.getIndentSize();
    }

    public static ViewAction getTouchAction(FileKind kind, int x, int y, MotionEvent event) {
        return ViewerSettings.getTouchAction(kind, x, y, event);
    }

    /**
     * 0 turns sorting off in findAdjacentFile and findNeighborInArchive; above 0 FileSearcher
     * sorts with getFileSortAscending and getFileSortOrder.
     */
    public static int getSortMode() {
        return ViewerSettings.getFileSort();
    }

    public static void refreshStatusBar(Context context, boolean value) {
        ViewerSettings.applyFullScreen(context, getFullScreen(), value);
    }

    /**
     * Reads the title-bar battery setting; updateBatteryDisplay shows the percentage only while it
     * is true.
     */
    public static boolean isJapaneseOnlyCheck() {
        return ViewerSettings.isTitleBatteryShow();
    }

    /**
     * ButtonStyler maps the app theme to a skin index; applyStatusColor treats 1 as black and 2 as
     * white.
     */
    public static int getThemeMode() {
        return ButtonStyler.getSkinIndex(getAppTheme());
    }

    public static boolean isRemoveTaskOnExit() {
        return false;
    }

    /*------------------------------------------------------------------ names the screens call */

    /** The tab shown on the main screen (0 files .. 4 find); it also picks the slot arrays' entry. */
    public static int tabIndex = 0;
    public static String selectedPath = "";
    public static String currentDirectory = "";
    public static String nextFilePath = "";
    public static String pendingFileName = "";
    public static String lastFileName = "";
    public static String savedSdPath = "";
    public static String savedExtSdPath = "";
    public static String savedUsbPath = "";
    public static int listPosition = -1;
    public static int selectedPosition = -1;
    public static int pendingIndex = -1;
    public static int loadMode = 0;
    public static int lastOpenResult = 0;
    public static boolean initDone = false;
    public static boolean openLastDone = false;
    public static boolean lastOpenDone = false;
    public static boolean startupDone = false;
    /** Clears the whole cache as well when the app exits. */
    public static boolean clearOnExit = false;
    public static boolean extStorageEnabled = true;
    public static boolean extraCacheEnabled = true;
    public static boolean useBluetooth = true;
    public static boolean mediaSessionSupported = true;
    public static boolean imageDisabled = false;
    public static boolean japaneseLocale = false;
    /** 2 shows the minutes used since start in the title bar instead of the clock. */
    public static int clockMode = 0;
    /**
     * initSettings raises it to 500 in both pro branches.
     */
    public static int maxCacheFiles = 100;
    private static Context appContext = null;
    private static boolean windowSetUp = false;
    /**
     * Both maps are keyed by activity in WeakHashMaps, and onActivityDestroyed also removes both
     * entries when a screen ends.
     */
    private static final Map<Activity, ActivityResultLauncher<Intent>> viewerLaunchers = new WeakHashMap<>();
    private static final Map<Activity, ActivityResultLauncher<Intent>> treeLaunchers = new WeakHashMap<>();
    /** The application the lifecycle callbacks are registered on (one a process). */
    private static Application launcherCallbacks = null;

    /**
     * Registers, while an activity is created, the launchers that openAsText/openImageActivity
     * (viewer returns: 1999) and the storage-folder picker use, for this activity and for every
     * activity created later.
     */
    private static void registerLaunchers(Context context) {
        if (!(context instanceof AppCompatActivity)) {
            return;
        }
        AppCompatActivity activity = (AppCompatActivity) context;
        // The lifecycle callbacks are registered once for each Application object, so activities
        // created later get their launchers from onActivityCreated.
        if (launcherCallbacks != activity.getApplication()) {
            launcherCallbacks = activity.getApplication();
            activity.getApplication().registerActivityLifecycleCallbacks(new LauncherCallbacks());
        }
        // AndroidX only allows registerForActivityResult before an activity is STARTED, so a
        // started activity is skipped. One that already has launchers is skipped too, which keeps
        // initRuntime and onActivityCreated from registering twice.
        if (viewerLaunchers.containsKey(activity)
                || activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        ActivityResultLauncher<Intent> res = ((AppCompatActivity) context).registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    try {
                        postToPrimaryDefault(1999);
                    } catch (Exception ignored) {
                    }
                });
        viewerLaunchers.put(activity, res);
        ActivityResultLauncher<Intent> launcher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    try {
                        int resultCode = result.getResultCode();
                        Intent data = result.getData();
                        // A cancelled picker returns no data; only RESULT_OK with data stores the
                        // folder grant.
                        if (data == null) {
                            return;
                        }
                        if (resultCode == Activity.RESULT_OK) {
                            grantStorageAccess(activity, data);
                        }
                    } catch (Exception ignored) {
                    }
                });
        treeLaunchers.put(activity, launcher);
    }

    private static class LauncherCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            registerLaunchers(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityResumed(Activity activity) {
            // The resumed activity becomes the one frontHandler, updateDownloadProgress() and
            // clearNotification use.
            setActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Cleared only if the pausing activity is still the recorded one, so a different
            // activity already recorded stays in place.
            if (currentActivity.get() == activity) {
                setActivity(null);
            }
            // Settings and lists are written whenever a screen goes to the background.
            if (isStoreReady()) {
                saveSettings(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Drops both launchers of the ending screen, so openAsText and openDocumentTree find
            // none for it.
            viewerLaunchers.remove(activity);
            treeLaunchers.remove(activity);
        }
    }

    /**
     * The crash handler is installed only when the current default is not already a CrashHandler.
     * The language is applied after initRuntime has loaded the settings.
     */
    public static void initFramework(Activity activity) {
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            setUncaughtHandler(activity);
        }
        initRuntime(activity);
        initLanguage(activity);
    }

    /**
     * baseDir is set in initSettings; until then saves on pause are skipped and loadRecent runs
     * initRuntime.
     */
    public static boolean isStoreReady() {
        return !baseDir.isEmpty();
    }

    /**
     * Uses appContext, so initRuntime must have run with a non-null context first.
     */
    public static void loadSettings() {
        loadSettings(appContext);
    }

    public static void reloadSettings(Context context) {
        reloadSettings(context, false);
    }

    /** Settings live in memory and are saved from there: a reload re-applies what derives from them. */
    public static void reloadSettings(Context context, boolean refresh) {
        if (refresh) {
            refreshViewSettings(context);
        }
    }

    public static void saveSettings() {
        saveSettings(appContext);
    }

    /*------------------------------------------------------------------ handlers and messages */

    /**
     * The handler of the screen in front: the text viewer's (secondary), the image viewer's
     * (worker), else the primary one of the main screen or folder picker.
     */
    private static Handler frontHandler() {
        Activity activity = currentActivity.get();
        if (activity instanceof actViewText) {
            return secondaryHandler;
        }
        if (activity instanceof ImageViewActivity) {
            return workerHandler;
        }
        return primaryHandler;
    }

    public static boolean postMessage(int what) {
        return postMessageDelayed(what, 0);
    }

    /**
     * Goes to whichever handler frontHandler picks at the moment of the call, so one code reaches
     * different screens depending on which is in front.
     */
    public static boolean postMessageDelayed(int what, int delayMillis) {
        return CommonUtils.sendMessageDelayed(frontHandler(), what, delayMillis);
    }

    /** Removes pending messages of this code from every registered handler. */
    public static void cancelMessages(int what) {
        for (Handler h : new Handler[]{primaryHandler, secondaryHandler, workerHandler}) {
            if (h != null) {
                h.removeMessages(what);
            }
        }
    }

    /**
     * Drops every pending message and callback, but only on primaryHandler.
     */
    public static void clearMessages() {
        if (primaryHandler != null) {
            primaryHandler.removeCallbacksAndMessages(null);
        }
    }

    /*------------------------------------------------------------------ progress and errors */

    public static void setBusy(boolean busy) {
        if (!busy) {
            dismissProgressDialog(null);
        }
    }

    public static void showOpenError(Context context) {
        CommonUtils.showToast(context, R.string.msg_zip_open_error);
    }

    public static void showReadError(Context context) {
        CommonUtils.showToast(context, R.string.msg_error_encoding);
    }

    /*------------------------------------------------------------------ transfer panel */

    public static boolean cancelDownloadLayer(Activity activity) {
        // Cancels the transfer rather than stopping it, and hides the panel like
        // closeDownloadLayer.
        return closeDownloadLayer(activity, false);
    }

    /*------------------------------------------------------------------ window and title bar */

    public static void applyOrientation(Activity activity) {
        applyOrientation(activity, getScreenOrientation());
    }

    public static void refreshStatusBar(Context context) {
        refreshStatusBar(context, false);
    }

    public static void refreshStatusBarFocus(Context context) {
        refreshStatusBar(context, true);
    }

    public static void applyTheme(Activity activity) {
        ButtonStyler.applySkin(activity, false);
    }

    public static boolean isWindowSetUp() {
        return windowSetUp;
    }

    /**
     * windowSetUp only records that this ran, for isWindowSetUp; releaseWindow clears the flag and
     * nothing else.
     */
    public static void setUpWindow(Activity activity) {
        applyViewSettings(activity, true);
        windowSetUp = true;
    }

    public static void releaseWindow(Activity activity) {
        windowSetUp = false;
    }

    public static void applyNavigationSpace(View spacer, boolean horizontal) {
        updateSpacerHeight((Space) spacer, horizontal);
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setNavigationBarColor(color);
        }
    }

    public static void holdScreen(Activity activity) {
        updateKeepScreen(activity, true);
    }

    public static void releaseScreen(Activity activity) {
        updateKeepScreen(activity, false);
    }

    /**
     * Any keep-screen value other than 0 counts as held.
     */
    public static boolean isScreenHeld() {
        return getKeepScreen() != 0;
    }

    public static void setDisplayWidth(int width) {
        displaySize.x = width;
    }

    public static void setDisplayHeight(int height) {
        displaySize.y = height;
    }

    /*------------------------------------------------------------------ opening files */

    /** Tells the other viewer (the image viewer's handler) to close before this one shows. */
    public static void closeOtherViewers(Activity activity) {
        sendToWorker(2504);
    }

    public static void openOptions(Activity activity) {
        activity.startActivity(new Intent(activity, actOption.class));
    }

    /*------------------------------------------------------------------ lists */

    public static String getLastPath() {
        return getLastFolder(appContext);
    }

    /*------------------------------------------------------------------ settings under other names */

    public static int getSortKey() {
        // File sort packs the key and direction into one number; dividing by 2 drops the direction
        // bit, so a stored 3 gives key 1.
        return getFileSort() / 2;
    }

    /** Sort key 0 name, 1 date, 2 size; File.Sort holds key * 2, plus 1 when descending. */
    public static void setSortKey(int key) {
        setFileSort(key * 2 + (isFileSortAscending() ? 0 : 1));
    }

    /**
     * The key is kept and only the low bit changes: a stored 3 with ascending true becomes 2.
     */
    public static void setSortAscending(boolean ascending) {
        setFileSort(getSortKey() * 2 + (ascending ? 0 : 1));
    }

    public static boolean isFoldersFirst() {
        return true;
    }

    public static boolean isShowHiddenFiles() {
        return isFileSys();
    }

    /*------------------------------------------------------------------ more names the screens call */

    private static String storagePath = "";
    /**
     * Held weakly, so a finished activity can be collected; get() may return null, which every
     * reader here checks for.
     */
    private static java.lang.ref.WeakReference<Activity> currentActivity = new java.lang.ref.WeakReference<>(null);

    public static void setActivity(Activity activity) {
        currentActivity = new java.lang.ref.WeakReference<>(activity);
    }

    public static String getDefaultPath(Context context) {
        return PathHelper.toRealPath(context, getDefaultPath());
    }

    public static boolean removeHistory(Context context, String file, String key, boolean save) {
        return removeHistory(context, file, save);
    }

    /**
     * Does nothing while no activity is recorded as in front.
     */
    public static void updateDownloadProgress() {
        Activity activity = currentActivity.get();
        if (activity != null) {
            updateDownloadProgress(activity);
        }
    }

    /** The folder remote files are downloaded to, one sub-folder a device (its seq). */
    private static String getDownloadRoot() {
        // cacheRoot is computed on first use and reused afterwards. Without appContext it stays
        // empty, and the paths built from it start at the key folder.
        if (PathHelper.cacheRoot.isEmpty() && appContext != null) {
            PathHelper.cacheRoot = CommonUtils.withTrailingSlash(CommonUtils.getCacheRoot(appContext, CacheType.ScanLevel.NONE));
        }
        return PathHelper.cacheRoot;
    }

    /** The viewers' scratch folder, emptied each time a file is opened. */
    public static String getCachePath() {
        if (appContext == null) {
            return "";
        }
        return CommonUtils.withTrailingSlash(appContext.getCacheDir().getAbsolutePath()) + "view/";
    }

    /** Deletes the files in a folder, and with subFolders the folders below it too. */
    public static void cleanFolder(Context context, String path, boolean subFolders) {
        // A null or empty path, or one that cannot be listed, does nothing. With subFolders each
        // folder is emptied recursively before its own delete; without it folders are left in
        // place. Delete failures are not reported.
        File[] files = path == null || path.isEmpty() ? null : new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                if (!subFolders) {
                    continue;
                }
                cleanFolder(context, f.getAbsolutePath(), true);
            }
            f.delete();
        }
    }

    /** Deletes the downloaded copy of a remote file (device key) from the cache folder. */
    public static boolean removeCache(Context context, String file, String key, boolean save) {
        // The copy lives at the download root plus key, a slash and the file name: key 3 and
        // "/share/a.zip" give root + "3/a.zip". true only when that file existed and was deleted.
        File f = new File(getDownloadRoot() + key + "/" + CommonUtils.getFileName(file));
        return f.exists() && f.delete();
    }

    /** The local cache copy of a remote entry, or null when it has none. */
    public static CacheFileHelper resolveCache(Context context, CacheFileHelper entry) {
        // The device found for the entry's path supplies the seq that names its folder under the
        // download root. Only an existing regular file counts; the result is a new record built
        // from entry with its first part pointing at that file.
        if (entry == null) {
            return null;
        }
        CacheType device = deviceForPath(context, entry.getPath());
        if (device == null) {
            return null;
        }
        File f = new File(getDownloadRoot() + device.getSeq() + "/" + CommonUtils.getFileName(entry.getPath()));
        if (!f.isFile()) {
            return null;
        }
        CacheFileHelper local = new CacheFileHelper(entry);
        local.setPart(0, f.getAbsolutePath());
        return local;
    }

    public static String getStoragePath() {
        return storagePath;
    }

    public static void setStoragePath(String path) {
        // A null path is stored as "", so getStoragePath never returns null.
        storagePath = path == null ? "" : path;
    }

    public static boolean hasStoragePermission() {
        return appContext.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public static void startTransition(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Runs initRuntime only while baseDir is still empty.
     */
    public static void loadRecent(Context context) {
        if (!isStoreReady()) {
            initRuntime(context);
        }
    }

    public static void resetView(Activity activity) {
        resetState();
    }

    /** Closes the progress popup when one is up; true when something was closed. */
    public static boolean dismissPopup(Activity activity) {
        if (!hasProgressDialog()) {
            return false;
        }
        dismissProgressDialog(activity);
        return true;
    }

    public static void clearNotification() {
        Activity activity = currentActivity.get();
        if (activity != null) {
            setTtsVisibility(activity, false);
        }
    }

    /** The read-aloud options' "stop on phone call" switch. */
    public static void setTtsOption(boolean stopTel) {
        setTtsStopTel(stopTel);
    }

    public static void showCloudDialog(Context context) {
        CommonUtils.showToast(context, R.string.msg_no_support_gdrive);
    }

    /**
     * Toasts the name part of the last opened record.
     */
    public static void showTextInfo(Context context) {
        CommonUtils.showToastText(context, CacheFileHelper.extractName(getLastFilePath()));
    }

    /** The ads stand-in never fills a banner, so there is no banner layout. */
    public static int getBannerCount() {
        return 0;
    }

    public static LinearLayout getBannerLayout(Activity activity) {
        return null;
    }

    public static boolean isNavigationEnabled() {
        return true;
    }

    public static boolean canMoveFile() {
        return true;
    }

    public static boolean isTouchLocked() {
        return false;
    }

    public static void uninitDrive() {
        getDownloadState().stop();
    }

    /**
     * One instance for the process; getCurrentFile and getArchiveState both return it.
     */
    private static final CurrentFile currentFile = new CurrentFile();

    /** The file the viewers have open, with its archive and folder lists. */
    public static CurrentFile getCurrentFile() {
        return currentFile;
    }

    public static CurrentFile getArchiveState() {
        return currentFile;
    }

    /*------------------------------------------------------------------ names the text view calls */

    public static String findNextFile(Context context, String filePath, boolean useSort) {
        return findNeighborPath(context, filePath, true, useSort);
    }

    public static String findPrevFile(Context context, String filePath, boolean useSort) {
        return findNeighborPath(context, filePath, false, useSort);
    }

    /**
     * Unlike findNeighborByNav this starts from filePath itself and returns the full record
     * string, with part 1 cleared and page -1, or "" when there is no neighbour.
     */
    private static String findNeighborPath(Context context, String filePath, boolean forward, boolean useSort) {
        CacheFileHelper m = CacheFileHelper.parse(filePath);
        if (m == null) {
            return "";
        }
        CacheFileHelper f = findAdjacentFile(context, CommonUtils.getParentPath(m.getPath()),
                FileTypes.viewableExtensions(), filePath, forward, useSort);
        return f == null ? "" : f.toString();
    }

    /** A file that continues this one; files here are read whole, so there is none. */
    public static String findContinuedFile(Context context, String filePath) {
        return "";
    }

    /** Opens the neighbour of a file that is not in a plain folder through the viewer's handler. */
    public static final class Navigator {
        /**
         * Returns false when there is no neighbour or it cannot be read; otherwise the neighbour
         * opens through requestTextView, message 2026 to host.
         */
        public boolean openAdjacent(Context context, Handler host, String filePath, boolean next, boolean useSort) {
            String path = findNeighborPath(context, filePath, next, useSort);
            return !path.isEmpty() && requestTextView(context, host, path);
        }
    }

    private static final Navigator navigator = new Navigator();

    public static Navigator getNavigator() {
        return navigator;
    }

    /**
     * The text viewer's handler, the same one frontHandler picks while actViewText is in front.
     */
    public static Handler getViewerHost() {
        return secondaryHandler;
    }

    /**
     * Cancels the transfer as cancelDownloadLayer does, but leaves the panel as it is.
     */
    public static void cancelTasks() {
        getDownloadState().cancelTransfer(true);
    }

    /**
     * Tests the extension only, ignoring case; a null path gives false.
     */
    public static boolean isHtmlFile(String path, boolean withEntries) {
        String lower = path == null ? "" : path.toLowerCase();
        return lower.endsWith(".htm") || lower.endsWith(".html") || lower.endsWith(".xhtml");
    }

    public static boolean isPageLocked() {
        return false;
    }

    /**
     * Loads the animation with the view's own context and starts it at once.
     */
    public static void startAnimation(View view, int animResId) {
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), animResId));
    }

    /**
     * True only for the RIGHT_LEFT reading direction.
     */
    public static boolean isBidiEnabled() {
        return getBidiMode() == ReadingDirection.RIGHT_LEFT;
    }

}

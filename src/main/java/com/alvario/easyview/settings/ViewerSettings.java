package com.alvario.easyview.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvario.easyview.config.IniFileConverter;
import com.alvario.easyview.ezview.AutoScrollUnit;
import com.alvario.easyview.ezview.HanjaMode;
import com.alvario.easyview.ezview.ImageFitMode;
import com.alvario.easyview.ezview.ReadingDirection;
import com.alvario.easyview.ezview.TextParseMode;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.TextCleanMode;
import com.alvario.easyview.ezview.TimerOption;
import com.alvario.easyview.ezview.ViewAction;
import com.alvario.easyview.ezview.WordWrapType;
import com.alvario.easyview.ezview.ZoomMode;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CacheType;
import com.alvario.ezlib.CharBuffer;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.ConfigStore;
import com.alvario.ezlib.EpubFontHelper;
import com.alvario.ezlib.FileTypes;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.FileSearcher;
import com.alvario.ezlib.FileSortOptions;
import com.alvario.ezlib.ImageIndex;
import com.alvario.ezlib.WritingMode;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ViewerSettings {
    public static final TempSelection tempSelection = new TempSelection();

    @SuppressLint("StaticFieldLeak")
    private static final ConfigStore store = new ConfigStore();
    private static final List<CacheFileHelper> history = new ArrayList<>();
    private static final List<CacheFileHelper> favorites = new ArrayList<>();
    private static final List<CacheFileHelper> bookmarks = new ArrayList<>();
    private static final ImageIndex markedIndex = new ImageIndex();
    private static final ImageIndex historyIndex = new ImageIndex();
    private static final ImageIndex favoriteIndex = new ImageIndex();
    private static final ImageIndex deviceIndex = new ImageIndex();
    private static final List<CacheType> devices = new ArrayList<>();
    public static int pageCountFlag = 0;
    public static int selectedIndex = -1;
    protected static int maxFavorites = 30;
    protected static int maxHistory = 200;
    protected static String configFileName = "easyview.ezvcfg";
    protected static String historyFileName = "easyview.his";

    protected static String baseDir = "";

    protected static int titleMode = 1;
    protected static boolean changeRuby = false;
    protected static boolean viewImage = true;
    protected static boolean fontUse = true;

    public static String defaultPath = "";
    private static String lastFolder = "";
    private static int screenBright = -1;
    private static int originalBright = -1;
    private static boolean screenBrightUse = false;
    private static boolean brightChanged = false;
    private static boolean fileSortAi = true;

    private static boolean msgProcess = false;
    private static boolean touchSoundMute = false;
    private static int fileOverwrite = 1;
    private static boolean networkListWifi = false;
    private static boolean networkDownWifi = false;
    private static boolean networkDownAll = false;
    private static boolean gestureBright = false;
    private static int fileSort = 0;
    private static boolean fileSortAscending = true;
    private static FileSearcher.SortOrder fileSortKey = FileSearcher.SortOrder.NAME;
    private static boolean fileSortExtended = false;
    private static boolean fileSys = false;
    private static int viewFileSort = 0;
    private static boolean deviceShow = true;
    private static boolean menuFileTop = false;
    private static int screenOrientation = 0;
    private static int fullScreen = 1;
    private static int keepScreen = 0;
    private static int keepScreenMinutes = 0;
    private static long keepScreenStart = 0L;
    private static int backKeyAction = 0;
    private static boolean titleBelow = false;
    private static boolean titleBatteryShow = true;

    private static ConfirmPolicy fileNextAction = ConfirmPolicy.CONFIRM;
    private static ReplayMode fileFinishAction = ReplayMode.NONE;
    private static int fileStartup = 1;
    private static int backKeyFile = 0;
    private static int modeBw = 0;
    private static boolean optionQuickMenu = true;
    private static boolean fileHighlight = true;
    private static boolean fileHighlightOld = true;
    private static boolean fileHighlightDone = true;
    private static boolean optionButtonHide = false;
    private static int optionButtonPosition = 2;
    private static int optionButtonTransparency = 0;
    private static boolean pendingReset = false;
    private static int naviBarColor = 0;
    private static CacheMode fileIconType = CacheMode.ALL;
    private static ReadingDirection bidiMode = ReadingDirection.LEFT_RIGHT;
    private static TextParseMode rubyType = TextParseMode.AUTO;

    private static int marginWidthText = 5;
    private static int marginHeightText = 5;
    private static int marginSplit = 5;
    private static int lineSpace = 30;
    private static int charSpace = 0;
    private static boolean indent = false;
    private static int indentSize = 1;
    private static boolean trimLeft = true;
    private static boolean trimRight = true;
    private static boolean wordWrapAlign = true;
    private static int pageMove = 0;
    private static boolean pageMoveScroll = true;
    private static boolean pageMoveScrollHorz = true;
    private static boolean zoomVert = true;
    private static boolean zoomHorz = true;
    private static boolean ttsLangSelect = true;
    private static boolean ttsStopTel = false;
    private static HanjaMode ttsSpecIgnore = HanjaMode.SPEC;
    private static ButtonTypeMapper textBtPlayPause;
    private static ButtonTypeMapper textBtPrev;
    private static ButtonTypeMapper textBtNext;
    private static boolean textBtUse;
    private static boolean textBtConnectionKeep;
    private static boolean textTouchReverse;
    private static boolean scrollSmooth;
    private static boolean pagePrevLine;
    private static boolean textKeyVolume;
    private static int pageAni;

    private static String textColor;
    private static String backColor;
    private static String backImage;
    private static int backImageRes;
    private static int backImageAlpha;
    private static boolean backImageBw;
    private static ImageFitMode colorBackImageMode;

    private static float fontSize;
    private static int fontName;
    private static String fontUser;
    private static boolean fontBold;
    private static boolean fontShadow;
    private static int fontScale;
    private static boolean screenSplit;
    private static WritingMode viewVertical;

    private static boolean changeHanja;
    private static boolean changeJapan;
    private static TextCleanMode changeArrangeType;
    private static boolean viewLink;
    private static boolean viewUnicodeDecimal;
    private static WordWrapType wordWrapType;

    private static int autoScrollTimeText;
    private static AutoScrollUnit autoScrollTypeText;

    private static String ttsLang;
    private static int ttsSpeed;
    private static int ttsPitch;
    private static int ttsDelay;
    private static TimerOption ttsAutoStop;

    private static boolean viewRight;
    private static ZoomMode splitType;

    private static int marginWidth;
    private static int marginHeight;

    private static boolean effectReverse;
    private static boolean effectGray;
    private static boolean effectSepia;
    private static boolean effectSharp;
    private static boolean effectThick;
    private static boolean effectThickMore;
    private static boolean effectDark;
    private static boolean effectDarkMore;
    private static boolean effectGamma;

    private static boolean viewAni;
    private static boolean viewShuffle;
    private static boolean viewShufflePage;

    private static int viewRotate;

    private static int imagePageMove;
    private static boolean splitTwoPage;
    private static boolean imagePageMoveScroll;
    private static int imagePageMoveScrollHorz;
    private static boolean imageTouchReverse;

    private static int colorBackMode;
    private static boolean imageKeyVolume;
    private static int pageAniImage;

    private static boolean zoomKeep;

    private static int marginLeft;
    private static int marginRight;
    private static int marginCenter;

    private static ButtonTypeMapper imageBtPlayPause;
    private static ButtonTypeMapper imageBtPrev;
    private static ButtonTypeMapper imageBtNext;

    private static boolean imageBtUse;
    private static boolean imageBtConnectionKeep;

    private static int autoScrollTime2;
    private static AutoScrollUnit autoScrollType2;
    private static int titleBarHeight;

    static {
        ButtonTypeMapper none = ButtonTypeMapper.NONE;
        textBtPlayPause = none;
        textBtPrev = none;
        textBtNext = none;
        textBtUse = false;
        textBtConnectionKeep = false;
        textTouchReverse = false;
        scrollSmooth = true;
        pagePrevLine = false;
        textKeyVolume = true;
        pageAni = 0;
        textColor = "#FFFFFFFF";
        backColor = "#FF000000";
        backImage = "";
        backImageRes = 0;
        backImageAlpha = 0;
        backImageBw = false;
        colorBackImageMode = ImageFitMode.CENTER;
        fontSize = 6.0F;
        fontName = 0;
        fontUser = "";
        fontBold = false;
        fontShadow = false;
        fontScale = 100;
        screenSplit = false;
        viewVertical = WritingMode.AUTO;
        changeHanja = false;
        changeJapan = false;
        changeArrangeType = TextCleanMode.NONE;
        viewLink = false;
        viewUnicodeDecimal = false;
        ViewerSettings.wordWrapType = WordWrapType.ENG_WORD;
        autoScrollTimeText = 60000;
        autoScrollTypeText = AutoScrollUnit.PIXEL;
        ttsLang = "";
        ttsSpeed = 100;
        ttsPitch = 100;
        ttsDelay = 300;
        ttsAutoStop = TimerOption.NONE;
        viewRight = false;
        splitType = ZoomMode.AUTO;
        marginWidth = 0;
        marginHeight = 0;
        effectReverse = false;
        effectGray = false;
        effectSepia = false;
        effectSharp = false;
        effectThick = false;
        effectThickMore = false;
        effectDark = false;
        effectDarkMore = false;
        effectGamma = false;
        viewAni = false;
        viewShuffle = false;
        viewShufflePage = false;
        TEzViewImage.ViewEdge pageCorner = TEzViewImage.ViewEdge.NONE;
        viewRotate = 0;
        imagePageMove = 0;
        splitTwoPage = false;
        imagePageMoveScroll = true;
        imagePageMoveScrollHorz = 1;
        imageTouchReverse = false;
        colorBackMode = 2;
        imageKeyVolume = true;
        pageAniImage = 0;
        zoomKeep = false;
        marginLeft = 0;
        marginRight = 0;
        marginCenter = 50;
        imageBtPlayPause = none;
        imageBtPrev = none;
        imageBtNext = none;
        imageBtUse = false;
        imageBtConnectionKeep = false;
        autoScrollTime2 = 20000;
        autoScrollType2 = AutoScrollUnit.PAGE;
        titleBarHeight = 0;
    }

    public static class TempSelection {
        public int pos = -1;
        public String file = "";
        public TempSelection() { reset(); }
        public void reset() { pos = -1; file = ""; }
    }


    public static int getColorBackMode() {
        return colorBackMode = store.getInt("ImageView", "Color.Back.Mode", colorBackMode);
    }

    public static void setColorBackMode(int v) {
        colorBackMode = v;
        store.setInt("ImageView", "Color.Back.Mode", v);
    }

    public static int getImagePageMove() {
        return imagePageMove;
    }

    public static boolean isImagePageMoveScroll() {
        return imagePageMoveScroll = store.getBoolean("ImageView", "Page.Move.Scroll", imagePageMoveScroll);
    }

    public static int getImagePageMoveScrollHorz() {
        return imagePageMoveScrollHorz = store.getInt("ImageView", "Page.Move.Scroll.Horz", imagePageMoveScrollHorz);
    }

    public static boolean removeHistory(Context context, String file, boolean save) {
        try {
            String key = PathHelper.toRealPath(context, file).trim();
            if (key.isEmpty()) return false;

            int pos = indexOfHistory(context, key);
            if (pos < 0) return false;
            history.remove(pos);

            key = key.toLowerCase();
            historyIndex.put(key, "");

            if (save) saveSettings(context);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static CacheFileHelper findHistoryByPath(String file) {
        if (history.size() <= 0) return null;

        String key = file.trim();
        if (key.isEmpty()) return null;

        CacheFileHelper fh = CacheFileHelper.parse(key);
        if (fh == null) return null;

        try {
            key = fh.getPath();
            key = CommonUtils.getParentPath(key);

            for (int i = history.size() - 1; i >= 0; i--) {
                fh = history.get(i);
                if (fh == null) continue;
                String iKey = fh.getPath();
                iKey = CommonUtils.getParentPath(iKey);
                if (iKey == null || iKey.isEmpty()) continue;

                if (iKey.equalsIgnoreCase(key)) return fh;
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    public static void clearHistory(Context context) {
        try {
            history.clear();
            historyIndex.clear();
            saveSettings(context);
        } catch (Exception e) {

        }
    }

    public static List<CacheType> getDevices() {
        return devices;
    }

    public static ImageIndex getDeviceIndex() {
        return deviceIndex;
    }

    public static String getDeviceNameAt(int index) {
        if (index < 0) return "";
        if (index >= deviceIndex.size()) return "";
        CacheType fh = CacheType.fromPath(deviceIndex.getValue(index));
        if (fh == null) return "";
        return fh.getName();
    }

    public static CacheType findDevice(String sdCard) {
        if (sdCard == null || sdCard.isEmpty()) return null;
        return CacheType.fromPath(deviceIndex.get(sdCard));
    }

    public static CacheType getDeviceAt(int index) {
        if (index < 0) return null;
        if (index >= deviceIndex.size()) return null;
        return CacheType.fromPath(deviceIndex.getValue(index));
    }

    public static boolean addDevice(CacheType device) {
        if (device == null) return false;

        for (int i = 0; i < deviceIndex.size(); i++) {
            CacheType fh = CacheType.fromPath(deviceIndex.getValue(i));
            if (fh == null) continue;
            if (fh.matches(device)) return false;
        }

        for (int i = devices.size() - 1; i >= 0; i--) {
            CacheType f = devices.get(i);
            if (f == null) {
                devices.remove(i);
            } else if (f.getSeq().equals(device.getSeq())) {
                devices.set(i, device);
                deviceIndex.put(device.getSeq(), device.toString());
                return true;
            }
        }

        devices.add(device);
        deviceIndex.put(device.getSeq(), device.toString());
        return true;
    }

    public static boolean removeDevice(Context context, CacheType f) {
        if (f == null) return false;

        return removeFolder(context, f.getSeq());
    }

    public static boolean removeFolder(Context context, String sdCard) {
        if (sdCard.isEmpty()) return false;

        boolean needReload = false;

        try {
            for (int i = devices.size() - 1; i >= 0; i--) {
                CacheType f = devices.get(i);
                if (f == null) {
                    devices.remove(i);
                } else if (f.getSeq().equals(sdCard)) {
                    devices.remove(i);
                    break;
                }
            }

            deviceIndex.remove(sdCard);

            String prefix = sdCard + "/";

            for (int i = favorites.size() - 1; i >= 0; i--) {
                CacheFileHelper fh = favorites.get(i);
                if (fh == null) continue;

                String tmpStr = fh.getPath();
                tmpStr = PathHelper.toRealPath(context, tmpStr);

                if (tmpStr.startsWith(prefix)) {
                    favorites.remove(i);
                    needReload = true;
                }
            }

            for (int i = history.size() - 1; i >= 0; i--) {
                CacheFileHelper fh = history.get(i);
                if (fh == null) continue;

                String tmpStr = fh.getPath();
                tmpStr = PathHelper.toRealPath(context, tmpStr);

                if (tmpStr.startsWith(prefix)) {
                    history.remove(i);
                    needReload = true;
                }
            }

            for (int i = bookmarks.size() - 1; i >= 0; i--) {
                CacheFileHelper fh = bookmarks.get(i);
                if (fh == null) continue;

                String tmpStr = fh.getPath();
                tmpStr = PathHelper.toRealPath(context, tmpStr);

                if (tmpStr.startsWith(prefix)) {
                    bookmarks.remove(i);
                    needReload = true;
                }
            }

            String path = PathHelper.cacheRoot + sdCard + "/";
            CommonUtils.deleteFolderFiles(context, path, true);
            File file = new File(path);
            if (file.exists()) file.delete();

            return needReload;
        } catch (Exception e) {
            // Nothing...
        }
        return needReload;
    }

    public static boolean refreshFavorites(Context context) {
        for (int i = favorites.size() - 1; i >= 0; i--) {
            CacheFileHelper fh = favorites.get(i);
            if (fh == null) {
                favorites.remove(i);
            } else {
                String path = fh.getPath();
                path = PathHelper.toRealPath(context, CommonUtils.removeTrailingSlash(path));

                String sdCard = ViewerApp.getInstance().getStorageMapper().mapPath(path);
                if (sdCard == null || sdCard.isEmpty()) continue;

                if (fh.isFolder()) sdCard = CommonUtils.removeTrailingSlash(sdCard);
                fh.setPart(0, sdCard);

                favorites.set(i, fh);
            }
        }
        return true;
    }

    public static boolean refreshHistory(Context context) {
        for (int i = history.size() - 1; i >= 0; i--) {
            CacheFileHelper fh = history.get(i);
            if (fh == null) {
                history.remove(i);
            } else {
                String path = fh.getPath();
                path = PathHelper.toRealPath(context, CommonUtils.removeTrailingSlash(path));

                String sdCard = ViewerApp.getInstance().getStorageMapper().mapPath(path);
                if (sdCard == null || sdCard.isEmpty()) continue;

                if (fh.isFolder()) sdCard = CommonUtils.removeTrailingSlash(sdCard);
                fh.setPart(0, sdCard);

                history.set(i, fh);
            }
        }
        return true;
    }

    public static boolean refreshBookmarks(Context context) {
        for (int i = bookmarks.size() - 1; i >= 0; i--) {
            CacheFileHelper fh = bookmarks.get(i);
            if (fh == null) {
                bookmarks.remove(i);
            } else {
                String path = fh.getPath();
                path = PathHelper.toRealPath(context, CommonUtils.removeTrailingSlash(path));

                String sdCard = ViewerApp.getInstance().getStorageMapper().mapPath(path);
                if (sdCard == null || sdCard.isEmpty()) continue;

                fh.setPart(0, sdCard);
                bookmarks.set(i, fh);
            }
        }
        return true;
    }

    public static boolean removeBookmark(int index) {
        try {
            if (bookmarks == null) return false;
            if (index < 0 || index >= bookmarks.size()) return false;

            bookmarks.remove(index);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /*------------------------------------------------------------------------------------ ImageView */

    protected static void initConfig(Context context) {
        configFileName = CommonUtils.joinPath(baseDir, CommonUtils.getFileName(getConfigPath()));
        historyFileName = CommonUtils.joinPath(baseDir, CommonUtils.getFileName(historyFileName));
        store.setContext(context);
        store.setFilePath(ViewerSettings.configFileName);
        setStoreFile(configFileName);
    }


    /** getter / setter **/

    public static boolean isImageBtUse() {
        return imageBtUse = store.getBoolean("ImageView", "BT.use", imageBtUse);
    }

    public static void setImageBtUse(boolean value) {
        imageBtUse = value;
        store.setBoolean("ImageView", "BT.use", value);
    }

    public static ButtonTypeMapper getImageBtPlay() {
        imageBtPlayPause = ButtonTypeMapper.fromValue(store.getInt("ImageView", "BT.button.play_pause", imageBtPlayPause.getValue()));
        return imageBtPlayPause;
    }

    public static void setImageBtPlay(ButtonTypeMapper value) {
        imageBtPlayPause = value;
        store.setInt("ImageView", "BT.button.play_pause", value.getValue());
    }

    public static ButtonTypeMapper getImageBtPrev() {
        imageBtPrev = ButtonTypeMapper.fromValue(store.getInt("ImageView", "BT.button.prev", imageBtPrev.getValue()));
        return imageBtPrev;
    }

    public static void setImageBtPrev(ButtonTypeMapper value) {
        imageBtPrev = value;
        store.setInt("ImageView", "BT.button.prev", value.getValue());
    }

    public static ButtonTypeMapper getImageBtNext() {
        imageBtNext = ButtonTypeMapper.fromValue(store.getInt("ImageView", "BT.button.next", imageBtNext.getValue()));
        return imageBtNext;
    }

    public static void setImageBtNext(ButtonTypeMapper value) {
        imageBtNext = value;
        store.setInt("ImageView", "BT.button.next", value.getValue());
    }

    public static boolean isImageBtConnectionKeep() {
        return imageBtConnectionKeep = store.getBoolean("ImageView", "BT.button.connection.keep", imageBtConnectionKeep);
    }

    public static void setImageBtConnectionKeep(boolean value) {
        imageBtConnectionKeep = value;
        store.setBoolean("ImageView", "BT.button.connection.keep", value);
    }

    public static AutoScrollUnit getAutoScrollType() {
        autoScrollType2 = AutoScrollUnit.fromValue(store.getInt("ImageView", "AutoScroll.Type", autoScrollType2.getValue()));
        return autoScrollType2;
    }

    public static void setAutoScrollType(AutoScrollUnit value) {
        if (autoScrollType2 == value) return;
        autoScrollType2 = value;
        store.setInt("ImageView", "AutoScroll.Type", value.getValue());
    }

    public static int getAutoScrollTime() {
        return autoScrollTime2 = store.getInt("ImageView", "AutoScroll.Time", autoScrollTime2);
    }

    public static void setAutoScrollTime(int value) {
        if ( value < 1000 ) value = 1000;
        if ( value > 3600000 ) value = 3600000;
        if (autoScrollTime2 == value) return;
        autoScrollTime2 = value;
        store.setInt("ImageView", "AutoScroll.Time", value);
    }


    /*------------------------------------------------------------------------------------ App */

    public static int getFullScreen() {
        return fullScreen = store.getInt("App", "FullScreen", fullScreen);
    }

    public static void setFullScreen(Context context, int v) {
        fullScreen = v;
        store.setInt("App", "FullScreen", v);
    }

    public static int getKeepScreen() {
        return keepScreen = store.getInt("App", "KeepScreen", keepScreen);
    }

    public static void setKeepScreen(Context context, int v) {
        keepScreen = v;
        boolean keep = false;
        keepScreenMinutes = 0;

        if (v != 0) {
            switch (v) {
                case 1: keepScreenMinutes = 0; break;
                case 2: keepScreenMinutes = 5; break;
                case 3: keepScreenMinutes = 10; break;
                case 4: keepScreenMinutes = 20; break;
                case 5: keepScreenMinutes = 30; break;
                case 6: keepScreenMinutes = 60; break;
                default: break;
            }
            keep = true;
        }

        store.setInt("App", "KeepScreen", v);

        keepScreenStart = 0L;
        try {
            CommonUtils.setKeepScreenOn(context, keep);
        } catch (Exception e) {}
    }

    public static void recordTouch() {
        keepScreenStart = System.currentTimeMillis();
    }

    public static boolean isFullScreenEnabled(boolean isLandscape) {
        int v = getFullScreen();

        return v == 1 || v == 2 || v == 3 || v == 4;
    }

    public static boolean isTitleFullScreen() {
        int v = getFullScreen();

        if (v == 1) return false;

        if (v == 2) return true;
        if (v == 3) return false;
        if (v == 4) return true;

        return false;
    }

    public static boolean isTitleSpaceNeeded(boolean isLandscape) {
        boolean full = false;

        int v = getFullScreen();

        if (v == 1) {
            full = false;
        } else if (v == 2) {
            full = true;
        } else if (v == 3) {
            full = false;
        } else if (v == 4) {
            full = true;
        }

        if (CommonUtils.hasDisplayCutout()) {
            return !full;
        }

        return false;
    }

    /** favorites **/

    public static void clearFavorites(Context context) {
        try {
            favorites.clear();
            favoriteIndex.clear();

            saveSettings(context);
        } catch (Exception e) {

        }
    }

    public static void addFavorite(Context context, String file, boolean parsed, boolean save) {
        String path = file.trim();
        if (path.isEmpty()) return;
        if (path.contains("//")) return;

        CacheFileHelper fh = CacheFileHelper.parse(path);
        if (fh == null) return;

        List<String> nameList = fh.getParts();

        if (nameList != null && nameList.size() > 1) {
            while (nameList.size() > 1) {
                nameList.remove(1);
            }
        }

        fh.setPage(-1);

        // 이미 즐겨찾기된 항목이 있으면 제거
        int pos = findFavoriteIndex(context, fh.toString());
        if (pos >= 0) favorites.remove(pos);

        favorites.add(fh);

        path = PathHelper.toRealPath(context, fh.getPath());
        path = CommonUtils.removeTrailingSlash(path);
        path = path.toLowerCase();
        favoriteIndex.put(path, "1");

        while (favorites.size() > maxFavorites) {
            favorites.remove(0);
        }

        if (save) saveSettings(context);
    }

    public static int findFavoriteIndex(Context context, String file) {
        return findIndex(context, favorites, favoriteIndex, file);
    }

    private static int findIndex(Context context, List<CacheFileHelper> list, ImageIndex index, String file) {
        String key = file.trim();
        if (key.isEmpty()) return  -1;

        key = PathHelper.toRealPath(context, key);
        key = CommonUtils.removeTrailingSlash(key);

        CacheFileHelper fh = CacheFileHelper.parse(key);
        if (fh == null) return -1;

        key = fh.getPath();
        key = key.toLowerCase();

        if (index.getInt(key) <= 0) return -1;

        for (int i = 0; i < list.size(); i++) {
            fh = list.get(i);
            if (fh == null) continue;
            String iKey = fh.getPath();
            iKey = PathHelper.toRealPath(context, iKey).toLowerCase();

            iKey = CommonUtils.removeTrailingSlash(iKey);

            if (iKey.equals(key)) return i;
        }

        return -1;
    }

    public static void removeFavorite(Context context, String favorite, boolean parsed, boolean save) {
        int pos = findFavoriteIndex(context, CommonUtils.removeTrailingSlash(favorite.trim()).toLowerCase());
        if (pos < 0) return;
        favorites.remove(pos);
        if (save) saveSettings(context);
    }

    public static void setFileNextAction(ConfirmPolicy value) {
        fileNextAction = value;
        store.setInt("App", "File.Next", value.getCode());
    }

    public static ReplayMode getFileFinishAction() {
        return fileFinishAction;
    }

    public static void setFileFinishAction(ReplayMode value) {
        fileFinishAction = value;
        store.setInt("App", "File.Finish", value.getCode());
    }

    public static int getFileStartup() {
        return fileStartup;
    }

    public static void setFileStartup(int value) {
        fileStartup = value;
        store.setInt("App", "File.Startup", value);
    }

    public static int getBackKeyFile() {
        return backKeyFile = store.getInt("App", "Key.Back.File", backKeyFile);
    }

    public static void setBackKeyFile(int v) {
        backKeyFile = v;
        store.setInt("App", "Key.Back.File", v);
    }


    private static String readDeviceFile(Context context) {
        try {
            byte[] temp = CommonUtils.readBytes(StorageFiles.openInput(context, ViewerSettings.getFtpPath()));
            if (temp == null) return "";

            String str = new String(temp);
            if (str.isEmpty() == false && ViewerApp.plainConfig == false) str = CommonUtils.decodeText(str);

            return str;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean saveDevices(Context context) {
        try {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < devices.size(); i++) {
                CacheType dev = devices.get(i);
                sb.append(dev.toString());
                sb.append("\n");
            }

            String str = sb.toString();

            return writeDeviceFile(context, str);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean writeDeviceFile(Context context, String text) {
        try {
            if (ViewerApp.plainConfig == false) text = CommonUtils.encodeText(text);

            String tempPath = ViewerSettings.getFtpPath();
            OutputStream outStream = StorageFiles.openOutput(context, tempPath);
            if (outStream == null) return false;

            return CommonUtils.writeBytes(context, outStream, text.getBytes());
        } catch (Exception e) {
            return false;
        }
    }



    /** bookmarks **/

    public static void clearBookmarks() {
        if (bookmarks != null && bookmarks.size() > 0) bookmarks.clear();
    }

    public static void addBookmark(String file, String title) {
        try {
            if (bookmarks == null) return;

            CacheFileHelper fh = CacheFileHelper.parse(file);
            if (fh == null) return;

            removeBookmarkByPath(file);

            fh.setFolder(false);
            fh.setTitle(title);

            bookmarks.add(fh);
        } catch (Exception e) {
            // Nothing...
        }
    }

    public static boolean removeBookmarkByPath(String file) {
        try {
            if (bookmarks == null) return false;

            int index = findBookmarkIndex(file, true);

            return removeBookmark(index);
        } catch (Exception e) {
            return false;
        }
    }

    public static int findBookmarkIndex(String file, boolean matchPosition) {
        if (bookmarks == null) return -1;

        CacheFileHelper fh2 = CacheFileHelper.parse(file);
        if (fh2 == null) return -1;

        for (int i = 0; i < bookmarks.size(); i++) {
            CacheFileHelper fh1 = bookmarks.get(i);
            if (fh1 == null) continue;

            if (CacheFileHelper.isSameFile(fh1, fh2) == false) continue;

            if (matchPosition) {
                long position1 = 0;
                long position2 = 0;

                position1 = fh1.getPosition();
                position2 = fh2.getPosition();

                if (position1 != position2) continue;
            }

            return i;
        }

        return -1;
    }

    public static String[] getBookmarkPaths() {
        try {
            if (bookmarks == null || bookmarks.size() <= 0) return null;

            List<String> list = new ArrayList<>();

            for (CacheFileHelper fh : bookmarks) {
                String file = fh.toString();
                if (file.contains("//") == false) list.add(file);
            }

            CommonUtils.sortList(list, true);

            String[] favoriteBookmarks = new String[list.size()];
            for (int i = 0; i < favoriteBookmarks.length; i++) favoriteBookmarks[i] = list.get(i);

            // 북마크 리스트를 다시 생성한다.
            bookmarks.clear();
            for (String file : list) {
                bookmarks.add(CacheFileHelper.parse(file));
            }

            return favoriteBookmarks;
        } catch (Exception e) {
            // Nothing...
        }

        return null;
    }

    public static String getLastFileName() {
        if (history.size() <= 0) return "";

        int last = history.size() - 1;
        CacheFileHelper fh = history.get(last);
        if (fh == null) return "";

        String path = fh.getPath();
        path = CommonUtils.getParentPath(path);

        return path;
    }

    public static String[] getHistorySelection(boolean reverse) {
        String[] paths = new String[history.size()];
        int index = 0;

        if (reverse == false) {
            for (int i = 0; i < history.size(); i++) {
                paths[index++] = history.get(i).toString();
            }
        } else {
            for (int i = history.size() - 1; i >= 0; i--) {
                paths[index++] = history.get(i).toString();
            }
        }

        return paths;
    }

    public static String[] getFavoriteSelection(boolean reverse) {
        String[] paths = new String[favorites.size()];
        int index = 0;

        if (reverse == false) {
            for (int i = 0; i < favorites.size(); i++) {
                paths[index] = favorites.get(i).toString();
                index++;
            }
        } else {
            for (int i = favorites.size() - 1; i >= 0; i--) {
                paths[index] = favorites.get(i).toString();
                index++;
            }
        }

        return paths;
    }

    public static CacheFileHelper findHistory(Context context, CacheFileHelper requested) {
        if (requested == null) return null;

        String url = PathHelper.toRealPath(context, requested.getPart(0));
        requested.setPart(0, url);

        int count = indexOfHistory(context, requested.getPath());
        if (count < 0) return null;

        CacheFileHelper historyEntry = getHistoryAt(count);
        if (historyEntry == null) return null;
        CacheFileHelper result = getHistoryAt(count);

        List<String> historyList = requested.getParts();
        List<String> requestList = historyEntry.getParts();

        if (historyList.size() >= 2) {
            FileKind fType1 = FileKind.of(historyList.get(historyList.size() - 2));
            FileKind fType2 = FileKind.of(historyList.get(historyList.size() - 1));

            if ((fType1 == FileKind.ZIP || fType1 == FileKind.EPUB || fType1 == FileKind.PDF || fType1 == FileKind.TIFF)) {
                if ((fType2 == FileKind.IMAGE || fType1 == FileKind.PDF || fType1 == FileKind.TIFF)) {
                    historyList.remove(historyList.size() - 1);
                }
            }
        }

        if (requestList.size() >= 2) {
            FileKind fType1 = FileKind.of(requestList.get(requestList.size() - 2));
            FileKind fType2 = FileKind.of(requestList.get(requestList.size() - 1));

            if ((fType1 == FileKind.ZIP || fType1 == FileKind.EPUB || fType1 == FileKind.PDF || fType1 == FileKind.TIFF)) {
                if ((fType2 == FileKind.IMAGE || fType1 == FileKind.PDF || fType1 == FileKind.TIFF)) {
                    requestList.remove(requestList.size() - 1);
                }
            }
        }

        if (historyList.size() <= requestList.size()) {
            StringBuilder sb1 = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();

            for (int i = 0; i < historyList.size(); i++) {
                sb1.append(historyList.get(i));
                sb1.append("\t");
            }

            for (int i = 0; i < requestList.size(); i++) {
                sb2.append(requestList.get(i));
                sb2.append("\t");
            }

            if (sb1.length() <= sb2.length()) {
                StringBuilder sub1 = new StringBuilder(sb1.substring(0, sb1.length()));
                StringBuilder sub2 = new StringBuilder(sb2.substring(0, sb1.length()));

                if (sub1.toString().equalsIgnoreCase(sub2.toString())) {
                    return result;
                }
            }
        }

        return null;
    }

    public static String formatPageTitle(String title) {
        if (title == null || title.isEmpty()) return "";

        CharBuffer sb = new CharBuffer(title);
        int index = sb.indexOf(0, '\u0003', false);
        String book = "";
        String subTitle = "";

        if (index >= 0) {
            if (index > 0) book = sb.substring(0, index).trim();
            subTitle = sb.substring(index+1, sb.length() - index-1).trim();
        } else {
            return title;
        }

        if (book.isEmpty() == false) return "<" + book + ">\n" + subTitle;

        return title;
    }

    private static int loadTempSelection(Context context, int index) {
        try {
            TempSelection selection = ViewerSettings.tempSelection;
            selection.reset();

            SharedPreferences pref = context.getSharedPreferences("ezview.temp.sel." + index, 0);
            if (pref == null) return -1;

            selection.pos = pref.getInt("pos", -1);
            selection.file = pref.getString("file", "");

            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.remove("pos");
                editor.remove("file");
                editor.clear();
                editor.commit();
            }

            return selection.pos;
        } catch (Exception e) {
            return -1;
        }
    }

    public static int getSelectedPosition(Context context, int index) {
        int pos = loadTempSelection(context, index);
        if (index == 0 && ViewerApp.selectedPosition < 0) {
            ViewerApp.selectedPosition = pos;
        }
        return pos;
    }

    private static boolean saveTempSelection(Context context, int index, int pos, String path) {
        try {
            if (index == 0) {
                tempSelection.pos = pos;
                tempSelection.file = path;
            }

            SharedPreferences pref = context.getSharedPreferences("ezview.temp.sel." + index, 0);
            if (pref == null) return false;

            SharedPreferences.Editor editor = pref.edit();
            if (editor == null) return false;

            editor.putInt("pos", pos);
            editor.putString("file",path);
            editor.commit();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String readLastFile(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences("ezview.temp.last", 0);
            if (pref == null) return "";

            String temp = pref.getString("file", "");
            if (temp == null) temp = "";

            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.remove("file");
                editor.clear();
                editor.commit();
            }

            return temp;
        } catch (Exception e) {
            return "";
        }
    }

    private static synchronized boolean saveLastFile(Context context, String file) {
        try {
            if (CacheFileHelper.parse(file) == null) return false;

            SharedPreferences pref = context.getSharedPreferences("ezview.temp.last", 0);
            if (pref == null) return false;

            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("file", file);
                editor.commit();
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static void removeHistoryItem(Context context, String file) {
        removeHistory(context, file, true);
    }

    public static int indexOfHistory(Context context, String file) {
        return findIndex(context, history, historyIndex, file);
    }

    public static CacheFileHelper getLastHistory() {
        if (history.size() <= 0) return null;

        return history.get(history.size() - 1);
    }

    public static int getFolderColorIndex(Context context, String file) {
        // 0: folder of the last history entry, 1 or 2: value in the marked index, -1: not marked
        String fName = CommonUtils.withTrailingSlash(getLastFileName()).toLowerCase();
        String tempStr = file.trim();
        int index = -1;

        if (tempStr.isEmpty()) return -1;
        tempStr = CommonUtils.withTrailingSlash(tempStr).toLowerCase();

        if (fName.isEmpty() == false && tempStr.equalsIgnoreCase(fName)) return 0;

        // The marked index holds folders without the trailing slash (rebuildMarkedIndex).
        index = markedIndex.getInt(CommonUtils.removeTrailingSlash(tempStr));
        if (index <= 0) return -1;
        if (index == 1) return 1; else return 2;
    }

    public static CacheFileHelper getHistoryAt(int index) {
        if (index < 0) return null;
        if (index >= history.size()) return null;
        return new CacheFileHelper(history.get(index));
    }

    public static boolean addHistory(Context context, String file, boolean parsed, boolean save) {
        try {
            if (addToList(context, history, historyIndex, file, parsed) == false) return false;
            if (save) saveSettings(context);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean addToList(Context context, List<CacheFileHelper> list, ImageIndex index, String file, boolean parsed) {
        String path = file.trim();
        if (path.isEmpty()) return false;

        if (path.contains("//")) return false;

        path = PathHelper.toRealPath(context, path);

        CacheFileHelper fh = CacheFileHelper.parse(path);
        if (fh == null) return false;

        try {
            path = CommonUtils.getFileName(fh.getPath());
            if (path.isEmpty()) return false;
            if (fh.isFolder()) return false;

            fh.setFolder(false);

            // Drop older entries of the same folder when the file has one of these extensions
            if (parsed) {
                if (CommonUtils.hasExtension(fh.getPath(), FileTypes.archiveExtensions())) {
                    path = CommonUtils.getParentPath(fh.getPath());

                    for (int i = list.size() - 1; i >= 0; i--) {
                        CacheFileHelper fh2 = list.get(i);
                        if (fh2 == null) {
                            list.remove(i);
                        } else {
                            String path2 = fh2.getPath();
                            if (CommonUtils.hasExtension(path2, FileTypes.archiveExtensions())) {
                                path2 = CommonUtils.getParentPath(path2);
                                if (path2 == null || path2.isEmpty()) continue;
                                if (path2.equalsIgnoreCase(path)) list.remove(i);
                            }
                        }
                    }
                }
            }

            path = PathHelper.toRealPath(context, fh.getPath());

            for (int i = list.size() - 1; i >= 0; i--) {
                CacheFileHelper fh2 = list.get(i);
                if (fh2 == null) {
                    list.remove(i);
                } else {
                    String path2 = PathHelper.toRealPath(context, fh2.getPath());
                    if (path2.equalsIgnoreCase(path)) list.remove(i);
                }
            }

            list.add(fh);

            path = path.toLowerCase();
            index.put(path, "1");

            while (list.size() > maxHistory) {
                list.remove(0);
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean loadSettingsFrom(Context context, String iniFile) {
        store.setPlainText(ViewerApp.plainConfig);

        boolean isLoaded = false;
        if (iniFile.isEmpty()) iniFile = store.getFilePath();

        isLoaded = store.load(iniFile);
        if (isLoaded == false) {
            if (iniFile.isEmpty()) iniFile = store.getFilePath();
            if (iniFile.isEmpty()) return false;

            String tmpFile = CommonUtils.withTrailingSlash(CommonUtils.getParentPath(iniFile)) + getDefaultConfigName();
            isLoaded = store.load(tmpFile);
        }

        applyLoadedSettings(context);

        return isLoaded;
    }

    public static void loadSettings(Context context) {
        IniFileConverter converter = new IniFileConverter();
        String name = CommonUtils.changeExtension(ViewerSettings.getConfigPath(), ".ini");
        converter.convert(context, null, name, name, ViewerSettings.getConfigPath());

        loadSettingsFrom(context, ViewerSettings.getConfigPath());

        if (context != null && Build.VERSION.SDK_INT >= 17) {
            context.getResources().getConfiguration().setLocale(Locale.ENGLISH);
        }
    }

    public static void saveSettings(Context context) {
        saveSettingsTo(context, ViewerSettings.getConfigPath());
    }

    public static boolean saveSettingsTo(Context context, String file) {
        return saveSettingsFile(context, file, false);
    }

    public static boolean saveSettingsFile(Context context, String file, boolean createCacheFile) {
        try {
            String filePath = store.getFilePath();
            if (file.isEmpty()) file = filePath;
            if (file.isEmpty()) return false;

            writeLists(context, createCacheFile);

            return store.save(context, file);
        } catch (OutOfMemoryError e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static void writeLists(Context context, boolean clear) {
        StringBuilder sb = new StringBuilder();
        String path = "";

        for (int i = 0; i < favorites.size(); i++) {
            CacheFileHelper fh = favorites.get(i);

            path = fh.toString();
            path = PathHelper.toSavePath(context, path);
            sb.append(path);
            sb.append("\n");
        }

        path = sb.toString();
        if (clear) {
            store.setSection("@Favorites", "");
            store.setString("App", "App.Favorites", CommonUtils.encodeText(path));
        } else {
            store.setSection("@Favorites", path);
            store.setString("App", "App.Favorites", "");
        }

        // history
        sb = new StringBuilder();
        path = "";

        for (int i = 0; i < history.size(); i++) {
            CacheFileHelper fh = history.get(i);

            path = fh.toString();
            path = PathHelper.toSavePath(context, path);
            sb.append(path);
            sb.append("\n");
        }

        path = sb.toString();
        if (clear) {
            store.setSection("@History", "");
            store.setString("App", "App.History", CommonUtils.encodeText(path));
        } else {
            store.setSection("@History", path);
            store.setString("App", "App.History", "");
        }

        // bookmark
        sb = new StringBuilder();
        path = "";

        for (int i = 0; i < bookmarks.size(); i++) {
            CacheFileHelper fh = bookmarks.get(i);

            path = fh.toString();
            path = PathHelper.toSavePath(context, path);
            sb.append(path);
            sb.append("\n");
        }

        path = sb.toString();
        if (clear) {
            store.setSection("@Bookmark", "");
            store.setString("App", "App.Bookmark", CommonUtils.encodeText(path));
        } else {
            store.setSection("@Bookmark", path);
            store.setString("App", "App.Bookmark", "");
        }

        // device
        sb = new StringBuilder();
        path = "";

        for (int i = 0; i < devices.size(); i++) {
            CacheType dev = devices.get(i);

            path = dev.toString();
            sb.append(path);
            sb.append("\n");
        }

        path = sb.toString();
        writeDeviceFile(context, path);

        if (clear) {
            sb = new StringBuilder();

            for (int i = 0; i < devices.size(); i++) {
                CacheType dev = new CacheType();

                dev.copyFrom(devices.get(i), true);
                if (clear) dev.setPassword("");

                path = dev.toString();
                sb.append(path);
                sb.append("\n");
            }

            path = sb.toString();

            store.setString("App", "App.Device", CommonUtils.encodeText(path));
        } else {
            store.setString("App", "App.Device", "");
        }
    }

    private static void applyLoadedSettings(Context context) {
        // TextView
        setLineSpace(store.getInt("TextView", "LineSpace", getLineSpace()));
        setCharSpace(store.getInt("TextView", "CharSpace", getCharSpace()));
        setMarginWidthText(store.getInt("TextView", "Margin.Width", getMarginWidthText()));
        setMarginHeightText(store.getInt("TextView", "Margin.Height", getMarginHeightText()));
        setMarginSplit(store.getInt("TextView", "Margin.Split", getMarginSplit()));
        setTextColor(store.getString("TextView", "Color.Text", getTextColor()));
        setBackColor(store.getString("TextView", "Color.Back", getBackColor()));
        setPageMove(store.getInt("TextView", "Page.Move", getPageMove()));
        setPageAni(store.getInt("TextView", "Page.Ani", getPageAni()));
        setTrimLeft(store.getBoolean("TextView", "Trim.Left", isTrimLeft()));
        setTrimRight(store.getBoolean("TextView", "Trim.Right", isTrimRight()));
        setScreenSplit(store.getBoolean("TextView", "Screen.Split", isScreenSplit()));
        setViewVertical(WritingMode.fromValue(store.getInt("TextView", "View.Vertical", getViewVertical().getValue())));
        setChangeHanja(store.getBoolean("TextView", "Change.Hanja", isChangeHanja()));
        setChangeJapan(store.getBoolean("TextView", "Change.Japan", isChangeJapan()));
        setChangeRuby(store.getBoolean("TextView", "Change.Ruby", isChangeRuby()));
        setTextKeyVolume(store.getBoolean("TextView", "Key.Volume", isTextKeyVolume()));
        setTtsLangSelect(store.getBoolean("TextView", "TTS.lang.select", isTtsLangSelect()));
        setTtsStopTel(store.getBoolean("TextView", "TTS.stop.tel", isTtsStopTel()));
        setTtsSpecIgnore(HanjaMode.fromValue(store.getInt("TextView", "TTS.spec.ignore", getTtsSpecIgnore().getValue())));
        setTextBtUse(store.getBoolean("TextView", "BT.use", isTextBtUse()));
        setTextBtConnectionKeep(store.getBoolean("TextView", "BT.button.connection.keep", isTextBtConnectionKeep()));
        setTextBtPlayPause(ButtonTypeMapper.fromValue(store.getInt("TextView", "BT.button.play_pause", getTextBtPlayPause().getValue())));
        setTextBtPrev(ButtonTypeMapper.fromValue(store.getInt("TextView", "BT.button.prev", getTextBtPrev().getValue())));
        setTextBtNext(ButtonTypeMapper.fromValue(store.getInt("TextView", "BT.button.next", getTextBtNext().getValue())));
        setBidiMode(ReadingDirection.fromValue(store.getInt("TextView", "Bidi.Mode", getBidiMode().getValue())));
        setPageMoveScroll(store.getBoolean("TextView", "Page.Move.Scroll", isPageMoveScroll()));
        setPageMoveScrollHorz(store.getBoolean("TextView", "Page.Move.Scroll.Horz", isPageMoveScrollHorz()));
        setZoomVert(store.getBoolean("TextView", "Zoom.Vert", isZoomVert()));
        setZoomHorz(store.getBoolean("TextView", "Zoom.Horz", isZoomHorz()));
        setTtsSpeed(store.getInt("TextView", "TTS.Speed", getTtsSpeed()));
        setTtsPitch(store.getInt("TextView", "TTS.Pitch", getTtsPitch()));
        setColorBackImageMode(ImageFitMode.fromValue(store.getInt("TextView", "Color.Back.Image.Mode", getColorBackImageMode().getValue())));

        // ImageView
        setMarginWidth(store.getInt("ImageView", "Margin.Width", getMarginWidth()));
        setMarginHeight(store.getInt("ImageView", "Margin.Height", getMarginHeight()));
        setSplitType(ZoomMode.fromValue(store.getInt("ImageView", "Split.Type", getSplitType().getValue())));
        setViewRight(store.getBoolean("ImageView", "View.Right", isViewRight()));
        setEffectReverse(store.getBoolean("ImageView", "View.Effect.Reverse", isEffectReverse()));
        setEffectGray(store.getBoolean("ImageView", "View.Effect.Gray", isEffectGray()));
        setEffectSepia(store.getBoolean("ImageView", "View.Effect.Sepia", isEffectSepia()));
        setEffectSharp(store.getBoolean("ImageView", "View.Effect.Sharp", isEffectSharp()));
        setViewRotate(store.getInt("ImageView", "View.Rotate", getViewRotate()));
        setImageKeyVolume(store.getBoolean("ImageView", "Key.Volume", isImageKeyVolume()));
        setImagePageMove(store.getInt("ImageView", "Page.Move", getImagePageMove()));
        setImagePageAni(store.getInt("ImageView", "Page.Ani", getImagePageAni()));
        setImageBtUse(store.getBoolean("ImageView", "BT.use", isImageBtUse()));
        setImageBtConnectionKeep(store.getBoolean("ImageView", "BT.button.connection.keep", isImageBtConnectionKeep()));
        setImageBtPlay(ButtonTypeMapper.fromValue(store.getInt("ImageView", "BT.button.play_pause", getImageBtPlay().getValue())));
        setImageBtPrev(ButtonTypeMapper.fromValue(store.getInt("ImageView", "BT.button.prev", getImageBtPrev().getValue())));
        setImageBtNext(ButtonTypeMapper.fromValue(store.getInt("ImageView", "BT.button.next", getImageBtNext().getValue())));
        setImagePageMoveScroll(store.getBoolean("ImageView", "Page.Move.Scroll", isImagePageMoveScroll()));
        setImagePageMoveScrollHorz(store.getInt("ImageView", "Page.Move.Scroll.Horz", getImagePageMoveScrollHorz()));

        // App
        setMenuFileTop(store.getBoolean("App", "Menu.File.Top", isMenuFileTop()));
        setScreenOrientation(context, store.getInt("App", "Screen.Orientation", getScreenOrientation()));
        setBackKeyAction(store.getInt("App", "Key.Back", getBackKeyAction()));
        setBackKeyFile(store.getInt("App", "Key.Back.File", getBackKeyFile()));
        setFullScreen(context, store.getInt("App", "FullScreen", getFullScreen()));
        setKeepScreen(context, store.getInt("App", "KeepScreen", getKeepScreen()));
        setTitleMode(store.getInt("App", "View.Title", getTitleMode()));
        setTitleBelow(store.getBoolean("App", "View.Title.Pos", isTitleBelow()));
        setTitleBatteryShow(store.getBoolean("App", "View.Title.Battery", isTitleBatteryShow()));
        setDefaultPath(context, CommonUtils.decodeText(store.getString("App", "Path.Def", getDefaultPath())));
        setFileNextAction(ConfirmPolicy.fromCode(store.getInt("App", "File.Next", getFileNextAction().getCode())));
        setFileFinishAction(ReplayMode.fromCode(store.getInt("App", "File.Finish", getFileFinishAction().getCode())));
        setFileStartup(store.getInt("App", "File.Startup", getFileStartup()));
        setFileSort(store.getInt("App", "File.Sort", getFileSort()));
        setFileSys(store.getBoolean("App", "File.Sys", isFileSys()));
        setOptionButtonHide(store.getBoolean("App", "Option.Button.Hide", isOptionButtonHide()));
        setScreenBright(context, store.getInt("App", "Screen.Bright", getScreenBright(context)));
        setScreenBrightUse(context, store.getBoolean("App", "Screen.Bright.Use", isScreenBrightUse()));
        setFileSortAi(store.getBoolean("App", "File.Sort.AI", isFileSortAi()));
        setViewFileSort(store.getInt("App", "View.File.Sort", getViewFileSort()));

        getSelectedPosition(context, 0);

        String temp = readDeviceFile(context);
        if (temp.isEmpty() == false) {
            String[] favs = temp.split("\\n");
            for (String dev : favs) {
                temp = dev.trim();
                if (temp.isEmpty()) continue;

                CacheType fh = CacheType.fromPath(temp);
                if (fh == null) continue;

                addDevice(fh);
            }
        }

        temp = ViewerSettings.store.getString("App", "App.Device", "");
        temp = CommonUtils.decodeText(temp);
        temp = temp.trim();
        if (temp.isEmpty() == false) {
            String[] favs = temp.split("\\n");
            for (String dev : favs) {
                temp = dev.trim();
                if (temp.isEmpty()) continue;

                CacheType fh = CacheType.fromPath(temp);
                if (fh == null) continue;

                addDevice(fh);
            }
        }

        ViewerSettings.store.setString("App", "App.Device", "");

        String[] list = ViewerSettings.store.getSection("@Favorites");
        if (list != null) {
            for (String fav : list) {
                temp = fav.trim();
                if (temp.isEmpty()) continue;

                temp = PathHelper.fromSavePath(context, temp);
                temp = PathHelper.toRealPath(context, temp);
                if (temp.startsWith("/") == false && deviceForPath(context, temp) == null) continue;

                CacheFileHelper fh = CacheFileHelper.parse(temp);
                if (fh == null) continue;

                addFavorite(context, temp, fh.isFileEntry(), false);
            }
        }

        list = ViewerSettings.store.getSection("@History");
        if (list != null) {
            for (String his : list) {
                temp = his.trim();
                if (temp.isEmpty()) continue;

                temp = PathHelper.fromSavePath(context, temp);
                temp = PathHelper.toRealPath(context, temp);
                if (temp.startsWith("/") == false && deviceForPath(context, temp) == null) continue;

                addHistory(context, temp, false, false);
            }
        }

        list = ViewerSettings.store.getSection("@Bookmark");
        if (list != null) {
            for (String book : list) {
                temp = book.trim();
                if (temp.isEmpty()) continue;

                temp = PathHelper.fromSavePath(context, temp);
                temp = PathHelper.toRealPath(context, temp);
                if (temp.startsWith("/") == false && deviceForPath(context, temp) == null) continue;

                CacheFileHelper fh = CacheFileHelper.parse(temp);
                if (fh == null) continue;

                addBookmark(fh.toString(), fh.getTitle());
            }
        }

        temp = ViewerSettings.store.getString("App", "App.Favorites", "");
        temp = temp.trim();
        if (temp.isEmpty() == false) {
            temp = CommonUtils.decodeText(temp);
            list = temp.split("\\n");
            for (String fav : list) {
                temp = fav.trim();
                if (temp.isEmpty()) continue;

                temp = PathHelper.fromSavePath(context, temp);
                temp = PathHelper.toRealPath(context, temp);
                if (temp.startsWith("/") == false && deviceForPath(context, temp) == null) continue;

                CacheFileHelper fh = CacheFileHelper.parse(temp);
                if (fh == null) continue;

                addFavorite(context, temp, fh.isFileEntry(), false);
            }
        }

        temp = ViewerSettings.store.getString("App", "App.History", "");
        temp = temp.trim();
        if (temp.isEmpty() == false) {
            temp = CommonUtils.decodeText(temp);
            list = temp.split("\\n");
            for (String his : list) {
                temp = his.trim();
                if (temp.isEmpty()) continue;

                temp = PathHelper.fromSavePath(context, temp);
                temp = PathHelper.toRealPath(context, temp);
                if (temp.startsWith("/") == false && deviceForPath(context, temp) == null) continue;

                addHistory(context, temp, false, false);
            }
        }

        temp = readLastFile(context);
        if (temp.isEmpty() == false) {
            addHistory(context, temp, false, false);
        }

        temp = ViewerSettings.store.getString("App", "App.Bookmark", "");
        temp = temp.trim();
        if (temp.isEmpty() == false) {
            temp = CommonUtils.decodeText(temp);
            list = temp.split("\\n");
            for (String book : list) {
                temp = book.trim();
                if (temp.isEmpty()) continue;

                temp = PathHelper.fromSavePath(context, temp);
                temp = PathHelper.toRealPath(context, temp);
                if (temp.startsWith("/") == false && deviceForPath(context, temp) == null) continue;

                CacheFileHelper fh = CacheFileHelper.parse(temp);
                if (fh == null) continue;

                addBookmark(fh.toString(), fh.getTitle());
            }
        }

        rebuildMarkedIndex(context, "");
        applyNothing(false);

        EpubFontHelper.setChangeRuby(isChangeRuby());
        EpubFontHelper.setViewImage(isViewImage());
        EpubFontHelper.setViewLink(isViewLink());
    }

    public static void rebuildMarkedIndex(Context context, String removePath) {
        try {
            String root = CommonUtils.removeTrailingSlash(CommonUtils.getStoragePath(context, "#SD"));
            String extSd = CommonUtils.removeTrailingSlash(CommonUtils.getStoragePath(context, "#EXT_SD"));

            markedIndex.clear();

            for (int i = 0; i < history.size(); i++) {
                CacheFileHelper fh = new CacheFileHelper(history.get(i));

                String sdCard = fh.getPath();
                sdCard = CommonUtils.getParentPath(sdCard).toLowerCase();
                if (markedIndex.getInt(sdCard) > 0) continue;

                fh.reset();
                fh.setFolder(true);
                fh.setPart(0, sdCard);

                // The folder of the last history entry gets 2, all other folders 1
                if (i < history.size() - 1) {
                    markedIndex.put(sdCard, "1");
                } else  {
                    markedIndex.put(sdCard, "2");
                }

                // Mark every parent folder up to the storage root
                while (true) {
                    sdCard = CommonUtils.removeTrailingSlash(sdCard);
                    sdCard = CommonUtils.getParentPath(sdCard);

                    if (sdCard.isEmpty()) break;
                    if (sdCard.equalsIgnoreCase(root)) break;
                    if (sdCard.equalsIgnoreCase(extSd)) break;

                    markedIndex.put(sdCard, "1");
                }
            }
        } catch (Exception e) {
            // Nothing...
        }
    }

    public static void applyNothing(boolean isFirstRun) {
    }

    public static void setStoreFile(String file) {
    }

    /*------------------------------------------------------------------------------------ Options */

    public static boolean isEffectDark() {
        return effectDark = store.getBoolean("ImageView", "View.Effect.Dark", effectDark);
    }

    public static boolean isFontBold() {
        return fontBold = store.getBoolean("TextView", "Font.Bold", fontBold);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public static void setScreenOrientation(Context context, int value) {
        if (value < 0) value = 0;
        if (value > 4) value = 4;
        screenOrientation = value;
        store.setInt("App", "Screen.Orientation", value);
        if (context != null) {
            try {
                Activity activity = (Activity) context;
                switch (screenOrientation) {
                    case 0: activity.setRequestedOrientation(-1); break;
                    case 1: activity.setRequestedOrientation(1); break;
                    case 2: activity.setRequestedOrientation(0); break;
                    case 3: activity.setRequestedOrientation(9); break;
                    case 4: activity.setRequestedOrientation(8); break;
                    default: break;
                }
            } catch (Exception e) {}
        }
    }

    public static void setTtsSpecIgnore(HanjaMode value) {
        ttsSpecIgnore = value;
        store.setInt("TextView", "TTS.spec.ignore", value.getValue());
    }

    public static int getBackKeyAction() {
        return backKeyAction;
    }

    public static boolean isEffectDarkMore() {
        return effectDarkMore = store.getBoolean("ImageView", "View.Effect.Dark.More", effectDarkMore);
    }

    public static String getTextColor() {
        return textColor = store.getString("TextView", "Color.Text", textColor);
    }

    public static void setMsgProcess(boolean value) {
        msgProcess = value;
        store.setBoolean("App", "Msg.Process", value);
    }

    public static void setTtsSpeed(int value) {
        if (value < 50) value = 50;
        if (value > 500) value = 500;
        if (ttsSpeed == value) return;
        ttsSpeed = value;
        store.setInt("TextView", "TTS.Speed", value);
    }

    public static boolean isEffectGamma() {
        return effectGamma = store.getBoolean("ImageView", "View.Effect.Gamma", effectGamma);
    }

    public static int getFontType() {
        if ((fontName = store.getInt("TextView", "Font.Name", fontName)) < 0) fontName = 0;
        if (fontName > 3) fontName = 3;
        return fontName;
    }

    public static void setTtsStopTel(boolean value) {
        ttsStopTel = value;
        store.setBoolean("TextView", "TTS.stop.tel", value);
    }

    public static String getConfigPath() {
        return baseDir + CommonUtils.getFileName(configFileName);
    }

    public static boolean isEffectGray() {
        return effectGray = store.getBoolean("ImageView", "View.Effect.Gray", effectGray);
    }

    public static int getFontScale() {
        return fontScale = store.getInt("TextView", "Font.Scale", fontScale);
    }

    public static void setAutoScrollTimeText(int value) {
        if (value < 20000) value = 20000;
        if (value > 3600000) value = 3600000;
        if (autoScrollTimeText == value) return;
        autoScrollTimeText = value;
        store.setInt("TextView", "AutoScroll.Time", value);
    }

    public static void setTextArrange(TextCleanMode value) {
        changeArrangeType = value;
        store.setInt("TextView", "Change.Arrange.Type", value.getValue());
    }

    public static boolean isEffectReverse() {
        return effectReverse = store.getBoolean("ImageView", "View.Effect.Reverse", effectReverse);
    }

    public static boolean isFontShadow() {
        return fontShadow = store.getBoolean("TextView", "Font.Shadow", fontShadow);
    }

    public static void saveRecentFile(Context context, String file, boolean save) {
        addHistory(context, file, true, save);
        saveLastFile(context, file);
    }

    public static void setAutoScrollTypeText(AutoScrollUnit value) {
        if (autoScrollTypeText == value) return;
        autoScrollTypeText = value;
        store.setInt("TextView", "AutoScroll.Type", value.getValue());
    }

    public static void setTextTouchReverse(boolean value) {
        textTouchReverse = value;
        store.setBoolean("TextView", "Touch.Reverse", value);
    }

    public static String getDefaultPath() {
        return defaultPath;
    }

    public static boolean isEffectSepia() {
        return effectSepia = store.getBoolean("ImageView", "View.Effect.Sepia", effectSepia);
    }

    public static float getFontSize() {
        if ((fontSize = store.getFloat("TextView", "Font.Size", fontSize)) < -2.0F) fontSize = -2.0F;
        return fontSize;
    }

    // -1: not in history, 0: last opened, 1: opened within 7 days, 2: older, 99: read to the end
    public static int getColorIndex(Context context, String file) {
        String path = file.trim();
        if (path.isEmpty()) return -1;

        String key = CommonUtils.removeTrailingSlash(PathHelper.toRealPath(context, path).toLowerCase());
        if (historyIndex.getInt(key) <= 0) return -1;

        long now = System.currentTimeMillis();
        int index = -1;
        CacheFileHelper fh = null;
        for (int i = 0; i < history.size(); i++) {
            CacheFileHelper item = history.get(i);
            if (item != null && CommonUtils.removeTrailingSlash(PathHelper.toRealPath(context, item.getPath()).toLowerCase()).equals(key)) {
                index = i;
                fh = item;
                break;
            }
        }
        if (fh == null) return -1;

        long position = fh.getPosition() + 1;
        long total = fh.getTotal();
        if (index == history.size() - 1) return 0;

        if (total != 1L && (total <= 0L || position <= 0L || position < total)) {
            if (now - fh.getTime() < 604800000L) return 1;
            return 2;
        }
        return 99;
    }

    public static void setTextBtConnectionKeep(boolean value) {
        textBtConnectionKeep = value;
        store.setBoolean("TextView", "BT.button.connection.keep", value);
    }

    public static void setTrimLeft(boolean value) {
        trimLeft = value;
        store.setBoolean("TextView", "Trim.Left", value);
    }

    private static String getFtpPath() {
        return baseDir + CommonUtils.getFileName("easyview.ftp");
    }

    public static boolean isEffectSharp() {
        return effectSharp = store.getBoolean("ImageView", "View.Effect.Sharp", effectSharp);
    }

    public static String getUserFontPath() {
        return fontUser = CommonUtils.decodeText(store.getString("TextView", "Font.User", fontUser)).trim();
    }

    public static void setTextBtNext(ButtonTypeMapper value) {
        textBtNext = value;
        store.setInt("TextView", "BT.button.next", value.getValue());
    }

    public static void setTrimRight(boolean value) {
        trimRight = value;
        store.setBoolean("TextView", "Trim.Right", value);
    }

    public static boolean isDeviceShow() {
        try {
            deviceShow = store.getBoolean("App", "Device.Show", deviceShow);
        } catch (Exception e) {}
        return deviceShow;
    }

    public static boolean isEffectThick() {
        return effectThick = store.getBoolean("ImageView", "View.Effect.Thick", effectThick);
    }

    public static boolean isViewImage() {
        viewImage = store.getBoolean("TextView", "View.Image", viewImage);
        if (!ViewerApp.allowImageToggle()) viewImage = true;
        return viewImage;
    }

    public static void setMarginCenter(int value) {
        if (value >= 0 && value <= 100) {
            marginCenter = value;
            store.setInt("ImageView", "Margin.Center", value);
        }
    }

    public static void setTextBtPlayPause(ButtonTypeMapper value) {
        textBtPlayPause = value;
        store.setInt("TextView", "BT.button.play_pause", value.getValue());
    }

    public static void setUnicodeDecimal(boolean value) {
        viewUnicodeDecimal = value;
        store.setBoolean("TextView", "View.Unicode.Decimal", value);
    }

    public static boolean isEffectThickMore() {
        return effectThickMore = store.getBoolean("ImageView", "View.Effect.Thick.More", effectThickMore);
    }

    public static boolean getIndent() {
        return indent = store.getBoolean("TextView", "Indent", indent);
    }

    public static void setMarginHeight(int value) {
        marginHeight = value;
        store.setInt("ImageView", "Margin.Height", value);
    }

    public static void setTextBtPrev(ButtonTypeMapper value) {
        textBtPrev = value;
        store.setInt("TextView", "BT.button.prev", value.getValue());
    }

    public static void setViewVertical(WritingMode value) {
        viewVertical = value;
        store.setInt("TextView", "View.Vertical", value.getValue());
    }

    public static boolean isFileHighlight() {
        return fileHighlight = store.getBoolean("App", "File.HighLight", fileHighlight);
    }

    public static int getViewRotate() {
        return viewRotate = store.getInt("ImageView", "View.Rotate", viewRotate) % 360;
    }

    public static int getIndentSize() {
        if ((indentSize = store.getInt("TextView", "Indent.size", indentSize)) < 1) indentSize = 1;
        if (indentSize > 50) indentSize = 50;
        return indentSize;
    }

    public static void setMarginLeft(int value) {
        if (value >= 0 && marginRight + value <= 100) {
            marginLeft = value;
            store.setInt("ImageView", "Margin.Left", value);
        }
    }

    public static void setTextBtUse(boolean value) {
        textBtUse = value;
        store.setBoolean("TextView", "BT.use", value);
    }

    public static void setTextKeyVolume(boolean value) {
        textKeyVolume = value;
        store.setBoolean("TextView", "Key.Volume", value);
    }

    public static boolean isFileHighlightDone() {
        return fileHighlightDone = store.getBoolean("App", "File.HighLight.Done", fileHighlightDone);
    }

    public static boolean isImageKeyVolume() {
        return imageKeyVolume = store.getBoolean("ImageView", "Key.Volume", imageKeyVolume);
    }

    public static int getLineSpace() {
        return lineSpace = store.getInt("TextView", "LineSpace", lineSpace);
    }

    public static void setMarginRight(int value) {
        if (value >= 0 && marginLeft + value <= 100) {
            marginRight = value;
            store.setInt("ImageView", "Margin.Right", value);
        }
    }

    public static void setBackColor(String value) {
        if (value.isEmpty()) return;
        backColor = value;
        store.setString("TextView", "Color.Back", value);
    }

    public static void setWordWrapAlign(boolean value) {
        wordWrapAlign = value;
        store.setBoolean("TextView", "WordWrap.Align", value);
    }

    public static boolean isFileHighlightOld() {
        return fileHighlightOld = store.getBoolean("App", "File.HighLight.Old", fileHighlightOld);
    }

    public static boolean isZoomKeep() {
        return zoomKeep = store.getBoolean("ImageView", "Zoom.Keep", zoomKeep);
    }

    public static boolean isViewLink() {
        return viewLink = store.getBoolean("TextView", "View.Link", viewLink);
    }

    public static void setMarginWidth(int value) {
        marginWidth = value;
        store.setInt("ImageView", "Margin.Width", value);
    }

    public static void setBackImageAlpha(int value) {
        backImageAlpha = value;
        store.setInt("TextView", "Color.Back.Image.Alpha", value);
    }

    public static void setWordWrapType(WordWrapType value) {
        wordWrapType = value;
        store.setInt("TextView", "WordWrap.Type", value.getValue());
    }

    public static CacheMode getFileIconType() {
        return fileIconType = CacheMode.fromValue(store.getInt("App", "File.Icon.Type", fileIconType.getValue()));
    }

    public static int getMarginHeightText() {
        return marginHeightText = store.getInt("TextView", "Margin.Height", marginHeightText);
    }

    public static void setImagePageAni(int value) {
        pageAniImage = value;
        store.setInt("ImageView", "Page.Ani", value);
    }

    public static void setBackImageBW(boolean value) {
        backImageBw = value;
        store.setBoolean("TextView", "Color.Back.Image.BW", value);
    }

    public static void setViewFileSort(int value) {
        if (viewFileSort == value) return;
        viewFileSort = value;
        store.setInt("App", "View.File.Sort", value);
    }

    public static int getFileOverwrite() {
        return fileOverwrite = store.getInt("App", "File.Overwrite", fileOverwrite);
    }

    public static String getLastFolder(Context context) {
        try {
            lastFolder = "";
            CacheFileHelper last = getLastHistory();
            if (last != null) {
                CacheFileHelper fh = new CacheFileHelper(last);
                String path = fh.getPath();
                fh.setPart(0, fh.isFileEntry() ? CommonUtils.getParentPath(path) : path);
                lastFolder = fh.toString();
            }
            if (lastFolder.isEmpty()) lastFolder = getDefaultPath();
            if (lastFolder.isEmpty()) lastFolder = CommonUtils.removeTrailingSlash(CommonUtils.getStoragePath(context, "#SD"));
        } catch (Exception e) {
            lastFolder = "";
        }
        return lastFolder;
    }

    public static int getMarginSplit() {
        return marginSplit = store.getInt("TextView", "Margin.Split", marginSplit);
    }

    public static void setImagePageMove(int value) {
        imagePageMove = value;
        store.setInt("ImageView", "Page.Move", value);
    }

    public static void setBackImage(String value) {
        backImage = value;
        store.setString("TextView", "Color.Back.Image", value);
        String image = backImage;
        if (image != null && !image.isEmpty()) setBackImageRes(0);
    }

    public static void setTitleMode(int value) {
        titleMode = value;
        store.setInt("App", "View.Title", value);
    }

    public static int getFileSort() {
        return fileSort = store.getInt("App", "File.Sort", fileSort);
    }

    public static int getModeBw() {
        return modeBw = store.getInt("App", "Mode.BW", modeBw);
    }

    public static int getMarginWidthText() {
        return marginWidthText = store.getInt("TextView", "Margin.Width", marginWidthText);
    }

    public static void setImagePageMoveScrollHorz(int value) {
        imagePageMoveScrollHorz = value;
        store.setInt("ImageView", "Page.Move.Scroll.Horz", value);
    }

    public static void setColorBackImageMode(ImageFitMode value) {
        colorBackImageMode = value;
        store.setInt("TextView", "Color.Back.Image.Mode", value.getValue());
    }

    public static void applyBatteryVisibility(Activity activity) {
        View battery = activity.findViewById(com.alvario.easyview.text.R.id.txtBattery_TitleBar);
        View batteryBottom = activity.findViewById(com.alvario.easyview.text.R.id.txtBattery_TitleBar_Bottom);
        if (isTitleBatteryShow()) {
            CommonUtils.showView(battery);
            CommonUtils.showView(batteryBottom);
        } else {
            CommonUtils.hideView(battery);
            CommonUtils.hideView(batteryBottom);
        }
    }

    public static boolean isFileSortAi() {
        return fileSortAi = store.getBoolean("App", "File.Sort.AI", fileSortAi);
    }

    public static boolean isTouchSoundMute() {
        return touchSoundMute = store.getBoolean("App", "Touch.Sound.Mute", touchSoundMute);
    }

    public static int getPageAni() {
        return pageAni;
    }

    public static void setImagePageMoveScroll(boolean value) {
        imagePageMoveScroll = value;
        store.setBoolean("ImageView", "Page.Move.Scroll", value);
    }

    public static void setBackImageRes(int value) {
        backImageRes = value;
        store.setInt("TextView", "Color.Back.Image.Res", value);
        if (backImageRes > 0) setBackImage("");
    }

    public static void setTitleBatteryShow(boolean value) {
        titleBatteryShow = value;
        store.setBoolean("App", "View.Title.Battery", value);
    }

    public static boolean isFileSortAscending() {
        return fileSortAscending;
    }

    public static boolean isNetworkDownAll() {
        return networkDownAll = store.getBoolean("App", "Network.Down.All", networkDownAll);
    }

    public static int getPageMove() {
        return pageMove;
    }

    public static void setShuffle(boolean value) {
        viewShuffle = value;
        store.setBoolean("ImageView", "View.Shuffle", value);
    }

    public static void setBidiMode(ReadingDirection value) {
        bidiMode = value;
        store.setInt("TextView", "Bidi.Mode", value.getValue());
    }

    public static void setTitleBelow(boolean value) {
        titleBelow = value;
        store.setBoolean("App", "View.Title.Pos", value);
    }

    public static boolean isFileSortExtended() {
        return fileSortExtended;
    }

    public static boolean isNetworkDownWifi() {
        return networkDownWifi = store.getBoolean("App", "Network.Down.Wifi", networkDownWifi);
    }

    public static boolean isPagePrevLine() {
        return pagePrevLine = store.getBoolean("TextView", "Page.PrevLine", pagePrevLine);
    }

    public static void setShufflePage(boolean value) {
        viewShufflePage = value;
        store.setBoolean("ImageView", "View.Shuffle.Page", value);
    }

    public static void setChangeHanja(boolean value) {
        changeHanja = value;
        store.setBoolean("TextView", "Change.Hanja", value);
    }

    public static void updateScreenLayout(Activity activity) {
        int inset = 0;
        titleBarHeight = 0;
        View titleBar = activity.findViewById(com.alvario.easyview.text.R.id.layoutViewTitleBar);
        View titleBarBottom = activity.findViewById(com.alvario.easyview.text.R.id.layoutViewTitleBar_Bottom);
        if (titleBar == null) return;
        if (titleBarBottom == null) return;

        TextView blank = (TextView) titleBar.findViewById(com.alvario.easyview.text.R.id.layoutViewTitleBlank);
        TextView blankBottom = (TextView) titleBarBottom.findViewById(com.alvario.easyview.text.R.id.layoutViewTitleBlank);
        if (blank == null) return;
        if (blankBottom == null) return;

        // Leave room for the display cutout
        if (CommonUtils.hasDisplayCutout()) {
            if (CommonUtils.getCutoutRect().top > 0) {
                inset = CommonUtils.getCutoutRect().top;
            } else if (CommonUtils.getCutoutRect().bottom > 0) {
                inset = CommonUtils.getCutoutRect().bottom;
            }
            if (inset > 0) blank.getLayoutParams().height = inset;
            blankBottom.getLayoutParams().height = inset == 0 ? 4 : inset;
        }

        int mode = getTitleMode();
        boolean below = isTitleBelow();
        if (mode == 0) {
            CommonUtils.hideView(titleBar);
            CommonUtils.hideView(titleBarBottom);
        } else if (mode == 1) {
            if (!below) {
                CommonUtils.showView(titleBar);
                CommonUtils.hideView(titleBarBottom);
            } else {
                CommonUtils.hideView(titleBar);
                CommonUtils.showView(titleBarBottom);
            }
        } else if (!below) {
            CommonUtils.showView(titleBar);
            CommonUtils.hideView(titleBarBottom);
        } else {
            CommonUtils.hideView(titleBar);
            CommonUtils.showView(titleBarBottom);
        }

        if (CommonUtils.isVisible(titleBar)) {
            titleBarHeight = titleBar.getHeight();
        } else if (CommonUtils.isVisible(titleBarBottom)) {
            titleBarHeight = titleBarBottom.getHeight();
        }
    }

    public static FileSearcher.SortOrder getFileSortKey() {
        return fileSortKey;
    }

    public static boolean isNetworkListWifi() {
        return networkListWifi = store.getBoolean("App", "Network.List.Wifi", networkListWifi);
    }

    public static boolean isZoomHorz() {
        return zoomHorz = store.getBoolean("TextView", "Zoom.Horz", zoomHorz);
    }

    public static void setSplitType(ZoomMode value) {
        splitType = value;
        store.setInt("ImageView", "Split.Type", value.getValue());
    }

    public static void setChangeJapan(boolean value) {
        changeJapan = value;
        store.setBoolean("TextView", "Change.Japan", value);
    }

    public static boolean isFileSys() {
        return fileSys;
    }

    public static ConfirmPolicy getFileNextAction() {
        return fileNextAction;
    }

    public static boolean isZoomVert() {
        return zoomVert = store.getBoolean("TextView", "Zoom.Vert", zoomVert);
    }

    public static void setImageTouchReverse(boolean value) {
        imageTouchReverse = value;
        store.setBoolean("ImageView", "Touch.Reverse", value);
    }

    public static void setCharSpace(int value) {
        charSpace = value;
        store.setInt("TextView", "CharSpace", value);
    }

    public static TextParseMode getRubyType() {
        return rubyType = TextParseMode.fromValue(store.getInt("TextView", "Ruby.Type", rubyType.getValue()));
    }

    public static void setTwoPageMode(boolean value) {
        splitTwoPage = value;
        store.setBoolean("ImageView", "Split.TwoPage.Mode", value);
    }

    public static void setFontUse(boolean value) {
        fontUse = value;
        store.setBoolean("TextView", "View.Font.Use", value);
    }

    public static boolean isGestureBright() {
        return gestureBright = store.getBoolean("App", "Gesture.Bright", gestureBright);
    }

    public static String getAppTheme() {
        ThemeManager.setTheme(store.getString("App", "App.Theme", ThemeManager.getTheme()));
        if (ThemeManager.getTheme() == null || ThemeManager.getTheme().isEmpty()) {
            ThemeManager.setTheme("dark");
        }
        return ThemeManager.getTheme();
    }

    public static boolean isChangeRuby() {
        return changeRuby = store.getBoolean("TextView", "Change.Ruby", changeRuby);
    }

    public static void setViewRight(boolean value) {
        viewRight = value;
        store.setBoolean("ImageView", "View.Right", value);
    }

    public static void setFontBold(boolean value) {
        fontBold = value;
        store.setBoolean("TextView", "Font.Bold", value);
    }

    public static boolean isOptionButtonHide() {
        return optionButtonHide = store.getBoolean("App", "Option.Button.Hide", optionButtonHide);
    }

    public static boolean isPageMoveScrollHorz() {
        return pageMoveScrollHorz = store.getBoolean("TextView", "Page.Move.Scroll.Horz", pageMoveScrollHorz);
    }

    public static void setEffectDark(boolean value) {
        effectDark = value;
        store.setBoolean("ImageView", "View.Effect.Dark", value);
    }

    public static void setTextColor(String value) {
        if (value.isEmpty()) return;
        textColor = value;
        store.setString("TextView", "Color.Text", value);
    }

    public static int getOptionButtonPosition() {
        return optionButtonPosition = store.getInt("App", "Option.Button.Position", optionButtonPosition);
    }

    public static boolean isPageMoveScroll() {
        return pageMoveScroll = store.getBoolean("TextView", "Page.Move.Scroll", pageMoveScroll);
    }

    public static void setEffectDarkMore(boolean value) {
        effectDarkMore = value;
        store.setBoolean("ImageView", "View.Effect.Dark.More", value);
    }

    public static void setFontType(int value) {
        fontName = value;
        store.setInt("TextView", "Font.Name", value);
    }

    public static CacheType deviceForPath(Context context, String file) {
        String path = PathHelper.toRealPath(context, file);
        if (!path.startsWith("/")) {
            int index = path.indexOf("/");
            if (index <= 0) return findDevice(path);
            return findDevice(path.substring(0, index));
        }
        return null;
    }

    public static int getOptionButtonTransparency() {
        return optionButtonTransparency = store.getInt("App", "Option.Button.Transparency", optionButtonTransparency);
    }

    public static boolean isScrollSmooth() {
        return scrollSmooth = store.getBoolean("TextView", "Scroll.Smooth", scrollSmooth);
    }

    public static void setEffectGamma(boolean value) {
        effectGamma = value;
        store.setBoolean("ImageView", "View.Effect.Gamma", value);
    }

    public static void setFontScale(int value) {
        fontScale = value;
        store.setInt("TextView", "Font.Scale", value);
    }

    public static boolean isOptionQuickMenu() {
        return optionQuickMenu = store.getBoolean("App", "Option.QuickMenu", optionQuickMenu);
    }

    public static boolean isScreenSplit() {
        return screenSplit = store.getBoolean("TextView", "Screen.Split", screenSplit);
    }

    public static void setEffectGray(boolean value) {
        effectGray = value;
        store.setBoolean("ImageView", "View.Effect.Gray", value);
    }

    public static void setFontShadow(boolean value) {
        fontShadow = value;
        store.setBoolean("TextView", "Font.Shadow", value);
    }

    public static TimerOption getTtsAutoStop() {
        return ttsAutoStop = TimerOption.fromValue(store.getInt("TextView", "TTS.AutoStop", ttsAutoStop.getValue()));
    }

    public static void clearEffects() {
        setEffectReverse(false);
        setEffectGray(false);
        setEffectSepia(false);
        setEffectSharp(false);
        setEffectThick(false);
        setEffectThickMore(false);
        setEffectDark(false);
        setEffectDarkMore(false);
        setEffectGamma(false);
    }

    public static void setFontSize(float value) {
        fontSize = value;
        store.setFloat("TextView", "Font.Size", value);
    }

    public static int getScreenBright(Context context) {
        if ((screenBright = store.getInt("App", "Screen.Bright", screenBright)) < 0 && context != null) {
            try {
                screenBright = getWindowBrightness(context);
            } catch (Exception e) {}
        }
        return screenBright;
    }

    public static int getTtsDelay() {
        return ttsDelay = store.getInt("TextView", "TTS.Delay.Time", ttsDelay);
    }

    public static void setEffectReverse(boolean value) {
        effectReverse = value;
        store.setBoolean("ImageView", "View.Effect.Reverse", value);
    }

    public static void setUserFontPath(String value) {
        fontUser = value;
        store.setString("TextView", "Font.User", CommonUtils.encodeText(value));
    }

    public static boolean isAniGif() {
        return viewAni = store.getBoolean("ImageView", "View.Ani", viewAni);
    }

    public static void saveOriginalBright(Context context) {
        if (context == null) return;
        if (originalBright > 0) return;
        try {
            if (((Activity) context).getWindow() == null) return;
            originalBright = (int) (((Activity) context).getWindow().getAttributes().screenBrightness * 100.0F);
        } catch (Exception e) {}
    }

    public static String getTtsLang() {
        String lang = store.getString("TextView", "TTS.Lang", ttsLang);
        // Older settings stored the language as a number
        if (!lang.isEmpty() && CommonUtils.isNumeric(lang)) {
            switch (lang) {
                case "1": lang = "ko"; break;
                case "2": lang = "en"; break;
                case "3": lang = "ja"; break;
                case "4": lang = "zh"; break;
                case "5": lang = "fr"; break;
                case "6": lang = "it"; break;
                case "7": lang = "es"; break;
                case "8": lang = "ru"; break;
                case "9": lang = "ar"; break;
                case "10": lang = "hi"; break;
                case "11": lang = "vi"; break;
                default: lang = ""; break;
            }
        }
        ttsLang = lang;
        return lang;
    }

    public static void setEffectSepia(boolean value) {
        effectSepia = value;
        store.setBoolean("ImageView", "View.Effect.Sepia", value);
    }

    public static void setViewImage(boolean value) {
        viewImage = value;
        if (!ViewerApp.allowImageToggle()) viewImage = true;
        store.setBoolean("TextView", "View.Image", viewImage);
    }

    public static boolean isScreenBrightUse() {
        boolean use = store.getBoolean("App", "Screen.Bright.Use", screenBrightUse);
        screenBrightUse = use;
        if (use) brightChanged = true;
        return use;
    }

    public static boolean isTtsLangSelect() {
        return ttsLangSelect = store.getBoolean("TextView", "TTS.lang.select", ttsLangSelect);
    }

    public static void setEffectSharp(boolean value) {
        effectSharp = value;
        store.setBoolean("ImageView", "View.Effect.Sharp", value);
    }

    public static void setIndent(boolean value) {
        indent = value;
        store.setBoolean("TextView", "Indent", value);
    }

    public static int getWindowBrightness(Context context) {
        try {
            if (context != null && ((Activity) context).getWindow() != null
                    && ((Activity) context).getWindow().getAttributes().screenBrightness >= 0) {
                return (int) (((Activity) context).getWindow().getAttributes().screenBrightness * 100.0F);
            }
        } catch (Exception e) {}
        return 50;
    }

    public static int getTtsPitch() {
        return ttsPitch = store.getInt("TextView", "TTS.Pitch", ttsPitch);
    }

    public static void setMenuFileTop(boolean value) {
        menuFileTop = value;
        store.setBoolean("App", "Menu.File.Top", value);
    }

    public static void setEffectThick(boolean value) {
        effectThick = value;
        store.setBoolean("ImageView", "View.Effect.Thick", value);
    }

    public static void setIndentSize(int value) {
        if (value < 1) value = 1;
        if (value > 50) value = 50;
        indentSize = value;
        store.setInt("TextView", "Indent.size", value);
    }

    public static int getScreenOrientation() {
        return screenOrientation;
    }

    public static HanjaMode getTtsSpecIgnore() {
        return ttsSpecIgnore = HanjaMode.fromValue(store.getInt("TextView", "TTS.spec.ignore", ttsSpecIgnore.getValue()));
    }

    public static void setNaviBarColor(int value) {
        naviBarColor = value;
        store.setInt("App", "App.NaviBar.Color", value);
    }

    public static void setEffectThickMore(boolean value) {
        effectThickMore = value;
        store.setBoolean("ImageView", "View.Effect.Thick.More", value);
    }

    public static void setLineSpace(int value) {
        lineSpace = value;
        store.setInt("TextView", "LineSpace", value);
    }

    public static boolean isMsgProcess() {
        return msgProcess = store.getBoolean("App", "Msg.Process", msgProcess);
    }

    public static int getTtsSpeed() {
        return ttsSpeed = store.getInt("TextView", "TTS.Speed", ttsSpeed);
    }

    public static void setPendingReset(boolean value) {
        pendingReset = value;
    }

    public static void setViewRotate(int value) {
        // One of -90 (left), 0, 90 (right) and 180 (inverse): two turns left are 180, not -180.
        int rotate = viewRotate = Math.floorMod(value + 90, 360) - 90;
        store.setInt("ImageView", "View.Rotate", rotate);
    }

    public static void setViewLink(boolean value) {
        viewLink = value;
        store.setBoolean("TextView", "View.Link", value);
    }

    public static boolean isTtsStopTel() {
        return ttsStopTel = store.getBoolean("TextView", "TTS.stop.tel", ttsStopTel);
    }

    public static void saveTabPosition(Context context, int index, int pos, String file) {
        saveTempSelection(context, index, pos, file);
        if (index == 0) {
            ViewerApp.selectedPosition = pos;
        }
    }

    public static void setImageKeyVolume(boolean value) {
        imageKeyVolume = value;
        store.setBoolean("ImageView", "Key.Volume", value);
    }

    public static void setMarginHeightText(int value) {
        marginHeightText = value;
        store.setInt("TextView", "Margin.Height", value);
    }

    public static int getAutoScrollTimeText() {
        return autoScrollTimeText = store.getInt("TextView", "AutoScroll.Time", autoScrollTimeText);
    }

    public static TextCleanMode getTextArrange() {
        return changeArrangeType = TextCleanMode.fromValue(store.getInt("TextView", "Change.Arrange.Type", changeArrangeType.getValue()));
    }

    public static void setBackKeyAction(int value) {
        backKeyAction = value;
        store.setInt("App", "Key.Back", value);
    }

    public static void setZoomKeep(boolean value) {
        zoomKeep = value;
        store.setBoolean("ImageView", "Zoom.Keep", value);
    }

    public static void setMarginSplit(int value) {
        marginSplit = value;
        store.setInt("TextView", "Margin.Split", value);
    }

    public static AutoScrollUnit getAutoScrollTypeText() {
        return autoScrollTypeText = AutoScrollUnit.fromValue(store.getInt("TextView", "AutoScroll.Type", autoScrollTypeText.getValue()));
    }

    public static boolean isTextTouchReverse() {
        return textTouchReverse = store.getBoolean("TextView", "Touch.Reverse", textTouchReverse);
    }

    public static void setMarginWidthText(int value) {
        marginWidthText = value;
        store.setInt("TextView", "Margin.Width", value);
    }

    public static boolean isTextBtConnectionKeep() {
        return textBtConnectionKeep = store.getBoolean("TextView", "BT.button.connection.keep", textBtConnectionKeep);
    }

    public static boolean isTrimLeft() {
        return trimLeft = store.getBoolean("TextView", "Trim.Left", trimLeft);
    }

    public static void setDefaultPath(Context context, String file) {
        CacheFileHelper fh = CacheFileHelper.parse(PathHelper.toFilePath(context, file));
        if (fh == null) return;
        String path = fh.getPath();
        fh.setPart(0, fh.isFileEntry() ? CommonUtils.getParentPath(path) : path);
        String saved = defaultPath = PathHelper.toSavePath(context, fh.toString());
        store.setString("App", "Path.Def", CommonUtils.encodeText(saved));
    }

    public static void setModeBw(int value) {
        modeBw = value;
        store.setInt("App", "Mode.BW", value);
    }

    public static void setPageAni(int value) {
        pageAni = value;
        store.setInt("TextView", "Page.Ani", value);
    }

    public static boolean isConfigModified() {
        return store.isModified();
    }

    public static int getMarginCenter() {
        return marginCenter = store.getInt("ImageView", "Margin.Center", marginCenter);
    }

    public static ButtonTypeMapper getTextBtNext() {
        return textBtNext = ButtonTypeMapper.fromValue(store.getInt("TextView", "BT.button.next", textBtNext.getValue()));
    }

    public static boolean isTrimRight() {
        return trimRight = store.getBoolean("TextView", "Trim.Right", trimRight);
    }

    public static void setStorageVisible(boolean value) {
        deviceShow = value;
        store.setBoolean("App", "Device.Show", value);
    }

    public static void setTouchSoundMute(boolean value) {
        touchSoundMute = value;
        store.setBoolean("App", "Touch.Sound.Mute", value);
    }

    public static void setPageMove(int value) {
        pageMove = value;
        store.setInt("TextView", "Page.Move", value);
    }

    public static int getMarginHeight() {
        return marginHeight = store.getInt("ImageView", "Margin.Height", marginHeight);
    }

    public static ButtonTypeMapper getTextBtPlayPause() {
        return textBtPlayPause = ButtonTypeMapper.fromValue(store.getInt("TextView", "BT.button.play_pause", textBtPlayPause.getValue()));
    }

    public static boolean getUnicodeDecimal() {
        return viewUnicodeDecimal = store.getBoolean("TextView", "View.Unicode.Decimal", viewUnicodeDecimal);
    }

    public static void setNetworkDownAll(boolean value) {
        networkDownAll = value;
        store.setBoolean("App", "Network.Down.All", value);
    }

    public static void setPagePrevLine(boolean value) {
        pagePrevLine = value;
        store.setBoolean("TextView", "Page.PrevLine", value);
    }

    public static int getMarginLeft() {
        return marginLeft = store.getInt("ImageView", "Margin.Left", marginLeft);
    }

    public static ButtonTypeMapper getTextBtPrev() {
        return textBtPrev = ButtonTypeMapper.fromValue(store.getInt("TextView", "BT.button.prev", textBtPrev.getValue()));
    }

    public static WritingMode getViewVertical() {
        return viewVertical = WritingMode.fromValue(store.getInt("TextView", "View.Vertical", viewVertical.getValue()));
    }

    public static void setFileHighlight(boolean value) {
        fileHighlight = value;
        store.setBoolean("App", "File.HighLight", value);
    }

    public static void setNetworkDownWifi(boolean value) {
        networkDownWifi = value;
        store.setBoolean("App", "Network.Down.Wifi", value);
    }

    public static void setZoomHorz(boolean value) {
        zoomHorz = value;
        store.setBoolean("TextView", "Zoom.Horz", value);
    }

    public static int getMarginRight() {
        return marginRight = store.getInt("ImageView", "Margin.Right", marginRight);
    }

    public static boolean isTextBtUse() {
        return textBtUse = store.getBoolean("TextView", "BT.use", textBtUse);
    }

    public static boolean isTextKeyVolume() {
        return textKeyVolume = store.getBoolean("TextView", "Key.Volume", textKeyVolume);
    }

    public static void setFileHighlightDone(boolean value) {
        fileHighlightDone = value;
        store.setBoolean("App", "File.HighLight.Done", value);
    }

    public static void setNetworkListWifi(boolean value) {
        networkListWifi = value;
        store.setBoolean("App", "Network.List.Wifi", value);
    }

    public static void setZoomVert(boolean value) {
        zoomVert = value;
        store.setBoolean("TextView", "Zoom.Vert", value);
    }

    public static int getMarginWidth() {
        return marginWidth = store.getInt("ImageView", "Margin.Width", marginWidth);
    }

    public static String getBackColor() {
        return backColor = store.getString("TextView", "Color.Back", backColor);
    }

    public static boolean getWordWrapAlign() {
        return wordWrapAlign = store.getBoolean("TextView", "WordWrap.Align", wordWrapAlign);
    }

    public static void setFileHighlightOld(boolean value) {
        fileHighlightOld = value;
        store.setBoolean("App", "File.HighLight.Old", value);
    }

    public static void setRubyType(TextParseMode value) {
        rubyType = value;
        store.setInt("TextView", "Ruby.Type", value.getValue());
    }

    public static int getImagePageAni() {
        return pageAniImage;
    }

    public static int getBackImageAlpha() {
        return backImageAlpha = store.getInt("TextView", "Color.Back.Image.Alpha", backImageAlpha);
    }

    public static WordWrapType getWordWrapType() {
        return wordWrapType = WordWrapType.fromValue(store.getInt("TextView", "WordWrap.Type", wordWrapType.getValue()));
    }

    public static void setFileIconType(CacheMode value) {
        fileIconType = value;
        store.setInt("App", "File.Icon.Type", value.getValue());
    }

    public static void setChangeRuby(boolean value) {
        changeRuby = value;
        store.setBoolean("TextView", "Change.Ruby", value);
    }

    public static boolean isBackImageBw() {
        return backImageBw = store.getBoolean("TextView", "Color.Back.Image.BW", backImageBw);
    }

    // The view is split into a 3 x 3 grid; column from x, row from y
    public static ViewAction getTouchAction(FileKind kind, int width, int height, MotionEvent event) {
        float x = event.getX();
        float w = width;
        int row = 2;
        int column = x < w / 3.0F ? 0 : event.getX() > w * 2.0F / 3.0F ? 2 : 1;
        float y = event.getY();
        float h = height;
        if (y < h / 3.0F) {
            row = 0;
        } else if (!(event.getY() > h * 2.0F / 3.0F)) {
            row = 1;
        }
        return ViewAction.fromValue(getTouchActionValue(kind, column, row));
    }

    public static void setFileOverwrite(int value) {
        fileOverwrite = value;
        store.setInt("App", "File.Overwrite", value);
    }

    public static void setAppTheme(String theme) {
        ThemeManager.setTheme(theme);
        if (ThemeManager.getTheme() == null || ThemeManager.getTheme().isEmpty()) {
            ThemeManager.setTheme("dark");
        }
        store.setString("App", "App.Theme", ThemeManager.getTheme());
    }

    public static void setPageMoveScrollHorz(boolean value) {
        pageMoveScrollHorz = value;
        store.setBoolean("TextView", "Page.Move.Scroll.Horz", value);
    }

    public static String getBackImageFile() {
        return backImage = store.getString("TextView", "Color.Back.Image", backImage);
    }

    public static int getViewFileSort() {
        return viewFileSort = store.getInt("App", "View.File.Sort", viewFileSort);
    }

    public static void setFileSort(int value) {
        fileSort = value;
        switch (value) {
            case 0:
                fileSortAscending = true;
                fileSortKey = FileSearcher.SortOrder.NAME;
                fileSortExtended = false;
                break;
            case 1:
                fileSortAscending = false;
                fileSortKey = FileSearcher.SortOrder.NAME;
                fileSortExtended = false;
                break;
            case 2:
                fileSortAscending = true;
                fileSortKey = FileSearcher.SortOrder.DATE;
                fileSortExtended = true;
                break;
            case 3:
                fileSortAscending = false;
                fileSortKey = FileSearcher.SortOrder.DATE;
                fileSortExtended = true;
                break;
            case 4:
                fileSortAscending = true;
                fileSortKey = FileSearcher.SortOrder.SIZE;
                fileSortExtended = true;
                break;
            case 5:
                fileSortAscending = false;
                fileSortKey = FileSearcher.SortOrder.SIZE;
                fileSortExtended = true;
                break;
            default:
                break;
        }
        store.setInt("App", "File.Sort", fileSort);
    }

    public static void setOptionButtonHide(boolean value) {
        optionButtonHide = value;
        store.setBoolean("App", "Option.Button.Hide", value);
    }

    public static void setPageMoveScroll(boolean value) {
        pageMoveScroll = value;
        store.setBoolean("TextView", "Page.Move.Scroll", value);
    }

    public static ImageFitMode getColorBackImageMode() {
        return colorBackImageMode = ImageFitMode.fromValue(store.getInt("TextView", "Color.Back.Image.Mode", colorBackImageMode.getValue()));
    }

    public static int getTitleMode() {
        return titleMode;
    }

    public static void setFileSortAi(boolean value) {
        fileSortAi = value;
        store.setBoolean("App", "File.Sort.AI", value);
        FileSortOptions.setSmartSort(fileSortAi);
    }

    public static void setOptionButtonPosition(int value) {
        optionButtonPosition = value;
        store.setInt("App", "Option.Button.Position", value);
    }

    public static void setScrollSmooth(boolean value) {
        scrollSmooth = value;
        store.setBoolean("TextView", "Scroll.Smooth", value);
    }

    public static void updateKeepScreen(Context context, boolean active) {
        try {
            if (getKeepScreen() != 0) {
                int minutes = keepScreenMinutes;
                if (minutes != 0) {
                    if (active) {
                        keepScreenStart = System.currentTimeMillis();
                        CommonUtils.setKeepScreenOn(context, true);
                        return;
                    }
                    // Release the screen after the timeout plus 30 seconds
                    if (minutes > 0 && keepScreenStart > 0L
                            && System.currentTimeMillis() - keepScreenStart >= keepScreenMinutes * 60L * 1000L + 30000L) {
                        CommonUtils.setKeepScreenOn(context, false);
                    }
                    return;
                }
            }
            if (getKeepScreen() != 0 && keepScreenMinutes == 0) {
                keepScreenStart = 0L;
                CommonUtils.setKeepScreenOn(context, true);
            }
        } catch (Exception e) {}
    }

    public static boolean isShuffle() {
        return viewShuffle = store.getBoolean("ImageView", "View.Shuffle", viewShuffle);
    }

    public static int getBackImageRes() {
        return backImageRes = store.getInt("TextView", "Color.Back.Image.Res", backImageRes);
    }

    public static boolean isTitleBatteryShow() {
        return titleBatteryShow;
    }

    public static void setFileSys(boolean value) {
        fileSys = value;
        store.setBoolean("App", "File.Sys", value);
    }

    public static void setOptionButtonTransparency(int value) {
        optionButtonTransparency = value;
        store.setInt("App", "Option.Button.Transparency", value);
    }

    public static void setScreenSplit(boolean value) {
        screenSplit = value;
        store.setBoolean("TextView", "Screen.Split", value);
    }

    public static boolean isShufflePage() {
        return viewShufflePage = store.getBoolean("ImageView", "View.Shuffle.Page", viewShufflePage);
    }

    public static ReadingDirection getBidiMode() {
        return bidiMode = ReadingDirection.fromValue(store.getInt("TextView", "Bidi.Mode", bidiMode.getValue()));
    }

    public static boolean isTitleBelow() {
        return titleBelow;
    }

    public static void setOptionQuickMenu(boolean value) {
        optionQuickMenu = value;
        store.setBoolean("App", "Option.QuickMenu", value);
    }

    public static void setTtsAutoStop(TimerOption value) {
        if (ttsAutoStop == value) return;
        ttsAutoStop = value;
        store.setInt("TextView", "TTS.AutoStop", value.getValue());
    }

    public static ZoomMode getSplitType() {
        return splitType = ZoomMode.fromValue(store.getInt("ImageView", "Split.Type", splitType.getValue()));
    }

    public static boolean isChangeHanja() {
        return changeHanja = store.getBoolean("TextView", "Change.Hanja", changeHanja);
    }

    public static int getOptionBarHeight() {
        return titleBarHeight;
    }

    public static void applyFullScreen(Context context, int mode, boolean immersive) {
        setFullScreen(context, mode);
        boolean fullScreenOn = false;
        boolean hideNavigation = true;
        if (mode != 1) {
            if (mode == 2) {
                immersive = false;
                fullScreenOn = true;
            } else if (mode == 3) {
                fullScreenOn = true;
                hideNavigation = false;
            } else if (mode != 4) {
                immersive = false;
                hideNavigation = false;
            } else {
                fullScreenOn = true;
            }
        } else {
            immersive = false;
            fullScreenOn = true;
            hideNavigation = false;
        }
        CommonUtils.setFullScreenMode(context, fullScreenOn, hideNavigation, immersive);
    }

    public static void setTtsDelay(int value) {
        if (value < 0) value = 0;
        if (value > 2000) value = 2000;
        if (ttsDelay == value) return;
        ttsDelay = value;
        store.setInt("TextView", "TTS.Delay.Time", value);
    }

    public static boolean isMenuFileTop() {
        return menuFileTop = store.getBoolean("App", "Menu.File.Top", menuFileTop);
    }

    public static boolean isImageTouchReverse() {
        return imageTouchReverse = store.getBoolean("ImageView", "Touch.Reverse", imageTouchReverse);
    }

    public static boolean isChangeJapan() {
        return changeJapan = store.getBoolean("TextView", "Change.Japan", changeJapan);
    }

    public static LinearLayout getOptionBar(Activity activity) {
        if (activity == null) return null;
        try {
            LinearLayout layout = (LinearLayout) activity.findViewById(com.alvario.easyview.text.R.id.layoutViewTitleBar);
            LinearLayout layoutBottom = (LinearLayout) activity.findViewById(com.alvario.easyview.text.R.id.layoutViewTitleBar_Bottom);
            if (layout == null) return null;
            if (layoutBottom == null) return null;
            if (CommonUtils.isVisible(layout)) return layout;
            if (CommonUtils.isVisible(layoutBottom)) return layoutBottom;
        } catch (Exception e) {}
        return null;
    }

    public static void setGestureBright(boolean value) {
        gestureBright = value;
        store.setBoolean("App", "Gesture.Bright", value);
    }

    public static void applyScreenBright(Context context) {
        if (Build.VERSION.SDK_INT < 19) return;
        if (context == null) return;
        try {
            saveOriginalBright(context);
            Activity activity = (Activity) context;
            if (activity.getWindow() == null) return;
            int bright = getScreenBright(context);
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            if (isScreenBrightUse()) {
                attributes.screenBrightness = bright / 100.0F;
                activity.getWindow().setAttributes(attributes);
            } else if (brightChanged) {
                attributes.screenBrightness = originalBright;
                activity.getWindow().setAttributes(attributes);
                attributes.screenBrightness = -1.0F;
                activity.getWindow().setAttributes(attributes);
            }
        } catch (Exception e) {}
    }

    public static void setTtsLang(String value) {
        if (ttsLang.equals(value)) return;
        ttsLang = value;
        store.setString("TextView", "TTS.Lang", value);
    }

    public static int getNaviBarColor() {
        return naviBarColor = store.getInt("App", "App.NaviBar.Color", naviBarColor);
    }

    public static boolean isTwoPageMode() {
        return splitTwoPage = store.getBoolean("ImageView", "Split.TwoPage.Mode", splitTwoPage);
    }

    public static int getCharSpace() {
        return charSpace = store.getInt("TextView", "CharSpace", charSpace);
    }

    public static int getTouchActionValue(FileKind kind, int column, int row) {
        ViewAction action = ViewAction.NONE;
        if (row == 0) {
            action = ViewAction.PAGE_PREV;
        } else if (row == 2) {
            action = ViewAction.PAGE_NEXT;
        } else if (row == 1) {
            if (column == 0) {
                action = ViewAction.VIEW_OPTION;
            } else if (column == 2) {
                action = ViewAction.OPTION;
            }
        }
        String section = "ImageView";
        if (kind == FileKind.IMAGE) {
            if (column == 1 && row == 1) action = ViewAction.ZOOM;
        } else {
            section = "TextView";
        }
        int defaultValue = action.getValue();
        String key = String.format(Locale.US, "%s.%d_%d", "Touch", Integer.valueOf(column), Integer.valueOf(row));
        return store.getInt(section, key, defaultValue);
    }

    /** Stores the action of one touch zone under the key getTouchActionValue reads. */
    public static void setTouchActionValue(FileKind kind, int column, int row, int value) {
        String section = kind == FileKind.IMAGE ? "ImageView" : "TextView";
        String key = String.format(Locale.US, "%s.%d_%d", "Touch", Integer.valueOf(column), Integer.valueOf(row));
        store.setInt(section, key, value);
    }

    /** App password protection on or off. */
    public static boolean isProtectUse() {
        return store.getBoolean("App", "Protect.Use", false);
    }

    public static void setProtectUse(boolean value) {
        store.setBoolean("App", "Protect.Use", value);
    }

    public static void setAniGif(boolean value) {
        viewAni = value;
        store.setBoolean("ImageView", "View.Ani", value);
    }

    public static void setScreenBright(Context context, int value) {
        if (value < 0) value = getScreenBright(context);
        if (value > 100) value = 100;
        if (value < 0) value = 0;
        screenBright = value;
        store.setInt("App", "Screen.Bright", value);
        applyScreenBright(context);
    }

    public static void setTtsLangSelect(boolean value) {
        ttsLangSelect = value;
        store.setBoolean("TextView", "TTS.lang.select", value);
    }

    public static boolean isPendingReset() {
        return pendingReset;
    }

    public static boolean isViewRight() {
        return viewRight = store.getBoolean("ImageView", "View.Right", viewRight);
    }

    public static boolean isFontUse() {
        return fontUse = store.getBoolean("TextView", "View.Font.Use", fontUse);
    }

    public static void setScreenBrightUse(Context context, boolean value) {
        screenBrightUse = value;
        store.setBoolean("App", "Screen.Bright.Use", value);
        applyScreenBright(context);
    }

    public static void setTtsPitch(int value) {
        if (value < 50) value = 50;
        if (value > 200) value = 200;
        if (ttsPitch == value) return;
        ttsPitch = value;
        store.setInt("TextView", "TTS.Pitch", value);
    }

    public static void setExtraOption(String value) {
    }

    private static String getDefaultConfigName() {
        return "easyview.ezvcfg";
    }
}

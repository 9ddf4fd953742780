package com.alvario.easyview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.settings.AppBootstrap;
import com.alvario.easyview.settings.BannerAdManager;
import com.alvario.easyview.settings.ButtonStyler;
import com.alvario.easyview.settings.ColorPalette;
import com.alvario.easyview.settings.ConfirmPolicy;
import com.alvario.easyview.settings.ContentKind;
import com.alvario.easyview.settings.DialogType;
import com.alvario.easyview.settings.FileOperation;
import com.alvario.easyview.settings.PasswordHelper;
import com.alvario.easyview.settings.PathUtil;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.remote.DeviceRequest;
import com.alvario.easyview.remote.DropboxSupport;
import com.alvario.easyview.remote.FtpSupport;
import com.alvario.easyview.remote.GoogleDriveSupport;
import com.alvario.easyview.remote.NetTransfer;
import com.alvario.easyview.remote.OneDriveSupport;
import com.alvario.easyview.remote.SftpSupport;
import com.alvario.easyview.remote.SmbSupport;
import com.alvario.easyview.remote.WebDavSupport;
import com.alvario.easyview.pathlist.DeviceListView;
import com.alvario.easyview.pathlist.PathListAdapter;
import com.alvario.easyview.pathlist.PathListController;
import com.alvario.easyview.pathlist.SelectConstants;
import com.alvario.easyview.other.RenameDialog;
import com.alvario.easyview.other.SortDialog;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CacheType;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.FileListAdapter;
import com.alvario.ezlib.FileSearcher;
import com.alvario.ezlib.FileTypes;
import com.alvario.ezlib.ImageIndex;
import com.alvario.ezlib.PermissionRequester;
import com.alvario.ezlib.SearchMode;
import com.alvario.ezlib.TaskRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Main screen. */
/** Responsibilities:
 *  - Launch, pause, resume, and destroy the app.
 *  - Open files and folders.
 *  - Manage the SD, History, Favorites, Bookmarks, and Find tabs.
 *  - Run cloud devices like FTP, SFTP, and Google Drive.
 *  - Show popups, previews, and image or text viewers.
 */
public class actMain extends AppCompatActivity
{
    // Banner layouts
    private LinearLayout bannerLayer;
    /**
     * Two banner containers, one on the main screen and one inside the in-screen dialog.
     * bannerLayer points at whichever one is active, and updateBannerVisibility moves it to the
     * dialog container while dialogVisible is true.
     */
    private LinearLayout bannerMainLayout;
    private LinearLayout bannerDialogLayout;
    /**
     * Controller for the remote device strip. It is built in setupFileLists, so it is null before
     * that, which is why refreshDeviceList checks it.
     */
    private DeviceListView deviceAdapter;
    /**
     * Breadcrumb list for the folder tab; setCurrentPath fills it with one entry per path segment,
     * and a tap on an entry goes to onPathClick.
     */
    private PathListController pathAdapter;
    /**
     * The Bundle passed to onCreate. When it is non-null the activity is being recreated, and
     * openLastFileOnStart then returns without opening any file.
     */
    private Bundle savedState;

    // Local settings
    private final Activity activity = this;
    /**
     * Search results in the order they arrived. Message 80001 appends to it, btnFile_FindClick
     * clears it, and openFindResults replays it when the Find tab is opened with an empty list.
     */
    private final List<String> pendingFiles = new ArrayList<>();
    /**
     * Paths picked for copy, move or removal from a list. It is filled before launchSelectFolder
     * or a batch menu runs, and read again when the folder picker returns.
     */
    private final List<String> clipboardPaths = new ArrayList<>();
    /**
     * Names already added during the current search. Message 80001 stores 1 for each name it adds
     * and skips a name whose stored value is already 1, so a result reported twice appears once.
     */
    private final ImageIndex pathStore = new ImageIndex();
    /**
     * Search runner for the Find tab. Its selected index serves as the result cap:
     * btnFile_FindClick sets it to 1000, and message 80001 cancels the search once the list holds
     * that many rows.
     */
    private final FileSearcher findState = new FileSearcher();

    /**
     * Banner ad manager for both containers; it is paused in onPause, resumed in onResume and
     * destroyed in onDestroy.
     */
    private final BannerAdManager bannerController = new BannerAdManager(this);
    // Registered while the activity is created, as a launcher must be.
    private final ActivityResultLauncher<Intent> selectFolderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSelectFolderResult(result));
    /**
     * Called when the options screen returns. Posting 1999 makes handleMessage reapply the theme
     * and colors and then post 2001 to refresh the visible list. Any exception is ignored, so a
     * failed post leaves the old colors.
     */
    private final ActivityResultLauncher<Intent> optionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                try
                {
                    //***** 색상 재로딩
                    ViewerFacade.postMessage(1999);
                }
                catch (Exception ignored)
                {

                }
            });
    /**
     * One adapter per list view, in the same order as fileListViews, so a list's index equals its
     * tab index: 0 folder, 1 history, 2 favorites, 3 bookmarks, 4 find.
     */
    private final List<FileListAdapter> fileLists = new ArrayList<>();
    private final List<ExpandableListView> fileListViews = new ArrayList<>();
    /**
     * Filter for the Favorites tab. openFavorites skips entries whose isFileEntry() is true in
     * favFolder mode and skips the others in favFile mode.
     */
    FavorMode favorMode = FavorMode.favAll;
    /**
     * Type of the device form shown last. btnDeviceAdd_OkClick gives this type to the device it
     * builds, and onHost_Help_ButtonClick picks the help page by it.
     */
    private CacheType.ScanLevel deviceType = CacheType.ScanLevel.FTP;
    /**
     * Created once by requestPermissions. While it is null, hasPermissions reports true.
     */
    private PermissionRequester permissionRequester = null;
    private Handler handler = null;
    /**
     * Set when the activity was started to open a file. openFile passes its previous value as the
     * last argument of openWithType and holds it false for the length of that call.
     */
    private boolean openingFile = false;
    /**
     * Lets refreshStorageState redo its UI refresh once. onSaveInstanceState clears it, and a
     * store that is not ready also forces the refresh.
     */
    private boolean storageChecked = false;
    /**
     * onKeyUp acts on Back only when this flag is set, which happens in onKeyDown. A key-up
     * without a matching key-down here, or one that follows a handled long press, falls through to
     * the superclass.
     */
    private boolean keyDownSeen = false;
    /**
     * Time of the previous Back press, used by the double-press exit mode (back key action 3).
     */
    private long lastBackTime = 0L;

    // Tabs and selection
    private int deviceIndex = -1;
    /**
     * Time of the last accepted reload. btnToolBar_ReloadClick ignores taps within 500 ms of it,
     * and messages 5010 and 5019 also set it so a tap right after those restores is ignored.
     */
    private long lastReloadTime = 0L;
    /**
     * True while no search runs and the button reads Find. btnFile_FindClick sets it to false when
     * it starts a search, and message 80002 sets it back to true.
     */
    private boolean findRunning = true;
    /**
     * Text highlighted in rows by bindFileRow. It comes from the search box, from
     * FileSearcher.keywords when the Find tab opens, and is cleared on the other tabs.
     */
    private String findText = "";
    /**
     * Position in the arrFindType array: 0 searches file names, 1 contents, 2 both. The default is
     * 2.
     */
    private int findTypeIndex = 2;
    /**
     * Expand state of the Find tree; btnFind_ExpandClick flips it and updateFindExpandLabel shows
     * it.
     */
    private boolean findTreeExpanded = true;
    /**
     * Expand state of the Bookmarks tree; btnExpandClick flips it and openBookmarks applies it.
     */
    private boolean treeExpanded = true;

    // Dialogs
    private boolean dialogVisible = false;
    /**
     * Which in-screen dialog was shown last. While it is APP_EXIT, taps on the blank area or the
     * main area do nothing, so the exit question cannot be dismissed or turned into a file open by
     * accident.
     */
    private DialogType dialogType = DialogType.APP_EXIT;
    /**
     * File the open dialogs refer to. showFileDialog clears it first and sets it only when the
     * name parses, and the dialog buttons pass it to openFile.
     */
    private String dialogPath = "";

    // Tab menu layouts (top and bottom)
    private LinearLayout topMenuFile = null;
    /**
     * Each tab has its own toolbar, placed twice: once in the top container and once in the bottom
     * one. switchTab shows the pair matching tabIndex and hides the other four.
     */
    private LinearLayout topMenuHistory = null;
    private LinearLayout topMenuFavor = null;
    private LinearLayout topMenuBookmark = null;
    private LinearLayout topMenuFind = null;
    /**
     * Bottom copies of the five tab toolbars. setMenuPosition decides which container, top or
     * bottom, is visible at all.
     */
    private LinearLayout fileMenuFile = null;
    private LinearLayout fileMenuHistory = null;
    private LinearLayout fileMenuFavor = null;
    private LinearLayout fileMenuBookmark = null;
    private LinearLayout fileMenuFind = null;

    // Remove runtime device state
    private void resetSession()
    {
        // Releases the session held by the shared download state. It runs before a device change,
        // on every tab switch, and when going up from a local folder; any exception is ignored, so
        // a failed release does not stop the caller.
        try
        {
            ViewerFacade.getDownloadState().releaseSession(this);
        }
        catch (Exception ignored)
        {
        }
    }

    // Handle command messages with codes from 5000 up
    private boolean dispatchCommand(int what)
    {
        // Handles result codes from 5000 up and returns true when handled. Codes below 5000 return
        // false at once, so handleMessage can pass every code here. 5031 and 5071 update the
        // status yet return false; any exception also returns false. An unknown code of 5000 or
        // more takes the default branch, which resets the options and closes the download layer.
        if (what < 5000)
        {
            return false;
        }

        try
        {
            switch (what)
            {
                // 5000 is acknowledged with no action.
                case 5000:
                    return true;

                // Removes any toast still on screen.
                case 5001:
                    CommonUtils.cancelToast();
                    return true;

                // Toasts that a connection is being made; 5003 toasts that work is still running.
                case 5002:
                    CommonUtils.showToast(this, R.string.msg_wait_connect);
                    return true;

                case 5003:
                    CommonUtils.showToast(this, R.string.msg_alarm_working);
                    return true;

                // Restores the default options and closes the download layer, the same pair of
                // calls used by several end-of-task codes below.
                case 5004:
                {
                    ViewerFacade.applyDefaultOptions(this);
                    ViewerFacade.cancelDownloadLayer(this);
                    return true;
                }

                case 5009:
                    refreshDeviceList();
                    return true;

                // Restores a list saved in the download state under "file_list" and
                // "file_list_path". When the list is missing nothing is restored, but the code
                // still counts as handled.
                case 5010:
                {
                    lastReloadTime = System.currentTimeMillis();
                    String restorePath = ViewerFacade.getDownloadState().getStringValue("file_list_path");
                    List<String> restoreFiles = ViewerFacade.getDownloadState().getStringList("file_list");
                    if (restoreFiles != null)
                    {
                        // The list is shown on the folder tab, so the tab is switched first.
                        switchTab(0, false);
                        FileListHelper.SortMode sortMode = FileListHelper.SortMode.NONE;
                        // Listings from a device are sorted here, while local lists are shown in
                        // the order they were saved.
                        if (PathUtil.isDevicePath(this, restorePath))
                        {
                            sortMode = FileListHelper.SortMode.SORT;
                        }
                        FileListHelper.openList(this, currentFileList(), restoreFiles, sortMode);
                        ViewerFacade.currentDirectory = restorePath;
                        setCurrentPath(restorePath);
                        // Only local paths are remembered as the last folder of internal SD,
                        // external SD or USB, so the storage buttons reopen them. Device paths
                        // never become one of these saved paths.
                        if (!PathUtil.isDevicePath(this, ViewerFacade.currentDirectory))
                        {
                            if (CommonUtils.isSdCardPath(this, ViewerFacade.currentDirectory))
                            {
                                ViewerFacade.savedSdPath = ViewerFacade.currentDirectory;
                            }
                            else if (CommonUtils.isExtSdPath(this, ViewerFacade.currentDirectory))
                            {
                                ViewerFacade.savedExtSdPath = ViewerFacade.currentDirectory;
                            }
                            else if (CommonUtils.isUsbPath(this, ViewerFacade.currentDirectory))
                            {
                                ViewerFacade.savedUsbPath = ViewerFacade.currentDirectory;
                            }
                        }
                    }
                    return true;
                }

                // Handles a listing that failed. On the folder tab it picks another folder to
                // list; on other tabs it only resets the options and closes the download layer.
                case 5019:
                    lastReloadTime = System.currentTimeMillis();
                    ViewerFacade.applyDefaultOptions(this);
                    ViewerFacade.cancelDownloadLayer(this);
                    if (ViewerFacade.tabIndex == 0)
                    {
                        // Fall back from the current folder to the saved, default and start paths, then to the SD card
                        String defaultPath = ViewerFacade.currentDirectory;
                        // Each check turns "/" or a device path into an empty string, so the next
                        // source is tried. For example, a currentDirectory of "/" becomes empty,
                        // and savedSdPath is used when it is a local folder.
                        if (defaultPath.equals("/") || PathUtil.isDevicePath(this, defaultPath)) defaultPath = "";
                        if (defaultPath.isEmpty()) defaultPath = ViewerFacade.savedSdPath;
                        if (defaultPath.equals("/") || PathUtil.isDevicePath(this, defaultPath)) defaultPath = "";
                        if (defaultPath.isEmpty()) defaultPath = ViewerFacade.getDefaultPath(this);
                        if (defaultPath.equals("/") || PathUtil.isDevicePath(this, defaultPath)) defaultPath = "";
                        if (defaultPath.isEmpty()) defaultPath = ViewerFacade.getDefaultPath();
                        if (defaultPath.equals("/") || PathUtil.isDevicePath(this, defaultPath)) defaultPath = "";
                        if (defaultPath.isEmpty()) defaultPath = CommonUtils.getStoragePath(this, "#SD");
                        // The last step replaces "/" or a device path with the internal SD path
                        // instead of clearing it, so the chain always ends on a path.
                        if (defaultPath.equals("/") || PathUtil.isDevicePath(this, defaultPath)) defaultPath = CommonUtils.getStoragePath(this, "#SD");
                        // The folder that just failed is not listed again: the SD card instead,
                        // and nothing more when that was the one that failed.
                        if (PathUtil.resolvePath(this, PathUtil.toLocalPath(this, defaultPath)).equals(listingPath)) defaultPath = CommonUtils.getStoragePath(this, "#SD");
                        // listingPath is set by navigateTo. If the fallback resolves to the folder
                        // that just failed, nothing is listed, which stops a fail, 5019, list
                        // again loop.
                        if (!PathUtil.resolvePath(this, PathUtil.toLocalPath(this, defaultPath)).equals(listingPath)) navigateTo(PathUtil.toLocalPath(this, defaultPath));
                    }
                    return true;

                // Reloads the current tab and keeps the selected row when it can.
                case 5020:
                    reloadList();
                    return true;

                case 5029:
                    ViewerFacade.applyDefaultOptions(this);
                    ViewerFacade.cancelDownloadLayer(this);
                    return true;

                // A deletion has finished. The deleted paths are read from "file_list", the count
                // keys are dropped, and each path is removed from history and favorites with the
                // last argument false; then the list reloads and a toast confirms.
                case 5030:
                    ViewerFacade.closeDownloadPanel(this);
                    List<String> fileList = ViewerFacade.getDownloadState().getStringList("file_list");
                    ViewerFacade.getDownloadState().removeKey("file_count_all");
                    ViewerFacade.getDownloadState().removeKey("file_count");
                    for (String path : fileList)
                    {
                        CacheFileHelper fileEntry = CacheFileHelper.parse(path);
                        // Paths that do not parse are skipped, so they stay in history and
                        // favorites.
                        if (fileEntry == null) continue;

                        ViewerFacade.removeHistory(this, path, false);
                        ViewerFacade.removeFavorite(this, path, fileEntry.isFileEntry(), false);
                    }
                    reloadList();
                    CommonUtils.showToast(this, R.string.msg_file_del);
                    return true;

                // Returning false here makes handleMessage return false too; a Handler.Callback
                // that returns false lets the Handler's own handleMessage run, which does nothing
                // for a plain Handler.
                case 5031:
                    ViewerFacade.updateDownloadStatus(this);
                    return false;

                case 5032:
                    ViewerFacade.applyDefaultOptions(this);
                    ViewerFacade.closeDownloadPanel(this);
                    return true;

                case 5033:
                    ViewerFacade.updateDownloadStatus(this);
                    return true;

                case 5039:
                    ViewerFacade.applyDefaultOptions(this);
                    ViewerFacade.closeDownloadPanel(this);
                    return true;

                // A download finished. The file name comes from the download state's result
                // intent; when it parses, it becomes the selected path and a status message
                // carrying it goes to the handler.
                case 5040:
                    ViewerFacade.cancelDownloadLayer(this);
                    String completeFilePath = ViewerFacade.getDownloadState().getResultIntent().getStringExtra("file_name");
                    if (completeFilePath != null && !completeFilePath.isEmpty())
                    {
                        if (CacheFileHelper.parse(completeFilePath) != null)
                        {
                            ViewerFacade.selectedPath = completeFilePath;
                            ViewerFacade.sendStatusMessage(handler, completeFilePath);
                        }
                    }
                    return true;

                // Starts the download progress display.
                case 5041:
                    ViewerFacade.startDownloadDisplay(this);
                    return true;

                // The three end codes share one path: reset options, close the layer, then reload
                // every row of the current list so changed files show.
                case 5042:
                case 5048:
                case 5049:
                    ViewerFacade.applyDefaultOptions(this);
                    ViewerFacade.cancelDownloadLayer(this);
                    currentFileList().reloadAll();
                    return true;

                // Updates the progress shown in the download layer.
                case 5043:
                    ViewerFacade.updateDownloadProgress(this);
                    return true;

                // Copy finished: stops and closes the transfer panel and toasts the copy message.
                // 5060 below does the same.
                case 5050:
                    ViewerFacade.closeAndStopDownload(this);
                    CommonUtils.showToast(this, R.string.msg_file_copy);
                    return true;

                case 5051:
                    ViewerFacade.finishDownloadDisplay(this);
                    return true;

                // End codes that stop the transfer and reload every row of the current list.
                case 5052:
                case 5059:
                case 5062:
                    ViewerFacade.applyDefaultOptions(this);
                    ViewerFacade.closeAndStopDownload(this);
                    currentFileList().reloadAll();
                    return true;

                // Updates the upload display; 5063 does the same.
                case 5053:
                    ViewerFacade.updateUploadDisplay(this);
                    return true;

                case 5060:
                    ViewerFacade.closeAndStopDownload(this);
                    CommonUtils.showToast(this, R.string.msg_file_copy);
                    return true;

                case 5061:
                    ViewerFacade.finishDownloadDisplay(this);
                    return true;

                case 5063:
                    ViewerFacade.updateUploadDisplay(this);
                    return true;

                case 5069:
                    ViewerFacade.applyDefaultOptions(this);
                    ViewerFacade.closeAndStopDownload(this);
                    currentFileList().reloadAll();
                    return true;

                // A move finished. History, favorites and bookmarks are refreshed before the
                // reload because moved paths may appear in them.
                case 5070:
                    ViewerFacade.closeDownloadPanel(this);
                    ViewerFacade.refreshHistory(this);
                    ViewerFacade.refreshFavorites(this);
                    ViewerFacade.refreshBookmarks(this);
                    CommonUtils.showToast(this, R.string.msg_file_move);
                    reloadList();
                    return true;

                // Updates the status but returns false, like 5031.
                case 5071:
                    ViewerFacade.updateDownloadStatus(this);
                    return false;

                case 5072:
                case 5079:
                    ViewerFacade.applyDefaultOptions(this);
                    ViewerFacade.closeDownloadPanel(this);
                    return true;

                case 5073:
                    ViewerFacade.updateDownloadStatus(this);
                    return true;

                case 5102:
                    ViewerFacade.applyDefaultOptions(this);
                    ViewerFacade.cancelDownloadLayer(this);
                    return true;

                // A large code that still passes the 5000 test. The list redraws first when there
                // is one, then the usual reset runs.
                case 25039:
                    if (currentFileList() != null)
                    {
                        currentFileList().refreshList();
                    }
                    ViewerFacade.applyDefaultOptions(this);
                    ViewerFacade.cancelDownloadLayer(this);
                    return true;

                // Any other code of 5000 or more is treated as the end of a task: options reset,
                // download layer closed.
                default:
                    ViewerFacade.applyDefaultOptions(this);
                    ViewerFacade.cancelDownloadLayer(this);
                    return true;
            }
        }
        catch (Exception ignored)
        {
        }

        return false;
    }

    /**
     * All popup dismiss listeners forward to onNoActionClick with a null view, so closing a popup
     * without a choice changes nothing.
     */
    private void onFileDeleteDismiss(PopupMenu popup)
    {
        onNoActionClick(null);
    }

    /**
     * Adapter of the visible tab. fileListAt falls back to the first adapter for an index out of
     * range, and returns null only before setupFileLists has built any.
     */
    private FileListAdapter currentFileList()
    {
        return fileListAt(ViewerFacade.tabIndex);
    }

    /**
     * Returns the adapter at the index, or the first one when the index is out of range or the
     * lookup throws. For example, index 7 with five adapters returns the folder list.
     */
    private FileListAdapter fileListAt(int index)
    {
        try
        {
            if (index >= 0 && index < fileLists.size() && fileLists.size() > 0)
            {
                return fileLists.get(index);
            }
        }
        catch (Exception ignored)
        {
        }
        if (fileLists.size() > 0) return fileLists.get(0);
        return null;
    }

    /**
     * Handles the selection popup built by onFileSelect: 30 selects all rows, 31 clears the
     * selection, 32 inverts it. It returns true for any id, so the click always counts as handled.
     */
    private boolean onFileSelectItem(MenuItem menu)
    {
        switch (menu.getItemId())
        {
            case 30:
                onFileSelectAll(null);
                break;
            case 31:
                onFileSelectNone(null);
                break;
            case 32:
                onFileSelectReversal(null);
                break;
        }
        return true;
    }

    /**
     * Hides the multi-select bar and turns off check boxes on all five lists, not just the visible
     * one, so no tab keeps a hidden selection.
     */
    private void hideFileDelMenu()
    {
        CommonUtils.hideView(findViewById(R.id.layoutFileMenu_Del));

        for (FileListAdapter fileList : fileLists)
        {
            fileList.setShowChecks(false);
        }
    }

    /**
     * Load banner ads.
     */
    private void setupBanner()
    {
        // Ads are suppressed in the text edition. Both containers are attached; when an ad becomes
        // ready, updateBannerVisibility chooses where it shows. bindMenus, onConfigurationChanged
        // and onResume call this method.
        bannerController.setAdsSuppressed(ViewerFacade.isTextEdition());
        bannerMainLayout = (LinearLayout) findViewById(R.id.layoutBannerMain_Main);
        bannerDialogLayout = (LinearLayout) findViewById(R.id.layoutBannerMain_Dialog);
        bannerLayer = bannerMainLayout;
        bannerController.attachBanner(bannerLayer);
        bannerController.attachBanner(bannerDialogLayout);
        bannerController.initializeWithListener(this, new BannerAdManager.BannerListener()
        {
            @Override
            public void onAdReady(ViewGroup target)
            {
                updateBannerVisibility();
            }

            @Override
            public void onAdFailed(ViewGroup target)
            {
            }
        });
        bannerController.loadAll(this);
    }

    /**
     * Same as the other dismiss handlers: nothing happens when the popup closes.
     */
    private void onFileSelectDismiss(PopupMenu popup)
    {
        onNoActionClick(null);
    }

    /**
     * When the runtime store is not ready, it is initialized again and the refresh is forced.
     * Otherwise the button color, search type label, view settings, status bar, theme, storage
     * panel and device strip are refreshed only on the first call after storageChecked was
     * cleared. onResume therefore pays for this only after a save or a lost store.
     */
    private void refreshStorageState()
    {
        if (!ViewerFacade.isStoreReady())
        {
            storageChecked = false;
            ViewerFacade.initRuntime(this);
        }
        if (storageChecked) return;
        storageChecked = true;
        Button btnSD = (Button) findViewById(R.id.btnToolBar_SD);
        if (btnSD != null) btnSD.setTextColor(Color.parseColor("#FFFFFFFF"));
        updateFindTypeLabel();
        ViewerFacade.refreshViewSettings(this);
        ViewerFacade.refreshStatusBar(this);
        // false skips the custom colors when the theme is black; see applyTheme.
        applyTheme(false);
        updateStorageVisibility();
        refreshDeviceList();
    }

    /**
     * Hides the sort and main dialog layers and marks no dialog as open. Unlike dismissDialogs it
     * also leaves the delete bar alone and reports nothing back.
     */
    private void hideDialogs()
    {
        dialogVisible = false;
        updateBannerVisibility();

        CommonUtils.setVisible((LinearLayout) findViewById(R.id.layerDialog_FileSort), false);
        CommonUtils.setVisible((LinearLayout) findViewById(R.id.layerDialog), false);
    }

    /**
     * Releasing Enter in the search box acts like the Find button. Only ACTION_UP is handled, so
     * one key press starts one search instead of one for the down and one for the up.
     */
    private boolean onFindKey(View v, int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
        {
            btnFile_FindClick(v);
            return true;
        }
        return false;
    }

    /**
     * The Handler takes the looper of the calling thread; onCreate runs on the main thread, so
     * messages are handled there. ViewerFacade gets it as the primary handler, and handleMessage
     * and showFileViewer register it again.
     */
    private void initHandler()
    {
        handler = new Handler(msg -> handleMessage(msg));
        ViewerFacade.setPrimaryHandler(handler);
    }

    /**
     * Last File Open
     */
    private void openLastFileOnStart()
    {
        // Runs once startup may proceed. A path or file passed in the launching intent wins;
        // otherwise the last history entry may be offered. Option 1 asks first, option 2 opens at
        // once, and any other value does nothing. openLastDone keeps this to once until onDestroy
        // clears it when finishing. Exceptions are ignored.
        try
        {
            ViewerFacade.initDone = true;
            // initDone is set before this return, so a recreated activity is still marked started
            // even though it opens no file.
            if (savedState != null) return;

            hideDialogs();
            String loadPath = CommonUtils.getIntentPath(this);
            if (loadPath == null || loadPath.isEmpty())
            {
                loadPath = CommonUtils.getIntentFile(this);
            }
            if (loadPath != null && !loadPath.isEmpty())
            {
                openingFile = true;
                // Queued tasks are cancelled before the file open starts.
                TaskRunner.cancelAll();
                openFile(loadPath);
                return;
            }

            // The history offer is made at most once per process run; a file from the intent above
            // is opened every time.
            if (ViewerFacade.openLastDone) return;
            CacheFileHelper entry = ViewerFacade.getLastHistory();
            if (entry == null) return;

            loadPath = entry.toString();
            ViewerFacade.openLastDone = true;
            int option = ViewerFacade.getFileStartup();
            switch (option)
            {
                case 1:
                    showFileDialog(DialogType.OPEN_LAST, loadPath);
                    break;
                case 2:
                    TaskRunner.cancelAll();
                    openFile(loadPath);
                    break;
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Builds one adapter per list view in the order bindMenus added them, so adapter index equals
     * tab index. fileLists is cleared first, so running this again does not add a second set. The
     * listener forwards list events to the activity's methods. The device strip and breadcrumb
     * controllers are built at the end, after the lists.
     */
    private void setupFileLists()
    {
        fileLists.clear();
        for (ExpandableListView listView : fileListViews)
        {
            FileListAdapter helper = new FileListAdapter(this, listView, false, R.layout.lv_file_list, R.layout.lv_file_list);
            helper.setListener(new FileListAdapter.Listener()
            {
                @Override
                public void onFileListExpanded(FileListAdapter helper, String groupPath, boolean groupExpand, List<String> childList, HashMap<String, List<String>> childMap)
                {
                    actMain.this.onFileListExpanded(helper, groupPath, groupExpand, childList, childMap);
                }

                @Override
                public boolean onFileItemClick(FileListAdapter helper, View v, String group, int groupPosition, long groupId)
                {
                    // Group header rows are not opened by a click; false leaves the event to the
                    // list.
                    if (helper.isGroupRow(groupPosition))
                    {
                        return false;
                    }
                    return actMain.this.onFileItemClick(helper, v, group, groupPosition, groupId);
                }

                @Override
                public boolean onFileGroupMenu(FileListAdapter helper, View v, String group, int groupPosition, int childPosition, long childId)
                {
                    try
                    {
                        // Rows on the Find tab have no context menu.
                        if (ViewerFacade.tabIndex == 4) return false;

                        //**** show item menu
                        int flatPos = helper.getFlatPosition(groupPosition, childPosition);
                        // Group and child positions are turned into one flat position, which
                        // showFileMenu stores as ViewerFacade.selectedPosition.
                        return actMain.this.showFileMenu(helper, v, group, flatPos, childId);
                    }
                    catch (Exception e)
                    {
                        return false;
                    }
                }

                @Override
                public boolean onFileItemLongClick(FileListAdapter helper, View v, String group, int groupPosition, long groupId)
                {
                    try
                    {
                        if (ViewerFacade.tabIndex == 4) return false;
                        // On tabs 0 to 3 a long press opens the multi-select bar, unless the list
                        // is still loading; on any other tab it closes the bar. It returns false
                        // in every case, so the event is not marked as consumed.
                        if (ViewerFacade.tabIndex == 0 || ViewerFacade.tabIndex == 1 || ViewerFacade.tabIndex == 2 || ViewerFacade.tabIndex == 3)
                        {
                            if (!isBusy())
                            {
                                // show delete menu
                                showFileDelMenuBar();
                            }
                        }
                        else
                        {
                            onFileDelClose(v);
                        }
                    }
                    catch (Exception ignored)
                    {
                    }

                    return false;
                }

                @Override
                public void bindGroupViewWithIcon(FileListAdapter helper, String group, int groupPosition, boolean groupExpand, View convertView, ViewGroup parentView)
                {
                    actMain.this.bindGroupViewWithIcon(helper, group, groupPosition, groupExpand, convertView, parentView);
                }

                @Override
                public void bindGroupView(FileListAdapter helper, String group, int groupPosition, int childPosition, boolean groupExpand, View convertView, ViewGroup parentView)
                {
                    actMain.this.bindGroupView(helper, group, groupPosition, childPosition, groupExpand, convertView, parentView);
                }

                @Override
                public boolean onFileGroupLongClick(FileListAdapter helper, View v, String group, int groupPosition, int childPosition, long childPositionId)
                {
                    return actMain.this.onFileGroupLongClick(helper, v, group, groupPosition, childPosition, childPositionId);
                }

                @Override
                public boolean onFileHeaderClick(FileListAdapter helper, View v, String group)
                {
                    return false;
                }

            });
            fileLists.add(helper);
        }
        // Shows only the list of the current tab and sets both expand labels before any list is
        // filled.
        updateTabViews(ViewerFacade.tabIndex);
        updateExpandLabel();
        updateFindExpandLabel();
        // The device strip reports taps to onDeviceClick and long presses to onDeviceLongClick.
        RecyclerView deviceListView = (RecyclerView) findViewById(R.id.lvDevice);
        SelectConstants selectConstants = new SelectConstants();
        deviceAdapter = new DeviceListView(this, deviceListView, selectConstants);
        deviceAdapter.setItemClickListener((view, pos, id) -> onDeviceClick(view, pos, id));
        deviceAdapter.setOnItemLongClick((view, pos, id) -> onDeviceLongClick(view, pos, id));
        // Breadcrumb taps go to onPathClick, which acts only on the folder tab.
        RecyclerView pathListView = (RecyclerView) findViewById(R.id.lvCurPath);
        PathListAdapter pathListAdapter = new PathListAdapter();
        pathAdapter = new PathListController(this, pathListView, pathListAdapter);
        pathAdapter.setItemClickListener((v, pos, id) -> onPathClick(v, pos, id));
    }

    /**
     * Device Move Up
     */
    private void moveDeviceUp(String id, View v)
    {
        // Swaps a device with the one above it in ViewerFacade.getDevices(), finding it by seq
        // rather than by position. For example, moving B in [A, B, C] gives [B, A, C]. The entry
        // at currentId - 1 is copied into currentItem and the moved entry into prevItem, and the
        // two are written back in each other's slot. The strip is told about the move through
        // deviceIndex, the position the long press recorded, which then goes down by one unless
        // already 0.
        int currentId = -1;
        for (int i = 0; i < ViewerFacade.getDevices().size(); i++)
        {
            if (ViewerFacade.getDevices().get(i).getSeq().equals(id))
            {
                currentId = i;
                break;
            }
        }
        // The first entry (index 0) and a seq that is not found (-1) leave the list unchanged.
        if (currentId > 0)
        {
            CacheType currentItem = new CacheType();
            CacheType prevItem = new CacheType();
            currentItem.copyFrom(ViewerFacade.getDevices().get(currentId - 1), true);
            prevItem.copyFrom(ViewerFacade.getDevices().get(currentId), true);
            ViewerFacade.getDevices().set(currentId - 1, prevItem);
            ViewerFacade.getDevices().set(currentId, currentItem);
            deviceAdapter.notifyMoved(deviceIndex - 1, deviceIndex);
            if (deviceIndex > 0) deviceIndex--;
            // Scrolls only when the new index is still within the strip's last index.
            if (deviceIndex <= deviceAdapter.getLastIndex()) deviceAdapter.scrollTo(deviceIndex);
        }
    }

    /**
     * When expanding a row supplies child data, the expanded path is passed to addGroup as both
     * arguments; without child data nothing is added.
     */
    private void onFileListExpanded(FileListAdapter helper, String group, boolean isExpand, List<String> childList, HashMap<String, List<String>> childMap)
    {
        if (childList == null || childMap == null) return;

        helper.addGroup(group, group);
    }

    /**
     * Menu
     */
    private void bindMenus()
    {
        // Builds the screen after setContentView. It finds the five toolbars in the top and bottom
        // containers and the five list views in tab order, then attaches the banner, requests
        // permissions, creates the handler, builds the adapters, refreshes storage and shows the
        // saved menu position. Later steps depend on this order: setupFileLists reads
        // fileListViews, and refreshStorageState reaches the device strip that setupFileLists
        // creates.
        LinearLayout fileMenuTop = (LinearLayout) findViewById(R.id.layoutFileMenu_Top);
        LinearLayout fileMenuBottom = (LinearLayout) findViewById(R.id.layoutFileMenu);
        LinearLayout topMenu = (LinearLayout) fileMenuTop;
        topMenuFile = (LinearLayout) topMenu.findViewById(R.id.layoutMainMenu_File);
        topMenuHistory = (LinearLayout) topMenu.findViewById(R.id.layoutMainMenu_History);
        topMenuFavor = (LinearLayout) topMenu.findViewById(R.id.layoutMainMenu_Favor);
        topMenuBookmark = (LinearLayout) topMenu.findViewById(R.id.layoutMainMenu_Bookmark);
        topMenuFind = (LinearLayout) topMenu.findViewById(R.id.layoutMainMenu_Find);
        // The position button of each top toolbar keeps rotation 0, while the bottom copies below
        // are rotated 180 degrees, so each points the opposite way.
        topMenuFile.findViewById(R.id.btnMenuPos).setRotation(0);
        topMenuHistory.findViewById(R.id.btnMenuPos).setRotation(0);
        topMenuFavor.findViewById(R.id.btnMenuPos).setRotation(0);
        topMenuBookmark.findViewById(R.id.btnMenuPos).setRotation(0);
        topMenuFind.findViewById(R.id.btnMenuPos).setRotation(0);
        LinearLayout bottomMenu = (LinearLayout) fileMenuBottom;
        fileMenuFile = (LinearLayout) bottomMenu.findViewById(R.id.layoutMainMenu_File);
        fileMenuHistory = (LinearLayout) bottomMenu.findViewById(R.id.layoutMainMenu_History);
        fileMenuFavor = (LinearLayout) bottomMenu.findViewById(R.id.layoutMainMenu_Favor);
        fileMenuBookmark = (LinearLayout) bottomMenu.findViewById(R.id.layoutMainMenu_Bookmark);
        fileMenuFind = (LinearLayout) bottomMenu.findViewById(R.id.layoutMainMenu_Find);
        fileMenuFile.findViewById(R.id.btnMenuPos).setRotation(180);
        fileMenuHistory.findViewById(R.id.btnMenuPos).setRotation(180);
        fileMenuFavor.findViewById(R.id.btnMenuPos).setRotation(180);
        fileMenuBookmark.findViewById(R.id.btnMenuPos).setRotation(180);
        fileMenuFind.findViewById(R.id.btnMenuPos).setRotation(180);
        // List views are added in tab order; setupFileLists builds adapters in the same order.
        fileListViews.clear();
        fileListViews.add((ExpandableListView) findViewById(R.id.lvFile_File));
        fileListViews.add((ExpandableListView) findViewById(R.id.lvFile_His));
        fileListViews.add((ExpandableListView) findViewById(R.id.lvFile_Favor));
        fileListViews.add((ExpandableListView) findViewById(R.id.lvFile_Bookmark));
        fileListViews.add((ExpandableListView) findViewById(R.id.lvFile_Find));
        refreshDeviceButtons();
        setupBanner();
        setBannerLayout(bannerMainLayout);
        requestPermissions();
        initHandler();
        setupFileLists();
        refreshStorageState();
        hideDialogs();
        refreshDeviceButtons();
        setMenuPosition(ViewerFacade.isMenuFileTop());
        clearPending();

        // With permissions missing, the start step waits: onRequestPermissionsResult calls
        // checkExitDialog once any permission is granted.
        if (hasPermissions())
        {
            checkExitDialog();
        }
    }

    /**
     * A long press on a child row opens it the same way a click opens a group row.
     */
    private boolean onFileGroupLongClick(FileListAdapter adapter, View v, String group, int groupPosition, int childPosition, long childPositionId)
    {
        try
        {
            ViewerFacade.selectedPath = "";
            return openFileItem(adapter, v, groupPosition, childPosition, group);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Builds the permission list once; later calls return at once. Bluetooth permissions are added
     * only when useBluetooth is set. The launcher shortcut permission is added from API 19, and
     * READ_EXTERNAL_STORAGE from API 16, the level that introduced it.
     */
    private void requestPermissions()
    {
        if (permissionRequester != null) return;
        permissionRequester = new PermissionRequester(this, R.string.msg_perm_title, R.string.msg_perm_msg);
        List<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        perms.add(Manifest.permission.INTERNET);
        perms.add("android.permission.ACCESS_NETWORK_STATE");
        perms.add("android.permission.WAKE_LOCK");
        if (ViewerFacade.useBluetooth)
        {
            perms.add("android.permission.BLUETOOTH");
            perms.add("android.permission.BLUETOOTH_ADMIN");
        }
        perms.add("android.permission.VIBRATE");
        if (Build.VERSION.SDK_INT >= 19)
        {
            perms.add("com.android.launcher.permission.INSTALL_SHORTCUT");
        }
        if (Build.VERSION.SDK_INT >= 16)
        {
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        permissionRequester.request(this, perms);
    }

    /**
     * Device Move Down
     */
    private void moveDeviceDown(String id, View v)
    {
        // Swaps a device with the one below it, found by seq. For example, moving B in [A, B, C]
        // gives [A, C, B]. An unknown seq or the last entry leaves the list unchanged.
        int currentId = -1;
        for (int i = 0; i < ViewerFacade.getDevices().size(); i++)
        {
            if (ViewerFacade.getDevices().get(i).getSeq().equals(id))
            {
                currentId = i;
                break;
            }
        }
        if (currentId < 0 || currentId >= ViewerFacade.getDevices().size() - 1) return;
        CacheType item = new CacheType();
        CacheType nextItem = new CacheType();
        item.copyFrom(ViewerFacade.getDevices().get(currentId), true);
        nextItem.copyFrom(ViewerFacade.getDevices().get(currentId + 1), true);
        ViewerFacade.getDevices().set(currentId, nextItem);
        ViewerFacade.getDevices().set(currentId + 1, item);
        deviceAdapter.notifyMoved(deviceIndex, deviceIndex + 1);
        // deviceIndex moves down only while it is below the strip's last position, so it cannot
        // pass the end.
        if (deviceIndex >= 0 && deviceIndex < deviceAdapter.getDeviceList().items.size() - 1) deviceIndex++;
        if (deviceIndex < deviceAdapter.getCount()) deviceAdapter.scrollTo(deviceIndex);
    }

    /**
     * Opens a tapped row. While the list is loading it returns true and does nothing, so the tap
     * is swallowed. Entries whose isFileEntry() is true, and every entry on the history and
     * bookmarks tabs, go through openWithType; all others go to openFileEntry with needsReload
     * set. The tab position is saved before opening so the list can return to this row.
     */
    private boolean openFileItem(FileListAdapter helper, View v, int groupPosition, int childPosition, String group)
    {
        try
        {

            //***** 원격 지장치(구글,FTP,SFTP,SMB...) 파일 열기 잠금
            if (isBusy()) return true;

            //***** 파일 열기
            ViewerFacade.selectedPath = "";
            CacheFileHelper fileEntry = CacheFileHelper.parse(group);
            if (fileEntry == null) return false;

            boolean isDir = fileEntry.isFileEntry();
            // History and bookmark rows always take the openWithType branch, whatever the entry
            // says.
            if (ViewerFacade.tabIndex == 1) isDir = true;
            if (ViewerFacade.tabIndex == 3) isDir = true;

            //***** 선택 및 마지막 파일 위치 저장
            fileEntry.setFolder(!isDir);
            ViewerFacade.lastFilePath = group;
            int flatPos = helper.getGroupPosition();
            ViewerFacade.saveTabPosition(this, ViewerFacade.tabIndex, flatPos, group);

            if (isDir)
            {
                // Outside the folder tab the saved list position is dropped, so the list will not
                // scroll back to an old row.
                if (ViewerFacade.tabIndex != 0)
                {
                    ViewerFacade.listPosition = -1;
                }
                //*** 로컬 경로로 변경 열기
                if (ViewerFacade.tabIndex == 0 || ViewerFacade.tabIndex == 1) // cache path
                {
                    CacheFileHelper outCacheFile = ViewerFacade.resolveCache(this, fileEntry);
                    if (outCacheFile != null)
                    {
                        fileEntry.reset();
                        fileEntry.copyFrom(outCacheFile);
                        group = fileEntry.toString();

                        //*** 리스트 맨위로 이동
                        if (ViewerFacade.tabIndex == 1) ViewerFacade.listPosition = 0; // history
                    }
                }
                // The opened path is also placed in the viewer's text slot before the open call.
                ViewerFacade.selectedPath = group;
                ViewerFacade.setSlotText(group);
                ViewerFacade.getDownloadState().openWithType(this, handler, group, ContentKind.AUTO, false);
            }
            else
            {
                FileListHelper.needsReload = true;
                ViewerFacade.getDownloadState().openFileEntry(this, handler, group, false);
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Finds the three storage roots again and shows or hides the external SD and USB buttons. The
     * cached root strings are cleared first, so getStoragePath looks them up anew instead of
     * reusing old values. External SD and USB paths equal to the internal SD path, ignoring case,
     * count as absent, so the same storage is not shown twice. The first time a root is found it
     * also seeds the saved path that its button opens.
     */
    private void refreshDeviceButtons()
    {
        CommonUtils.sdCardRoot = "";
        CommonUtils.extSdRoot = "";
        CommonUtils.usbRoot = "";
        String sdCardPath = CommonUtils.getStoragePath(this, "#SD");
        String extSdPath = CommonUtils.getStoragePath(this, "#EXT_SD");
        String usbPath = CommonUtils.getStoragePath(this, "#USB");
        if (!extSdPath.isEmpty() && extSdPath.equalsIgnoreCase(sdCardPath)) extSdPath = "";
        if (!usbPath.isEmpty() && usbPath.equalsIgnoreCase(sdCardPath)) usbPath = "";
        if (!extSdPath.isEmpty() && ViewerFacade.savedExtSdPath.isEmpty()) ViewerFacade.savedExtSdPath = extSdPath;
        if (!usbPath.isEmpty() && ViewerFacade.savedUsbPath.isEmpty()) ViewerFacade.savedUsbPath = usbPath;
        if (!extSdPath.isEmpty())
        {
            CommonUtils.showView(findViewById(R.id.layerMainDevice_ExtSD));
        }
        else
        {
            CommonUtils.hideView(findViewById(R.id.layerMainDevice_ExtSD));
        }
        if (!usbPath.isEmpty())
        {
            CommonUtils.showView(findViewById(R.id.layerMainDevice_USB));
        }
        else
        {
            CommonUtils.hideView(findViewById(R.id.layerMainDevice_USB));
        }
    }

    /**
     * Binds a child row. In tree mode the tree icon is turned off and the vertical line shown,
     * which sets the child under its group; in flat mode both are hidden. Rows that do not parse
     * are left as they are.
     */
    private void bindGroupView(FileListAdapter helper, String group, int groupPosition, int childPosition, boolean groupExpand, View convertView, ViewGroup parentView)
    {
        if (convertView == null) return;
        CacheFileHelper fileEntry = CacheFileHelper.parse(group);
        if (fileEntry == null) return;
        if (helper.isTreeMode())
        {
            CommonUtils.setVisible(convertView.findViewById(R.id.imgTree_Group), false);
            CommonUtils.showView(convertView.findViewById(R.id.txtLineVert_Group));
        }
        else
        {
            CommonUtils.hideView(convertView.findViewById(R.id.imgTree_Group));
            CommonUtils.hideView(convertView.findViewById(R.id.txtLineVert_Group));
        }
        // childPosition is passed through, and false marks this as a child row for bindFileRow.
        FileListHelper.bindFileRow(ViewerFacade.tabIndex, true, helper, convertView, groupPosition, childPosition, false, fileEntry, findText);
    }


    /**
     * Reports the current list's busy flag, or false when there is no list or the call throws.
     * Opening rows, the row menu and the delete bar all check it first.
     */
    private boolean isBusy()
    {
        //***** 원격 지장치(구글,FTP,SFTP,SMB...) 파일 열기 잠금
        boolean isBusy = false;
        try
        {
            if (currentFileList() != null) isBusy = currentFileList().isBusy();
        }
        catch (Exception ignored)
        {
        }
        return isBusy;
    }

    /**
     * Opens a file in the matching viewer. resolveViewType decides: IMAGE opens the image screen,
     * TEXT the text screen, and anything else asks the user through the OPEN_TEXT_SELECT dialog.
     * Errors are shown as a toast with the exception message.
     */
    private void showFileViewer(String filename, ContentKind type)
    {
        ViewerFacade.setPrimaryHandler(handler);

        // Save the display size for the viewer
        if (Build.VERSION.SDK_INT >= 17)
        {
            try
            {
                if (currentFileList().getRootView().getDisplay() != null)
                {
                    Point pt = new Point();
                    currentFileList().getRootView().getDisplay().getSize(pt);
                    ViewerFacade.displaySize.x = pt.x;
                    ViewerFacade.displaySize.y = pt.y;
                }
            }
            catch (NoSuchMethodError ignored)
            {
            }
            catch (Exception ignored)
            {
            }
        }
        // Closes dialogs before a viewer opens; when the type is unknown, the choice dialog is
        // opened afterwards.
        dismissDialogs();

        //***** 텍스트, 이미지 에디터 열기
        try
        {
            ContentKind resolvedType = ViewerFacade.resolveViewType(this, filename, type);
            if (resolvedType == ContentKind.IMAGE)
            {
                ViewerFacade.openImageActivity(this, filename);
            }
            else if (resolvedType == ContentKind.TEXT)
            {
                ViewerFacade.openAsText(this, filename);
            }
            else
            {
                // Ask whether to open as text or image
                showFileDialog(DialogType.OPEN_TEXT_SELECT, filename);
            }
        }
        catch (Exception e)
        {
            CommonUtils.showToastText(this, e.getMessage());
        }
    }

    /**
     * Binds a group row. In tree mode the icon is blank for a group with no children, a minus when
     * expanded and a plus when collapsed; in flat mode it is hidden. The child position -1 and
     * true mark a group row for bindFileRow.
     */
    @SuppressLint("SetTextI18n")
    private void bindGroupViewWithIcon(FileListAdapter helper, String group, int groupPosition, boolean groupExpand, View convertView, ViewGroup parentView)
    {
        if (convertView == null) return;
        CacheFileHelper fileEntry = CacheFileHelper.parse(group);
        if (fileEntry == null) return;

        //***** set tree icon
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imgTree_Group);
        if (helper.isTreeMode())
        {
            if (helper.getChildCount(groupPosition) == 0)
                imageView.setImageResource(0);
            else if (groupExpand)
                imageView.setImageResource(R.drawable.ic_btn_menu_minus);
            else
                imageView.setImageResource(R.drawable.ic_btn_menu_plus);

            CommonUtils.showView(imageView);
        }
        else
        {
            CommonUtils.hideView(imageView);
        }
        CommonUtils.hideView(convertView.findViewById(R.id.txtLineVert_Group));
        FileListHelper.bindFileRow(ViewerFacade.tabIndex, true, helper, convertView, groupPosition, -1, true, fileEntry, findText);
    }

    /**
     * Handles the row popup built by showFileMenu; the ids are shared with it. Every action works
     * on ViewerFacade.selectedPath, which showFileMenu set. It returns false only when that path
     * does not parse or a cache clear is refused.
     */
    private boolean onFileMenuItem(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Id 0 makes the path the default start path and also adds it to favorites.
            case 0:
            {
                CacheFileHelper fileEntry = CacheFileHelper.parse(ViewerFacade.selectedPath);
                if (fileEntry == null) return false;
                ViewerFacade.setDefaultPath(this, ViewerFacade.selectedPath);
                ViewerFacade.addFavorite(this, ViewerFacade.selectedPath, fileEntry.isFileEntry(), true);
                CommonUtils.showToast(this, R.string.msg_def_path_add); // 하단 Short Tost
                break;
            }
            case 1:
            {
                CacheFileHelper fileEntry = CacheFileHelper.parse(ViewerFacade.selectedPath);
                if (fileEntry == null) return false;
                ViewerFacade.addFavorite(this, ViewerFacade.selectedPath, fileEntry.isFileEntry(), true);
                CommonUtils.showToast(this, R.string.msg_favor_add); // 하단 Short Tost
                // Favorite changes reload only when the Favorites tab is visible.
                if (ViewerFacade.tabIndex == 2) reloadList();
                break;
            }
            case 2:
            {
                CacheFileHelper fileEntry = CacheFileHelper.parse(ViewerFacade.selectedPath);
                if (fileEntry == null) return false;
                ViewerFacade.removeFavorite(this, ViewerFacade.selectedPath, fileEntry.isFileEntry(), true);
                CommonUtils.showToast(this, R.string.msg_favor_del); // 하단 Short Tost
                if (ViewerFacade.tabIndex == 2) reloadList();
                break;
            }
            case 3:
            {
                ViewerFacade.clearFavorites(this);
                CommonUtils.showToast(this, R.string.msg_favor_del); // 하단 Short Tost
                if (ViewerFacade.tabIndex == 2) reloadList();
                break;
            }
            case 4:
            {
                ViewerFacade.removeHistoryItem(this, ViewerFacade.selectedPath);
                CommonUtils.showToast(this, R.string.msg_history_del); // 하단 Short Tost
                reloadList();
                break;
            }
            case 5:
            {
                ViewerFacade.clearHistory(this);
                CommonUtils.showToast(this, R.string.msg_history_clear); // 하단 Short Tost
                reloadList();
                break;
            }
            // Id 6 asks before deleting; the deletion itself happens in deleteSelected.
            case 6:
            {
                List<String> files = new ArrayList<>();
                files.add(ViewerFacade.selectedPath);
                confirmDelete(files);
                break;
            }
            // Ids 7 and 8 put the single selected path in clipboardPaths and open the folder
            // picker; the operation runs when the picker returns.
            case 7:
            {
                clipboardPaths.clear();
                clipboardPaths.add(ViewerFacade.selectedPath);
                launchSelectFolder(FileOperation.COPY);
                break;
            }
            case 8:
            {
                clipboardPaths.clear();
                clipboardPaths.add(ViewerFacade.selectedPath);
                launchSelectFolder(FileOperation.MOVE);
                break;
            }
            case 9:
            {
                // The toast appears only when a bookmark was removed, but the list reloads either
                // way.
                if (ViewerFacade.removeBookmarkByPath(ViewerFacade.selectedPath))
                    CommonUtils.showToast(this, R.string.msg_bookmark_del); // 하단 Short Tost
                reloadList();
                break;
            }
            case 10:
            {
                ViewerFacade.clearBookmarks();
                CommonUtils.showToast(this, R.string.msg_bookmark_clear); // 하단 Short Tost
                reloadList();
                break;
            }
            case 11:
                showRenameDialog(ViewerFacade.selectedPath);
                break;
            case 22:
            {
                CacheFileHelper fileEntry = CacheFileHelper.parse(ViewerFacade.selectedPath);
                if (fileEntry == null) return false;
                // The shortcut label is the name without its last extension: "report.txt" becomes
                // "report". dot > 0 keeps a name like ".config" whole.
                String shortcutLabel = fileEntry.getName(); // display
                int dot = shortcutLabel.lastIndexOf(".");
                if (dot > 0) shortcutLabel = shortcutLabel.substring(0, dot);
                ViewerFacade.createShortcut(this, shortcutLabel, PathUtil.resolvePath(this, ViewerFacade.selectedPath));
                break;
            }
            // Id 24 clears the cached copy of an entry.
            case 24:
            {
                CacheFileHelper fileEntry = CacheFileHelper.parse(ViewerFacade.selectedPath);
                if (fileEntry == null) return false;
                String removePath = fileEntry.getPath();
                // A device entry's copy lies under the cache root, in its device's folder.
                if (PathUtil.isDevicePath(this, removePath)) removePath = NetTransfer.getCacheFile(this, removePath);
                // Only paths under the cache root are cleared; any other path returns false and
                // nothing is deleted.
                if (!removePath.startsWith(CommonUtils.getCacheRoot(this, CacheType.ScanLevel.NONE))) return false;
                // When isFileEntry() is true, the folder holding the cached copy is cleared rather
                // than the copy alone.
                if (fileEntry.isFileEntry())
                {
                    removePath = CommonUtils.getParentPath(removePath);
                }
                ViewerFacade.deleteCacheFiles(this, removePath, "");
                break;
            }
        }
        return true;
    }

    /**
     * Prepare the next file in the folder.
     */
    private void prepareNextFile()
    {
        // Looks for the next file in the folder. None left posts 2101, which toasts that this is
        // the last file. Otherwise the path is stored in nextFilePath and 2012 (ask in a dialog)
        // or 2020 (open at once) is posted, per the confirm policy.
        if (!ViewerFacade.isNavigationEnabled()) return;

        CacheFileHelper currentFile = ViewerFacade.findNextFileInFolder(this, true, false);
        if (currentFile == null)
        {
            ViewerFacade.postMessage(2101);
            return;
        }

        ViewerFacade.nextFilePath = currentFile.toString();

        if (ViewerFacade.getFileNextAction() == ConfirmPolicy.CONFIRM)
            ViewerFacade.postMessage(2012);
        else
            ViewerFacade.postMessage(2020);
    }

    /**
     * Group rows are left to the list; other rows are opened through openFileItem with child
     * position -1.
     */
    private boolean onFileItemClick(FileListAdapter helper, View v, String group, int groupPosition, long groupId)
    {
        try
        {
            // The group-row test uses the current tab's list rather than the adapter that raised
            // the click.
            if (currentFileList().isGroupRow(groupPosition))
            {
                return false;
            }

            ViewerFacade.selectedPath = "";
            return openFileItem(helper, v, groupPosition, -1, group);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // Prepare the previous file in the folder.
    private void prepareLastFile()
    {
        // Mirror of prepareNextFile in the other direction. findNextFileInFolder gets false for
        // the direction, and 2100 toasts that this is the first file.
        if (!ViewerFacade.isNavigationEnabled()) return;

        CacheFileHelper currentFile = ViewerFacade.findNextFileInFolder(this, false, false);
        if (currentFile == null)
        {
            ViewerFacade.postMessage(2100);
            return;
        }

        ViewerFacade.nextFilePath = currentFile.toString();

        if (ViewerFacade.getFileNextAction() == ConfirmPolicy.CONFIRM)
            ViewerFacade.postMessage(2012);
        else
            ViewerFacade.postMessage(2020);
    }

    /**
     * Builds the row popup for tabs 0 to 3; the ids must match onFileMenuItem. selectedPath and
     * selectedPosition are cleared first, so a bail-out leaves no stale target for a later menu
     * action. The same history and bookmark rule as openFileItem decides the folder flag.
     */
    private boolean showFileMenu(FileListAdapter helper, View v, String group, int position, long id)
    {
        try
        {
            ViewerFacade.selectedPath = "";
            ViewerFacade.selectedPosition = -1;

            //***** 원격 지장치(구글,FTP,SFTP,SMB...) 파일 열기 잠금
            if (isBusy()) return false;
            if (ViewerFacade.tabIndex == 4) return false; // Find list

            //***** 메뉴 시작 준비
            CacheFileHelper fileEntry = CacheFileHelper.parse(group);
            if (fileEntry == null) return false;

            boolean isDir = fileEntry.isFileEntry();
            if (ViewerFacade.tabIndex == 1) isDir = true;
            if (ViewerFacade.tabIndex == 3) isDir = true;
            fileEntry.setFolder(!isDir);
            String filename = fileEntry.getName();
            boolean isRemoteViewer = PathUtil.isDevicePath(this, fileEntry.getPath());
            String filePath = fileEntry.toString();

            if (isDir)
            {
                ViewerFacade.selectedPath = filePath;
                // An entry whose string form is empty falls back to its bare name.
                if (filePath == null || filePath.isEmpty()) ViewerFacade.selectedPath = filename;
            }
            else
            {
                ViewerFacade.selectedPath = filePath;
            }
            ViewerFacade.selectedPosition = position;
            PopupMenu popupMenu = new PopupMenu(this, v);

            // Set popup menu gravity.
            if (Build.VERSION.SDK_INT >= 23)
                popupMenu.setGravity(Gravity.END);

            Menu menuX = popupMenu.getMenu();
            if (ViewerFacade.tabIndex == 0)
            {
                menuX.add(1, 1, 0, R.string.favor_add);
                // Id 0, set as default path, is offered only when the folder flag is false.
                if (!isDir) menuX.add(1, 0, 0, R.string.def_path_add);
                MenuItem menuCopy = menuX.add(1, 7, 0, R.string.file_copy);
                MenuItem menuRename = menuX.add(1, 11, 0, R.string.file_rename);
                MenuItem menuDel = menuX.add(1, 6, 0, R.string.file_del);

                //***** Copy menu visibility
                menuCopy.setVisible(false);
                // Shortcut creation is offered for folder-flagged entries from API 26 (Android O).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isDir)
                {
                    menuX.add(1, 22, 0, R.string.file_shortcut_add);
                }
                // For SMB, SMB2, Google Drive, Dropbox, WebDAV and OneDrive paths, delete and
                // rename are set enabled; other device types keep the state the items were added
                // with.
                if (PathUtil.isDevicePath(this, filePath))
                {
                    CacheType device = ViewerFacade.deviceForPath(this, filePath);
                    if (device != null)
                    {
                        if (device.getType() == CacheType.ScanLevel.SMB || device.getType() == CacheType.ScanLevel.SMB2)
                        {
                            menuDel.setEnabled(true);
                            menuRename.setEnabled(true);
                        }
                        else if (device.getType() == CacheType.ScanLevel.GDRIVE)
                        {
                            menuDel.setEnabled(true);
                            menuRename.setEnabled(true);
                        }
                        else if (device.getType() == CacheType.ScanLevel.DROPBOX)
                        {
                            menuDel.setEnabled(true);
                            menuRename.setEnabled(true);
                        }
                        else if (device.getType() == CacheType.ScanLevel.WEBDAV)
                        {
                            menuDel.setEnabled(true);
                            menuRename.setEnabled(true);
                        }
                        else if (device.getType() == CacheType.ScanLevel.ONEDRIVE)
                        {
                            menuDel.setEnabled(true);
                            menuRename.setEnabled(true);
                        }
                    }
                }
                // Clear cache is offered only for device paths, which onFileMenuItem maps to a
                // local copy.
                if (isRemoteViewer)
                {
                    menuX.add(1, 24, 0, R.string.file_cache_clear);
                }
            }
            else if (ViewerFacade.tabIndex == 1) // History
            {
                menuX.add(1, 4, 0, R.string.history_del);
                menuX.add(1, 5, 0, R.string.history_clear);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isDir)
                {
                    menuX.add(1, 22, 0, R.string.file_shortcut_add);
                }
                if (isRemoteViewer)
                {
                    menuX.add(1, 24, 0, R.string.file_cache_clear);
                }
            }
            else if (ViewerFacade.tabIndex == 2) // Favorites
            {
                menuX.add(1, 2, 0, R.string.favor_del);
                menuX.add(1, 3, 0, R.string.favor_clear);
                if (!isDir) menuX.add(1, 0, 0, R.string.def_path_add);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isDir)
                {
                    menuX.add(1, 22, 0, R.string.file_shortcut_add);
                }
                if (isRemoteViewer)
                {
                    menuX.add(1, 24, 0, R.string.file_cache_clear);
                }
            }
            else if (ViewerFacade.tabIndex == 3) // Bookmarks
            {
                menuX.add(1, 9, 0, R.string.bookmark_del);
                menuX.add(1, 10, 0, R.string.bookmark_clear);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isDir)
                {
                    menuX.add(1, 22, 0, R.string.file_shortcut_add);
                }
                if (isRemoteViewer)
                {
                    menuX.add(1, 24, 0, R.string.file_cache_clear);
                }
            }
            // Clicks go to onFileMenuItem; closing without a choice does nothing.
            popupMenu.setOnMenuItemClickListener(item -> onFileMenuItem(item));
            popupMenu.setOnDismissListener(menu -> onMainPopupDismiss(menu));
            popupMenu.show();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private void onMainPopupDismiss(PopupMenu popup)
    {
        onNoActionClick(null);
    }

    /**
     * Undoes keepScreenOn: clears FLAG_SECURE and shows the file list layout again. onResume calls
     * it.
     */
    private void allowScreenSleep()
    {
        try
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

            CommonUtils.showView(findViewById(R.id.layoutFileMain));
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Shows the Bookmarks tab. Bookmark paths are parsed, marked with setFolder(false) and
     * resolved, and entries whose resolved strings match collapse into one row. When that list
     * opens, the bookmark expand state is applied. When the path array is null, or the list fails
     * to open, the raw array goes through openFileArray instead. The finally block sets tab 3 even
     * when something throws, so the toolbar matches the list.
     */
    private boolean openBookmarks()
    {
        try
        {
            switchTab(3, true);

            //***** 북마크 목록 읽기
            String[] files = ViewerFacade.getBookmarkPaths();
            if (files != null)
            {
                ImageIndex unique = new ImageIndex();
                for (String filename : files)
                {
                    CacheFileHelper fileEntry = CacheFileHelper.parse(filename);
                    if (fileEntry == null) continue;
                    fileEntry.setFolder(false);
                    unique.put(PathUtil.resolvePath(this, fileEntry.toString()), "1");
                }
                List<String> list = new ArrayList<>();
                for (int i = 0; i < unique.size(); i++)
                {
                    list.add(unique.getKey(i));
                }
                if (openFileList(list))
                {
                    currentFileList().setTreeExpanded(treeExpanded);
                    return true;
                }
            }
            if (openFileArray(files))
            {
                currentFileList().setTreeExpanded(treeExpanded);
                return true;
            }
        }
        finally
        {
            ViewerFacade.tabIndex = 3;
            updateTabViews(ViewerFacade.tabIndex);
        }

        return false;
    }

    /**
     * Acts only when app protection is on. It sets FLAG_SECURE, which blanks the window in
     * screenshots and the recent-apps preview, and hides the file list layout. onPause and
     * onDestroy call it, and onResume undoes it through allowScreenSleep.
     */
    private void keepScreenOn()
    {
        // Reads the protection setting first; with protection off this does nothing.
        try
        {
            if (!ViewerFacade.isProtectUse()) return;

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

            CommonUtils.hideView(findViewById(R.id.layoutFileMain));
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Shows the Favorites tab, filtered by favorMode. Each entry is keyed by its lowercased path:
     * entries whose isFileEntry() is true get "0" + name + " " + parent, the rest "1" + path. For
     * example, "/sd/Docs/A.txt" with isFileEntry() true becomes "0a.txt /sd/docs". The values are
     * resolved paths, listed in the index's order. A null array falls through to openFileArray.
     */
    private boolean openFavorites()
    {
        switchTab(2, false);
        //***** 목록 읽기
        String[] items = ViewerFacade.getFavoriteSelection(false);
        if (items != null)
        {
            ImageIndex index = new ImageIndex();
            for (String item : items)
            {
                CacheFileHelper helper = CacheFileHelper.parse(item);
                if (helper == null) continue;
                if (favorMode == FavorMode.favFolder)
                {
                    if (helper.isFileEntry()) continue;
                }
                else if (favorMode == FavorMode.favFile)
                {
                    if (!helper.isFileEntry()) continue;
                }
                String key = helper.getPath().toLowerCase();
                // Sort key: prefix "0" groups these entries before the others
                if (helper.isFileEntry())
                    key = "0" + CommonUtils.getFileName(key) + " " + CommonUtils.getParentPath(key);
                else
                    key = "1" + key;
                index.put(key, PathUtil.resolvePath(this, helper.toString()));
            }

            //***** 열기
            List<String> files = new ArrayList<>();
            for (int nI = 0; nI < index.size(); nI++)
            {
                files.add(index.getValue(nI));
            }
            return openFileList(files);
        }
        return openFileArray(items);
    }

    /**
     * The popup item id is the array position, because btnFile_FindTypeClick adds items with ids
     * 0, 1, 2, and so on. Ids 0 to 2 set the static search mode; a larger id is stored and
     * labelled but leaves the mode as it was.
     */
    private boolean onFindTypeSelected(MenuItem item)
    {
        findTypeIndex = item.getItemId();
        switch (findTypeIndex)
        {
            case 0:
                FileSearcher.searchMode = SearchMode.FILENAME;
                break;
            case 1:
                FileSearcher.searchMode = SearchMode.CONTENTS;
                break;
            case 2:
                FileSearcher.searchMode = SearchMode.ALL;
                break;
        }
        updateFindTypeLabel();
        return true;
    }

    /**
     * Shows only one of the two toolbar containers; btnMenuPosClick stores the choice.
     */
    private void setMenuPosition(boolean top)
    {
        if (top)
        {
            CommonUtils.showView(findViewById(R.id.layoutFileMenu_Top));
            CommonUtils.hideView(findViewById(R.id.layoutFileMenu));
        }
        else
        {
            CommonUtils.hideView(findViewById(R.id.layoutFileMenu_Top));
            CommonUtils.showView(findViewById(R.id.layoutFileMenu));
        }
    }

    /**
     * Reopens the Find tab from pendingFiles, the results collected by message 80001, and applies
     * the Find expand state when they load.
     */
    private void openFindResults()
    {
        switchTab(4, true);
        if (openFileArray(CommonUtils.toArray(pendingFiles)))
        {
            currentFileList().setTreeExpanded(findTreeExpanded);
        }
    }

    /**
     * Show banner
     *  - Show main and dialog banners depending on the current screen state.
     */
    private void updateBannerVisibility()
    {
        // In the text edition it only refreshes. Otherwise, when no ad has loaded yet it refreshes
        // and loads again; once one has loaded it moves it into the dialog container while
        // dialogVisible is true, and into the main one otherwise.
        try
        {
            if (ViewerFacade.isTextEdition()) //*** TextEditor
            {
                bannerController.refresh();
            }
            else
            {
                if (!bannerController.getAdLoaded())
                {
                    bannerController.refresh();
                    bannerController.loadAll(this);
                }
                else
                {
                    if (dialogVisible)
                    {
                        bannerController.setActiveContainer(bannerDialogLayout, true);
                        bannerLayer = bannerDialogLayout;
                    }
                    else
                    {
                        bannerController.setActiveContainer(bannerMainLayout, true);
                        bannerLayer = bannerMainLayout;
                    }
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Shows the History tab from the history selection, filtered by openFileArray.
     */
    private boolean openHistory()
    {
        switchTab(1, false);
        return openFileArray(ViewerFacade.getHistorySelection(true));
    }

    private void onFindTypeDismiss(PopupMenu popup)
    {
        onNoActionClick(null);
    }

    /**
     * Set the banner container.
     *  - TextEditor: nothing is shown
     *  - null layout: pause the banner
     */
    private void setBannerLayout(LinearLayout layout)
    {
        // A null layout pauses the banner and leaves bannerLayer as it was; a layout becomes the
        // active container and the banner resumes. The text edition returns before either step.
        // Each half has its own try, so a failed pause does not stop the checks that follow.
        try
        {
            if (ViewerFacade.isTextEdition()) return;
            if (layout == null)
            {
                // Hide banner.
                bannerController.pauseAll();
            }
            else
            {
                bannerLayer = layout;
            }
        }
        catch (Exception ignored)
        {
        }

        if (ViewerFacade.isTextEdition()) return;
        if (layout == null) return;

        try
        {
            bannerController.setActiveContainer(layout, true);
            bannerController.resumeAll();
        }
        catch (Exception ignored)
        {
        }
    }

    /** The folder navigateTo asked for last; a 5019 for it does not ask for it again. */
    private String listingPath = "";

    /**
     * Lists a folder on the folder tab and returns true. An empty path takes a fallback chain like
     * the one in code 5019, except that it keeps whatever getStoragePath returns last. The path is
     * made local and then resolved before it is recorded in listingPath and handed to the download
     * state.
     */
    private boolean navigateTo(String path)
    {
        switchTab(0, false);
        if (path.isEmpty())
        {
            // Fall back from the current folder to the saved, default and start paths, then to the SD card
            String defaultPath = ViewerFacade.currentDirectory;
            if (defaultPath.equals("/") || PathUtil.isDevicePath(this, defaultPath)) defaultPath = "";
            if (defaultPath.isEmpty()) defaultPath = ViewerFacade.savedSdPath;
            if (defaultPath.equals("/") || PathUtil.isDevicePath(this, defaultPath)) defaultPath = "";
            if (defaultPath.isEmpty()) defaultPath = ViewerFacade.getDefaultPath(this);
            if (defaultPath.equals("/") || PathUtil.isDevicePath(this, defaultPath)) defaultPath = "";
            if (defaultPath.isEmpty()) defaultPath = ViewerFacade.getDefaultPath();
            if (defaultPath.equals("/") || PathUtil.isDevicePath(this, defaultPath)) defaultPath = "";
            if (defaultPath.isEmpty()) defaultPath = CommonUtils.getStoragePath(this, "#SD");
            path = defaultPath;
        }
        String localPath = PathUtil.toLocalPath(this, path);
        String finalPath = PathUtil.resolvePath(this, localPath);
        // Recorded before the open call, so a 5019 posted for this listing can see which folder
        // failed.
        listingPath = finalPath;
        ViewerFacade.getDownloadState().setCurrentDirectory(this, finalPath);
        ViewerFacade.getDownloadState().openFileEntry(this, handler, finalPath, false);
        PathUtil.isDevicePath(this, finalPath);
        return true;
    }

    /**
     * Rebuilds the device strip from ViewerFacade.getDevices() and sets deviceIndex back to 0.
     * Before setupFileLists has run the adapter is null and nothing happens.
     */
    private void refreshDeviceList()
    {
        DeviceListView adapter = deviceAdapter;
        if (adapter != null)
        {
            deviceIndex = 0;
            adapter.clear();
            for (int i = 0; i < ViewerFacade.getDevices().size(); i++)
            {
                deviceAdapter.addItem(ViewerFacade.getDevices().get(i).toString(), false);
            }
            deviceAdapter.refresh();
        }
    }

    /**
     * Folder Up
     *  - Returns true only when a parent folder was opened.
     */
    private boolean goToParentFolder()
    {
        // Goes up one folder on the folder tab. Leaving a local folder first releases the session,
        // even on other tabs. Root is never listed: an empty or "/" parent returns false. For
        // example, "/storage/emulated/0/Download" opens "/storage/emulated/0", while "/storage"
        // gives "/" and returns false. Local parents are opened directly; remote ones go through
        // navigateTo.
        String currentPath = CommonUtils.normalizePath(PathUtil.resolvePath(this, ViewerFacade.currentDirectory));
        boolean isRemoteViewer = PathUtil.isDevicePath(this, currentPath);
        if (!isRemoteViewer)
        {
            resetSession();
        }
        if (ViewerFacade.tabIndex != 0) return false;

        String parentPath = CommonUtils.getParentPath(currentPath);
        parentPath = CommonUtils.normalizePath(parentPath);
        if (parentPath == null || parentPath.isEmpty() || parentPath.equals("/"))
            return false;

        // A parent equal to the path itself means the top of a device; from there the saved SD
        // folder, or else the SD root, opens instead.
        if (parentPath.equalsIgnoreCase(currentPath))
        {
            // At a remote root, go back to the SD card
            if (isRemoteViewer)
            {
                parentPath = ViewerFacade.savedSdPath;
                if (parentPath.isEmpty()) parentPath = CommonUtils.normalizePath(CommonUtils.getStoragePath(this, "#SD"));
            }
            else
            {
                return false;
            }
        }

        // The result is resolved once more, and the root test repeats for local paths, before
        // anything is opened.
        parentPath = PathUtil.resolvePath(this, parentPath);
        if (!isRemoteViewer)
        {
            if (parentPath == null || parentPath.isEmpty() || parentPath.equals("/"))
                return false;
            ViewerFacade.getDownloadState().setCurrentDirectory(this, parentPath);
            return ViewerFacade.getDownloadState().openDirectory(ViewerFacade.getDownloadState().getSessionStore(), this, handler, parentPath, FileTypes.getIncludeTypes(), false);
        }

        return navigateTo(parentPath);
    }

    /**
     * Handles the add-device popup, ids 40 to 46. Support is checked again here: an unsupported
     * type only shows a toast. FTP, SFTP, SMB and WebDAV open the form, while Google Drive,
     * OneDrive and Dropbox skip it: a blank device of that type becomes active and its root is
     * listed at once.
     */
    private boolean onAddDeviceItem(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 40:

                //***** FTP
                if (!FtpSupport.isSupported())
                {
                    CommonUtils.showToast(this, R.string.msg_not_os_support);
                    return true;
                }
                showDeviceForm(null, CacheType.ScanLevel.FTP);
                break;

            case 41:
            {
                //***** SFTP
                if (!SftpSupport.isSupported())
                {
                    CommonUtils.showToast(this, R.string.msg_not_os_support);
                    return true;
                }
                showDeviceForm(null, CacheType.ScanLevel.SFTP);
                break;
            }
            case 42:
            {
                //***** SMB
                if (!SmbSupport.isSupported())
                {
                    CommonUtils.showToast(this, R.string.msg_not_os_support);
                    return true;
                }
                showDeviceForm(null, CacheType.ScanLevel.SMB);
                break;
            }
            case 43:
                //***** Google Drive
                if (!GoogleDriveSupport.isSupported())
                {
                    CommonUtils.showToast(this, R.string.msg_not_os_support);
                    return true;
                }

                resetSession();
                ViewerFacade.getDownloadState().releaseSession(this);
                ViewerFacade.getDownloadState().getSessionStore().clearSession(this);

                CacheType driveDevice = new CacheType();
                driveDevice.setType(CacheType.ScanLevel.GDRIVE);
                ViewerFacade.getDownloadState().setActiveDevice(this, driveDevice);

                // The second release and clear are wrapped in try, so a failure there still lets
                // the device be set and listed.
                try
                {
                    ViewerFacade.getDownloadState().releaseSession(this);
                    ViewerFacade.getDownloadState().getSessionStore().clearSession(this);
                }
                catch (Exception ignored)
                {

                }

                ViewerFacade.getDownloadState().setActiveDevice(this, driveDevice);
                // The Drive path is seq and init path joined directly, while the other cloud paths
                // use joinPath.
                String googlePath = driveDevice.getSeq() + driveDevice.getInitPath();
                FileListHelper.needsReload = true;
                navigateTo(googlePath);
                break;

            case 46:
                //***** One Drive
                if (!OneDriveSupport.isSupported())
                {
                    CommonUtils.showToast(this, R.string.msg_not_os_support);
                    return true;
                }

                resetSession();
                CacheType onedriveDevice = new CacheType();
                onedriveDevice.setType(CacheType.ScanLevel.ONEDRIVE);
                ViewerFacade.getDownloadState().setActiveDevice(this, onedriveDevice);

                ViewerFacade.getDownloadState().getSessionStore().clearSession(this);
                // keepSession is set before navigating for OneDrive and Dropbox, and OneDrive also
                // connects before its root is listed.
                ViewerFacade.getDownloadState().getSessionStore().keepSession = true;
                ViewerFacade.getDownloadState().getOneDriveApi().connect();

                String onedrivePath = CommonUtils.joinPath(onedriveDevice.getSeq(), onedriveDevice.getInitPath());
                FileListHelper.needsReload = true;
                navigateTo(onedrivePath);

                break;

            case 44:
                //***** Dropbox
                if (!DropboxSupport.isSupported())
                {
                    CommonUtils.showToast(this, R.string.msg_not_os_support);
                    return true;
                }

                resetSession();
                CacheType dropboxDevice = new CacheType();
                dropboxDevice.setType(CacheType.ScanLevel.DROPBOX);
                ViewerFacade.getDownloadState().setActiveDevice(this, dropboxDevice);

                ViewerFacade.getDownloadState().getSessionStore().clearSession(this);

                ViewerFacade.getDownloadState().getSessionStore().keepSession = true;
                String dropboxPath = CommonUtils.joinPath(dropboxDevice.getSeq(), dropboxDevice.getInitPath());

                FileListHelper.needsReload = true;
                navigateTo(dropboxPath);
                break;

            case 45:
            {
                //***** WEBDAV
                if (!WebDavSupport.isSupported())
                {
                    CommonUtils.showToast(this, R.string.msg_not_os_support);
                    return true;
                }
                showDeviceForm(null, CacheType.ScanLevel.WEBDAV);
                break;
            }
        }
        return true;
    }

    /**
     * The array's first label shows the expanded state and the second the collapsed state. With
     * fewer than two labels the first is used, so a short array cannot cause an index error.
     */
    private void updateFindExpandLabel()
    {
        try
        {
            if (currentFileList() == null) return;

            Button btnFind_ExpandButton = (Button) findViewById(R.id.btnFind_Expand);
            List<String> arrItem = Arrays.asList(getResources().getStringArray(R.array.arrFindTreeExpand));
            int nI = arrItem.size() >= 2 && !findTreeExpanded ? 1 : 0;
            btnFind_ExpandButton.setText(arrItem.get(nI));
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * reload list
     *  - keep the list position when possible.
     */
    private boolean reloadList()
    {
        // Reloads the current tab and keeps the selected row; code 5020 and most menu actions call
        // this.
        return reloadCurrent(true);
    }

    /**
     * Same label choice as updateFindExpandLabel, written to the expand button in both the top and
     * bottom bookmark toolbars.
     */
    private void updateExpandLabel()
    {
        try
        {
            if (currentFileList() == null) return;
            List<String> items = Arrays.asList(getResources().getStringArray(R.array.arrFindTreeExpand));
            int nI = items.size() >= 2 && !treeExpanded ? 1 : 0;
            CommonUtils.setText(topMenuBookmark.findViewById(R.id.btnToolBar_Expand), items.get(nI));
            CommonUtils.setText(fileMenuBookmark.findViewById(R.id.btnToolBar_Expand), items.get(nI));
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Reloads the current tab. With keepPosition, the selected index is read first and the back
     * stack is reset to hold only that row's path; the finally block selects the same index again.
     * The folder tab relists currentDirectory, tabs 1 to 3 reopen their source, and the Find tab
     * returns false without reloading.
     */
    private boolean reloadCurrent(boolean keepPosition)
    {
        int selectedIndex = -1;
        try
        {
            if (keepPosition)
            {
                try
                {
                    selectedIndex = currentFileList().getSelectedIndex();
                }
                catch (Exception ignored)
                {

                }
            }

            PathUtil.resetBackStack();
            if (selectedIndex >= 0)
            {
                PathUtil.pushPath(currentFileList().getPathAt(selectedIndex));
            }

            FileListHelper.needsReload = true;

            if (ViewerFacade.tabIndex == 0)
            {
                // prepareReload gets the same resolved path that is then listed.
                String currentPath = PathUtil.resolvePath(this, ViewerFacade.currentDirectory);
                ViewerFacade.getDownloadState().prepareReload(this, currentPath);
                return navigateTo(currentPath);
            }

            switch (ViewerFacade.tabIndex)
            {
                case 2:
                    return openFavorites();
                case 1:
                    return openHistory();
                case 3:
                    return openBookmarks();
            }
        }
        finally
        {
            if (selectedIndex >= 0)
            {
                try
                {
                    currentFileList().setSelectedIndex(selectedIndex);
                }
                catch (Exception ignored)
                {

                }
            }
        }
        return false;
    }

    private void onDeviceDismiss(PopupMenu popup)
    {
        onNoActionClick(null);
    }

    /**
     * Shows the name of the current search type, looked up by findTypeIndex in arrFindType.
     */
    private void updateFindTypeLabel()
    {
        Button btnFindType = (Button) findViewById(R.id.btnFile_FindType);
        List<String> items = Arrays.asList(getResources().getStringArray(R.array.arrFindType));
        if (btnFindType != null)
            btnFindType.setText(CommonUtils.getListItem(items, findTypeIndex));
    }

    /**
     * Opens paths in the given order, unsorted.
     */
    private boolean openFileList(List<String> files)
    {
        return FileListHelper.openList(this, currentFileList(), files, FileListHelper.SortMode.NONE);
    }

    /**
     * Keeps only items that resolve to an absolute local path (starting with "/") or that belong
     * to a known device. For example, of "/sd/a.txt" and a bare "notes", only the first stays
     * unless "notes" matches a device. A null array is passed on unchanged.
     */
    private boolean openFileArray(String[] items)
    {
        if (items != null)
        {
            List<String> deviceFiles = new ArrayList<>();
            for (String item : items)
            {
                if (PathUtil.resolvePath(this, item).startsWith("/") || ViewerFacade.deviceForPath(this, item) != null)
                    deviceFiles.add(item);
            }
            items = new String[deviceFiles.size()];
            for (int nI = 0; nI < deviceFiles.size(); nI++)
            {
                items[nI] = deviceFiles.get(nI);
            }
        }
        return FileListHelper.openPaths(this, currentFileList(), items);
    }

    /**
     * Copies or moves clipboardPaths into the folder the picker returns. The picker's result code
     * equals the operation code: the COPY code copies, and any other code moves. A missing intent
     * or an empty folder does nothing.
     */
    private void onSelectFolderResult(ActivityResult result)
    {
        try
        {
            int resultCode = result.getResultCode();
            Intent data = result.getData();
            if (data == null) return;

            String selectFolder = CommonUtils.normalizePath(data.getStringExtra("select_folder"));
            if (selectFolder.isEmpty()) return;

            if (resultCode == FileOperation.COPY.getCode())
            {
                ViewerFacade.getDownloadState().copyEntries(this, handler, selectFolder, clipboardPaths);
            }
            else
            {
                ViewerFacade.getDownloadState().moveEntries(this, handler, selectFolder, clipboardPaths);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Switches to a tab. It saves the index, shows its list, cancels a running search, turns
     * previews back on, releases the session, rechecks storage, closes the delete bar and clears
     * check boxes. Then it shows only that tab's toolbar pair and the header for the tab.
     * allowActions decides whether the list shows row menus. An exception partway leaves the
     * screen partly switched.
     */
    private void switchTab(int tabIndex, boolean allowActions)
    {
        try
        {
            CommonUtils.hideKeyboard(this);
            setMenuPosition(ViewerFacade.isMenuFileTop());
            ViewerFacade.tabIndex = tabIndex;
            updateTabViews(tabIndex);

            //***** 쓰레드 검색 취소
            FileSearcher.setCancelled();

            //***** 미리보기 시작
            FileListHelper.setPreviewEnabled(true);

            resetSession();
            refreshDeviceButtons();
            onFileDelClose(null);

            //***** 메뉴 사용여부
            currentFileList().setMenuVisible(allowActions);

            //***** 다중선택 끄기
            currentFileList().setShowChecks(false);

            // Arrays in tab order, so index i is the toolbar pair of tab i.
            LinearLayout[] menus = {topMenuFile, topMenuHistory, topMenuFavor, topMenuBookmark, topMenuFind};
            LinearLayout[] bottomMenus = {fileMenuFile, fileMenuHistory, fileMenuFavor, fileMenuBookmark, fileMenuFind};

            for (int i = 0; i < 5; i++)
            {
                if (i == tabIndex)
                {
                    CommonUtils.showView(menus[i]);
                    CommonUtils.showView(bottomMenus[i]);
                }
                else
                {
                    CommonUtils.hideView(menus[i]);
                    CommonUtils.hideView(bottomMenus[i]);
                }
            }
            // The search row is visible only on the Find tab.
            CommonUtils.setVisible(findViewById(R.id.layerFind), tabIndex == 4);

            //***** 메뉴 교체
            Button btnToolBar_SortButton = (Button) findViewById(R.id.btnToolBar_Sort);
            Button btnFindExpandButton = (Button) findViewById(R.id.btnFind_Expand);
            LinearLayout layerCurPathLayout = (LinearLayout) findViewById(R.id.layerCurPath);
            LinearLayout layerFavorPathLayout = (LinearLayout) findViewById(R.id.layerFavorPath);
            RecyclerView curPathListView = (RecyclerView) findViewById(R.id.lvCurPath);
            // The folder tab shows the breadcrumb list; the other tabs show a text header with the
            // tab title. Favorites also shows the all/folder/file filter row, and the sort button
            // is shown only on tabs 0 to 2.
            if (tabIndex == 0)
            {
                findText = "";
                CommonUtils.hideView(btnFindExpandButton);
                CommonUtils.showView(curPathListView);
                CommonUtils.hideView(layerCurPathLayout);
                CommonUtils.hideView(layerFavorPathLayout);

                CommonUtils.showView(btnToolBar_SortButton);
            }
            else if (tabIndex == 1)
            {
                findText = "";
                CommonUtils.hideView(btnFindExpandButton);
                CommonUtils.hideView(curPathListView);
                CommonUtils.showView(layerCurPathLayout);
                CommonUtils.hideView(layerFavorPathLayout);

                CommonUtils.showView(btnToolBar_SortButton);
                setTitleFromRes(R.string.filelist_history);
            }
            else if (tabIndex == 2)
            {
                findText = "";
                CommonUtils.hideView(btnFindExpandButton);
                CommonUtils.hideView(curPathListView);
                CommonUtils.showView(layerCurPathLayout);
                CommonUtils.showView(layerFavorPathLayout);

                CommonUtils.showView(btnToolBar_SortButton);
                setTitleFromRes(R.string.filelist_favorite);
            }
            else if (tabIndex == 3)
            {
                findText = "";
                CommonUtils.hideView(btnFindExpandButton);
                CommonUtils.hideView(curPathListView);
                CommonUtils.showView(layerCurPathLayout);
                CommonUtils.hideView(layerFavorPathLayout);

                CommonUtils.hideView(btnToolBar_SortButton);
                updateExpandLabel();
                setTitleFromRes(R.string.filelist_bookmark);
            }
            else if (tabIndex == 4)
            {
                // The Find tab highlights the last search keywords, and the Enter listener is
                // attached again each time the tab is shown.
                findText = FileSearcher.keywords;
                CommonUtils.showView(btnFindExpandButton);
                CommonUtils.hideView(curPathListView);
                CommonUtils.showView(layerCurPathLayout);
                CommonUtils.hideView(layerFavorPathLayout);

                CommonUtils.hideView(btnToolBar_SortButton);
                updateFindExpandLabel();
                setTitleFromRes(R.string.find);

                EditText edFile_FindText = (EditText) findViewById(R.id.edFile_FindText);
                if (edFile_FindText != null)
                {
                    edFile_FindText.setOnKeyListener((v, keyCode, event) -> onFindKey(v, keyCode, event));
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Shows only the matching list's root view and hides the other four, after setting the static
     * tab index.
     */
    private void updateTabViews(int tabIndex)
    {
        ViewerFacade.tabIndex = tabIndex;
        currentFileList();
        for (int i = 0; i < fileLists.size(); i++)
        {
            if (i == ViewerFacade.tabIndex)
            {
                CommonUtils.showView(fileLists.get(i).getRootView());
            }
            else
            {
                CommonUtils.hideView(fileLists.get(i).getRootView());
            }
        }
    }

    /**
     * On the folder tab the files themselves are deleted through the download state. On tabs 1 to
     * 3 only list entries are removed, and a toast follows. deletes counts entries that parsed, so
     * with 3 paths of which 1 does not parse, 2 of 3 gives the error toast.
     */
    private void deleteSelected(List<String> files, DialogInterface dialog, int which)
    {
        if (files != null && files.size() > 0)
        {
            if (ViewerFacade.tabIndex == 0)
            {
                ViewerFacade.getDownloadState().deleteFiles(this, handler, files);
            }
            else
            {
                int totals = files.size();
                int deletes = 0;
                for (String file : files)
                {
                    try
                    {
                        CacheFileHelper fileEntry = CacheFileHelper.parse(file);
                        if (fileEntry == null) continue;

                        deletes++;
                        if (ViewerFacade.tabIndex == 1)
                        {
                            ViewerFacade.removeHistory(this, file, false);
                        }
                        else if (ViewerFacade.tabIndex == 2)
                        {
                            ViewerFacade.removeFavorite(this, file, fileEntry.isFileEntry(), false);
                        }
                        else if (ViewerFacade.tabIndex == 3)
                        {
                            ViewerFacade.removeBookmarkByPath(file);
                        }
                    }
                    catch (Exception ignored)
                    {
                        // If deletion fails, do nothing.
                    }
                }
                reloadList();

                int OK_MSG = R.string.msg_file_del;
                int NO_MSG = R.string.msg_file_del_error;
                if (ViewerFacade.tabIndex != 0)
                {
                    OK_MSG = R.string.msg_file_del_list;
                    NO_MSG = R.string.msg_file_del_list_error;
                }
                if (deletes == totals)
                    CommonUtils.showToast(this, OK_MSG);
                else
                    CommonUtils.showToast(this, NO_MSG);
            }
        }
    }


    /**
     * Applies the skin. With the flag false and the black theme it stops right after, leaving
     * colors as the skin set them. Otherwise colors come from two palette strings, and an empty
     * string skips its view. The search text is black on the light theme and white on the others.
     * Toolbar buttons in all ten toolbars get a transparent color and the same background. 1999
     * and onActivityResult pass true; refreshStorageState passes false.
     */
    private void applyTheme(boolean checkExitDialog)
    {
        ButtonStyler.applySkin(this, checkExitDialog);
        if (!checkExitDialog && ButtonStyler.getThemeName().equalsIgnoreCase("black")) return;
        String colorHex = CommonUtils.getString(this, ColorPalette.colorSlotTwo);
        if (colorHex != null && !colorHex.isEmpty() == true)
            ButtonStyler.setBackColor(this, false, Color.parseColor(colorHex), R.id.layerDialog_Main);
        colorHex = CommonUtils.getString(this, ColorPalette.colorSlotThree);
        if (colorHex != null && !colorHex.isEmpty() == true)
            ButtonStyler.setBackColor(this, false, Color.parseColor(colorHex), R.id.txtDialogAppName);
        ButtonStyler.setBackground(this, "btn_round_black", false, R.id.btnToolBar_SD, R.id.btnToolBar_History, R.id.btnToolBar_Favor, R.id.btnToolBar_Bookmark, R.id.btnToolBar_Find);
        EditText edFile_FindText = (EditText) findViewById(R.id.edFile_FindText);
        if (edFile_FindText != null)
        {
            int textColor = ButtonStyler.getThemeName().equalsIgnoreCase("light") ? Color.BLACK : Color.WHITE;
            edFile_FindText.setTextColor(ColorStateList.valueOf(textColor));
        }
        int transparentColor = Color.parseColor("#00000000");
        ButtonStyler.setBackColor(this, true, transparentColor, R.id.btnFile_FindType, R.id.btnFile_Find, R.id.txtMainDevice_SD, R.id.txtMainDevice_ExtSD, R.id.txtMainDevice_USB, R.id.tabMain, R.id.tabSD, R.id.tabHistory, R.id.tabFavor, R.id.tabBookmark, R.id.tabFind);
        ButtonStyler.setBackground(this, "btn_rect_trans_device", true, R.id.btnFile_FindType, R.id.btnFile_Find);
        LinearLayout[] menus = {(LinearLayout) topMenuFile, (LinearLayout) topMenuHistory, (LinearLayout) topMenuFavor, (LinearLayout) topMenuBookmark, (LinearLayout) topMenuFind};
        LinearLayout[] bottomMenus = {(LinearLayout) fileMenuFile, (LinearLayout) fileMenuHistory, (LinearLayout) fileMenuFavor, (LinearLayout) fileMenuBookmark, (LinearLayout) fileMenuFind};
        for (int nI = 0; nI < menus.length; nI++)
        {
            ButtonStyler.setBackColor(this, true, transparentColor,
                    menus[nI].findViewById(R.id.btnToolBar_Reload),
                    menus[nI].findViewById(R.id.btnToolBar_FolderUp),
                    menus[nI].findViewById(R.id.btnToolBar_Sort),
                    menus[nI].findViewById(R.id.btnToolBar_FileDel),
                    menus[nI].findViewById(R.id.btnToolBar_Expand),
                    bottomMenus[nI].findViewById(R.id.btnToolBar_Reload),
                    bottomMenus[nI].findViewById(R.id.btnToolBar_FolderUp),
                    bottomMenus[nI].findViewById(R.id.btnToolBar_Sort),
                    bottomMenus[nI].findViewById(R.id.btnToolBar_FileDel),
                    bottomMenus[nI].findViewById(R.id.btnToolBar_Expand)
            );
            ButtonStyler.setBackground(this, "btn_rect_trans_device", true,
                    menus[nI].findViewById(R.id.btnToolBar_Reload),
                    menus[nI].findViewById(R.id.btnToolBar_FolderUp),
                    menus[nI].findViewById(R.id.btnToolBar_Sort),
                    menus[nI].findViewById(R.id.btnToolBar_FileDel),
                    menus[nI].findViewById(R.id.btnToolBar_Expand),
                    bottomMenus[nI].findViewById(R.id.btnToolBar_Reload),
                    bottomMenus[nI].findViewById(R.id.btnToolBar_FolderUp),
                    bottomMenus[nI].findViewById(R.id.btnToolBar_Sort),
                    bottomMenus[nI].findViewById(R.id.btnToolBar_FileDel),
                    bottomMenus[nI].findViewById(R.id.btnToolBar_Expand)
            );
            ButtonStyler.setImageByName(this, menus[nI].findViewById(R.id.btnOption), "ic_btn_setup");
            ButtonStyler.setImageByName(this, bottomMenus[nI].findViewById(R.id.btnOption), "ic_btn_setup");
        }
        ButtonStyler.setBackground(this, "btn_trans", true, R.id.txtCurPath);
        ButtonStyler.setBackground(this, "btn_rect_gray", true, R.id.btnFavor_All, R.id.btnFavor_Folder, R.id.btnFavor_File);
        ButtonStyler.setBackground(this, "btn_rect_black2", true, R.id.btnFile_FindType, R.id.btnFile_Find);
        ButtonStyler.setBackground(this, "btn_rect_trans_device", true, R.id.layerMainDevice_SD, R.id.layerMainDevice_ExtSD, R.id.layerMainDevice_USB, R.id.btnMainDevice_Add);
        ButtonStyler.setImageByName(this, R.id.imgMainDevice_SD, "ic_device_sd");
        ButtonStyler.setImageByName(this, R.id.imgMainDevice_USB, "ic_device_usb");

        // Storage text length.
        TextView txtMainDevice_SD = (TextView) findViewById(R.id.txtMainDevice_SD);
        // The SD label is cut to 12 characters by ellipsize.
        if (txtMainDevice_SD != null)
            txtMainDevice_SD.setText(CommonUtils.ellipsize(txtMainDevice_SD.getText().toString(), 12));
    }

    /**
     * Deletion
     */
    private void showFileDelMenuBar()
    {
        // Shows the multi-select bar and turns on check boxes for the current list only.
        CommonUtils.showView(findViewById(R.id.layoutFileMenu_Del));
        if (currentFileList() != null)
            currentFileList().setShowChecks(true);
    }

    /**
     * Shows or hides the storage panel from the saved setting.
     */
    private void updateStorageVisibility()
    {
        LinearLayout storage = (LinearLayout) findViewById(R.id.id_main_storage);
        if (storage == null) return;
        if (ViewerFacade.isDeviceShow())
        {
            CommonUtils.showView(storage);
        }
        else
        {
            CommonUtils.hideView(storage);
        }
    }


    /**
     * Handles numbered messages. The handler is registered again on each message. Several codes
     * return at once; the rest break out of the switch and end in dispatchCommand, which returns
     * false for any code below 5000. So codes such as 2020 are handled here and still return
     * false, while codes from 5000 up reach only dispatchCommand.
     */
    private boolean handleMessage(Message msg)
    {
        ViewerFacade.setPrimaryHandler(handler);

        switch (msg.what)
        {
            case 1000:
            {
                return true;
            }
            // 2300 means startup may go on. runOnUiThread runs its task at once when called on the
            // UI thread, where this handler works, so the start folder is listed before
            // openLastFileOnStart runs.
            case 2300:
            {
                ViewerFacade.initDone = true;
                try
                {
                    TaskRunner.cancelAll();
                    runOnUiThread(() -> navigateToStart());
                    openLastFileOnStart();
                }
                catch (Exception ignored)
                {
                }
            }
            return true;

            case 2504:
            {
                // A file sent while the screen runs (onNewIntent) opens like one sent at start.
                String intentPath = CommonUtils.getIntentPath(this);
                if (intentPath != null && !intentPath.isEmpty()) openFile(intentPath);
            }
            return true;

            // Passes a wait request on to the download state.
            case 30000:
            {
                ViewerFacade.getDownloadState().handleWait(this);
            }
            return true;

            // Opens the file named by the secondary text once it is made local; the type is
            // decided in showFileViewer.
            case 2030:
            {
                // Open remote file.
                showFileViewer(PathUtil.toLocalPath(this, ViewerFacade.getSecondaryText()), ContentKind.AUTO);
            }
            return true;

            case 2031:
                return true;

            // Asks before opening the file found by prepareNextFile or prepareLastFile. A path
            // that does not parse returns false and nothing is shown.
            case 2012:
            {
                CacheFileHelper fileEntry = CacheFileHelper.parse(ViewerFacade.nextFilePath);
                if (fileEntry == null) return false;
                showFileDialog(DialogType.OPEN_NEXT, fileEntry.getPath());
            }
            return true;

            // Search progress: the header shows the folder being searched, but only while the Find
            // tab is visible.
            case 80000:
            {
                if (ViewerFacade.tabIndex != 4) return true;
                setCurrentPath(FileSearcher.getCurrentPath());
            }
            return true;

            // A batch of search results. It is ignored unless the Find tab is showing. The results
            // are copied into a new list before the loop.
            case 80001:
            {
                if (ViewerFacade.tabIndex != 4) return true;
                try
                {
                    List<String> deviceFiles = new ArrayList<>(FileSearcher.readStoredResults());
                    for (int nI = 0; nI < deviceFiles.size(); nI++)
                    {
                        String fileName = deviceFiles.get(nI).trim();
                        // Names already stored with 1 are skipped, so results sent twice appear
                        // once.
                        if (pathStore.getInt(fileName) == 1) continue;
                        pathStore.putInt(fileName, 1);
                        pendingFiles.add(fileName);
                        loadFileEntry(fileName, false);
                    }
                    if (deviceFiles.size() > 0)
                    {
                        // Previews stay off while results stream in; message 80002 turns them on
                        // again.
                        FileListHelper.setPreviewEnabled(false);
                        currentFileList().setTreeExpanded(findTreeExpanded);
                        currentFileList().refreshList();
                    }
                    // The cap is the 1000 set when the search started: once the list holds that
                    // many rows, the search is cancelled. A cap of 0 disables the check.
                    if (findState.getSelectedIndex() > 0 && currentFileList().getCount() >= findState.getSelectedIndex())
                    {
                        // Stop searching once the result limit is reached
                        FileSearcher.setCancelled();
                    }
                    // Lets the search go on with its next batch.
                    FileSearcher.clearPaused();

                }
                catch (Exception ignored)
                {
                }
            }
            return true;

            // The search ended. The button reads Find again and the flag marks it idle; the
            // current list reloads, and the header is cleared only when the Find tab is visible.
            case 80002:
            {
                findRunning = true;
                FileListHelper.setPreviewEnabled(true);
                currentFileList().reloadAll();
                Button btnFile_Find = (Button) findViewById(R.id.btnFile_Find);
                if (btnFile_Find != null) btnFile_Find.setText(R.string.find);
                if (ViewerFacade.tabIndex != 4) return true;
                setCurrentPath("");
            }
            return true;

            // Opens the path stored by prepareNextFile or prepareLastFile; 2022 and 2023 force the
            // image or text viewer.
            case 2020:
                showFileViewer(ViewerFacade.nextFilePath, ContentKind.AUTO);
                break;

            // Releases the Drive connection.
            case 2112:
                ViewerFacade.uninitDrive();
                break;

            case 2402:
                exitApp();
                break;

            case 2022:
                showFileViewer(ViewerFacade.nextFilePath, ContentKind.IMAGE);
                break;

            case 2023:
                showFileViewer(ViewerFacade.nextFilePath, ContentKind.TEXT);
                break;

            case 2100:
                CommonUtils.showToast(this, R.string.msg_file_open_first);
                break;

            case 2101:
                CommonUtils.showToast(this, R.string.msg_file_open_last);
                break;

            // Colors changed, for example after the options screen: thumbnails on, status bar and
            // theme redone, breadcrumbs redrawn, then 2001 refreshes the list.
            case 1999:
            {
                FileListHelper.setThumbEnabled(true);
                ViewerFacade.refreshStatusBar(this);
                applyTheme(true);
                PathListController paths = pathAdapter;
                if (paths != null)
                {
                    paths.refresh();
                }
                ViewerFacade.postMessage(2001);
                break;
            }

            case 2000:
                currentFileList().refreshList();
                break;

            // Only history, favorites and bookmarks are read again from their source, without
            // keeping the row; other tabs just redraw.
            case 2001:
                if (ViewerFacade.tabIndex != 1 && ViewerFacade.tabIndex != 2 && ViewerFacade.tabIndex != 3)
                {
                    currentFileList().refreshList();
                    break;
                }
                reloadCurrent(false);
                break;

            case 2010:
                prepareNextFile();
                break;

            case 2011:
                prepareLastFile();
                break;

            default:
                break;
        }

        return dispatchCommand(msg.what);
    }

    /**
     * Flips the storage panel and saves the new state, so updateStorageVisibility restores it next
     * time.
     */
    private void toggleStoragePanel()
    {
        LinearLayout storage = (LinearLayout) findViewById(R.id.id_main_storage);
        if (storage == null) return;
        if (CommonUtils.isVisible(storage))
        {
            CommonUtils.hideView(storage);
            ViewerFacade.setStorageVisible(false);
        }
        else
        {
            CommonUtils.showView(storage);
            ViewerFacade.setStorageVisible(true);
        }
    }

    // Show the in-screen dialog for the given type
    private void showExitDialog(DialogType type)
    {
        // Shows the in-screen dialog for any type, not only exit. dialogVisible is set before the
        // banner update, so the banner moves into the dialog. The title is the app name and
        // version. Each type shows a different mix of file info and button rows; an unknown type
        // closes dialogs instead.
        dialogType = type;
        dialogVisible = true;
        ViewerFacade.initFramework(this);
        updateBannerVisibility();
        try
        {
            String verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String appName = CommonUtils.getString(this, R.string.app_name) + " " + verName;
            TextView txtDialogAppName = (TextView) findViewById(R.id.txtDialogAppName);
            if (txtDialogAppName != null) txtDialogAppName.setText(appName);
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }
        LinearLayout fileInfoLayer = (LinearLayout) findViewById(R.id.layerDialog_FileInfo);
        LinearLayout buttonsLayer = (LinearLayout) findViewById(R.id.layerDialog_Button);
        LinearLayout openButtonsLayer = (LinearLayout) findViewById(R.id.layerDialog_ButtonOpen);
        LinearLayout openTextLayer = (LinearLayout) findViewById(R.id.layerDialog_ButtonText);
        TextView txtDialog_Msg = (TextView) findViewById(R.id.txtDialog_Msg);
        if (dialogType == DialogType.APP_EXIT)
        {
            CommonUtils.hideView(fileInfoLayer);
            CommonUtils.showView(buttonsLayer);
            CommonUtils.hideView(openButtonsLayer);
            CommonUtils.hideView(openTextLayer);
            if (txtDialog_Msg != null) txtDialog_Msg.setText(R.string.dlg_app_exit);
        }
        else if (dialogType == DialogType.OPEN_LAST)
        {
            CommonUtils.showView(fileInfoLayer);
            CommonUtils.hideView(buttonsLayer);
            CommonUtils.showView(openButtonsLayer);
            CommonUtils.hideView(openTextLayer);
            if (txtDialog_Msg != null) txtDialog_Msg.setText(R.string.dlg_open_last);
        }
        else if (dialogType == DialogType.OPEN_NEXT)
        {
            CommonUtils.showView(fileInfoLayer);
            CommonUtils.hideView(buttonsLayer);
            CommonUtils.showView(openButtonsLayer);
            CommonUtils.hideView(openTextLayer);
            if (txtDialog_Msg != null) txtDialog_Msg.setText(R.string.dlg_open_next);
        }
        else if (dialogType == DialogType.OPEN_TEXT_SELECT)
        {
            CommonUtils.showView(fileInfoLayer);
            CommonUtils.hideView(buttonsLayer);
            CommonUtils.hideView(openButtonsLayer);
            CommonUtils.showView(openTextLayer);
            if (txtDialog_Msg != null) txtDialog_Msg.setText(R.string.dlg_open_text_select);
        }
        else
        {
            dismissDialogs();
            return;
        }
        CommonUtils.setVisible((LinearLayout) findViewById(R.id.layerDialog), true);
    }

    /**
     * Click Device
     */
    private boolean onDeviceClick(View v, int index, String text)
    {
        //***** 선택된 장치 찾기
        CacheType device = CacheType.fromPath(text);
        // Opens a device from the strip; the entry text is parsed back into a device. The root is
        // seq joined with the init path, or the bare seq for SMB. When the current session path
        // already lies inside this device, it is reopened there. For example, with seq "dev3", a
        // session path of "dev3/docs" is reopened, while "dev30/x" is not, because of the slash.
        // It returns false in every case.
        if (device == null) return false;

        //***** 선택 장치 저장
        deviceIndex = index;
        resetSession();

        ViewerFacade.getDownloadState().setActiveDevice(this, device);
        String remoteRoot = CommonUtils.joinPath(device.getSeq(), device.getInitPath());
        if (device.getType() == CacheType.ScanLevel.SMB || device.getType() == CacheType.ScanLevel.SMB2)
        {
            remoteRoot = device.getSeq();
        }
        String activeSessionPath = ViewerFacade.getDownloadState().getSessionPath();
        String targetPath = remoteRoot;
        if (!activeSessionPath.isEmpty() && activeSessionPath.startsWith(device.getSeq() + "/"))
        {
            targetPath = activeSessionPath;
        }
        FileListHelper.needsReload = true;
        navigateTo(targetPath);
        return false;
    }

    /**
     * Fills the file dialog with the shortened display folder and the display name, then shows it.
     * A name that does not parse leaves dialogPath empty and shows nothing.
     */
    private void showFileDialog(DialogType type, String filename)
    {
        dialogPath = "";
        CacheFileHelper fileEntry = CacheFileHelper.parse(filename);
        if (fileEntry == null) return;
        dialogPath = filename;
        TextView txtFilePath = (TextView) findViewById(R.id.txtDialog_FilePath);
        if (txtFilePath != null)
        {
            String filepath = CommonUtils.getParentPath(fileEntry.getPath());
            filepath = PathUtil.getDisplayPath(this, filepath);
            filepath = PathUtil.shortenPath(this, filepath);
            txtFilePath.setText(filepath);
        }

        TextView txtFileName = (TextView) findViewById(R.id.txtDialog_FileName);
        if (txtFileName != null)
        {
            String relativePath = PathUtil.getDisplayName(this, fileEntry.getPath());
            relativePath = CommonUtils.toDisplayText(PathUtil.getShortPath(relativePath));
            txtFileName.setText(relativePath);
        }
        showExitDialog(type);
    }

    /**
     * Fills and shows the device form. A null device becomes a new one of the given type with a
     * default port: 22 for SFTP, 80 for WebDAV, 0 for SMB and SMB2, and CacheType's default for
     * FTP. An existing device puts its seq in the hidden seq field, so the OK button updates it
     * instead of adding one. The fields shown depend on the type.
     */
    private void showDeviceForm(CacheType device, CacheType.ScanLevel type)
    {
        CommonUtils.hideKeyboard(this);
        String title = CommonUtils.getString(this, R.string.device_ftp_add);
        String seq = "";
        if (device == null)
        {
            device = new CacheType();
            device.setType(type);
            if (type == CacheType.ScanLevel.SFTP)
                device.setPort(22);
            else if (type == CacheType.ScanLevel.SMB || type == CacheType.ScanLevel.SMB2)
                device.setPort(0);
            else if (type == CacheType.ScanLevel.WEBDAV)
                device.setPort(80);
        }
        else
        {
            seq = device.getSeq();
            title = CommonUtils.getString(this, R.string.device_ftp_add) + ": " + device.getName();
        }
        deviceType = type;
        CommonUtils.setText(findViewById(R.id.txtDeviceTitle), title);
        CommonUtils.setText(findViewById(R.id.txtDeviceSeq), seq);
        CommonUtils.setText(findViewById(R.id.edDeviceName), device.getName());
        CommonUtils.setText(findViewById(R.id.edDeviceHost), device.getHost());
        CommonUtils.setText(findViewById(R.id.edDevicePort), "" + device.getPort());
        CommonUtils.setText(findViewById(R.id.edDeviceUserID), device.getUserId());
        CommonUtils.setText(findViewById(R.id.edDeviceUserPW), device.getPassword());
        CommonUtils.setText(findViewById(R.id.edDeviceInitPath), device.getInitPath());
        CommonUtils.setSpinnerSelection(this, R.id.spinDeviceEncode, device.getEncoding());
        CommonUtils.setCheckState(this, R.id.chkDevicePassive, device.isPassive());
        CommonUtils.setCheckState(this, R.id.chkDeviceAnonymous, device.isAnonymous());
        if (type == CacheType.ScanLevel.FTP || type == CacheType.ScanLevel.SFTP)
        {
            CommonUtils.showView(findViewById(R.id.layout_Host));
            CommonUtils.showView(findViewById(R.id.layout_HostHelp));
            CommonUtils.showView(findViewById(R.id.layout_UserPass));
            CommonUtils.showView(findViewById(R.id.chkDeviceAnonymous));
            CommonUtils.showView(findViewById(R.id.layout_InitPath));
            CommonUtils.showView(findViewById(R.id.layout_HostOption));
            CommonUtils.setTextRes(findViewById(R.id.txtHost_Help), R.string.ftp_host_help);
            CommonUtils.setTextRes(findViewById(R.id.txtDeviceInitPath), R.string.ftp_init_path);
            // Passive mode and the encoding spinner apply only to FTP; SFTP hides the first and
            // disables the second.
            if (type == CacheType.ScanLevel.FTP)
            {
                CommonUtils.showView(findViewById(R.id.chkDevicePassive));
                CommonUtils.setViewEnabled(findViewById(R.id.spinDeviceEncode), true);
            }
            else
            {
                CommonUtils.hideView(findViewById(R.id.chkDevicePassive));
                CommonUtils.setViewEnabled(findViewById(R.id.spinDeviceEncode), false);
            }
        }
        else if (type == CacheType.ScanLevel.SMB || type == CacheType.ScanLevel.SMB2)
        {
            CommonUtils.showView(findViewById(R.id.layout_Host));
            CommonUtils.showView(findViewById(R.id.layout_HostHelp));
            CommonUtils.showView(findViewById(R.id.layout_UserPass));
            CommonUtils.hideView(findViewById(R.id.chkDeviceAnonymous));
            CommonUtils.showView(findViewById(R.id.layout_InitPath));
            CommonUtils.hideView(findViewById(R.id.layout_HostOption));
            CommonUtils.setTextRes(findViewById(R.id.txtHost_Help), R.string.ftp_host_help_smb);
            CommonUtils.setTextRes(findViewById(R.id.txtDeviceInitPath), R.string.ftp_share_path);
        }
        else if (type == CacheType.ScanLevel.WEBDAV)
        {
            CommonUtils.showView(findViewById(R.id.layout_Host));
            CommonUtils.showView(findViewById(R.id.layout_HostHelp));
            CommonUtils.showView(findViewById(R.id.layout_UserPass));
            CommonUtils.hideView(findViewById(R.id.chkDeviceAnonymous));
            CommonUtils.showView(findViewById(R.id.layout_InitPath));
            CommonUtils.hideView(findViewById(R.id.layout_HostOption));
            CommonUtils.setTextRes(findViewById(R.id.txtHost_Help), R.string.ftp_host_help);
            CommonUtils.setTextRes(findViewById(R.id.txtDeviceInitPath), R.string.ftp_init_path);
        }
        else if (type == CacheType.ScanLevel.ONEDRIVE)
        {
            CommonUtils.hideView(findViewById(R.id.layout_Host));
            CommonUtils.hideView(findViewById(R.id.layout_HostHelp));
            CommonUtils.hideView(findViewById(R.id.layout_UserPass));
            CommonUtils.hideView(findViewById(R.id.chkDeviceAnonymous));
            CommonUtils.hideView(findViewById(R.id.layout_InitPath));
            CommonUtils.hideView(findViewById(R.id.layout_HostOption));
            CommonUtils.setTextRes(findViewById(R.id.txtHost_Help), R.string.ftp_host_help);
            CommonUtils.setTextRes(findViewById(R.id.txtDeviceInitPath), R.string.ftp_init_path);

            // The OneDrive form hides every connection field and fills the host with a fixed
            // value, so the host check in btnDeviceAdd_OkClick passes.
            device.setHost("onedrive");
            CommonUtils.setText(findViewById(R.id.edDeviceHost), device.getHost());

        }
        CommonUtils.showView((LinearLayout) findViewById(R.id.layerDeviceFtp_Add));
    }

    /**
     * Device Setup
     */
    private boolean onDeviceLongClick(View v, int index, String text)
    {
        //***** 선택된 장치 찾기
        CacheType device = CacheType.fromPath(text);
        // Builds the device popup. Switch account (16) is for OneDrive only, and edit (12) is left
        // out for Google Drive, Dropbox and OneDrive, whose devices skip the form. Delete (13) and
        // move (15) are always offered. The lambdas capture the parsed device, so the action
        // applies to the entry that was pressed.
        if (device == null) return false;

        //***** 선택 장치 저장
        deviceIndex = index;
        PopupMenu popupMenu = new PopupMenu(this, v);
        Menu menuX = popupMenu.getMenu();
        if (device.getType() == CacheType.ScanLevel.ONEDRIVE)
        {
            menuX.add(1, 16, 0, CommonUtils.getArrayItem(this, R.array.arrPopupFtp, 0));
        }

        //***** 장치 수정
        if (device.getType() != CacheType.ScanLevel.GDRIVE && device.getType() != CacheType.ScanLevel.DROPBOX && device.getType() != CacheType.ScanLevel.ONEDRIVE)
            menuX.add(1, 12, 0, CommonUtils.getArrayItem(this, R.array.arrPopupFtp, 1));
        //***** 장치 삭제
        menuX.add(1, 13, 0, CommonUtils.getArrayItem(this, R.array.arrPopupFtp, 2));
        //***** 장치 이동
        menuX.add(1, 15, 0, CommonUtils.getArrayItem(this, R.array.arrPopupFtp, 3));
        popupMenu.setOnMenuItemClickListener(item -> onDeviceMenuItem(device, item));
        popupMenu.setOnDismissListener(menu -> onDeviceMenuDismiss(menu));
        popupMenu.show();
        return true;
    }

    /**
     * Shows the move panel for a device. The arrows capture its seq, so each tap finds it again by
     * seq wherever it now sits. The panel opens only when both arrow views exist.
     */
    private void showDeviceMove(CacheType device)
    {
        CommonUtils.hideKeyboard(this);
        if (device == null) return;
        LinearLayout moveLayer = (LinearLayout) findViewById(R.id.layerDeviceFtp_Move);
        if (moveLayer == null) return;
        String idx = device.getSeq();

        CommonUtils.setText(moveLayer.findViewById(R.id.txtDevice_Name), device.getName());

        CacheType.ScanLevel type = device.getType();

        ImageView imgDevice = (ImageView) moveLayer.findViewById(R.id.imgDevice);
        if (imgDevice != null) imgDevice.setImageResource(ButtonStyler.getDrawableId(this, ViewerFacade.getDeviceIcon(type), "dark"));
        ImageView imgDeviceItemUp = (ImageView) moveLayer.findViewById(R.id.imgDeviceMoveLeft);
        ImageView imgDeviceItemDown = (ImageView) moveLayer.findViewById(R.id.imgDeviceMoveRight);
        if (imgDeviceItemUp != null && imgDeviceItemDown != null)
        {
            imgDeviceItemUp.setOnClickListener(v -> moveDeviceUp(idx, v));
            imgDeviceItemDown.setOnClickListener(v -> moveDeviceDown(idx, v));
            CommonUtils.showView(moveLayer);
        }
    }

    /**
     * Puts a string resource in the header through setCurrentPath.
     */
    private void setTitleFromRes(int resId)
    {
        String label = CommonUtils.getString(this, resId);
        setCurrentPath(label);
    }

    /**
     * Path List
     *  - Breadcrumb click
     */
    private boolean onPathClick(View view, int position, String path)
    {
        // Breadcrumb taps work only on the folder tab; an entry that does not parse returns false.
        if (ViewerFacade.tabIndex != 0) return false;
        CacheFileHelper fileEntry = CacheFileHelper.parse(path);
        if (fileEntry == null) return false;
        FileListHelper.needsReload = true;
        navigateTo(fileEntry.getPath());
        return true;
    }

    /**
     * On the folder tab it builds breadcrumbs from the cumulative path. For example,
     * "/storage/emulated/0" splits into "", "storage", "emulated", "0"; the empty part is skipped,
     * giving "/storage", "/storage/emulated" and "/storage/emulated/0", each passed through
     * toBreadcrumbPath. No parts gives one "/" entry. Other tabs show the text as it is.
     */
    private void setCurrentPath(String path)
    {
        if (ViewerFacade.tabIndex == 0)
        {
            String normalizedPath = CommonUtils.normalizePath(PathUtil.toAbsolutePath(this, path));
            String currentRootPath = CommonUtils.getRootLabel(this).toLowerCase();
            String currentMePath = CommonUtils.getAltRootLabel(this).toLowerCase();
            // A path starting with either root label, ignoring case, shows the SD storage path
            // instead.
            if (path.toLowerCase().startsWith(currentRootPath) || path.toLowerCase().startsWith(currentMePath))
                normalizedPath = CommonUtils.normalizePath(PathUtil.toAbsolutePath(this, CommonUtils.getStoragePath(this, "#SD")));
            String[] arr = normalizedPath.split("/");

            List<String> paths = new ArrayList<>();
            for (int nI = 0; nI < arr.length; nI++)
            {
                if (!arr[nI].isEmpty() == true)
                {
                    StringBuilder value = new StringBuilder();
                    for (int nX = 0; nX <= nI; nX++)
                    {
                        if (nX == 0)
                            value = new StringBuilder(arr[nX]);
                        else
                        {
                            value.append("/");
                            value.append(arr[nX]);
                        }
                    }
                    paths.add(PathUtil.toBreadcrumbPath(this, value.toString()));
                }
            }
            if (paths.size() == 0)
            {
                paths.add("/");
            }

            // The list's path is the bracketed, comma-joined form of the breadcrumb list.
            currentFileList().currentPath = paths.toString();
            pathAdapter.setPaths(paths);
        }
        else
        {
            currentFileList().currentPath = path;
            ViewerFacade.setSlotName(path);
            CommonUtils.setText(findViewById(R.id.txtCurPath), path);
        }
    }

    /**
     * Renames through the download state on confirm; cancel does nothing. Inside the anonymous
     * listener, this would be the listener, so the activity field is passed instead.
     */
    private void showRenameDialog(String path)
    {
        try
        {
            RenameDialog dialog = new RenameDialog(this, path, new RenameDialog.Listener()
            {
                @Override
                public void onConfirm(RenameDialog dialog, String oldName, String newName)
                {
                    try
                    {
                        ViewerFacade.getDownloadState().renameEntry(activity, handler, path, oldName, newName);
                    }
                    catch (Exception ignored)
                    {
                        // If rename fails, do nothing.
                    }
                }

                @Override
                public void onCancel(RenameDialog dialog)
                {
                }
            });
            dialog.show();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Adds one search result to the current list; the search passes false for startup.
     */
    private boolean loadFileEntry(String filename, boolean startup)
    {
        return FileListHelper.selectFile(this, currentFileList(), filename, startup);
    }

    /**
     * Picks the start folder in order: current folder, saved default path, parent of the last
     * history entry, the default from getDefaultPath() with no arguments, then internal SD. Unlike
     * the fallback in navigateTo, "/" and device paths are not filtered out here.
     */
    private void navigateToStart()
    {
        try
        {
            String defaultPath = ViewerFacade.currentDirectory;
            if (defaultPath.isEmpty())
            {
                defaultPath = ViewerFacade.getDefaultPath(this);
            }
            if (defaultPath.isEmpty())
            {
                CacheFileHelper lastEntry = ViewerFacade.getLastHistory();
                if (lastEntry != null)
                {
                    defaultPath = CommonUtils.getParentPath(lastEntry.getPath());
                }
            }
            if (defaultPath.isEmpty())
            {
                defaultPath = ViewerFacade.getDefaultPath();
            }
            if (defaultPath.isEmpty())
            {
                defaultPath = CommonUtils.getStoragePath(this, "#SD");
            }
            navigateTo(defaultPath);
        }
        catch (Exception ignored)
        {

        }
    }

    /**
     * True when no requester exists yet; otherwise the requester's own result.
     */
    private boolean hasPermissions()
    {
        if (permissionRequester == null) return true;
        return permissionRequester.isGranted();
    }

    /**
     * Clean up temp files.
     * Remove the whole cache root when clear-on-exit is enabled.
     */
    private void cleanupOnExit()
    {
        // Temporary files are always cleared. The whole cache root is deleted only when
        // clear-on-exit is set, and a failure there is ignored.
        CommonUtils.clearTempFiles(this);
        if (ViewerFacade.clearOnExit)
        {
            try
            {
                CommonUtils.deleteFolderFiles(this, CommonUtils.getCacheRoot(this, CacheType.ScanLevel.NONE), true);
            }
            catch (Exception ignored)
            {

            }
        }
    }

    /**
     * Switches OneDrive accounts. It signs out, releases the session and connects again, then
     * removes the old device, saves the list and rebuilds the strip. The same object is then
     * cleared and reused as a new OneDrive device with user id "onedrive", made active, given as
     * the API's root path and listed.
     */
    private void onAccountSwitchConfirm(CacheType device, DialogInterface arg0, int arg1)
    {
        try
        {
            ViewerFacade.getDownloadState().getOneDriveApi().signOut(this);
            resetSession();

            ViewerFacade.getDownloadState().getOneDriveApi().connect();

            ViewerFacade.removeDevice(this, device);
            ViewerFacade.saveDevices(this);
            refreshDeviceList();

            device.clear();
            device.setType(CacheType.ScanLevel.ONEDRIVE);
            device.setUserId("onedrive");
            ViewerFacade.getDownloadState().setActiveDevice(this, device);
            String onedrivePath = CommonUtils.joinPath(device.getSeq(), device.getInitPath());

            if (device.getType() == CacheType.ScanLevel.SMB || device.getType() == CacheType.ScanLevel.SMB2)
            {
                onedrivePath = device.getSeq();
            }

            ViewerFacade.getDownloadState().getOneDriveApi().setRootPath(onedrivePath);
            FileListHelper.needsReload = true;
            navigateTo(onedrivePath);

        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Clears the current list's selection before a new search fills it.
     */
    private void refreshFileList()
    {
        FileListHelper.resetSelection(this, currentFileList(), true);
    }

    /**
     * Closes only the first open layer, in order: delete bar, sort dialog, main dialog. It returns
     * true when one was closed, so each Back press closes one layer. The return values of hideView
     * and setVisible decide which branch runs.
     */
    private boolean dismissDialogs()
    {
        dialogVisible = false;
        updateBannerVisibility();
        if (CommonUtils.hideView((LinearLayout) findViewById(R.id.layoutFileMenu_Del)))
        {
            onFileDelClose(null);
            return true;
        }
        else if (CommonUtils.setVisible((LinearLayout) findViewById(R.id.layerDialog_FileSort), false))
        {
            return true;
        }
        else if (CommonUtils.setVisible((LinearLayout) findViewById(R.id.layerDialog), false))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Removes the device, saves the list and rebuilds the strip. History and favorites reload when
     * one of them is visible.
     */
    private void onDeleteDeviceConfirm(CacheType device, DialogInterface arg0, int arg1)
    {
        ViewerFacade.removeDevice(this, device);
        ViewerFacade.saveDevices(this);
        refreshDeviceList();
        if (ViewerFacade.tabIndex == 1 || ViewerFacade.tabIndex == 2) reloadList();
    }

    /**
     * Returns true when the add form was open, so the Back key stops there.
     */
    private boolean hideDeviceAdd()
    {
        CommonUtils.hideKeyboard(this);
        return CommonUtils.hideView((LinearLayout) findViewById(R.id.layerDeviceFtp_Add));
    }

    /**
     * Returns true when the move panel was open.
     */
    private boolean hideDeviceMove()
    {
        CommonUtils.hideKeyboard(this);
        return CommonUtils.hideView((LinearLayout) findViewById(R.id.layerDeviceFtp_Move));
    }

    private void exitApp()
    {
        ViewerFacade.closeActivity(this);
    }

    /**
     * Handles the device popup: 12 edits in the form, 13 asks before deleting, 15 opens the move
     * panel, 16 asks before switching accounts.
     */
    private boolean onDeviceMenuItem(CacheType device, MenuItem item)
    {
        switch (item.getItemId())
        {
            case 12: //*** 장치 수정
                showDeviceForm(device, device.getType());
                break;
            case 13: //*** 장치 삭제
                AlertDialog.Builder builder = CommonUtils.createDialogBuilder(this);
                builder.setTitle(CommonUtils.getString(this, R.string.file_del_list))
                        .setMessage(R.string.dlg_file_del_list)
                        .setPositiveButton(CommonUtils.getString(this, R.string.btn_ok), (arg0, arg1) -> onDeleteDeviceConfirm(device, arg0, arg1))
                        .setNegativeButton(CommonUtils.getString(this, R.string.btn_cancel), null);
                // AlertDialog.Builder.setOnDismissListener exists from API 17, so it is set only
                // there; the listener is empty.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    builder.setOnDismissListener(arg0 -> {
                    });
                }
                ButtonStyler.showDialog(builder);
                break;

            case 15:
                showDeviceMove(device);
                break;
            case 16:
            {
                //***** Switch credentials
                AlertDialog.Builder builder2 = CommonUtils.createDialogBuilder(this);
                builder2.setTitle(R.string.dlg_ftp_switch_account_title)
                        .setMessage(R.string.dlg_ftp_switch_account)
                        .setPositiveButton(CommonUtils.getString(this, R.string.btn_ok), (arg0, arg1) -> onAccountSwitchConfirm(device, arg0, arg1))
                        .setNegativeButton(CommonUtils.getString(this, R.string.btn_cancel), null);
                ButtonStyler.showDialog(builder2);
                break;
            }
        }
        return true;
    }

    // Password Check
    private void checkExitDialog()
    {
        // Runs until startup is marked done. A non-empty password file shows the password dialog;
        // otherwise startup is marked done and 2300 is posted to list the start folder. Request
        // code 1004 in onActivityResult posts 2300 when its result code is 2300 and exits the app
        // otherwise.
        if (!ViewerFacade.initDone)
        {
            String temp = ViewerFacade.readPassFile(this);
            if (!ViewerFacade.initDone && !temp.isEmpty())
            {
                PasswordHelper.showDialog(this, PasswordHelper.Mode.CHECK_EXIT);
            }
            else
            {
                ViewerFacade.initDone = true;
                ViewerFacade.postMessage(2300);
            }
        }
    }

    /**
     * Opens any path through openWithType with type AUTO. The selected path falls back to the
     * parsed name when the path is empty. openingFile is false during the call and restored
     * afterwards, even when the call throws.
     */
    private void openFile(String path)
    {
        try
        {
            dismissDialogs();
            CacheFileHelper fileEntry = CacheFileHelper.parse(path);
            String name = fileEntry != null ? fileEntry.getName() : path;
            ViewerFacade.selectedPath = path;
            if (path == null || path.isEmpty()) ViewerFacade.selectedPath = name;
            boolean prevOpening = openingFile;
            try
            {
                openingFile = false;
                ViewerFacade.getDownloadState().openWithType(this, handler, path, ContentKind.AUTO, prevOpening);
            }
            finally
            {
                openingFile = prevOpening;
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private void onDeviceMenuDismiss(PopupMenu popup)
    {
        onNoActionClick(null);
    }

    /**
     * Starts the folder picker with the operation code in "select_mode". CLEAR_TOP and SINGLE_TOP
     * bring back a running picker instead of stacking a new one. The answer arrives in
     * onSelectFolderResult.
     */
    private void launchSelectFolder(FileOperation mode)
    {
        try
        {
            Intent intent = new Intent(this, actFileManager.class);
            intent.putExtra("select_mode", mode.getCode());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ActivityResultLauncher<Intent> launcher = selectFolderLauncher;
            if (launcher != null)
                launcher.launch(intent);
            ViewerFacade.startTransition(this);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Asks before deleting. The message lists at most three display names and then "...": five
     * files show as "[a, b, c, ...]". Paths that do not parse or have no display name are skipped,
     * and when none remain no dialog appears. The folder tab uses the file-delete texts, other
     * tabs the remove-from-list texts.
     */
    private void confirmDelete(final List<String> files)
    {
        if (files == null || files.size() == 0) return;
        List<String> names = new ArrayList<>();
        for (String f : files)
        {
            CacheFileHelper fileEntry = CacheFileHelper.parse(f);
            if (fileEntry == null) continue;
            String name = fileEntry.getDisplayName(true);
            if (name == null || name.isEmpty()) continue;
            names.add(name);
            if (names.size() >= 3)
            {
                names.add("...");
                break;
            }
        }
        if (names.size() <= 0) return;

        int OK_MSG = R.string.file_del;
        int NO_MSG = R.string.dlg_file_del;
        if (ViewerFacade.tabIndex != 0)
        {
            OK_MSG = R.string.file_del_list;
            NO_MSG = R.string.dlg_file_del_list;
        }

        String msg = names.toString() + "\n\n" + CommonUtils.getString(this, NO_MSG);
        AlertDialog.Builder builder = CommonUtils.createDialogBuilder(this);
        builder.setTitle(CommonUtils.getString(this, OK_MSG)).setMessage(msg).setPositiveButton(CommonUtils.getString(this, R.string.btn_ok), (arg0, arg1) -> deleteSelected(files, arg0, arg1))
                .setNegativeButton(CommonUtils.getString(this, R.string.btn_cancel), null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            builder.setOnDismissListener(arg0 -> {
            });
        }
        ButtonStyler.showDialog(builder);
    }

    /**
     * Handles the batch popup from onFileDelete, whose clipboardPaths already hold the checked
     * rows. Ids 2, 4 and 9 remove the batch from favorites, history or bookmarks and save settings
     * once at the end. Id 6 asks before deleting the checked rows; 7 and 8 open the folder picker
     * for copy or move.
     */
    private boolean onClipboardItem(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 2:
            {
                if (clipboardPaths.size() > 0)
                {
                    for (String path : clipboardPaths)
                    {
                        CacheFileHelper fileEntry = CacheFileHelper.parse(path);
                        if (fileEntry == null) continue;
                        ViewerFacade.removeFavorite(this, path, fileEntry.isFileEntry(), false);
                    }
                    ViewerFacade.saveSettings(this);
                    CommonUtils.showToast(this, R.string.msg_favor_del);
                    reloadList();
                }
                break;
            }
            case 4:
            {
                if (clipboardPaths.size() > 0)
                {
                    for (String path : clipboardPaths)
                    {
                        ViewerFacade.removeHistory(this, path, false);
                    }
                    ViewerFacade.saveSettings(this);
                    CommonUtils.showToast(this, R.string.msg_history_del);
                    reloadList();
                }
                break;
            }
            case 6:
                confirmDelete(currentFileList().getCheckedPaths());
                break;
            case 7:
                launchSelectFolder(FileOperation.COPY);
                break;
            case 8:
                launchSelectFolder(FileOperation.MOVE);
                break;
            case 9:
            {
                if (clipboardPaths.size() > 0)
                {
                    for (String path : clipboardPaths)
                    {
                        ViewerFacade.removeBookmarkByPath(path);
                    }
                    ViewerFacade.saveSettings(this);
                    CommonUtils.showToast(this, R.string.msg_bookmark_del);
                    reloadList();
                }
                break;
            }
        }
        return true;
    }

    /**
     * Closes the device form without saving.
     */
    public void btnDeviceAdd_CancelClick(View v)
    {
        hideDeviceAdd();
    }

    /**
     * Builds a device from the form, checking fields in order; any missing view or failed check
     * returns silently. An empty or "0" seq means a new device and gets the next seq. The name is
     * required and may not contain "/" or start with "#". User ID and password are required unless
     * anonymous, and the host is always required. The form closes only after addDevice accepts it.
     */
    public void btnDeviceAdd_OkClick(View v)
    {
        CacheType device = new CacheType();
        device.setType(deviceType);
        TextView txtDeviceSeq = (TextView) findViewById(R.id.txtDeviceSeq);
        if (txtDeviceSeq == null) return;

        device.setSeq(txtDeviceSeq.getText().toString());
        // A new device sets deviceIndex to -1, so the duplicate check below compares it with every
        // stored entry.
        if (device.getSeq().isEmpty() || device.getSeq().equals("0"))
        {
            deviceIndex = -1;
            device.setSeq(CacheType.nextSeq());
        }
        EditText edDeviceName = (EditText) findViewById(R.id.edDeviceName);
        if (edDeviceName == null || edDeviceName.getText().toString().isEmpty())
            return;

        device.setName(edDeviceName.getText().toString());
        String nextChar;
        String value = edDeviceName.getText().toString();
        if (value.startsWith("/") || value.startsWith("#") || value.contains("/"))
        {
            CommonUtils.showToast(this, R.string.msg_invalid_char);
            return;
        }
        nextChar = CommonUtils.getLeadingChar(value);
        if (!nextChar.isEmpty() && (nextChar.equals("/") || nextChar.equals("#")))
        {
            CommonUtils.showToast(this, R.string.msg_invalid_char);
            return;
        }
        EditText edDevicePort = (EditText) findViewById(R.id.edDevicePort);
        if (edDevicePort == null) return;

        device.setPortText(edDevicePort.getText().toString());
        EditText edDeviceInitPath = (EditText) findViewById(R.id.edDeviceInitPath);
        if (edDeviceInitPath == null) return;

        device.setInitPath(edDeviceInitPath.getText().toString());
        CheckBox chkDeviceAnonymous = (CheckBox) findViewById(R.id.chkDeviceAnonymous);
        if (chkDeviceAnonymous == null) return;

        device.setAnonymous(chkDeviceAnonymous.isChecked());
        EditText edDeviceUserID = (EditText) findViewById(R.id.edDeviceUserID);
        if (edDeviceUserID == null) return;

        if (!device.isAnonymous())
        {
            if (edDeviceUserID.getText().toString().isEmpty()) return;
        }
        device.setUserId(edDeviceUserID.getText().toString());
        EditText edDeviceUserPW = (EditText) findViewById(R.id.edDeviceUserPW);
        if (edDeviceUserPW == null) return;

        if (!device.isAnonymous())
        {
            if (edDeviceUserPW.getText().toString().isEmpty()) return;
        }
        device.setPassword(edDeviceUserPW.getText().toString());
        Spinner spinDeviceEncode = (Spinner) findViewById(R.id.spinDeviceEncode);
        if (spinDeviceEncode == null) return;

        device.setEncoding(spinDeviceEncode.getSelectedItemPosition());
        CheckBox chkDevicePassive = (CheckBox) findViewById(R.id.chkDevicePassive);
        if (chkDevicePassive == null) return;

        device.setPassive(chkDevicePassive.isChecked());
        EditText edDeviceHost = (EditText) findViewById(R.id.edDeviceHost);
        if (edDeviceHost == null || edDeviceHost.getText().toString().isEmpty()) return;
        device.setHost(edDeviceHost.getText().toString());
        {
            List<CacheType> devices = ViewerFacade.getDevices();
            if (devices != null)
            {
                // The entry at deviceIndex is skipped, so an edited device is not reported as a
                // copy of itself.
                for (int i = 0; i < devices.size(); i++)
                {
                    if (i != deviceIndex)
                    {
                        CacheType item = devices.get(i);
                        if (item == null) continue;

                        if (item.isSameDevice(device))
                        {
                            CommonUtils.showToast(this, R.string.msg_device_ftp_data_exist);
                            return;
                        }
                    }
                }
            }
            //***** 장치목록 입력
            //***** 장치 정보 저장
            if (ViewerFacade.addDevice(device))
            {
                ViewerFacade.saveDevices(this);
                refreshDeviceList();
                // The list reloads when a device folder is showing; otherwise 2000 just redraws
                // it.
                if (PathUtil.isDevicePath(this, ViewerFacade.currentDirectory))
                {
                    reloadList();
                }
                else
                {
                    ViewerFacade.postMessage(2000);
                }
                hideDeviceAdd();
            }
        }
    }

    /**
     * Opens the last external SD folder, or the storage root when none is saved or the saved one
     * is a device path.
     */
    public void btnDevice_ExtSD_Click(View v)
    {
        String extPath = ViewerFacade.savedExtSdPath;
        if (extPath.isEmpty() || PathUtil.isDevicePath(this, extPath)) extPath = CommonUtils.getStoragePath(this, "#EXT_SD");
        navigateTo(extPath);
    }

    /**
     * Same rule for internal SD.
     */
    public void btnDevice_SD_Click(View v)
    {
        String sdPath = ViewerFacade.savedSdPath;
        if (sdPath.isEmpty() || PathUtil.isDevicePath(this, sdPath)) sdPath = CommonUtils.getStoragePath(this, "#SD");
        navigateTo(sdPath);
    }

    /**
     * Same rule for USB storage.
     */
    public void btnDevice_USB_Click(View v)
    {
        String usbPath = ViewerFacade.savedUsbPath;
        if (usbPath.isEmpty() || PathUtil.isDevicePath(this, usbPath)) usbPath = CommonUtils.getStoragePath(this, "#USB");
        navigateTo(usbPath);
    }

    /**
     * Flips the bookmark tree state and relabels both bookmark toolbars.
     */
    public void btnExpandClick(View v)
    {
        treeExpanded = !treeExpanded;

        currentFileList().setTreeExpanded(treeExpanded);
        updateExpandLabel();
    }

    /**
     * Each filter button reloads favorites only when the mode actually changes.
     */
    public void btnFavor_All_Click(View v)
    {
        if (favorMode != FavorMode.favAll)
        {
            favorMode = FavorMode.favAll;
            openFavorites();
        }
    }

    public void btnFavor_File_Click(View v)
    {
        if (favorMode != FavorMode.favFile)
        {
            favorMode = FavorMode.favFile;
            openFavorites();
        }
    }

    public void btnFavor_Folder_Click(View v)
    {
        if (favorMode != FavorMode.favFolder)
        {
            favorMode = FavorMode.favFolder;
            openFavorites();
        }
    }

    /**
     * The transfer is cancelled only when a download layer was open and got closed.
     */
    public void btnFileDown_CancelClick(View v)
    {
        if (ViewerFacade.cancelDownloadLayer(this))
            ViewerFacade.getDownloadState().cancelTransfer(true);
    }

    /**
     * One button both starts and stops a search. A tap while idle starts one: flags are cleared,
     * the old results are dropped, the query and type are read, and the search runs over "#ALL"
     * with a cap of 1000 results. A tap while a search runs cancels it and shows Find again.
     * Exceptions are ignored.
     */
    public void btnFile_FindClick(View v)
    {
        try
        {
            //***** 멈춤버튼
            findRunning = !findRunning;
            Button btnFile_Find = (Button) findViewById(R.id.btnFile_Find);
            if (btnFile_Find != null)
            {
                if (!findRunning)
                    btnFile_Find.setText(R.string.stop);
                else
                {
                    btnFile_Find.setText(R.string.find);
                    findRunning = true;
                }
            }
            if (findRunning)
            {
                //***** 쓰레드 검색 취소
                FileSearcher.setCancelled();
                return;
            }
            //***** 쓰레드 취소 초기화
            FileSearcher.clearCancelled();

            //***** 입력 확인
            EditText edFile_FindText = (EditText) findViewById(R.id.edFile_FindText);
            if (edFile_FindText == null)
            {
                return;
            }

            //***** 키보드 감추기
            CommonUtils.hideKeyboard(this);

            pathStore.clear();
            findState.reset();

            // The list is cleared before results arrive; message 80001 adds them.
            refreshFileList();
            currentFileList().setTreeExpanded(findTreeExpanded);
            updateFindExpandLabel();

            //***** 검색문자열
            String path = findText = edFile_FindText.getText().toString().trim();
            // Maps findTypeIndex as onFindTypeSelected does: 1 contents, 2 both, anything else
            // file names.
            SearchMode findType = SearchMode.FILENAME;
            switch (findTypeIndex)
            {
                case 1:
                    findType = SearchMode.CONTENTS;
                    break;
                case 2:
                    findType = SearchMode.ALL;
                    break;
            }

            pendingFiles.clear();
            findState.setSelectedIndex(1000);
            findState.startSearch(this, handler, "#ALL", FileTypes.getIncludeTypes(), FileTypes.getExcludeTypes(), path, findType, false, ViewerFacade.isFileSys(), true);

        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Lists the search types in a popup with ids 0, 1, 2, and so on; with one type or none there
     * is nothing to choose, so no popup opens.
     */
    public void btnFile_FindTypeClick(View v)
    {
        try
        {
            List<String> items = Arrays.asList(getResources().getStringArray(R.array.arrFindType));
            if (items.size() <= 1) return;
            PopupMenu popupMenu = new PopupMenu(this, v);
            Menu menu = popupMenu.getMenu();
            for (int i = 0; i < items.size(); i++)
            {
                menu.add(1, i, 0, items.get(i));
            }
            popupMenu.setOnMenuItemClickListener(item -> onFindTypeSelected(item));
            popupMenu.setOnDismissListener(menu1 -> onFindTypeDismiss(menu1));
            popupMenu.show();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Works only on the Find tab: flips the tree state and relabels the button.
     */
    public void btnFind_ExpandClick(View v)
    {
        if (ViewerFacade.tabIndex == 4)
        {
            findTreeExpanded = !findTreeExpanded;
            currentFileList().setTreeExpanded(findTreeExpanded);
            updateFindExpandLabel();
        }
    }

    /**
     * Builds the add-device popup with ids 40 to 46, each disabled when its type is unsupported.
     * Dropbox (array item 4) is added before Google Drive (item 3), so the menu order differs from
     * the array order.
     */
    public void btnMainDevice_AddClick(View v)
    {
        PopupMenu popupMenu = new PopupMenu(this, v);
        Menu menu = popupMenu.getMenu();

        // Build remote-device menu.
        MenuItem ftp1 = menu.add(1, 40, 0, CommonUtils.getArrayItem(this, R.array.arrPopupFtpAdd, 0)); // FTP
        MenuItem ftp2 = menu.add(1, 41, 0, CommonUtils.getArrayItem(this, R.array.arrPopupFtpAdd, 1)); // SFTP
        MenuItem ftp3 = menu.add(1, 42, 0, CommonUtils.getArrayItem(this, R.array.arrPopupFtpAdd, 2)); // SMB
        MenuItem ftp5 = menu.add(1, 44, 0, CommonUtils.getArrayItem(this, R.array.arrPopupFtpAdd, 4)); // DROPBOX
        MenuItem ftp4 = menu.add(1, 43, 0, CommonUtils.getArrayItem(this, R.array.arrPopupFtpAdd, 3)); // GOOGLE DRIVE
        MenuItem ftp6 = menu.add(1, 45, 0, CommonUtils.getArrayItem(this, R.array.arrPopupFtpAdd, 5)); // WEBDAV
        MenuItem onedrive = menu.add(1, 46, 0, CommonUtils.getArrayItem(this, R.array.arrPopupFtpAdd, 6)); // ONEDRIVE

        ftp1.setEnabled(FtpSupport.isSupported());
        ftp2.setEnabled(SftpSupport.isSupported());
        ftp3.setEnabled(SmbSupport.isSupported());
        ftp5.setEnabled(DropboxSupport.isSupported());
        ftp4.setEnabled(GoogleDriveSupport.isSupported());
        ftp6.setEnabled(WebDavSupport.isSupported());
        onedrive.setEnabled(OneDriveSupport.isSupported());

        popupMenu.setOnMenuItemClickListener(item -> onAddDeviceItem(item));
        popupMenu.setOnDismissListener(menu1 -> onDeviceDismiss(menu1));
        popupMenu.show();
    }

    /**
     * Flips the toolbar position and stores it.
     */
    public void btnMenuPosClick(View v)
    {
        boolean top = !ViewerFacade.isMenuFileTop();
        ViewerFacade.setMenuFileTop(top);
        setMenuPosition(top);
    }

    /**
     * Closes the delete bar and opens the options screen; optionLauncher posts 1999 when it
     * returns.
     */
    public void btnOptionClick(View arg0)
    {
        try
        {
            onFileDelClose(arg0);

            ViewerFacade.setOptionOpened(false);

            //***** 옵션 변경
            Intent intent = new Intent(this, actOption.class);
            ActivityResultLauncher<Intent> launcher = optionLauncher;
            if (launcher != null)
                launcher.launch(intent);

            ViewerFacade.startTransition(this);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * The back stack is reset only when arriving from another tab; the tab index is set before
     * openBookmarks reads it.
     */
    public void btnToolBar_BookmarkClick(View arg0)
    {
        if (ViewerFacade.tabIndex != 3) PathUtil.resetBackStack();
        ViewerFacade.tabIndex = 3;
        updateTabViews(ViewerFacade.tabIndex);

        openBookmarks();
    }

    /**
     * The checked rows of the current list become the clipboard. If reading them throws, the
     * clipboard stays empty but the picker still opens.
     */
    public void btnToolBar_CopyClick(View arg0)
    {
        clipboardPaths.clear();
        try
        {
            clipboardPaths.addAll(currentFileList().getCheckedPaths());
        }
        catch (Exception e)
        {
        }
        launchSelectFolder(FileOperation.COPY);
    }

    /**
     * Asks before deleting the checked rows of the current list.
     */
    public void btnToolBar_DelClick(View v)
    {
        confirmDelete(currentFileList().getCheckedPaths());
    }

    /**
     * Same back stack rule as bookmarks, then the Favorites tab is filled.
     */
    public void btnToolBar_FavorClick(View arg0)
    {
        if (ViewerFacade.tabIndex != 2) PathUtil.resetBackStack();
        ViewerFacade.tabIndex = 2;
        updateTabViews(ViewerFacade.tabIndex);

        //***** 즐겨찾기 읽기
        openFavorites();
    }

    /**
     * When the Find list already has rows, it is shown and redrawn instead of being rebuilt from
     * pendingFiles.
     */
    public void btnToolBar_FindClick(View arg0)
    {
        if (ViewerFacade.tabIndex != 4) PathUtil.resetBackStack();
        if (fileListAt(4) != null && fileListAt(4).getGroupCount() > 0)
        {
            // Reopen the existing Find results
            switchTab(4, true);
            currentFileList().reloadAll();
            return;
        }
        ViewerFacade.tabIndex = 4;
        updateTabViews(ViewerFacade.tabIndex);
        openFindResults();
    }

    public void btnToolBar_FolderUpClick(View arg0)
    {
        goToParentFolder();
    }

    /**
     * Like Find: an existing history list is shown and redrawn, and only an empty one is read
     * again.
     */
    public void btnToolBar_HistoryClick(View arg0)
    {
        if (ViewerFacade.tabIndex != 1) PathUtil.resetBackStack();
        try
        {
            if (fileListAt(1) != null && fileListAt(1).getGroupCount() > 0)
            {
                switchTab(1, false);
                currentFileList().reloadAll();
                return;
            }
        }
        catch (Exception e)
        {
        }
        ViewerFacade.tabIndex = 1;
        updateTabViews(ViewerFacade.tabIndex);
        openHistory();
    }

    /**
     * Same as copy but for move.
     */
    public void btnToolBar_MoveClick(View arg0)
    {
        clipboardPaths.clear();
        try
        {
            clipboardPaths.addAll(currentFileList().getCheckedPaths());
        }
        catch (Exception e)
        {
        }
        launchSelectFolder(FileOperation.MOVE);
    }

    public void btnToolBar_ReloadClick(View v)
    {
        // Ignore repeated taps within 500 ms
        if (System.currentTimeMillis() - lastReloadTime < 500) return;
        // Updated only when a reload is accepted. For example, taps at 0 ms, 300 ms and 600 ms
        // reload at 0 and 600 only.
        lastReloadTime = System.currentTimeMillis();

        reloadList();
    }

    /**
     * From another tab it returns to the current folder, or the SD root when none is set; on the
     * folder tab it shows or hides the storage panel.
     */
    public void btnToolBar_SDClick(View arg0)
    {
        refreshDeviceButtons();
        if (ViewerFacade.tabIndex != 0) PathUtil.resetBackStack();
        if (ViewerFacade.tabIndex != 0)
        {
            String path = ViewerFacade.currentDirectory;
            if (path.isEmpty()) path = CommonUtils.getStoragePath(this, "#SD");
            navigateTo(path);
            return;
        }

        toggleStoragePanel();
    }

    /**
     * Opens the sort dialog. Sort key and direction are saved only on the folder tab; the group
     * mode applies to the current list. Reset clears the group mode on all five lists. Both
     * actions flush settings first and then reload.
     */
    public void btnToolBar_SortClick(View arg0)
    {
        try
        {
            final boolean sortable = ViewerFacade.tabIndex == 0;
            SortDialog dlgSort = new SortDialog(this, sortable, ViewerFacade.getSortKey(), ViewerFacade.isFileSortAscending(), new SortDialog.Listener()
            {
                @Override
                public boolean onSortSelected(SortDialog dialog, int key, boolean ascending, String group)
                {
                    try
                    {
                        ViewerFacade.getDownloadState().flushSettings();
                        if (sortable)
                        {
                            ViewerFacade.setSortKey(key);
                            ViewerFacade.setSortAscending(ascending);
                        }
                        currentFileList().setSortMode(group);
                        reloadList();
                        return true;
                    }
                    catch (Exception ignored)
                    {
                        return false;
                    }
                }

                @Override
                public boolean onSortReset(SortDialog dialog)
                {
                    try
                    {
                        ViewerFacade.getDownloadState().flushSettings();

                        for (int i = 0; i < fileLists.size(); i++)
                        {
                            try
                            {
                                if (fileListAt(i) != null) fileListAt(i).setSortMode("");
                            }
                            catch (Exception ignored)
                            {
                            }
                        }
                        reloadList();
                        return true;
                    }
                    catch (Exception ignored)
                    {
                    }
                    return false;
                }

                @Override
                public void onSortDismiss(SortDialog dialog)
                {
                }
            });
            dlgSort.setSortMode(currentFileList().getSortMode());
            dlgSort.show();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Handles results started with request codes; the download state may consume one first. 42
     * grants storage access from the returned intent, 1004 either starts the app or exits, and
     * 1013 copies or moves like onSelectFolderResult. Any other code reapplies the theme and posts
     * 2001. An early return skips the superclass call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            if (ViewerFacade.getDownloadState().handleActivityResult(this, requestCode, resultCode, data))
                return;

            FileListHelper.setThumbEnabled(true);
            ViewerFacade.refreshStatusBar(this);
            switch (requestCode)
            {
                case 42:
                    if (resultCode == Activity.RESULT_OK)
                    {
                        //***** Kitkat storage access
                        if (data == null) return;
                        ViewerFacade.grantStorageAccess(this, data);
                    }
                    break;
                case 1004:
                {
                    if (resultCode == 2300)
                    {
                        ViewerFacade.postMessage(2300);
                    }
                    else
                    {
                        exitApp();
                    }
                    break;
                }
                case 1013:
                {
                    //***** 선택 폴더위치
                    if (data == null) return;
                    String selectFolder = CommonUtils.normalizePath(data.getStringExtra("select_folder"));
                    if (selectFolder.isEmpty()) break;
                    //***** 복사하기
                    if (resultCode == FileOperation.COPY.getCode())
                    {
                        ViewerFacade.getDownloadState().copyEntries(this, handler, selectFolder, clipboardPaths);
                    }
                    //***** 이동하기
                    else
                    {
                        ViewerFacade.getDownloadState().moveEntries(this, handler, selectFolder, clipboardPaths);
                    }
                    break;
                }
                default:
                {
                    //***** 색상 재로딩
                    applyTheme(true);
                    PathListController paths = pathAdapter;
                    if (paths != null) paths.refresh();

                    ViewerFacade.postMessage(2001);
                    break;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Closes every overlay at once: download layer, move panel, device form, then the first open
     * dialog layer.
     */
    public void onCloseDlalogAll(View v)
    {
        ViewerFacade.cancelDownloadLayer(this);
        hideDeviceMove();
        hideDeviceAdd();
        dismissDialogs();
    }

    /**
     * Saves settings when the store is ready, lets each list adapt to the new configuration, then
     * reruns the storage refresh, hides dialogs and sets the banner up again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try
        {
            if (ViewerFacade.isStoreReady()) ViewerFacade.saveSettings(this);
            super.onConfigurationChanged(newConfig);

            try
            {
                for (FileListAdapter fileList : fileLists)
                {
                    fileList.onConfigChanged();
                }
            }
            catch (Exception e)
            {

            }

            refreshStorageState();
            hideDialogs();
            setupBanner();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Initializes the framework and runtime and clears initDone, so checkExitDialog runs the
     * password or start step. On recreation it restores the tab, and on the folder tab the list
     * position, from the keys onSaveInstanceState wrote. AppBootstrap.init runs before bindMenus
     * builds the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;

        try
        {
            ViewerFacade.initFramework(this);
            ViewerFacade.initRuntime(this);
            ViewerFacade.initDone = false;
        }
        catch (Exception e)
        {

        }
        setContentView(R.layout.activity_main);
        if (savedInstanceState != null)
        {
            //***** 각종 변수 복구
            ViewerFacade.tabIndex = savedInstanceState.getInt("sel_type");

            if (ViewerFacade.tabIndex == 0)
            {
                ViewerFacade.listPosition = savedInstanceState.getInt("sel_type_list_pos");
            }

            ViewerFacade.getSelectedPosition(this, ViewerFacade.tabIndex);
        }

        AppBootstrap.init(this);
        bindMenus();
    }

    /**
     * Saves state and releases storage and the banner. openLastDone is cleared only when
     * finishing, so a configuration-change recreation does not offer the last file again. The
     * handler's looper is asked to quit. Cache cleanup runs only when finishing, and keepScreenOn
     * sets the secure flag last.
     */
    @Override
    public void onDestroy()
    {
        ViewerFacade.releaseStorage();
        ViewerFacade.initDone = false;
        ViewerFacade.saveSettings(this);
        if (isFinishing()) ViewerFacade.openLastDone = false;
        releaseResources();

        try
        {
            Handler currentHandler = handler;
            if (currentHandler != null) currentHandler.getLooper().quit();
        }
        catch (Exception e)
        {
        }
        bannerController.destroy();

        // Clean up cache and temp files only when the app is fully closing.
        if (isFinishing())
            cleanupOnExit();

        keepScreenOn();
        super.onDestroy();
    }

    /**
     * A tap on the blank area closes any dialog except the exit question.
     */
    public void onDialog_BlankClick(View v)
    {
        if (dialogType == DialogType.APP_EXIT) return;
        dismissDialogs();
    }

    /**
     * Cancel closes the dialog without opening anything.
     */
    public void onDialog_ButtonCancelClick(View v)
    {
        dismissDialogs();
    }

    public void onDialog_ButtonExitClick(View v)
    {
        exitApp();
    }

    /**
     * Closes the dialog and opens the dialog's file through openFile.
     */
    public void onDialog_ButtonTextOpenClick(View v)
    {
        dismissDialogs();
        openFile(dialogPath);
    }

    /**
     * A tap on the dialog body opens its file, except for the exit question; openFile closes the
     * dialog itself.
     */
    public void onDialog_MainClick(View v)
    {
        if (dialogType == DialogType.APP_EXIT) return;
        openFile(dialogPath);
    }

    /**
     * Closes the multi-select bar and turns off check boxes on every list.
     */
    public void onFileDelClose(View v)
    {
        hideFileDelMenu();
    }

    /**
     * Tabs 0 to 3 show the bar unless the list is loading, which closes it instead; the Find tab
     * always closes it.
     */
    public void onFileDelShow(View v)
    {
        if (ViewerFacade.tabIndex == 0 || ViewerFacade.tabIndex == 1 || ViewerFacade.tabIndex == 2 || ViewerFacade.tabIndex == 3)
        {
            if (isBusy())
            {
                hideFileDelMenu();
            }
            else
            {
                showFileDelMenuBar();
            }
        }
        else
        {
            // Find List
            onFileDelClose(v);
        }
    }

    /**
     * Puts the checked rows in clipboardPaths and builds the batch popup for the tab: delete, copy
     * and move on the folder tab, and a remove item on history, favorites or bookmarks. The Find
     * tab gets an empty popup.
     */
    public void onFileDelete(View arg0)
    {
        clipboardPaths.clear();
        try
        {
            clipboardPaths.addAll(currentFileList().getCheckedPaths());
        }
        catch (Exception e)
        {
        }

        PopupMenu popupMenu = new PopupMenu(this, arg0);
        Menu menu = popupMenu.getMenu();
        if (ViewerFacade.tabIndex == 0)
        {
            menu.add(1, 6, 0, CommonUtils.getArrayItem(this, R.array.arrFileMenu, 0));
            menu.add(1, 7, 0, CommonUtils.getArrayItem(this, R.array.arrFileMenu, 1));
            menu.add(1, 8, 0, CommonUtils.getArrayItem(this, R.array.arrFileMenu, 2));
        }
        else if (ViewerFacade.tabIndex == 1)
        {
            menu.add(1, 4, 0, R.string.history_del);
        }
        else if (ViewerFacade.tabIndex == 2)
        {
            menu.add(1, 2, 0, R.string.favor_del);
        }
        else if (ViewerFacade.tabIndex == 3)
        {
            menu.add(1, 9, 0, R.string.bookmark_del);
        }
        int sel = ViewerFacade.tabIndex;
        popupMenu.setOnMenuItemClickListener(item -> onClipboardItem(item));
        popupMenu.setOnDismissListener(menu1 -> onFileDeleteDismiss(menu1));
        popupMenu.show();
    }

    /**
     * Select all, none or invert, handled by onFileSelectItem.
     */
    public void onFileSelect(View arg0)
    {
        PopupMenu popupMenu = new PopupMenu(this, arg0);
        Menu menu = popupMenu.getMenu();
        menu.add(1, 30, 0, CommonUtils.getArrayItem(this, R.array.arrSelect, 0));
        menu.add(1, 31, 0, CommonUtils.getArrayItem(this, R.array.arrSelect, 1));
        menu.add(1, 32, 0, CommonUtils.getArrayItem(this, R.array.arrSelect, 2));
        popupMenu.setOnMenuItemClickListener(item -> onFileSelectItem(item));
        popupMenu.setOnDismissListener(menu1 -> onFileSelectDismiss(menu1));
        popupMenu.show();
    }

    /**
     * Checks every row of the current list and redraws it.
     */
    public void onFileSelectAll(View v)
    {
        currentFileList().selectAll(true);
        currentFileList().refreshList();
    }

    public void onFileSelectNone(View v)
    {
        currentFileList().selectAll(false);
        currentFileList().refreshList();
    }

    /**
     * Inverts the check state of each row and redraws.
     */
    public void onFileSelectReversal(View v)
    {
        currentFileList().invertSelection();
        currentFileList().refreshList();
    }

    /**
     * Opens the help page for the form's device type; types without their own page, such as
     * OneDrive, get the app home page.
     */
    public void onHost_Help_ButtonClick(View v)
    {
        //***** 도움말 표시
        String url = CommonUtils.getString(this, R.string.app_home);
        if (deviceType == CacheType.ScanLevel.FTP)
            url = CommonUtils.getString(this, R.string.help_url_ftp);
        else if (deviceType == CacheType.ScanLevel.SFTP)
            url = CommonUtils.getString(this, R.string.help_url_sftp);
        else if (deviceType == CacheType.ScanLevel.SMB || deviceType == CacheType.ScanLevel.SMB2)
            url = CommonUtils.getString(this, R.string.help_url_smb);
        else if (deviceType == CacheType.ScanLevel.GDRIVE)
            url = CommonUtils.getString(this, R.string.help_url_gdrive);
        else if (deviceType == CacheType.ScanLevel.DROPBOX)
            url = CommonUtils.getString(this, R.string.help_url_dropbox);
        else if (deviceType == CacheType.ScanLevel.WEBDAV)
            url = CommonUtils.getString(this, R.string.help_url_webdav);
        CommonUtils.openUrl(this, url);
    }

    /**
     * Marks that a key-down reached this activity, which onKeyUp requires before it acts on Back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        keyDownSeen = true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Long-pressing Back closes overlays in the same order as a short press. After that, back key
     * action 5 exits and actions 6 and 7 ask; any other action falls to the superclass.
     * keyDownSeen is cleared so the key-up that follows does nothing more.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        keyDownSeen = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (ViewerFacade.cancelDownloadLayer(this)) return true;

            if (hideDeviceMove()) return true;

            if (hideDeviceAdd()) return true;

            if (dismissDialogs()) return true;

            int action = ViewerFacade.getBackKeyAction();
            if (action == 5)
            {
                exitApp();
                return true;
            }
            else if (action == 6)
            {
                showExitDialog(DialogType.APP_EXIT);
                return true;
            }
            else if (action == 7)
            {
                showExitDialog(DialogType.APP_EXIT);
                return true;
            }
        }

        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Short Back press. It closes overlays first, one per press: download layer, move panel,
     * device form, dialogs. Then the back key action decides: 1 exits at once, 3 needs two
     * presses, 2 and 4 to 7 go up a folder and otherwise ask to exit, and any other value asks.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (!keyDownSeen) return super.onKeyUp(keyCode, event);

        keyDownSeen = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (ViewerFacade.cancelDownloadLayer(this)) return true;

            if (hideDeviceMove()) return true;

            if (hideDeviceAdd()) return true;

            if (dismissDialogs()) return true;

            int action = ViewerFacade.getBackKeyAction();
            long nowTime = System.currentTimeMillis();
            switch (action)
            {
                case 1:
                    // Exit the app immediately.
                    exitApp();
                    return true;
                case 2:
                    // Go up one level, else ask to exit.
                    if (goToParentFolder()) return true;
                    showExitDialog(DialogType.APP_EXIT);
                    return true;
                case 3:
                    // Press back twice within 300 ms to exit.
                    if (nowTime - lastBackTime < 300)
                    {
                        // Resetting to 0 means a third quick press starts a new pair. For example,
                        // presses at 1000 and 1200 ms (200 apart) exit, while presses at 1000 and
                        // 1400 ms only store 1400.
                        lastBackTime = 0;
                        exitApp();
                    }
                    else
                    {
                        lastBackTime = nowTime;
                    }
                    return true;
                case 4:
                    if (goToParentFolder()) return true;
                    showExitDialog(DialogType.APP_EXIT);
                    return true;
                case 5:
                    if (goToParentFolder()) return true;
                    showExitDialog(DialogType.APP_EXIT);
                    return true;
                case 6:
                    if (goToParentFolder()) return true;
                    showExitDialog(DialogType.APP_EXIT);
                    return true;
                case 7:
                    if (goToParentFolder()) return true;
                    showExitDialog(DialogType.APP_EXIT);
                    return true;
                default:
                    showExitDialog(DialogType.APP_EXIT);
                    return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Opens the home page when the built-in banner is tapped.
     */
    public void onMyBannerClick(View v)
    {
        ViewerFacade.openHomePage(this);
    }

    /**
     * setIntent makes the getIntentPath call in message 2504 read the new intent instead of the
     * launching one.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        ViewerFacade.postMessage(2504);
    }

    /**
     * Saves pending work and settings, pauses the banner, closes dialogs and sets the secure flag.
     * bannerLayer is saved around setBannerLayout(null), so onResume gets back the same container.
     */
    @Override
    public void onPause()
    {
        CommonUtils.cancelToast();
        ViewerFacade.clearCache(this);

        ViewerFacade.getDownloadState().flushPending(this);

        ViewerFacade.saveSettings(this);

        bannerController.pauseAll();
        LinearLayout savedBanner = bannerLayer;
        setBannerLayout(null);
        bannerLayer = savedBanner;

        dismissDialogs();

        keepScreenOn();
        super.onPause();
    }

    /**
     * Request code 30003 continues a cloud sign-in: whichever of Google Drive or OneDrive is
     * pending is started as onAddDeviceItem would, and the method returns. Other codes go to the
     * requester. When any single permission was granted, the start step runs; for example, storage
     * denied but internet granted still counts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 30003)
        {
            if (DeviceRequest.pendingType == CacheType.ScanLevel.GDRIVE)
            {
                resetSession();
                ViewerFacade.getDownloadState().releaseSession(this);
                ViewerFacade.getDownloadState().getSessionStore().clearSession(this);

                CacheType driveDevice = new CacheType();
                driveDevice.setType(CacheType.ScanLevel.GDRIVE);
                ViewerFacade.getDownloadState().setActiveDevice(this, driveDevice);

                try
                {
                    ViewerFacade.getDownloadState().releaseSession(this);
                    ViewerFacade.getDownloadState().getSessionStore().clearSession(this);
                }
                catch (Exception ignored)
                {

                }

                ViewerFacade.getDownloadState().setActiveDevice(this, driveDevice);
                String googlePath = driveDevice.getSeq() + driveDevice.getInitPath();
                FileListHelper.needsReload = true;
                navigateTo(googlePath);
            }
            else if (DeviceRequest.pendingType == CacheType.ScanLevel.ONEDRIVE)
            {
                //***** One Drive
                if (!OneDriveSupport.isSupported())
                {
                    CommonUtils.showToast(this, R.string.msg_not_os_support);
                    return;
                }

                resetSession();
                CacheType onedriveDevice = new CacheType();
                onedriveDevice.setType(CacheType.ScanLevel.ONEDRIVE);
                ViewerFacade.getDownloadState().setActiveDevice(this, onedriveDevice);

                ViewerFacade.getDownloadState().getSessionStore().clearSession(this);
                ViewerFacade.getDownloadState().getSessionStore().keepSession = true;
                ViewerFacade.getDownloadState().getOneDriveApi().connect();

                String onedrivePath = CommonUtils.joinPath(onedriveDevice.getSeq(), onedriveDevice.getInitPath());
                FileListHelper.needsReload = true;
                navigateTo(onedrivePath);
            }
            return;
        }

        if (permissionRequester == null) return;

        permissionRequester.onResult(this, requestCode, permissions, grantResults);

        boolean granted = false;
        for (int i = 0; i < permissions.length; i++)
        {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
                granted = true;
                break;
            }
        }
        if (granted)
        {
            checkExitDialog();
        }
    }

    /**
     * Nothing is restored here; onCreate reads the saved values.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Restores the download session and removes the secure flag, then resumes the banner and sets
     * it up again unless this is the text edition. The status bar and storage state refresh last.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        ViewerFacade.getDownloadState().restoreSession(this);
        allowScreenSleep();
        try
        {
            bannerController.resumeAll();
            if (!ViewerFacade.isTextEdition())
            {
                setupBanner();
                setBannerLayout(bannerLayer);
            }
        }
        catch (Exception ignored)
        {
        }

        ViewerFacade.refreshStatusBar(this);
        refreshStorageState();
    }

    /**
     * Writes the tab and list position read back in onCreate, and clears storageChecked so the
     * next refreshStorageState runs in full. Normally it saves tab 0 with the position from
     * getSelectedPosition for tab 0. Only when that lookup throws are the current tab,
     * listPosition and lastFilePath saved instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        int savedTab = 0;
        storageChecked = false;
        ViewerFacade.saveSettings(this);

        int tabType = ViewerFacade.tabIndex;
        int listPosition = ViewerFacade.listPosition;
        String tabPosition = ViewerFacade.lastFilePath;

        int position;
        String path;
        try
        {
            position = ViewerFacade.getSelectedPosition(this, 0);
            path = ViewerFacade.tempSelection.file;
        }
        catch (Exception e)
        {
            savedTab = ViewerFacade.tabIndex;
            position = ViewerFacade.listPosition;
            path = ViewerFacade.lastFilePath;
        }

        outState.putInt("sel_type", savedTab);
        outState.putInt("sel_type_list_pos", position);

        ViewerFacade.saveTabPosition(this, savedTab, position, path);

        super.onSaveInstanceState(outState);
    }

    /**
     * Layout settings are applied on every focus change, and the status bar is refreshed only on
     * gaining focus.
     */
    @Override
    public void onWindowFocusChanged(boolean focus)
    {
        super.onWindowFocusChanged(focus);
        ViewerFacade.applyLayoutSettings(this);
        if (focus)
        {
            ViewerFacade.refreshStatusBarFocus(this);
        }
    }

    private void releaseResources()
    {
    }

    private void clearPending()
    {

    }

    /**
     * Takes a View, so a layout can name it as an onClick target; the popup dismiss handlers also
     * call it. Its body is empty.
     */
    public void onNoActionClick(View view)
    {
    }

    /**
     * Filter modes for the Favorites tab, applied in openFavorites: favAll keeps every entry,
     * favFolder drops entries whose isFileEntry() is true, and favFile keeps only those.
     */
    private enum FavorMode
    {
        favAll,
        favFolder,
        favFile
    }
}

/*
 * A folder picker and file manager screen that lists storage folders, history, favorites and
 * bookmarks, and returns the chosen folder to its caller together with the copy or move code it
 * was started with. Navigation does not fill the list directly: navigateTo asks ViewerFacade's
 * download state for a listing, and the outcome comes back as numbered messages on the handler,
 * which handleMessage and then handleAction turn into list contents, path labels and dialogs. The
 * selectType field is the shared mode that every list, toolbar and delete path branches on. In
 * initViews the handler and the list adapter are created before the first navigateTo, since each
 * listing request needs both.
 */
package com.alvario.easyview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.other.SortDialog;
import com.alvario.easyview.pathlist.DeviceListView;
import com.alvario.easyview.pathlist.PathListAdapter;
import com.alvario.easyview.pathlist.PathListController;
import com.alvario.easyview.pathlist.SelectConstants;
import com.alvario.easyview.settings.AppBootstrap;
import com.alvario.easyview.settings.BannerAdManager;
import com.alvario.easyview.settings.ButtonStyler;
import com.alvario.easyview.settings.ColorPalette;
import com.alvario.easyview.settings.ContentKind;
import com.alvario.easyview.settings.DialogType;
import com.alvario.easyview.settings.FileOperation;
import com.alvario.easyview.settings.PathUtil;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CacheType;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.FileListAdapter;
import com.alvario.ezlib.FileSearcher;
import com.alvario.ezlib.FileTypes;
import com.alvario.ezlib.ImageIndex;
import com.alvario.ezlib.PermissionRequester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The activity keeps all of its state in the fields below. In selectType, 0 means the folder list,
 * 1 history, 2 favorites, 3 bookmarks and 4 search results, as the titles chosen in setModeLayout
 * show.
 */
public class actFileManager extends AppCompatActivity {
    /**
     * The banner container that is currently active. onPause clears it through
     * setBannerLayout(null) and then puts the saved value back, so that onResume can attach the
     * same container again.
     */
    private LinearLayout bannerLayout = null;
    private LinearLayout mainBanner;
    private LinearLayout dlgBanner;
    /**
     * A final alias for this activity, passed wherever the helpers need an Activity or a Context.
     */
    private final Activity activity = this;
    /**
     * Maps each search result path to 1 once that path has been selected, so a result that shows
     * up in several 80001 batches is added to the list only once.
     */
    private final ImageIndex checkedState = new ImageIndex();
    /**
     * The only use of this instance is getSelectedIndex in the 80001 branch, where it caps how
     * many results are gathered before the search is cancelled.
     */
    private final FileSearcher fileCache = new FileSearcher();
    private final BannerAdManager bannerManager = new BannerAdManager(this);

    /**
     * Read from the "select_mode" intent extra in onCreate. It picks the copy or move title, and
     * its code becomes the result code that btnSelectClick returns.
     */
    public FileOperation selectMode = FileOperation.COPY;
    /**
     * Replaced in initViews by FileTypes.getDefaultTag() before the first listing. Every navigate
     * request to the download state carries it.
     */
    private String listTag = ".$#@%";

    /**
     * Non-null only when the activity is being recreated. handleStartupOpen then returns at once,
     * so a file named in the launching intent is not opened a second time.
     */
    private Bundle savedBundle;
    /**
     * Created in setupLists and null until then, which is why updateExpandButtons, isSelectionBusy
     * and the delete menu helpers check it first.
     */
    private FileListAdapter fileListView = null;
    /**
     * Created once by requestPermissions. A second call returns early because this field is
     * already set.
     */
    private PermissionRequester permissionRequest = null;
    private PathListController pathList;
    private DeviceListView deviceList;
    /**
     * Given to every navigate and openWithType call, so that their results come back here as
     * messages.
     */
    private Handler handler = null;
    /**
     * Saved under "sel_type" in onSaveInstanceState and read back in onCreate, so a recreated
     * screen reopens the same list mode.
     */
    private int selectType = 0;
    /**
     * Set to true only just before the launch file is opened. openFile hands it to openWithType
     * and clears it in a finally block, even when that call throws.
     */
    private boolean pendingOpen = false;
    /**
     * Set only by message 5010 to the folder that was just listed. btnSelectClick returns it as
     * the "select_folder" extra, and it stays empty if no listing has arrived yet.
     */
    private String selectedFolder = "";
    /**
     * The path last handed to openWithType. A new item click clears it first.
     */
    private String lastOpened = "";
    /**
     * Changes only when a listing arrives (5010), not when navigateTo sends its request. For that
     * reason listingPath is kept apart from it, so the two can differ while a request is still
     * pending.
     */
    private String currentDir = "";
    /** The folder navigateTo asked for last; a 5019 for it does not ask for it again. */
    private String listingPath = "";
    /**
     * These three hold the last folder listed on the internal storage, the external SD card and
     * USB storage. 5010 records them, and refreshStorageDevices seeds the last two from the
     * detected roots. The device buttons return to these folders.
     */
    private String sdCardPath = "";
    private String extSdPath = "";
    private String usbPath = "";


    /* Back 중복 인식 방지시 사용*/
    private boolean backPressed = false;
    /**
     * The time of the last back press under back action 3. A second press within 300 ms of it
     * closes the screen.
     */
    private long lastBackTime = 0L;
    /**
     * Updated when a listing succeeds (5010) or fails (5019), and when the reload button acts. The
     * reload button ignores taps that come within 500 ms of this time.
     */
    private long lastReloadTime = 0L;

    /**
     * Set to FileSearcher.keywords in search mode and cleared in every other mode. Each row
     * binding receives it.
     */
    private String findFilter = "";

    /// 전체 리스트 접기/펼치기 상태
    private boolean treeExpanded = true;
    /**
     * True while the message dialog is showing. updateDialogBanner reads it to choose between the
     * dialog banner and the main banner.
     */
    private boolean dialogShowing = false;

    /**
     * The kind of dialog shown last. onDialog_MainClick and onDialog_BlankClick do nothing while
     * it is APP_EXIT.
     */
    private DialogType dialogType = DialogType.APP_EXIT;
    /**
     * The file the open dialog refers to. showFileDialog empties it first and sets it only when
     * the path parses, so the dialog buttons never open a stale path.
     */
    private String pendingPath = "";

    // Registered up front: registering after the activity has started is not allowed
    private final ActivityResultLauncher<Intent> optionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onOptionResult(result));

    /**
     * The body is empty, so a layout click routed here has no effect.
     */
    public void onNoActionClick(View v) { }


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedBundle = savedInstanceState;
        ViewerFacade.initRuntime(this);
        ViewerFacade.initRuntime(this);
        // Cleared here and set to true only when message 2300 arrives, so the facade treats the
        // screen as still starting until then.
        ViewerFacade.startupDone = false;

        // The content view has to be set before the findViewById calls below look up the title
        // view.
        setContentView(R.layout.activity_file);


        if (savedInstanceState != null) {
            selectType = savedInstanceState.getInt("sel_type");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // With no extra, the current COPY code is used as the default. Modes other than COPY
            // and MOVE keep the layout's own title.
            selectMode = FileOperation.fromCode(intent.getIntExtra("select_mode", selectMode.getCode()));

            if(selectMode == FileOperation.COPY) {
                CommonUtils.setTextRes(findViewById(R.id.txtFileManagerTitle), R.string.file_copy_title);
            } else if(selectMode == FileOperation.MOVE) {
                CommonUtils.setTextRes(findViewById(R.id.txtFileManagerTitle), R.string.file_move_title);
            }
        }

        // Bootstrap runs before initViews, which starts the permission request and the first
        // listing.
        AppBootstrap.init(this);
        initViews();
    }



    @Override
    public void onStart() {
        super.onStart();
        // Clears the busy flag each time the screen becomes visible.
        ViewerFacade.setBusy(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes hideMainLayout from onPause, which hides the main layout only when the
        // option-button setting asks for it.
        showMainLayout();
        try {
            // Banners are not set up in the text edition. Any failure while setting them up is
            // ignored, so that resuming still refreshes the status bar and the toolbar.
            if (!ViewerFacade.isTextEdition()) {
                setupBanner();
                setBannerLayout(bannerLayout);
            }
        } catch (Exception ignored) {
        }
        ViewerFacade.refreshStatusBar(this);
        setupToolbar();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        showMainLayout();
        ViewerFacade.setBusy(false);
    }
    


    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            // Settings changed at runtime are saved before the new configuration applies. The
            // theme, the dialog layers and the banners are then set up again for the new layout.
            if (ViewerFacade.isConfigModified()) {
                ViewerFacade.saveSettings(this);
            }
            super.onConfigurationChanged(newConfig);
            setupToolbar();
            resetDialogState();
            setupBanner();
        } catch (Exception e) {
        }
    }


    /**
     * Handler callback for messages posted by the facade and the download state. The return value
     * tells the Handler whether the message was handled. Codes not listed here go to handleAction,
     * which returns false for any code below 5000.
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            // 1000 is consumed without any action.
            case 1000:
                return true;
            case 2000:
                // 2000 is posted by onOptionResult after the options screen closes. The list is
                // redrawn, and handleAction returns false because the code is below 5000.
                fileListView.refreshList();
                return handleAction(msg.what);

            case 2012: {
                // 2012 shows the open-next dialog for the facade's nextFilePath. If that path does
                // not parse, the message is reported as unhandled and no dialog appears.
                CacheFileHelper target = CacheFileHelper.parse(ViewerFacade.nextFilePath);
                if (target == null) {
                    return false;
                }
                showFileDialog(DialogType.OPEN_NEXT, target.getPath());
                return true;
            }

            // 2030 and 2031 are consumed without any action.
            case 2030:
            case 2031:
                return true;

            case 2100:
                // 2100 and 2101 only show a toast. Passing them to handleAction then returns
                // false, since both codes are below 5000.
                CommonUtils.showToast(this.activity, R.string.msg_file_open_first);
                return handleAction(msg.what);
            case 2101:
                CommonUtils.showToast(this.activity, R.string.msg_file_open_last);
                return handleAction(msg.what);


            case 2112:
                ViewerFacade.updateDownloadProgress();

                return handleAction(msg.what);

            // 2300 marks startup as done and picks the first folder to list. The order is
            // currentDir, then the default path, then the parent of the last history file, then
            // the last path, and finally the internal storage root. For example, with the first
            // two empty and a last history file at /sdcard/Books/a.txt, the listing starts at the
            // folder getParentPath gives for that file.
            case 2300: {
                ViewerFacade.startupDone = true;
                String startDir = currentDir;
                if (startDir.isEmpty()) {
                    startDir = ViewerFacade.getDefaultPath(this.activity);
                }
                if (startDir.isEmpty()) {
                    CacheFileHelper item = ViewerFacade.getLastHistory();
                    if (item != null) {
                        startDir = CommonUtils.getParentPath(item.getPath());
                    }
                }
                if (startDir.isEmpty()) {
                    startDir = ViewerFacade.getLastPath();
                }
                navigateTo(startDir.isEmpty() ? CommonUtils.getStoragePath(this.activity, "#SD") : startDir);
                // Runs only after the first navigation has been requested, so the launch file or
                // the last opened file opens over a list that is already loading.
                handleStartupOpen();
                return true;
            }

            case 80000:
                // 80000 reports the path the search is currently in. Outside search mode the
                // message is consumed but ignored.
                if (selectType != 4) {
                    return true;
                }
                updateCurPath(FileSearcher.getCurrentPath());
                return true;
            // 80001 delivers a batch of search results. Each path not yet marked in checkedState
            // is marked and selected in the list. A non-empty batch turns previews off and expands
            // the tree, so the results show as a flat set of matches. clearPaused then lets the
            // searcher go on, and any exception ends the batch quietly.
            case 80001:
                if (selectType != 4) {
                    return true;
                }
                try {
                    List<String> found = new ArrayList<String>(FileSearcher.readStoredResults());
                    for (int i = 0; i < found.size(); i++) {
                        String path = found.get(i).trim();
                        if (checkedState.getInt(path) != 1) {
                            checkedState.putInt(path, 1);
                            selectPath(path, false);
                        }
                    }
                    if (found.size() > 0) {
                        FileListHelper.setPreviewEnabled(false);
                        fileListView.setTreeExpanded(true);
                        fileListView.refreshList();
                    }
                    // Stops the search once the list holds at least the selected index. For
                    // example, with an index of 50 and 50 rows, the search is cancelled. An index
                    // of 0 never stops it.
                    if (fileCache.getSelectedIndex() > 0 && fileListView.getCount() >= fileCache.getSelectedIndex()) {
                        FileSearcher.setCancelled();
                    }
                    FileSearcher.clearPaused();
                } catch (Exception e) {
                }
                return true;
            case 80002:
                // 80002 ends a search: previews come back on, the whole list reloads and the find
                // button gets its label back. The path label is cleared only when the screen is
                // still in search mode.
                FileListHelper.setPreviewEnabled(true);
                fileListView.reloadAll();
                Button findBtn = (Button) findViewById(R.id.btnFile_Find);
                if (findBtn != null) {
                    findBtn.setText(R.string.find);
                }
                if (selectType != 4) {
                    return true;
                }
                updateCurPath("");
                return true;

            default:
                return handleAction(msg.what);
        }
    }

    /**
     * Handles codes from 5000 upward that the download state posts. Any code below 5000 returns
     * false. A code of 5000 or more that is not listed falls through to the cleanup at the end,
     * which closes the download layer, refreshes the view settings and returns true.
     */
    private boolean handleAction(int action) {
        if (action < 5000) {
            return false;
        }
        switch (action) {
            case 5000:
                return true;

            case 5001:
                CommonUtils.cancelToast();
                return true;

            case 5002:
                CommonUtils.showToast(this, R.string.msg_wait_connect);
                return true;

            case 5003:
                CommonUtils.showToast(this, R.string.msg_alarm_working);
                return true;

            case 5004:
                ViewerFacade.cancelDownloadLayer(this.activity);
                ViewerFacade.refreshViewSettings(this.activity);
                return true;

            // 5010 means a folder listing has finished. The folder and its entries are read from
            // the download state under "file_list_path" and "file_list". A null list leaves the
            // screen unchanged. Otherwise the screen returns to folder mode, shows the entries and
            // makes this folder both currentDir and selectedFolder.
            case 5010:
                lastReloadTime = System.currentTimeMillis();
                String folderPath = ViewerFacade.getDownloadState().getStringValue("file_list_path");
                List<String> paths = ViewerFacade.getDownloadState().getStringList("file_list");
                if (paths != null) {
                    selectType = 0;
                    refreshStorageDevices();
                    onFileDelClose(null);
                    setModeLayout(selectType);
                    fileListView.setShowChecks(false);
                    fileListView.setCheckable(false);
                    // Only a device path is shown sorted. For any other folder the entries keep
                    // the order the download state gave.
                    FileListHelper.SortMode listSort = FileListHelper.SortMode.NONE;
                    if (PathUtil.isDevicePath(this.activity, folderPath)) {
                        listSort = FileListHelper.SortMode.SORT;
                    }
                    FileListHelper.openList(this.activity, fileListView, paths, listSort);
                    selectedFolder = folderPath;
                    currentDir = folderPath;
                    updateCurPath(folderPath);
                    // Device paths are not stored as the last folder of a storage. Each storage
                    // slot keeps the last real folder listed on that card or drive.
                    if (!PathUtil.isDevicePath(this.activity, currentDir)) {
                        if (CommonUtils.isSdCardPath(this.activity, currentDir)) {
                            sdCardPath = currentDir;
                        } else if (CommonUtils.isExtSdPath(this.activity, currentDir)) {
                            extSdPath = currentDir;
                        } else if (CommonUtils.isUsbPath(this.activity, currentDir)) {
                            usbPath = currentDir;
                        }
                    }
                }
                return true;

            // 5019 follows a listing that could not be loaded. In folder mode a fallback folder is
            // chosen by the same chain navigateTo uses for an empty path, and each step skips "/"
            // and device paths. For example, with currentDir "/" and sdCardPath empty, the default
            // path is tried next.
            case 5019:
                lastReloadTime = System.currentTimeMillis();
                ViewerFacade.cancelDownloadLayer(this.activity);
                ViewerFacade.refreshViewSettings(this.activity);
                if (selectType == 0) {
                    String resumePath = currentDir;
                    if (resumePath.equals("/") || PathUtil.isDevicePath(this.activity, resumePath)) {
                        resumePath = "";
                    }
                    if (resumePath.isEmpty()) {
                        resumePath = sdCardPath;
                    }
                    if (resumePath.equals("/") || PathUtil.isDevicePath(this.activity, resumePath)) {
                        resumePath = "";
                    }
                    if (resumePath.isEmpty()) {
                        resumePath = ViewerFacade.getDefaultPath(this.activity);
                    }
                    if (resumePath.equals("/") || PathUtil.isDevicePath(this.activity, resumePath)) {
                        resumePath = "";
                    }
                    if (resumePath.isEmpty()) {
                        resumePath = ViewerFacade.getLastPath();
                    }
                    if (resumePath.equals("/") || PathUtil.isDevicePath(this.activity, resumePath)) {
                        resumePath = "";
                    }
                    if (resumePath.isEmpty()) {
                        resumePath = CommonUtils.getStoragePath(this.activity, "#SD");
                    }
                    if (resumePath.equals("/") || PathUtil.isDevicePath(this.activity, resumePath)) {
                        resumePath = CommonUtils.getStoragePath(this.activity, "#SD");
                    }
                    // The folder that just failed is not listed again: the SD card instead, and
                    // nothing more when that was the one that failed.
                    if (PathUtil.resolvePath(this.activity, resumePath).equals(listingPath)) {
                        resumePath = CommonUtils.getStoragePath(this.activity, "#SD");
                    }
                    if (!PathUtil.resolvePath(this.activity, resumePath).equals(listingPath)) {
                        navigateTo(PathUtil.resolvePath(this.activity, resumePath));
                    }
                }
                return true;

            // 5030 follows a file deletion. The stored counts are dropped, and each deleted path
            // is removed from history and, if it parses, from favorites, so those lists never
            // point at files that are gone. The list then reloads and a toast is shown.
            case 5030:
                hasPendingTransfer();
                List<String> deletedPaths = ViewerFacade.getDownloadState().getStringList("file_list");
                ViewerFacade.getDownloadState().removeKey("file_count_all");
                ViewerFacade.getDownloadState().removeKey("file_count");
                for (String path2 : deletedPaths) {
                    ViewerFacade.removeHistory(this.activity, path2, false);
                    CacheFileHelper item = CacheFileHelper.parse(path2);
                    if (item == null) {
                        continue;
                    }
                    ViewerFacade.removeFavorite(this.activity, path2, item.isFileEntry(), false);
                }
                reload();
                CommonUtils.showToast(this.activity, R.string.msg_file_del);
                return true;

            case 5031:
                // The progress layer is shown and the message is reported as unhandled.
                showDownloadProgress();
                return false;

            case 5032:
                ViewerFacade.refreshViewSettings(this.activity);
                hasPendingTransfer();
                return true;

            case 5033:
                updateDownloadProgress();
                return true;

            case 5039:
                ViewerFacade.refreshViewSettings(this.activity);
                hasPendingTransfer();
                return true;

            // 5040 carries the result of an open request. The "file_name" extra of the result
            // intent is recorded as lastOpened and sent on as a status message, but only when it
            // is non-empty and parses.
            case 5040: {
                    ViewerFacade.cancelDownloadLayer(this.activity);
                    String resultPath = ViewerFacade.getDownloadState().getResultIntent().getStringExtra("file_name");
                    if (resultPath != null && !resultPath.isEmpty()) {
                        CacheFileHelper item = CacheFileHelper.parse(resultPath);
                        if (item != null) {
                            lastOpened = resultPath;
                            ViewerFacade.sendStatusMessage(this.handler, resultPath);
                        }
                    }
                    return true;

                }
            case 5041:
                ViewerFacade.showProgressDialog(this.activity);
                return true;

            // 5042 and 5049 both close the download layer and reload every list entry.
            case 5042:
                ViewerFacade.refreshViewSettings(this.activity);
                ViewerFacade.cancelDownloadLayer(this.activity);
                fileListView.reloadAll();
                return true;

            case 5043:
                ViewerFacade.updateDownloadProgress(this.activity);
                return true;

            case 5049:
                ViewerFacade.refreshViewSettings(this.activity);
                ViewerFacade.cancelDownloadLayer(this.activity);
                fileListView.reloadAll();
                return true;
            case 5102:
                ViewerFacade.cancelDownloadLayer(this.activity);
                hasPendingTransfer();
                ViewerFacade.refreshViewSettings(this.activity);
                return true;
        }
        // The shared cleanup for unlisted codes of 5000 and above.
        hasPendingTransfer();
        ViewerFacade.cancelDownloadLayer(this.activity);
        ViewerFacade.refreshViewSettings(this.activity);
        return true;
    }

    // Opens a file passed in by the launching intent, or the last history file on first start
    private void handleStartupOpen() {
        // A recreated activity skips this step, so rotating the screen does not reopen the launch
        // file or ask about the last file again.
        if (savedBundle != null) {
            return;
        }
        resetDialogState();
        // A path carried by the intent is preferred to a file carried by it.
        String launchPath = CommonUtils.getIntentPath(this);
        if (launchPath.isEmpty()) {
            launchPath = CommonUtils.getIntentFile(this);
        }
        if (launchPath != null && !launchPath.isEmpty()) {
            pendingOpen = true;
            openFile(launchPath);
            return;
        }
        // lastOpenDone lives in the facade, and onDestroy clears it only when the activity is
        // finishing. Until then the last history file is offered only once.
        if (!ViewerFacade.lastOpenDone) {
            CacheFileHelper lastFile = ViewerFacade.getLastHistory();
            if (lastFile == null) {
                return;
            }
            String lastPath = lastFile.toString();
            ViewerFacade.lastOpenDone = true;
            // A startup setting of 1 asks through the OPEN_LAST dialog, 2 opens the file directly,
            // and any other value does nothing. In every case lastOpenDone has already been set.
            int openMode = ViewerFacade.getFileStartup();
            if (openMode != 1) {
                if (openMode == 2) {
                    openFile(lastPath);
                }
            } else {
                showFileDialog(DialogType.OPEN_LAST, lastPath);
            }
        }
    }

    // Init ------------------------------------------------------
    private void initViews() {
        refreshStorageDevices();
        setupBanner();
        setBannerLayout(mainBanner);
        requestPermissions();
        createHandler();
        setupLists();
        setupToolbar();
        resetDialogState();
        refreshStorageDevices();
        toggleMenuLayout(ViewerFacade.isMenuFileTop());
        listTag = FileTypes.getDefaultTag();
        initListeners();
        // A recreated picker reloads its list mode (history, favorites or bookmarks).
        if (selectType >= 1 && selectType <= 3) {
            reload();
        } else {
            navigateTo("");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Settings are saved along with the list mode, so that onCreate and initViews can restore
        // the mode.
        ViewerFacade.saveSettings(this);
        outState.putInt("sel_type", selectType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    private void createHandler() {
        // The handler runs on the thread that builds it, which is the main thread since this is
        // called from onCreate. Registering it as the facade's primary handler lets messages the
        // facade posts, such as 2000, arrive here.
        handler = new Handler(this::handleMessage);
        ViewerFacade.setPrimaryHandler(handler);
    }

    /**
     * Requests the storage, network, wake-lock, Bluetooth, vibration and shortcut permissions
     * through PermissionRequester, once per activity instance.
     */
    private void requestPermissions() {
        if (permissionRequest != null) {
            return;
        }

        permissionRequest = new PermissionRequester(this, R.string.msg_perm_title, R.string.msg_perm_msg);
        List<String> permissions = new ArrayList<String>();
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.INTERNET");
        permissions.add("android.permission.ACCESS_NETWORK_STATE");
        permissions.add("android.permission.WAKE_LOCK");
        permissions.add("android.permission.BLUETOOTH");
        permissions.add("android.permission.VIBRATE");
        // The shortcut permission is added only on API 19 and above, and read access to external
        // storage only on API 16 and above.
        if (Build.VERSION.SDK_INT >= 19) {
            permissions.add("com.android.launcher.permission.INSTALL_SHORTCUT");
        }
        if (Build.VERSION.SDK_INT >= 16) {
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        permissionRequest.request(this, permissions);
    }

    private void setupToolbar() {
        // Applies the facade theme and layout settings, then this screen's own skin, the
        // visibility of the storage strip and the device list.
        ViewerFacade.applyTheme(this);

        Button btnSd = findViewById(R.id.btnToolBar_SD);
        if (btnSd != null) {
            // The SD button text is forced to opaque white after the theme is applied.
            btnSd.setTextColor(Color.parseColor("#FFFFFFFF"));
        }

        ViewerFacade.applyLayoutSettings(this.activity);
        ViewerFacade.refreshStatusBar(this.activity);
        applyTheme(false);
        updateStorageVisibility();
        refreshDeviceList();
    }

    /**
     * Builds the tree list and the two horizontal strips. The adapter's callbacks are wired
     * crosswise: onFileGroupLongClick calls this activity's onFileItemClick, passing the child
     * position, and onFileItemClick calls onFileItemLongClick with -1. Both paths end in
     * openOrCopyItem.
     */
    private void setupLists() {
        ExpandableListView treeView = findViewById(R.id.lvFile);
        fileListView = new FileListAdapter(this.activity, treeView, false, R.layout.lv_file_list, R.layout.lv_file_list);
        fileListView.setListener(new FileListAdapter.Listener() {
            @Override
            public boolean onFileGroupLongClick(FileListAdapter adapter, View view, String item, int groupPos, int childPos, long id) {
                return actFileManager.this.onFileItemClick(adapter, view, item, groupPos, childPos, id);
            }

            @Override
            public boolean onFileItemClick(FileListAdapter adapter, View view, String item, int groupPos, long id) {
                // A click on a group row is left unhandled. Any other row is opened or navigated
                // with no child position.
                if (adapter.isGroupRow(groupPos)) {
                    return false;
                }
                return actFileManager.this.onFileItemLongClick(adapter, view, item, groupPos, id);
            }

            @Override
            public boolean onFileItemLongClick(FileListAdapter adapter, View view, String item, int groupPos, long id) {
                return false;
            }

            @Override
            public boolean onFileHeaderClick(FileListAdapter adapter, View view, String item) {
                return false;
            }

            @Override
            public boolean onFileGroupMenu(FileListAdapter adapter, View view, String item, int groupPos, int childPos, long id) {
                return false;
            }

            @Override
            public void onFileListExpanded(FileListAdapter adapter, String name, boolean expanded, List<String> groups, HashMap<String, List<String>> childMap) {
                // When the adapter supplies both the group list and the child map, a group named
                // after the expanded entry is added.
                if (groups != null && childMap != null) {
                    adapter.addGroup(name, name);
                }
            }

            @Override
            public void bindGroupViewWithIcon(FileListAdapter adapter, String path, int groupPos, boolean expanded, View convertView, ViewGroup parent) {
                actFileManager.this.bindGroupView(adapter, path, groupPos, expanded, convertView, parent);
            }

            @Override
            public void bindGroupView(FileListAdapter adapter, String path, int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
                actFileManager.this.bindChildView(adapter, path, groupPos, childPos, isLastChild, convertView, parent);
            }
        });
        // Called once the adapter exists, because updateExpandButtons returns early while
        // fileListView is null.
        updateExpandButtons();

        RecyclerView deviceBar = findViewById(R.id.lvDevice);
        // Taps on a storage device go to onStorageItemClick, and taps on a breadcrumb segment go
        // to onPathItemClick.
        deviceList = new DeviceListView(this.activity, deviceBar, new SelectConstants());
        deviceList.setItemClickListener((view, position, path) -> onStorageItemClick(view, position, path));

        RecyclerView pathBar = findViewById(R.id.lvCurPath);
        pathList = new PathListController(this.activity, pathBar, new PathListAdapter());
        pathList.setItemClickListener((view, position, path) -> onPathItemClick(view, position, path));
    }

    /**
     * Ads are suppressed in the text edition. Both the main and the dialog containers are
     * attached, and once an ad is ready updateDialogBanner decides which container shows it.
     */
    private void setupBanner() {
        bannerManager.setAdsSuppressed(ViewerFacade.isTextEdition());
        mainBanner = findViewById(R.id.layoutBannerMain_Main);
        dlgBanner = findViewById(R.id.layoutBannerMain_Dialog);
        bannerManager.attachBanner(mainBanner);
        bannerManager.attachBanner(dlgBanner);
        bannerManager.initializeWithListener(this, new BannerAdManager.BannerListener() {
            @Override
            public void onAdReady(ViewGroup bannerGroup) {
                updateDialogBanner();
            }

            @Override
            public void onAdFailed(ViewGroup bannerGroup) {
            }
        });
        bannerManager.loadAll(this);
    }

    private void initListeners() {
    }

    // End Init ----------------------------------------------------------------





    private void onOptionResult(ActivityResult result) {
        try {
            result.getResultCode();
            Intent data = result.getData();
            if (data == null) {
                return;
            }
            FileListHelper.setThumbEnabled(true);
            ViewerFacade.refreshStatusBar(this.activity);
            if (pathList != null) {
                pathList.refresh();
            }
            if (selectType == 1) {
                openHistory();
            }
            if (fileListView != null) {
                fileListView.refreshList();
            }
            ViewerFacade.postMessage(2000);
        } catch (Exception e) {
        }
    }


    /**
     * Opens the storage device a tap refers to, returning false when the path matches no device.
     * The current load is released and the device becomes active. The start folder is its seq
     * joined with its initial path, or the seq alone for SMB and SMB2. The stored session path is
     * used instead when it lies inside the device, that is when it starts with the seq followed by
     * "/".
     */
    private boolean onStorageItemClick(View view, int position, String itemPath) {
        CacheType device = CacheType.fromPath(itemPath);
        if (device == null) {
            return false;
        }
        cancelFileLoad();
        ViewerFacade.getDownloadState().setActiveDevice(this.activity, device);
        String fullPath = device.getSeq() + device.getInitPath();
        if (device.getType() == CacheType.ScanLevel.SMB || device.getType() == CacheType.ScanLevel.SMB2) {
            fullPath = device.getSeq();
        }

        String pathHint = ViewerFacade.getDownloadState().getSessionPath();
        if (pathHint.isEmpty() || !pathHint.startsWith(device.getSeq() + "/")) {
            pathHint = fullPath;
        }
        navigateTo(pathHint);
        return false;
    }

    /**
     * Breadcrumb taps navigate only in folder mode. In every other mode they are ignored and
     * return false.
     */
    private boolean onPathItemClick(View view, int position, String path) {
        if (selectType == 0) {
            CacheFileHelper target = CacheFileHelper.parse(path);
            if (target == null) {
                return false;
            }

            navigateTo(target.getPath());
            return true;
        }

        return false;
    }

    // Navigation ----------------------------------------------------------------
    private boolean navigateTo(String path) {
        selectType = 0;
        FileSearcher.setCancelled();
        FileListHelper.setPreviewEnabled(true);
        refreshStorageDevices();
        onFileDelClose(null);
        setModeLayout(selectType);
        fileListView.setShowChecks(false);
        fileListView.setCheckable(false);
        // An empty path falls back in turn to currentDir, sdCardPath, the default path, the last
        // path and the internal storage root, skipping "/" and device paths. For example, with
        // currentDir "/" and sdCardPath "/sdcard/Books", the listing goes to /sdcard/Books.
        if (path.isEmpty()) {
            path = currentDir;
            if (path.equals("/") || PathUtil.isDevicePath(this.activity, path)) {
                path = "";
            }
            if (path.isEmpty()) {
                path = sdCardPath;
            }
            if (path.equals("/") || PathUtil.isDevicePath(this.activity, path)) {
                path = "";
            }
            if (path.isEmpty()) {
                path = ViewerFacade.getDefaultPath(this.activity);
            }
            if (path.equals("/") || PathUtil.isDevicePath(this.activity, path)) {
                path = "";
            }
            if (path.isEmpty()) {
                path = ViewerFacade.getLastPath();
            }
            if (path.equals("/") || PathUtil.isDevicePath(this.activity, path)) {
                path = "";
            }
            if (path.isEmpty()) {
                path = CommonUtils.getStoragePath(this.activity, "#SD");
            }
        }

        path = PathUtil.resolvePath(this.activity, path);
        // Recorded before the request, so a 5019 failure for this folder can tell which folder it
        // was and not ask for it again.
        listingPath = path;
        ViewerFacade.getDownloadState().navigate(this.activity, this.handler, path, this.listTag, false);
        if (!PathUtil.isDevicePath(this.activity, path)) {
            int count = ViewerFacade.getDownloadState().getFileCount();
            return count != 0;
        }
        return true;
    }


    /**
     * Goes to the parent of the current folder. Outside folder mode it returns false, and the back
     * key then closes the screen. When no distinct parent exists and the screen is not at a
     * storage root, it also returns false. At a storage root it jumps to sdCardPath, or to the
     * internal storage root when that is empty.
     */
    private boolean navigateUp() {
        String current = PathUtil.resolvePath(this.activity, currentDir);
        boolean atStorageRoot = PathUtil.isDevicePath(this.activity, current);
        // The current load is released except at a storage root, where the jump below replaces it.
        if (!atStorageRoot) {
            cancelFileLoad();
        }
        if (selectType != 0) {
            return false;
        }
        String parentPath = CommonUtils.getParentPath(current);
        if (parentPath.isEmpty()) {
            parentPath = current;
        }
        if (parentPath.equals(current)) {
            if (!atStorageRoot) {
                return false;
            }
            parentPath = sdCardPath;
            if (parentPath.isEmpty()) {
                parentPath = CommonUtils.getStoragePath(this.activity, "#SD");
            }
        }
        return navigateTo(parentPath);
    }

    /**
     * Repeats the current mode's listing and then tries to restore the selected row. The restore
     * sits in a finally block, so it runs even when a mode's loader throws. In folder mode the
     * download state is prepared for a reload of the same resolved folder first.
     */
    private boolean reload() {
        int scrollPos = -1;
        try {
            try {
                scrollPos = fileListView.getSelectedIndex();
            } catch (Exception e) {
            }
            if (selectType == 0) {
                String current = PathUtil.resolvePath(this.activity, currentDir);
                ViewerFacade.getDownloadState().prepareReload(this.activity, current);
                return navigateTo(current);
            } else if (selectType == 2) {
                return openFavorites();
            } else if (selectType == 1) {
                return openHistory();
            } else if (selectType == 3) {
                return openBookmarks();
            }
            return false;
        } finally {
            if (scrollPos >= 0) {
                try {
                    fileListView.setSelectedIndex(scrollPos);
                } catch (Exception e2) {
                }
            }
        }
    }

    // Selection view ----------------------------------------------------------------
    private boolean openBookmarks() {
        try {
            FileSearcher.setCancelled();
            FileListHelper.setPreviewEnabled(true);
            cancelFileLoad();
            selectType = 3;
            onFileDelClose(null);
            setModeLayout(selectType);
            fileListView.setShowChecks(true);
            fileListView.setCheckable(false);

            String[] bookmarkPaths = ViewerFacade.getBookmarkPaths();
            if (bookmarkPaths != null) {
                ImageIndex seen = new ImageIndex();
                for (String raw : bookmarkPaths) {
                    CacheFileHelper item = CacheFileHelper.parse(raw);
                    if (item == null) {
                        continue;
                    }
                    // Each item is marked as a folder before its string form is taken, so the key
                    // is built from that form.
                    item.setFolder(true);
                    seen.put(PathUtil.resolvePath(this.activity, item.toString()), "1");
                }
                List<String> ordered = new ArrayList<String>();
                for (int i = 0; i < seen.size(); i++) {
                    ordered.add(seen.getKey(i));
                }
                if (selectFiles(ordered)) {
                    fileListView.setTreeExpanded(treeExpanded);
                    return true;
                }
            }

            if (loadSelection(bookmarkPaths)) {
                fileListView.setTreeExpanded(treeExpanded);
                return true;
            }
            return false;
        } finally {
            selectType = 3;
        }
    }



    /**
     * Shows the given paths in the order given, with no sorting.
     */
    private boolean selectFiles(List<String> paths) {
        return FileListHelper.openList(this.activity, fileListView, paths, FileListHelper.SortMode.NONE);
    }

    /**
     * Shows favorites in mode 2 with no check marks, deduplicated by resolved path just as
     * bookmarks are. The loadSelection fallback is used only when the array is null.
     */
    private boolean openFavorites() {
        FileSearcher.setCancelled();
        FileListHelper.setPreviewEnabled(true);
        cancelFileLoad();
        selectType = 2;
        onFileDelClose(null);
        setModeLayout(selectType);
        fileListView.setShowChecks(false);
        fileListView.setCheckable(false);

        String[] favoritePaths = ViewerFacade.getFavoriteSelection(false);
        if (favoritePaths != null) {
            ImageIndex seen = new ImageIndex();
            for (String raw : favoritePaths) {
                CacheFileHelper item = CacheFileHelper.parse(raw);
                if (item == null) {
                    continue;
                }
                item.setFolder(true);
                seen.put(PathUtil.resolvePath(this.activity, item.toString()), "1");
            }
            List<String> ordered = new ArrayList<String>();
            for (int i = 0; i < seen.size(); i++) {
                ordered.add(seen.getKey(i));
            }
            return selectFiles(ordered);
        }
        return loadSelection(favoritePaths);
    }

    /**
     * Keeps only the entries that resolve to an absolute path or that belong to a known device. A
     * null array is passed on to openPaths unchanged.
     */
    private boolean loadSelection(String[] paths) {
        if (paths != null) {
            List<String> filtered = new ArrayList<String>();
            for (String path : paths) {
                if (PathUtil.resolvePath(this.activity, path).startsWith("/") || ViewerFacade.deviceForPath(this.activity, path) != null) {
                    filtered.add(path);
                }
            }
            paths = new String[filtered.size()];
            for (int i = 0; i < filtered.size(); i++) {
                paths[i] = filtered.get(i);
            }
        }
        return FileListHelper.openPaths(this.activity, fileListView, paths);
    }

    /**
     * Shows history in mode 1, loaded through loadSelection from the history the facade supplies.
     */
    private boolean openHistory() {
        FileSearcher.setCancelled();
        FileListHelper.setPreviewEnabled(true);
        cancelFileLoad();
        selectType = 1;
        onFileDelClose(null);
        setModeLayout(selectType);
        fileListView.setShowChecks(false);
        fileListView.setCheckable(false);
        return loadSelection(ViewerFacade.getHistorySelection(true));
    }

    private boolean onFileItemClick(FileListAdapter adapter, View view, String path, int groupPos, int childPos, long id) {
        lastOpened = "";
        return openOrCopyItem(adapter, view, groupPos, childPos, path);
    }

    private boolean onFileItemLongClick(FileListAdapter adapter, View view, String path, int groupPos, long id) {
        if (fileListView.isGroupRow(groupPos)) {
            return false;
        }
        lastOpened = "";
        return openOrCopyItem(adapter, view, groupPos, -1, path);
    }

    /**
     * Opens a row as a file or lists it as a folder. The tap is consumed without effect while the
     * adapter is busy. In folder mode the item's own file flag decides. Favorites are always
     * listed as folders, and history and bookmarks are always opened as files. In folder and
     * history modes a cached copy returned by resolveCache replaces the item before it opens.
     */
    private boolean openOrCopyItem(FileListAdapter adapter, View view, int groupPos, int childPos, String path) {
        boolean checked;
        if (isSelectionBusy()) {
            return true;
        }
        lastOpened = "";
        CacheFileHelper item = CacheFileHelper.parse(path);
        if (item == null) {
            return false;
        }
        boolean currentChecked = item.isFileEntry();
        if (selectType != 2) {
            checked = currentChecked;
        } else {
            checked = false;
        }
        if (selectType == 1) {
            checked = true;
        }
        if (selectType == 3) {
            checked = true;
        }
        item.setFolder(!checked);

        String targetPath = item.getPath();
        if (checked) {
            if (selectType == 0 || selectType == 1) {
                CacheFileHelper resolved = ViewerFacade.resolveCache(this.activity, item);
                if (resolved != null) {
                    item.reset();
                    item.copyFrom(resolved);
                    path = item.toString();
                }
            }
            targetPath = path;
            lastOpened = targetPath;
            ViewerFacade.getDownloadState().openWithType(this.activity, this.handler, targetPath, ContentKind.AUTO, false);
        } else {
            ViewerFacade.getDownloadState().navigate(this.activity, this.handler, targetPath, this.listTag, false);
        }
        return true;
    }

    // Dialog / Layout ----------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionRequest == null) {
            return;
        }
        permissionRequest.onResult(this.activity, requestCode, permissions, grantResults);
        int i = 0;
        while (i < permissions.length && grantResults[i] == 0) {
            i++;
        }
    }

    /**
     * A null layout pauses every banner, and a non-null layout resumes them except in the text
     * edition. The field is updated in both cases.
     */
    private void setBannerLayout(LinearLayout layout) {
        try {
            bannerLayout = layout;
            if (layout == null) {
                bannerManager.pauseAll();
            }
        } catch (Exception e) {
        }
        if (ViewerFacade.isTextEdition()) {
            return;
        }
        try {
            if (layout != null) {
                bannerManager.resumeAll();
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Both expand buttons show label 0 of arrFindTreeExpand while the tree is expanded and label 1
     * while it is collapsed. If the array has fewer than two labels, label 0 is always used.
     */
    private void updateExpandButtons() {
        if (fileListView == null) {
            return;
        }
        Button top = (Button) findViewById(R.id.btnToolBar_Expand_Top);
        Button bottom = (Button) findViewById(R.id.btnToolBar_Expand);
        List<String> labels = Arrays.asList(getResources().getStringArray(R.array.arrFindTreeExpand));
        int index = labels.size() >= 2 ? treeExpanded ? 0 : 1 : 0;
        top.setText(labels.get(index));
        bottom.setText(labels.get(index));
    }

    @SuppressLint("SetTextI18n")
    private void bindGroupView(FileListAdapter adapter, String path, int groupPos, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            return;
        }
        CacheFileHelper item = CacheFileHelper.parse(path);
        if (item == null) {
            return;
        }
        ImageView icon = view.findViewById(R.id.imgTree_Group);
        if (adapter.isTreeMode()) {
            if (adapter.getChildCount(groupPos) == 0) {
                icon.setImageResource(0);
            } else if (isExpanded) {
                icon.setImageResource(R.drawable.ic_btn_menu_minus);
            } else {
                icon.setImageResource(R.drawable.ic_btn_menu_plus);
            }
            CommonUtils.showView(icon);
        } else {
            CommonUtils.hideView(icon);
        }
        CommonUtils.hideView(view.findViewById(R.id.txtLineVert_Group));
        FileListHelper.bindFileRow(this.selectType, true, adapter, view, groupPos, -1, true, item, this.findFilter);
    }

    /**
     * In tree mode a child row hides the group icon and shows the vertical line that ties it to
     * its group. In list mode both are hidden.
     */
    private void bindChildView(FileListAdapter adapter, String path, int groupPos, int childPos, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            return;
        }
        CacheFileHelper item = CacheFileHelper.parse(path);
        if (item == null) {
            return;
        }
        if (adapter.isTreeMode()) {
            CommonUtils.setVisible(view.findViewById(R.id.imgTree_Group), false);
            CommonUtils.showView(view.findViewById(R.id.txtLineVert_Group));
        } else {
            CommonUtils.hideView(view.findViewById(R.id.imgTree_Group));
            CommonUtils.hideView(view.findViewById(R.id.txtLineVert_Group));
        }
        FileListHelper.bindFileRow(this.selectType, true, adapter, view, groupPos, childPos, false, item, this.findFilter);
    }

    /**
     * Applies the skin first. The main screen stops there under the black theme. Otherwise the
     * palette colors from slots two and three are applied when they are set, and the button
     * backgrounds are set. The search text is black under the light theme and white otherwise, and
     * the SD label is shortened by ellipsize to 12 characters.
     */
    private void applyTheme(boolean embedded) {
        ButtonStyler.applySkin(this.activity, embedded);
        if (!embedded && ButtonStyler.getThemeName().equalsIgnoreCase("black")) {
            return;
        }
        String colorTwo = CommonUtils.getString(this.activity, ColorPalette.colorSlotTwo);
        if (colorTwo != null && !colorTwo.isEmpty()) {
            ButtonStyler.setBackColor(this.activity, false, Color.parseColor(colorTwo), R.id.layerDialog_Main);
        }
        String colorThree = CommonUtils.getString(this.activity, ColorPalette.colorSlotThree);
        if (colorThree != null && !colorThree.isEmpty()) {
            ButtonStyler.setBackColor(this.activity, false, Color.parseColor(colorThree), R.id.txtDialogAppName);
        }
        ButtonStyler.setBackground(this.activity, "btn_round_black", false, R.id.txtFileManagerTitle, R.id.btnToolBar_SD, R.id.btnToolBar_History, R.id.btnToolBar_Favor, R.id.btnToolBar_Bookmark, R.id.btnToolBar_Find, R.id.btnClose, R.id.btnSelect);
        EditText searchText = (EditText) findViewById(R.id.edFile_FindText);
        if (searchText != null) {
            searchText.setTextColor(ColorStateList.valueOf(ButtonStyler.getThemeName().equalsIgnoreCase("light") ? Color.BLACK : Color.WHITE));
        }
        ButtonStyler.setBackColor(this.activity, true, Color.parseColor("#00000000"), R.id.btnFile_FindType, R.id.btnFile_Find, R.id.btnToolBar_Reload_Top, R.id.btnToolBar_FolderUp_Top, R.id.btnToolBar_Sort_Top, R.id.btnToolBar_FileDel_Top, R.id.btnToolBar_Expand_Top, R.id.btnToolBar_Reload, R.id.btnToolBar_FolderUp, R.id.btnToolBar_Sort, R.id.btnToolBar_FileDel, R.id.btnToolBar_Expand, R.id.btnToolBar_CheckAll, R.id.btnToolBar_CheckNone, R.id.btnToolBar_Del, R.id.btnToolBar_btnToolBar_DelClose, R.id.txtMainDevice_SD, R.id.txtMainDevice_ExtSD, R.id.txtMainDevice_USB, R.id.tabMain, R.id.tabSD, R.id.tabHistory, R.id.tabFavor, R.id.tabBookmark, R.id.tabFind);
        ButtonStyler.setBackground(this.activity, "btn_rect_trans_device", true, R.id.btnFile_FindType, R.id.btnFile_Find, R.id.btnToolBar_Reload_Top, R.id.btnToolBar_FolderUp_Top, R.id.btnToolBar_Sort_Top, R.id.btnToolBar_FileDel_Top, R.id.btnToolBar_Expand_Top, R.id.btnToolBar_Reload, R.id.btnToolBar_FolderUp, R.id.btnToolBar_Sort, R.id.btnToolBar_FileDel, R.id.btnToolBar_Expand, R.id.btnToolBar_CheckAll, R.id.btnToolBar_CheckNone, R.id.btnToolBar_Del, R.id.btnToolBar_btnToolBar_DelClose);
        ButtonStyler.setBackground(this.activity, "btn_rect_trans2", true, R.id.txtCurPath);
        ButtonStyler.setBackground(this.activity, "btn_rect_black2", true, R.id.btnFile_FindType, R.id.btnFile_Find);
        ButtonStyler.setBackground(this.activity, "btn_rect_trans_device", true, R.id.layerMainDevice_SD, R.id.layerMainDevice_ExtSD, R.id.layerMainDevice_USB);
        ButtonStyler.setImageByName(this.activity, R.id.imgMainDevice_SD, "ic_device_sd");
        ButtonStyler.setImageByName(this.activity, R.id.imgMainDevice_ExtSD, "ic_device_sd_ext");
        ButtonStyler.setImageByName(this.activity, R.id.imgMainDevice_USB, "ic_device_usb");
        TextView sdDevice = (TextView) findViewById(R.id.txtMainDevice_SD);
        if (sdDevice != null) {
            sdDevice.setText(CommonUtils.ellipsize(sdDevice.getText().toString(), 12));
        }
    }

    /**
     * Rebuilds the device strip from the facade's device list, in that list's order.
     */
    private void refreshDeviceList() {
        if (deviceList != null) {
            deviceList.clear();
            int i = 0;
            while (i < ViewerFacade.getDevices().size()) {
                deviceList.addItem(ViewerFacade.getDevices().get(i).toString(), false);
                i++;
            }
            deviceList.refresh();
        }
    }

    private void updateStorageVisibility() {
        LinearLayout storageLayout = (LinearLayout) findViewById(R.id.id_main_storage);
        if (storageLayout == null) {
            return;
        }
        if (ViewerFacade.isDeviceShow()) {
            CommonUtils.showView(storageLayout);
        } else {
            CommonUtils.hideView(storageLayout);
        }
    }

    /**
     * Clears the three storage roots held by CommonUtils and then asks for each root again. An
     * external SD or USB root that equals the internal one, ignoring case, counts as absent, and
     * its device layer is hidden. A detected root fills extSdPath or usbPath only while that field
     * is still empty, so the last folder visited there is kept.
     */
    private void refreshStorageDevices() {
        String usbFound;
        CommonUtils.sdCardRoot = "";
        CommonUtils.extSdRoot = "";
        CommonUtils.usbRoot = "";
        String sdPath = CommonUtils.getStoragePath(this.activity, "#SD");
        String computed = CommonUtils.getStoragePath(this.activity, "#EXT_SD");
        String usbRaw = CommonUtils.getStoragePath(this.activity, "#USB");
        if (!computed.isEmpty() && computed.equalsIgnoreCase(sdPath)) {
            computed = "";
        }
        if (usbRaw.isEmpty() || !usbRaw.equalsIgnoreCase(sdPath)) {
            usbFound = usbRaw;
        } else {
            usbFound = "";
        }
        if (!computed.isEmpty() && extSdPath.isEmpty()) {
            extSdPath = computed;
        }
        if (!usbFound.isEmpty() && usbPath.isEmpty()) {
            usbPath = usbFound;
        }
        if (!computed.isEmpty()) {
            CommonUtils.showView(findViewById(R.id.layerMainDevice_ExtSD));
        } else {
            CommonUtils.hideView(findViewById(R.id.layerMainDevice_ExtSD));
        }
        if (!usbFound.isEmpty()) {
            CommonUtils.showView(findViewById(R.id.layerMainDevice_USB));
        } else {
            CommonUtils.hideView(findViewById(R.id.layerMainDevice_USB));
        }
    }

    /**
     * Hides the keyboard and the device move layer. The back key treats a true result as a press
     * that has been handled.
     */
    private boolean closeDeviceMove() {
        CommonUtils.hideKeyboard(this.activity);
        return CommonUtils.hideView((LinearLayout) findViewById(R.id.layerDeviceFtp_Move));
    }

    private void showMainLayout() {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layoutFileMain);
        CommonUtils.showView(mainLayout);
    }

    /**
     * The main layout is hidden only when the option-button setting asks for it.
     */
    private void hideMainLayout() {
        if (!ViewerFacade.isOptionButtonHide()) {
            return;
        }
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layoutFileMain);
        CommonUtils.hideView(mainLayout);
    }

    private void showDeleteMenu() {
        LinearLayout menu = (LinearLayout) findViewById(R.id.layoutFileMenu_Del);
        CommonUtils.showView(menu);
        if (fileListView != null) {
            fileListView.setShowChecks(true);
        }
    }

    private void hideDeleteMenu() {
        LinearLayout menu = (LinearLayout) findViewById(R.id.layoutFileMenu_Del);
        CommonUtils.hideView(menu);
        if (fileListView != null) {
            fileListView.setShowChecks(false);
        }
    }

    /**
     * Closes any open dialog and toast, then shows the download layer with its progress text and
     * bar hidden and the file name filled in.
     */
    private void showDownloadProgress() {
        dismissDialogs();
        CommonUtils.cancelToast();
        CommonUtils.showView(findViewById(R.id.layerFtp_Download));
        CommonUtils.hideView(findViewById(R.id.txtDownProgress));
        CommonUtils.hideView(findViewById(R.id.DownProgressBar));
        updateDownloadProgress();
    }


    private void updateDownloadProgress() {
        TextView downFile = (TextView) findViewById(R.id.txtDownFile);
        CommonUtils.setText(downFile, ViewerFacade.getDownloadState().getDownloadFileName());
    }

    /**
     * In the text edition, or before any ad has loaded, all banners are simply shown. Otherwise
     * the dialog or the main container becomes active, depending on dialogShowing. Errors are
     * ignored.
     */
    private void updateDialogBanner() {
        try {
            if (ViewerFacade.isTextEdition()) {
                bannerManager.showAll();
                return;
            }
            if (!bannerManager.getAdLoaded()) {
                bannerManager.showAll();
                return;
            }
            if (dialogShowing) {
                bannerManager.setActiveContainer(dlgBanner, true);
            } else {
                bannerManager.setActiveContainer(mainBanner, true);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Hides the sort and message dialogs without touching the delete menu.
     */
    private void resetDialogState() {
        dialogShowing = false;
        updateDialogBanner();
        CommonUtils.setVisible((LinearLayout) findViewById(R.id.layerDialog_FileSort), false);
        CommonUtils.setVisible((LinearLayout) findViewById(R.id.layerDialog), false);
    }

    /**
     * Closes the first open layer in the order delete menu, sort dialog, message dialog, and
     * returns what the helper reports for it. The back key uses that result to decide whether the
     * press closed something.
     */
    private boolean dismissDialogs() {
        dialogShowing = false;
        updateDialogBanner();
        if (CommonUtils.hideView((LinearLayout) findViewById(R.id.layoutFileMenu_Del))) {
            onFileDelClose(null);
            return true;
        } else if (CommonUtils.setVisible((LinearLayout) findViewById(R.id.layerDialog_FileSort), false)) {
            return true;
        } else {
            return CommonUtils.setVisible((LinearLayout) findViewById(R.id.layerDialog), false);
        }
    }

    /**
     * The title shows the app name followed by the package version name. If the package is not
     * found, the stack trace is printed and the title is left unchanged. The exit, open-last,
     * open-next and text-select dialogs each show their own rows and message. Any other type
     * closes the dialogs and returns before the dialog banner is activated.
     */
    private void showDialog(DialogType type) {
        dialogType = type;
        dialogShowing = true;
        updateDialogBanner();
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String title = CommonUtils.getString(this.activity, R.string.app_name) + " " + version;
            TextView appName = findViewById(R.id.txtDialogAppName);
            if (appName != null) {
                appName.setText(title);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LinearLayout sort = findViewById(R.id.layerDialog_FileInfo);
        LinearLayout normal = findViewById(R.id.layerDialog_Button);
        LinearLayout open = findViewById(R.id.layerDialog_ButtonOpen);
        LinearLayout text = findViewById(R.id.layerDialog_ButtonText);
        TextView message = findViewById(R.id.txtDialog_Msg);

        if (dialogType == DialogType.APP_EXIT) {
            CommonUtils.hideView(sort);
            CommonUtils.showView(normal);
            CommonUtils.hideView(open);
            CommonUtils.hideView(text);
            if (message != null) {
                message.setText(R.string.dlg_app_exit);
            }
        } else if (dialogType == DialogType.OPEN_LAST) {
            CommonUtils.showView(sort);
            CommonUtils.hideView(normal);
            CommonUtils.showView(open);
            CommonUtils.hideView(text);
            if (message != null) {
                message.setText(R.string.dlg_open_last);
            }
        } else if (dialogType == DialogType.OPEN_NEXT) {
            CommonUtils.showView(sort);
            CommonUtils.hideView(normal);
            CommonUtils.showView(open);
            CommonUtils.hideView(text);
            if (message != null) {
                message.setText(R.string.dlg_open_next);
            }
        } else if (dialogType == DialogType.OPEN_TEXT_SELECT) {
            CommonUtils.showView(sort);
            CommonUtils.hideView(normal);
            CommonUtils.hideView(open);
            CommonUtils.showView(text);
            if (message != null) {
                message.setText(R.string.dlg_open_text_select);
            }
        } else {
            dismissDialogs();
            return;
        }
        setBannerLayout(dlgBanner);
        LinearLayout dialogLayout = findViewById(R.id.layerDialog);
        CommonUtils.setVisible(dialogLayout, true);
    }

    /**
     * A path that does not parse shows no dialog and leaves pendingPath empty. Otherwise the
     * dialog shows the shortened parent folder and the short file name.
     */
    private void showFileDialog(DialogType type, String path) {
        pendingPath = "";
        CacheFileHelper item = CacheFileHelper.parse(path);
        if (item == null) {
            return;
        }
        pendingPath = path;
        TextView folderName = findViewById(R.id.txtDialog_FilePath);
        if (folderName != null) {
            folderName.setText(PathUtil.getDisplayPath(this.activity, PathUtil.shortenPath(this.activity, CommonUtils.getParentPath(item.getPath()))));
        }
        TextView fileName = findViewById(R.id.txtDialog_FileName);
        if (fileName != null) {
            fileName.setText(CommonUtils.toDisplayText(PathUtil.getShortPath(item.getPath())));
        }
        showDialog(type);
    }

    private void setTitleRes(int resId) {
        updateCurPath(CommonUtils.getString(this.activity, resId));
    }

    /**
     * In folder mode the label becomes a list of breadcrumb entries, one for each cumulative
     * prefix of the path. For example, "/storage/emulated/0" splits into "", "storage", "emulated"
     * and "0". The empty first token adds no entry, and the rest give "/storage",
     * "/storage/emulated" and "/storage/emulated/0". When the path has no segments the bar shows
     * "/". In any other mode the text goes to the plain label.
     */
    private void updateCurPath(String label) {
        if (selectType == 0) {
            String normalized = PathUtil.toAbsolutePath(this.activity, label);
            String pathController = CommonUtils.removeTrailingSlash(normalized);
            String[] tokens = pathController.split("/");
            List<String> entries = new ArrayList<String>();
            for (int i = 0; i < tokens.length; i++) {
                int j;
                if (!tokens[i].isEmpty()) {
                    StringBuilder pathPart = new StringBuilder();
                    for (j = 0; j <= i; j++) {
                        if (j == 0) {
                            pathPart = new StringBuilder(tokens[j]);
                        } else {
                            pathPart.append("/");
                            pathPart.append(tokens[j]);
                        }
                    }
                    entries.add(PathUtil.toBreadcrumbPath(this.activity, pathPart.toString()));
                }
            }
            if (entries.size() == 0) {
                entries.add("/");
            }
            pathList.setPaths(entries);
            return;
        }
        CommonUtils.setText(findViewById(R.id.txtCurPath), label);
    }

    /**
     * Sets the search filter, shows either the breadcrumb bar or a title label, and shows or hides
     * the folder-up buttons for the given mode. The bookmark mode also updates the expand labels.
     * Search mode leaves the menu position unchanged.
     */
    private void setModeLayout(int mode) {
        CommonUtils.hideKeyboard(this.activity);

        Button btnFolderUp = findViewById(R.id.btnToolBar_FolderUp);
        Button btnFolderUpTop = findViewById(R.id.btnToolBar_FolderUp_Top);
        TextView curPath = findViewById(R.id.txtCurPath);
        RecyclerView pathBar = findViewById(R.id.lvCurPath);

        if (mode == 0) {
            findFilter = "";
            CommonUtils.showView(pathBar);
            CommonUtils.hideView(curPath);
            CommonUtils.showView(btnFolderUp);
            CommonUtils.showView(btnFolderUpTop);
            toggleMenuLayout(ViewerFacade.isMenuFileTop());
            return;
        }
        if (mode == 1) {
            findFilter = "";
            CommonUtils.hideView(pathBar);
            CommonUtils.showView(curPath);
            CommonUtils.setVisible(btnFolderUp, false);
            CommonUtils.setVisible(btnFolderUpTop, false);
            toggleMenuLayout(ViewerFacade.isMenuFileTop());
            setTitleRes(R.string.filelist_history);
            return;
        }
        if (mode == 2) {
            findFilter = "";
            CommonUtils.hideView(pathBar);
            CommonUtils.showView(curPath);
            CommonUtils.setVisible(btnFolderUp, false);
            CommonUtils.setVisible(btnFolderUpTop, false);
            toggleMenuLayout(ViewerFacade.isMenuFileTop());
            setTitleRes(R.string.filelist_favorite);
            return;
        }
        if (mode == 3) {
            findFilter = "";
            CommonUtils.hideView(pathBar);
            CommonUtils.showView(curPath);
            CommonUtils.setVisible(btnFolderUp, false);
            CommonUtils.setVisible(btnFolderUpTop, false);
            toggleMenuLayout(ViewerFacade.isMenuFileTop());
            updateExpandButtons();
            setTitleRes(R.string.filelist_bookmark);
            return;
        }
        if (mode == 4) {
            findFilter = FileSearcher.keywords;
            CommonUtils.hideView(pathBar);
            CommonUtils.showView(curPath);
            CommonUtils.hideView(btnFolderUp);
            CommonUtils.hideView(btnFolderUpTop);
            setTitleRes(R.string.find);
        }
    }

    private void toggleMenuLayout(boolean topLayout) {
        if (topLayout) {
            CommonUtils.showView(findViewById(R.id.layoutFileMenu_Top));
            CommonUtils.hideView(findViewById(R.id.layoutFileMenu));
        } else {
            CommonUtils.hideView(findViewById(R.id.layoutFileMenu_Top));
            CommonUtils.showView(findViewById(R.id.layoutFileMenu));
        }
    }

    /**
     * Flips the storage strip and saves the new state in the facade, so the choice lasts beyond
     * this screen.
     */
    private void toggleStorageLayout() {
        LinearLayout extra = findViewById(R.id.id_main_storage);
        if (extra != null) {
            if (CommonUtils.isVisible(extra)) {
                CommonUtils.hideView(extra);
                ViewerFacade.setStorageVisible(false);
            } else {
                CommonUtils.showView(extra);
                ViewerFacade.setStorageVisible(true);
            }
        }
    }

    private boolean selectPath(String path, boolean enabled) {
        return FileListHelper.selectFile(this.activity, fileListView, path, enabled);
    }

    /**
     * Returns false while the adapter is not yet created.
     */
    private boolean isSelectionBusy() {
        if (fileListView != null) {
            return fileListView.isBusy();
        }
        return false;
    }

    /**
     * Adds the bytes for the cache path to the internal storage figure when extStorageEnabled is
     * set. A failure there leaves only the internal figure.
     */
    private long getStorageBytes() {
        long total = CommonUtils.getInternalBytes(this.activity) + 0;
        if (ViewerFacade.extStorageEnabled) {
            try {
                total += CommonUtils.getBytesFor(this.activity, CommonUtils.getCachePath(this.activity, CacheType.ScanLevel.NONE));
            } catch (Exception e) {
            }
        }
        return total;
    }

    /**
     * Closes the screen with result code 999 and no data, unlike btnSelectClick, which returns the
     * chosen folder.
     */
    private void finishWithResult() {
        setResult(999);
        finish();
    }

    private boolean hasPendingTransfer() {
        return ViewerFacade.cancelDownloadLayer(this.activity);
    }


    /**
     * Releases the download state's session. Failures are ignored, so that navigation can go on.
     */
    private void cancelFileLoad() {
        try {
            ViewerFacade.getDownloadState().releaseSession(this.activity);
        } catch (Exception e) {
        }
    }


    /**
     * Records the path and asks the download state to open it with its content type detected. For
     * an empty or null path the parsed name is recorded in its place.
     */
    private void openFile(String path) {
        CacheFileHelper item = CacheFileHelper.parse(path);
        String name = path;
        if (item != null) {
            name = item.getName();
        }
        lastOpened = path;
        if (path == null || path.isEmpty()) {
            lastOpened = name;
        }
        boolean notifyLast = pendingOpen;
        try {
            ViewerFacade.getDownloadState().openWithType(this.activity, this.handler, path, ContentKind.AUTO, notifyLast);
        } finally {
            pendingOpen = false;
        }
    }

    /**
     * Lists at most three display names, adding "..." after the third, and skips entries with an
     * empty name. For example, five files give [a, b, c, ...]. When no names are left, no dialog
     * appears. The list modes use their own title and message, and OK goes on to performDelete.
     */
    private void confirmDelete(List<String> paths) {
        if (paths == null || paths.size() == 0) {
            return;
        }
        List<String> names = new ArrayList<String>();
        for (String path : paths) {
            String name = CacheFileHelper.parse(path).getDisplayName(true);
            if (name == null || name.isEmpty()) {
                continue;
            }
            names.add(name);
            if (names.size() >= 3) {
                names.add("...");
                break;
            }
        }
        if (names.size() <= 0) {
            return;
        }
        int title = R.string.file_del;
        int message = R.string.dlg_file_del;
        if (selectType != 0) {
            title = R.string.file_del_list;
            message = R.string.dlg_file_del_list;
        }
        String body = names.toString() + "\n\n" + CommonUtils.getString(this.activity, message);
        AlertDialog.Builder dialog = CommonUtils.createDialogBuilder(this.activity);
        AlertDialog.Builder builder = dialog.setTitle(CommonUtils.getString(this.activity, title)).setMessage(body).setPositiveButton(CommonUtils.getString(this.activity, R.string.btn_ok), (di, which) -> performDelete(paths, di, which)).setNegativeButton(CommonUtils.getString(this.activity, R.string.btn_cancel), null);
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            builder.setOnDismissListener(di -> {});
        }
        ButtonStyler.showDialog(builder);
    }

    /**
     * In folder mode the files are deleted by the download state, and 5030 reports back. In the
     * list modes each entry is removed from history, favorites or bookmarks, and every path that
     * parses counts as a success. For example, three paths with one that does not parse give two
     * successes, and the error toast is shown.
     */
    private void performDelete(List<String> paths, DialogInterface dialog, int which) {
        if (paths == null || paths.size() <= 0) {
            return;
        }
        if (selectType == 0) {
            ViewerFacade.getDownloadState().deleteFiles(this.activity, this.handler, paths);
            return;
        }
        int total = paths.size();
        int success = 0;
        for (String path : paths) {
            try {
                CacheFileHelper item = CacheFileHelper.parse(path);
                if (item == null) {
                    continue;
                }
                success++;
                if (selectType == 1) {
                    ViewerFacade.removeHistory(this.activity, path, false);
                    continue;
                }
                if (selectType == 2) {
                    ViewerFacade.removeFavorite(this.activity, path, item.isFileEntry(), false);
                    continue;
                }
                if (selectType == 3) {
                    ViewerFacade.removeBookmarkByPath(path);
                }
            } catch (Exception e) {
            }
        }
        reload();
        int okRes = R.string.msg_file_del;
        int errRes = R.string.msg_file_del_error;
        if (selectType != 0) {
            okRes = R.string.msg_file_del_list;
            errRes = R.string.msg_file_del_list_error;
        }
        if (success == total) {
            CommonUtils.showToast(this.activity, okRes);
        } else {
            CommonUtils.showToast(this.activity, errRes);
        }
    }


    public void onDialog_ButtonExitClick(View v) {
        finishWithResult();
    }

    public void onDialog_ButtonCancelClick(View v) {
        dismissDialogs();
    }

    /**
     * Opens the pending file without closing the dialog. The exit dialog ignores this tap.
     */
    public void onDialog_MainClick(View v) {
        if (dialogType == DialogType.APP_EXIT) {
            return;
        }
        openFile(pendingPath);
    }

    public void onDialog_BlankClick(View v) {
        if (dialogType == DialogType.APP_EXIT) {
            return;
        }
        dismissDialogs();
    }

    public void onDialog_ButtonTextOpenClick(View v) {
        dismissDialogs();
        openFile(pendingPath);
    }


    /**
     * Closes the delete menu and starts the options screen through the launcher, so its result
     * reaches onOptionResult. The facade is then told that options were opened.
     */
    public void btnOptionClick(View v) {
        try {
            onFileDelClose(v);
            ViewerFacade.setBusy(false);
            Intent intent = new Intent(this, actOption.class);
            ActivityResultLauncher<Intent> launcher = optionLauncher;
            if (launcher != null) {
                launcher.launch(intent);
            }
            ViewerFacade.openOptions(this.activity);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the launching intent back with selectedFolder and the select mode's code as the result
     * code. When no listing has arrived, the folder is empty.
     */
    public void btnSelectClick(View v) {
        Intent result = getIntent();
        if (result != null) {
            result.putExtra("select_folder", selectedFolder);
            setResult(selectMode.getCode(), result);
        }
        finish();
    }

    public void btnCloseClick(View v) {
        finishWithResult();
    }

    public void onCloseDlalogAll(View v) {
        ViewerFacade.cancelDownloadLayer(this.activity);
        closeDeviceMove();
        dismissDialogs();
    }

    /**
     * The transfer is cancelled only when closing the download layer reports that one was open.
     */
    public void btnFileDown_CancelClick(View v) {
        if (ViewerFacade.cancelDownloadLayer(this.activity)) {
            ViewerFacade.getDownloadState().cancelTransfer(true);
        }
    }

    public void onMyBannerClick(View v) {
        ViewerFacade.openHomePage(this.activity);
    }


    public void onFileDelClose(View v) {
        hideDeleteMenu();
    }

    /**
     * Modes 0 to 3 show the delete menu unless the adapter is busy. Search mode only closes it.
     */
    public void onFileDelShow(View v) {
        if (selectType != 0 && selectType != 1 && selectType != 2 && selectType != 3) {
            onFileDelClose(v);
        } else if (isSelectionBusy()) {
            hideDeleteMenu();
        } else {
            showDeleteMenu();
        }
    }

    public void onFileDelete(View v) {
        confirmDelete(fileListView.getCheckedPaths());
    }


    public void onFileSelectAll(View v) {
        fileListView.selectAll(true);
        fileListView.refreshList();
    }


    public void onFileSelectNone(View v) {
        fileListView.selectAll(false);
        fileListView.refreshList();
    }

    public void btnToolBar_BookmarkClick(View v) {
        selectType = 3;
        openBookmarks();
    }

    public void btnToolBar_FavorClick(View v) {
        selectType = 2;
        openFavorites();
    }

    public void btnToolBar_FolderUpClick(View v) {
        navigateUp();
    }

    public void btnToolBar_HistoryClick(View v) {
        selectType = 1;
        openHistory();
    }

    /**
     * Taps within 500 ms of the last reload or listing are ignored. For example, with the last
     * reload at time 1000, a tap at 1300 is dropped and a tap at 1600 reloads.
     */
    public void btnToolBar_ReloadClick(View v) {
        long current = System.currentTimeMillis();
        if (current - lastReloadTime < 500) {
            return;
        }
        lastReloadTime = current;
        reload();
    }

    /**
     * Outside folder mode this returns to currentDir, or to the internal storage root when it is
     * empty. In folder mode it shows or hides the storage strip.
     */
    public void btnToolBar_SDClick(View v) {
        refreshStorageDevices();
        if (selectType != 0) {
            String storageTarget = currentDir;
            if (storageTarget.isEmpty()) {
                storageTarget = CommonUtils.getStoragePath(this.activity, "#SD");
            }
            navigateTo(storageTarget);
            return;
        }
        toggleStorageLayout();
    }

    /**
     * Choosing a sort saves its key and direction, applies the order and reloads. Reset clears the
     * order and reloads. Each callback returns false when that work throws.
     */
    public void btnToolBar_SortClick(View v) {
        try {
            SortDialog sortDialog = new SortDialog(this.activity, true, ViewerFacade.getSortKey(), ViewerFacade.isFileSortAscending(), new SortDialog.Listener() {
                @Override
                public boolean onSortSelected(SortDialog dialog, int key, boolean ascending, String order) {
                    try {
                        ViewerFacade.getDownloadState().flushSettings();
                        ViewerFacade.setSortKey(key);
                        ViewerFacade.setSortAscending(ascending);
                        fileListView.setSortMode(order);
                        reload();
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                @Override
                public void onSortDismiss(SortDialog dialog) {
                }

                @Override
                public boolean onSortReset(SortDialog dialog) {
                    try {
                        ViewerFacade.getDownloadState().flushSettings();
                        fileListView.setSortMode("");
                        reload();
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            });
            sortDialog.show();
        } catch (Exception e) {
        }
    }

    public void btnExpandClick(View v) {
        treeExpanded = !treeExpanded;
        fileListView.setTreeExpanded(treeExpanded);
        updateExpandButtons();
    }

    /**
     * Each device button returns to the last folder visited on that storage. When the stored
     * folder is empty or is a device path, it goes to the storage root instead.
     */
    public void btnDevice_SD_Click(View v) {
        String target = sdCardPath;
        if (target.isEmpty() || PathUtil.isDevicePath(this.activity, target)) {
            target = CommonUtils.getStoragePath(this.activity, "#SD");
        }
        navigateTo(target);
    }

    public void btnDevice_ExtSD_Click(View v) {
        String target = extSdPath;
        if (target.isEmpty() || PathUtil.isDevicePath(this.activity, target)) {
            target = CommonUtils.getStoragePath(this.activity, "#EXT_SD");
        }
        navigateTo(target);
    }

    public void btnDevice_USB_Click(View v) {
        String target = usbPath;
        if (target.isEmpty() || PathUtil.isDevicePath(this.activity, target)) {
            target = CommonUtils.getStoragePath(this.activity, "#USB");
        }
        navigateTo(target);
    }



    // End dialog

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ViewerFacade.postMessage(2504);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        backPressed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ViewerFacade.cancelDownloadLayer(this.activity)) {
                return true;
            }
            if (closeDeviceMove()) {
                return true;
            }
            if (dismissDialogs()) {
                return true;
            }
            int backAction = ViewerFacade.getBackKeyAction();

            if (backAction == 5 || backAction == 6 || backAction == 7) {
                finishWithResult();
                return true;
            }

        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        backPressed = true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (backPressed) {
            backPressed = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (ViewerFacade.cancelDownloadLayer(this.activity)) {
                    return true;
                }
                if (closeDeviceMove()) {
                    return true;
                }
                if (dismissDialogs()) {
                    return true;
                }
                int backAction = ViewerFacade.getBackKeyAction();
                long now = System.currentTimeMillis();
                // Back actions 2, 4, 5, 6 and 7 go up a folder and close the screen when
                // navigateUp returns false. Action 3 closes only on a second press within 300 ms;
                // for example, presses at 1000 and 1200 close the screen. Any other action closes
                // on the first press.
                switch (backAction) {
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (navigateUp()) {
                            return true;
                        }
                        finishWithResult();
                        return true;
                    case 3:
                        if (now - lastBackTime < 300) {
                            lastBackTime = 0;
                            finishWithResult();
                        } else {
                            lastBackTime = now;
                        }
                        return true;
                    default:
                        finishWithResult();
                        return true;
                }

            }
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onPause() {
        CommonUtils.cancelToast();

        ViewerFacade.clearCache(this);

        ViewerFacade.getDownloadState().flushPending(this.activity);
        ViewerFacade.saveSettings(this);
        LinearLayout banner = bannerLayout;
        setBannerLayout(null);
        bannerLayout = banner;
        dismissDialogs();
        hideMainLayout();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ViewerFacade.applyLayoutSettings(this);
        if (hasFocus) {
            ViewerFacade.refreshStatusBarFocus(this);
        }
    }

    @Override
    public void onDestroy() {
        ViewerFacade.startupDone = false;

        ViewerFacade.saveSettings(this.activity);
        if (isFinishing()) {
            ViewerFacade.lastOpenDone = false;
        }

        releaseViews();
        bannerManager.destroy();
        if (isFinishing()) {
            getStorageBytes();
        }
        hideMainLayout();
        super.onDestroy();
    }

    private void releaseViews() {
    }
}

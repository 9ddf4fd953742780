/*
 * Fills a FileListAdapter with paths and draws each row of that list. openPaths and openList
 * decide whether the adapter's current contents can be kept by comparing the incoming list with
 * the first path and count recorded in ViewerFacade's slot name and slot value. When the list
 * cannot be kept, resetSelection clears the adapter and selectFiles adds the paths, records a new
 * slot and can search a chain of remembered paths for a row to select. bindFileRow fills one row's
 * views according to an int state and calls loadThumbnail, which chooses between a fixed drawable
 * icon and an image loaded through Glide. The static flags for thumbnails, previews and a pending
 * reload are shared by every caller.
 */
package com.alvario.easyview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.alvario.easyview.settings.ButtonStyler;
import com.alvario.easyview.settings.CacheMode;
import com.alvario.easyview.settings.ColorPalette;
import com.alvario.easyview.settings.PathUtil;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CacheType;
import com.alvario.ezlib.ColorFilter;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.EzTextView;
import com.alvario.ezlib.FileListAdapter;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.FileSearcher;
import com.alvario.ezlib.FileTypes;
import com.alvario.ezlib.ImageCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Has only static members, so the flags below hold one value for all callers and are not tied to
 * any adapter or row.
 */
public final class FileListHelper {
    /**
     * Set during bindFileRow; after each row is bound it holds whether that row's overflow menu
     * icon is visible.
     */
    private static boolean menuVisible = false;
    /**
     * Passed as the last argument to every ButtonStyler.getDrawableId lookup for file and folder
     * icons.
     */
    private static boolean thumbEnabled = true;
    /**
     * When false, loadThumbnail forces CacheMode.NONE, so rows show only drawable icons and Glide
     * is never called.
     */
    private static boolean previewEnabled = true;
    /**
     * Public so outside code can request a rebuild. openList also sets it when the slot text
     * changes or the slot name is empty, and clears it in its finally block, so one request lasts
     * for exactly one openList call.
     */
    public static boolean needsReload = false;

    /**
     * NONE keeps the order the caller gave. SORT uses the viewer's folder-first, ascending and
     * file-system settings. SORT_NAME orders by name and passes false for folder-first.
     */
    public enum SortMode { NONE, SORT, SORT_NAME }

    /**
     * Returns the drawable id from a chain of extension tests that runs in order, so the first
     * match wins. A .pdf never reaches the image lists, and an extension found in both
     * imageExtensions and archiveExtensions gets the image icon. suffix is appended to every base
     * name: suffix "_s" on a .epub file asks for "ic_file_ebook_s". isFile comes from the caller
     * and not from the file system, so a non-file entry gets the folder icon whatever its name
     * ends with.
     */
    public static int getIconIdForPath(Context context, String path, String suffix, boolean isFile) {
        int iconId = 0;

        String resolved = PathUtil.resolvePath(context, path);
        String pathLower = CommonUtils.getExtension(resolved).toLowerCase();

        // When the resolved string parses as a cache entry, the extension of the entry's inner
        // path replaces the one taken from the whole string.
        CacheFileHelper cache = CacheFileHelper.parse(resolved);
        if (cache != null)
            pathLower = CommonUtils.getExtension(cache.getPath()).toLowerCase();

        if (isFile) {
            if (pathLower.equals(".pdf"))
                iconId = ButtonStyler.getDrawableId(context, "ic_file_pdf" + suffix, FileListHelper.isThumbEnabled());
            else if (CommonUtils.hasExtension(pathLower, FileTypes.imageExtensions(false)))
                iconId = ButtonStyler.getDrawableId(context, "ic_file_img" + suffix, FileListHelper.isThumbEnabled());
            else if (pathLower.equals(".epub"))
                iconId = ButtonStyler.getDrawableId(context, "ic_file_ebook" + suffix, FileListHelper.isThumbEnabled());
            else if (CommonUtils.hasExtension(pathLower, FileTypes.archiveExtensions()))
                iconId = ButtonStyler.getDrawableId(context, "ic_file_zip" + suffix, FileListHelper.isThumbEnabled());
            else if (CommonUtils.hasExtension(pathLower, FileTypes.getImageExtsOpt(false)))
                iconId = ButtonStyler.getDrawableId(context, "ic_file_img" + suffix, FileListHelper.isThumbEnabled());
            else if (CommonUtils.hasExtension(pathLower, FileTypes.textExtensions(false)))
                iconId = ButtonStyler.getDrawableId(context, "ic_file_txt" + suffix, FileListHelper.isThumbEnabled());
            else
                iconId = ButtonStyler.getDrawableId(context, "ic_file_file" + suffix, FileListHelper.isThumbEnabled());
        } else {
            iconId = ButtonStyler.getDrawableId(context, "ic_file_folder" + suffix, FileListHelper.isThumbEnabled());
        }
        return iconId;
    }

    /**
     * Uses the base icon names with an empty suffix; loadThumbnail uses this form for expanded
     * rows.
     */
    public static int getIconIdForPathDefault(Context context, String path, boolean isFile) {
        return getIconIdForPath(context, path, "", isFile);
    }

    public static boolean isThumbEnabled() {
        return thumbEnabled;
    }

    public static boolean isPreviewEnabled() {
        return previewEnabled;
    }

    /**
     * Returns true when the adapter was either kept with its selection restored or refilled by
     * selectFiles. It returns false for a null adapter or when an exception is swallowed. The
     * shortcut that keeps the list needs three things: no pending reload, and a first entry and
     * size that match the slot name and slot value recorded by the last selectFiles call.
     * sortPaths receives the caller's own list; no sorted copy is made here.
     */
    public static boolean openList(Context context, FileListAdapter adapter, List<String> paths, SortMode sortMode) {
        if (adapter == null) {
            return false;
        }

        boolean result = false;

        // 설정값 다시 읽기
        ViewerFacade.reloadSettings(context);

        // Sorting comes after the settings reload because sortPaths reads its folder-first and
        // order flags from ViewerFacade.
        if (sortMode != SortMode.NONE)
            FileListHelper.sortPaths(paths, (sortMode == SortMode.SORT_NAME));

        try {
            // Only in load mode 0 is the slot text checked. The slot name is parsed, a file entry
            // is reduced to its parent folder, and the normalized display path becomes the new
            // slot text. A missing, empty or case-insensitively different previous text forces a
            // reload, and so does an empty slot name.
            if (ViewerFacade.loadMode == 0) {
                if (!ViewerFacade.getSlotName().isEmpty()) {
                    CacheFileHelper cache = CacheFileHelper.parse(ViewerFacade.getSlotName());
                    if (cache != null) {
                        String path = cache.getPath(), cacheText = "";
                        if (cache.isFileEntry())
                            path = CommonUtils.getParentPath(path);

                        path = PathUtil.getDisplayName(context, path);
                        cacheText = CommonUtils.normalizePath(path);

                        if (ViewerFacade.getSlotText() == null
                                || ViewerFacade.getSlotText().isEmpty()
                                || !ViewerFacade.getSlotText().equalsIgnoreCase(cacheText))
                            needsReload = true;

                        // Stored even when unchanged, so the next call compares against this
                        // value.
                        ViewerFacade.setSlotText(cacheText);
                    }
                } else {
                    needsReload = true;
                }
            }

            if (needsReload) {
                // Clearing here also sets the slot name to "" and the slot value to 0, so the
                // reuse test below must fail and control reaches the full refill. No refresh is
                // done now because the refill clears again with a refresh.
                resetSelection(context, adapter, false);
            }

            // For example, 12 paths, slot value 12 and adapter count 12, with a first path whose
            // name matches the slot's name, keep the current items; only refresh and reselection
            // happen. An empty path list never takes this branch.
            if (!needsReload
                    && paths.size() > 0
                    && paths.size() == ViewerFacade.getSlotValue()
                    && adapter.getCount() == ViewerFacade.getSlotValue()
                    && ViewerFacade.getSlotName() != null
                    && !ViewerFacade.getSlotName().isEmpty()
            ) {
                CacheFileHelper cacheA = CacheFileHelper.parse(ViewerFacade.getSlotName());
                CacheFileHelper cacheB = CacheFileHelper.parse(paths.get(0));
                // If either string fails to parse or the names differ (compared without case), the
                // list is rebuilt.
                if (cacheA != null
                        && cacheB != null
                        && cacheA.getName().toLowerCase().equalsIgnoreCase(cacheB.getName().toLowerCase())) {

                    // The last opened file is looked up first by its display path as a key and
                    // then by its normalized form. The result is -1 when neither is in the adapter
                    // or when lastFilePath does not parse.
                    int lastIndex = -1;
                    CacheFileHelper cache = CacheFileHelper.parse(ViewerFacade.lastFilePath);
                    if (cache != null) {
                        String path = PathUtil.getDisplayName(context, cache.getPath());
                        lastIndex = adapter.indexOf(CommonUtils.toKey(path));
                        if (lastIndex < 0)
                            lastIndex = adapter.indexOf(CommonUtils.normalizePath(path));
                    }

                    // A found row clears pendingIndex so the finally block does not override it.
                    // When nothing is found, any pending index of 0 or more is applied there
                    // instead.
                    if (lastIndex >= 0) ViewerFacade.pendingIndex = -1;
                    adapter.refreshList();
                    adapter.setSelectedIndex(lastIndex);
                    result = true;
                    // Returning from inside try still runs the finally block, which clears
                    // needsReload and pendingIndex.
                    return result;
                }
            }

            // Full refill: the adapter is emptied with a refresh, then selectFiles appends every
            // path and searches for a row to select.
            resetSelection(context, adapter, true);
            result = selectFiles(context, adapter, paths, true);
        } catch (Exception ignored) {

        } finally {
            // Runs on every exit, including the early return and swallowed exceptions. The reload
            // request is consumed, and in load mode 0 a pending index of 0 or more replaces the
            // selection made above before being reset to -1.
            needsReload = false;

            if (ViewerFacade.loadMode == 0
                    && ViewerFacade.pendingIndex >= 0)
                adapter.setSelectedIndex(ViewerFacade.pendingIndex);
            ViewerFacade.pendingIndex = -1;
        }
        return result;
    }

    /**
     * Keeps only entries that parse as a cache entry and silently drops the rest, including any
     * that throw. dirCount goes up for each entry whose isFileEntry() is true, and the list is
     * sorted here with the viewer settings only when that count stays 0. openList is always called
     * with SortMode.NONE, so no second sort happens. A null array opens an empty list, which ends
     * with the adapter cleared.
     */
    public static boolean openPaths(Context context, FileListAdapter adapter, String[] selPaths) {
        if (adapter == null) {
            return false;
        }

        if (selPaths == null)
            return openList(context, adapter, new ArrayList<>(), SortMode.NONE);

        List<String> paths = new ArrayList<>();
        int dirCount = 0;
        for (String path : selPaths) {
            try {
                // The try sits inside the loop, so one bad path does not stop the others from
                // being added.
                CacheFileHelper cache = CacheFileHelper.parse(path);
                if (cache != null) {
                    if (cache.isFileEntry()) dirCount++;
                    paths.add(path);
                }
            } catch (Exception ignored) {

            }
        }

        if (dirCount == 0) {
            CommonUtils.sortFileList(paths, ViewerFacade.isFoldersFirst(), ViewerFacade.isFileSortAscending(), true,
                    ViewerFacade.isFileSys());
        }

        return openList(context, adapter, paths, SortMode.NONE);
    }

    /**
     * Turning previews off makes loadThumbnail return CacheMode.NONE for every row bound
     * afterwards.
     */
    public static void setPreviewEnabled(boolean previewEnabled) {
        FileListHelper.previewEnabled = previewEnabled;
    }

    /**
     * Affects only later icon lookups; rows already bound keep their drawables.
     */
    public static void setThumbEnabled(boolean thumbEnabled) {
        FileListHelper.thumbEnabled = thumbEnabled;
    }

    /**
     * Adds the parsed entry's toString form, not the raw string. The adapter is not cleared first,
     * so the entry is appended to the current items and the slot is recorded again from the whole
     * adapter. Returns false for a null adapter, an unparseable path or a thrown exception.
     */
    public static boolean selectFile(
            Context context,
            FileListAdapter adapter,
            String path,
            boolean pendingSelected
    ) {
        if (adapter == null) {
            return false;
        }
        List<String> paths = new ArrayList<>();
        try {
            CacheFileHelper cache = CacheFileHelper.parse(path);
            if (cache == null) return false;
            paths.add(cache.toString());
            return selectFiles(context, adapter, paths, pendingSelected);
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Appends every path without clearing the adapter, then records the adapter's first path and
     * total count as the slot name and slot value that openList later checks to decide reuse.
     * Returns true for any non-null adapter and list, even when nothing was added.
     */
    public static boolean selectFiles(
            Context context,
            FileListAdapter adapter,
            List<String> paths,
            boolean pendingSelected
    ) {
        if (adapter == null) {
            return false;
        }

        if (paths == null) return false;

        for (int i = 0; i < paths.size(); i++)
            adapter.addPath(paths.get(i));

        // The slot is reset before the count check, so an empty adapter leaves name "" and value
        // 0, which openList's reuse test never accepts.
        ViewerFacade.setSlotName("");
        ViewerFacade.setSlotValue(0);
        if (adapter.getCount() > 0) {
            ViewerFacade.setSlotName(adapter.getPathAt(0));
            ViewerFacade.setSlotValue(adapter.getCount());
        }

        // Candidate keys are tried in order until one is found in the adapter: PathUtil's last
        // path, the viewer's default path, file-name-only keys, the last history entry and then
        // its parent folder, and finally lastFilePath, raw and then normalized. If no candidate
        // matches, -1 is passed to setSelectedIndex.
        if (pendingSelected) {

            int lastIndex = -1;
            String lastPath = PathUtil.getLastPath();

            if (lastPath.isEmpty() == false) {
                CacheFileHelper cache = CacheFileHelper.parse(lastPath);
                if (cache != null) {
                    String path = PathUtil.getDisplayName(context, cache.getPath());
                    lastPath = CommonUtils.toKey(path);
                    lastIndex = adapter.indexOf(lastPath);
                }
            }
            if (lastIndex < 0) {
                lastPath = CommonUtils.toKey(PathUtil.getDisplayName(context, ViewerFacade.defaultPath));
                lastIndex = adapter.indexOf(lastPath);
            }
            // Falls back to only the file name of the default-path key, for lists that contain
            // bare names.
            if (lastIndex < 0) {
                lastPath = CommonUtils.toKey(CommonUtils.getFileName(lastPath));
                lastIndex = adapter.indexOf(lastPath);
            }
            if (lastIndex < 0) {
                lastIndex = adapter.indexOf(CommonUtils.toKey(CommonUtils.getFileName(lastPath)));
            }

            if (lastIndex < 0) {

                // The history entry is matched by its display path and then by that path's parent,
                // so a listed folder can be selected even when the file itself is not a row.
                CacheFileHelper cache = ViewerFacade.getLastHistory();
                if (cache != null) {
                    lastIndex = adapter.indexOf(CommonUtils.toKey(PathUtil.getDisplayName(context, cache.getPath())));
                    if (lastIndex < 0)
                        lastIndex = adapter.indexOf(CommonUtils.toKey(CommonUtils.getParentPath(PathUtil.getDisplayName(context, cache.getPath()))));
                }
            }

            if (lastIndex < 0) {
                CacheFileHelper cache = CacheFileHelper.parse(ViewerFacade.lastFilePath);
                if (cache != null) {
                    lastPath = CommonUtils.toKey(PathUtil.getDisplayName(context, cache.getPath()));
                    lastIndex = adapter.indexOf(lastPath);
                    if (lastIndex < 0)
                        lastIndex = adapter.indexOf(CommonUtils.normalizePath(lastPath));
                }
            }

            // Same rule as in openList: a found row cancels the pending index so the caller's
            // finally block cannot replace it.
            if (lastIndex >= 0) ViewerFacade.pendingIndex = -1;

            adapter.refreshList();
            adapter.setSelectedIndex(lastIndex);
            ViewerFacade.postMessage(2000);
        }
        return true;
    }

    /**
     * Empties the adapter and zeroes the slot name and value, so openList cannot reuse the old
     * list. refreshList runs only when pendingRefresh is true. Exceptions are swallowed, so a
     * failure part way through can leave the slot only partly reset.
     */
    public static void resetSelection(
            Context context,
            FileListAdapter adapter,
            boolean pendingRefresh
    ) {
        if (adapter == null) {
            return;
        }
        try {
            adapter.clear();
            ViewerFacade.setSlotName("");
            ViewerFacade.setSlotValue(0);
            if (pendingRefresh)
                adapter.refreshList();
        } catch (Exception ignored) {

        }
    }

    /**
     * Fills one row view from a cache entry. Every required child view is looked up first, and the
     * method returns silently if any is missing. Optional views are then hidden and shown again
     * per state: 0 shows the name, plus the size for files; 1 shows the short path and parent
     * folder; 2 shows the short path for file entries or the display name otherwise; 3 shows an
     * expanded or collapsed entry with a page title; 4 shows a name or memo with no menu. After
     * that, size text, listeners, colours and the thumbnail tile are set. Any exception abandons
     * the rest of the row.
     */
    public static void bindFileRow(
            int state,
            boolean colorEnabled,
            FileListAdapter listAdapter,
            View row,
            int groupPos,
            int childPos,
            boolean isExpanded,
            CacheFileHelper item,
            String accelString
    ) {
        if (listAdapter == null || row == null)
            return;

        try {
            ImageView imgFileIcon, imgFileMenu;
            ImageView imgFileIcon1;
            EzTextView txtFileName, txtFileMemo;
            TextView txtFilePath, txtFileSize, txtFileDate;
            TextView txtFileExt1;

            LinearLayout layerFileLine;
            CoordinatorLayout layerFileIcon1;
            CheckedTextView checkedTextView;

            layerFileLine = row.findViewById(R.id.layerFileLine_Group);
            layerFileIcon1 = row.findViewById(R.id.layerFileIcon_Thumb);
            // Hidden at the start and shown again at the end in both cacheMode branches, so it
            // stays hidden only when binding stops early.
            CommonUtils.hideView(layerFileIcon1);

            checkedTextView = row.findViewById(R.id.checkedTextView);
            if (checkedTextView == null) return;

            imgFileIcon = row.findViewById(R.id.imgFileIcon_Group);
            if (imgFileIcon == null) return;
            txtFileName = row.findViewById(R.id.txtFileName_Group);
            if (txtFileName == null) return;
            txtFilePath = (EzTextView) row.findViewById(R.id.txtFilePath_Group);
            if (txtFilePath == null) return;
            txtFileSize = row.findViewById(R.id.txtFileSize_Group);
            if (txtFileSize == null) return;
            txtFileDate = row.findViewById(R.id.txtFileDate_Group);
            if (txtFileDate == null) return;
            txtFileMemo = row.findViewById(R.id.txtFileMemo_Group);
            if (txtFileMemo == null) return;
            imgFileMenu = row.findViewById(R.id.imgFileMenu_Group);
            if (imgFileMenu == null) return;

            imgFileIcon1 = row.findViewById(R.id.imgFileIcon_Thumb);
            if (imgFileIcon1 == null) return;
            txtFileExt1 = row.findViewById(R.id.txtFileExt_Thumb);
            if (txtFileExt1 == null) return;

            ButtonStyler.setBackground(row, "btn_trans", true, R.id.txtFileSize_Group, R.id.imgFileMenu_Group);

            // Every optional view starts hidden and each state branch shows only what it fills, so
            // a row bound earlier in another state keeps nothing stale on screen.
            CommonUtils.hideView(checkedTextView);
            CommonUtils.hideView(txtFileName);
            CommonUtils.hideView(txtFilePath);
            CommonUtils.hideView(txtFileSize);
            CommonUtils.hideView(txtFileDate);
            CommonUtils.hideView(txtFileMemo);
            CommonUtils.showView(imgFileMenu);

            // An empty accelString falls back to the adapter's text. A null accelString throws
            // here, and the outer catch then abandons the row.
            if (accelString.isEmpty())
                accelString = listAdapter.getAccelText();

            txtFileName.setAccelString(accelString);
            txtFileName.setMultiLine(true);
            txtFileMemo.setAccelString(accelString);

            // If the colour fails to parse, the default accent colour is kept and binding
            // continues.
            try {
                txtFileName.setAccelColor(Color.parseColor(ColorPalette.colorYellow));
                txtFileMemo.setAccelColor(Color.parseColor(ColorPalette.colorYellow));
            } catch (Exception ignored) {

            }

            imgFileMenu.setImageResource(ButtonStyler.getDrawableId(row.getContext(),
                    "ic_btn_overflow", isThumbEnabled()));

            String fileName = CommonUtils.toDisplayText(item.getDisplayName(true));
            String parentPath = CommonUtils.getParentPath(item.getPath());
            parentPath = PathUtil.getDisplayPath(row.getContext(), parentPath);

            if (state == 3)
                CommonUtils.showView(imgFileMenu);
            // The check mark shows the group-level selection (child index -1). A tap toggles the
            // selection at this row's own group and child positions and flips the box directly,
            // without rebinding.
            if (listAdapter.isSelectionMode()) {
                CommonUtils.showView(checkedTextView);
                checkedTextView.setChecked(listAdapter.isSelected(groupPos, -1));
            } else {
                checkedTextView.setChecked(false);
            }

            checkedTextView.setOnClickListener(v -> {
                if (!listAdapter.isSelectionMode()) return;
                listAdapter.setSelected(groupPos, childPos, !listAdapter.isSelected(groupPos, childPos));
                checkedTextView.toggle();
            });

            menuVisible = true;
            boolean isFile = item.isFileEntry();

            // States 1 and 3 treat every item as a file whatever isFileEntry says. This also
            // stores folder=false on the item and sends it through the file icon and size logic.
            if (state == 1) isFile = true;
            if (state == 3) isFile = true;

            item.setFolder(!isFile);

            // Folders show the last segment of the normalized path instead of the display name.
            if (isFile == false)
                fileName = CommonUtils.getFileName(CommonUtils.normalizePath(item.getPath()));

            // Runs before the text is set. The mode it returns is used at the end to choose the
            // plain icon or the thumbnail tile. isExpanded becomes loadThumbnail's isUsed, so
            // collapsed rows get the small circle icon.
            CacheMode cacheMode = loadThumbnail(
                    row.getContext(),
                    imgFileIcon,
                    imgFileIcon1,
                    txtFileExt1,
                    layerFileIcon1,
                    item.getPath(),
                    isFile,
                    isExpanded,
                    state
            );

            if (state == 0) {
                CommonUtils.showView(txtFileName);
                if (isFile)
                    CommonUtils.showView(txtFileSize);
                txtFileName.setText(fileName);
            } else if (state == 1) {
                CommonUtils.showView(txtFileName);
                CommonUtils.showView(txtFilePath);
                CommonUtils.showView(txtFileSize);
                txtFileName.setText(CommonUtils.toDisplayText(PathUtil.getShortPath(item.getPath())));
                txtFilePath.setText(parentPath);
            } else if (state == 2) {
                CommonUtils.showView(txtFileName);
                CommonUtils.showView(txtFileSize);
                if (item.isFileEntry()) {
                    CommonUtils.showView(txtFilePath);
                    txtFileName.setText(CommonUtils.toDisplayText(PathUtil.getShortPath(item.getPath())));
                    txtFilePath.setText(parentPath);
                } else {
                    CommonUtils.hideView(txtFilePath);
                    txtFileName.setText(PathUtil.getDisplayPath(row.getContext(),
                            item.getName()));
                }
            } else if (state == 3) {
                if (isExpanded) {
                    CommonUtils.showView(txtFileName);
                    String text = item.getDisplayName(true);
                    text = PathUtil.getDisplayPath(row.getContext(), text);
                    if (listAdapter.isGroupRow(groupPos)) {
                        CommonUtils.setVisible(imgFileMenu, false);
                        text = PathUtil.getDisplayPath(row.getContext(), item.getPath());
                    } else {
                        if (FileKind.of(item.getPath()) != FileKind.IMAGE)
                            CommonUtils.showView(txtFilePath);
                        CommonUtils.showView(txtFileSize);
                    }
                    txtFileName.setText(text);
                } else {
                    CommonUtils.showView(txtFilePath);
                    CommonUtils.showView(txtFileSize);
                }

                // When formatPageTitle returns nothing, a default title is built by type. EPUB
                // uses the file name without its last extension plus a 1-based page marker while
                // not on the last page, so book.epub at page 4 of 10 gives "book #5". PDF and TIFF
                // give only "#5". Other types show a relative-path label. A non-empty title on a
                // ZIP entry gets its relative label on the line above.
                String pageTitle = ViewerFacade.formatPageTitle(item.getTitle());

                if (pageTitle.isEmpty()) {
                    if (FileKind.of(item.getPath()) == FileKind.EPUB) {
                        pageTitle = item.getDisplayName(false);
                        pageTitle = CommonUtils.getFileName(pageTitle);
                        int k = pageTitle.lastIndexOf('.');
                        if (k >= 1)
                            pageTitle = pageTitle.substring(0, k);

                        if (item.getPage() < item.getTotal())
                            pageTitle += " #" + (item.getPage() + 1);
                    } else if (FileKind.of(item.getPath()) == FileKind.PDF) {
                        pageTitle = "#" + (item.getPage() + 1);
                    } else if (FileKind.of(item.getPath()) == FileKind.TIFF) {
                        pageTitle = "#" + (item.getPage() + 1);
                    } else {
                        pageTitle = item.getRelativePath("/", true, false);
                        pageTitle = CommonUtils.getRelativeLabel(row.getContext(), pageTitle);
                    }
                } else {
                    if (FileKind.of(item.getPath()) == FileKind.ZIP) {
                        String temp = item.getRelativePath("/", true, false);
                        temp = CommonUtils.getRelativeLabel(row.getContext(), temp);
                        pageTitle = temp + "\n" + pageTitle;
                    }
                }
                txtFilePath.setText(pageTitle);
            } else if (state == 4) {
                // State 4 never shows the menu. Expanded rows show name, parent and size;
                // collapsed rows show the name, or the page title as a memo in a white and black
                // blend with weight 0.7.
                menuVisible = false;
                CommonUtils.hideView(imgFileMenu);

                txtFileName.setText(item.getDisplayName(true));
                if (isExpanded) {
                    CommonUtils.showView(txtFileName);
                    CommonUtils.showView(txtFilePath);
                    txtFilePath.setText(parentPath);
                    CommonUtils.showView(txtFileSize);
                } else {
                    String pageTitle;
                    CommonUtils.hideView(txtFileSize);
                    pageTitle = ViewerFacade.formatPageTitle(item.getTitle());
                    if (pageTitle.isEmpty()) {
                        CommonUtils.showView(txtFileName);
                    } else {
                        CommonUtils.showView(txtFileMemo);
                        txtFileMemo.setTextColor(Color.parseColor(CommonUtils.blendColor(ColorPalette.colorWhite,
                                ColorPalette.colorBlack, 0.7f)));
                        txtFileMemo.setText(pageTitle);
                    }
                }
            }

            // For files the size text starts as formatSize of getTotal. In states 1, 2 and 3 it is
            // replaced by progress, where page is 1-based and capped at total, and state 2 prefers
            // the matching history entry's page and total. A total of 0 or less gives "0.0%". A
            // total of 1, or a page that reaches the total, gives 100%. Page index 4 of 10 gives
            // 5*100/10, shown as "50.0%", or "50,0%" in locales that use a decimal comma.
            String fileSize = "";
            if (isFile) {
                fileSize = CommonUtils.formatSize(item.getTotal());
                if (state == 1 || state == 3 || state == 2) {
                    long page = item.getPage() + 1;
                    long total = item.getTotal();
                    if (state == 2) {
                        CacheFileHelper cache = ViewerFacade.getHistoryAt(ViewerFacade.indexOfHistory(row.getContext(), item.toString()));
                        if (cache != null) {
                            page = cache.getPage() + 1;
                            total = cache.getTotal();
                        }
                    }
                    if (page > total) page = total;
                    float percent = 0.0f;
                    if (total <= 0)
                        fileSize = "0.0%";
                    else {
                        if (total == 1 || (total > 0 && page > 0 && page >= total))
                            percent = 100.0f;
                        else if (total > 0)
                            percent = page * 100f / total;

                        fileSize = String.format(Locale.getDefault(), "%.1f", percent) + "%";
                    }
                }
            }

            txtFileSize.setText(fileSize);
            // Recomputed from the menu icon's real visibility after all state branches. Both click
            // targets get listeners only when the icon is visible and are cleared otherwise, so a
            // rebound row keeps no old callbacks. Each listener looks up the item at click time
            // through getItemAt.
            menuVisible = CommonUtils.isVisible(imgFileMenu);
            try {
                if (menuVisible) {
                    imgFileMenu.setOnClickListener(v -> {
                        if (listAdapter.getItemListener() != null) {
                            listAdapter.getItemListener().onFileGroupMenu(listAdapter, imgFileMenu, listAdapter.getItemAt(groupPos, childPos), groupPos, childPos, 0L);
                        }
                    });
                    txtFileSize.setOnClickListener(v -> {
                        if (listAdapter.getItemListener() != null) {
                            listAdapter.getItemListener().onFileGroupMenu(listAdapter, txtFileSize, listAdapter.getItemAt(groupPos, childPos), groupPos, childPos, 0L);
                        }
                    });
                } else {
                    imgFileMenu.setOnClickListener(null);
                    txtFileSize.setOnClickListener(null);
                }
            } catch (Exception ignored) {

            }

            // Colours stay as strings until the end because blendColor and darkenColor here take
            // and return strings; Color.parseColor converts them once they are final. The defaults
            // are white text on black.
            String textColor = ColorPalette.colorWhite;
            String bkgColor = ColorPalette.colorBlack;

            // 배경색
            if (colorEnabled && ViewerFacade.isFileHighlight()) {
                int colIndex = -1;
                if (isFile)
                    colIndex = ViewerFacade.getColorIndex(row.getContext(), item.getPath());
                else
                    colIndex = ViewerFacade.getFolderColorIndex(row.getContext(), item.getPath());
                if (colIndex >= 0) {
                    if (!isFile) {
                        textColor = ColorPalette.highlightCyan;
                        if (colIndex == 0) {
                            textColor = ColorPalette.highlightMagenta;
                        } else if (colIndex == 2) {
                            textColor = ColorPalette.accentCyan;
                        }
                    } else {
                        textColor = ColorPalette.colorCyan;
                        if (colIndex == 0) {
                            textColor = ColorPalette.colorMagenta;
                        } else if (colIndex == 2 && ViewerFacade.isFileHighlightOld()) {
                            textColor = ColorPalette.colorGreen;
                        } else if (colIndex == 99 && ViewerFacade.isFileHighlightDone()) {
                            textColor = ColorPalette.colorYellow;
                        }
                    }
                    try {
                        bkgColor = CommonUtils.blendColor(textColor, bkgColor, 0.08f);
                    } catch (Exception ignored) {
                    }
                }
            }

            // 보기 모드
            String memoColor = textColor;
            try {
                // Mode 1 resets text and background to white on black. Mode 2 darkens both and
                // blends the memo at 0.6. Mode 0 blends the memo at 0.5. Any other mode leaves
                // memoColor equal to the text colour, and a failed conversion also falls back to
                // it.
                switch (ViewerFacade.getModeBw()) {
                    case 1: {
                        // the memo keeps the text colour chosen above
                        textColor = ColorPalette.colorWhite;
                        bkgColor = ColorPalette.colorBlack;
                    }
                    break;
                    case 2: {
                        bkgColor = CommonUtils.darkenColor(bkgColor);
                        textColor = CommonUtils.darkenColor(textColor);
                        memoColor = CommonUtils.blendColor(textColor, bkgColor, 0.6f);
                    }
                    break;
                    case 0: {
                        memoColor = CommonUtils.blendColor(textColor, bkgColor, 0.5f);
                    }
                    break;
                }
            } catch (Exception ignored) {
                memoColor = textColor;
            }

            int bkg = Color.parseColor(bkgColor);
            int tc = Color.parseColor(textColor);

            layerFileLine.setBackgroundColor(bkg);
            txtFileSize.setTextColor(tc);
            txtFileDate.setTextColor(tc);
            txtFileName.setTextColor(tc);
            // The path line and the vertical rule use memoColor, so they follow the blend rules
            // above rather than the main text colour.
            txtFilePath.setTextColor(Color.parseColor(memoColor));

            TextView txtLineVert = row.findViewById(R.id.txtLineVert_Group);
            if (txtLineVert != null)
                txtLineVert.setBackgroundColor(Color.parseColor(memoColor));

            ColorFilter filter = new ColorFilter();
            filter.setMode(0);
            filter.apply();

            // Only ALL uses the tile. On a dark background the tile is the background with
            // brightness offset -20 and a black label; on a light one the offset is +20 with a
            // white label. The label sits on a 0.85 shade of the tile. Other modes show the plain
            // icon on a transparent layer with no label.
            if (cacheMode == CacheMode.ALL) {
                int idm;
                String col;

                if (CommonUtils.isDarkColor(bkgColor)) {
                    col = ColorFilter.adjustBrightness(bkgColor, 1.0f, -20);
                    idm = Color.BLACK;
                } else {
                    col = ColorFilter.adjustBrightness(bkgColor, 1.0f, 20);
                    idm = Color.WHITE;
                }

                CommonUtils.hideView(imgFileIcon);
                CommonUtils.showView(imgFileIcon1);
                CommonUtils.showView(layerFileIcon1);
                CommonUtils.showView(txtFileExt1);

                layerFileIcon1.setBackgroundColor(Color.parseColor(col));

                txtFileExt1.setBackgroundColor(Color.parseColor(ColorFilter.adjustShade(col, 0.85f)));
                txtFileExt1.setTextColor(idm);

            } else {
                CommonUtils.showView(imgFileIcon);
                CommonUtils.hideView(imgFileIcon1);
                CommonUtils.showView(layerFileIcon1);
                layerFileIcon1.setBackgroundColor(Color.TRANSPARENT);
                CommonUtils.hideView(txtFileExt1);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Chooses the icon and how it is drawn, and returns the CacheMode that bindFileRow uses to
     * pick the icon view. Collapsed rows (isUsed false) get the small circle icon and never a
     * preview. Expanded rows take their icon from getIconIdForPathDefault. In state 2, a device
     * icon and label replace it when ViewerFacade knows a device for the path. NONE draws the
     * drawable directly; FILE and ALL load an image through Glide with the drawable as
     * placeholder.
     */
    private static CacheMode loadThumbnail(
            Context context,
            ImageView imgFileIcon,
            ImageView imgFileIcon1,
            TextView txtFileExt1,
            CoordinatorLayout layerFileIcon1,
            String path,
            boolean isFileEntry,
            boolean isUsed,
            int state
    ) {
        CacheMode cacheMode = CacheMode.NONE;
        String fileType = "FOLDER";
        int iconId = 0;
        String pathLower = "";
        String imgPath = path;
        try {
            String resolved = PathUtil.resolvePath(context, path);
            pathLower = CommonUtils.getExtension(resolved).toLowerCase();
            if (isUsed == false) {
                iconId = ButtonStyler.getDrawableId(context, "ic_file_tree_sub_circle", isThumbEnabled());
            } else {
                iconId = getIconIdForPathDefault(context, path, isFileEntry);
                if (state == 2) {
                    // 타이틀 아이콘 재설정
                    CacheType device = ViewerFacade.deviceForPath(context, path);
                    if (device != null) {
                        CacheType.ScanLevel type = device.getType();
                        iconId = ButtonStyler.getDrawableId(context, ViewerFacade.getDeviceIcon(type));
                        // For the FILE scan level, the label comes from the display path's prefix:
                        // SD card, USB or phone. Other levels take the download state's label. The
                        // label appears only on folder tiles in ALL mode.
                        if (type == CacheType.ScanLevel.FILE) {
                            String displayPath = PathUtil.getDisplayName(context, path);
                            displayPath = CommonUtils.normalizePath(displayPath);
                            if (displayPath.startsWith(PathUtil.sdcardPrefix))
                                fileType = CommonUtils.getString(context, R.string.device_sdcard);
                            else if (displayPath.startsWith(PathUtil.usbPrefix))
                                fileType = CommonUtils.getString(context, R.string.device_usb);
                            else
                                fileType = CommonUtils.getString(context, R.string.device_phone);
                        } else
                            fileType = ViewerFacade.getDownloadState().resolveEntry(context, path).label;
                    }
                }
            }
            // For files, an existing cached image gives ALL. Failing that, an existing EPUB file
            // gives FILE and loads the book itself; anything else gives NONE. For folders, only a
            // configured ALL with an existing "_temp_" cache image keeps ALL. Each NONE result
            // points imgPath at the resolved path.
            cacheMode = ViewerFacade.getFileIconType();
            if (!FileListHelper.isPreviewEnabled()) cacheMode = CacheMode.NONE;
            if (cacheMode != CacheMode.NONE
                    && isUsed) {
                if (isFileEntry) {
                    imgPath = ImageCache.getCachePath(context, resolved, false);
                    if (new File(imgPath).exists())
                        cacheMode = CacheMode.ALL;
                    else {
                        File file = new File(resolved);
                        if (!resolved.isEmpty()
                                && CommonUtils.hasExtension(resolved, FileTypes.getEpubExts())
                                && file.exists()) {
                            cacheMode = CacheMode.FILE;
                            imgPath = resolved;
                        } else {
                            cacheMode = CacheMode.NONE;
                            imgPath = resolved;
                        }
                    }
                } else {
                    if (cacheMode != CacheMode.ALL) {
                        cacheMode = CacheMode.NONE;
                        imgPath = resolved;
                    } else {
                        imgPath = ImageCache.getCachePath(context,
                                CommonUtils.toKey(resolved) + "_temp_",
                                true);
                        if (!new File(imgPath).exists()) {
                            cacheMode = CacheMode.NONE;
                            imgPath = resolved;
                        }
                    }
                }
            } else {
                cacheMode = CacheMode.NONE;
                imgPath = resolved;
            }
        } catch (Exception ignored) {
            // A failure while deciding returns NONE without setting any image, so the icon view
            // keeps whatever it showed before.
            return CacheMode.NONE;
        }
        ImageView imgCurr = imgFileIcon;
        try {
            // An EPUB whose cached image exists drops from ALL to FILE. It still loads the cached
            // image, but into the plain icon view without the extension tile.
            if (cacheMode == CacheMode.ALL
                    && CommonUtils.hasExtension(path, FileTypes.getEpubExts()))
                cacheMode = CacheMode.FILE;

            // The tile label is the extension in upper case without its dot, so ".jpg" becomes
            // "JPG". Folders show fileType instead, which is "FOLDER" unless state 2 set a device
            // label, and labels over 6 characters are narrowed to 0.75 width.
            if (cacheMode == CacheMode.ALL) {
                imgFileIcon.setImageResource(0);
                String fileExt = pathLower;
                if (fileExt.startsWith(".")) fileExt = fileExt.substring(1);
                txtFileExt1.setText(fileExt.toUpperCase());
                if (!isFileEntry) {
                    fileExt = fileType;
                    txtFileExt1.setText(fileExt);
                    if (fileExt.length() > 6)
                        txtFileExt1.setTextScaleX(0.75f);
                }
                imgCurr = imgFileIcon1;
            }

            // NONE sets the drawable on imgFileIcon directly and returns before Glide.
            if (cacheMode == CacheMode.NONE) {
                imgCurr.setImageResource(iconId);
                return cacheMode;
            }
        } catch (Exception ignored) {
            return cacheMode;
        }

        // Loads a bitmap limited to 100 pixels on each side and centre-cropped. It skips the
        // memory cache and stores all variants on disk, and iconId shows until the load finishes.
        // Exceptions while starting the request are ignored, and the chosen mode is still
        // returned.
        try {
            Glide.with(imgCurr)
                    .asBitmap()
                    .load(imgPath)
                    .placeholder(iconId)
                    .apply(
                            new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .skipMemoryCache(true)
                                    .downsample(DownsampleStrategy.FIT_CENTER)
                                    .centerCrop()
                    )
                    .override(100)
                    .into(imgCurr);
        } catch (Exception ignored) {

        }
        return cacheMode;
    }

    /**
     * byName passes false for folder-first and for the last flag, with NAME ordering. Otherwise
     * folder-first, direction and file-system flag come from the viewer settings, so callers must
     * reload settings first for the current values to apply.
     */
    public static void sortPaths(List<String> paths, boolean byName) {
        if (byName) {
            CommonUtils.sortFileList(paths, false, FileSearcher.SortOrder.NAME, true, false);
        } else {
            CommonUtils.sortFileList(paths, ViewerFacade.isFoldersFirst(),
                    ViewerFacade.isFileSortAscending(), true, ViewerFacade.isFileSys());
        }
    }
}

/*
 * Searches directory trees for files whose names or text contain keywords, and builds sorted
 * listings of single folders. startSearch resets shared state, resolves the storage roots and
 * starts a worker thread; search passes into dispatchSearch, which runs the recursive
 * scanDirectory on one path or on three roots. Each hit is stored as an encoded string in the
 * static resultStore, which readStoredResults drains. The pause, cancel, worker and current-path
 * fields are static and volatile, so every instance and thread shares the same search state.
 * Folder listings instead fill the per-instance results list, sorted with the options last given
 * to setSort.
 */
package com.alvario.ezlib;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class FileSearcher {

    /**
     * Sort keys that applySort hands, with the results, to CommonUtils.sortFileList.
     */
    public enum SortOrder {
        NAME,
        DATE,
        SIZE,
        MODIFY_DATE
    }

    public static SearchMode searchMode;
    /**
     * Shared by every instance; startSearch sets it, and dispatchSearch stops at once when it is
     * empty (a null throws and is caught there).
     */
    public static String keywords;
    /**
     * Static store of encoded hits, shared by all instances: the scan adds to it,
     * readStoredResults empties it into a list and reset clears it.
     */
    private static final ResultStore resultStore = new ResultStore();
    /**
     * Volatile so other threads see the path the scan last published before message 80000.
     */
    private static volatile String currentPath = "";
    /**
     * paused and cancelled are polled by the scan before each file; the scan itself also sets
     * paused after each hit it reports.
     */
    private static volatile boolean paused = false;
    private static volatile boolean cancelled = false;
    /**
     * The thread the current search runs on; scanDirectory quits when it no longer matches.
     */
    private static volatile Thread worker = null;
    /**
     * The fields below belong to each instance and serve folder listings, not searches; results
     * holds encoded entries, and the sort options are those stored by setSort.
     */
    private int selectedIndex = -1;
    private List<String> results = new ArrayList<>();
    private boolean foldersFirst = true;
    private boolean ascending = true;
    private SortOrder sortOrder = SortOrder.NAME;
    private boolean includeHidden = false;

    /**
     * 指定したパスからファイルやフォルダを検索し、条件に一致したものを
     * 一時的な結果格納先へ保存する。
     */
    private void scanDirectory(Context context, Handler handler, String exceptStartP, String exceptContainsP, String exceptContainsPath, String path, String filterExt, String containsStr, String keywords, SearchMode searchMode, boolean ascending, boolean includeHidden, boolean includeSubfolders) {

        File[] files;
        String fullPath;
        boolean isSearchContents;
        boolean result;

        try {

            if (isCancelled()) {
                return;
            }

            // An empty path ends this level without any work.
            if (path.isEmpty()) {
                return;
            }

            fullPath = CommonUtils.resolvePath(context, path);
            if (fullPath.isEmpty()) {
                return;
            }

            // このパス配下は検索対象外
            String excludedPath = CommonUtils.getCacheRoot(context, CacheType.ScanLevel.NONE);
            if (!excludedPath.isEmpty() && fullPath.startsWith(excludedPath)) {
                return;
            }

            // Exclusions apply to the resolved path before listing, so one hit prunes the whole
            // subtree; for example exceptContainsP "/tmp" skips "/a/tmp/b" and everything under
            // it. An empty rule is ignored.
            if (!exceptStartP.isEmpty() && fullPath.startsWith(exceptStartP)) {
                return;
            }

            if (!exceptContainsP.isEmpty() && fullPath.contains(exceptContainsP)) {
                return;
            }

            if (!exceptContainsPath.isEmpty() && fullPath.contains(exceptContainsPath)) {
                return;
            }

            // listFiles yields null for an unreadable path or a non-directory, which ends this
            // level quietly.
            files = new File(fullPath).listFiles();
            if (files == null) {
                return;
            }

            ImageIndex imageIndex = null;
            // Extensions are lowercased and split on ";", so "TXT;md" allows the extensions txt
            // and md; each is stored with value 1, and a file is rejected when getInt on its
            // lowercased extension gives 0 or less.
            if (!filterExt.isEmpty()) {

                String[] extArray = filterExt.toLowerCase().split(";");

                imageIndex = new ImageIndex();

                for(String s : extArray) {
                    imageIndex.put(s, "1");
                }
            }

            for (File file: files) {

                // Waits while paused for at most 50 rounds of 50 ms, about 2.5 s per file, then
                // goes on even if still paused; a cancel or a null worker during the wait ends the
                // scan.
                for (int i = 0; i < 50; i++) {

                    if (isCancelled()) {
                        return;
                    }

                    if (isPaused()) {
                        if (worker == null) {
                            return;
                        }
                        Thread.sleep(50);
                    } else {
                        break;
                    }
                }

                if (isCancelled()) {
                    return;
                }

                // reset() nulls worker and a new search replaces it, so a reset from another thread,
                // an outer catch or a newer search ends every level of this recursion.
                if (worker != Thread.currentThread()) {
                    return;
                }

                // Names starting with a dot count as hidden, folders included, so a hidden
                // folder's whole subtree is skipped.
                if (!includeHidden && file.getName().startsWith(".")) {
                    continue;
                }

                // Folders are recursed into when includeSubfolders is set; they never pass the
                // match step below, which requires isFile, so a folder itself is never reported.
                if (file.isDirectory() ) {
                    if (includeSubfolders) {
                        scanDirectory( context, handler, exceptStartP,  exceptContainsP,  exceptContainsPath , file.getAbsolutePath() , filterExt,  containsStr,  keywords, searchMode,  ascending,  includeHidden,  includeSubfolders );
                    } else {
                        if (searchMode != SearchMode.NONE) {
                            continue;
                        }
                    }
                } else {
                    // The extension filter applies to files only, so folders are still walked.
                    if (imageIndex != null) {
                        if (imageIndex.getInt(CommonUtils.getExtension(file.getName()).toLowerCase()) <= 0) {
                            continue;
                        }
                    }
                }

                // Mode NONE walks the tree but matches nothing.
                if (file.isFile() && searchMode != SearchMode.NONE) {

                    if (handler != null) {

                        // The path is published before message 80000 so the handler can read it
                        // through getCurrentPath.
                        currentPath = file.getAbsolutePath();

                        CommonUtils.sendMessage(handler, 80000);
                    }

                    result = false;

                    isSearchContents = (searchMode == SearchMode.ALL || searchMode == SearchMode.CONTENTS);
                    if (isSearchContents) {
                        if (CommonUtils.pathMatches(file.getAbsolutePath(), containsStr)) {
                            result = matchContents(context, handler, file, keywords );
                        }
                    }

                    // The name is checked only when the contents did not match, so in ALL mode a
                    // file matching both gets content entries but no name entry.
                    if (!result && (searchMode == SearchMode.ALL || searchMode == SearchMode.FILENAME)) {

                        result = matchFileName(context, handler, file, keywords );

                    }

                    // A hit with a handler sets paused before message 80001, so the wait at the
                    // next file holds the scan for up to about 2.5 s unless clearPaused is called.
                    if (result) {

                        if (handler != null) {

                            setPaused();

                            CommonUtils.sendMessage(handler, 80001);
                        }
                    }
                }
            }

            return;

        } catch (Exception ignored) {
            // reset also empties resultStore, so hits already stored for this search are dropped.
            reset();
        }
    }

    /**
     * ファイル内容を読み取り、キーワードに一致する箇所が存在するかを判定する。
     */
    private boolean matchContents(Context context, Handler handler, File file, String keywords) {
        char[] chars;
        StringBuilder filePath;
        // At most five content hits are stored per file.
        int maxCount = 5;
        int pos;
        CacheFileHelper fileEntry;
        int count;
        int keyLen;
        FileKind kindOfFile;

        try {

            if (keywords == null || keywords.isEmpty()) {
                return false;
            }

            chars = null;

            keyLen = keywords.length();

            count = 0;

            filePath = new StringBuilder(file.getAbsolutePath());

            kindOfFile = FileKind.of(filePath.toString());

            // Archive, image, PDF and TIFF files are never read for text; in ALL mode they can
            // still match by name.
            if (kindOfFile == FileKind.ZIP || kindOfFile == FileKind.IMAGE || kindOfFile == FileKind.PDF || kindOfFile == FileKind.TIFF) {
                return false; // zip などのファイルは内容検索しない
            }

            // The body runs once; break leaves it and leads to the return of true.
            for (int i = 0; i < 1; i++) {

                chars = null;

                try {
                    chars = CommonUtils.readChars(context, new FileInputStream(filePath.toString()), 8192000);
                } catch (Exception ignore) {
                }

                TextBuffer buf = new TextBuffer(chars);

                pos = buf.indexOf(0, keywords, true);
                if (pos < 0) {
                    return false;
                }

                // One entry is reused for every hit; each add stores its toString at that moment,
                // so later changes to position and excerpt do not alter hits already stored.
                fileEntry = new CacheFileHelper();
                fileEntry.setPart(0, file.getAbsolutePath());
                fileEntry.setTime(0L);
                fileEntry.setSize(file.length());

                do {
                    fileEntry.setPosition(pos);
                    fileEntry.setTime(0L);
                    fileEntry.setExcerpt(buf.excerpt(pos, 20, 45));

                    resultStore.add(fileEntry.toString());

                    count++;
                    if (count >= maxCount) {
                        break;
                    }

                    // The next search starts keyLen + 50 chars past the last hit, so close hits
                    // are skipped: a keyword of length 4 found at 100 resumes at 154.
                    pos = buf.indexOf(pos + keyLen + 50, keywords, true);

                } while (pos >= 0);
            }

            return true;

        } catch (Exception ignored) {
            // Entries added before a failure stay in resultStore even though false is returned.
            return false;
        }
    }

    /**
     * ファイル名がキーワードを含むかを判定し、一致した場合に結果へ登録する。
     */
    private boolean matchFileName(Context context, Handler handler, File file, String keywords) {
        CacheFileHelper fileEntry;

        try {

            if (keywords == null || keywords.isEmpty()) {
                // An empty keyword counts as a match with nothing stored, which still pauses the
                // scan and sends 80001 when a handler is set.
                return true;
            }

            // Only the name is lowercased; keywords is used as given, so "Report" cannot match
            // "report.txt" while "report" can.
            if (file.getName().toLowerCase().contains(keywords)) {

                fileEntry = new CacheFileHelper();
                fileEntry.setPart(0, file.getAbsolutePath());
                // Position -1 marks a name hit, unlike the offsets from 0 stored for content hits.
                fileEntry.setPosition(-1);
                fileEntry.setTime(0L);
                fileEntry.setSize(file.length());

                resultStore.add(fileEntry.toString());

                return true;
            }

        } catch (Exception ignored) {
        }

        return false;
    }

    public static void clearCancelled() {
        cancelled = false;
    }

    public static void clearPaused() {
        paused = false;
    }

    /**
     * Builds the encoded listing entry, with time also set to the last-modified value; a null file
     * gives null.
     */
    private CacheFileHelper toFileEntry(File file) {
        if (file == null) {
            return null;
        }

        CacheFileHelper entry = new CacheFileHelper();
        entry.setPart(0, file.getAbsolutePath());
        entry.setSize(file.length());
        entry.setFolder(file.isDirectory());
        entry.setLastModified(file.lastModified());
        entry.setTime(file.lastModified());
        return entry;
    }

    public static String getCurrentPath() {
        return currentPath;
    }

    /**
     * Copies every entry of the opened store into a new list, then clears the collection
     * getEntries returned; the store is closed only if open succeeded, and a failure returns
     * whatever was copied so far.
     */
    public static List<String> readStoredResults() {
        ImageIndex storedResults;
        boolean opened;
        List<String> list = new ArrayList<>();

        opened = false;

        try {

            opened = resultStore.open();

            if (opened) {
                storedResults = resultStore.getEntries();
                for (int i = 0; i < storedResults.size(); i++) {
                    list.add(storedResults.get(i));
                }
                storedResults.clear();
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (opened) {
                    resultStore.close();
                }
            } catch (Exception ignored) {
            }
        }

        return list;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public static boolean isPaused() {
        return paused;
    }

    /**
     * 対象領域を切り替えながら走査処理を呼び出す。
     */
    private void dispatchSearch(String paramPath, Context context, Handler handler, String exceptStartP, String exceptContainsP, String exceptContainsPath, String scanTargetPath, String filterExt, String containsStr, String keywords, SearchMode searchMode, boolean ascending, boolean includeHidden, boolean includeSubfolders, String scanTargetPathEx1, String scanTargetPathEx2) {

        try {

            boolean isScanAll;

            // Reads the static keywords, not the parameter; when it is empty this returns at once,
            // yet finally still sends 80002.
            if (FileSearcher.keywords.isEmpty()) {
                return;
            }

            // "#ALL", in any case, scans the three given roots one after another; an empty root
            // ends at scanDirectory's empty-path check.
            isScanAll = paramPath.equalsIgnoreCase("#ALL");

            if (isScanAll) {

                scanDirectory(context, handler, exceptStartP, exceptContainsP, exceptContainsPath, scanTargetPath, filterExt, containsStr, keywords, searchMode, ascending, includeHidden, includeSubfolders);

                scanDirectory(context, handler, exceptStartP, exceptContainsP, exceptContainsPath, scanTargetPathEx1, filterExt, containsStr, keywords, searchMode, ascending, includeHidden, includeSubfolders);

                scanDirectory(context, handler, exceptStartP, exceptContainsP, exceptContainsPath, scanTargetPathEx2, filterExt, containsStr, keywords, searchMode, ascending, includeHidden, includeSubfolders);

            } else {

                scanDirectory(context, handler, exceptStartP, exceptContainsP, exceptContainsPath, paramPath, filterExt, containsStr, keywords, searchMode, ascending, includeHidden, includeSubfolders);
            }

        } catch (Exception ignored) {
        } finally {

            // Sent once per call on every path: normal end, early return, cancel or exception.
            CommonUtils.sendMessage(handler, 80002);
        }
    }

    public static void setCancelled() {
        cancelled = true;
    }

    public static void setPaused() {
        paused = true;
    }

    /**
     * Clears this instance's listing along with the static store and flags, so calling it on any
     * instance affects every search.
     */
    public void reset() {
        try {
            results.clear();
            resultStore.clear();
            worker = null;
            clearPaused();
            clearCancelled();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void finalize() {
        if (results != null) {
            results = null;
        }
    }

    /**
     * 検索条件を設定し、検索スレッドを開始する。
     */
    public void startSearch(Context context, Handler handler, String path, String exceptStartP, String exceptContainsP, String keywords, SearchMode searchMode, boolean ascending, boolean includeHidden, boolean includeSubfolders) {

        try {

            // reset stops any running scan and empties resultStore before the new worker starts.
            reset();

            clearCancelled();

            // A null keywords is stored here and then throws at toLowerCase below; the exception
            // is caught silently, so no thread starts.
            FileSearcher.keywords = keywords;

            String scanPathEx1 = CommonUtils.resolvePath(context, "#SD");

            // The app folders of each root, "/x" gives "/x/Android/", are not searched.
            String scanPathEx2 = CommonUtils.withTrailingSlash(scanPathEx1) + "Android/";

            String scanTargetPathEx1 = CommonUtils.resolvePath(context, "#EXT_SD");
            // The external SD root is dropped when it is missing or equal to the #SD root,
            // ignoring case, so the same tree is not scanned twice; its "Android/" folder is built
            // only when the root is kept.
            if (scanTargetPathEx1 == null || scanTargetPathEx1.isEmpty() || scanTargetPathEx1.equalsIgnoreCase(scanPathEx1)) {
                scanTargetPathEx1 = "";
            }

            String scanTargetPathEx2 = "";
            if (!scanTargetPathEx1.isEmpty()) {
                scanTargetPathEx2 = CommonUtils.withTrailingSlash(scanTargetPathEx1) + "Android/";
            }

            // The USB root follows the same rule as the external SD root.
            String scanTargetPathEx3 = CommonUtils.resolvePath(context, "#USB");
            if (scanTargetPathEx3 == null || scanTargetPathEx3.isEmpty() || scanTargetPathEx3.equalsIgnoreCase(scanPathEx1)) {
                scanTargetPathEx3 = "";
            }

            String scanTargetPathEx4 = "";
            if (scanTargetPathEx3.isEmpty() && scanTargetPathEx3.equalsIgnoreCase(scanPathEx1)) {
                scanTargetPathEx3 = "";
            }

            if (!scanTargetPathEx3.isEmpty()) {
                scanTargetPathEx4 = CommonUtils.withTrailingSlash(scanTargetPathEx3) + "Android/";
            }

            String containsStr = keywords.toLowerCase();

            SearchTask searchTask = new SearchTask(this, path, context, handler, scanPathEx2, scanTargetPathEx2, scanTargetPathEx4, scanPathEx1, exceptStartP, exceptContainsP, containsStr, searchMode, ascending, includeHidden, includeSubfolders, scanTargetPathEx1, scanTargetPathEx3);

            // worker is assigned before start, so a scanDirectory running on the new thread passes
            // the identity check from its first file.
            worker = new Thread(searchTask);
            worker.start();

        } catch (Exception ignore) {
        }
    }

    public boolean listFolder(Context context, String path, String filterExt, boolean includeHidden) {
        // Lists files and folders alike.
        return loadFolderWithOptions(context, path, filterExt, includeHidden, true);
    }

    public boolean loadFolderWithOptions(Context context, String path, String filterExt, boolean includeHidden, boolean includeDirectories) {
        File[] files;
        try {
            results.clear();
            // Normalized so it can be compared with the normalized parent of the #SD root below.
            String targetPath = CommonUtils.normalizePath(CommonUtils.resolvePath(context, path));
            if (targetPath.isEmpty()) {
                return false;
            }

            File directory = new File(targetPath);
            if (!directory.isDirectory()) {
                return false;
            }

            try {
                files = directory.listFiles();
                if (files == null) {
                    if (includeDirectories) {
                        try {
                            String sdRootPath = CommonUtils.resolvePath(context, "#SD");
                            // An unreadable parent of the #SD root lists just that root so it can
                            // still be reached; with #SD at /a/b, listing /a gives a single entry
                            // for /a/b.
                            if (sdRootPath.contains(targetPath) && targetPath.equals(CommonUtils.normalizePath(CommonUtils.getParentPath(CommonUtils.normalizePath(sdRootPath))))) {
                                results.clear();
                                CacheFileHelper sdRootEntry = toFileEntry(new File(sdRootPath));
                                if (sdRootEntry != null) {
                                    String encodedEntry = sdRootEntry.toString();
                                    results.add(encodedEntry);
                                    return true;
                                }
                            }
                        } catch (Exception ignored) {
                            results.clear();
                        }
                    }
                    return false;
                }

                ImageIndex imageIndex = null;
                if (!filterExt.isEmpty()) {
                    String[] extArray = filterExt.toLowerCase().split(";");
                    imageIndex = new ImageIndex();
                    for (String ext : extArray) {
                        imageIndex.put(ext, "1");
                    }
                }

                for (File file : files) {
                    if (!includeHidden && file.getName().startsWith(".")) {
                        continue;
                    }

                    boolean isFile;
                    try {
                        // Entries whose isFile check throws are skipped.
                        isFile = file.isFile();
                    } catch (Exception ignored) {
                        continue;
                    }

                    // Without includeDirectories only files are kept; the extension filter never
                    // removes folders.
                    if (!includeDirectories && !isFile) {
                        continue;
                    }

                    if (isFile && imageIndex != null) {
                        if (imageIndex.getInt(CommonUtils.getExtension(file.getName()).toLowerCase()) <= 0) {
                            continue;
                        }
                    }

                    CacheFileHelper fileEntry = toFileEntry(file);
                    if (fileEntry != null) {
                        String encodedEntry = fileEntry.toString();
                        results.add(encodedEntry);
                    }
                }
            } catch (Exception e) {
                results.clear();
                return false;
            }

            // Sorts with the stored options from setSort, not with the includeHidden
            // parameter.
            applySort(ascending, sortOrder, foldersFirst, this.includeHidden);

            return true;

        } catch (Exception ignored) {
            results.clear();
            return false;
        }
    }

    /**
     * Lists the files under path (folders are walked, not listed), down every subfolder when
     * recursive is set, sorted with the options from setSort.
     */
    public boolean listFiles(Context context, String path, String filterExt, boolean recursive, boolean includeHidden) {
        if (!loadFolderWithOptions(context, path, filterExt, includeHidden, recursive)) {
            return false;
        }
        if (recursive) {
            List<String> found = new ArrayList<>();
            // Iterates over a copy because each nested listFiles call replaces results, whose
            // contents are gathered right after that call returns.
            for (String encodedEntry : new ArrayList<>(results)) {
                CacheFileHelper entry = CacheFileHelper.parse(encodedEntry);
                if (entry == null) {
                    continue;
                }
                File file = new File(entry.getPath());
                // Files keep the entry as listed; a subfolder that fails to load adds nothing.
                if (!file.isDirectory()) {
                    found.add(encodedEntry);
                } else if (listFiles(context, file.getAbsolutePath(), filterExt, true, includeHidden)) {
                    found.addAll(results);
                }
            }
            results = found;
            // Each level sorts its own merged list, so the top level's sort decides the final
            // order.
            applySort(ascending, sortOrder, foldersFirst, this.includeHidden);
        }
        return true;
    }

    public List<String> getFiles() {
        // results is null after finalize, so an empty list is recreated.
        if (results == null) {
            results = new ArrayList<>();
        }
        // Returns a copy, so callers cannot change the stored list or its order.
        return new ArrayList<>(results);
    }

    public List<String> getVisibleResults() {
        List<String> source = getFiles();
        // Walks backwards so removals do not shift entries not yet checked; unparseable and hidden
        // entries are dropped.
        for (int i = source.size() - 1; i >= 0; i--) {
            CacheFileHelper entry = CacheFileHelper.parse(source.get(i));
            if (entry == null || entry.isHidden()) {
                source.remove(i);
            }
        }
        return source;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Stores the options for later listings and resorts the current results at once.
     */
    public void setSort(boolean ascendingOption, SortOrder order, boolean folderFirstOption, boolean hiddenOption) {
        ascending = ascendingOption;
        sortOrder = order;
        foldersFirst = folderFirstOption;
        includeHidden = hiddenOption;
        applySort(ascending, sortOrder, foldersFirst, includeHidden);
    }

    public void applySort(boolean ascending, SortOrder sortOrder, boolean foldersFirst, boolean includeHidden) {
        CommonUtils.sortFileList(results, foldersFirst, sortOrder, ascending, includeHidden);
    }

    public void search(String path, Context context, Handler handler, String exceptStartP, String exceptContainsP, String exceptContainsPath, String scanTargetPath, String filterExt, String containsStr, String keywords, SearchMode searchMode, boolean ascending, boolean includeHidden, boolean includeSubfolders, String scanTargetPathEx1, String scanTargetPathEx2) {
        // Public entry to dispatchSearch, with the same arguments in the same order.
        dispatchSearch(path, context, handler, exceptStartP, exceptContainsP, exceptContainsPath, scanTargetPath, filterExt, containsStr, keywords, searchMode, ascending, includeHidden, includeSubfolders, scanTargetPathEx1, scanTargetPathEx2);
    }

}

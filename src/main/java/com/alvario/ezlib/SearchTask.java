/*
 * Holds the arguments of one file search so that a worker thread can run it later. The constructor
 * fills every field once and none is changed after. run makes a single call and returns its thread
 * to the caller, leaving the search, its results and any messages sent to the handler to
 * FileSearcher.search.
 */
package com.alvario.ezlib;

import android.content.Context;
import android.os.Handler;

/**
 * The worker thread's body of a file search: hands its arguments, in the order it got them, to
 * FileSearcher.search.
 */
class SearchTask implements Runnable {

    private final FileSearcher searcher;
    private final String path;
    private final Context context;
    private final Handler handler;
    private final String exceptStartP;
    private final String exceptContainsP;
    private final String exceptContainsPath;
    private final String scanTargetPath;
    private final String filterExt;
    private final String containsStr;
    private final String keywords;
    private final SearchMode searchMode;
    private final boolean ascending;
    private final boolean includeHidden;
    private final boolean includeSubfolders;
    private final String scanTargetPathEx1;
    private final String scanTargetPathEx2;

    /**
     * After searcher, the parameters follow FileSearcher.search's order exactly. A new search
     * argument needs a field, a parameter here and its place in run's call, all in the same order.
     * Many neighbouring arguments are Strings, so a swapped pair would still compile.
     */
    SearchTask(FileSearcher searcher, String path, Context context, Handler handler, String exceptStartP, String exceptContainsP, String exceptContainsPath, String scanTargetPath, String filterExt, String containsStr, String keywords, SearchMode searchMode, boolean ascending, boolean includeHidden, boolean includeSubfolders, String scanTargetPathEx1, String scanTargetPathEx2) {
        this.searcher = searcher;
        this.path = path;
        this.context = context;
        this.handler = handler;
        this.exceptStartP = exceptStartP;
        this.exceptContainsP = exceptContainsP;
        this.exceptContainsPath = exceptContainsPath;
        this.scanTargetPath = scanTargetPath;
        this.filterExt = filterExt;
        this.containsStr = containsStr;
        this.keywords = keywords;
        this.searchMode = searchMode;
        this.ascending = ascending;
        this.includeHidden = includeHidden;
        this.includeSubfolders = includeSubfolders;
        this.scanTargetPathEx1 = scanTargetPathEx1;
        this.scanTargetPathEx2 = scanTargetPathEx2;
    }

    @Override
    public void run() {
        // Runs on whatever thread executes this Runnable; no exception is caught and no
        // interruption is checked here.
        searcher.search(path, context, handler, exceptStartP, exceptContainsP, exceptContainsPath, scanTargetPath, filterExt, containsStr, keywords, searchMode, ascending, includeHidden, includeSubfolders, scanTargetPathEx1, scanTargetPathEx2);
    }
}

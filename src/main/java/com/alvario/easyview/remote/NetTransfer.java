package com.alvario.easyview.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.alvario.easyview.remote.cloud.LocalDriveService;
import com.alvario.easyview.settings.ContentKind;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.settings.ViewerSettings;
import com.alvario.easyview.text.R;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CacheType;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.FileSearcher;
import com.alvario.ezlib.FileTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The file engine every listing, opening and file operation of the app goes through, for local
 * storage and for remote devices alike. Paths of a remote device start with its key ("seq/dir"),
 * local paths with "/". Results are left in a key/value state and announced to the caller's
 * handler:
 * <ul>
 * <li>list: "file_list" (entries in CacheFileHelper form), "file_list_path" then 5010; 5019 on
 * failure. A cloud account not signed in posts 30000 first; handleWait signs in and goes on.</li>
 * <li>open: a local file goes straight to ViewerFacade.sendStatusMessage (2030). A remote file is
 * downloaded to the cache: 5041, 5043 while it runs, then "file_name" and 5040; 5049 failed
 * (or refused off Wi-Fi), 5042 stopped.</li>
 * <li>next/previous remote file: "file_name" then 5101; 2100 / 2101 at the first / last file;
 * 5102 failed.</li>
 * <li>delete: 5031, 5033 per entry, then "file_list" (the deleted entries), "file_count" and
 * 5030; 5039 failed, 5032 stopped.</li>
 * <li>copy to a local folder: 5051, 5053 while it runs, 5050; 5059 failed, 5052 stopped. Copy to
 * a remote folder: 5061, 5063, 5060; 5069 failed, 5062 stopped.</li>
 * <li>move: 5071, 5073 per entry, 5070; 5079 failed, 5072 stopped.</li>
 * <li>rename: 5020; 5029 failed.</li>
 * <li>a cloud device added to the device list: 5009 (to the primary handler).</li>
 * </ul>
 * A failure leaves its code in getErrorCode for ViewerFacade.applyDefaultOptions. Remote work runs
 * on one worker thread, one task at a time; local listing and opening run on the caller's.
 */
public class NetTransfer {

    /**
     * An I/O failure that carries the error code shown for it.
     */
    public static class RemoteException extends IOException {
        public final int code;

        public RemoteException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * A cloud account that has to be signed in before the task can go on.
     */
    private static class SignInNeeded extends IOException {
        final LocalDriveService service;

        SignInNeeded(LocalDriveService service) {
            super("sign-in needed");
            this.service = service;
        }
    }

    private interface Task {
        void run() throws IOException;
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NetTransfer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, List<String>> listCache = new ConcurrentHashMap<>();
    private final Map<String, String> listFilter = new ConcurrentHashMap<>();
    private final SessionStore sessionStore = new SessionStore(this);
    private final OneDriveApi oneDriveApi = new OneDriveApi(this);
    private volatile Intent resultIntent = null;
    private volatile Context appContext = null;
    private volatile String sessionPath = "";
    private volatile String path = "";
    private volatile long total = 0L;
    private volatile long done = 0L;
    private volatile int error = 0;
    private volatile int fileCount = 0;
    private volatile boolean stopped = false;
    private volatile Future<?> running = null;
    private volatile Runnable waiting = null;
    private volatile LocalDriveService waitingService = null;
    private volatile long lastPost = 0L;
    /**
     * The cache folder remote files are downloaded to, one sub-folder a device key; a path under
     * it stands for the remote path (PathUtil.toLocalPath gives that form).
     */
    private static volatile String cacheRoot = "";

    // State ---------------------------------------------------------------------

    public String getStringValue(String key) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : "";
    }

    /**
     * Null when nothing is stored under the key.
     */
    @SuppressWarnings("unchecked")
    public List<String> getStringList(String key) {
        Object v = values.get(key);
        return v instanceof List ? (List<String>) v : null;
    }

    public int getInt(String key) {
        Object v = values.get(key);
        return v instanceof Integer ? (Integer) v : 0;
    }

    public boolean getBoolean(String key) {
        Object v = values.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public void removeKey(String key) {
        values.remove(key);
    }

    /**
     * The intent whose "file_name" extra is the last downloaded file.
     */
    public Intent getResultIntent() {
        if (resultIntent == null) resultIntent = new Intent();
        return resultIntent;
    }

    /**
     * The code of the last failure, 0 for none: a transfer's (-1000 and below) or a viewer's
     * (-3 not found, -5 archive, -6 too large, ...). ViewerFacade.applyDefaultOptions shows it.
     */
    public int getErrorCode() {
        return error;
    }

    public void setErrorCode(int value) {
        error = value;
    }

    public long getTotal() {
        return total;
    }

    public long getDone() {
        return done;
    }

    public void setProgress(long value) {
        done = value;
    }

    /**
     * The path of the entry being transferred.
     */
    public String getPath() {
        return path;
    }

    public String getDownloadFileName() {
        return CommonUtils.getFileName(path);
    }

    /**
     * The number of entries of the last listing.
     */
    public int getFileCount() {
        return fileCount;
    }

    public SessionStore getSessionStore() {
        return sessionStore;
    }

    public OneDriveApi getOneDriveApi() {
        return oneDriveApi;
    }

    Context getContext() {
        return appContext;
    }

    private void remember(Context context) {
        if (context == null) return;
        appContext = context.getApplicationContext();
        cacheRoot = CommonUtils.withTrailingSlash(CommonUtils.getCacheRoot(context, CacheType.ScanLevel.NONE));
    }

    // Devices and sessions ------------------------------------------------------------

    /**
     * The device the user picked. A cloud device not yet in the device list (it has no key) gets
     * one and is added and saved, with its kind as name, unless one of its kind is there; its
     * paths then start with that key.
     */
    public void setActiveDevice(Context context, CacheType device) {
        remember(context);
        if (device != null && device.getSeq().isEmpty() && isCloud(device.getType())) {
            CacheType known = null;
            for (CacheType d : ViewerSettings.getDevices()) {
                if (d != null && d.getType() == device.getType()) {
                    known = d;
                    break;
                }
            }
            if (known != null) {
                device.setSeq(known.getSeq());
                device.setName(known.getName());
            } else {
                device.setSeq(CacheType.nextSeq());
                device.setName(cloudName(context, device.getType()));
                ViewerSettings.addDevice(device);
                ViewerFacade.saveDevices(context);
                ViewerFacade.postToPrimary(5009, 0);
            }
        }
    }

    public void setCurrentDirectory(Context context, String dir) {
        remember(context);
        String p = entryPath(dir);
        if (deviceOf(p) != null) sessionPath = p;
    }

    /**
     * The last folder listed on a remote device ("seq/dir"), or "".
     */
    public String getSessionPath() {
        return sessionPath;
    }

    public void releaseSession(Context context) {
        remember(context);
        sessionStore.release();
    }

    /**
     * Keeps the last remote folder over a restart of the app.
     */
    public void flushPending(Context context) {
        remember(context);
        prefs(context).edit().putString("session_path", sessionPath).apply();
    }

    public void restoreSession(Context context) {
        remember(context);
        if (sessionPath.isEmpty()) sessionPath = prefs(context).getString("session_path", "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("remote_session", Context.MODE_PRIVATE);
    }

    /**
     * Drops the cached listings, so the next listing is read again in the new order.
     */
    public void flushSettings() {
        listCache.clear();
    }

    public void prepareReload(Context context, String dir) {
        listCache.remove(entryPath(dir));
    }

    /**
     * The label of the device a remote path lies on: its name, else its host.
     */
    public DeviceEntry resolveEntry(Context context, String entry) {
        CacheType device = deviceOf(entryPath(entry));
        if (device == null) return new DeviceEntry("");
        return new DeviceEntry(device.getName().isEmpty() ? device.getHost() : device.getName());
    }

    /**
     * A viewer that comes to the front becomes the context the transfers use.
     */
    public void attach(Activity activity) {
        remember(activity);
    }

    /**
     * The cloud accounts here are stand-ins that sign in without an activity of their own, so no
     * result is theirs.
     */
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Message 30000: a task waits for its cloud account. The user's sign-in is done here and the
     * task goes on.
     */
    public void handleWait(Context context) {
        remember(context);
        Runnable task = waiting;
        LocalDriveService service = waitingService;
        waiting = null;
        waitingService = null;
        if (task == null || service == null) return;
        service.signIn();
        running = worker.submit(task);
    }

    // Stop ------------------------------------------------------------------------

    /**
     * Stops the running transfer at its next block.
     */
    public void stop() {
        stopped = true;
    }

    public void cancelTransfer(boolean interrupt) {
        stopped = true;
        Future<?> f = running;
        if (interrupt && f != null) f.cancel(true);
    }

    // Listing ---------------------------------------------------------------------

    public void openFileEntry(Context context, Handler handler, String dir, boolean refresh) {
        list(context, handler, dir, FileTypes.getIncludeTypes(), refresh);
    }

    public void navigate(Context context, Handler handler, String dir, String listTag, boolean refresh) {
        list(context, handler, dir, listTag, refresh);
    }

    /**
     * Returns false when a local folder cannot be listed.
     */
    public boolean openDirectory(SessionStore store, Context context, Handler handler, String dir, String includeTypes, boolean refresh) {
        return list(context, handler, dir, includeTypes, refresh);
    }

    private boolean list(Context context, Handler handler, String dir, String filter, boolean refresh) {
        remember(context);
        final String folder = entryPath(dir);
        final String types = filter == null ? "" : filter;
        final CacheType device = deviceOf(folder);
        if (device == null) {
            FileSearcher fs = new FileSearcher();
            if (!fs.listFolder(context, folder, types, ViewerFacade.isShowHiddenFiles())) {
                post(handler, 5019);
                return false;
            }
            fs.setSort(ViewerFacade.getFileSortAscending(), ViewerFacade.getFileSortOrder(), true, ViewerFacade.isShowHiddenFiles());
            publishList(folder, fs.getFiles());
            post(handler, 5010);
            return true;
        }

        if (refresh) listCache.remove(folder);
        final boolean hidden = ViewerFacade.isShowHiddenFiles();
        final String filterKey = types + "|" + hidden;
        List<String> cached = filterKey.equals(listFilter.get(folder)) ? listCache.get(folder) : null;
        if (cached != null) {
            sessionPath = folder;
            publishList(folder, cached);
            post(handler, 5010);
            return true;
        }
        submit(handler, 5019, -1000, () -> {
            if (ViewerSettings.isNetworkListWifi() && !onWifi(context)) {
                throw new RemoteException(-901, "Wi-Fi only");
            }
            RemoteClient client = client(context, device);
            List<String> rows = new ArrayList<>();
            for (RemoteClient.Entry e : client.list(rel(device, folder))) {
                if (!hidden && e.name.startsWith(".")) continue;
                if (!e.directory && !matchesTypes(e.name, types)) continue;
                CacheFileHelper entry = new CacheFileHelper();
                entry.setPart(0, RemoteClient.child(folder, e.name));
                entry.setSize(e.size);
                entry.setFolder(e.directory);
                entry.setLastModified(e.modified);
                entry.setTime(e.modified);
                rows.add(entry.toString());
            }
            listFilter.put(folder, filterKey);
            listCache.put(folder, rows);
            sessionPath = folder;
            publishList(folder, rows);
            post(handler, 5010);
        });
        return true;
    }

    private void publishList(String folder, List<String> rows) {
        fileCount = rows.size();
        values.put("file_list_path", folder);
        values.put("file_list", new ArrayList<>(rows));
    }

    /**
     * A filter of ";"-separated extensions ("txt;.epub;*.zip") passes files of those kinds; an
     * empty filter passes every file.
     */
    private static boolean matchesTypes(String name, String types) {
        if (types.isEmpty()) return true;
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        for (String t : types.toLowerCase().split(";")) {
            t = t.trim();
            if (t.startsWith("*")) t = t.substring(1);
            if (t.startsWith(".")) t = t.substring(1);
            if (!t.isEmpty() && t.equals(ext)) return true;
        }
        return false;
    }

    // Opening ---------------------------------------------------------------------

    /**
     * A local file, or the cache copy of a remote one, goes to the viewer at once (2030). A
     * remote file is downloaded to the cache first and announced with "file_name" (5040).
     */
    public void openWithType(Context context, Handler handler, String file, ContentKind kind, boolean fromIntent) {
        remember(context);
        final String remote = entryPath(file);
        final CacheType device = deviceOf(remote);
        if (device == null || new File(getCacheFile(context, remote)).isFile() && !remote.equals(pathOf(file))) {
            ViewerFacade.sendStatusMessage(handler, file);
            return;
        }
        final File local = new File(getCacheFile(context, remote));
        submit(handler, 5049, -1010, () -> {
            if (ViewerSettings.isNetworkDownWifi() && !onWifi(context)) {
                throw new RemoteException(-1012, "Wi-Fi only");
            }
            startProgress(remote, 1L);
            RemoteClient client = client(context, device);
            RemoteClient.Entry st = client.stat(rel(device, remote));
            if (st == null || st.directory) throw new RemoteException(-3, "not found: " + remote);
            total = Math.max(st.size, 1L);
            post(handler, 5041);
            download(client, device, remote, local, handler, 5043);
            values.put("file_name", local.getAbsolutePath());
            Intent intent = new Intent();
            intent.putExtra("file_name", local.getAbsolutePath());
            resultIntent = intent;
            post(handler, 5040);
        });
    }

    /**
     * The cache copy of a remote file: the remote path under the cache root.
     */
    public static String getCacheFile(Context context, String remote) {
        return CommonUtils.withTrailingSlash(CommonUtils.getCacheRoot(context, CacheType.ScanLevel.NONE)) + remote;
    }

    /**
     * Finds the file after (next) or before the given remote file in its folder, by name, and
     * announces it with "file_name" (5101); 2100 / 2101 when there is none.
     */
    public void startDownload(Context context, Handler handler, String file, boolean next, boolean refresh) {
        remember(context);
        final String remote = entryPath(file);
        final CacheType device = deviceOf(remote);
        if (device == null) return;
        final String folder = remote.contains("/") ? remote.substring(0, remote.lastIndexOf('/')) : remote;
        submit(handler, 5102, -1010, () -> {
            RemoteClient client = client(context, device);
            List<String> names = new ArrayList<>();
            for (RemoteClient.Entry e : client.list(rel(device, folder))) {
                if (!e.directory) names.add(e.name);
            }
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            int index = names.indexOf(remote.substring(remote.lastIndexOf('/') + 1)) + (next ? 1 : -1);
            if (index < 0) {
                post(handler, 2100);
            } else if (index >= names.size()) {
                post(handler, 2101);
            } else {
                values.put("file_name", RemoteClient.child(folder, names.get(index)));
                post(handler, 5101);
            }
        });
    }

    // File operations ------------------------------------------------------------------

    public void deleteFiles(Context context, Handler handler, List<String> entries) {
        remember(context);
        final List<String> items = new ArrayList<>(entries);
        submit(handler, 5039, -1030, () -> {
            values.put("file_count_all", items.size());
            values.put("file_count", 0);
            post(handler, 5031);
            List<String> deleted = new ArrayList<>();
            try {
                for (int i = 0; i < items.size(); i++) {
                    checkStopped(-1031);
                    String p = entryPath(items.get(i));
                    path = p;
                    values.put("file_count", i + 1);
                    post(handler, 5033);
                    deleteTree(context, p);
                    deleted.add(items.get(i));
                }
            } finally {
                values.put("file_list", deleted);
                values.put("file_count", deleted.size());
                listCache.clear();
            }
            post(handler, 5030);
        });
    }

    public void deleteFile(Context context, Handler handler, String entry) {
        deleteFiles(context, handler, Collections.singletonList(entry));
    }

    public void copyEntries(Context context, Handler handler, String dstFolder, List<String> entries) {
        remember(context);
        final String dst = entryPath(dstFolder);
        final List<String> items = new ArrayList<>(entries);
        final boolean upload = deviceOf(dst) != null;
        int base = upload ? 5060 : 5050;
        submit(handler, base + 9, upload ? -1020 : -1050, () -> {
            if (ViewerSettings.isNetworkDownWifi() && !onWifi(context) && (upload || anyRemote(items))) {
                throw new RemoteException(upload ? -1022 : -1052, "Wi-Fi only");
            }
            values.put("file_count_all", items.size());
            try {
                for (int i = 0; i < items.size(); i++) {
                    checkStopped(upload ? -1021 : -1051);
                    String src = entryPath(items.get(i));
                    values.put("file_count", i + 1);
                    copyTree(context, src, RemoteClient.child(dst, name(src)), handler, base + 1, base + 3);
                }
            } finally {
                listCache.clear();
            }
            post(handler, base);
        });
    }

    public void moveEntries(Context context, Handler handler, String dstFolder, List<String> entries) {
        remember(context);
        final String dst = entryPath(dstFolder);
        final List<String> items = new ArrayList<>(entries);
        submit(handler, 5079, -1040, () -> {
            values.put("file_count_all", items.size());
            post(handler, 5071);
            try {
                for (int i = 0; i < items.size(); i++) {
                    checkStopped(-1041);
                    String src = entryPath(items.get(i));
                    String target = RemoteClient.child(dst, name(src));
                    values.put("file_count", i + 1);
                    path = src;
                    post(handler, 5073);
                    if (target.equals(src)) continue;
                    CacheType sd = deviceOf(src);
                    CacheType dd = deviceOf(target);
                    if (sd == null && dd == null && new File(src).renameTo(new File(target))) continue;
                    if (sd != null && dd != null && sd.getSeq().equals(dd.getSeq())) {
                        client(context, sd).rename(rel(sd, src), rel(dd, target));
                        continue;
                    }
                    copyTree(context, src, target, handler, 5071, 5073);
                    deleteTree(context, src);
                }
            } finally {
                listCache.clear();
            }
            post(handler, 5070);
        });
    }

    /**
     * Renames the entry in its folder: 5020 when done, 5029 when not.
     */
    public void renameEntry(Context context, Handler handler, String entry, String oldName, String newName) {
        remember(context);
        final String src = entryPath(entry);
        if (newName == null || newName.isEmpty() || newName.equals(oldName)) return;
        final String target = RemoteClient.child(src.substring(0, Math.max(src.lastIndexOf('/'), 0)), newName);
        final CacheType device = deviceOf(src);
        if (device == null) {
            if (!new File(target).exists() && new File(src).renameTo(new File(target))) {
                post(handler, 5020);
            } else {
                error = -1006;
                post(handler, 5029);
            }
            return;
        }
        submit(handler, 5029, -1006, () -> {
            RemoteClient client = client(context, device);
            if (client.stat(rel(device, target)) != null) throw new RemoteException(-1006, "exists: " + target);
            client.rename(rel(device, src), rel(device, target));
            listCache.clear();
            post(handler, 5020);
        });
    }

    // Transfer helpers ------------------------------------------------------------------

    private void copyTree(Context context, String src, String dst, Handler handler, int startMsg, int progressMsg) throws IOException {
        if (src.equals(dst) || dst.startsWith(src + "/")) return;
        CacheType sd = deviceOf(src);
        CacheType dd = deviceOf(dst);
        boolean dir;
        long size;
        if (sd == null) {
            File f = new File(src);
            if (!f.exists()) throw new RemoteException(-3, "not found: " + src);
            dir = f.isDirectory();
            size = f.length();
        } else {
            RemoteClient.Entry st = client(context, sd).stat(rel(sd, src));
            if (st == null) throw new RemoteException(-3, "not found: " + src);
            dir = st.directory;
            size = st.size;
        }
        if (dir) {
            if (dd == null) {
                File d = new File(dst);
                if (!d.isDirectory() && !d.mkdirs()) throw new IOException("cannot create " + dst);
            } else {
                client(context, dd).mkdir(rel(dd, dst));
            }
            for (String child : childNames(context, src)) {
                copyTree(context, RemoteClient.child(src, child), RemoteClient.child(dst, child), handler, startMsg, progressMsg);
            }
            return;
        }
        startProgress(src, Math.max(size, 1L));
        post(handler, startMsg);
        if (sd == null && dd == null) {
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                RemoteClient.pipe(in, out, progress(handler, progressMsg));
            }
        } else if (sd == null) {
            try (InputStream in = new FileInputStream(src)) {
                client(context, dd).upload(in, size, rel(dd, dst), progress(handler, progressMsg));
            }
        } else if (dd == null) {
            download(client(context, sd), sd, src, new File(dst), handler, progressMsg);
        } else {
            File temp = File.createTempFile("transfer", ".tmp", context.getCacheDir());
            try {
                download(client(context, sd), sd, src, temp, handler, progressMsg);
                try (InputStream in = new FileInputStream(temp)) {
                    client(context, dd).upload(in, size, rel(dd, dst), progress(handler, progressMsg));
                }
            } finally {
                temp.delete();
            }
        }
    }

    private List<String> childNames(Context context, String dir) throws IOException {
        List<String> names = new ArrayList<>();
        CacheType device = deviceOf(dir);
        if (device == null) {
            String[] list = new File(dir).list();
            if (list != null) Collections.addAll(names, list);
        } else {
            for (RemoteClient.Entry e : client(context, device).list(rel(device, dir))) {
                names.add(e.name);
            }
        }
        return names;
    }

    private void deleteTree(Context context, String p) throws IOException {
        CacheType device = deviceOf(p);
        if (device == null) {
            if (!deleteLocal(new File(p))) throw new RemoteException(-1030, "cannot delete " + p);
            return;
        }
        RemoteClient client = client(context, device);
        RemoteClient.Entry st = client.stat(rel(device, p));
        if (st == null) return;
        if (st.directory) {
            for (String child : childNames(context, p)) {
                deleteTree(context, RemoteClient.child(p, child));
            }
        }
        client.delete(rel(device, p), st.directory);
    }

    static boolean deleteLocal(File f) {
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) {
            for (File c : children) {
                if (!deleteLocal(c)) return false;
            }
        }
        return f.delete() || !f.exists();
    }

    /**
     * Downloads into a ".part" file beside the target, which replaces the target when complete.
     */
    private void download(RemoteClient client, CacheType device, String remote, File local, Handler handler, int progressMsg) throws IOException {
        File parent = local.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
        File part = new File(local.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            client.download(rel(device, remote), out, progress(handler, progressMsg));
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        if (local.exists() && !local.delete()) throw new IOException("cannot replace " + local);
        if (!part.renameTo(local)) throw new IOException("cannot write " + local);
    }

    private void startProgress(String p, long size) {
        path = p;
        total = size;
        done = 0L;
    }

    private RemoteClient.Progress progress(Handler handler, int msg) {
        return bytes -> {
            done = bytes;
            long now = System.currentTimeMillis();
            if (now - lastPost >= 200L) {
                lastPost = now;
                post(handler, msg);
            }
            return !stopped;
        };
    }

    private void checkStopped(int code) throws IOException {
        if (stopped || Thread.currentThread().isInterrupted()) throw new RemoteException(code, "stopped");
    }

    private static String name(String p) {
        String s = p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
        return s.substring(s.lastIndexOf('/') + 1);
    }

    private boolean anyRemote(List<String> items) {
        for (String s : items) {
            if (deviceOf(entryPath(s)) != null) return true;
        }
        return false;
    }

    // Tasks -------------------------------------------------------------------------

    void runOnWorker(Runnable r) {
        worker.submit(r);
    }

    /**
     * Runs the task on the worker. A failure posts failMsg with the task's code (defaultCode when
     * it has none); a stop posts failMsg - 7 (5042, 5052, 5062, 5072, 5032) with the stop code
     * (defaultCode - 1 when it has none). After a stop or an unexpected failure the connections
     * are closed, so the next task starts on fresh ones. A cloud account not signed in parks the
     * task and posts 30000.
     */
    private void submit(Handler handler, int failMsg, int defaultCode, Task task) {
        stopped = false;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (SignInNeeded e) {
                    waiting = this;
                    waitingService = e.service;
                    post(handler, 30000);
                } catch (Exception | LinkageError e) {
                    boolean stop = stopped || Thread.currentThread().isInterrupted() || "stopped".equals(e.getMessage());
                    if (e instanceof RemoteException) {
                        error = ((RemoteException) e).code;
                    } else {
                        android.util.Log.w("NetTransfer", "task failed", e);
                        error = stop ? defaultCode - 1 : defaultCode;
                    }
                    if (stop || !(e instanceof RemoteException)) sessionStore.closeAll();
                    post(handler, stop ? failMsg - 7 : failMsg);
                }
            }
        };
        running = worker.submit(r);
    }

    private static void post(Handler handler, int what) {
        if (handler != null) handler.sendEmptyMessage(what);
    }

    // Paths and clients ------------------------------------------------------------------

    /**
     * The path of an entry given as a path or in CacheFileHelper form. The cache copy of a remote
     * file or folder gives its remote path.
     */
    static String entryPath(String entry) {
        if (entry == null) return "";
        CacheFileHelper e = CacheFileHelper.parse(entry);
        String p = e != null ? e.getPath() : entry;
        if (p == null) return "";
        String root = cacheRoot;
        if (!root.isEmpty() && p.startsWith(root) && deviceOf(p.substring(root.length())) != null) {
            p = p.substring(root.length());
        }
        return p;
    }

    private static String pathOf(String entry) {
        CacheFileHelper e = CacheFileHelper.parse(entry);
        return e != null ? e.getPath() : entry;
    }

    /**
     * The device a path lies on, or null for a local path: its first segment is a device key.
     */
    static CacheType deviceOf(String p) {
        if (p == null || p.isEmpty() || p.startsWith("/")) return null;
        int slash = p.indexOf('/');
        return ViewerSettings.findDevice(slash < 0 ? p : p.substring(0, slash));
    }

    /**
     * The path on the device: what follows the key, always from "/".
     */
    private String rel(CacheType device, String p) {
        String root = device.getSeq();
        if (device.getType() == CacheType.ScanLevel.ONEDRIVE && !oneDriveApi.getRootPath().isEmpty()
                && p.startsWith(oneDriveApi.getRootPath())) {
            root = oneDriveApi.getRootPath();
        }
        String r = p.length() > root.length() ? p.substring(root.length()) : "/";
        return r.startsWith("/") ? r : "/" + r;
    }

    private RemoteClient client(Context context, CacheType device) throws IOException {
        RemoteClient c = sessionStore.get(device.getSeq());
        if (c != null && c.isConnected()) return c;
        if (c != null) c.close();
        c = newClient(context, device);
        if (c instanceof LocalDriveService && !((LocalDriveService) c).isSignedIn()) {
            throw new SignInNeeded((LocalDriveService) c);
        }
        c.connect();
        sessionStore.put(device.getSeq(), c);
        return c;
    }

    private RemoteClient newClient(Context context, CacheType device) throws IOException {
        switch (device.getType()) {
            case FTP:
                String[] names = context.getResources().getStringArray(R.array.arrDeviceEncode);
                int enc = device.getEncoding();
                return new FtpSupport(device, enc >= 0 && enc < names.length ? names[enc] : "UTF-8");
            case SFTP:
                return new SftpSupport(device);
            case SMB:
            case SMB2:
                return new SmbSupport(device);
            case WEBDAV:
                return new WebDavSupport(device);
            default:
                LocalDriveService service = cloudService(context, device.getType());
                if (service == null) throw new RemoteException(-9, "not a device: " + device.getType());
                return service;
        }
    }

    private static LocalDriveService cloudService(Context context, CacheType.ScanLevel type) {
        switch (type) {
            case GDRIVE:
                return GoogleDriveSupport.open(context);
            case DROPBOX:
                return DropboxSupport.open(context);
            case ONEDRIVE:
                return OneDriveSupport.open(context);
            default:
                return null;
        }
    }

    private static boolean isCloud(CacheType.ScanLevel type) {
        return type == CacheType.ScanLevel.GDRIVE || type == CacheType.ScanLevel.DROPBOX || type == CacheType.ScanLevel.ONEDRIVE;
    }

    private static String cloudName(Context context, CacheType.ScanLevel type) {
        int index = type == CacheType.ScanLevel.GDRIVE ? 3 : type == CacheType.ScanLevel.DROPBOX ? 4 : 6;
        return CommonUtils.getArrayItem(context, R.array.arrPopupFtpAdd, index);
    }

    @SuppressWarnings("deprecation")
    private static boolean onWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

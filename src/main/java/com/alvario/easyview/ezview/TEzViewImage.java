package com.alvario.easyview.ezview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.archive.ArchiveReader;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Image viewer. Shows an image file, the images of a folder or the images of a zip/cbz archive
 * as pages, with fit and split modes (ZoomMode), two-page spreads, rotation, margins, colour
 * effects, a background tone taken from the image, animated GIF and an auto slide show.
 *
 * A file is opened in two steps: loadFileInternal reads the listing and the first page on a
 * worker thread, and afterLoad shows it on the UI thread. The root handler gets 2500 after every
 * page change, 2010/2011 for the next/previous file, 2113 when a load fails, 2120/2121 after a
 * capture, and the tap-zone codes 2402-2410.
 */
public class TEzViewImage extends BaseViewer
{
    public enum ViewEdge {
        NONE
    }

    /**
     * Extensions BitmapFactory decodes, written as FileTypes writes its lists.
     */
    public static final String IMAGE_EXTENSIONS = ";.jpg;.jpeg;.png;.gif;.bmp;.webp;";

    /** Largest bitmap side kept in memory; bigger images are decoded subsampled. */
    private static final int MAX_BITMAP_SIDE = 4096;
    private static final int PAGE_ANI_TIME = 250;

    public boolean resumed = false;

    // ===== The open document =====
    private static class Document {
        String fileName = "";
        String path = "";
        ArchiveReader archive = null;
        final List<String> pages = new ArrayList<>();
        final List<String> folders = new ArrayList<>();
        int startPage = 0;
        int startSplit = 0;
    }

    private Document doc = new Document();
    private volatile Document loadedDoc = null;
    private volatile boolean loadFailed = false;
    private int page = 0;
    private int splitPage = 0;
    private boolean zipReverse = false;
    private String twoPageFile = null;

    // ===== View options =====
    private ZoomMode splitMode = ZoomMode.AUTO;
    private boolean twoPageMode = false;
    private boolean viewDirect = false;
    private boolean aniGif = false;
    private boolean shuffle = false;
    private boolean shufflePage = false;
    private int marginWidth = 0;
    private int marginHeight = 0;
    private int marginLeft = 0;
    private int marginRight = 0;
    private int marginCenter = 50;
    private boolean effectReverse, effectGray, effectSepia, effectSharp, effectThick,
            effectThickMore, effectDark, effectDarkMore, effectGamma;
    private ImageTone backTone = ImageTone.BLACK;

    // ===== Render state =====
    private final Map<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 4;
        }
    };
    private String renderKey = null;
    private Bitmap renderBitmap = null;
    private StandardGifDecoder gif = null;
    private Bitmap gifFrame = null;
    private int lockCount = 0;
    private boolean layoutChanging = false;
    private float zoom = 1f;
    private long aniStart = 0;
    private int aniDirection = 0;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final GestureDetector gestures;

    private final Handler slideHandler = new Handler(Looper.getMainLooper());
    private final Runnable gifTask = new Runnable() {
        @Override
        public void run() {
            nextGifFrame();
        }
    };
    private final Runnable slideTask = new Runnable() {
        @Override
        public void run() {
            slideStep();
        }
    };

    public TEzViewImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                toggleZoom(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                return panBy(-dx, -dy);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                return onSwipe(vx, vy);
            }
        });
    }

    // =========================================================================
    //  Loading
    // =========================================================================

    private static boolean isImageName(String name)
    {
        return IMAGE_EXTENSIONS.contains(";" + ArchiveReader.getExtension(name) + ";");
    }

    private static List<String> listImages(File folder)
    {
        List<String> names = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && isImageName(f.getName())) {
                    names.add(f.getName());
                }
            }
        }
        Collections.sort(names, ArchiveReader.NATURAL_ORDER);
        List<String> paths = new ArrayList<>();
        for (String name : names) {
            paths.add(new File(folder, name).getPath());
        }
        return paths;
    }

    /**
     * Worker-thread part of an open. A folder gives its images as pages, a zip/cbz archive its
     * image entries, and an image file one page. A name whose entry list names an archive entry
     * (or folder) starts there when the page is 0 or less. Returns false when nothing can be
     * shown.
     */
    public boolean loadFileInternal(String fileName, int searchPage, int splitPage)
    {
        setLoading(true);
        loadFailed = true;
        loadedDoc = null;
        try {
            CacheFileHelper cf = CacheFileHelper.parse(fileName);
            if (cf == null) {
                return false;
            }
            Document d = new Document();
            d.path = cf.getPath();
            File file = new File(d.path);
            List<String> entries = cf.getEntryList();
            String entry = (entries != null && !entries.isEmpty()) ? entries.get(entries.size() - 1) : "";

            if (file.isDirectory()) {
                d.pages.addAll(listImages(file));
            } else if (file.isFile() && isImageName(d.path)) {
                d.pages.add(d.path);
            } else if (file.isFile()) {
                d.archive = new ArchiveReader();
                if (!d.archive.open(d.path, true) || !d.archive.scan(IMAGE_EXTENSIONS, 0)) {
                    d.archive.close();
                    return false;
                }
                d.pages.addAll(d.archive.getEntries());
                if (zipReverse) {
                    Collections.reverse(d.pages);
                }
                List<String> dirs = new ArrayList<>();
                for (String name : d.pages) {
                    int slash = name.lastIndexOf('/');
                    String dir = slash < 0 ? "" : name.substring(0, slash + 1);
                    if (!dirs.contains(dir)) {
                        dirs.add(dir);
                    }
                }
                for (String dir : dirs) {
                    CacheFileHelper item = CacheFileHelper.parse(fileName);
                    if (item == null) {
                        continue;
                    }
                    item.getEntryList().clear();
                    item.getEntryList().add(dir);
                    item.setPage(0);
                    d.folders.add(item.toString());
                }
            }
            if (d.pages.isEmpty()) {
                if (d.archive != null) {
                    d.archive.close();
                }
                return false;
            }

            int start = searchPage;
            if (start <= 0 && !entry.isEmpty()) {
                for (int i = 0; i < d.pages.size(); i++) {
                    if (d.pages.get(i).equals(entry) || d.pages.get(i).startsWith(entry)) {
                        start = i;
                        break;
                    }
                }
            }
            d.startPage = Math.max(0, Math.min(start, d.pages.size() - 1));
            d.startSplit = splitPage > 0 ? 1 : 0;

            // The stored name keeps the page, not the entry, so a reopen lands on the page.
            if (entries != null) {
                entries.clear();
            }
            cf.setPage(d.startPage);
            d.fileName = cf.toString();

            // The first page is decoded here, off the UI thread.
            if (decodePage(d, d.startPage) == null) {
                if (d.archive != null) {
                    d.archive.close();
                }
                return false;
            }
            loadedDoc = d;
            loadFailed = false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * UI-thread part of an open: the loaded document replaces the shown one.
     */
    public void afterLoad(String fileName, int searchPage, int splitPage)
    {
        Document d = loadedDoc;
        if (d == null) {
            throw new IllegalStateException("nothing loaded: " + fileName);
        }
        loadedDoc = null;
        closeDocument();
        doc = d;
        page = d.startPage;
        splitPage = d.startSplit;
        this.splitPage = (splitMode == ZoomMode.HALF && isWide(page)) ? splitPage : 0;
        twoPageFile = null;
        setFileName(d.fileName);
        setFileNameOld(getFileName());
        // The next/previous file is looked up from this path.
        ViewerFacade.setLastFilePath(getFileName());
        if (fileOpenListener != null) {
            fileOpenListener.onFileOpened(getFileName());
        }
        onPageChanged(0);
    }

    /**
     * Ends an open, whether it worked or not. A failed load is reported with 2113.
     */
    public void finishLoad()
    {
        setLoading(false);
        loadedDoc = null;
        if (loadFailed) {
            loadFailed = false;
            sendRootMessage(2113);
        }
        postInvalidate();
    }

    public void reopenFileAt(String fileName, int searchPage, int splitPage)
    {
        closeFile();
        openFileAt(fileName, searchPage, splitPage);
    }

    private void closeDocument()
    {
        if (doc.archive != null) {
            doc.archive.close();
        }
        doc = new Document();
        clearRenderCache();
        stopAnimation();
    }

    public void closeFile()
    {
        stopScrolling();
        slideHandler.removeCallbacks(slideTask);
        stopAnimation();
        String oldName = getFileName();
        closeDocument();
        page = 0;
        splitPage = 0;
        twoPageFile = null;
        archiveFileName();
        if (fileOpenListener != null && oldName != null && !oldName.isEmpty()) {
            fileOpenListener.onFileClosed(oldName);
        }
        invalidate();
    }

    @Override
    public void close()
    {
        closeFile();
        super.close();
    }

    @Override
    public boolean releaseResources()
    {
        synchronized (bitmapCache) {
            bitmapCache.clear();
        }
        clearRenderCache();
        return super.releaseResources();
    }

    /**
     * The partner page for a two-page spread of single image files (after a download of the
     * next file).
     */
    public void openTwoPageFile(String fileName)
    {
        CacheFileHelper cf = CacheFileHelper.parse(fileName);
        twoPageFile = cf == null ? null : cf.getPath();
        clearRenderCache();
        invalidate();
    }

    public void skipTwoPageFile()
    {
        twoPageFile = null;
        clearRenderCache();
        invalidate();
    }

    /**
     * Asks the activity for the next (2010) or previous (2011) file.
     */
    public void openNext(boolean forward)
    {
        sendRootMessage(forward ? 2010 : 2011);
    }

    // =========================================================================
    //  Pages
    // =========================================================================

    public int getPage()
    {
        return page;
    }

    public int getPageMax()
    {
        return doc.pages.size();
    }

    /**
     * The shown half of a wide page in HALF mode (0 first, 1 second); -1 in other modes.
     */
    public int getSplitPage()
    {
        return splitMode == ZoomMode.HALF ? splitPage : -1;
    }

    public boolean hasZipEntries()
    {
        return doc.archive != null && !doc.pages.isEmpty();
    }

    public void setPage(int newPage)
    {
        if (doc.pages.isEmpty()) {
            return;
        }
        newPage = Math.max(0, Math.min(newPage, doc.pages.size() - 1));
        int direction = Integer.compare(newPage, page);
        page = newPage;
        splitPage = 0;
        onPageChanged(direction);
    }

    /**
     * One step forward or back: the other half of a split page, the next spread, or the next
     * page. Past either end the neighbour file is asked for.
     */
    public void turnPage(boolean forward)
    {
        if (doc.pages.isEmpty()) {
            return;
        }
        if (splitMode == ZoomMode.HALF && isWide(page)) {
            if (forward && splitPage == 0) {
                splitPage = 1;
                onPageChanged(1);
                return;
            }
            if (!forward && splitPage == 1) {
                splitPage = 0;
                onPageChanged(-1);
                return;
            }
        }
        if (forward) {
            int next = page + getShownCount(page);
            if (next >= doc.pages.size()) {
                openNext(true);
                return;
            }
            page = next;
            splitPage = 0;
            onPageChanged(1);
        } else {
            if (page <= 0) {
                openNext(false);
                return;
            }
            int prev = page - 1;
            if (prev > 0 && getPartnerIndex(prev - 1) == prev) {
                prev--;
            }
            page = prev;
            splitPage = (splitMode == ZoomMode.HALF && isWide(page)) ? 1 : 0;
            onPageChanged(-1);
        }
    }

    private void onPageChanged(int direction)
    {
        if (!keepScale && !ViewerFacade.isZoomKeep()) {
            zoom = 1f;
        }
        panOffset.set(viewDirect ? -Float.MAX_VALUE : 0, 0);
        clearRenderCache();
        prepareAnimation();
        if (direction != 0 && ViewerFacade.getImagePageAni() > 0) {
            aniDirection = direction;
            aniStart = SystemClock.uptimeMillis();
        } else {
            aniDirection = 0;
        }
        saveState();
        redrawBackground();
        sendRootMessage(2500);
        invalidate();
    }

    /**
     * Writes the current page and the page count into the file name, which history, bookmarks
     * and the saved instance state read.
     */
    public void saveState()
    {
        CacheFileHelper cf = CacheFileHelper.parse(getFileName());
        if (cf != null) {
            cf.setPage(page);
            cf.setSize(getPageMax());
            setFileName(cf.toString());
        }
    }

    public boolean getZipReverse()
    {
        return zipReverse;
    }

    /**
     * Reverses the archive page order; the shown image stays the same.
     */
    public void setZipReverse(boolean reverse)
    {
        if (zipReverse == reverse) {
            return;
        }
        zipReverse = reverse;
        if (doc.archive != null && !doc.pages.isEmpty()) {
            Collections.reverse(doc.pages);
            page = doc.pages.size() - 1 - page;
            splitPage = 0;
            onPageChanged(0);
        }
    }

    @Override
    protected boolean getPageInfo_Image()
    {
        return true;
    }

    @Override
    public List<String> getZipList()
    {
        return doc.archive != null ? doc.pages : emptyList;
    }

    @Override
    public List<String> getZipListLast()
    {
        return getZipList();
    }

    /**
     * The archive entries' names without their folders, in page order.
     */
    @Override
    public List<String> getTocList()
    {
        if (doc.archive == null) {
            return emptyList;
        }
        List<String> titles = new ArrayList<>();
        for (String name : doc.pages) {
            titles.add(name.substring(name.lastIndexOf('/') + 1));
        }
        return titles;
    }

    @Override
    public List<String> getTocListLast()
    {
        return getTocList();
    }

    /**
     * An archive lists its folders; an image file or a folder the files beside it, as the text
     * viewer does, each opened by its kind.
     */
    @Override
    public List<String> getFolderListLast()
    {
        return doc.archive != null ? doc.folders : super.getFolderListLast();
    }

    // =========================================================================
    //  Bitmaps
    // =========================================================================

    private Bitmap decodePage(Document d, int index)
    {
        if (index < 0 || index >= d.pages.size()) {
            return null;
        }
        String name = d.pages.get(index);
        // Entry names repeat across archives, so the key holds the document's path too.
        String key = d.path + "\u0000" + name;
        synchronized (bitmapCache) {
            Bitmap cached = bitmapCache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        Bitmap bmp;
        if (d.archive != null) {
            bmp = decodeBytes(d.archive.read(name));
        } else {
            bmp = decodeFile(name);
        }
        if (bmp != null) {
            synchronized (bitmapCache) {
                bitmapCache.put(key, bmp);
            }
        }
        return bmp;
    }

    private static int sampleSize(BitmapFactory.Options bounds)
    {
        int sample = 1;
        while (bounds.outWidth / sample > MAX_BITMAP_SIDE || bounds.outHeight / sample > MAX_BITMAP_SIDE) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap decodeBytes(byte[] data)
    {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sampleSize(opts);
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    private static Bitmap decodeFile(String path)
    {
        try {
            return decodeBytes(readFile(path));
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap getPageBitmap(int index)
    {
        return decodePage(doc, index);
    }

    private boolean isWide(int index)
    {
        Bitmap bmp = getPageBitmap(index);
        return bmp != null && bmp.getWidth() > bmp.getHeight();
    }

    /**
     * The page shown beside index in TWO_PAGE mode, or -1. In the second two-page mode the
     * first page (the cover) stands alone; wide pages always stand alone.
     */
    private int getPartnerIndex(int index)
    {
        if (splitMode != ZoomMode.TWO_PAGE || index < 0) {
            return -1;
        }
        if (twoPageMode && index == 0) {
            return -1;
        }
        if (index + 1 >= doc.pages.size() || isWide(index) || isWide(index + 1)) {
            return -1;
        }
        return index + 1;
    }

    private int getShownCount(int index)
    {
        return getPartnerIndex(index) >= 0 ? 2 : 1;
    }

    /**
     * The page with the left and right margins (percent of its width) cut off.
     */
    private Bitmap cropMargins(Bitmap src)
    {
        if (marginLeft == 0 && marginRight == 0) {
            return src;
        }
        int left = src.getWidth() * marginLeft / 100;
        int right = src.getWidth() * marginRight / 100;
        int width = Math.max(1, src.getWidth() - left - right);
        return Bitmap.createBitmap(src, left, 0, width, src.getHeight());
    }

    /**
     * The shown picture before effects: one page, one half of a wide page, or a spread. The
     * reading direction puts the first page (or half) on the right.
     */
    private Bitmap composePage()
    {
        Bitmap first = getPageBitmap(page);
        if (first == null) {
            return null;
        }
        first = cropMargins(first);
        if (splitMode == ZoomMode.HALF && first.getWidth() > first.getHeight()) {
            int cut = first.getWidth() * marginCenter / 100;
            boolean leftHalf = (splitPage == 0) != viewDirect;
            if (leftHalf) {
                return Bitmap.createBitmap(first, 0, 0, Math.max(1, cut), first.getHeight());
            }
            return Bitmap.createBitmap(first, Math.min(cut, first.getWidth() - 1), 0,
                    Math.max(1, first.getWidth() - cut), first.getHeight());
        }
        Bitmap second = null;
        int partner = getPartnerIndex(page);
        if (partner >= 0) {
            second = getPageBitmap(partner);
        } else if (splitMode == ZoomMode.TWO_PAGE && twoPageFile != null) {
            second = decodeFile(twoPageFile);
        }
        if (second == null) {
            return first;
        }
        second = cropMargins(second);
        int h = first.getHeight();
        int w2 = Math.max(1, second.getWidth() * h / Math.max(1, second.getHeight()));
        Bitmap spread = Bitmap.createBitmap(first.getWidth() + w2, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(spread);
        Rect firstRect = viewDirect
                ? new Rect(w2, 0, w2 + first.getWidth(), h)
                : new Rect(0, 0, first.getWidth(), h);
        Rect secondRect = viewDirect
                ? new Rect(0, 0, w2, h)
                : new Rect(first.getWidth(), 0, first.getWidth() + w2, h);
        c.drawBitmap(first, null, firstRect, paint);
        c.drawBitmap(second, null, secondRect, paint);
        return spread;
    }

    private boolean hasEffects()
    {
        return effectReverse || effectGray || effectSepia || effectSharp || effectThick
                || effectThickMore || effectDark || effectDarkMore || effectGamma;
    }

    /**
     * Colour effects go through one ColorMatrix; gamma, sharpen and thick work on the pixels.
     */
    private Bitmap applyEffects(Bitmap src)
    {
        if (!hasEffects()) {
            return src;
        }
        int w = src.getWidth(), h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        ColorMatrix cm = new ColorMatrix();
        if (effectGray || effectSepia) {
            cm.setSaturation(0f);
        }
        if (effectSepia) {
            ColorMatrix tint = new ColorMatrix();
            tint.setScale(1f, 0.95f, 0.82f, 1f);
            cm.postConcat(tint);
        }
        if (effectDark || effectDarkMore) {
            float f = effectDarkMore ? 0.55f : 0.8f;
            ColorMatrix dark = new ColorMatrix();
            dark.setScale(f, f, f, 1f);
            cm.postConcat(dark);
        }
        if (effectReverse) {
            cm.postConcat(new ColorMatrix(new float[] {
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0 }));
        }
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(out).drawBitmap(src, 0, 0, p);

        if (effectGamma || effectSharp || effectThick || effectThickMore) {
            int[] px = new int[w * h];
            out.getPixels(px, 0, w, 0, 0, w, h);
            if (effectGamma) {
                int[] lut = new int[256];
                for (int i = 0; i < 256; i++) {
                    lut[i] = (int) Math.round(255.0 * Math.pow(i / 255.0, 0.6));
                }
                for (int i = 0; i < px.length; i++) {
                    int c = px[i];
                    px[i] = (c & 0xFF000000) | (lut[(c >> 16) & 0xFF] << 16)
                            | (lut[(c >> 8) & 0xFF] << 8) | lut[c & 0xFF];
                }
            }
            if (effectThick || effectThickMore) {
                px = thicken(px, w, h);
                if (effectThickMore) {
                    px = thicken(px, w, h);
                }
            }
            if (effectSharp) {
                px = sharpen(px, w, h);
            }
            out.setPixels(px, 0, w, 0, 0, w, h);
        }
        return out;
    }

    /**
     * Each pixel takes the darkest channel values of its 3x3 neighbourhood, so dark strokes
     * grow by one pixel.
     */
    private static int[] thicken(int[] src, int w, int h)
    {
        int[] dst = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = 255, g = 255, b = 255;
                for (int dy = -1; dy <= 1; dy++) {
                    int yy = Math.max(0, Math.min(h - 1, y + dy));
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = Math.max(0, Math.min(w - 1, x + dx));
                        int c = src[yy * w + xx];
                        r = Math.min(r, (c >> 16) & 0xFF);
                        g = Math.min(g, (c >> 8) & 0xFF);
                        b = Math.min(b, c & 0xFF);
                    }
                }
                dst[y * w + x] = (src[y * w + x] & 0xFF000000) | (r << 16) | (g << 8) | b;
            }
        }
        return dst;
    }

    /**
     * 3x3 sharpen kernel: 5 at the centre, -1 at the four sides.
     */
    private static int[] sharpen(int[] src, int w, int h)
    {
        int[] dst = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = src[y * w + x];
                int l = src[y * w + Math.max(0, x - 1)];
                int r = src[y * w + Math.min(w - 1, x + 1)];
                int t = src[Math.max(0, y - 1) * w + x];
                int b = src[Math.min(h - 1, y + 1) * w + x];
                int out = c & 0xFF000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    int v = 5 * ((c >> shift) & 0xFF) - ((l >> shift) & 0xFF) - ((r >> shift) & 0xFF)
                            - ((t >> shift) & 0xFF) - ((b >> shift) & 0xFF);
                    out |= Math.max(0, Math.min(255, v)) << shift;
                }
                dst[y * w + x] = out;
            }
        }
        return dst;
    }

    private String currentRenderKey()
    {
        return page + "/" + splitPage + "/" + twoPageFile;
    }

    private Bitmap getRenderBitmap()
    {
        String key = currentRenderKey();
        if (renderBitmap == null || !key.equals(renderKey)) {
            Bitmap composed = composePage();
            renderBitmap = composed == null ? null : applyEffects(composed);
            renderKey = key;
        }
        return renderBitmap;
    }

    public void clearRenderCache()
    {
        renderBitmap = null;
        renderKey = null;
    }

    // =========================================================================
    //  Drawing
    // =========================================================================

    private float getContentWidth(Bitmap bmp)
    {
        return (rotation % 180 == 0) ? bmp.getWidth() : bmp.getHeight();
    }

    private float getContentHeight(Bitmap bmp)
    {
        return (rotation % 180 == 0) ? bmp.getHeight() : bmp.getWidth();
    }

    private float getMarginPx(int value)
    {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Scale of the content for the fit mode, before the user's zoom.
     */
    private float getFitScale(float cw, float ch, float aw, float ah)
    {
        float sx = aw / cw, sy = ah / ch;
        switch (splitMode) {
            case NONE:
                return 1f;
            case FIT_WIDTH:
                return sx;
            case FIT_HEIGHT:
                return sy;
            default:
                return Math.min(sx, sy);
        }
    }

    /**
     * Where the content goes on screen, with the pan offset clamped to the content's edges.
     */
    private RectF getContentRect(float cw, float ch)
    {
        float mw = getMarginPx(marginWidth), mh = getMarginPx(marginHeight);
        float aw = Math.max(1, getWidth() - 2 * mw), ah = Math.max(1, getHeight() - 2 * mh);
        float scale = getFitScale(cw, ch, aw, ah) * zoom;
        float sw = cw * scale, sh = ch * scale;
        float left, top;
        if (sw <= aw) {
            panOffset.x = 0;
            left = mw + (aw - sw) / 2;
        } else {
            panOffset.x = Math.max(aw - sw, Math.min(0, panOffset.x));
            left = mw + panOffset.x;
        }
        if (sh <= ah) {
            panOffset.y = 0;
            top = mh + (ah - sh) / 2;
        } else {
            panOffset.y = Math.max(ah - sh, Math.min(0, panOffset.y));
            top = mh + panOffset.y;
        }
        return new RectF(left, top, left + sw, top + sh);
    }

    private int getBackColorValue()
    {
        try {
            return Color.parseColor(getBackColor());
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        setViewMaxWidth(w);
        setViewMaxHeight(h);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(getBackColorValue());
        if (layoutChanging || lockCount > 0 || doc.pages.isEmpty() || getWidth() <= 0) {
            return;
        }
        float slide = 0f;
        if (aniDirection != 0) {
            float t = (SystemClock.uptimeMillis() - aniStart) / (float) PAGE_ANI_TIME;
            if (t >= 1f) {
                aniDirection = 0;
            } else {
                slide = aniDirection * getWidth() * (1f - t);
                postInvalidateOnAnimation();
            }
        }
        Bitmap bmp = gifFrame != null ? gifFrame : getRenderBitmap();
        if (bmp == null) {
            return;
        }
        RectF dest = getContentRect(getContentWidth(bmp), getContentHeight(bmp));
        canvas.save();
        canvas.translate(dest.centerX() + slide, dest.centerY());
        canvas.rotate(rotation);
        float hw, hh;
        if (rotation % 180 == 0) {
            hw = dest.width() / 2;
            hh = dest.height() / 2;
        } else {
            hw = dest.height() / 2;
            hh = dest.width() / 2;
        }
        canvas.drawBitmap(bmp, null, new RectF(-hw, -hh, hw, hh), paint);
        canvas.restore();
    }

    /**
     * An animated GIF page is played frame by frame (Glide's GIF decoder) when animation is on
     * and the page is shown whole and alone. Frames are drawn without the effects.
     */
    private void prepareAnimation()
    {
        stopAnimation();
        if (!aniGif || doc.pages.isEmpty() || splitMode == ZoomMode.TWO_PAGE || splitMode == ZoomMode.HALF) {
            return;
        }
        String name = doc.pages.get(page);
        if (!".gif".equals(ArchiveReader.getExtension(name))) {
            return;
        }
        try {
            byte[] data = doc.archive != null ? doc.archive.read(name) : readFile(name);
            if (data == null) {
                return;
            }
            StandardGifDecoder decoder = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
                @Override
                public Bitmap obtain(int width, int height, Bitmap.Config config) {
                    return Bitmap.createBitmap(width, height, config);
                }

                @Override
                public void release(Bitmap bitmap) {
                }

                @Override
                public byte[] obtainByteArray(int size) {
                    return new byte[size];
                }

                @Override
                public void release(byte[] bytes) {
                }

                @Override
                public int[] obtainIntArray(int size) {
                    return new int[size];
                }

                @Override
                public void release(int[] array) {
                }
            });
            if (decoder.read(data) == GifDecoder.STATUS_OK && decoder.getFrameCount() > 1) {
                gif = decoder;
                nextGifFrame();
            }
        } catch (Exception e) {
            stopAnimation();
        }
    }

    private void nextGifFrame()
    {
        if (gif == null) {
            return;
        }
        gif.advance();
        Bitmap frame = gif.getNextFrame();
        if (frame != null) {
            gifFrame = frame;
        }
        invalidate();
        slideHandler.postDelayed(gifTask, Math.max(20, gif.getNextDelay()));
    }

    private static byte[] readFile(String path) throws java.io.IOException
    {
        return java.nio.file.Files.readAllBytes(new File(path).toPath());
    }

    public void setAniGif(boolean aniGif)
    {
        this.aniGif = aniGif;
        prepareAnimation();
        invalidate();
    }

    public boolean isAnimationAllowed()
    {
        return aniGif;
    }

    public void stopAnimation()
    {
        slideHandler.removeCallbacks(gifTask);
        if (gif != null) {
            gif.clear();
        }
        gif = null;
        gifFrame = null;
    }

    public void resumeView()
    {
        resumed = false;
        prepareAnimation();
        invalidate();
    }

    public void lock()
    {
        lockCount++;
    }

    public void unlock()
    {
        if (lockCount > 0) {
            lockCount--;
        }
        if (lockCount == 0) {
            invalidate();
        }
    }

    public void setLayoutChanging(boolean changing)
    {
        layoutChanging = changing;
        if (!changing) {
            panOffset.set(0, 0);
            invalidate();
        }
    }

    private void redrawIfUnlocked()
    {
        clearRenderCache();
        if (lockCount == 0) {
            invalidate();
        }
    }

    // =========================================================================
    //  Background
    // =========================================================================

    public String getBackColor()
    {
        if (backgroundColor == null || backgroundColor.isEmpty()) {
            return "#FF000000";
        }
        return backgroundColor;
    }

    /**
     * An empty colour is worked out again from the tone on the next redrawBackground.
     */
    public void setBackColor(String color)
    {
        backgroundColor = color == null ? "" : color;
    }

    public void setBackColorMode(int mode)
    {
        backTone = ImageTone.fromValue(mode);
        redrawBackground();
    }

    /**
     * Black or white, or taken from the page: AUTO is the mean colour of the page's border,
     * AUTO_2 the same at half brightness.
     */
    public void redrawBackground()
    {
        int color;
        switch (backTone) {
            case WHITE:
                color = Color.WHITE;
                break;
            case BLACK:
                color = Color.BLACK;
                break;
            default:
                color = getBorderColor();
                if (backTone == ImageTone.AUTO_2) {
                    color = Color.rgb(Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2);
                }
                break;
        }
        String value = String.format(Locale.ROOT, "#%08X", 0xFF000000 | color);
        boolean changed = !value.equals(backgroundColor);
        backgroundColor = value;
        if (changed && colorChangeListener != null) {
            colorChangeListener.onColorChanged(value);
        }
        if (lockCount == 0) {
            invalidate();
        }
    }

    private int getBorderColor()
    {
        Bitmap bmp = doc.pages.isEmpty() ? null : getPageBitmap(page);
        if (bmp == null) {
            return Color.BLACK;
        }
        int w = bmp.getWidth(), h = bmp.getHeight();
        long r = 0, g = 0, b = 0;
        int n = 0;
        int stepX = Math.max(1, w / 32), stepY = Math.max(1, h / 32);
        for (int x = 0; x < w; x += stepX) {
            for (int y : new int[] {0, h - 1}) {
                int c = bmp.getPixel(x, y);
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
                n++;
            }
        }
        for (int y = 0; y < h; y += stepY) {
            for (int x : new int[] {0, w - 1}) {
                int c = bmp.getPixel(x, y);
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
                n++;
            }
        }
        return n == 0 ? Color.BLACK : Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }

    // =========================================================================
    //  Options
    // =========================================================================

    /**
     * Any multiple of 90; kept within 0..359.
     */
    public void setViewRotateAngle(int angle)
    {
        rotation = ((angle % 360) + 360) % 360;
        panOffset.set(0, 0);
        redrawIfUnlocked();
    }

    public void setMarginWidth(int value)
    {
        marginWidth = Math.max(0, Math.min(100, value));
        redrawIfUnlocked();
    }

    public void setMarginHeight(int value)
    {
        marginHeight = Math.max(0, Math.min(100, value));
        redrawIfUnlocked();
    }

    /** Percent of the page width cut off on the left, 0 to 40. */
    public void setMarginLeft(int value)
    {
        marginLeft = Math.max(0, Math.min(40, value));
        redrawIfUnlocked();
    }

    public void setMarginRight(int value)
    {
        marginRight = Math.max(0, Math.min(40, value));
        redrawIfUnlocked();
    }

    /** Where a wide page is cut in HALF mode, in percent of its width, 10 to 90. */
    public void setMarginCenter(int value)
    {
        marginCenter = Math.max(10, Math.min(90, value));
        redrawIfUnlocked();
    }

    public int getMarginLeft()
    {
        return marginLeft;
    }

    public int getMarginRight()
    {
        return marginRight;
    }

    public int getMarginCenter()
    {
        return marginCenter;
    }

    public void setViewEffect_Reverse(boolean on) { effectReverse = on; redrawIfUnlocked(); }
    public void setViewEffect_Gray(boolean on) { effectGray = on; redrawIfUnlocked(); }
    public void setViewEffect_Sepia(boolean on) { effectSepia = on; redrawIfUnlocked(); }
    public void setViewEffect_Sharp(boolean on) { effectSharp = on; redrawIfUnlocked(); }
    public void setViewEffect_Thick(boolean on) { effectThick = on; redrawIfUnlocked(); }
    public void setViewEffect_ThickMore(boolean on) { effectThickMore = on; redrawIfUnlocked(); }
    public void setViewEffect_Dark(boolean on) { effectDark = on; redrawIfUnlocked(); }
    public void setViewEffect_DarkMore(boolean on) { effectDarkMore = on; redrawIfUnlocked(); }
    public void setViewEffect_Gamma(boolean on) { effectGamma = on; redrawIfUnlocked(); }

    public void resetEffects()
    {
        effectReverse = effectGray = effectSepia = effectSharp = effectThick = false;
        effectThickMore = effectDark = effectDarkMore = effectGamma = false;
        redrawIfUnlocked();
    }

    /**
     * True reads right to left: the first half of a wide page and the first page of a spread
     * are on the right.
     */
    public void setViewDirect(boolean rightToLeft)
    {
        viewDirect = rightToLeft;
        redrawIfUnlocked();
    }

    /**
     * False pairs pages from the first; true shows the first page alone (a cover) and pairs
     * from the second.
     */
    public void setTwoPageMode(boolean coverAlone)
    {
        twoPageMode = coverAlone;
        redrawIfUnlocked();
    }

    public void setSplitMode(ZoomMode mode)
    {
        splitMode = mode == null ? ZoomMode.AUTO : mode;
        splitPage = 0;
        zoom = 1f;
        panOffset.set(0, 0);
        prepareAnimation();
        redrawIfUnlocked();
    }

    /**
     * File shuffle; the activity picks the next file with the stored setting, this copy only
     * follows it.
     */
    public void setShuffle(boolean shuffle)
    {
        this.shuffle = shuffle;
    }

    /**
     * With shuffle on, the slide show picks a random page instead of the next one.
     */
    public void setShufflePage(boolean shufflePage)
    {
        this.shufflePage = shufflePage;
    }

    // =========================================================================
    //  Slide show (auto scroll)
    // =========================================================================

    public int getAutoScrollTime()
    {
        return autoScrollInterval;
    }

    /**
     * Milliseconds between slides, 1 to 600 seconds.
     */
    public void setAutoScrollTime(int millis)
    {
        autoScrollInterval = Math.max(1000, Math.min(600000, millis));
    }

    public void startAutoScrollForward()
    {
        startAutoScrollTimer(true);
    }

    /**
     * Starts the slide show with the chosen type (PAGE when none is chosen). A running show
     * starts its wait again only when restart is set.
     */
    public void startAutoScrollTimer(boolean restart)
    {
        if (doc.pages.isEmpty()) {
            return;
        }
        if (isAutoScrolling() && !restart) {
            return;
        }
        slideHandler.removeCallbacks(slideTask);
        autoScrollStopped = false;
        autoScrollState = autoScrollUnit == AutoScrollUnit.NONE ? AutoScrollUnit.PAGE : autoScrollUnit;
        autoScrollStep = 0;
        sendRootMessage(900096);
        slideHandler.postDelayed(slideTask, autoScrollState == AutoScrollUnit.PIXEL && canPanForward() ? 40 : autoScrollInterval);
    }

    /**
     * PAGE turns a page each interval. LINE moves a page taller or wider than the view on by an
     * eighth of the view each eighth of the interval, PIXEL by 2 pixels every 40 ms; at the end
     * of the page both turn it.
     */
    private void slideStep()
    {
        if (!isAutoScrolling() || autoScrollStopped) {
            return;
        }
        long delay = autoScrollInterval;
        if (autoScrollState != AutoScrollUnit.PAGE && canPanForward()) {
            float step = autoScrollState == AutoScrollUnit.PIXEL ? 2f : getHeight() / 8f;
            panForward(step);
            delay = autoScrollState == AutoScrollUnit.PIXEL ? 40 : autoScrollInterval / 8;
        } else if (shufflePage && doc.pages.size() > 1) {
            int next = random.nextInt(doc.pages.size() - 1);
            setPage(next >= page ? next + 1 : next);
        } else if (page + getShownCount(page) >= doc.pages.size()
                && !(splitMode == ZoomMode.HALF && splitPage == 0 && isWide(page))) {
            stopScrolling();
            openNext(true);
            return;
        } else {
            turnPage(true);
        }
        slideHandler.postDelayed(slideTask, Math.max(10, delay));
    }

    private boolean canPanForward()
    {
        Bitmap bmp = gifFrame == null ? getRenderBitmap() : null;
        if (bmp == null) {
            return false;
        }
        float before = panOffset.y;
        RectF r = getContentRect(getContentWidth(bmp), getContentHeight(bmp));
        panOffset.y = before;
        return r.bottom > getHeight() - getMarginPx(marginHeight) + 0.5f
                || (viewDirect ? r.left < getMarginPx(marginWidth) - 0.5f
                        : r.right > getWidth() - getMarginPx(marginWidth) + 0.5f);
    }

    private void panForward(float step)
    {
        Bitmap bmp = getRenderBitmap();
        RectF r = getContentRect(getContentWidth(bmp), getContentHeight(bmp));
        if (r.bottom > getHeight() - getMarginPx(marginHeight) + 0.5f) {
            panOffset.y -= step;
        } else {
            panOffset.x += viewDirect ? step : -step;
        }
        invalidate();
    }

    // =========================================================================
    //  Touch
    // =========================================================================

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        gestures.onTouchEvent(event);
        return true;
    }

    private boolean panBy(float dx, float dy)
    {
        if (zoom <= 1f && splitMode != ZoomMode.NONE && splitMode != ZoomMode.FIT_WIDTH
                && splitMode != ZoomMode.FIT_HEIGHT) {
            return false;
        }
        panOffset.offset(dx, dy);
        invalidate();
        return true;
    }

    private void toggleZoom(float x, float y)
    {
        if (zoom > 1f) {
            zoom = 1f;
            panOffset.set(0, 0);
        } else {
            zoom = 2f;
            panOffset.set(-x, -y);
        }
        invalidate();
    }

    /**
     * A swipe turns the page when page swiping is on: up, or across in the set direction
     * (1: right to left is forward, 0: left to right is forward).
     */
    private boolean onSwipe(float vx, float vy)
    {
        if (!ViewerFacade.isImagePageMoveScroll() || zoom > 1f || canPanToward(vx, vy)) {
            return false;
        }
        if (Math.abs(vx) > Math.abs(vy)) {
            boolean forward = vx < 0;
            if (ViewerFacade.getImagePageMoveScrollHorz() == 0) {
                forward = !forward;
            }
            turnPage(forward);
        } else {
            turnPage(vy < 0);
        }
        return true;
    }

    /**
     * True while a page larger than the view still has a part hidden on the side a swipe with
     * this velocity would bring in; such a swipe moves the page instead of turning it.
     */
    private boolean canPanToward(float vx, float vy)
    {
        Bitmap bmp = gifFrame == null ? getRenderBitmap() : null;
        if (bmp == null) {
            return false;
        }
        RectF r = getContentRect(getContentWidth(bmp), getContentHeight(bmp));
        float mw = getMarginPx(marginWidth), mh = getMarginPx(marginHeight);
        if (Math.abs(vx) > Math.abs(vy)) {
            return vx < 0 ? r.right > getWidth() - mw + 0.5f : r.left < mw - 0.5f;
        }
        return vy < 0 ? r.bottom > getHeight() - mh + 0.5f : r.top < mh - 0.5f;
    }

    /**
     * The tap zones follow the page-move setting: halves (top/bottom or left/right, or their
     * reverse), any tap forward, or the user's own zones. The middle of the view opens the view
     * options.
     */
    private void onTap(MotionEvent e)
    {
        PageTransition move = PageTransition.fromValue(ViewerFacade.getImagePageMove());
        if (move == PageTransition.USER_TOUCH) {
            doAction(resolveTouchArea(FileKind.IMAGE, e));
            return;
        }
        float w = getWidth(), h = getHeight();
        float x = e.getX(), y = e.getY();
        if (x > w / 3 && x < w * 2 / 3 && y > h / 3 && y < h * 2 / 3) {
            doAction(ViewAction.VIEW_OPTION);
            return;
        }
        boolean forward;
        switch (move) {
            case TOP_BOTTOM:
                forward = y >= h / 2;
                break;
            case TOP_BOTTOM_REVERSE:
                forward = y < h / 2;
                break;
            case LEFT_RIGHT_REVERSE:
                forward = x < w / 2;
                break;
            case NEXT_PAGE:
                forward = true;
                break;
            default:
                forward = x >= w / 2;
                break;
        }
        if (ViewerFacade.isImageTouchReverse() && move != PageTransition.NEXT_PAGE) {
            forward = !forward;
        }
        doAction(forward ? ViewAction.PAGE_NEXT : ViewAction.PAGE_PREV);
    }

    private void doAction(ViewAction action)
    {
        if (action == null) {
            return;
        }
        switch (action) {
            case PAGE_PREV:
                turnPage(false);
                break;
            case PAGE_NEXT:
                turnPage(true);
                break;
            case VIEW_OPTION:
                sendRootMessage(2409);
                break;
            case OPTION:
                sendRootMessage(2404);
                break;
            case ZOOM:
                toggleZoom(getWidth() / 2f, getHeight() / 2f);
                break;
            case ROTATE_LEFT:
                sendRootMessage(2405);
                break;
            case ROTATE_RIGHT:
                sendRootMessage(2406);
                break;
            case FILE_DELETE:
                sendRootMessage(2403);
                break;
            case APP_EXIT:
                sendRootMessage(2402);
                break;
            case FILE_PREV:
                openNext(false);
                break;
            case FILE_NEXT:
                openNext(true);
                break;
            case AUTO_SCROLL:
                sendRootMessage(2410);
                break;
            default:
                break;
        }
    }

    // =========================================================================
    //  Capture
    // =========================================================================

    /**
     * Saves the shown picture (with its effects) as a PNG in the app's pictures folder and
     * reports 2120, or 2121 when it fails.
     */
    public void openFileWithPdf(String fileName)
    {
        try {
            Bitmap bmp = getRenderBitmap();
            File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (bmp == null || dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
                sendRootMessage(2121);
                return;
            }
            String name = CacheFileHelper.extractName(fileName);
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                name = name.substring(0, dot);
            }
            File out = new File(dir, name + "_" + (page + 1) + ".png");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                    sendRootMessage(2121);
                    return;
                }
            }
            sendRootMessage(2120);
        } catch (Exception e) {
            sendRootMessage(2121);
        }
    }
}

/*
 * Abstract canvas view holding the state every document viewer shares: the current and previous
 * file name, the loading flag, auto-scroll state, gesture trackers and two message handlers.
 * Queries about the open file, such as its type, folder list, table of contents and archive
 * entries, are forwarded to ViewerFacade's current file. A null or failing result, or one whose
 * first entry is blank, becomes one shared empty list. Work is requested by sending integer tags
 * through CommonUtils to the root or view handler, both null until their setters run. close stops
 * auto-scrolling and then quits the view handler's looper unless it is the main looper.
 */
package com.alvario.easyview.ezview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.OverScroller;

import com.alvario.easyview.other.BaseCanvasView;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.TaskRunner;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseViewer extends BaseCanvasView implements Closeable
{
    // ===== Listener/Callback Interfaces =====
    public interface ColorChangeListener {
        void onColorChanged(String toColor);
    }

    public interface FileOpenListener {
        void onFileOpened(String filename);
        void onFileClosed(String filename);
    }

    /**
     * Gesture phases passed to setState, which is an empty hook in this class.
     */
    protected enum TouchState {
        NONE,
        DRAG,
        ZOOM,
        FLING,
        ANIMATE_ZOOM,
        FINGER_3
    }


    // ===== Empty List Placeholder =====
    protected final List<String> emptyList = new ArrayList<>();

    // ===== Gesture Tracking =====
    protected final SwipeTracker trackerPrimary = new SwipeTracker();
    protected final SwipeTracker trackerSecondary = new SwipeTracker();
    protected final PointF panOffset = new PointF(0, 0);
    protected final PointF firstTouchPoint = new PointF(-1, -1);
    protected final PointF secondTouchPoint = new PointF(-1, -1);

    // ===== Mode Flags =====
    public boolean keepScale = false;

    // ===== View Size =====
    protected float viewMaxWidth = 0f;
    protected float viewMaxHeight = 0f;

    // ===== Scroll/Animation State =====
    protected String backgroundColor = "#FF000000";

    protected int rotation = 0;
    /**
     * Unit of the auto-scroll now running; NONE means idle, and isAutoScrolling and
     * stopScrollingInternal test only this field.
     */
    protected AutoScrollUnit autoScrollState = AutoScrollUnit.NONE;
    /**
     * Unit chosen for the next auto-scroll and returned by getAutoScrollType; changing it through
     * setAutoScrollType first stops any running scroll.
     */
    protected AutoScrollUnit autoScrollUnit = AutoScrollUnit.PAGE;
    protected int autoScrollInterval = 60000;
    protected int autoScrollStep = 0;

    // ===== Internal State =====
    protected volatile boolean autoScrollStopped = false;
    /**
     * Volatile so a write made on one thread is seen by others without locking.
     */
    protected volatile int renderState = 0;
    protected volatile int renderCount = 0;
    protected volatile long lastUpdateTime = 0;

    // ===== File/Loading State =====
    private String fileName = "";
    /**
     * Receives the current name when archiveFileName runs; getFileNameOld reads it back.
     */
    private String previousFileName = "";
    private boolean loading = false;

    // ===== Handlers & Listeners =====
    private long lastInvalidateTime = 0L;
    /**
     * The send helpers read these handlers at call time, so a message sent before setRootHandler
     * or setViewHandler goes to a null handler.
     */
    private Handler rootHandler = null;
    private Handler viewHandler = null;
    protected ColorChangeListener colorChangeListener = null;
    protected FileOpenListener fileOpenListener = null;

    public BaseViewer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Returns false in this class; when a subclass returns true, getDisplayName prefixes the
     * parent folder name instead of checking for an EPUB chapter.
     */
    protected boolean getPageInfo_Image() {
        return false;
    }

    public void getTextInfo() {
    }

    public BaseViewer getView() {
        return this;
    }

    protected void setState(BaseViewer.TouchState newState)
    {
    }

    /**
     * Checked before stopScrollingInternal posts a redraw; returns true unless overridden.
     */
    public boolean canRedraw()
    {
        return true;
    }

    /**
     *  Stop auto-scrolling (optionally triggers redraw)
     */
    public void stopScrollingInternal(boolean needRedraw)
    {
        // Only a running scroll is stopped, so a second call finds NONE and sends no second
        // notification.
        if (autoScrollState != AutoScrollUnit.NONE)
        {
            try
            {
                this.autoScrollStopped = true;
                this.autoScrollState = AutoScrollUnit.NONE;
                this.autoScrollStep = 0;

                if (needRedraw)
                {
                    // postInvalidate is used because, unlike invalidate, it may be called from any
                    // thread.
                    if (canRedraw()) postInvalidate();
                }

                // Notify root handler
                CommonUtils.sendMessage(getRootHandler(), 900097);
            }
            catch (Exception ex)
            {
                //ignore
            }
        }
    }

    public boolean releaseResources()
    {
        // Returns true once TaskRunner.release returns; subclasses can override this to free more.
        TaskRunner.release();
        return true;
    }

    /**
     *  Post a callback to run on the next vsync frame (API-aware)
     */
    @TargetApi(16)
    protected void postNextFrame(Runnable task)
    {
        // postOnAnimation exists only from API 16; older devices get a fixed 16 ms delay, about
        // one frame at 60 Hz.
        if (Build.VERSION.SDK_INT >= 16) {
            postOnAnimation(task);
        } else {
            postDelayed(task, 16L);
        }
    }

    // auto-close for block/try-resource
    @Override
    public void close()
    {
        // Auto-scroll is stopped first, so its redraw and root notification are sent before the
        // view handler's looper is quit.
        stopScrolling();

        try
        {
            // Any exception from reading or quitting the looper is swallowed, so close does not
            // fail because of it.
            if (this.viewHandler != null && this.viewHandler.getLooper() != android.os.Looper.getMainLooper()) // the main looper may not quit
            {
                this.viewHandler.getLooper().quit();
            }
        }
        catch (Exception ex)
        {
            //ignore
        }
    }

    public AutoScrollUnit getAutoScrollType()
    {
        return this.autoScrollUnit;
    }
    public String getDisplayName()
    {
        String result = CacheFileHelper.extractName(this.getFileName());

        // Example: for an image whose parsed path has the parent folder vol1, the result is vol1/
        // followed by the extracted name; for an EPUB at chapter index 2 the name ends in #3.
        if (getPageInfo_Image()) {
            CacheFileHelper cfh = CacheFileHelper.parse(this.getFileName());
            if (cfh != null) {
                result = CommonUtils.getFileName(CommonUtils.normalizePath(CommonUtils.getParentPath(cfh.getPath())))
                        + "/" + result;
            }

        } else {
            FileKind type = FileKind.of(result);
            if (type == FileKind.EPUB) {
                // The chapter index is zero-based and shown one-based; a negative index leaves the
                // name unchanged.
                int idx = ViewerFacade.getCurrentFile().getChapterIndex();
                if (idx >= 0) {
                    result += "#" + (idx + 1);
                }
            }
        }

        return result;
    }
    public String getFileName()
    {
        return this.fileName;
    }
    public String getFileNameOld() {
        return this.previousFileName;
    }
    public List<String> getFolderListLast()
    {
        try
        {
            // A null result, a list whose first entry is empty, or any exception all give the
            // shared emptyList; every such call returns that same instance, so callers must not
            // modify it.
            List<String> value = ViewerFacade.getCurrentFile().getFolderList(getContext());
            if (value == null) return this.emptyList;

            return (value.size() > 0 && value.get(0).isEmpty()) ? this.emptyList : value;
        }
        catch (Exception ex)
        {
            return this.emptyList;
        }
    }
    public Handler getRootHandler()
    {
        return this.rootHandler;
    }

    public List<String> getTocList()
    {
        try
        {
            List<String> value = ViewerFacade.getCurrentFile().getTocList(getContext());
            if (value == null) return this.emptyList;

            return (value.size() > 0 && value.get(0).isEmpty()) ? this.emptyList : value;
        }
        catch (Exception ex)
        {
            return this.emptyList;
        }
    }
    public List<String> getTocListLast()
    {
        try
        {
            List<String> value = ViewerFacade.getCurrentFile().getTocList(getContext());
            if (value == null) return this.emptyList;

            return (value.size() > 0 && value.get(0).isEmpty()) ? this.emptyList : value;
        }
        catch (Exception ex)
        {
            return this.emptyList;
        }
    }
    public FileKind getType()
    {
        return ViewerFacade.getCurrentFile().getType();
    }
    public FileKind getTypeLast()
    {
        return ViewerFacade.getCurrentFile().getTypeLast();
    }

    public Handler getViewHandler()
    {
        return this.viewHandler;
    }
    public float getViewMaxHeight()
    {
        return this.viewMaxHeight;
    }
    public float getViewMaxWidth()
    {
        return this.viewMaxWidth;
    }

    public List<String> getZipList()
    {
        try
        {
            List<String> value = ViewerFacade.getCurrentFile().getZipList(getContext());
            if (value == null) return this.emptyList;

            return (value.size() > 0 && value.get(0).isEmpty()) ? this.emptyList : value;
        }
        catch (Exception ex)
        {
            return this.emptyList;
        }
    }

    public List<String> getZipListLast()
    {
        try
        {
            List<String> value = ViewerFacade.getCurrentFile().getZipList(getContext());
            if (value == null) return this.emptyList;

            return (value.size() > 0 && value.get(0).isEmpty()) ? this.emptyList : value;
        }
        catch (Exception ex)
        {
            return this.emptyList;
        }
    }

    /**
     * Calling this twice in a row leaves both the current and the previous name empty.
     */
    public void archiveFileName() {
        this.previousFileName = this.fileName;
        this.fileName = "";
    }

    /**
     *  Resolve which action corresponds to a touch event based on areas
     */
    protected ViewAction resolveTouchArea(FileKind fileType, MotionEvent event)
    {
        // Touch zones are resolved against the view's width but the stored viewMaxHeight, not
        // getHeight, so a viewMaxHeight still at 0 is passed on as 0.
        return ViewerFacade.getTouchAction(fileType, getWidth(), (int) getViewMaxHeight(), event);
    }

    public boolean isAutoScrolling()
    {
        return this.autoScrollState != AutoScrollUnit.NONE;
    }
    public boolean isLoading()
    {
        return this.loading;
    }

    public void invalidateThrottled() {
        // A call within 10 ms of the last accepted one is dropped: with the last call at 1000 ms,
        // a call at 1008 returns early (1000 >= 998), while a call at 1011 proceeds (1000 >= 1001
        // is false).
        try {
            // 10ms 이내 중복 호출 무시
            if (lastInvalidateTime >= (System.currentTimeMillis() - 10)) {
                return;
            }
            lastInvalidateTime = System.currentTimeMillis();

            // invalidate must run on the UI thread, so calls from background threads go through
            // postInvalidate.
            if (TaskRunner.isBackgroundThread()) {
                this.postInvalidate();
            } else {
                this.invalidate();
            }
        } catch (Exception ignored) {
        }
    }

    public boolean openFile(String searchText, int searchPage)
    {
        return openFileAt(searchText, searchPage, 0);
    }

    public void setAutoScrollType(AutoScrollUnit type)
    {
        // Stopping comes before the equality check, so even choosing the current unit again halts
        // a running scroll.
        stopScrolling();

        if (autoScrollUnit == type) return;

        autoScrollUnit = type;
    }
    public void setFileName(String filename)
    {
        this.fileName = filename;
    }
    public void setFileNameOld(String filename)
    {
        this.previousFileName = filename;
    }
    public void setLoading(boolean loading)
    {
        this.loading = loading;
    }
    public void setOnColorChange(ColorChangeListener listener)
    {
        this.colorChangeListener = listener;
    }
    public void setOnFileOpen(FileOpenListener listener)
    {
        this.fileOpenListener = listener;
    }
    public void setRootHandler(Handler rootHandler)
    {
        this.rootHandler = rootHandler;
    }
    public void setViewHandler(Handler viewHandler)
    {
        this.viewHandler = viewHandler;
    }
    public void setViewMaxHeight(float viewMaxHeight)
    {
        this.viewMaxHeight = viewMaxHeight;
    }
    public void setViewMaxWidth(float viewMaxWidth)
    {
        this.viewMaxWidth = viewMaxWidth;
    }

    public boolean openFileAt(String searchText, int searchPage, int searchOffset)
    {
        try
        {
            // The search target is kept in the static SearchState fields and the message carries
            // only the tag, so these fields are shared by every viewer.
            SearchState.searchText = searchText;
            SearchState.searchPage = searchPage;
            SearchState.searchOffset = searchOffset;

            // true means only that the message was handed to CommonUtils; false is returned if
            // that step throws.
            sendRootMessage(2028);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
    // =========================================================================
    //  Message Sending Helpers - Send messages to Root/View Handler
    // =========================================================================

    public void sendRootMessage(int handlerTag)
    {
        CommonUtils.sendMessage(getRootHandler(), handlerTag);
    }
    public void sendRootMessageDelayed(int handlerTag, long delay)
    {
        CommonUtils.sendMessageDelayed(getRootHandler(), handlerTag, delay);
    }
    public void sendViewMessage(int handlerTag)
    {
        CommonUtils.sendMessage(getViewHandler(), handlerTag);
    }
    public void sendViewMessageDelayed(int handlerTag, long delay)
    {
        CommonUtils.sendMessageDelayed(getViewHandler(), handlerTag, delay);
    }


    public void stopScrolling() {
        stopScrollingInternal(true);
    }






    // =========================================================================
    @TargetApi(9)
    protected static class FlingScroller
    {

        /**
         * Thin wrapper over OverScroller; computeOffset must be called each frame to advance the
         * animation before getCurrentX and getCurrentY are read.
         */
        final OverScroller scroller;

        FlingScroller(Context context)
        {
            this.scroller = new OverScroller(context);
        }

        boolean computeOffset()
        {
            return scroller.computeScrollOffset();
        }

        void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY)
        {
            this.scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        }
        void forceFinished(boolean finished)
        {
            this.scroller.forceFinished(finished);
        }

        int getCurrentX()
        {
            return this.scroller.getCurrX();
        }
        int getCurrentY()
        {
            return this.scroller.getCurrY();
        }

        public boolean isFinished()
        {
            return this.scroller.isFinished();
        }

    }
}

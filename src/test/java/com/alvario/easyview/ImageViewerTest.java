package com.alvario.easyview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.ZoomMode;
import com.alvario.easyview.settings.ButtonTypeMapper;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image viewer, reached from the main screen: actMain starts, the storage
 * permission is allowed, and the viewer is opened on files made here (PNG, JPEG, animated GIF,
 * a folder, a zip/cbz).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ImageViewerTest
{
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] image(int w, int h, int color, Bitmap.CompressFormat format) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, 100, out);
        return out.toByteArray();
    }

    private static File zip(String name, int pages, int w, int h) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < pages; i++) {
                zo.putNextEntry(new ZipEntry((i < 2 ? "a/" : "b/") + (i + 1) + ".png"));
                zo.write(image(w, h, COLORS[i % 4], Bitmap.CompressFormat.PNG));
                zo.closeEntry();
            }
        }
        return file;
    }

    /** Writes a 20x30 picture of one colour into the folder, which is made when missing. */
    static File picture(File dir, String name, int color, Bitmap.CompressFormat format) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(file)) {
            o.write(image(20, 30, color, format));
        }
        return file;
    }

    /** Opens the view options on the page with the tab of this index. */
    private static void optionTab(ImageViewActivity a, int tab) {
        a.btnOptionViewClick(null);
        idle();
        selectTab(a, tab);
    }

    private static void selectTab(ImageViewActivity a, int tab) {
        ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.tabOption_image)).getTabAt(tab).select();
        idle();
    }

    /** Turns past the first or last page, accepts the open dialog when it asks, and waits. */
    private static TEzViewImage turnPastEnd(ImageViewActivity a, boolean next) throws Exception {
        viewer(a).turnPage(next);
        idle();
        if (a.findViewById(R.id.layerDialog).getVisibility() == View.VISIBLE) {
            a.onDialog_MainClick(null);
        }
        return waitLoaded(a);
    }

    /** Starts the main screen as a person does, then the viewer as actMain starts it. */
    private static ImageViewActivity open(File file) throws Exception {
        Activity main = Robolectric.buildActivity(actMain.class).setup().get();
        // The settings are static and outlive a test: start each one from the defaults.
        ViewerFacade.setSplitType(ZoomMode.AUTO);
        ViewerFacade.setTwoPageMode(false);
        ViewerFacade.setViewRight(false);
        ViewerFacade.clearEffects();
        ViewerFacade.setAniGif(file.getName().endsWith(".gif"));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        idle();
        Intent intent = new Intent(main, ImageViewActivity.class).putExtra("file", file.getPath());
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        waitLoaded(viewer);
        return viewer;
    }

    /** The file is read on the viewer's worker thread; its result comes back to the main looper. */
    private static TEzViewImage waitLoaded(ImageViewActivity a) throws Exception {
        TEzViewImage v = a.findViewById(R.id.EzViewImg);
        String before = v.getFileName();
        for (int i = 0; i < 200 && (v.isLoading() || v.getPageMax() == 0 || v.getFileName().equals(before)); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        return v;
    }

    private static TEzViewImage viewer(ImageViewActivity a) {
        return a.findViewById(R.id.EzViewImg);
    }

    private static int centerPixel(View v) {
        Bitmap out = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(out));
        return out.getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    // An archive opens with its page count; its contents list opens the chosen entry, and the
    // reverse button turns the order round on the same image.
    @Test
    public void archiveOpensWithContentsAndReverse() throws Exception {
        ImageViewActivity a = open(zip("comic.cbz", 3, 20, 30));
        TEzViewImage v = viewer(a);
        assertEquals(3, v.getPageMax());
        assertEquals("/3", ((TextView) a.findViewById(R.id.txtPageMax_Image)).getText().toString());
        String title = ((TextView) a.findViewById(R.id.txtFileName_TitleBar)).getText().toString();
        assertTrue(title, title.contains("comic.cbz"));

        a.btnFileListClick(null);
        idle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, list.getListView().getCount());
        shadowOf(list).clickOnItem(2);
        v = waitLoaded(a);
        assertEquals(2, v.getPage());
        assertEquals(COLORS[2], centerPixel(v));

        a.btnOption_Zip_ReverseClick(null);
        assertEquals(0, v.getPage());
        assertEquals(COLORS[2], centerPixel(v));
    }

    // A folder shows its images (JPEG and PNG) as pages, in name order.
    @Test
    public void folderShowsItsImagesAsPages() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "pics");
        picture(dir, "10.png", Color.RED, Bitmap.CompressFormat.PNG);
        picture(dir, "9.jpg", Color.BLUE, Bitmap.CompressFormat.JPEG);
        ImageViewActivity a = open(dir);
        TEzViewImage v = viewer(a);
        assertEquals(2, v.getPageMax());
        int first = centerPixel(v);
        assertTrue(Color.blue(first) > 200 && Color.red(first) < 50);
    }

    // The next button, the volume key and a tap on the right turn one page each; the page
    // field and the seek bar follow.
    @Test
    public void pagesTurnByButtonKeyAndTap() throws Exception {
        ImageViewActivity a = open(zip("book.zip", 4, 20, 30));
        TEzViewImage v = viewer(a);
        a.findViewById(R.id.btnPageNext).performClick();
        assertEquals(1, v.getPage());
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(2, v.getPage());
        tap(v, v.getWidth() * 0.9f, v.getHeight() * 0.9f);
        assertEquals(3, v.getPage());
        idle();
        assertEquals("4", ((TextView) a.findViewById(R.id.edPageMove_Image)).getText().toString());
    }

    // Past the last page the next image of the folder opens (after the open-next dialog
    // when the setting asks for it).
    @Test
    public void lastPageOpensNextFileOfTheFolder() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "next");
        picture(dir, "b.png", Color.GREEN, Bitmap.CompressFormat.PNG);
        ImageViewActivity a = open(picture(dir, "a.png", Color.RED, Bitmap.CompressFormat.PNG));
        TEzViewImage v = turnPastEnd(a, true);
        assertTrue(v.getFileName().contains("b.png"));
        assertEquals(Color.GREEN, centerPixel(v));
    }

    // Split mode shows a wide page in two halves, one step each; two-page mode shows two
    // pages side by side and steps by two.
    @Test
    public void splitAndTwoPageSpreads() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "wide.zip");
        try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(file))) {
            zo.putNextEntry(new ZipEntry("1.png"));
            Bitmap b = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.RED);
            for (int x = 30; x < 60; x++) {
                for (int y = 0; y < 20; y++) {
                    b.setPixel(x, y, Color.BLUE);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            zo.write(out.toByteArray());
            zo.closeEntry();
            for (int i = 2; i <= 4; i++) {
                zo.putNextEntry(new ZipEntry(i + ".png"));
                zo.write(image(20, 30, COLORS[i - 1], Bitmap.CompressFormat.PNG));
                zo.closeEntry();
            }
        }
        ImageViewActivity a = open(file);
        TEzViewImage v = viewer(a);
        a.onSplitModeClick(null);
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(Color.RED, centerPixel(v));
        v.turnPage(true);
        assertEquals(0, v.getPage());
        assertEquals(Color.BLUE, centerPixel(v));
        v.turnPage(true);
        assertEquals(1, v.getPage());

        a.onSplitModeClick(null);
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
        v.turnPage(true);
        assertEquals(3, v.getPage());
    }

    // The first two-page mode pairs pages from the first, the second shows it alone.
    @Test
    public void twoPageModesPairFromFirstOrSecond() throws Exception {
        ImageViewActivity a = open(zip("spread.zip", 4, 20, 30));
        TEzViewImage v = viewer(a);
        a.onSplitModeClick(null);
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
        a.btnTwoPageMode1Click(null);
        v.turnPage(true);
        assertEquals(2, v.getPage());
        v.setPage(0);
        a.btnTwoPageMode2Click(null);
        v.turnPage(true);
        assertEquals(1, v.getPage());
        v.turnPage(true);
        assertEquals(3, v.getPage());
    }

    // An effect changes what is drawn, and "no effects" brings the page back.
    @Test
    public void effectsChangeTheDrawnPage() throws Exception {
        ImageViewActivity a = open(zip("fx.zip", 1, 20, 30));
        TEzViewImage v = viewer(a);
        assertEquals(Color.RED, centerPixel(v));
        a.btnOptEffect_ReverseClick(null);
        assertEquals(Color.CYAN, centerPixel(v));
        a.btnOptEffect_NoneClick(null);
        assertEquals(Color.RED, centerPixel(v));
    }

    // The effects turned on are drawn again when the file is opened anew, gamma too.
    @Test
    public void effectsSurviveReopening() throws Exception {
        ImageViewActivity a = open(zip("gamma.zip", 1, 20, 30));
        a.btnOptEffect_GrayClick(null);
        a.btnOptEffect_GammaClick(null);
        int shown = centerPixel(viewer(a));
        a.finish();
        ImageViewActivity again = Robolectric.buildActivity(ImageViewActivity.class, a.getIntent()).setup().get();
        assertEquals(shown, centerPixel(waitLoaded(again)));
    }

    // An animated GIF plays when animation is on, and stands still when it is off.
    @Test
    public void animatedGifPlays() throws Exception {
        File gif = new File(Environment.getExternalStorageDirectory(), "anim.gif");
        // two 4x4 frames, red then blue, 100 ms each
        byte[] data = {71, 73, 70, 56, 57, 97, 4, 0, 4, 0, -15, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1,
                33, -1, 11, 78, 69, 84, 83, 67, 65, 80, 69, 50, 46, 48, 3, 1, 0, 0, 0,
                33, -7, 4, 0, 10, 0, 0, 0, 44, 0, 0, 0, 0, 4, 0, 4, 0, 0, 2, 10, 4, 8, 16, 32, 64, -128, 0, 1, 2, 5, 0,
                33, -7, 4, 0, 10, 0, 0, 0, 44, 0, 0, 0, 0, 4, 0, 4, 0, 0, 2, 10, 76, -104, 48, 97, -62, -124, 9, 19, 38, 5, 0,
                59};
        try (FileOutputStream o = new FileOutputStream(gif)) {
            o.write(data);
        }
        ImageViewActivity a = open(gif);
        TEzViewImage v = viewer(a);
        int first = centerPixel(v);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(110));
        assertNotEquals(first, centerPixel(v));
        // Turned off, the viewer closes and the main screen opens the file again, standing still.
        optionTab(a, 0);
        a.findViewById(R.id.chkImageAni).performClick();
        idle();
        assertTrue(a.isFinishing());
        Intent again = shadowOf(a).getNextStartedActivity();
        v = waitLoaded(Robolectric.buildActivity(ImageViewActivity.class, again).setup().get());
        first = centerPixel(v);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(110));
        assertEquals(first, centerPixel(v));
    }

    // The slide show turns the page after the slide time.
    @Test
    public void slideShowTurnsPages() throws Exception {
        ImageViewActivity a = open(zip("slides.zip", 3, 20, 30));
        TEzViewImage v = viewer(a);
        a.btnImageView_Side_AutoScrollClick(null);
        assertTrue(v.isAutoScrolling());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(v.getAutoScrollTime() + 50));
        assertEquals(1, v.getPage());
        // Its options: one step adds a second to the slide time.
        int time = v.getAutoScrollTime();
        a.btnImageView_Side_AutoScroll_OptionClick(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSlider_ValueInc).performClick();
        assertEquals(time + 1000, v.getAutoScrollTime());
        assertEquals(time + 1000, ViewerFacade.getAutoScrollTime());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSlider_ValueDec).performClick();
    }

    // The folder list offers the files beside the open image and opens the chosen one.
    @Test
    public void folderListOpensASibling() throws Exception {
        File archive = zip("albums/b.zip", 1, 20, 30);
        ImageViewActivity a = open(picture(archive.getParentFile(), "a.png", Color.BLUE, Bitmap.CompressFormat.PNG));
        a.btnFolderListClick(null);
        idle();
        android.widget.ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, lv.getCount());
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        TEzViewImage v = waitLoaded(a);
        assertTrue(v.getFileName(), v.getFileName().contains("b.zip"));
        assertEquals(COLORS[0], centerPixel(v));
    }

    // A bookmark keeps the page; capture saves the shown page as a picture.
    @Test
    public void bookmarkAndCapture() throws Exception {
        ImageViewActivity a = open(zip("marks.zip", 3, 20, 30));
        viewer(a).setPage(1);
        a.onBookmark_AddClick(null);
        String[] marks = ViewerFacade.getBookmarkPaths();
        assertTrue(marks.length > 0 && marks[marks.length - 1].contains("marks.zip"));

        a.btnCaptureClick(null);
        idle();
        File dir = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        assertTrue(new File(dir, "marks_2.png").isFile());
        assertEquals(a.getString(R.string.msg_capture_ok), ShadowToast.getTextOfLatestToast());
    }

    // Rotation turns the page a quarter; right-to-left reading turns on a tap at the left.
    @Test
    public void rotationAndReadingDirection() throws Exception {
        ImageViewActivity a = open(zip("rtl.zip", 3, 20, 30));
        TEzViewImage v = viewer(a);
        a.btnRotate_RightClick(null);
        assertEquals(90, ViewerFacade.getViewRotate());
        // Two turns left stand upside down, which inverse turns back.
        a.btnRotate_NoneClick(null);
        a.btnRotate_LeftClick(null);
        a.btnRotate_LeftClick(null);
        assertEquals(180, ViewerFacade.getViewRotate());
        a.btnRotate_InverseClick(null);
        assertEquals(0, ViewerFacade.getViewRotate());
        a.onSplitDirectClick(null);
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        tap(v, v.getWidth() * 0.1f, v.getHeight() * 0.9f);
        assertEquals(1, v.getPage());
    }

    // The chosen background colour reaches the viewer.
    @Test
    public void backColourIsApplied() throws Exception {
        ImageViewActivity a = open(zip("look.zip", 1, 20, 30));
        TEzViewImage v = viewer(a);
        a.onBackColorClick(null);
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        assertEquals(Color.WHITE, Color.parseColor(v.getBackColor()));
        a.onBackColorClick(null);
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    }

    // The page field (Enter) and the seek bar move to the page given.
    @Test
    public void pageFieldAndSeekBarMove() throws Exception {
        ImageViewActivity a = open(zip("seek.zip", 4, 20, 30));
        TEzViewImage v = viewer(a);
        EditText field = a.findViewById(R.id.edPageMove_Image);
        field.setText("3");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(2, v.getPage());
        SeekBar seek = a.findViewById(R.id.seekPageMove_Image);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1, true);
        assertEquals(1, v.getPage());
    }

    // Before the first page the previous image of the folder opens.
    @Test
    public void firstPageOpensPreviousFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "prev");
        picture(dir, "a.png", Color.RED, Bitmap.CompressFormat.PNG);
        ImageViewActivity a = open(picture(dir, "b.png", Color.GREEN, Bitmap.CompressFormat.PNG));
        TEzViewImage v = turnPastEnd(a, false);
        assertTrue(v.getFileName().contains("a.png"));
    }

    // Media buttons turn pages and start the slide show.
    @Test
    public void mediaButtonsTurnPagesAndSlideShow() throws Exception {
        ViewerFacade.setImageBtNext(ButtonTypeMapper.PAGE_NEXT);
        ViewerFacade.setImageBtPlay(ButtonTypeMapper.AUTO_SCROLL);
        ImageViewActivity a = open(zip("media.zip", 3, 20, 30));
        TEzViewImage v = viewer(a);
        a.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals(1, v.getPage());
        a.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(v.isAutoScrolling());
    }

    // The home-screen shortcut is pinned for the shown file.
    @Test
    public void shortcutIsPinned() throws Exception {
        ImageViewActivity a = open(zip("pin.zip", 1, 20, 30));
        a.btnShortCutClick(null);
        idle();
        ShortcutManager sm = a.getSystemService(ShortcutManager.class);
        assertEquals("pin", sm.getPinnedShortcuts().get(0).getShortLabel().toString());
    }

    // The option pages are opened as a person does; the margin button and the brightness
    // bar on them change the viewer and the window.
    @Test
    public void marginAndBrightnessFromOptionPages() throws Exception {
        ImageViewActivity a = open(zip("margin.zip", 1, 20, 30));
        TEzViewImage v = viewer(a);
        optionTab(a, 1);
        int left = v.getMarginLeft();
        a.findViewById(R.id.btnMarginLeftInc_Image).performClick();
        assertEquals(left + 1, v.getMarginLeft());
        selectTab(a, 3);
        if (!ViewerFacade.isScreenBrightUse()) {
            a.findViewById(R.id.chkBrightUse_Image).performClick();
        }
        SeekBar seek = a.findViewById(R.id.seekScreenBright_Image);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30, true);
        assertEquals(30, ViewerFacade.getScreenBright(a));
        assertEquals(0.3f, a.getWindow().getAttributes().screenBrightness, 0.02f);
    }

    // With page shuffle on, the slide show never stays on a page and does not go in order.
    @Test
    public void shuffledSlideShowLeavesOrder() throws Exception {
        ImageViewActivity a = open(zip("shuffle.zip", 20, 8, 8));
        TEzViewImage v = viewer(a);
        optionTab(a, 3);
        if (!ViewerFacade.isShufflePage()) {
            a.findViewById(R.id.chkImageSufflePage).performClick();
        }
        a.btnImageView_Side_AutoScrollClick(null);
        int inOrder = 0;
        for (int i = 0; i < 6; i++) {
            int before = v.getPage();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(v.getAutoScrollTime() + 50));
            assertNotEquals(before, v.getPage());
            inOrder += v.getPage() == before + 1 ? 1 : 0;
        }
        assertTrue(inOrder < 6);
        a.findViewById(R.id.chkImageSufflePage).performClick();
    }

    // With a page transition on, the new page slides in from the side.
    @Test
    public void pageTransitionSlidesIn() throws Exception {
        ImageViewActivity a = open(zip("slide.zip", 2, 20, 30));
        TEzViewImage v = viewer(a);
        ViewerFacade.setImagePageAni(1);
        a.findViewById(R.id.btnPageNext).performClick();
        assertNotEquals(COLORS[1], centerPixel(v));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(COLORS[1], centerPixel(v));
        ViewerFacade.setImagePageAni(0);
    }

    // A tap zone set to delete asks first; OK deletes the shown file.
    @Test
    public void deleteZoneAsksThenDeletes() throws Exception {
        File file = zip("gone.zip", 1, 20, 30);
        ImageViewActivity a = open(file);
        TEzViewImage v = viewer(a);
        ViewerFacade.setImagePageMove(7); // PageTransition.USER_TOUCH: the user's own zones
        ViewerFacade.setTouchActionValue(com.alvario.ezlib.FileKind.IMAGE, 0, 0, com.alvario.easyview.ezview.ViewAction.FILE_DELETE.getValue());
        tap(v, v.getWidth() * 0.1f, v.getHeight() * 0.1f);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(!file.exists());
        ViewerFacade.setImagePageMove(0);
    }

    // JPEG files show; with file shuffle on, the next files of the folder come in a
    // shuffled order, each once.
    @Test
    public void shuffledFilesOfJpegs() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "jpegs");
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < 10; i++) {
            names.add(picture(dir, i + ".jpg", COLORS[i % 4], Bitmap.CompressFormat.JPEG).getName());
        }
        ImageViewActivity a = open(new File(dir, "0.jpg"));
        TEzViewImage v = viewer(a);
        int p = centerPixel(v);
        assertTrue(Integer.toHexString(p), Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60);
        optionTab(a, 3);
        a.findViewById(R.id.chkImageSuffle).performClick();
        ViewerFacade.setFileNextAction(com.alvario.easyview.settings.ConfirmPolicy.NO_ASK);
        java.util.List<String> seen = new java.util.ArrayList<>();
        for (String shown = v.getFileName(); ; shown = v.getFileName()) {
            v.turnPage(true);
            idle();
            v = waitLoaded(a);
            if (v.getFileName().equals(shown)) break;
            seen.add(new File(com.alvario.ezlib.CacheFileHelper.parse(v.getFileName()).getPath()).getName());
        }
        assertEquals(seen.size(), new java.util.HashSet<>(seen).size());
        assertNotEquals(names.subList(1, names.size()), seen);
        a.findViewById(R.id.chkImageSuffle).performClick();
    }

    // History shows the share of pages read: page 3 of a 4-page archive, a picture whole.
    @Test
    public void historyShowsTheShareOfPagesRead() throws Exception {
        File sd = MainScreen.storage();
        File picture = picture(sd, "p1.png", Color.RED, Bitmap.CompressFormat.PNG);
        File comic = zip("comic.zip", 4, 20, 30);
        actMain main = MainScreen.start();
        for (File file : new File[] {picture, comic}) {
            MainScreen.tapRow(main, R.id.lvFile_File, file.getAbsolutePath());
            org.robolectric.android.controller.ActivityController<ImageViewActivity> a =
                    Robolectric.buildActivity(ImageViewActivity.class, MainScreen.started(main)).setup();
            waitLoaded(a.get()).setPage(2);
            idle();
            a.pause().stop().destroy();
        }
        MainScreen.click(main, R.id.btnToolBar_History);
        android.widget.ExpandableListView history = main.findViewById(R.id.lvFile_His);
        float[] shares = {75f, 100f};
        for (int i = 0; i < 2; i++) {
            assertEquals(String.format(java.util.Locale.getDefault(), "%.1f%%", shares[i]),
                    ((TextView) history.getChildAt(i).findViewById(R.id.txtFileSize_Group)).getText().toString());
        }
    }

    // A row of the bookmark list, labelled with its page, opens its file at the kept page.
    @Test
    public void bookmarkListJumps() throws Exception {
        ImageViewActivity a = open(zip("jump.zip", 3, 20, 30));
        TEzViewImage v = viewer(a);
        a.onBookmark_AddClick(null);
        v.setPage(2);
        a.onBookmark_AddClick(null);
        v.setPage(0);
        a.onBookmark_ListClick(null);
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        int last = d.getListView().getCount() - 1;
        assertEquals("jump.zip 1/3", d.getListView().getItemAtPosition(last - 1));
        assertEquals("jump.zip 3/3", d.getListView().getItemAtPosition(last));
        d.getListView().performItemClick(null, last, last);
        v = waitLoaded(a);
        for (int i = 0; i < 50 && v.getPage() != 2; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(2, v.getPage());
    }
}

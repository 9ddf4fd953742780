package com.alvario.easyview;

import static com.alvario.easyview.TextViewerTest.idle;
import static com.alvario.easyview.TextViewerTest.open;
import static com.alvario.easyview.TextViewerTest.pickDialogItem;
import static com.alvario.easyview.TextViewerTest.view;
import static com.alvario.easyview.TextViewerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.settings.ButtonTypeMapper;
import com.alvario.easyview.settings.MediaSessionController;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** What a person does in an open text file: pages, finds, bookmarks, reads aloud, styles, deletes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TextViewerJobsTest
{
    private static final String LINE = "The quick brown fox jumps over the lazy dog near the river bank";

    private ActivityController<actViewText> viewer;
    private TEzViewText view;

    private File openBook(String name) throws Exception
    {
        File file = write(name, LINE, "UTF-8");
        viewer = open(file);
        view = view(viewer);
        // Sound on, as reading aloud needs: a muted music stream keeps it silent.
        ((android.media.AudioManager) viewer.get().getSystemService(android.content.Context.AUDIO_SERVICE))
                .setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 5, 0);
        return file;
    }

    @Test
    public void pagesByKeysButtonsAndField() throws Exception
    {
        openBook("paging.txt");
        assertEquals(0, view.getPage());
        viewer.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        assertEquals(1, view.getPage());
        viewer.get().findViewById(R.id.btnPageNext).performClick();
        idle();
        assertEquals(2, view.getPage());
        viewer.get().findViewById(R.id.btnPagePrev).performClick();
        idle();
        assertEquals(1, view.getPage());
        EditText field = viewer.get().findViewById(R.id.edPageMove_Text);
        field.setText("4");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertTrue(view.getPage() > 1);
        android.widget.SeekBar seek = viewer.get().findViewById(R.id.seekPageMove_Text);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 0, true);
        idle();
        assertEquals(0, view.getPage());
    }

    @Test
    public void tapTurnsThePage() throws Exception
    {
        openBook("tap.txt");
        // A tap in the lower zone turns forward (the default top/bottom page move).
        tap(0.5f, 0.9f);
        assertEquals(1, view.getPage());
    }

    /** Writes an EPUB (a zip) of these entries, names and contents in turn, beside the texts. */
    private static File epub(String name, Object... entries) throws Exception
    {
        File epub = new File(write("x.txt", LINE, "UTF-8").getParentFile(), name);
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(epub)))
        {
            for (int i = 0; i < entries.length; i += 2)
            {
                out.putNextEntry(new java.util.zip.ZipEntry((String) entries[i]));
                out.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : entries[i + 1].toString().getBytes("UTF-8"));
            }
        }
        return epub;
    }

    @Test
    public void epubContentsListOpensAChapter() throws Exception
    {
        File epub = epub("book.epub",
                "mimetype", "application/epub+zip",
                "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
                "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata/><manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
                "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap><navPoint id=\"n1\"><navLabel><text>One</text></navLabel><content src=\"c1.xhtml\"/></navPoint><navPoint id=\"n2\"><navLabel><text>Two</text></navLabel><content src=\"c2.xhtml\"/></navPoint></navMap></ncx>",
                "OEBPS/c1.xhtml", "<html><body><p>Chapter one " + LINE + "</p></body></html>",
                "OEBPS/c2.xhtml", "<html><body><p>Chapter two " + LINE + "</p></body></html>");
        viewer = open(epub);
        view = view(viewer);
        viewer.get().btnFileListClick(null);
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(d);
        pickDialogItem(d.getListView().getAdapter().getCount() - 1);
        // The chapter is read as text, its HTML tags gone.
        assertTrue(view.getLineText_Bookmark(), view.getLineText_Bookmark().contains("Chapter two"));
        assertFalse(view.getLineText_Bookmark(), view.getLineText_Bookmark().contains("<p>"));
    }

    @Test
    public void mediaButtonsTurnPages() throws Exception
    {
        openBook("media.txt");
        ViewerFacade.setTextBtNext(ButtonTypeMapper.PAGE_NEXT);
        assertTrue(MediaSessionController.dispatchKey(KeyEvent.KEYCODE_MEDIA_NEXT, null));
        idle();
        assertEquals(1, view.getPage());
    }

    @Test
    public void nextFileAsksThenOpens() throws Exception
    {
        openBook("a1.txt");
        File next = write("a2.txt", "Second file " + LINE, "UTF-8");
        viewer.get().moveFile(true);
        idle();
        assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.layerDialog).getVisibility());
        viewer.get().onDialog_MainClick(null);
        idle();
        assertTrue(view.getFileName(), view.getFileName().startsWith(next.getAbsolutePath()));
    }

    @Test
    public void folderListOpensASibling() throws Exception
    {
        openBook("b1.txt");
        File other = write("b2.txt", "Other file " + LINE, "UTF-8");
        viewer.get().btnFolderListClick(null);
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        int at = -1;
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
            if (String.valueOf(d.getListView().getAdapter().getItem(i)).contains("b2.txt")) at = i;
        assertTrue(at >= 0);
        pickDialogItem(at);
        assertTrue(view.getFileName(), view.getFileName().startsWith(other.getAbsolutePath()));
    }

    @Test
    public void findsFirstNextAndPrevious() throws Exception
    {
        openBook("find.txt");
        viewer.get().btnFind_TextClick(null);
        ((EditText) viewer.get().findViewById(R.id.edFindText)).setText("bank 40");
        viewer.get().btnTextFindClick(null);
        idle();
        int first = view.getRow();
        assertTrue(first > 0);
        ((EditText) viewer.get().findViewById(R.id.edFindText)).setText("river");
        viewer.get().btnTextFindNextClick(null);
        idle();
        assertTrue(view.getRow() >= first);
        viewer.get().btnTextFindPrevClick(null);
        viewer.get().btnTextFindPrevClick(null);
        idle();
        assertTrue(view.getRow() < first + 1);
    }

    @Test
    public void bookmarkAddListAndJump() throws Exception
    {
        // Short rows, so two bookmarks in the file are told apart by the text they keep of their place.
        File file = write("mark.txt", "Row", "UTF-8");
        viewer = open(file);
        view = view(viewer);
        viewer.get().onBookmark_AddClick(null);
        view.setPage(1);
        idle();
        int row = view.getRow();
        String top = view.getLineText(row, false, false).trim();
        viewer.get().onBookmark_AddClick(null);
        assertEquals(viewer.get().getString(R.string.msg_bookmark_add_ok), ShadowToast.getTextOfLatestToast());
        view.setPage(0);
        idle();
        viewer.get().onBookmark_ListClick(null);
        idle();
        android.widget.ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        int at = -1;
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).toString().contains("mark.txt") && items.getItem(i).toString().contains(top)) at = i;
        assertTrue(top, at >= 0);
        pickDialogItem(at);
        idle();
        assertTrue(view.getFileName().startsWith(file.getAbsolutePath()));
        assertEquals(row, view.getRow());
    }

    @Test
    public void readsAloudPausesResumesAndStops() throws Exception
    {
        openBook("tts.txt");
        ViewerFacade.setTtsLangSelect(false);
        viewer.get().btnTTSClick(null);
        idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertTrue(shadowOf(tts).getLastSpokenText(), shadowOf(tts).getLastSpokenText().contains("quick brown fox"));
        assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.txtTTS_TitleBar).getVisibility());
        // The shadow ends each chunk at once, so the pause falls between two chunks: none follows.
        viewer.get().btnTTS_PauseClick(null);
        int spoken = shadowOf(tts).getSpokenTextList().size();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(spoken, shadowOf(tts).getSpokenTextList().size());
        assertEquals(viewer.get().getString(R.string.msg_tts_pause), ShadowToast.getTextOfLatestToast());
        viewer.get().btnTTS_PauseClick(null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(viewer.get().getString(R.string.msg_tts_resume), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(tts).getSpokenTextList().size() > spoken);
        viewer.get().btnTTSClick(null);
        idle();
        assertEquals(viewer.get().getString(R.string.msg_tts_stop), ShadowToast.getTextOfLatestToast());
        assertNotEquals(View.VISIBLE, viewer.get().findViewById(R.id.txtTTS_TitleBar).getVisibility());
    }

    /** With "stop on a phone call" on, a call taking the audio focus pauses reading, and resume reads on. */
    @Test
    public void aPhoneCallPausesReadingWhenAsked() throws Exception
    {
        openBook("call.txt");
        ViewerFacade.setTtsLangSelect(false);
        android.media.AudioManager audio = (android.media.AudioManager) viewer.get().getApplicationContext().getSystemService(android.content.Context.AUDIO_SERVICE);
        for (boolean stopTel : new boolean[] {false, true})
        {
            ViewerFacade.setTtsStopTel(stopTel);
            viewer.get().btnTTSClick(null);
            idle();
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            idle();
            org.robolectric.shadows.ShadowAudioManager.AudioFocusRequest call = shadowOf(audio).getLastAudioFocusRequest();
            if (!stopTel)
            {
                // Off: reading holds no audio focus, so a call leaves it going.
                assertNull(call);
                viewer.get().btnTTSClick(null);
                idle();
                continue;
            }
            call.listener.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            idle();
            assertEquals(viewer.get().getString(R.string.msg_tts_pause), ShadowToast.getTextOfLatestToast());
            int spoken = shadowOf(tts).getSpokenTextList().size();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            assertEquals(spoken, shadowOf(tts).getSpokenTextList().size());
            viewer.get().btnTTS_PauseClick(null);
            idle();
            assertTrue(shadowOf(tts).getSpokenTextList().size() > spoken);
        }
        ViewerFacade.setTtsStopTel(false);
    }

    @Test
    public void ttsOptionsDialogShows() throws Exception
    {
        openBook("ttsopt.txt");
        viewer.get().btnTextView_Side_TTS_OptionClick(null);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Ticking "stop on phone call" stores the setting the option screen writes for it.
        java.util.ArrayList<View> boxes = new java.util.ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(boxes,
                viewer.get().getString(R.string.tts_stop_tel), View.FIND_VIEWS_WITH_TEXT);
        boolean before = ViewerFacade.isTtsStopTel();
        boxes.get(0).performClick();
        assertEquals(!before, ViewerFacade.isTtsStopTel());
        boxes.get(0).performClick();
        assertEquals(before, ViewerFacade.isTtsStopTel());
    }

    @Test
    public void autoScrollStartsAndStops() throws Exception
    {
        openBook("scroll.txt");
        // Not idled while it runs: the looper would scroll it to the end at once.
        viewer.get().btnTextView_Side_AutoScrollClick(null);
        assertTrue(view.isAutoScrolling());
        viewer.get().btnTextView_Side_AutoScrollClick(null);
        assertFalse(view.isAutoScrolling());
        // Its options are the text viewer's own: one step adds a second to the scroll time.
        int time = ViewerFacade.getAutoScrollTimeText();
        assertEquals(time, view.getAutoScrollTime());
        viewer.get().btnTextView_Side_AutoScroll_OptionClick(null);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSlider_ValueInc).performClick();
        assertEquals(time + 1000, view.getAutoScrollTime());
        assertEquals(time + 1000, ViewerFacade.getAutoScrollTimeText());
    }

    @Test
    public void appearanceChangesTheLayout() throws Exception
    {
        openBook("look.txt");
        float size = ViewerFacade.getFontSize();
        TextViewerTest.optionTab(viewer, 1);
        for (int i = 0; i < 10; i++) viewer.get().btnOptFontSizeIncClick(null);
        idle();
        idle();
        assertTrue(ViewerFacade.getFontSize() > size);
        assertEquals(ViewerFacade.getFontSize(), view.getFontSize(), 0.01f);
        assertTrue(((android.widget.TextView) viewer.get().findViewById(R.id.txtFontSize)).getText().toString().contains(String.valueOf((int) view.getFontSize())));
        viewer.get().btnOptColor_WhiteClick(null);
        idle();
        String back = view.getBackImageColor();
        viewer.get().btnOptColor_BlackClick(null);
        idle();
        assertNotEquals(back, view.getBackImageColor());
        viewer.get().btnOptColor_UserTextClick(null);
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.SeekBar red = picker.findViewById(R.id.seekBar_Red);
        // The fields show the starting colour.
        assertEquals(String.valueOf(red.getProgress()), ((EditText) picker.findViewById(R.id.edColor_Red)).getText().toString());
        shadowOf(red).getOnSeekBarChangeListener().onProgressChanged(red, 255, true);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0xFF, android.graphics.Color.red(android.graphics.Color.parseColor(ViewerFacade.getTextColor())));
        android.graphics.Typeface before = view.getPaint().getTypeface();
        TextViewerTest.optionTab(viewer, 2);
        viewer.get().findViewById(R.id.rgFont_NaMyungjo).performClick();
        idle();
        assertEquals(1, ViewerFacade.getFontType());
        assertNotEquals(before, view.getPaint().getTypeface());
    }

    @Test
    public void deletesTheCurrentFileAndExits() throws Exception
    {
        File file = openBook("gone.txt");
        view.sendRootMessage(2403);
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        viewer.get().onDialog_ButtonExitClick(null);
        idle();
        assertTrue(viewer.get().isFinishing());
    }

    @Test
    public void previousFileAsksThenOpens() throws Exception
    {
        File prev = write("c1.txt", "First file " + LINE, "UTF-8");
        openBook("c2.txt");
        viewer.get().moveFile(false);
        idle();
        assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.layerDialog).getVisibility());
        viewer.get().onDialog_MainClick(null);
        idle();
        assertTrue(view.getFileName(), view.getFileName().startsWith(prev.getAbsolutePath()));
    }

    @Test
    public void hanjaAndKanaConversion() throws Exception
    {
        openBook("hanja.txt");
        char han = '\uF900', kana = '\u30AB';
        TextViewerTest.optionTab(viewer, 4);
        viewer.get().findViewById(R.id.chkChangeHanja).performClick();
        viewer.get().findViewById(R.id.chkChangeJapan).performClick();
        idle();
        assertTrue(ViewerFacade.isChangeHanja());
        assertTrue(ViewerFacade.isChangeJapan());
        assertNotEquals(han, view.convertChar(han));
        assertNotEquals(kana, view.convertChar(kana));
    }

    /** With "keep the screen on" off, reading lets the screen sleep, also after a pause. */
    @Test
    public void theScreenMaySleepWithKeepScreenOff() throws Exception
    {
        ViewerFacade.setKeepScreen(null, 0);
        openBook("sleep.txt");
        viewer.pause().resume();
        assertEquals(0, viewer.get().getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void brightnessSetsTheWindow() throws Exception
    {
        openBook("bright.txt");
        TextViewerTest.optionTab(viewer, 4);
        if (!ViewerFacade.isScreenBrightUse()) viewer.get().findViewById(R.id.chkBrightUse_Text).performClick();
        android.widget.SeekBar seek = viewer.get().findViewById(R.id.seekScreenBright_Text);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30, true);
        assertEquals(0.3f, viewer.get().getWindow().getAttributes().screenBrightness, 0.01f);
    }

    @Test
    public void verticalWritingRelaysTheText() throws Exception
    {
        openBook("vert.txt");
        int lines = view.getPageLine();
        TextViewerTest.optionTab(viewer, 4);
        viewer.get().onVertModeClick(null);
        pickDialogItem(2);
        assertEquals(com.alvario.ezlib.WritingMode.VERT_RTL, ViewerFacade.getViewVertical());
        assertEquals(ViewerFacade.getViewVertical(), view.getVerticalMode());
        assertNotEquals(lines, view.getPageLine());
        ViewerFacade.setViewVertical(com.alvario.ezlib.WritingMode.HORZ);
    }

    @Test
    public void twoColumnsTurnTwoPagesAStep() throws Exception
    {
        openBook("split.txt");
        TextViewerTest.optionTab(viewer, 0);
        viewer.get().findViewById(R.id.chkSplitScreen).performClick();
        idle();
        assertTrue(view.getSplitScreen());
        viewer.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        assertEquals(2, view.getPage());
        ViewerFacade.setScreenSplit(false);
    }

    /** In two columns the touch zones lie over the whole view, as in one column. */
    @Test
    public void twoColumnTouchZonesSpanTheView() throws Exception
    {
        openBook("zones.txt");
        TextViewerTest.optionTab(viewer, 0);
        viewer.get().findViewById(R.id.chkSplitScreen).performClick();
        View options = viewer.get().findViewById(R.id.layerTextViewOption);
        options.setVisibility(View.GONE);
        ViewerFacade.setPageMove(7);   // by touch zones: options panel, nothing, settings screen across the middle row
        tap(0.2f, 0.5f);
        assertEquals(View.VISIBLE, options.getVisibility());
        options.setVisibility(View.GONE);
        tap(0.5f, 0.5f);
        assertNull(shadowOf(viewer.get()).getNextStartedActivity());
        tap(0.8f, 0.5f);
        assertEquals(actOption.class.getName(), shadowOf(viewer.get()).getNextStartedActivity().getComponent().getClassName());
        ViewerFacade.setPageMove(2);   // left and right turn back and forward
        tap(0.65f, 0.5f);
        assertEquals(2, view.getPage());
        tap(0.35f, 0.5f);
        assertEquals(0, view.getPage());
        ViewerFacade.setPageMove(0);
        ViewerFacade.setScreenSplit(false);
    }

    /** Taps the view at these shares of its width and height. */
    private void tap(float across, float down) throws Exception
    {
        float x = view.getWidth() * across, y = view.getHeight() * down;
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A setting changed in the viewer outlives page turns, is in the settings file after closing, and shows on reopening. */
    @Test
    public void changedSettingsSurvivePageTurnsAndReopening() throws Exception
    {
        File file = openBook("kept.txt");
        viewer.pause().resume();   // the settings file is written, as on any start after the first
        TextViewerTest.optionTab(viewer, 0);
        viewer.get().findViewById(R.id.chkSplitScreen).performClick();
        viewer.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        assertTrue(ViewerFacade.isScreenSplit());
        viewer.pause().stop().destroy();
        String saved = new String(java.nio.file.Files.readAllBytes(new File(ViewerFacade.getConfigPath()).toPath()), "UTF-8");
        assertTrue(saved, saved.contains("Screen.Split=1"));
        viewer = open(file);
        assertTrue(view(viewer).getSplitScreen());
        ViewerFacade.setScreenSplit(false);
    }

    @Test
    public void sleepTimerStopsReading() throws Exception
    {
        openBook("sleep.txt");
        ViewerFacade.setTtsLangSelect(false);
        ViewerFacade.setTtsAutoStop(com.alvario.easyview.ezview.TimerOption.MIN_30);
        viewer.get().btnTTSClick(null);
        idle();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        viewer.get().btnTextView_Side_TTS_OptionClick(null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        while (!views.isEmpty())
        {
            View v = views.poll();
            if (v instanceof android.widget.Button) v.performClick();
            else if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) views.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        java.lang.reflect.Field f = actViewText.class.getDeclaredField("tts");
        f.setAccessible(true);
        Object tts = f.get(viewer.get());
        assertTrue(tts.getClass().getField("sleepEnd").getLong(tts) > System.currentTimeMillis());
        tts.getClass().getField("sleepEnd").setLong(tts, 1L);
        viewer.get().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_TIME_TICK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(viewer.get().getString(R.string.msg_tts_stop), ShadowToast.getTextOfLatestToast());
        assertNotEquals(View.VISIBLE, viewer.get().findViewById(R.id.txtTTS_TitleBar).getVisibility());
        ViewerFacade.setTtsAutoStop(com.alvario.easyview.ezview.TimerOption.NONE);
    }

    private String content() throws Exception
    {
        java.lang.reflect.Field f = TEzViewText.class.getDeclaredField("textBuffer");
        f.setAccessible(true);
        return f.get(view).toString();
    }

    @Test
    public void parseOptionsChangeTheText() throws Exception
    {
        File file = write("opts.html", "<html><body><p><b>Bold</b> <ruby>漢<rt>かん</rt></ruby> <a href=\"x.html\">Link</a> <img src=\"p.png\"> end " + LINE + "</p></body></html>", "UTF-8");
        viewer = open(file);
        view = view(viewer);
        String plain = content();
        assertFalse(plain, plain.contains("<b>") || plain.contains("\u001F\u0002") || plain.contains("\u001F\u0004"));
        TextViewerTest.optionTab(viewer, 0);
        viewer.get().findViewById(R.id.chkRubyUse).performClick();
        idle();
        assertTrue(content().contains("\u001F\u0002"));
        TextViewerTest.optionTab(viewer, 4);
        viewer.get().findViewById(R.id.chkLinkUse).performClick();
        idle();
        assertTrue(content().contains("\u001F\u0004"));
        viewer.get().findViewById(R.id.chkLinkUse).performClick();
        TextViewerTest.optionTab(viewer, 0);
        viewer.get().findViewById(R.id.chkRubyUse).performClick();
        idle();
        assertEquals(plain, content());
    }

    @Test
    public void readAloudAsksTheLanguage() throws Exception
    {
        openBook("lang.txt");
        String before = ViewerFacade.getTtsLanguage();
        ViewerFacade.setTtsLangSelect(true);
        viewer.get().btnTTSClick(null);
        idle();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        java.util.List<String> langs = com.alvario.ezlib.CommonUtils.getArrayList(viewer.get(), R.array.arrTTS_Lang);
        pickDialogItem(1);
        assertEquals(langs.get(1), ViewerFacade.getTtsLanguage());
        ViewerFacade.setTtsLangSelect(false);
        ViewerFacade.setTtsLanguage(before);
    }

    @Test
    public void swipeTurnsThePage() throws Exception
    {
        openBook("swipe.txt");
        float y = view.getHeight() * 0.5f;
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, view.getWidth() * 0.5f, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, view.getWidth() * 0.1f, y, 0));
        idle();
        assertEquals(1, view.getPage());
    }

    /** Taps the FileChooserDialog entries with these labels, one after another. */
    private static void choose(String... labels) throws Exception
    {
        for (String label : labels)
        {
            java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
            views.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            android.widget.ListView list = null;
            while (list == null)
            {
                View v = views.poll();
                if (v instanceof android.widget.ListView) list = (android.widget.ListView) v;
                else if (v instanceof android.view.ViewGroup)
                    for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) views.add(((android.view.ViewGroup) v).getChildAt(i));
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (label.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
            idle();
        }
    }

    @Test
    public void userFontAndBackImageFromFiles() throws Exception
    {
        File dir = openBook("files.txt").getParentFile();
        java.nio.file.Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf").toPath(), new File(dir, "user.ttf").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, "back.png")))
        {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        android.graphics.Typeface before = view.getPaint().getTypeface();
        viewer.get().btnTextView_FontSelectClick(null);
        idle();
        choose("Documents/", "user.ttf");
        assertNotEquals(before, view.getPaint().getTypeface());
        viewer.get().btnOptColor_UserBackImageClick(null);
        idle();
        choose("Documents/", "back.png");
        assertTrue(view.hasBackImage());
        assertEquals(new File(dir, "back.png").getPath(), ViewerFacade.getBackImageFile());
        ViewerFacade.setBackImage("");
        ViewerFacade.setUserFontPath("");
        ViewerFacade.setFontType(0);
    }

    @Test
    public void rubyInAPlainTextByType() throws Exception
    {
        viewer = open(write("ruby.txt", "漢《かん》 and <ruby>字<rp>(</rp><rt>じ</rt><rp>)</rp></ruby> " + LINE, "UTF-8"));
        view = view(viewer);
        TextViewerTest.optionTab(viewer, 0);
        viewer.get().findViewById(R.id.chkRubyUse).performClick();
        idle();
        // Automatic: the bracket form is ruby, a tag stays text.
        assertTrue(content().contains("\u001F\u0002"));
        assertTrue(content().contains("<ruby>"));
        viewer.get().onRubyTypeClick(null);
        idle();
        pickDialogItem(com.alvario.easyview.ezview.TextParseMode.HTML_TAG.getValue());
        assertFalse(content().contains("<ruby>"));
        // The ruby goes on its base, and the parentheses for readers without ruby stay out.
        assertTrue(content().matches("(?s).*\u001F\u0002\\d{5}字 .*"));
        assertFalse(content().contains("("));
        viewer.get().onRubyTypeClick(null);
        idle();
        pickDialogItem(0);
        viewer.get().findViewById(R.id.chkRubyUse).performClick();
    }

    @Test
    public void pageAnimationPlaysOnTurn() throws Exception
    {
        openBook("anim.txt");
        ViewerFacade.setPageAni(2);
        viewer.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(view.getAnimation() instanceof android.view.animation.TranslateAnimation);
        idle();
        assertEquals(1, view.getPage());
        ViewerFacade.setPageAni(0);
    }

    @Test
    public void epubOwnFontIsUsed() throws Exception
    {
        File epub = epub("font.epub", "c1.xhtml", "<html><body><p>" + LINE + "</p></body></html>",
                "fonts/own.otf", java.nio.file.Files.readAllBytes(new File("src/main/assets/fonts/nixgonfonts.otf").toPath()));
        ViewerFacade.setFontUse(true);
        viewer = open(epub);
        view = view(viewer);
        assertTrue(com.alvario.ezlib.EpubFontHelper.getText(), com.alvario.ezlib.EpubFontHelper.getText().endsWith(".otf"));
        assertNotEquals(android.graphics.Typeface.DEFAULT, view.getPaint().getTypeface());
        ViewerFacade.setFontUse(false);
    }

    @Test
    public void spacingMarginsAndArrangeRelayTheText() throws Exception
    {
        // Paragraphs just narrower than the view, so a margin makes each wrap.
        viewer = open(write("space.txt", new String(new char[1100]).replace('\0', 'x') + "\n\n\n\n", "UTF-8"));
        view = view(viewer);
        TextViewerTest.optionTab(viewer, 1);
        int pages = view.getPageMax();
        for (int i = 0; i < 20; i++) viewer.get().btnOptMarginIncClick(null);
        idle();
        assertTrue(view.getPageMax() > pages);
        assertEquals(view.getMarginWidth(), ViewerFacade.getMarginWidthText());
        assertEquals(0, ViewerFacade.getMarginWidth());
        pages = view.getPageMax();
        for (int i = 0; i < 5; i++) viewer.get().btnOptLineIncClick(null);
        idle();
        assertTrue(view.getPageMax() > pages);
        pages = view.getPageMax();
        for (int i = 0; i < 5; i++) viewer.get().btnOptCharIncClick(null);
        idle();
        assertTrue(view.getPageMax() > pages);
        for (int i = 0; i < 20; i++)
        {
            if (i < 5) viewer.get().btnOptLineDecClick(null);
            if (i < 5) viewer.get().btnOptCharDecClick(null);
            viewer.get().btnOptMarginDecClick(null);
        }
        // Deleting blank lines leaves no run of them.
        assertTrue(content().contains("\n\n\n"));
        viewer.get().onTextArrangeClick(null);
        idle();
        pickDialogItem(com.alvario.easyview.ezview.TextCleanMode.DELETE_LINE.getValue());
        assertFalse(content().contains("\n\n\n"));
        viewer.get().onTextArrangeClick(null);
        idle();
        pickDialogItem(0);
    }

    @Test
    public void batteryShowsInTheBottomTitleBar() throws Exception
    {
        ViewerFacade.setTitleBelow(true);
        ViewerFacade.setTitleBatteryShow(true);
        openBook("battery.txt");
        // What the battery receiver does; under Robolectric its context is not the activity.
        ViewerFacade.updateBatteryDisplay(viewer.get(), new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 45).putExtra(android.os.BatteryManager.EXTRA_SCALE, 50));
        android.widget.TextView battery = viewer.get().findViewById(R.id.txtBattery_TitleBar_Bottom);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertEquals("90%", battery.getText().toString());
        ViewerFacade.setTitleBelow(false);
    }

    @Test
    public void optionsButtonOpensTheSettings() throws Exception
    {
        openBook("opt.txt");
        viewer.get().btnOptionClick(null);
        idle();
        assertEquals(actOption.class.getName(), shadowOf(viewer.get()).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Writes made-up UTF-8 text to a file, loads it into a new TEzViewText inside a bare Robolectric
 * activity, and checks the layout that results: page turns, read-aloud chunks and word wrapping.
 * Every test gets its view from laidOut, which sets font, colours and wrap type before loadFile
 * and runs the main looper after setup and after loading, so work posted to the main thread is
 * done before any assertion.
 */
package com.alvario.easyview.ezview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TEzViewTextTest
{
    /** Lays the text out through a new TEzViewText, as a file the view opens, words wrapped whole. */
    private static TEzViewText laidOut(String text) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(activity.getFilesDir(), "made.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        TEzViewText view = new TEzViewText(activity, null);
        activity.setContentView(view);
        view.setTextView(new TextView(activity));
        view.setFontSize(20);
        view.setFontColor("#FF000000");
        view.setBackColor("#FFFFFFFF");
        view.setWordWrapType(WordWrapType.ENG_WORD);
        // Idling before loadFile lets the view finish what setup posted, so the file is laid out
        // with the font and wrap type just set.
        ShadowLooper.idleMainLooper();
        assertTrue(view.loadFile(file.getPath()));
        ShadowLooper.idleMainLooper();
        return view;
    }

    @Test
    public void laysOutATextFileAndPagesThroughIt() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++) text.append("Line ").append(i).append(" of a made-up text.\n");
        TEzViewText view = laidOut(text.toString());
        // More than two pages are needed so that both forward turns land on a page that exists.
        assertTrue(view.getPageMax() > 2);
        int rowsPerPage = view.getPageLine();

        view.turnPage(true);
        view.turnPage(true);
        // Two turns from the first page give 2, so pages count from 0.
        assertEquals(2, view.getPage());
        // Every line of the text fits on one row, so row numbers and line numbers match; with 30
        // rows a page, for example, the view stands on row 60.
        assertEquals(2 * rowsPerPage, view.getRow());
        // With -1, the text starts at the current row, so it begins with the number of the line on
        // that row.
        assertTrue(view.getTtsText(-1).startsWith("Line " + 2 * rowsPerPage + " "));

        view.turnPage(false);
        assertEquals(1, view.getPage());
    }

    @Test
    public void readAloudSplitsALongParagraphAtASentenceEnd() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) text.append("word ");
        text.append('\n');
        // Offset of the second paragraph: 300 times "word " is 1500 characters, plus the newline
        // gives 1501. The text is ASCII, so this is also its byte offset in the UTF-8 file.
        int second = text.length();
        // Each sentence is 36 characters, so the paragraph is 2160 characters long and ends in a
        // space after the last period.
        for (int i = 0; i < 60; i++) text.append("one two three four five six seven. ");
        TEzViewText view = laidOut(text.toString());

        // The second paragraph starts past the first chunk's length and is read a sentence at a time.
        String chunk = view.getTtsText(second).trim();
        // The chunk must start at the paragraph and end at a period, not in the middle of a
        // sentence.
        assertTrue(chunk, chunk.startsWith("one") && chunk.endsWith("seven."));
    }

    @Test
    public void wrapsAtWordsWhenAFileIsOpened() throws Exception {
        List<String> words = Arrays.asList("alpha", "bravo", "charlie", "delta", "echo", "foxtrot");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 120; i++) text.append(words.get(i % words.size())).append(' ');
        TEzViewText view = laidOut(text.toString());
        // 120 words of 4 to 7 letters give well over three rows, so several wrap points are
        // checked.
        assertTrue(view.getCount() > 3);
        for (int line = 0; line < view.getCount(); line++) {
            // Splitting on runs of spaces keeps any word that was cut at a row end as a fragment,
            // which is not in the list and fails the test; a blank row trims to one empty string,
            // which is allowed.
            for (String word : view.getLineText(line, false, false).trim().split(" +")) {
                assertTrue(word, word.isEmpty() || words.contains(word));
            }
        }
    }
}

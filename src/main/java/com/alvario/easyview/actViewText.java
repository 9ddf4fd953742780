/*
 * Hosts a custom text view and runs reading, the option screens and text-to-speech around it.
 * Nearly all coordination goes through one Handler: TTS engine callbacks, the text view and
 * ViewerFacade post integer codes, and dispatchCommand and handleFileMessage turn each code into
 * an action on the handler's thread. Overlays are tracked in viewStack with the newest at index 0,
 * so back presses and close calls remove them in order. Most option controls set a value on the
 * text view first and then store the view's resulting value in ViewerFacade. Receivers, the media
 * session and banners are set up in onCreate and onResume and released in onPause, onDestroy and
 * close.
 */
package com.alvario.easyview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alvario.easyview.ezview.AudioFocusMode;
import com.alvario.easyview.ezview.OptionSliderDialog;
import com.alvario.easyview.ezview.AutoScrollUnit;
import com.alvario.easyview.ezview.BaseViewer;
import com.alvario.easyview.ezview.ImageFitMode;
import com.alvario.easyview.ezview.ReadingDirection;
import com.alvario.easyview.ezview.TextParseMode;
import com.alvario.easyview.ezview.SearchState;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.TextCleanMode;
import com.alvario.easyview.ezview.TimerOption;
import com.alvario.easyview.ezview.TtsOptionDialog;
import com.alvario.easyview.ezview.WordWrapType;
import com.alvario.easyview.other.BookmarkListDialog;
import com.alvario.easyview.other.ColorPickerDialog;
import com.alvario.easyview.other.FileChooserDialog;
import com.alvario.easyview.other.ListChoiceDialog;
import com.alvario.easyview.settings.AppBootstrap;
import com.alvario.easyview.settings.BannerAdManager;
import com.alvario.easyview.settings.ButtonStyler;
import com.alvario.easyview.settings.ColorPalette;
import com.alvario.easyview.settings.ConfirmPolicy;
import com.alvario.easyview.settings.ContentKind;
import com.alvario.easyview.settings.DialogType;
import com.alvario.easyview.settings.ButtonTypeMapper;
import com.alvario.easyview.settings.MediaSessionController;
import com.alvario.easyview.settings.PathUtil;
import com.alvario.easyview.settings.ViewerFacade;
import com.alvario.easyview.text.R;
import com.alvario.easyview.theme.ThemeMode;
import com.alvario.ezlib.CacheFileHelper;
import com.alvario.ezlib.CharBuffer;
import com.alvario.ezlib.ColorFilter;
import com.alvario.ezlib.CommonUtils;
import com.alvario.ezlib.FileKind;
import com.alvario.ezlib.FileTypes;
import com.alvario.ezlib.AppCleanup;
import com.alvario.ezlib.TaskKind;
import com.alvario.ezlib.TaskRunner;
import com.alvario.ezlib.EpubFontHelper;
import com.alvario.ezlib.TtsEngine;
import com.alvario.ezlib.WritingMode;
import com.alvario.ezlib.charset.CharsetType;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class actViewText extends AppCompatActivity
    implements Closeable {

  /**
   * Passed to MediaSessionController.register and release so the session is tied to this viewer's
   * kind.
   */
  private final AudioFocusMode viewType = AudioFocusMode.TEXT;

  /**
   * Alias of this for use inside lambdas and anonymous listener classes, where this would mean the
   * inner object.
   */
  private final Activity activity = this;

  /**
   * Overlays currently shown, newest at index 0: showView inserts at the front, closeAllViews
   * removes from the front, and hideView and hideViewAndBelow scan from the end. A view appears at
   * most once because showView removes any earlier entry before inserting.
   */
  private final List<View> viewStack = new ArrayList<>();
  /**
   * Reading state and engine for text-to-speech. Its fields are read and changed both by its own
   * methods and by the activity's handler cases for the 999xx codes.
   */
  private final TtsController tts = new TtsController();
  /**
   * Owns the ad containers attached in initBanners; refreshBanner and refreshBannerAttach decide
   * when they load, show, pause and resume.
   */
  private final BannerAdManager bannerManager =
      new BannerAdManager(this);

  // Registered while the activity is being created, before it is started.
  private final ActivityResultLauncher<Intent> optionLauncher =
      registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          result -> onOptionResult(result));

  /**
   * Banner container last passed to refreshBannerAttach with a non-null value; onResume attaches
   * this one again.
   */
  private LinearLayout activeBanner;
  /**
   * Banner container inside the option layer; the find layer and the in-layout dialog each have
   * their own in the fields below.
   */
  private LinearLayout optionBanner;

  private LinearLayout dialogBanner;
  private LinearLayout findBanner;
  /**
   * Either the portrait or the landscape quick menu, chosen by updateQuickMenuLayout from the
   * current orientation. dispatchCommand ignores every message while this is null, so no coded
   * action runs before the layout is built.
   */
  private LinearLayout quickMenu;
  /**
   * Buffer offset where the next forward search starts. After a match it points just past the
   * match, and loading a file through codes 2020 or 2026 resets it to 0.
   */
  public int findIndex = 0;
  /**
   * Makes initViewer run only once; onSaveInstanceState clears it, so the next call to initViewer
   * runs the setup again.
   */
  private boolean initialized = false;
  private Handler handler = null;
  private BroadcastReceiver timeTickReceiver = null;
  /**
   * Cached on the first successful lookup in getTextView; stays null until the content view holds
   * it.
   */
  private TEzViewText textView = null;
  private ViewPager viewPager = null;
  private TabLayout tabLayout = null;
  /**
   * Index of the option page last shown, 0 to 4, matching both the adapter's page order and the
   * tab indices; showTab stores it and the FAB and 2409/2505 handlers reopen it.
   */
  private int currentTab = 0;
  /**
   * Mirror of the text view's background color string, refreshed by applyColors and
   * refreshPageInfo.
   */
  private String backColor = "#FF000000";
  /**
   * Time of the previous back press, used only by back mode 2 to detect a second press within 300
   * ms; 0 means no pending first press.
   */
  private long lastBackPressTime = 0L;
  /**
   * Baseline top of the quick menu, recorded once; -1 means not yet recorded. The cutout offset is
   * added to this fixed value, so repeated refreshes do not push the menu further down each time.
   */
  private int quickMenuTop = -1;

  /**
   * Key of the typeface last applied to the view, in the form type#bold#shadow with a font path
   * appended for user and embedded fonts. An empty key forces the next applyFont or loadFontFile
   * to load again; onDestroy clears it.
   */
  private String lastFontKey = "";

  private Typeface typeface = null;

  /**
   * Mode the shared in-layout dialog was last set up for; the blank-area and main-area clicks do
   * nothing while it is APP_EXIT.
   */
  private DialogType dialogType =
      DialogType.APP_EXIT;

  /**
   * File descriptor string the in-layout dialog acts on; showFileDialog sets it, and it is empty
   * when the name did not parse.
   */
  private String dialogFile = "";

  /**
   * Index into arrEncodeType for the encoding chooser; the index equals the CharsetType value
   * passed to the text view.
   */
  private int encodeIndex = CharsetType.ttAuto.getValue();

  /**
   * The Handler(Callback) constructor binds to the calling thread's looper, so creating it from
   * onCreate makes every coded message run on the main thread through handleMessage.
   */
  private void createHandler() {
    if (handler == null)
      handler = new Handler(message -> handleMessage(message));

    // Registered again even when the handler already exists, so ViewerFacade always posts to this
    // activity's handler.
    ViewerFacade.setSecondaryHandler(handler);
  }

  /**
   * Shows the TTS delay in the option dialog, for example 250 as "250ms", or the first entry of
   * arrTTS_DelayTime when the delay is 0 or negative.
   */
  private void updateDelayLabel(TextView label) {
    if (label == null)
      return;

    try {
      String defaultText =
          CommonUtils.getArrayItem(this, R.array.arrTTS_DelayTime, 0);
      int delay = ViewerFacade.getTtsDelay();
      // A missing array entry or other failure leaves the label unchanged because the exception is
      // swallowed.
      label.setText(delay > 0 ? delay + "ms" : defaultText);
    } catch (Exception ignored) {
    }
  }

  /**
   * Clearing the deadline before the tick means tickSleepTimer only refreshes the time display and
   * does not post the stop code.
   */
  private void cancelSleepTimer() {
    tts.sleepEnd = 0L;
    tickSleepTimer();
  }

  /**
   * The deadline is computed from the stored auto-stop option first, so the tick that follows
   * shows the new deadline at once.
   */
  private void startSleepTimer() {
    updateSleepTimer();
    tickSleepTimer();
  }

  /**
   * Five option pages inflated only when the ViewPager asks for them. Every inflation wires its
   * controls again from the stored settings, so a page the pager destroys and recreates picks up
   * values changed elsewhere.
   */
  private class TextOptionPagerAdapter extends PagerAdapter {

    /**
     * The order here must match the cases in instantiateItem, the tab titles set in
     * updateTabTitles and the tab numbers used by updateTabValues and showTab.
     */
    final int[] pageLayouts =
        new int[] {
            R.layout.layout_view_text_option_tts,
            R.layout.layout_view_text_option_margin,
            R.layout.layout_view_text_option_font,
            R.layout.layout_view_text_option_color,
            R.layout.layout_view_text_option_etc
        };

    LayoutInflater inflater;

    private TextOptionPagerAdapter(Context context) {
      inflater =
          (LayoutInflater)
              context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
      // instantiateItem returns the page view itself as its key object, so identity comparison is
      // enough.
      return v == o;
    }

    @Override
    public int getCount() {
      return pageLayouts.length;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
      // Inflated without attaching, then added explicitly so the page can be given its size.
      View view =
          inflater.inflate(pageLayouts[position], container, false);
      // Both -1 arguments equal ViewGroup.LayoutParams.MATCH_PARENT, so each page fills the pager.
      container.addView(view, -1, -1);
      // Runs before the page-specific setup on every page, so the theme and list-button refresh
      // happen whichever page is built.
      setupCommonOptions(view);

      switch (position) {
      case 0:
        setupTextOptions(view);
        break;
      case 1:
        setupMarginOptions(view);
        break;
      case 2:
        setupFontOptions(view);
        break;
      case 3:
        setupColorOptions(view);
        break;
      case 4:
        setupEtcOptions(view);
        break;
      default:
        break;
      }

      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
      // Dropped pages are removed entirely; the next instantiateItem inflates and binds them
      // again.
      container.removeView((View) view);
    }
  }

  /**
   * Holds the reading position, the sleep deadline and the engine. Engine callbacks never act
   * directly: they post codes that dispatchCommand routes back to chooseLanguage, play, speakNext,
   * stop, resumeTts or pauseTts on the handler's thread, so all reading state changes happen in
   * one place.
   */
  public class TtsController {
    /**
     * True for the whole reading session, including while paused; isPlaying is the check for
     * actual sound.
     */
    public boolean speaking = false;
    /**
     * Buffer offset where the next chunk starts; -1 means start afresh, the value chooseLanguage
     * and stop set.
     */
    public int currentPos = -1;
    /**
     * Start offset of the chunk most recently spoken, kept so resumeTts can speak it again; -1
     * when none.
     */
    public int lastPos = -1;
    public String language = "";
    /**
     * Wall-clock time in ms when reading should stop; 0 means no sleep timer.
     */
    public long sleepEnd = 0L;

    /**
     * Created by start on first use and set back to null by release, so the next start builds a
     * fresh engine.
     */
    private TtsEngine engine = null;

    /**
     * Exceptions from the engine are swallowed, and the field is cleared only when release does
     * not throw.
     */
    public void release() {
      try {
        if (engine != null)
          engine.release();
        engine = null;
      } catch (Exception ignored) {
      }
    }

    /**
     * Maps every engine callback onto a handler code and then starts the engine with the stored
     * engine type and language. An existing engine is stopped and given the new callback instead
     * of being rebuilt. The small argument is passed straight to TtsEngine.start.
     */
    public void start(Context context, boolean small) {
      try {
        TtsEngine.Callback callback = new TtsEngine.Callback() {

          @Override
          public void onComplete() {
            // Completion posts 99999, which dispatchCommand turns into 99993, the full stop.
            postMessage(99999);
          }

          @Override
          public void onRunningChanged(boolean running) {
            // 99989 runs chooseLanguage with the language dialog, 99990 runs it without the
            // dialog; both end in 99991, which calls play.
            if (running)
              postMessage(99989);
            else
              postMessage(99990);
          }

          @Override
          public void onProgress(String utteranceId, int wordStart) {
            // Each progress report schedules 99992, the next-chunk step, with the reported
            // wordStart passed as the delay argument.
            postMessageDelayed(99992, wordStart);
          }

          @Override
          public void onPause() {
            postMessage(99995);
          }

          @Override
          public void onStop() {
            postMessage(99993);
          }
        };

        // The callback object is replaced on each start so the codes it posts reflect this
        // activity's handler.
        if (engine == null) {
          engine = new TtsEngine(context, language, callback);
        } else {
          // Stopping first keeps the old session from speaking while the new callback is
          // installed.
          engine.stopEngine();
          engine.setCallback(callback);
        }

        engine.setEngineType(ViewerFacade.getTtsEngine());
        // A failed start restores ViewerFacade's default options; the callbacks still decide what
        // happens next.
        if (!engine.start(ViewerFacade.getTtsLanguage(), small))
          ViewerFacade.applyDefaultOptions(context);
      } catch (Exception ignored) {
      }
    }

    /**
     * Only the flag is changed; callers update buttons and post codes themselves.
     */
    public void setSpeaking(boolean active) {
      speaking = active;
    }

    public boolean isSpeaking() {
      return speaking;
    }

    /**
     * Needs both an active session and an engine that reports itself active, so a paused session
     * counts as not playing.
     */
    public boolean isPlaying() {
      boolean playing = false;
      try {
        if (engine != null && isSpeaking())
          playing = engine.isActive();
      } catch (Exception ignored) {
      }
      return playing;
    }

    /**
     * False without an engine or on any engine exception; callers treat false by posting 99999,
     * which ends the session.
     */
    public boolean canSpeak(Context context) {
      try {
        if (engine != null)
          return engine.canSpeak(context);
      } catch (Exception ignored) {
      }
      return false;
    }

    public void setPitch(int pitch) {
      try {
        if (engine == null)
          return;

        engine.setPitch(pitch);
      } catch (Exception ignored) {
      }
    }

    public void setSpeed(int speed) {
      try {
        if (engine == null)
          return;

        engine.setSpeed(speed);
      } catch (Exception ignored) {
      }
    }

    public void speak(String text) {
      try {
        if (engine != null)
          engine.speak(text);
      } catch (Exception ignored) {
      }
    }

    public void stopEngine() {
      try {
        if (engine != null)
          engine.stopEngine();
      } catch (Exception ignored) {
      }
    }

    /**
     * Applies the stored pitch and speed, clears the sleep deadline, the highlight and both
     * positions, then either asks for a language or goes straight to play. Choosing a language and
     * cancelling the dialog both lead to 99991, so reading starts either way unless the engine is
     * not ready after a selection.
     */
    public void chooseLanguage(Context context, boolean play) {
      if (engine != null) {
        try {
          engine.setPitch(ViewerFacade.getTtsPitch());
          engine.setSpeed(ViewerFacade.getTtsSpeed());
        } catch (Exception ignored) {
        }
      }

      // Reading restarts from scratch here, so any earlier sleep deadline is dropped as well.
      sleepEnd = 0L;
      getTextView().clearTtsHighlight();

      currentPos = -1;
      lastPos = -1;

      // With play false no dialog is shown and 99991 is posted at once.
      if (play) {
        final List<String> langList =
            CommonUtils.getArrayList(context, R.array.arrTTS_Lang);

        // An empty or missing language array returns without posting anything, so reading does not
        // begin.
        if (langList == null || langList.size() <= 0)
          return;

        String[] langItems = new String[langList.size()];
        int initIndex = 0;

        for (int index = 0; index < langList.size(); index++) {
          langItems[index] = languageName(langList.get(index));

          // Keeps the first later match only; index 0 serves both as a match at the top and as no
          // match. For entries "", "en", "ko" and a stored "ko", the loop picks index 2.
          if (initIndex == 0
              && !language.isEmpty()
              && !langList.get(index).isEmpty()
              && langList.get(index).equals(language))
            initIndex = index;
        }

        // Each row shows the language's own name, produced by languageName, while the selection
        // handler receives the code list.
        AlertDialog.Builder builder = CommonUtils.createDialogBuilder(context);
        builder
            .setSingleChoiceItems(
                langItems,
                initIndex,
                (dialog, which)
                    -> onLanguageSelected(langList, context, dialog, which))
            .setOnCancelListener(dialog -> onLanguageCancel(dialog));
        ButtonStyler.showDialog(builder);
      } else {
        postMessage(99991);
      }
    }

    /**
     * Does nothing until start has created an engine.
     */
    public void setPaused(boolean paused) {
      if (engine == null)
        return;
      engine.setPaused(paused);
    }

    /**
     * Speaks one chunk: the view returns the text starting at currentPos and records where it
     * begins and ends. When the chunk is not wholly on screen the view jumps so its first row is
     * on top, then currentPos moves to the chunk's end so the next call continues from there. The
     * sleep deadline is checked after every chunk.
     */
    public void speakNext(Context context) {
      String text = getTextView().getTtsText(currentPos);

      // A text error ends the session through 99993 instead of speaking.
      if (getTextView().getTTS_error()) {
        postMessage(99993);
      } else {
        int begRow = getTextView().findRowByOffsetAligned(getTextView().getTTS_beg(), false, false);
        int endRow = getTextView().findRowByOffsetAligned(getTextView().getTTS_end(), false, false);

        // Example: the top row 10 with 20 rows per page shows rows 10 to 29; a chunk on rows 28 to
        // 31 has an end row of 31, which is at least 30, so the page jumps to row 28.
        if (begRow < getTextView().getRow()
            || endRow >= (getTextView().getRow() + getTextView().getPageLine()))
          getTextView().setRow(
              getTextView().findRowByOffsetAligned(getTextView().getTTS_beg(), false, false));

        getTextView().canRedraw();
        // Saving the old start before advancing lets resumeTts go back to the chunk that was
        // interrupted.
        lastPos = currentPos;
        currentPos = getTextView().getTTS_end();

        // The delay setting is applied right before each chunk so changes in the option dialog
        // take effect on the next chunk.
        TtsEngine.setDelay(ViewerFacade.getTtsDelay());
        speak(text);
      }

      // Runs in both branches, so an expired deadline can stop reading even after an error.
      tickSleepTimer();
    }

    /**
     * Stops the engine but keeps the session flag set, so resumeTts can continue the same session;
     * the buttons are redrawn as not playing either way.
     */
    public void pauseTts(Context context) {
      if (isSpeaking()) {
        CommonUtils.showToast(context, R.string.msg_tts_pause);
        stopEngine();
        setPaused(false);
      }

      updateTtsButtons(false);
    }

    /**
     * Rewinds to the start of the last chunk so the interrupted chunk is spoken again. If the user
     * has paged away and that offset is no longer between the first visible line and the first
     * line past the page, it falls back to -1, the same start value a fresh session uses.
     */
    public void resumeTts(Context context) {
      if (!isSpeaking()) {
        updateTtsButtons(false);
      } else {
        CommonUtils.showToast(context, R.string.msg_tts_resume);
        updateTtsButtons(true);

        // Covers the case where no chunk was spoken yet, so currentPos is kept as the restart
        // point.
        if (lastPos < 0)
          lastPos = currentPos;
        currentPos = lastPos;

        // -1 skips the visibility check because it already means start afresh.
        if (currentPos >= 0) {
          int begPos = getTextView().getLineStart(-1);
          int endPos =
              getTextView().getLineStart(
                  getTextView().getRow() + getTextView().getPageLine());
          // The end bound is the start of the row just past the page, so an offset exactly there
          // counts as off-screen.
          if (currentPos < begPos || currentPos >= endPos)
            currentPos = -1;
        }

        // After the pause state is set, 99992 speaks the next chunk, or 99999 stops when the
        // engine cannot speak.
        setPaused(true);
        if (!canSpeak(context))
          postMessage(99999);
        else
          postMessage(99992);
      }
    }

    /**
     * Marks the session active and posts the first chunk, 99992, or ends through 99999 when the
     * engine cannot speak. The toast appears only when a session is starting, not when play
     * follows a language change during reading.
     */
    public void play(Context context) {
      try {
        if (!isSpeaking())
          CommonUtils.showToast(context, R.string.msg_tts_start);

        setSpeaking(true);
        updateTtsButtons(true);
        // canSpeak is false when no engine exists, so play without a prior start ends the session.
        if (!canSpeak(context))
          postMessage(99999);
        else
          postMessage(99992);
      } catch (Exception ignored) {
      }
    }

    /**
     * Full teardown: engine stopped, highlight cleared, flag, positions and sleep deadline reset,
     * buttons and time display refreshed, then the engine released so the next start builds a new
     * one. The toast appears only if a session was active.
     */
    public void stop(Context context) {
      try {
        if (isSpeaking())
          CommonUtils.showToast(context, R.string.msg_tts_stop);

        stopEngine();
        getTextView().clearTtsHighlight();

        setSpeaking(false);
        currentPos = -1;
        lastPos = -1;
        sleepEnd = 0L;
        updateTtsButtons(false);
        tickSleepTimer();

        currentPos = -1;
        lastPos = -1;
        // Releasing last means the engine is gone before any later start, which then takes the
        // construction path.
        release();
      } catch (Exception ignored) {
      }
    }

    /**
     * Stores the chosen code as both the controller's and ViewerFacade's language and restarts the
     * engine with it. Reading begins through 99991 only when the engine reports ready; the dialog
     * is dismissed in every case.
     */
    private void onLanguageSelected(List<String> langList,
        Context context, DialogInterface dialog,
        int which) {
      String selected = language = langList.get(which);

      if (engine != null) {
        ViewerFacade.setTtsLanguage(selected);

        // A failed start restores the default options, as in start.
        if (!engine.start(ViewerFacade.getTtsLanguage(), false))
          ViewerFacade.applyDefaultOptions(context);

        // Positions are cleared again so reading begins fresh in the new language.
        if (engine.isReady()) {
          getTextView().clearTtsHighlight();
          lastPos = -1;
          currentPos = -1;
          postMessage(99991);
        }
      }

      // Runs even when there is no engine, so the dialog never stays open.
      dialog.dismiss();
    }

    /**
     * Cancelling still starts reading, with whatever language is already set.
     */
    private void onLanguageCancel(DialogInterface dialog) {
      postMessage(99991);
    }
  }

  /**
   * Refreshes the list buttons and quick menu contents before showing it. dismissPanels closes
   * every tracked overlay first, so the quick menu ends up as the only entry in viewStack.
   */
  private void showOptionPanel() {
    updateFileListButtons();
    updateQuickMenuContent();

    // Closing first also clears the file-select layer, which hideOptionPanel would otherwise leave
    // for the caller.
    dismissPanels();
    showView(quickMenu, false);
  }

  /**
   * Back behaviour from settings: 0 exits at once, 1 shows the in-layout exit dialog, 2 exits only
   * on a second press within 300 ms. Any other value makes back do nothing here.
   */
  private void handleBack() {
    int backType = ViewerFacade.getBackKeyFile();
    long now = System.currentTimeMillis();

    switch (backType) {
    case 0:
      exitApp();
      break;
    case 1:
      showDialog(DialogType.APP_EXIT);
      break;
    case 2:
      // Example: presses at 1000 and 1250 ms are 250 apart, so the app exits; presses at 1000 and
      // 1400 ms are 400 apart, so the second press only becomes the new first press.
      if (now - lastBackPressTime < 300L) {
        lastBackPressTime = 0L;
        exitApp();
      } else {
        lastBackPressTime = now;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Used as a click target that only hides the soft keyboard.
   */
  public void onNoActionClick(View view) {
    CommonUtils.hideKeyboard(this);
  }

  /**
   * Whether TTS was actually playing is read before it is stopped, so it restarts on the new page.
   */
  public void movePage(boolean next) {
    boolean ttsWasPlaying = false;

    try {
      try {
        // Without a handler, reading is treated as not playing, so no restart is attempted after
        // the page turn.
        if (tts.isSpeaking() && handler != null)
          ttsWasPlaying = tts.isPlaying();
        else
          ttsWasPlaying = false;

        try {
          // stop clears the session flag, so the later startTts takes its start branch instead of
          // posting another stop.
          tts.stop(this);
        } catch (Exception ignored) {
        }
      } catch (Exception ignored) {
      }

      // The page turns after the old session is fully stopped, so the restarted session reads from
      // the new page.
      getTextView().turnPage(next);
    } finally {
      // In a finally block so reading restarts even if the page turn throws.
      if (ttsWasPlaying) {
        try {
          startTts(false);
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * On rotation or other configuration changes: the held screen is released, the text view is
   * bracketed by advanceLine here and toggleLayout through 2400 after 50, the pairing used around
   * other layout changes in this class, and the side menus are rebuilt for the new orientation.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    try {
      // Only released when currently held.
      if (ViewerFacade.isScreenHeld())
        ViewerFacade.releaseScreen(this);
      // Called before super so the view sees the start of the change before the framework
      // relayouts.
      getTextView().advanceLine();
      super.onConfigurationChanged(newConfig);
      updateSideMenuVisibility();
      // The delay lets the new layout settle before the view's toggleLayout runs from the handler.
      postMessageDelayed(2400, 50);
    } catch (Exception ignored) {
    }
  }

  /**
   * Turns the stored auto-stop option into an absolute deadline, for example MIN_90 gives 90 × 60
   * × 1000 = 5,400,000 ms added to the current time. Any option not listed gives 0, which clears
   * the timer.
   */
  private void updateSleepTimer() {
    try {
      long time;
      TimerOption autoStopVal = ViewerFacade.getTtsAutoStop();

      if (autoStopVal == TimerOption.MIN_30)
        time = 30L * 60 * 1000;
      else if (autoStopVal == TimerOption.MIN_60)
        time = 60L * 60 * 1000;
      else if (autoStopVal == TimerOption.MIN_90)
        time = 90L * 60 * 1000;
      else if (autoStopVal == TimerOption.HOUR_2)
        time = 120L * 60 * 1000;
      else
        time = 0L;

      // A zero duration clears the deadline instead of setting it to the present time.
      if (time <= 0L)
        tts.sleepEnd = 0L;
      else
        tts.sleepEnd = System.currentTimeMillis() + time;
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns a language's name written in that language, for example "fr" gives "français". Null,
   * empty or unusable codes give the system_language string.
   */
  private String languageName(String code) {
    String name;

    if (code != null && !code.isEmpty()) {
      try {
        // Display language is taken in the locale itself rather than the device locale, so each
        // entry shows its native name.
        Locale locale = new Locale(code);
        name = locale.getDisplayLanguage(locale);
      } catch (Exception e) {
        name = CommonUtils.getString(this, R.string.system_language);
      }
    } else {
      name = CommonUtils.getString(this, R.string.system_language);
    }
    return name;
  }

  /**
   * Stops reading once the deadline has passed and refreshes the time display. It is called on
   * each TIME_TICK broadcast, which the system sends once a minute, after every spoken chunk and
   * on code 2401, so the stop can lag the deadline by up to a chunk or a minute.
   */
  private void tickSleepTimer() {
    try {
      long sleepEnd = tts.sleepEnd;
      // A zero deadline is never treated as expired; the deadline is cleared before posting so the
      // stop is posted once.
      if (sleepEnd > 0L && sleepEnd <= System.currentTimeMillis()) {
        tts.sleepEnd = 0L;
        postMessage(99993);
      }
      // Runs even when nothing expired, so the display keeps the deadline current.
      ViewerFacade.updateTimeDisplay(this, tts.sleepEnd);
    } catch (Exception ignored) {
    }
  }

  /**
   * Builds the screen and decides which file to open. Settings and theme load before the layout is
   * inflated, the handler is created before setupViewPager and setupViewer use it, and the file is
   * opened only through posted codes once the handler is running.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Language, theme and settings must be in place before setContentView so the inflated views
    // pick them up.
    try {
      ViewerFacade.initLanguage(this);
      ViewerFacade.applyTheme(this);
      ViewerFacade.loadSettings();
    } catch (Exception ignored) {
    }

    // Everything after this relies on the layout's views existing.
    setContentView(R.layout.activity_view_text);

    ViewerFacade.applyLayoutSettings(this);
    ViewerFacade.setTtsVisibility(this, false);

    // Runs before initViewer and the banners, which depend on the app being set up.
    AppBootstrap.init(this);

    initViewer();
    initBanners();
    refreshBannerAttach(optionBanner);
    hideDialogs();
    // Must come before setupViewer, which gives this handler to the text view as its root handler.
    createHandler();
    setupViewPager();
    setupViewer();
    // Starts with the option panel closed and the FABs shown.
    onViewOptionCloseClick(null);
    // Called again in onResume; registerReceivers unregisters first, so no duplicate receiver
    // remains.
    registerReceivers();

    ViewerFacade.clearNotification();

    // Without storage permission, code 2504 is posted after 100 and closes the activity.
    if (!ViewerFacade.hasStoragePermission()) {
      postMessageDelayed(2504, 100);
      return;
    }

    String fileName;

    // A restored state takes priority; then the intent's file and then its path are tried.
    if (savedInstanceState != null)
      fileName = savedInstanceState.getString("last_file", "");
    else
      fileName = "";

    // Each fallback runs only while the name is still null or empty.
    if (fileName == null || fileName.isEmpty())
      fileName = CommonUtils.getIntentFile(this);
    if (fileName == null || fileName.isEmpty())
      fileName = CommonUtils.getIntentPath(this, "");

    // Only names that CacheFileHelper can parse are opened; anything else is treated as no file.
    if (fileName != null && !fileName.isEmpty()
        && CacheFileHelper.parse(fileName) != null) {
      // Other viewers are closed and the notification cleared before the new file is queued.
      ViewerFacade.closeOtherViewers(this);
      ViewerFacade.clearNotification();
      ViewerFacade.pendingFile = fileName;
      // Drops any exit message already queued, so the file open is not followed by a close.
      ViewerFacade.cancelMessages(2504);
      // 2027 opens the pending file at the position stored in its descriptor.
      postMessageDelayed(2027, 0);
      setResult(RESULT_CANCELED);
      return;
    }

    // -3 is the error code that case 5005 reports as msg_file_not_found.
    ViewerFacade.getDownloadState().setErrorCode(-3);
    ViewerFacade.applyDefaultOptions(this);

    // Posted through the handler, so with no usable file the activity closes after onCreate
    // returns.
    postMessage(2504);
    setResult(RESULT_CANCELED);
  }

  /**
   * A new file sent to the running activity replaces the current one. The intent is stored first
   * so the CommonUtils intent helpers read the new one.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);

    // Cancels a pending exit so a close queued earlier does not follow the new file.
    ViewerFacade.cancelMessages(2504);

    String fileName = CommonUtils.getIntentFile(this);
    if (fileName == null || fileName.isEmpty())
      fileName = CommonUtils.getIntentPath(this, "");

    if (fileName != null && !fileName.isEmpty()
        && CacheFileHelper.parse(fileName) != null) {
      // The current file name is handed to archiveFileName before the switch.
      getTextView().archiveFileName();
      ViewerFacade.pendingFile = fileName;
      // 2020 clears the cache folder, resets the view and loads the pending file from the start.
      postMessageDelayed(2020, 0);
    }
  }

  /**
   * Key handling: the media session gets the first chance at every key. Back always reports
   * handled, either by closing an overlay or stopping playback, or by handleBack. Volume keys turn
   * pages only when not reading aloud and the setting allows it; otherwise they fall through to
   * the system.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // A key consumed by the media session is not seen by any other branch.
    if (MediaSessionController.dispatchKey(keyCode, event))
      return true;

    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // FABs are restored before anything closes, so they reappear when back clears the last
      // overlay.
      updateFabs(true);
      if (closeOverlays(true))
        return true;

      handleBack();
      return true;
    }

    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
      // While reading aloud the volume keys keep their normal meaning.
      if (!tts.isSpeaking() && ViewerFacade.isVolumeKeyPaging()) {
        getTextView().turnPage(false);
        return true;
      }
    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      if (!tts.isSpeaking() && ViewerFacade.isVolumeKeyPaging()) {
        getTextView().turnPage(true);
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Mirrors onPause: the view's resumed flag is set before super.onResume, then the download
   * state, secure flag, banners, tab labels, receivers, brightness, status bar and hardware
   * acceleration are refreshed. Each group is guarded separately, so one failure does not skip the
   * rest.
   */
  @Override
  public void onResume() {
    if (getTextView() != null) {
      try {
        // Set before super.onResume so the view already sees itself as resumed during the
        // framework's resume work.
        getTextView().resumed = true;
      } catch (Exception ignored) {
      }
    }

    super.onResume();

    try {
      ViewerFacade.getDownloadState().attach(this);
    } catch (Exception ignored) {
    }

    // Undoes the flag and hidden views that setSecureFlag applied in onPause.
    clearSecureFlag();

    try {
      // Rebuilds the containers and attaches the last active banner again.
      initBanners();
      refreshBannerAttach(activeBanner);
    } catch (Exception ignored) {
    }

    try {
      updateTabTitles();
      updateTabValues();
    } catch (Exception ignored) {
    }

    // Hardware acceleration is turned on for the view only when the page animation setting is
    // above 1.
    try {
      registerReceivers();
      ViewerFacade.applyScreenBright(this);
      ViewerFacade.refreshStatusBar(this);
      ViewerFacade.refreshStatusBar(this, true);
      CommonUtils.setHardwareAccel(getTextView(),
          ViewerFacade.getPageAnimation() > 1);
    } catch (Exception ignored) {
    }
  }

  /**
   * Saves the file name under "last_file", which onCreate reads back, records it as a recent file
   * and also puts it in the intent's "file" extra. The screen hold is released before super.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Clearing the flag lets initViewer run its setup again on its next call.
    initialized = false;

    if (getTextView() != null) {
      // getFileName returns the descriptor string with the position written into it by
      // refreshPageInfo.
      outState.putString("last_file", getTextView().getFileName());

      ViewerFacade.saveRecentFile(this, getTextView().getFileName(),
          true);

      try {
        Intent currIntent = getIntent();
        if (currIntent == null)
          currIntent = new Intent();
        // Kept on the current intent too, for code that reads the intent instead of the saved
        // state.
        currIntent.putExtra("file", getTextView().getFileName());
        setIntent(currIntent);
      } catch (Exception ignored) {
      }
    }

    // Released before saving state, like in onPause.
    ViewerFacade.releaseScreen(this);

    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Stops auto-scroll, closes overlays, releases the screen hold, saves settings, pauses banners
   * and unregisters receivers before the window may be hidden. When protection is on, the text is
   * hidden and FLAG_SECURE set last, so the recents thumbnail and screenshots do not show the
   * page.
   */
  @Override
  public void onPause() {
    try {
      // Auto-scroll is stopped so the view does not keep scrolling in the background.
      getTextView().stopScrolling();
    } catch (Exception ignored) {
    }

    dismissPanels();
    CommonUtils.cancelToast();

    // Settings are saved on every pause, so changes survive the process being killed.
    ViewerFacade.releaseScreen(this);
    ViewerFacade.saveSettings(this);

    // refreshBannerAttach(null) only pauses banners; the active container is saved and put back
    // around it.
    LinearLayout saveBanner = activeBanner;
    refreshBannerAttach(null);
    activeBanner = saveBanner;

    // Also releases the media session unless the Bluetooth keep setting is on.
    unregisterReceivers();

    // Runs before super.onPause.
    setSecureFlag();
    super.onPause();
  }

  /**
   * Final cleanup: thumbnails re-enabled for other screens, the TTS engine released, banners
   * destroyed, storage and the media session released, then the shared cleanup.
   */
  @Override
  public void onDestroy() {
    lastFontKey = "";

    // setupCommonOptions and the quick menu turn thumbnails off; this turns them back on when the
    // screen goes away.
    FileListHelper.setThumbEnabled(true);
    tts.release();

    bannerManager.destroy();
    ViewerFacade.releaseStorage();

    MediaSessionController.release(viewType);
    AppCleanup.cleanUp();
    clearCaches();

    super.onDestroy();
  }

  /**
   * Re-applies status bar, acceleration and layout whenever focus changes, and asks the view for
   * getTextInfo; on gaining focus the navigation bar takes the reader's background color.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    ViewerFacade.refreshStatusBar(this, true);
    CommonUtils.setHardwareAccel(getTextView(),
        ViewerFacade.getPageAnimation() > 1);
    ViewerFacade.updateScreenLayout(this);

    try {
      if (getTextView() != null)
        getTextView().getTextInfo();
    } catch (Exception ignored) {
    }

    // Only on gaining focus; parseColor throws on a malformed stored color, which is not caught
    // here.
    if (hasFocus)
      ViewerFacade.setNavigationBarColor(this, Color.parseColor(ViewerFacade.getBackColor()));
  }

  /**
   * Tapping outside the in-layout dialog closes it, except the exit dialog, which only the buttons
   * close.
   */
  public void onDialog_BlankClick(View view) {
    if (dialogType == DialogType.APP_EXIT)
      return;

    dismissPanels();
  }

  /**
   * Opens the dialog's file with openFileAuto, for the open-last and open-next dialogs; ignored
   * for the exit dialog.
   */
  public void onDialog_MainClick(View view) {
    if (dialogType == DialogType.APP_EXIT)
      return;

    openFileAuto(dialogFile);
  }

  public void onDialog_ButtonCancelClick(View view) {
    dismissPanels();
  }

  public void onDialog_ButtonExitClick(View view) {
    exitApp();
  }

  /**
   * Forces the file to open as text regardless of what type detection would pick.
   */
  public void onDialog_ButtonTextOpenClick(View view) {
    dismissPanels();
    openFile(dialogFile, ContentKind.TEXT);
  }

  /**
   * Handler callback; returns whether the code was handled.
   */
  private boolean handleMessage(Message msg) {
    return dispatchCommand(msg.what);
  }

  /**
   * Central dispatcher for handler codes. Codes handled here return true; a code not listed, or an
   * exception, falls through to handleFileMessage. A return false inside a case leaves at once and
   * does not reach the fallback.
   */
  private boolean dispatchCommand(int what) {
    // No code runs before the layout has a quick menu.
    if (quickMenu == null)
      return false;

    try {
      // Re-registers the handler so ViewerFacade keeps posting here.
      ViewerFacade.setSecondaryHandler(handler);

      switch (what) {
      case 2010:
        confirmOpenNext();
        return true;
      case 2011:
        confirmOpenPrev();
        return true;
      // Shows the confirmation dialog for the file queued in pendingFile.
      case 2012: {
        CacheFileHelper nextFile =
            CacheFileHelper.parse(ViewerFacade.pendingFile);
        // An unparsable pending name returns false without trying the fallback handler.
        if (nextFile == null)
          return false;

        showFileDialog(DialogType.OPEN_NEXT, nextFile.getPath());
        return true;
      }
      // Opens the pending file from the beginning with loadFile after clearing the cache folder
      // and resetting the view; the search start goes back to 0.
      case 2020:
        ViewerFacade.cleanFolder(activity, ViewerFacade.getCachePath(), true);
        ViewerFacade.resetView(activity);
        findIndex = 0;
        getTextView().loadFile(ViewerFacade.pendingFile);
        updateFileListButtons();
        return true;
      // Opens the pending file without confirmation. A name whose local file is missing but which
      // PathUtil counts as a device path goes through the download state's openWithType; otherwise
      // openFile picks the viewer by type.
      case 2021: {
        ViewerFacade.cleanFolder(activity, ViewerFacade.getCachePath(), true);
        CacheFileHelper cacheFile = CacheFileHelper.parse(ViewerFacade.pendingFile);
        if (cacheFile == null)
          return false;

        // Only a file that is both missing and on a device path is fetched; a missing file
        // elsewhere still goes to openFile.
        if (!new File(cacheFile.getPath()).exists()
            && PathUtil.isDevicePath(activity, ViewerFacade.pendingFile)) {
          ViewerFacade.getDownloadState().openWithType(activity, handler,
              ViewerFacade.pendingFile, ContentKind.TEXT, false);
          return true;
        }
        openFile(ViewerFacade.pendingFile, ContentKind.TEXT);
        return true;
      }
      // Like 2020 but through openFile with position -1 instead of loadFile.
      case 2026:
        ViewerFacade.cleanFolder(activity, ViewerFacade.getCachePath(), true);
        ViewerFacade.resetView(activity);
        findIndex = 0;
        getTextView().openFile(ViewerFacade.pendingFile, -1);
        updateFileListButtons();
        return true;
      case 2030: // a local file named by openWithType (bookmark list) opens like 2027
        ViewerFacade.pendingFile = ViewerFacade.getSecondaryText();
      // Opens the pending file inside this view at the position stored in its descriptor, fetching
      // it first when missing on a device path.
      case 2027: {
        ViewerFacade.cleanFolder(activity, ViewerFacade.getCachePath(), true);
        CacheFileHelper cacheFile = CacheFileHelper.parse(ViewerFacade.pendingFile);
        if (cacheFile == null)
          return false;

        if (!new File(cacheFile.getPath()).exists()
            && PathUtil.isDevicePath(activity, ViewerFacade.pendingFile)) {
          ViewerFacade.getDownloadState().openWithType(activity, handler,
              ViewerFacade.pendingFile, ContentKind.TEXT, false);
          return true;
        }
        // toString passes the normalised descriptor and getPosition the saved offset.
        getTextView().openFile(cacheFile.toString(), cacheFile.getPosition());
        return true;
      }
      case 2028:
        searchSelectedText();
        return true;
      case 2100:
        CommonUtils.showToast(activity, R.string.msg_file_open_first);
        return true;
      case 2101:
        CommonUtils.showToast(activity, R.string.msg_file_open_last);
        return true;
      case 2112:
        ViewerFacade.showReadError(activity);
        return true;
      case 2113:
        ViewerFacade.showTextInfo(this);
        return true;
      case 2114:
        ViewerFacade.hideWaitMessage();
        return true;
      // Second half of the advanceLine and toggleLayout pair started in onConfigurationChanged.
      case 2400:
        try {
          getTextView().toggleLayout();
        } catch (Exception ignored) {
        }
        return true;
      case 2401:
        tickSleepTimer();
        return true;
      // After handling, any further queued 2402 messages are removed, so a burst of back requests
      // is handled once.
      case 2402:
        handleBack();
        ViewerFacade.cancelMessages(2402);
        return true;
      case 2403:
        confirmDeleteFile();
        return true;
      case 2404:
        btnOptionClick(null);
        return true;
      // TTS shortcut: start when idle, otherwise pause or resume.
      case 2408:
        if (!tts.isSpeaking())
          startTts(false);
        else
          toggleTts();
        return true;
      case 2409:
        showTab(currentTab);
        return true;
      case 2410:
        btnTextView_Side_AutoScrollClick(getTextView());
        return true;
      // Both codes reload settings; 2500 also records the file as recent through
      // refreshPageInfo(true), 2501 does not.
      case 2500:
        try {
          ViewerFacade.reloadSettings(this, true);
        } catch (Exception ignored) {
        }
        refreshPageInfo(true);
        return true;
      case 2501:
        try {
          ViewerFacade.reloadSettings(this, true);
        } catch (Exception ignored) {
        }
        refreshPageInfo(false);
        return true;
      // Both codes close the activity; onCreate posts 2504 when there is no permission or no file.
      case 2503:
      case 2504:
        exitApp();
        return true;
      case 2505:
        showTab(currentTab);
        return true;
      // Maps the download error code to a toast: -7 no text in the archive, -6 file too large, -3
      // file not found, any other nonzero code a generic open error. Zero shows nothing.
      case 5005: {
        final int err = ViewerFacade.getDownloadState().getErrorCode();
        if (err != 0) {
          if (err == -7)
            CommonUtils.showToast(this, R.string.msg_zip_no_text);
          else if (err == -6)
            CommonUtils.showToast(this, R.string.msg_file_size_large);
          else if (err == -3)
            CommonUtils.showToast(this, R.string.msg_file_not_found);
          else
            CommonUtils.showToast(this, R.string.msg_zip_open_error);
        }
        return true;
      }
      case 30000:
        ViewerFacade.getDownloadState().handleWait(this);
        return true;
      // Engine running: choose a language with the dialog, then play.
      case 99989:
        tts.chooseLanguage(this, true);
        return true;
      // Engine stopped: reset and play without asking.
      case 99990:
        tts.chooseLanguage(this, false);
        return true;
      case 99991:
        tts.play(this);
        return true;
      // One chunk per message; each spoken chunk's progress report posts this again, so reading
      // advances chunk by chunk.
      case 99992:
        tts.speakNext(this);
        return true;
      case 99993:
        tts.stop(this);
        return true;
      case 99994:
        tts.resumeTts(this);
        return true;
      case 99995:
        tts.pauseTts(this);
        return true;
      // Completion is routed through the stop code, so both ends of a session share one teardown.
      case 99999:
        postMessage(99993);
        return true;
      // Auto-scroll icon updates: 900096 shows the pause icon, 900097 the play icon.
      case 900096:
        setAutoScrollIcons(true);
        return true;
      case 900097:
        setAutoScrollIcons(false);
        return true;
      default:
        break;
      }
    } catch (Exception ignored) {
    }

    // Reached for unlisted codes and after any exception above.
    return handleFileMessage(what);
  }

  /**
   * Fallback for download and file codes. Any code not listed, 5004 included, dismisses the
   * progress dialog and restores default options; an exception returns false.
   */
  private boolean handleFileMessage(int what) {
    try {
      switch (what) {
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
      // Removes history and cache entries for each deleted file when file_count is above 0; names
      // that do not parse are skipped. One toast is shown for the whole batch.
      case 5030: {
        List<String> fileList =
            ViewerFacade.getDownloadState().getStringList("file_list");
        ViewerFacade.getDownloadState().getInt("file_count_all");

        // The list is read only when at least one file was deleted.
        if (ViewerFacade.getDownloadState().getInt("file_count") > 0) {
          for (String fileName : fileList) {
            CacheFileHelper fileInfo = CacheFileHelper.parse(fileName);
            if (fileInfo == null)
              continue;

            ViewerFacade.removeHistory(this, fileName, false);
            ViewerFacade.removeCache(this, fileName, fileInfo.getKey(), false);
          }
          CommonUtils.showToast(this, R.string.msg_file_del);
        }
        return true;
      }
      // Opens the file named by the download state, storing it in pendingFile as well, and lets
      // openFile choose the viewer.
      case 5040:
        ViewerFacade.dismissProgressDialog(this);
        openFile(ViewerFacade.pendingFile =
                ViewerFacade.getDownloadState().getStringValue("file_name"),
            ContentKind.AUTO);
        return true;
      case 5041:
        dismissPanels();
        ViewerFacade.showCloudDialog(this);
        return true;
      case 5043:
        ViewerFacade.showCloudDialog(this);
        return true;
      // Next or previous file found by the download state: the same confirm policy as
      // confirmOpenNext picks the dialog, 2012, or direct opening, 2021.
      case 5101:
        ViewerFacade.pendingFile = ViewerFacade.getDownloadState().getStringValue("file_name");

        if (ViewerFacade.getFileNextAction() == ConfirmPolicy.CONFIRM)
          postMessage(2012);
        else
          postMessage(2021);
        return true;
      // These codes restore defaults first and then dismiss the progress dialog.
      case 5029:
      case 5042:
      case 5049:
      case 5102:
      case 5103:
      case 5104:
        ViewerFacade.applyDefaultOptions(this);
        ViewerFacade.dismissProgressDialog(this);
        return true;
      case 5004:
      default:
        ViewerFacade.dismissProgressDialog(this);
        ViewerFacade.applyDefaultOptions(this);
        return true;
      }
    } catch (Exception e) {
      // Returning false leaves the message unhandled.
      return false;
    }
  }

  /**
   * CheckedTextView does not toggle itself on click, so each listener flips the box first. Bold is
   * stored and applied through applyFont, whose key includes the bold flag.
   */
  private void toggleBold(CheckedTextView v, View view) {
    v.setChecked(!v.isChecked());
    ViewerFacade.setFontBold(v.isChecked());
    applyFont();
  }

  /**
   * Pattern used by the toggles below: the view gets the new value first and ViewerFacade stores
   * what the view reports back, so stored and displayed values stay equal.
   */
  private void toggleIndent(CheckedTextView v, View view) {
    v.setChecked(!v.isChecked());
    getTextView().setIndent(v.isChecked());
    ViewerFacade.setIndent(getTextView().getIndent());
  }

  private void toggleTrimLeft(CheckedTextView v, View view) {
    v.setChecked(!v.isChecked());
    getTextView().setTrimLeft(v.isChecked());
    ViewerFacade.setTrimLeft(getTextView().getTrimLeft());
  }

  private void toggleWordWrapAlign(CheckedTextView v, View view) {
    v.setChecked(!v.isChecked());
    getTextView().setWordWrapAlign(v.isChecked());
    ViewerFacade.setWordWrapAlign(getTextView().getWordWrapAlign());
  }

  /**
   * Unicode decimal handling is applied at load time, so when a file is open it is closed, given
   * the new value and loaded again.
   */
  private void toggleUnicodeDecimal(CheckedTextView v, View view) {
    getTextView().getUnicodeDecimal();
    v.setChecked(!v.isChecked());

    ViewerFacade.setUnicodeDecimal(v.isChecked());

    final String fileName = getTextView().getFileName();
    // Without a parsable file name only the setting changes.
    if (CacheFileHelper.parse(fileName) != null) {
      getTextView().close();
      getTextView().setUnicodeDecimal_Value(ViewerFacade.getUnicodeDecimal());
      getTextView().loadFile(fileName);
    }
  }

  /**
   * Flips link display. Any reload depends on the comparison below, and the parse helper is then
   * updated to match the stored settings.
   */
  private void toggleLinkUse(CheckedTextView v, View view) {
    v.setChecked(!v.isChecked());
    ViewerFacade.setViewLink(v.isChecked());

    // This comparison runs before EpubFontHelper is updated below, so a nonzero value means the
    // current parse used a different link setting. Only then is the file reloaded.
    final int linkChanged =
        ViewerFacade.isViewLink()
            == EpubFontHelper.isViewLink()
            ? 0
            : 1;

    // The three parse flags are always pushed together, so EpubFontHelper mirrors the stored
    // settings.
    EpubFontHelper.setChangeRuby(ViewerFacade.isChangeRuby());
    EpubFontHelper.setViewImage(ViewerFacade.isViewImage());
    EpubFontHelper.setViewLink(ViewerFacade.isViewLink());

    // Reload only when the link setting differs from what the current parse used.
    if (linkChanged != 0) {
      final String fileName = getTextView().getFileName();
      if (CacheFileHelper.parse(fileName) != null) {
        getTextView().close();
        getTextView().loadFile(fileName);
      }
    }
  }

  /**
   * Changes image display on the view and in settings and pushes all three parse flags to
   * EpubFontHelper; no reload happens here.
   */
  private void toggleImgUse(CheckedTextView v, View view) {
    v.setChecked(!v.isChecked());
    getTextView().setImgUse(v.isChecked());
    ViewerFacade.setViewImage(
        getTextView().isImgUse());

    // Keeps EpubFontHelper in step with the stored settings, as in toggleLinkUse.
    EpubFontHelper.setChangeRuby(ViewerFacade.isChangeRuby());
    EpubFontHelper.setViewImage(ViewerFacade.isViewImage());
    EpubFontHelper.setViewLink(ViewerFacade.isViewLink());
  }

  private void toggleShadow(CheckedTextView v, View view) {
    v.setChecked(!v.isChecked());
    ViewerFacade.setFontShadow(v.isChecked());
    applyFont();
  }

  /**
   * Ruby conversion is a load-time option, so the file is loaded again when the view's option
   * disagrees with the new setting. For a parsable file the reload is skipped when it is an EPUB
   * or the view is dirty; a name that does not parse is loaded again regardless.
   */
  private void toggleRubyUse(CheckedTextView v, View view) {
    v.setChecked(!v.isChecked());
    ViewerFacade.setChangeRuby(v.isChecked());

    EpubFontHelper.setChangeRuby(ViewerFacade.isChangeRuby());
    EpubFontHelper.setViewImage(ViewerFacade.isViewImage());
    EpubFontHelper.setViewLink(ViewerFacade.isViewLink());

    // No reload when the view already uses the stored value.
    if (getTextView().isRubyOption() != ViewerFacade.isChangeRuby()) {
      getTextView().setRubyUse(ViewerFacade.isChangeRuby());

      final CacheFileHelper cacheFile =
          CacheFileHelper.parse(
              getTextView().getFileName());
      // For a parsable name, the extension decides whether the file is an EPUB.
      if (cacheFile != null) {
        if (FileKind.of(cacheFile.getExtension()) != FileKind.EPUB
            && !getTextView().dirty)
          getTextView()
              .loadFile(getTextView().getFileName());
      } else {
        getTextView()
            .loadFile(getTextView().getFileName());
      }
    }
  }

  /**
   * Stored from the view's getter after setting, as in the other toggles.
   */
  private void toggleChangeHanja(CheckedTextView v, View view) {
    v.setChecked(!v.isChecked());
    getTextView().setChangeHanja(v.isChecked());
    ViewerFacade.setChangeHanja(
        getTextView().getChangeHanja());
  }

  private void toggleChangeJapan(CheckedTextView v, View view) {
    v.setChecked(!v.isChecked());
    getTextView().setChangeJapan(v.isChecked());
    ViewerFacade.setChangeJapan(
        getTextView().getChangeJapan());
  }

  /**
   * Split-screen state is stored from the view after it is set.
   */
  private void toggleSplitScreen(CheckedTextView v, View view) {
    v.setChecked(!v.isChecked());
    getTextView().setSplitScreen(v.isChecked());
    ViewerFacade.setScreenSplit(getTextView().getSplitScreen());
  }

  /**
   * Font type 0 is the platform default. The three font selectors differ only in type: 1 and 2 use
   * bundled asset fonts, 3 a user file set through setUserFont.
   */
  private void selectSansSerifFont(View view) {
    hideOptionPanel();
    ViewerFacade.setFontType(0);
    applyFont();

    if (getTextView() != null) {
      // Font cache reset and invalidate force a redraw with the new face even if applyFont found
      // the key unchanged.
      getTextView().resetFontCache();
      getTextView().invalidate();
    }
  }

  /**
   * Font type 1 uses the iropkebatangm asset in applyFont.
   */
  private void selectMyungjoFont(View view) {
    hideOptionPanel();
    ViewerFacade.setFontType(1);
    applyFont();

    if (getTextView() != null) {
      getTextView().resetFontCache();
      getTextView().invalidate();
    }
  }

  /**
   * Font type 2 uses the nixgonfonts asset in applyFont.
   */
  private void selectSquareFont(View view) {
    hideOptionPanel();
    ViewerFacade.setFontType(2);
    applyFont();

    if (getTextView() != null) {
      getTextView().resetFontCache();
      getTextView().invalidate();
    }
  }

  /**
   * Lowers the font size by 0.5, for example 1.0 to 0.5, and stores the view's resulting value.
   * Returns early when the button is not found in the layout, so nothing changes.
   */
  public void btnOptFontSizeDecClick(View view) {
    try {
      final ImageButton btn =
          findViewById(R.id.btnOptFontSizeDec);
      if (btn == null)
        return;

      // Shows a wait message with a 1500 argument while the view relayouts, and hides it once the
      // labels are updated.
      ViewerFacade.showWaitMessage(this, handler, R.string.msg_alarm_working,
          1500L);
      // The view's getter is read back after setting, so any limit the view applies is what gets
      // stored.
      getTextView().setFontSize(
          getTextView().getFontSize() - 0.5f);
      // The stored value comes from the view, so any limit the view applies is what gets saved.
      ViewerFacade.setFontSize(
          getTextView().getFontSize());

      updateTabValues();
      ViewerFacade.hideWaitMessage();
    } catch (Exception ignored) {
    }
  }

  /**
   * Raises the font size by 0.5 with the same store and label refresh as the decrease.
   */
  public void btnOptFontSizeIncClick(View view) {
    try {
      final ImageButton btn =
          findViewById(R.id.btnOptFontSizeInc);
      if (btn == null)
        return;

      ViewerFacade.showWaitMessage(this, handler, R.string.msg_alarm_working,
          1500L);
      getTextView().setFontSize(
          getTextView().getFontSize() + 0.5f);
      ViewerFacade.setFontSize(
          getTextView().getFontSize());

      updateTabValues();
      ViewerFacade.hideWaitMessage();
    } catch (Exception ignored) {
    }
  }

  /**
   * Line spacing moves in steps of 10; updateTabValues shows it as a percentage, for example 120%.
   */
  public void btnOptLineDecClick(View view) {
    final ImageButton btn =
        findViewById(R.id.btnOptLineDec);
    if (btn == null)
      return;

    // No wait message here, unlike the font and margin width steps.
    getTextView().setLineSpace(
        getTextView().getLineSpace() - 10);
    ViewerFacade.setLineSpace(
        getTextView().getLineSpace());

    updateTabValues();
  }

  /**
   * Adds 10 to the line spacing, read back from the view before storing.
   */
  public void btnOptLineIncClick(View view) {
    final ImageButton btn =
        findViewById(R.id.btnOptLineInc);
    if (btn == null)
      return;

    getTextView().setLineSpace(
        getTextView().getLineSpace() + 10);
    ViewerFacade.setLineSpace(
        getTextView().getLineSpace());

    updateTabValues();
  }

  /**
   * Character spacing moves in steps of 1.
   */
  public void btnOptCharDecClick(View view) {
    try {
      final ImageButton btn =
          findViewById(R.id.btnOptCharDec);
      if (btn == null)
        return;

      ViewerFacade.showWaitMessage(this, handler, R.string.msg_alarm_working,
          1500L);
      getTextView().setCharSpace(
          getTextView().getCharSpace() - 1);
      ViewerFacade.setCharSpace(
          getTextView().getCharSpace());

      updateTabValues();
      ViewerFacade.hideWaitMessage();
    } catch (Exception ignored) {
    }
  }

  /**
   * Adds 1 to the character spacing, with the wait message around the relayout.
   */
  public void btnOptCharIncClick(View view) {
    try {
      final ImageButton btn =
          findViewById(R.id.btnOptCharInc);
      if (btn == null)
        return;

      ViewerFacade.showWaitMessage(this, handler, R.string.msg_alarm_working,
          1500L);
      getTextView().setCharSpace(
          getTextView().getCharSpace() + 1);
      ViewerFacade.setCharSpace(
          getTextView().getCharSpace());

      updateTabValues();
      ViewerFacade.hideWaitMessage();
    } catch (Exception ignored) {
    }
  }

  /**
   * Side margin moves in steps of 5 and is stored as the text margin width.
   */
  public void btnOptMarginDecClick(View view) {
    try {
      final ImageButton btn =
          findViewById(R.id.btnMarginDec);
      if (btn == null)
        return;

      ViewerFacade.showWaitMessage(this, handler, R.string.msg_alarm_working,
          1500L);
      getTextView().setMarginWidth(
          getTextView().getMarginWidth() - 5);
      ViewerFacade.setMarginWidthText(
          getTextView().getMarginWidth());

      updateTabValues();
      ViewerFacade.hideWaitMessage();
    } catch (Exception ignored) {
    }
  }

  /**
   * Adds 5 to the side margin.
   */
  public void btnOptMarginIncClick(View view) {
    try {
      final ImageButton btn =
          findViewById(R.id.btnMarginInc);
      if (btn == null)
        return;

      ViewerFacade.showWaitMessage(this, handler, R.string.msg_alarm_working,
          1500L);
      getTextView().setMarginWidth(
          getTextView().getMarginWidth() + 5);
      ViewerFacade.setMarginWidthText(
          getTextView().getMarginWidth());

      updateTabValues();
      ViewerFacade.hideWaitMessage();
    } catch (Exception ignored) {
    }
  }

  /**
   * Top margin moves in steps of 5, without the wait message.
   */
  public void btnOptMarginTopDecClick(View view) {
    try {
      final ImageButton btn =
          findViewById(R.id.btnMarginTopDec);
      if (btn == null)
        return;

      getTextView().setMarginHeight(
          getTextView().getMarginHeight() - 5);
      ViewerFacade.setMarginHeightText(
          getTextView().getMarginHeight());

      updateTabValues();
    } catch (Exception ignored) {
    }
  }

  /**
   * Adds 5 to the top margin.
   */
  public void btnOptMarginTopIncClick(View view) {
    try {
      final ImageButton btn =
          findViewById(R.id.btnMarginTopInc);
      if (btn == null)
        return;

      getTextView().setMarginHeight(
          getTextView().getMarginHeight() + 5);
      ViewerFacade.setMarginHeightText(
          getTextView().getMarginHeight());

      updateTabValues();
    } catch (Exception ignored) {
    }
  }

  /**
   * Split-screen gap moves in steps of 5; tab 0 shows it in parentheses.
   */
  public void btnOptMarginSplitDecClick(View view) {
    try {
      final ImageButton btn =
          findViewById(R.id.btnMarginSplitDec);
      if (btn == null)
        return;

      ViewerFacade.showWaitMessage(this, handler, R.string.msg_alarm_working,
          1500L);
      getTextView().setMarginSplit(
          getTextView().getMarginSplit() - 5);
      ViewerFacade.setMarginSplit(
          getTextView().getMarginSplit());

      updateTabValues();
      ViewerFacade.hideWaitMessage();
    } catch (Exception ignored) {
    }
  }

  /**
   * Adds 5 to the split gap.
   */
  public void btnOptMarginSplitIncClick(View view) {
    try {
      final ImageButton btn =
          findViewById(R.id.btnMarginSplitInc);
      if (btn == null)
        return;

      ViewerFacade.showWaitMessage(this, handler, R.string.msg_alarm_working,
          1500L);
      getTextView().setMarginSplit(
          getTextView().getMarginSplit() + 5);
      ViewerFacade.setMarginSplit(
          getTextView().getMarginSplit());

      updateTabValues();
      ViewerFacade.hideWaitMessage();
    } catch (Exception ignored) {
    }
  }

  /**
   * Font scale moves in steps of 5, shown as a percentage.
   */
  public void btnFontScaleDecClick(View view) {
    try {
      final ImageButton btn =
          findViewById(R.id.btnFontScaleDec);
      if (btn == null)
        return;

      ViewerFacade.showWaitMessage(this, handler, R.string.msg_alarm_working,
          1500L);
      getTextView().setFontScale(
          getTextView().getFontScale() - 5);
      ViewerFacade.setFontScale(
          getTextView().getFontScale());

      updateTabValues();
      ViewerFacade.hideWaitMessage();
    } catch (Exception ignored) {
    }
  }

  /**
   * Adds 5 to the font scale.
   */
  public void btnFontScaleIncClick(View view) {
    try {
      final ImageButton btn =
          findViewById(R.id.btnFontScaleInc);
      if (btn == null)
        return;

      ViewerFacade.showWaitMessage(this, handler, R.string.msg_alarm_working,
          1500L);
      getTextView().setFontScale(
          getTextView().getFontScale() + 5);
      ViewerFacade.setFontScale(
          getTextView().getFontScale());

      updateTabValues();
      ViewerFacade.hideWaitMessage();
    } catch (Exception ignored) {
    }
  }

  /**
   * The color page only needs its values refreshed; its buttons call the public btnOptColor
   * methods.
   */
  private void setupColorOptions(View layoutOpts) {
    if (layoutOpts == null)
      return;

    updateTabValues(3);
  }

  /**
   * Binds the miscellaneous page: conversion, image, link and Unicode decimal boxes with their
   * listeners, the labels for wrap, vertical and ruby modes, and the brightness controls. showTab
   * runs it again for tab 4 with the pager as root so boxes on that page show current values.
   */
  private void setupEtcOptions(View layoutOpts) {
    if (layoutOpts == null)
      return;

    final CheckedTextView chkChangeHanja =
        layoutOpts.findViewById(R.id.chkChangeHanja);
    if (chkChangeHanja != null) {
      chkChangeHanja.setChecked(ViewerFacade.isChangeHanja());
      chkChangeHanja.setOnClickListener(
          v -> toggleChangeHanja(chkChangeHanja, v));
    }

    final CheckedTextView chkChangeJapan =
        layoutOpts.findViewById(R.id.chkChangeJapan);
    if (chkChangeJapan != null) {
      chkChangeJapan.setChecked(ViewerFacade.isChangeJapan());
      chkChangeJapan.setOnClickListener(
          v -> toggleChangeJapan(chkChangeJapan, v));
    }

    // Labels show the arrays' entries at the stored enum values; the choice dialogs change them.
    CommonUtils.setArrayText(layoutOpts.getContext(), R.id.txtWordWrapType,
        R.array.arrWordWrapType,
        ViewerFacade.getWordWrapType().getValue());

    final CheckedTextView chkImgUse2 =
        layoutOpts.findViewById(R.id.chkImgUse);
    if (chkImgUse2 != null) {
      chkImgUse2.setChecked(ViewerFacade.isViewImage());
      chkImgUse2.setOnClickListener(
          v -> toggleImgUse(chkImgUse2, v));
    }

    final CheckedTextView chkLinkUse =
        layoutOpts.findViewById(R.id.chkLinkUse);
    if (chkLinkUse != null) {
      chkLinkUse.setChecked(ViewerFacade.isViewLink());
      chkLinkUse.setOnClickListener(
          v -> toggleLinkUse(chkLinkUse, v));
    }

    final CheckedTextView chkUnicodeDecimal =
        layoutOpts.findViewById(R.id.chkUnicodeDecimal);
    if (chkUnicodeDecimal != null) {
      chkUnicodeDecimal.setChecked(ViewerFacade.getUnicodeDecimal());
      chkUnicodeDecimal.setOnClickListener(
          v -> toggleUnicodeDecimal(chkUnicodeDecimal, v));
    }

    CommonUtils.setArrayText(layoutOpts.getContext(), R.id.txtVertMode,
        R.array.arrTextView_VertMode,
        ViewerFacade.getViewVertical().getValue());

    CommonUtils.setArrayText(layoutOpts.getContext(), R.id.txtRubyType,
        R.array.arrRubyType, ViewerFacade.getRubyType().getValue());

    final CheckedTextView chkBrightUse_Text =
        layoutOpts.findViewById(R.id.chkBrightUse_Text);
    if (chkBrightUse_Text != null) {
      chkBrightUse_Text.setChecked(ViewerFacade.isScreenBrightUse());
      // Flips the box by hand, stores the new state and applies brightness at once.
      chkBrightUse_Text.setOnClickListener(v -> {
        chkBrightUse_Text.setChecked(
            !chkBrightUse_Text.isChecked());
        ViewerFacade.setScreenBrightUse(v.getContext(),
            chkBrightUse_Text.isChecked());

        ViewerFacade.applyScreenBright(v.getContext());
      });
    }

    final SeekBar seekScreenBright_Text =
        layoutOpts.findViewById(R.id.seekScreenBright_Text);
    if (seekScreenBright_Text != null) {
      // Brightness is on a 0 to 100 scale matching the stored value.
      seekScreenBright_Text.setMax(100);
      seekScreenBright_Text.setProgress(ViewerFacade.getScreenBright(this));

      seekScreenBright_Text.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromTouch) {
              // Only user drags are stored, so the setProgress above does not write back.
              if (fromTouch) {
                ViewerFacade.setScreenBright(seekBar.getContext(),
                    progress);
                ViewerFacade.applyScreenBright(seekBar.getContext());
              }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });
    }

    // Refreshes the tab-4 boxes from settings and the page info.
    updateTabValues(4);
  }

  /**
   * Binds the font page: each radio is drawn in its own face as a preview and selects its font
   * type, and the bold and shadow boxes are bound. A user font is reapplied when type 3 is active.
   */
  private void setupFontOptions(View layoutOpts) {
    if (layoutOpts == null)
      return;

    final RadioButton rgFont_SanSerif =
        layoutOpts.findViewById(R.id.rgFont_SanSerif);
    if (rgFont_SanSerif != null) {
      rgFont_SanSerif.setOnClickListener(
          v -> selectSansSerifFont(v));
    }

    final RadioButton rgFont_NaMyungjo =
        layoutOpts.findViewById(R.id.rgFont_NaMyungjo);
    if (rgFont_NaMyungjo != null) {
      rgFont_NaMyungjo.setOnClickListener(
          v -> selectMyungjoFont(v));
    }

    final RadioButton rgFont_NaSquare =
        layoutOpts.findViewById(R.id.rgFont_NaSquare);
    if (rgFont_NaSquare != null) {
      rgFont_NaSquare.setOnClickListener(
          v -> selectSquareFont(v));
    }

    // The default face previews the sans-serif choice.
    Typeface defaultFont =
        Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    if (rgFont_SanSerif != null && defaultFont != null)
      rgFont_SanSerif.setTypeface(defaultFont, Typeface.NORMAL);

    // A missing or unreadable asset leaves that radio in its default face.
    try {
      Typeface assetFont =
          Typeface.createFromAsset(getAssets(),
              "fonts/iropkebatangm.otf");
      if (rgFont_NaMyungjo != null && assetFont != null)
        rgFont_NaMyungjo.setTypeface(assetFont, Typeface.NORMAL);
    } catch (Exception ignored) {
    }

    try {
      Typeface assetFont =
          Typeface.createFromAsset(getAssets(),
              "fonts/nixgonfonts.otf");
      if (rgFont_NaSquare != null && assetFont != null)
        rgFont_NaSquare.setTypeface(assetFont, Typeface.NORMAL);
    } catch (Exception ignored) {
    }

    final RadioButton rgFont_User =
        layoutOpts.findViewById(R.id.rgFont_User);
    // Only when a user font is selected and its radio exists.
    if (rgFont_User != null && ViewerFacade.getFontType() == 3)
      setUserFont(ViewerFacade.getUserFontPath());

    final CheckedTextView chkFontBold =
        layoutOpts.findViewById(R.id.chkFontBold);
    if (chkFontBold != null) {
      chkFontBold.setChecked(ViewerFacade.isFontBold());
      chkFontBold.setOnClickListener(
          v -> toggleBold(chkFontBold, v));
    }

    final CheckedTextView chkFontShadow =
        layoutOpts.findViewById(R.id.chkFontShadow);
    if (chkFontShadow != null) {
      chkFontShadow.setChecked(ViewerFacade.isFontShadow());
      chkFontShadow.setOnClickListener(
          v -> toggleShadow(chkFontShadow, v));
    }

    // Checks the radio that matches the stored font type.
    updateTabValues(2);
  }

  /**
   * Wires every spacing, margin and scale button to its public handler, then fills the labels for
   * tab 1.
   */
  private void setupMarginOptions(View layoutOpts) {
    if (layoutOpts == null)
      return;

    final ImageButton btnOptFontSizeDec =
        layoutOpts.findViewById(R.id.btnOptFontSizeDec);
    if (btnOptFontSizeDec != null) {
      btnOptFontSizeDec.setOnClickListener(
          this::btnOptFontSizeDecClick);
    }

    final ImageButton btnOptFontSizeInc =
        layoutOpts.findViewById(R.id.btnOptFontSizeInc);
    if (btnOptFontSizeInc != null) {
      btnOptFontSizeInc.setOnClickListener(
          this::btnOptFontSizeIncClick);
    }

    final ImageButton btnOptLineDec =
        layoutOpts.findViewById(R.id.btnOptLineDec);
    if (btnOptLineDec != null) {
      btnOptLineDec.setOnClickListener(
          this::btnOptLineDecClick);
    }

    final ImageButton btnOptLineInc =
        layoutOpts.findViewById(R.id.btnOptLineInc);
    if (btnOptLineInc != null) {
      btnOptLineInc.setOnClickListener(
          this::btnOptLineIncClick);
    }

    final ImageButton btnOptCharDec =
        layoutOpts.findViewById(R.id.btnOptCharDec);
    if (btnOptCharDec != null) {
      btnOptCharDec.setOnClickListener(
          this::btnOptCharDecClick);
    }

    final ImageButton btnOptCharInc =
        layoutOpts.findViewById(R.id.btnOptCharInc);
    if (btnOptCharInc != null) {
      btnOptCharInc.setOnClickListener(
          this::btnOptCharIncClick);
    }

    final ImageButton btnMarginDec =
        layoutOpts.findViewById(R.id.btnMarginDec);
    if (btnMarginDec != null) {
      btnMarginDec.setOnClickListener(
          this::btnOptMarginDecClick);
    }

    final ImageButton btnMarginInc =
        layoutOpts.findViewById(R.id.btnMarginInc);
    if (btnMarginInc != null) {
      btnMarginInc.setOnClickListener(
          this::btnOptMarginIncClick);
    }

    final ImageButton btnMarginTopDec =
        layoutOpts.findViewById(R.id.btnMarginTopDec);
    if (btnMarginTopDec != null) {
      btnMarginTopDec.setOnClickListener(
          this::btnOptMarginTopDecClick);
    }

    final ImageButton btnMarginTopInc =
        layoutOpts.findViewById(R.id.btnMarginTopInc);
    if (btnMarginTopInc != null) {
      btnMarginTopInc.setOnClickListener(
          this::btnOptMarginTopIncClick);
    }

    final ImageButton btnFontScaleDec =
        layoutOpts.findViewById(R.id.btnFontScaleDec);
    if (btnFontScaleDec != null) {
      btnFontScaleDec.setOnClickListener(
          this::btnFontScaleDecClick);
    }

    final ImageButton btnFontScaleInc =
        layoutOpts.findViewById(R.id.btnFontScaleInc);
    if (btnFontScaleInc != null) {
      btnFontScaleInc.setOnClickListener(
          this::btnFontScaleIncClick);
    }

    // Fills the tab-1 labels with the view's current values.
    updateTabValues(1);
  }

  /**
   * Binds the reading page: indent, indent size, left trim, wrap alignment, ruby and split boxes
   * and the arrangement and direction labels.
   */
  private void setupTextOptions(View layoutOpts) {
    if (layoutOpts == null)
      return;

    final CheckedTextView chkTextIndent =
        layoutOpts.findViewById(R.id.chkIndent);
    if (chkTextIndent != null) {
      chkTextIndent.setChecked(ViewerFacade.getIndent());
      chkTextIndent.setOnClickListener(
          v -> toggleIndent(chkTextIndent, v));
    }

    final TextView txtIndentSize =
        layoutOpts.findViewById(R.id.txtIndentSize);
    if (txtIndentSize != null) {
      txtIndentSize.setText(String.valueOf(ViewerFacade.getIndentSize()));
      txtIndentSize.setOnClickListener(
          v -> showIndentSizeDialog(txtIndentSize, v));
    }

    final CheckedTextView chkTrimLeft =
        layoutOpts.findViewById(R.id.chkTrimLeft);
    if (chkTrimLeft != null) {
      chkTrimLeft.setChecked(ViewerFacade.isTrimLeft());
      chkTrimLeft.setOnClickListener(
          v -> toggleTrimLeft(chkTrimLeft, v));
    }

    final CheckedTextView chkWordWrapAlign =
        layoutOpts.findViewById(R.id.chkWordWrapAlign);
    if (chkWordWrapAlign != null) {
      chkWordWrapAlign.setChecked(
          ViewerFacade.getWordWrapAlign());
      chkWordWrapAlign.setOnClickListener(
          v -> toggleWordWrapAlign(chkWordWrapAlign, v));
    }

    // Uses the activity as context, so the label is found through the activity's views.
    CommonUtils.setArrayText(activity, R.id.txtTextArrange,
        R.array.arrTextArrange,
        ViewerFacade.getTextArrange().getValue());

    final CheckedTextView chkRubyUse =
        layoutOpts.findViewById(R.id.chkRubyUse);
    if (chkRubyUse != null) {
      chkRubyUse.setChecked(ViewerFacade.isChangeRuby());
      chkRubyUse.setOnClickListener(
          v -> toggleRubyUse(chkRubyUse, v));
    }

    final CheckedTextView chkSplitScreen =
        layoutOpts.findViewById(R.id.chkSplitScreen);
    if (chkSplitScreen != null) {
      chkSplitScreen.setChecked(ViewerFacade.isScreenSplit());
      chkSplitScreen.setOnClickListener(
          v -> toggleSplitScreen(chkSplitScreen, v));
    }

    CommonUtils.setArrayText(layoutOpts.getContext(), R.id.txtBidiMode,
        R.array.arrViewDirect_Text,
        ViewerFacade.getBidiMode().getValue());

    // Shows the split gap value for tab 0.
    updateTabValues(0);
  }

  /**
   * Runs for every page before its own setup. The stored app theme is read before ButtonStyler is
   * switched to BLACK and written back after, so styling the option pages does not change the
   * saved theme.
   */
  private void setupCommonOptions(View layoutOpts) {
    if (layoutOpts == null)
      return;

    try {
      final String currTheme =
          ViewerFacade.getAppTheme();

      ButtonStyler.setThemeMode(this, ThemeMode.BLACK);
      // Thumbnails stay off while options are open; closeOptionPanel turns them on again.
      FileListHelper.setThumbEnabled(false);
      ViewerFacade.setAppTheme(currTheme);

      updateFileListButtons();
    } catch (Exception ignored) {
    }
  }

  /**
   * In each mode chooser the list position equals the enum value, so fromValue(which) converts the
   * choice directly.
   */
  public void onWordWrapTypeClick(View view) {
    AlertDialog.Builder builder = CommonUtils.createDialogBuilder(this);
    builder.setSingleChoiceItems(
        R.array.arrWordWrapType,
        ViewerFacade.getWordWrapType().getValue(),
        (dialog, which)
            -> onWordWrapSelected(dialog, which));
    ButtonStyler.showDialog(builder);
  }

  /**
   * Choice for the text direction; list index equals ReadingDirection value.
   */
  public void onBidiModeClick(View view) {
    AlertDialog.Builder builder = CommonUtils.createDialogBuilder(this);
    builder.setSingleChoiceItems(
        R.array.arrViewDirect_Text,
        ViewerFacade.getBidiMode().getValue(),
        (dialog, which)
            -> onBidiModeSelected(dialog, which));
    ButtonStyler.showDialog(builder);
  }

  /**
   * Choice for vertical writing; list index equals WritingMode value.
   */
  public void onVertModeClick(View view) {
    AlertDialog.Builder builder = CommonUtils.createDialogBuilder(activity);
    builder.setSingleChoiceItems(
        R.array.arrTextView_VertMode,
        ViewerFacade.getViewVertical().getValue(),
        (dialog, which)
            -> onVertModeSelected(dialog, which));
    ButtonStyler.showDialog(builder);
  }

  /**
   * Choice for text arrangement; list index equals TextCleanMode value.
   */
  public void onTextArrangeClick(View view) {
    AlertDialog.Builder builder = CommonUtils.createDialogBuilder(this);
    builder.setSingleChoiceItems(
        R.array.arrTextArrange,
        ViewerFacade.getTextArrange().getValue(),
        (dialog, which)
            -> onTextArrangeSelected(dialog, which));
    ButtonStyler.showDialog(builder);
  }

  /**
   * Choice for ruby parsing; list index equals TextParseMode value.
   */
  public void onRubyTypeClick(View view) {
    AlertDialog.Builder builder = CommonUtils.createDialogBuilder(activity);
    builder.setSingleChoiceItems(
        R.array.arrRubyType,
        ViewerFacade.getRubyType().getValue(),
        (dialog, which)
            -> onRubyTypeSelected(dialog, which));
    ButtonStyler.showDialog(builder);
  }

  /**
   * Sets up the side menus, the page seek bar and the option pager with its tabs. Selecting a tab
   * moves the pager, and swiping the pager selects the tab and runs showTab, so both stay on the
   * same index and currentTab follows.
   */
  private void setupViewPager() {
    updateSideMenuVisibility();

    ViewerFacade.updateScreenLayout(this);

    final SeekBar seekPageMove_Text =
        this.findViewById(R.id.seekPageMove_Text);
    if (seekPageMove_Text != null) {
      seekPageMove_Text.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
              // Only user drags move the page, so progress set by refreshPageInfo does not turn
              // pages; the selection is cleared first.
              if (fromUser) {
                getTextView().clearSelection();
                getTextView().setPage(progress);
              }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
              // Dragging hides the file-select layer.
              hideOptionPanel();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });
    }

    // Shows the option FAB in the position chosen in settings.
    updateFabs(true);

    viewPager = findViewById(R.id.view_pager_text);
    final TextOptionPagerAdapter adapter =
        new TextOptionPagerAdapter(this);
    viewPager.setAdapter(adapter);

    tabLayout = findViewById(R.id.tabOption);
    updateTabTitles();
    // Listeners are cleared before adding, so repeated setup leaves one listener each.
    tabLayout.clearOnTabSelectedListeners();

    tabLayout.addOnTabSelectedListener(
        new TabLayout.OnTabSelectedListener() {
          @Override
          public void onTabSelected(TabLayout.Tab tab) {
            updateTabTitles();
            // Labels are re-applied on every selection so the tab colors follow the theme.
            viewPager.setCurrentItem(tab.getPosition());
          }

          @Override
          public void onTabUnselected(TabLayout.Tab tab) {
          }

          @Override
          public void onTabReselected(TabLayout.Tab tab) {
          }
        });

    // Cleared for the same reason as the tab listeners.
    viewPager.clearOnPageChangeListeners();
    viewPager.addOnPageChangeListener(
        new ViewPager.OnPageChangeListener() {

          @Override
          public void onPageScrolled(int position, float positionOffset,
              int positionOffsetPixels) {
          }

          @Override
          public void onPageScrollStateChanged(int state) {
          }

          @Override
          public void onPageSelected(int position) {
            try {
              // Guards against a page index without a matching tab.
              if (position < 0 || position >= tabLayout.getTabCount())
                return;

              if (tabLayout.getTabAt(position) != null)
                tabLayout.getTabAt(position).select();

              // Records the new page as currentTab and shows the option layer.
              showTab(position);
            } catch (Exception ignored) {
            }
          }
        });
  }

  /**
   * Stores the vertical mode and refreshes its label; the view is changed only when it differs.
   */
  private void onVertModeSelected(DialogInterface dialog,
      int which) {
    try {
      ViewerFacade.setViewVertical(
          WritingMode.fromValue(which));
      CommonUtils.setArrayText(activity, R.id.txtVertMode,
          R.array.arrTextView_VertMode,
          ViewerFacade.getViewVertical().getValue());

      // Skips the relayout when the view already uses the mode.
      if (getTextView().getVerticalMode() != ViewerFacade.getViewVertical())
        getTextView().setVerticalMode(ViewerFacade.getViewVertical());
    } catch (Exception ignored) {
    }

    dialog.dismiss();
  }

  /**
   * Stores the arrangement and, when it differs from the view's, loads the file again so the new
   * arrangement takes effect.
   */
  private void onTextArrangeSelected(DialogInterface dialog,
      int which) {
    ViewerFacade.setTextArrange(
        TextCleanMode.fromValue(which));
    CommonUtils.setArrayText(activity, R.id.txtTextArrange,
        R.array.arrTextArrange,
        ViewerFacade.getTextArrange().getValue());

    // The reload happens only on an actual change.
    if (getTextView().getTextArrangeType() != ViewerFacade.getTextArrange()) {
      getTextView().setTextArrangeType(ViewerFacade.getTextArrange());
      getTextView().loadFile(getTextView().getFileName());
    }

    dialog.dismiss();
  }

  /**
   * Stores the ruby parse mode. When it changes, the file is loaded again only if ruby conversion
   * is on, since the mode has no effect otherwise.
   */
  private void onRubyTypeSelected(DialogInterface dialog, int which) {
    try {
      ViewerFacade.setRubyType(TextParseMode.fromValue(which));
      CommonUtils.setArrayText(activity, R.id.txtRubyType,
          R.array.arrRubyType,
          ViewerFacade.getRubyType().getValue());

      if (getTextView().getRubyType() != ViewerFacade.getRubyType()) {
        getTextView().setRubyType(ViewerFacade.getRubyType());

        // With conversion off only the view's mode changes.
        if (ViewerFacade.isChangeRuby())
          getTextView().loadFile(getTextView().getFileName());
      }
    } catch (Exception ignored) {
    }

    dialog.dismiss();
  }

  /**
   * The view is set before the setting, and the label reads the stored value back.
   */
  private void onWordWrapSelected(DialogInterface dialog,
      int which) {
    getTextView().setWordWrapType(WordWrapType.fromValue(which));
    ViewerFacade.setWordWrapType(
        WordWrapType.fromValue(which));
    CommonUtils.setArrayText(activity, R.id.txtWordWrapType,
        R.array.arrWordWrapType,
        ViewerFacade.getWordWrapType().getValue());

    dialog.dismiss();
  }

  /**
   * Direction is applied to the view and stored with the same enum value.
   */
  private void onBidiModeSelected(DialogInterface dialog,
      int which) {
    getTextView().setBidiMode(
        ReadingDirection.fromValue(which));
    ViewerFacade.setBidiMode(
        ReadingDirection.fromValue(which));
    CommonUtils.setArrayText(activity, R.id.txtBidiMode,
        R.array.arrViewDirect_Text,
        ViewerFacade.getBidiMode().getValue());

    dialog.dismiss();
  }

  /**
   * Sets a background image from a file, between advanceLine and toggleLayout. The fit mode is
   * STRETCH when a preset resource is set, otherwise the saved mode. The stored file and resource
   * come from the view afterwards, and the colors are applied again to match.
   */
  private void setBackImageFile2(String fileName) {
    try {
      // toggleLayout in the finally block closes this bracket even when loading fails.
      getTextView().advanceLine();

      ImageFitMode savedMode = ViewerFacade.getColorBackImageMode();
      // Example: a preset resource id above 0 gives STRETCH; 0 gives the mode saved for color
      // backgrounds.
      ImageFitMode imgMode =
          ViewerFacade.getBackImageRes() > 0 ? ImageFitMode.STRETCH : savedMode;

      getTextView().setBackImageMode(imgMode);
      getTextView().setBackImageAlpha(ViewerFacade.getBackImageAlpha());
      getTextView().setBackImageBW(ViewerFacade.isBackImageBw());

      getTextView().setBackImageRes(ViewerFacade.getBackImageRes());
      getTextView().setBackImageFile(fileName);

      // Stored from the view's getters, so both settings match what the view holds.
      ViewerFacade.setBackImage(getTextView().getBackImageFile());
      ViewerFacade.setBackImageRes(getTextView().getBackImageRes());

      getTextView().loadBackgroundImage();
      refreshColors();
    } catch (Exception ignored) {
    } finally {
      // Ends the layout bracket whether or not the image loaded.
      getTextView().toggleLayout();
    }
  }

  /**
   * Sets a preset image resource and stores the view's file and resource; unlike setBackImageFile2
   * it does not bracket the view's layout.
   */
  private void setBackImageRes2(int nRes) {
    getTextView().setBackImageAlpha(ViewerFacade.getBackImageAlpha());

    getTextView().setBackImageRes(nRes);
    ViewerFacade.setBackImage(getTextView().getBackImageFile());
    ViewerFacade.setBackImageRes(getTextView().getBackImageRes());

    getTextView().loadBackgroundImage();
  }

  /**
   * Reapplies the view's current colors, which also updates settings, navigation bar and banners.
   */
  private void refreshColors() {
    applyColors(getTextView().getFontColor(), getTextView().getBackColor());
  }

  /**
   * Sets text and background colors; an empty string keeps that color unchanged. The view is
   * updated between advanceLine and toggleLayout, non-empty values are stored from the view, and
   * the navigation bar and banners are recolored from the result.
   */
  private void applyColors(
      final String fontColor, final String newBackColor) {
    try {
      getTextView().advanceLine();

      // Empty means keep, which the preset and picker handlers rely on to change one color only.
      if (!fontColor.isEmpty())
        getTextView().setFontColor(fontColor);

      if (!newBackColor.isEmpty())
        getTextView().setBackColor(newBackColor);

      // Closes the bracket before the colors are read back.
      getTextView().toggleLayout();

      if (!fontColor.isEmpty())
        ViewerFacade.setTextColor(
            getTextView().getFontColor());

      if (!newBackColor.isEmpty())
        ViewerFacade.setBackColor(
            getTextView().getBackColor());

      // Read from the view, so this holds the effective color even when only the text color
      // changed.
      backColor = getTextView().getBackColor();
      // Banner accent mixes text and background colors with weight 0.6.
      final String themeColor =
          CommonUtils.blendColor(getTextView().getFontColor(),
              backColor, 0.6f);

      ViewerFacade.setNavigationBarColor(this, Color.parseColor(backColor));
      ViewerFacade.applyBannerColors(this, themeColor,
          backColor, getTextView().hasBackImage());
    } catch (Exception ignored) {
    }
  }

  /**
   * Configures the shared in-layout dialog for one of four modes and shows it with its banner.
   * Exit shows the close button row; open-last and open-next show file info and the open buttons;
   * text-select shows file info and the text button. Any other type closes panels instead.
   */
  private void showDialog(DialogType dlgType) {
    dialogType = dlgType;
    refreshBanner();

    try {
      // The app name and version string fill the dialog title; a missing package only logs.
      final String version =
          getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      final String versionStr = CommonUtils.getString(this, R.string.app_name)
          + " " + version;

      final TextView txtDialogAppName =
          findViewById(R.id.txtDialogAppName);
      if (txtDialogAppName != null)
        txtDialogAppName.setText(versionStr);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    final LinearLayout layerDialog_FileInfo =
        (LinearLayout)findViewById(R.id.layerDialog_FileInfo);
    final LinearLayout layerDialog_Button =
        (LinearLayout)findViewById(R.id.layerDialog_Button);
    final LinearLayout layerDialog_ButtonOpen =
        (LinearLayout)findViewById(R.id.layerDialog_ButtonOpen);
    final LinearLayout layerDialog_ButtonText =
        (LinearLayout)findViewById(R.id.layerDialog_ButtonText);
    final TextView txtDialog_Msg =
        (TextView)findViewById(R.id.txtDialog_Msg);

    // The exit mode relabels the exit button as close and shows no file information.
    if (dialogType == DialogType.APP_EXIT) {
      final Button btnDialogExit =
          (Button)findViewById(R.id.btnDialogExit);
      if (btnDialogExit != null)
        btnDialogExit.setText(R.string.close);

      CommonUtils.hideView(layerDialog_FileInfo);
      CommonUtils.showView(layerDialog_Button);
      CommonUtils.hideView(layerDialog_ButtonOpen);
      CommonUtils.hideView(layerDialog_ButtonText);
      txtDialog_Msg.setText(
          R.string.dlg_file_close);
    } else if (dialogType == DialogType.OPEN_LAST) {
      CommonUtils.showView(layerDialog_FileInfo);
      CommonUtils.hideView(layerDialog_Button);
      CommonUtils.showView(layerDialog_ButtonOpen);
      CommonUtils.hideView(layerDialog_ButtonText);
      txtDialog_Msg.setText(
          R.string.dlg_open_last);
    } else if (dialogType == DialogType.OPEN_NEXT) {
      CommonUtils.showView(layerDialog_FileInfo);
      CommonUtils.hideView(layerDialog_Button);
      CommonUtils.showView(layerDialog_ButtonOpen);
      CommonUtils.hideView(layerDialog_ButtonText);
      txtDialog_Msg.setText(
          R.string.dlg_open_next);
    } else if (dialogType == DialogType.OPEN_TEXT_SELECT) {
      CommonUtils.showView(layerDialog_FileInfo);
      CommonUtils.hideView(layerDialog_Button);
      CommonUtils.hideView(layerDialog_ButtonOpen);
      CommonUtils.showView(layerDialog_ButtonText);
      txtDialog_Msg.setText(
          R.string.dlg_open_text_select);
    } else {
      // Unknown types close every overlay and leave the dialog hidden.
      dismissPanels();
      return;
    }

    // The dialog banner is attached before the dialog is pushed onto viewStack.
    refreshBannerAttach(dialogBanner);
    showView(findViewById(R.id.layerDialog),
        false);
  }

  /**
   * Shows banners, or loads them first when none has loaded; does nothing for the pro version.
   */
  private void refreshBanner() {
    try {
      if (ViewerFacade.isProVersion())
        return;

      // Containers are refreshed before loading so the ads go into the current layout.
      if (!bannerManager.getAdLoaded()) {
        bannerManager.refreshContainers();
        bannerManager.loadAll(this);
        return;
      }
      bannerManager.showAll();
    } catch (Exception ignored) {
    }
  }

  /**
   * Non-null records the container as active and resumes ads; null pauses all ads. Pro builds skip
   * both.
   */
  private void refreshBannerAttach(LinearLayout banner) {
    try {
      if (ViewerFacade.isProVersion())
        return;

      // Null is the pause request used by onPause, hideDialogs, closeOptionPanel and
      // btnOptionClick.
      if (banner == null)
        bannerManager.pauseAll();
      else
        activeBanner = banner;
    } catch (Exception ignored) {
    }

    if (ViewerFacade.isProVersion())
      return;

    // Resuming is kept apart from recording the container, so a failure while recording does not
    // stop the resume.
    if (banner != null) {
      try {
        bannerManager.resumeAll();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Brings displays up to date with the view: file name, option bar height, background color and
   * the page counters in the main and quick controls. For a parsable file it writes size, top-line
   * position, last position and time back into the descriptor and the current-file record; update
   * also saves it as a recent file.
   */
  private void refreshPageInfo(boolean update) {
    if (getTextView() == null)
      return;

    try {
      ViewerFacade.updateFileNameDisplay(this,
          getTextView().getFileName());
    } catch (Exception ignored) {
    }

    final LinearLayout opt =
        ViewerFacade.getOptionBar(this);
    if (opt != null) {
      // A changed option bar height means the screen layout is stale, so it is recomputed and the
      // view redrawn.
      final int cy = opt.getHeight();
      final String colorBack =
          getTextView().getBackImageColor();

      if (!backColor.equals(colorBack))
        backColor = colorBack;

      // ViewerFacade keeps the height from the last layout pass.
      if (cy != ViewerFacade.getOptionBarHeight()) {
        ViewerFacade.updateScreenLayout(this);
        getTextView().canRedraw();
      }
    }

    // The view's file name is rewritten with the new position, so saving state or adding a
    // bookmark later uses it.
    final CacheFileHelper cacheFile =
        CacheFileHelper.parse(
            getTextView().getFileName());
    if (cacheFile != null) {
      // The position saved is the start of the top visible row.
      cacheFile.setSize(
          getTextView().getFileBufLen());
      cacheFile.setPosition(
          getTextView().getLineStart(getTextView().getRow()));

      cacheFile.setLastPos(getTextView().getLastPos());
      cacheFile.setTime(System.currentTimeMillis());

      ViewerFacade.getCurrentFile().lastPosition =
          cacheFile.getPosition();
      ViewerFacade.getCurrentFile().subIndex = cacheFile.getSubIndex();
      getTextView().setFileName(
          cacheFile.toString());

      // Only refreshes with update true add it to the recent list.
      if (update)
        ViewerFacade.saveRecentFile(this,
            cacheFile.toString(), false);

      ViewerFacade.updateFileNameDisplay(this,
          CacheFileHelper.extractName(
              getTextView().getFileName()));

      refreshFileListButtons();
    }

    // Page numbers are 0-based in the view and 1-based on screen: index 4 of 10 shows "5/10", and
    // the seek bars get max 9 and progress 4.
    int page = getTextView().getInfo_Page() + 1;
    int maxp = getTextView().getInfo_PageMax();
    String pageInfo = page + "/" + maxp;

    ViewerFacade.setPageText(this, pageInfo);

    final SeekBar seekPageMove_Text =
        (SeekBar)this.findViewById(R.id.seekPageMove_Text);
    if (seekPageMove_Text != null) {
      // The max is only reset when the page count changed.
      if (seekPageMove_Text.getMax() != getTextView().getInfo_PageMax() - 1)
        seekPageMove_Text.setMax(
            getTextView().getInfo_PageMax() - 1);
      seekPageMove_Text.setProgress(getTextView().getInfo_Page());

      if (quickMenu != null && CommonUtils.isVisible(quickMenu)) {
        final SeekBar seekPageMove_Quick =
            (SeekBar)quickMenu.findViewById(R.id.seekPageMove_Text_Quick);
        if (seekPageMove_Quick != null) {
          if (seekPageMove_Quick.getMax() != getTextView().getInfo_PageMax() - 1)
            seekPageMove_Quick.setMax(
                getTextView().getInfo_PageMax() - 1);
          seekPageMove_Quick.setProgress(getTextView().getInfo_Page());
        }
      }
    }

    final EditText edPageMove_Text =
        (EditText)this.findViewById(R.id.edPageMove_Text);
    final TextView txtPageMax_Text =
        (TextView)this.findViewById(R.id.txtPageMax_Text);
    if (edPageMove_Text != null && txtPageMax_Text != null) {
      String text1 = "" + page;
      String text2 = "/ " + maxp;

      // Fields are written only when the text differs, so the field the user is typing in is not
      // reset on each refresh.
      if (!edPageMove_Text.getText().toString().equals(text1)) {
        edPageMove_Text.setText(text1);
        edPageMove_Text.selectAll();
      }

      if (!txtPageMax_Text.getText().toString().equals(text2))
        txtPageMax_Text.setText(text2);

      try {
        if (quickMenu != null && CommonUtils.isVisible(quickMenu)) {
          final EditText edPageMove_Quick =
              (EditText)quickMenu.findViewById(R.id.edPageMove_Text_Quick);
          final TextView txtPageMax_Quick =
              (TextView)quickMenu.findViewById(R.id.txtPageMax_Text_Quick);
          if (edPageMove_Quick != null && txtPageMax_Quick != null) {
            if (!edPageMove_Quick.getText().toString().equals(text1)) {
              edPageMove_Quick.setText(text1);
              edPageMove_Quick.selectAll();
            }

            if (!txtPageMax_Quick.getText().toString().equals(text2))
              txtPageMax_Quick.setText(text2);
          }
        }
      } catch (Exception ignored) {
      }
    }
  }

  public void onMyBannerClick(View v) {
    ViewerFacade.openHomePage(this);
  }

  /**
   * Whether to ask for a language first comes from the setting.
   */
  public void btnTTSClick(View view) {
    startTts(ViewerFacade.isTtsLangSelect());
  }

  public void btnTTS_PauseClick(View view) {
    toggleTts();
  }

  public void btnTextView_FontSelectClick(View view) {
    showFontSelector();
  }

  /**
   * Toggles auto-scroll. Reading aloud is stopped first, and a touch in progress is cancelled;
   * starting auto-scroll also shows the quick menu.
   */
  public void btnTextView_Side_AutoScrollClick(View v) {
    // Auto-scroll and reading aloud are not left running together.
    if (tts.isSpeaking())
      postMessage(99993);

    getTextView().cancelTouch();
    if (getTextView().isAutoScrolling())
      getTextView().stopScrolling();
    else {
      // The quick menu is shown before scrolling starts, so its controls are available during
      // scrolling.
      showOptionPanel();
      getTextView().startAutoScroll();
    }
  }

  public void onBookmark_ListClick(View view) {
    showBookmarkList();
  }

  public void onSide_FileListClick(View v) {
    btnFileListClick(v);
  }

  public void onSide_FolderListClick(View v) {
    btnFolderListClick(v);
  }

  /**
   * Puts a view at the front of viewStack and shows it; with closeOthers the current overlays are
   * closed first. The FABs are hidden while any overlay is showing. A null view does nothing.
   */
  private void showView(View view, boolean closeOthers) {
    if (view == null)
      return;

    try {
      if (closeOthers)
        closeOverlays(false);

      // An earlier entry for the same view is removed, so each view appears once.
      for (int index = viewStack.size() - 1; index >= 0; index--) {
        if (viewStack.get(index) == view) {
          viewStack.remove(index);
          break;
        }
      }

      // Inserting at 0 makes this the first overlay closeAllViews(false) removes.
      if (viewStack.size() == 0)
        viewStack.add(view);
      else
        viewStack.add(0, view);

      // FABs are hidden while an overlay is shown; hideView and closeAllViews bring them back when
      // the stack empties.
      updateFabs(false);
      CommonUtils.showView(view);
      view.setVisibility(View.VISIBLE);
    } catch (Exception ignored) {
    }
  }

  /**
   * Clears both the file and the preset resource, stores the cleared values and reloads the
   * background so a plain color shows.
   */
  private void clearBackImage() {
    getTextView().setBackImageFile("");
    getTextView().setBackImageRes(0);
    ViewerFacade.setBackImage(getTextView().getBackImageFile());
    ViewerFacade.setBackImageRes(getTextView().getBackImageRes());
    getTextView().loadBackgroundImage();
  }

  /**
   * On Enter key-up, jumps to the typed page; the field is 1-based, so "12" moves to page index
   * 11. Unparsable input is ignored, but the key is still consumed.
   */
  private boolean onQuickPageKey(View view, int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
      try {
        EditText edit = (EditText) view;
        // The view's setPage receives page - 1, which can be negative or past the end for
        // out-of-range input.
        int page = Integer.parseInt(edit.getText().toString());
        getTextView().setPage(page - 1);
        edit.selectAll();
      } catch (Exception ignored) {
      }
      // Returning true for Enter keeps the key from being handled further, for example inserting a
      // newline.
      return true;
    }
    return false;
  }

  private boolean hideViewById(int id) {
    return hideView(findViewById(id));
  }

  /**
   * Hides one tracked view and removes it from viewStack. Returns false when the view is not
   * tracked; banners and FABs are then left alone.
   */
  private boolean hideView(View view) {
    try {
      boolean found = false;
      for (int index = viewStack.size() - 1; index >= 0; index--) {
        View item = viewStack.get(index);
        if (item == view) {
          CommonUtils.hideView(item);
          viewStack.remove(index);
          found = true;
          break;
        }
      }
      // An untracked view is left visible as it is.
      if (!found)
        return false;
    } catch (Exception e) {
      return false;
    }

    try {
      refreshBanner();
      // FABs return only once the stack is empty.
      updateFabs(viewStack.size() == 0);
    } catch (Exception ignored) {
    }
    return true;
  }

  /**
   * Goes back one page in the quick menu; page 0 stays.
   */
  private void onQuickPagePrevClick(View view) {
    try {
      if (getTextView() != null) {
        int page = getTextView().getInfo_Page();
        getTextView().getInfo_PageMax();
        if (page > 0)
          getTextView().setPage(page - 1);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * With stopPlayback, auto-scroll or reading aloud is stopped and counts as handled, so a back
   * press stops playback before closing panels. Otherwise only the newest overlay is closed.
   */
  private boolean closeOverlays(boolean stopPlayback) {
    // Auto-scroll is checked before reading aloud, so one back press stops one of them.
    if (stopPlayback && getTextView().isAutoScrolling()) {
      getTextView().stopScrolling();
      return true;
    }
    if (stopPlayback && tts.isSpeaking()) {
      postMessage(99993);
      return true;
    }
    // Closes only the newest overlay, after giving the download panel the first chance.
    return closeAllViews(false);
  }

  /**
   * Opens a file in the viewer matching its resolved type: the image activity, the text view
   * through openText, or the text-select dialog for anything else. Overlays close first, and an
   * exception with a message becomes a toast.
   */
  private void openFile(String fileName, ContentKind kind) {
    try {
      ViewerFacade.setSecondaryHandler(handler);
    } catch (Exception ignored) {
    }
    closeOverlays(false);
    String path = PathUtil.resolvePath(this, fileName);
    try {
      // The requested kind is a hint that ViewerFacade turns into the final type.
      ContentKind resolved = ViewerFacade.resolveViewType(this, path, kind);
      if (resolved == ContentKind.IMAGE)
        ViewerFacade.openImageActivity(this, path);
      else if (resolved == ContentKind.TEXT)
        ViewerFacade.openText(this, handler, path);
      else
        showFileDialog(DialogType.OPEN_TEXT_SELECT, path);
    } catch (Exception e) {
      // Exceptions with an empty or null message are dropped silently.
      if (e.getMessage() != null && !e.getMessage().isEmpty())
        CommonUtils.showToastText(this, e.getMessage());
    }
  }

  private boolean dismissPanels() {
    return closeAllViews(true);
  }

  /**
   * Advances one page in the quick menu, stopping at the last index, page count minus 1.
   */
  private void onQuickPageNextClick(View view) {
    try {
      if (getTextView() != null) {
        int page = getTextView().getInfo_Page();
        if (page < getTextView().getInfo_PageMax() - 1)
          getTextView().setPage(page + 1);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Finds the next file in the folder. When there is none, 2101 shows the last-file toast;
   * otherwise the file is queued in pendingFile and the confirm policy chooses 2012, the dialog,
   * or 2021, direct opening.
   */
  private void confirmOpenNext() {
    if (!ViewerFacade.canMoveFile())
      return;

    CacheFileHelper nextFile = ViewerFacade.findNextFileInFolder(this, true, false);
    if (nextFile == null) {
      postMessage(2101);
      return;
    }
    // pendingFile is set before posting, since both codes read it.
    ViewerFacade.pendingFile = nextFile.toString();
    if (ViewerFacade.getFileNextAction() == ConfirmPolicy.CONFIRM)
      postMessage(2012);
    else
      postMessage(2021);
  }

  /**
   * Unregisters the broadcast receiver and releases the media session unless the Bluetooth keep
   * setting holds it.
   */
  private void unregisterReceivers() {
    try {
      BroadcastReceiver receiver = timeTickReceiver;
      if (receiver != null) {
        unregisterReceiver(receiver);
        timeTickReceiver = null;
      }
      // With the keep setting on, media buttons keep working while paused.
      if (!ViewerFacade.isTextBtConnectionKeep())
        MediaSessionController.release(viewType);
    } catch (Exception ignored) {
    }
  }

  // Hides the given view and every view stacked beneath it.
  private boolean hideViewAndBelow(View view) {
    boolean found = false;
    for (int index = viewStack.size() - 1; index >= 0; index--) {
      try {
        View item = viewStack.get(index);
        // Walks from the oldest entry at the end toward index 0; entries before the match are
        // skipped, and once found every newer entry is removed too. Example: stack [C, B, A], C
        // newest, with B requested leaves [A].
        if (item != view && !found)
          continue;
        CommonUtils.hideView(item);
        viewStack.remove(index);
      } catch (Exception e) {
        break;
      }
      try {
        refreshBanner();
        updateFabs(viewStack.size() == 0);
      } catch (Exception e) {
        return true;
      }
      // Set after the first removal, so all remaining indices are hidden in turn.
      found = true;
    }
    return found;
  }

  /**
   * Same as confirmOpenNext but backward; no file posts 2100, the first-file toast.
   */
  private void confirmOpenPrev() {
    if (!ViewerFacade.canMoveFile())
      return;

    CacheFileHelper prevFile = ViewerFacade.findNextFileInFolder(this, false, false);
    if (prevFile == null) {
      postMessage(2100);
      return;
    }
    ViewerFacade.pendingFile = prevFile.toString();
    if (ViewerFacade.getFileNextAction() == ConfirmPolicy.CONFIRM)
      postMessage(2012);
    else
      postMessage(2021);
  }

  /**
   * Registers the minute tick and, when enabled, battery updates, then sets up the media session
   * and maps its keys to the configured actions. Each media key calls runKeyAction with the action
   * the settings assign to it.
   */
  private void registerReceivers() {
    try {
      // Unregistering first means onCreate and onResume together leave one receiver.
      unregisterReceivers();
      timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          try {
            String action = intent.getAction();
            if (action == null)
              return;

            // Minute ticks drive the sleep timer; battery intents refresh the battery display.
            if (action.contains("android.intent.action.TIME_TICK"))
              tickSleepTimer();
            else if (action.contains("android.intent.action.BATTERY_CHANGED"))
              ViewerFacade.updateBatteryDisplay((Activity) context, intent);
          } catch (Exception ignored) {
          }
        }
      };

      // TIME_TICK is delivered only to receivers registered in code, which is why this receiver is
      // registered at runtime.
      IntentFilter filter = new IntentFilter("android.intent.action.TIME_TICK");
      if (ViewerFacade.isTitleBatteryShow())
        filter.addAction("android.intent.action.BATTERY_CHANGED");
      // Media button intents match the filter, but onReceive acts on neither.
      filter.addAction("android.intent.action.MEDIA_BUTTON");
      registerReceiver(timeTickReceiver, filter);

      tickSleepTimer();
      ViewerFacade.updateBatteryDisplay(this, null);

      // The session is enabled or disabled from the Bluetooth setting before registering.
      MediaSessionController.setEnabled(ViewerFacade.isTextBtUse());
      MediaSessionController.register(this, viewType, null);
      // Play, next and previous each run the action the settings assign to them; volume keys page
      // like onKeyDown.
      MediaSessionController.setKeyListener(new MediaSessionController.KeyListener() {
        @Override
        public boolean onPlay() {
          ButtonTypeMapper action = ViewerFacade.getTextBtPlayPause();
          runKeyAction(action);
          return true;
        }

        @Override
        public boolean onNext() {
          ButtonTypeMapper action = ViewerFacade.getTextBtNext();
          runKeyAction(action);
          return true;
        }

        @Override
        public boolean onPrevious() {
          ButtonTypeMapper action = ViewerFacade.getTextBtPrev();
          runKeyAction(action);
          return true;
        }

        @Override
        public boolean onVolumeUp() {
          if (!tts.isSpeaking() && ViewerFacade.isVolumeKeyPaging()) {
            getTextView().turnPage(false);
            return true;
          }
          return false;
        }

        @Override
        public boolean onVolumeDown() {
          if (!tts.isSpeaking() && ViewerFacade.isVolumeKeyPaging()) {
            getTextView().turnPage(true);
            return true;
          }
          return false;
        }

        // Pause is handled exactly like play, so one button toggles.
        @Override
        public boolean onPause() {
          return onPlay();
        }
      });
    } catch (Exception ignored) {
    }
  }

  /**
   * Hides the file-select layer and attaches the option banner; returns whether that layer was
   * tracked.
   */
  private boolean hideOptionPanel() {
    refreshBannerAttach(optionBanner);
    return hideViewById(R.id.layerDialog_FileSelect);
  }

  /**
   * Applies a finished search or load on the UI thread. The view's loading flag is cleared in
   * finally, so a failure does not leave the view stuck loading; failures post 2114 to hide the
   * wait message.
   */
  private void applySearchResult(CharBuffer buffer, List results, String text, int position) {
    try {
      if (getTextView() == null)
        return;

      getTextView().loadBuffer(buffer, results, text, position);
      getTextView().onLoadComplete();
    } catch (Exception e) {
      ViewerFacade.postMessage(2114);
    } finally {
      // Runs on success and on failure.
      if (getTextView() != null)
        getTextView().setLoading(false);
    }
  }

  /**
   * Same routing as openFile, except that text goes through requestTextView instead of openText.
   */
  private void openFileInPlace(String fileName, ContentKind kind) {
    try {
      ViewerFacade.setSecondaryHandler(handler);
    } catch (Exception ignored) {
    }
    closeOverlays(false);
    String path = PathUtil.resolvePath(this, fileName);
    try {
      ContentKind resolved = ViewerFacade.resolveViewType(this, path, kind);
      // Image and dialog branches match openFile.
      if (resolved == ContentKind.IMAGE)
        ViewerFacade.openImageActivity(this, path);
      else if (resolved == ContentKind.TEXT)
        ViewerFacade.requestTextView(this, handler, path);
      else
        showFileDialog(DialogType.OPEN_TEXT_SELECT, path);
    } catch (Exception e) {
      if (e.getMessage() != null && !e.getMessage().isEmpty())
        CommonUtils.showToastText(this, e.getMessage());
    }
  }

  /**
   * Runs the action configured for a media key: TTS starts or toggles, auto-scroll toggles, page
   * moves restart reading on the new page, and file moves stop playback first. Unknown actions do
   * nothing.
   */
  private void runKeyAction(ButtonTypeMapper action) {
    if (action == ButtonTypeMapper.TTS) {
      if (!tts.isSpeaking())
        startTts(false);
      else
        toggleTts();
    } else if (action == ButtonTypeMapper.AUTO_SCROLL) {
      btnTextView_Side_AutoScrollClick(null);
    } else if (action == ButtonTypeMapper.PAGE_PREV) {
      movePage(false);
    } else if (action == ButtonTypeMapper.PAGE_NEXT) {
      movePage(true);
    } else if (action == ButtonTypeMapper.FILE_PREV) {
      moveFile(false);
    } else if (action == ButtonTypeMapper.FILE_NEXT) {
      moveFile(true);
    }
  }

  /**
   * Removes FLAG_SECURE and shows the text views that setSecureFlag hid.
   */
  private void clearSecureFlag() {
    try {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      CommonUtils.showView(findViewById(R.id.layoutViewText));
      CommonUtils.showView(findViewById(R.id.EzViewText));
    } catch (Exception ignored) {
    }
  }

  /**
   * Closes the option panel: thumbnails on, file-select hidden, keyboard hidden, FABs back,
   * banners paused, and the newest overlay closed.
   */
  private void closeOptionPanel() {
    FileListHelper.setThumbEnabled(true);
    hideOptionPanel();
    CommonUtils.hideKeyboard(this);
    updateFabs(true);
    refreshBannerAttach(null);
    closeOverlays(false);
  }

  /**
   * Sets the indent size from the chosen array entry. A non-numeric entry keeps the current size,
   * and the label shows the stored value afterwards.
   */
  private void onIndentSizeSelected(TextView label, DialogInterface dialog, int which) {
    dialog.dismiss();
    ViewerFacade.getIndentSize();
    int size;
    try {
      // The array holds the sizes as text, so each item is parsed to an int.
      size = Integer.parseInt(CommonUtils.getArrayItem(this, R.array.arrIndentSize, which));
    } catch (Exception e) {
      size = ViewerFacade.getIndentSize();
    }
    ViewerFacade.setIndentSize(size);
    label.setText(String.valueOf(ViewerFacade.getIndentSize()));
    getTextView().setIndentSize(ViewerFacade.getIndentSize());
  }

  /**
   * Only when protection is enabled; hides the text and sets FLAG_SECURE, which keeps the window
   * out of screenshots and recent-app previews.
   */
  private void setSecureFlag() {
    try {
      if (!ViewerFacade.isProtectUse())
        return;

      CommonUtils.hideView(findViewById(R.id.layoutViewText));
      CommonUtils.hideView(findViewById(R.id.EzViewText));
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } catch (Exception ignored) {
    }
  }

  /**
   * Asks before deleting the current file; returns true when the dialog was shown. Deletion runs
   * through the download state and reports back through the handler.
   */
  private boolean confirmDeleteFile() {
    boolean shown = false;
    try {
      CacheFileHelper cacheFile = CacheFileHelper.parse(getTextView().getFileName());
      if (cacheFile == null)
        return false;

      String path = cacheFile.getPath();
      String message = CommonUtils.getString(this, R.string.dlg_file_del);
      AlertDialog.Builder builder = CommonUtils.createDialogBuilder(this);
      builder.setTitle(CommonUtils.getString(this, R.string.file_del)).setMessage(message)
          .setPositiveButton(CommonUtils.getString(this, R.string.btn_ok),
              (dialog, which) -> onDeleteConfirmed(path, dialog, which))
          .setNegativeButton(CommonUtils.getString(this, R.string.btn_cancel), null);
      // setOnDismissListener exists from API 17, hence the version check.
      if (Build.VERSION.SDK_INT >= 17)
        builder.setOnDismissListener(dialog -> {});
      ButtonStyler.showDialog(builder);
      shown = true;
    } catch (Exception ignored) {
    }
    return shown;
  }

  /**
   * Every coded action goes through this handler, so it runs on the handler's thread and in post
   * order.
   */
  private void postMessage(int what) {
    CommonUtils.sendMessage(handler, what);
  }

  private void exitApp() {
    ViewerFacade.closeActivity(this);
  }

  private void postMessageDelayed(int what, int delay) {
    CommonUtils.sendMessageDelayed(handler, what, delay);
  }

  /**
   * Opens a file chosen from a list. A missing file is fetched when PathUtil counts it as a device
   * path, otherwise a not-found toast is shown.
   */
  private void openListedFile(String fileName) {
    dismissPanels();
    CacheFileHelper cacheFile = CacheFileHelper.parse(fileName);
    if (cacheFile == null)
      return;

    // Only the local path is checked; the descriptor itself is passed on unchanged.
    if (!new File(cacheFile.getPath()).exists()) {
      if (PathUtil.isDevicePath(this, fileName))
        ViewerFacade.getDownloadState().openWithType(this, handler, fileName, ContentKind.AUTO, false);
      else
        CommonUtils.showToast(this, R.string.msg_file_not_found);
      return;
    }
    openFile(fileName, ContentKind.AUTO);
  }

  /**
   * Pauses reading when sound is playing, resumes it otherwise; nothing happens without an active
   * session or handler.
   */
  private void toggleTts() {
    hideOptionPanel();
    if (!tts.isSpeaking())
      return;
    if (handler == null)
      return;

    // Pause is 99995 and resume 99994, both run by dispatchCommand.
    if (tts.isPlaying())
      postMessage(99995);
    else
      postMessage(99994);
  }

  /**
   * Same checks as openListedFile, but opening goes through openFileInPlace.
   */
  private void openFileAuto(String fileName) {
    dismissPanels();
    CacheFileHelper cacheFile = CacheFileHelper.parse(fileName);
    if (cacheFile == null)
      return;

    if (!new File(cacheFile.getPath()).exists()) {
      if (PathUtil.isDevicePath(this, fileName))
        ViewerFacade.getDownloadState().openWithType(this, handler, fileName, ContentKind.AUTO, false);
      else
        CommonUtils.showToast(this, R.string.msg_file_not_found);
      return;
    }
    openFileInPlace(fileName, ContentKind.AUTO);
  }

  /**
   * Applies a preset background image with fixed colors. STRETCH is set before the resource, and
   * dark selects the first color pair instead of the second.
   */
  private void setBackImagePreset(int res, boolean dark) {
    // Empty strings keep both colors but run the same layout bracket and settings update.
    applyColors("", "");
    getTextView().setBackImageMode(ImageFitMode.STRETCH);
    if (dark)
      applyColors("#FF000000", "#FFFFFFFF");
    else
      applyColors("#FFFFFFFF", "#FF000000");
    setBackImageRes2(res);
  }

  /**
   * Starts reading, or stops it if a session is already active. Auto-scroll is stopped and the
   * quick menu shown before the engine starts; askLanguage is passed to start as its small
   * argument.
   */
  private void startTts(boolean askLanguage) {
    closeOptionPanel();
    TtsEngine.setDelay(ViewerFacade.getTtsDelay());
    if (handler == null)
      return;

    // Posting the stop code lets one button act as start and stop.
    if (tts.isSpeaking()) {
      postMessage(99993);
    } else {
      getTextView().stopScrolling();
      showOptionPanel();
      tts.start(this, askLanguage);
    }
  }

  /**
   * Stops reading and auto-scroll before an action such as moving to another file.
   */
  private void stopPlayback() {
    hideOptionPanel();
    if (tts.isSpeaking())
      postMessage(99993);

    getTextView().cancelTouch();
    if (getTextView().isAutoScrolling())
      getTextView().stopScrolling();
  }

  /**
   * Returns null instead of the default face when the file cannot be used, so callers can tell.
   */
  private Typeface loadTypeface(String path) {
    return createTypeface(path, true);
  }

  /**
   * Empty path, missing file or a failed load give null when allowNull is true and the default
   * face otherwise. An unexpected exception, for example a null path, gives null in both cases.
   */
  private Typeface createTypeface(String path, boolean allowNull) {
    try {
      Typeface result = null;
      if (!path.isEmpty()) {
        File file = new File(path);
        if (file.exists()) {
          try {
            result = Typeface.createFromFile(file);
          } catch (Exception e) {
            result = null;
          }
        }
      }
      // allowNull decides between null and the default face.
      return !allowNull && result == null
          ? Typeface.create(Typeface.DEFAULT, Typeface.NORMAL) : result;
    } catch (Exception e) {
      // Also null when allowNull is false, since this catch covers everything.
      return null;
    }
  }

  /**
   * Sets the auto-scroll button icon in the option layer and both quick menus: pause while
   * scrolling, play otherwise. If any of the six views is missing, none is updated.
   */
  private void setAutoScrollIcons(boolean scrolling) {
    LinearLayout layerOption = (LinearLayout) findViewById(R.id.layerTextViewOption);
    if (layerOption == null)
      return;
    LinearLayout layerQuick = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu);
    if (layerQuick == null)
      return;
    LinearLayout layerQuickLand = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu_Land);
    if (layerQuickLand == null)
      return;
    ImageView btnOption = (ImageView) layerOption.findViewById(R.id.btnAutoScroll);
    if (btnOption == null)
      return;
    ImageView btnQuick = (ImageView) layerQuick.findViewById(R.id.btnTextView_Side_AutoScroll);
    if (btnQuick == null)
      return;
    ImageView btnQuickLand = (ImageView) layerQuickLand.findViewById(R.id.btnTextView_Side_AutoScroll);
    if (btnQuickLand == null)
      return;

    // Play when not scrolling, pause while scrolling.
    int icon = R.drawable.ic_media_play;
    if (scrolling)
      icon = R.drawable.a32_ic_media_pause;

    btnOption.setImageResource(icon);
    btnQuick.setImageResource(icon);
    btnQuickLand.setImageResource(icon);
    CommonUtils.showView(btnOption);
  }

  /**
   * Gives the download panel the first chance to close. Then closeAll empties viewStack, while
   * closeAll false removes only the newest entry and only when the download panel was not closed.
   * Returns whether anything closed; FABs follow the stack being empty.
   */
  private boolean closeAllViews(boolean closeAll) {
    boolean handled;
    try {
      refreshBanner();
      // True means ViewerFacade closed its download panel.
      handled = ViewerFacade.closeDownloadPanel(this);
    } catch (Exception e) {
      return false;
    }

    try {
      // With closeAll false and the download panel handled, the overlays stay as they are.
      if (!handled || closeAll) {
        while (viewStack.size() > 0) {
          CommonUtils.hideView(viewStack.get(0));
          viewStack.remove(0);
          handled = true;
          // Stops after one entry unless closeAll is true.
          if (!closeAll)
            break;
        }
      }
      // FABs show only when nothing remains tracked.
      updateFabs(viewStack.size() == 0);
    } catch (Exception ignored) {
    }
    return handled;
  }

  /**
   * Points quickMenu at the layout for the current orientation. The old menu and any newer
   * overlays are hidden first, and the new one is shown if the old one was visible. An undefined
   * orientation keeps the current menu.
   */
  private void updateQuickMenuLayout() {
    try {
      Configuration configuration = getResources().getConfiguration();
      boolean visible = CommonUtils.isVisible(quickMenu);
      int orientation = configuration.orientation;
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        hideViewAndBelow(quickMenu);
        quickMenu = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu_Land);
      } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        hideViewAndBelow(quickMenu);
        quickMenu = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu);
      }
      // Falls back to the portrait menu when nothing was found.
      if (quickMenu == null)
        quickMenu = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu);

      updateQuickMenuContent();
      // Visibility was read before hiding, so the menu reappears in the new orientation.
      if (visible) {
        updateFileListButtons();
        showView(quickMenu, false);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Redraws the TTS buttons in the option layer and both quick menus. The speaker icon follows the
   * session, the pause button is hidden without a session, and the TTS visibility shows only while
   * speaking and playing. Without a session playing is forced false.
   */
  private void updateTtsButtons(boolean playing) {
    boolean speaking = tts.isSpeaking();
    // A stopped session cannot be playing.
    if (!speaking)
      playing = false;

    LinearLayout layerOption = (LinearLayout) findViewById(R.id.layerTextViewOption);
    if (layerOption == null)
      return;
    LinearLayout layerQuick = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu);
    if (layerQuick == null)
      return;
    LinearLayout layerQuickLand = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu_Land);
    if (layerQuickLand == null)
      return;
    ImageView btnOption = (ImageView) layerOption.findViewById(R.id.btnTTS);
    if (btnOption == null)
      return;
    ImageView btnQuick = (ImageView) layerQuick.findViewById(R.id.btnTextView_Side_TTS);
    if (btnQuick == null)
      return;
    ImageView btnQuickLand = (ImageView) layerQuickLand.findViewById(R.id.btnTextView_Side_TTS);
    if (btnQuickLand == null)
      return;

    int icon = R.drawable.ic_btn_speak_on;
    if (speaking)
      icon = R.drawable.ic_btn_speak_off;

    btnOption.setImageResource(icon);
    btnQuick.setImageResource(icon);
    btnQuickLand.setImageResource(icon);
    updateTtsPauseButtons(playing, !speaking);
    // Visibility is on only while sound is playing.
    ViewerFacade.setTtsVisibility(this, speaking && playing);
  }

  /**
   * Finds a view in the current quick menu, or null when there is no menu.
   */
  private View findQuickMenuView(int id) {
    try {
      LinearLayout menu = quickMenu;
      if (menu == null)
        return null;
      return menu.findViewById(id);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Sets pause or play icons on the three TTS pause buttons; hidden hides them all. Any missing
   * view stops the update.
   */
  private void updateTtsPauseButtons(boolean playing, boolean hidden) {
    LinearLayout layerOption = (LinearLayout) findViewById(R.id.layerTextViewOption);
    if (layerOption == null)
      return;
    LinearLayout layerQuick = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu);
    if (layerQuick == null)
      return;
    LinearLayout layerQuickLand = (LinearLayout) findViewById(R.id.layerTextView_QuickMenu_Land);
    if (layerQuickLand == null)
      return;
    ImageView btnOption = (ImageView) layerOption.findViewById(R.id.btnTTS_Pause);
    if (btnOption == null)
      return;
    ImageView btnQuick = (ImageView) layerQuick.findViewById(R.id.btnTextView_Side_TTS_Pause);
    if (btnQuick == null)
      return;
    ImageView btnQuickLand = (ImageView) layerQuickLand.findViewById(R.id.btnTextView_Side_TTS_Pause);
    if (btnQuickLand == null)
      return;

    int icon = R.drawable.ic_media_play;
    if (playing)
      icon = R.drawable.a32_ic_media_pause;

    btnOption.setImageResource(icon);
    btnQuick.setImageResource(icon);
    btnQuickLand.setImageResource(icon);
    // Visible only during a session.
    if (hidden) {
      CommonUtils.hideView(btnOption);
      CommonUtils.hideView(btnQuick);
      CommonUtils.hideView(btnQuickLand);
    } else {
      CommonUtils.showView(btnOption);
      CommonUtils.showView(btnQuick);
      CommonUtils.showView(btnQuickLand);
    }
  }

  /**
   * Looks the view up on first call and caches it; returns null before the layout has it.
   */
  private TEzViewText getTextView() {
    if (textView == null) {
      try {
        textView = (TEzViewText) findViewById(R.id.EzViewText);
      } catch (Exception e) {
        textView = null;
      }
    }
    return textView;
  }

  /**
   * Styles and hides all four FABs, then shows one when show is true: 0 top-left, 1 bottom-left, 3
   * bottom-right, any other value top-right.
   */
  private void updateFabs(boolean show) {
    try {
      FloatingActionButton fabTopRight = (FloatingActionButton) findViewById(R.id.fabTextViewOption_TopR);
      FloatingActionButton fabBottomLeft = (FloatingActionButton) findViewById(R.id.fabTextViewOption_BottomL);
      FloatingActionButton fabBottomRight = (FloatingActionButton) findViewById(R.id.fabTextViewOption_BottomR);
      FloatingActionButton fabTopLeft = (FloatingActionButton) findViewById(R.id.fabTextViewOption_TopL);
      ButtonStyler.styleFab(fabTopRight);
      ButtonStyler.styleFab(fabTopLeft);
      ButtonStyler.styleFab(fabBottomLeft);
      ButtonStyler.styleFab(fabBottomRight);
      CommonUtils.hideView(fabTopRight);
      CommonUtils.hideView(fabBottomLeft);
      CommonUtils.hideView(fabBottomRight);
      CommonUtils.hideView(fabTopLeft);

      // Position 2 and unknown values fall to the top-right button.
      if (show) {
        int position = ViewerFacade.getOptionButtonPosition();
        if (position == 0)
          CommonUtils.showView(fabTopLeft);
        else if (position == 1)
          CommonUtils.showView(fabBottomLeft);
        else if (position == 3)
          CommonUtils.showView(fabBottomRight);
        else
          CommonUtils.showView(fabTopRight);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Shows and enables the contents-list button when the view has a zip list and more than one
   * contents entry, and the folder button when the folder list has more than one entry. Disabled
   * buttons are tinted grey.
   */
  private void updateFileListButtons() {
    if (getTextView() != null && getTextView().getZipList() != null
        && getTextView().getTocList().size() > 1) {
      CommonUtils.showView(findViewById(R.id.layoutFileList_Text));
      CommonUtils.setViewEnabled(findQuickMenuView(R.id.btnTextView_Side_FileList), true);
      CommonUtils.setTint(findQuickMenuView(R.id.btnTextView_Side_FileList),
          Color.parseColor("#FFFFFFFF"));
    } else {
      CommonUtils.hideView(findViewById(R.id.layoutFileList_Text));
      CommonUtils.setViewEnabled(findQuickMenuView(R.id.btnTextView_Side_FileList), false);
      CommonUtils.setTint(findQuickMenuView(R.id.btnTextView_Side_FileList),
          Color.parseColor("#FF606060"));
    }

    // A folder with a single file gives no folder list.
    if (getTextView() != null && getTextView().getFolderListLast() != null
        && getTextView().getFolderListLast().size() > 1) {
      CommonUtils.showView(findViewById(R.id.layoutFolderList_Text));
      CommonUtils.setViewEnabled(findQuickMenuView(R.id.btnTextView_Side_FolderList), true);
      CommonUtils.setTint(findQuickMenuView(R.id.btnTextView_Side_FolderList),
          Color.parseColor("#FFFFFFFF"));
    } else {
      CommonUtils.hideView(findViewById(R.id.layoutFolderList_Text));
      CommonUtils.setViewEnabled(findQuickMenuView(R.id.btnTextView_Side_FolderList), false);
      CommonUtils.setTint(findQuickMenuView(R.id.btnTextView_Side_FolderList),
          Color.parseColor("#FF606060"));
    }
  }

  /**
   * Attaches the three banner containers, makes the option banner active, and starts loading. When
   * an ad becomes ready, refreshBanner shows it.
   */
  private void initBanners() {
    try {
      bannerManager.setAdsSuppressed(ViewerFacade.isProVersion());
      optionBanner = (LinearLayout) findViewById(R.id.layoutBannerMain_Option);
      dialogBanner = (LinearLayout) findViewById(R.id.layoutBannerMain_Dialog);
      findBanner = (LinearLayout) findViewById(R.id.layoutBannerMain_Find);
      // Starts with the option banner active; onResume calls this before reattaching activeBanner.
      activeBanner = optionBanner;
      bannerManager.attachBanner(optionBanner);
      bannerManager.attachBanner(dialogBanner);
      bannerManager.attachBanner(findBanner);
      // Failed ads leave the containers as they are.
      bannerManager.initializeWithListener(this, new BannerAdManager.BannerListener() {
        @Override
        public void onAdReady(ViewGroup group) {
          refreshBanner();
        }

        @Override
        public void onAdFailed(ViewGroup group) {
        }
      });
      bannerManager.loadAll(this);
    } catch (Exception ignored) {
    }
  }

  /**
   * Applies the selected font. An embedded font takes precedence when font use is on and
   * EpubFontHelper holds a path that loads. Otherwise the face is chosen by type: 0 default, 1 and
   * 2 assets, 3 the user file. The view is updated only when the key changed.
   */
  private void applyFont() {
    try {
      // loadFontFile never calls this for a non-empty path, so the two methods do not recurse.
      if (ViewerFacade.isFontUse()
          && !EpubFontHelper.getText().isEmpty()
          && loadFontFile(EpubFontHelper.getText()))
        return;

      int fontType = ViewerFacade.getFontType();
      int bold = ViewerFacade.isFontBold() ? 1 : 0;
      // Example: type 3, bold, no shadow, path /f/a.ttf gives "3#1#0#/f/a.ttf". loadFontFile
      // builds the same format, so an identical embedded path counts as no change.
      String fontKey = fontType + "#" + bold + "#" + (ViewerFacade.isFontShadow() ? 1 : 0);
      if (fontType == 3)
        fontKey = fontKey + "#" + ViewerFacade.getUserFontPath();

      // The key is compared without case, and a changed bold or shadow flag alone forces a reload.
      if (lastFontKey == null || lastFontKey.isEmpty() || !lastFontKey.equalsIgnoreCase(fontKey)) {
        if (fontType == 1)
          typeface = Typeface.createFromAsset(getAssets(), "fonts/iropkebatangm.otf");
        else if (fontType == 2)
          typeface = Typeface.createFromAsset(getAssets(), "fonts/nixgonfonts.otf");
        else if (fontType == 3)
          typeface = loadTypeface(ViewerFacade.getUserFontPath());
        else
          typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        // The key is stored only after a successful apply, so a failed load is retried on the next
        // call.
        if (getTextView() != null && typeface != null) {
          lastFontKey = fontKey;
          getTextView().advanceLine();
          getTextView().setFontTypeface(typeface, bold);
          getTextView().setFontShadow(ViewerFacade.isFontShadow());
          getTextView().endUpdate(false);
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * One-time window setup: theme, screen hold, an inset listener for cutouts on API 28 and later,
   * status bar, acceleration, screen layout, FAB click listeners and dialog colors from the
   * palette.
   */
  private void initViewer() {
    try {
      // initialized stays true until onSaveInstanceState clears it.
      if (initialized)
        return;

      initialized = true;
      ViewerFacade.applyTheme(this);
      if (!ViewerFacade.isScreenHeld())
        ViewerFacade.holdScreen(this);

      View decorView = getWindow().getDecorView();
      // DisplayCutout and its insets exist from API 28, so older systems get no listener.
      if (decorView != null && Build.VERSION.SDK_INT >= 28)
        decorView.setOnApplyWindowInsetsListener(this::onWindowInsets);

      ViewerFacade.refreshStatusBar(this, true);
      CommonUtils.setHardwareAccel(getTextView(), ViewerFacade.getPageAnimation() > 1);
      ViewerFacade.updateScreenLayout(this);

      try {
        if (getTextView() != null)
          getTextView().getTextInfo();
      } catch (Exception ignored) {
      }

      try {
        ImageButton fabTopRight = (FloatingActionButton) findViewById(R.id.fabTextViewOption_TopR);
        ImageButton fabBottomLeft = (FloatingActionButton) findViewById(R.id.fabTextViewOption_BottomL);
        ImageButton fabBottomRight = (FloatingActionButton) findViewById(R.id.fabTextViewOption_BottomR);
        ImageButton fabTopLeft = (FloatingActionButton) findViewById(R.id.fabTextViewOption_TopL);
        // All four FABs share one listener, since only one is shown at a time.
        View.OnClickListener listener = view -> onFabClick(view);
        fabTopRight.setOnClickListener(listener);
        fabBottomLeft.setOnClickListener(listener);
        fabBottomRight.setOnClickListener(listener);
        fabTopLeft.setOnClickListener(listener);
        updateFabs(true);
      } catch (Exception ignored) {
      }

      ViewerFacade.refreshStatusBar(this);

      // Colors from the palette strings are applied only when set.
      String mainColor = CommonUtils.getString(this, ColorPalette.colorSlotTwo);
      if (mainColor != null && !mainColor.isEmpty())
        ButtonStyler.setBackColor(this, false, Color.parseColor(mainColor), R.id.layerDialog_Main);

      String titleColor = CommonUtils.getString(this, ColorPalette.colorSlotThree);
      if (titleColor != null && !titleColor.isEmpty())
        ButtonStyler.setBackColor(this, false, Color.parseColor(titleColor), R.id.txtDialogAppName);
    } catch (Exception ignored) {
    }
  }

  /**
   * Stores the user font path and switches to font type 3 only when a non-empty path was stored,
   * then applies the font.
   */
  private void setUserFont(String fontPath) {
    ViewerFacade.setUserFontPath(fontPath);
    String savedPath = ViewerFacade.getUserFontPath();
    if (savedPath != null && !savedPath.isEmpty())
      ViewerFacade.setFontType(3);
    applyFont();
  }

  /**
   * Starts with the file-select layer and the in-layout dialog hidden, and banners paused.
   */
  private void hideDialogs() {
    refreshBanner();
    refreshBannerAttach(null);
    CommonUtils.setVisible(findViewById(R.id.layerDialog_FileSelect), false);
    CommonUtils.setVisible(findViewById(R.id.layerDialog), false);
  }

  /**
   * Pushes every stored reading setting into the text view between ready=false with advanceLine
   * and toggleLayout in finally, then wires the page move controls. The root handler is set first
   * so the view can post codes while being configured.
   */
  private void setupViewer() {
    // Needs createHandler to have run, as onCreate arranges.
    getTextView().setRootHandler(handler);
    try {
      EpubFontHelper.setFontUse(ViewerFacade.isFontUse());
      getTextView().setOnFontLoad(new TEzViewText.FontLoadListener() {
        @Override
        public void onFontFile(String fontPath) {
          loadFontFile(fontPath);
        }

        @Override
        public void onFontDefault() {
          applyFont();
        }
      });
      backColor = ViewerFacade.getBackColor();
      getTextView().setOnColorChange(color -> setLayoutBackground(color));
      getTextView().setOnFileOpen(new BaseViewer.FileOpenListener() {
        @Override
        public void onFileOpened(String fileName) {
          ViewerFacade.updateFileNameDisplay(actViewText.this, fileName);
        }

        @Override
        public void onFileClosed(String fileName) {
          ViewerFacade.updateFileNameDisplay(actViewText.this, fileName);
          postMessage(99993);
        }
      });
      // The view is marked not ready while settings are pushed.
      getTextView().ready = false;
      getTextView().advanceLine();
      getTextView().setTextView((TextView) findViewById(R.id.txtPreview));
      getTextView().setLineSpace(ViewerFacade.getLineSpace());
      getTextView().setCharSpace(ViewerFacade.getCharSpace());
      getTextView().setMarginWidth(ViewerFacade.getMarginWidthText());
      getTextView().setMarginHeight(ViewerFacade.getMarginHeightText());
      getTextView().setMarginSplit(ViewerFacade.getMarginSplit());
      getTextView().setFontSize(ViewerFacade.getFontSize());
      getTextView().setFontScale(ViewerFacade.getFontScale());
      // Colors are applied before the background image, and refreshColors runs again after the
      // image loads.
      applyColors(ViewerFacade.getTextColor(), ViewerFacade.getBackColor());
      getTextView().setFontShadow(ViewerFacade.isFontShadow());
      getTextView().setScrollSmooth(ViewerFacade.isScrollSmooth());
      getTextView().setPagePrevLine(ViewerFacade.isPagePrevLine());
      getTextView().setTrimLeft(ViewerFacade.isTrimLeft());
      getTextView().setWordWrapAlign(ViewerFacade.getWordWrapAlign());
      getTextView().setWordWrapType(ViewerFacade.getWordWrapType());
      getTextView().setIndent(ViewerFacade.getIndent());
      getTextView().setIndentSize(ViewerFacade.getIndentSize());
      getTextView().setBidiMode(ViewerFacade.getBidiMode());
      getTextView().setSplitScreen(ViewerFacade.isScreenSplit());
      getTextView().setVerticalMode(ViewerFacade.getViewVertical());
      getTextView().setChangeHanja(ViewerFacade.isChangeHanja());
      getTextView().setChangeJapan(ViewerFacade.isChangeJapan());
      getTextView().setTextArrangeType(ViewerFacade.getTextArrange());
      getTextView().setRubyType(ViewerFacade.getRubyType());
      getTextView().setRubyUse(ViewerFacade.isChangeRuby());
      getTextView().setImgUse(ViewerFacade.isViewImage());
      getTextView().setUnicodeDecimal_Value(ViewerFacade.getUnicodeDecimal());
      getTextView().setAutoScrollType(ViewerFacade.getAutoScrollTypeText());
      getTextView().setAutoScrollTime(ViewerFacade.getAutoScrollTimeText());
      getTextView().setBackImageAlpha(ViewerFacade.getBackImageAlpha());
      // STRETCH for a preset resource, the saved mode otherwise, as in setBackImageFile2.
      ImageFitMode savedMode = ViewerFacade.getColorBackImageMode();
      ImageFitMode imgMode =
          ViewerFacade.getBackImageRes() > 0 ? ImageFitMode.STRETCH : savedMode;
      getTextView().setBackImageMode(imgMode);
      getTextView().setBackImageBW(ViewerFacade.isBackImageBw());
      getTextView().setBackImageRes(ViewerFacade.getBackImageRes());
      getTextView().setBackImageFile(ViewerFacade.getBackImageFile());
      // A failed image load still lets the font apply.
      try {
        getTextView().loadBackgroundImage();
        refreshColors();
      } catch (Exception ignored) {
      }
      // Font last, after sizes and colors are in place.
      applyFont();
    } finally {
      // Closes the bracket even if a setter threw.
      getTextView().toggleLayout();
    }

    // Main page field jumps on Enter; prev and next buttons move one page.
    EditText edPageMove_Text = (EditText) findViewById(R.id.edPageMove_Text);
    if (edPageMove_Text != null)
      edPageMove_Text.setOnKeyListener((view, keyCode, event) -> onPageKey(view, keyCode, event));

    ImageButton btnPagePrev = (ImageButton) findViewById(R.id.btnPagePrev);
    if (btnPagePrev != null)
      btnPagePrev.setOnClickListener(view -> onPagePrevClick(view));

    ImageButton btnPageNext = (ImageButton) findViewById(R.id.btnPageNext);
    if (btnPageNext != null)
      btnPageNext.setOnClickListener(view -> onPageNextClick(view));

    hideOptionPanel();
  }

  /**
   * Opens the option layer on the given page: file buttons updated, other overlays closed,
   * keyboard hidden, currentTab recorded and the pager moved. Tab 4 is bound again with the pager
   * as root, and the option banner is attached before the layer is shown.
   */
  private void showTab(int tab) {
    try {
      ViewerFacade.updateSpacerHeight((Space) findViewById(R.id.spaceNaviBar), true);
      updateFileListButtons();
      dismissPanels();
      CommonUtils.hideKeyboard(this);
      currentTab = tab;
      viewPager.setCurrentItem(tab);
      // Passing the pager makes the lookups search every inflated page.
      if (currentTab == 4)
        setupEtcOptions(viewPager);
    } catch (Exception ignored) {
    }

    try {
      // Shown even if the page switch above failed.
      refreshBannerAttach(optionBanner);
      showView(findViewById(R.id.layerTextViewOption), false);
    } catch (Exception ignored) {
    }
  }

  /**
   * Shows the horizontal side menu in landscape and the vertical one otherwise, after choosing the
   * matching quick menu.
   */
  private void updateSideMenuVisibility() {
    try {
      updateQuickMenuLayout();
      LinearLayout sideVert = (LinearLayout) findViewById(R.id.layout_Side_Vert);
      LinearLayout sideHorz = (LinearLayout) findViewById(R.id.layout_Side_Horz);
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        CommonUtils.hideView(sideVert);
        CommonUtils.showView(sideHorz);
      } else {
        CommonUtils.showView(sideVert);
        CommonUtils.hideView(sideHorz);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Binds the quick menu each time it is shown: brightness box and bar, page bar and field, prev
   * and next buttons, and the cutout offset. Thumbnails are turned off while it is open.
   */
  private void updateQuickMenuContent() {
    if (quickMenu == null)
      updateQuickMenuLayout();

    int cutoutOffset = 0;
    // Thumbnails stay off while the menu is open; closeOptionPanel turns them back on.
    FileListHelper.setThumbEnabled(false);
    LinearLayout menu = quickMenu;
    if (menu == null)
      return;

    try {
      final CheckedTextView chkBright =
          (CheckedTextView) menu.findViewById(R.id.chkBrightUse_Text_Quick);
      if (chkBright != null) {
        chkBright.setChecked(ViewerFacade.isScreenBrightUse());
        chkBright.setOnClickListener(v -> {
          chkBright.setChecked(!chkBright.isChecked());
          ViewerFacade.setScreenBrightUse(v.getContext(), chkBright.isChecked());
          ViewerFacade.applyScreenBright(v.getContext());
        });
      }

      SeekBar seekBright = (SeekBar) quickMenu.findViewById(R.id.seekScreenBright_Text_Quick);
      if (seekBright != null) {
        seekBright.setMax(100);
        seekBright.setProgress(ViewerFacade.getScreenBright(this));
        seekBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              ViewerFacade.setScreenBright(seekBar.getContext(), progress);
              ViewerFacade.applyScreenBright(seekBar.getContext());
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
      }

      int page = getTextView().getInfo_Page() + 1;
      int maxPage = getTextView().getInfo_PageMax();
      String pageInfo = page + "/" + maxPage;

      SeekBar seekPage = (SeekBar) quickMenu.findViewById(R.id.seekPageMove_Text_Quick);
      if (seekPage != null) {
        // The bar is 0-based: page 5 of 10 gives progress 4 and max 9.
        seekPage.setMax(maxPage - 1);
        seekPage.setProgress(page - 1);
        seekPage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser)
              getTextView().setPage(progress);
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
      }

      EditText edPage = (EditText) quickMenu.findViewById(R.id.edPageMove_Text_Quick);
      TextView txtPageMax = (TextView) quickMenu.findViewById(R.id.txtPageMax_Text_Quick);
      if (edPage != null && txtPageMax != null) {
        String text1 = "" + page;
        String text2 = "/" + maxPage;
        // Written only when different, so typing in the field is not overwritten.
        if (!edPage.getText().toString().equals(text1)) {
          edPage.setText(text1);
          edPage.selectAll();
        }
        if (!txtPageMax.getText().toString().equals(text2))
          txtPageMax.setText(text2);
        edPage.setOnKeyListener((view, keyCode, event) -> onQuickPageKey(view, keyCode, event));
      }

      ImageButton btnPrev = (ImageButton) quickMenu.findViewById(R.id.btnPagePrev_Quick);
      if (btnPrev != null)
        btnPrev.setOnClickListener(view -> onQuickPagePrevClick(view));

      ImageButton btnNext = (ImageButton) quickMenu.findViewById(R.id.btnPageNext_Quick);
      if (btnNext != null)
        btnNext.setOnClickListener(view -> onQuickPageNextClick(view));

      // The first measured top becomes the baseline; offsets are added to it rather than to the
      // current top.
      if (quickMenuTop < 0)
        quickMenuTop = quickMenu.getTop();

      // Example: baseline 0 and an 80-pixel cutout set top to 80 on every call instead of 80, 160
      // and so on.
      int offset = CommonUtils.hasDisplayCutout() ? CommonUtils.getCutoutRect().height() : cutoutOffset;
      quickMenu.setTop(quickMenuTop + offset);
    } catch (Exception ignored) {
    }
  }

  /**
   * loadFile fills buffer and results, and applying them is handed to the main thread. If
   * that hand-off throws, loading is cleared and 2114 hides the wait message.
   */
  private void runSearch(String text, int position) {
    if (getTextView() == null)
      return;
    // A load already running causes this search to be dropped.
    if (getTextView().isLoading())
      return;

    CharBuffer buffer = new CharBuffer();
    List results = new ArrayList<>();
    // loadFile fills the buffer and result list; false means there is nothing to apply.
    if (getTextView().loadFile(buffer, results, text, position)) {
      try {
        runOnUiThread(() -> applySearchResult(buffer, results, text, position));
      } catch (Exception e) {
        if (getTextView() != null)
          getTextView().setLoading(false);
        ViewerFacade.postMessage(2114);
      }
    } else {
      // Called directly when there is nothing to hand to the main thread.
      getTextView().onLoadComplete();
    }
  }

  /**
   * Handles the option screen's result: result code 1011 is forwarded to this activity's own
   * caller, and the settings the option screen changes are applied again.
   */
  private void onOptionResult(ActivityResult result) {
    try {
      // setResult makes the same code visible to whoever started this activity.
      if (result.getResultCode() == 1011)
        setResult(1011);

      ViewerFacade.refreshStatusBar(activity, true);
      CommonUtils.setHardwareAccel(getTextView(), ViewerFacade.getPageAnimation() > 1);
      if (getTextView() != null) {
        getTextView().setPagePrevLine(ViewerFacade.isPagePrevLine());
        getTextView().setScrollSmooth(ViewerFacade.isScrollSmooth());
      }
      ViewerFacade.updateScreenLayout(activity);
      ViewerFacade.updateTimeDisplay(activity, tts.sleepEnd);
      ViewerFacade.applyOrientation(activity);
      updateFabs(true);
      getTextView().canRedraw();
    } catch (Exception ignored) {
    }
  }

  /**
   * Sets tab title colors from the theme and the five titles. Any theme above 0 sets both colors
   * to -1, Color.WHITE; otherwise the selected tab uses the palette color. Missing tabs are
   * skipped.
   */
  private void updateTabTitles() {
    try {
      ViewerFacade.setSecondaryHandler(handler);
      if ((tabLayout = (TabLayout) findViewById(R.id.tabOption)) == null)
        return;

      // Looking the layout up again keeps the field current.
      if (ViewerFacade.getThemeMode() > 0)
        tabLayout.setTabTextColors(-1, -1);
      else
        tabLayout.setTabTextColors(-1, Color.parseColor(ColorPalette.tabSelectColor));

      if (tabLayout.getTabAt(0) != null)
        tabLayout.getTabAt(0).setText(R.string.option_tab_option);
      if (tabLayout.getTabAt(1) != null)
        tabLayout.getTabAt(1).setText(R.string.option_tab_margin);
      if (tabLayout.getTabAt(2) != null)
        tabLayout.getTabAt(2).setText(R.string.option_tab_font);
      if (tabLayout.getTabAt(3) != null)
        tabLayout.getTabAt(3).setText(R.string.option_tab_color);
      if (tabLayout.getTabAt(4) != null)
        tabLayout.getTabAt(4).setText(R.string.option_image_etc);
    } catch (Exception ignored) {
    }
  }

  /**
   * The chosen index is passed straight to CharsetType.fromValue and applied to the view.
   */
  private void onEncodeSelected(DialogInterface dialog, int which) {
    dialog.dismiss();
    encodeIndex = which;
    getTextView().setEncodeType(CharsetType.fromValue(encodeIndex));
  }

  /**
   * Fills file path and name in the in-layout dialog and shows it in the given mode. A name that
   * does not parse leaves dialogFile empty and shows nothing.
   */
  private void showFileDialog(DialogType type, String fileName) {
    // Cleared first, so a failed parse leaves no file from an earlier dialog.
    dialogFile = "";
    CacheFileHelper cacheFile = CacheFileHelper.parse(fileName);
    if (cacheFile == null)
      return;

    dialogFile = fileName;
    TextView txtFilePath = (TextView) findViewById(R.id.txtDialog_FilePath);
    if (txtFilePath != null)
      txtFilePath.setText(PathUtil.shortenPath(this,
          PathUtil.getDisplayPath(this, CommonUtils.getParentPath(cacheFile.getPath()))));

    TextView txtFileName = (TextView) findViewById(R.id.txtDialog_FileName);
    if (txtFileName != null)
      txtFileName.setText(CommonUtils.getFileTitle(
          PathUtil.decodeName(PathUtil.getShortPath(cacheFile.getPath()))));

    showDialog(type);
  }

  /**
   * Deletes through the download state, which reports back through the handler, for example with
   * 5030.
   */
  private void onDeleteConfirmed(String path, DialogInterface dialog, int which) {
    ViewerFacade.getDownloadState().deleteFile(activity, handler, path);
  }

  /**
   * Shows the bookmark list. A chosen entry is passed to openWithType with AUTO kind, and the
   * result returns through the handler.
   */
  private void showBookmarkList() {
    try {
      new BookmarkListDialog(this, true, true, new BookmarkListDialog.Listener() {
        @Override
        public boolean onSelected(BookmarkListDialog dialog, String fileName) {
          boolean opened = false;
          try {
            // An empty name is refused and the dialog gets false.
            if (fileName.isEmpty())
              return false;

            // True only once the request was handed on.
            ViewerFacade.getDownloadState().openWithType(activity, handler, fileName,
                ContentKind.AUTO, true);
            opened = true;
          } catch (Exception ignored) {
          }
          return opened;
        }

        @Override
        public void onDismiss(BookmarkListDialog dialog) {
        }
      }).show();
    } catch (Exception ignored) {
    }
  }

  /**
   * When insets report a display cutout, stores it and recomputes the screen layout, then
   * refreshes the text view. The insets are returned unchanged.
   */
  private WindowInsets applyWindowInsets(View view, WindowInsets insets) {
    DisplayCutout displayCutout = insets.getDisplayCutout();
    if (displayCutout != null) {
      CommonUtils.setDisplayCutout(activity, displayCutout);
      ViewerFacade.updateScreenLayout(activity);
      try {
        if (getTextView() != null) {
          getTextView().getTextInfo();
          getTextView().canRedraw();
        }
      } catch (Exception ignored) {
      }
    }
    return insets;
  }

  /**
   * Font file chooser; only file selection acts, setting a user font from the chosen path. Every
   * callback returns false.
   */
  private void showFontSelector() {
    try {
      new FileChooserDialog(this, FileChooserDialog.FileFilter.ffFont, new FileChooserDialog.Listener() {
        @Override
        public boolean onFileSelected(FileChooserDialog dialog, String fileName) {
          try {
            CacheFileHelper cacheFile = CacheFileHelper.parse(fileName);
            if (cacheFile == null)
              return false;

            setUserFont(cacheFile.getPath());
          } catch (Exception ignored) {
          }
          // Returns false whether or not a font was set.
          return false;
        }

        @Override
        public void onDismiss(FileChooserDialog dialog) {
        }

        @Override
        public boolean onImageModeChanged(FileChooserDialog dialog, ImageFitMode mode) {
          return false;
        }

        @Override
        public boolean onClear(FileChooserDialog dialog) {
          return false;
        }

        @Override
        public boolean onAlphaChanged(FileChooserDialog dialog, int alpha) {
          return false;
        }

        @Override
        public boolean onGrayscaleChanged(FileChooserDialog dialog, boolean grayscale) {
          return false;
        }

        @Override
        public boolean onPresetSelected(FileChooserDialog dialog, int res) {
          return false;
        }
      }).show();
    } catch (Exception ignored) {
    }
  }

  /**
   * Background image chooser: mode, clear, alpha, file, grayscale and preset each update the view
   * and settings and redraw. Every callback returns false.
   */
  private void showBackImageSelector() {
    try {
      new FileChooserDialog(this, FileChooserDialog.FileFilter.ffImage, new FileChooserDialog.Listener() {
        @Override
        public boolean onImageModeChanged(FileChooserDialog dialog, ImageFitMode mode) {
          try {
            ViewerFacade.setColorBackImageMode(mode);
            // A preset resource keeps STRETCH even after a new mode is chosen.
            ImageFitMode imgMode = getTextView().getBackImageRes() > 0
                ? ImageFitMode.STRETCH : mode;
            getTextView().setBackImageMode(imgMode);
            getTextView().canRedraw();
          } catch (Exception ignored) {
          }
          return false;
        }

        @Override
        public boolean onClear(FileChooserDialog dialog) {
          try {
            clearBackImage();
            getTextView().canRedraw();
          } catch (Exception ignored) {
          }
          return false;
        }

        @Override
        public boolean onAlphaChanged(FileChooserDialog dialog, int alpha) {
          try {
            getTextView().setBackImageAlpha(alpha);
            getTextView().canRedraw();
            ViewerFacade.setBackImageAlpha(getTextView().getBackImageAlpha());
          } catch (Exception ignored) {
          }
          return false;
        }

        @Override
        public boolean onFileSelected(FileChooserDialog dialog, String fileName) {
          try {
            CacheFileHelper cacheFile = CacheFileHelper.parse(fileName);
            if (cacheFile == null)
              return false;

            setBackImageFile2(cacheFile.getPath());
          } catch (Exception ignored) {
          }
          return false;
        }

        @Override
        public boolean onGrayscaleChanged(FileChooserDialog dialog, boolean grayscale) {
          try {
            ViewerFacade.setBackImageBW(grayscale);
            getTextView().setBackImageBW(grayscale);
            getTextView().loadBackgroundImage();
          } catch (Exception ignored) {
          }
          return false;
        }

        @Override
        public boolean onPresetSelected(FileChooserDialog dialog, int res) {
          try {
            setBackImagePreset(res, false);
          } catch (Exception ignored) {
          }
          return false;
        }

        @Override
        public void onDismiss(FileChooserDialog dialog) {
        }
      }).show();
    } catch (Exception ignored) {
    }
  }

  /**
   * FAB click: ignored while touch is locked. Opens the full option pager unless the quick-menu
   * setting is on or reading aloud or auto-scroll is running, in which case the quick menu opens.
   */
  private void onFabClick(View view) {
    if (ViewerFacade.isTouchLocked())
      return;

    // During playback only the quick menu is offered.
    if (!ViewerFacade.isOptionQuickMenu() && !tts.isSpeaking()
        && !getTextView().isAutoScrolling()) {
      FileListHelper.setThumbEnabled(false);
      showTab(currentTab);
    } else {
      showOptionPanel();
    }
  }

  /**
   * Refreshes the values for the page last shown.
   */
  private void updateTabValues() {
    updateTabValues(currentTab);
  }

  /**
   * Refreshes the labels and boxes for one page and then the page info, which also saves the
   * recent file. Tab 3 has no labels to update.
   */
  private void updateTabValues(int tab) {
    if (getTextView() == null)
      return;

    try {
      if (tab == 0) {
        TextView txtMarginSplitInfo = (TextView) findViewById(R.id.txtMarginSplitInfo);
        if (txtMarginSplitInfo != null)
          txtMarginSplitInfo.setText("(" + String.valueOf(getTextView().getMarginSplit()) + ")");
      } else if (tab == 1) {
        TextView txtFontSize = (TextView) findViewById(R.id.txtFontSize);
        if (txtFontSize != null) {
          float fontSize = getTextView().getFontSize();
          String value = String.valueOf(fontSize);
          // Drops a trailing ".0": 2.0 shows as "2", 1.5 as "1.5".
          int indexOf = value.indexOf(".0");
          if (indexOf > 0)
            value = value.substring(0, indexOf);
          // Positive sizes get a plus sign: 2.0 shows as "+2"; 0 shows as "0" and -1.0 as "-1".
          String signed = fontSize > 0.0f ? "+" + value : value;
          txtFontSize.setText(CommonUtils.getString(this, R.string.option_fontsize) + "(" + signed + ")");
        }

        TextView txtLineSpace = (TextView) findViewById(R.id.txtLineSpace);
        if (txtLineSpace != null) {
          String value = getTextView().getLineSpace() + "%";
          txtLineSpace.setText(CommonUtils.getString(this, R.string.option_linespace) + "(" + value + ")");
        }

        TextView txtCharSpace = (TextView) findViewById(R.id.txtCharSpace);
        if (txtCharSpace != null) {
          String value = String.valueOf(getTextView().getCharSpace());
          txtCharSpace.setText(CommonUtils.getString(this, R.string.option_charspace) + "(" + value + ")");
        }

        TextView txtMargin = (TextView) findViewById(R.id.txtMargin);
        if (txtMargin != null) {
          String value = String.valueOf(getTextView().getMarginWidth());
          txtMargin.setText(CommonUtils.getString(this, R.string.option_margin_width) + "(" + value + ")");
        }

        TextView txtMarginTop = (TextView) findViewById(R.id.txtMarginTop);
        if (txtMarginTop != null) {
          String value = String.valueOf(getTextView().getMarginHeight());
          txtMarginTop.setText(CommonUtils.getString(this, R.string.option_margin_height) + "(" + value + ")");
        }

        TextView txtFontScale = (TextView) findViewById(R.id.txtFontScale);
        if (txtFontScale != null) {
          String value = getTextView().getFontScale() + "%";
          txtFontScale.setText(CommonUtils.getString(this, R.string.option_font_scale) + "(" + value + ")");
        }
      } else if (tab == 2) {
        int fontType = ViewerFacade.getFontType();
        RadioButton button = null;
        if (fontType == 0)
          button = (RadioButton) findViewById(R.id.rgFont_SanSerif);
        else if (fontType == 1)
          button = (RadioButton) findViewById(R.id.rgFont_NaMyungjo);
        else if (fontType == 2)
          button = (RadioButton) findViewById(R.id.rgFont_NaSquare);
        else if (fontType == 3)
          button = (RadioButton) findViewById(R.id.rgFont_User);

        if (button != null)
          button.setChecked(true);
      } else if (tab == 4) {
        CheckedTextView chkImgUse = (CheckedTextView) findViewById(R.id.chkImgUse);
        if (chkImgUse != null)
          chkImgUse.setChecked(ViewerFacade.isViewImage());

        CheckedTextView chkLinkUse = (CheckedTextView) findViewById(R.id.chkLinkUse);
        if (chkLinkUse != null)
          chkLinkUse.setChecked(ViewerFacade.isViewLink());

        CheckedTextView chkUnicodeDecimal = (CheckedTextView) findViewById(R.id.chkUnicodeDecimal);
        if (chkUnicodeDecimal != null)
          chkUnicodeDecimal.setChecked(ViewerFacade.getUnicodeDecimal());
      }
      // Always the saving variant, so each option change updates the recent file entry.
      refreshPageInfo(true);
    } catch (Exception ignored) {
    }
  }

  /**
   * Next page from the main controls, using getPage and getPageMax, stopping at the last index.
   */
  private void onPageNextClick(View view) {
    try {
      if (getTextView() != null) {
        int page = getTextView().getPage();
        if (page < getTextView().getPageMax() - 1)
          getTextView().setPage(page + 1);
      }
    } catch (Exception ignored) {
    }
  }

  private boolean dispatchSearchPlaceholderUnused() {
    return false;
  }

  /**
   * Called when the view reports a color change; paints the outer layout behind the view with that
   * color.
   */
  private void setLayoutBackground(String color) {
    try {
      View layout = findViewById(R.id.layoutViewText);
      if (layout != null)
        layout.setBackgroundColor(Color.parseColor(color));
    } catch (Exception ignored) {
    }
  }

  /**
   * List of indent sizes with a cancel button; a choice goes to onIndentSizeSelected.
   */
  private void showIndentSizeDialog(TextView label, View view) {
    AlertDialog.Builder builder = CommonUtils.createDialogBuilder(this);
    builder.setItems(R.array.arrIndentSize, (dialog, which) -> onIndentSizeSelected(label, dialog, which))
        .setNegativeButton(CommonUtils.getString(this, R.string.btn_cancel), null);
    ButtonStyler.showDialog(builder);
  }

  /**
   * Same behaviour as onQuickPageKey for the main page field.
   */
  private boolean onPageKey(View view, int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
      try {
        EditText edit = (EditText) view;
        int page = Integer.parseInt(edit.getText().toString());
        getTextView().setPage(page - 1);
        edit.selectAll();
      } catch (Exception ignored) {
      }
      return true;
    }
    return false;
  }

  private void onPagePrevClick(View view) {
    try {
      if (getTextView() != null) {
        int page = getTextView().getPage();
        if (page > 0)
          getTextView().setPage(page - 1);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Runs a search queued through SearchState. Text and page are read and the state reset first, so
   * it runs once. The search is queued on TaskRunner; returns false when the view is missing or
   * loading, or when queuing fails.
   */
  public boolean searchSelectedText() {
    try {
      String text = SearchState.searchText;
      int position = SearchState.searchPage;
      // Reset happens before any return, so a refused search is not retried later.
      SearchState.reset();
      if (getTextView() == null)
        return false;

      getTextView().clearSelection();
      getTextView().clearSelection();
      // A running load blocks a new one; runSearch checks again when the task runs.
      if (getTextView().isLoading())
        return false;

      try {
        TaskRunner.add(TaskKind.OPEN, () -> runSearch(text, position));
        TaskRunner.start();
        return true;
      } catch (Exception e) {
        // Failing to queue sends code 900201 to the view.
        getTextView().sendViewMessage(900201);
        return false;
      }
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Stops reading and auto-scroll before the view opens the next or previous file.
   */
  public void moveFile(boolean next) {
    try {
      stopPlayback();
      getTextView().openAdjacentFile(next);
    } catch (Exception ignored) {
    }
  }

  /**
   * Loads a font file, used for embedded fonts. Returns true for any non-empty path, even when the
   * key is unchanged or loading fails; an empty path falls back to applyFont and returns false.
   */
  public boolean loadFontFile(String fontPath) {
    if (fontPath != null && !fontPath.isEmpty()) {
      int bold = ViewerFacade.isFontBold() ? 1 : 0;
      // The "3#" prefix is the user-font type, so this key equals the applyFont key for the same
      // path and flags.
      String fontKey = "3#" + bold + "#" + (ViewerFacade.isFontShadow() ? 1 : 0) + "#" + fontPath;
      if (lastFontKey.isEmpty() || !lastFontKey.equalsIgnoreCase(fontKey)) {
        // A path with no file is passed to registerFont with the current file before loading is
        // tried.
        if (!CommonUtils.fileExists(fontPath, 0))
          EpubFontHelper.registerFont(ViewerFacade.getCurrentFile(), fontPath);

        // EpubFontHelper.setText stores the path only after the face loaded and the view exists.
        if ((typeface = loadTypeface(fontPath)) != null && getTextView() != null) {
          EpubFontHelper.setText(fontPath);
          lastFontKey = fontKey;
          getTextView().advanceLine();
          getTextView().setFontTypeface(typeface, bold);
          getTextView().setFontShadow(ViewerFacade.isFontShadow());
          getTextView().toggleLayout();
        }
      }
      // True means the caller should not apply another font.
      return true;
    }
    // Empty path means no embedded font, so the selected font is used.
    applyFont();
    return false;
  }

  public void btnFileDown_CancelClick(View view) {
    ViewerFacade.closeDownloadPanel(this);
  }

  /**
   * Lists the archive's contents entries in a choice dialog; an entry opens through
   * openListedFile. Entries with empty titles are skipped, and only indices present in both lists
   * count. Each item is a descriptor string with position -1, the separator and the title.
   */
  public void btnFileListClick(View view) {
    try {
      hideOptionPanel();
      String fileName = getTextView().getFileName();
      if (fileName != null && !fileName.isEmpty()) {
        List<String> zipListLast = getTextView().getZipListLast();
        List<String> tocListLast = getTextView().getTocListLast();
        // One entry or fewer gives no list.
        if (zipListLast.size() <= 1)
          return;

        // Entry path and title are joined by the U+0005 control character.
        String separator = String.format(Locale.getDefault(), "%c", 5);
        List<String> items = new ArrayList<>();
        // Stops at the shorter of the two lists.
        for (int index = 0; index < zipListLast.size() && index < tocListLast.size(); index++) {
          String title = CommonUtils.cleanTitle(tocListLast.get(index));
          // Titles are cleaned first, and untitled entries never appear.
          if (!title.isEmpty()) {
            CacheFileHelper cacheFile = CacheFileHelper.parse(getTextView().getFileName());
            if (cacheFile != null) {
              List<String> entries = cacheFile.getEntryList();
              ViewerFacade.getCurrentFile().setEntry(activity, entries, zipListLast.get(index));
              // Position -1 is written into the descriptor before it is listed.
              cacheFile.setPosition(-1);
              items.add(cacheFile.toString() + separator + title);
            }
          }
        }

        // A picked item that parses is opened and the zip folder layer hidden.
        new ListChoiceDialog(this, R.string.toc, items, new ListChoiceDialog.ChoiceListener() {
          @Override
          public boolean onItemSelected(ListChoiceDialog dialog, String item) {
            boolean opened = false;
            try {
              if (CacheFileHelper.parse(item) == null)
                return false;

              openListedFile(item);
              CommonUtils.hideView(findViewById(R.id.layerDialog_ZipFolder));
              opened = true;
            } catch (Exception ignored) {
            }
            return opened;
          }

          @Override
          public void onDismissed(ListChoiceDialog dialog) {
          }
        }).show();
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Opens the find bar: the option panel closes, an empty selection is placed at the start of the
   * top row, and the find banner attached before the layer is shown and focused.
   */
  public void btnFind_TextClick(View view) {
    onViewOptionCloseClick(null);
    EditText edFindText = (EditText) findViewById(R.id.edFindText);
    if (edFindText == null)
      return;

    // The search starts from the top visible row.
    int pos = getTextView().getLineStart(getTextView().getRow());
    getTextView().setSelection(pos, pos, true);
    refreshBannerAttach(findBanner);
    showView(findViewById(R.id.layerTextViewFind), false);
    try {
      edFindText.requestFocus();
    } catch (Exception ignored) {
    }
  }

  /**
   * Lists the other files in the folder when there is more than one, and opens the chosen one with
   * openListedFile.
   */
  public void btnFolderListClick(View view) {
    try {
      hideOptionPanel();
      String fileName = getTextView().getFileName();
      if (fileName != null && !fileName.isEmpty()) {
        if (CacheFileHelper.parse(fileName) == null)
          return;

        List<String> folderListLast = getTextView().getFolderListLast();
        if (folderListLast != null && folderListLast.size() > 1) {
          new ListChoiceDialog(this, R.string.folder, folderListLast, new ListChoiceDialog.ChoiceListener() {
            @Override
            public boolean onItemSelected(ListChoiceDialog dialog, String item) {
              boolean opened = false;
              try {
                if (CacheFileHelper.parse(item) == null)
                  return false;

                openListedFile(item);
                opened = true;
              } catch (Exception ignored) {
              }
              return opened;
            }

            @Override
            public void onDismissed(ListChoiceDialog dialog) {
            }
          }).show();
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Each preset clears any background image first, so the solid background is visible, then sets
   * both colors.
   */
  public void btnOptColor_BlackClick(View view) {
    clearBackImage();
    applyColors("#FFFFFFFF", "#FF000000");
  }

  public void btnOptColor_BlueClick(View view) {
    clearBackImage();
    applyColors("#FFFFFFFF", "#FF223355");
  }

  public void btnOptColor_BrownClick(View view) {
    clearBackImage();
    applyColors("#FFEFEFEF", "#FF100000");
  }

  public void btnOptColor_DarkClick(View view) {
    clearBackImage();
    applyColors("#FF707070", "#FF000000");
  }

  public void btnOptColor_GrayClick(View view) {
    clearBackImage();
    applyColors("#FFFFFFFF", "#FF303030");
  }

  public void btnOptColor_GreenClick(View view) {
    clearBackImage();
    applyColors("#FFEFEFEF", "#FF001000");
  }

  public void btnOptColor_PastelBrownClick(View view) {
    clearBackImage();
    applyColors("#FF000000", "#FFF3E3DC");
  }

  public void btnOptColor_PastelOliveClick(View view) {
    clearBackImage();
    applyColors("#FF000000", "#FFDCDCBA");
  }

  public void btnOptColor_PastelPaperClick(View view) {
    clearBackImage();
    applyColors("#FF000000", "#FFF8EDD1");
  }

  public void btnOptColor_PastelSangaClick(View view) {
    clearBackImage();
    applyColors("#FF000000", "#FFFFFDE9");
  }

  public void btnOptColor_SilverClick(View view) {
    clearBackImage();
    applyColors("#FF000000", "#FFCFCFCF");
  }

  /**
   * Picks a background color; the image is cleared, and the empty text argument keeps the text
   * color.
   */
  public void btnOptColor_UserBackClick(View view) {
    new ColorPickerDialog(this, Color.parseColor(ViewerFacade.getBackColor()), new ColorPickerDialog.Listener() {
      @Override
      public void onColorSelected(ColorPickerDialog dialog, int color) {
        ColorFilter value = new ColorFilter();
        value.setColor(color);
        String hex = value.toHexString();
        clearBackImage();
        // Empty first argument keeps the text color unchanged.
        applyColors("", hex);
      }

      @Override
      public void onDismiss(ColorPickerDialog dialog) {
      }
    }).show();
  }

  public void btnOptColor_UserBackImageClick(View view) {
    showBackImageSelector();
  }

  /**
   * Picks only the text color; the background, including any image, stays.
   */
  public void btnOptColor_UserTextClick(View view) {
    new ColorPickerDialog(this, Color.parseColor(ViewerFacade.getTextColor()), new ColorPickerDialog.Listener() {
      @Override
      public void onColorSelected(ColorPickerDialog dialog, int color) {
        ColorFilter value = new ColorFilter();
        value.setColor(color);
        String hex = value.toHexString();
        applyColors(hex, "");
      }

      @Override
      public void onDismiss(ColorPickerDialog dialog) {
      }
    }).show();
  }

  public void btnOptColor_WhiteClick(View view) {
    clearBackImage();
    applyColors("#FF000000", "#FFFFFFFF");
  }

  /**
   * Closes every panel, pauses banners and launches the option screen; its result returns through
   * optionLauncher to onOptionResult.
   */
  public void btnOptionClick(View view) {
    hideOptionPanel();
    updateFabs(true);
    refreshBannerAttach(null);
    dismissPanels();
    ViewerFacade.setOptionOpened(false);
    Intent intent = new Intent(this, actOption.class);
    try {
      // The launcher is a final field registered at construction, so the null check never fails
      // here.
      if (optionLauncher != null)
        optionLauncher.launch(intent);
    } catch (Exception ignored) {
    }
  }

  /**
   * Encoding chooser. The first entry is relabelled with the encoding the view detected, and the
   * view's current encoding is preselected.
   */
  public void btnTextEncodeClick(View view) {
    onNoActionClick(view);
    try {
      List<String> list = CommonUtils.getArrayList(this, R.array.arrEncodeType);
      if (list == null)
        return;

      // Example: a detected encoding with value 2 turns the first item into the first name
      // followed by the third name in parentheses.
      if (list.size() > 0)
        list.set(0, list.get(0) + " (" + list.get(getTextView().textEncoding.getValue()) + ")");

      String[] items = new String[list.size()];
      for (int index = 0; index < list.size(); index++)
        items[index] = list.get(index);

      // Preselects the view's current encoding, whose value equals its index in the list.
      encodeIndex = getTextView().getEncodeType().getValue();
      AlertDialog.Builder builder = CommonUtils.createDialogBuilder(this);
      builder.setSingleChoiceItems(items, encodeIndex, (dialog, which) -> onEncodeSelected(dialog, which))
          .setNegativeButton(CommonUtils.getString(this, R.string.btn_cancel), null);
      ButtonStyler.showDialog(builder);
    } catch (Exception ignored) {
    }
  }

  /**
   * Starts a new search from the top visible row and finds the first match after it.
   */
  public void btnTextFindClick(View view) {
    EditText edFindText = (EditText) findViewById(R.id.edFindText);
    if (edFindText == null)
      return;
    if (edFindText.getText().toString().isEmpty())
      return;

    // Set before delegating, so the forward search starts on this page.
    findIndex = getTextView().getLineStart(getTextView().getRow());
    getTextView().cancelTouch();
    btnTextFindNextClick(view);
  }

  /**
   * Finds the next match from findIndex, selects it, moves the page to its row and sets findIndex
   * just past it. A start at or past the buffer end, or no match, shows the no-result toast.
   */
  public void btnTextFindNextClick(View view) {
    EditText edFindText = (EditText) findViewById(R.id.edFindText);
    if (edFindText == null)
      return;

    String query = edFindText.getText().toString();
    if (query.isEmpty())
      return;

    char[] chars = CharBuffer.toChars(query);
    if (chars == null)
      return;

    CommonUtils.hideKeyboard(this);
    // The search stops at the end of the buffer and does not wrap around.
    if (findIndex >= getTextView().getFileBufLen()) {
      CommonUtils.showToast(this, R.string.msg_find_result_no);
      return;
    }

    int found = getTextView().findNext(findIndex, chars, true);
    if (found < 0) {
      CommonUtils.showToast(this, R.string.msg_find_result_no);
      return;
    }
    // Example: a 3-character match at 120 selects 120 to 123 and sets findIndex to 123.
    getTextView().setSelection(found, chars.length + found, false);
    // The next forward search starts right after this match.
    findIndex = chars.length + found;
    getTextView().setRow(getTextView().findRowByOffsetAligned(found, false, false));
  }

  /**
   * Finds the previous match before the current one, with the same selection and row jump. Only
   * works while findIndex is between 1 and the buffer length.
   */
  public void btnTextFindPrevClick(View view) {
    EditText edFindText = (EditText) findViewById(R.id.edFindText);
    if (edFindText == null)
      return;

    String query = edFindText.getText().toString();
    if (query.isEmpty())
      return;

    char[] chars = CharBuffer.toChars(query);
    if (chars == null)
      return;

    CommonUtils.hideKeyboard(this);
    // At 0 or at the end of the buffer there is nothing to search back from, so the toast is
    // shown.
    if (findIndex < getTextView().getFileBufLen() && findIndex > 0) {
      // Starts before the current match: findIndex 123 and length 3 search back from 119, skipping
      // the match at 120.
      int found = getTextView().findPrev(findIndex - chars.length - 1, chars, true);
      if (found < 0) {
        CommonUtils.showToast(this, R.string.msg_find_result_no);
        return;
      }
      getTextView().setSelection(found, chars.length + found, false);
      findIndex = chars.length + found;
      getTextView().setRow(getTextView().findRowByOffsetAligned(found, false, false));
      return;
    }
    CommonUtils.showToast(this, R.string.msg_find_result_no);
  }

  public void btnTextViewOptionClick(View view) {
    postMessage(2505);
  }

  public void btnTextViewViewOptionClick(View view) {
    showTab(currentTab);
  }

  /**
   * Auto-scroll options, available only when the quick menu exists. Choosing a type sets it on the
   * view and stores the view's value; steps add to the time, and the label shows whole seconds,
   * for example 15000 as "15" with the seconds word.
   */
  public void btnTextView_Side_AutoScroll_OptionClick(View view) {
    if (quickMenu != null) {
      try {
        new OptionSliderDialog(this, R.string.option_auto_scroll, true, new OptionSliderDialog.Listener() {
          @Override
          public boolean onItemChanged(OptionSliderDialog dialog, TextView label, int selectedIndex) {
            ViewerFacade.getAutoScrollTypeText();
            // A negative index only refreshes the label.
            if (selectedIndex >= 0) {
              try {
                AutoScrollUnit type = AutoScrollUnit.fromValue(selectedIndex);
                getTextView().setAutoScrollType(type);
              } catch (Exception ignored) {
              }
            }
            ViewerFacade.setAutoScrollTypeText(getTextView().getAutoScrollType());
            CommonUtils.setArrayLabel(activity, label, R.array.arrAutoScrollType,
                ViewerFacade.getAutoScrollTypeText().getValue());
            return false;
          }

          @Override
          public boolean onValueChanged(OptionSliderDialog dialog, TextView label, int delta) {
            if (label != null) {
              // The step is added to the stored time; the view's value is read back before
              // storing.
              int time = ViewerFacade.getAutoScrollTimeText() + delta;
              getTextView().setAutoScrollTime(time);
              ViewerFacade.setAutoScrollTimeText(getTextView().getAutoScrollTime());
              // Integer division, so 15500 ms also shows 15.
              CommonUtils.setText(label,
                  ViewerFacade.getAutoScrollTimeText() / 1000 + " "
                      + CommonUtils.getString(activity, R.string.time_sec));
            }
            return false;
          }

          @Override
          public void onClosed(OptionSliderDialog dialog) {
          }
        }).show();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * TTS options, available only when the quick menu exists: delay, sleep timer start and stop,
   * option box, pitch, speed and auto-stop. Pitch and speed changes are stored and applied to the
   * running engine at once.
   */
  public void btnTextView_Side_TTS_OptionClick(View view) {
    if (quickMenu != null) {
      try {
        new TtsOptionDialog(this, ViewerFacade.getTtsEngine(), new TtsOptionDialog.Listener() {
          @Override
          public boolean onDelaySelected(TtsOptionDialog dialog, TextView txtTTsOption,
              int selectedIndex) {
            try {
              // A negative index only refreshes the delay label.
              if (selectedIndex >= 0) {
                TtsEngine.setDelay(selectedIndex);
                ViewerFacade.setTtsDelay(TtsEngine.getDelay());
              }
              updateDelayLabel(txtTTsOption);
              return true;
            } catch (Exception e) {
              return false;
            }
          }

          @Override
          public boolean onPlayToggled(TtsOptionDialog dialog, Button btnTTsPlayOption,
              boolean playing) {
            try {
              // When playing is false the timer toggles: off starts it, on cancels it. The button
              // label then follows whether a deadline is set.
              if (!playing) {
                if (tts.sleepEnd == 0L)
                  startSleepTimer();
                else
                  cancelSleepTimer();
              }
              if (tts.sleepEnd == 0L)
                CommonUtils.setTextRes(btnTTsPlayOption, R.string.start);
              else
                CommonUtils.setTextRes(btnTTsPlayOption, R.string.stop);
            } catch (Exception ignored) {
            }
            return false;
          }

          @Override
          public boolean onOptionToggled(TtsOptionDialog dialog, boolean checked) {
            try {
              ViewerFacade.setTtsOption(checked);
            } catch (Exception ignored) {
            }
            return false;
          }

          @Override
          public boolean onPitchChanged(TtsOptionDialog dialog, TextView txtTTsOption,
              int delta) {
            if (txtTTsOption != null) {
              try {
                // Pitch is stored and read back before the engine and label use it.
                ViewerFacade.setTtsPitch(ViewerFacade.getTtsPitch() + delta);
                tts.setPitch(ViewerFacade.getTtsPitch());
                int pitch = ViewerFacade.getTtsPitch();
                txtTTsOption.setText(CommonUtils.getString(activity, R.string.option_tts_pitch)
                    + "(" + pitch + ")");
              } catch (Exception ignored) {
              }
            }
            return false;
          }

          @Override
          public boolean onSpeedChanged(TtsOptionDialog dialog, TextView txtTTsOption,
              int delta) {
            if (txtTTsOption != null) {
              try {
                ViewerFacade.setTtsSpeed(ViewerFacade.getTtsSpeed() + delta);
                tts.setSpeed(ViewerFacade.getTtsSpeed());
                int speed = ViewerFacade.getTtsSpeed();
                txtTTsOption.setText(CommonUtils.getString(activity, R.string.option_tts_speed)
                    + "(" + speed + ")");
              } catch (Exception ignored) {
              }
            }
            return false;
          }

          @Override
          public boolean onAutoStopSelected(TtsOptionDialog dialog, TextView txtTTsAutoStop,
              int selectedIndex) {
            try {
              ViewerFacade.getTtsAutoStop();
              if (selectedIndex >= 0)
                ViewerFacade.setTtsAutoStop(TimerOption.fromValue(selectedIndex));
              CommonUtils.setArrayLabel(activity, txtTTsAutoStop, R.array.arrTTS_AutoStop,
                  ViewerFacade.getTtsAutoStop().getValue());
            } catch (Exception ignored) {
            }
            return false;
          }

          @Override
          public void onDismiss(TtsOptionDialog dialog) {
          }
        }).show();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Closeable release of the TTS engine, banners, storage and media session, the same calls
   * onDestroy makes.
   */
  @Override
  public void close() {
    try {
      tts.release();
      bannerManager.destroy();
      ViewerFacade.releaseStorage();
      MediaSessionController.release(viewType);
    } catch (Exception ignored) {
    }
  }

  public void edPageMove_TextClick(View view) {
    hideOptionPanel();
  }

  /**
   * Bookmarks the current file: the descriptor gets position getLineStart(-1) and the buffer
   * length, and the line text from getLineText_Bookmark is stored with it.
   */
  public void onBookmark_AddClick(View view) {
    String lineText = getTextView().getLineText_Bookmark();
    CacheFileHelper cacheFile = CacheFileHelper.parse(getTextView().getFileName());
    if (cacheFile == null)
      return;

    // Written into the descriptor before it is turned into the bookmark string.
    cacheFile.setPosition(getTextView().getLineStart(-1));
    cacheFile.setSize(getTextView().getFileBufLen());
    ViewerFacade.addBookmark(cacheFile.toString(), lineText);
    CommonUtils.showToast(this, R.string.msg_bookmark_add_ok);
  }

  public void onSide_Bookmark_AddClick(View view) {
    onBookmark_AddClick(view);
  }

  public void onSide_Bookmark_ListClick(View view) {
    onBookmark_ListClick(view);
  }

  public void onViewOptionCloseClick(View view) {
    closeOptionPanel();
  }

  private void clearCaches() {
  }

  private void refreshFileListButtons() {
  }

  /**
   * Inset listener set in initViewer on API 28 and later; returns the insets unchanged.
   */
  public WindowInsets onWindowInsets(View view, WindowInsets insets) {
    applyWindowInsets(view, insets);
    return insets;
  }
}

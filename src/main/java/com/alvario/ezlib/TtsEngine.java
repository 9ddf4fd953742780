package com.alvario.ezlib;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.alvario.easyview.settings.ViewerFacade;

import java.util.Locale;

/**
 * Read-aloud engine over Android's TextToSpeech. One chunk is spoken at a time; when it is done
 * the callback gets onProgress with the pause to wait before the next chunk, an empty chunk means
 * the end (onComplete), and an engine error stops (onStop).
 */
public class TtsEngine {

    public interface Callback {
        void onComplete();
        void onRunningChanged(boolean running);
        void onProgress(String utteranceId, int wordStart);
        void onPause();
        void onStop();
    }

    /** Pause between chunks in milliseconds, shared by every engine. */
    private static int delay = 0;

    private final Context context;
    private Callback callback;
    private TextToSpeech tts = null;
    private String engineType = "";
    private String language;
    private boolean ready = false;
    private boolean active = true;
    private boolean announce = false;
    private float pitch = 1.0f;
    private float speed = 1.0f;
    private int utterance = 0;
    /** A phone call takes the audio focus away while reading: with "stop on a phone call" on, reading pauses. */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {
        if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && callback != null) callback.onPause();
    };

    public TtsEngine(Context context, String language, Callback callback) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.language = language == null ? "" : language;
        this.callback = callback;
    }

    public static void setDelay(int value) {
        delay = Math.max(0, value);
    }

    public static int getDelay() {
        return delay;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Package name of the TTS engine to use; empty means the system default. Used by the next start. */
    public void setEngineType(String type) {
        type = type == null ? "" : type;
        if (!type.equals(engineType) && tts != null) release();
        engineType = type;
    }

    /**
     * Sets the language ("" = system) and brings the engine up. When the engine is created (or was
     * stopped before), onRunningChanged(askLanguage) follows once it is ready; an engine that is
     * already running only takes the new language. False when the engine could not be created.
     */
    public boolean start(String lang, boolean askLanguage) {
        language = lang == null ? "" : lang;
        try {
            if (tts != null && ready) {
                applyLanguage();
                if (announce) {
                    announce = false;
                    active = true;
                    if (callback != null) callback.onRunningChanged(askLanguage);
                }
                return true;
            }
            if (tts != null) return true;   // still initialising
            TextToSpeech.OnInitListener init = status -> onInit(status, askLanguage);
            tts = engineType.isEmpty() ? new TextToSpeech(context, init)
                    : new TextToSpeech(context, init, engineType);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    if (callback != null) callback.onProgress(utteranceId, delay);
                }

                @Override
                public void onError(String utteranceId) {
                    if (callback != null) callback.onStop();
                }
            });
            return true;
        } catch (Exception e) {
            release();
            return false;
        }
    }

    private void onInit(int status, boolean askLanguage) {
        if (status != TextToSpeech.SUCCESS || tts == null) {
            ready = false;
            if (callback != null) callback.onStop();
            return;
        }
        ready = true;
        active = true;
        announce = false;
        applyLanguage();
        tts.setPitch(pitch);
        tts.setSpeechRate(speed);
        if (callback != null) callback.onRunningChanged(askLanguage);
    }

    private void applyLanguage() {
        if (tts == null) return;
        Locale locale = language.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(language);
        tts.setLanguage(locale);
    }

    public boolean isReady() {
        return ready && tts != null;
    }

    /** False after setPaused(false), true again after setPaused(true) or a new start. */
    public boolean isActive() {
        return active;
    }

    public void setPaused(boolean paused) {
        active = paused;
    }

    /** Ready, and the device has not muted the music stream. */
    public boolean canSpeak(Context context) {
        if (!isReady()) return false;
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return am == null || am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
        } catch (Exception e) {
            return true;
        }
    }

    /** Pitch in percent, 100 = normal. */
    public void setPitch(int value) {
        pitch = Math.max(10, value) / 100f;
        if (tts != null) tts.setPitch(pitch);
    }

    /** Speed in percent, 100 = normal. */
    public void setSpeed(int value) {
        speed = Math.max(10, value) / 100f;
        if (tts != null) tts.setSpeechRate(speed);
    }

    /** Speaks one chunk, nothing while paused; an empty chunk is the end of the text. */
    public void speak(String text) {
        if (text == null || text.isEmpty()) {
            if (callback != null) callback.onComplete();
            return;
        }
        if (!isReady()) {
            if (callback != null) callback.onStop();
            return;
        }
        if (!active) return;
        if (ViewerFacade.isTtsStopTel()) ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), "ez" + (++utterance));
    }

    /** Stops the chunk being spoken; the engine stays up, and the next start announces again. */
    public void stopEngine() {
        announce = true;
        try {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focus);
            if (tts != null) tts.stop();
        } catch (Exception ignored) {
        }
    }

    public void release() {
        try {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focus);
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Exception ignored) {
        }
        tts = null;
        ready = false;
    }
}

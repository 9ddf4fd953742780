/*
 * Keeps at most one media session for the app in static fields, owned by the AudioFocusMode that
 * registered it, and routes hardware media and volume keys to one shared KeyListener. register
 * tears down any current session, then, on API levels above 21 and when
 * ViewerFacade.mediaSessionSupported and the enabled setting allow, creates a paused, active
 * session whose callback forwards first key-down events and transport commands to the listener.
 * release frees the session only for the owning mode. dispatchKey applies the same key mapping to
 * key events the app receives directly.
 */
package com.alvario.easyview.settings;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.alvario.easyview.ezview.AudioFocusMode;

public class MediaSessionController {

    /**
     * Each method returns true when it consumed the key; the button handler and dispatchKey pass
     * that on, while transport callbacks ignore it.
     */
    public interface KeyListener {
        boolean onPlay();
        boolean onNext();
        boolean onPrevious();
        boolean onVolumeUp();
        boolean onVolumeDown();
        boolean onPause();
    }

    /**
     * Owner of the current session; release sets it back to AUTO.
     */
    public static AudioFocusMode activeMode = AudioFocusMode.AUTO;
    private static MediaSessionCompat soMediaSession = null;
    /**
     * Survives release, so a later register with a null listener keeps using it.
     */
    private static KeyListener soKeyListener = null;
    /**
     * Read only by register; turning it off leaves a running session in place.
     */
    private static boolean sbMediaSessionEnabled = true; // デフォルトは有効

    /**
     * A call with any other mode leaves the session untouched.
     */
    public static void release(AudioFocusMode _eMode) {
        try {
            if (activeMode != _eMode) {
                return;
            }
            activeMode = AudioFocusMode.AUTO;
            if (soMediaSession != null) {
                soMediaSession.release();
            }
            soMediaSession = null;
        } catch (Exception e) {
            // リリース失敗は無視
        }
    }

    public static void register(
            final Context _oContext,
            AudioFocusMode _eMode, KeyListener _oKeyListener
    ) {
        try {

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            // The first call always matches, so any existing session is dropped before the checks
            // below, even when they then return; the second acts only when _eMode is AUTO.
            release(activeMode);
            release(_eMode);

            if (!ViewerFacade.mediaSessionSupported) {
                return; // サポートされていない場合は何もしない
            }

            if (getEnabled() == false) {
                return; // 設定で無効化されている場合は何もしない
            }

            // Recorded first so a later release with this mode matches.
            activeMode = _eMode;
            soMediaSession = new MediaSessionCompat(_oContext,
                    _oContext.getPackageName());
            soMediaSession.setFlags(
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                            | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            PlaybackStateCompat.Builder moStateBuilder
                    = new PlaybackStateCompat.Builder();
            moStateBuilder.setActions(639L); // ボタンの登録
            // Starts paused at position 0 with playback speed 1.0.
            moStateBuilder.setState(
                    PlaybackStateCompat.STATE_PAUSED, 0L, 1.0F); // 状態を更新
            PlaybackStateCompat oState = moStateBuilder.build();
            soMediaSession.setPlaybackState(oState);
            soMediaSession.setActive(true);
            // コールバック
            if (_oKeyListener != null) {
                // A null argument keeps the listener from an earlier register or setKeyListener
                // call.
                setKeyListener(_oKeyListener);
            }
            soMediaSession
                    .setCallback(
                            new MediaSessionCompat.Callback() {

                        @Override
                        public void onStop() {
                            super.onStop();
                        }

                        // Only the initial key-down goes to the listener; key-ups, auto-repeats
                        // and keys the listener does not consume fall to the default
                        // MediaSessionCompat handling. Unlike dispatchKey, skip-forward and
                        // skip-backward keys are not mapped here.
                        @Override
                        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                            boolean result = false;
                            if (Intent.ACTION_MEDIA_BUTTON
                                    .equals(mediaButtonEvent.getAction())) {
                                // EXTRA_KEY_EVENTに格納されたKeyEventを取り出す
                                KeyEvent moKeyEvent
                                        = mediaButtonEvent.getParcelableExtra(
                                        Intent.EXTRA_KEY_EVENT);
                                if (moKeyEvent == null) {
                                    // 取れなかった場合は既定の処理に任せる
                                    return super.onMediaButtonEvent(mediaButtonEvent);
                                } else {
                                    int oKeyCode = moKeyEvent.getKeyCode();
                                    int eAction = moKeyEvent.getAction();
                                    if (moKeyEvent.getRepeatCount() != 0
                                            || eAction != KeyEvent.ACTION_DOWN) {
                                        // we are only interested in first keydown events
                                    } else {
                                        switch (oKeyCode) {
                                            case KeyEvent.KEYCODE_VOLUME_UP: {
                                                if (soKeyListener != null &&
                                                        soKeyListener.onVolumeUp()
                                                ) {
                                                    result = true;
                                                }
                                                break;
                                            }
                                            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                                                if (soKeyListener != null &&
                                                        soKeyListener.onVolumeDown()
                                                ) {
                                                    result = true;
                                                }
                                                break;
                                            }
                                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                                if (soKeyListener != null &&
                                                        soKeyListener.onNext()
                                                ) {
                                                    result = true;
                                                }
                                                break;
                                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                                if (soKeyListener != null &&
                                                        soKeyListener.onPrevious()
                                                ) {
                                                    result = true;
                                                }
                                                break;
                                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                                if (soKeyListener != null &&
                                                        soKeyListener.onPlay()
                                                ) {
                                                    result = true;
                                                }
                                                break;
                                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                                if (soKeyListener != null &&
                                                        soKeyListener.onPause()
                                                ) {
                                                    result = true;
                                                }
                                                break;
                                        }
                                    }
                                }
                            }
                            // 処理されなかったイベントは既定の処理に任せる
                            if (result == false) {
                                result = super.onMediaButtonEvent(mediaButtonEvent);
                            }
                            return result;
                        }

                        @Override
                        public void onPlay() {
                            if (soKeyListener != null) {
                                soKeyListener.onPlay();
                            }
                            super.onPlay();
                        }

                        @Override
                        public void onPause() {
                            if (soKeyListener != null) {
                                soKeyListener.onPause();
                            }
                            super.onPause();
                        }

                        @Override
                        public void onSkipToPrevious() {
                            if (soKeyListener != null) {
                                soKeyListener.onPrevious();
                            }
                            super.onSkipToPrevious();
                        }

                        @Override
                        public void onSkipToNext() {
                            if (soKeyListener != null) {
                                soKeyListener.onNext();
                            }
                            super.onSkipToNext();
                        }
                    });
            // Runs last; its failures are swallowed inside and do not undo the session.
            primeAudioTrack();
        } catch (Exception e) {
            // セッション開始失敗は無視
        }
    }

    public static boolean getEnabled() {
        return sbMediaSessionEnabled;
    }

    /**
     * Returns false without a listener, otherwise the listener's answer. If _nKeyCode matches no
     * case, a second pass uses the event's own key code, so _oEvent must then be non-null:
     * _nKeyCode 0 with a KEYCODE_MEDIA_NEXT event calls onNext on that pass.
     */
    public static boolean dispatchKey(int _nKeyCode, KeyEvent _oEvent) {
        if (soKeyListener == null) {
            return false;
        }
        // 2回目はイベント自身のキーコードで判定する
        for (int jj = 0; jj < 2; ++jj) {
            if (jj > 0) {
                _nKeyCode = _oEvent.getKeyCode();
            }
            switch (_nKeyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP: {
                    return soKeyListener.onVolumeUp();
                }
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    return soKeyListener.onVolumeDown();
                }
                case KeyEvent.KEYCODE_MEDIA_NEXT: {
                    return soKeyListener.onNext();
                }
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                    return soKeyListener.onPrevious();
                }
                case KeyEvent.KEYCODE_MEDIA_PLAY: {
                    return soKeyListener.onPlay();
                }
                case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                    return soKeyListener.onPause();
                }
                case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD: {
                    return soKeyListener.onNext();
                }
                case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD: {
                    return soKeyListener.onPrevious();
                }
                default: {
                    // 未定義のキーコードは無視
                    break;
                }
            }
        }
        return false;
    }

    // 短く再生して停止する
    private static void primeAudioTrack() {
        // Opens a 48 kHz stereo 16-bit music-stream track at the device's minimum buffer size,
        // starts and stops it without writing samples, and releases it in every case; any failure
        // is swallowed.
        AudioTrack moProbe = null;
        try {
            final int sampleRate = 48000; // 48kHz
            final int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            final int minBufferSize
                    = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);

            moProbe = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,                    // 48kHz
                    channelConfig,                // チャンネル数 > ステレオ
                    audioFormat,                // PCM 16bit
                    minBufferSize,                // バッファサイズ
                    AudioTrack.MODE_STREAM        // ストリーミングモード
            );
            moProbe.play();
            moProbe.stop();
        } catch (Exception e) {
        } finally {
            if (moProbe != null)
                moProbe.release();
        }
    }

    public static void setEnabled(boolean _bEnabled) {
        // Takes effect at the next register only.
        sbMediaSessionEnabled = _bEnabled;
    }

    public static void setKeyListener(KeyListener _oKeyListener) {
        // Applies at once, also to a running session; null sends all keys to default handling and
        // makes dispatchKey return false.
        soKeyListener = _oKeyListener;
    }
}

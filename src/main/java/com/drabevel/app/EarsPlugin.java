/*
 * Wraps the phone's speech recognizer as a plugin whose `start` and `stop` calls settle quickly
 * while transcripts and failures reach JavaScript as "start", "result", "error" and "end" events.
 * `start` checks the microphone permission and, through `micPermission` if needed, reaches
 * `begin`. `begin` and `stop` post their work to the main looper. The `active` flag tells real
 * recognizer errors apart from those that follow a cancel. The `muted` flag, together with a 450
 * ms delayed unmute, keeps three audio streams silent around the recognizer's start and end beeps,
 * and every exit path restores them.
 */
package com.drabevel.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

/**
 * Uses the phone's own microphone and speech recognizer. Adds one behaviour on
 * top: while it listens, it can mute the music, notification and system
 * streams through the audio manager so the recognizer's beeps aren't heard.
 */
@CapacitorPlugin(
    name = "Ears",
    permissions = @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
)
public class EarsPlugin extends Plugin {

    // Both `mute` and `unmute` loop over this array, so a stream added here is silenced and
    // restored together with the others.
    private static final int[] STREAMS = {
        AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_NOTIFICATION,
        AudioManager.STREAM_SYSTEM
    };

    // Created lazily by `begin` and reused by later starts. The busy-error path destroys it and
    // sets it to null, so the next `begin` builds a new one.
    private SpeechRecognizer recognizer;
    // Recognizer work and the delayed unmute run on this main-looper handler.
    private final Handler main = new Handler(Looper.getMainLooper());
    // Set only after `mute` has issued the mute adjustments; `unmute` restores the streams only
    // while it is true, so repeated calls in either direction do nothing.
    private boolean muted = false;
    // Set from each start call and read again in `onEndOfSpeech`, so the end beep follows the
    // current session's choice.
    private boolean muteBeep = true;
    // True from `startListening` until a result, an error or `stop`; `onError` drops any error
    // that arrives while it is false.
    private boolean active = false;
    // A single shared instance, so `removeCallbacks` can cancel a pending delayed unmute.
    private final Runnable unmuteLater = this::unmute;

    // ---- listening ---------------------------------------------------------

    @PluginMethod
    public void start(PluginCall call) {
        // Without the grant, the call is handed to the permission flow, and `micPermission`
        // continues it after the user answers.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "micPermission");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void micPermission(PluginCall call) {
        // A denial sends "error" and then "end", the same pair the recognizer error path sends,
        // and only then rejects the call.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            begin(call);
        } else {
            JSObject e = new JSObject();
            e.put("error", "not-allowed");
            notifyListeners("error", e);
            notifyListeners("end", new JSObject());
            call.reject("Microphone permission was not given");
        }
    }

    private void begin(PluginCall call) {
        // Defaults when the call omits them: "en-US", 3000 ms of silence, and muting on.
        final String lang = call.getString("lang", "en-US");
        final int silenceMs = call.getInt("silenceMs", 3000);
        this.muteBeep = call.getBoolean("muteBeep", true);

        main.post(() -> {
            try {
                if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                    call.reject("Speech recognition is not available on this phone");
                    return;
                }
                // A recognizer that already exists is cancelled first, with `active` cleared
                // beforehand so any error the cancel produces is dropped by `onError`.
                if (recognizer == null) {
                    recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
                    recognizer.setRecognitionListener(listener);
                } else {
                    active = false;
                    recognizer.cancel();
                }

                // Partial results are enabled and only one hypothesis is requested; `first` reads
                // index 0 only.
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
                i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
                // `silenceMs` of quiet before the recognizer decides you've stopped.
                i.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", (long) silenceMs);
                // Both silence thresholds get the same long value; for example, a `silenceMs` of
                // 2000 sends 2000L for each.
                i.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", (long) silenceMs);
                // Give a longer thought before bailing.
                i.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 15000L);

                // Muting before `startListening` covers the start beep; `onReadyForSpeech` later
                // schedules the unmute.
                if (muteBeep) mute();
                active = true;
                recognizer.startListening(i);
                // Resolving means listening has begun, not that anything was heard; text arrives
                // later through "result" events.
                call.resolve();
            } catch (Exception e) {
                // When starting fails, the sound is restored at once rather than after a delay.
                active = false;
                unmute();
                call.reject(e.getMessage() == null ? "Could not start listening" : e.getMessage());
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            // Clearing `active` before `cancel` lets the `!active` branch of `onError` absorb the
            // error the cancel may trigger.
            active = false;
            try {
                if (recognizer != null) recognizer.cancel();
            } catch (Exception ignored) {}
            unmute();
            call.resolve();
        });
    }

    private final RecognitionListener listener = new RecognitionListener() {
        // Emits "start" and releases the mute 450 ms later, after the start beep has had time to
        // play.
        @Override public void onReadyForSpeech(Bundle params) {
            notifyListeners("start", new JSObject());
            unmuteSoon();
        }

        @Override public void onBeginningOfSpeech() {}

        @Override public void onEndOfSpeech() {
            // The end-of-listening beep comes next — swallow it.
            if (muteBeep) mute();
        }

        // Clearing `active` first means a later error in this session is ignored; "result" with
        // `final` true always comes before "end".
        @Override public void onResults(Bundle results) {
            active = false;
            JSObject e = new JSObject();
            e.put("text", first(results));
            e.put("final", true);
            notifyListeners("result", e);
            notifyListeners("end", new JSObject());
            unmuteSoon();
        }

        // Partial hypotheses that come out empty are skipped, and no "end" is sent.
        @Override public void onPartialResults(Bundle partialResults) {
            String t = first(partialResults);
            if (t.isEmpty()) return;
            JSObject e = new JSObject();
            e.put("text", t);
            e.put("final", false);
            notifyListeners("result", e);
        }

        @Override public void onError(int error) {
            if (!active) {
                // stop() was called; suppress the spurious trailing error and
                // make sure the sound comes back.
                unmuteSoon();
                return;
            }
            // Any further error in this session now takes the silent branch above.
            active = false;

            String code;
            // For example, `ERROR_SPEECH_TIMEOUT` maps to "no-speech", and any code n not listed
            // becomes "error-n".
            switch (error) {
                case SpeechRecognizer.ERROR_AUDIO: code = "audio-capture"; break;
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                case SpeechRecognizer.ERROR_SERVER: code = "network"; break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: code = "no-speech"; break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: code = "not-allowed"; break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    // The service can wedge — drop it so the next start() rebuilds it.
                    try { recognizer.destroy(); } catch (Exception ignored) {}
                    recognizer = null;
                    code = "busy";
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                default: code = "error-" + error; break;
            }
            JSObject err = new JSObject();
            err.put("error", code);
            notifyListeners("error", err);
            notifyListeners("end", new JSObject());
            unmuteSoon();
        }

        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEvent(int eventType, Bundle params) {}
    };

    // Returns the top hypothesis, or "" when the bundle, the list or its first entry is null or
    // the list is empty, so callers never receive null.
    private String first(Bundle b) {
        if (b == null) return "";
        ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (r == null || r.isEmpty() || r.get(0) == null) ? "" : r.get(0);
    }

    // ---- silencing the beeps ----------------------------------------------
    // The music, notification and system streams are muted and later unmuted.

    private AudioManager audio() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    // Cancels any pending delayed unmute even when already muted, so `onEndOfSpeech` can extend
    // the mute set up in `begin`.
    private void mute() {
        main.removeCallbacks(unmuteLater);
        if (muted) return;
        for (int s : STREAMS) {
            // A failure on one stream is ignored so the other streams are still adjusted; `muted`
            // becomes true either way.
            try { audio().adjustStreamVolume(s, AudioManager.ADJUST_MUTE, 0); } catch (Exception ignored) {}
        }
        muted = true;
    }

    private void unmute() {
        // Cancelling first stops a queued `unmuteLater` from running later and undoing a newer
        // mute.
        main.removeCallbacks(unmuteLater);
        if (!muted) return;
        for (int s : STREAMS) {
            try { audio().adjustStreamVolume(s, AudioManager.ADJUST_UNMUTE, 0); } catch (Exception ignored) {}
        }
        muted = false;
    }

    // A safety net: a late start/stop beep lands after the state that caused it,
    // so hold the mute briefly before giving the sound back.
    private void unmuteSoon() {
        // Replaces any pending unmute; if `onResults` fires at time t, the sound returns at t+450
        // ms unless `mute` cancels it first.
        main.removeCallbacks(unmuteLater);
        main.postDelayed(unmuteLater, 450);
    }

    @Override
    protected void handleOnPause() {
        // Never leave the streams stuck muted if the app is backgrounded
        // mid-recognition.
        main.post(this::unmute);
        // Posted so that it runs on the main looper after any recognizer work already queued
        // there.
        super.handleOnPause();
    }

    @Override
    protected void handleOnDestroy() {
        // Runs directly rather than posted; the streams are restored before the recognizer is
        // destroyed.
        unmute();
        try { if (recognizer != null) recognizer.destroy(); } catch (Exception ignored) {}
        super.handleOnDestroy();
    }
}

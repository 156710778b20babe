/*
 * Drives the Ears speech plugin through a launched Phone: each test posts plugin calls and phone
 * lines, and read turns what the bridge sent the page into one line of words that is compared with
 * an expected string. Events come back on the callback ids of the four addListener calls made in
 * setUp, and replies come back on the id of the calling line. Phone's own reports (the recognizer
 * intent as listening, the muted streams for each sound line) sit between them in the order they
 * happened. Together the tests pin option defaults, the short codes for recognizer errors, and
 * when the music, notification and system streams are muted around the beeps and given back.
 */
package com.drabevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.List;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class EarsPluginTest {

    /**
     * Order matters: read maps callback id n (1 to 4) to EVENTS[n-1], because setUp adds the
     * listeners in this order.
     */
    private static final String[] EVENTS = { "start", "result", "error", "end" };
    private static final String START = "{\"pluginId\": \"Ears\", \"methodName\": \"start\"}";
    private static final String SOUND = "{\"phone\": \"sound\"}";
    /**
     * The three streams the plugin silences for a beep; the ring stream, which Phone also checks,
     * never appears in these results.
     */
    private static final String MUTED = "{\"muted\":[\"music\",\"notification\",\"system\"]}";
    private static final String UNMUTED = "{\"muted\":[]}";

    private Phone phone;

    // The page listens to every event, as lines 1 to 4; the microphone is allowed unless a test says.
    @Before
    public void setUp() throws Exception {
        phone = new Phone().launch();
        // These must stay the first four lines run on this Phone, since Phone numbers lines across
        // runs; any line run before them would shift the listener ids that read relies on.
        for (String event : EVENTS) {
            phone.run("{\"pluginId\": \"Ears\", \"methodName\": \"addListener\", \"options\": {\"eventName\": \"" + event + "\"}}");
        }
    }

    /**
     * Granted up front so start opens no permission prompt; tests that skip this answer the prompt
     * with an allow or deny line instead.
     */
    private void allowMicrophone() throws Exception {
        shadowOf(phone.app.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    }

    // What the page read: the event name for events (by listener line), else the reply.
    private static String read(List<JSONObject> out) throws Exception {
        StringBuilder s = new StringBuilder();
        for (JSONObject o : out) {
            if (o.has("callbackId")) {
                int id = o.getInt("callbackId");
                // Ids above 4 are replies to later calls; for example START run as the fifth line
                // gives "resolved" when it succeeds.
                s.append(id <= 4 ? EVENTS[id - 1] : o.getBoolean("success") ? "resolved" : "rejected");
                // Empty data is skipped, so a plain resolve reads as "resolved" and not
                // "resolved{}".
                if (o.has("data") && o.getJSONObject("data").length() > 0) s.append(o.getJSONObject("data"));
                if (o.has("error")) s.append(":").append(o.getJSONObject("error").getString("message"));
            } else {
                // Phone's own reports carry no callbackId: the recognizer intent reads as
                // "listening" and a sound line as its muted JSON.
                s.append(o.has("listening") ? "listening" : o);
            }
            s.append(" ");
        }
        return s.toString().trim();
    }

    @Test
    public void listensWithOptionsAndMutesTheBeeps() throws Exception {
        List<JSONObject> out = phone.run(
            "{\"pluginId\": \"Ears\", \"methodName\": \"start\", \"options\": {\"lang\": \"de-DE\", \"silenceMs\": 2000}}",
            "{\"phone\": \"allow\"}", SOUND, "{\"phone\": \"ready\"}",
            "{\"phone\": \"partial\", \"text\": \"hal\"}", "{\"phone\": \"partial\", \"text\": \"\"}",
            "{\"phone\": \"wait\", \"ms\": 449}", SOUND, "{\"phone\": \"wait\", \"ms\": 1}", SOUND,
            "{\"phone\": \"endOfSpeech\"}", "{\"phone\": \"final\", \"text\": \"hallo\"}", SOUND,
            "{\"phone\": \"wait\", \"ms\": 450}", SOUND);
        // The recognizer intent is seen before the reply; its extras show lang went to LANGUAGE
        // and silenceMs to both silence lengths.
        JSONObject extras = out.get(0).getJSONObject("listening");
        assertEquals("de-DE", extras.getString("android.speech.extra.LANGUAGE"));
        assertTrue(extras.getBoolean("android.speech.extra.PARTIAL_RESULTS"));
        assertEquals(2000, extras.getLong("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS"));
        assertEquals(2000, extras.getLong("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS"));
        // Muted once start resolves; the partial with empty text sends no result; 449 ms then 1
        // more shows the sound comes back at exactly 450 ms and not before; the final result sends
        // end, and the streams are muted again until another 450 ms pass.
        assertEquals("listening resolved " + MUTED + " start result{\"text\":\"hal\",\"final\":false} " + MUTED + " "
            + UNMUTED + " result{\"text\":\"hallo\",\"final\":true} end " + MUTED + " " + UNMUTED, read(out));
    }

    @Test
    public void defaultsAndNoMuteWhenMuteBeepIsFalse() throws Exception {
        allowMicrophone();
        List<JSONObject> out = phone.run("{\"pluginId\": \"Ears\", \"methodName\": \"start\", \"options\": {\"muteBeep\": false}}",
            SOUND, "{\"phone\": \"final\"}");
        JSONObject extras = out.get(0).getJSONObject("listening");
        assertEquals("en-US", extras.getString("android.speech.extra.LANGUAGE"));
        assertEquals(3000, extras.getLong("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS"));
        // muteBeep false leaves every stream playing; a final line without text gives a result
        // with empty text, the language defaults to en-US and the silence length to 3000 ms.
        assertEquals("listening resolved " + UNMUTED + " result{\"text\":\"\",\"final\":true} end", read(out));
    }

    @Test
    public void refusedMicrophoneSendsNotAllowedThenEndAndRejects() throws Exception {
        // Denying the prompt sends error and end before the reply rejects, and no recognizer
        // intent is ever built.
        assertEquals("error{\"error\":\"not-allowed\"} end rejected:Microphone permission was not given",
            read(phone.run(START, "{\"phone\": \"deny\"}")));
    }

    @Test
    public void recognizerErrorsSendOneShortCodeAndEndAndGiveTheSoundBack() throws Exception {
        allowMicrophone();
        int[] codes = {
            SpeechRecognizer.ERROR_AUDIO, SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_SERVER,
            SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, SpeechRecognizer.ERROR_CLIENT
        };
        // ERROR_CLIENT has no short name, so it reads as error- plus its code, 5; NETWORK and
        // SERVER share network.
        String[] names = { "audio-capture", "network", "network", "no-speech", "not-allowed", "error-5" };
        for (int i = 0; i < codes.length; i++) {
            String error = "{\"phone\": \"error\", \"code\": " + codes[i] + "}";
            // Each error line is sent twice but only one error and one end reach the page; the
            // streams are muted at once and given back 450 ms later.
            assertEquals("listening resolved error{\"error\":\"" + names[i] + "\"} end " + MUTED + " " + UNMUTED,
                read(phone.run(START, error, error, SOUND, "{\"phone\": \"wait\", \"ms\": 450}", SOUND)));
        }
    }

    @Test
    public void busyRebuildsTheRecognizerOnTheNextStart() throws Exception {
        allowMicrophone();
        phone.run(START);
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Code 8 reads as busy, and the recognizer is destroyed so the next start builds a new
        // one.
        assertEquals("error{\"error\":\"busy\"} end", read(phone.run("{\"phone\": \"error\", \"code\": 8}")));
        assertTrue(shadowOf(first).isDestroyed());
        assertEquals("listening resolved", read(phone.run(START)));
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void startWithoutARecognizerRejects() throws Exception {
        allowMicrophone();
        assertEquals("rejected:Speech recognition is not available on this phone",
            read(phone.run("{\"phone\": \"noRecognizer\"}", START)));
    }

    @Test
    public void stopDropsTheTrailingErrorAndGivesTheSoundBack() throws Exception {
        // Stop with nothing listening still resolves.
        assertEquals("resolved", read(phone.run("{\"pluginId\": \"Ears\", \"methodName\": \"stop\"}")));
        allowMicrophone();
        // After stop the sound is back at once with no 450 ms wait, and the recognizer's later
        // error sends neither error nor end.
        assertEquals("listening resolved resolved " + UNMUTED, read(phone.run(START,
            "{\"pluginId\": \"Ears\", \"methodName\": \"stop\"}", "{\"phone\": \"error\", \"code\": 5}", SOUND)));
    }

    @Test
    public void pauseAndCloseGiveTheSoundBackAndCloseReleasesTheRecognizer() throws Exception {
        allowMicrophone();
        // Pausing the activity gives the sound back at once with no end event; the controller is
        // resumed before the next start.
        assertEquals("listening resolved " + UNMUTED, read(phone.run(START, "{\"phone\": \"pause\"}", SOUND)));
        phone.controller.resume();
        assertEquals("listening resolved " + UNMUTED, read(phone.run(START, "{\"phone\": \"close\"}", SOUND)));
        // Closing runs pause, stop and destroy, and the recognizer is destroyed with it.
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }
}

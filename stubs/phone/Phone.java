// Stand-in for the phone and for the page's script. Robolectric plays the phone; this launches
// MainActivity as the launcher does, posts the page's calls into the bridge as its script does,
// plays what the phone or its user does, and collects every message the bridge sends the page.
// Run as the start command: mvn -q test -Dtest=Phone -Dcalls=FILE (one JSON object a line).
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;

import com.drabevel.app.MainActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * A recognition service that exists only in Robolectric's package manager, so SpeechRecognizer
     * finds one; a phone answers with its installed recognizer.
     */
    private static final ComponentName RECOGNIZER = new ComponentName("com.android.speech", "Recognizer");
    private static final String[] STREAM_NAMES = { "music", "notification", "system", "ring" };
    private static final int[] STREAMS = {
        AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_RING
    };

    public ActivityController<MainActivity> controller;
    public MainActivity app;
    private WebView web;
    private MessageHandler page;
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private final List<JSONObject> out = new ArrayList<>();
    private int lineNumber = 0;
    private String lastScript;
    private Intent lastListening;

    // The start command: runs the file named by -Dcalls and prints each reply as it comes.
    @Test
    public void start() throws Exception {
        launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            for (JSONObject o : run(line)) System.out.println(o);
        }
    }

    public Phone launch() throws Exception {
        // Robolectric reports no WebView package, which the bridge checks for
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        // A fixed WebView package and version given to the bridge; a phone reports the WebView it
        // has installed.
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addServiceIfNotPresent(RECOGNIZER);
        shadowOf(pm).addIntentFilterForService(RECOGNIZER, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        app = controller.get();
        web = app.getBridge().getWebView();
        page = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        settle();
        return this;
    }

    // Runs the lines in order and gives back what the bridge sent the page meanwhile.
    public List<JSONObject> run(String... lines) throws Exception {
        out.clear();
        for (String line : lines) {
            lineNumber++;
            if (line.isBlank()) continue;
            JSONObject o = new JSONObject(line);
            if (o.has("phone")) {
                phone(o);
            } else {
                o.put("type", "message");
                // Callback ids here are line numbers as strings, counted across all runs on this
                // Phone, so an id depends on how many lines came before it.
                o.put("callbackId", String.valueOf(lineNumber));
                if (!o.has("options")) o.put("options", new JSONObject());
                page.postMessage(o.toString());
            }
            settle();
        }
        return new ArrayList<>(out);
    }

    private void phone(JSONObject o) throws Exception {
        SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer rec = latest == null ? null : shadowOf(latest);
        switch (o.getString("phone")) {
            case "allow":
            case "deny":
                ShadowActivity.PermissionsRequest r = shadowOf(app).getLastRequestedPermission();
                int[] results = new int[r.requestedPermissions.length];
                if (o.getString("phone").equals("allow")) {
                    shadowOf(app.getApplication()).grantPermissions(r.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                // Answered the way the system answers, which also ends the open prompt
                Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                shadowOf(app).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK, answer);
                break;
            case "ready": rec.triggerOnReadyForSpeech(new Bundle()); break;
            case "partial": rec.triggerOnPartialResults(results(o)); break;
            case "final": rec.triggerOnResults(results(o)); break;
            case "endOfSpeech": rec.triggerOnEndOfSpeech(); break;
            case "error": rec.triggerOnError(o.getInt("code")); break;
            case "wait": ShadowSystemClock.advanceBy(Duration.ofMillis(o.getLong("ms"))); break;
            case "pause": controller.pause(); break;
            case "close": controller.pause().stop().destroy(); break;
            case "noRecognizer": shadowOf(app.getPackageManager()).clearIntentFilterForService(RECOGNIZER); break;
            case "sound":
                AudioManager audio = app.getSystemService(AudioManager.class);
                JSONArray muted = new JSONArray();
                for (int i = 0; i < STREAMS.length; i++) {
                    if (audio.isStreamMute(STREAMS[i])) muted.put(STREAM_NAMES[i]);
                }
                out.add(new JSONObject().put("muted", muted));
                break;
            case "calendar":
                // As the phone's account sync adds a calendar
                ContentValues v = new ContentValues();
                JSONObject values = o.getJSONObject("values");
                for (Iterator<String> k = values.keys(); k.hasNext(); ) {
                    String key = k.next();
                    v.put(key, values.isNull(key) ? null : values.getString(key));
                }
                Uri uri = app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v);
                out.add(new JSONObject().put("calendar", Long.parseLong(uri.getLastPathSegment())));
                break;
            case "reminders":
                JSONArray list = new JSONArray();
                String[] cols = { CalendarContract.Reminders.EVENT_ID, CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD };
                try (Cursor c = app.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, cols, null, null, "_id")) {
                    while (c.moveToNext()) {
                        list.put(new JSONObject().put("eventId", c.getLong(0)).put("minutes", c.getInt(1)).put("method", c.getInt(2)));
                    }
                }
                out.add(new JSONObject().put("reminders", list));
                break;
            default: throw new IllegalArgumentException("Unknown phone line: " + o);
        }
    }

    // A recognizer's answer: the text as its one candidate, or no candidates without text.
    private static Bundle results(JSONObject o) throws Exception {
        ArrayList<String> texts = new ArrayList<>();
        if (o.has("text")) texts.add(o.getString("text"));
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, texts);
        return b;
    }

    // Lets the bridge's own thread and the main looper run until neither has work that is due,
    // one main task at a time so that no reply to the page is missed.
    private void settle() throws Exception {
        while (true) {
            if (!app.isDestroyed()) {
                CountDownLatch done = new CountDownLatch(1);
                app.getBridge().execute(done::countDown);
                done.await(10, TimeUnit.SECONDS);
            }
            if (main.isIdle()) return;
            main.runOneTask();
            read();
        }
    }

    private void read() throws Exception {
        String script = shadowOf(web).getLastEvaluatedJavascript();
        if (script != lastScript && script != null && script.startsWith(FROM_NATIVE)) {
            out.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
        }
        lastScript = script;
        // The recognizer intent that start() built, once when listening starts
        SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent i = latest == null ? null : shadowOf(latest).getLastRecognizerIntent();
        if (i != null && i != lastListening) {
            JSONObject extras = new JSONObject();
            for (String k : i.getExtras().keySet()) extras.put(k, i.getExtras().get(k));
            out.add(new JSONObject().put("listening", extras));
        }
        lastListening = i;
    }
}

package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import com.google.firebase.auth.FirebaseAuth;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import local.server.LocalServer;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the job tests share: the local replacements of the servers, a signed-in stand-in account,
 * MainActivity as the app starts it, and every script the app sends to its pages (the host's
 * WebView keeps only the last one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RecordingWebView.class, AppTest.DeviceSurfaceView.class})
public abstract class AppTest {
    static final String MOVIE = "81000101", OTHER_MOVIE = "81000104", STATE = "window.receiveNative&&receiveNative(";
    static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT,
            OK = KeyEvent.KEYCODE_DPAD_CENTER, BACK = KeyEvent.KEYCODE_BACK;

    /** Keeps every evaluateJavascript call, in order, and the callbacks that wait for the page's answer. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
        static final Map<String, ValueCallback<String>> callbacks = new ConcurrentHashMap<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            if (callback != null) callbacks.put(script, callback);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric's SurfaceView holder has no Surface (null); a device's always has one. */
    @Implements(SurfaceView.class)
    public static class DeviceSurfaceView extends ShadowSurfaceView {
        final Surface surface = new Surface();
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() { @Override public Surface getSurface() { return surface; } };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() { return holder; }
    }

    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServers() {
        LocalServer.start();
        for (String name : new String[]{"email", "name", "photo", "cancel"}) System.clearProperty("stub.google." + name);
        FirebaseAuth.getInstance().signOut();
        AuthActivity.validatedUid = "";
        RecordingWebView.scripts.clear();
        RecordingWebView.callbacks.clear();
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : started) {
            try { controller.pause().stop().destroy(); } catch (RuntimeException ignored) {}
        }
        idle();
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Signs the stand-in Google account in through AuthActivity as the launcher opens it: its page's
     * sign-in, the session check, the welcome's Continue and the hand-over to MainActivity.
     */
    String signIn(String email) {
        FirebaseAuth.getInstance().signOut();
        System.setProperty("stub.google.email", email);
        AuthActivity a = page(UsageAnalytics.prefs(RuntimeEnvironment.getApplication()).contains("allowed") ? 0 : AlertDialog.BUTTON_NEGATIVE);
        call(a, "login"); // the account picker, the session check, the welcome step
        call(a, "login"); // Continue
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        started.remove(started.size() - 1).pause().stop().destroy(); // finished, as it leaves
        return AuthActivity.uid();
    }

    <T extends android.app.Activity> T start(ActivityController<T> controller) {
        started.add(controller);
        return controller.setup().get();
    }

    /** MainActivity for the signed-in account, its page loaded and ready, the home rows arrived. */
    MainActivity main() {
        MainActivity a = start(Robolectric.buildActivity(MainActivity.class));
        waitFor("the page is set up", () -> a.web != null);
        bridge(a).ready();
        return a;
    }

    static MainActivity.UiBridge bridge(MainActivity a) {
        return (MainActivity.UiBridge) shadowOf(a.web).getJavascriptInterface("Native");
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper, the app's own threads and the server until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("Timed out waiting for " + what);
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The first script sent to a page since the test began that contains the text, waiting for it. */
    static String script(String contains) {
        String[] found = new String[1];
        waitFor("a script with " + contains, () -> {
            synchronized (RecordingWebView.scripts) {
                for (String s : RecordingWebView.scripts) if (s.contains(contains)) { found[0] = s; return true; }
            }
            return false;
        });
        return found[0];
    }

    static boolean sent(String contains) {
        synchronized (RecordingWebView.scripts) {
            for (String s : RecordingWebView.scripts) if (s.contains(contains)) return true;
        }
        return false;
    }

    /** MainActivity with the library connected under a user token, as the login dialog leaves it. */
    @SuppressWarnings("unchecked")
    MainActivity library(String email) {
        String uid = signIn(email), token = "token" + uid;
        ((Set<String>) LocalServer.state().computeIfAbsent("library.tokens", k -> ConcurrentHashMap.newKeySet())).add(token);
        RuntimeEnvironment.getApplication().getSharedPreferences("library_" + uid, 0).edit().putString("session", token).commit();
        MainActivity a = main();
        started.get(started.size() - 1).windowFocusChanged(true); // in front, as on a device
        waitFor("the library rows", () -> a.authenticated && a.shelves.size() > 1);
        return a;
    }

    /** MainActivity with the library signed in through its OTP dialog and the signed-in rows arrived. */
    MainActivity connected() {
        signIn("viewer@example.com");
        MainActivity a = main();
        waitFor("the library", () -> !a.base.isEmpty() && !a.busy);
        otp(a, "482916");
        waitFor("the signed-in rows", () -> a.authenticated && !a.busy);
        return a;
    }

    /** Enters the code in the dialog login() shows and presses Continue; returns the code field. */
    static EditText otp(MainActivity a, String code) {
        bridge(a).login();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
        input.setText(code);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return input;
    }

    static void details(MainActivity a, String title) {
        bridge(a).open(title);
        waitFor("details of " + title, () -> a.detailOpen && a.opened.id.equals(title) && !a.episodesLoading);
    }

    /** Plays the title as the page asks for it, until the player plays. */
    static PlaybackView play(MainActivity a, String id) {
        bridge(a).play(id);
        waitFor("playback of " + id, () -> a.playback != null && a.playback.player.isPlaying());
        return a.playback;
    }

    /** Opens a title's details and presses the page's Play (playing playId), until it plays. */
    static PlaybackView play(MainActivity a, String title, String playId) {
        details(a, title);
        return play(a, playId == null ? a.episodes.isEmpty() ? title : a.episodes.get(0).id : playId);
    }

    /** Presses and releases each key on the activity or a dialog. */
    static void key(Window.Callback target, int... keys) {
        for (int code : keys) {
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /** Presses and releases each key, running the main looper after each, as the remote does. */
    static void press(Window.Callback target, int... keys) {
        for (int code : keys) {
            key(target, code);
            idle();
        }
    }

    /** Settings as the page opens it, then the keys pressed on it. */
    static SettingsScreen open(MainActivity a, int... keys) {
        bridge(a).options();
        idle();
        // the latest Settings screen: another dialog (an update offer) may have come up since
        SettingsScreen s = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof SettingsScreen) s = (SettingsScreen) d;
        key(s, keys);
        return s;
    }

    /** AuthActivity as the launcher opens it, its page loaded, the consent dialog answered. */
    AuthActivity page(int consent) {
        AuthActivity a = start(Robolectric.buildActivity(AuthActivity.class));
        ShadowWebView web = shadowOf(a.authWeb);
        ShadowWebView.LoadDataWithBaseURL p = web.getLastLoadDataWithBaseURL();
        web.performSuccessfulPageLoadClientCallbacks();
        a.authWeb.loadDataWithBaseURL(p.baseUrl, p.data, p.mimeType, p.encoding, p.historyUrl);
        idle();
        if (consent != 0) answer(consent);
        return a;
    }

    static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Want to help improve the app?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /** Calls a NativeAuth method as the page's button would. */
    static Object call(AuthActivity a, String method) {
        Object bridge = shadowOf(a.authWeb).getJavascriptInterface("NativeAuth");
        try {
            java.lang.reflect.Method m = bridge.getClass().getMethod(method);
            m.setAccessible(true);
            Object result = m.invoke(bridge);
            idle();
            return result;
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** What the WebView reports once tv-ui.html has loaded. */
    static void pageLoaded(MainActivity a) {
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, "file:///android_asset/tv-ui.html");
    }

    /** Runs what the page does and returns the first state receiveNative gets after it that passes the test. */
    static JSONObject then(Runnable step, Predicate<JSONObject> test) {
        RecordingWebView.scripts.clear();
        step.run();
        JSONObject[] found = new JSONObject[1];
        waitFor("the page state", () -> {
            List<String> sent;
            synchronized (RecordingWebView.scripts) { sent = new ArrayList<>(RecordingWebView.scripts); }
            for (String s : sent) if (s.startsWith(STATE) && test.test(found[0] = json(s, STATE))) return true;
            return false;
        });
        return found[0];
    }

    static JSONObject json(String script, String prefix) {
        try { return new JSONObject(script.substring(prefix.length(), script.length() - 1)); }
        catch (JSONException e) { throw new AssertionError(script, e); }
    }

    static HashSet<String> ids(String list) { return new HashSet<>(Arrays.asList(list.split(","))); }
}

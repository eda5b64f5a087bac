package com.garnero.chitrivo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import local.server.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the job tests share: the local replacements of the servers, a signed-in stand-in account,
 * MainActivity as the app starts it, and every script the app sends to its pages (the host's
 * WebView keeps only the last one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {
    /** Keeps every evaluateJavascript call, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServers() {
        LocalServer.start();
        for (String name : new String[]{"email", "name", "photo", "cancel"}) System.clearProperty("stub.google." + name);
        FirebaseAuth.getInstance().signOut();
        AuthActivity.validatedUid = "";
        RecordingWebView.scripts.clear();
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : started) {
            try { controller.pause().stop().destroy(); } catch (RuntimeException ignored) {}
        }
        idle();
        FirebaseAuth.getInstance().signOut();
    }

    /** Signs the stand-in Google account in, as AuthActivity.enter() leaves it. */
    static String signIn(String email) {
        System.setProperty("stub.google.email", email);
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("idtoken." + email, null));
        AuthActivity.validatedUid = AuthActivity.uid();
        AuthActivity.validatedAt = System.currentTimeMillis();
        return AuthActivity.validatedUid;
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
}

/*
 * Tests for AuthActivity, BlockedActivity and AccessState. The test plays the sign-in page's part:
 * it calls the activity's page methods by name through call() and reads the status line the page
 * would show. System properties steer the Google picker's email and its cancel case; they are
 * cleared after each test. Static helpers find started activities, fill dialog fields, read the
 * logged SMS code and reach the cloud's blocked set in LocalServer's shared state. Tests that add
 * a uid to that set remove it in a finally block, so a failure cannot leave the account blocked
 * for later tests.
 */
package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import local.server.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Sign-in, access block, privacy and consent (issue 4), the test playing signin.html's part. */
public class SignInTest extends AppTest {
    @After
    public void resetPicker() {
        // Clearing both properties keeps a chosen email or cancel flag from carrying over into the
        // next test's picker.
        System.clearProperty("stub.google.email");
        System.clearProperty("stub.google.cancel");
    }

    static String status(AuthActivity a) { return a.message.getText().toString(); }

    /** The next activity started of that class, skipping others. */
    static Intent next(Class<?> cls) {
        // A one-element array lets the lambda hand out the intent it finds, because captured
        // locals must be effectively final.
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName() + " started", () -> {
            // Drains the application's queue of started activities. Intents with no component or
            // for another class are discarded, and the loop returns true at the first match.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) { found[0] = i; return true; }
            return false;
        });
        return found[0];
    }

    /** Types into the latest dialog's field and presses its positive button. */
    static AlertDialog enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() runs the work posted by the click before the caller inspects the result.
        idle();
        return dialog;
    }

    /** Enters the number in the open phone dialog and returns the code the SMS stand-in logged for it. */
    static String sms(String number) {
        enter(number);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuthStub");
        String sms = logs.get(logs.size() - 1).msg;
        // The code is the last six characters of the latest log line for the tag. For example, a
        // line ending ": 123456" gives "123456", so the logged message must end with the code.
        return sms.substring(sms.length() - 6);
    }

    static boolean logged(String tag, String start) {
        // True if any message logged under the tag starts with the given prefix.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(start));
    }

    @SuppressWarnings("unchecked")
    static Set<String> blocked() { return (Set<String>) LocalServer.state().get("cloud.blocked"); }

    static ViewGroup blockedScreen(BlockedActivity b) {
        // Returns the first child of the content frame, the screen's root layout. The tests
        // address its children by index: 1 is the description, 2 is retry and 3 is sign out.
        return (ViewGroup) ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void googleSignInWelcomesThenContinuesAndCancelIsShown() throws Exception {
        // page() is given the negative button of the consent question, the "No thanks" whose
        // effect on analytics is checked at the end of this test.
        AuthActivity a = page(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Sign in to access Chitrivo", status(a));
        assertTrue(call(a, "artwork").toString().contains(".jpg"));
        // With stub.google.cancel set, the picker cancels. It is cleared before the next login so
        // that the second attempt succeeds.
        System.setProperty("stub.google.cancel", "true");
        call(a, "login");
        assertEquals("Sign-in cancelled. Sign in to continue.", status(a));
        System.clearProperty("stub.google.cancel");
        call(a, "login");
        assertEquals("You are signed in. Continue to Chitrivo.", status(a));
        assertEquals("uid-viewer-example-com", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertTrue(sent("welcomeAccount(["));
        // A third login call, made once the account is signed in, continues to MainActivity
        // instead of signing in again.
        call(a, "login");
        next(MainActivity.class);
        assertTrue(a.isFinishing() && AuthActivity.allowed());
        // "No thanks" was stored, so the login event was not sent.
        assertFalse(UsageAnalytics.prefs(a).getBoolean("allowed", true));
        assertFalse(logged("FirebaseAnalyticsStub", "login"));
    }

    @Test
    public void signedInUserGoesStraightToMain() {
        signIn("viewer@example.com");
        AuthActivity a = start(Robolectric.buildActivity(AuthActivity.class));
        // A user who is already signed in gets no sign-in WebView; the activity goes straight on
        // to MainActivity.
        assertNull(a.authWeb);
        next(MainActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void phoneLinkingAndSignInRefuseBadNumberWrongCodeAndAnotherAccountsPhone() throws Exception {
        AuthActivity a = page(AlertDialog.BUTTON_NEGATIVE);
        call(a, "login");
        call(a, "phone"); // the welcome step's "Link a phone number"
        assertEquals("Link this phone number to the currently signed-in account. SMS charges may apply.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // "+1 12" is too short. The dialog stays open and shows the field error instead of sending
        // a code.
        AlertDialog number = enter("+1 12");
        assertTrue(number.isShowing());
        assertEquals("Use country code, for example +91 followed by 10 digits",
                ((EditText) shadowOf(number).getView()).getError().toString());
        // Spaces, parentheses and dashes are dropped from the number, so the log shows
        // +14155550100.
        String code = sms("+1 (415) 555-0100");
        assertTrue(logged("FirebaseAuthStub", "SMS code for +14155550100: "));
        // Picks a six-digit code that cannot equal the real one, so this entry is always wrong.
        AlertDialog first = enter(code.equals("000000") ? "111111" : "000000");
        assertEquals("Incorrect verification code. Try again.", status(a));
        // A wrong code closes that dialog and opens a new "Verify your phone" dialog, so the
        // latest dialog is a different object.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Verify your phone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        enter(code);
        next(MainActivity.class);
        assertTrue(AuthActivity.allowed());
        // Linking keeps the Google account's uid; the phone is added to it.
        assertEquals("uid-viewer-example-com", AuthActivity.uid());

        // After signing out, signing in with the linked number leads back to the same account.
        FirebaseAuth.getInstance().signOut();
        AuthActivity b = page(0);
        call(b, "phone");
        enter(sms("+1 (415) 555-0100"));
        assertEquals("You are signed in. Continue to Chitrivo.", status(b));
        assertEquals("uid-viewer-example-com", AuthActivity.uid());
        // The picker now returns the second account. Linking the first account's number there is
        // refused, and the second account stays signed in.
        System.setProperty("stub.google.email", "second.viewer@example.com");
        call(b, "another");
        call(b, "phone");
        enter(sms("+14155550100"));
        assertEquals("This phone belongs to another account. Use its original sign-in method; accounts were not merged.", status(b));
        assertEquals("uid-second-viewer-example-com", AuthActivity.uid());
    }

    @Test
    public void anotherAccountPicksAgain() throws Exception {
        AuthActivity a = page(AlertDialog.BUTTON_NEGATIVE);
        call(a, "login");
        assertEquals("uid-viewer-example-com", FirebaseAuth.getInstance().getCurrentUser().getUid());
        // Mixed case in the email gives the same lower-case uid.
        System.setProperty("stub.google.email", "Second.Viewer@example.com");
        call(a, "another");
        assertEquals("uid-second-viewer-example-com", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("You are signed in. Continue to Chitrivo.", status(a));
    }

    @Test
    public void signInAndSessionCheckPendingWhenTheUserLeavesCarryOnOnReturn() {
        AuthActivity a = page(AlertDialog.BUTTON_NEGATIVE);
        // The last ActivityController that AppTest started is the auth screen, kept here so the
        // test can drive its lifecycle.
        ActivityController<?> screen = started.get(started.size() - 1);
        // exchange() starts a sign-in. The screen is stopped while it is pending, idle() lets it
        // complete while stopped, and the result must be shown after resume.
        a.exchange("idtoken.viewer@example.com"); // the user leaves while the sign-in is pending
        screen.pause().stop();
        idle();
        screen.restart().resume();
        assertEquals("You are signed in. Continue to Chitrivo.", status(a));
        // check() starts a session check. It is paused in the same way, and on return the activity
        // must still finish.
        a.check(); // and again while the session check is pending
        screen.pause().stop();
        idle();
        screen.restart().resume();
        assertTrue(a.isFinishing());
    }

    @Test
    public void accessAnsweredAfterTheUserChangedIsNotStoredForTheNewUser() throws Exception {
        String first = signIn("leaving@example.com");
        // The original entry is kept so that the finally block can restore it.
        Object before = LocalServer.state().get("cloud.blocked");
        // The cloud answers that the first user is blocked once the next one has signed in.
        LocalServer.state().put("cloud.blocked", new HashSet<String>() {
            @Override public boolean contains(Object uid) {
                if (!first.equals(uid)) return false;
                FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("idtoken.next@example.com", null));
                return true;
            }
        });
        try {
            // Runs a /v1/me request on AccessState's worker and waits for it, so the answer has
            // been handled before the assertions.
            AccessState.worker.submit(() -> CloudSync.request("GET", "/v1/me", null)).get();
            assertEquals("uid-next-example-com", AccessState.uid());
            // The block reported for the old uid must not be recorded against the new one.
            assertFalse(AccessState.blocked());
        } finally {
            LocalServer.state().put("cloud.blocked", before);
        }
    }

    @Test
    public void privacyOpensAndEventsWaitForConsent() throws Exception {
        AuthActivity a = page(0);
        call(a, "privacy");
        // The privacy call starts PrivacyActivity. The test builds that activity from the intent
        // found by next().
        start(Robolectric.buildActivity(PrivacyActivity.class, next(PrivacyActivity.class)));
        // Before consent, opening the screen must log no screen_view event.
        assertFalse(logged("FirebaseAnalyticsStub", "screen_view"));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(UsageAnalytics.prefs(a).getBoolean("allowed", false));
        // Accepting stores allowed=true together with consent version 2.
        assertEquals(2, UsageAnalytics.prefs(a).getInt("consent_version", 0));
        call(a, "login");
        // With consent given, a later login logs its event with method google.
        assertTrue(logged("FirebaseAnalyticsStub", "login {method=google}"));
    }

    @Test
    public void blockedOnResumeRetriesUntilTheCloudLiftsTheBlock() {
        String uid = signIn("held@example.com");
        // The uid is blocked after sign-in, so starting MainActivity leads to BlockedActivity.
        blocked().add(uid);
        try {
            main();
            BlockedActivity b = start(Robolectric.buildActivity(BlockedActivity.class, next(BlockedActivity.class)));
            ViewGroup screen = blockedScreen(b);
            TextView description = (TextView) screen.getChildAt(1);
            // Child 2 is retry. The description changes only after the cloud has answered, so the
            // test waits for the new text.
            screen.getChildAt(2).performClick();
            waitFor("retry answered", () -> description.getText().toString().startsWith("Your access is still disabled"));
            // Once the block is lifted, retry returns to AuthActivity. Because the user is still
            // signed in, that activity has no sign-in WebView and goes on to MainActivity.
            blocked().remove(uid);
            screen.getChildAt(2).performClick();
            AuthActivity back = start(Robolectric.buildActivity(AuthActivity.class, next(AuthActivity.class)));
            assertNull(back.authWeb);
            next(MainActivity.class);
        } finally {
            blocked().remove(uid);
        }
    }

    @Test
    public void playIsCheckedFirstAndSignOutLeavesTheBlockedScreen() throws Exception {
        String uid = signIn("held-later@example.com");
        MainActivity a = main();
        // The test waits for the home rows so that a real card id is available to play.
        waitFor("home rows", () -> !a.shelves.isEmpty());
        blocked().add(uid);
        try {
            // Playing on a blocked account starts BlockedActivity.
            bridge(a).play(a.shelves.get(0).cards.get(0).id);
            BlockedActivity b = start(Robolectric.buildActivity(BlockedActivity.class, next(BlockedActivity.class)));
            // Waiting on an empty task on AccessState's worker, then calling idle(), lets the
            // access check's queued work run before busy is read.
            AccessState.worker.submit(() -> {}).get();
            idle();
            // busy staying false shows that playback did not start.
            assertFalse("play went ahead", a.busy);
            // Child 3 signs out. The user is cleared, AuthActivity opens with its sign-in page,
            // and the blocked screen finishes.
            blockedScreen(b).getChildAt(3).performClick();
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            AuthActivity signIn = start(Robolectric.buildActivity(AuthActivity.class, next(AuthActivity.class)));
            assertTrue(signIn.authWeb != null && b.isFinishing());
        } finally {
            blocked().remove(uid);
        }
    }
}

/*
 * Drives the Live TV screen end to end under Robolectric against the local test server. The page's
 * bridge asks for Live TV, the test answers the chrome query script, and LiveTvActivity is built
 * from the captured intent. Tests then wait on the activity's fields while advancing the clock,
 * and send D-pad and channel keys. They check the cards, playback badge, error panel, watch
 * history, search, programme reminders with alarms and notifications, and the admin channel
 * upload.
 */
package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import java.util.List;
import java.util.Map;
import local.server.LocalServer;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Each test signs in its own account: a ready activation session lasts for the process (LiveTvSession). */
public class LiveTvTest extends AppTest {
    /**
     * The for-result start captured by open(); its intent is reused to hand the result back to
     * MainActivity.
     */
    ShadowActivity.IntentForResult opened;

    /** Native.liveTv() as the page calls it: the page answers the chrome query, Live TV starts for a result. */
    LiveTvActivity open(MainActivity a) {
        // The main looper is stepped one task at a time until the last evaluated script mentions
        // topnav. Answering that query with the string "null" lets the flow reach the activity
        // start.
        bridge(a).liveTv();
        while (!String.valueOf(shadowOf(a.web).getLastEvaluatedJavascript()).contains("topnav")) shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        opened = shadowOf(a).getNextStartedActivityForResult();
        return start(Robolectric.buildActivity(LiveTvActivity.class, opened.intent));
    }

    /** The channel list loaded and, when needed, the activation channel played through. */
    static LiveTvActivity browsing(LiveTvActivity live) {
        // Each poll moves the clock one second so the player and loading work can progress. The
        // grid counts as shown once activation is done and neither playing nor loading is true.
        waitFor("the channel grid", () -> { advance(1000); return live.activated && !live.playing && !live.loading; });
        return live;
    }

    static void playing(LiveTvActivity live, String name) {
        // A channel counts as playing only after activation ends, the current channel has the
        // given name and the player reports playing.
        waitFor(name + " playing", () -> live.player != null && !live.activating && live.current.optString("name").equals(name) && live.player.isPlaying());
    }

    static String name(LiveTvBrowser.Card card) { return card.channel.optString("name"); }

    @Test
    public void liveTvOpensFromThePageActivatesShowsTheGridAndReturns() {
        signIn("live1@example.com");
        MainActivity a = main();
        LiveTvActivity live = open(a);
        // Activation plays a channel named Activate Playlist at volume 0 before the grid appears.
        waitFor("the activation channel", () -> live.activating && live.player != null && live.player.isPlaying());
        assertEquals("Activate Playlist", live.current.optString("name"));
        assertEquals(0f, live.player.getVolume(), 0);
        browsing(live);
        // Eight cards show, led by News One. The second visible channel carries its own User-Agent
        // header, and focus starts on the first visible channel's url.
        assertEquals(8, live.ui.shown.size());
        assertEquals("News One", name(live.ui.shown.get(0)));
        assertEquals("ChitrivoBox/2.0", live.visible.get(1).optJSONObject("headers").optString("User-Agent"));
        assertEquals(live.visible.get(0).optString("url"), live.ui.focusedUrl());
        // Logos have loaded when every shown card hides its fallback view and has an image
        // drawable.
        waitFor("the logos", () -> live.ui.shown.stream().allMatch(c -> c.fallback.getVisibility() == View.GONE && c.image.getDrawable() != null));
        key(live, KeyEvent.KEYCODE_BACK);
        assertTrue(live.isFinishing());
        // Robolectric does not deliver activity results by itself, so the finishing activity's
        // result code and intent are handed to MainActivity here. The page's liveTvReturn("home")
        // then completes the return.
        shadowOf(a).receiveResult(opened.intent, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
        script("liveTvReturn(\"home\")");
    }

    @Test
    public void channelsPlaySwitchPauseGoLiveAndFail() {
        signIn("live2@example.com");
        LiveTvActivity live = browsing(open(main()));
        // Down then Right from the first card lands on Cinema Classic. A played channel runs at
        // full volume, unlike the muted activation channel.
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        key(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(live, KeyEvent.KEYCODE_DPAD_CENTER);
        playing(live, "Cinema Classic");
        assertEquals(1f, live.player.getVolume(), 0);
        key(live, KeyEvent.KEYCODE_CHANNEL_UP);
        playing(live, "Music Hits");
        key(live, KeyEvent.KEYCODE_CHANNEL_DOWN);
        playing(live, "Cinema Classic");
        // The third playback control moves to the next channel, Music Hits after Cinema Classic,
        // as channel up does. The fourth control jumps to the live edge.
        live.playbackControls.getChildAt(2).performClick();
        playing(live, "Music Hits");
        live.pause.performClick();
        assertEquals("PAUSED", live.liveBadge.getText().toString());
        assertFalse(live.player.getPlayWhenReady());
        // Resuming after a pause only shows BEHIND LIVE. After Go live, the position must be at
        // least the paused position plus the 30 s waited.
        long paused = live.player.getCurrentPosition();
        advance(30_000);
        live.pause.performClick();
        assertEquals("BEHIND LIVE", live.liveBadge.getText().toString());
        live.playbackControls.getChildAt(3).performClick();
        assertEquals("● LIVE", live.liveBadge.getText().toString());
        assertTrue(live.player.getCurrentPosition() >= paused + 30_000); // the live edge moved on while paused
        // The next channel after Music Hits is Kids Zone, whose stream fails and brings up the
        // error panel. The focused button's parent is the action row, Retry then Next channel, and
        // Next channel goes on to News One.
        live.playbackControls.getChildAt(2).performClick();
        waitFor("the error panel", () -> live.errorPanel != null);
        assertEquals("Kids Zone", live.current.optString("name"));
        ViewGroup actions = (ViewGroup) live.errorPanel.findFocus().getParent();
        assertEquals("Retry", ((Button) actions.getChildAt(0)).getText().toString());
        assertEquals("Next channel", ((Button) actions.getChildAt(1)).getText().toString());
        actions.getChildAt(1).performClick();
        playing(live, "News One");
    }

    @Test
    public void aWatchedChannelComesBackInRecent() throws Exception {
        signIn("live3@example.com");
        MainActivity a = main();
        LiveTvActivity live = browsing(open(a));
        // Down from the first card is Sports Arena. Six seconds of watching are recorded before
        // the two Backs leave playback and then Live TV.
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        key(live, KeyEvent.KEYCODE_DPAD_CENTER);
        playing(live, "Sports Arena");
        advance(6000);
        key(live, KeyEvent.KEYCODE_BACK);
        key(live, KeyEvent.KEYCODE_BACK);
        // Reopening puts a Recent section first with Sports Arena in it, while the visible list
        // still holds eight channels. History prefs are keyed by channel url, with a JSON entry
        // whose watchedMs counts at least the 6 s watched.
        LiveTvActivity again = browsing(open(a));
        assertEquals("Recent", again.ui.sections.keySet().iterator().next());
        assertEquals("Sports Arena", name(again.ui.shown.get(0)));
        assertEquals(8, again.visible.size());
        JSONObject entry = new JSONObject(again.history.prefs().getString(again.visible.get(0).optString("url"), "{}"));
        assertTrue(entry.toString(), entry.optLong("watchedMs") >= 6000);
    }

    @Test
    public void searchNarrowsTheGrid() {
        signIn("live4@example.com");
        LiveTvActivity live = browsing(open(main()));
        // Up from the grid enters the search field. Typing arena leaves one card, and Down moves
        // focus onto that card's url.
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(live.ui.editing);
        live.search.setText("arena");
        assertEquals(1, live.ui.shown.size());
        assertEquals("Sports Arena", name(live.ui.shown.get(0)));
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(live.ui.shown.get(0).channel.optString("url"), live.ui.focusedUrl());
    }

    @Test
    public void watchLiveChannelOpensStraightIntoTheChannel() {
        signIn("live5@example.com");
        MainActivity a = main();
        // watchLiveChannel uses a plain start, not one for a result. Activation still runs first
        // before the named channel plays at full volume.
        bridge(a).watchLiveChannel("Sports Arena");
        idle();
        LiveTvActivity live = start(Robolectric.buildActivity(LiveTvActivity.class, shadowOf(a).getNextStartedActivity()));
        waitFor("Sports Arena after activation", () -> { advance(1000); return live.activated && live.current != null && "Sports Arena".equals(live.current.optString("name")) && live.player != null && live.player.isPlaying(); });
        assertEquals(1f, live.player.getVolume(), 0);
    }

    @Test
    public void remindersSetRemoveFireAndSurviveABoot() throws Exception {
        // Reminders read their schedule from the local server's state. The old anchor is kept so
        // the finally block can restore it, or remove it if it was absent.
        Map<String, Object> state = LocalServer.state();
        Object anchor = state.get("cloud.events.anchor");
        // The receiver judges the start by the real clock: the first programme starts 15 s from now.
        long t0 = System.currentTimeMillis();
        // With the anchor 20 minutes before t0 + 15000, the morning programme starts at t0 +
        // 15000, which the first alarm must match exactly.
        state.put("cloud.events.anchor", t0 + 15000 - 20 * 60_000L);
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The notification permission and exact alarms are granted so the reminder can be
            // scheduled and posted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            ShadowAlarmManager.setCanScheduleExactAlarms(true);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            signIn("live6@example.com");
            MainActivity a = main();
            // The reminder calls need the live events in the catalog snapshot, so the test waits
            // for its layout.
            waitFor("the live events", () -> CatalogBridge.snapshot(a).has("layout"));
            MainActivity.UiBridge page = bridge(a);
            // programmeReminder toggles a reminder. The first call sets an alarm at the start time
            // and the second removes it, leaving none. Setting both programmes then gives two
            // alarms.
            page.programmeReminder("ev-morning-news");
            idle();
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Reminder set for "));
            assertTrue(page.reminderEnabled("ev-morning-news"));
            assertEquals(t0 + 15000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
            page.programmeReminder("ev-morning-news");
            idle();
            assertEquals("Reminder removed", ShadowToast.getTextOfLatestToast());
            assertFalse(page.reminderEnabled("ev-morning-news"));
            assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
            page.programmeReminder("ev-morning-news");
            page.programmeReminder("ev-city-cup");
            idle();
            assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
            // The test sleeps until the real start time, because the receiver compares against the
            // wall clock. It then fires the earliest alarm, which posts one notification on
            // live_programmes titled Morning Headlines.
            Thread.sleep(Math.max(0, t0 + 15000 - System.currentTimeMillis()));
            shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
            idle();
            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> posted = shadowOf(notifications).getAllNotifications();
            assertEquals(1, posted.size());
            assertEquals("live_programmes", posted.get(0).getChannelId());
            assertEquals("Morning Headlines", shadowOf(posted.get(0)).getContentTitle().toString());
            // A reboot drops every alarm; only the reminder that has not fired comes back.
            for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(scheduled.operation);
            // The boot broadcast goes to this package only. The one alarm rescheduled is the
            // unfired city cup reminder, 75 minutes after the morning start: t0 + 15000 + 4 500
            // 000 ms.
            context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
            idle();
            assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
            assertEquals(t0 + 15000 + 75 * 60_000L, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
            // Tapping the notification opens AuthActivity, which starts MainActivity. The home
            // then starts Live TV with a channel_name extra of News One.
            Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
            AuthActivity auth = start(Robolectric.buildActivity(AuthActivity.class, tap));
            MainActivity home = start(Robolectric.buildActivity(MainActivity.class, shadowOf(auth).getNextStartedActivity()));
            waitFor("Live TV for the channel", () -> {
                Intent next = shadowOf(home).peekNextStartedActivity();
                return next != null && "News One".equals(next.getStringExtra("channel_name"));
            });
        } finally {
            // Restores the anchor as it was, so later tests see the server's own schedule.
            if (anchor == null) state.remove("cloud.events.anchor"); else state.put("cloud.events.anchor", anchor);
        }
    }

    @Test
    public void anAdminsChannelListGoesToTheCloud() {
        // Removing the stored list first means any value found later came from this run. Once the
        // admin flag is set, opening Live TV uploads all nine channel names, the activation
        // channel included.
        LocalServer.state().remove("cloud.channels");
        signIn("admin@example.com");
        MainActivity a = main();
        waitFor("the admin flag", () -> a.prefs.getBoolean("catalog_admin", false));
        open(a);
        waitFor("the channel list upload", () -> LocalServer.state().get("cloud.channels") != null);
        List<?> names = (List<?>) LocalServer.state().get("cloud.channels");
        assertEquals(9, names.size());
        assertTrue(names.contains("Activate Playlist") && names.contains("World Report"));
    }
}

/*
 * Tests drive the plug-in the way its page would, on an app started fresh for each test and closed
 * after it so the static player service and audio thread don't leak into the next. Each action
 * goes through ZappApp.exec with its JSON arguments, and its answers are read from the returned
 * Page's queue. Playback is moved forward with passSecondsUntil, which advances the audio thread's
 * clock one second at a time until the player's state meets a predicate. States sent to a
 * subscriber are reduced by summary to short strings, so expected sequences can be compared
 * directly.
 */
package zapp.cordova.plugin.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.zappkit.zappid.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** The page's actions on the app as it starts, with the seconds let pass on the player's clock. */
@RunWith(RobolectricTestRunner.class)
public class ZappPluginTest {
    /**
     * One playlist as the play action's argument array: a player duration of 3, then a 440 Hz item
     * of 2 seconds and a 528 Hz item of 1 second, both under parent "Calm".
     */
    private static final String CALM = "[{\"duration\":3,\"playlist\":["
            + "{\"hz\":440,\"loop\":false,\"parent\":\"Calm\",\"duration\":2},"
            + "{\"hz\":528,\"loop\":false,\"parent\":\"Calm\",\"duration\":1}]}]";
    /**
     * The channel name that the notification-channel test looks up after the service is created.
     */
    private static final String CHANNEL = "zapp_player_channel";

    private ZappApp app;

    @Before
    public void startApp() throws Exception {
        app = new ZappApp();
    }

    @After
    public void stopPlayer() throws Exception {
        // Stops any running audio thread and clears the static fields; otherwise a later test
        // would find this test's service still bound.
        app.close();
    }

    @Test
    public void playCountsEachItemDownInTurnThenStops() throws Exception {
        // The subscription keeps its callback, so every later state lands in this one page's
        // queue.
        ZappApp.Page subscription = app.exec("subscribePlayer", "[]");
        List<String> states = new ArrayList<>();
        states.add(summary(subscription.next(5)));
        assertNotNull(app.exec("play", CALM).next(5));
        app.passSecondsUntil(ZappApp::stopped);

        // next(0) polls without waiting, so the loop ends once the queue is empty. Only changes
        // are kept, so the expected list doesn't depend on how often the same state is reported.
        for (PluginResult result; (result = subscription.next(0)) != null; ) {
            String state = summary(result);
            if (!state.equals(states.get(states.size() - 1))) {
                states.add(state);
            }
        }
        // Traced: 440/2 and 528/1 after play, then 440 counts 1 and 0 and is dropped, 528 counts 0
        // and is dropped, the empty playlist is reported, and finally the stopped state,
        // summarised as "1" like the state before play.
        assertEquals(List.of("1", "0 440.0/2 528.0/1", "0 440.0/1 528.0/1", "0 440.0/0 528.0/1",
                "0 528.0/1", "0 528.0/0", "0", "1"), states);
    }

    @Test
    public void pauseShowsPlayActionAndPlayWithoutArgumentsResumes() throws Exception {
        playUntilFirstSecond();

        assertEquals("pause called", app.exec("pause", "[]").next(5).getStrMessage());
        // Pausing ends the audio thread; waiting for it makes the state check below deterministic.
        app.audioThread().join(5000);
        assertEquals(PlayerState.State.PAUSE, app.service.getPlayerState().getState());
        assertNotification("Player paused", "Play");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        assertNotNull(app.exec("play", "[]").next(5));
        // The head had 1 second left when paused, so reaching 0 shows the countdown resumed where
        // it stopped rather than restarting.
        app.passSecondsUntil(state -> head(state).getDuration() == 0);
        assertEquals(PlayerState.State.PLAY, app.service.getPlayerState().getState());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void stopEmptiesPlaylistAndEndsForeground() throws Exception {
        playUntilFirstSecond();

        assertEquals("stop called", app.exec("stop", "[]").next(5).getStrMessage());
        app.audioThread().join(5000);
        assertTrue(ZappApp.stopped(app.service.getPlayerState()));
        assertTrue(shadowOf(app.service).isForegroundStopped());
        assertNull(app.notification());
    }

    @Test
    public void subscriptionGetsCurrentStateThenChangesUntilUnsubscribed() throws Exception {
        ZappApp.Page subscription = app.exec("subscribePlayer", "[]");
        PluginResult current = subscription.next(5);
        assertEquals("1", summary(current));
        // Keep-callback tells Cordova to leave the page's callback open for the states that
        // follow.
        assertTrue(current.getKeepCallback());

        app.exec("play", CALM).next(5);
        assertEquals("0 440.0/2 528.0/1", summary(subscription.next(5)));

        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("unsubscribePlayer", "[]").next(5).getStatus());
        // After unsubscribing, a state change must not reach the old page, so nothing arrives
        // within a second.
        app.exec("pause", "[]");
        assertNull(subscription.next(1));
    }

    @Test
    public void notificationChannelFollowsSetNotifications() throws Exception {
        SharedPreferences preferences = app.activity.getSharedPreferences("zapp", Context.MODE_PRIVATE);
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);

        assertNotNull(app.exec("setNotifications", "[false]").next(5));
        assertFalse(preferences.getBoolean("notifications", true));
        // The channel is deleted so that its presence afterwards can only come from the newly
        // created service.
        manager.deleteNotificationChannel(CHANNEL);
        // A new service instance reads the stored preference in its creation; with notifications
        // off it makes no channel.
        Robolectric.buildService(ZappPlayerService.class).create();
        assertNull(manager.getNotificationChannel(CHANNEL));

        assertNotNull(app.exec("setNotifications", "[true]").next(5));
        assertTrue(preferences.getBoolean("notifications", false));
        Robolectric.buildService(ZappPlayerService.class).create();
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(CHANNEL).getImportance());
    }

    @Test
    public void isPlayerActiveAnswersFalse() throws Exception {
        assertEquals("false", app.exec("isPlayerActive", "[]").next(5).getStrMessage());
    }

    @Test
    public void loopMatchesSequenceOrItemAndRequeuesWithPlayerDuration() throws Exception {
        app.exec("play", CALM).next(5);
        // A copy holding the same PlayItem objects, so loop changes applied to them stay visible
        // here even as the service's playlist changes.
        List<PlayItem> items = new ArrayList<>(app.service.getPlayerState().getPlayItems());
        PlayItem first = items.get(0);

        // The parent id matches both items, so both loop; the item's own id below matches only the
        // first.
        assertEquals("looping set", app.exec("loop", "[\"" + first.getParentId() + "\", true]").next(5).getStrMessage());
        assertTrue(items.get(0).getLoop() && items.get(1).getLoop());
        app.exec("loop", "[\"" + first.getParentId() + "\", false]");
        app.exec("loop", "[\"" + first.getId() + "\", true]");
        assertTrue(items.get(0).getLoop());
        assertFalse(items.get(1).getLoop());

        // When 528 becomes the head, the looping 440 item has been put back at the end with the
        // player's duration, 3, not its own 2.
        app.passSecondsUntil(state -> head(state).getHz() == 528);
        List<PlayItem> playlist = app.service.getPlayerState().getPlayItems();
        assertEquals(2, playlist.size());
        assertEquals(first, playlist.get(1));
        assertEquals(3, first.getDuration());
    }

    @Test
    public void setDurationShiftsEveryQueuedItem() throws Exception {
        app.exec("play", CALM).next(5);

        // Each item shifts by the change in player duration: 5 − 3 = 2, so 2 becomes 4 and 1
        // becomes 3.
        assertNotNull(app.exec("setDuration", "[5]").next(5));
        PlayerState state = app.service.getPlayerState();
        assertEquals(Integer.valueOf(5), state.getDuration());
        assertEquals(4, state.getPlayItems().get(0).getDuration());
        assertEquals(3, state.getPlayItems().get(1).getDuration());
    }

    @Test
    public void notificationActionPausesAndPlaysAndItOpensTheApp() throws Exception {
        playUntilFirstSecond();
        Notification playing = assertNotification("Currently playing 440.0Hz, from sequence Calm", "Pause");

        playing.actions[0].actionIntent.send();
        // The notification action's broadcast reaches the service only once the main looper runs.
        app.idle();
        app.audioThread().join(5000);
        assertEquals(PlayerState.State.PAUSE, app.service.getPlayerState().getState());

        assertNotification("Player paused", "Play").actions[0].actionIntent.send();
        app.idle();
        assertEquals(PlayerState.State.PLAY, app.service.getPlayerState().getState());

        // The notification's tap intent opens MainActivity.
        playing.contentIntent.send();
        Intent opened = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void ringingPausesAndIdlePlays() throws Exception {
        playUntilFirstSecond();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        app.audioThread().join(5000);
        assertEquals(PlayerState.State.PAUSE, app.service.getPlayerState().getState());

        // Idle phone state resumes play, which starts a new audio thread; the static field now
        // holds that live thread.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(PlayerState.State.PLAY, app.service.getPlayerState().getState());
        assertTrue(app.audioThread().isAlive());
    }

    @Test
    public void wrongArgumentsAnswerErrorsAndLeaveThePlayer() throws Exception {
        app.exec("play", CALM).next(5);
        // The state is serialised with Gson so that any change made by the failing actions would
        // show up in the comparison.
        String before = new Gson().toJson(app.service.getPlayerState());

        // Both missing arguments and a missing second argument give the same message; each action
        // uses its own error text.
        assertError("could not extract arguments", app.exec("loop", "[]"));
        assertError("could not extract arguments", app.exec("loop", "[\"id\"]"));
        assertError("arguments were invalid", app.exec("setNotifications", "[\"maybe\"]"));
        assertError("arguments were incorrect", app.exec("setDuration", "[\"soon\"]"));

        assertEquals(before, new Gson().toJson(app.service.getPlayerState()));
        // The failed setNotifications must not have written the preference at all.
        assertFalse(app.activity.getSharedPreferences("zapp", Context.MODE_PRIVATE).contains("notifications"));
    }

    @Test
    public void malformedPlaylistIsAnsweredAfterFiveTriesAndAddsNothing() throws Exception {
        app.exec("subscribePlayer", "[]").next(5);

        // The playlist field is a string rather than an array; an answer still comes within two
        // seconds.
        assertNotNull(app.exec("play", "[{\"duration\":5,\"playlist\":\"x\"}]").next(2));
        app.audioThread().join(5000);
        assertTrue(app.service.getPlayerState().getPlayItems().isEmpty());
    }

    @Test
    public void actionsBeforeTheBindingAnswerErrorsAndStopBeforeAnyPlayWorks() throws Exception {
        // Calling execute directly skips ZappApp.exec's looper idle, so the service connection
        // hasn't been delivered and each action answers an error.
        for (String action : List.of("play", "stop", "pause", "loop", "setDuration")) {
            ZappApp.Page page = new ZappApp.Page();
            app.plugin.execute(action, new JSONArray(), page);
            assertError("player service not bound", page);
        }
        // Delivers the connection; stop then succeeds even though nothing has played.
        app.idle();
        assertEquals("stop called", app.exec("stop", "[]").next(5).getStrMessage());
    }

    @Test
    public void playWithoutArgumentsBeforeAnyPlaylistIsAnsweredAndStops() throws Exception {
        // ZappApp.exec idles the looper after this action, so the binding is delivered before play
        // runs.
        app.exec("isPlayerActive", "[]");
        // Play without arguments and without any earlier playlist still answers OK, and the player
        // ends stopped.
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("play", "[]").next(5).getStatus());
        app.audioThread().join(5000);
        assertTrue(ZappApp.stopped(app.service.getPlayerState()));
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        // Returning false lets Cordova treat the action as one the plug-in doesn't handle.
        assertFalse(app.plugin.execute("rewind", new JSONArray(), new ZappApp.Page()));
    }

    /** Plays CALM until its head item has counted its first second down. */
    private void playUntilFirstSecond() throws Exception {
        app.exec("play", CALM).next(5);
        // The head of CALM starts at 2 seconds, so 1 means exactly one second has been counted.
        app.passSecondsUntil(state -> head(state).getDuration() == 1);
        // The audio thread goes back to waiting for the next second.
        Thread.sleep(100);
    }

    private void phoneState(String state) {
        // Sent through the activity as the system's phone-state broadcast would be; idling
        // delivers it to the registered receiver.
        app.activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        app.idle();
    }

    /**
     * Checks the first action's title and returns the notification so the caller can fire its
     * intents.
     */
    private Notification assertNotification(String text, String action) {
        Notification notification = app.notification();
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(action, notification.actions[0].title.toString());
        return notification;
    }

    private static void assertError(String message, ZappApp.Page page) throws InterruptedException {
        PluginResult result = page.next(5);
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    /**
     * Throws on an empty playlist, so predicates using it must be met while items remain.
     */
    private static PlayItem head(PlayerState state) {
        return state.getPlayItems().get(0);
    }

    /** A state as the page gets it: "state hz/seconds ..." for each item of the playlist. */
    private static String summary(PluginResult result) throws Exception {
        // For the message of the play test's first state, this yields "0 440.0/2 528.0/1";
        // getDouble is why each frequency shows ".0".
        JSONObject state = new JSONObject(result.getMessage());
        StringBuilder summary = new StringBuilder(state.getString("state"));
        JSONArray playlist = state.getJSONArray("playlist");
        for (int i = 0; i < playlist.length(); i++) {
            JSONObject item = playlist.getJSONObject(i);
            summary.append(' ').append(item.getDouble("hz")).append('/').append(item.getInt("duration"));
        }
        return summary.toString();
    }
}

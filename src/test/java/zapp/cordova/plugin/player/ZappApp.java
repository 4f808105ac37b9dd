package zapp.cordova.plugin.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.zappkit.zappid.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The app started as Robolectric hosts it: MainActivity, the ZappPlugin that Cordova loaded from
 * config.xml, and ZappPlayerService, bound the way Android would bind it. Actions go to the plug-in
 * as the page's cordova.exec hands them on.
 */
class ZappApp {
    final MainActivity activity;
    final ZappPlugin plugin;
    final ZappPlayerService service;

    ZappApp() throws ReflectiveOperationException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Android's part of bindService: the service that a bind to ZappPlayerService reaches.
        service = Robolectric.buildService(ZappPlayerService.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ZappPlayerService.class), service.onBind(null));
        CordovaWebView appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        plugin = (ZappPlugin) appView.getPluginManager().getPlugin("ZappPlugin");
    }

    /** What the page's success and error callbacks of one cordova.exec call receive. */
    static class Page extends CallbackContext {
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Page() {
            super("ZappPlugin", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        /** The next result, waiting for it up to the given seconds; null if none came. */
        PluginResult next(long seconds) throws InterruptedException {
            return results.poll(seconds, TimeUnit.SECONDS);
        }
    }

    /** cordova.exec(success, error, "ZappPlugin", action, args). */
    Page exec(String action, String args) throws JSONException {
        return exec(action, args, new Page());
    }

    <P extends Page> P exec(String action, String args, P page) throws JSONException {
        plugin.execute(action, new JSONArray(args), page);
        // Delivers onServiceConnected to the plug-in, as the main thread would.
        idle();
        return page;
    }

    /**
     * Lets the seconds on the clock that the audio thread waits on pass, one by one, giving the
     * thread a moment after each, until the player's state is done (at most 90 of them).
     */
    void passSecondsUntil(Predicate<PlayerState> done) throws InterruptedException {
        for (int second = 0; second < 90; second++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            idle();
            for (int wait = 0; wait < 10; wait++) {
                Thread.sleep(10);
                if (done.test(service.getPlayerState())) {
                    return;
                }
            }
        }
        throw new AssertionError("player state not reached by " + SystemClock.uptimeMillis() + " ms");
    }

    static boolean stopped(PlayerState state) {
        return state.getState() == PlayerState.State.STOP && state.getPlayItems().isEmpty();
    }

    /** The player's notification as the status bar has it, or null. */
    Notification notification() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stops the player and forgets the bound service and the audio thread: they are static, and
     * outlive one test in the same sandbox.
     */
    void close() throws ReflectiveOperationException, InterruptedException {
        Thread audioThread = audioThread();
        if (audioThread != null && audioThread.isAlive()) {
            service.stop();
            audioThread.join(5000);
        }
        field(ZappPlugin.class, "zappPlayerService").set(null, null);
        field(ZappPlayerService.class, "audioThread").set(null, null);
    }

    /** The thread that plays the playlist, or the last one that did. */
    Thread audioThread() throws ReflectiveOperationException {
        return (Thread) field(ZappPlayerService.class, "audioThread").get(null);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}

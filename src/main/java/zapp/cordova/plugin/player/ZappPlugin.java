/*
 * Connects Cordova JavaScript calls to a bound ZappPlayerService. execute binds the service lazily
 * and passes each action name to a private handler, running the ones that may wait on Cordova's
 * thread pool. The service reference is a static volatile field shared with the telephony receiver
 * and PlayerActionReceiver. It is set only when the binding connects and cleared on disconnect, so
 * every handler that uses it first checks it or retries. A subscriber's callback is kept open, so
 * each state update from the service reaches JavaScript as a JSON object, and phone calls pause
 * playback while ringing and call play again when idle.
 */
package zapp.cordova.plugin.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ConcurrentModificationException;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZappPlugin extends CordovaPlugin {

    private static final String TAG="ZappPlugin";
    /**
     * Static so that a binding made through one plugin instance is seen by later instances and by
     * PlayerActionReceiver. Volatile because the ServiceConnection writes it on the main thread
     * while thread-pool tasks read it.
     */
    private static volatile ZappPlayerService zappPlayerService;
    /**
     * Callback of the current subscriber, or null when there is none; sendPlayer reads it from
     * whatever thread the service update runs on.
     */
    private CallbackContext subscribedPlayer;
    private BroadcastReceiver telephonyReceiver;

    @Override
    public void pluginInitialize() {
        // Registered at plugin start so calls are handled before any JavaScript action; onDestroy
        // unregisters it.
        this.initTelephonyReceiver();
        Loggly.initialize(
                "YOUR_LOGGLY_TOKEN",
                cordova.getContext()
        );
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        // Binding completes asynchronously, so the action in this same call usually still finds
        // the field null; play and subscribePlayer retry for that reason.
        if (ZappPlugin.zappPlayerService == null) {
            Intent serviceIntent = new Intent(this.cordova.getContext(), ZappPlayerService.class);
            ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ZappPlayerService.PlayerBinder binder = (ZappPlayerService.PlayerBinder) service;

                    ZappPlugin.zappPlayerService = binder.getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    zappPlayerService = null;
                }
            };
            // BIND_AUTO_CREATE creates the service if it is not already running, so no separate
            // startService call is made here.
            this.cordova.getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        Log.d(TAG, "Plugin interface called: " + action);
        switch (action) {
            case "play":
                // Off the UI thread because play may sleep up to about half a second waiting for
                // the binding.
                this.cordova.getThreadPool().execute(() -> play(callbackContext, args));
                return true;
            case "stop":
                // stop, pause, loop and setDuration call the service directly with no wait, so
                // they answer an error until the binding has completed.
                this.stop(callbackContext);
                return true;
            case "pause":
                this.pause(callbackContext);
                return true;
            case "subscribePlayer":
                // Also on the pool, since setSubscribedPlayer sleeps between retries.
                this.cordova.getThreadPool().execute(() -> this.setSubscribedPlayer(callbackContext));
                return true;
            case "unsubscribePlayer":
                // Runs inline because clearing the subscriber never waits; it also detaches the
                // service's update callback if bound.
                this.setSubscribedPlayer(null);
                callbackContext.success();
                return true;
            case "setNotifications":
                this.cordova.getThreadPool().execute(() -> this.setNotifications(callbackContext, args));
                return true;
            case "isPlayerActive":
                this.isPlayerActive(callbackContext);
                return true;
            case "loop":
                this.loopItems(callbackContext, args);
                return true;
            case "setDuration":
                this.setDuration(callbackContext, args);
                return true;
        }
        // Returning false tells Cordova the action is unknown, which it reports to JavaScript as
        // an invalid action.
        return false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop() called");
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        Log.d(TAG, "onResume() called");
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        Log.d(TAG, "onPause() called");
    }

    // play()

    private void play(CallbackContext callbackContext, JSONArray args) {
        // With no arguments the player already in the service is kept and only resumed. With
        // arguments, Java evaluates extractPlayer before the null receiver is found, so the
        // arguments are parsed again on each attempt.
        if (args.length() != 0) {
            boolean playerInitializationNeeded = true;
            int attempts = 0;
            // Retry while the service binding has not completed yet
            while (playerInitializationNeeded && attempts < 5) {
                try {
                    zappPlayerService.setPlayer(ZappPluginHelper.extractPlayer(args));
                    playerInitializationNeeded = false;
                } catch (NullPointerException e) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                        // An interrupt only cuts the pause short; the attempt still counts and
                        // retrying goes on.
                        Log.d(TAG, "play called, zappPlayerService null (" + attempts + ")");

                        Loggly.e(String.format("play setplayer failed: (%d) %s", attempts, ex.getMessage()), args, ex.getStackTrace());
                    }
                    attempts++;
                }
            }
        }

        // Reached after success or after the fifth failure; in the second case this answers the
        // error instead of playing.
        if (!this.serviceBound(callbackContext)) {
            return;
        }
        this.zappPlayerService.play();
        callbackContext.success();
    }

    // stop()

    private void stop(CallbackContext callbackContext) {
        if (!this.serviceBound(callbackContext)) {
            return;
        }
        this.zappPlayerService.stop();
        callbackContext.success("stop called");
    }

    // pause()

    private void pause(CallbackContext callbackContext) {
        if (!this.serviceBound(callbackContext)) {
            return;
        }
        this.zappPlayerService.pause();
        callbackContext.success("pause called");
    }

    // isPlayerActive()

    private void isPlayerActive(CallbackContext callbackContext) {
        // Answers the string "false" without asking the service.
        callbackContext.success("false");
    }

    // subscribePlayer()

    private void setSubscribedPlayer(CallbackContext callbackContext) {
        // Stored before the service callback is attached, so sendPlayer already has a target when
        // the first update arrives.
        this.subscribedPlayer = callbackContext;

        // A null context means unsubscribe: the service stops pushing updates if it is bound.
        if (callbackContext == null) {
            if (this.zappPlayerService != null) {
                this.zappPlayerService.setUpdatePlayerCallback(null);
            }
        } else {
            boolean callbackInitializationNeeded = true;
            int attempts = 0;
            // At most 5 tries, 100 ms apart, about half a second in all. If every try fails, the
            // subscriber is answered with an error.
            while (callbackInitializationNeeded && attempts < 5) {
                try {
                    // From now on each state change reported by the service is forwarded to the
                    // subscriber.
                    this.zappPlayerService.setUpdatePlayerCallback(s -> {
                        this.sendPlayer(s);
                    });
                    // Sends the current state once right away, so the subscriber does not wait for
                    // the next change.
                    this.sendPlayer(ZappPlugin.zappPlayerService.getPlayerState());
                    callbackInitializationNeeded = false;
                } catch (NullPointerException e) {
                    Log.e(TAG, "Zapp player service not initialized, attempting again in 100ms");
                    try {
                        Thread.sleep(100L);
                        attempts++;
                    } catch (InterruptedException interruptedException) {
                        Log.d(TAG, "Zapp player attachment thread interrupted");

                        Loggly.e("setSubscribedPlayer: Could not set player service update callback");
                        // An interrupt ends the retries at once, which leads to the error answer
                        // below.
                        attempts = 5;
                    }
                }
            }
            if (callbackInitializationNeeded) {
                callbackContext.error("player service not bound");
            }
        }
    }

    /**
     * Answers the error when the service binding has not completed yet; true when it has.
     */
    private boolean serviceBound(CallbackContext callbackContext) {
        if (zappPlayerService == null) {
            callbackContext.error("player service not bound");
            return false;
        }
        return true;
    }

    // loopItems()

    private void loopItems(CallbackContext callbackContext, JSONArray args) {
        if (!this.serviceBound(callbackContext)) {
            return;
        }
        try {
            // Expects args[0] as the item identifier string and args[1] as the looping flag; a
            // missing or mistyped entry throws JSONException and answers an error.
            String itemToLoop = args.getString(0);
            boolean looping = args.getBoolean(1);
            this.zappPlayerService.setLooping(itemToLoop, looping);
            callbackContext.success("looping set");
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("could not extract arguments");

            Loggly.e(String.format("could not extract arguments: %s", e.getMessage()), args, e.getStackTrace());
        }
    }

    /**
     * Converts the state with Gson and re-parses it into a JSONObject, because PluginResult takes
     * org.json types. keepCallback leaves the JavaScript callback registered for later updates.
     */
    private void sendPlayer(PlayerState state) {
        if (this.subscribedPlayer != null) {
            Gson gson = new Gson();
            String playerStateJsonString;

            try {
                playerStateJsonString = gson.toJson(state);
                JSONObject playerStateJson = new JSONObject(playerStateJsonString);

                PluginResult result = new PluginResult(PluginResult.Status.OK, playerStateJson);
                result.setKeepCallback(true);
                // Copied into a local because unsubscribe on another thread may null the field
                // between the outer check and the send.
                CallbackContext subscribedPlayer = this.subscribedPlayer;
                if (subscribedPlayer != null) {
                    subscribedPlayer.sendPluginResult(result);
                }
            } catch (JSONException e) {
                Loggly.e(String.format("sendPlayer (JSONException): %s", e.getMessage()), e.getStackTrace(), state);
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();

                Loggly.e(String.format("sendPlayer (ConcurrentModificationException): %s", e.getMessage()), e.getStackTrace(), state);
            }
        }
    }

    // setNotifications()

    private void setNotifications(CallbackContext callbackContext, JSONArray args) {

        try {
            boolean notifications = args.getBoolean(0);
            // Kept in the private "zapp" preferences file under "notifications". apply writes in
            // the background, so success is answered before the write reaches disk.
            SharedPreferences sharedPref = this.cordova.getActivity().getSharedPreferences("zapp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("notifications", notifications);
            editor.apply();
            Log.i(TAG, "setNotification " + notifications);
            callbackContext.success();
        } catch (JSONException exception) {
            exception.printStackTrace();
            callbackContext.error("arguments were invalid");

            Loggly.e(String.format("setNotifications: %s", exception.getMessage()), exception.getStackTrace(), args);
        }
    }

    // set duration for player
    private void setDuration(CallbackContext callbackContext, JSONArray args) {
        Log.d(TAG, "updateDuration() called");
        if (!this.serviceBound(callbackContext)) {
            return;
        }
        try {
            // args[0] is read as an int; a missing or non-numeric value answers an error.
            int duration = args.getInt(0);
            this.zappPlayerService.updateDuration(duration);
            callbackContext.success();
        } catch (JSONException exception) {
            exception.printStackTrace();
            callbackContext.error("arguments were incorrect");

            Loggly.e("");
        }
    }


    /**
     * Listens for phone-state broadcasts: ringing pauses playback, idle calls play, and off-hook
     * only logs. Nothing is done while the service is unbound.
     */
    private void initTelephonyReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        telephonyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                // Any other action is ignored.
                if (!Objects.equals(intent.getAction(), TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    return;
                }

                // A broadcast without a state extra, or with a null one, is ignored.
                if (intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                    if (state == null) {
                        return;
                    }

                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        LOG.i(TAG, "Telephone RINGING");
                        if (ZappPlugin.zappPlayerService != null) {
                            ZappPlugin.zappPlayerService.pause();
                        }
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        LOG.i(TAG, "Telephone OFFHOOK");
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        LOG.i(TAG, "Telephone IDLE");
                        if (ZappPlugin.zappPlayerService != null) {
                            ZappPlugin.zappPlayerService.play();
                        }
                    }
                }
            }
        };

        // Registered on the web view's context; onDestroy must unregister from the same context.
        this.webView.getContext().registerReceiver(telephonyReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        this.webView.getContext().unregisterReceiver(telephonyReceiver);
    }

    /**
     * Static nested, so Android can create it without a plugin instance; it reaches the player
     * only through the shared static field. A "newState" of "play" or no extra at all plays, and
     * any other value pauses. Nothing happens while unbound.
     */
    public static class PlayerActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newState = intent.getStringExtra("newState");

            if (newState == null) {
                newState = "play";
            }

            if (newState.equals("play")) {
                if (ZappPlugin.zappPlayerService != null) {
                    ZappPlugin.zappPlayerService.play();
                }
            } else {
                if (ZappPlugin.zappPlayerService != null) {
                    ZappPlugin.zappPlayerService.pause();
                }
            }
        }
    }
}

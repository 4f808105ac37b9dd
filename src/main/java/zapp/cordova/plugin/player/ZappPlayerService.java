/*
 * Android service that plays a playlist of tones on one background thread, counts down each item's
 * seconds and pushes the shared PlayerState to a registered callback. Clients bind, get the
 * instance through PlayerBinder, set the callback, pass a playlist with setPlayer and call play.
 * play starts the thread and the foreground notification, and pause and stop change the state and
 * then interrupt the thread. For each head item the thread builds a looping static AudioTrack,
 * ticks once per second through secondPassed, disposes the track, re-queues the item if it loops
 * and removes the head.
 */
package zapp.cordova.plugin.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ResourceBusyException;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.zappkit.zappid.MainActivity;
import com.zappkit.zappid.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ZappPlayerService extends Service {
    private static final String TAG = "ZappPlayerService";
    /**
     * onBind returns this binder, and PlayerBinder.getService hands the bound client this same
     * instance so it can call play, pause and stop directly.
     */
    private final IBinder iBinder = new PlayerBinder();
    /**
     * Replaced rather than cleared by initPlayerState; volatile so the audio thread sees an
     * instance written by binder calls.
     */
    private volatile PlayerState playerState;
    private IUpdatePlayerCallback updatePlayerCallback;
    /**
     * Static, so play checks isAlive before starting a thread and a running loop is reused rather
     * than duplicated.
     */
    private static Thread audioThread;
    /**
     * Used as the foreground notification id and again in updateNotification, so later
     * notifications replace the same entry.
     */
    private static final int START_ID = 2919;
    private String notificationChannelId;
    /**
     * Keeps stopForeground(true) from running when startForeground was never called or was already
     * undone.
     */
    private boolean inForeground = false;

    public ZappPlayerService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    private void initPlayerState(){
        Log.d(TAG, "initPlayerState() called");
        playerState = new PlayerState();
        playerState.setPlayItems(new ArrayList<>());
        playerState.setState(PlayerState.State.STOP);
        playerState.setDuration(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both branches yield the same channel id; on O and later createNotificationChannel also
        // registers the channel.
        notificationChannelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? createNotificationChannel()
                : "zapp_player_channel";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command resets playerState to an empty stopped state, dropping any playlist
        // set before it.
        super.onStartCommand(intent, flags, START_ID);
        initPlayerState();
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // This is getting called only if there has been called startService first.
        Log.d(TAG, "Intent service destroyed, static should stay intact");
    }

    /**
     * The state is set to PLAY and reported before the thread starts, so the run loop condition
     * already holds. If the thread is still alive, only the state changes and the running loop
     * carries on.
     */
    public void play(){
        Log.d(TAG, "Play called");
        setPlayerState(PlayerState.State.PLAY);
        if (audioThread == null || !audioThread.isAlive()) {
            audioThread = new Thread(this::run);
            audioThread.start();
            startForeground(START_ID, createNotification());
            inForeground = true;
        }
    }

    /**
     * STOP is set on the current state object first so a running loop sees it, then that object is
     * replaced by a fresh empty one, which is what the callback receives.
     */
    public void stop(){
        Log.d(TAG, "Stop called");
        getPlayerState().setState(PlayerState.State.STOP);
        if (audioThread != null) {
            audioThread.interrupt();
        }
        initPlayerState();
        sendPlayerUpdates();
        stopForeground();
    }

    /**
     * The playlist and the head item's remaining seconds are kept, so a later play builds a new
     * track for the head and counts on from where it stopped.
     */
    public void pause(){
        Log.d(TAG, "Pause called");
        setPlayerState(PlayerState.State.PAUSE);
        if (audioThread != null) {
            audioThread.interrupt();
        }
    }

    public PlayerState getPlayerState(){
        if (playerState == null) {
            initPlayerState();
        }
        return playerState;
    }

    /**
     * Synchronized on the service, like setLooping and secondPassed, so a duration shift and a
     * tick never interleave.
     */
    public synchronized void updateDuration(int seconds){
        getPlayerState().updateDuration(seconds);
    }

    public synchronized void setLooping(String id, boolean loop){
        for (PlayItem playItem : getPlayerState().getPlayItems()) {
            if (playItem.getParentId().equals(id) || playItem.getId().equals(id)) {
                playItem.setLoop(loop);
            }
        }
        sendPlayerUpdates();
    }

    public void setUpdatePlayerCallback(IUpdatePlayerCallback updatePlayerCallback) {
        this.updatePlayerCallback = updatePlayerCallback;
    }

    private void setPlayerState(PlayerState.State newState){
        try {
            // getPlayerState creates the state if play, pause or a receiver comes before any
            // other call; the update is sent either way.
            getPlayerState().setState(newState);
        } catch (NullPointerException exception) {
            Loggly.i("Could not set player state: NullPointerException", newState,  Arrays.toString(exception.getStackTrace()));
            exception.printStackTrace();
        }


        sendPlayerUpdates();
    }

    /**
     * With a state already present, only the incoming items are appended and the duration copied;
     * the incoming State value is ignored. For example, existing [A] with incoming [B, C] and
     * duration 30 gives [A, B, C] and duration 30, without shifting A's remaining time as
     * updateDuration would.
     */
    public void setPlayer(PlayerState playerState) {
        Log.d(TAG, String.valueOf(this.playerState));
        // Merge into the existing state if there is one
        if (this.playerState != null)
            addPlayItems(playerState.getPlayItems());
        else
            this.playerState = playerState;

        this.playerState.setDuration(playerState.getDuration());
    }

    private void addPlayItems(ArrayList<PlayItem> playItems){
        playerState.getPlayItems().addAll(playItems);
    }

    /**
     * Passes the live state object; with no callback set, updates are dropped.
     */
    private void sendPlayerUpdates(){
        if (updatePlayerCallback != null) {
            updatePlayerCallback.updatePlayer(playerState);
        }
    }

    private synchronized void secondPassed(){
        playerState.deductCurrentSecond();
        sendPlayerUpdates();
    }

    /**
     * Creates audio track to be played through system speaker. You can use this audio track later
     * for controlling its playback from a thread.
     * @param playItem instance of PlayItem to get hz and duration
     * @return {@link AudioTrack} received playable track instance
     */
    private AudioTrack prepareAudioTrack(PlayItem playItem){
        Log.d(TAG, "Creating audio track");
        // The track is sized from the buffer and sample rate on the AudioItem that generateSound
        // returns.
        AudioItem audioItem = ZappPluginHelper.generateSound(new AudioItem(playItem));
        AudioTrack audioTrack;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // create track for sdk above 23
            Log.d(TAG, "Audio for SDK above 23");
            // 16-bit mono, so each frame is two bytes of the buffer.
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setSampleRate(audioItem.getSampleRate())
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            try {
                // In MODE_STATIC the whole tone is written once before play, so the buffer size
                // must equal the data length.
                audioTrack = new AudioTrack.Builder().setAudioAttributes(audioAttributes)
                        .setAudioFormat(audioFormat)
                        .setBufferSizeInBytes(audioItem.getBuffered().length)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .build();
            } catch (IllegalArgumentException ile) {
                // debugging reason
                Loggly.e(ile.getMessage(),  audioItem.getBuffered().length, audioItem.getHz(), audioItem.getParent());
                // The failure is logged with buffer length, hz and parent, then rethrown to the
                // caller.
                throw ile;
            }
        } else {
            Log.d(TAG, "Audio for SDK 23 and below");
            // for sdk 23 and lower
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    audioItem.getSampleRate(),
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    audioItem.getBuffered().length,
                    AudioTrack.MODE_STATIC);
        }

        audioTrack.write(audioItem.getBuffered(), 0, audioItem.getBuffered().length);
        // Resets playback to the start of the static data just written.
        audioTrack.reloadStaticData();
        // Loop points count frames, not bytes: 88200 bytes give an end frame of 44100. A loop
        // count of -1 repeats without end, so the tone lasts until stopAudioTrack.
        audioTrack.setLoopPoints(0, audioItem.getBuffered().length / 2 , -1);
        Log.d("prepareAudioTrack", audioTrack.toString());
        return audioTrack;
    }

    private void stopAudioTrack(AudioTrack track){
        if (track != null) {
            track.flush();
            try {
                track.stop();
                track.release();
            } catch (IllegalStateException ile) {
                // An IllegalStateException from stop or release is logged with the track's state
                // instead of ending the thread.
                Log.e("stopAudioTrack", ile.getMessage() != null ? ile.getMessage() : "");
                Loggly.e("stopAudioTack IllegalStateException", track.getState(), ile.getStackTrace());
            }
        }
        System.gc();
        Log.d(TAG, "Audio track disposed");
    }

    /**
     * Applies a new wake lock to this operating system instance
     * as long as the audio player is playing
     * @return instance of WakeLock operating system device
     */
    private PowerManager.WakeLock acquireWakelock() throws ResourceBusyException {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // A missing power service is reported as ResourceBusyException, which run catches,
        // skipping playback.
        if (powerManager == null) throw new ResourceBusyException("Could not acquire wakelock");

        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Zapp:wakelock");
        // The timeout releases the lock by itself if releaseWakelock is never reached.
        wakeLock.acquire(72 * 60 * 60 * 1000L /*72 hours*/);
        return wakeLock;
    }

    /**
     * Releases previously acquired wake lock
     * @param wakeLock to release
     */
    private void releaseWakelock(PowerManager.WakeLock wakeLock){
        wakeLock.release();
    }

    private Notification createNotification(){
        String title = "Z-App";
        String message = "";
        String label = "";

        Intent buttonIntent = new Intent(getApplicationContext(), ZappPlugin.PlayerActionReceiver.class);

        // Only PLAY and PAUSE are handled; any other state leaves the message and button label
        // empty.
        switch (playerState.getState()){
            case PLAY:
                try {
                    // The head item is shown; an empty playlist falls back to a generic message.
                    PlayItem playItem = playerState.getPlayItems().get(0);
                    String parent = "";
                    if (!playItem.getParent().equals("")){
                        // Message for parent sequence if any
                        parent = String.format(", from sequence %s", playItem.getParent());
                    }
                    message = String.format("Currently playing %sHz%s", Double.toString(playItem.getHz()), parent);
                } catch (IndexOutOfBoundsException exception) {
                    message = "Currently Playing";
                }
                label = "Pause";
                // Intent info for the receiver
                buttonIntent.putExtra("newState", "pause");
                break;
            case PAUSE:
                message = "Player paused";
                label = "Play";
                // Intent info for the receiver
                buttonIntent.putExtra("newState", "play");
                break;
        }

        // FLAG_UPDATE_CURRENT makes the newest extras replace those of an earlier pending intent
        // with the same request code; from Android S a mutability flag is required.
        PendingIntent action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getBroadcast(this.getApplicationContext(), 1, buttonIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getBroadcast(this.getApplicationContext(), 1, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, this.notificationChannelId)
                .setSmallIcon(R.drawable.ic_stat_ic_zapp_notify)
                .setContentTitle(title)
                .setContentText(message).setPriority(NotificationCompat.PRIORITY_LOW)
                .setDefaults(0)
                .setSound(null);

        // Add open activity Intent
        Intent openActivity = new Intent(this.getApplicationContext(), MainActivity.class);

        PendingIntent mainIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getActivity(this.getApplicationContext(), 0, openActivity, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getActivity(this.getApplicationContext(), 0, openActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(mainIntent);
        notificationBuilder.addAction(0, label, action);

        return notificationBuilder.build();
    }


    private void updateNotification(){
        PlayerState.State state = this.playerState.getState();

        // A stopped player posts nothing, so the notification is not brought back after
        // stopForeground removed it.
        if (state != PlayerState.State.STOP) {
            Notification notification = createNotification();
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(START_ID, notification);
        }
    }

    private void stopForeground(){
        if (inForeground) {
            stopForeground(true);
            inForeground = false;
        }
    }

    /**
     * Operates on each audio item and then executes loop for each seconds
     */
    private void run(){
        Log.d("run", "run called from thread");
        AudioTrack audioTrack = null;
        PowerManager.WakeLock wakeLock = null;
        long beginTime, timeTaken;

        try {
            wakeLock = acquireWakelock();

            // One pass per head item; ends when the playlist is empty or the state is no longer
            // PLAY.
            while (playerState.getPlayItems().size() > 0 && playerState.getState() == PlayerState.State.PLAY) {
                // Update the notification to tell what is playing
                updateNotification();

                // Prepare audio for the first item
                audioTrack = prepareAudioTrack(playerState.getPlayItems().get(0));
                // Start playing the audio track
                audioTrack.play();

                // Delay next iteration until 1 second passes by
                beginTime = SystemClock.uptimeMillis();
                // Keep going while play state is not stopped and there is time left
                while (playerState.getState().equals(PlayerState.State.PLAY) && playerState.getCurrentTime() > 0) {
                    // Only the rest of the current second is slept, measured from the last tick,
                    // so time spent in secondPassed does not add up: 30 ms elapsed gives a 970 ms
                    // sleep, and over 1000 ms gives no sleep.
                    timeTaken = SystemClock.uptimeMillis() - beginTime;
                    if (timeTaken <= 1000)
                        sleep(1000 - timeTaken);
                    else
                        Log.d("run: waited too long", Long.toString(timeTaken));
                    beginTime = SystemClock.uptimeMillis();
                    // Make sure sleep has been interrupted not decision by endless loop
                    if (playerState.getState().equals(PlayerState.State.PLAY))
                        secondPassed();
                }

                // Removing used up audio tracks that are playing once
                stopAudioTrack(audioTrack);

                // Move on to the next item, re-queueing the current one if it loops
                if (playerState.getState().equals(PlayerState.State.PLAY)) {
                    PlayItem playItem = playerState.getPlayItems().get(0);

                    // The looping item is appended before the head is removed, so [A] becomes [A,
                    // A] and then [A] with A's duration reset to the full duration.
                    if (playItem.getLoop()) {
                        // Update duration just in case duration was adjusted from last play
                        playItem.setDuration(playerState.getDuration());
                        playerState.getPlayItems().add(playItem);
                    }

                    playerState.getPlayItems().remove(0);

                    // A 3200 ms gap between items that pause or stop can interrupt.
                    sleep(3200);
                }

                sendPlayerUpdates();
            }

            releaseWakelock(wakeLock);

            if (playerState.getState().equals(PlayerState.State.STOP)
                    || playerState.getState().equals(PlayerState.State.PLAY)) {
                // Reached when the playlist ran out (still PLAY) or on STOP; both reset the state
                // and leave the foreground. A paused loop skips this.
                stop();
            }
            Log.d(TAG, "Audio thread terminating");
        } catch (IndexOutOfBoundsException exception) {
            Log.d(TAG, "Could not find any more items");
            releaseWakelock(wakeLock);
            if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                stopAudioTrack(audioTrack);
            }
        } catch (ResourceBusyException re) {
            Log.d(TAG, "Wakelock not acquired");
            Loggly.e("Run ResourceBusyException");
        } catch (InterruptedException interrupted) {
            Log.d(TAG, "Thread was interrupted");
            releaseWakelock(wakeLock);
            if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                stopAudioTrack(audioTrack);
            }
            updateNotification();
        }

        // While paused, the service stays in the foreground with its notification.
        if (playerState.getState() != PlayerState.State.PAUSE) {
            stopForeground();
        }
    }

    /**
     * Busy-waiting sleep function that can be interrupted while the display is on
     * @param milliseconds sleep commission in ms
     * @throws InterruptedException triggered by stop|pause gesture
     */
    private void sleep(long milliseconds) throws InterruptedException {
        long beginTime = SystemClock.uptimeMillis();
        long endTime = SystemClock.uptimeMillis();

        // Busy-waits on uptime instead of Thread.sleep. isInterrupted does not clear the flag, so
        // an interrupt made while every display is off stays pending until a display turns on.
        while(endTime - beginTime < milliseconds)
        {
            // Interruption is only honoured while a display is on
            if (isDisplayOn() && Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            endTime = SystemClock.uptimeMillis();
        }
    }

    private boolean isDisplayOn() {
        DisplayManager dm = (DisplayManager) getBaseContext().getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = dm.getDisplays();
        for (Display display : displays) {
            // Any display not in STATE_OFF counts as on.
            if (display.getState() != Display.STATE_OFF) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("WrongConstant")
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(){
        SharedPreferences preferences = getBaseContext().getSharedPreferences("zapp", MODE_PRIVATE);
        // When the "notifications" preference is false, no channel is created, yet the same
        // channel id is still returned.
        if (preferences.getBoolean("notifications", true)) {
            String channelId = "zapp_player_channel";
            String channelName = "Z-App Player Channel";

            // IMPORTANCE_LOW shows the notification without a sound.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);
        }
        return "zapp_player_channel";
    }

    public class PlayerBinder extends Binder {
        public ZappPlayerService getService() {
            return ZappPlayerService.this;
        }
    }

    public PlayerState getPlayer() {
        return null;
    }
}

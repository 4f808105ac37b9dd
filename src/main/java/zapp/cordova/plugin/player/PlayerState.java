/*
 * Shared playback state: a State value, the full per-item duration in seconds, and a playlist
 * whose head is the item being played. Gson writes State as the digit strings "0" to "4".
 */
package zapp.cordova.plugin.player;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class PlayerState implements Serializable {
    private static final String TAG = "PlayerState";

    PlayerState() {
        Log.d(TAG, "Instance created");
    }

    @SerializedName("state")
    private volatile State state;

    @SerializedName("duration")
    private volatile Integer duration;

    @SerializedName("playlist")
    private volatile ArrayList<PlayItem> playlist;

    /**
     * Not synchronized and returns the live list, which the service grows and shrinks directly.
     */
    ArrayList<PlayItem> getPlayItems() {
        return playlist;
    }

    synchronized void setPlayItems(ArrayList<PlayItem> playItems) {
        playlist = playItems;
    }

    synchronized State getState() {
        return state;
    }
    synchronized void setState(State state) {
        this.state = state;
    }

    public synchronized Integer getDuration() {
        return duration;
    }

    /**
     * Seconds left on the head item; on an empty playlist it logs the stack and falls back to the
     * full duration.
     */
    public synchronized Integer getCurrentTime(){
        try {
            return playlist.get(0).getDuration();
        } catch (IndexOutOfBoundsException exception){
            Log.d(TAG, "getCurrentTime invoked an index out of bounds exception");
            String stacktrace = Arrays.toString(Thread.currentThread().getStackTrace());
            Log.d(TAG, stacktrace);
            Loggly.e("getCurrentTime index out of bounds", stacktrace);
            return duration;
        }
    }

    /**
     * Subtracts one second from the head item; the run loop stops the item once this reaches zero.
     */
    synchronized void deductCurrentSecond() {
        this.playlist.get(0).setDuration(getCurrentTime() - 1);
    }

    public synchronized void setDuration(Integer duration) {
        this.duration = duration;
    }

    // Invoke when u receive update from client to check if there is currently playing item
    // and adjust its time to fit the new time assigned
    public synchronized void updateDuration(Integer newDuration){
        Log.d(TAG, "Duration of items set: "+newDuration+"s");
        int diff;
        // The first call only stores the value, because there is nothing to shift yet.
        if (duration == null){
            duration = newDuration;
            Log.d(TAG, "Duration initialized: "+newDuration);
        } else {
            // Each item keeps its offset from the full duration: with duration 60 and newDuration
            // 90, diff is 30, and an item with 20 seconds left gets 50. A negative diff can push
            // an item to zero or below, which ends it at the next check.
            diff = newDuration - this.duration;
            this.duration = newDuration;
            for (PlayItem playItem : this.playlist) {
                playItem.setDuration(playItem.getDuration() + diff);
            }
            Log.d(TAG, "Duration updated. Diff: "+diff);
        }
    }

    public enum State {
        @SerializedName("0")
        PLAY, @SerializedName("1")
        STOP, @SerializedName("2")
        PAUSE, @SerializedName("3")
        UPDATE, @SerializedName("4")
        TRANSITION;
    }
}

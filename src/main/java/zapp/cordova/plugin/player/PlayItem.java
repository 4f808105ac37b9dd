/*
 * Plain model of one tone in a playlist, read from and written back to the client by Gson under
 * the field names given in SerializedName. Every accessor is synchronized on the item, and loop
 * and duration are also volatile, because the audio thread counts duration down while service
 * calls can change duration and loop.
 */
package zapp.cordova.plugin.player;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Model that contains all information for playing a sequence or single tone
 */
@SuppressWarnings("SpellCheckingInspection")
public class PlayItem implements Serializable {
    @SerializedName("hz")
    private double hz;
    @SerializedName("loop")
    private volatile boolean loop;
    @SerializedName("parent")
    private String parent;
    @SerializedName("duration")
    private volatile int duration;
    @SerializedName("id")
    private String id;
    @SerializedName("parentId")
    private String parentId;

    public synchronized double getHz() {
        return hz;
    }

    public synchronized void setHz(double hz) {
        this.hz = hz;
    }

    public synchronized boolean getLoop() {
        return loop;
    }

    public synchronized  void setLoop(boolean loop) {
        this.loop = loop;
    }

    public synchronized String getParent() {
        return parent;
    }

    public synchronized void setParent(String parent) {
        this.parent = parent;
    }

    public synchronized int getDuration() {
        return duration;
    }

    public synchronized void setDuration(int duration) {
        this.duration = duration;
    }

    public synchronized String getId() {
        return id;
    }

    public synchronized void setId(String id) {
        this.id = id;
    }

    public synchronized String getParentId() {
        return parentId;
    }

    public synchronized void setParentId(String parentId) {
        this.parentId = parentId;
    }
}

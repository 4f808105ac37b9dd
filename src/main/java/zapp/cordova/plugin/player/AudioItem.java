package zapp.cordova.plugin.player;

import com.google.gson.annotations.Expose;

/**
 * Used to add extra fields to the {@link PlayItem} that won't be serialized back to client
 */
public class AudioItem extends PlayItem {

    /**
     * These three fields are skipped only by a Gson built with
     * excludeFieldsWithoutExposeAnnotation; a plain new Gson() still writes and reads them.
     */
    @Expose(serialize = false, deserialize = false)
    private FrequencyType type;
    @Expose(serialize = false, deserialize = false)
    private byte[] buffered;
    @Expose(serialize = false, deserialize = false)
    private int sampleRate;

    /**
     * Converts underlying PlayItem to enhanced AudioItem type
     * @param playItem base PlayItem to copy information from
     */
    AudioItem(PlayItem playItem) {
        // Copies id, parentId, hz, parent, duration and loop.
        super();
        this.setId(playItem.getId());
        this.setParentId(playItem.getParentId());
        this.setHz(playItem.getHz());
        this.setParent(playItem.getParent());
        this.setDuration(playItem.getDuration());
        this.setLoop(playItem.getLoop());
    }

    public byte[] getBuffered() {
        return buffered;
    }

    public void setBuffered(byte[] buffered) {
        this.buffered = buffered;
    }

    int getSampleRate() {
        return sampleRate;
    }

    void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public FrequencyType getType() {
        return type;
    }

    public void setType(FrequencyType type) {
        this.type = type;
    }

    /**
     * Waveform used when the sample buffer is generated.
     */
    public enum FrequencyType {
        SINE, SQUARE, SAW, PULSE,
    }
}

package zapp.cordova.plugin.player;

/**
 * Receives the shared PlayerState after every state change and after each elapsed second of
 * playback.
 */
public interface IUpdatePlayerCallback {
    /**
     * Sending state updates to front end
     * @param state currently playing tone and its duration converted in seconds
     */
    void updatePlayer(PlayerState state);
}

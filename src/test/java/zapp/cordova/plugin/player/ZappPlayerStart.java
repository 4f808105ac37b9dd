package zapp.cordova.plugin.player;

import android.app.Notification;

import java.util.Objects;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the Z-App app in its host, Robolectric, and plays a playlist as its page would:
 * subscribePlayer, then play. Prints each state that the page receives and the player's
 * notification text while the seconds pass, until the player stops.
 *
 * <pre>mvn test -Dtest=ZappPlayerStart -Dplaylist='{"duration":3,"playlist":[...]}'</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ZappPlayerStart {
    private static final String TWO_TONES = "{\"duration\":3,\"playlist\":["
            + "{\"hz\":440,\"loop\":false,\"parent\":\"Calm\",\"duration\":3},"
            + "{\"hz\":528,\"loop\":false,\"parent\":\"Calm\",\"duration\":3}]}";

    private String shownText = "";

    @Test
    public void start() throws Exception {
        ZappApp app = new ZappApp();
        try {
            app.exec("subscribePlayer", "[]", new ZappApp.Page() {
                @Override
                public void sendPluginResult(PluginResult pluginResult) {
                    System.out.println("state: " + pluginResult.getMessage());
                    printNotification(app.notification());
                    super.sendPluginResult(pluginResult);
                }
            }).next(5);
            app.exec("play", "[" + System.getProperty("playlist", TWO_TONES) + "]").next(5);
            app.passSecondsUntil(ZappApp::stopped);
            printNotification(app.notification());
        } finally {
            app.close();
        }
    }

    private synchronized void printNotification(Notification notification) {
        String text = notification == null
                ? "(none)"
                : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (!Objects.equals(text, shownText)) {
            shownText = text;
            System.out.println("notification: " + text);
        }
    }
}

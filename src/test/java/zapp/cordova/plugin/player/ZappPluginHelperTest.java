package zapp.cordova.plugin.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tone generator: the waveform that a frequency gets, and the samples made for it. */
@RunWith(RobolectricTestRunner.class)
public class ZappPluginHelperTest {

    @Test
    public void frequencyChoosesWaveformSampleRateAndBuffer() {
        // A note's frequency, with more decimals than an int holds: a sine of about five seconds.
        assertTone(261.6255653005986, AudioItem.FrequencyType.SINE, 44100, 2 * 220647);
        // A whole frequency: a square wave of four cycles, its rate fitted to whole half periods.
        assertTone(440, AudioItem.FrequencyType.SQUARE, 44000, 2 * 8 * 50);
        assertTone(3000, AudioItem.FrequencyType.SQUARE, 42000, 2 * 8 * 7);
        // Up to 20 Hz: eight pulse periods.
        assertTone(10, AudioItem.FrequencyType.PULSE, 40000, 2 * 8 * 4000);
    }

    private static void assertTone(double hz, AudioItem.FrequencyType type, int sampleRate, int bytes) {
        PlayItem playItem = new PlayItem();
        playItem.setHz(hz);
        AudioItem tone = ZappPluginHelper.generateSound(new AudioItem(playItem));
        assertEquals(type, tone.getType());
        assertEquals(sampleRate, tone.getSampleRate());
        assertEquals(bytes, tone.getBuffered().length);
    }
}

/*
 * Builds a PlayerState from plugin arguments and synthesises tone buffers for AudioItems.
 * extractPlayer reads the first argument with Gson, gives each play item a fresh id and one parent
 * id shared by the call, and falls back to a default PlayerState when parsing fails. generateSound
 * sorts the item's frequency into pulse, square or sine by its range and decimal digits. It fills
 * a sample array in [-1, 1], converts it to 16-bit little-endian PCM, and stores it on the item
 * with the sample rate it must be played at. Square and pulse waves change the sample rate so that
 * whole sample counts give the exact frequency, while sine uses 44100 Hz.
 */
package zapp.cordova.plugin.player;

import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ZappPluginHelper {

    // Sample rate, must be in Hz.
    private static final Integer SAMPLE_RATE = 44100;

    /**
     * argsArray[0] must be a JSON object. Ids are new random UUIDs on each call, so parsing the
     * same arguments twice gives different ids.
     */
    static PlayerState extractPlayer(JSONArray argsArray) {
        PlayerState state=new PlayerState();

        try {
            Log.d("ZappPluginHelper","Extracting playerState: "+argsArray.toString());
            JSONObject stateObject = argsArray.getJSONObject(0);

            Gson gson = new Gson();
            PlayerState res = gson.fromJson(stateObject.toString(), PlayerState.class);

            String parentId= UUID.randomUUID().toString();

            for (PlayItem playItem : res.getPlayItems()) {
                playItem.setId(UUID.randomUUID().toString());
                playItem.setParentId(parentId);
            }

            // Passes the parsed duration back through updateDuration instead of leaving it as Gson
            // set it.
            res.updateDuration(res.getDuration());

            // Replaced only after every step succeeded, so a parse error leaves the default
            // instance to be returned.
            state = res;
        } catch (JSONException e) {
            Loggly.e(String.format("extractPlayer (JSONException): %s", e.getMessage()), argsArray);
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            Loggly.e(String.format("extractPlayer (JsonSyntaxException): %s", e.getMessage()), argsArray);
            e.printStackTrace();
        }

        Log.d("ZappPluginHelper","Duration: "+state.getDuration());
        return state;
    }

    static AudioItem generateSound(AudioItem audioItem) {
        Pair<AudioItem.FrequencyType, Integer> frequencyPair = classifyFrequencyType(audioItem);

        // frequencyPair.second, the number of decimals, matters only for square waves; sine and
        // pulse ignore it.
        if (frequencyPair.first.equals(AudioItem.FrequencyType.SINE)) {
            return ZappPluginHelper.generateSineWave(audioItem);
        } else if (frequencyPair.first.equals(AudioItem.FrequencyType.SQUARE)) {
            return ZappPluginHelper.generateSquareWave(audioItem, frequencyPair.second);
        } else {
            return ZappPluginHelper.generatePulseWave(audioItem);
        }
    }

    /**
     * Traced cases: 10.0 gives PULSE; 440.0 gives SQUARE with 0 decimals; 440.5 gives SQUARE with
     * 1; 440.25 gives SQUARE with 2 because 4 × 440.25 = 1761 is whole and below 20000; 440.33
     * gives SINE because 100/33 is not whole and 440.33 exceeds 220.5. Whole values of 20000 or
     * more, and three or more decimals, also fall through to SINE.
     */
    private static Pair<AudioItem.FrequencyType, Integer> classifyFrequencyType(AudioItem audioItem) {
        // Sine t = sin(2pi f(t))
        // Square t = sign(sin(2pi f(t)))

        Long decimal = getDecimal(audioItem.getHz());

        // Hz should have a whole number
        if (decimal == null || decimal == 0) {
            if (audioItem.getHz() < 20) {
                return new Pair<>(AudioItem.FrequencyType.PULSE, 0);
            } else if (audioItem.getHz() < 20000) {
                return new Pair<>(AudioItem.FrequencyType.SQUARE, 0);
            }
            // Hz should have one decimal place
        } else if (Long.toString(decimal).length() == 1) {
            // scaledHz is whole only when multiplying by 10/decimal clears the fraction: for
            // 3000.5 the factor is 2, giving 6001, so it is SQUARE; for 3000.3 it is 9001 and a
            // fraction, so it is SINE.
            double factor = 10.0 / decimal;
            double scaledHz = audioItem.getHz() * factor;

            if (audioItem.getHz() <= 20) {
                return new Pair<>(AudioItem.FrequencyType.PULSE, 1);
            } else if (audioItem.getHz() < 2205) {
                return new Pair<>(AudioItem.FrequencyType.SQUARE, 1);
            } else if (scaledHz < 20000 && scaledHz % 1 == 0) {
                return new Pair<>(AudioItem.FrequencyType.SQUARE, 1);
            }

            // Hz should have two decimal places
        } else if (Long.toString(decimal).length() == 2) {
            double factor = 100.0 / decimal;

            if (factor % 1 == 0) {
                if (audioItem.getHz() * factor < 20000) {
                    return new Pair<>(AudioItem.FrequencyType.SQUARE, 2);
                }
            } else {
                if (audioItem.getHz() <= 20) {
                    return new Pair<>(AudioItem.FrequencyType.PULSE, 2);
                } else if (audioItem.getHz() <= 220.5) {
                    return new Pair<>(AudioItem.FrequencyType.SQUARE, 2);
                }
            }
        }

        // Default for anything not matched above.
        return new Pair<>(AudioItem.FrequencyType.SINE, 0);
    }

    /**
     * Returns the digits after the point as a long: 440.0 gives 0 and 440.25 gives 25. Leading
     * zeros are lost, so 440.05 gives 5.
     */
    private static Long getDecimal(double num) {
        String strNum = Double.toString(num);
        int indexOfDecimal = strNum.indexOf('.');

        if (indexOfDecimal == -1) {
            return null;
        }

        return Long.parseLong(strNum.substring(indexOfDecimal + 1));
    }

    // Note: use after frequencies have been pre-classified
    private static AudioItem generateSineWave(AudioItem audioItem) {
        // About five seconds of whole cycles
        int numSamples = (int) (Math.ceil(audioItem.getHz() * 5) * (SAMPLE_RATE / audioItem.getHz()));

        Log.d("Frequency Generator", "Generated " + numSamples + " samples of sine wave");
        // Worked case for 440.33 Hz: ceil(2201.65) = 2202 cycles of about 100.15 samples each
        // gives 220535 samples, about 5 s at 44100 Hz.
        double samples[] = new double[numSamples];
        for (int i = 0; i < numSamples; i++) {
            samples[i] = Math.sin(2 * Math.PI * i / (SAMPLE_RATE / audioItem.getHz()));
        }

        audioItem.setBuffered(ZappPluginHelper.get16BitWavPcm(samples));
        audioItem.setSampleRate(SAMPLE_RATE);
        audioItem.setType(AudioItem.FrequencyType.SINE);

        return audioItem;
    }

    // Note: use after frequencies have been pre-classified
    private static AudioItem generateSquareWave(AudioItem audioItem, int numDecimals) {
        Pair<Integer, Integer> sampleAndSwitchPair = ZappPluginHelper.getSampleRateAndSwitchRate(audioItem.getHz(), numDecimals);

        int switchRate = sampleAndSwitchPair.second;
        // switchRate is the number of samples per half period, so this is eight half periods, or
        // four full cycles. The sign flips at i = 0, so the first half is -1.
        int numSamples = switchRate * 8;
        Log.d("Frequency Generator", "Generated " + numSamples + " samples of square wave");

        double samples[] = new double[numSamples];
        int sign = 1;

        for (int i = 0; i < numSamples; i++) {
            if (i % switchRate == 0) {
                sign = sign == 1 ? -1 : 1;
            }

            samples[i] = sign;
        }

        audioItem.setBuffered(ZappPluginHelper.get16BitWavPcm(samples));
        // Played at the adjusted rate, not 44100. For 440 Hz: switchRate = floor(44100 / 880) = 50
        // and rate = 50 × 440 × 2 = 44000, so each 100-sample cycle lasts exactly 1/440 s.
        audioItem.setSampleRate(sampleAndSwitchPair.first);
        audioItem.setType(AudioItem.FrequencyType.SQUARE);

        return audioItem;
    }

    // Note: use after frequencies have been pre-classified
    private static AudioItem generateMonoSawWave(AudioItem audioItem, int numDecimals) {
        Pair<Integer, Integer> sampleAndSwitchPair = ZappPluginHelper.getSampleRateAndSwitchRate(audioItem.getHz(), numDecimals);

        int numSamples = sampleAndSwitchPair.second * 8;

        Log.d("sample rate,switch rate", sampleAndSwitchPair.first.toString() + ", " + sampleAndSwitchPair.second.toString());

        double samples[] = new double[numSamples];

        double sampleValue = -1;
        // Rises by 1/(2·switchRate) per sample. The first ramp starts near -1 and needs about
        // 4·switchRate samples to reach 1; after that the value restarts at 0, so later ramps take
        // about 2·switchRate samples.
        double increaseBy = 1 / ((double) sampleAndSwitchPair.second * 2);

        for (int i = 0; i < numSamples; i++) {
            sampleValue += increaseBy;
            if (sampleValue >= 1) {
                sampleValue = 0;
            }
            samples[i] = sampleValue;
        }

        audioItem.setBuffered(ZappPluginHelper.get16BitWavPcm(samples));
        audioItem.setSampleRate(sampleAndSwitchPair.first);
        audioItem.setType(AudioItem.FrequencyType.SAW);

        return audioItem;
    }

    // Note: use after frequencies have been pre-classified
    private static AudioItem generatePulseWave(AudioItem audioItem) {
        Pair<Integer, Integer> sampleAndSwitchPair = getSampleRateAndSwitchRateForPulse(audioItem.getHz());

        // Eight pulse periods
        int numSamples = sampleAndSwitchPair.second * 8;

        // Amount of zeros before/after pulse occurs
        int numPulseSamples = (int) (sampleAndSwitchPair.second * 0.02);

        Log.d("Frequency Generator", "Generated " + numSamples + " samples of pulse wave. # pulse samples " + numPulseSamples);

        double samples[] = new double[numSamples];

        for (int i = 0; i < 8; i++) {
            int offset = sampleAndSwitchPair.second * i;
            for (int j = 0; j < sampleAndSwitchPair.second; j++) {
                // Within each period the signal is 1 only from index numPulseSamples up to twice
                // that, so it is high for 2% of the period after 2% of zeros.
                if (j >= numPulseSamples && j < numPulseSamples * 2) {
                    samples[j + offset] = 1;
                } else {
                    samples[j + offset] = 0;
                }
            }
        }

        audioItem.setBuffered(ZappPluginHelper.get16BitWavPcm(samples));
        audioItem.setSampleRate(sampleAndSwitchPair.first);
        audioItem.setType(AudioItem.FrequencyType.PULSE);

        return audioItem;
    }

    /**
     * Output is twice the sample count. Each value is scaled by 32767 and written low byte first,
     * so 1.0 becomes FF 7F and -1.0 becomes 01 80.
     */
    private static byte[] get16BitWavPcm(double[] samples) {
        byte[] generatedSound = new byte[2 * samples.length];
        int idx = 0;
        for (double dVal : samples) {
            // scale to maximum amplitude
            short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSound[idx++] = (byte) (val & 0x00ff);
            generatedSound[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        return generatedSound;
    }

    private static Pair<Integer, Integer> getSampleRateAndSwitchRate(double hz, int numDecimals) {
        // numDecimals: 0 (no decimals), 1, or 2

        // pre-classifyFrequencyType() MUST BE CALLED BEFORE INVOKING ANY OF THESE

        int divideBy = 1;
        if (numDecimals == 2) {
            divideBy = 100;
        } else if (numDecimals == 1) {
            divideBy = 10;
        }

        // Samples per half period at 44100 Hz, rounded down.
        int switchRate = (int) Math.floor(SAMPLE_RATE / (2 * hz));

        // Rounds switchRate down to a multiple of 10 or 100, so that one or two decimals in hz
        // cancel and switchRate × hz × 2 comes out whole. A value already smaller than divideBy
        // equals its own remainder and is kept. For 440.5: floor(44100 / 881) = 50, which is
        // already a multiple of 10, so the rate is 44050.
        int mod = switchRate % divideBy;
        if (switchRate != mod) {
            switchRate = switchRate - mod;
        }

        int sampleRate = (int) (switchRate * hz * 2);

        return new Pair<>(sampleRate, switchRate);
    }

    private static Pair<Integer, Integer> getSampleRateAndSwitchRateForPulse(double hz) {
        // pre-classifyFrequencyType() MUST BE CALLED BEFORE INVOKING ANY OF THESE
        int multiplyBy = 2;
        boolean increaseSwitchRate = true;
        int switchRate = 2;
        // Finds the largest whole m ≥ 2 with m × hz × 1000 < 44100; if even 2 fails, switchRate
        // stays 2. For 10 Hz, m = 4: 40000 < 44100 but 50000 is not.
        while (increaseSwitchRate) {
            if (multiplyBy * hz * 1000 < SAMPLE_RATE) { //largest multiplier keeping the product below SAMPLE_RATE
                switchRate = multiplyBy++; //increment
            } else {
                increaseSwitchRate = false; //End the loop
            }
        }
        switchRate *= 1000; //scale the last multiplier that stayed below SAMPLE_RATE

        // One period is switchRate samples played at switchRate × hz samples per second, so it
        // lasts 1/hz seconds. For 10 Hz that is 4000 samples at 40000 Hz.
        return new Pair<>((int) (switchRate * hz), switchRate);
    }
}

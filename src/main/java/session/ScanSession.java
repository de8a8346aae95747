package session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * The feedback on a good scan: a short tone and a vibration, as the scan preferences say.
 */
public class ScanSession {
    private static final int BEEP_MS = 150;
    private static final long VIBRATE_MS = 200L;

    private final Activity activity;
    private ToneGenerator tone;

    public ScanSession(Activity activity) {
        this.activity = activity;
    }

    /**
     * Both feedbacks are on when the preference was never set.
     */
    public void start(SharedPreferences preferences, Activity activity) {
        if (preferences.getBoolean("g_preferences_play_beep", true)) {
            // Creates the generator if it is missing, so a beep still plays after close() or
            // without a prior resume().
            resume();
            if (tone != null) {
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
            }
        }
        if (preferences.getBoolean("g_preferences_vibrate", true)) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // VibrationEffect exists from API 26; older releases take the plain duration
                // overload.
                if (Build.VERSION.SDK_INT >= 26) {
                    vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(VIBRATE_MS);
                }
            }
        }
    }

    /**
     * Holds the tone generator while the screen is in front.
     */
    public void resume() {
        if (tone == null) {
            try {
                // The hardware volume keys then adjust the stream the beep plays on.
                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                // Volume 80 on ToneGenerator's 0 to 100 scale.
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            } catch (RuntimeException e) {
                // The audio system may refuse a generator; the scan then stays silent.
                Log.w("ScanSession", "No tone generator", e);
            }
        }
    }

    /**
     * Frees the native generator; a later start or resume builds a new one.
     */
    public void close() {
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }
}

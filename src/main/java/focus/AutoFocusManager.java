/*
 * Keeps a focus cycle running for cameras in auto or macro focus mode: each autofocus call, once
 * done, schedules the next one two seconds later on the main thread. stop cancels the pending call
 * and any focus in progress, start runs one at once, and setReleased blocks every further call on
 * the camera. All state changes are synchronized, since the camera's callback and the handler both
 * reach it.
 */
package focus;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

/**
 * Repeats autofocus while the preview runs, for focus modes that need it (auto and macro).
 */
public final class AutoFocusManager implements Camera.AutoFocusCallback {
    /**
     * The wait between the end of one focus and the start of the next, and before a retry after a
     * failed call.
     */
    private static final long INTERVAL_MS = 2000L;
    private static final List<String> FOCUS_MODES = Arrays.asList(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_MACRO);

    private final Camera camera;
    /**
     * Fixed from the focus mode at construction; in other modes no focus call is ever made.
     */
    private final boolean useAutoFocus;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean stopped;
    private boolean focusing;
    private boolean released;
    /**
     * One shared Runnable, so removeCallbacks in stop can cancel the scheduled call.
     */
    private final Runnable focusTask = this::focus;

    public AutoFocusManager(Context context, Camera camera) {
        this.camera = camera;
        String mode = camera.getParameters().getFocusMode();
        this.useAutoFocus = FOCUS_MODES.contains(mode);
        // The first focus runs as soon as the manager is built.
        start();
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        focusing = false;
        if (!stopped && !released) {
            // The next focus is only scheduled while not stopped and the camera not released.
            handler.postDelayed(focusTask, INTERVAL_MS);
        }
    }

    private synchronized void focus() {
        // focusing keeps a second call from starting while one is in progress.
        if (!useAutoFocus || stopped || released || focusing) {
            return;
        }
        try {
            camera.autoFocus(this);
            focusing = true;
        } catch (RuntimeException e) {
            // A failed call is retried after the interval.
            handler.postDelayed(focusTask, INTERVAL_MS);
        }
    }

    public synchronized void start() {
        stopped = false;
        focus();
    }

    public synchronized void stop() {
        stopped = true;
        handler.removeCallbacks(focusTask);
        if (useAutoFocus && !released) {
            try {
                // Cancel errors are ignored, since stop must still leave the manager stopped.
                camera.cancelAutoFocus();
            } catch (RuntimeException ignored) {
            }
        }
        focusing = false;
    }

    /**
     * A released camera is never called again.
     */
    public synchronized void setReleased(boolean released) {
        this.released = released;
    }
}

/*
 * Turns a tap on the preview into one camera focus and metering area: the tap point is scaled to
 * the camera's -1000..1000 space, turned back by the display orientation and made a square around
 * it. The autofocus loop is stopped while the area is set and started again after, so the next
 * focus uses the new area.
 */
package focus;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.Collections;

/**
 * Touch to focus: focuses and meters on the touched point of the preview.
 */
public final class FocusController {
    /**
     * The square is 200 wide, a tenth of the 2000-wide area space.
     */
    private static final int AREA_HALF = 100;

    private final AutoFocusManager autoFocus;
    private final SurfaceView surfaceView;
    private final int displayOrientation;
    private final Camera camera;

    public FocusController(AutoFocusManager autoFocus, SurfaceView surfaceView, int displayOrientation, Camera camera, Context context) {
        this.autoFocus = autoFocus;
        this.surfaceView = surfaceView;
        this.displayOrientation = displayOrientation;
        this.camera = camera;
    }

    public boolean handleTouch(MotionEvent event) {
        // Only a lift sets the area; a press returns true so the rest of the gesture, the lift
        // included, is delivered.
        if (event.getAction() != MotionEvent.ACTION_UP || surfaceView.getWidth() == 0 || surfaceView.getHeight() == 0) {
            return event.getAction() == MotionEvent.ACTION_DOWN;
        }
        // View coordinates to the camera's -1000..1000 area space, turned back by the display
        // rotation.
        float x = event.getX() / surfaceView.getWidth() * 2000f - 1000f;
        float y = event.getY() / surfaceView.getHeight() * 2000f - 1000f;
        // Each quarter turn maps (x, y) to (y, -x); with an orientation of 90, (500, 0) becomes
        // (0, -500).
        for (int turn = 0; turn < displayOrientation / 90; turn++) {
            float t = x;
            x = y;
            y = -t;
        }
        // Clamped so the square stays inside the range: x 950 gives cx 900 and a square from 800
        // to 1000.
        int cx = Math.max(-1000 + AREA_HALF, Math.min(1000 - AREA_HALF, (int) x));
        int cy = Math.max(-1000 + AREA_HALF, Math.min(1000 - AREA_HALF, (int) y));
        // 1000 is the highest area weight.
        Camera.Area area = new Camera.Area(new Rect(cx - AREA_HALF, cy - AREA_HALF, cx + AREA_HALF, cy + AREA_HALF), 1000);
        try {
            autoFocus.stop();
            Camera.Parameters parameters = camera.getParameters();
            // Areas are set only where the camera supports at least one.
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(Collections.singletonList(area));
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(Collections.singletonList(area));
            }
            camera.setParameters(parameters);
            autoFocus.start();
        } catch (RuntimeException e) {
            // A camera error leaves the touch unhandled.
            return false;
        }
        return true;
    }
}

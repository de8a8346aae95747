/*
 * Tests the toolbar's flash and flip buttons, and the scanner's zoom bar and touch-to-focus, all
 * on shadow cameras. Setup registers a front camera at id 1 and a back camera at id 0. It then
 * gives the back camera's shared `Parameters` the torch flash mode and a maximum zoom of 30, and
 * launches the activity. Every assertion reads that same `back` object, which the activity's
 * camera updates.
 */
package fallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.prilano.barcodeapp.ui.AppStartTest;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.scanteam.qrcodereader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import core.SettingsFragmentTags;

/**
 * The toolbar's flash and flip buttons and the camera screen's zoom bar and touch, on a shadow
 * device with a back (0) and a front (1) camera, through the activity's joins.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
    BarcodeCaptureActivity activity;
    Camera.Parameters back;

    @Before
    public void start() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // A default `CameraInfo` has `facing` 0, which is `CAMERA_FACING_BACK`. The `launch` call
        // below re-registers id 0 through `phone` with orientation 90.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The shadow keeps one Parameters per camera id: give the back camera zoom and a torch.
        Camera camera = Camera.open(0);
        back = camera.getParameters();
        shadowOf(back).setSupportedFlashModes("off", "on", "torch");
        back.setFlashMode("off");
        back.set("zoom-supported", "true");
        back.set("max-zoom", "30");
        back.setZoom(0);
        camera.release();
        activity = AppStartTest.launch(true).get();
    }

    Fragment scanner() {
        return activity.getSupportFragmentManager().findFragmentByTag(ResultFragmentTags.RESULT_TAG);
    }

    @Test
    public void flashButtonTurnsTheTorchOnAndOff() {
        ImageButton flash = activity.findViewById(R.id.toggle_flash);
        flash.performClick();
        // The first click switches the back camera into torch mode and shows the flash-on icon.
        // The second click returns it to off and shows the flash-off icon.
        assertEquals("torch", back.getFlashMode());
        assertEquals(R.drawable.flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals("off", back.getFlashMode());
        assertEquals(R.drawable.flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void torchSwitchedOnInSettingsLightsTheScannerOnReturn() {
        activity.findViewById(R.id.nav_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((SettingsFragmentTags) activity.getSupportFragmentManager().findFragmentByTag(SettingsFragmentTags.SETTINGS_TAG))
                .findPreference("g_preferences_torch_on").performClick();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("torch", back.getFlashMode());
    }

    @Test
    public void flipButtonReopensOnTheOtherCamera() {
        // The activity starts on camera 0, and the flip button must reopen on camera 1.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.flip_camera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void zoomBarSetsTheCameraZoom() {
        SeekBar bar = scanner().requireView().findViewById(R.id.zoom_seekbar);
        bar.setProgress(50);
        // With `max-zoom` at 30, progress 50 gives a zoom of 15. One tap on the zoom-in icon then
        // raises it by 3, to 18.
        assertEquals(15, back.getZoom());
        scanner().requireView().findViewById(R.id.zoomin_icon).performClick();
        assertEquals(18, back.getZoom());
    }

    @Test
    public void aTouchFocusesOnThatPoint() {
        SurfaceView surface = scanner().requireView().findViewById(R.id.camera_preview_view);
        // The surface appears: the preview starts.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        // The touch at (10,10) is near the top-left corner of the preview. The camera's focus
        // areas use a -1000 to 1000 coordinate range, so the single area must have a negative left
        // edge.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(1, back.getFocusAreas().size());
        assertTrue(back.getFocusAreas().get(0).rect.left < 0);
    }
}

/*
 * Robolectric tests that boot the capture activity on a simulated phone and check where it lands.
 * The static helpers are also used by the other UI and camera tests shown here. `phone` registers
 * a back camera and can grant the camera permission. `launch` calls `phone` and then runs the
 * activity through its full setup. The start test prints the visible fragment, the toolbar title,
 * the checked navigation item, any permission request and any dialog, and saves a screenshot; it
 * asserts only when the permission is granted.
 */
package com.prilano.barcodeapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.scanteam.qrcodereader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import fallback.ResultFragmentTags;

/**
 * The start: launches the app as a phone would (a back camera, the camera permission granted
 * unless -Dstart.permission=denied), prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * The camera info and the permission must exist before `setup()` runs create, start and
     * resume, because the activity reads them during those steps. After setup, the main looper is
     * idled so that posted work, such as fragment transactions, is done before the controller is
     * returned.
     */
    public static ActivityController<BarcodeCaptureActivity> launch(boolean granted) {
        phone(granted);
        ActivityController<BarcodeCaptureActivity> controller = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller;
    }

    /** A back camera, and the camera permission when granted. */
    public static void phone(boolean granted) {
        // The back camera uses a sensor orientation of 90 and is registered under id 0. A test
        // that calls this after registering its own id 0 has that entry replaced.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Application app = RuntimeEnvironment.getApplication();
        // When `granted` is false, no grant is made, so the application lacks the camera
        // permission.
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
    }

    @Test
    public void startsIntoTheLiveScanner() throws Exception {
        // If the property is unset, `getProperty` returns null and `"denied".equals(null)` is
        // false, so the permission is granted. Only the exact value "denied" takes the denied
        // path.
        boolean granted = !"denied".equals(System.getProperty("start.permission"));
        BarcodeCaptureActivity activity = launch(granted).get();
        if (!granted) {
            // The user answers the system request with "deny".
            activity.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        }
        View decor = activity.getWindow().getDecorView();
        BottomNavigationView nav = activity.findViewById(R.id.nav_bottom_view);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.camera_content);

        // When the permission is denied, `shown` can be null, and this line then prints "null".
        System.out.println("visible fragment: " + (shown != null ? shown.getTag() : null));
        System.out.println("toolbar title: '" + activity.toolbarController.titleView.getText() + "'");
        System.out.println("checked navigation item: " + activity.getResources().getResourceEntryName(nav.getSelectedItemId()));
        // `getLastRequestedPermission` is null when the activity never asked for a permission, so
        // this line is skipped in that case.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            System.out.println("permission requested: " + String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        // `Bitmap.createBitmap` rejects a zero width or height. A decor view that was never laid
        // out therefore gets a 1x1 bitmap: for example, a size of 0x0 becomes 1x1.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The path is relative to the working directory. If the target directory does not exist,
        // the `FileOutputStream` constructor throws and the test fails.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // In the denied run the test only prints and saves the screenshot, so it cannot fail on
        // the screen contents.
        if (granted) {
            assertNotNull(shown);
            assertEquals(ResultFragmentTags.RESULT_TAG, shown.getTag());
            assertEquals(R.id.nav_scan, nav.getSelectedItemId());
            assertTrue(activity.toolbarController.toolbar.isShown());
        }
    }

    @Test
    public void scannerShowsTheRationaleWhoseOkAsksAgain() {
        // Setting the rationale flag before launch makes the activity treat the camera as a
        // permission that needs an explanation.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        BarcodeCaptureActivity activity = launch(false).get();
        // Tapping the scan item without the permission is expected to show a snackbar. Its action
        // button, found by the Material library's own id, should ask for the permission again, so
        // the last request must start with CAMERA.
        activity.findViewById(R.id.nav_scan).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}

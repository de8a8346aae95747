package opencamera;

import android.hardware.Camera;

public final class CameraOpener {
    /**
     * Opens the camera with the given id, or the first back camera (else camera 0) when the id is
     * negative or unknown.
     *
     * @return the camera and the id it was opened with
     */
    public static Object[] open(int id) {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            throw new RuntimeException("No cameras");
        }
        // With no back camera, camera 0 is used.
        if (id < 0 || id >= count) {
            id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    id = i;
                    break;
                }
            }
        }
        // Element 0 is the Camera and element 1 the Integer id used, which differs from the
        // argument after a fallback.
        return new Object[]{Camera.open(id), id};
    }
}

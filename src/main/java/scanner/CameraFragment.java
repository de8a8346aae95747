package scanner;

import androidx.fragment.app.Fragment;

import vision.CameraReadyCallback;
import vision.FrameCallback;
import vision.ScanListener;

/**
 * Base of every live scanner screen: the activity sets the three callbacks before showing it.
 */
public abstract class CameraFragment extends Fragment {
    public ScanListener scanListener;
    public FrameCallback frameCallback;
    public CameraReadyCallback readyCallback;
    protected boolean bulkMode;

    /**
     * @return the torch state after the change
     */
    public abstract boolean toggleTorch();

    public abstract void switchCamera();

    public abstract void onTorchStateChanged(boolean enabled);

    public abstract String getLogTag();

    /**
     * Only stores the flag; subclasses decide what bulk mode changes.
     */
    public void setBulkMode(boolean bulkMode) {
        this.bulkMode = bulkMode;
    }

    /**
     * The tag this screen is shown under.
     */
    public String getFragmentTag() {
        // A fragment added without a tag reports its log tag instead, so the tag stays usable for
        // lookups.
        return getTag() != null ? getTag() : getLogTag();
    }
}

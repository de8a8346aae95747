package fragments;

/**
 * This only holds the Listener interface.
 */
public final class FragmentCallbacks {
    /**
     * What the screens and the rating panel tell the activity about its layout.
     */
    public interface Listener {
        void onSizeChanged(int width, int height, boolean portrait);

        void onSlide(float offset, boolean collapsed, int minOffset);

        int getOrientation();
    }
}

package generator;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * The fields of one kind of code.
 */
public class GeneratorFragment extends Fragment {
    /**
     * @return the fields for the result screen
     * @throws IllegalStateException on empty or invalid input
     */
    public Bundle getResultBundle() {
        throw new IllegalStateException("empty");
    }
}

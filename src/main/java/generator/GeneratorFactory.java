package generator;

/**
 * Makes the generator of a create option: 3 and 10 (contacts) can be filled from a favourite.
 */
public class GeneratorFactory {
    public GeneratorFragment create(int index) {
        // Indices 3 and 10 are the CONTACT rows of GeneratorFragment.FIELDS.
        GeneratorFragment fragment = (index == 3 || index == 10) ? new FavoriteGeneratorFragment() : new GeneratorFragment();
        fragment.kind = index;
        return fragment;
    }
}

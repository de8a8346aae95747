package generator;

/**
 * A generator whose fields can be filled from a favourite.
 */
public class FavoriteGeneratorFragment extends GeneratorFragment {
    public void showFavorites() {
    }
}

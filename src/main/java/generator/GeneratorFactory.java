package generator;

public class GeneratorFactory {
    public GeneratorFragment create(int index) {
        return (index == 3 || index == 10) ? new FavoriteGeneratorFragment() : new GeneratorFragment();
    }
}

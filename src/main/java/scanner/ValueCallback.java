/*
 * Generic callback interface whose single method receives one value of type T.
 */
package scanner;

public interface ValueCallback<T> {
    void accept(T value);
}

package common;

/**
 * Where parts without an activity send their events; the activity sets the sink.
 */
public final class EventLogger {
    /**
     * Static and null until the activity sets it.
     */
    public static Sink sink;

    public interface Sink {
        void log(String event, String... params);
    }
}

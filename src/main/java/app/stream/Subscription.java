package app.stream;

/**
 * The subscription a {@link StreamSubscriber} receives when it subscribes to a stream.
 */
public interface Subscription {
}

package app.stream;

import org.reactivestreams.Subscription;

/**
 * A subscriber that handles asynchronous stream data.
 *
 * @param <T> The type of items received by this subscriber
 */
public interface StreamSubscriber<T> {
    /**
     * Called when an error occurs during the stream processing and handles the error.
     * <p>
     * 스트림 처리 중 오류가 발생했을 때 호출되어 에러를 처리.
     *
     * @param error The error that occurred during stream processing
     */
    void onError(Throwable error);

    /**
     * Called when the stream processing is complete.
     * <p>
     * 스트림 처리가 완료되었을 때 호출.
     */
    void onComplete();

    /**
     * Called when a new item is available from the stream.
     * <p>
     * 스트림에서 새로운 항목이 도착했을 때 호출.
     *
     * @param item The item from the stream
     */
    void onNext(T item);

    /**
     * Called when this subscriber is subscribed to the stream and receives the subscription.
     * <p>
     * 구독자가 스트림에 구독되었을 때 호출되며 구독 정보를 받음.
     *
     * @param s The subscription associated with stream data
     */
    void onSubscribe(Subscription s);
}

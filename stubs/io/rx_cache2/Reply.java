package io.rx_cache2;

/**
 * Stand-in for RxCache's Reply (not served by Maven Central): what a provider emits, wrapping
 * the loaded or kept data.
 */
public class Reply<T> {
    private final T data;

    public Reply(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}

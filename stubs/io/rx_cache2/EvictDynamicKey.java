package io.rx_cache2;

/**
 * Stand-in for RxCache's EvictDynamicKey (not served by Maven Central): true makes the provider
 * load again instead of answering from its record; the record stays as the fallback until the
 * new result replaces it.
 */
public class EvictDynamicKey {
    private final boolean evict;

    public EvictDynamicKey(boolean evict) {
        this.evict = evict;
    }

    public boolean evict() {
        return evict;
    }
}

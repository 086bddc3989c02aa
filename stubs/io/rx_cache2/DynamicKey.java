package io.rx_cache2;

/**
 * Stand-in for RxCache's DynamicKey (not served by Maven Central): the key that tells apart the
 * records one provider method keeps.
 */
public class DynamicKey {
    private final Object dynamicKey;

    public DynamicKey(Object dynamicKey) {
        this.dynamicKey = dynamicKey;
    }

    public Object getDynamicKey() {
        return dynamicKey;
    }
}

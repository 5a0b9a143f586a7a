/*
 * Pairs a short key with a string, and next links pairs into a singly linked chain.
 */
package app.browser;

public final class KeyValue {
    public short key;
    public String value;
    public KeyValue next = null;

    public KeyValue(short key, String value) {
        this.key = key;
        this.value = value;
    }
}

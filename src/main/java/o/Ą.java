/*
 * Wraps one success flag from a billing call; 櫯 and ˮ͈ always return opposite values.
 */
package o;

/**
 * Result of a billing call: an inventory answered, or a purchase paid.
 */
public final class Ą {

    private final boolean success;

    public Ą(boolean success) {
        this.success = success;
    }

    /** The call succeeded. */
    public boolean 櫯() {
        return success;
    }

    /** The call failed. */
    public boolean ˮ͈() {
        return !success;
    }
}

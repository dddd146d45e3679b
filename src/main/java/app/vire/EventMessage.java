/*
 * Mutable holder handed to MessageListener.onEvent; both fields are public and unset until filled.
 */
package app.vire;

/**
 * One dispatched message: the code and the raw bytes the engine sent.
 */
public final class EventMessage {
    public int code;
    public byte[] data;
}

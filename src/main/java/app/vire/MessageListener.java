/*
 * Callback contract for EventDispatcher subscribers; onEvent is declared to throw any Throwable,
 * checked ones included.
 */
package app.vire;

/**
 * A subscriber of EventDispatcher: told when it is added to or removed from an event id, and
 * handed each message dispatched on that id.
 */
public interface MessageListener {

    void onEvent(EventMessage message) throws Throwable;

    void onRegistered(String messageId);

    void onUnregistered(String messageId);
}

package app.vire;

/**
 * A component that is given an EventBus, can be started and reports whether it is ready.
 */
public interface Module {

    void attach(EventBus eventBus);

    void start();

    boolean isReady();
}

package app.vire;

/**
 * A component that is given an EventBus, can be started, and reports its ready and stopped state.
 */
public interface Module {

    void attach(EventBus engine);

    void start();

    boolean isReady();

    boolean isStopped();
}

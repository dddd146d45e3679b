package app.vire;

/**
 * Receives the licence service's answer; each method gets the answer's reason code.
 */
public interface TaskCallback {

    /** The run is licensed. */
    void run(int reason) throws Throwable;

    /** The run is refused; reason 291 asks to try again later. */
    void dispatch(int reason) throws Throwable;

    /** The check failed before an answer came. */
    void onCancel(int error) throws Throwable;
}

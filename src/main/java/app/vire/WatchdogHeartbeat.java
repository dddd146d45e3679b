/*
 * Runnable that hands one permit back to its IdleWatchdog through releasePermits each time it
 * runs.
 */
package app.vire;

final class WatchdogHeartbeat implements Runnable {
    private IdleWatchdog owner;

    WatchdogHeartbeat(IdleWatchdog owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Stamps and enables the UI thread's slot; wakes the watchdog only if it awaits a resume.
        this.owner.releasePermits(1);
    }
}

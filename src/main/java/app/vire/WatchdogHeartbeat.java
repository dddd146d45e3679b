package app.vire;

final class WatchdogHeartbeat implements Runnable {
    private IdleWatchdog owner;

    WatchdogHeartbeat(IdleWatchdog owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Requests a single permit from the owner when run.
        this.owner.releasePermits(1);
    }
}

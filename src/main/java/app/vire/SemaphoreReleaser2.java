package app.vire;

final class SemaphoreReleaser2 implements Runnable {
    private IdleWatchdog owner;

    SemaphoreReleaser2(IdleWatchdog owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Requests a single permit from the owner when run.
        this.owner.releasePermits(1);
    }
}

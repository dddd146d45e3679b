package app.vire;

import android.app.Activity;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Watchdog thread over three slots. Whenever an enabled slot has not been
 * refreshed within {@link #currentIdleLimitMs}, it calls
 * {@link PlaceholderHooks#reset} and stops; otherwise it posts a
 * {@link WatchdogHeartbeat} to the UI thread on every cycle.
 */
public final class IdleWatchdog extends Thread {
    /** Idle limit in milliseconds (100 seconds). */
    static int idleLimitMs = 100000;
    /** 8 seconds, in milliseconds. */
    static int checkIntervalMs = 8000;
    /** Active idle limit — same as idleLimitMs at startup. */
    static int currentIdleLimitMs = idleLimitMs;
    // ── State ─────────────────────────────────────────────────────────────── //

    /** Per-slot last-seen timestamp. */
    private volatile long[] lastTouchTimes = new long[3];
    /** Bitmask of slots that have expired. */
    private volatile int timeoutFlags = 0;
    /** False once the watchdog has triggered a reset. */
    private volatile boolean running = true;
    /** While true, the watchdog blocks until it is woken and skips its checks. */
    private volatile boolean paused = false;
    /** True while the watchdog may block for a resume; only then does releasePermits wake it. */
    private volatile boolean waitingForResume = false;
    /** Which slots are currently enabled. */
    private volatile boolean[] slotEnabled = new boolean[3];
    /** Semaphore used to wake the watchdog. */
    private final Semaphore wakeSignal = new Semaphore(1);
    /** Lock guarding the enabled/time fields from cross-thread races. */
    private final ReentrantLock stateLock = new ReentrantLock();

    IdleWatchdog() {
        // All slots start disabled
        slotEnabled[0] = false;
        slotEnabled[1] = false;
        slotEnabled[2] = false;
    }

    @Override
    public final void run() {
        // The loop ends after a reset or an interrupt. The thread then exits and cannot be started again.
        while (running) {
            // ── Wait for the next poll ─────────────────────────────────- //
            if (paused) {
                // The flag is raised before paused is read again, so a resume in between still
                // finds it raised and releases the permit.
                waitingForResume = true;
                try {
                    if (paused) wakeSignal.acquire();
                } catch (InterruptedException stop) {
                    return;
                }
                waitingForResume = false;
            }
            try {
                // This waits up to 2 seconds for a permit, so slots are checked roughly every 2
                // seconds unless the watchdog is woken earlier. The initial permit makes the first
                // pass immediate.
                wakeSignal.tryAcquire(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException stop) {
                return;
            }

            // ── Acquire state lock and check the slots ────────────────── //
            stateLock.lock();
            if (!paused) {
                long now = System.currentTimeMillis();
                Activity activity = VireActivity.getInstance();

                // Refresh slot 0 before checking
                markActive(0);
                boolean anyExpired = false;

                // All three slots are checked without short-circuiting, so timeoutFlags records
                // every expired slot.
                if (isSlotExpired(0, now)) anyExpired = true;
                if (isSlotExpired(1, now)) anyExpired = true;
                if (isSlotExpired(2, now)) anyExpired = true;

                if (anyExpired) {
                    // The lock is released before reset so the hook runs without holding
                    // stateLock. Returning here skips the unlock at the end of the loop.
                    stateLock.unlock();
                    PlaceholderHooks.reset();
                    running = false;
                    return;
                }

                if (activity != null) {
                    activity.runOnUiThread(new WatchdogHeartbeat(this));
                }
            }
            stateLock.unlock();
        }
    }

    /** Check one slot: expired if enabled and idle longer than currentIdleLimitMs. */
    private boolean isSlotExpired(int i, long now) {
        if (slotEnabled[i] && (now - lastTouchTimes[i]) > currentIdleLimitMs) {
            // Example: slot 2 idle for 100001 ms adds 4 (1 << 2). Bits are never cleared.
            timeoutFlags = timeoutFlags | (1 << i);
            return true;
        }
        return false;
    }

    /**
     * When the low 16 bits of {@code flag} are zero, slot 0 is stamped with the
     * current time and enabled; otherwise slot 0 is disabled. Bit 16
     * ({@code 0x10000}) sets {@code paused}, its absence clears it.
     */
    public final void markActive(int flag) {
        stateLock.lock();
        long now = System.currentTimeMillis();

        // Example: 0x10000 stamps and enables slot 0 and pauses; 0x10001 disables slot 0 and
        // pauses.
        if ((flag & 0xFFFF) == 0) {
            lastTouchTimes[0] = now;
            slotEnabled[0] = true;
        } else {
            slotEnabled[0] = false;
        }

        if ((flag & 0x10000) == 65536) {
            paused = true;
        } else {
            paused = false;
        }

        stateLock.unlock();
    }

    /**
     * Called on the UI thread by WatchdogHeartbeat and on resume: stamps and enables slot 1, the
     * UI thread's, and tops the wake permits up to n only while the watchdog waits for a resume.
     * A permit on every heartbeat would cut each 2-second wait short and spin the watchdog
     * against the UI thread.
     */
    public final void releasePermits(int n) {
        stateLock.lock();
        lastTouchTimes[1] = System.currentTimeMillis();
        slotEnabled[1] = true;
        stateLock.unlock();
        int available = wakeSignal.availablePermits();
        if (waitingForResume && available < n) wakeSignal.release(n - available);
    }
}

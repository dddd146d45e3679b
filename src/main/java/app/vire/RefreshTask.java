package app.vire;

final class RefreshTask implements Runnable {
    /**
     * The updater is kept, not the listener, and billingManager is read from it only when the task
     * runs.
     */
    private InventoryUpdater owner;

    RefreshTask(InventoryUpdater updater) {
        owner = updater;
    }

    @Override
    public void run() {
        try {
            try {
                ReflectionHelper.forName("o.\u012a").getMethod("\u0203", ReflectionHelper.forName("o.\u012a")).invoke(null, owner.billingManager);
            } catch (Throwable exc) {
                throw exc.getCause();
            }
            try {
                ReflectionHelper.forName("o.\u012a").getMethod("\u9ded").invoke(owner.billingManager);
            } catch (Throwable exc) {
                throw exc.getCause();
            }
        } catch (Throwable exc) {
            throw rethrow(exc);
        }
    }

    //Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Moves billing commands from the engine's event bus onto a main-looper handler as
 * BillingCommandTask runs, and issues inventory queries and purchases through one BillingHelper.
 * The product set, retry delay, pending-query flag and purchased flag live here, but the task,
 * updater and purchase handler classes read and write them through the static accessors. A query
 * posted by 鷭() stays pending until 櫯(manager, false) clears the refreshing flag, so that flag
 * gates every later refresh.
 */
package o;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

import app.vire.BillingCommandTask;
import app.vire.BillingHelper;
import app.vire.EventBus;
import app.vire.EventMessage;
import app.vire.InventoryUpdater;
import app.vire.MessageListener;
import app.vire.PurchaseHandler;

/**
 * In-app billing manager: runs the engine's billing commands (sent on EVENT_ID) on its handler and
 * keeps the registered products, the retry delay of a failed inventory query and its flags.
 */
public final class Ī implements MessageListener {

    /**
     * The constructor registers for this id alone, so onEvent only sees commands sent on it.
     */
    public static final String EVENT_ID = "vire.engine.in_app_billing";

    /**
     * Bound to the main looper, so commands and queries run on the main thread whatever thread
     * sends the event.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BillingHelper billing;
    private Set<String> products = null;
    /**
     * Starts at one second; 鷭(manager, more) adds to it and 櫯(manager, delay) replaces it.
     */
    private int retryDelay = 1000;
    /** An inventory query is waiting on the handler. */
    private boolean refreshing = false;
    /** A purchase was paid in this run. */
    private boolean purchased = false;

    /** Binds the billing service and listens to the engine's billing commands. */
    public Ī(Context context, EventBus eventBus) {
        billing = new BillingHelper(new BillingHelper.BoundService(context.getApplicationContext()));
        eventBus.addListener(EVENT_ID, this);
    }

    @Override
    public void onEvent(EventMessage message) {
        // A message without data carries no command and is dropped; otherwise its bytes are
        // decoded with the platform default charset.
        if (message.data != null) {
            handler.post(new BillingCommandTask(this, new String(message.data)));
        }
    }

    @Override
    public void onRegistered(String messageId) {
    }

    @Override
    public void onUnregistered(String messageId) {
    }

    /**
     * Asks the inventory of the registered products on the handler. While a query waits, another
     * is not queued: the waiting one reads the products when it runs.
     */
    public void 鷭() {
        if (refreshing) {
            return;
        }
        // Set before posting, so calls made before the query runs return early; this class only
        // clears it through 櫯(manager, false).
        refreshing = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // products is read when the runnable runs, not when it is posted, so ids
                    // registered in the meantime are included.
                    billing.queryInventory(products, new InventoryUpdater(Ī.this));
                } catch (Throwable t) {
                    // rethrow throws the throwable unchanged out of run, which cannot declare
                    // checked exceptions; the throw keyword here only tells the compiler that the
                    // block ends.
                    throw rethrow(t);
                }
            }
        });
    }

    /** Buys the product. */
    public void 鷭(String id, String payload) throws Throwable {
        // Unlike the inventory query, this runs on the caller's thread and passes any failure from
        // the helper to the caller.
        billing.purchase(id, payload, new PurchaseHandler(this));
    }

    /** The registered product ids, or null before the first registration. */
    public static Set<String> 櫯(Ī manager) {
        return manager.products;
    }

    public static void 鷭(Ī manager, Set<String> ids) {
        manager.products = ids;
    }

    public static Handler Ą(Ī manager) {
        return manager.handler;
    }

    /** The retry delay of a failed inventory query, in milliseconds. */
    public static int ȃ(Ī manager) {
        return manager.retryDelay;
    }

    /** Lengthens the retry delay. */
    public static void 鷭(Ī manager, int more) {
        manager.retryDelay += more;
    }

    public static void 櫯(Ī manager, int delay) {
        manager.retryDelay = delay;
    }

    public static void 櫯(Ī manager, boolean refreshing) {
        manager.refreshing = refreshing;
    }

    public static void 鷭(Ī manager, boolean purchased) {
        manager.purchased = purchased;
    }

    public static boolean 鷭(Ī manager) {
        return manager.purchased;
    }

    //Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check runs and the original throwable propagates as it
        // is.
        throw (T) thrown;
    }
}

/*
 * Turns the answers of a billing Service into listener callbacks; BoundService is a Service that
 * reaches a bound remote binder through Parcel transactions. queryInventory() asks for details
 * first and only then for purchases, and reports failure when either answer is null. purchase()
 * reports success only for an explicit TRUE. BoundService binds on construction and again after
 * any failed call, so calls made before onServiceConnected() fail until the binder arrives.
 */
package app.vire;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to the billing service for the billing manager and hands each answer to a listener as
 * o.Ą (result), o.aux (inventory) and o.Ć (product details).
 */
public final class BillingHelper {

    /** Gets the result of an inventory query and, when it succeeded, the inventory. */
    public interface InventoryListener {
        void onInventoryUpdate(Object result, Object inventory) throws Throwable;
    }

    /** Gets the result of a purchase: a success only when it is paid. */
    public interface PurchaseListener {
        void onPurchaseChecked(Object result) throws Throwable;
    }

    /** What the helper asks of a billing service; a null answer means it cannot answer. */
    public interface Service {
        /** Price, title and description of each product among ids that the service knows. */
        Map<String, String[]> getDetails(List<String> ids);

        /** Ids of the products bought. */
        List<String> getPurchased();

        /** Buys the product; TRUE when it is paid. */
        Boolean purchase(String id, String payload);
    }

    private final Service service;

    public BillingHelper(Service service) {
        this.service = service;
    }

    /** Asks the details of ids and the products bought. */
    public void queryInventory(Collection<String> ids, InventoryListener listener) throws Throwable {
        // A copy, so a null ids asks about no products rather than failing, and the caller's
        // collection is never handed to the service.
        List<String> asked = new ArrayList<String>();
        if (ids != null) {
            asked.addAll(ids);
        }
        Map<String, String[]> details = service.getDetails(asked);
        // Purchases are asked for only when details came back, so either missing answer leads to
        // one failure report with a null inventory.
        List<String> purchased = details == null ? null : service.getPurchased();
        if (purchased == null) {
            listener.onInventoryUpdate(new o.Ą(false), null);
            return;
        }
        Map<String, o.Ć> products = new HashMap<String, o.Ć>();
        for (Map.Entry<String, String[]> entry : details.entrySet()) {
            String[] d = entry.getValue();
            // Each details value is read as price, title and description at indexes 0 to 2;
            // BoundService always builds arrays of three.
            products.put(entry.getKey(), new o.Ć(d[0], d[1], d[2]));
        }
        listener.onInventoryUpdate(new o.Ą(true), new o.aux(products, purchased));
    }

    /** Buys the product; the listener gets a success only when the service says it is paid. */
    public void purchase(String id, String payload, PurchaseListener listener) throws Throwable {
        Boolean paid = service.purchase(id, payload);
        // A null answer, meaning no service answered, counts as unpaid just like FALSE.
        listener.onPurchaseChecked(new o.Ą(Boolean.TRUE.equals(paid)));
    }

    /**
     * The billing service found by binding ACTION: each call is one transaction on its binder.
     * Until it is bound (or when no service answers the action) every call answers null.
     */
    public static final class BoundService implements Service, ServiceConnection {
        public static final String ACTION = "com.gartalin.engine.action.BIND_BILLING";
        /** data: string list of ids; reply: count, then id, price, title, description each. */
        public static final int DETAILS = IBinder.FIRST_CALL_TRANSACTION;
        /** reply: string list of the ids bought. */
        public static final int PURCHASED = IBinder.FIRST_CALL_TRANSACTION + 1;
        /** data: id, payload; reply: 1 when paid, else 0. */
        public static final int PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 2;

        private final Context context;
        private IBinder binder;
        private boolean bound;

        public BoundService(Context context) {
            this.context = context;
            bind();
        }

        private void bind() {
            // bound stays true after a disconnect, so a later bind() does nothing and the binder
            // comes back only through onServiceConnected().
            if (bound) {
                return;
            }
            Intent intent = new Intent(ACTION);
            ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
            if (info == null || info.serviceInfo == null) {
                return;
            }
            // The resolved service is made explicit by package and class name, since bindService
            // needs an explicit intent.
            intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            // bindService returns false when it cannot bind. bound then stays false, so the next
            // failed call tries again.
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }

        /** Runs one transaction; the reply, or null when there is no answer. */
        private Parcel call(int code, Parcel data) {
            Parcel reply = Parcel.obtain();
            try {
                // A missing binder, a false result from transact() or a RemoteException all end in
                // a null result; a RemoteException also drops the binder.
                if (binder != null && binder.transact(code, data, reply, 0)) {
                    return reply;
                }
            } catch (RemoteException e) {
                binder = null;
            } finally {
                // The data parcel is recycled on every path, so callers must not touch it after
                // call().
                data.recycle();
            }
            reply.recycle();
            // Every failed call tries to bind again, so a service that appears later can be
            // reached on a later call.
            bind();
            return null;
        }

        @Override
        public Map<String, String[]> getDetails(List<String> ids) {
            Parcel data = Parcel.obtain();
            data.writeStringList(ids);
            Parcel reply = call(DETAILS, data);
            if (reply == null) {
                return null;
            }
            Map<String, String[]> details = new HashMap<String, String[]>();
            // Reads the DETAILS reply: a count n, then n groups of an id and three strings; e.g. n
            // = 1 reads four strings.
            for (int n = reply.readInt(); n > 0; n--) {
                String id = reply.readString();
                details.put(id, new String[] { reply.readString(), reply.readString(), reply.readString() });
            }
            reply.recycle();
            return details;
        }

        @Override
        public List<String> getPurchased() {
            Parcel reply = call(PURCHASED, Parcel.obtain());
            if (reply == null) {
                return null;
            }
            List<String> ids = new ArrayList<String>();
            reply.readStringList(ids);
            reply.recycle();
            return ids;
        }

        @Override
        public Boolean purchase(String id, String payload) {
            Parcel data = Parcel.obtain();
            data.writeString(id);
            data.writeString(payload);
            Parcel reply = call(PURCHASE, data);
            if (reply == null) {
                return null;
            }
            // Any value other than 1 counts as unpaid.
            boolean paid = reply.readInt() == 1;
            reply.recycle();
            return paid;
        }
    }
}

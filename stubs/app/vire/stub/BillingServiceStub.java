/*
 * Stand-in for the billing service (Play billing) that BillingHelper.BoundService binds by
 * BillingHelper.BoundService.ACTION. A bound Service answering the three transactions of
 * BoundService; it answers unpaid: it knows a product's details only after a test's own
 * putDetails call, reports none purchased, and answers a purchase as not paid, unless a test's own
 * setPaid call lets that product's purchase be paid (it is then reported purchased).
 * Under Robolectric: register it for the action in the shadow PackageManager
 * (addServiceIfNotPresent, addIntentFilterForService) and hand the binder of a built instance to
 * ShadowApplication.setComponentNameAndServiceForBindService; reset() between tests.
 */
package app.vire.stub;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.vire.BillingHelper;

public final class BillingServiceStub extends Service {

    private static final Map<String, String[]> details = new HashMap<String, String[]>();
    private static final Set<String> payable = new HashSet<String>();
    private static final List<String> bought = new ArrayList<String>();

    /** Makes the service know the product's details. */
    public static synchronized void putDetails(String id, String price, String title, String description) {
        details.put(id, new String[] { price, title, description });
    }

    /** Lets a purchase of the product be paid. */
    public static synchronized void setPaid(String id) {
        payable.add(id);
    }

    /** Forgets every detail, payable product and purchase. */
    public static synchronized void reset() {
        details.clear();
        payable.clear();
        bought.clear();
    }

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            synchronized (BillingServiceStub.class) {
                switch (code) {
                    case BillingHelper.BoundService.DETAILS:
                        List<String> known = new ArrayList<String>();
                        for (String id : data.createStringArrayList()) {
                            if (details.containsKey(id)) {
                                known.add(id);
                            }
                        }
                        reply.writeInt(known.size());
                        for (String id : known) {
                            String[] d = details.get(id);
                            reply.writeString(id);
                            reply.writeString(d[0]);
                            reply.writeString(d[1]);
                            reply.writeString(d[2]);
                        }
                        return true;
                    case BillingHelper.BoundService.PURCHASED:
                        reply.writeStringList(bought);
                        return true;
                    case BillingHelper.BoundService.PURCHASE:
                        String id = data.readString();
                        boolean paid = payable.contains(id);
                        if (paid && !bought.contains(id)) {
                            bought.add(id);
                        }
                        // The reply is only a 0 or 1 flag, while a Play billing purchase also
                        // carries a purchase token, an order id and a signature.
                        reply.writeInt(paid ? 1 : 0);
                        return true;
                    default:
                        return false;
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

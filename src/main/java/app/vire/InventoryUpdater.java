package app.vire;

import android.os.Handler;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class InventoryUpdater implements BillingHelper.InventoryListener {
	/**
	 * Package-private so that RefreshTask can reach the same listener through its owner reference
	 * when it runs.
	 */
	final MessageListener billingManager;
	
	public InventoryUpdater(MessageListener manager) {
		billingManager = manager;
	}

    @Override
    public void onInventoryUpdate(Object invent, Object details) throws Throwable {
        try {
            ReflectionHelper.forName("o.\u012a").getMethod("\u6aef", ReflectionHelper.forName("o.\u012a"), boolean.class).invoke(null, billingManager, false);
        } catch (Throwable exc) {
            throw exc.getCause();
        }
        boolean val;
        try {
            // The reflected result is unboxed into a primitive; this boolean alone picks the
            // branch below.
            val = (Boolean) ReflectionHelper.forName("o.\u0104").getMethod("\u02ee\u0348").invoke(invent);
        } catch (Throwable exc) {
            throw exc.getCause();
        }
        if (val) {
            Handler handler;
            try {
                handler = (Handler) ReflectionHelper.forName("o.\u012a").getDeclaredMethod("\u0104", ReflectionHelper.forName("o.\u012a")).invoke(null, billingManager);
            } catch (Throwable exc) {
                throw exc.getCause();
            }
            RefreshTask task = new RefreshTask(this);
            int delay;
            try {
                delay = (Integer) ReflectionHelper.forName("o.\u012a").getDeclaredMethod("\u0203", ReflectionHelper.forName("o.\u012a")).invoke(null, billingManager);
            } catch (Throwable exc) {
                throw exc.getCause();
            }
            // The task keeps a reference to this updater and uses its billingManager when the
            // Handler runs it, after the delay in milliseconds.
            handler.postDelayed(task, delay);
            try {
                ReflectionHelper.forName("o.\u012a").getDeclaredMethod("\u9ded", ReflectionHelper.forName("o.\u012a"), int.class).invoke(null, billingManager, 1000);
            } catch (Throwable exc) {
                throw exc.getCause();
            }
            int current;
            try {
                current = (Integer) ReflectionHelper.forName("o.\u012a").getMethod("\u0203", ReflectionHelper.forName("o.\u012a")).invoke(null, billingManager);
            } catch (Throwable exc) {
                throw exc.getCause();
            }
            if (current > 60000) {
                try {
                    ReflectionHelper.forName("o.\u012a").getDeclaredMethod("\u6aef", ReflectionHelper.forName("o.\u012a"), int.class).invoke(null, billingManager, 60000);
                } catch (Throwable exc) {
                    throw exc.getCause();
                }
            }
        } else {
            try {
                ReflectionHelper.forName("o.\u012a").getMethod("\u6aef", ReflectionHelper.forName("o.\u012a"), int.class).invoke(null, billingManager, 1000);
            } catch (Throwable exc) {
                throw exc.getCause();
            }
            try {
                JSONObject packet = new JSONObject();
                packet.put("operation", "refresh_inventory");
                Set<String> allSet = null;
                try {
                    allSet = (Set<String>) ReflectionHelper.forName("o.\u012a").getMethod("\u6aef", ReflectionHelper.forName("o.\u012a")).invoke(null, billingManager);
                } catch (Throwable exc) {
                    throw exc.getCause();
                }
                Iterator<String> iter;
                if (allSet != null) {
                    JSONObject products = new JSONObject();
                    try {
                        iter = ((Set<String>) ReflectionHelper.forName("o.\u012a").getMethod("\u6aef", ReflectionHelper.forName("o.\u012a")).invoke(null, billingManager)).iterator();
                    } catch (Throwable exc) {
                        throw exc.getCause();
                    }
                    while (iter.hasNext()) {
                        String token = iter.next();
                        Object product = null;
                        try {
                            // The details object (class o.aux) is queried per token; tokens it
                            // returns null for are left out of "products".
                            product = ReflectionHelper.forName("o.aux").getMethod("\u9ded", String.class).invoke(details, token);
                        } catch (Throwable exc) {
                            throw exc.getCause();
                        }
                        if (product != null) {
                            JSONObject val2 = new JSONObject();
                            Object objVal = null;
                            try {
                                objVal = ReflectionHelper.forName("o.\u0106").getMethod("\u6aef").invoke(product);
                            } catch (Throwable exc) {
                                throw exc.getCause();
                            }
                            val2.put("price", objVal);
                            try {
                                objVal = ReflectionHelper.forName("o.\u0106").getMethod("\u02ee\u0348").invoke(product);
                            } catch (Throwable exc) {
                                throw exc.getCause();
                            }
                            val2.put("title", objVal);
                            try {
                                objVal = ReflectionHelper.forName("o.\u0106").getMethod("\u0203").invoke(product);
                            } catch (Throwable exc) {
                                throw exc.getCause();
                            }
                            val2.put("description", objVal);
                            boolean bool = false;
                            try {
                                bool = (Boolean) ReflectionHelper.forName("o.aux").getMethod("\u6aef", String.class).invoke(details, token);
                            } catch (Throwable exc) {
                                throw exc.getCause();
                            }
                            val2.put("purchased", bool);
                            // Entries are keyed by token, giving for example
                            // {"tok":{"price":…,"title":…,"description":…,"purchased":false}}
                            // under "products".
                            products.put(token, val2);
                        }
                    }
                    packet.put("products", products);
                    //Notify the base system
                    EventDispatcher.sendEvent("vire.engine.in_app_billing_lua", 42, packet.toString());
                }
            } catch (JSONException ex) {
                //Can't do anything really
                ex.getMessage();
            }
        }
    }
}

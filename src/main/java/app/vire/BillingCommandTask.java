package app.vire;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingCommandTask implements Runnable {
    /**
     * Target of every reflective call; run() passes it as the receiver or as the first argument of
     * the static methods.
     */
    private MessageListener billingManager;
    private String payload;

	public BillingCommandTask(MessageListener manager, String msg) {
		billingManager = manager;
        payload = msg;
	}

	@Override
	public void run() {
		try {
	        try {
	            // Missing "operation", "id" or "products" keys and malformed text all raise
	            // JSONException, which ends up in the inner catch below.
	            JSONObject reqData = new JSONObject(payload);
	            String type = reqData.getString("operation");
	            if (type.equals("purchase")) {
	                String productId = reqData.getString("id");
	                try {
	                    ReflectionHelper.forName("o.\u012a").getDeclaredMethod("\u9ded", String.class, String.class).invoke(billingManager, productId, "");
	                } catch (Throwable exc) {
	                    // Unwraps the InvocationTargetException that Method.invoke throws, so the
	                    // exception raised inside the invoked method is the one that propagates.
	                    throw exc.getCause();
	                }
	            } else if (type.equals("refresh_inventory")) {
	                try {
	                    ReflectionHelper.forName("o.\u012a").getMethod("\u9ded").invoke(billingManager);
	                } catch (Throwable exc) {
	                    throw exc.getCause();
	                }
	            } else if (type.equals("register_products")) {
	                JSONArray tokens = reqData.getJSONArray("products");
	                Set<String> allSet = null;
	                try {
	                    allSet = (Set<String>) ReflectionHelper.forName("o.\u012a").getDeclaredMethod("\u6aef", ReflectionHelper.forName("o.\u012a")).invoke(null, billingManager);
	                } catch (Throwable exc) {
	                    throw exc.getCause();
	                }
	                if (allSet == null) {
	                    try {
	                        ReflectionHelper.forName("o.\u012a").getDeclaredMethod("\u9ded", ReflectionHelper.forName("o.\u012a"), Set.class).invoke(null, billingManager, new HashSet<String>());
	                    } catch (Throwable exc) {
	                        throw exc.getCause();
	                    }
	                }
	                for (int i = 0; i < tokens.length(); i++) {
	                    String token = tokens.getString(i);
	                    try {
	                        allSet = (Set<String>) ReflectionHelper.forName("o.\u012a").getMethod("\u6aef", ReflectionHelper.forName("o.\u012a")).invoke(null, billingManager);
	                    } catch (Throwable exc) {
	                        throw exc.getCause();
	                    }
	                    allSet.add(token);
	                }
	                try {
	                    ReflectionHelper.forName("o.\u012a").getMethod("\u9ded").invoke(billingManager);
	                } catch (Throwable exc) {
	                    throw exc.getCause();
	                }
	            }
	        } catch (JSONException ex) {
	            //Can't do anything really
	            ex.getMessage();
	        }
		} catch (Throwable exc) {
			throw rethrow(exc);
		}
	}

	//Rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the type parameter is erased, so the original throwable propagates
		// unchanged; the RuntimeException return type only lets callers write "throw
		// rethrow(...)".
		throw (T) thrown;
	}
}

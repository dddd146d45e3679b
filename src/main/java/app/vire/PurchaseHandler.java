package app.vire;

public final class PurchaseHandler implements BillingHelper.PurchaseListener {
	private MessageListener billingManager;
	
	public PurchaseHandler(MessageListener manager) {
		billingManager = manager;
	}

	@Override
	public void onPurchaseChecked(Object purchase) throws Throwable {
		boolean val;
		try {
			val = (Boolean) ReflectionHelper.forName("o.\u0104").getMethod("\u6aef").invoke(purchase);
		} catch (Throwable exc) {
			throw exc.getCause();
		}
		if(val)  {
			try {
				ReflectionHelper.forName("o.\u012a").getDeclaredMethod("\u9ded", ReflectionHelper.forName("o.\u012a"), boolean.class).invoke(null, billingManager, true);
			} catch (Throwable exc) {
				throw exc.getCause();
			}
			try {
				// val is reused, so the inner branch depends on the listener's reported state
				// rather than on the purchase.
				val = (Boolean) ReflectionHelper.forName("o.\u012a").getDeclaredMethod("\u9ded", ReflectionHelper.forName("o.\u012a")).invoke(null, billingManager);
			} catch (Throwable exc) {
				throw exc.getCause();
			}
			if(val) {
				try {
					ReflectionHelper.forName("o.\u012a").getDeclaredMethod("\u6aef", ReflectionHelper.forName("o.\u012a"), boolean.class).invoke(null, billingManager, false);
				} catch (Throwable exc) {
					throw exc.getCause();
				}
				try {
					ReflectionHelper.forName("o.\u012a").getMethod("\u9ded").invoke(billingManager);
				} catch (Throwable exc) {
					throw exc.getCause();
				}
			}
		}
	}

}

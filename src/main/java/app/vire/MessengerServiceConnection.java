package app.vire;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

final class MessengerServiceConnection implements ServiceConnection {

	private MessengerClient service;
	
	MessengerServiceConnection(MessengerClient service) {
		this.service = service;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The messenger and the connected flag are always set and cleared together, so connected
		// means messenger is usable; a connection without a binder leaves both unset.
		if (service == null) return;
		this.service.messenger = new Messenger(service);
		this.service.connected = true;
		this.service.sendRequest();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.service.messenger = null;
		this.service.connected = false;
	}
	
}

/*
 * Stand-in for the licence server (Play licensing) that MessengerClient binds by
 * MessengerClient.ACTION_CHECK_LICENCE. A bound Service that answers every MSG_CHECK request with
 * MSG_REFUSED, reason MessengerClient.NOT_LICENSED: it always refuses, holds no key and cannot be
 * set to license.
 * Under Robolectric: register it for the action in the shadow PackageManager
 * (addServiceIfNotPresent, addIntentFilterForService) and hand the binder of a built instance
 * (Robolectric.buildService(LicenceServerStub.class).create().get().onBind(null)) to
 * ShadowApplication.setComponentNameAndServiceForBindService.
 */
package app.vire.stub;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.vire.MessengerClient;

public final class LicenceServerStub extends Service {

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message request) {
            if (request.what != MessengerClient.MSG_CHECK || request.replyTo == null) {
                return false;
            }
            try {
                // The refusal carries only the reason code, with no signed response data or
                // signature as a Play licensing answer has.
                request.replyTo.send(Message.obtain(null, MessengerClient.MSG_REFUSED, MessengerClient.NOT_LICENSED, 0));
            } catch (RemoteException e) {
                e.getMessage();
            }
            return true;
        }
    }));

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}

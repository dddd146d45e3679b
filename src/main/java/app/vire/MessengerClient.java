/*
 * check resolves and binds the service. Once connected is true and messenger is set, sendRequest
 * sends one MSG_CHECK whose replyTo is replies. The answer arrives in handleMessage on the main
 * looper, which closes the check and maps the reply code to a TaskCallback method. callback
 * doubles as the live flag: while it is null, no check is waiting and answers are dropped.
 */
package app.vire;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Carries one licence request to the licence service over a Messenger and hands the answer to a
 * TaskCallback on the main thread. MessengerServiceConnection is its binding half.
 */
public final class MessengerClient implements Handler.Callback {

    /** Action the licence service is bound by. */
    public static final String ACTION_CHECK_LICENCE = "com.gartalin.engine.action.CHECK_LICENCE";
    /** Request; replyTo takes the answer, the data's EXTRA_PACKAGE names the asking package. */
    public static final int MSG_CHECK = 1;
    /** Answers; arg1 carries the reason code. */
    public static final int MSG_LICENSED = 2;
    public static final int MSG_REFUSED = 3;
    public static final int MSG_ERROR = 4;
    /** Reason of a refusal for a package without a licence. */
    public static final int NOT_LICENSED = 561;
    /** Error when the request cannot be sent. */
    public static final int ERROR_NOT_SENT = -1;
    public static final String EXTRA_PACKAGE = "package";

    /**
     * Package-private for the connection side; close clears both fields.
     */
    Messenger messenger;
    boolean connected;

    private final Context context;
    private final MessengerServiceConnection connection = new MessengerServiceConnection(this);
    /**
     * Replies go through a Handler on the main looper with this as its callback, so handleMessage
     * always runs on the main thread.
     */
    private final Messenger replies = new Messenger(new Handler(Looper.getMainLooper(), this));
    private TaskCallback callback;
    private boolean bound;

    public MessengerClient(Context context) {
        this.context = context;
    }

    /**
     * Binds the licence service and asks it once. Without a service nothing is asked and the
     * callback is never called.
     */
    public void check(TaskCallback callback) {
        this.callback = callback;
        Intent intent = new Intent(ACTION_CHECK_LICENCE);
        // resolveService picks one matching service, and its package and class make the intent
        // explicit for bindService.
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) {
            return;
        }
        intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
        // bound records whether bindService succeeded, so close unbinds only a binding that
        // exists.
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /** Sends the request; called once the service is connected. */
    void sendRequest() {
        // Does nothing before the connection or after close, so a connection that arrives after
        // close sends nothing.
        if (!connected || callback == null) {
            return;
        }
        Message request = Message.obtain(null, MSG_CHECK);
        request.replyTo = replies;
        Bundle data = new Bundle();
        data.putString(EXTRA_PACKAGE, context.getPackageName());
        request.setData(data);
        try {
            messenger.send(request);
        } catch (RemoteException e) {
            // A send failure is answered locally as MSG_ERROR with arg1 set to ERROR_NOT_SENT, so
            // the callback gets onCancel(-1).
            handleMessage(Message.obtain(null, MSG_ERROR, ERROR_NOT_SENT, 0));
        }
    }

    /** Hands the service's answer to the callback, once, and ends the check. */
    @Override
    public boolean handleMessage(Message answer) {
        TaskCallback target = callback;
        if (target == null) {
            return true;
        }
        // Closing before calling the callback means the answer is delivered only once, and the
        // binding is released even if the callback throws.
        close();
        try {
            switch (answer.what) {
                case MSG_LICENSED:
                    target.run(answer.arg1);
                    break;
                case MSG_REFUSED:
                    target.dispatch(answer.arg1);
                    break;
                // MSG_ERROR and any unknown code both land here.
                default:
                    target.onCancel(answer.arg1);
                    break;
            }
        } catch (Throwable t) {
            // The throwable leaves unchanged, even a checked one, though handleMessage declares
            // none.
            throw rethrow(t);
        }
        return true;
    }

    /** Ends the check: later answers are dropped and the service is unbound. */
    public void close() {
        callback = null;
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
        messenger = null;
        connected = false;
    }

    //Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so the original throwable is what gets
        // thrown; the RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}

/*
 * Keeps a static map from event id to its listeners and mirrors the keys on the native side: an
 * id's first listener registers it with VireJNI, and emptying its list unregisters it. sendEvent
 * passes outgoing events to native code as bytes, and dispatchEvent gives an incoming one to each
 * listener of the id in the order they were added.
 */
package app.vire;

import com.gartalin.engine.VireJNI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/*
A publish/subscribe registry of event ids and their listeners
*/
public class EventDispatcher {
    
    private static HashMap listeners = new HashMap();
    
    /*
    New listeners will have to register here to any event(or message)
    */
    public static void addListener(String messageId, MessageListener listener) {
        // Only the first listener of an id registers it natively. Adding the same listener twice
        // puts it in the list twice, so it gets each event twice.
        if(!listeners.containsKey(messageId)) {
            listeners.put(messageId, new ArrayList());
            VireJNI.registerListener(messageId);
        }
        ((List)listeners.get(messageId)).add(listener);
        listener.onRegistered(messageId);
    }
    
    /**
     * Returns true when the id ends with no listeners, either because this removal emptied its
     * list or because the id was not registered. onUnregistered is called in every case, even when
     * the listener was absent.
     */
    public static boolean removeListener(String messageId, MessageListener listener) {
        boolean unregistered = false;
        if(listeners.containsKey(messageId)) {
            ((List<MessageListener>)listeners.get(messageId)).remove(listener);
            if(((List) listeners.get(messageId)).isEmpty()) {
                listeners.remove(messageId);
                VireJNI.unregisterListener(messageId);
                unregistered = true;
            }
        } else {
            unregistered = true;
        }
        listener.onUnregistered(messageId);
        return(unregistered);
    }
    
    public static void sendEvent(String messageId, int messageCode, String message) {
        // getBytes uses the default charset, which is UTF-8 on Android.
        VireJNI.sendEvent(messageId, messageCode, message.getBytes());
    }
    
    public static void dispatchEvent(String messageId, int messageCode, byte[] message) throws Throwable{
        if(listeners.containsKey(messageId)) {
            List messageListeners = (List) listeners.get(messageId);
            Iterator listenerIterator = messageListeners.iterator();
            EventMessage eventMessage = new EventMessage();
            eventMessage.code = messageCode;
            eventMessage.data = message;
            while(listenerIterator.hasNext()) {
                MessageListener listener = (MessageListener) listenerIterator.next();
                // A listener that throws stops delivery to the listeners after it, and the
                // Throwable reaches the caller.
                listener.onEvent(eventMessage);
            }
        }
    }
    
    /**
     * Empties each list and then the map, without calling VireJNI.unregisterListener or any
     * onUnregistered.
     */
    public static void clearAll() {
        Iterator iterator = listeners.values().iterator();
        while(iterator.hasNext()) {
           ((List<MessageListener>)iterator.next()).clear();
        }
        listeners.clear();
    }
    
}

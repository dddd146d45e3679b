/*
 * Does for widgets what the other list listeners do. onEvent passes the stored widget list to
 * native code, clears its pendingFlags slot under the renderer lock, sends code 7, and hands
 * itself to renderer.owner.request with "renderer.update_widgets". Registering sends that id with
 * code 42 and an empty payload.
 */
package app.vire;

import com.gartalin.engine.VireJNI;
import com.gartalin.launcher.R;

public final class WidgetsListener implements MessageListener {

    private int count;
    private String[] widgets;
    private int index;
    private ApplicationManager renderer;

    public static final int options_menu = R.menu.options_menu;

    /**
     * Leaves renderer null, so onEvent needs the four-argument constructor.
     */
    public WidgetsListener(){
    }

    WidgetsListener(ApplicationManager renderer, int count, String[] widgets, int index) {
        this.renderer = renderer;
        this.count = count;
        this.widgets = widgets;
        this.index = index;
    }

    /**
     * Same order as the other list listeners, with notification code 7. index must be a valid slot
     * of pendingFlags.
     */
    @Override
    public void onEvent(EventMessage message) {
        VireJNI.setWidgetData(count, widgets);
        renderer.lock.lock();
        renderer.pendingFlags[index] = false;
        renderer.lock.unlock();
        ApplicationManager.notifyNewEvent(7);
        renderer.owner.request("renderer.update_widgets", this);
    }

    @Override
    public void onRegistered(String event) {
        EventDispatcher.sendEvent("renderer.update_widgets", 42, "");
    }

    @Override
    public void onUnregistered(String event) {
    }

}

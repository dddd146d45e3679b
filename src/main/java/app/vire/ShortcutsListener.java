/*
 * Passes a stored shortcut list to the native engine each time onEvent runs. It then clears this
 * listener's slot in renderer.pendingFlags under the renderer lock, sends notification code 8, and
 * hands itself to renderer.owner.request with "renderer.update_shortcuts". Registering it sends
 * that id with code 42 and an empty payload through EventDispatcher. It also carries layout
 * resource ids from R as constants.
 */
package app.vire;

import com.gartalin.engine.VireJNI;
import com.gartalin.launcher.R;

public final class ShortcutsListener implements MessageListener {
    
    private int count;
    private String[] shortcuts;
    private int index;
    private ApplicationManager renderer;
    
    public static final int main = R.layout.main;
    public static final int vire_second_window = R.layout.vire_second_window;
    public static final int dialog_color_picker = R.layout.dialog_color_picker;
    public static final int file_picker_empty_view = R.layout.file_picker_empty_view;
    public static final int file_picker_list_item = R.layout.file_picker_list_item;
    public static final int vire_exception = R.layout.vire_exception;
    public static final int vire_text = R.layout.vire_text;
    
    
    /**
     * Leaves renderer null, so onEvent needs an instance from the four-argument constructor.
     */
    public ShortcutsListener(){
    }
    
    ShortcutsListener(ApplicationManager renderer, int count, String[] shortcuts, int index) {
        this.renderer = renderer;
        this.count = count;
        this.shortcuts = shortcuts;
        this.index = index;
    }
    
    /**
     * Hands the shortcut list to the native side first, then clears this slot's pending flag and
     * notifies with code 8. index must be a valid slot of pendingFlags.
     */
    @Override
    public void onEvent(EventMessage message) {
        VireJNI.setShortcutData(count, shortcuts);
        // The flag is written under the renderer lock, and notification code 8 is sent only after
        // the unlock.
        renderer.lock.lock();
        renderer.pendingFlags[index] = false;
        renderer.lock.unlock();
        ApplicationManager.notifyNewEvent(8);
        renderer.owner.request("renderer.update_shortcuts", this);
    }
    
    @Override
    public void onRegistered(String event) {
        EventDispatcher.sendEvent("renderer.update_shortcuts", 42, "");
    }
    
    @Override
    public void onUnregistered(String event) {
    }
    
}

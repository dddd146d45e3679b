/*
 * Passes a stored application list to the native engine each time onEvent runs. It then clears
 * this listener's slot in the renderer's pendingFlags under the renderer lock, sends notification
 * code 0, and hands itself to renderer.owner.request with the id "renderer.update_applications".
 * Registering it sends that same id with code 42 and an empty payload through EventDispatcher. The
 * class also carries view ids from R as constants, which the exception-screen click listeners use
 * to find their views.
 */
package app.vire;

import com.gartalin.engine.VireJNI;
import com.gartalin.launcher.R;

public final class ApplicationsListener implements MessageListener {
    
    private int count;
    /**
     * Passed to native code together with count, and neither is checked here against the other.
     */
    private String[] applications;
    private int index;
    private ApplicationManager renderer;
    
    /**
     * View ids of the exception screen, color picker, file chooser and menu.
     */
    public static final int textView2 = R.id.textView2;
    public static final int textView4 = R.id.textView4;
    public static final int Settings = R.id.Settings;
    public static final int color_picker_view = R.id.color_picker_view;
    public static final int new_color_panel = R.id.new_color_panel;
    public static final int old_color_panel = R.id.old_color_panel;
    public static final int file_picker_image = R.id.file_picker_image;
    public static final int file_picker_text = R.id.file_picker_text;
    public static final int exceptionSubject = R.id.exceptionSubject;
    public static final int exceptionExit = R.id.exceptionExit;
    public static final int stackTrace = R.id.stackTrace;
    public static final int stackTraceButton = R.id.stackTraceButton;
    public static final int logCatButton = R.id.logCatButton;
    public static final int email = R.id.email;
    public static final int sdcardFile = R.id.sdcardFile;
    public static final int emailButton = R.id.emailButton;
    
    /**
     * Leaves renderer null and count and index zero, so onEvent needs an instance built with the
     * four-argument constructor.
     */
    public ApplicationsListener(){
    }
    
    ApplicationsListener(ApplicationManager renderer, int count, String[] applications, int index) {
        this.renderer = renderer;
        this.count = count;
        this.applications = applications;
        this.index = index;
    }
    
    /**
     * Hands the application list to the native side, then clears this slot's pending flag under the
     * renderer lock and notifies with code 0. index must be a valid slot of pendingFlags.
     */
    @Override
    public void onEvent(EventMessage message) {
        VireJNI.setApplicationData(count, applications);
        renderer.lock.lock();
        renderer.pendingFlags[index] = false;
        renderer.lock.unlock();
        // Sent after unlock, so this method never holds the renderer lock while notifying.
        ApplicationManager.notifyNewEvent(0);
        renderer.owner.request("renderer.update_applications", this);
    }
    
    @Override
    public void onRegistered(String event) {
        EventDispatcher.sendEvent("renderer.update_applications", 42, "");
    }
    
    @Override
    public void onUnregistered(String event) {
    }
    
}

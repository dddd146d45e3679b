/*
 * Stores the EGL context current on the calling thread in VireActivity.eglContext. After that
 * store, if eglHolder is set, it releases one permit on its semaphore.
 */
package app.vire;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

final class ContextCaptureTask implements Runnable {
    
    @Override
    public void run() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        VireActivity.eglContext = egl.eglGetCurrentContext();
        if (VireActivity.eglHolder != null) {
            VireActivity.eglHolder.semaphore.release();
        }
    }
    
}

/*
 * Both hooks have empty bodies, so calling either one changes no state.
 */
package app.vire;

/*
Empty hooks
*/
public class PlaceholderHooks {
    
    private static volatile boolean initialized = false;
    
    public static void setUpdateInterval(int interval) {
    }
    
    public static void reset() {
    }
    
}

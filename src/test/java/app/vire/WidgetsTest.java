/*
 * Tests of home-screen widgets, run under Robolectric. They invoke engine callbacks by name
 * through ShadowVireJNI, as the engine would. Setup installs two providers on the shadow
 * AppWidgetManager: CLOCK, resizable both ways, and NOTES, which is not resizable and has a
 * configure activity. It also replaces AppWidgetHost's static service with a proxy that records
 * freed ids in deleted. bind() chooses the id the host will allocate and whether binding is
 * allowed, and answer() then delivers the reply to the activity the launcher started for a result.
 * Teardown resets the static service before destroying the launcher.
 */
package app.vire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.*;

import com.android.internal.appwidget.IAppWidgetService;
import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.launcher.VireLauncher;

import java.lang.reflect.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Home-screen widgets: the engine calls LauncherReceiver, WidgetManager holds the widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    static final ComponentName CLOCK = new ComponentName("org.example.w", "org.example.w.Clock");
    static final ComponentName NOTES = new ComponentName("org.example.w", "org.example.w.Notes");
    ActivityController<VireLauncher> ctl;
    VireLauncher act;
    ShadowAppWidgetManager manager;
    /**
     * Ids passed to the service's deleteAppWidgetId, in call order.
     */
    final List<Integer> deleted = new ArrayList<>();

    @Before
    public void start() {
        ctl = Robolectric.buildActivity(VireLauncher.class).setup();
        act = ctl.get();
        manager = shadowOf(AppWidgetManager.getInstance(act));
        // CLOCK needs at least 150 x 90 px and has resizeMode 3, horizontal plus vertical; NOTES
        // needs 70 x 70, cannot be resized, and names Setup as its configure activity.
        manager.addInstalledProvider(provider(CLOCK, 150, 90, 3, null));
        manager.addInstalledProvider(provider(NOTES, 70, 70, 0, new ComponentName("org.example.w", "org.example.w.Setup")));
        // the system's widget service, as far as the host frees ids there
        ReflectionHelpers.setStaticField(AppWidgetHost.class, "sService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IAppWidgetService.class}, (p, m, a) -> {
                    // The id is taken from the second argument. Every call returns null, so other
                    // service calls have no effect.
                    if (m.getName().equals("deleteAppWidgetId")) deleted.add((Integer) a[1]);
                    return null;
                }));
    }

    @After
    public void stop() {
        // The field is static, so it is reset here to keep the proxy from reaching later tests.
        ReflectionHelpers.setStaticField(AppWidgetHost.class, "sService", null);
        ctl.pause().stop().destroy();
    }

    AppWidgetProviderInfo provider(ComponentName cn, int w, int h, int resize, ComponentName configure) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = cn;
        info.label = cn.getShortClassName();
        info.minWidth = w;
        info.minHeight = h;
        // A minimum resize size of 70 px is the floor that
        // computeBoundsAnswersCellsPixelsAndResizeFlags checks.
        info.minResizeWidth = info.minResizeHeight = 70;
        info.resizeMode = resize;
        info.configure = configure;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.applicationInfo = act.getApplicationInfo();
        return info;
    }

    /** Invokes the engine callback of that name on its registered instance. */
    static Object call(String name, Object... args) throws Throwable {
        // Returns the result of the first callback with that name whose declaring class the
        // registered instance belongs to. When none matches it fails with an AssertionError.
        for (Method m : ShadowVireJNI.methods)
            for (Object o : ShadowVireJNI.instances)
                if (m.getName().equals(name) && m.getDeclaringClass().isInstance(o)) return m.invoke(o, args);
        throw new AssertionError("no callback " + name);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The shadow host hands out id on its next allocation. With binding not allowed, the launcher
     * asks through the system bind screen (request 64) before it goes on.
     */
    void bind(ComponentName cn, int id, boolean allowed) throws Throwable {
        ((ShadowAppWidgetHost) Shadow.extract(WidgetManager.appWidgetHost)).setAppWidgetIdToAllocate(id);
        manager.setAllowedToBindAppWidgets(allowed);
        call("bindWidget", cn.getPackageName(), cn.getClassName());
    }

    Intent answer(int request, int result, Intent data) {
        // Takes the next activity started for a result, checks its request code, delivers the
        // result, and idles so the launcher's handling runs. The started intent is returned so
        // callers can check where it pointed.
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(request, r.requestCode);
        shadowOf(act).receiveResult(r.intent, result, data);
        idle();
        return r.intent;
    }

    /**
     * "appWidgetId" is the string value of AppWidgetManager.EXTRA_APPWIDGET_ID.
     */
    static Intent idData(int id) { return new Intent().putExtra("appWidgetId", id); }

    BaseWidgetView view(int id) { return act.widgetHost.peekWidget(id); }

    /** Cells are 80 x 100 px; toCellCounts divides by the smaller one. */
    void addBoth() throws Throwable {
        // CLOCK binds at once. NOTES goes through the bind screen (request 64) and then its
        // configure activity (request 1), which answers with id 8.
        bind(CLOCK, 7, true);
        idle();
        bind(NOTES, 8, false);
        answer(64, Activity.RESULT_OK, null);             // the system's bind screen, answered without data
        Intent configure = answer(1, Activity.RESULT_OK, idData(8));
        assertEquals("org.example.w.Setup", configure.getComponent().getClassName());
    }

    @Test
    public void bindConfigureAndCreateAddSizedViewsTheEngineHears() throws Throwable {
        addBoth();
        // Ids are kept in the order the widgets were bound.
        assertEquals(Arrays.asList(7, 8), act.widgetHost.widgetIds);
        assertSame(act.widgetLayer, view(7).getParent());
        assertEquals(160, view(7).getWidth());     // 150 px: 2 cells of 80
        assertEquals(200, view(7).getHeight());    // 90 px: 2 cells of 100
        // NOTES' 70 x 70 fits one cell, so it gets one cell's 80 x 100 px.
        assertEquals(80, view(8).getWidth());
        assertEquals(100, view(8).getHeight());
        assertEquals(View.VISIBLE, view(7).getVisibility());
        assertTrue(ShadowVireJNI.widgetTextures.stream().anyMatch(t -> t.instanceId() == 8 && t.name().equals(".Notes") && t.texture() == 33));
        assertTrue(ShadowVireJNI.createdTextures.isEmpty());     // no GL here: no texture object is made
        assertTrue(deleted.isEmpty());
    }

    @Test
    public void cancelledBindOrConfigureFreesTheId() throws Throwable {
        // Id 9 is refused at the bind screen; id 10 binds, but its configure activity is
        // cancelled. Both ids are freed in that order, and no widget is kept.
        bind(NOTES, 9, false);
        answer(64, Activity.RESULT_CANCELED, idData(9));
        bind(NOTES, 10, true);
        answer(1, Activity.RESULT_CANCELED, idData(10));
        assertEquals(Arrays.asList(9, 10), deleted);
        assertTrue(act.widgetHost.widgetIds.isEmpty());
    }

    @Test
    public void computeBoundsAnswersCellsPixelsAndResizeFlags() throws Throwable {
        addBoth();
        // The answer holds two cell counts, a pixel size and the provider's resize mode. For 150 x
        // 90 px at scale 1 that is 2 x 1 cells, 160 x 100 px and mode 3.
        assertArrayEquals(new int[] {2, 1, 160, 100, 3}, (int[]) call("computeBounds", 7, 150, 90, 1f));
        // within a cell of the 320 px screen: full width, height from the aspect ratio
        assertArrayEquals(new int[] {4, 1, 320, 160, 3}, (int[]) call("computeBounds", 7, 300, 50, 0.5f));
        // below the resize minimum (70 px) the minimum holds
        assertArrayEquals(new int[] {1, 1, 70, 70, 3}, (int[]) call("computeBounds", 7, 0, 0, 1f));
        // not resizable: its minimum, whatever is asked, and no resize flag
        assertArrayEquals(new int[] {1, 1, 80, 100, 0}, (int[]) call("computeBounds", 8, 300, 300, 1f));
        // An id with no widget gets null.
        assertNull(call("computeBounds", 99, 100, 100, 1f));
    }

    @Test
    public void showMoveClickTouchAndRemove() throws Throwable {
        addBoth();
        // Passing only id 7 shows that widget and hides every other one, so 8 becomes invisible.
        call("postInputs", new int[] {7}, true);
        idle();
        assertEquals(View.VISIBLE, view(7).getVisibility());
        assertEquals(View.INVISIBLE, view(8).getVisibility());
        // A region of 3 x 1 cells makes widget 7 3 x 80 = 240 px wide and 100 px high.
        call("postRegion", 7, 3, 1, 10, 20);
        idle();
        assertEquals(240, view(7).getWidth());
        assertEquals(100, view(7).getHeight());
        // Asked to go to x 500, y -5, the 240 px wide view is clamped to left 320 - 240 = 80 and
        // top 0.
        call("scheduleAnimation", 7, 500, -5, 0f);
        idle();
        assertEquals(80, view(7).getLeft());       // placed back inside the 320 px screen
        assertEquals(0, view(7).getTop());

        // The listener returns the result of add, which is true, so the view consumes every event
        // it records.
        List<Integer> seen = touches(7);
        call("dispatchTouch", 7, 0, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0), 5f, 5f);
        idle();
        // After 200 ms of held time the press is delivered, and the up event follows it.
        assertTrue(seen.isEmpty());                 // the press is held 200 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        call("dispatchTouch", 7, 1, MotionEvent.obtain(0, 250, MotionEvent.ACTION_UP, 0, 0, 0), 5f, 5f);
        idle();
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), seen);

        View button = new View(act);
        boolean[] clicked = {false};
        button.setOnClickListener(v -> clicked[0] = true);
        view(7).addView(button);
        // A child placed at 20 to 60 px; the updateLayout callback below must reach its click
        // listener.
        button.layout(20, 20, 60, 60);
        call("updateLayout", 7, 0, 0, 40, 40);
        idle();
        assertTrue(clicked[0]);

        // releaseView detaches widget 7 but keeps its view.
        call("releaseView", 7);
        assertFalse(view(7).attached);
        // Making widget 8's renderer visible drops its view from the host and the layer, and frees
        // its id.
        call("setRendererVisible", 8, true);
        idle();
        assertNull(view(8));
        assertNull(act.widgetLayer.views.get(8));
        assertEquals(Arrays.asList(8), deleted);
        // isRendered answers true for id 8 and puts its view back into the widget layer.
        assertEquals(true, call("isRendered", 8, true));
        idle();
        assertSame(act.widgetLayer, view(8).getParent());
    }

    /**
     * Installs a touch listener on the widget's view and returns the list of actions it sees.
     */
    List<Integer> touches(int id) {
        List<Integer> seen = new ArrayList<>();
        view(id).setOnTouchListener((v, e) -> seen.add(e.getActionMasked()));
        return seen;
    }

    @Test
    public void aPressCancelledWithinTheHoldNeverReachesTheWidget() throws Throwable {
        addBoth();
        List<Integer> seen = touches(7);
        call("dispatchTouch", 7, 0, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0), 5f, 5f);
        // A move at 50 ms, inside the 200 ms hold, cancels the press, so the widget sees only
        // ACTION_CANCEL.
        call("dispatchTouch", 7, 17, MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 0, 0, 0), 5f, 5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Arrays.asList(MotionEvent.ACTION_CANCEL), seen);
    }

    @Test
    public void textureTasksMakeUploadAndDeleteOnTheRenderThread() throws Exception {
        // Without GL the renderer starts no thread of its own, so the test runs its own
        // RenderThread and posts the tasks to it.
        assertFalse(ViewRenderer.getInstance().glReady);      // no GL here, so no render thread of its own
        assertNull(ViewRenderer.getInstance().renderThread);
        GlTexture tex = new GlTexture(ViewRenderer.getInstance());
        RenderThread thread = new RenderThread(Thread.NORM_PRIORITY);
        thread.start();
        thread.post(new TextureResizeTask(tex, 64, 32));
        thread.post(new TextureUploader(tex, Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)));
        // Two frameReady permits are expected, one for each of the two tasks, within 5 s.
        assertTrue(tex.renderer.frameReady.tryAcquire(2, 5, TimeUnit.SECONDS));
        int id = tex.textureId;
        assertSame(tex, ViewRenderer.textures.get(id));
        thread.post(new TextureDeleter(tex));
        // Posted after the deleter, so the loop stops only once the earlier tasks have run.
        thread.post(() -> thread.running = false);
        thread.join(5000);
        assertFalse(thread.isAlive());
        // The texture was created once at 64 x 32, uploaded once and deleted once. After deletion
        // it is off the registry and its id is reset to 0.
        assertEquals(List.of(new ShadowVireJNI.Texture(id, 64, 32)), ShadowVireJNI.textures);
        assertEquals(List.of(id), ShadowVireJNI.updatedTextures);
        assertEquals(List.of(id), ShadowVireJNI.deletedTextures);
        assertNull(ViewRenderer.textures.get(id));
        assertEquals(0, tex.textureId);
        ViewRenderer renderer = ViewRenderer.getInstance();
        // shutdown drops the singleton, so the next getInstance builds a new renderer.
        ViewRenderer.shutdown();
        assertNotSame(renderer, ViewRenderer.getInstance());
    }
}

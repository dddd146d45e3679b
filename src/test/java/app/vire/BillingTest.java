/*
 * Tests the engine's billing channel under Robolectric. Each test may register a billing service
 * stub with the shadow package manager and then start the launcher activity. It sends JSON
 * commands through EventDispatcher and reads the JSON replies that the code passes back to the
 * engine as events recorded by ShadowVireJNI. bindStub must run before start for the first binding
 * to find the service; the retry test binds late on purpose. Stub product data is static and
 * shared, so it is reset after every test, and dispatcher state is cleared before each one.
 */
package app.vire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import app.vire.stub.BillingServiceStub;
import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.launcher.VireLauncher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's billing commands on vire.engine.in_app_billing, answered by the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Each test starts without dispatcher state left by the previous test's activity.
     */
    @Before
    public void setUp() { EventDispatcher.clearAll(); }

    /**
     * putDetails and setPaid are static, so without this reset a paid product or its details would
     * carry into the next test.
     */
    @After
    public void tearDown() { BillingServiceStub.reset(); }

    /**
     * Registers the stub as a service that answers BillingHelper.BoundService.ACTION and makes a
     * bind to that component receive the binder of a freshly created stub. Product details and the
     * paid set live in static stub state, so they can be filled before or after this call.
     */
    private static void bindStub() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, BillingServiceStub.class);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BillingHelper.BoundService.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                Robolectric.buildService(BillingServiceStub.class).create().get().onBind(null));
    }

    /**
     * Idling the main looper lets startup work finish, including binding and the first inventory
     * attempt. The events are then cleared so answers() sees only replies to this test's commands.
     * The manager is returned as Object so the retry test can cast it.
     */
    private static Object start() {
        Robolectric.buildActivity(VireLauncher.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowVireJNI.events.clear();
        return VireActivity.getInstance().eventBus.billingManager;
    }

    /**
     * Idling after each dispatch records any reply posted to the main looper before the caller
     * reads answers().
     */
    private static void command(String json) throws Throwable {
        EventDispatcher.dispatchEvent("vire.engine.in_app_billing", 42, json.getBytes());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Replies come back under the "_lua" event name; the command name and all other engine events
     * are filtered out, and order is kept.
     */
    private static List<String> answers() {
        List<String> out = new ArrayList<>();
        for (ShadowVireJNI.Event e : ShadowVireJNI.events) {
            if (e.name().equals("vire.engine.in_app_billing_lua")) out.add(e.data());
        }
        return out;
    }

    @Test
    public void commandsRegisterRefreshAndBuyNothingUnpaid() throws Throwable {
        bindStub();
        BillingServiceStub.putDetails("gold", "1 EUR", "Gold", "Shiny");
        start();
        assertTrue(ShadowVireJNI.listeners.contains("vire.engine.in_app_billing"));
        // Registering triggers a refresh of its own, which gives the first answer; the explicit
        // refresh gives the second, identical one.
        command("{\"operation\":\"register_products\",\"products\":[\"gold\",\"silver\"]}");
        command("{\"operation\":\"refresh_inventory\"}");
        // silver is registered but missing from the answer, because the stub holds details for
        // gold only.
        String answer = "{\"operation\":\"refresh_inventory\",\"products\":{\"gold\":"
                + "{\"price\":\"1 EUR\",\"title\":\"Gold\",\"description\":\"Shiny\",\"purchased\":false}}}";
        assertEquals(List.of(answer, answer), answers());
        // None of the next three commands adds an answer: purchasing an unpaid product, a
        // truncated JSON command and the unknown "sell" operation. Only the final refresh adds a
        // third.
        command("{\"operation\":\"purchase\",\"id\":\"gold\"}");
        command("{\"operation\":\"register_products\",");
        command("{\"operation\":\"sell\",\"id\":\"gold\"}");
        command("{\"operation\":\"refresh_inventory\"}");
        assertEquals(List.of(answer, answer, answer), answers());
    }

    @Test
    public void paidPurchaseRefreshesAndShowsPurchased() throws Throwable {
        bindStub();
        BillingServiceStub.putDetails("gold", "1 EUR", "Gold", "Shiny");
        // Marking gold paid before start means the purchase succeeds as soon as it is made.
        BillingServiceStub.setPaid("gold");
        start();
        command("{\"operation\":\"register_products\",\"products\":[\"gold\"]}");
        command("{\"operation\":\"purchase\",\"id\":\"gold\"}");
        List<String> got = answers();
        // One answer comes from registration and one from the refresh that follows the successful
        // purchase; only that second answer reports purchased as true.
        assertEquals(2, got.size());
        assertTrue(got.get(1), got.get(1).contains("\"purchased\":true"));
    }

    @Test
    public void failedInventoryRetriesWithGrowingCappedDelayThatResetsOnSuccess() throws Throwable {
        o.Ī manager = (o.Ī) start();   // no billing service yet: every query fails
        command("{\"operation\":\"register_products\",\"products\":[\"gold\"]}");
        // With no service bound, the failed query from registration leaves 2000 on the manager,
        // and 1999 ms of looper time later it reads 3000.
        assertEquals(2000, o.Ī.ȃ(manager));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(3000, o.Ī.ȃ(manager));
        // Seventy simulated minutes of failing retries must leave the value capped at 60000, with
        // no answer sent, because no query succeeded.
        for (int i = 0; i < 70; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(60000, o.Ī.ȃ(manager));
        assertTrue(answers().isEmpty());
        BillingServiceStub.putDetails("gold", "1 EUR", "Gold", "Shiny");
        bindStub();
        // Once details and a binding exist, 121 seconds covers two full 60000 waits, so a retry
        // reaches the service. The value then reads 1000, and exactly one inventory answer is
        // recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(1000, o.Ī.ȃ(manager));
        assertEquals(1, answers().size());
    }
}

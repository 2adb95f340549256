package id.co.weldatix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;

import stub.Backend;

/** Tests run the app against the backend stand-in, served in this JVM at API.URL. */
public abstract class BackendTest {
    static Backend backend;

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            backend = Backend.start(API.URL);
        }
        backend.reset();
    }

    /** Runs the main looper until the condition holds, as replies arrive from other threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The stand-in's user, as LoginActivity saves it. */
    static MainActivity startLoggedIn() {
        App.saveData(API.ID, "1");
        App.saveData(API.ROLE, "budi");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}

package telvoto.mtn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The tests' base: starts the backend stand-in for each test, points the app's https requests for
 * .example hosts at it, and leaves the signed-in state that the sign-in screen would: the seeded
 * user "ade".
 */
abstract class TestBackend {

    static BackendServer server;

    /** What a thread of the app threw and nothing caught: on a device, that ends the app. */
    static volatile Throwable crash;

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (crash == null) {
                crash = e;
            }
        });
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!url.getHost().endsWith(".example")) {
                    throw new IOException("no network here for " + url.getHost());
                }
                return new URL("http", "127.0.0.1", Integer.getInteger("backend.port"), url.getFile()).openConnection();
            }
        });
    }

    @Before
    public void start() throws Exception {
        crash = null;
        server = new BackendServer(BackendServer.DATA);
        System.setProperty("backend.port", String.valueOf(server.port()));
        RuntimeEnvironment.getApplication().getSharedPreferences("proudlynaija", Context.MODE_PRIVATE).edit()
                .putString("username", "ade").putString("password", "secret1").putString("email", "ade@mail.example")
                .commit();
    }

    @After
    public void stop() {
        server.stop();
        if (crash != null) {
            throw new AssertionError("the app crashed", crash);
        }
    }

    interface Step {
        void run() throws Exception;
    }

    /**
     * Takes the step, which sends a request, and leaves for the security screen while the backend
     * holds its answer back; then lets it answer, and waits for the app's threads to end.
     */
    static void leaveWhileWaiting(Activity activity, Step step) throws Exception {
        synchronized (server) {
            step.run();
            openScreen(activity, R.id.security);
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread() && Arrays.toString(thread.getValue()).contains("telvoto.mtn.")) {
                thread.getKey().join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pulls to refresh: the widget calls its listener when its spinner animation ends, which
     * Robolectric doesn't draw, so this calls the listener as that end would.
     */
    static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Opens the app on its transaction screen, and waits for the seeded user's history. */
    static ActivityController<MainActivity> openApp() throws InterruptedException {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ((ListView) app.get().findViewById(R.id.listView)).getCount() == 7);
        return app;
    }

    /** Opens the screen of that menu item. */
    static void openScreen(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the field, which takes the focus, and types the text a key at a time. */
    static void type(Activity activity, EditText field, String text) {
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        for (char c : text.toCharArray()) {
            field.getText().append(c);
        }
    }

    /** Runs the main looper until the app's worker threads have brought about the condition. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Shared fixture for the audio cache tests: a freshly created AudioCacheService per test, an HTTP
 * server on a free loopback port serving predictable bytes, and a local receiver recording cache
 * broadcasts in arrival order. Helpers deliver start commands, pop and run the intent services the
 * code starts, drain the main looper and filter recorded broadcasts by action.
 */
package zenbero.salat.alnaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** An AudioCacheService, an HTTP server, and a receiver that records the broadcasts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheTestBase {
    /**
     * Prefix of every intent extra name; tests pass only the suffix, such as FILENAME.
     */
    static final String X = "zenbero.salat.alnaby.extra.";
    /**
     * Prefix of the service's broadcast actions, added by received when a bare name is given.
     */
    static final String B = "zenbero.salat.alnaby.AudioCache.broadcast.";
    Application app;
    HttpServer server;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    final List<Intent> received = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The delete task runs its background part at once; its result still goes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 picks a free port; url reads it back, so tests never hard-code one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths starting /missing get 404 with the same body; all others get 200 with a
            // Content-Length of the body's size.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"})
            filter.addAction(B + action);
        filter.addAction("zenbero.salat.alnaby.AudioCacheLoader.broadcast.ERROR");
        filter.addAction("zenbero.salat.alnaby.AudioCacheSaver.broadcast.ERROR");
        // An IntentFilter matches only if it holds every category of the intent, so this lets
        // broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only onCreate runs; send calls onStartCommand directly instead of starting the service.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // putCacheMap is static, so maps under the names tests use are cleared, keeping one test's
        // maps out of the next.
        for (String file : new String[] {"a", "b", "small", "saved", "old"})
            AudioCacheService.putCacheMap(file, null);
    }

    static byte[] body(String path) {
        // For /a.mp3 this is "audio bytes of /a.mp3", which tests compare with downloaded files
        // and progress maxima.
        return ("audio bytes of " + path).getBytes();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers AudioCache.action.ACTION to the service, with extras given as name, value pairs. */
    void send(String action, String... extras) {
        Intent intent = new Intent("zenbero.salat.alnaby.AudioCache.action." + action);
        // Extras come as name, value pairs: send("DOWNLOAD", "FROM_URI", u) puts X + FROM_URI = u;
        // an odd count fails on the missing value.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(X + extras[i], extras[i + 1]);
        send(intent);
    }

    void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Idling runs what onStartCommand posted to the main looper before the test checks
        // results.
        idle();
    }

    /** The next service the code started, which must be of class cls. */
    Intent next(Class<? extends Service> cls) {
        // Robolectric keeps started services in a queue; each call takes the next one, and none
        // left gives null and fails at getComponent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs an intent service as Android would, and delivers what it broadcasts. */
    static <T extends IntentService> T run(Class<T> cls, Intent intent) {
        // handleIntent runs onHandleIntent on the test thread, so the work is done when this
        // returns.
        T started = Robolectric.buildIntentService(cls, intent).create().handleIntent().get();
        idle();
        return started;
    }

    <T extends IntentService> T runNext(Class<T> cls) {
        return run(cls, next(cls));
    }

    List<Intent> received(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : received) {
            // Names containing a dot are full actions; others get B, so SAVED matches B + SAVED.
            if (intent.getAction().equals(action.contains(".") ? action : B + action))
                result.add(intent);
        }
        return result;
    }
}

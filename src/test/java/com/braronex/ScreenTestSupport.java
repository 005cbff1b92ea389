package com.braronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

//Starts the app from its launcher Activity, and the back-end stand-in in stubs/ on a free port.
public abstract class ScreenTestSupport {
    static Process backend;
    static File served;
    static File backendLog;
    static String backendURL;
    BT_activity_host activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        served = Files.createTempDirectory("served").toFile();
        // Port 0 lets the system pick a free port; the socket is closed at once so that the
        // back-end process can bind that same port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The log sits beside the served folder rather than inside it, so requests for files never
        // reach it.
        backendLog = new File(served.getPath() + ".log");
        // Runs stubs/BT_backend.java with the JVM running the tests, given the port and folder.
        // The relative path holds only when the working directory is the project root.
        backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BT_backend.java", "" + port, served.getPath())
                .redirectOutput(backendLog).redirectErrorStream(true).start();
        backendURL = "http://127.0.0.1:" + port + "/";
        // Tries to connect every 100 ms for up to 60 seconds, because the launcher compiles the
        // source before it listens.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                // Past the deadline, the last connection failure is thrown and the test class
                // fails to start.
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @AfterClass
    public static void stopBackend() {
        backend.destroy();
    }

    static void serve(String name, String text) throws IOException {
        Files.writeString(new File(served, name).toPath(), text);
    }

    void start() {
        activity = Robolectric.buildActivity(BT_activity_host.class).setup().get();
        idle();
    }

    //Opens a screen of the test's own, as a tapped row would
    BT_fragment open(String screenJson) throws Exception {
        JSONObject json = new JSONObject(screenJson);
        BT_item screen = new BT_item();
        screen.setItemId(json.getString("itemId"));
        screen.setItemType(json.getString("itemType"));
        screen.setJsonObject(json);
        // Hands the screen item to the activity; the shown fragment is then read back from the
        // content view.
        activity.showScreen(screen, true);
        idle();
        return screen();
    }

    static void idle() {
        // Robolectric's main looper runs posted tasks only when idled, so every step that posts
        // work must be followed by this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    //Runs the main looper until the background work it waits for has come back
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 seconds, checking every 20 ms. The looper is idled on each pass so
        // that results posted from background threads get handled.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    //Runs the main looper until no thread runs code of the given class, then once more for what
    //those threads handed to it
    static void waitForThreadsOf(Class<?> type) throws InterruptedException {
        // Matches by name prefix, so inner and anonymous classes (Type$1) count too, as does any
        // class whose name merely starts with the same text.
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(type.getName())));
        // A thread can post to the main looper just before it ends, so one more idle handles that.
        idle();
    }

    //A server that holds each request, as a slow network would, until the test lets it go (or
    //five seconds have passed), then answers with the given status and body
    static class SlowServer {
        final CountDownLatch letGo = new CountDownLatch(1);
        /**
         * Written on the server's handler thread and read on the test thread.
         */
        volatile boolean answered = false;
        final String url;

        SlowServer(int status, byte[] body) throws IOException {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                try {
                    // The result of await is ignored, so after five seconds the server answers
                    // even without letGo.
                    letGo.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                answered = true;
                // A length of 0 makes HttpServer use chunked encoding, so an empty body goes out
                // as an empty chunked stream.
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
    }

    //Opens a screen of the type whose data a slow server answers with an error, and leaves it
    //before the answer: leaving waits for nothing, and the late answer shows nothing
    void leaveWhileDownloading(Class<? extends BT_fragment> type) throws Exception {
        SlowServer data = new SlowServer(404, new byte[0]);
        start();
        // org.json accepts single quotes and unquoted keys. itemType is the fragment class's
        // simple name.
        open("{itemId: 'sl', itemType: '" + type.getSimpleName() + "', dataURL: '" + data.url + "'}");
        activity.onBackPressed();
        // Still unanswered here, so going back did not wait for the download.
        assertFalse(data.answered);
        data.letGo.countDown();
        waitForThreadsOf(type);
        // The home screen's itemId is expected to be "home".
        assertEquals("home", screen().screenData.getItemId());
        // The late 404 must not show an alert.
        assertNull(alertMessage());
    }

    BT_fragment screen() {
        return (BT_fragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    ListView list() {
        return screen().getView().findViewById(R.id.listView);
    }

    View row(int position) {
        // A null convertView builds a new row on each call, not the one on screen.
        return list().getAdapter().getView(position, null, list());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            titles.add(text(row(i), R.id.titleView));
        }
        return titles;
    }

    void tap(int position) {
        // The position doubles as the row id.
        list().performItemClick(row(position), position, position);
        idle();
    }

    //Taps the refresh item that the screen adds to the action bar
    void refresh() {
        // Each call builds a fresh menu, lets the activity fill it, and selects the item with id
        // 1. Nothing idles afterwards, so the caller waits for the result.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(1));
    }

    static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or the latest one is no longer showing.
        return alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
    }
}

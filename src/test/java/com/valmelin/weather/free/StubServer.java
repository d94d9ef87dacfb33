package com.valmelin.weather.free;

import android.os.Looper;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in API server (stubs/server/WeatherApiServer.java) as a subprocess on a free
 * port and points AppConfig.apiBaseUrl at it:
 *
 *     StubServer server = StubServer.start();   // in @Before or @BeforeClass
 *     ...
 *     server.stop();                            // in @After or @AfterClass
 */
public class StubServer {
    private final Process process;
    public final int port;

    private StubServer(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    public static StubServer start() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File base = new File(System.getProperty("basedir", System.getProperty("user.dir")));
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "stubs/server/WeatherApiServer.java", String.valueOf(port))
                .directory(base).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("listening on")) {
            System.err.println("stub server: " + line);
        }
        if (line == null) {
            process.destroy();
            throw new IOException("the stub server did not start");
        }
        AppConfig.apiBaseUrl = "http://127.0.0.1:" + port;
        return new StubServer(process, port);
    }

    public void stop() {
        process.destroy();
    }

    /**
     * Runs the action with AppConfig.apiBaseUrl at a server that takes requests and never answers;
     * closing it afterwards makes the requests still pending fail.
     */
    public static void whileNothingAnswers(Runnable action) throws IOException {
        String baseUrl = AppConfig.apiBaseUrl;
        try (ServerSocket silent = new ServerSocket(0)) {
            AppConfig.apiBaseUrl = "http://127.0.0.1:" + silent.getLocalPort();
            action.run();
        } finally {
            AppConfig.apiBaseUrl = baseUrl;
        }
    }

    /**
     * Runs the main looper for about a second and returns the errors that RxJava met meanwhile;
     * without this handler they reach the thread's uncaught-exception handler: on a phone, a crash.
     */
    public static List<Throwable> idleCollectingRxErrors() throws InterruptedException {
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            RxJavaPlugins.reset();
        }
        return errors;
    }

    /** Runs the main looper until the condition holds (answers arrive on it), for at most 20 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

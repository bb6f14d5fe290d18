package com.example.ventaentradasscanner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.ventaentradasscanner.api.ApiClient;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Servidor de la API en 127.0.0.1 para los tests; la app llega a él por el modo DEV.
 */
public class TestServer extends ExternalResource {
    public final MockWebServer server = new MockWebServer();

    @Override
    protected void before() throws IOException {
        // Port 0 picks a free port. baseUrl() is only valid after this has run.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @Override
    protected void after() {
        try {
            // A test may already have shut the server down to cause network errors.
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void answer(int code, String json) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(json));
    }

    /**
     * Espera a que acaben las llamadas de ApiClient y entrega sus respuestas en el hilo principal.
     */
    public static void awaitResponse() throws InterruptedException {
        // Reads the dispatcher of the current client, so it must come after configure().
        Dispatcher dispatcher = ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher();
        // At most 500 waits of 10 ms, about 5 s. A call still running after that is not reported.
        for (int i = 0; i < 500 && dispatcher.runningCallsCount() > 0; i++) {
            Thread.sleep(10);
        }
        // Retrofit callbacks are posted to the main looper and only run once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

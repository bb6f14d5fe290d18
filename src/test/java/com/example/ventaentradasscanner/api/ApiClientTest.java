/*
 * Checks that the BasicAuthInterceptor in ApiClient's OkHttp client adds a basic Authorization
 * header only once credentials are set, and leaves it off the mobile API paths.
 */
package com.example.ventaentradasscanner.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.example.ventaentradasscanner.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Rule
    public final TestServer api = new TestServer();

    /**
     * Queues an empty reply, sends a synchronous request through the given client and returns the
     * Authorization header the server saw, or null if none.
     */
    private String authorizationOf(OkHttpClient client, String path) throws Exception {
        api.answer(200, "{}");
        client.newCall(new Request.Builder().url(api.baseUrl() + path).build()).execute().close();
        return api.server.takeRequest().getHeader("Authorization");
    }

    @Test
    public void basicAuthGoesEverywhereButTheMobileApi() throws Exception {
        ApiClient.configure(api.baseUrl(), true);
        OkHttpClient client = (OkHttpClient) ApiClient.getClient().callFactory();
        BasicAuthInterceptor auth = null;
        for (Interceptor interceptor : client.interceptors()) {
            if (interceptor instanceof BasicAuthInterceptor) {
                auth = (BasicAuthInterceptor) interceptor;
            }
        }
        // Before credentials are set, no header is sent.
        assertNull(authorizationOf(client, "api/eventos"));

        auth.setCredentials("GALA26", "secreta");
        try {
            assertEquals(Credentials.basic("GALA26", "secreta"), authorizationOf(client, "api/eventos"));
            assertNull(authorizationOf(client, "api/mobile/scan"));
            // Both the api/mobile and api/movil prefixes go without the header.
            assertNull(authorizationOf(client, "api/movil/scan"));
        } finally {
            // Cleared in finally because ApiClient keeps this client, and its interceptor, until
            // the base URL changes.
            auth.setCredentials(null, null);
        }
    }
}

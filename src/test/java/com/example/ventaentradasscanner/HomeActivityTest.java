/*
 * Robolectric tests of the home screen, each begun with a saved access code and password and with
 * ApiClient aimed at the local test server. A saved event name is shown without any request. A
 * missing one, or one that is only the access code in lower case, makes the activity log in again
 * and save the returned name, and a failure keeps the fallback "Evento" with a toast.
 */
package com.example.ventaentradasscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.example.ventaentradasscanner.api.ApiClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Rule
    public final TestServer api = new TestServer();

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

    @Before
    public void loggedIn() {
        // A new base URL drops the cached Retrofit instance, so the activity's calls are built
        // against this test's server.
        ApiClient.configure(api.baseUrl(), true);
        prefs.edit().putString("email", "GALA26").putString("password", "secreta").apply();
    }

    private HomeActivity start() {
        // setup runs the activity through create, start and resume, so any request it makes on
        // start-up has already been started when this returns.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static String welcome(HomeActivity activity) {
        return ((TextView) activity.findViewById(R.id.textWelcome)).getText().toString();
    }

    @Test
    public void welcomeShowsSavedEventName() {
        prefs.edit().putString("eventName", "Gala Benéfica").apply();

        assertEquals("Gala Benéfica", welcome(start()));
        assertEquals(0, api.server.getRequestCount());
    }

    @Test
    public void eventNameEqualToAccessCodeIsFetchedAgainAndSaved() throws Exception {
        prefs.edit().putString("eventName", "gala26").apply();

        HomeActivity activity = start();
        assertEquals("Evento", welcome(activity));
        // takeRequest blocks until the request arrives, and the server holds it because no reply
        // is queued yet. So the label still shows the fallback and the body can be checked first.
        String body = api.server.takeRequest().getBody().readUtf8();
        assertTrue(body, body.contains("\"codigoAcceso\":\"GALA26\"") && body.contains("\"password\":\"secreta\""));
        api.answer(200, "{\"status\":\"OK\",\"eventName\":\"Gala Benéfica\"}");
        // The callback only runs when awaitResponse idles the main looper; after that both the
        // label and AppPrefs hold the fetched name.
        TestServer.awaitResponse();

        assertEquals("Gala Benéfica", welcome(activity));
        assertEquals("Gala Benéfica", prefs.getString("eventName", null));
    }

    @Test
    public void missingEventNameWithoutPasswordOrServerStaysEvento() throws Exception {
        prefs.edit().remove("password").apply();
        assertEquals("Evento", welcome(start()));
        assertEquals(0, api.server.getRequestCount());

        prefs.edit().putString("password", "secreta").apply();
        // With the server gone the connection fails, and the failure path leaves "Evento" and
        // shows a toast.
        api.server.shutdown();
        HomeActivity activity = start();
        TestServer.awaitResponse();
        assertEquals("Evento", welcome(activity));
        assertEquals("No se pudo recuperar el nombre del evento", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startScanOpensScannerAndLogoutClearsCredentials() {
        prefs.edit().putString("eventName", "Gala Benéfica").apply();
        HomeActivity activity = start();

        activity.findViewById(R.id.btnStartScan).performClick();
        assertEquals(ScannerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btnLogout).performClick();
        // Logout must remove all three keys, then start MainActivity and finish this screen.
        assertFalse(prefs.contains("email") || prefs.contains("password") || prefs.contains("eventName"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

/*
 * Robolectric tests of the login screen against a local MockWebServer, reached through the DEV
 * settings kept in AppPrefs. They cover the production start screen and a successful login that
 * stores the credentials and event name and moves to HomeActivity. They also cover each way a
 * login can fail, automatic login from saved credentials, saving and switching off a DEV address,
 * and the close button ending the process. Replies are queued with answer and handed to the
 * activity by awaitResponse.
 */
package com.example.ventaentradasscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.example.ventaentradasscanner.api.ApiClient;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final TestServer api = new TestServer();

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The DEV flag and URL go into AppPrefs before the activity is built, so it reads them on
     * start and sends its requests to this test's server.
     */
    private MainActivity startInDevMode() {
        prefs.edit().putBoolean("devModeEnabled", true).putString("devBaseUrl", api.baseUrl()).apply();
        return start();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void login(MainActivity activity, String code, String password) {
        ((TextView) activity.findViewById(R.id.editEmail)).setText(code);
        ((TextView) activity.findViewById(R.id.editPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void startShowsLoginScreenInProduction() {
        MainActivity activity = start();

        assertEquals("Escáner de entradas v1.0 (release)", text(activity, R.id.textScannerTitle));
        assertEquals(View.GONE, activity.findViewById(R.id.devPanel).getVisibility());
        assertEquals("Producción: api.example", text(activity, R.id.textDevStatus));
    }

    @Test
    public void loginSavesCredentialsAndOpensHome() throws Exception {
        // The reply is queued first, so the server answers as soon as the request arrives.
        api.answer(200, "{\"status\":\"OK\",\"eventName\":\"Gala Benéfica\"}");
        MainActivity activity = startInDevMode();

        login(activity, "GALA26", "secreta");
        // Even with the reply available, the Retrofit callback is only posted to the main looper,
        // which does not run until awaitResponse. The loading state can therefore still be seen
        // here.
        assertFalse(activity.findViewById(R.id.btnLogin).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        RecordedRequest request = api.server.takeRequest();
        assertEquals("/api/mobile/login", request.getPath());
        String body = request.getBody().readUtf8();
        // The body carries the code and password twice, under Spanish and English key names.
        for (String field : new String[]{"\"codigoAcceso\":\"GALA26\"", "\"accessCode\":\"GALA26\"",
                "\"password\":\"secreta\"", "\"contrasena\":\"secreta\""}) {
            assertTrue(body, body.contains(field));
        }
        TestServer.awaitResponse();

        assertEquals("GALA26", prefs.getString("email", null));
        assertEquals("secreta", prefs.getString("password", null));
        assertEquals("Gala Benéfica", prefs.getString("eventName", null));
        assertEquals("Conectado al evento: Gala Benéfica", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginErrorsKeepTheFormAndSayWhy() throws Exception {
        // A leftover event name is planted so the 401 case can show that a refused login removes
        // it.
        prefs.edit().putString("eventName", "Anterior").apply();
        MainActivity activity = startInDevMode();

        // An empty field is rejected locally: a toast and no request.
        login(activity, "GALA26", "");
        assertEquals("Por favor, completa todos los campos", ShadowToast.getTextOfLatestToast());
        assertEquals(0, api.server.getRequestCount());

        // A 401 gives the credentials toast and re-enables the button so the user can retry.
        api.answer(401, "{}");
        login(activity, "GALA26", "mala");
        TestServer.awaitResponse();
        assertFalse(prefs.contains("eventName"));
        assertEquals("Credenciales incorrectas. Usa código y contraseña del evento.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());

        // A 200 reply whose status is FORBIDDEN is still treated as a refusal.
        api.answer(200, "{\"status\":\"FORBIDDEN\",\"message\":\"el código no es de puerta\"}");
        login(activity, "GALA26", "secreta");
        TestServer.awaitResponse();
        assertEquals("Permisos insuficientes o el código no es de puerta", ShadowToast.getTextOfLatestToast());

        // With the server shut down the call fails; the toast starts with "Error de red: " and the
        // activity stays open.
        api.server.shutdown();
        login(activity, "GALA26", "secreta");
        TestServer.awaitResponse();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error de red: "));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void savedCredentialsLogInAtStart() throws Exception {
        // Saved credentials make the activity log in by itself on start-up, without the form.
        prefs.edit().putString("email", "GALA26").putString("password", "secreta").apply();
        api.answer(200, "{\"status\":\"OK\",\"eventName\":\"Gala Benéfica\"}");

        MainActivity activity = startInDevMode();
        TestServer.awaitResponse();

        assertEquals("/api/mobile/login", api.server.takeRequest().getPath());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void devModeSavesNormalizedUrlAndLoginGoesThere() throws Exception {
        MainActivity activity = start();
        View devPanel = activity.findViewById(R.id.devPanel);
        // The DEV button toggles the panel; a second click hides it again.
        activity.findViewById(R.id.btnDevMode).performClick();
        assertEquals(View.VISIBLE, devPanel.getVisibility());

        ((SwitchMaterial) activity.findViewById(R.id.switchDevEnabled)).setChecked(true);
        // Saving with the switch on but an empty address is refused and leaves the DEV flag off.
        activity.findViewById(R.id.btnSaveDevIp).performClick();
        assertEquals("Introduce una IP/URL para activar Modo DEV", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("devModeEnabled", false));

        ((TextView) activity.findViewById(R.id.editDevIp)).setText("127.0.0.1:" + api.server.getPort());
        activity.findViewById(R.id.btnSaveDevIp).performClick();
        assertEquals(api.baseUrl(), prefs.getString("devBaseUrl", null));
        assertEquals("DEV activo: " + api.baseUrl(), text(activity, R.id.textDevStatus));

        api.answer(200, "{\"status\":\"OK\",\"eventName\":\"Gala\"}");
        login(activity, "GALA26", "secreta");
        TestServer.awaitResponse();
        // One recorded request shows that the login went to the newly saved address.
        assertEquals(1, api.server.getRequestCount());

        activity.findViewById(R.id.btnDevMode).performClick();
        assertEquals(View.GONE, devPanel.getVisibility());
    }

    @Test
    public void devModeOffGoesBackToProductionAndTheChoiceIsKept() {
        MainActivity activity = startInDevMode();
        SwitchMaterial devSwitch = activity.findViewById(R.id.switchDevEnabled);
        assertTrue(devSwitch.isChecked());
        assertEquals("DEV activo: " + api.baseUrl(), text(activity, R.id.textDevStatus));

        // Unchecking the switch acts at once: the status, the saved flag and ApiClient all go back
        // to production, and a newly started activity reads the flag as off.
        devSwitch.setChecked(false);
        assertEquals("Producción: api.example", text(activity, R.id.textDevStatus));
        assertFalse(prefs.getBoolean("devModeEnabled", true));
        assertEquals("https://api.example/", ApiClient.getClient().baseUrl().toString());

        MainActivity restarted = start();
        assertFalse(((SwitchMaterial) restarted.findViewById(R.id.switchDevEnabled)).isChecked());
        assertEquals("Producción: api.example", text(restarted, R.id.textDevStatus));
    }

    @Test
    public void closeAppEndsTaskAndProcess() {
        MainActivity activity = start();
        // Every permission check is allowed, but System.exit becomes a SecurityException carrying
        // the status. The JVM running the tests survives and the exit code can be asserted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            SecurityException exit = assertThrows(SecurityException.class,
                    () -> activity.findViewById(R.id.btnCloseApp).performClick());
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removed in finally so later tests run without it.
            System.setSecurityManager(null);
        }
        // The activity is already finishing, so finish is called before System.exit, whose
        // exception cuts the click handler short.
        assertTrue(activity.isFinishing());
    }
}

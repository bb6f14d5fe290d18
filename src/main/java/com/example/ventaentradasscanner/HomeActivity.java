/*
 * Shows the event name saved in the "AppPrefs" preferences and offers two actions: start scanning
 * or log out. A name that is blank, or that equals the stored access code, is replaced by the
 * placeholder "Evento", and the stored credentials are sent to the login endpoint again. A usable
 * name from that call is written back to preferences and to the label. Logging out removes the
 * stored code, password and name, opens MainActivity and finishes this screen.
 */
package com.example.ventaentradasscanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.ventaentradasscanner.api.ApiClient;
import com.example.ventaentradasscanner.api.ApiService;
import com.example.ventaentradasscanner.model.LoginResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends AppCompatActivity {

    /**
     * These keys and file name match those MainActivity writes after a successful login.
     */
    private static final String PREFS_NAME = "AppPrefs";
    private static final String PREF_EVENT_NAME = "eventName";
    private static final String PREF_EMAIL = "email";
    private static final String PREF_PASSWORD = "password";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Button btnStartScan = findViewById(R.id.btnStartScan);
        Button btnLogout = findViewById(R.id.btnLogout);
        TextView textWelcome = findViewById(R.id.textWelcome);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String eventName = prefs.getString(PREF_EVENT_NAME, "");
        String email = prefs.getString(PREF_EMAIL, "");

        // A stored name equal to the access code is treated as missing and refetched
        if (eventName == null || eventName.trim().isEmpty() || eventName.equalsIgnoreCase(email)) {
            textWelcome.setText("Evento");
            // The fetch is asynchronous, so the placeholder stays on screen until a valid name
            // arrives, or for good if the call gives none.
            recargarNombreEventoDesdeServidor(prefs, textWelcome);
        } else {
            textWelcome.setText(eventName);
        }

        btnStartScan.setOnClickListener(v -> {
            Intent intent = new Intent(this, ScannerActivity.class);
            startActivity(intent);
        });

        btnLogout.setOnClickListener(v -> {
            prefs.edit()
                    .remove(PREF_EMAIL)
                    .remove(PREF_PASSWORD)
                    .remove(PREF_EVENT_NAME)
                    .apply();

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so pressing back from the login
            // screen does not return here.
            finish();
        });
    }

    /**
     * Repeats the login request only to read the event name, using the code and password saved at
     * login.
     */
    private void recargarNombreEventoDesdeServidor(SharedPreferences prefs, TextView textWelcome) {
        String email = prefs.getString(PREF_EMAIL, "");
        String password = prefs.getString(PREF_PASSWORD, "");

        // Without both stored values no request is made and the placeholder remains.
        if (email.isEmpty() || password.isEmpty()) {
            return;
        }

        // Each credential is sent under two key names, one Spanish and one English, as in
        // MainActivity's login body.
        Map<String, String> body = new HashMap<>();
        body.put("codigoAcceso", email);
        body.put("accessCode", email);
        body.put("password", password);
        body.put("contrasena", password);

        ApiService api = ApiClient.getClient().create(ApiService.class);
        api.checkLogin(body).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Any non-OK HTTP result, empty body or status other than "OK" returns silently,
                // with no message and no change to preferences.
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }

                LoginResponse loginResponse = response.body();
                if (!"OK".equals(loginResponse.getStatus())) {
                    return;
                }

                String eventName = loginResponse.getEventName();
                if (eventName == null || eventName.trim().isEmpty()) {
                    return;
                }

                // Saving the name means the next onCreate shows it directly and skips this
                // request.
                prefs.edit().putString(PREF_EVENT_NAME, eventName).apply();
                runOnUiThread(() -> textWelcome.setText(eventName));
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // A network failure only shows a toast; the label keeps "Evento" and nothing
                // stored changes.
                runOnUiThread(() -> Toast.makeText(HomeActivity.this,
                        "No se pudo recuperar el nombre del evento",
                        Toast.LENGTH_SHORT).show());
            }
        });
    }
}

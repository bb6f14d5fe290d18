/*
 * Login screen for an event access code and password, with a hidden developer panel that points
 * the shared ApiClient at either production or a base URL the user types. onCreate first restores
 * the saved DEV or production choice and only then tries an automatic login with stored
 * credentials, so that request goes to the chosen server. A login answered with status "OK" stores
 * code, password and event name and opens HomeActivity. A non-OK HTTP response or empty body
 * clears those values, while a network failure leaves them. setLoading locks every input while a
 * request is pending.
 */
package com.example.ventaentradasscanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.ventaentradasscanner.api.ApiClient;
import com.example.ventaentradasscanner.api.ApiService;
import com.example.ventaentradasscanner.model.LoginResponse;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    private TextInputEditText editEmail, editPassword;
    private Button btnLogin, btnCloseApp;
    private ProgressBar progressBar;
    private TextView textScannerTitle;

    private static final String PREFS_NAME = "AppPrefs";
    private static final String PREF_DEV_MODE_ENABLED = "devModeEnabled";
    private static final String PREF_DEV_BASE_URL = "devBaseUrl";
    private TextView textDevStatus;
    private Button btnDevMode;
    private Button btnSaveDevIp;
    private SwitchMaterial switchDevEnabled;
    private TextInputEditText editDevIp;
    private View devPanel;

    /**
     * Assigned in onCreate before setupDevMode and checkAutoLogin, both of which read it.
     */
    private SharedPreferences prefs;
    // Set while the switch is changed from code so the listener ignores it
    private boolean suppressDevSwitchCallback = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        editEmail = findViewById(R.id.editEmail);
        editPassword = findViewById(R.id.editPassword);
        btnLogin = findViewById(R.id.btnLogin);
        btnCloseApp = findViewById(R.id.btnCloseApp);
        progressBar = findViewById(R.id.progressBar);
        textScannerTitle = findViewById(R.id.textScannerTitle);
        btnDevMode = findViewById(R.id.btnDevMode);
        switchDevEnabled = findViewById(R.id.switchDevEnabled);
        editDevIp = findViewById(R.id.editDevIp);
        btnSaveDevIp = findViewById(R.id.btnSaveDevIp);
        textDevStatus = findViewById(R.id.textDevStatus);
        devPanel = findViewById(R.id.devPanel);

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // The title shows the version name followed by "(debug)" or "(release)", or "desconocida"
        // when no version name can be read.
        textScannerTitle.setText("Escáner de entradas v" + getVersionDisplayLabel());

        // Turning the switch off saves production mode at once. Turning it on with an empty field
        // only enables the field and waits for Save; with text present it normalizes, saves and
        // applies that URL immediately.
        switchDevEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (suppressDevSwitchCallback) return;

            if (!isChecked) {
                applyProductionMode(true, true);
            } else {
                updateDevInputsEnabled();
                String ip = editDevIp.getText() == null ? "" : editDevIp.getText().toString().trim();
                if (ip.isEmpty()) {
                    textDevStatus.setText("DEV listo para configurar (introduce IP y pulsa Guardar DEV)");
                    Toast.makeText(MainActivity.this, "Modo DEV activado. Introduce la IP local y guarda.", Toast.LENGTH_SHORT).show();
                } else {
                    applyDevMode(ip, true, true);
                }
            }
        });

        // Must run before checkAutoLogin so the automatic login request uses the restored
        // endpoint.
        setupDevMode();

        checkAutoLogin();

        btnLogin.setOnClickListener(v -> attemptLogin());

        btnCloseApp.setOnClickListener(v -> {
            // finishAndRemoveTask closes the task and System.exit then ends the process.
            finishAndRemoveTask();
            System.exit(0);
        });

        btnDevMode.setOnClickListener(v -> devPanel.setVisibility(devPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        btnSaveDevIp.setOnClickListener(v -> saveDevConfiguration());
    }

    /**
     * Restores the saved mode at startup without writing preferences or showing toasts. Saved DEV
     * with a URL applies that URL; DEV without a URL keeps production active while the switch
     * shows DEV; otherwise production is used.
     */
    private void setupDevMode() {
        boolean devEnabled = prefs.getBoolean(PREF_DEV_MODE_ENABLED, false);
        String savedDevBaseUrl = prefs.getString(PREF_DEV_BASE_URL, "");

        // The flag makes the listener skip this programmatic change, which would otherwise persist
        // the value again and show a toast.
        suppressDevSwitchCallback = true;
        switchDevEnabled.setChecked(devEnabled);
        suppressDevSwitchCallback = false;

        editDevIp.setText(savedDevBaseUrl);
        updateDevInputsEnabled();

        if (devEnabled && !savedDevBaseUrl.trim().isEmpty()) {
            applyDevMode(savedDevBaseUrl, false, false);
        } else if (devEnabled) {
            ApiClient.useProduction();
            textDevStatus.setText("DEV listo para configurar (introduce IP y pulsa Guardar DEV)");
        } else {
            applyProductionMode(false, false);
        }

        // The panel always starts hidden; btnDevMode toggles it.
        devPanel.setVisibility(View.GONE);
    }

    /**
     * With the switch off, Save behaves like turning DEV off. With it on, an empty field is
     * rejected with a toast and nothing is saved.
     */
    private void saveDevConfiguration() {
        if (!switchDevEnabled.isChecked()) {
            applyProductionMode(true, true);
            return;
        }

        String ip = editDevIp.getText() == null ? "" : editDevIp.getText().toString().trim();
        if (ip.isEmpty()) {
            Toast.makeText(this, "Introduce una IP/URL para activar Modo DEV", Toast.LENGTH_SHORT).show();
            return;
        }

        applyDevMode(ip, true, true);
    }

    /**
     * The URL field is editable only while the DEV switch is on.
     */
    private void updateDevInputsEnabled() {
        boolean enabled = switchDevEnabled.isChecked();
        editDevIp.setEnabled(enabled);
    }

    /**
     * persist and showToast are true for user actions and false when restoring at startup. The
     * stored DEV base URL is kept, so switching back on later refills from the field.
     */
    private void applyProductionMode(boolean persist, boolean showToast) {
        if (persist) {
            prefs.edit().putBoolean(PREF_DEV_MODE_ENABLED, false).apply();
        }

        ApiClient.useProduction();
        textDevStatus.setText("Producción: api.example");
        updateDevInputsEnabled();

        if (showToast) {
            Toast.makeText(this, "Modo DEV desactivado", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both the saved value and the status text use the normalized URL, not the raw input.
     */
    private void applyDevMode(String ipOrUrl, boolean persist, boolean showToast) {
        String normalized = normalizeBaseUrl(ipOrUrl);

        if (persist) {
            prefs.edit()
                    .putBoolean(PREF_DEV_MODE_ENABLED, true)
                    .putString(PREF_DEV_BASE_URL, normalized)
                    .apply();
        }

        ApiClient.configure(normalized, true);
        textDevStatus.setText("DEV activo: " + normalized);
        updateDevInputsEnabled();

        if (showToast) {
            Toast.makeText(this, "Modo DEV activo", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns "desconocida" when the lookup throws or the version name is null or blank.
     */
    private String getAppVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo.versionName != null && !packageInfo.versionName.trim().isEmpty()) {
                return packageInfo.versionName;
            }
        } catch (Exception ignored) {
        }
        return "desconocida";
    }

    private String getVersionDisplayLabel() {
        String versionName = getAppVersionName();
        boolean debuggable = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return versionName + " (" + (debuggable ? "debug" : "release") + ")";
    }

    private String normalizeBaseUrl(String rawValue) {
        String trimmed = rawValue.trim();
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            trimmed = "http://" + trimmed;
        }
        if (!trimmed.endsWith("/")) {
            trimmed = trimmed + "/";
        }
        return trimmed;
    }

    /**
     * Null defaults mean the login runs only when both keys exist. Stored empty strings pass this
     * check but are then rejected by attemptLogin with the "complete all fields" toast.
     */
    private void checkAutoLogin() {
        String email = prefs.getString("email", null);
        String password = prefs.getString("password", null);
        if (email != null && password != null) {
            editEmail.setText(email);
            editPassword.setText(password);
            attemptLogin();
        }
    }

    /**
     * Both fields are trimmed before the empty check, so input that is only spaces counts as
     * empty.
     */
    private void attemptLogin() {
        String email = editEmail.getText().toString().trim();
        String pass = editPassword.getText().toString().trim();

        if (email.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "Por favor, completa todos los campos", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both callbacks call setLoading(false) first, so the screen unlocks whatever the outcome.
        setLoading(true);

        Map<String, String> body = new HashMap<>();
        body.put("codigoAcceso", email);
        body.put("accessCode", email);
        body.put("password", pass);
        body.put("contrasena", pass);

        ApiService api = ApiClient.getClient().create(ApiService.class);
        api.checkLogin(body).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                setLoading(false);
                // HTTP success with status "OK" saves and continues. HTTP success with another
                // status shows the server message and leaves stored values alone. An HTTP error or
                // empty body wipes the stored credentials, so the next start does not retry them.
                if (response.isSuccessful() && response.body() != null) {
                    LoginResponse data = response.body();
                    if ("OK".equals(data.getStatus())) {
                        String eventName = data.getEventName();
                        if (eventName == null || eventName.trim().isEmpty()) {
                            // This fallback matches the placeholder that HomeActivity treats as
                            // missing and tries to refetch.
                            eventName = "Evento";
                        }

                        prefs.edit()
                                .putString("email", email)
                                .putString("password", pass)
                                .putString("eventName", eventName)
                                .apply();

                        Toast.makeText(MainActivity.this, "Conectado al evento: " + eventName, Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(MainActivity.this, HomeActivity.class));
                        // Finishing keeps the login screen out of the back stack after entering
                        // HomeActivity.
                        finish();
                    } else {
                        Toast.makeText(MainActivity.this, "Permisos insuficientes o " + data.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    prefs.edit().remove("email").remove("password").remove("eventName").apply();
                    Toast.makeText(MainActivity.this, "Credenciales incorrectas. Usa código y contraseña del evento.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                setLoading(false);
                Toast.makeText(MainActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The URL field is re-enabled only if the DEV switch is on, matching updateDevInputsEnabled.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!loading);
        btnCloseApp.setEnabled(!loading);
        btnDevMode.setEnabled(!loading);
        switchDevEnabled.setEnabled(!loading);
        btnSaveDevIp.setEnabled(!loading);
        editEmail.setEnabled(!loading);
        editPassword.setEnabled(!loading);
        editDevIp.setEnabled(!loading && switchDevEnabled.isChecked());
    }
}

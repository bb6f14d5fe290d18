/*
 * Scans QR codes with the camera and checks each one against the server, then shows a coloured
 * overlay with the verdict. onCreate binds the views, builds the API service and either starts
 * continuous decoding or first asks for camera permission, in which case
 * onRequestPermissionsResult starts it once granted. Each decoded code turns isScanning off and
 * pauses the camera, then validateTicket posts the code with the saved email and password and maps
 * the reply to a success or error overlay. The Next button calls resumeScanning, which hides the
 * overlay and lets decoding through again.
 */
package com.example.ventaentradasscanner;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.ventaentradasscanner.api.ApiClient;
import com.example.ventaentradasscanner.api.ApiService;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScannerActivity extends AppCompatActivity {

    private DecoratedBarcodeView barcodeScanner;
    private LinearLayout resultOverlay;
    private ImageView resultIcon;
    private TextView resultTitle, resultDetails;
    private Button btnNextScan, btnCloseScan;
    private ProgressBar loadingProgress;
    private ApiService apiService;
    /**
     * Gate for decoded results: only while true is a code processed; it is set false on the first
     * hit and true again only in resumeScanning.
     */
    private boolean isScanning = true;
    private static final int CAMERA_PERMISSION_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        barcodeScanner = findViewById(R.id.barcode_scanner);
        resultOverlay = findViewById(R.id.resultOverlay);
        resultIcon = findViewById(R.id.resultIcon);
        resultTitle = findViewById(R.id.resultTitle);
        resultDetails = findViewById(R.id.resultDetails);
        btnNextScan = findViewById(R.id.btnNextScan);
        btnCloseScan = findViewById(R.id.btnCloseScan);
        loadingProgress = findViewById(R.id.loadingProgress);

        apiService = ApiClient.getClient().create(ApiService.class);

        btnNextScan.setOnClickListener(v -> resumeScanning());
        btnCloseScan.setOnClickListener(v -> finish());

        // Solicitar permiso de cámara si no se tiene
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives asynchronously in onRequestPermissionsResult under request code
            // 100, so the camera is not started on this path.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
        } else {
            startCamera();
        }
    }

    private void startCamera() {
        // decodeContinuous fires the callback for every frame that holds a code, so without the
        // isScanning gate the same QR would be validated over and over.
        barcodeScanner.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                String qrCode = result.getText();
                // Flipping the flag before pausing ensures that callbacks still queued from
                // earlier frames are ignored.
                if (qrCode != null && isScanning) {
                    isScanning = false; // Pausar para procesar
                    barcodeScanner.pause();
                    validateTicket(qrCode);
                }
            }
        });
    }

    /**
     * Hides the overlay before reopening the gate, so a new result cannot land on a stale overlay.
     */
    private void resumeScanning() {
        resultOverlay.setVisibility(View.GONE);
        isScanning = true;
        barcodeScanner.resume();
    }

    private void validateTicket(String ticketUuid) {
        showLoadingState();

        // Credentials are read from the "AppPrefs" preferences; a missing key yields an empty
        // string, which is sent unchanged.
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        String email = prefs.getString("email", "");
        String password = prefs.getString("password", "");

        Map<String, String> scanData = new HashMap<>();
        // The same email value is sent under both key names.
        scanData.put("codigoAcceso", email);
        scanData.put("accessCode", email);
        scanData.put("password", password);
        scanData.put("ticketUuid", ticketUuid);

        apiService.validateTicket(scanData).enqueue(new Callback<Map<String, String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call,
                                   Response<Map<String, String>> response) {
                // A 2xx reply with a body is dispatched on its "status" field. For example,
                // {"status":"ALREADY_SCANNED"} with no "message" shows "¡ENTRADA USADA!" with the
                // default text.
                if (response.isSuccessful() && response.body() != null) {
                    Map<String, String> body = response.body();
                    String status = body.get("status");
                    String message = body.get("message");
                    if ("OK".equals(status)) {
                        showSuccessResult(message != null ? message : "Acceso concedido");
                    } else if ("ALREADY_SCANNED".equals(status)) {
                        showErrorResult("¡ENTRADA USADA!", message != null ?
                                message : "La entrada ya ha sido escaneada previamente.");
                    } else if ("NOT_STARTED".equals(status)) {
                        showErrorResult("EVENTO NO INICIADO", message != null ?
                                message : "El control de acceso aún no ha comenzado.");
                    } else if ("EVENT_FINISHED".equals(status) || "EVENT_FINALIZADO".equals(status)) {
                        // Both spellings of the finished status lead to the same overlay.
                        showErrorResult("EVENTO FINALIZADO", message != null ? message :
                                "El evento ya ha concluido.");
                    } else {
                        // Any other status, including a missing one (null), counts as a denial.
                        showErrorResult("DENEGADO", message != null ? message : "Entrada inválida.");
                    }
                } else if (response.code() == 404) {
                    // Reached on a non-2xx code or an empty body. 404 and 401 get their own text;
                    // any other code, such as 500, shows "ERROR 500".
                    showErrorResult("ENTRADA NO ENCONTRADA", "El código escaneado no existe.");
                } else if (response.code() == 401) {
                    showErrorResult("ERROR 401", "Credenciales del evento no válidas. Por favor, vuelve a iniciar sesión.");
                } else {
                    showErrorResult("ERROR " + response.code(), "Error al validar.");
                }
            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                // Called on transport failures such as no connection or a timeout, and the
                // exception message is shown as the details.
                showErrorResult("ERROR DE RED", t.getMessage());
            }
        });
    }

    /**
     * Hides the Next button while the request is in flight, so scanning cannot be resumed until a
     * result is shown.
     */
    private void showLoadingState() {
        resultOverlay.setVisibility(View.VISIBLE);
        resultOverlay.setBackgroundColor(
                Color.parseColor("#DD000000")); // Negro semi-transparente
        resultIcon.setVisibility(View.GONE);
        resultTitle.setText("Validando...");
        resultDetails.setText("Por favor, espera");
        btnNextScan.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);
    }

    private void showSuccessResult(String details) {
        loadingProgress.setVisibility(View.GONE);
        resultIcon.setVisibility(View.VISIBLE);
        // The Next button is visible again only after a verdict, whether success or error.
        btnNextScan.setVisibility(View.VISIBLE);
        resultOverlay.setBackgroundColor(
                Color.parseColor("#DD2E7D32")); // Verde semi-transparente
        resultTitle.setText("¡ACCESO CONCEDIDO!");
        resultDetails.setText(details);
    }

    private void showErrorResult(String title, String details) {
        loadingProgress.setVisibility(View.GONE);
        resultIcon.setVisibility(View.GONE);
        btnNextScan.setVisibility(View.VISIBLE);
        resultOverlay.setBackgroundColor(
                Color.parseColor("#DDD32F2F")); // Rojo semi-transparente
        resultTitle.setText(title);
        resultDetails.setText(details);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This resumes the camera even while a result overlay is up; isScanning stays false, so
        // any decodes are ignored until Next is pressed.
        barcodeScanner.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeScanner.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial and closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, "Se requiere la cámara para escanear", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}

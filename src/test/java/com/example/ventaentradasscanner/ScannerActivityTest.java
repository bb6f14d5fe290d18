/*
 * Robolectric tests of the scanning screen that drive the real barcode library with synthetic
 * camera frames. A back camera is registered with ShadowCamera, and its preview callback is fed a
 * generated QR image until the app decodes it, shows its overlay and posts the ticket to
 * /api/mobile/scan. The test then answers through TestServer and checks the overlay's title,
 * details and colour for each status, HTTP error, network failure and camera permission outcome.
 */
package com.example.ventaentradasscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.example.ventaentradasscanner.api.ApiClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /**
     * Expected overlay backgrounds: green only for a granted entry, red for every other outcome.
     */
    private static final int GREEN = Color.parseColor("#DD2E7D32");
    private static final int RED = Color.parseColor("#DDD32F2F");

    @Rule
    public final TestServer api = new TestServer();

    /**
     * Besides the login data, a back-facing camera is registered at id 0 so the scanning library
     * finds a camera to open under Robolectric.
     */
    @Before
    public void loggedInWithBackCamera() {
        ApiClient.configure(api.baseUrl(), true);
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putString("email", "GALA26").putString("password", "secreta").apply();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    private ScannerActivity startWithCamera() {
        // Granting the permission before the build lets the activity start the camera without
        // asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ScannerActivity.class).setup().get();
    }

    private static String text(ScannerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Pone el QR de la entrada delante de la cámara hasta que la app lo lee y empieza a validarlo.
     */
    private void showToCamera(ScannerActivity activity, String ticketUuid) throws Exception {
        BarcodeView barcodeView = ((DecoratedBarcodeView) activity.findViewById(R.id.barcode_scanner)).getBarcodeView();
        TextureView preview = (TextureView) barcodeView.getChildAt(0);
        // Robolectric gives the TextureView no surface, so one is attached and its listener called
        // by hand, as the platform would when the view is laid out. This lets the library start
        // the preview.
        if (!preview.isAvailable()) {
            preview.setSurfaceTexture(new SurfaceTexture(0));
            preview.getSurfaceTextureListener().onSurfaceTextureAvailable(
                    preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight());
        }

        BitMatrix qr = new QRCodeWriter().encode(ticketUuid, BarcodeFormat.QR_CODE, 200, 200);
        // A 640x480 frame in NV21 layout: 307200 luma bytes followed by half as many chroma bytes,
        // 460800 in all. The fill of 128 leaves the chroma neutral, and the loop rewrites every
        // luma byte.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // The 200x200 code is centred: (640 - 200) / 2 = 220 and (480 - 200) / 2 = 140, so
                // pixel (220, 140) reads module (0, 0).
                int qx = x - 220, qy = y - 140;
                boolean dark = qx >= 0 && qy >= 0 && qx < 200 && qy < 200 && qr.get(qx, qy);
                // Dark modules become luma 0 and everything else 255, so the code sits on a white
                // field.
                frame[y * 640 + x] = dark ? 0 : (byte) 255;
            }
        }

        View overlay = activity.findViewById(R.id.resultOverlay);
        // Up to 500 rounds of 10 ms, about five seconds, until the overlay appears once a code is
        // decoded. Each round feeds the frame to the opened camera's preview callback and then
        // idles the main looper.
        for (int i = 0; i < 500 && overlay.getVisibility() != View.VISIBLE; i++) {
            // The camera is reached by reflection through cameraInstance, cameraManager and
            // camera. Any of them can still be null while the library opens the camera, and that
            // round is skipped.
            Object cameraInstance = field(barcodeView, barcodeView.getClass().getSuperclass(), "cameraInstance");
            if (cameraInstance != null) {
                Object cameraManager = field(cameraInstance, cameraInstance.getClass(), "cameraManager");
                Camera camera = (Camera) field(cameraManager, cameraManager.getClass(), "camera");
                if (camera != null) {
                    shadowOf(camera).invokePreviewCallback(frame);
                }
            }
            // The sleep gives work running off the main thread time to finish before the main
            // looper is idled.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int colour(ScannerActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.resultOverlay).getBackground()).getColor();
    }

    @Test
    public void scannedTicketIsValidatedAndAccessGranted() throws Exception {
        ScannerActivity activity = startWithCamera();

        showToCamera(activity, "6f1c2a9e-1b7d-4c55-9a0e-3d2b8f4e7a10");
        // "Validando..." is showing because the server holds the request until a reply is queued
        // below.
        assertEquals("Validando...", text(activity, R.id.resultTitle));
        RecordedRequest request = api.server.takeRequest();
        assertEquals("/api/mobile/scan", request.getPath());
        String body = request.getBody().readUtf8();
        for (String field : new String[]{"\"codigoAcceso\":\"GALA26\"", "\"accessCode\":\"GALA26\"",
                "\"password\":\"secreta\"", "\"ticketUuid\":\"6f1c2a9e-1b7d-4c55-9a0e-3d2b8f4e7a10\""}) {
            assertTrue(body, body.contains(field));
        }

        api.answer(200, "{\"status\":\"OK\",\"message\":\"Ana García - General\"}");
        TestServer.awaitResponse();
        assertEquals("¡ACCESO CONCEDIDO!", text(activity, R.id.resultTitle));
        assertEquals("Ana García - General", text(activity, R.id.resultDetails));
        assertEquals(GREEN, colour(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnNextScan).getVisibility());
    }

    @Test
    public void eachAnswerShowsItsResultAndNextScanReadsTheNextTicket() throws Exception {
        // Each row is HTTP code, reply body, expected title and details. An OK reply without a
        // message gets default details, and EVENT_FINISHED and EVENT_FINALIZADO look the same. An
        // unknown status such as CANCELLED falls to DENEGADO, and 404, 401 and 500 are judged by
        // code alone.
        String[][] answers = {
                {"200", "{\"status\":\"OK\"}", "¡ACCESO CONCEDIDO!", "Acceso concedido"},
                {"200", "{\"status\":\"ALREADY_SCANNED\",\"message\":\"Escaneada a las 21:04\"}",
                        "¡ENTRADA USADA!", "Escaneada a las 21:04"},
                {"200", "{\"status\":\"NOT_STARTED\"}", "EVENTO NO INICIADO",
                        "El control de acceso aún no ha comenzado."},
                {"200", "{\"status\":\"EVENT_FINISHED\"}", "EVENTO FINALIZADO", "El evento ya ha concluido."},
                {"200", "{\"status\":\"EVENT_FINALIZADO\"}", "EVENTO FINALIZADO", "El evento ya ha concluido."},
                {"200", "{\"status\":\"CANCELLED\"}", "DENEGADO", "Entrada inválida."},
                {"404", "{}", "ENTRADA NO ENCONTRADA", "El código escaneado no existe."},
                {"401", "{}", "ERROR 401",
                        "Credenciales del evento no válidas. Por favor, vuelve a iniciar sesión."},
                {"500", "{}", "ERROR 500", "Error al validar."},
        };
        ScannerActivity activity = startWithCamera();

        for (int i = 0; i < answers.length; i++) {
            String[] answer = answers[i];
            showToCamera(activity, "entrada-" + i);
            assertTrue(api.server.takeRequest().getBody().readUtf8().contains("\"ticketUuid\":\"entrada-" + i + "\""));
            api.answer(Integer.parseInt(answer[0]), answer[1]);
            TestServer.awaitResponse();
            assertEquals(answer[2], text(activity, R.id.resultTitle));
            assertEquals(answer[3], text(activity, R.id.resultDetails));
            assertEquals(i == 0 ? GREEN : RED, colour(activity));

            // Next scan hides the overlay and lets decoding resume; the next showToCamera waits
            // until it is visible again.
            activity.findViewById(R.id.btnNextScan).performClick();
            assertEquals(View.GONE, activity.findViewById(R.id.resultOverlay).getVisibility());
        }

        api.server.shutdown();
        // With the server down the app reports a network error, also in red.
        showToCamera(activity, "sin-red");
        TestServer.awaitResponse();
        assertEquals("ERROR DE RED", text(activity, R.id.resultTitle));
        assertEquals(RED, colour(activity));

        activity.findViewById(R.id.btnCloseScan).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraPermissionRefusedClosesAndGrantedStartsDecoding() throws Exception {
        String[] camera = {Manifest.permission.CAMERA};
        // Without the permission, the activity asks for CAMERA on start; a denied result shows a
        // toast and closes the screen.
        ScannerActivity refused = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        refused.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Se requiere la cámara para escanear", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        ScannerActivity granted = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // After granting, the result callback alone must start decoding, shown by the next ticket
        // being read and sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        granted.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        showToCamera(granted, "entrada-tras-permiso");
        assertEquals("Validando...", text(granted, R.id.resultTitle));
        assertTrue(api.server.takeRequest().getBody().readUtf8().contains("entrada-tras-permiso"));
    }
}

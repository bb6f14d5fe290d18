package com.example.ventaentradasscanner.api;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor que añade el header de Autenticación Básica a las peticiones.
 * Excluye las rutas /api/mobile/ e /api/movil/.
 */
public class BasicAuthInterceptor implements Interceptor {
    /**
     * A basic-auth header value, or null to send requests without one.
     */
    private String credentials;

    public void setCredentials(String email, String password) {
        // If either value is null, stored credentials are cleared rather than partly kept.
        if (email != null && password != null) {
            this.credentials = Credentials.basic(email, password);
        } else {
            this.credentials = null;
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        
        // Omitir Basic Auth para las rutas de la API móvil
        String path = request.url().encodedPath();
        // The trailing slash matters: "/api/mobile" alone or "/api/mobileX" is not excluded.
        if (path.startsWith("/api/mobile/") || path.startsWith("/api/movil/")) {
            return chain.proceed(request);
        }

        if (credentials != null) {
            // header() replaces any Authorization value already on the request.
            Request newRequest = request.newBuilder()
                    .header("Authorization", credentials)
                    .build();
            return chain.proceed(newRequest);
        }
        return chain.proceed(request);
    }
}

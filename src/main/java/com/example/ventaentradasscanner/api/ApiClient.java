package com.example.ventaentradasscanner.api;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Cliente Retrofit de la API: producción o la URL del modo DEV.
 */
public class ApiClient {
    /**
     * The starting URL. Because these fields are static, one configure() affects every caller in
     * the process, tests included.
     */
    private static final String PRODUCTION_BASE_URL = "https://api.example/";

    private static String baseUrl = PRODUCTION_BASE_URL;
    private static Retrofit retrofit;

    public static void useProduction() {
        configure(PRODUCTION_BASE_URL, false);
    }

    /**
     * Cambia la URL base; el nuevo cliente se crea en la siguiente llamada a getClient().
     */
    public static void configure(String newBaseUrl, boolean devMode) {
        // Only a different URL drops the cached client. Configuring the same URL again keeps the
        // built client.
        if (!newBaseUrl.equals(baseUrl)) {
            baseUrl = newBaseUrl;
            retrofit = null;
        }
    }

    public static Retrofit getClient() {
        if (retrofit == null) {
            // Each rebuild creates a new BasicAuthInterceptor, so credentials set on the old one
            // are not carried over.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new BasicAuthInterceptor())
                    .build();

            // Las respuestas llegan en el hilo principal, como en el teléfono
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build();
        }
        return retrofit;
    }
}

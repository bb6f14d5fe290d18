package com.example.ventaentradasscanner.api;

import com.example.ventaentradasscanner.model.LoginResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Interfaz que define los endpoints de la API.
 */
public interface ApiService {

    /**
     * Valida un ticket enviado desde el escáner.
     */
    @POST("api/mobile/scan")
    Call<Map<String, String>> validateTicket(@Body Map<String, String> scanData);

    /**
     * Verifica las credenciales de acceso (Login).
     */
    @POST("api/mobile/login")
    Call<LoginResponse> checkLogin(@Body Map<String, String> credentials);
}

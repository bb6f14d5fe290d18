/*
 * Gson reply model for the login call: status, eventName and message are filled from JSON fields
 * of the same names and are only exposed through getters.
 */
package com.example.ventaentradasscanner.model;

/**
 * Respuesta de api/mobile/login.
 */
public class LoginResponse {
    private String status;
    private String eventName;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getEventName() {
        return eventName;
    }

    public String getMessage() {
        return message;
    }
}

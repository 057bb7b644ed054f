package com.torneno.generativeai.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.http.HttpStatus;

public class ResponseWrapper {
    private static final Gson JSON_SERIALIZER = new GsonBuilder().serializeNulls().create();
    private final String responseEntity;
    private final int statusCode;

    public ResponseWrapper(String responseEntity, int statusCode) {
        this.responseEntity = responseEntity;
        this.statusCode = statusCode;
    }

    /**
     * Only exactly 200 counts as success, so 201 or 204 report an error.
     */
    public boolean hasError() {
        return HttpStatus.SC_OK != statusCode;
    }

    /**
     * Both getters parse the same body; check hasError first to choose the type.
     */
    public <T> T getSuccessResponse(Class<T> successType) {
        return JSON_SERIALIZER.fromJson(this.responseEntity, successType);
    }

    public <T> T getErrorResponse(Class<T> errorType) {
        return JSON_SERIALIZER.fromJson(this.responseEntity, errorType);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseEntity() {
        return responseEntity;
    }
}

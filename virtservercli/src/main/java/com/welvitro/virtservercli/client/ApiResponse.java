/*
 * Holds one call's result, which stays null when execute is given no return type.
 */
package com.welvitro.virtservercli.client;

/**
 * The data of a successful call.
 */
public class ApiResponse<T> {

    private final T data;

    public ApiResponse(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}

/*
 * Exposes the account e-mail and token through getters; nothing in the class assigns them.
 */
package com.allefen.dvr.model;

/**
 * The DVR account of a user: its e-mail and token.
 */
public class LoginResponse {

    private String email;
    private String token;

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }
}

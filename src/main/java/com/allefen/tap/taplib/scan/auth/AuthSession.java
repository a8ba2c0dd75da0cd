/*
 * Holds constants only; the private constructor keeps anyone from creating an instance.
 */
package com.allefen.tap.taplib.scan.auth;

/** The router admin login tried while the user has given none. */
public final class AuthSession {

    public static final String DEFAULT_USERNAME = "admin";

    public static final String DEFAULT_ADMIN_PASSWORD = "password";

    private AuthSession() {
    }
}

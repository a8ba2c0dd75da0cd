/*
 * A user record that is filled in from outside, since it has no constructor. Only the auth token
 * and e-mail can be changed afterwards. userId has no setter, so code here can only read it.
 */
package com.allefen.userV2.model;

/**
 * A user account of the user service, with the token that its requests carry.
 */
public class UserV2 {

    private String userId;
    private String authToken;
    private String email;

    public String getUserId() {
        return userId;
    }

    public String getAuthToken() {
        return authToken;
    }

    /**
     * Swaps the token that later requests carry. Old copies of the token held elsewhere are not
     * updated.
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}

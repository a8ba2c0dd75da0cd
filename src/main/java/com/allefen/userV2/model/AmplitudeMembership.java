/*
 * Holds one cohort string, fixed when the object is constructed.
 */
package com.allefen.userV2.model;

/**
 * The analytics cohort that a phone belongs to.
 */
public class AmplitudeMembership {

    private String cohort;

    public AmplitudeMembership(String cohort) {
        this.cohort = cohort;
    }
}

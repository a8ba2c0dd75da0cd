/*
 * Data source fixed at 10, which passes the constant "Peel" as the third superclass argument.
 */
package com.allefen.data.source;

import com.allefen.data.BaseDataSource;

public final class PeelDataSource extends BaseDataSource {
    public PeelDataSource(String label, String url) {
        // Here the caller's label fills the second slot, which LocalDataSource fills with db.
        super(10, label, "Peel", url);
    }
}

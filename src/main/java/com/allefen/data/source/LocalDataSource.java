/*
 * Data source whose first superclass argument is fixed at 0, with the other three values passed
 * through.
 */
package com.allefen.data.source;

import com.allefen.data.BaseDataSource;

public final class LocalDataSource extends BaseDataSource {
    public LocalDataSource(String db, String label, String url) {
        super(0, db, label, url);
    }
}

/*
 * Data source whose first superclass argument is fixed at 20, with db, label and url passed
 * through.
 */
package com.allefen.data.source;

import com.allefen.data.BaseDataSource;

public final class ThirdPartyDataSource extends BaseDataSource {
    public ThirdPartyDataSource(String db, String label, String url) {
        super(20, db, label, url);
    }
}

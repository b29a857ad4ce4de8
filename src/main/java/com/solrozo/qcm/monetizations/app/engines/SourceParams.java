/*
 * Parameter map for licence creation that holds the purchase source under the key source, and also
 * keeps the creating PassPurchase.
 */
package com.solrozo.qcm.monetizations.app.engines;

import java.util.HashMap;

class SourceParams extends HashMap {

    final String source ;

    final PassPurchase owner ;

    SourceParams(PassPurchase owner, String source){
        this.owner = owner ;
        this.source = source ;

        put("source", source) ;
    }
}

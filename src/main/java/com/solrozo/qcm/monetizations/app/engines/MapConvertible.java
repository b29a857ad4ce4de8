package com.solrozo.qcm.monetizations.app.engines;

import java.util.Map;

/**
 * An object that can be written as a map of its fields, e.g. to the realtime database.
 */
public interface MapConvertible {
    Map toMap();
}

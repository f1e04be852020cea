/* Plain stand-in of webMethods Integration Server (not its code): a pipeline document kept in memory. */
package com.wm.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class ISMemDataImpl implements IData {

    final Map<String, Object> fValues = new LinkedHashMap<String, Object>();

    public String toString() {
        return fValues.toString();
    }
}

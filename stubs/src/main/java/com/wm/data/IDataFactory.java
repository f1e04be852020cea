/* Plain stand-in of webMethods Integration Server (not its code): makes pipeline documents. */
package com.wm.data;

public class IDataFactory {

    /** A new, empty document. */
    public static IData create() {
        return new ISMemDataImpl();
    }
}

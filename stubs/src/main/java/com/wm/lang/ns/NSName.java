/* Plain stand-in of webMethods Integration Server (not its code): a namespace name, "folder.sub:service". */
package com.wm.lang.ns;

public class NSName {

    private final String fName;

    private NSName(String name) {
        fName = name;
    }

    public static NSName create(String name) {
        return new NSName(name);
    }

    public String getValue() {
        return fName;
    }

    public String toString() {
        return fName;
    }
}

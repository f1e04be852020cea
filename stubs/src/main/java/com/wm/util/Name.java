/* Plain stand-in of webMethods Integration Server (not its code): an XML name, as 6.5's XML nodes take it. */
package com.wm.util;

public class Name {

    private final String fName;

    private Name(String name) {
        fName = name;
    }

    public static Name create(String name) {
        return new Name(name);
    }

    public String toString() {
        return fName;
    }
}

/* Plain stand-in of TIBCO BusinessWorks (not its code): the operation a SOAP reply belongs to. */
package com.tibco.xml.soap.impl;

public class OperationContext {

    private final String fOperationName;

    public OperationContext(String operationName) {
        fOperationName = operationName;
    }

    public String getOperationName() {
        return fOperationName;
    }
}
